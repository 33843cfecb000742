/*
 * Shows a grid of challenge thumbnails, four per row, whose list a subclass supplies through
 * getChallenges and whose extra UI it updates in refreshView. Each onStart runs a background task
 * that loads the list and then, on the UI thread, rebuilds every row of the grid. When the
 * subclass tracks plays, each cell shows its won state from PRData. Once no shown challenge is
 * left unresolved, the title changes and a one-time share dialog may appear. Posting that share to
 * Facebook triggers a backend reward, after which a saved flag stops the dialog from being offered
 * again.
 */
package com.obnomex.shot.activities.impl;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivity;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.facebook.FacebookService;
import com.obnomex.shot.facebook.listeners.BaseRequestListener;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.DailyRiddlesReward;
import com.obnomex.shot.model.UserStats;
import com.obnomex.shot.ui.dialog.TopRiddlesSolvedDialog;
import com.obnomex.shot.ui.image.FadeInImageLoadingListener;
import com.obnomex.shot.utils.Constants;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.StringUtils;
import com.obnomex.shot.widget.RiddleGridImageView;
import com.obnomex.util.AndroidUtils;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractGridActivity extends BaseActivity implements View.OnClickListener {
	private List<Challenge> challengesToShow;
	private ViewGroup imagesGrid;
	private AsyncTask<Void, Void, Boolean> task;
	
	protected PRData prData;
	private NetworkBackendManager backendService;	
	/**
	 * When true, cells show won or lost state from PRData and the solved title and share dialog
	 * logic run; each subclass fixes it through the constructor.
	 */
	private boolean handlePlays;
	
	protected ChallengeDao challengeDao;
	protected ImageLoader imageLoader;
	
	private DisplayImageOptions imageOptions;
	/**
	 * True until the first non-null list has been drawn, so later rebuilds, such as after
	 * returning to the screen, skip the fade-in.
	 */
	private boolean firstTime;
	
	public AbstractGridActivity(boolean handlePlays) {
		this.handlePlays = handlePlays;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.random_game_grid);
		
		imageLoader = getImageLoader();
		challengeDao = ChallengeDao.getInstance();		
		imagesGrid = (ViewGroup) findViewById(R.id.imagesGrid);
		prData = PRData.get();
		backendService = (NetworkBackendManager) NetworkBackendManager.getInstance();
		
		int containerPadding = AndroidUtils.dpToPixel(6, this);		
		int gridMargin = getResources().getDimensionPixelSize(R.dimen.dp8);
		// Sets the grid height to five times one quarter of the width left after margins and
		// padding, for example (1080 - 2*24 - 2*18) / 4 = 249, times 5 = 1245 pixels; the integer
		// division happens before the multiply.
		imagesGrid.getLayoutParams().height = ((getResources().getDisplayMetrics().widthPixels - (gridMargin * 2) - (containerPadding * 2)) / 4) * 5;
		
		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.grid_image_holder)
				.cacheOnDisc()
				.build();
		firstTime = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloads the grid every time the activity becomes visible, not only on creation.
		showChallengesGrid();
		refreshAds();
	}
	
	protected void refreshAds() {
		ViewGroup group = (ViewGroup) findViewById(R.id.adContainer);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		addAdView(group, params);
	}

	/**
	 * retrieves the challenges to be shown and trigger the view update
	 */
	protected void showChallengesGrid() {
		// The task reference is kept so onStop can cancel it, and a cancelled AsyncTask does not
		// call onPostExecute.
		task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				showLoadingDialog();
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Runs off the UI thread, and the result is handed over through the field that
					// onPostExecute reads.
					challengesToShow = getChallenges();
				} catch (BackendServiceException e) {					
					Logger.e("Error loading grid", e);
					return false;
				}			
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				dismissLoadingDialog();
				
				if (result) {
					fillTableThumbs(challengesToShow);
				} else {
					// A backend failure closes the screen with an error, and refreshView is still
					// called afterwards.
					showErrorAndFinish(R.string.genericPopUp_commandError_info);		
				}
				
				refreshView();
			}
		};
		
		task.execute();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (task != null) {
			task.cancel(true);
		}
	}
	
	/**
	 * updates the grid based on the challenges list
	 * 
	 * @param challenges
	 */
	protected void fillTableThumbs(List<Challenge> challenges) {
		boolean hasRiddlesToResolve = false;
		int solvedRiddles = 0;
		
		if (challenges != null) {			
			Iterator<Challenge> it = challenges.iterator();		
			
			// Challenges are consumed in order across rows; children that are not ViewGroups are
			// skipped, challenges beyond the last cell are not shown, and cells beyond the last
			// challenge get the placeholder image.
			for (int i=0; i < imagesGrid.getChildCount(); i++) {
				View view = imagesGrid.getChildAt(i);
				
				if (view instanceof ViewGroup) {				
					ViewGroup imagesRow = (ViewGroup) view; 
					imagesRow.removeAllViews();
					
					// Each row is rebuilt from scratch with four equal-weight cells, so calling
					// this again does not stack views.
					for(int j=0; j < 4; j++) {
						RiddleGridImageView thumbImageView = new RiddleGridImageView(this);
						thumbImageView.setScaleType(ImageView.ScaleType.FIT_XY);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
						int dp1 = AndroidUtils.dpToPixel(1, this);
						layoutParams.setMargins(dp1, dp1, dp1, dp1);
						thumbImageView.setLayoutParams(layoutParams);
								
						if (it.hasNext()) {										
							Challenge challenge = it.next();		
							Boolean won = null;
							
							if (handlePlays) {
								won = prData.hasWonPublicRiddle(challenge.getId());
								
								// A null result means the challenge is not resolved yet, which
								// keeps the solved title and share dialog from appearing.
								if (won == null) {
									hasRiddlesToResolve = true;
								} else {
									if (won) {
										solvedRiddles++;
									}									
								}
								
								thumbImageView.setWon(won);		
							} 
	
							thumbImageView.setOnClickListener(this);
							// played is true whenever a won value exists; when handlePlays is
							// false won stays null, so played is false.
							thumbImageView.setTag(new GridChallengeTag(challenge, won != null));		
							// thumbnails fade in only on the first load of the grid
							if(firstTime) {
								imageLoader.displayImage(challenge.getThumbnailUrl(), thumbImageView, imageOptions, new FadeInImageLoadingListener(getActivity(), thumbImageView, true));
							} else {
								imageLoader.displayImage(challenge.getThumbnailUrl(), thumbImageView, imageOptions);
							}
							
						} else {
							thumbImageView.setImageResource(R.drawable.grid_image_holder);
						}
						
						imagesRow.addView(thumbImageView);	
					}
				}
			}
			
			firstTime = false;
		}
		
		// Reached when plays are tracked and every shown challenge has a won value, for example 3
		// won and 5 lost gives solvedRiddles 3.
		if (handlePlays && !hasRiddlesToResolve) {
			TextView info = (TextView) findViewById(R.id.infoId);
			info.setText(R.string.publicChallenge_titleSolved);
			
			showSharePopupIfNeeded(solvedRiddles);	
		}
	}
	
	protected void showSharePopupIfNeeded(int solvedRiddles) {
		// Shows the dialog only if it has not been marked as shown and at least one riddle was
		// won; the total passed along is fixed at 20.
		if (!prData.isResolvedPublicRiddlesShown() && solvedRiddles > 0) {
			int topRiddlesTotal = 20;
			showShareDialog(solvedRiddles, topRiddlesTotal);
		}
	}
	
	protected void showShareDialog(final int wonRiddles, final int topRiddlesTotal) {		
		TopRiddlesSolvedDialog dialog = new TopRiddlesSolvedDialog(this, wonRiddles, topRiddlesTotal, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared image URL is the backend host followed by a fixed path, and the
				// message fills the user's short name and win count into a string template.
				String url = backendService.getHost();
				url += Constants.TOP_RIDDLES_SOLVED_IMAGE_PATH;
				
				String name = UserInfoDao.getInstance().get().getShortName();
				String msg = StringUtils.replaceTextVars(getString(R.string.shareTopRiddles_newsfeed), name, wonRiddles);
								
				FacebookService facebook = FacebookService.getInstance();
				facebook.submitPhoto(url, msg, null, new BaseRequestListener() {
					@Override
					public void onComplete(String response, Object state) {
						Logger.i("Post Success");
						// The reward is requested only from onComplete, once the post is reported
						// done.
						giveReward(wonRiddles);
					}
				});
			}
		});
		
		dialog.show();
	}
	
	private void setSharedCompleted() {
		// Persists the flag that makes showSharePopupIfNeeded skip the dialog on later loads.
		prData.setResolvedPublicRiddlesShown(true);
		PRData.save(this);			
	}
	
	private void giveReward(final int wonRiddles) {	
		// Runs the backend call off the UI thread. The shared flag is set only once the reward is
		// given, so after a failure the popup can appear again.
		new Thread(new Runnable() {	
			@Override
			public void run() {
				try {
					// The reward kind is chosen from the number of won riddles, and the stats the
					// backend returns replace the local copy.
					DailyRiddlesReward reward = DailyRiddlesReward.select(wonRiddles);				
					UserStats stats = backendService.giveReward(reward.code());
					setSharedCompleted();
					StatsDao.getInstance().update(stats);
					Logger.i("Reward given. New stats are: " + stats);
				} catch (BackendServiceException e) {
					Logger.e("Error giving reward", e);
				}
			}
		}).start();
	}
	

	/**
	 * implementation specific retrieval of challenges
	 */
	protected abstract List<Challenge> getChallenges() throws BackendServiceException; 
	
	protected abstract void refreshView();
	
	/**
	 * Attached to each thumbnail as its tag so a click handler can read which challenge and type
	 * was tapped and whether it was already played.
	 */
	class GridChallengeTag {
		public Boolean played;
		public String id;
		public int typeId;
		
		public GridChallengeTag(Challenge ch, Boolean played) {
			this.id = ch.getId();
			this.typeId = ch.getType().getId();
			this.played = played;
		}		
	}
}
