/*
 * Home screen that hosts the current-games and played-games lists, sends a launch to a referred
 * challenge, the daily riddles grid or the tutorial, and arms a daily repeating broadcast to
 * SelfNotificationBroadcastReceiver. The lists are reloaded in two ways: a receiver registered in
 * onCreate for the DB_SYNCED action, and a static flag set by updateOnResume and checked in
 * onResume. Both paths end in updateChallenges, which clears the flag. The receiver is
 * unregistered in cleanActivity, and the options menu is inflated only in test mode.
 */
package com.obnomex.shot.activities.impl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseFragmentActivity;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.fragments.CurrentGamesFragment;
import com.obnomex.shot.fragments.PlayedGamesFragment;
import com.obnomex.shot.intents.ChallengesUpdateIntent;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.receiver.SelfNotificationBroadcastReceiver;
import com.obnomex.shot.service.RefreshChallengesService;
import com.obnomex.shot.ui.OverlayView;
import com.obnomex.shot.ui.anim.StarsAnimation;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.Utility;

public class MainActivity extends BaseFragmentActivity {

	/**
	 * Static and public so it can be read outside this activity; set true when an interstitial
	 * starts and false when it finishes.
	 */
	public static boolean showingInterstitial = false;
	/**
	 * Static so code that has no reference to this activity can ask for a list reload;
	 * updateChallenges resets it to false.
	 */
	private static boolean update = false;

	private CurrentGamesFragment receivedFragment;
	private PlayedGamesFragment playedFragment;

	private OverlayView overlayView;

	private ViewGroup layoutMain;

	private FragmentManager fragmentManager;

	private ScrollView mainScrollView;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both lists are reloaded only when ChallengesUpdateIntent reports a successful sync;
			// a failed sync leaves them unchanged.
			if (ChallengesUpdateIntent.isSuccessful(intent)) {
				updateChallenges();
			}
		}
	};

	/**
	 * Does not reload anything now; the reload happens at the next onResume of this activity.
	 */
	public static void updateOnResume() {
		update = true;
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		setMainBarListeners();

		layoutMain = (ViewGroup) findViewById(R.id.layoutMainContent);

		fragmentManager = getSupportFragmentManager();
		receivedFragment = (CurrentGamesFragment) fragmentManager
				.findFragmentById(R.id.currentGamesFragment);
		playedFragment = (PlayedGamesFragment) fragmentManager
				.findFragmentById(R.id.playedGamesFragment);
		mainScrollView = (ScrollView) findViewById(R.id.mainScrollView);

		// Launch extras are checked in a fixed order: a challengeId wins over showDailyRiddles,
		// and the tutorial runs only when neither applies and PRData reports a first run.
		String challengeId = getIntent().getStringExtra("challengeId");
		if (challengeId != null) {
			playRefererChallenge(challengeId);
		} else {
			boolean showDailyRiddles = getIntent().getBooleanExtra(
					"showDailyRiddles", false);
			if (showDailyRiddles) {
				playDailyRiddles();
			} else if (PRData.get().isFirstTime()) {
				startTutorial();
				PRData.get().incTimesPlayed();
			}
		}

		// start listening to database sync intents
		IntentFilter filter = new IntentFilter(
				"com.obnomex.shot.service.DB_SYNCED");
		registerReceiver(receiver, filter);

		Intent myIntent = new Intent(getBaseContext(),
				SelfNotificationBroadcastReceiver.class);
		// Request code 0 with the same target and FLAG_CANCEL_CURRENT cancels the PendingIntent
		// from an earlier onCreate, so recreating the activity re-arms the alarm with a new one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				getBaseContext(), 0, myIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Wall-clock alarm that wakes the device: it first fires at the time returned by
		// Utility.getNextMiddayTime and then once every day.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				Utility.getNextMiddayTime(), AlarmManager.INTERVAL_DAY,
				pendingIntent);

		// Records this open time and writes PRData to storage in one step.
		PRData.get().setLastOpenTime(System.currentTimeMillis());
		PRData.save(this);
	}

	protected void startTutorial() {
		Intent intent = new Intent(this, TutorialStepOne.class);
		startActivity(intent);
	}

	protected void refreshAds() {
		// generate the ad
		ViewGroup layout = (ViewGroup) findViewById(R.id.adContainer);
		// The ad fills the container's width, wraps its height and is centred. It is re-added on
		// every onStart.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addAdView(layout, layoutParams);
	}

	protected void onStart() {
		super.onStart();
		refreshAds();
	}

	protected void playRefererChallenge(final String challengeId) {

		showLoadingDialog();

		// Looks up the local database first and goes to the network only if the challenge is
		// missing. A fetched challenge is stored with type REFERER, and the inserted result is
		// returned. A backend failure is logged and leaves the result null, which onPostExecute
		// turns into a generic error toast.
		new AsyncTask<Void, Void, Challenge>() {

			@Override
			protected Challenge doInBackground(Void... params) {
				Challenge challenge = null;
				try {
					challenge = ChallengeDao.getInstance().findById(
							challengeId);
					if (challenge == null) {
						ChallengeDTO dto = NetworkBackendManager
								.getInstance().getChallenge(challengeId);
						challenge = ChallengeDao.getInstance()
								.insertChallenge(
										new Challenge(dto,
												ChallengeType.REFERER));
					}
				} catch (BackendServiceException e) {
					Logger.e("Error loading challenge", e);
				}
				return challenge;
			}

			protected void onPostExecute(Challenge aChallenge) {

				dismissLoadingDialog();

				if (aChallenge != null) {
					Intent intent = new Intent(getActivity(),
							GamePlayActivity.class);
					// GamePlayActivity receives the caller's class name plus the challenge id and
					// type id.
					intent.putExtra("refererActivity", MainActivity.class
							.getName());
					intent.putExtra("challengeId", aChallenge.getId());
					intent.putExtra("challengeType", aChallenge.getType()
							.getId());
					startActivity(intent);
				} else {
					makeToast(R.string.errorPopup_generic);
				}
			};

		}.execute();
	}

	protected void playDailyRiddles() {
		Intent intent = new Intent(getActivity(),
				RandomGameGridActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reload runs only when one was requested, while the home-visit counter goes up on
		// every resume.
		if (update) {
			updateChallenges();
		}
		PRData.get().incTimesInHome();
	}

	@Override
	public void onInterstitialStarted() {
		super.onInterstitialStarted();
		showingInterstitial = true;
	}

	@Override
	public void onInterstitialFinished() {
		super.onInterstitialFinished();
		showingInterstitial = false;
	}

	@Override
	public boolean canShowInterstitials() {
		return true;
	}

	/**
	 * Depends on both fragments having been found in the layout during onCreate.
	 */
	private void updateChallenges() {
		receivedFragment.updateRows();
		playedFragment.updateRows();
		update = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void newGame(View v) {
		Intent intent = new Intent(getApplicationContext(),
				CreateGameActivity.class);
		startActivity(intent);
	}

	@Override
	protected String getPlacementId() {
		return "main";
	}

	@Override
	public String getActivityName() {
		return "landing";
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void cleanActivity() {
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			Intent intent = new Intent(getApplicationContext(),
					ConfigurationActivity.class);
			startActivity(intent);
			break;
		case R.id.menu_refresh:
			startService(new Intent(getApplicationContext(),
					RefreshChallengesService.class));
			break;
		case R.id.test:
			StarsAnimation animation = new StarsAnimation(this, (FrameLayout)findViewById(R.id.mainFrameLayout));
			animation.start();
			break;
		// Falls through into the empty default case, so no break is needed.
		case R.id.memoryDump:
			Utility.saveMemoryDump(this);
		default:
			;
		}
		// Every item is reported as handled, including ids not matched above.
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// disableTutorial dereferences overlayView, so it is called only when an overlay exists.
		if (overlayView != null) {
			disableTutorial();
		}
	}

	protected void disableTutorial() {
		layoutMain.removeView(overlayView);
		overlayView.invalidate();
		overlayView = null;
		// Detaches the scroll view's touch listener when the overlay is removed.
		mainScrollView.setOnTouchListener(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Outside test mode nothing is inflated, so the menu has no items.
		if (PRData.get().isTestMode()) {
			getMenuInflater().inflate(R.menu.main_menu, menu);
		}
		return true;
	}

}
