/*
 * Shows the signed-in user's name and thumbnail, loaded through an ImageLoader, and offers a
 * logout button. Logout invalidates the backend session, clears both local friend tables and then
 * asks FacebookService to log out. Only when that call completes does the dialog cancel itself and
 * start LoginActivity with CLEAR_TOP, so activities above it in the task are dropped. onStop calls
 * stop on the loader obtained for this dialog.
 */
package com.obnomex.shot.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.impl.LoginActivity;
import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.FacebookFriendsDao;
import com.obnomex.shot.db.FriendsDao;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.facebook.FacebookService;
import com.obnomex.shot.facebook.listeners.BaseRequestListener;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.ui.image.ImageLoaderFactory;

public class SessionDialog extends RiddlePicDialog {

	private FacebookService facebook;
	private FriendsDao friendsDao;
	private FacebookFriendsDao facebookFriendsDao;
	private BackendManager backend;
	private final ImageLoader loader;

	public SessionDialog(final Context context) {
		super(context, R.layout.dialog_session);
		facebook = FacebookService.getInstance();
		friendsDao = FriendsDao.getInstance();
		facebookFriendsDao = FacebookFriendsDao.getInstance();
		backend = NetworkBackendManager.getInstance();
		loader = ImageLoaderFactory.createImageLoader();

		// UserInfoDao must already hold a user here, because its name and thumbnail are read at
		// once.
		UserInfo user = UserInfoDao.getInstance().get();
		TextView tv = (TextView) findViewById(R.id.profile_name);
		tv.setText(user.getName());
		ImageView picture = (ImageView) findViewById(R.id.profile_pic);
		loader.displayImage(user.getThumbnail(), picture);
		Button b = (Button) findViewById(R.id.logoutButton);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
			}
		});

	}

	@Override
	protected void onStop() {
		super.onStop();
		loader.stop();
	}

	/**
	 * The session and table clearing run at once on the calling thread, while cancelling and
	 * navigation wait for the logout listener; until it fires, the dialog stays open.
	 */
	private void logout() {
		backend.invalidateSession();
		facebookFriendsDao.deleteAll();
		friendsDao.deleteAll();
		facebook.logout(new BaseRequestListener() {

			@Override
			public void onComplete(String response, Object state) {
				// cancel() also dismisses the dialog; the Context stays usable afterwards for
				// starting the login screen.
				cancel();
				Intent i = new Intent(getContext(), LoginActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getContext().startActivity(i);
			}
		});
	}

}
