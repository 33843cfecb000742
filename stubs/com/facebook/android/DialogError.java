// Stand-in for the Facebook Android SDK's DialogError (com.facebook.android, legacy SDK): a failed
// Facebook dialog. The stand-in's dialogs never fail, so nothing creates one.
package com.facebook.android;

public class DialogError extends Throwable {
}
