package com.obnomex.shot.ui.anim;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * ZoomOut animation (this animation scales the image from certain factor (less than 1) to 1).
 * 
 */
public class ZoomOutAnimation extends ScaleAnimation {

	public ZoomOutAnimation(Context context, float factor) {
		// Scales from factor back to natural size about the view centre in 300 ms, keeping the end
		// state.
		super(factor, 1, factor, 1, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		setFillEnabled(true);
		setFillAfter(true);
		setDuration(300);
	}
}
