// Stand-in for AdMob's AdView (com.google.ads, legacy AdMob SDK): an empty banner view that records
// the ad requests it is given in LOADED (read by tests).
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdView extends RelativeLayout {

    public static final List<AdRequest> LOADED = Collections.synchronizedList(new ArrayList<AdRequest>());

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void loadAd(AdRequest request) {
        LOADED.add(request);
    }
}
