/*
 * Startup screen that checks the Facebook session in the background and then decides where the
 * user goes next. With a valid session it extends the token and stores the profile as local user
 * info, trying the fetch twice before giving up. It then starts the data sync and friends
 * services. Otherwise it invalidates the session and opens LoginActivity. A receiver registered in
 * onCreate waits for the DB_SYNCED broadcast. On success it opens the weekly winners or main
 * screen; on failure it switches to a retry view. Incoming extras are forwarded to whichever
 * screen comes next.
 */
package com.obnomex.shot.activities.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.facebook.android.Util;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivity;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.facebook.FacebookService;
import com.obnomex.shot.intents.ChallengesUpdateIntent;
import com.obnomex.shot.model.Language;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.model.dto.HighestPositionsDto;
import com.obnomex.shot.service.FacebookFriendsService;
import com.obnomex.shot.service.InitDataService;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.StringUtils;

import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {
    
    private ProgressBar progressBar;
    private ViewSwitcher loadingSwitcher;
    private FacebookService facebookService;
    private UserInfoDao userInfoDao;
	/**
	 * Created with the activity, registered in onCreate and unregistered in cleanActivity.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Once synced, go to the weekly winners or the main screen
			if (ChallengesUpdateIntent.isSuccessful(intent)) {
				// The weekly winners screen opens only when the intent marks the weekly ranking as
				// resolved and this is not the first run. Otherwise, or on a first run, the main
				// screen opens.
				if (ChallengesUpdateIntent.isWeeklyRankingResolved(intent) && !PRData.get().isFirstTime()) {
					HighestPositionsDto highestPositions = ChallengesUpdateIntent.getHighestPositions(intent);
					Intent weeklyWinnersIntent = new Intent(getApplicationContext(), WeeklyWinnersActivity.class);
					if (getIntent().getExtras() != null) {
						weeklyWinnersIntent.putExtras(getIntent().getExtras());
					}
					weeklyWinnersIntent.putExtra("highestPositions", highestPositions);
					startActivity(weeklyWinnersIntent);
				} else {
					Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
					if (getIntent().getExtras() != null) {
						mainIntent.putExtras(getIntent().getExtras());
					}
					startActivity(mainIntent);
				}
				// Finishing removes the loading screen, so pressing back from the next screen does
				// not return here.
				finish();
			} else {
				// A failed sync hides the spinner and flips the switcher forward; onRetry flips it
				// back and restarts the credential check.
				stopLoading();
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        facebookService = FacebookService.getInstance();
        userInfoDao = UserInfoDao.getInstance();
        
        // findById
        progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        loadingSwitcher = (ViewSwitcher) findViewById(R.id.loadingTextSwitcher);
        
        // register db synced receiver
        IntentFilter intentFilter = new IntentFilter("com.obnomex.shot.service.DB_SYNCED");
        // Registered before the credential task starts, so the broadcast from the sync service,
        // which the task launches, is received.
        registerReceiver(receiver, intentFilter);
        
        // facebook pc banner text
        TextView facebookText = (TextView) findViewById(R.id.facebookBannerText);
        facebookText.setText(StringUtils.replaceTextVarsHtml(getString(R.string.common_alsoOnPc)));

        // check facebook credentials
        new CheckCredentialsAsyncTask().execute();
    }
    
    protected void stopLoading() {
        progressBar.setVisibility(View.INVISIBLE);
        loadingSwitcher.showNext();
    }
    
    protected void startLoading() {
        loadingSwitcher.showPrevious();
        progressBar.setVisibility(View.VISIBLE);
    }

    public void onRetry(View v) {
        startLoading();
        // A retry reruns the whole credential check, not only the sync, so the session and profile
        // are fetched again.
        new CheckCredentialsAsyncTask().execute();
    }

    /**
     * Reads id, name, picture.data.url and locale from the profile JSON and saves a new UserInfo,
     * with the language mapped from the locale. Any exception, such as a missing key or a parse
     * failure, is logged and gives false.
     */
    private boolean updateUserInfo() {
        try {
			String responseData = facebookService.getUserInfo();
			JSONObject response = Util.parseJson(responseData);
			
			final String facebookId = response.getString("id");
			final String name = response.getString("name");
			final String imageUrl = response.getJSONObject("picture").getJSONObject("data").getString("url");
			final String locale = response.getString("locale");
			
			this.userInfoDao.update(new UserInfo(facebookId, imageUrl, name, Language.getFromISOCode(locale)));
		} catch (Exception e) {
			Logger.e("Error updating user info", e);
			return false;
		}
		return true;
	}
    
    private void refreshFacebookFriends() {
		Intent intent = new Intent(this, FacebookFriendsService.class);
		startService(intent);
	}
	
	private void startSyncService(){
    	// start the initDataService
        Intent intent = new Intent(getApplicationContext(), InitDataService.class);
        startService(intent);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// The configuration menu is only inflated in test mode; returning true in either case
    	// keeps the menu enabled.
    	if(PRData.get().isTestMode()){
    		MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.configuration_menu, menu);
    	}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(getApplicationContext(), ConfigurationActivity.class));
			break;
		}
		return true;
	}
    
    private class CheckCredentialsAsyncTask extends AsyncTask<Void, Void, Boolean> {
        
        @Override
        protected Boolean doInBackground(Void... params) {
        	// Stays false when the session is invalid or anything throws. Only a successful
        	// updateUserInfo, on the first try or the single retry, makes it true.
        	boolean loggedIn = false;
        	try {
        		if (facebookService.isSessionValid()) {
        			facebookService.extendAccessToken();
        			loggedIn = updateUserInfo();
        			if (!loggedIn) {
        				// retry the call once
        				loggedIn = updateUserInfo();
        			}
        		}
        	} catch (Throwable e) {
        		Logger.e("Error checking credentials", e);
        	}
        	return loggedIn;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Success starts InitDataService, whose DB_SYNCED broadcast drives the receiver above.
            // Failure clears the session and opens login with the same extras, then finishes.
            if (result) {
				startSyncService();
				refreshFacebookFriends();
            } else {
            	facebookService.invalidateSession();
            	Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
            	if(getIntent().getExtras() != null) {
            		intent.putExtras(getIntent().getExtras());
            	}
            	startActivity(intent);
            	finish();
            }
        }
    };

	@Override
	public void cleanActivity() {
		unregisterReceiver(receiver);
	}

}
