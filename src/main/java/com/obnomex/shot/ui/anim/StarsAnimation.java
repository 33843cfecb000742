/*
 * Builds five spinning, falling star images and plays them inside a given FrameLayout. The
 * constructor pairs each new ImageView with an AnimationSet. Each set holds an endless rotation
 * about the star's centre and a single downward move, with durations and start delays randomized
 * per star. start() then adds every star to the layout and launches its set. The stars live in a
 * HashMap, so the order in which they are added to the layout is not fixed.
 */
package com.obnomex.shot.ui.anim;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obnomex.shot.R;
import com.obnomex.shot.utils.Utility;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class StarsAnimation {
	
	/**
	 * Maps each star view to the animation it runs; the constructor fills it once and start()
	 * reads it.
	 */
	private Map<ImageView, Animation> starsAnimation;
	private static final int STARS_CANT = 5;
	private Random random;
	private FrameLayout layout;

	public StarsAnimation(Context context, FrameLayout frame) {
		super();
		this.layout = frame;
		random = new Random();
		starsAnimation = new HashMap<ImageView, Animation>();
		Utility.getDeviceWidth(context);
		
		
		for (int i = 0; i < STARS_CANT; i++) {
			// Passing true shares the interpolator, so the LinearInterpolator below drives both
			// children and the spin and fall run at constant speed.
			AnimationSet animSet = new AnimationSet(true);
			animSet.setInterpolator(new LinearInterpolator());

			RotateAnimation rotateAnim = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnim.setRepeatCount(Animation.INFINITE);
			
			animSet.addAnimation(rotateAnim);

			// Moves the star 1000 pixels straight down from its laid-out position, with no
			// horizontal shift.
			TranslateAnimation transAnim = new TranslateAnimation(
					0, 0, 0, 1000);
			animSet.addAnimation(transAnim);

			randomizeAnim(rotateAnim, transAnim);
			
			ImageView image = new ImageView(context);
			image.setImageResource(R.drawable.star);
			
			starsAnimation.put(image, animSet);
		}
	}

	/**
	 * Call this once per instance: a second call would add views that already have a parent, which
	 * Android rejects with an exception.
	 */
	public void start() {
		for (Map.Entry<ImageView, Animation> anim : starsAnimation.entrySet()) {
			ImageView iv = anim.getKey();
			layout.addView(iv);
			iv.startAnimation(anim.getValue());
		}
	}
	
	/**
	 * A full turn lasts 600 to 2599 ms and the fall 1000 to 3999 ms, and each is delayed by 0 to
	 * 1499 ms. For example, nextInt(2000) returning 400 gives a 1000 ms turn.
	 */
	private void randomizeAnim(RotateAnimation rotateAnim, TranslateAnimation transAnim) {
		//Rotation animation
		rotateAnim.setDuration(random.nextInt(2000) + 600);
		rotateAnim.setStartOffset(random.nextInt(1500));
		
		//Translate animation
		transAnim.setDuration(random.nextInt(3000) + 1000);
		transAnim.setStartOffset(random.nextInt(1500));
	}
	
}
