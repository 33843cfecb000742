// Stand-in for Flurry's FlurryAgent (com.flurry.android, analytics and ads SDK): records the calls
// in CALLS (read by tests) and shows no ad.
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FlurryAgent {

    /** One line per call, e.g. "onStartSession <key>", "logEvent <event> {k=v}". */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private static boolean logEvents = true;

    public static void setLogEnabled(boolean enabled) {
        CALLS.add("setLogEnabled " + enabled);
    }

    /**
     * With false, logEvent records nothing.
     */
    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
        CALLS.add("setLogEvents " + enabled);
    }

    public static void enableTestAds(boolean enabled) {
        CALLS.add("enableTestAds " + enabled);
    }

    public static void onStartSession(Context context, String apiKey) {
        CALLS.add("onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        CALLS.add("onEndSession");
    }

    public static void initializeAds(Context context) {
        CALLS.add("initializeAds");
    }

    public static void onPageView() {
        CALLS.add("onPageView");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (logEvents) {
            CALLS.add("logEvent " + eventId + " " + parameters);
        }
    }

    /**
     * Shows no ad, so the answer is always false.
     */
    public static boolean getAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size,
            long timeout) {
        CALLS.add("getAd " + adSpace + " " + size);
        return false;
    }
}
