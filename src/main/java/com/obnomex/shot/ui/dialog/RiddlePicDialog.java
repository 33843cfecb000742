/*
 * Base for the app's dialogs: each constructor builds a full-screen, untitled, translucent Dialog,
 * and all but the Context-only one call init to install the content view. init also wires an
 * optional view with id closeButton to fire the stored OnCancelListener and then dismiss; layouts
 * without one only log a warning. Subclasses look up their views after super returns, relying on
 * init having set the content.
 */
package com.obnomex.shot.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obnomex.shot.R;
import com.obnomex.shot.utils.Logger;

public abstract class RiddlePicDialog extends Dialog {

	protected View contentView;
	protected OnCancelListener listener;

	public RiddlePicDialog(Context context, int layoutRes) {
		this(context, layoutRes, null);
	}

	public RiddlePicDialog(Context context, int layoutRes, OnCancelListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		View view = getLayoutInflater().inflate(layoutRes, null);
		init(view, listener);
	}

	public RiddlePicDialog(Context context, View view) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		init(view, null);
	}

	/**
	 * Leaves the dialog without content; init must be called before findViewById can return the
	 * layout's views.
	 */
	public RiddlePicDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public RiddlePicDialog(Context context, View view, OnCancelListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		init(view, listener);
	}
	
	public void init(View view) {
	  init(view, null);
	}

	
	public void init(View view, OnCancelListener listener) {
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(view);
		this.contentView = view;
		this.listener = listener;
		View closeButton = findViewById(R.id.closeButton);
		if(closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener receives null instead of this dialog, so implementations cannot
					// rely on the argument.
					if (RiddlePicDialog.this.listener != null) {
						RiddlePicDialog.this.listener.onCancel(null);
					}
					RiddlePicDialog.this.dismiss();
				}
			});
		} else {
			Logger.w("Dialog without closeButton or bad id");
		}
	}
	
	@Override
	public void dismiss() {
	  super.dismiss();
	}
}
