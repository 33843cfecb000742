/*
 * Gives the two-button waiting interstitial an action that opens a configured link with an
 * ACTION_VIEW intent, so the system picks the app that handles it. loadConfig must run first,
 * because it fills the inherited fields and the link that the action reads when clicked.
 */
package com.obnomex.mobile.commons.interstitial.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.mobile.commons.interstitial.Interstitial;

import java.util.Properties;

/**
 * Its action opens a link. Config key: link (required), plus those of TwoButtonWithWaitInterstitial.
 */
public class OpenLinkInterstitial extends TwoButtonWithWaitInterstitial {

    private static final String LINK = "link";

    protected String link;

    @Override
    public void loadConfig(Properties props) {
        super.loadConfig(props);
        link = props.getProperty(LINK);
        // A missing or blank link fails when the config is loaded, not later on the click, and
        // surrounding spaces are cut before the link is kept.
        if (link == null || link.trim().length() == 0) {
            throw new RuntimeException("Link cannot be empty. Please define it in i12l config!");
        }
        link = link.trim();
    }

    @Override
    protected Interstitial.InterstitialAction getAction() {
        return new Interstitial.InterstitialAction() {
            public void perform(Interstitial interstitial, Activity activity) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        };
    }
}
