package com.obnomex.shot.activities.impl;

import android.content.Intent;
import android.view.View;

import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.dto.GetPublicChallengesDto;
import com.obnomex.shot.service.SyncService;
import com.obnomex.shot.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The daily riddles: the public challenges of the day. Plays are marked, so the grid also offers
 * the daily reward and the top riddles dialog.
 */
public class RandomGameGridActivity extends AbstractGridActivity {

	private List<Challenge> challenges;

	public RandomGameGridActivity() {
		super(true);
	}

	@Override
	protected List<Challenge> getChallenges() throws BackendServiceException {
		GetPublicChallengesDto publicChallenges = NetworkBackendManager.getInstance().getPublicChallenges();
		// The server's results for today decide which cells show as played.
		prData.updateResolvedPublicRiddles(this, publicChallenges.getResolvedDailyChallenges());
		challenges = SyncService.getInstance().syncPublicChallenges(publicChallenges.getPublicChallenges());
		return challenges;
	}

	@Override
	protected void refreshView() {
		// the grid is all this screen shows
	}

	@Override
	public void onClick(View v) {
		GridChallengeTag tag = (GridChallengeTag) v.getTag();
		Intent intent;
		// Played riddles open their statistics, the others the game with the rest of the series.
		if (tag.played) {
			intent = new Intent(this, StatisticsActivity.class);
			intent.putExtra(StatisticsActivity.SHOW_PLAYERS, false);
			intent.putExtra(StatisticsActivity.SHOW_CHALLENGE_STATS, false);
		} else {
			intent = new Intent(this, GamePlayActivity.class);
			intent.putExtra(StatisticsActivity.UNRESOLVED_CHALLENGES_IDS_KEY, getUnresolvedIds(tag.id));
		}
		intent.putExtra("refererActivity", getClass().getName());
		intent.putExtra("challengeId", tag.id);
		intent.putExtra("challengeType", tag.typeId);
		startActivity(intent);
	}

	/**
	 * Ids of the other riddles with no known outcome, in grid order, comma separated. For example,
	 * "b,c" when "a" is played and "b" and "c" are left.
	 */
	private String getUnresolvedIds(String playedId) {
		List<String> ids = new ArrayList<String>();
		for (Challenge challenge : challenges) {
			if (!challenge.getId().equals(playedId) && prData.hasWonPublicRiddle(challenge.getId()) == null) {
				ids.add(challenge.getId());
			}
		}
		return StringUtils.join(ids, ",");
	}

	@Override
	public void cleanActivity() {
	}

}
