/*
 * Tests through the home screen and through broadcasts that the app calls its ad and analytics
 * libraries. The libraries' static CALLS logs are read as records of those calls. signIn lands on
 * home, and the test checks the banner and the tracking calls there. referral() broadcasts an
 * intent carrying a referrer extra and returns the text Flurry logged as InstallReferrer, or null.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdView;
import com.google.android.apps.analytics.AnalyticsReceiver;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnomex.shot.receiver.InstallReferrerReceiver;
import com.obnomex.shot.receiver.MdotmReceiver;

import org.junit.Test;

public class AdsAndTrackingTest extends AppTest {

    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    @Test
    public void homeShowsAnEmptyBannerAndTracksAndTheReferrerIsRecorded() {
        // The logs are static, so calls left by earlier tests are cleared first.
        GoogleAnalyticsTracker.CALLS.clear();
        FlurryAgent.CALLS.clear();
        Activity home = signIn("100001");

        ViewGroup ads = (ViewGroup) home.findViewById(R.id.adContainer);
        AdView banner = (AdView) ads.getChildAt(0);
        assertEquals(0, banner.getChildCount());

        assertTrue(GoogleAnalyticsTracker.CALLS.contains("trackPageView landing"));
        assertTrue(GoogleAnalyticsTracker.CALLS.contains("trackEvent init start adsFree=false 0"));
        assertTrue(FlurryAgent.CALLS.contains("logEvent PageView {Page=landing}"));

        // The referrer is URL-encoded. Flurry gets it decoded as source/medium=campaign, while
        // both receivers get the raw string unchanged.
        String referrer = "utm_source%3Dmail%26utm_medium%3Dnewsletter%26utm_campaign%3Dspring";
        assertEquals("{mail/newsletter=spring}", referral(new Intent(INSTALL_REFERRER), referrer));
        assertEquals(referrer, AnalyticsReceiver.lastReferrer);
        assertEquals(referrer, MdotmReceiver.lastReferrer);
    }

    @Test
    public void referrerParsing() {
        Intent installed = new Intent(INSTALL_REFERRER);
        // pairs without "=" are dropped, a value keeps its first part
        assertEquals("{x/null=spring}", referral(installed, "utm_source=x=y&utm_medium&utm_campaign=spring"));
        // An empty referrer logs nothing.
        assertNull(referral(installed, ""));
        // The same extra sent straight to InstallReferrerReceiver under another action logs
        // nothing.
        assertNull(referral(new Intent("com.example.OTHER").setClass(Host.app(), InstallReferrerReceiver.class),
                "utm_source=x"));
    }

    /** What the referrer's broadcast has Flurry record, or null. */
    private static String referral(Intent intent, String referrer) {
        // Clearing here means only this broadcast's calls are searched.
        FlurryAgent.CALLS.clear();
        Host.app().sendBroadcast(intent.putExtra("referrer", referrer));
        Host.settle();
        for (String call : FlurryAgent.CALLS) {
            if (call.startsWith("logEvent InstallReferrer ")) {
                return call.substring("logEvent InstallReferrer ".length());
            }
        }
        return null;
    }
}
