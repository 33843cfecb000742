package com.obnomex.shot.ui.dialog.listeners;

/**
 * Callback that receives the text of a comment the user submitted.
 */
public interface OnCommentListener {
    public void onComment(String comment);
}
