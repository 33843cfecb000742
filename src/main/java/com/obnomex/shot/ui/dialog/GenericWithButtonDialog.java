/*
 * Shows a title, subtitle and button label, all from string resources. The button only dismisses,
 * and no cancel listener is passed, so the base close button, if the layout has one, just closes
 * as well.
 */
package com.obnomex.shot.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnomex.shot.R;

public class GenericWithButtonDialog extends RiddlePicDialog {

	public GenericWithButtonDialog(Context context, int titleTextRes, int subtitleTextRes, int buttonTextRes) {
		super(context, R.layout.dialog_generic_button);
		TextView title = (TextView) findViewById(R.id.dialogGenericTitle);
		title.setText(titleTextRes);
		TextView subtitle = (TextView) findViewById(R.id.dialogGenericSubitle);
		subtitle.setText(subtitleTextRes);
		Button btn = (Button) findViewById(R.id.dialogGenericButton);
		btn.setText(buttonTextRes);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

}
