/*
 * Shows the logged-in Twitter user's name and thumbnail in the shared session layout and offers a
 * logout button. Unlike the Tumblr dialog, it uses the TwitterManager singleton and passes the
 * stored context both to the info lookup and to session invalidation. The thumbnail is fetched by
 * URL through the shared image loader.
 */
package com.obnomex.shot.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.R;
import com.obnomex.shot.service.twitter.TwitterManager;
import com.obnomex.shot.ui.image.ImageLoaderFactory;

public class TwitterSessionDialog extends RiddlePicDialog {

    private final ImageLoader loader;
    private TwitterManager instance;
    private Context context;

    public TwitterSessionDialog(Context root) {
        super(root, R.layout.dialog_session);
        this.loader = ImageLoaderFactory.createImageLoader();
        this.instance = TwitterManager.getInstance();
        this.context = root;

        // The user info is read once, when the dialog is built, so it shows the user as of opening
        // time. A null result would fail at getUsername.
        TwitterManager.TwitterUserInfo info = instance.getInfo(context);
        TextView tvName = (TextView) this.findViewById(R.id.profile_name);
        tvName.setText(info.getUsername());

        ImageView ivPicture = (ImageView) this.findViewById(R.id.profile_pic);
        // The thumbnail loads asynchronously, after the name above is already set.
        this.loader.displayImage(info.getThumb(), ivPicture);

        Button logoutButton = (Button) this.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TwitterSessionDialog.this.instance.invalidateSession(context);
                TwitterSessionDialog.this.loader.stop();
                TwitterSessionDialog.this.dismiss();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.loader.stop();
    }

}
