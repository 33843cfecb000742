/*
 * Shows the user's favourite challenges as a list whose first row is a fixed header. The list
 * comes from saved instance state when present; otherwise LoadFavoritesTask fetches it from the
 * backend, passes it through SyncService, and fillView binds the adapter. Each row's button opens
 * StatisticsActivity for already-played favourites, or GamePlayActivity otherwise, both for a
 * result. On return, the adapter is refreshed so the button's played state is read again.
 */
package com.obnomex.shot.activities.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseListActivity;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeTag;
import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.service.SyncService;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class FavouritesActivity extends BaseListActivity {

	/**
	 * Shared by the adapter's startActivityForResult and the check in onActivityResult.
	 */
	private static final int REQUEST_CODE = 5252;
	private final static String FAV_CHALLENGES = "favChallenges";
	private List<Challenge> challenges;
	private FavouritesListAdapter favouritesListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);
		initTitleBar(R.string.favorites_title, R.string.common_buttons_home);

		// A saved list skips the network fetch; with no saved list, or a null one, the list is
		// loaded again.
		if (savedInstanceState != null
				&& savedInstanceState.getSerializable(FAV_CHALLENGES) != null) {
			challenges = (List<Challenge>) savedInstanceState
					.getSerializable(FAV_CHALLENGES);
			fillView();
		} else {
			new LoadFavoritesTask().execute();
		}

		getListView().setDivider(null);
		getListView().setDividerHeight(0);
	}

	public void fillView() {
		favouritesListAdapter = new FavouritesListAdapter(this, challenges,
				getImageLoader());
		setListAdapter(favouritesListAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Redrawing makes getView read PRData's played set again, so a challenge just played
		// switches to the orange button.
		if (requestCode == REQUEST_CODE) {
			favouritesListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Position 0 is the header and positions 1..n map to challenges[pos-1], which is why getCount
	 * adds one.
	 */
	private static class FavouritesListAdapter extends BaseAdapter implements
			View.OnClickListener {

		private LayoutInflater inflater;
		private ImageLoader imageLoader;
		private Activity context;
		private List<Challenge> challenges;

		public FavouritesListAdapter(Activity context,
				List<Challenge> challenges, ImageLoader loader) {
			this.context = context;
			this.imageLoader = loader;
			this.inflater = LayoutInflater.from(context);
			this.challenges = challenges;
		}

		@Override
		public int getCount() {
			// because we add a special view at the start
			return challenges.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;

		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertedView, ViewGroup parent) {
			View view;
			// the first row is a special header view
			if (pos == 0) {
				view = inflater.inflate(R.layout.favorite_first_item, null);
				// The id -1 marks a header view, so it is never recycled as a challenge row.
				view.setId(-1);
			} else {

				view = convertedView;

				// A recycled header, marked by id -1, lacks the row's child views, so a fresh row
				// is inflated instead.
				if (view == null || view.getId() == -1) {
					view = inflater.inflate(R.layout.favorite_item, null);
				}

				final Challenge challenge = challenges.get(pos - 1);

				ImageView mImage = (ImageView) view
						.findViewById(R.id.friendImage);
				imageLoader.displayImage(challenge.getThumbnailUrl(), mImage);

				TextView mHint = (TextView) view
						.findViewById(R.id.customTextView1);
				mHint.setText(challenge.getHint());

				final TextView mLikes = (TextView) view
						.findViewById(R.id.likesCounter);
				mLikes.setText(String.valueOf(challenge.getLikes()));

				final TextView mComments = (TextView) view
						.findViewById(R.id.commentsCounter);
				mComments.setText(String.valueOf(challenge.getComments()));

				Button mPlay = (Button) view.findViewById(R.id.playButton);
				mPlay.setTag(new ChallengeTag(challenge));
				mPlay.setOnClickListener(this);

				// Played favourites get an orange button with the view label; unplayed ones get a
				// green Play button.
				Set<String> playedFavorites = PRData.get().getPlayedFavorites();
				if (playedFavorites != null
						&& playedFavorites.contains(challenge.getId())) {
					mPlay.setBackgroundResource(R.drawable.main_scroll_list_bt_orange);
					mPlay.setText(context
							.getString(R.string.mainMenu_gameStlot_btnView));
				} else {
					mPlay.setBackgroundResource(R.drawable.main_scroll_list_bt_green);
					mPlay.setText(context
							.getString(R.string.common_buttons_play));
				}

				// Since the header takes position 0, the first challenge at position 1 is white,
				// and rows then alternate gray and white.
				if (pos % 2 == 0) {
					view.setBackgroundResource(R.drawable.favorites_row_gray);
				} else {
					view.setBackgroundResource(R.drawable.favorites_row_white);
				}
			}
			return view;
		}

		/**
		 * getClass() here is the nested adapter class, so refererActivity carries the adapter's
		 * class name. The challenge id and type come from the ChallengeTag set in getView.
		 */
		@Override
		public void onClick(View view) {
			ChallengeTag tag = (ChallengeTag) view.getTag();
			Set<String> playedFavorites = PRData.get().getPlayedFavorites();
			Intent intent;
			if (playedFavorites != null && playedFavorites.contains(tag.id)) {
				intent = new Intent(context, StatisticsActivity.class);
				intent.putExtra("refererActivity", getClass()
						.getName());
			} else {
				intent = new Intent(context, GamePlayActivity.class);
				intent.putExtra("refererActivity", getClass()
						.getName());
			}
			intent.putExtra("challengeId", tag.id);
			intent.putExtra("challengeType", tag.typeId);
			context.startActivityForResult(intent, REQUEST_CODE);
		}

	}

	@Override
	public void cleanActivity() {

	}

	/** Save the activity state **/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This may store null if loading has not finished; onCreate then falls back to fetching.
		outState.putSerializable(FAV_CHALLENGES, (Serializable) challenges);
	}

	/**
	 * The loading dialog is shown before the fetch and dismissed after it. The backend is called
	 * only when challenges is null or empty, and a skipped fetch still counts as success. Only
	 * BackendServiceException is turned into an error that finishes the activity.
	 */
	private class LoadFavoritesTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b;
			try {
				if (challenges == null || challenges.isEmpty()) {
					List<ChallengeDTO> favouritesChallenges = NetworkBackendManager
							.getInstance().getFavouritesChallenges();
					challenges = SyncService.getInstance()
							.syncFavouritesChallenges(favouritesChallenges);
				}
				b = Boolean.TRUE;
			} catch (BackendServiceException e) {
				Logger.e("Error fetching favorites riddles", e);
				b = Boolean.FALSE;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dismissLoadingDialog();
			// onPostExecute runs on the UI thread, so the adapter can be bound here safely after
			// the background load.
			if (result) {
				fillView();
			} else {
				FavouritesActivity.this
						.showErrorAndFinish(R.string.errorPopup_info);
			}
		}
	}

}
