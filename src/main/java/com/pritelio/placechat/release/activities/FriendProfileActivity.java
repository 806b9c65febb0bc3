/*
 * Shows another user's profile: name, age, online state, personal details, a photo strip, a list
 * of their check-in events, and buttons for messaging, the map and friendship actions. onCreate
 * wires the views and, when the launching intent carries an offline ModelUserProfile, renders it
 * at once through userDataLogic. Once the base activity reports a server connection, refreshLogic
 * requests the profile. MessageReceiver handles the FriendProfile reply by rebuilding userData,
 * asking for check-ins and re-rendering, and the getCheckIn2 reply fills the event list. userData,
 * photos, lat and lon are shared by the receiver, the render methods and the click listeners, so
 * each listener reads whatever profile was rendered last.
 */
package com.pritelio.placechat.release.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.ListAdapterEvents;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModEvent;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.ModelUser;
import com.pritelio.placechat.release.models.ModelUserProfile;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendProfileActivity extends PlacechatActivity {

	/**
	 * Screen name reported to AnalyticsUtils.SendScreen on each onResume.
	 */
	public static final String SCREEN_NAME = "Profile_People";
	/**
	 * Builds a launch intent that carries a ModelUserProfile generated from the given values under
	 * OFFLINE_USER_PROFILE, so onCreate can fill the screen before any server reply arrives.
	 */
	public static Intent getFriendProfileIntent(Activity activ, String sid, String name, String img, int distance, int status, int friendStatus, int mode) {
		Intent intent = new Intent(activ, FriendProfileActivity.class);
		ModelUserProfile profile = ModelUserProfile.generateOfflineUserProfile(sid, name, img, distance, status, friendStatus, mode);
		intent.putExtra(OFFLINE_USER_PROFILE, profile);
		return intent;
	}

	/**
	 * Class name of the caller, taken from the from_which_activity extra. An absent extra becomes
	 * an empty string, so the contentEquals check in the send-message listener does not see null.
	 */
	private String fromWhichActivity;

	/**
	 * Runs in onCreate before any listener is registered, because the send-message listener
	 * compares against fromWhichActivity.
	 */
	private void getFromWhichActivity() {
		Intent intent = getIntent();
		if (intent != null) {
			fromWhichActivity = intent.getStringExtra("from_which_activity");

			if (fromWhichActivity == null)
				fromWhichActivity = "";
		}

	}

	/**
	 * Extra key for the serialized ModelUserProfile that getFriendProfileIntent writes and
	 * onCreate reads back.
	 */
	private static final String OFFLINE_USER_PROFILE = "offline_user_profile"; 
	ModelUser user;
	ImageButton locationButton;
	TextView lastVisit;

	private ImageLoader imageLoader;
	private ListView lvUserProfMain;
	private View eventHeader;
	private RelativeLayout btnShowPhotos;
	private TextView tvEventNumber;
	private ListAdapterEvents eventAdapter;

	boolean flag_short;

	boolean isShowingProfileData = false;

	private Button addToFriends;

	private Button deleteFromFriend;

	private ImageView corner;

	private Button btnSendMessage;

	private RelativeLayout friend_profile_data;

	/**
	 * Profile currently shown. It is replaced wholesale on each FriendProfile reply and is read by
	 * every listener registered in userDataLogic.
	 */
	private ModelUserProfile userData;

	private ImageView ivOnline;

	private TextView tvCity;

	private TextView tvAge;

	private TextView tvTitleAbout, tvTitleSex, tvTitleBirthday, tvTitleCity,
			tvOnline, tvRequest, tvSex, tvIsFriend;
	private Button btnFriendOnMap;
	private Button btnAdd_DeleteToFriend;

	private RelativeLayout rlAdd_DeleteToFriend;

	private ImageView border_cancel;
	private LinearLayout llrequest;
	private TextView tvBirthday;
	private TextView tvAbout;

	private ImageButton btnShowProfileData;

	private ImageButton btnHideProfileData;

	

	/**
	 * URLs shown in the photo strip, in view order. Each thumbnail's tag is its index in this
	 * list, and FullScreenImageFlipper receives the list together with that index.
	 */
	private ArrayList<String> photos;

	
	private TextView user_mes;
	private ImageView iv_user_mes;
	private TextView tvName;
	private ImageButton btnBack;

	private ImageView ivAva;

	private ImageView ivAvaBlur;

	/**
	 * Set to userData.sId only by userDataLogic; notifyNewMess skips its badge update while this
	 * is still null.
	 */
	private String userId;

	/**
	 * Thumbnail width, height and right margin in pixels, computed in onCreate from dp values.
	 */
	private int dp_width;

	private int dp_margin;

	private int dp_height;

	

	ImageView btnDeleteFromFriend;

	private Context context;

	private TextView tvStatus;

	/**
	 * Unread count stored by userDataLogic from DBAdapter.
	 */
	private int numberOfNewMessages;

	/**
	 * Backing list given to eventAdapter. The getCheckIn2 handler clears and refills it, then
	 * notifies the adapter.
	 */
	private ArrayList<ModEvent> eventsArray = new ArrayList<ModEvent>();

	/**
	 * Result intent set in onCreate. The send-message listener adds ModRoom to this same object
	 * before setting a ChatActivity.REFRESH result.
	 */
	private Intent intent;
	
	private MessageReceiver eventReceiver = new MessageReceiver();

	/**
	 * Compares each broadcast's event string against every handled name in turn and runs the
	 * matching block on the main-thread views.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extra = intent.getExtras();

			String event = extra.getString("event");

			if (event != null) {
				// After authentication the connected notice is shown in either case. Only a
				// successful auth triggers a fresh profile request through refreshLogic.
				if (event.equals("auth")) {
					NotificationUtils.getInstance(getApplicationContext()).reactOnServerConnected(FriendProfileActivity.this);
					boolean isAuthSucceed = extra.getBoolean("object", false);
					if (!isAuthSucceed) {
						handleAuthError(extra);
					} else {
						refreshLogic();
					}

				}

				if (event.equals("disconnect")) {
					NotificationUtils.getInstance(getApplicationContext()).reactOnServerDisconnect(FriendProfileActivity.this, extra);

				}
				if (event.equals("reconnect")) {
					NotificationUtils.getInstance(getApplicationContext()).reactOnServerConnected(FriendProfileActivity.this);

				}
				if (event.equals("ServerError")) {
					handleServerError(extra);
				}
				// Friendship change: when the first entry's IdFriend equals this screen's Id
				// extra, the stored friend notification is removed and the profile is requested
				// again, so the friendship row can be redrawn for the new status.
				if (event.equals("ReFriend")) {
					String responseJson = extra.getString("object");
					try {
						JSONArray response = new JSONArray(responseJson);
						String idFriend = response.getJSONObject(0).getString("IdFriend");
						String idFriendIntent = getIntent().getExtras().getString("Id");
						if (idFriend.contentEquals(idFriendIntent)) {
							DBAdapter dba = new DBAdapter(FriendProfileActivity.this);
							dba.deleteNotificationFriend(getIntent().getExtras().getString("Id"));
							dba.Close();
							getOnlineServiceManager().getFriendProfileData(new JSONObject().put("_id", getIntent().getExtras().getString("Id")));
						}
					} catch (JSONException e) {e.printStackTrace();}
				}
				// Only a message broadcast that carries mess_id plays the sound and refreshes the
				// unread badge.
				if (event.equals("mess")) {
					if (extra.containsKey("mess_id")) {
						NotificationUtils.getInstance(getApplicationContext()).playSound("inc_mess_out_chat");
						notifyNewMess();
					}
				}
				// online defaults to -1 when the extra is absent, which skips the online update. A
				// missing or empty status text leaves tvStatus unchanged.
				if (event.equals("userStatusChanged")) {
					  
					String sid = extra.getString("user_sid");
					int online = extra.getInt("user_online", -1);
					String lastVisit = extra.getString("user_last_visit");
					String status = extra.getString("status_changed");
					if (sid != null) {
						if (online != -1)
							notifyOnlineStatusChanged(online, sid, lastVisit);

						if (status != null && !status.contentEquals("")) {
							if (tvStatus != null) {
								tvStatus.setText(status);
							}
						}
					}
				}
				// Profile reply. The friendship button is made clickable again first, because the
				// friendship listeners disable it after a successful sendReFriend.
				if (event.equals("FriendProfile")) {
					try {

						btnAdd_DeleteToFriend.setClickable(true);
						// The reply is parsed twice: the whole array goes to
						// CheckUserDataProfileResponse, and its first object drives rendering in
						// userDataLogic.
						JSONArray jsonObj = new JSONArray(extra.getString("object"));
						JSONObject jso = new JSONArray(extra.getString("object"))
								.getJSONObject(0);

						 
						// A fresh profile with an empty userFotos list replaces the previous one,
						// so userDataLogic can append photo URLs to it.
						userData = new ModelUserProfile();
						userData.userFotos = new ArrayList<String>();
						// Check-ins are requested and the view redrawn only when the response
						// check passes. userData is already assigned by then, and the getCheckIn2
						// handler reads its UserSex.
						if (userData
								.CheckUserDataProfileResponse(jsonObj,
										getApplicationContext())) {
							// check in
							getOnlineServiceManager().getCheckIn2(
									getIntent().getExtras().getString("Id"),
									"CHECKIN_GET_ROOMS", 0,
									0);
							userDataLogic(jso);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Check-in reply: the first element of the outer array is the event array. The
				// list is cleared before parsing, so each reply replaces the previous events. A
				// parse failure is caught and leaves the list empty or partly filled, and the
				// adapter is notified in every case.
				if (event.equals("getCheckIn2")) {
					eventsArray.clear();
					try {
						JSONArray jArr = new JSONArray(extra
								.getString("object")).getJSONArray(0);

						// The footer, count label and header row are shown only for a non-empty
						// array. For three events, the label reads the eventLabelNumber string, a
						// space and 3.
						if (jArr.length() > 0) {

							findViewById(R.id.footerGrey).setVisibility(
									View.VISIBLE);
							tvEventNumber.setText(getResources().getString(
									R.string.eventLabelNumber)
									+ " "
									+ jArr.length());
							eventAdapter.setUserSex(userData.UserSex);
							eventHeader.findViewById(R.id.eventHeaderLay)
									.setVisibility(View.VISIBLE);
						}

						for (int i = 0; i < jArr.length(); i++) {
							eventsArray
									.add(new ModEvent((JSONObject) jArr.get(i)));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					 
					eventAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private String lat = null, lon = null;

	public static final String TAG = "FriendProfileActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to be called before setContentView, so it comes before the
		// layout is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		 
		getFromWhichActivity();
		setContentView(R.layout.user_profile);

		context = this;

		float scale = getResources().getDisplayMetrics().density;

		// Rounds dp to pixels. At density 2.0, 97 * 2 + 0.5 = 194.5 truncates to 194, 64 dp
		// becomes 128 and 6 dp becomes 12.
		dp_width = (int) (97f * scale + 0.5f);
		dp_height = (int) (64f * scale + 0.5f);
		dp_margin = (int) (6f * scale + 0.5f);

		// A result is set up front, so leaving with back returns back_from_chat to the caller with
		// MainActivity.RESULT_CODE.
		intent = new Intent().putExtra("back_from_chat", "FriendProfileActivity");
		setResult(MainActivity.RESULT_CODE, intent);

		imageLoader = ImageLoader.getInstance(context);

		lvUserProfMain = (ListView) findViewById(R.id.lvUserProfMain);

		// The event header starts INVISIBLE and is revealed only when check-ins arrive.
		eventHeader = getLayoutInflater().inflate(
				R.layout.event_header_layout, null);
		eventHeader.findViewById(R.id.eventHeaderLay).setVisibility(View.INVISIBLE);
		lvUserProfMain.setDividerHeight(0);
		// Both headers are added before setAdapter, an order that older ListView versions require.
		lvUserProfMain.addHeaderView(getLayoutInflater().inflate(
						R.layout.user_profile_header, null));

		lvUserProfMain.addHeaderView(eventHeader);


		
		

		btnShowPhotos = (RelativeLayout) findViewById(R.id.userprof_photo_btn_lay);
		// Initial photo-grid listener, which passes userData.userFotos. postAvaBlurDrawed replaces
		// it with one that passes photos, a list that also holds the avatar.
		btnShowPhotos
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FriendProfileActivity.this.context,
								PhotoGridViewActivity.class);
						intent.putExtra("photosUrls", userData.userFotos);
						((FriendProfileActivity) FriendProfileActivity.this.context)
								.startActivityForResult(intent,
										1123);
					}
				});

		eventAdapter = new ListAdapterEvents(this, eventsArray,
				getResources().getDisplayMetrics().density);
		lvUserProfMain.setAdapter(eventAdapter);

		// Gallery and footer stay hidden until userDataLogic has data to show.
		findViewById(R.id.user_photo_gallery_lay).setVisibility(View.GONE);
		findViewById(R.id.footerGrey).setVisibility(View.GONE);

		btnSendMessage = (Button) findViewById(R.id.btnSendMessage);
		FontAdapter.setupTextView(btnSendMessage, "fonts/gothic.ttf");

		friend_profile_data = (RelativeLayout) findViewById(R.id.friend_profile_data);


		photos = new ArrayList<String>();
		
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ivOnline = (ImageView) findViewById(R.id.ivOnline);
		user_mes = (TextView) findViewById(R.id.tv_new_user_mes);
		iv_user_mes = (ImageView) findViewById(R.id.iv_new_user_mes);

		tvTitleSex = FontAdapter
				.setupTextView((TextView) findViewById(R.id.tvTitleUserSex),
						"fonts/gothic.ttf");
		tvOnline = FontAdapter.setupTextView(
				(TextView) findViewById(R.id.tvOnline), "fonts/gothic.ttf");
		tvTitleBirthday = FontAdapter.setupTextView(
				(TextView) findViewById(R.id.tvTitleUserBirthday),
				"fonts/gothic.ttf");
		tvTitleCity = FontAdapter.setupTextView(
				(TextView) findViewById(R.id.tvTitleUserCity),
				"fonts/gothic.ttf");
		tvTitleAbout = FontAdapter.setupTextView(
				(TextView) findViewById(R.id.tvTitleUserAbout),
				"fonts/gothic.ttf");

		tvSex = FontAdapter.setupTextView(
				(TextView) findViewById(R.id.tvUserSex), "fonts/gothic.ttf");
		tvBirthday = FontAdapter.setupTextView(
				(TextView) findViewById(R.id.tvUserBirthday),
				"fonts/gothic.ttf");
		tvCity = FontAdapter.setupTextView(
				(TextView) findViewById(R.id.tvUserCity), "fonts/gothic.ttf");
		tvAbout = FontAdapter.setupTextView(
				(TextView) findViewById(R.id.tvUserAbout), "fonts/gothic.ttf");
		btnShowProfileData = (ImageButton) findViewById(R.id.btnShowProfileData);
		btnHideProfileData = (ImageButton) findViewById(R.id.btnHideProfileData);
		btnFriendOnMap = (Button) findViewById(R.id.btnFriendOnMap);

		// Returning true on ACTION_DOWN lets this listener receive the matching ACTION_UP. On
		// release the button hides and the details panel slides down into view.
		btnShowProfileData.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					btnShowProfileData.setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
					ret = true;
					btnShowProfileData.setPressed(false);
					btnShowProfileData.setVisibility(View.GONE);
					friend_profile_data.startAnimation(AnimationUtils
							.loadAnimation(context, R.anim.slide_down));
					friend_profile_data.setVisibility(View.VISIBLE);
					break;

				}

				return ret;
			}
		});
		// On release the panel plays slide_up and is hidden 150 ms later. This leaves time for the
		// animation to show before the panel goes GONE and the show button returns.
		btnHideProfileData.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					btnHideProfileData.setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
					ret = true;
					btnHideProfileData.setPressed(false);
					friend_profile_data.startAnimation(AnimationUtils
							.loadAnimation(context, R.anim.slide_up));
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							friend_profile_data.setVisibility(View.GONE);
							btnShowProfileData.setVisibility(View.VISIBLE);
						}
					}, 150);
					break;

				}

				return ret;
			}
		});

		ivAva = (ImageView) findViewById(R.id.ivAvaBg);
		// Opens the avatar at full size. When img is null or empty no url extra is added, but the
		// activity still starts with needLoadBig set. Nothing happens before userData exists.
		ivAva.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userData != null) {
					Intent intent2 = new Intent(FriendProfileActivity.this, OriginalImageActivity.class);
					
					if (userData.img != null && !userData.img.contentEquals("")) {
						intent2.putExtra("url", userData.img);
					}
					
					startActivityForResult(intent2.putExtra("needLoadBig", true), 1123);
					
				}
			}
		});
		ivAvaBlur = (ImageView) findViewById(R.id.ivAvaBlur2);

		tvStatus = (TextView) findViewById(R.id.tvStatus);
		FontAdapter.setupTextView(tvStatus, "fonts/gothic.ttf");
		tvRequest = (TextView) findViewById(R.id.tvRequest);
		FontAdapter.setupTextView(tvRequest, "fonts/gothic.ttf");

		tvName = (TextView) findViewById(R.id.tvName);
		tvAge = (TextView) findViewById(R.id.tvAge);

		deleteFromFriend = (Button) findViewById(R.id.deleteFromFriends);
		addToFriends = (Button) findViewById(R.id.addToFriends);
		btnAdd_DeleteToFriend = (Button) findViewById(R.id.btnAdd_DeleteToFriend);
		rlAdd_DeleteToFriend = (RelativeLayout) findViewById(R.id.rlAdd_DeleteToFriend);

		llrequest = (LinearLayout) findViewById(R.id.reguest);

		corner = (ImageView) findViewById(R.id.corner);
		border_cancel = (ImageView) findViewById(R.id.border_cancel);
		tvIsFriend = (TextView) findViewById(R.id.tvIsFriend);

		FontAdapter.setupTextView(deleteFromFriend, "fonts/gothic.ttf");
		FontAdapter.setupTextView(addToFriends, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvIsFriend, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvName, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvAge, "fonts/gothic.ttf");
		FontAdapter.setupTextView(btnAdd_DeleteToFriend,
				"fonts/gothic.ttf");
		FontAdapter.setupTextView(btnFriendOnMap, "fonts/gothic.ttf");

		tvEventNumber = (TextView) findViewById(R.id.tvEventNumber);
		FontAdapter.setupTextView(((TextView) findViewById(R.id.tvEventsLabel)),
						"fonts/gothic.ttf");
		FontAdapter.setupTextView(tvEventNumber, "fonts/gothic.ttf");

		// An offline profile from getFriendProfileIntent is rendered with an empty JSONObject. The
		// GPS and FotoPost branches in userDataLogic are then skipped, and the strip shows only
		// the avatar when img is set.
		Serializable offlineProfile = getIntent().getSerializableExtra(OFFLINE_USER_PROFILE);
		if (offlineProfile != null) {
			userData = (ModelUserProfile) offlineProfile;
			try {
				userDataLogic(new JSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
			
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the screen and refreshes the unread badge each time the screen returns to the
		// foreground, such as after a chat.
		AnalyticsUtils.SendScreen(this, SCREEN_NAME);
		notifyNewMess();
	}

	/**
	 * Applies a status broadcast only when sid matches the shown profile. Going offline disables
	 * the map button and shows the last-visit time, using the female string for UserSex 1. Going
	 * online re-enables the map only when lat and lon were already read from a GPS block.
	 */
	void notifyOnlineStatusChanged(int online, String sid, String lastVisitString) {
		if (userData != null) {
			if (userData.sId.contentEquals(sid)) {
				userData.online = online;
				userData.lastVisit = lastVisitString;
				
				if (userData.online == 0) {
					ivOnline.setVisibility(View.GONE);
					btnFriendOnMap.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_user_profile_map_icon_offline, 0, 0, 0);
					btnFriendOnMap.setEnabled(false);
					btnFriendOnMap.setText(getString(R.string.no_geo_data));
					String wasOnlineString = context.getResources().getString(R.string.LAST_TIME_ONLINE_M);
					if (userData.UserSex == 1)
						wasOnlineString = context.getResources().getString(R.string.LAST_TIME_ONLINE_F);
					
					String time = wasOnlineString + Utils.generateLastMessageTimeString(context, userData.lastVisit);
					
					tvOnline.setText(time);
				} else {
					if (lat != null && lon != null) {
						btnFriendOnMap.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_profile_map_icon, 0, 0, 0);
						btnFriendOnMap.setEnabled(true);
						Utils.getDistanceString(userData.distance, btnFriendOnMap);
					}
					tvOnline.setText(getString(R.string.WORD_ONLINE_FRIENDSLIST));

					ivOnline.setVisibility(View.VISIBLE);
				}

			}

		}

	}

	/**
	 * Counts unread messages for the shown user: the badge shows for a count above zero and is
	 * hidden otherwise. The count here is a local, not the numberOfNewMessages field. The database
	 * is opened and closed even while userId is null.
	 */
	private void notifyNewMess() {

		DBAdapter dba = new DBAdapter(this);
		if (userId != null) {
			int numberOfNewMessages = dba.getUnreadMessagesByUser(
					userData.sId).size();
			if (numberOfNewMessages > 0) {
				user_mes.setVisibility(View.VISIBLE);
				iv_user_mes.setVisibility(View.VISIBLE);
				NotificationUtils.getInstance(context).notifNumberAdapt(numberOfNewMessages, user_mes, null, false);
			} else {
				user_mes.setVisibility(View.INVISIBLE);
				iv_user_mes.setVisibility(View.INVISIBLE);
			}
		}
		dba.Close();

	}

	@Override
	protected boolean isLauncherActivity() {
		return false;
	}

	@Override
	protected String getActName() {
		return "FRIEND_PROFILE_ACTIVITY";
	}

	/**
	 * Hands eventReceiver to PlacechatActivity through this override.
	 */
	@Override
	protected BroadcastReceiver getOnlineServiceReciever() {
		return eventReceiver;
	}

	/**
	 * Once the service is connected to the server, the profile is requested.
	 */
	@Override
	protected void onServiceConnectedLogicConnectedServer() {
		refreshLogic();
	}

	/**
	 * Sends the launching intent's Id extra as _id to getFriendProfileData.
	 */
	private void refreshLogic() {
		try {
			getOnlineServiceManager().getFriendProfileData(new JSONObject().put("_id", getIntent().getExtras().getString("Id")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onServiceConnectedLogicNotConnectedServer() {

	}

	@Override
	protected void onServiceConnectedLogicBeforeConnectedToServer() {

	}

	/**
	 * Renders userData into the views and registers listeners that read userData, lat and lon when
	 * clicked. jso is the raw profile object and supplies GPS and FotoPost; callers pass an empty
	 * object when only userData is known. The friendship row is rebuilt from friendStatus on every
	 * call.
	 */
	private void userDataLogic(JSONObject jso) throws JSONException {

		tvStatus.setText(userData.status);
		String s = userData.name;
		// The trailing comma separates the name from the age shown in tvAge.
		tvName.setText(s + ", ");

		if (userData.UserDate != null) {
			tvAge.setText(Utils.getAge(userData.UserDate, getApplicationContext()));
		} else {
			tvAge.setText("");
		}
		userId = userData.sId;

		// Offline or no distance: the map button is disabled. For online 1 with distance -1 this
		// branch still runs, but the check below then sets tvOnline to the online word.
		if (userData.online == 0 || userData.distance == -1) {
			btnFriendOnMap.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_user_profile_map_icon_offline, 0, 0, 0);
			btnFriendOnMap.setEnabled(false);
			btnFriendOnMap.setText(getString(R.string.no_geo_data));
			ivOnline.setVisibility(View.GONE);
			String wasOnlineString = context.getResources().getString(R.string.LAST_TIME_ONLINE_M);
			if (userData.UserSex == 1)
				wasOnlineString = context.getResources().getString(R.string.LAST_TIME_ONLINE_F);
			
			String time = wasOnlineString + Utils.generateLastMessageTimeString(context, userData.lastVisit);
			// Without a last visit the label is cleared instead of showing the prefix alone.
			if (userData.lastVisit != null)
				tvOnline.setText(time);
			else 
				tvOnline.setText("");
			
		} else {
			// lat and lon are kept in fields so notifyOnlineStatusChanged can re-enable the map
			// later. The map listener is attached whenever GPS is present, but the button is
			// enabled here only for online 1.
			if (!jso.isNull("GPS")) {
				lat = jso.getJSONObject("GPS").getString("lat");
				lon = jso.getJSONObject("GPS").getString("lon");
				if (userData.online == 1) {
					btnFriendOnMap.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_user_profile_map_icon, 0, 0, 0);
					btnFriendOnMap.setEnabled(true);
					Utils.getDistanceString(userData.distance, btnFriendOnMap);
				}
				btnFriendOnMap.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(FriendProfileActivity.this,
								MapActivity.class)
								.putExtra("type", "friend")
								.putExtra("Id", userData.sId)
								.putExtra("Name", userData.name)
								.putExtra("Img", userData.img)
								.putExtra("Lat", lat)
								.putExtra("Lon", lon)
								.putExtra("Distance", userData.distance)
								.putExtra("caller", "FriendProfileActivity"));
					}
				});
			}
		}
		if (userData.online == 1) {
			tvOnline.setText(getString(R.string.WORD_ONLINE_FRIENDSLIST));
		}

		findViewById(R.id.user_photo_gallery_lay).setVisibility(View.VISIBLE);
		findViewById(R.id.footerGrey).setVisibility(View.VISIBLE);

		// Appends only FotoPost entries beyond the current photos count. With an empty list and
		// three entries, indices 0 to 2 are added and tagged. On a later reply where img is set
		// and photos already holds the avatar plus those three, 3 is not greater than 4 and
		// nothing is appended here.
		if (jso.optJSONArray("FotoPost") != null
				&& jso.optJSONArray("FotoPost").length() > photos.size()) {

			LinearLayout people_photo_gallery = (LinearLayout) findViewById(R.id.photo_box);
			TextView userProfPhotosCount = FontAdapter
					.setupTextView(
							(TextView) findViewById(R.id.tvUserProfPhotosCount),
							"fonts/gothic.ttf");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					dp_width, dp_height);
			layoutParams.setMargins(0, 0, dp_margin, 0);
			userProfPhotosCount.setText(String
					.valueOf(jso.getJSONArray("FotoPost").length()));
			String urlSmall;
			for (int i = photos.size(); i < jso.getJSONArray("FotoPost")
					.length(); i++) {
				urlSmall = jso.getJSONArray("FotoPost").getString(i);
				photos.add(urlSmall);
				userData.userFotos.add(urlSmall);
				ImageView place_photo = new ImageView(context);
				// The tag matches this photo's index in photos, because entries are appended in
				// order.
				place_photo.setTag(Integer.valueOf(i));
				place_photo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								FriendProfileActivity.this.context, FullScreenImageFlipper.class);
						intent.putExtra("urls",
								((FriendProfileActivity) context).photos);
						intent.putExtra("active_image_nummber",
								((Integer) v.getTag()).intValue());
						intent.putExtra("delete_button", false);
						startActivityForResult(
								intent,
								1123);
					}
				});
				place_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);

				place_photo.setLayoutParams(layoutParams);
				// The size is parsed from a string resource; a non-numeric value would throw
				// NumberFormatException.
				String photourl = Utils.getImageUrlResized(this, photos.get(i), Integer.parseInt(getResources().getString(R.string.ava_profile_size)));
				imageLoader.DisplayImage(photourl,
						place_photo, false, null);

				people_photo_gallery.addView(place_photo);
			}

			people_photo_gallery.invalidate();
		}
		// UserSex 0 and 1 map to the male and female labels; any other value leaves tvSex as it
		// was.
		switch (userData.UserSex) {
		case 0:
			tvSex.setText(context.getResources().getString(R.string.TEXT_PROFILE_MALE));
			break;
		case 1:
			tvSex.setText(context.getResources().getString(R.string.TEXT_PROFILE_FEMALE));
			break;
		}
		// Birthday in dd.MM.yyyy form, with the age in parentheses. Without UserDate the field
		// keeps its previous text.
		if (userData.UserDate != null) {
			tvBirthday.setText(new SimpleDateFormat("dd.MM.yyyy",Locale.US)
							.format(userData.UserDate)
							+ " ("
							+ Utils.getAge(userData.UserDate,
									getApplicationContext()) + ") ");
		}

		tvCity.setText(userData.city);
		tvAbout.setText(userData.about);
		
		// The avatar and the blurred backdrop load only for a non-empty img. The strip is then
		// rebuilt by postAvaBlurDrawed with the avatar first.
		if (userData.img != null && !userData.img.contentEquals("")) {
			String urlIcon = Utils.getImageUrlResized(this, userData.img, Integer.parseInt(getResources().getString(R.string.ava_profile_size)), 0);
			String urlIconBlur = Utils.getImageUrlResized(this, userData.img, Integer.parseInt(getResources().getString(R.string.ava_profile_back_size)), Integer.parseInt(getResources().getString(R.string.ava_profile_back_blur_size)));
					
			imageLoader.DisplayImage(urlIcon, ivAva, true, null);
			imageLoader.DisplayImage(urlIconBlur, ivAvaBlur, false, null);
			
			postAvaBlurDrawed(jso);
			
		}

		// Guests get accGuestDialog. Other users get a one-to-one room built from userData and
		// added to the database. When this screen was opened from ChatActivity, the room goes back
		// as a REFRESH result and the screen closes; otherwise ChatActivity starts with the room.
		btnSendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (SettingsAdapter
						.ReadGuest(FriendProfileActivity.this.context)) {
					((FriendProfileActivity) context).accGuestDialog.show();
				} else {
					// start tat chat with this user
					DBAdapter dba = new DBAdapter(FriendProfileActivity.this);
					dba.GetRoomBySID(userData.sId);
					ModRoom room = userData.ConvertToTetatetRoom(FriendProfileActivity.this);
					dba.AddNewRoom(room);
					dba.Close();
					// if we get to this activity with result for start chat
					if (fromWhichActivity
							.contentEquals(ChatActivity.class.getName())) {
						setPreventDisconnect(true);
						intent.putExtra("ModRoom",
								ModRoom.modRoomToStringArr(room));
						setResult(
								ChatActivity.REFRESH,
								intent);
						FriendProfileActivity.this.finish();
					} else {
						Intent toTaTChat = new Intent(FriendProfileActivity.this,
								ChatActivity.class).putExtra("ModRoom",
								ModRoom.modRoomToStringArr(room));

						setPreventDisconnect(true);
						startActivity(toTaTChat);
					}

				}

			}
		});

		// Unlike notifyNewMess, this count is stored in the field, and the badge is only shown
		// here, never hidden.
		DBAdapter dba = new DBAdapter(context);
		numberOfNewMessages = dba.getUnreadMessagesByUser(userData.sId).size();
		dba.Close();
		if (numberOfNewMessages > 0) {
			user_mes.setVisibility(View.VISIBLE);
			iv_user_mes.setVisibility(View.VISIBLE);

			NotificationUtils.getInstance(context).notifNumberAdapt(numberOfNewMessages, user_mes, null, false);
		}

		// friendStatus selects the friendship row: 1 shows TEXT_FRIEND_IS_NOT_FRIEND with an
		// invite button, 2 shows TEXT_FRIEND_IS_FRIEND with a delete button, 3 shows
		// TEXT_FRIEND_WAIT_ANSWER with a cancel button, and 4 shows TEXT_FRIEND_QUERY with the
		// addToFriends and deleteFromFriend panel. Any other value leaves the row as it was.
		switch (userData.friendStatus) {
		case 1:
			tvIsFriend.setText(R.string.TEXT_FRIEND_IS_NOT_FRIEND);
			llrequest.setVisibility(View.GONE);
			corner.setVisibility(View.GONE);
			border_cancel.setVisibility(View.GONE);

			// Width comes from the image_width_0 dimension and both buttons get weight 0.5, so the
			// map and friendship buttons share the row.
			btnFriendOnMap.setLayoutParams(new LinearLayout.LayoutParams(
					(int) getResources().getDimension(R.dimen.image_width_0),
					LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
			rlAdd_DeleteToFriend.setLayoutParams(new LinearLayout.LayoutParams(
					(int) getResources().getDimension(R.dimen.image_width_0),
					LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));

			btnAdd_DeleteToFriend.setGravity(Gravity.RIGHT
					| Gravity.CENTER_VERTICAL);
			btnAdd_DeleteToFriend
					.setText(R.string.invite_friend_in_profile);
			btnAdd_DeleteToFriend.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_user_profile_add, 0);
			btnAdd_DeleteToFriend.setVisibility(View.VISIBLE);
			btnAdd_DeleteToFriend
					.setBackgroundResource(R.drawable.btn_add_friend);

			// Sends operation 1 for this user. When sendReFriend returns true, the button stays
			// unclickable until the next FriendProfile reply re-enables it.
			btnAdd_DeleteToFriend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (SettingsAdapter
							.ReadGuest(FriendProfileActivity.this.context)) {
						((FriendProfileActivity) context).accGuestDialog
								.show();

					} else {
						try {
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("operation", 1);
							jsonObj.put("_id", userData.sId);
							if (getOnlineServiceManager().sendReFriend(jsonObj))
								btnAdd_DeleteToFriend.setClickable(false);
						} catch (JSONException e) {

						}
					}
				}
			});

			break;
		case 2:
			tvIsFriend.setText(R.string.TEXT_FRIEND_IS_FRIEND);
			llrequest.setVisibility(View.GONE);
			corner.setVisibility(View.GONE);
			border_cancel.setVisibility(View.GONE);
			btnFriendOnMap.setLayoutParams(new LinearLayout.LayoutParams(
					(int) getResources().getDimension(R.dimen.image_width_0),
					LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
			rlAdd_DeleteToFriend.setLayoutParams(new LinearLayout.LayoutParams(
					(int) getResources().getDimension(R.dimen.image_width_0),
					LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));

			btnAdd_DeleteToFriend.setVisibility(View.VISIBLE);
			btnAdd_DeleteToFriend
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							R.drawable.ic_user_profile_trash, 0);
			btnAdd_DeleteToFriend.setGravity(Gravity.RIGHT
					| Gravity.CENTER_VERTICAL);
			btnAdd_DeleteToFriend.setText(R.string.delete_friend);

			btnAdd_DeleteToFriend
					.setBackgroundResource(R.drawable.btn_add_friend);

			// Sends operation 4 for this user, with the same disable-until-reply rule.
			btnAdd_DeleteToFriend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (SettingsAdapter
							.ReadGuest(FriendProfileActivity.this.context)) {
						((FriendProfileActivity) context).accGuestDialog
								.show();

					} else {
						try {
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("operation", 4);
							jsonObj.put("_id", userData.sId);
							if (getOnlineServiceManager().sendReFriend(jsonObj))
								btnAdd_DeleteToFriend.setClickable(false);
						} catch (JSONException e) {

						}
					}
				}
			});
			break;
		case 3:
			tvIsFriend.setText(R.string.TEXT_FRIEND_WAIT_ANSWER);
			llrequest.setVisibility(View.GONE);
			corner.setVisibility(View.GONE);
			// Weights 0.4 and 0.6 give the cancel button more of the row.
			btnFriendOnMap.setLayoutParams(new LinearLayout.LayoutParams(
					(int) getResources().getDimension(R.dimen.image_width_0),
					LinearLayout.LayoutParams.MATCH_PARENT, 0.4f));
			rlAdd_DeleteToFriend.setLayoutParams(new LinearLayout.LayoutParams(
					(int) getResources().getDimension(R.dimen.image_width_0),
					LinearLayout.LayoutParams.MATCH_PARENT, 0.6f));

			// Slides the friendship button in from 700 pixels to the right over 500 ms;
			// setFillAfter keeps it at its end position.
			TranslateAnimation anim = new TranslateAnimation(700f, 0f, 0f,
					0f);
			anim.setDuration(500);
			anim.setFillAfter(true);
			border_cancel.setVisibility(View.VISIBLE);

			btnAdd_DeleteToFriend
					.setBackgroundResource(R.drawable.btn_cancel_request);

			rlAdd_DeleteToFriend.startAnimation(anim);
			btnAdd_DeleteToFriend.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_user_profile_cancel, 0, 0, 0);
			btnAdd_DeleteToFriend.setGravity(Gravity.LEFT
					| Gravity.CENTER_VERTICAL);
			btnAdd_DeleteToFriend
					.setText(R.string.delete_invite_friend_in_profile);
			btnAdd_DeleteToFriend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (SettingsAdapter
							.ReadGuest(FriendProfileActivity.this.context)) {
						((FriendProfileActivity) context).accGuestDialog
								.show();

					} else {

						// The animation is cleared and the add background restored before the
						// request is sent, so the button looks reset even if sendReFriend returns
						// false.
						border_cancel.setVisibility(View.GONE);

						rlAdd_DeleteToFriend.clearAnimation();

						btnAdd_DeleteToFriend
								.setBackgroundResource(R.drawable.btn_add_friend);
						try {
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("operation", 4);
							jsonObj.put("_id", userData.sId);
							if (getOnlineServiceManager().sendReFriend(jsonObj))
								btnAdd_DeleteToFriend.setClickable(false);
						} catch (JSONException e) {

						}

					}
				}
			});

			break;
		case 4:
			tvIsFriend.setText(R.string.TEXT_FRIEND_QUERY);

			btnFriendOnMap.setLayoutParams(new LinearLayout.LayoutParams(
					(int) getResources().getDimension(R.dimen.image_width_0),
					LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
			border_cancel.setVisibility(View.GONE);

			llrequest.setVisibility(View.VISIBLE);
			corner.setVisibility(View.VISIBLE);

			rlAdd_DeleteToFriend.setLayoutParams(new LinearLayout.LayoutParams(
					(int) getResources().getDimension(R.dimen.image_width_0),
					LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));

			btnAdd_DeleteToFriend
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							R.drawable.ic_user_profile_add, 0);
			btnAdd_DeleteToFriend.setGravity(Gravity.RIGHT
					| Gravity.CENTER_VERTICAL);
			// INVISIBLE rather than GONE keeps the button's space in the row while the request
			// panel is shown.
			btnAdd_DeleteToFriend.setVisibility(View.INVISIBLE);
			btnAdd_DeleteToFriend
					.setBackgroundResource(R.drawable.btn_add_friend);

			// addToFriends sends operation 2 and hides the request panel at once.
			// deleteFromFriend, below, sends operation 3 and leaves the panel visible.
			addToFriends.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					llrequest.setVisibility(View.GONE);
					corner.setVisibility(View.GONE);

					try {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("operation", 2);
						jsonObj.put("_id", userData.sId);
						if (getOnlineServiceManager().sendReFriend(jsonObj))
							btnAdd_DeleteToFriend.setClickable(false);
					} catch (JSONException e) {

					}
				}
			});

			llrequest.setVisibility(View.VISIBLE);
			corner.setVisibility(View.VISIBLE);

			deleteFromFriend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("operation", 3);
						jsonObj.put("_id", userData.sId);
						if (getOnlineServiceManager().sendReFriend(jsonObj))
							btnAdd_DeleteToFriend.setClickable(false);
					} catch (JSONException e) {

					}
				}
			});

			break;

		}
	}

	/**
	 * Rebuilds the photo strip from scratch: the avatar URL first, then each FotoPost entry, so
	 * the tags and the count label include the avatar. With img set and two FotoPost entries,
	 * photos becomes three items tagged 0 to 2 and the count reads 3. It also swaps in a
	 * photo-grid listener that passes this list.
	 */
	private void postAvaBlurDrawed(JSONObject jso) {
		LinearLayout people_photo_gallery = (LinearLayout) findViewById(R.id.photo_box);
		TextView userProfPhotosCount = FontAdapter
				.setupTextView((TextView) findViewById(R.id.tvUserProfPhotosCount),
						"fonts/gothic.ttf");
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp_width, dp_height);
		layoutParams.setMargins(0, 0, dp_margin, 0);

		// Removing the views and clearing photos stops the strip from doubling the entries that
		// userDataLogic appended.
		people_photo_gallery.removeAllViews();
		photos.clear();
		photos.add(userData.img);

		try {
			// A missing FotoPost leaves only the avatar. A non-array value is caught and logged,
			// and the avatar entry is kept.
			if (jso.has("FotoPost") && jso.getJSONArray("FotoPost") != null) {
				JSONArray jArray = jso.getJSONArray("FotoPost");
				if (jArray != null) {
					for (int i = 0; i < jArray.length(); i++) {
						photos.add(jArray.get(i).toString());
					}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		btnShowPhotos
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						FriendProfileActivity.this,
						PhotoGridViewActivity.class);
				intent.putExtra("photosUrls", photos);
				startActivityForResult(
						intent,
						1123);
			}
		});
		
		userProfPhotosCount.setText(String.valueOf(photos
				.size()));
		for (int i = 0; i < photos.size(); i++) {
			ImageView place_photo = new ImageView(this);
			place_photo.setTag(Integer.valueOf(i));
			place_photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							FriendProfileActivity.this.context, FullScreenImageFlipper.class);
					// The flipper receives the whole list, so tag 0 opens the avatar.
					intent.putExtra("urls",
							((FriendProfileActivity) context).photos);
					intent.putExtra("active_image_nummber",
							((Integer) v.getTag()).intValue());
					intent.putExtra("delete_button", false);
					startActivityForResult(
							intent,
							1123);
				}
			});
			place_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			

			place_photo.setLayoutParams(layoutParams);
			String photourl = Utils.getImageUrlResized(this, photos.get(i), Integer.parseInt(getResources().getString(R.string.ava_profile_size)));
			imageLoader.DisplayImage(photourl,
					place_photo, false, null);

			people_photo_gallery.addView(place_photo);
		}

		people_photo_gallery.invalidate();

	}
}
