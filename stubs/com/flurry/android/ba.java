// Stand-in for a package-private type of the Flurry SDK (com.flurry.android), only so that o.java
// compiles.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

class ba {

    ba(String eventName, Map<String, String> parameters, Context context, AdUnit adUnit, bb listener, int i) {
    }
}
