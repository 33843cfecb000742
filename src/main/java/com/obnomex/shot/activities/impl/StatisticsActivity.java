/*
 * Shows one challenge's detail screen: its image, hint, word, creator photo and like count, and
 * optionally winner, loser and pending counters plus the players and comments fragments. onCreate
 * reads the launching intent's extras and loads the challenge from the local DAO. It then either
 * fills the views at once or first runs LoadChallengeDataTask to fetch the challenge from the
 * backend and sync it. The like, share, send and nudge handlers act on that loaded challenge.
 * cleanActivity writes the locally kept like and comment counts back to the DAO, cancels any
 * pending load and unregisters every Twitter receiver added while sharing.
 */
package com.obnomex.shot.activities.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivityDelegate;
import com.obnomex.shot.activities.BaseFragmentActivity;
import com.obnomex.shot.activities.ChallengeActivity;
import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.ChallengeResponderDao;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.fragments.AbstractGamesFragment;
import com.obnomex.shot.fragments.CommentsFragment;
import com.obnomex.shot.fragments.PlayersFragment;
import com.obnomex.shot.intents.TwitterUploadedIntent;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.service.SyncService;
import com.obnomex.shot.service.twitter.ShareImageInfo;
import com.obnomex.shot.service.twitter.TwitterManager;
import com.obnomex.shot.task.LikeChallengeTask;
import com.obnomex.shot.ui.dialog.ConfirmationDialog;
import com.obnomex.shot.ui.dialog.ZoomImageDialog;
import com.obnomex.shot.utils.Constants;
import com.obnomex.shot.utils.FileUtils;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.StringUtils;
import com.obnomex.shot.utils.Utility;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StatisticsActivity extends BaseFragmentActivity implements ChallengeActivity {

	/**
	 * Keys for the launching intent's extras; 'challengeId', 'challengeType' and 'refererActivity'
	 * are read with literal strings instead.
	 */
	public static final String UNRESOLVED_CHALLENGES_IDS_KEY = "unresolvedChallegnesIds";
	public static final String TITLE_BAR_RES_KEY = "barTitle";
	public static final String SHOW_CHALLENGE_STATS = "showChallengeStats";
	public static final String FORCE_UPDATE_KEY = "forceUpdate";
	public static final String SHOW_PLAYERS = "showPlayers";

	private BackendManager backend;
	private SyncService syncService;
	private Challenge challenge;
	private ChallengeDao challengeDao;
	private ChallengeResponderDao challengeResponderDao;
	private ImageLoader imageLoader;
	private DisplayImageOptions userPhotoOptions;

	/**
	 * Both are set from the challenge in fillView; likeClick increments likesCount locally and
	 * cleanActivity writes both back to the stored challenge.
	 */
	private Integer likesCount;
	private Integer commentsCount;
	/**
	 * Read once in onCreate from SHOW_CHALLENGE_STATS, defaulting to true; fillView queries the
	 * responder DAO counts only when it is set.
	 */
	private boolean showRespondersCounters;
	private ChallengeType selectedType;

	private PlayersFragment playersFragment;
	private CommentsFragment commentFragment;
	private TextView txtLikes;
	/**
	 * Non-null only when onCreate started a network load; cleanActivity cancels it so its
	 * onPostExecute cannot fill views after cleanup.
	 */
	private LoadChallengeDataTask dataLoader;

	/**
	 * Each receiver registered in shareWithTwitter is kept here so cleanActivity can unregister
	 * it; every share tap adds one more receiver.
	 */
	private List<BroadcastReceiver> registeredReceivers = new ArrayList<BroadcastReceiver>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistics);

		// services
		syncService = SyncService.getInstance();
		// DAOs
		challengeDao = ChallengeDao.getInstance();
		challengeResponderDao = ChallengeResponderDao.getInstance();

		imageLoader = getImageLoader();
		// Used only for the creator photo in fillView: it caches on disc and shows the stub image
		// while loading or for an empty URL, while the main image uses the loader's defaults.
		userPhotoOptions = new DisplayImageOptions.Builder().cacheOnDisc()
				.showStubImage(R.drawable.picture_stub).showImageForEmptyUri(R.drawable.picture_stub).build();

		backend = NetworkBackendManager.getInstance();
		dataLoader = null;

		// Extras are used without a null check, so the launching intent must carry them, at least
		// challengeId and challengeType.
		Bundle extras = getIntent().getExtras();

		// initialize title bar
		initTitleBar(extras);

		// determine if we need to hit the server
		boolean forceUpdate = extras.getBoolean(FORCE_UPDATE_KEY, false);

		// do we need to show winners, losers and pending counters?
		showRespondersCounters = extras.getBoolean(SHOW_CHALLENGE_STATS, true);
		if (!showRespondersCounters) {

			// hide counters
			findViewById(R.id.privateStatisticsCounters).setVisibility(View.GONE);

		}

		// retrieve challenge
		String id = extras.getString("challengeId");
		int typeId = extras.getInt("challengeType");
		selectedType = ChallengeType.getFromId(typeId);
		// The later isCompleteData() check and every click handler dereference this local copy, so
		// the challenge must already be stored for this id and type.
		challenge = challengeDao.findById(id, selectedType);

		// find fragments
		FragmentManager fragmentManager = getSupportFragmentManager();
		playersFragment = (PlayersFragment) fragmentManager.findFragmentById(R.id.playersFragment);
		// Unlike SHOW_CHALLENGE_STATS this defaults to false, so the players section is hidden
		// unless the caller asks for it: both the container view and the fragment itself are
		// hidden.
		boolean showPlayers = extras.getBoolean(SHOW_PLAYERS);
		if (!showPlayers) {
			findViewById(R.id.playersContainer).setVisibility(View.GONE);

			FragmentTransaction tx = fragmentManager.beginTransaction();
			tx.hide(playersFragment);
			tx.commit();
		}
		commentFragment = (CommentsFragment) fragmentManager.findFragmentById(R.id.commentsFragment);
		// A network load runs when the caller forces it or the stored challenge lacks full data;
		// otherwise the views are filled from local data right away. Both paths fill this
		// activity's views first and then both fragments.
		if (forceUpdate || !challenge.isCompleteData()) {

			dataLoader = new LoadChallengeDataTask();
			dataLoader.execute();

		} else {

			fillView();
			playersFragment.fillView();
			commentFragment.fillView();

		}

	}

	/**
	 * Picks the title bar button: home when the caller is the games fragment or the main activity,
	 * otherwise back. When a comma-separated list of unresolved challenge ids was passed, the back
	 * button also gets a next action. Example: for 'a,b,c' the listener starts GamePlayActivity
	 * with challengeId 'a' and passes 'b,c' on as the remaining list; for 'c' it passes 'c' and a
	 * null list, so the chain ends.
	 */
	protected void initTitleBar(Bundle extras) {

		// Callers can override the title resource; R.string.challengeStats_title is the default.
		int barTitle = extras.getInt(TITLE_BAR_RES_KEY, R.string.challengeStats_title);

		String referer = extras.getString("refererActivity");
		final String unresolvedRiddles = extras.getString(UNRESOLVED_CHALLENGES_IDS_KEY);

		if (AbstractGamesFragment.class.getName().equals(referer) || MainActivity.class.getName().equals(referer)) {

			initTitleBar(barTitle, R.string.common_buttons_home);

		} else {

			BaseActivityDelegate.OnNextListener listener = null;

			// means that the user played a series a riddles so "return" should not be simple back
			if (StringUtils.isNotBlank(unresolvedRiddles)) {

				listener = new BaseActivityDelegate.OnNextListener() {
					@Override
					public void onNext() {
						Intent intent = new Intent(StatisticsActivity.this, GamePlayActivity.class);
						String id = null;
						String unresolved = null;

						int endFirstIdIndex = unresolvedRiddles.indexOf(",");
						if (endFirstIdIndex == -1) {

							// only 1 id left in the list
							id = unresolvedRiddles;

						} else {

							// at least 2 ids left
							id = unresolvedRiddles.substring(0, endFirstIdIndex);
							unresolved = unresolvedRiddles.substring(endFirstIdIndex + 1);

						}

						// start the game
						intent.putExtra("challengeId", id);
						// Chained challenges are always started as PUBLIC, whatever type this
						// screen is showing.
						intent.putExtra("challengeType", ChallengeType.PUBLIC);
						intent.putExtra(UNRESOLVED_CHALLENGES_IDS_KEY, unresolved);
						startActivity(intent);
						// Closing here lets the next game replace this screen instead of stacking
						// on top of it.
						finish();
					}

				};

			}

			// listener stays null when no unresolved ids were passed.
			initTitleBar(barTitle, R.string.common_buttons_back, listener);

		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// add the ad view
		refreshAds();
	}

	/**
	 * Runs on every onStart and hands addAdView the ad container with fill-width, wrap-height
	 * params centred in the parent.
	 */
	protected void refreshAds() {
		ViewGroup bodyLayout = (ViewGroup) findViewById(R.id.adContainer);
		RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		adViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addAdView(bodyLayout, adViewParams);
	}

	public void zoomImage(View image) {
		ZoomImageDialog dialog = new ZoomImageDialog(this, challenge.getImageUrl());
		dialog.show();
	}

	public void tweetClick(View v) {
		shareWithTwitter(v);
	}

	protected void trackSocialShare() {
		getTracker().trackEvent(R.string.riddle_interaction_event, R.string.riddle_socialshare_action, challenge.getType()
				.getTrackId());
	}

	/**
	 * Registers a receiver for the upload result before asking TwitterManager to tweet, so the
	 * result broadcast is already listened for. On success the check icon is shown and the button
	 * stops taking clicks. On a failed upload, or on any exception while building or sending the
	 * tweet, an error toast is shown.
	 */
	public void shareWithTwitter(final View view) {

		trackSocialShare();

		try {

			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					if (TwitterUploadedIntent.isSuccessful(intent)) {
						ImageButton imgCheck = (ImageButton) view.getRootView()
								.findViewById(R.id.shareTwitterButtonCheck);
						imgCheck.setVisibility(View.VISIBLE);
						view.setClickable(false);
					} else {
						makeToast(R.string.errorPopup_twitter);
					}
				}
			};
			registerReceiver(receiver, new IntentFilter("com.obnomex.shot.TWITTER_UPLOADED_INTENT"));
			registeredReceivers.add(receiver);

			String twitBody = getResources().getString(R.string.twitter_twitBody);
			String landingPage = Constants.getString(R.string.generic_landingPageUrl);
			// The landing page URL template is filled with the challenge id, then the tweet body
			// template with the hint and that URL.
			landingPage = StringUtils.replaceTextVars(landingPage, challenge.getId());

			String twitMessage = StringUtils.replaceTextVars(twitBody, challenge.getHint(), landingPage).toString();

			ShareImageInfo data = new ShareImageInfo(twitMessage);
			// The same private file name that sendClick downloads the image into; the share info
			// also carries the remote image URL.
			data.setUploadImageUri("tempPhotoSend.png");
			data.setUploadImageUrl(challenge.getImageUrl());
			TwitterManager.getInstance().twit(this, data);

		} catch (Exception e) {
			makeToast(R.string.errorPopup_twitter);
		}

	}

	public void likeClick(View v) {
		Button likeButton = (Button) v;

		// track the liked button
		getTracker().trackEvent(R.string.riddle_interaction_event, R.string.riddle_like_action, challenge.getType()
				.getTrackId());

		// The shown count goes up before LikeChallengeTask runs, and this incremented value is
		// what cleanActivity later stores.
		txtLikes.setText(String.valueOf(likesCount = likesCount + 1));
		new LikeChallengeTask(this, likeButton).execute(challenge);
	}

	/**
	 * Downloads the challenge image off the UI thread into the private file tempPhotoSend.png. It
	 * then opens NewChallengeActivity in a share mode chosen by type (PUBLIC gives SHARE_PUBLIC,
	 * any other type SHARE_RECEIVED) and closes this screen. On IOException the screen stays open
	 * and a toast is posted on the UI thread.
	 */
	public void sendClick(View v) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				showLoadingDialog();
			};

			@Override
			protected Void doInBackground(Void... params) {

				try {

					Intent result = new Intent(StatisticsActivity.this, NewChallengeActivity.class);

					if (challenge.getType() == ChallengeType.PUBLIC) {
						result.putExtra("newChallengeMode", NewChallengeMode.SHARE_PUBLIC);
					} else {
						result.putExtra("newChallengeMode", NewChallengeMode.SHARE_RECEIVED);
					}

					result.putExtra("challengeId", challenge.getId());
					result.putExtra("word", challenge.getWord());
					result.putExtra("hint", challenge.getHint());
					result.putExtra("sharedImageUrl", challenge.getImageUrl());

					// The download comes before startActivity, so an IOException skips the
					// navigation entirely.
					FileOutputStream outputStream = openFileOutput("tempPhotoSend.png",
							Context.MODE_PRIVATE);
					FileUtils.downloadFile(challenge.getImageUrl(), outputStream);

					startActivity(result);
					finish();

				} catch (IOException e) {
					// toasts must be shown from the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(StatisticsActivity.this, R.string.errorPopup_generic, Toast.LENGTH_LONG).show();
						}
					});
				}

				return null;
			}

			protected void onPostExecute(Void result) {
				dismissLoadingDialog();
			};

		}.execute();
	}

	/**
	 * Copies the challenge into the views and resets likesCount and commentsCount from it, so it
	 * must run before likeClick or cleanActivity use those counters. The winner, loser and pending
	 * counts come from the responder DAO, not from the challenge.
	 */
	private void fillView() {

		ImageView image = (ImageView) findViewById(R.id.gamePlayImage);
		imageLoader.displayImage(challenge.getImageUrl(), image);

		TextView hint = (TextView) findViewById(R.id.user_hint);
		hint.setText(challenge.getHint());

		ImageView userImage = (ImageView) findViewById(R.id.user_photo);
		imageLoader.displayImage(challenge.getCreatorImgUrl(), userImage, userPhotoOptions);

		TextView word = (TextView) findViewById(R.id.word);
		word.setText(challenge.getWord());

		likesCount = challenge.getLikes();
		commentsCount = challenge.getComments();

		txtLikes = (TextView) findViewById(R.id.likesCount);
		txtLikes.setText(String.valueOf(likesCount));

		// like button styling
		if (challenge.isLiked()) {
			Button likeButton = (Button) findViewById(R.id.likeButton);

			Utility.applyLikedStyle(likeButton);
		}

		// nudge button control: can show if it is a SENT challenge
		if (challenge.getType() == ChallengeType.SENT) {
			// Only SENT challenges offer the nudge; wakeUpFriends hides the button again after it
			// is used.
			findViewById(R.id.nudgeButton).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.nudgeButton).setVisibility(View.GONE);
		}

		// count winners
		if (showRespondersCounters) {
			String challengeId = challenge.getId();
			int winners = challengeResponderDao.countWinners(challengeId);
			int losers = challengeResponderDao.countLosers(challengeId);
			int pending = challengeResponderDao.countPending(challengeId);

			// set them in the views
			TextView winnersView = (TextView) findViewById(R.id.winnersCount);
			winnersView.setText(String.valueOf(winners));
			TextView losersView = (TextView) findViewById(R.id.losersCount);
			losersView.setText(String.valueOf(losers));
			TextView pendingView = (TextView) findViewById(R.id.pendingCount);
			pendingView.setText(String.valueOf(pending));
		}

	}

	/**
	 * After the user confirms, calls backend.wakeUpFriends in the background. onPostExecute
	 * ignores the result, so the nudge button is hidden whether the call succeeded or failed, and
	 * a backend failure is only logged.
	 */
	public void wakeUpFriends(View view) {

		// show confirmation dialog
		ConfirmationDialog confirmationDialog = new ConfirmationDialog(this,
				R.string.dialog_confirmation_wakeUpTitle, R.string.dialog_confirmation_wakeUpSubtitle);
		confirmationDialog.setOnConfirmListener(new ConfirmationDialog.OnConfirmListener() {

			@Override
			public void onConfirm() {

				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected void onPreExecute() {
						showLoadingDialog();
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						Boolean success = false;

						try {

							backend.wakeUpFriends(challenge);

							success = true;

						} catch (BackendServiceException e) {
							Logger.e("Could not wake up friends", e);

						}

						return success;
					}

					@Override
					protected void onPostExecute(Boolean result) {

						// hide nudge button
						findViewById(R.id.nudgeButton).setVisibility(View.GONE);

						// release loading dialog
						dismissLoadingDialog();

					}

				}.execute();

			}
		});
		confirmationDialog.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Fetches the challenge DTO by id in the background and syncs it for selectedType. On success
	 * it fills the views and both fragments; otherwise it shows an error and finishes. Only
	 * BackendServiceException is caught.
	 */
	private class LoadChallengeDataTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {

			// show loading dialog
			showLoadingDialog();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			Boolean success = false;

			try {

				// hit the server and retrieve all data
				ChallengeDTO dto = backend.getChallenge(challenge.getId());
				// The field is replaced with the synced object, so the views filled afterwards
				// show server data.
				challenge = syncService.syncChallenge(dto, selectedType);

				success = true;

			} catch (BackendServiceException e) {
				Logger.e("Error loading challenge", e);

			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			// hide loading dialog
			dismissLoadingDialog();

			if (success) {

				// fill the view with challenge data
				fillView();
				playersFragment.fillView();
				commentFragment.fillView();

			} else {

				// show error message and dismiss
				showErrorAndFinish(R.string.genericPopUp_commandError_info);

			}

		}

	}

	@Override
	public Challenge getChallenge() {
		return challenge;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/**
	 * Persists the local like and comment counts before the references are nulled, and this order
	 * matters because challenge is cleared right after. Cancelling the loader with interruption
	 * keeps its onPostExecute from running against the cleared fields.
	 */
	@Override
	public void cleanActivity() {
		challenge.setLikes(likesCount);
		challenge.setComments(commentsCount);
		challengeDao.updateChallenge(challenge);

		challenge = null;
		syncService = null;
		challengeDao = null;
		challengeResponderDao = null;
		imageLoader.stop();
		if (dataLoader != null) {
			dataLoader.cancel(true);
			dataLoader = null;
		}

		// Every receiver added by shareWithTwitter is unregistered, and the list is then emptied
		// so none is unregistered twice.
		for (BroadcastReceiver receiver : registeredReceivers) {
			unregisterReceiver(receiver);
		}
		registeredReceivers.clear();
	}

}
