package com.obnomex.shot.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The game's button: the letter tiles, the claim button and SquareButton.
 */
public class CustomButton extends Button {

	public CustomButton(Context context) {
		super(context);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
