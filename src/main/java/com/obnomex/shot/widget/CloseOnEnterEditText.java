/*
 * An EditText that registers itself as its own key listener in every constructor. Pressing Enter
 * then hides the soft keyboard for the window holding this view, instead of going through the
 * default Enter handling.
 */
package com.obnomex.shot.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CloseOnEnterEditText extends EditText implements View.OnKeyListener {

	public CloseOnEnterEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnKeyListener(this);
	}

	public CloseOnEnterEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnKeyListener(this);
	}

	public CloseOnEnterEditText(Context context) {
		super(context);
		setOnKeyListener(this);
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		// Both the key-down and key-up events for Enter arrive here, so the hide request runs for
		// each. Returning true consumes them, and the widget's own Enter handling never sees them.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager imm = 
						    (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			handled = true;
		}
		return handled;		
	}

}
