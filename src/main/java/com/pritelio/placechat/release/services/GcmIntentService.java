/*
 * Turns incoming GCM message intents into status-bar notifications. onHandleIntent stores the
 * intent and calls makeNotification, which handles only plain messages whose "TestPush" extra
 * matches the server flag in SettingsAdapter. makeNotification copies the extras into fields,
 * builds a PendingIntent that opens SplashActivity with the routing extras, and fetches a large
 * icon through getBitmapFromURL. The fields live only for one call, while the static request code
 * keeps growing across calls.
 */
package com.pritelio.placechat.release.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.activities.SplashActivity;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class GcmIntentService extends IntentService {

	private static int NOTIFICATION_ID;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder builder;
	private Intent intent;
	private String param_key, param_id, param_set, param_typeRoom, img_url, title, text, resize_url;
	private float density;
	private PendingIntent contentIntent;
	/**
	 * Base icon size: getBitmapFromURL asks for density × 24 × 3 pixels.
	 */
	private static int ICO_SIZE = 24;
	/**
	 * Static, so the count carries over between service instances while the process lives, and it
	 * goes back to 0 when the process restarts.
	 */
	private static int req_code = 0;
	private String icon;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Kept in a field for makeNotification. IntentService hands over one intent at a time on
		// its own worker thread, so the next intent cannot overwrite the fields while this one runs.
		this.intent = intent;
		makeNotification();
	}

	private void makeNotification() {
		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);
			Bundle extras = intent.getExtras();
			// A null extras bundle or message type throws inside the try and is logged, so no
			// notification is shown.
			if (!extras.isEmpty()) {
				switch (messageType) {
				case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
					break;
				case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
					break;
				case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:

					// The push is shown in only two cases: TestPush is "true" and the server flag
					// equals the moon switcher string, or TestPush is empty or missing and the
					// flag equals the prod string. Because && binds tighter than ||, any other
					// pairing is dropped with no notification.
					String pushFromMoonos = extras.getString("TestPush", ""); // Для
																				// продиуктива
																				// будет
																				// ""
																				// для
																				// талона
																				// будет
																				// ждаться
																				// в
																				// пуше
																				// true.
					if (pushFromMoonos.equals("true")
							&& SettingsAdapter.ReadServerFlag(getApplicationContext())
									.equals(getString(R.string.switcher_flag_moon))
							|| pushFromMoonos.equals("")
							&& SettingsAdapter.ReadServerFlag(getApplicationContext())
									.equals(getString(R.string.switcher_flag_prod))) {

						param_id = extras.getString("_id") == null ? ""
								: extras.getString("_id");
						param_key = extras.getString("key") == null ? ""
								: extras.getString("key");
						param_typeRoom = extras.getString("typeRoom") == null ? ""
								: extras.getString("typeRoom");
						param_set = extras.getString("set") == null ? ""
								: extras.getString("set");
						img_url = extras.getString("img_url") == null ? ""
								: extras.getString("img_url");
						title = extras.getString("title") == null ? ""
								: extras.getString("title");
						text = extras.getString("text") == null ? "" : extras
								.getString("text");
						// Text carrying a sticker marker is replaced by a fixed string resource,
						// so the raw marker never reaches the notification.
						if (text.contains("sticker_name:") == true) {
							text = getString(R.string.sticker_push_title);
						}
						resize_url = extras.getString("resize_url") == null ? ""
								: extras.getString("resize_url");
						// Bundle.getFloat returns 0.0 when the key is missing or holds another
						// type, and that gives a requested icon size of 0.0.
						density = extras.getFloat("density");
						req_code = req_code + 1;// контроль изменилось ли намерение или нужно пересоздавать Pending Intent

						// Each notification gets a distinct request code. With
						// FLAG_UPDATE_CURRENT, a reused code would overwrite the extras of an
						// earlier notification's PendingIntent, so an older notification would
						// open the newer room.
						contentIntent = PendingIntent.getActivity(
								this,
								req_code,
								new Intent(this, SplashActivity.class)
										.putExtra("key", param_key)
										.putExtra("_id", param_id)
										.putExtra("set", param_set)
										.putExtra("typeRoom", param_typeRoom),
								PendingIntent.FLAG_UPDATE_CURRENT);

						System.out.println("KEY " + param_key + " id "+ param_id + " set " + param_set+ " "+req_code+" "+param_typeRoom);

						mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
						// The current time in milliseconds, truncated to int, gives notifications
						// posted at different milliseconds separate IDs, so none replaces another.
						NOTIFICATION_ID = (int) System.currentTimeMillis();
						builder = new NotificationCompat.Builder(this)
								.setLights(Color.GREEN, 1000, 500)
								.setSmallIcon(R.drawable.ic_stat_notify_msg)
								.setLargeIcon(getBitmapFromURL(img_url, resize_url))
								.setContentTitle(title).setContentText(text)
								.setTicker(text)
								.setContentIntent(contentIntent)
								.setAutoCancel(true)
								.setSound(Uri.parse("android.resource://"
										+ getPackageName() + "/"
										+ R.raw.inc_mess_group));
						// For key "chat" the ID is the first byte of "chat", 'c' = 99. Every chat
						// push therefore shares ID 99 and replaces the previous chat notification.
						if (param_key.equals("chat")) {
							int nID = param_key.getBytes()[0];
							mNotificationManager.notify(nID, builder.build());
						} else {
							mNotificationManager.notify(NOTIFICATION_ID,
									builder.build());
						}
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			Log.e("GcmIntentService", "Failed to build notification", e);
		}
	}

	/**
	 * Fetches the large icon through the resize service. With density 2.0 the query becomes
	 * "?size=144.0&set=0&foto_blur=" followed by the unencoded image URL. It blocks the
	 * IntentService worker thread while it runs. A malformed URL (for example an empty
	 * resize_url), a network error or data that is not an image all give null, and the
	 * notification then has no large icon.
	 */
	private Bitmap getBitmapFromURL(String url_s, String resize) {
		Bitmap image = null;
		try {
			URL url = new URL(resize+"?size=" +(density * ICO_SIZE * 3)+ "&set=" + 0+ "&foto_blur="+url_s);
			URLConnection conn = url.openConnection();
			InputStream in = conn.getInputStream();
			try {
				image = BitmapFactory.decodeStream(in);
			} finally {
				// Closing in finally releases the stream even when decoding throws.
				in.close();
			}
		} catch (Exception ignore) {
		}

		return image;
	}

	/**
	 * Returns true only when the top activity of the most recent running task belongs to another
	 * package. It returns false when the task list is empty or this app is on top.
	 */
	private boolean isAppAtBackground() {
		ActivityManager am = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (!taskInfo.isEmpty()) {
			ComponentName topActivity = taskInfo.get(0).topActivity;
			if (!topActivity.getPackageName().equals(this.getPackageName())) {
				return true;
			}
		}
		return false;
	}
}
