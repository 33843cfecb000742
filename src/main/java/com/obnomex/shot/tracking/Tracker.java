/*
 * Sends analytics to both Google Analytics and Flurry through one tracker per Context. Keys and
 * the debug and dry-run flags are read once from string resources when the class loads.
 * getInstance creates and starts a tracker the first time a Context asks for one, and
 * releaseInstance ends that tracker's Flurry session and forgets it. The trackEvent overloads turn
 * resource IDs into strings one step at a time until the String version, which sends the same
 * category, action and label to both back ends.
 */
package com.obnomex.shot.tracking;

import android.content.Context;
import android.content.res.Resources;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnomex.shot.R;
import com.obnomex.shot.RiddlePicApplication;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static String TAG = Tracker.class.getSimpleName();

    private static final String FLURRY_PAGE_VIEW_CATEGORY = "PageView";

    private static final String FLURRY_PAGE_VIEW_PARAMETER = "Page";

    private static final String FLURRY_CUSTOM_VAR_CATEGORY = "Custom Var";

    private static final String REFERRER_CATEGORY = "InstallReferrer";

    /**
     * Passed to startNewSession as its interval argument when the Google Analytics session opens.
     */
    private static final Integer ANALYTICS_TRACKING_INTERVAL = 10;

    /**
     * Holds one tracker per Context; an entry, and the Context it is keyed by, stays here until
     * releaseInstance removes it.
     */
    private static final Map<Context, Tracker> trackerMap = new HashMap<Context, Tracker>();

    private static final String gaKey;

    private static final String flurryKey;

    private static final boolean trackingDebug;

    private static final boolean trackingDryRun;

    /**
     * Shared by all trackers, so only the first start() opens a Google Analytics session; stop()
     * never resets it.
     */
    private static boolean isGoogleAnalyticsSessionStarted;

    static {
        // Runs on first use of the class, so the application instance must already exist;
        // Boolean.parseBoolean is true only for "true" in any letter case, and any other text
        // turns the flag off.
        Context context = RiddlePicApplication.getInstance();
        gaKey = context.getString(com.obnomex.shot.R.string.ga_key);
        flurryKey = context.getString(com.obnomex.shot.R.string.flurry_key);
        trackingDebug = Boolean.parseBoolean(context.getString(com.obnomex.shot.R.string.tracking_debug));
        trackingDryRun = Boolean.parseBoolean(context.getString(com.obnomex.shot.R.string.tracking_dry_run));

        isGoogleAnalyticsSessionStarted = false;
    }

    private Context context;

    private GoogleAnalyticsTracker googleAnalyticsTracker;

    private Tracker(final Context context) {
        this.context = context;
        googleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
    }

    /**
     * Returns the cached tracker or builds, starts and caches a new one; start runs before the
     * put, so a start that throws caches nothing. The lock is shared with releaseInstance.
     */
    public static synchronized Tracker getInstance(final Context context) {
        Tracker tracker = trackerMap.get(context);

        if (tracker == null) {
            logIfDebugEnabled("Creating new tracker.");

            tracker = new Tracker(context);

            logIfDebugEnabled("Starting tracker.");
            tracker.start();

            trackerMap.put(context, tracker);
        }

        return tracker;
    }

    /**
     * Ends the Flurry session of this Context's tracker and drops it; for a Context with no
     * tracker it does nothing.
     */
    public static synchronized void releaseInstance(final Context context) {
        Tracker tracker = trackerMap.get(context);

        if (tracker != null) {
            logIfDebugEnabled("Releasing tracker...");
            tracker.stop();
            trackerMap.remove(context);
            logIfDebugEnabled("Tracker released.");
        }
    }

    /**
     * Goes to Flurry only: utm_source "mail" and utm_medium "link" give the action "mail/link",
     * with utm_campaign as the label; a missing key shows as "null". Logged at error level
     * whatever the debug flag says.
     */
    public synchronized void trackReferrer(final Map<String, String> referrerParametersMap) {
        String eventAction = referrerParametersMap.get("utm_source") + "/" + referrerParametersMap.get("utm_medium");
        String eventLabel = referrerParametersMap.get("utm_campaign");
        trackFlurryEvent(REFERRER_CATEGORY, eventAction, eventLabel);
        Logger.e(TAG, "Tracking: " + eventAction + " - " + eventLabel);
    }

    public void addCustomVar(final int varIndexResourceID,
                             final int varNameResourceID,
                             final int varValueResourceID,
                             final int varScopeResourceID) {
        //Read the varValue
        String varValue = context.getString(varValueResourceID);
        //Pass it to the other addCustomVar implementation
        addCustomVar(varIndexResourceID, varNameResourceID, varValue, varScopeResourceID);
    }

    /**
     * Index and scope come from integer resources and the name from a string resource; the
     * variable is set in Google Analytics and mirrored as a Flurry "Custom Var" event with
     * name=value.
     */
    public void addCustomVar(final int varIndexResourceID,
                             final int varNameResourceID,
                             final String varValue,
                             final int varScopeResourceID) {
        Resources resources = context.getResources();

        int varIndex = resources.getInteger(varIndexResourceID);
        String varName = resources.getString(varNameResourceID);
        int varScope = resources.getInteger(varScopeResourceID);

        logIfDebugEnabled("Tracking custom variable: " + varName + "=" + varValue);

        googleAnalyticsTracker.setCustomVar(varIndex, varName, varValue, varScope);
        trackFlurryEvent(FLURRY_CUSTOM_VAR_CATEGORY, varName, varValue);
    }

    /**
     * Flurry records both a page view and a "PageView" event with Page=pageName.
     */
    public synchronized void trackPageView(final String pageName) {
        trackGoogleAnalyticsPageView(pageName);
        trackFlurryPageView(pageName);
    }

    public synchronized void trackEvent(final int categoryResourceID,
                                        final int actionResourceID,
                                        final long value,
                                        final long grouping) {
        String action = context.getString(actionResourceID);
        trackEvent(categoryResourceID, action, value, grouping);
    }

    public synchronized void trackEvent(final int categoryResourceID,
                                        final String action,
                                        final long value,
                                        final long grouping) {
        String optionalLabel;

        // Value 23 with grouping 10 gives group 2 and bounds 20 and 30; the lower bound rises to
        // 21, so the label is "21-30". Value 5 gives group 0, the lower bound stays 0, and the
        // label is "0-10". MessageFormat uses locale number formatting, so 1000 may appear as
        // "1,000". A grouping of zero or less gives the plain value.
        if (grouping > 0) {
            long quantityGroup = (value / grouping);
            long quantityRangeInferiorValue = quantityGroup * grouping;
            long quantityRangeSuperiorValue = (quantityGroup + 1) * grouping;

            if (quantityRangeInferiorValue > 0) {
                quantityRangeInferiorValue += 1;
            }

            optionalLabel = MessageFormat.format("{0}-{1}", quantityRangeInferiorValue, quantityRangeSuperiorValue);
        } else {
            optionalLabel = Long.toString(value);
        }

        trackEvent(categoryResourceID, action, optionalLabel);
    }

    /**
     * A label resource ID of 0 means no label, so null is passed on.
     */
    public void trackEvent(final int categoryResourceID,
                           final int actionResourceID,
                           final int optionalLabelResourceID) {
        String optionalLabel = null;
        if (optionalLabelResourceID != 0) {
            optionalLabel = context.getString(optionalLabelResourceID);
        }

        trackEvent(categoryResourceID, actionResourceID, optionalLabel);
    }

    public void trackEvent(final int categoryResourceID,
                           final int actionResourceID,
                           final String optionalLabel) {
        String action = context.getString(actionResourceID);
        trackEvent(categoryResourceID, action, optionalLabel);
    }

    public void trackEvent(final int categoryResourceID,
                           final String action,
                           final String optionalLabel) {
        String category = context.getString(categoryResourceID);
        trackEvent(category, action, optionalLabel);
    }

    public void trackEvent(final String category,
                           final String action,
                           final String optionalLabel) {
        trackGoogleAnalyticsEvent(category, action, optionalLabel);
        trackFlurryEvent(category, action, optionalLabel);
    }

    private void start() {
        logIfDebugEnabled("Start tracking.");

        // Debug and dry-run settings reach Google Analytics only together with this first session.
        if (!Tracker.isGoogleAnalyticsSessionStarted) {
            googleAnalyticsTracker.startNewSession(gaKey, ANALYTICS_TRACKING_INTERVAL, context);
            googleAnalyticsTracker.setDebug(trackingDebug);
            googleAnalyticsTracker.setDryRun(trackingDryRun);

            Tracker.isGoogleAnalyticsSessionStarted = true;
        }

        FlurryAgent.setLogEnabled(trackingDebug);
        // Dry run turns Flurry event logging off; test ads follow the PRData test mode.
        FlurryAgent.setLogEvents(!trackingDryRun);
        FlurryAgent.enableTestAds(PRData.get().isTestMode());
        FlurryAgent.onStartSession(context, flurryKey);
        FlurryAgent.initializeAds(context);

        logIfDebugEnabled("Tracking started successfully.");
    }

    /**
     * Only the Flurry session ends; the Google Analytics session stays open.
     */
    private void stop() {
        logIfDebugEnabled("Stop tracking...");

        FlurryAgent.onEndSession(context);

        logIfDebugEnabled("Tracking stoped.");
    }

    private void trackGoogleAnalyticsPageView(final String pageName) {
        googleAnalyticsTracker.trackPageView(pageName);
    }

    private void trackFlurryPageView(final String pageName) {
        FlurryAgent.onPageView();
        trackFlurryEvent(FLURRY_PAGE_VIEW_CATEGORY, FLURRY_PAGE_VIEW_PARAMETER, pageName);
    }

    private void trackGoogleAnalyticsEvent(final String category,
                                           final String action,
                                           final String optionalLabel) {
        // The value sent to Google Analytics is always 0; grouped numbers reach it only through
        // the label.
        googleAnalyticsTracker.trackEvent(category,
                action,
                optionalLabel,
                0);
    }

    private void trackFlurryEvent(final String category, final String action, final String optionalLabel) {
        Map<String, String> flurryParameters = new HashMap<String, String>();
        // One-entry parameter map keyed by the action with the label as its value; HashMap accepts
        // a null label.
        flurryParameters.put(action, optionalLabel);

        // The check avoids building the log string when debug is off.
        if (trackingDebug) {
            logIfDebugEnabled("Logged event: " + category + " " + flurryParameters);
        }

        FlurryAgent.logEvent(category, flurryParameters);
    }

    private static void logIfDebugEnabled(final String text) {
        if (trackingDebug) {
            Logger.d(TAG, text);
        }
    }

}
