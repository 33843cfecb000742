package com.obnomex.shot.ui.anim;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * ZoomIn animation (This animation scales the image from 1 to certain factor (greater than 1).
 * 
 * 
 */
public class ZoomInAnimation extends ScaleAnimation {

	/**
	 * Scales from natural size up to factor about the view centre in 300 ms, keeping the final
	 * scale.
	 */
	public ZoomInAnimation(Context context, float factor) {
		super(1, factor, 1, factor, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		setFillEnabled(true);
		setFillAfter(true);
		setDuration(300);
	}
}
