package com.obnomex.shot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.obnomex.shot.tracking.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the install referral intent and collects tracking data.
 *
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Map<String, String> referralParams = getReferralParams(intent);
        // An empty map, where a referrer was present but had no valid pairs, still triggers
        // tracking. Only null skips it.
        if (referralParams != null) {
        	trackReferer(context, intent, referralParams);
        }
    }
	
    /**
     * Collects referral parameters from the referrer extra of the intent.
     */
	protected Map<String, String> getReferralParams(Intent intent) {
        Map<String, String> referralParams = null;
    	try {
    		// Forces the extras to be unparceled so malformed extras are detected here
	        Bundle extras = intent.getExtras();
	        if (extras != null) {
	            extras.containsKey(null);
	        }
    	} catch (Exception e) {
    		// A null result makes onReceive skip all tracking for this intent.
    		return referralParams;
    	}
    	
        // Only the referrer action produces parameters. Any other action returns null.
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String referrer = intent.getStringExtra("referrer");
            if (referrer != null && referrer.length() != 0) {
            	try {
            		referrer = URLDecoder.decode(referrer, "UTF-8");
            	} catch(UnsupportedEncodingException e) {
            		return referralParams;
            	}
                referralParams = new HashMap<String, String>();
                // Pairs without '=' are dropped, and a value containing '=' keeps only its first
                // segment. For example, "a=1&b&c=x=y" gives {a=1, c=x}.
                String [] urlParts = referrer.split("&");
                for (String pair : urlParts) {
                	String [] parts = pair.split("=");
                	if (parts.length > 1) {
                		referralParams.put(parts[0], parts[1]);
                	}
                }
            }
        }
    	return referralParams;
	}

    /**
     * Collects the referral parameters and triggers the Analytics tracking process
     */
    private void trackReferer(Context context, Intent intent, Map<String, String> referralParams) {
    	Tracker tracker = Tracker.getInstance(context);
    	tracker.trackReferrer(referralParams);
        // Our tracker records the parameters first. The unchanged intent is then forwarded to the
        // Analytics receiver and to the integrators.
        new AnalyticsReceiver().onReceive(context, intent);
        notifyInstallationToIntegrators(context, intent);
    }
    
    /**
     * Notifies to the integrators that the installation has been made.
     */
	protected void notifyInstallationToIntegrators(Context context, Intent intent) {
        // Implements mdotm install tracking
        new MdotmReceiver().onReceive(context, intent);
	}
}
