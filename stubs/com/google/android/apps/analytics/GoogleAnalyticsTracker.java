// Stand-in for Google Analytics for Android v1's GoogleAnalyticsTracker
// (com.google.android.apps.analytics): records the calls in CALLS (read by tests), sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalyticsTracker {

    /** One line per call, e.g. "trackPageView <page>", "trackEvent <category> <action> <label> <value>". */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        CALLS.add("startNewSession " + accountId + " " + dispatchPeriod);
    }

    public void setDebug(boolean debug) {
        CALLS.add("setDebug " + debug);
    }

    public void setDryRun(boolean dryRun) {
        CALLS.add("setDryRun " + dryRun);
    }

    public void trackPageView(String pageUrl) {
        CALLS.add("trackPageView " + pageUrl);
    }

    public void trackEvent(String category, String action, String label, int value) {
        CALLS.add("trackEvent " + category + " " + action + " " + label + " " + value);
    }

    public void setCustomVar(int index, String name, String value, int scope) {
        CALLS.add("setCustomVar " + index + " " + name + " " + value + " " + scope);
    }
}
