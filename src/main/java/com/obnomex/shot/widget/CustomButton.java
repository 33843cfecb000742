package com.obnomex.shot.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.obnomex.shot.R;
import com.obnomex.shot.sound.Sound;
import com.obnomex.shot.sound.SoundManager;
import com.obnomex.shot.utils.Logger;

/**
 * Button with the game's optional font and click sound, read from CustomFontWidget like
 * CustomTextView: index 0 is the font asset path, index 1 the sound name.
 */
public class CustomButton extends Button {

	private static final String TAG = "Button";

	private Sound clickSound;
	private View.OnClickListener wrappedListener;

	public CustomButton(Context context) {
		super(context);
		setClickListener();
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomAttributes(context, attrs);
		setClickListener();
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomAttributes(context, attrs);
		setClickListener();
	}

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
	 * Keeps the caller's listener; the sound plays first, then it runs.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		wrappedListener = l;
	}

	private void setCustomAttributes(Context ctx, AttributeSet attrs) {
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontWidget);
		String customFont = typedArray.getString(0);
		if (customFont != null) {
			try {
				setTypeface(Typeface.createFromAsset(ctx.getAssets(), customFont));
			} catch (Exception e) {
				Logger.e(TAG, "Could not get typeface: " + e.getMessage());
			}
		}
		String customSound = typedArray.getString(1);
		if (customSound != null) {
			clickSound = Sound.findByName(customSound);
		}
		typedArray.recycle();
	}
}
