/*
 * A CheckBox whose button uses the custom switch drawable and whose size is fixed at 78 by 32
 * density-independent units. Those units are converted to pixels for the current screen, whatever
 * size the layout asks for.
 */
package com.obnomex.shot.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.obnomex.shot.R;

public class CustomSwitchCheckbox extends CheckBox {

	private static final int DRAWABLE_WIDTH = 78;
	private static final int DRAWABLE_HEIGH = 32;

	public CustomSwitchCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setButtonDrawable(R.drawable.custom_switch_checkbox);
	}

	public CustomSwitchCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButtonDrawable(R.drawable.custom_switch_checkbox);
	}

	public CustomSwitchCheckbox(Context context) {
		super(context);
		setButtonDrawable(R.drawable.custom_switch_checkbox);
	}

	/**
	 * Ignores both measure specs and skips super, so parent constraints and text content have no
	 * effect. For example, at density 2.0 the view always measures 156 by 64 pixels.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = convertToPixels(DRAWABLE_WIDTH);
		int heigh = convertToPixels(DRAWABLE_HEIGH);
		setMeasuredDimension(width, heigh);
	}
	
	/**
	 * Multiplies a dp value by the display density taken from the view's resources.
	 */
	public int convertToPixels(int input) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 78 at density 0.75 gives
		// 58.5 + 0.5, returned as 59.
		return (int) (input * scale + 0.5f);
	}
}
