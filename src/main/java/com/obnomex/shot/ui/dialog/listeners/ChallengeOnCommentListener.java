/*
 * Posts a user's comment, with a fixed postfix added, to a challenge's Facebook photo, then
 * records the comment on the backend once Facebook reports completion. The posting runs on its own
 * thread. An optional wrapped OnCommentListener is told at once, with the comment as typed, so it
 * doesn't wait for either call or learn its outcome.
 */
package com.obnomex.shot.ui.dialog.listeners;

import android.content.Context;

import com.obnomex.shot.R;
import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.facebook.FacebookService;
import com.obnomex.shot.facebook.listeners.BaseRequestListener;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.utils.Logger;

public class ChallengeOnCommentListener implements OnCommentListener {

    private Context context;
    private Challenge challenge;
    private OnCommentListener listener;
    private String commentPostfix;

    public ChallengeOnCommentListener(Context context, Challenge challenge) {
        this(context, challenge, null);
    }

    public ChallengeOnCommentListener(Context context, Challenge challenge,
            OnCommentListener listener) {

        this.context = context;
        this.challenge = challenge;
        this.listener = listener;
        // The postfix is read from resources once, when the listener is built.
        this.commentPostfix = context.getString(R.string.COMMENT_POSTFIX);
    }

    @Override
    public void onComment(String comment) {
        // A comment "Nice shot" with postfix P becomes "Nice shot P". A null comment would become
        // "null P".
        final String riddleComment = appendRiddlePicLeyend(comment);

        new Thread() {
            public void run() {
                final BackendManager backend = NetworkBackendManager.getInstance();
                FacebookService facebookService = FacebookService.getInstance();

                facebookService.commentPhoto(challenge.getImageGraphId(), riddleComment,
                        new BaseRequestListener() {
                            // The backend is told only after Facebook completes. A backend failure
                            // is logged and swallowed, which leaves the Facebook comment posted
                            // with no backend record.
                            public void onComplete(String response, Object state) {
                                try {
                                    Logger.i("Comment success!");
                                    backend.commentChallenge(challenge.getId());
                                } catch (BackendServiceException e) {
                                    Logger.e("could not comment challenge on backend", e);
                                }
                            }
                        });
            };
        }.start();

        // This runs on the caller's thread right after the worker starts, so the chained listener
        // gets the text without the postfix, before the Facebook post has finished.
        if (this.listener != null) {
            this.listener.onComment(comment);
        }
    }

    private String appendRiddlePicLeyend(String comment) {
        return comment + " " + this.commentPostfix;
    }

}
