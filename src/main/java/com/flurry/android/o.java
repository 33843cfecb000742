package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Map;

/**
 * Base relative layout for banner ad views.
 */
abstract class o extends RelativeLayout {

    be a;

    bb b;
    int d;
    private Context e;

    AdUnit c;
    
    o(Context context) {
        super(context);
        a(context, null, null);
    }

    o(Context context, be logger, bb listener) {
        super(context);
        a(context, logger, listener);
    }

    /**
     * Shared by both constructors; the one-argument constructor leaves a and b null.
     */
    private void a(Context context, be logger, bb listener) {
        this.e = context;
        this.a = logger;
        this.b = listener;
    }
    
    public abstract void initLayout(Context context);

    /**
     * Needs a non-null a. The second call is made only once an ad unit c is set.
     */
    final void a(String eventName, Map<String, String> parameters) {
        String message = "AppSpotBannerView.onEvent " + eventName;
        
        this.a.a(
                this.b,
                eventName, true, parameters);
        
        if (this.c != null) {
            ba eventTask = new ba(eventName, parameters, this.e,
                    this.c, this.b, 0);
            this.a.a(eventTask, a, 0);
        }
    }
    
    boolean a() {
        return true;
    }

    /**
     * Sizes the ad content view from the first ad frame's layout and places it
     * inside the container according to the frame's alignment.
     */
    final void a(ViewGroup adContainerView, t adContentView) {

        // With no ad unit or no frames, the content view's layout params are left untouched.
        if (this.c == null || this.c.c().size() < 1) {
            return;
        }

        // use wrap-content layout params when the container is not a relative layout
        if (!(adContainerView instanceof RelativeLayout)) {
            adContentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // apply content view layout parameters sent from ad server
            // taken from the first ad frame of the ad unit
            AdSpaceLayout adSpaceLayout = this.c.c().get(0).d();
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    y.b(this.e, adSpaceLayout.a()),
                    y.b(this.e, adSpaceLayout.b()));

            // Alignment is read as "vertical-horizontal"; "b-c", for example, yields
            // ALIGN_PARENT_BOTTOM plus CENTER_HORIZONTAL. Any other number of parts adds no rule,
            // and an unknown letter adds none for its axis.
            String[] alignments = adSpaceLayout.e().toString().split("-");
            if (alignments.length == 2) {
                // apply vertical alignment
                if (alignments[0].equals("b")) {
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else if (alignments[0].equals("t")) {
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else if (alignments[0].equals("m")) {
                    relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                }
                // apply horizontal alignment
                if (alignments[1].equals("c")) {
                    relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                } else if (alignments[1].equals("l")) {
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } else if (alignments[1].equals("r")) {
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            }
            // The frame's width and height are applied even when no alignment rule was added.
            adContentView.setLayoutParams(relativeLayoutParams);
        }
    }

}
