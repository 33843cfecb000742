/*
 * Broadcast intent reporting whether a Tumblr upload succeeded, read back through two opposite
 * static checks.
 */
package com.obnomex.shot.intents;

import android.content.Intent;

public class TumblrUploadedIntent extends Intent {
    public static final String INTENT_NAME = "com.obnomex.shot.TUMBLR_UPLOADED_INTENT";
    private static final String SUCCESSFUL_KEY = "com.obnomex.shot.TUMBLR_RESULT";
    
    public TumblrUploadedIntent(boolean successful) {
        super(INTENT_NAME);
        putExtra(SUCCESSFUL_KEY, successful);
    }
    
    public static boolean hadError(Intent intent) {
        // getBoolean gives false for a missing key, so an intent without the flag counts as an
        // error, and hadError is always the opposite of isSuccessful.
        return !(intent.getExtras().getBoolean(SUCCESSFUL_KEY));
    }
    
    public static boolean isSuccessful (Intent intent) {
        return intent.getExtras().getBoolean(SUCCESSFUL_KEY);
    }
}
