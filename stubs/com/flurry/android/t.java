// Stand-in for a package-private view type of the Flurry SDK (com.flurry.android), only so that
// o.java compiles.
package com.flurry.android;

import android.content.Context;
import android.view.View;

class t extends View {

    t(Context context) {
        super(context);
    }
}
