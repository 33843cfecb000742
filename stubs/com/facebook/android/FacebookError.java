// Stand-in for the Facebook Android SDK's FacebookError (com.facebook.android, legacy SDK): an
// error reported by Facebook, unchecked.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
