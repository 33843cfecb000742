/*
 * Waits for a received riddle image to finish loading. If the game setting for saving challenges
 * is on, it writes the bitmap as a JPEG to the app images directory and registers it as a media
 * entry with its word and hint. Each completed load starts a new thread for this work. The
 * started, failed and cancelled callbacks do nothing.
 */
package com.obnomex.shot.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.obnomex.shot.utils.FileUtils;
import com.obnomex.shot.utils.ImageHelper;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.util.AndroidUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SaveChallengeLoadingListener implements ImageLoadingListener {

    private Context context;
    private String word;
    private String hint;

    /**
     * The arguments come as hint then word, the reverse of the order in which saveMediaEntry
     * receives them.
     */
    public SaveChallengeLoadingListener(Context context, String hint, String word) {

        this.context = context;
        this.word = word;
        this.hint = hint;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason reason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
        new Thread() {
            public void run() {
                try {
                    // The setting is checked on the worker thread when saving, not when the
                    // listener is created, so a change made during the download still applies.
                    if (PRData.get().getGameSettings().isSaveChallengesEnabled()) {
                        File dir = FileUtils.getAppImagesDir(SaveChallengeLoadingListener.this.context);
    
                        // Each name is "received-riddle-" followed by System.currentTimeMillis()
                        // and ".jpeg".
                        File pictureFile = new File(dir, "received-riddle-" +System.currentTimeMillis() +".jpeg");
    
                        FileOutputStream pictureStream = new FileOutputStream(pictureFile);
                        // Quality 100 is the highest JPEG setting. The stream is closed before the
                        // media entry is recorded, so the file is complete when it is registered.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, pictureStream);
                        AndroidUtils.closeSafely(pictureStream);
                        
                        ImageHelper.saveMediaEntry(SaveChallengeLoadingListener.this.context, pictureFile.getAbsolutePath(), word, hint);
                    }
                } catch (FileNotFoundException e) {
                    // Only a failure to open the file is caught, and in that case no media entry
                    // is added.
                    Logger.e("Error when trying to save received riddle to library", e);
                }
            };
        }.start();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

}
