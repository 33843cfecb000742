/*
 * When the device finishes booting, schedules a daily wake-up alarm that fires
 * SelfNotificationBroadcastReceiver, starting at the time Utility.getNextMiddayTime returns.
 */
package com.obnomex.shot.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnomex.shot.utils.Utility;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent myIntent = new Intent(context, SelfNotificationBroadcastReceiver.class); 
		// Request code 0 with FLAG_CANCEL_CURRENT drops any earlier matching pending intent, so
		// repeated boots do not stack alarms.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT); 
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Utility.getNextMiddayTime(), AlarmManager.INTERVAL_DAY, pendingIntent); 
	}
}
