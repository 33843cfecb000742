/*
 * Shows the week's two rankings, by likes and by score, as two lists on one screen. onCreate
 * starts LoadRankingTask, which fetches the ranking and then the VGN users of the listed players
 * in the background. Back on the UI thread it either fills both lists through fillView or shows an
 * error and finishes. The ranking and users fields are set in the background and read only after a
 * successful task, so fillView must not run earlier.
 */
package com.obnomex.shot.activities.impl;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivity;
import com.obnomex.shot.backend.impl.DefaultVgnService;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.model.dto.RankingDto;
import com.obnomex.shot.model.dto.RankingPositionDto;
import com.obnomex.shot.model.dto.VgnSocialUser;
import com.obnomex.shot.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The week's ranking by likes and by score. Names and photos come from the VGN user cache.
 */
public class RankingActivity extends BaseActivity {

	private RankingDto ranking;
	private Map<Long, VgnSocialUser> users;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking);
		initTitleBar(R.string.ranking_title, R.string.common_buttons_home);

		new LoadRankingTask().execute();
	}

	protected void fillView() {
		fillRanking((ViewGroup) findViewById(R.id.likesRankingList), ranking.getLikesWeekRanking());
		fillRanking((ViewGroup) findViewById(R.id.scoreRankingList), ranking.getScoreWeekRanking());
	}

	/**
	 * One row per position, first place at the top. A user missing from the cache gets no name or
	 * photo.
	 */
	private void fillRanking(ViewGroup list, List<RankingPositionDto> positions) {
		LayoutInflater inflater = getLayoutInflater();
		ImageLoader loader = getImageLoader();
		// Rows follow list order and are numbered from 1, so the third entry shows 3.
		for (int i = 0; i < positions.size(); i++) {
			RankingPositionDto position = positions.get(i);
			View row = inflater.inflate(R.layout.ranking_item, list, false);

			TextView number = (TextView) row.findViewById(R.id.rankingPosition);
			number.setText(String.valueOf(i + 1));
			TextView value = (TextView) row.findViewById(R.id.rankingValue);
			value.setText(String.valueOf(position.getValue()));

			VgnSocialUser user = users.get(position.getUserVgnId());
			if (user != null) {
				TextView name = (TextView) row.findViewById(R.id.rankingName);
				name.setText(user.getScreenName());
				ImageView thumb = (ImageView) row.findViewById(R.id.rankingThumb);
				loader.displayImage(user.getThumbnailUrl(), thumb);
			}
			list.addView(row);
		}
	}

	@Override
	public void cleanActivity() {
	}

	private class LoadRankingTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				ranking = NetworkBackendManager.getInstance().getRanking();

				// one cache request for the players of both rankings
				Set<Long> vgnIds = new LinkedHashSet<Long>();
				// The LinkedHashSet keeps first-seen order and drops repeats, so a player ranked
				// in both lists is requested only once.
				for (RankingPositionDto position : ranking.getLikesWeekRanking()) {
					vgnIds.add(position.getUserVgnId());
				}
				for (RankingPositionDto position : ranking.getScoreWeekRanking()) {
					vgnIds.add(position.getUserVgnId());
				}
				users = DefaultVgnService.getInstance().getVgnSocialUser(new ArrayList<Long>(vgnIds));
			} catch (BackendServiceException e) {
				Logger.e("Error loading ranking", e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissLoadingDialog();
			// This runs on the UI thread, so views can be built here.
			if (result) {
				fillView();
			} else {
				showErrorAndFinish(R.string.errorPopup_info);
			}
		}
	}

}
