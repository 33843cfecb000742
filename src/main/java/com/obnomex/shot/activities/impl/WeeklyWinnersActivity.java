/*
 * Shows the users holding the top score and top likes positions, taken from a HighestPositionsDto
 * passed in the intent. Each winner's id is looked up in the local friends DAO; their large
 * Facebook picture is loaded and their screen name shown. The continue button opens MainActivity,
 * forwarding all of this screen's extras, and closes this screen.
 */
package com.obnomex.shot.activities.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivity;
import com.obnomex.shot.db.FriendsDao;
import com.obnomex.shot.facebook.FacebookService;
import com.obnomex.shot.model.dto.HighestPositionsDto;
import com.obnomex.shot.model.dto.RankingPositionDto;
import com.obnomex.shot.model.dto.VgnSocialUser;

public class WeeklyWinnersActivity extends BaseActivity {

	protected static final String HIGHEST_POSITIONS_KEY = "highestPositions";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weekly_winners);

		// read extras
		HighestPositionsDto positions = (HighestPositionsDto) getIntent().getSerializableExtra(HIGHEST_POSITIONS_KEY);

		RankingPositionDto likesPositions = positions.getHighestLikes();
		RankingPositionDto coinsPositions = positions.getHighestScore();

		FriendsDao friendsDao = FriendsDao.getInstance();
		VgnSocialUser likesWinner = friendsDao.getFriend(likesPositions.getUserVgnId());
		VgnSocialUser coinsWinner = friendsDao.getFriend(coinsPositions.getUserVgnId());

		ImageLoader loader = getImageLoader();

		// fill coins winner data
		ImageView coinsWinnerThumb = (ImageView) findViewById(R.id.coinsWinnerThumb);
		FacebookService facebookService = FacebookService.getInstance();
		loader.displayImage(facebookService.getPicUrl(coinsWinner.getFbId(), FacebookService.PicType.LARGE),
				coinsWinnerThumb);

		// fill likes winner data
		ImageView likesWinnerThumb = (ImageView) findViewById(R.id.likesWinnerThumb);
		loader.displayImage(facebookService.getPicUrl(likesWinner.getFbId(), FacebookService.PicType.LARGE),
				likesWinnerThumb);

		// names
		TextView coinsWinnerName = (TextView) findViewById(R.id.coinsWinnerName);
		// Spaces become line breaks, so 'Ann Lee' shows as 'Ann' above 'Lee'; a null name shows as
		// empty text.
		coinsWinnerName.setText(coinsWinner.getScreenName() != null ? coinsWinner.getScreenName().replace(" ", "\n")
				: "");
		TextView likesWinnerName = (TextView) findViewById(R.id.likesWinnerName);
		likesWinnerName.setText(likesWinner.getScreenName() != null ? likesWinner.getScreenName().replace(" ", "\n")
				: "");

	}

	public void continueClick(View view) {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);

		if (getIntent().getExtras() != null) {

			// Forwarding the extras passes the highest positions on to MainActivity as well.
			intent.putExtras(getIntent().getExtras());

		}

		startActivity(intent);
		finish();
	}

	@Override
	public void cleanActivity() {
	}

}
