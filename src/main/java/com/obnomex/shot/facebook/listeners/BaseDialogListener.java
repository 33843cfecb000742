/*
 * Gives Facebook dialog listeners default handling for errors and cancellation: both kinds of
 * error are logged as errors and a cancel as a warning, so subclasses only supply the remaining
 * callbacks.
 */
package com.obnomex.shot.facebook.listeners;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.obnomex.shot.utils.Logger;

/*
 * Helper class containing public methods implementation
 * for DialogListener
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {
    @Override
    public void onFacebookError(FacebookError e) {
        Logger.e("Facebook error on dialog listener", e);
    }

    @Override
    public void onError(DialogError e) {
        Logger.e("Error on dialog listener", e);
    }

    @Override
    public void onCancel() {
        Logger.w("User cancelled");
    }
}
