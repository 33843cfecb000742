/*
 * A TextView that can take a font asset and a click sound from XML attributes, and plays that
 * sound before passing clicks on to the caller's listener. Every constructor registers an internal
 * listener with the base class. The overridden setOnClickListener only stores the caller's
 * listener, which the internal one calls after the sound. The font and the sound come from two
 * indexes of the same CustomFontWidget styleable.
 */
package com.obnomex.shot.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.obnomex.shot.R;
import com.obnomex.shot.sound.Sound;
import com.obnomex.shot.sound.SoundManager;
import com.obnomex.shot.utils.Logger;

public class CustomTextView extends TextView {

	private static final String TAG = "TextView";
	
	/**
	 * Stays null, meaning silent clicks, unless the XML sound attribute is present; the
	 * one-argument constructor never sets it.
	 */
	private Sound clickSound = null;
	private View.OnClickListener wrappedListener;

	public CustomTextView(Context context) {
		super(context);
		setClickListener();
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
		setCustomSound(context, attrs);
		setClickListener();
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
		setCustomSound(context, attrs);
		setClickListener();
	}

	/**
	 * Field initializers run right after super() and before the constructor body, so this is
	 * already assigned when setClickListener registers it.
	 */
	private View.OnClickListener soundListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (clickSound != null) {
				SoundManager.getInstance().play(clickSound);
			}
			if (wrappedListener != null) {
				wrappedListener.onClick(v);
			}
		}
	};

	private void setClickListener() {
		super.setOnClickListener(soundListener);
	}

	/**
	 * Does not replace the registered sound listener. Passing null only drops the forwarded
	 * callback, and the sound still plays.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		wrappedListener = l;
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontWidget);
		// Index 0 holds the font asset path. It is passed on as is, so any failure to load it is
		// logged and the default typeface stays.
		String customFont = typedArray.getString(0);
		setCustomFont(ctx, customFont);
		typedArray.recycle();
	}

	/**
	 * Catches every Exception from loading, logs it and returns false, leaving the current
	 * typeface; returns true once the new typeface is applied.
	 */
	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf = null;
		try {
			tf = Typeface.createFromAsset(ctx.getAssets(), asset);
		} catch (Exception e) {
			Logger.e(TAG, "Could not get typeface: " + e.getMessage());
			return false;
		}
		setTypeface(tf);
		return true;
	}

	private void setCustomSound(Context ctx, AttributeSet attrs) {
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontWidget);
		// Index 1 holds a sound name; the result of Sound.findByName is stored whatever it
		// returns.
		String customSound = typedArray.getString(1);
		if (customSound != null) {
			setCustomSound(ctx, Sound.findByName(customSound));
		}
		typedArray.recycle();
	}

	private void setCustomSound(Context ctx, Sound sound) {
		this.clickSound = sound;
	}
}
