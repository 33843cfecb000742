// Stand-in for Google Analytics for Android v1's AnalyticsReceiver
// (com.google.android.apps.analytics): keeps the install referrer it receives in lastReferrer.
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver {

    public static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastReferrer = intent.getStringExtra("referrer");
    }
}
