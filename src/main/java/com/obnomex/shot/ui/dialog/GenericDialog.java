/*
 * Displays a message from a string resource with an optional title; any title id not above zero,
 * such as the -1 the one-argument constructor passes, hides the title view.
 */
package com.obnomex.shot.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obnomex.shot.R;

public class GenericDialog extends RiddlePicDialog {

	public GenericDialog(Context context, int textRes) {
		this(context, -1, textRes);
	}

	public GenericDialog(Context context, int titleRes, int textRes) {
		super(context, R.layout.dialog_generic);
		TextView title = (TextView) findViewById(R.id.dialogGenericTitle);
		if (titleRes > 0) {
			title.setText(titleRes);
		} else {
			title.setVisibility(View.GONE);
		}
		TextView text = (TextView) findViewById(R.id.dialogGenericText);
		text.setText(textRes);
	}
}
