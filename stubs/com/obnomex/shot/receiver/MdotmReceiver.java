// Stand-in for MdotM's install-referrer receiver (MdotM conversion tracking): keeps the referrer it
// receives in lastReferrer, reports nothing.
package com.obnomex.shot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MdotmReceiver extends BroadcastReceiver {

    public static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastReferrer = intent.getStringExtra("referrer");
    }
}
