/*
 * An ImageView that plays a sound on each click and then forwards the click to whatever listener
 * the caller set. Every constructor registers the internal sound listener with the base class. The
 * overridden setOnClickListener only stores the caller's listener for the sound listener to call.
 */
package com.obnomex.shot.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obnomex.shot.R;
import com.obnomex.shot.sound.Sound;
import com.obnomex.shot.sound.SoundManager;

public class SoundImageView extends ImageView {

	/**
	 * Defaults to Sound.CLICK, so unlike CustomTextView every instance makes a sound unless an XML
	 * attribute names another one.
	 */
	private Sound              clickSound = Sound.CLICK;
	private View.OnClickListener wrappedListener;
	
	public SoundImageView(Context context) {
		super(context);
		setClickListener();
	}

	public SoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickListener();
		setCustomSound(context, attrs);
	}

	public SoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickListener();
		setCustomSound(context, attrs);
	}

	private void setCustomSound(Context ctx, AttributeSet attrs) {
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontWidget);
		// Index 1 of CustomFontWidget is read as a sound name. When the attribute is present, the
		// findByName result replaces the default.
		String customSound = typedArray.getString(1);
		if (customSound != null) {
			setCustomSound(ctx, Sound.findByName(customSound));
		}
		typedArray.recycle();
	}

	private View.OnClickListener soundListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The sound is started before the caller's listener runs, so it begins ahead of any
			// work that listener does.
			SoundManager.getInstance().play(clickSound);
			if (wrappedListener != null) {
				wrappedListener.onClick(v);
			}
		}

	};

	private void setClickListener() {
		super.setOnClickListener(soundListener);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		wrappedListener = l;
	}

	private void setCustomSound(Context ctx, Sound sound) {
		this.clickSound = sound;
	}
}
