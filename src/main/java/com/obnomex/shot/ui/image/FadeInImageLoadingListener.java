/*
 * Plays a fade-in animation on an image view when the image loader finishes loading, optionally
 * after a random start delay of under half a second. The animation runs on the view given at
 * construction, not on the view passed to the callback.
 */
package com.obnomex.shot.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.obnomex.shot.R;

public class FadeInImageLoadingListener extends SimpleImageLoadingListener {
    private boolean           randomDelay;
    private Animation         anim;
    private ImageView         imageView;

    public FadeInImageLoadingListener(Context context, ImageView imageView) {
        this.imageView = imageView;
        this.anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        this.randomDelay = false;
    }

    public FadeInImageLoadingListener(Context context, ImageView imageView, boolean randomDelay) {
        this.imageView = imageView;
        this.anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        this.randomDelay = randomDelay;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        if (this.randomDelay) {
            // Math.random() lies in [0, 1), so the offset is 0 to 499 ms. For example, 0.37 gives
            // 185 ms.
            long loadingEffect = (long) (Math.random() * 500);
            this.anim.setStartOffset(loadingEffect);
        }
        // Only a successful load animates. Failed or cancelled loads keep the empty callbacks of
        // SimpleImageLoadingListener.
        this.imageView.startAnimation(this.anim);
    }
}
