/*
 * Shows a title and text from string resources, with a confirm button that calls an optional
 * OnConfirmListener and then dismisses. The two shorter constructors delegate to the full one,
 * passing -1 for the button label (keep the layout's default text) and a null cancel listener,
 * which the base dialog would fire from its close button.
 */
package com.obnomex.shot.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnomex.shot.R;

public class ConfirmationDialog extends RiddlePicDialog {

	/**
	 * May be null, or replaced later through setOnConfirmListener; the click handler reads it at
	 * click time, so the last one set is the one called.
	 */
	private OnConfirmListener onConfirmListener;
	
	public ConfirmationDialog(Context context, int titleRes, int textRes) {
		this(context, titleRes, textRes, -1, null, null);
	}
	
	public ConfirmationDialog(Context context, int titleRes, int textRes, OnConfirmListener listener) {
		this(context, titleRes, textRes, -1, listener, null);
	}

	public ConfirmationDialog(Context context, int titleRes, int textRes, int textButton, OnConfirmListener listener, OnCancelListener cancelListener) {
		super(context, R.layout.dialog_confirmation, cancelListener);
		onConfirmListener = listener;
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(titleRes);
		TextView subtitle = (TextView) findViewById(R.id.subtitle);
		subtitle.setText(textRes);
		Button confirm = (Button) findViewById(R.id.confirmButton);
		if (textButton != -1) {
			confirm.setText(textButton);
		}
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onConfirmListener != null) {
					onConfirmListener.onConfirm();
				}
				dismiss();
			}
		});
	}
	
	public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
		this.onConfirmListener = onConfirmListener;
	}
	
	public interface OnConfirmListener {
		public void onConfirm();
	}

}
