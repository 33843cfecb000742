package com.obnomex.shot.ui.dialog;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnomex.shot.R;

public class RetryDialog extends RiddlePicDialog {

	private String sSecondsLeft;
	private CountDownTimer timer;

	public RetryDialog(final Context context, final int retryCost, final View.OnClickListener buyClickListener, final OnCancelListener listener) {
		// The cancel listener must be non-null, because the countdown calls it.
		super(context, R.layout.dialog_retry, listener);
		// Back cancels as the close button does, since the countdown ends when the dialog closes.
		setOnCancelListener(listener);
		sSecondsLeft = context.getString(R.string.ingame_tryAgain_text2);
		
		final Button buyRetryButton = (Button) findViewById(R.id.buy_retry);
		buyRetryButton.setText(String.valueOf(retryCost));
		buyRetryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				buyClickListener.onClick(v);
				dismiss();

			}
		});
		final TextView txtTimeLeft = (TextView) findViewById(R.id.time_left);
		// Ten-second countdown with one tick per second. When it ends, the dialog counts as
		// cancelled and closes; closing the dialog first stops it.
		timer = new CountDownTimer(10 * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				// Integer division truncates, e.g. 9400 ms left shows 9.
				txtTimeLeft.setText(String.valueOf(millisUntilFinished / 1000) + " " + sSecondsLeft);
			}

			public void onFinish() {
				// Passes null rather than the dialog.
				listener.onCancel(null);
				dismiss();
			}
		}.start();
		
	}

	@Override
	public void dismiss() {
		timer.cancel();
		super.dismiss();
	}
}
