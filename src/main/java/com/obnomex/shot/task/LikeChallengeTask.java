/*
 * Likes a challenge's photo in the background: first through FacebookService by the image's graph
 * id, then on the app backend, then marks it liked and stores it through ChallengeDao. A failure
 * at any step skips the steps after it and shows an error toast. The like button gets its liked
 * style in the constructor, before the task runs, and keeps it even when liking fails.
 */
package com.obnomex.shot.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.facebook.FacebookService;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.Utility;

public class LikeChallengeTask extends AsyncTask<Challenge, Integer, Boolean> {

	private Activity context;

	public LikeChallengeTask(Activity context, Button likeButton) {
		this.context = context;
		Utility.applyLikedStyle(likeButton);
	}

	@Override
	protected Boolean doInBackground(Challenge... params) {
		try {
			// Only the first challenge passed to execute is handled.
			Challenge challenge = params[0];
			FacebookService.getInstance().likePhoto(
					challenge.getImageGraphId());
			Logger.i("FB photo liked");
			NetworkBackendManager.getInstance().likeChallenge(challenge);
			challenge.setLiked(true);
			ChallengeDao.getInstance().updateChallenge(challenge);
			return true;
		} catch (Exception e) {
			Logger.e("Error when trying to like", e);
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!result) {
			Toast.makeText(context, "Error when trying to like photo",
					Toast.LENGTH_SHORT).show();
		}
	}

}
