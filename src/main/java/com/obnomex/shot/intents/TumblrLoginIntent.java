/*
 * Broadcast intent carrying a Tumblr login token, with static readers for the token and for
 * whether one is present.
 */
package com.obnomex.shot.intents;

import android.content.Intent;

public class TumblrLoginIntent extends Intent {
    public static final String INTENT_NAME = "com.obnomex.shot.TUMBLR_LOGIN_TOKEN_INTENT";
    private static final String TOKEN_KEY = "com.obnomex.shot.TUMBLR_LOGIN_TOKEN_KEY";
    
    public TumblrLoginIntent(String token) {
        super(INTENT_NAME);
        putExtra(TOKEN_KEY, token);
    }
    
    public static boolean isValid(Intent intent) {
        // getExtras() is used directly, so the intent must carry extras. A token built from null,
        // or no token key, counts as invalid.
        return intent.getExtras().getString(TOKEN_KEY) != null;
    }
    
    public static String getToken (Intent intent) {
        return intent.getExtras().getString(TOKEN_KEY);
    }
}
