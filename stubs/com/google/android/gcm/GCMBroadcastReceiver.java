// Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm), which the
// app's manifest declares: hands a GCM broadcast (REGISTRATION or RECEIVE) on to the app's
// <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setComponent(new ComponentName(context.getPackageName(), context.getPackageName()
                + ".GCMIntentService"));
        context.startService(service);
    }
}
