// Stand-in for a package-private helper of the Flurry SDK (com.flurry.android), only so that
// o.java compiles: b converts dp to pixels.
package com.flurry.android;

import android.content.Context;

class y {

    static int b(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
