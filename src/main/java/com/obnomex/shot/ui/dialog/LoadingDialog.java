/*
 * A loading spinner that the user cannot back out of. Back presses are ignored, onStart loops the
 * icon rotation with no end, and onStop clears that animation when the dialog stops.
 */
package com.obnomex.shot.ui.dialog;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.obnomex.shot.R;

public class LoadingDialog extends RiddlePicDialog {

	public LoadingDialog(Context context) {
		super(context, R.layout.dialog_loading);
	}
	
	/**
	 * Back is swallowed without calling super, so the back key cannot cancel this dialog.
	 */
	@Override
	public void onBackPressed() {
		// Do nothing
	}

	@Override
	protected void onStart() {
		ImageView iv = (ImageView) findViewById(R.id.genericLoaderAnimation);
		Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.icon_rotation_center);
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setRepeatMode(Animation.RESTART);
		iv.startAnimation(rotation);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ImageView iv = (ImageView) findViewById(R.id.genericLoaderAnimation);
		iv.clearAnimation();
	}
}
