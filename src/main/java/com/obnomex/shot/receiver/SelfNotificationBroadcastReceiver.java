/*
 * Runs on the daily alarm and shows the daily-riddles notification when the app has never been
 * opened, or when the whole days since the last open are a multiple of the configured period.
 */
package com.obnomex.shot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.shot.R;
import com.obnomex.shot.model.PushType;
import com.obnomex.shot.service.PushService;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.Utility;

public class SelfNotificationBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		long lastUpdateTime = Utility.getServerMidnightTime();
		long lastOpenTime = PRData.get().getLastOpenTime();
		if (lastOpenTime < lastUpdateTime) {
			long diffTime = lastUpdateTime - lastOpenTime;
			// Integer division truncates: an open 3.5 days before server midnight gives 3, which
			// with a period of 3 triggers the notification.
			long days = (diffTime) / (1000 * 60 * 60 * 24);
			int period = context.getResources().getInteger(R.integer.self_notification_period);
			if (lastOpenTime == 0 || days % period == 0) {
				Bundle extras = new Bundle(1);
				extras.putBoolean("showDailyRiddles", true);
				PushService.getInstance(context).notify(PushType.DAILY_RIDDLES, "", extras);
			}
		}
	}
}
