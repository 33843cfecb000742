package com.obnomex.mobile.commons.util.view;

import android.content.Context;
import android.view.View;

public class ViewUtils {

    /**
     * Shows a drawable resource as the view's background. Resource drawables are shared, so
     * nothing is recycled whatever the flag says.
     */
    public static void setBackgroundImage(Context context, View view, int drawableRes, boolean recycle) {
        view.setBackgroundResource(drawableRes);
    }
}
