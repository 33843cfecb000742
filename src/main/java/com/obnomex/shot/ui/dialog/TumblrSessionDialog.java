/*
 * Shows the logged-in Tumblr user's name in the shared session layout, with a fixed Tumblr icon as
 * the profile picture, and offers a logout button. Logout ends the session through a TumblrManager
 * built for this dialog, then stops the shared image loader and closes the dialog.
 */
package com.obnomex.shot.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.mobile.commons.util.view.ViewUtils;
import com.obnomex.shot.R;
import com.obnomex.shot.service.tumblr.TumblrManager;
import com.obnomex.shot.ui.image.ImageLoaderFactory;

public class TumblrSessionDialog extends RiddlePicDialog {

    private final ImageLoader loader;
    private TumblrManager instance;

    public TumblrSessionDialog(Activity root) {
        super(root, R.layout.dialog_session);
        this.loader = ImageLoaderFactory.createImageLoader();

        // A new TumblrManager is built from the activity for each dialog, and the name it reports
        // is shown unchanged.
        instance = new TumblrManager(root);
        String info = instance.getLoggedUserName();
        TextView tvName = (TextView) this.findViewById(R.id.profile_name);
        tvName.setText(info);

        ImageView ivPicture = (ImageView) this.findViewById(R.id.profile_pic);
        // The picture is a bundled drawable set as a background, so nothing is fetched through the
        // loader here.
        ViewUtils.setBackgroundImage(root, ivPicture, R.drawable.settings_icon_tumblr, true);

        Button logoutButton = (Button) this.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TumblrSessionDialog.this.instance.invalidateSession();
                TumblrSessionDialog.this.loader.stop();
                TumblrSessionDialog.this.dismiss();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The factory's shared loader has an empty stop(), so this call leaves loads that are
        // under way running.
        this.loader.stop();
    }

}
