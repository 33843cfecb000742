/*
 * Congratulates the user with a counter line built from a string template and offers a share
 * button that runs the caller's click handler and then closes.
 */
package com.obnomex.shot.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnomex.shot.R;
import com.obnomex.shot.utils.StringUtils;

public class TopRiddlesSolvedDialog extends RiddlePicDialog {

	public TopRiddlesSolvedDialog(Context context, int riddlesSolvedCount, int topRiddlesCount, final View.OnClickListener shareClick) {
		super(context, R.layout.dialog_top_riddles_solved);

		Button button = (Button) findViewById(R.id.shareButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareClick.onClick(v);
				dismiss();
			}
		});

		TextView tvSolvedCount = (TextView) findViewById(R.id.shareFriendsCountChallengeTxt);
		// The solved count is passed first and the top-riddle total second, so the template's
		// placeholders must expect them in that order.
		CharSequence text = StringUtils.replaceTextVars(context.getString(R.string.shareTopRiddles_counters), riddlesSolvedCount, topRiddlesCount);

		tvSolvedCount.setText(text);
	}
}
