package com.obnomex.util;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

public final class AndroidUtils {

    private AndroidUtils() {
    }

    /**
     * Closes the stream if there is one; a failure to close is ignored.
     */
    public static void closeSafely(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Rounded pixel size of dp on this screen, e.g. 6dp at density 1.5 gives 9.
     */
    public static int dpToPixel(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
