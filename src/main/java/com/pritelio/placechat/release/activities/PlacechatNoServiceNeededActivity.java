/*
 * Base for screens that need no work when the service binds. It is never the launcher, so
 * destroying one only unbinds and never disconnects or stops the service. Its fixed receiver turns
 * server events into notification reactions and the base class's auth and server error handling.
 */
package com.pritelio.placechat.release.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pritelio.placechat.release.NotificationUtils;

public abstract class PlacechatNoServiceNeededActivity extends PlacechatActivity {

	private VoidReceiver eventReceiver = new VoidReceiver();

	@Override
	protected boolean isLauncherActivity() {
		return false;
	}

	@Override
	protected void onServiceConnectedLogicBeforeConnectedToServer() {
	}

	@Override
	protected void onServiceConnectedLogicConnectedServer() {
	}

	@Override
	protected void onServiceConnectedLogicNotConnectedServer() {
	}

	class VoidReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Получаем Intent

			Bundle extra = intent.getExtras();
			String event = extra.getString("event");

			// Intents with no "event" extra are ignored. Each known name is compared separately,
			// and unknown names do nothing.
			if (event != null) {
				if (event.equals("auth")) {
					NotificationUtils.getInstance(getApplicationContext()).reactOnServerConnected(PlacechatNoServiceNeededActivity.this);
					// The connected reaction runs even when authorization fails; a failure then
					// goes to handleAuthError, which may restart through the splash screen.
					boolean isAuthSucceed = extra.getBoolean("object", false);
					if (!isAuthSucceed) {
						handleAuthError(extra);
					}
				}
				if (event.equals("ServerError")) {
					handleServerError(extra);
				}
				if (event.equals("disconnect")) {
					NotificationUtils.getInstance(getApplicationContext()).reactOnServerDisconnect(PlacechatNoServiceNeededActivity.this, extra);
				}
				if (event.equals("reconnect")) {
					NotificationUtils.getInstance(getApplicationContext()).reactOnServerConnected(PlacechatNoServiceNeededActivity.this);
				}
				if (event.equals("mess")) {
					// The incoming-message sound plays only when the event carries "mess_id".
					if (extra.containsKey("mess_id"))
						NotificationUtils.getInstance(getApplicationContext()).playSound("inc_mess_out_chat");
				}
			}
		}

	}

	@Override
	protected BroadcastReceiver getOnlineServiceReciever() {
		// Returns the same field each time, so onPause unregisters exactly what onResume
		// registered.
		return eventReceiver;
	}
}
