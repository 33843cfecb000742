/*
 * Settings screen that loads the stored user info and the shared game settings, shows them on a
 * language button and four switches, and copies each switch change into that settings object. The
 * settings are only written to storage in onPause. Tapping Tumblr or Twitter opens a session
 * dialog when already authenticated. Otherwise it registers a broadcast receiver and starts
 * authorization on a new thread; the receiver later dismisses the loading dialog that
 * onActivityResult shows, and cleanActivity unregisters every receiver. Picking a language runs an
 * AsyncTask that updates the backend and local data, then refreshes the button text on the UI
 * thread.
 */
package com.obnomex.shot.activities.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivity;
import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.intents.TumblrUploadedIntent;
import com.obnomex.shot.intents.TwitterUploadedIntent;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.Language;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.model.config.GameSettings;
import com.obnomex.shot.model.dto.ChangeSettingsDto;
import com.obnomex.shot.service.tumblr.TumblrManager;
import com.obnomex.shot.service.twitter.TwitterManager;
import com.obnomex.shot.ui.dialog.AboutUsDialog;
import com.obnomex.shot.ui.dialog.LanguagesDialog;
import com.obnomex.shot.ui.dialog.SessionDialog;
import com.obnomex.shot.ui.dialog.TumblrSessionDialog;
import com.obnomex.shot.ui.dialog.TwitterSessionDialog;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.widget.CustomSwitchCheckbox;

import java.util.ArrayList;
import java.util.List;

public class GameSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private CustomSwitchCheckbox notificationsSwitch;
    private CustomSwitchCheckbox audioSwitch;
    private CustomSwitchCheckbox saveImagesSwitch;
    private CustomSwitchCheckbox saveChallengesSwitch;
    private Button langButton;
    private GameSettings gameSettings;
    private UserInfo userInfo;
    private UserInfoDao userInfoDao;
	/**
	 * Receivers added by logoutTumblr and logoutTwitter. Each tap while unauthenticated adds one
	 * more, and all of them stay registered until cleanActivity.
	 */
	private List<BroadcastReceiver> registeredReceivers = new ArrayList<BroadcastReceiver>();

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_settings);
        initTitleBar(R.string.settings_title, R.string.common_buttons_home);
        userInfoDao = UserInfoDao.getInstance();
        userInfo = userInfoDao.get();
        // The settings instance held by PRData; onCheckedChanged mutates it in place and onPause
        // hands it back and saves it.
        gameSettings = PRData.get().getGameSettings();
        
        // language
        langButton = (Button) findViewById(R.id.languageButton);
        langButton.setText(userInfo.getLanguage().getDescription());
        
        // notifications
        notificationsSwitch = (CustomSwitchCheckbox) findViewById(R.id.notificationsSwitch);
        notificationsSwitch.setChecked(gameSettings.isNotificationsEnabled());
        // The listener is attached after setChecked, so loading the saved state into the switch
        // does not call onCheckedChanged; the same order is used for the three switches below.
        notificationsSwitch.setOnCheckedChangeListener(this);
        
        // audio
        audioSwitch = (CustomSwitchCheckbox) findViewById(R.id.audioSwitch);
        audioSwitch.setChecked(gameSettings.isAudioEnabled());
        audioSwitch.setOnCheckedChangeListener(this);
        
        // save images
        saveImagesSwitch = (CustomSwitchCheckbox) findViewById(R.id.saveImagesSwitch);
        saveImagesSwitch.setChecked(gameSettings.isSaveImagesEnabled());
        saveImagesSwitch.setOnCheckedChangeListener(this);
        
        // save challenges
        saveChallengesSwitch = (CustomSwitchCheckbox) findViewById(R.id.saveChallengesSwitch);
        saveChallengesSwitch.setChecked(gameSettings.isSaveChallengesEnabled());
        saveChallengesSwitch.setOnCheckedChangeListener(this);
    }
    
    /**
     * Builds full-width, wrap-height params centred in the parent and passes them with the ad
     * container to addAdView; onStart calls this each time the screen becomes visible.
     */
    protected void refreshAds() {
		ViewGroup adView = (ViewGroup) findViewById(R.id.adContainer);
		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	    adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addAdView(adView, adLayoutParams);
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful Twitter or Tumblr login result shows the loading dialog, which the
		// receiver registered by the matching handler dismisses when its uploaded intent arrives.
		// Any other result or request code leaves no dialog shown.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case TwitterManager.TWITTER_LOGIN_REQUEST_CODE:
				showLoadingDialog();
				break;
			case TumblrManager.TUMBLR_LOGIN_REQUEST_CODE:
				showLoadingDialog();
				break;
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		refreshAds();
	}
	
    @Override
    public String getActivityName() {
        return "settings";
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps switch changes even if the activity is never finished
        // normally.
        PRData.get().setGameSettings(gameSettings);
        PRData.save(this);
    }
    
    public void logoutFacebook(View view) {
        new SessionDialog(this).show();
    }
    
    public void logoutTumblr(View view) {
    	// When not authenticated, the receiver is registered before the thread starts, so the
    	// failure broadcast sent from the catch block cannot arrive unheard. authorize runs off
    	// the UI thread, and any Throwable it raises is turned into a failed TumblrUploadedIntent
    	// so the loading dialog still gets dismissed.
    	final TumblrManager tumblrManager = new TumblrManager(this);
		if (tumblrManager.isAuthenticated()) {
			new TumblrSessionDialog(this).show();
		} else {
			BroadcastReceiver receiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					if (TumblrUploadedIntent.isSuccessful(intent)) {
						makeToast("Tumblr login OK");
					}
					dismissLoadingDialog();
				}
			};

			registerReceiver(receiver, new IntentFilter("com.obnomex.shot.TUMBLR_UPLOADED_INTENT"));
			registeredReceivers.add(receiver);
			new Thread(new Runnable() {
				public void run() {
					try {
						tumblrManager.authorize();
					} catch (Throwable e) {
						sendBroadcast(new TumblrUploadedIntent(false));
					}
				}
			}).start();
		}
    }
    
    public void logoutTwitter(View view) {
    	// Same flow as logoutTumblr, using the TwitterManager singleton and the Twitter uploaded
    	// intent action.
    	final TwitterManager twitterManager = TwitterManager.getInstance();
		if (twitterManager.isAuthenticated(this)) {
			new TwitterSessionDialog(this).show();
		} else {
			BroadcastReceiver receiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					if (TwitterUploadedIntent.isSuccessful(intent)) {
						makeToast("Twitter login OK");
					}
					dismissLoadingDialog();
				}
			};

			registerReceiver(receiver, new IntentFilter("com.obnomex.shot.TWITTER_UPLOADED_INTENT"));
			registeredReceivers.add(receiver);
			new Thread(new Runnable() {
				public void run() {
					try {
						twitterManager.authenticate(GameSettingsActivity.this);
					} catch (Throwable e) {
						sendBroadcast(new TwitterUploadedIntent(false));
					}
				}
			}).start();
		}
    }
    
    public void changeLanguage(View view) {
        // Every Language constant is offered. Choosing one shows the loading dialog before the
        // task starts, and onPostExecute dismisses it.
        LanguagesDialog dialog = new LanguagesDialog(this, Language.values());
        dialog.setOnChangeLanguageListener(new LanguagesDialog.OnChangeLanguageListener() {
            
            public void onChangeLanguage(Language lang) {
                showLoadingDialog();
                new ChangeLanguageDataTask().execute(lang);
            }
        });
        dialog.show();
    }

    public void showInfo(View view) {
    	new AboutUsDialog(this).show();
    }

    private class ChangeLanguageDataTask extends AsyncTask<Language, Integer, Boolean> {
        
        @Override
        protected Boolean doInBackground(Language...params) {
            // The backend call runs first. If it throws BackendServiceException, the remaining
            // steps are skipped, so suggested challenges, stored challenges and the saved language
            // all stay as they were and the task returns false.
            boolean sucess = true;
            try {
                Language lang = params[0];
                BackendManager backend = NetworkBackendManager.getInstance();
                ChangeSettingsDto changeSettingsDto = backend.updateSettings(lang);
                PRData.get().updateSuggestedChallenges(GameSettingsActivity.this, changeSettingsDto.getSuggestedChallenges());
                // Once the new suggested challenges are stored, every favourite and every public
                // challenge is deleted from the local database.
                ChallengeDao.getInstance().deleteAll(ChallengeType.FAVOURITE);
                ChallengeDao.getInstance().deleteAll(ChallengeType.PUBLIC);
                // userInfo is the same object the activity reads in onPostExecute, so setting the
                // language here makes the button show it after success.
                userInfo.setLanguage(lang);
                userInfoDao.update(userInfo);
            } catch (BackendServiceException e) {
                sucess = false;
                Logger.e("Error when trying to update language config on backend", e);
            }
            return sucess;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dismissLoadingDialog();
            // On failure a generic error toast is shown and the button keeps the old language; on
            // success it shows the description of the language saved above.
            if (!result) {
                makeToast(R.string.genericPopUp_commandError_info);
            } else {
                langButton.setText(userInfo.getLanguage().getDescription());
            }
        }
        
    }

	@Override
	public void cleanActivity() {
		// Unregisters each receiver from the language handlers, then clears the list so that a
		// later call does not unregister them a second time.
		for(BroadcastReceiver receiver : registeredReceivers){
			unregisterReceiver(receiver);
		}
		registeredReceivers.clear();
	}

	@Override
	public void onCheckedChanged(CompoundButton clickedSwitch, boolean isChecked) {
		// The sender is matched against each stored switch, and its new state is copied into the
		// matching settings flag; a sender that matches none of them changes nothing.
		if (clickedSwitch.equals(audioSwitch)) {
			gameSettings.setAudioEnabled(isChecked);
		} else if (clickedSwitch.equals(notificationsSwitch)) {
			gameSettings.setNotificationsEnabled(isChecked);
		} else if (clickedSwitch.equals(saveImagesSwitch)) {
			gameSettings.setSaveImagesEnabled(isChecked);
		} else if (clickedSwitch.equals(saveChallengesSwitch)) {
			gameSettings.setSaveChallengesEnabled(isChecked);
		}
	}

}
