/*
 * Runs the app's launcher screen: a sliding side menu, a top bar, a bottom menu, a sub-tab bar and
 * one content area whose first child is swapped between the main screen, places, friends, rooms
 * and the map. Navigation goes through LoadFromBottomMenu. It calls changeSubTab while the old
 * currentState is still set, then attaches the new view, sets currentState and calls that state's
 * query, which sends a request through the online service manager. Server replies arrive as
 * broadcasts to EventReceiver, which dispatches on the "event" extra and refreshes whichever view
 * matches currentState. Push-notification targets taken from the launch intent are acted on only
 * after a successful "auth" event. Child-activity results are stored in onActivityResult and
 * handled in the next onResume.
 */
package com.pritelio.placechat.release.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.Constants;
import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.UpdateReminder;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.ListAdapterSideMenu;
import com.pritelio.placechat.release.adapters.NetworkAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.menus.BottomMenu;
import com.pritelio.placechat.release.menus.TBarMain;
import com.pritelio.placechat.release.models.ModFeedback;
import com.pritelio.placechat.release.models.ModMessageFull;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.ModelLocation;
import com.pritelio.placechat.release.models.ModelState;
import com.pritelio.placechat.release.models.ModelUserProfile;
import com.pritelio.placechat.release.models.SessionData;
import com.pritelio.placechat.release.models.SessionDataRooms;
import com.pritelio.placechat.release.services.StickersDownloadService;
import com.pritelio.placechat.release.views.AddFriends;
import com.pritelio.placechat.release.views.AllFriends;
import com.pritelio.placechat.release.views.GeoChats;
import com.pritelio.placechat.release.views.MainScreen;
import com.pritelio.placechat.release.views.MapView;
import com.pritelio.placechat.release.views.Rooms;
import com.pritelio.placechat.release.views.SubTabMap;
import com.pritelio.placechat.release.views.SubTabPeople;
import com.pritelio.placechat.release.views.SubTabPlaces;
import com.pritelio.placechat.release.views.SubTabRooms;
import com.pritelio.placechat.release.views.WaitView;
import com.facebook.appevents.AppEventsLogger;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation state is held in currentState, and every check compares it by identity (==) against
 * the ModelState instances below, so it must always be set to one of those exact objects.
 */
public class MainActivity extends PlacechatActivity {
	public static final String AS_GUEST = "jump_to_reg_as_guest";
	/**
	 * Every startActivityForResult in this class uses this code; onActivityResult keeps the
	 * returned data only when this code comes back together with RESULT_CODE.
	 */
	public static final int REQUEST_CODE = 1123;
	public static final int RESULT_CODE = 1242;
	public static final String BACK_FROM_OK_REQUEST = "back_from_chat";
	/**
	 * Maximum number of places shown on the main screen; a getPositionRoom reply with 35 rooms is
	 * trimmed to its first 20 there.
	 */
	public static final int LIMIT_USERS = 20;
	/**
	 * Extra key whose string value names the activity that returned; onResume switches on that
	 * value.
	 */
	public static final String BACK_FROM_OTHER_ACTIVITY = "back_from_chat";
	/**
	 * Extra key for a rating refresh; onResume only checks whether it is present, and only in the
	 * map state.
	 */
	public static final String REFRESH_RATING = "refreshRating";
	public final static int FROM_MAIN_ACTIVITY = 1552;
	/**
	 * FIRST and SECOND are the two values of the persisted FIRST_LOAD flag: 0 until the first
	 * start has been handled, 1 afterwards.
	 */
	private static final int FIRST = 0;
	private final static int SECOND = 1;
	private static final String FIRST_LOAD = "FIRST_LOAD";
	/**
	 * Has the same value as the action in the IntentFilter built in onCreate, so it names the
	 * broadcasts that DownloadStickersServiceReceiver gets.
	 */
	public static final String DOWNLOAD_STICKERS_SERVICE_CALLBACK = "com.pritelio.placechat.release.services.StickersDownloadService";
	public SlidingMenu menu;
	public TBarMain tbarMain;
	public AddFriends addFriends;
	public WaitView waitView;
	public ModelState currentState;
	public BottomMenu bottomMenu;
	public ListAdapterSideMenu sideMenuAdapter;
	public MainScreen mainScreen;
	public GeoChats geoChats;
	public AllFriends allFriends;
	public SubTabMap subTabMap;
	public SubTabPlaces subTabPlaces;
	public SubTabPeople subTabPeople;
	public SubTabRooms subTabRooms;
	public ImageLoader imageLoader;
	/**
	 * Set to the current state's tag when the side menu opens. If it holds a different tag when
	 * the menu closes, the close listener navigates to that tab.
	 */
	public String distStateName;
	private Rooms roomsView;
	boolean mBounded;
	DownloadStickersServiceReceiver mDownloadStateReceiver;
	private LinearLayout llTbarMain;
	private LinearLayout llBottomMenu;
	private RelativeLayout llActiveZone;
	private RelativeLayout llTbarSub;
	private ListView listOfMenuItems;
	private String[] items;
	private MapView mapView;
	/**
	 * Handed to the base class through getOnlineServiceReciever, so it gets the service's event
	 * broadcasts.
	 */
	private EventReceiver eventReceiver = new EventReceiver();
	/**
	 * Stops the "Main" screen analytics from being sent on the very first onResume.
	 */
	private boolean isFirstTime = true;
	/**
	 * Result Intent kept from onActivityResult until onResume handles it once and sets it back to
	 * null.
	 */
	Intent onActivityResultData = null;
	/**
	 * Tab index from the last LoadFromBottomMenu call, or -1 before the first one; used to skip a
	 * repeated "Main" analytics event.
	 */
	int previousActive = -1;
	private ImageView newMessagesIV;
	private String curStateName;
	/**
	 * Set when a push targets a geo room. The next "RoomProfile" event then opens the chat instead
	 * of the place profile, and clears the flag.
	 */
	private boolean placeProfileJumpToChat;
	private Context context;
	/**
	 * True only while an unhandled push target, given by the four fields below, is waiting. It is
	 * cleared again after the user comes back to the main screen.
	 */
	private boolean enterFromPush;
	String key;
	String id;
	String typeRoom;
	String uniquePushId;

	/**
	 * State for the add-friends tab; its query does nothing, and changeSubTab matches it by its
	 * tag.
	 */
	private ModelState addFriendsState = new ModelState() {
		@Override
		public void query(ModelLocation l) {
		}

		@Override
		public String getTag() {
			return "addFriends_state";
		}
	};
	
	/**
	 * Home state; querying it reloads the main screen through the bottom menu's home action.
	 */
	private ModelState mainScreenState = new ModelState() {
		@Override
		public String getTag() {
			return "main_screen";
		}

		@Override
		public void query(ModelLocation l) {
			bottomMenu.homeClick();
		}
	};
	
	/**
	 * Places state; its query asks the service for geo chats around the given location, passing
	 * zero and false for the other arguments.
	 */
	public ModelState placesState = new ModelState() {
		@Override
		public String getTag() {
			return "places";
		}

		@Override
		public void query(ModelLocation l) {
			getOnlineServiceManager().geoChats(l.Latitude, l.Longitude, 0, false, 0);
		}
	};
	
	/**
	 * Re-requests whichever AllFriends sub-list is active: all maps to 1, friend to 2, request to
	 * 3. If none of the flags is set, nothing is requested.
	 */
	public ModelState friendsState = new ModelState() {
		@Override
		public String getTag() {
			return "friends_state";
		}

		@Override
		public void query(ModelLocation l) {
			if (allFriends != null) {
				allFriends.animateHorizontalScroll = true;
				if (allFriends.all)
					allFriends.updateState(1, false);
				else if (allFriends.friend)
					allFriends.updateState(2, false);
				else if (allFriends.request)
					allFriends.updateState(3, false);
			}
		}
	};
	
	/**
	 * Chats state. When the rooms session needs a sync, the locally stored rooms are loaded and
	 * passed along; otherwise an empty list is sent.
	 */
	public ModelState chatsState = new ModelState() {
		@Override
		public String getTag() {
			return "chat_list";
		}

		@Override
		public void query(ModelLocation l) {
			roomsView.isChenged=false;
			DBAdapter dba = new DBAdapter(getApplicationContext());
			ArrayList<ModRoom> rooms = new ArrayList<ModRoom>();
			if (SessionDataRooms.getInstance(MainActivity.this).isNeedSync()) {
				rooms = dba.GetRooms(null, false);
				dba.Close();
				for (ModRoom room : rooms)
					System.out.println("ROOMS_OFFLINE : "+room.name);

			}
			// When getRooms returns false, the wait view is dismissed on the UI thread, because
			// query may run off it and the callers have just shown the wait view.
			if (!getOnlineServiceManager().getRooms(rooms)){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						waitView.dismiss();
					}
				});
			}
		}
	};
	
	/**
	 * Map state; the work is done in queriesForMap.
	 */
	public ModelState mapState = new ModelState() {
		@Override
		public String getTag() {
			return "map_state";
		}

		@Override
		public void query(ModelLocation l) {
			queriesForMap(MainActivity.this, l);
		}

	};
	/**
	 * Empty until getActName fills it once with a random value.
	 */
	String seed = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("MAIN ON CREATE");
		// An "EXIT" extra ends the whole process before any setup runs.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			System.exit(10);
		}
		context = this;
		// A push target is taken only when "key", "_id" and "set" are all present. If "set" equals
		// the stored last_push_id, that push was already handled, so the target fields are
		// cleared. With no push extras at all the fields keep their defaults (false and null).
		if (getIntent().hasExtra("key")&&getIntent().hasExtra("_id")&& getIntent().hasExtra("set")){
			if (getIntent().getStringExtra("set").equals(SettingsAdapter.ReadString(context, "last_push_id")) ==false) {
				enterFromPush = true;
				key = getIntent().getStringExtra("key");
				id = getIntent().getStringExtra("_id");
				typeRoom = getIntent().getStringExtra("typeRoom");
				uniquePushId = getIntent().getStringExtra("set");
			} else {
				enterFromPush = false;
				key = null;
				id = null;
				typeRoom = null;
				uniquePushId = null;
			}
		}
		imageLoader = ImageLoader.getInstance(this);

		AnalyticsUtils.SendActivity(this);
		// Analytics and the image loader are set up before super.onCreate. requestWindowFeature
		// must come before setContentView, or Android throws.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		receivedOffer = false;
		setContentView(R.layout.main_activity);
		llTbarMain = (LinearLayout) findViewById(R.id.ll_tbar_main);
		llTbarSub = (RelativeLayout) findViewById(R.id.ll_tbar_main_sub);
		llBottomMenu = (LinearLayout) findViewById(R.id.ll_bottom_menu);
		llActiveZone = (RelativeLayout) findViewById(R.id.fl_active_zone);
		// The map sub-tab wraps the map view, so it is only built together with a new map view.
		if (mapView == null) {
			mapView = new MapView(this);
			if (subTabMap == null) {
				subTabMap = new SubTabMap(this, mapView);
			}
		}
		geoChats = new GeoChats(this);
		allFriends = new AllFriends(this);
		roomsView = new Rooms(this);
		subTabPlaces = new SubTabPlaces(this, geoChats);
		subTabPeople = new SubTabPeople(this, allFriends);
		subTabRooms = new SubTabRooms(this, roomsView);
		tbarMain = new TBarMain(this, llTbarMain);
		setMenu();
		bottomMenu = new BottomMenu(this, llBottomMenu);
		// This view is looked up in the sliding menu's layout, so setMenu must have run before
		// this line.
		newMessagesIV = (ImageView) menu.findViewById(R.id.new_messages_back);
		mainScreen = new MainScreen(this, llActiveZone);
		// The app starts in the home state, but no query is sent here; the first query runs once
		// the service reports a connection.
		currentState = mainScreenState;
		waitView = new WaitView(this);
		// The wait view stays up until one of the event handlers dismisses it.
		waitView.show();
		SettingsAdapter.ReadInt(context, FIRST_LOAD);
		mDownloadStateReceiver = new DownloadStickersServiceReceiver();
		IntentFilter statusIntentFilter = new IntentFilter("com.pritelio.placechat.release.services.StickersDownloadService");
		statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Local-only registration; onDestroy removes it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadStateReceiver, statusIntentFilter);
		// When the stored stickers flag is set, the stored JSON of new sticker sets is handed to
		// the download service. Its outcome comes back as a broadcast to
		// DownloadStickersServiceReceiver.
		if (SettingsAdapter.ReadStickersFlag(context)) {
			Intent intent = new Intent(context, StickersDownloadService.class);
			intent.putExtra("JSArray", SettingsAdapter.ReadNewStickerSets(context));
			startService(intent);
		}
	}

	/**
	 * Same push-target parsing as onCreate, for intents delivered to an instance that is already
	 * running. It only updates the fields; the push is acted on at the next "auth" event.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent.hasExtra("key")&&intent.hasExtra("_id")&& intent.hasExtra("set")){
			if (intent.getStringExtra("set").equals(SettingsAdapter.ReadString(context, "last_push_id")) ==false) {
				enterFromPush = true;
				key = intent.getStringExtra("key");
				id = intent.getStringExtra("_id");
				typeRoom = intent.getStringExtra("typeRoom");
				uniquePushId = intent.getStringExtra("set");
			} else {
				enterFromPush = false;
				key = null;
				id = null;
				typeRoom = null;
				uniquePushId = null;
			}
		}
	}


	/**
	 * Builds a left-side sliding menu attached in content mode and stores it in the field.
	 * setAdapterToMenu reads that field, so the assignment has to come first.
	 */
	void setMenu() {
		SlidingMenu menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.sidemenu);
		menu.setClickable(true);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow_menu);
		menu.setBehindOffsetRes(R.dimen.menu_dimen);
		this.menu = menu;
		setAdapterToMenu();
	}

	/**
	 * Creates the side-menu adapter only once. The open and close listeners are set again on each
	 * call; this runs from setMenu and after each successful auth. If the adapter constructor
	 * throws, the adapter stays null and the list gets a null adapter.
	 */
	private void setAdapterToMenu() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		cm.getActiveNetworkInfo();
		listOfMenuItems = (ListView) this.findViewById(R.id.sidemenu);
		items = getResources().getStringArray(R.array.left_menu_items);
		if (sideMenuAdapter == null)
			try {
				sideMenuAdapter = new ListAdapterSideMenu(this, items);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		// On open, both tag fields are set to the current state, so a close with no selection in
		// between causes no navigation.
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				tbarMain.btnMenu.setSelected(true);
				curStateName = currentState.getTag();
				distStateName = currentState.getTag();
			}
		});
		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				tbarMain.btnMenu.setSelected(false);
				// Navigation happens only when distStateName was changed while the menu was open.
				// The matching bottom-menu action then loads that tab; "main_screen" does nothing
				// here. Both fields are reset to null afterwards, so one change acts only once.
				if (curStateName != null && distStateName != null) {
					if (!curStateName.equals(distStateName)) {
						// A pending add-friends view is dropped on any change of tab.
						if (addFriends != null)
							addFriends = null;
						switch (distStateName) {
							case "main_screen":
								break;
							case "places": {
								if (bottomMenu != null)
									bottomMenu.placesClick();
								break;
							}
							case "friends_state": {
								if (bottomMenu != null)
									bottomMenu.friendsClick();
								break;
							}
							case "chat_list": {
								if (bottomMenu != null)
									bottomMenu.chatsClick();
								break;
							}
							case "map_state": {
								if (bottomMenu != null)
									bottomMenu.mapClick();
								break;
							}
							default:
								break;
						}
					}
					curStateName = null;
					distStateName = null;
				}
			}
		});
		listOfMenuItems.setAdapter(sideMenuAdapter);
	}

	public ListView getSideMenuList(){
		return (ListView) this.findViewById(R.id.sidemenu);
	}

	/**
	 * Closes the side menu if it is open, otherwise opens it; the HOME key uses this.
	 */
	void menuToggle() {
		if (getSideMenu().isMenuShowing())
			menu.showContent();
		else
			menu.showMenu();
	}

	SlidingMenu getSideMenu() {
		return menu;
	}

	/**
	 * Refreshes the badges and side menu, then sends a screen analytics event for the current
	 * state. Places reports "Places_Popular" when geoChats.state is 1 and "Places_Near" otherwise.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		notifyNewMess();
		bottomMenu.notifyNewMess();
		bottomMenu.notifyNewFriend();
		notifySideMenu();
		AppEventsLogger.activateApp(this);
		if (currentState != null) {
			if (currentState == mainScreenState) {
				if (!isFirstTime)
					AnalyticsUtils.SendScreen(MainActivity.this, "Main");
				isFirstTime = false;
			} else if (currentState == friendsState) {
				AnalyticsUtils.SendScreen(MainActivity.this, allFriends.state);
			} else if (currentState == placesState) {
				if (geoChats.state == 1)
					AnalyticsUtils.SendScreen(MainActivity.this, "Places_Popular");
				else
					AnalyticsUtils.SendScreen(MainActivity.this, "Places_Near");
			} else if (currentState == chatsState) {
				roomsView.sendAnalytics();
			} else if (currentState == mapState) {
				subTabMap.sendAnalytics();
			}
		}
		// Rooms are sorted again by their last message each time the chat list comes back into
		// view.
		if (currentState == chatsState) {
			roomsView.sortByLastMessage();
		}
		// Handles the result of a child activity once. For chats the state is queried again. For
		// the map, the map view is put back as the first child of the content area, replacing
		// whatever is at index 0.
		if ( onActivityResultData!=null) 
			{
			  if (   onActivityResultData .hasExtra(BACK_FROM_OTHER_ACTIVITY))
			  {
				  if (currentState == chatsState) {
					  currentState.query(SettingsAdapter.ReadLocation(context));
				  } else if (currentState == mapState) {
					  try {
						  llActiveZone.removeViewAt(0);
					  } catch (Exception ex) {
					  }
					  llActiveZone.addView(mapView, 0);
				  }
			  
			   // Acts on the name of the returning activity. After a push-launched chat or
			   // profile, coming back to the main screen reloads it through homeClick and clears
			   // enterFromPush, so this happens only once.
			   switch (  onActivityResultData .getStringExtra(BACK_FROM_OTHER_ACTIVITY)) {
				case "MapActivity":
					if (currentState == placesState) {
						bottomMenu.placesClick();
						}
					break;
				case "ChatActivity":
					if (currentState == mainScreenState&& enterFromPush) {
					 bottomMenu.homeClick(); 	enterFromPush = false;
					}
					break;
				case "TUTOR_ACTIVITY":
					 
					break;
				case "FriendProfileActivity":
					 if (currentState == chatsState) {
							bottomMenu.chatsClick();
						}
					 if (currentState == mainScreenState&& enterFromPush) {
					 bottomMenu.homeClick(); 	enterFromPush = false;
					 }
				 if (currentState == friendsState) {
					 allFriends.getAdapterCurrent().notifyDataSetChanged(); 
					}
					break;
				case "PlaceProfileActivity":
					if (currentState == placesState) {
					 bottomMenu.placesClick();
					}
					 if (currentState == chatsState) {
				   bottomMenu.chatsClick();
				   }
				 if (currentState == mapState) {
					 onActivityResultData .hasExtra(REFRESH_RATING);
					 }
					 if (currentState == mainScreenState&& enterFromPush) {
					 bottomMenu.homeClick(); 	enterFromPush = false;
					 }
					break;
				default:
					break;
				}
			  }
			 onActivityResultData = null;
		 
}
	}

	/**
	 * Refreshes the friend and message counters in the side menu and reloads its background
	 * picture.
	 */
	private void notifySideMenu() {
		if (sideMenuAdapter != null) {
			sideMenuAdapter.notifyFriendAndMessages();
		}
		setBlurBackground();
	}

	/**
	 * Draws the user's avatar behind the side menu. The width is the screen width minus the menu's
	 * behind-offset plus the shadow width: for example 1080 - 200 + 10 = 890 pixels. Any failure
	 * is only logged.
	 */
	private void setBlurBackground() {
		try {
			Display display = getWindowManager().getDefaultDisplay();
			int height = display.getHeight(); // deprecated
			int width = display.getWidth()
					- (int) getResources().getDimension(R.dimen.menu_dimen)
					+ (int) getResources().getDimension(R.dimen.shadow_width);

			ImageView menuBack = (ImageView) this
					.findViewById(R.id.sideMenuBackPhoto);

			String backUrl = Utils.getImageUrlResized(this,
					SettingsAdapter.ReadAvatar(context), MainScreen.iconSize,
					50);
			imageLoader.DisplayImage(backUrl, menuBack, false, width, height,
					-1, null);

		} catch (Exception e) {
			System.out.println("SET_BLUR_BACKRGOUND : " + e);
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {

		if (tbarMain != null) {
			tbarMain.onPause();
		}
		System.out.println("MAIN ACTIVITY ONPAUSE");
		AppEventsLogger.deactivateApp(this);
		super.onPause();
	}

	/**
	 * detachChildrenFromMainLaoyut runs before removeAllViews so that the main screen frees its
	 * resources first. The stickers receiver is unregistered at most once and then set to null.
	 */
	@Override
	protected void onDestroy() {
		detachChildrenFromMainLaoyut();
		roomsView = null;
		allFriends = null;
		geoChats = null;
		mapView = null;
		llActiveZone.removeAllViews();
		waitView.dismiss();
		if (mDownloadStateReceiver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
					mDownloadStateReceiver);
			mDownloadStateReceiver = null;
		}
		super.onDestroy();
	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The VK SDK sees every result first. The wait view is dismissed for any returning
		// activity.
		VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
		waitView.dismiss();
		if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE) {
			// Only the data is stored here; onResume handles it, after the activity is visible
			// again.
			onActivityResultData = data;
		}
		
		// Request code 5 with a "vk_friends" list of VK user ids: the invite text is posted to
		// each friend's wall through the VK API. Each request shows its own success or failure
		// toast. An empty list does nothing.
		if (requestCode == 5)
			if (resultCode == RESULT_OK)
				if (data != null)
					if (data.hasExtra("vk_friends")) {
						// Из выбранных друзей получаем список их ID.
						ArrayList<String> vkInRequest = (ArrayList<String>) data
								.getExtras().get("vk_friends");
						if (vkInRequest.isEmpty()) {
							return;
						}

						for (String id : vkInRequest) {
							VKRequest request = VKApi.wall().post(
									VKParameters.from(
											VKApiConst.OWNER_ID,
											id,
											VKApiConst.MESSAGE,
											getResources().getString(
													R.string.invite_msg),
											VKApiConst.ATTACHMENTS,
											"http://chat-app.example/?utm_medium=vk_post"));
							request.secure = false;
							request.useSystemLanguage = false;
							request.executeWithListener(new VKRequest.VKRequestListener() {
								@Override
								public void onComplete(VKResponse response) {
									Toast.makeText(getApplicationContext(),
											"Request was sent",
											Toast.LENGTH_SHORT).show();

								}

								@Override
								public void onError(VKError error) {
									Toast.makeText(getApplicationContext(),
											"Request wasn't sent",
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}

	}

	private void notifyNewMess() {

	}

	/**
	 * Returns true only while the stored FIRST_LOAD flag is still 0. In that case it resets the
	 * tab counters to 0 and writes 1, so every later call returns false.
	 */
	private boolean CheckFirstStartApplication() {
		boolean is_first_start = false;
		if (SettingsAdapter.ReadInt(getApplicationContext(), FIRST_LOAD) == FIRST) {
			Log.d("Massacre", "CheckFirstStartApplication");
			SettingsAdapter.WriteInt(getApplicationContext(), "TAB_PLACES", 0);
			SettingsAdapter.WriteInt(getApplicationContext(), "TAB_FRIENDS", 0);
			SettingsAdapter.WriteInt(getApplicationContext(), "TAB_CHATS", 0);
			SettingsAdapter.WriteInt(getApplicationContext(), "TAB_CHATS", 0);
			
			SettingsAdapter.WriteInt(getApplicationContext(), FIRST_LOAD,
					SECOND);
			is_first_start = true;
		} 
		return is_first_start;
	}

	/**
	 * Switches the content area to a tab. Indices: 0 home, 1 places, 2 friends, 3 rooms, 4 map, 5
	 * add friends. When the service reports it is not authorized, the disconnect handling runs
	 * first but the switch still goes ahead. The old view is detached at once; the new one is
	 * attached in a Runnable posted to the content area, and changeSubTab runs in it before
	 * currentState changes, because it reads the old state's tag.
	 */
	public void LoadFromBottomMenu(final int newActive) {

		try {  
			if (getOnlineServiceManager().getAuthorize() == false) {
				Bundle extra = new Bundle();
				extra.putString("user_panics", "!!!");
				NotificationUtils.getInstance(getApplicationContext())
						.reactOnServerDisconnect(this,
								extra);
			}
			tbarMain.LoadActive(newActive);
			detachChildrenFromMainLaoyut();
			// The side-menu rows checked below (2 places, 3 friends, 4 rooms, 5 map) are offset
			// from the tab indices used here.
			switch (newActive) {
			case 0: {
				// "Main" analytics is sent only when the user is not already on tab 0.
				if (previousActive != newActive)
					AnalyticsUtils.SendScreen(MainActivity.this, "Main");
				if (mapView != null)
					menu.removeIgnoredView(mapView);
				llActiveZone.post(new Runnable() {
					@Override
					public void run() {
						changeSubTab(newActive);
						GoToMainScreen();
					}
				});
				break;
			}
			// Add-friends only switches the sub-tab and the state; this method attaches no view
			// and sends no query for it.
			case 5: {
				llActiveZone.post(new Runnable() {
					@Override
					public void run() {
						changeSubTab(newActive);
						currentState = addFriendsState;
					}
				});
				break;
			}
			// On the map, the map view joins the menu's ignored views and touch mode is set to
			// none, so drags move the map instead of opening the menu. The other tabs undo both.
			case 4: {
				subTabMap.sendAnalytics();
				llActiveZone.post(new Runnable() {
					@Override
					public void run() {
						changeSubTab(newActive);
						currentState = mapState;
						if (mapView != null)
							menu.addIgnoredView(mapView);
						menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
						try {
							llActiveZone.removeViewAt(0);
						} catch (Exception ex) {
						}
						llActiveZone.addView(mapView, 0);
						waitView.show();
						currentState.query(SettingsAdapter
								.ReadLocation(getApplicationContext()));
						listOfMenuItems.setItemChecked(5, true);

					}
				});

				break;
			}
			case 1: {
				if (geoChats.state == 1)
					AnalyticsUtils.SendScreen(MainActivity.this,
							"Places_Popular");
				else
					AnalyticsUtils
							.SendScreen(MainActivity.this, "Places_Near");

				llActiveZone.post(new Runnable() {
					@Override
					public void run() {
						changeSubTab(newActive);
						currentState = placesState;
						if (mapView != null)
							menu.removeIgnoredView(mapView);
						menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
						try {
							llActiveZone.removeViewAt(0);
						} catch (Exception ex) {
						}
						llActiveZone.addView(geoChats, 0);
						waitView.show();
						currentState.query(SettingsAdapter
								.ReadLocation(getApplicationContext()));
						listOfMenuItems.setItemChecked(2, true);
					}
				});
				break;
			}
			case 2: {
				AnalyticsUtils.SendScreen(MainActivity.this, allFriends.state);
				llActiveZone.post(new Runnable() {
					@Override
					public void run() {
						changeSubTab(newActive);
						currentState = friendsState;
						if (mapView != null)
							menu.removeIgnoredView(mapView);
						menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
						try {
							llActiveZone.removeViewAt(0);
						} catch (Exception ex) {
						}
						llActiveZone.addView(allFriends, 0);
						waitView.show();
						currentState.query(SettingsAdapter
								.ReadLocation(getApplicationContext()));
						listOfMenuItems.setItemChecked(3, true);

					}
				});

				break;
			}
			case 3: {
				roomsView.sendAnalytics();
				llActiveZone.post(new Runnable() {
					@Override
					public void run() {
						changeSubTab(newActive);
						currentState = chatsState;
						if (mapView != null)
							menu.removeIgnoredView(mapView);
						menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
						try {
							llActiveZone.removeViewAt(0);
						} catch (Exception ex) {
						}
						llActiveZone.addView(roomsView, 0);
						waitView.show();
						currentState.query(SettingsAdapter
								.ReadLocation(getApplicationContext()));
						listOfMenuItems.setItemChecked(4, true);
					}
				});
				break;
			}
			}
			
		} catch (Exception ex) {
			
			
		}
		previousActive = newActive;
	}

	/**
	 * Stops any running sub-tab animation before a new transition starts, so no earlier animation
	 * is still running when the next one begins.
	 */
	private void clearSubTabAnimations() {
		if (subTabMap != null)
			subTabMap.cancelAllAnimations();
		if (subTabPeople != null)
			subTabPeople.cancelAllAnimations();
		if (subTabPlaces != null)
			subTabPlaces.cancelAllAnimations();
		if (subTabRooms != null)
			subTabRooms.cancelAllAnimations();
	}

	/**
	 * Chooses the sub-tab transition from the target tab and the tag of the state being left.
	 * Going home hides the visible sub-tab with an animation, or removes it at once if it is
	 * already hidden. Going to add friends fades out the header buttons with ExitDropUp set. Going
	 * to tabs 1-4 swaps the sub-tab views in the bar.
	 */
	private void changeSubTab(int newActive) {
		clearSubTabAnimations();
		switch (newActive) {
		case 0: {
			switch (currentState.getTag()) {
			case "map_state":
				subTabMap.startHide();
				break;
			case "places":
				if (!subTabPlaces.tabHided) {
					subTabPlaces.startHide();
				} else {
					removeSubView(1);
				}
				break;
			case "friends_state":
				if (!subTabPeople.tabHided) {
					subTabPeople.startHide();
				} else {
					removeSubView(2);
				}
				break;
			case "chat_list":
				if (!subTabRooms.tabHided) {
					subTabRooms.startHide();
				} else {
					removeSubView(3);
				}
				break;
			}
			break;
		}
		case 5: {
			switch (currentState.getTag()) {
			case "map_state": {
				subTabMap.ExitDropUp = true;
				subTabMap.headerButtons
						.startAnimation(subTabMap.filterTabAnimationFadeOut);
				break;
			}
			case "places": {
				if (!subTabPlaces.tabHided) {
					subTabPlaces.ExitDropUp = true;
					subTabPlaces.headerButtons
							.startAnimation(subTabPlaces.filterTabAnimationFadeOut);
				} else {
					removeSubView(1);
				}

				break;
			}
			case "friends_state": {
				if (!subTabPeople.tabHided) {
					subTabPeople.ExitDropUp = true;
					subTabPeople.headerButtons
							.startAnimation(subTabPeople.filterTabAnimationFadeOut);
				} else {
					removeSubView(2);
				}
				break;
			}
			case "chat_list": {
				if (!subTabRooms.tabHided) {
					subTabRooms.ExitDropUp = true;
					subTabRooms.headerButtons
							.startAnimation(subTabRooms.filterTabAnimationFadeOut);
				} else {
					removeSubView(3);
				}
				break;
			}
			}
			break;
		}
		case 4: {
			switch (currentState.getTag()) {
			// Each target sub-tab is removed before it is added because Android's addView throws
			// if the view already has a parent. StartDropDownOn copies the tabHided flag of the
			// sub-tab being left, and coming from home or add friends it is always true.
			case "main_screen": {
				subTabMap.StartDropDownOn = true;
				try {
					llTbarSub.removeView(subTabMap);
				} catch (Exception ex) {
				}
				llTbarSub.addView(subTabMap);
				break;
			}
			case "places": {
				// Example: leaving places while the places sub-tab is hidden gives tabHided true,
				// so the map sub-tab drops down as it appears.
				subTabMap.StartDropDownOn = subTabPlaces.tabHided;
				try {
					llTbarSub.removeView(subTabMap);
				} catch (Exception ex) {
				}
				llTbarSub.removeView(subTabPlaces);
				llTbarSub.addView(subTabMap);
				break;
			}
			case "friends_state": {
				subTabMap.StartDropDownOn = subTabPeople.tabHided;
				try {
					llTbarSub.removeView(subTabMap);
				} catch (Exception ex) {
				}
				llTbarSub.removeView(subTabPeople);
				llTbarSub.addView(subTabMap);
				break;
			}
			case "chat_list": {
				subTabMap.StartDropDownOn = subTabRooms.tabHided;
				try {
					llTbarSub.removeView(subTabMap);
				} catch (Exception ex) {
				}
				llTbarSub.removeView(subTabRooms);
				llTbarSub.addView(subTabMap);
				break;
			}
			case "addFriends_state": {
				try {
					llTbarSub.removeView(subTabMap);
				} catch (Exception ex) {
				}
				subTabMap.StartDropDownOn = true;
				llTbarSub.addView(subTabMap);
				break;
			}
			}
			break;
		}
		case 1: {
			switch (currentState.getTag()) {
			case "main_screen":
				subTabPlaces.StartDropDownOn = true;
				try {
					llTbarSub.removeView(subTabPlaces);
				} catch (Exception ex) {
				}
				llTbarSub.addView(subTabPlaces);
				break;
			case "map_state":
				subTabPlaces.StartDropDownOn = false;
				try {
					llTbarSub.removeView(subTabPlaces);
				} catch (Exception ex) {
				}
				llTbarSub.removeView(subTabMap);
				llTbarSub.addView(subTabPlaces);
				break;
			case "friends_state":
				subTabPlaces.StartDropDownOn = subTabPeople.tabHided;
				try {
					llTbarSub.removeView(subTabPlaces);
				} catch (Exception ex) {
				}
				llTbarSub.removeView(subTabPeople);
				llTbarSub.addView(subTabPlaces);
				break;
			case "chat_list":
				subTabPlaces.StartDropDownOn = subTabRooms.tabHided;
				try {
					llTbarSub.removeView(subTabPlaces);
				} catch (Exception ex) {
				}
				llTbarSub.removeView(subTabRooms);
				llTbarSub.addView(subTabPlaces);
				break;
			case "addFriends_state":
				subTabPlaces.StartDropDownOn = true;
				try {
					llTbarSub.removeView(subTabPlaces);
				} catch (Exception ex) {
				}
				llTbarSub.addView(subTabPlaces);
				break;
			}
			break;
		}
		case 2: {
			switch (currentState.getTag()) {
			case "main_screen":
				subTabPeople.StartDropDownOn = true;
				try {
					llTbarSub.removeView(subTabPeople);
				} catch (Exception ex) {
				}
				llTbarSub.addView(subTabPeople);
				break;
			case "map_state":
				subTabPeople.StartDropDownOn = false;
				try {
					llTbarSub.removeView(subTabPeople);
				} catch (Exception ex) {
				}
				llTbarSub.removeView(subTabMap);
				llTbarSub.addView(subTabPeople);
				break;
			case "places":
				subTabPeople.StartDropDownOn = subTabPlaces.tabHided;
				try {
					llTbarSub.removeView(subTabPeople);
				} catch (Exception ex) {
				}
				llTbarSub.removeView(subTabPlaces);
				llTbarSub.addView(subTabPeople);
				break;
			case "chat_list":
				subTabPeople.StartDropDownOn = subTabRooms.tabHided;
				try {
					llTbarSub.removeView(subTabPeople);
				} catch (Exception ex) {
				}
				llTbarSub.removeView(subTabRooms);
				llTbarSub.addView(subTabPeople);
				break;
			case "addFriends_state": {
				try {
					llTbarSub.removeView(subTabPeople);
				} catch (Exception ex) {
				}
				subTabPeople.StartDropDownOn = true;
				llTbarSub.addView(subTabPeople);
				break;
			}
			}
			break;
		}
		case 3: {
			switch (currentState.getTag()) {
			case "main_screen":
				subTabRooms.StartDropDownOn = true;
				try {
					llTbarSub.removeView(subTabRooms);
				} catch (Exception ex) {
				}
				llTbarSub.addView(subTabRooms);
				break;
			case "map_state":
				subTabRooms.StartDropDownOn = false;
				try {
					llTbarSub.removeView(subTabRooms);
				} catch (Exception ex) {
				}
				llTbarSub.removeView(subTabMap);
				llTbarSub.addView(subTabRooms);
				break;
			case "friends_state":
				subTabRooms.StartDropDownOn = subTabPeople.tabHided;
				try {
					llTbarSub.removeView(subTabRooms);
				} catch (Exception ex) {
				}
				llTbarSub.removeView(subTabPeople);
				llTbarSub.addView(subTabRooms);
				break;
			case "places":
				subTabRooms.StartDropDownOn = subTabPlaces.tabHided;
				try {
					llTbarSub.removeView(subTabRooms);
				} catch (Exception ex) {
				}
				llTbarSub.removeView(subTabPlaces);
				llTbarSub.addView(subTabRooms);
				break;
			case "addFriends_state":
				try {
					llTbarSub.removeView(subTabRooms);
				} catch (Exception ex) {
				}
				subTabRooms.StartDropDownOn = true;
				llTbarSub.addView(subTabRooms);
				break;

			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Removes one sub-tab from the bar: 1 places, 2 people, 3 rooms, 4 map, the same numbering as
	 * the tabs. Any other value does nothing.
	 */
	public void removeSubView(int view) {
		switch (view) {
		case 1:
			llTbarSub.removeView(subTabPlaces);
			break;
		case 2:
			llTbarSub.removeView(subTabPeople);
			break;
		case 3:
			llTbarSub.removeView(subTabRooms);
			break;
		case 4:
			llTbarSub.removeView(subTabMap);
			break;
		}
	}

	/**
	 * Rebuilds the home screen. The main screen view is reused through init when it exists, and
	 * its paging skip is reset to 0 before the geo chats for the stored location are requested.
	 */
	void GoToMainScreen() {
		waitView.show(); 
		detachChildrenFromMainLaoyut();
		currentState = mainScreenState;
		if (tbarMain != null) {
			listOfMenuItems.setItemChecked(-1, true);
			tbarMain.title.setText("PlaceChat");
		}
		ModelLocation location=SettingsAdapter.ReadLocation(getApplicationContext());
		if (mainScreen == null) {
			mainScreen = new MainScreen(this, llActiveZone);
		} else {
			mainScreen.init(this, llActiveZone);
		}
		mainScreen.setSkip(0);
		if (getOnlineServiceManager() != null) {
			getOnlineServiceManager().geoChats(
					location.Latitude,location.Longitude, 0, false, 0);
		} 
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mainScreen.notifyNewMessage("");
	}

	/**
	 * Only the first child of the content area is removed, and the main screen frees its resources
	 * first whenever the area is not empty.
	 */
	void detachChildrenFromMainLaoyut() {
		if (llActiveZone.getChildCount() != 0) {
			if (mainScreen != null) {
				mainScreen.getImageLoader();
				mainScreen.getViewFlipper();
				mainScreen.freeResources();
			}
			try {
				llActiveZone.removeViewAt(0);

			} catch (Exception ex) {
			}
		}
	}

	/**
	 * BACK closes an open side menu first. On the home state it finishes the activity with result
	 * 1231; on any other state it returns home.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (getSideMenu().isMenuShowing())
				menu.showContent();
			else {
				if (currentState == mainScreenState) {
					if (mapView != null&&menu!=null)
						menu.removeIgnoredView(mapView);
					setResult(1231);
					finish();
					super.finish();
					
				} else
					bottomMenu.homeClick();
			}
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			menuToggle();
		}
		return false;
	}

	/**
	 * Opens a place profile marked as coming from a push; its result returns through
	 * onActivityResult with REQUEST_CODE.
	 */
	void GetPlaceProfile(String PlaceID) {
		startActivityForResult(new Intent(MainActivity.this,
				PlaceProfileActivity.class).putExtra("place_id", PlaceID).putExtra("push",true), REQUEST_CODE);
	 
	}

	/**
	 * Requests a place by id. The "RoomProfile" handler then decides, using
	 * placeProfileJumpToChat, whether to open the chat or the profile.
	 */
	void GetPlaceProfileData(String PlaceID) {
		try {
			getOnlineServiceManager().getPlaceProfile(
					new JSONObject().put("_id", PlaceID));
		} catch (JSONException e) {
		}
	}

	/**
	 * Requests a user's profile by id. The "FriendProfile" handler uses receivedOffer to choose
	 * between the profile screen and a one-to-one chat.
	 */
	void GetFriendProfileData(String userId) {
		try {
			getOnlineServiceManager().getFriendProfileData(
					new JSONObject().put("_id", userId));
		} catch (JSONException e) {
		}
	}

	/**
	 * Runs only while the UpdateReminder map flag is set. The non-additional place and user
	 * replies clear it in map state, so the same markers are not loaded again. For each selected
	 * filter button, the markers are cleared, the user's own marker is placed, and places, friends
	 * only or non-friends are requested. With the flag unset, the wait view is just dismissed.
	 */
	private void queriesForMap(Context context, ModelLocation l) {
		if (UpdateReminder.getInstance().isMap()) {
			if (subTabMap.buttonPlaces.isSelected()) {
				mapView.fragment_byID.removeMainMarkers();
				mapView.fragment_byID.removeMyMarker();
				mapView.fragment_byID.placeMyMarker(l);
				getOnlineServiceManager().geoChats(l.Latitude, l.Longitude,
						500, false, 0);
			}
			if (subTabMap.buttonFriends.isSelected()) {
				mapView.fragment_byID.removeMainMarkers();
				mapView.fragment_byID.removeMyMarker();
				mapView.fragment_byID.placeMyMarker(l);
				getOnlineServiceManager().getUsers(l.Latitude, l.Longitude,500,false,-1, -1,
				  Constants.NORMAL_FRIENDS_ONLY, "", 0);
			}
			if (subTabMap.buttonPeople.isSelected()) {
				mapView.fragment_byID.removeMainMarkers();
				mapView.fragment_byID.removeMyMarker();
				mapView.fragment_byID.placeMyMarker(l);
				getOnlineServiceManager().getUsers(l.Latitude, l.Longitude,
						500, false, -1, -1,
						Constants.NOT_FRIENDS_ONLY, "", 0);
			}
		}else{
			waitView.dismiss();
		}

	}
	@Override
	protected int getPopupPadding() {
		return  (int)getResources().getDimension(R.dimen.bottom_menu_height);
	}
	/**
	 * Turns off search mode in the list that is visible; only the friends and places states have a
	 * search.
	 */
	public void setSearchOff(){
		if(currentState==friendsState){
			allFriends.getAdapterCurrent().restoreNormalView();			 
		}else if(currentState==placesState){
			geoChats.getAdapterCurrent().restoreNormalView();
		}
	}
	/**
	 * The first GPS change after a service-connected query is skipped, because that query just
	 * used the stored location; it only turns loading back on. Later changes query the current
	 * state again, and the main screen starts again from page 0.
	 */
	@Override
	protected	void onGPSChanged(){
		if(isNeedToLoadFromGPS){ 
		
			if(currentState==mainScreenState&&mainScreen!=null)
			{
				mainScreen.setSkip(0);
			}
			currentState.query(SettingsAdapter.ReadLocation(getApplicationContext()));
			}else{
				isNeedToLoadFromGPS = true;
			}
	}
	/**
	 * Builds the name once per instance from a random float, for example "M_A0.4271", so two
	 * instances get different names.
	 */
	@Override
	protected String getActName() {
		if(this.seed.contentEquals("")){
			Random rand = new Random();
			float randomNum = rand.nextFloat();
			this.seed = String.valueOf(randomNum);
		}
		return "M_A"+this.seed;
	}
	@Override
	protected boolean isLauncherActivity() {
		return true;
	}
	@Override
	protected BroadcastReceiver getOnlineServiceReciever() {
		return eventReceiver;
	}
	/**
	 * After the server connects, the current state is queried with the stored location on every
	 * path. On the first start the home state is used if none is set. isNeedToLoadFromGPS is set
	 * to false so the next GPS change does not repeat this query.
	 */
	@Override
	protected void onServiceConnectedLogicConnectedServer() {
		
		SessionData.getInstance().initFirstRequest();
		boolean firstStart = CheckFirstStartApplication();
		if (!firstStart && currentState != null) {
			isNeedToLoadFromGPS = false;
			currentState.query(SettingsAdapter.ReadLocation(getApplicationContext()));
		} else if (firstStart) {
			if (currentState == null) {
				currentState = mainScreenState;
			}
			isNeedToLoadFromGPS = false;
			currentState.query(SettingsAdapter.ReadLocation(getApplicationContext()));
		}
	}
	/**
	 * Without a server connection, the first-load flag is still marked as done. The current state
	 * is queried only when CheckNetworkState returns false.
	 */
	@Override
		protected void onServiceConnectedLogicNotConnectedServer() {
			SettingsAdapter.WriteInt(getApplicationContext(), FIRST_LOAD,
					SECOND);
			if(currentState!=null&&!NetworkAdapter.CheckNetworkState(this))
			currentState.query(SettingsAdapter.ReadLocation(getApplicationContext()));
		}
	@Override
	protected void onServiceConnectedLogicBeforeConnectedToServer() {
		// Links the session singleton to the service manager and this activity. When
		// CheckNetworkState returns false, the session's lists are filled from the local database.
		SessionData.getInstance().initServiceAndMainActivity(getOnlineServiceManager(), this);
		
		if (!NetworkAdapter.CheckNetworkState(this)) {
			SessionData.getInstance().fillArraysFromDb();
		}
	}
	/**
	 * Set by a "friend" push; it makes the next "FriendProfile" event open the profile screen
	 * instead of a chat.
	 */
	private boolean receivedOffer;
	
	/**
	 * Shows the result of the stickers download: a positive toast with 2000 when "alright" is
	 * true, otherwise a negative toast with 5000.
	 */
	private class DownloadStickersServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String toastMessage;
			if (intent.getBooleanExtra("alright", false)) {
				toastMessage = getResources().getString(
						R.string.stickers_toast_message_positive);
				showToast(toastMessage, 2000);
			} else {
				toastMessage = getResources().getString(
						R.string.stickers_toast_message_negative);
				showToast(toastMessage, 5000);
			}
		}
	}
	
	/**
	 * Returns this activity itself; onDestroy uses it to reach the LocalBroadcastManager.
	 */
	public final MainActivity getContext() {
		return this;
	}
	/**
	 * Set to false by each service-connected query and back to true by the next GPS change.
	 */
	private boolean isNeedToLoadFromGPS = true;
	 
	/**
	 * Dispatches server events on the "event" string extra; a missing event is ignored. Most
	 * handlers dismiss the wait view and then update only the view that belongs to the current
	 * state.
	 */
	public class EventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent queryIntent) {
				// get extras from queryIntent
				Bundle extras = queryIntent.getExtras();
				String event = extras.getString("event");
				extras.getString("EMIT_ID");
				// If there is no event...
				if (event == null) {
					return;
				} 
				else if (event.equals("auth")) {
					 // The wait view is dismissed on success and on failure alike. After a
					 // successful login the badges and menu are refreshed, the connected-server
					 // logic runs, and then the like balance and any push target are handled.
					 waitView.dismiss();
					boolean isAuthSucceed = extras.getBoolean("object", false);
					if (isAuthSucceed) {
						if (bottomMenu != null) {
							bottomMenu.notifyNewMess();
							bottomMenu.notifyNewFriend();
						}
						setAdapterToMenu();
						if (sideMenuAdapter != null) {
							sideMenuAdapter.notifyFriendAndMessages();
						}
						onServiceConnectedLogicConnectedServer();
						if (currentState != null) {
								// The optional "like" extra is a JSON object whose likeBalance and
								// like values update the session and the side menu. A parse
								// failure is only printed.
								if (extras.containsKey("like")) {
									try {
									JSONObject jLike = new JSONObject(extras.getString("like"));
									SessionData.getInstance().setCreditBalance(jLike.getInt("likeBalance"));
									SessionData.getInstance().setHeartsIncome(jLike.getInt("like"));
									sideMenuAdapter.notifyDataSetChanged();
									
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							  // All notifications are cleared and this push's id is stored as
							  // last_push_id. A later intent with the same "set" value is then
							  // ignored in onCreate and onNewIntent.
							  if (enterFromPush) {
								  ((NotificationManager)MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); //clear notifications ribbon
								  SettingsAdapter.WriteString(context, "last_push_id", uniquePushId);
								  if (key != null && id != null && uniquePushId != null) {
								switch (key) {

									// Chat push. A room missing from the database gets a
									// placeholder row; a known room with an empty name is handled
									// the same way. Geo rooms fetch the place profile and then
									// jump to the chat. One-to-one rooms open the chat at once
									// when the user is stored locally, and otherwise fetch the
									// friend profile first. A named room opens its chat directly.
									// An empty typeRoom only closes the database.
									case "chat":
										DBAdapter dba = new DBAdapter(getApplicationContext());
										if (!typeRoom.equals("")) {
											ModRoom room = dba.GetRoomBySID(id);
											if (room == null) {
												dba.insertFakeRoom(id, typeRoom);
												if (typeRoom.equals("geo")) {
													MainActivity.this.placeProfileJumpToChat = true;
													GetPlaceProfileData(id);
												}
												if (typeRoom.equals("tetatet")) {
													ModUser user = dba.GetUserBySID(id);
													if (user == null) {
														GetFriendProfileData(id);
													} else {
														room = user.ConvertToTetatetRoom(getContext());
														dba.AddNewRoom(room);
														Intent toChat = new Intent(MainActivity.this, ChatActivity.class).putExtra("ModRoom", ModRoom.modRoomToStringArr(room));
														startActivityForResult(toChat, REQUEST_CODE);
													}
												}
											} else {
												if (room.name.equals("")) {
													if (typeRoom.equals("geo")) {
														MainActivity.this.placeProfileJumpToChat = true;
														GetPlaceProfileData(id);
													}
													if (typeRoom.equals("tetatet")) {
														ModUser user = dba.GetUserBySID(id);
														if (user == null) {
															GetFriendProfileData(id);
														} else {
															room = user.ConvertToTetatetRoom(getContext());
															dba.AddNewRoom(room);
															Intent toChat = new Intent(MainActivity.this, ChatActivity.class).putExtra("ModRoom", ModRoom.modRoomToStringArr(room));
															startActivityForResult(toChat, REQUEST_CODE);
														}
													}
												} else {
													Intent toChat = new Intent(MainActivity.this, ChatActivity.class).putExtra("ModRoom", ModRoom.modRoomToStringArr(room));
													startActivityForResult(toChat, REQUEST_CODE);
												}
											}
										}
										dba.Close();

										break;

									case "place":
										AnalyticsUtils.SendEnterFromPush(MainActivity.this, "Profile_Place");
										GetPlaceProfile(id);

										break;

									// receivedOffer is set before the request, so the reply opens
									// the friend's profile rather than a chat.
									case "friend":
										AnalyticsUtils.SendEnterFromPush(MainActivity.this, "Profile_People");
										receivedOffer = true;
										GetFriendProfileData(id);
										break;
								}
								  } else {
									  // When a push field is missing, the push is dropped and the
									  // normal query runs instead.
									  currentState.query(SettingsAdapter.ReadLocation(getApplicationContext()));
								  }
							} else {
								currentState.query(SettingsAdapter.ReadLocation(getApplicationContext()));
							}
						}
					}else{
						handleAuthError(extras);
					}
					
				} else if (event.equals("UpdateAvatar")) {
					System.out.println("MAIN_ACTIVITY REAVATAR reaction ");
					notifySideMenu();
				}else if (event.equals("RoomProfile")) {
					waitView.dismiss();
					// The flag is consumed here. The received place is written to the database
					// before its chat opens; without the flag, the place profile screen opens
					// instead.
					if(placeProfileJumpToChat){
						placeProfileJumpToChat=false;
						ModRoom room = (ModRoom) extras.getSerializable("object");
						DBAdapter dba = new DBAdapter(
								getApplicationContext());
						dba.UpdatePlace(room);
						dba.Close();
						Intent toChat = new Intent(MainActivity.this,
								ChatActivity.class)
						.putExtra(
								"ModRoom",
								ModRoom.modRoomToStringArr(room));
						startActivityForResult(toChat,
								REQUEST_CODE);
					}else{
						ModRoom room = (ModRoom) extras.getSerializable("object");
						startActivityForResult(new Intent(context,
								PlaceProfileActivity.class).putExtra("ModRoom",
								ModRoom.modRoomToStringArr(room)).putExtra("place_id", room.sId),
								REQUEST_CODE);
					}
				}else if (event.equals("FriendProfile")) {
					waitView.dismiss();
					// The reply is a JSON array checked by CheckUserDataProfileResponse; nothing
					// happens if that check fails. For an offer, the profile screen opens and the
					// flag is cleared. Otherwise a one-to-one room is built, stored and opened as
					// a chat.
					if(receivedOffer){
						try {
							JSONArray jsonObj = new JSONArray(extras.getString("object"));
							ModelUserProfile userData = new ModelUserProfile();
							boolean result = userData.CheckUserDataProfileResponse(
									jsonObj, getApplicationContext());
							if (result) {
								receivedOffer = false;
								Intent friendProfileIntent = FriendProfileActivity.getFriendProfileIntent(MainActivity.this, userData.sId, userData.name, userData.img, userData.distance,userData.UserSex,userData.friendStatus,userData.avaSize);
								startActivityForResult(friendProfileIntent.putExtra("Id", userData.sId), REQUEST_CODE);
								 
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						try {
							JSONArray jsonObj = new JSONArray(extras.getString("object"));
							ModelUserProfile userData = new ModelUserProfile();
							boolean result = userData.CheckUserDataProfileResponse(
									jsonObj, getApplicationContext());
							if (result) {
								ModRoom room = userData.ConvertToTetatetRoom(MainActivity.this);
										 
								DBAdapter dba = new DBAdapter(
										getApplicationContext());
								dba.AddNewRoom(room);
								dba.Close();

								Intent toChat = new Intent(MainActivity.this,
										ChatActivity.class)
								.putExtra(
										"ModRoom",
										ModRoom.modRoomToStringArr(room));
								startActivityForResult(toChat,
										REQUEST_CODE);
								 			
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if (event.equals("getActiveRooms")) {
					// On the home screen the wait view is left up here.
					if(currentState!=mainScreenState)
					waitView.dismiss();
					ArrayList<ModRoom> rooms = new ArrayList<ModRoom>();
					ArrayList<ModRoom> newres = (ArrayList<ModRoom>) extras
							.getSerializable("places_obj");
					geoChats.RefreshActiveRooms(newres);
					if (currentState == placesState) {
						geoChats.redraw(1);
					}
				} else if (event.equals("getPositionRoom")) {
					if(currentState!=mainScreenState)
					waitView.dismiss();
					ArrayList<ModRoom> newres = new ArrayList<ModRoom>();
					ArrayList<ModFeedback> newfeedback = new ArrayList<ModFeedback>();
					newres = (ArrayList<ModRoom>) extras
							.getSerializable("places_obj");
					newfeedback = (ArrayList<ModFeedback>) extras
							.getSerializable("places_feed_obj");

					// The places view always gets the list. On the home screen it is cut to
					// LIMIT_USERS first: 35 rooms keep indices 0-19. On the map, "additional"
					// appends places; otherwise the places are replaced and the map flag is
					// cleared.
					geoChats.RefreshChatList(newres);
					if (currentState == placesState) {
						geoChats.redraw(2);
					} else if (currentState == mainScreenState) {
					 
						if ((newres.size() > LIMIT_USERS)) {
							newres.subList(LIMIT_USERS, newres.size()).clear();
						}
						System.out.println("ON RECEIVE GEOROOMS");
						 
						mainScreen.RefreshPlacesList(newres, newfeedback, true);
					}
					if (currentState == mapState) {
						if (extras.getBoolean("additional")) {
							mapView.fragment_byID.RefreshAdditinalPlaces(newres);
						}
						else{
							UpdateReminder.getInstance().setMap(false);
							mapView.fragment_byID.RefreshPlaces(newres);
						}
					}

				} else if (event.equals("userStatusChanged")) {
					String sid = extras.getString("user_sid");
					// -1 stands for a missing status, so an update is applied only when both the
					// user id and the online value are present.
					int online = extras.getInt("user_online", -1);
					String lastVisit =extras.getString("user_last_visit");
					if (currentState == friendsState && allFriends != null&&allFriends.getAdapterCurrent() != null&&sid != null&& online != -1) {
							allFriends.getAdapterCurrent().changeOnlineStatusOfFriend(sid, online,lastVisit);
					}
					if (currentState == chatsState && roomsView != null&&roomsView.adapter != null&&sid != null&& online != -1) {
							roomsView.adapter.changeOnlineStatusOfFriend(sid, online);
					}

				} else if (event.equals("SearchUser")) {
					waitView.dismiss();
					ArrayList<ModUser> users = new ArrayList<ModUser>();
					users = (ArrayList<ModUser>) extras
							.getSerializable("object");
					if (currentState == friendsState) {
						// A page with fewer than 20 users means no more results, so the pull-up
						// for loading more is turned off.
						if(users.size() < 20 ){
							allFriends.getCurrentListView().setPullUpOff();
							
						}else{
							allFriends.getCurrentListView().setPullUpOn();
						}
						allFriends.getAdapterCurrent().setSearchResult(
								users);
					}
				} else if (event.equals("SearchRoom")) {
					waitView.dismiss();
					ArrayList<ModRoom> new_rooms = new ArrayList<ModRoom>();
					new_rooms = (ArrayList<ModRoom>) extras
							.getSerializable("object");
					if (currentState == placesState) {
						geoChats.getAdapterCurrent().setSearchResult(new_rooms);
					}
				} else if (event.equals("getUsers")) {
					waitView.dismiss();
					ArrayList<ModUser> users = new ArrayList<ModUser>();
					users = (ArrayList<ModUser>) extras
							.getSerializable("object");
					// The home screen pages users 20 at a time. A page shorter than 20 marks the
					// end of the data, and the skip always grows by 20 for the next request.
					if(currentState==mainScreenState){
						mainScreen.preventNotify = false;
						mainScreen.RefreshFriendsList(users);
						if(users.size() < 20){
							mainScreen.setNoData();
						}
						mainScreen.incrementSkip(20);
					} else if (currentState == mapState) {
						// On the map, "additional" adds users to the visible layer, people or
						// friends depending on the selected button; otherwise that layer is
						// replaced and the map flag is cleared.
						if (extras.getBoolean("additional")) {
							if (subTabMap.buttonPeople.isSelected()) {
								mapView.fragment_byID
										.RefreshAdditinalPeople(users);
							} else if (subTabMap.buttonFriends.isSelected()) {
								mapView.fragment_byID
										.RefreshAdditinalFriends(users);
							}
						} else {
							UpdateReminder.getInstance().setMap(false);
							if (subTabMap.buttonPeople.isSelected()) {
								mapView.fragment_byID.RefreshPeople(users);
							} else if (subTabMap.buttonFriends.isSelected()) {
								mapView.fragment_byID
										.RefreshFriends(users);
							}
						}

					}
				} else if (event.equals("getRooms")) {
 			 		waitView.dismiss();
 			 		// Rooms data is refreshed on every getRooms reply, but the list is redrawn
 			 		// only while the chats tab is visible.
 			 		roomsView.update();
					if (currentState == chatsState) {
						roomsView.redraw();
					} 
				} else if (event.equals("set_feedback")) {
					AnalyticsUtils.SendFeedback(MainActivity.this);
					String goodAnswer = getString(R.string.feedback_succesful_send);
								Toast.makeText(MainActivity.this, goodAnswer,
										Toast.LENGTH_LONG).show();
							// After feedback is sent, the home screen is queried again.
							if (currentState == MainActivity.this.mainScreenState)
								currentState.query(SettingsAdapter
										.ReadLocation(getApplicationContext()));
							

				} else if (event.equals("ServerError")) {
					handleServerError(extras);

				} else if (event.equals("version")) {
					// A version mismatch shows a dialog that cannot be cancelled. Its only button
					// opens the app link and finishes this activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					builder.setTitle(getString(R.string.version_mis_title))
							.setMessage(getString(R.string.version_mis_body))
							.setCancelable(false)
							.setNegativeButton(getString(R.string.BTN_OK),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											Intent intent = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(getString(R.string.app_link)));
											startActivity(intent);
											finish();

										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else if (event.equals("disconnect")) {
					// Each list that exists shows a no-connection marker; "reconnect" below
					// restores the normal look.
					NotificationUtils.getInstance(getApplicationContext())
							.reactOnServerDisconnect(MainActivity.this,
									extras);
					if (allFriends != null&&allFriends.getCurrentListView() != null)
						allFriends.getCurrentListView().notifyNoConnection();
					if (geoChats != null&&geoChats.lvChats!=null)
						geoChats.lvChats.notifyNoConnection();
					if (roomsView != null&&roomsView.lvRooms!=null)
						roomsView.lvRooms.notifyNoConnection();
				} else if (event.equals("reconnect")) {

					NotificationUtils.getInstance(getApplicationContext())
							.reactOnServerConnected(MainActivity.this);
					if (allFriends != null&&allFriends.getCurrentListView() != null)
						allFriends.getCurrentListView().notifyNormal();
					if (geoChats != null&&geoChats.lvChats!=null)
						geoChats.lvChats.notifyNormal();
					if (roomsView != null&&roomsView.lvRooms!=null)
						roomsView.lvRooms.notifyNormal();
				}else if (event.equals("ReFriend")) {
					waitView.dismiss();
					try {
						JSONArray jsonObj = new JSONArray(extras.getString("object"));
						if (sideMenuAdapter != null) {
							sideMenuAdapter.notifyFriendAndMessages();
						}
						// The friendship code is read from the first array element and stays -1 if
						// it is missing. On the home screen, users are requested again with the
						// current skip. Codes 3 and 4 also mark a new friend request there.
						int codeFriendShip = -1;
						try {
							codeFriendShip = jsonObj.getJSONObject(0).getInt("code");
							jsonObj.getJSONObject(0).getString("IdFriend");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						if (currentState != friendsState) {
							 if(currentState==mainScreenState){
									ModelLocation l = SettingsAdapter.ReadLocation(getApplicationContext());
									getOnlineServiceManager().getUsers(l.Latitude, l.Longitude,   0, false, mainScreen.getSkip(), 20, Constants.ALL_PEOPLE, "",0);
							 }
						}
						bottomMenu.notifyNewFriend();
						if(currentState == mainScreenState)
							if(codeFriendShip==3||codeFriendShip==4)
							   mainScreen.notifyNewFriendRequest(jsonObj.getJSONObject(0).getString("IdFriend"));
							
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (event.equals("mess")){
					 waitView.dismiss();
					  // A new message plays a sound and updates the badges. The home screen is
					  // notified only when the sender id equals the room id. In the chats tab, a
					  // known room is re-sorted and redrawn; otherwise the room list is queried
					  // again.
					  if (extras.containsKey("mess_id")) {
					 			ModMessageFull mess = (ModMessageFull)extras.getSerializable("mess_id");
					 			if(mess!=null){
					 			  NotificationUtils.getInstance(getApplicationContext()).playSound("inc_mess_out_chat");
				              String senderId= mess.user ;
				              if(senderId!=null){
				            	  if (currentState == mainScreenState&&mess.user.contentEquals(mess.room)) {
										  mainScreen.notifyNewMessage(senderId);
										 }
				            	  if (currentState == chatsState) {
		 
				  					if(roomsView.notifyNewMessage(mess.room,mess)){
				  						roomsView.sortByLastMessage();
				  						roomsView.redraw();
				  					}else{
				  						chatsState.query(SettingsAdapter
												.ReadLocation(getApplicationContext()));
				  					}
				  				}
								if (sideMenuAdapter != null) {
									sideMenuAdapter.notifyFriendAndMessages();
								}
								notifyNewMess();
								bottomMenu.notifyNewMess();
				              }
					 			
					 			}
					  	}
				}
			}
	 
		}
	
}
