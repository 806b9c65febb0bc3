/*
 * Schedules a repeating 5-second wake-up alarm that, each time it fires, plays a sound through
 * NotificationUtils and sends two heartbeat broadcasts. setAlarm schedules the alarm only while
 * there is an active, connected network, and cancels it otherwise. cancelAlarm finds the alarm by
 * rebuilding the same broadcast intent with request code 0.
 */
package com.pritelio.placechat.release.recivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pritelio.placechat.release.NotificationUtils;

public class Alarm extends BroadcastReceiver {

	/**
	 * setAlarm and cancelAlarm both build their intent from this action, so the alarm they
	 * schedule and cancel is the same one.
	 */
	private String action_str = "com.pritelio.placechat.release.recivers.ALARM";

	void cancelAlarm(Context context) {
		// must match the intent used in setAlarm, otherwise the alarm is not found
		Intent intent = new Intent(context, Alarm.class).setAction(action_str);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationUtils.getInstance(context).playSound("inc_mess_in_chat");
		context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
		context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
	}

	public void setAlarm(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (null == activeNetwork) {
        	cancelAlarm(context);
        } else if (!activeNetwork.isConnected()){
        	cancelAlarm(context);
        } else{
        	// Setting the alarm again with an equal PendingIntent replaces the earlier schedule
        	// instead of adding a second one.
        	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        Intent intent = new Intent(context, Alarm.class).setAction(action_str);
	        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0); 
	        // The first trigger is now and it then repeats every 5000 ms on wall-clock time,
	        // waking the device if it is asleep.
	        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5000, sender);
	    }
	}
}
