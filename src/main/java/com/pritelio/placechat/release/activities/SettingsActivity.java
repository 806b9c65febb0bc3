/*
 * Shows the settings screen with two on/off switches, one for location visibility and one for
 * sound notifications, plus the app version, the server name and two link text views. onCreate
 * reads the stored Visibility, Sound_Notification and Visibility_timer values, draws each switch
 * to match, and records the starting state; the touch listeners then flip positionOn and notifyOn.
 * While location is hidden, a Timer refreshes the remaining hide time once a second on the UI
 * thread. onBackPressed sends all three values through the online service manager only if either
 * switch differs from its start, and stores them locally only when the send succeeds.
 */
package com.pritelio.placechat.release.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends PlacechatActivity {

	public static final String SCREEN_NAME = "Settings";

	private MessageReceiver receiver;

	private ImageButton btnBack;
	private TextView titel;
	private TextView notTitel;
	private TextView soundNot;
	private TextView hide;
	private TextView day;
	private TextView privacy;
	private ImageView btn_location_on_off_img;
	private ImageView btn_location_on_off_back;
	private ImageView btn_notification_on_off_img;
	private ImageView btn_notification_on_off_back;
	private Animation toLocLeft;
	private Animation toLocRight;
	private Animation toSoundLeft;
	private Animation toSoundRight;
	private TextView about;
	private TextView appVersion;
	private TextView appVersionNum;
	private TextView server;
	private TextView serverIp;
	private TextView developer;
	private TextView company;
	private TextView mail;
	private TextView site;
	private TransitionDrawable transLocSwitcherBack;
	private TransitionDrawable transSoundSwitcherBack;
	private RelativeLayout notifications_sound_item;
	private RelativeLayout privacy_settings;

	/**
	 * Created only when location is hidden and the hide time has not yet run out; cancelled in
	 * onBackPressed, onDestroy or setTimerText, so it may stay null.
	 */
	private Timer timer;
	/**
	 * The start* flags hold the switch states as first drawn and the plain flags hold the current
	 * states; onBackPressed compares them to decide whether anything needs sending.
	 */
	private boolean startPositionOn;
	private boolean positionOn;
	private boolean startNotifyOn;
	private boolean notifyOn;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including a return from another screen, so the screen is reported
		// once per visit.
		AnalyticsUtils.SendScreen(this, SCREEN_NAME);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity_layout);

		// This receiver does nothing with broadcasts; it exists so getOnlineServiceReciever has an
		// instance to return.
		receiver = new MessageReceiver();

		// Back button
		titel = FontAdapter.setupTextView((TextView) findViewById(R.id.tvTitleSettings), "fonts/gothic.ttf");
		btnBack = (ImageButton) findViewById(R.id.settings_button_back);
		// The on-screen back button goes through the same onBackPressed as the hardware key, so
		// both paths send the changed settings.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Notifications
		notTitel = FontAdapter.setupTextView((TextView) findViewById(R.id.notifications), "fonts/gothicb.ttf");
		soundNot = FontAdapter.setupTextView((TextView) findViewById(R.id.notifications_sound), "fonts/gothic.ttf");

		// Privacy settings
		privacy = FontAdapter.setupTextView((TextView) findViewById(R.id.privacy), "fonts/gothicb.ttf");
		hide = FontAdapter.setupTextView((TextView) findViewById(R.id.hide_my_location), "fonts/gothic.ttf");
		day = FontAdapter.setupTextView((TextView) findViewById(R.id.for_a_day), "fonts/gothic.ttf");
		// Visibility false means location is hidden; Visibility_timer then holds the epoch second
		// at which hiding ends.
		if (!SettingsAdapter.ReadBoolean(getApplicationContext(), "Visibility")) {
			startPositionOn = false;
			// If that moment has passed, visibility is switched back on in storage, but
			// startPositionOn stays false; the reread below then sets positionOn true, so the next
			// back press counts this as a change and sends it.
			if ((System.currentTimeMillis() / 1000) > SettingsAdapter.ReadInt(getApplicationContext(),
					"Visibility_timer")) {
				SettingsAdapter.WriteBoolean(getApplicationContext(), "Visibility", true);
				SettingsAdapter.WriteInt(getApplicationContext(), "Visibility_timer", 0);
			} else {
				timer = new Timer();
				// Delay 0 and period 1000 ms show the countdown at once and then refresh it every
				// second; timerTask is a field, so it already exists here.
				timer.schedule(timerTask, 0, 1000);
			}
		} else {
			startPositionOn = true;
		}

		// about
		about = FontAdapter.setupTextView((TextView) findViewById(R.id.about), "fonts/gothicb.ttf");
		appVersion = FontAdapter.setupTextView((TextView) findViewById(R.id.app_version), "fonts/gothic.ttf");
		appVersionNum = FontAdapter.setupTextView((TextView) findViewById(R.id.app_version_num), "fonts/gothic.ttf");
		// A missing package name only logs the error and leaves the version text as laid out.
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			appVersionNum.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		server = FontAdapter.setupTextView((TextView) findViewById(R.id.server), "fonts/gothic.ttf");
		serverIp = FontAdapter.setupTextView((TextView) findViewById(R.id.server_name), "fonts/gothic.ttf");

		String server_name = "";

		// Any stored flag other than the prod flag falls through to the other server name.
		if (SettingsAdapter.ReadServerFlag(this).equals(getString(R.string.switcher_flag_prod))) {
			server_name = getString(R.string.SERVER_NAME_PROD);
		} else {
			server_name = getString(R.string.SERVER_NAME_MOON);
		}

		serverIp.setText(server_name);
		developer = FontAdapter.setupTextView((TextView) findViewById(R.id.developer), "fonts/gothic.ttf");
		company = FontAdapter.setupTextView((TextView) findViewById(R.id.company), "fonts/gothicb.ttf");
		mail = (TextView) findViewById(R.id.mail);
		FontAdapter.setupTextView(mail, "fonts/gothic.ttf");
		mail.setPaintFlags(mail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// LinkMovementMethod lets link spans in this text be tapped; the underline flag only
		// changes how it is drawn.
		mail.setMovementMethod(LinkMovementMethod.getInstance());
		site = (TextView) findViewById(R.id.visit_website);
		FontAdapter.setupTextView(site, "fonts/gothic.ttf");
		site.setMovementMethod(LinkMovementMethod.getInstance());
		site.setPaintFlags(site.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		btn_location_on_off_img = (ImageView) findViewById(R.id.btn_location_on_off_img);
		btn_location_on_off_back = (ImageView) findViewById(R.id.btn_location_on_off_back);
		btn_notification_on_off_back = (ImageView) findViewById(R.id.btn_notification_on_off_back);
		btn_notification_on_off_img = (ImageView) findViewById(R.id.btn_notification_on_off_img);
		notifications_sound_item = (RelativeLayout) findViewById(R.id.notifications_sound_item);
		privacy_settings = (RelativeLayout) findViewById(R.id.privacy_settings);

		// These casts need the switch backgrounds to be TransitionDrawable resources, otherwise
		// onCreate throws ClassCastException.
		transLocSwitcherBack = (TransitionDrawable) btn_location_on_off_back.getBackground();
		transSoundSwitcherBack = (TransitionDrawable) btn_notification_on_off_back.getBackground();

		toLocLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.onof_to_left);
		toLocRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.onof_to_right);

		
		toSoundLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.onof_to_left);
		toSoundRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.onof_to_right);

		
		
		
		// Fill-after keeps each thumb at the end of its slide; without it the thumb would jump
		// back when the animation ends.
		toSoundLeft.setFillEnabled(true);
		toSoundLeft.setFillAfter(true);

		toSoundRight.setFillEnabled(true);
		toSoundRight.setFillAfter(true);
		
		toLocLeft.setFillEnabled(true);
		toLocLeft.setFillAfter(true);

		toLocRight.setFillEnabled(true);
		toLocRight.setFillAfter(true);
		
		if (SettingsAdapter.ReadBoolean(getApplicationContext(), "Visibility")) {
			positionOn = true;
			// A zero duration with an instant reverseTransition puts the location switch in its on
			// position with no visible motion.
			toLocLeft.setDuration(0);
			btn_location_on_off_img.setSelected(true);
			transLocSwitcherBack.reverseTransition(0);
			btn_location_on_off_img.startAnimation(toLocLeft);
		} else {
			positionOn = false;
			btn_location_on_off_img.setSelected(false);
		}

		if (SettingsAdapter.ReadBoolean(getApplicationContext(), "Sound_Notification")) {
			notifyOn = true;
			startNotifyOn = true;
			// The sound switch uses the opposite mapping to location: on is unselected and stays
			// in the default spot, and off is selected and moved left.
			btn_notification_on_off_img.setSelected(false);
		} else {
			startNotifyOn = false;
			notifyOn = false;
			btn_notification_on_off_img.setSelected(true);
			transSoundSwitcherBack.reverseTransition(0);
			toSoundLeft.setDuration(0);
			btn_notification_on_off_img.startAnimation(toSoundLeft);
		}
		
		// After the initial placement, every slide the user triggers takes 100 ms, matching the
		// 100 ms background transitions in the listeners.
		toSoundRight.setDuration(100);
		toLocLeft.setDuration(100);
		toLocRight.setDuration(100);

		toSoundLeft.setDuration(100);

	

		View.OnTouchListener locationSwitchTouch = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only ACTION_UP flips the switch, so a whole tap toggles once; returning false
				// leaves the event unconsumed, so ACTION_UP arrives only if the view itself takes
				// the DOWN.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					
					if (positionOn) {
						moveRight();
					} else {
						moveLeft();
					}
					break;
				}
				return false;
			}

			float x1;

			private void moveRight() {
				// Turning location off runs the background back and slides the thumb right;
				// moveLeft does the reverse and sets positionOn true.
				transLocSwitcherBack.reverseTransition(100);
				btn_location_on_off_img.startAnimation(toLocRight);
				btn_location_on_off_img.setSelected(false);
				positionOn = false;
			}

			private void moveLeft() {
				transLocSwitcherBack.startTransition(100);
				btn_location_on_off_img.startAnimation(toLocLeft);
				btn_location_on_off_img.setSelected(true);
				positionOn = true;
			}
		};
		// The whole privacy row takes the touch, not just the switch image.
		privacy_settings.setOnTouchListener(locationSwitchTouch);

		View.OnTouchListener soundSwitchTouch = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					 
					// When notifications are on, a tap slides left and turns them off; when off,
					// it slides right and turns them on.
					if (notifyOn) {
						moveLeft();
					} else {
						moveRight();
					}
					break;
				}
				return false;
			}

			float x1;

			private void moveRight() {
				transSoundSwitcherBack.reverseTransition(100);
				btn_notification_on_off_img.startAnimation(toSoundRight);
				btn_notification_on_off_img.setSelected(false);
				notifyOn = true;
			}

			private void moveLeft() {
				transSoundSwitcherBack.startTransition(100);
				btn_notification_on_off_img.startAnimation(toSoundLeft);
				btn_notification_on_off_img.setSelected(true); 
				notifyOn = false;
			}
		};
		notifications_sound_item.setOnTouchListener(soundSwitchTouch);
	}
	

	@Override
	public void onBackPressed() {

		// Stops the countdown before leaving; cancelling again in onDestroy has no further effect.
		if (timer != null)
			timer.cancel();

		// Toggling a switch and then toggling it back leaves it equal to its start, so nothing is
		// sent.
		if ((startPositionOn != positionOn) || (startNotifyOn != notifyOn)) {
			try {
				int timeOff = 0;
				// Hiding location sets an end time one day ahead, for example now = 1000 gives
				// timeOff = 87400; visible sends 0. If location stays hidden but only sound
				// changes, the one-day period starts over from now.
				if (!positionOn)
					timeOff = (int) (System.currentTimeMillis() / 1000) + 86400; // 86400 sec = 24 hours
				// On failure, the local Visibility, Sound_Notification and timer values stay as
				// they were.
				if (!getOnlineServiceManager()
						.sendSettings(
								new JSONObject().put("Visibility", positionOn)
										.put("Sound_Notification", notifyOn)
										.put("Visibility_timer", timeOff))) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_unsuccess), Toast.LENGTH_LONG).show();
				} else {
					// Local storage changes only after the server accepts, so the next onCreate
					// shows what the server holds.
					SettingsAdapter.WriteBoolean(getApplicationContext(), "Visibility", positionOn);
					SettingsAdapter.WriteBoolean(getApplicationContext(), "Sound_Notification", notifyOn);
					SettingsAdapter.WriteInt(getApplicationContext(), "Visibility_timer", timeOff);
							
					System.out.println(positionOn + " " + notifyOn + " " + timeOff);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_success), Toast.LENGTH_LONG).show();
					
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The screen closes whatever the result, so a failed send is reported only by the toast.
		super.onBackPressed();
	};

	private void setTimerText() {
		// A stored value of 0 means no hide period, and the label is then left unchanged.
		int hideUntil = SettingsAdapter.ReadInt(getApplicationContext(), "Visibility_timer");
		if (hideUntil != 0) {
			// When the end time has passed, the remaining time is clamped to 0 and the timer is
			// stopped; the stored Visibility is not changed here.
			int timeToEnd = hideUntil - (int) (System.currentTimeMillis() / 1000);
			if (timeToEnd < 0) {
				timeToEnd = 0;
				if (timer != null)
					timer.cancel();
			}

			StringBuilder sb = new StringBuilder(getResources().getString(R.string.time_to_left));
			// Example: 3725 seconds left gives 3725 / 3600 = 1 hour, 3725 % 3600 / 60 = 2 minutes
			// and 3725 % 60 = 5 seconds; minutes are not zero-padded.
			sb.append(String.valueOf(timeToEnd / 3600)).append(getResources().getString(R.string.hours_short))
					.append(String.valueOf(timeToEnd % 3600 / 60)).append(getResources().getString(R.string.minutes_short));
			// Seconds below 10 get a leading zero, so 5 is shown as 05.
			if (timeToEnd % 60 < 10) {
				sb.append("0").append(String.valueOf(timeToEnd % 60));
			} else {
				sb.append(String.valueOf(timeToEnd % 60));
			}
			sb.append(getResources().getString(R.string.seconds_short));
			day.setText(sb.toString());
		}
	}

	/**
	 * Timer runs its tasks on a background thread, so the view update is posted to the UI thread,
	 * since views may only be changed there.
	 */
	private TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                	setTimerText();
                }
            });
			
		}
	};

	/**
	 * onReceive ignores every broadcast this screen is given.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	@Override
	protected void onDestroy() {
		// Stops the background countdown when the activity is destroyed without a back press, so
		// no further UI updates are posted.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onServiceConnectedLogicNotConnectedServer() {
	}

	@Override
	protected void onServiceConnectedLogicConnectedServer() {

	}

	@Override
	protected BroadcastReceiver getOnlineServiceReciever() {
		// Hands the base class the empty receiver created in onCreate; it is null if this is
		// called before onCreate.
		return receiver;
	}

	@Override
	protected boolean isLauncherActivity() {
		// Marks this screen as not being the launcher screen.
		return false;
	}

	@Override
	protected void onServiceConnectedLogicBeforeConnectedToServer() {

	}
	@Override
	protected String getActName() {
		return "Settings_Activity";
	}
}
