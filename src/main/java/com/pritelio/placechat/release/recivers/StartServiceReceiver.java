/*
 * Starts PlaceChat_GPS_Service for any broadcast this receiver gets, ignoring the intent's action
 * and extras; each start reaches the service's onStartCommand, which restarts its report timer.
 */
package com.pritelio.placechat.release.recivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritelio.placechat.release.services.PlaceChat_GPS_Service;

public class StartServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intentService = new Intent(context, PlaceChat_GPS_Service.class);
		context.startService(intentService);
	}
}
