/*
 * Collects a free-text comment and hands it to an OnCommentListener. Pressing the button with
 * non-empty text calls the listener, plays the comment-sent sound and closes the dialog; empty
 * text leaves it open. The liked flag only decides whether likedLbl stays visible, and the soft
 * keyboard is requested visible when the window shows.
 */
package com.obnomex.shot.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.obnomex.shot.R;
import com.obnomex.shot.sound.Sound;
import com.obnomex.shot.sound.SoundManager;
import com.obnomex.shot.ui.dialog.listeners.OnCommentListener;
import com.obnomex.shot.utils.StringUtils;

public class CommentDialog extends RiddlePicDialog {

	private Button mButton;
	private EditText mComment;

	public CommentDialog(Context context, final boolean liked, final
			OnCommentListener listener) {
		super(context, R.layout.dialog_comment);

		mComment = (EditText) findViewById(R.id.commentEditText);
		mButton = (Button) findViewById(R.id.commentButton);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mComment.getText().toString();
				if (!StringUtils.isEmpty(text)) {
					listener.onComment(text);
					SoundManager.getInstance().play(Sound.COMMENT_SENT);
					dismiss();
				}
			}
		});
		if (!liked) {
			findViewById(R.id.likedLbl).setVisibility(View.INVISIBLE);
		}
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}
