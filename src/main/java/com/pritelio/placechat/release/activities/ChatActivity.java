/*
 * Runs one chat room screen: it loads the room from the database or from a string-array extra,
 * shows its history in a pull-to-refresh list, and sends text, sticker and image messages through
 * the online service manager after storing each outgoing message locally. History comes in pages
 * of LIMIT rows, and a getChatHistory call that returns false makes the activity read that page
 * straight from the database in geoChatHistoryCallback, as a "chat" broadcast also does. The
 * nested MessageReceiver merges server echoes and incoming messages into arrayMessages through two
 * maps keyed by local and server ids. Emoticon and attach popups sit over a spacer view whose
 * height follows the measured keyboard height, and the sliding side menus are built only after the
 * blurred background image has loaded.
 */
package com.pritelio.placechat.release.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.EmoticonHandler;
import com.pritelio.placechat.release.FileCache;
import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.SmilesLoader;
import com.pritelio.placechat.release.SmilesLoader.StickerModel;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.EmoticonsGridAdapter;
import com.pritelio.placechat.release.adapters.EmoticonsGridAdapter.KeyClickListener;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.ListAdapterMessages;
import com.pritelio.placechat.release.adapters.ListAdapterSideMenuLeft;
import com.pritelio.placechat.release.adapters.ListAdapterSideMenuRight;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.adapters.StickerAdapterAssets;
import com.pritelio.placechat.release.models.ModMessageFull;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.ModelNotificationMessage;
import com.pritelio.placechat.release.models.SessionDataRooms;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnClosedListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenListener;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garvonex.pulltorefreshlistview.widget.RefreshableListView.OnUpdateTask;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshLV;

/**
 * The base class supplies the online service manager, the guest dialog and the service-connection
 * hooks overridden near the end; implementing KeyClickListener routes emoticon grid taps to
 * keyClickedIndex.
 */
public class ChatActivity extends PlacechatActivity implements KeyClickListener{

	/** Logging tag */
	public static final String TAG = "ChatActivity";

	/**
	 * Screen names for AnalyticsUtils.SendScreen: onResume and fullRefresh send CHAT_PRIVATE for
	 * rooms of type "tetatet" and CHAT_GEO for every other type.
	 */
	public static final String CHAT_GEO = "Chat_Geo";
	public static final String CHAT_GEO_CHATS = "Chat_Geo_Chats";
	public static final String CHAT_GEO_PLACES = "Chat_Geo_Places";
	public static final String CHAT_PRIVATE = "Chat_Private";

	/**
	 * Activity result codes: the profile screens are started with request code NEW_ACTIVITY, and
	 * only a REFRESH result carrying a "ModRoom" extra makes onActivityResult call fullRefresh;
	 * any other result code, DONT_REFRESH included, leaves the chat as it is.
	 */
	public static final int DONT_REFRESH = 4444;
	public static final int REFRESH = 4445;
	public static final int NEW_ACTIVITY = 4443;

	/**
	 * Prefix and suffix handed to File.createTempFile, which appends the suffix as given, so the
	 * created name is the prefix, a random part, then "jpg"; StartCamera separately deletes a
	 * fixed "camera_tmp.jpg" in the same directory.
	 */
	private static final String CAMERA_FILE_NAME = "camera_tmp";
	private static final String CAMERA_FILE_EXT = "jpg";
	// Parameters

	/**
	 *  How many messages to pull from database at a time
	 */
	private static final int LIMIT = 30;

	// Views


	private View backSpace;
	/**
	 * Holds one inflated ImageButton per stored sticker set; enablePopUpView fills it.
	 */
	private RadioGroup radioGroup;
	/**
	 * Popup with the emoticon or sticker grid; shown at the bottom of parentLayout with the
	 * current keyboardHeight.
	 */
	private PopupWindow emoticonsWindow;

	private LinearLayout chatActivityMainLayout;
	private TextView chatName;
	private TextView chatCatName;
	private View onlineIndicator;
	private ImageView ivChatsIcon;
	private HorizontalScrollView horScroll;
	private RelativeLayout parentLayout;

	private ImageView ivChatBlurBack;
	RelativeLayout Avatar;
	private ProgressWheel pw;
	/**
	 * Size of the background view as measured in loadBackground; the decode size is scaled from
	 * these.
	 */
	private int width;
	private int height;


	private ImageLoader imageLoader;
	/**
	 * One of "mdpi", "hdpi", "xhdpi" or "xxhdpi", from getDensityCode.
	 */
	private String densityCode;

	/**
	 * Room currently shown; fullRefresh replaces it and every listener reads the field at click
	 * time, so they follow the new room.
	 */
	public ModRoom room;
	private EditText etUserMessage;
	private ImageButton btnSend;
	private PullToRefreshLV lvMessages;
	private ImageButton btnBack;
	
	private ImageButton btnSettings;
	
	/**
	 * Same buttons that were added to radioGroup; deselectOtherStickerButtons and
	 * checkStickerSetAvailable walk this list.
	 */
	private ArrayList<ImageButton> stickerSetsIcons;

	private ImageButton btnBuy;

	/**
	 * Set to this in onCreate; listeners use it for guest checks and for starting activities.
	 */
	private ChatActivity context;

	private ArrayList<ModUser> arrayUsers;

	/**
	 * Messages keyed by server id; geoChatHistoryCallback puts here history rows whose local id is
	 * empty, and MessageReceiver checks it to see whether an echoed message is already listed.
	 */
	private HashMap<String, ModMessageFull> mapMessagesBySId = new HashMap<String, ModMessageFull>();
	/**
	 * Messages keyed by the random local id given when sending, so the server echo carrying that
	 * id can update the local copy in place.
	 */
	private HashMap<String, ModMessageFull> mapMessagesByMId = new HashMap<String, ModMessageFull>();
	/**
	 * Backing list of ListAdapterMessages, oldest at the front: new and sent messages are
	 * appended, older history pages are pushed to the front.
	 */
	private LinkedList<ModMessageFull> arrayMessages = new LinkedList<ModMessageFull>();

	int lvPosition;

	private GridView grid;

	public RelativeLayout.LayoutParams  gridLP;

	private EmoticonHandler handler; 

	/**
	 * Starts at R.dimen.keyboard_height and is replaced by the measured height whenever the
	 * visible frame shrinks by more than 100 pixels; both popups and the spacer use it.
	 */
	private int keyboardHeight;

	private ListAdapterMessages adapter;
	private PopupWindow chatAddOptionsWindow;
	private RelativeLayout rl_chat_notif;
	public SlidingMenu menu = null;

	private ListAdapterSideMenuRight rightMenuAdapter;
	private ListAdapterSideMenuLeft menuAdapter;
	/**
	 * Offset of the next history page; fullRefresh and resetHistory set it to 0 and
	 * geoChatHistoryCallback adds LIMIT after each page, so pages start at 0, 30, 60 and so on.
	 */
	private int skip = 0;
	private View rightMenu_addParticipant;
	private TextView rightMenu_chatTitle;
	private TextView rightMenu_chatSubtitle;
	private TextView rightMenu_Subtitle;
	private CompoundButton rightMenu_notifOnOff;
	private Button rightMenu_leaveChat;
	private View sideMenuRightHeader;

	/**
	 * Kept current by the global layout listener in checkKeyboardHeight; the popup buttons read it
	 * to decide how tall the spacer must be.
	 */
	private boolean isKeyBoardVisible;
	private EmoticonsGridAdapter emoticonsAdapter;
	ImageButton btnDarkBlue;
	private ImageButton smilesToggle; 

	/**
	 * Returned from getOnlineServiceReciever so the base class can register it for service
	 * broadcasts.
	 */
	private MessageReceiver eventReceiver = new MessageReceiver();
	private String current_buy_tag = "";
	private int buy_set_image_current_index = 0;
	/**
	 * Filled from the first element of the "productList" broadcast payload.
	 */
	private JSONArray jProductsServer = new JSONArray();

	/**
	 * File names inside a sticker set directory that are icons or screens rather than stickers;
	 * the file filter drops them, and drops any name containing SHOP_BTN.
	 */
	private String 	STORE_ICON 					=  "prodicon.png";
	private String STORE_SAMPLE_SCREEN	 		= "prodscreen.png";
	private String CHAT_ICON_NOR 		 		= "icon_normal.png";
	private String CHAT_ICON_SEL 		 		= "icon_selected.png";
	private String SHOP_BTN 			 		= "shop_btn";

	/**
	 * Shared with stickerAdapterAssets, which shows these names; it is cleared and refilled each
	 * time an unlocked set button is tapped.
	 */
	private ArrayList<String> stickersNameArray = new ArrayList<String>();
	private ProgressBar progressBarStickerGrid;
	private StickerAdapterAssets stickerAdapterAssets;
	private boolean isPopupViewStickresOpen = true;
	private View popUpView;
	boolean isNeedPanelShow = false;
	/**
	 * Set as the result in onCreate, so the caller receives "back_from_chat" whenever this screen
	 * finishes.
	 */
	Intent resultIntent;
	/**
	 * Listener for sets whose name lacks "free"; checkStickerSetAvailable swaps in
	 * stickerListener_Buyed for sets the server reports as bought.
	 */
	View.OnClickListener stickerListener_Not_Buyed;
	View.OnClickListener stickerListener_Buyed;
	/**
	 * Two stacked images on the emoticon button that are cross-faded over 300 ms when the emoticon
	 * popup opens or closes.
	 */
	private View smilesPressed;
	private View smilesUnpressed;
	/**
	 * Spacer under the input row; setKeyboardHeight sizes it so the message list shrinks when a
	 * popup covers the bottom instead of the keyboard.
	 */
	private LinearLayout popupCover;
	boolean isKeyboardShown = false;
	private ImageButton btnAddImage;
	/**
	 * Guests get the guest dialog; others can open the attach panel only once the background has
	 * loaded. If the keyboard is up the spacer goes to 0, since the keyboard already holds that
	 * space, otherwise it takes keyboardHeight so the popup does not cover the input. Opening
	 * closes the emoticon popup; a second tap collapses the panel.
	 */
	private View.OnClickListener btnAddImageListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (SettingsAdapter.ReadGuest(context)){
				context.accGuestDialog.show();
			} else if (isBackGroundLoaded) {
				if (!chatAddOptionsWindow.isShowing()){
					changeKeyboardHeight(keyboardHeight);
					chatAddOptionsWindow.setHeight(keyboardHeight);
					if (isKeyBoardVisible){
						setKeyboardHeight(0);
					} else {
						setKeyboardHeight(keyboardHeight);
					}
					chatAddOptionsWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
					if (emoticonsWindow.isShowing()){
						emoticonsWindow.dismiss();
					}
					expandPanel();
				} else {
					collapsePanel();
				}
			}
		}
	};
	/**
	 * Guards the one-time SlidingMenu creation in setMenu; setMenuItems still runs on every call.
	 */
	private boolean isMenuSetup = false;
	/**
	 * False until the first onResume finishes, so the first resume does not reload history, which
	 * the service-connection hooks request instead.
	 */
	private boolean isCreated = false;
	/**
	 * True while a background load is in flight, so loadBackground starts at most one load per
	 * refresh.
	 */
	private boolean isBackBeginToLoad = false;
	/**
	 * Runs after the background image is shown: builds the side menus and stops the spinner.
	 */
	private Runnable postLoadedBack = new Runnable() {
		@Override
		public void run() {
			setMenu();
			if (pw != null){
				pw.stopSpinning();
			}
		}
	};
	private boolean isBackGroundLoaded = false;
	/**
	 * Set together by createCameraFile and cleared together by destroyCameraFile.
	 */
	private String cameraPath = null;
	private Uri cameraUri;



	/**
	 * Hides the soft keyboard for the input field's window; does nothing before etUserMessage is
	 * bound.
	 */
	public void hideKeyboard()
	{
		if (etUserMessage != null){
			InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etUserMessage.getWindowToken(), 0);
		}
	}
	
	/**
	 * Forces the soft keyboard open and moves focus to the input field.
	 */
	void showKeyboard()
	{
		if (etUserMessage != null){
			((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(
					InputMethodManager.SHOW_FORCED, 
					InputMethodManager.HIDE_IMPLICIT_ONLY);
			// gets focus on your edit text
			etUserMessage.requestFocus();
		}
	}

	/**
	 * Order matters: the result intent is set first so any exit reports it, and the no-title
	 * feature is requested before super.onCreate and setContentView because window features must
	 * be requested before content is added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		SmilesLoader.getInstance(this);
		resultIntent = new Intent().putExtra("back_from_chat", "ChatActivity");
		setResult(MainActivity.RESULT_CODE, resultIntent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		progressSaving = new ProgressDialog(this);
		progressSaving.setTitle(getString(R.string.saving_data));
		progressSaving.setMessage(getString(R.string.please_wait));

		// Starts with the keyboard hidden and resizes the layout when it appears; the resize is
		// what lets checkKeyboardHeight measure the keyboard from the visible frame.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.chat_activity);

		// Grab context for later use
		context = this;

		densityCode = getDensityCode();

		// With both "key" and "_id" extras the room is read from the database by server id;
		// otherwise the intent must carry a "ModRoom" string array.
		if (getIntent().hasExtra("key") && getIntent().hasExtra("_id")){
			DBAdapter dba = new DBAdapter(getApplicationContext());
			setRoom(dba.GetRoomBySID(getIntent().getExtras().getString("_id")));
			
			// Removed after use, so any later read of this intent finds neither extra.
			getIntent().removeExtra("key");
			getIntent().removeExtra("_id");
			
			dba.Close();
			
			} else {
			setRoom(new ModRoom(getIntent().getExtras().getStringArray("ModRoom")));
		}

		
		chatActivityMainLayout = (LinearLayout) findViewById(R.id.chat_activity_main_layout);
		
		refreshActivity();

	}


	/**
	 * Rebinds every view and listener for the current room, resets the background flags, restarts
	 * the spinner and installs a fresh empty message list and adapter; onCreate and fullRefresh
	 * call it, and history is requested separately by getChatHist or the service-connection hooks.
	 */
	private void refreshActivity() {

		AnalyticsUtils.SendEnterInChat(this, room.type);
		isBackBeginToLoad = false;
		isBackGroundLoaded = false;

		pw = (ProgressWheel) findViewById(R.id.pw_spinner);
		pw.spin();

		ivChatBlurBack = (ImageView) findViewById(R.id.background);

		chatName = (TextView) findViewById(R.id.tvChatsName);

		chatCatName = (TextView) findViewById(R.id.tvChatsCatName);

		onlineIndicator = findViewById(R.id.ivOnlineIndicator);

		smilesPressed = findViewById(R.id.smiles_pressed);

		smilesUnpressed = findViewById(R.id.smiles_unpressed);

		parentLayout = (RelativeLayout) findViewById(R.id.Chat_activity);

		popupCover = (LinearLayout) findViewById(R.id.add_options_layout);

		// A new popup view is inflated on every refresh, and enablePopUpView below builds both
		// popups on it.
		popUpView = this.getLayoutInflater().inflate(R.layout.emoticons_grid, null);

		keyboardHeight = (int) getResources().getDimension(R.dimen.keyboard_height);

		View emoticonsButton = findViewById(R.id.smile_btn);

		// Opens the emoticon popup with the same spacer rule as the attach button, closes the
		// attach panel, cross-fades the button images and keeps the list scrolled to the end; a
		// second tap dismisses it.
		emoticonsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SettingsAdapter.ReadGuest(context)){
					context.accGuestDialog.show();
				} else if (!emoticonsWindow.isShowing()) {

					changeKeyboardHeight(keyboardHeight);

					emoticonsWindow.setHeight(keyboardHeight);

					if (isKeyBoardVisible){
						setKeyboardHeight(0);
					} else {
						setKeyboardHeight(keyboardHeight);
					}

					emoticonsWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);

					collapsePanel();

					ViewPropertyAnimator.animate(smilesPressed).alpha(1f).setDuration(300).start();
					ViewPropertyAnimator.animate(smilesUnpressed).alpha(0f).setDuration(300).start();

					stickToEndForAdditional();

				} else {
					emoticonsWindow.dismiss();
				}
			}
		});

		// enablePopUpView needs popUpView and keyboardHeight from above; checkKeyboardHeight
		// registers its listener only on the first call.
		enablePopUpView();

		checkKeyboardHeight(parentLayout);

		enableFooterView();

		horScroll = (HorizontalScrollView) findViewById(R.id.HorScrollChatsScroll2);

		FontAdapter.setupTextView(chatName, "fonts/gothic.ttf");
		FontAdapter.setupTextView(chatCatName, "fonts/gothic.ttf");

		chatName.setText(room.name);
		
		// The online dot appears only for "tetatet" rooms whose online value is 1.
		if (room.type.contentEquals("tetatet")){
			if (room.online == 1){
				onlineIndicator.setVisibility(View.VISIBLE);
			} else {
				onlineIndicator.setVisibility(View.GONE);
			}
		} else {
			onlineIndicator.setVisibility(View.GONE);
		}


		chatCatName.setText(room.catname);
		
		// After the finger lifts, waits 50 ms and snaps the horizontal scroller back to its left
		// edge; returning false lets the scroll itself proceed.
		OnTouchListener scrollBackOnRelease = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							horScroll.fullScroll(View.FOCUS_LEFT);
						}
					}, 50);
				}
				return false;
			}
		};
		horScroll.setOnTouchListener(scrollBackOnRelease);

		imageLoader = ImageLoader.getInstance(context);


		ivChatsIcon = (ImageView) findViewById(R.id.ivChatsIcon);
		int chatAvaSize = (int)getResources().getDimension(R.dimen.chat_ava_size);

		// Geo rooms open the place profile and "tetatet" rooms the friend profile, both with
		// NEW_ACTIVITY so a REFRESH reply can swap the room; other types do nothing.
		ivChatsIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (room.type.equals("geo"))
				{
					context.startActivityForResult(new Intent(getApplicationContext(), PlaceProfileActivity.class)
							.putExtra("from_what", "_Chat")
							.putExtra("from_which_activity", ChatActivity.class.getName())
							.putExtra("place_id", room.sId), ChatActivity.NEW_ACTIVITY);
				} else if (room.type.equals("tetatet")){
					Intent intent = FriendProfileActivity.getFriendProfileIntent(ChatActivity.this, room.sId, room.name, room.img, room.distance,-1,-1, chatAvaSize).putExtra("from_which_activity", ChatActivity.class.getName()).putExtra("Id", room.sId);
					context.startActivityForResult(intent,ChatActivity.NEW_ACTIVITY);
				}

			}
		});

		
		// The header icon is loaded only when the room has an image, at the chat_ava_size
		// dimension.
		if (room.img != null){

			final String urlIcon = Utils.getImageUrlResized(this, room.img, chatAvaSize, 0);
		imageLoader.DisplayImage(urlIcon, ivChatsIcon, true, null);
		}

		lvMessages = (PullToRefreshLV)findViewById(R.id.lvChat);

		Utils.setupPullToRefreshLV(lvMessages, context);

		// Treats a touch shorter than 100 ms from down to up or cancel as a tap and closes both
		// popups and the keyboard; down at 1000 ms and up at 1080 ms gives 80, so it counts.
		// Returning false leaves scrolling intact.
		lvMessages.setOnTouchListener(new OnTouchListener() {
			private final static long DELAY = 100;
			long startTime = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					startTime = System.currentTimeMillis();
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL){
					long stopTime = System.currentTimeMillis();
					if (stopTime - startTime < DELAY){

						if (emoticonsWindow.isShowing()){
							emoticonsWindow.dismiss();
						}
						collapsePanel();
						hideKeyboard();
					}
				}
				return false;
			}
		});

		// Only the server-id map is cleared here; geoChatHistoryCallback clears both maps when the
		// first page arrives.
		arrayMessages = new LinkedList<ModMessageFull>();
		arrayUsers = new ArrayList<ModUser>();

		mapMessagesBySId.clear();

		adapter = new ListAdapterMessages(this, arrayMessages);
		lvMessages.setAdapter(adapter);
		lvMessages.setDividerHeight(0);



		etUserMessage = (EditText) findViewById(R.id.etMessageText);
		

		FontAdapter.setupTextView(etUserMessage, "fonts/gothic.ttf");

		// The handler watches text changes in the input and performs the emoticon inserts
		// requested by keyClickedIndex.
		handler = new EmoticonHandler(etUserMessage);
		etUserMessage.addTextChangedListener(handler);


		btnSend = (ImageButton) findViewById(R.id.btnSendMessage);

		// Guests get the guest dialog instead of sending.
		btnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (SettingsAdapter.ReadGuest(context)){
					context.accGuestDialog.show();
				} else {
					SendMessage();
				}

			}
		});

		btnBack = (ImageButton) findViewById(R.id.btnBackFromChat);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				onBackPressed();
			}
		});		

		// Opens the right-hand menu, which exists only after setMenu has run.
		btnSettings = (ImageButton) findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menu != null) menu.showSecondaryMenu();
				
			}
		});
		
		btnAddImage = (ImageButton) findViewById(R.id.btnAddImage);
		btnAddImage.setOnClickListener(btnAddImageListener);

	}

	public ModRoom getRoom() {
		return room;
	}

	/**
	 * Puts the given name followed by ", " in the input and moves the caret to the end.
	 */
	public void makeInputMessage(String name) {
		etUserMessage.setText(name + ", ");
		etUserMessage.setSelection(etUserMessage.length());
	}

	/**
	 * Fills the left menu with the session's rooms sorted by last message, with the current room
	 * id passed in, and rebuilds the right menu header with title, address, notification switch
	 * and leave button over an empty participant list.
	 */
	void setMenuItems(){

		DBAdapter dba = new DBAdapter(context);
		List<ModRoom> rooms = SessionDataRooms.getInstance(context).getRooms().getList();
		dba.Close();

		ListView leftList = (ListView)findViewById(R.id.sidemenu);

		// Both menu lists are given the full display height.
		int height = getWindowManager().getDefaultDisplay().getHeight();

		leftList.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
		leftList.setDivider(null);

		menuAdapter = new ListAdapterSideMenuLeft(context, rooms, room.sId, leftList);
		leftList.setAdapter(menuAdapter);

		menuAdapter.sortByLastMessage();

		ListView rightList = (ListView)findViewById(R.id.sidemenu_right);

		// The old header is removed before a new one is added, so repeated calls do not stack
		// headers.
		if (sideMenuRightHeader != null){
			rightList.removeHeaderView(sideMenuRightHeader);
		}

		rightList.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));

		rightMenuAdapter = new ListAdapterSideMenuRight(context, new ArrayList<ModUser>());

		sideMenuRightHeader = getLayoutInflater().inflate(R.layout.chat_side_menu_right_header, null);

		rightMenu_chatTitle = (TextView)sideMenuRightHeader.findViewById(R.id.chat_name);
		rightMenu_chatSubtitle = (TextView)sideMenuRightHeader.findViewById(R.id.chat_geo_address);

		rightMenu_Subtitle = (TextView)sideMenuRightHeader.findViewById(R.id.chat_notification_subtitle);

		rl_chat_notif = (RelativeLayout) sideMenuRightHeader.findViewById(R.id.chat_notif_rl);

		rightMenu_chatTitle.setText(room.name);
		rightMenu_chatSubtitle.setText(room.adress);

		rightMenu_leaveChat = (Button) sideMenuRightHeader.findViewById(R.id.btn_chatOff);
		rightMenu_addParticipant = sideMenuRightHeader.findViewById(R.id.add_participant);


		rightMenu_notifOnOff = (CompoundButton)sideMenuRightHeader.findViewById(R.id.btn_chatNotification);

		
		// The switch starts from the per-room sound flag stored in the database.
		boolean isSoundAvailable = dba.getSoundNotificAvailable(room.sId);

		if (isSoundAvailable)
			rightMenu_notifOnOff.setChecked(true);
		else
			rightMenu_notifOnOff.setChecked(false);

		if(rightMenu_notifOnOff.isChecked())
			rightMenu_Subtitle.setText(getString(R.string.lasmr7));
		else
			rightMenu_Subtitle.setText(getString(R.string.lasmr7_1));
		
		// Each change is written to the database at once and the subtitle text follows the new
		// state.
		rightMenu_notifOnOff.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				DBAdapter dba = new DBAdapter(getApplicationContext());
				dba.setSoundNotificAvailable(room.sId, isChecked);
				dba.Close();

				if (rightMenu_notifOnOff.isChecked())
					rightMenu_Subtitle.setText(getString(R.string.lasmr7));
				else rightMenu_Subtitle.setText(getString(R.string.lasmr7_1));
			}
		});

		// Tapping anywhere on the row flips the switch, which runs the listener above.
		rl_chat_notif.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rightMenu_notifOnOff.setChecked(!rightMenu_notifOnOff.isChecked());
			}
		});

		setupFontsForSideMenuRight();


		// Deletes the room locally, tells the server when a service manager exists, then leaves
		// the screen.
		rightMenu_leaveChat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				ArrayList<String> todelete = new ArrayList<String>();
				DBAdapter dba = new DBAdapter(context);
				dba.DeleteRoom(room.sId);
				dba.Close();
				
				
				if (context.getOnlineServiceManager() != null){
					context.getOnlineServiceManager().leaveChat(room.sId, room.type);
				}
				
				onBackPressed();

			}
		});

		rightList.addHeaderView(sideMenuRightHeader);
		rightList.setAdapter(rightMenuAdapter);
		
		// Posted so the jump to the last message happens after the list has been laid out.
		lvMessages.post(new Runnable() {
			@Override
			public void run() {
				lvMessages.setSelection(arrayMessages.size());
			}
		});

	}

	private void setupFontsForSideMenuRight() {
		if (sideMenuRightHeader != null){
			FontAdapter.setupTextView(rightMenu_chatTitle, "fonts/gothicb.ttf");
			FontAdapter.setupTextView(rightMenu_chatSubtitle, "fonts/gothic.ttf");
			FontAdapter.setupTextView((TextView)sideMenuRightHeader.findViewById(R.id.change_background_title), "fonts/gothic.ttf");
			FontAdapter.setupTextView((TextView)sideMenuRightHeader.findViewById(R.id.change_background_subtitle), "fonts/gothic.ttf");
			FontAdapter.setupTextView((TextView)sideMenuRightHeader.findViewById(R.id.interface_color_title), "fonts/gothic.ttf");
			FontAdapter.setupTextView((TextView)sideMenuRightHeader.findViewById(R.id.photo_title), "fonts/gothic.ttf");
			FontAdapter.setupTextView((TextView)sideMenuRightHeader.findViewById(R.id.photo_subtitle), "fonts/gothic.ttf");
			FontAdapter.setupTextView((TextView)sideMenuRightHeader.findViewById(R.id.chat_notification_title), "fonts/gothic.ttf");
			FontAdapter.setupTextView((TextView)sideMenuRightHeader.findViewById(R.id.chat_notification_subtitle), "fonts/gothic.ttf");
			FontAdapter.setupTextView((TextView)sideMenuRightHeader.findViewById(R.id.participants_title), "fonts/gothicb.ttf");
			FontAdapter.setFontButton(rightMenu_leaveChat, "fonts/gothic.ttf");
		}
	}


	/**
	 * Creates the SlidingMenu once with a left and a right menu, then rebuilds the menu contents
	 * on every call; it runs from postLoadedBack after the background image loads.
	 */
	void setMenu(){

		if(!isMenuSetup){
			menu = new SlidingMenu(this);
			menu.setMode(SlidingMenu.LEFT_RIGHT);
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			// Opening the right menu marks the settings button selected and closing it clears the
			// mark.
			menu.setSecondaryOnOpenListner(new OnOpenListener() {

				@Override
				public void onOpen() {
					btnSettings.setSelected(true);

				}
			});
			menu.setOnClosedListener(new OnClosedListener() {

			
				@Override
				public void onClosed() {
					btnSettings.setSelected(false);

				}
			});
			menu.setFadeDegree(0.35f);
			menu.setMenu(R.layout.sidemenu2);
			menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			menu.setSecondaryMenu(R.layout.sidemenu_right);

			menu.setBehindOffsetRes(R.dimen.menu_dimen);
			menu.setShadowWidthRes(R.dimen.shadow_width);
			menu.setShadowDrawable(R.drawable.shadow_menu);
			menu.setSecondaryShadowDrawable(R.drawable.shadow_menu2);

			menu.setBehindOffsetRes(R.dimen.menu_dimen);

			menu.setBackgroundColor(getResources().getColor(android.R.color.white));
			findViewById(R.id.view1).setBackgroundColor(getResources().getColor(android.R.color.background_dark));

			isMenuSetup = true;
		}

		setMenuItems();
	}


	/**
	 * Closes the menu if it is open, otherwise opens the left one.
	 */
	public void menuToggle(){
		if (menu != null && menu.isMenuShowing()) menu.showContent();
		else menu.showMenu();
	}

	/**
	 * Sends the screen name, counts unread stored messages for the room and checks for unsent
	 * ones; on later resumes either case reloads the first history page. It then asks for the
	 * product list and refreshes the left menu counters.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (room.type.contentEquals("tetatet")){
			AnalyticsUtils.SendScreen(this, CHAT_PRIVATE);
		} else {
			AnalyticsUtils.SendScreen(this, CHAT_GEO);
		}
		DBAdapter dba = new DBAdapter(getApplicationContext());
		ArrayList<ModelNotificationMessage> newMessages = dba.getUnreadMessagesByRoom(room.sId);
		dba.Close();
		int numberOfNewMessages = newMessages.size();
		boolean existNotSentMessages = false;
		// Scans from the newest message back and stops at the first one with status -1, the value
		// given to outgoing messages before the server confirms them.
		for (int i = arrayMessages.size()-1;i>=0;i--){
			ModMessageFull mess = arrayMessages.get(i);
			if (mess.status == -1){
				System.out.println("REUPDATE_HISTORY : "+i);
				existNotSentMessages = true;
				break;
			}
		}
		
		if (isCreated){
			if (getOnlineServiceManager() != null && (numberOfNewMessages > 0 || existNotSentMessages)){
				resetHistory();
			}
		}
		
		adapter.notifyDataSetChanged();
		
		isCreated = true;
		
		if (getOnlineServiceManager() != null){
			getOnlineServiceManager().productList();
		}
		
		refreshMenuAdapter();
	}

	/**
	 * Loads the blurred background once per refresh. The post waits for layout so the view size is
	 * known; the decode size is scaled so its height equals chat_blur_size, e.g. a 720x1280 view
	 * with size 256 gives factor 0.2 and a 144x256 target. When room.img is null nothing is
	 * requested, isBackGroundLoaded stays false, the menus are not built and the attach button
	 * does nothing.
	 */
	private void loadBackground() {

		if (!isBackGroundLoaded && !isBackBeginToLoad){
			isBackBeginToLoad = true;
			pw.setVisibility(View.VISIBLE);


			if (room.img != null){

				ivChatBlurBack.post(new Runnable() {
					@SuppressLint("NewApi")
					@Override
					public void run() {
						width = ivChatBlurBack.getWidth();
						height = ivChatBlurBack.getHeight();
						int sizeImage = (int)getResources().getDimension(R.dimen.chat_blur_size);
						long stime = System.currentTimeMillis();
						final String photoUrl = Utils.getImageUrlResized(ChatActivity.this, room.img, sizeImage, 0);
						final float factor = ((float)sizeImage) / height;

						imageLoader.DisplayImage(photoUrl, ivChatBlurBack, false, 
								(int)(width*factor), (int)(height*factor), -1 , new Runnable() {
									@Override
									public void run() {
										long endTime = System.currentTimeMillis();
										long delta = endTime - stime;
										isBackGroundLoaded = true;
										pw.setVisibility(View.INVISIBLE);
										postLoadedBack.run();
										isBackBeginToLoad = false;
									}
								});
					}
				});

			}
		}
	}
	




	@Override
	protected void onDestroy() {
		menu = null;
		super.onDestroy();
	}	

	@Override
	public void onBackPressed() {
		setPreventDisconnect(true);
		super.onBackPressed();
	}

	/**
	 * Output file of the crop activity; while it is non-null, upload takes the image from it.
	 */
	private File tempFile;

	private void destroyCropTempFile(){
		if (tempFile != null && tempFile.exists()){
			tempFile.delete();
			tempFile = null;
		}
	}


	/**
	 * Tests only the two fields, not whether the file is on disk; getCameraFile adds that check.
	 */
	private boolean checkIfCameraFileExists(){
		return cameraUri != null && cameraPath != null;
	}

	private void destroyCameraFile(){
		if (cameraPath != null){

			File f = new File(cameraPath);
			if (f.exists()){
				f.delete();
			}
		}
		cameraUri = null;
		cameraPath = null;
	}

	/**
	 * Creates the capture target in external storage; on IOException the fields keep their values,
	 * so after destroyCameraFile they stay null and StartCamera launches nothing.
	 */
	private void createCameraFile() {
		try {
			File file = File.createTempFile(CAMERA_FILE_NAME, CAMERA_FILE_EXT, Environment.getExternalStorageDirectory());
			if (file != null){
				cameraUri = Uri.fromFile(file);
				cameraPath = file.getPath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private File getCameraFile(){
		if (checkIfCameraFileExists()){
			File result = new File(cameraPath);
			if (result.exists()) return result;
		}
		return null;
	}



	/**
	 * Camera result offers cropping; crop result uploads the cropped file; gallery result with a
	 * URI offers cropping and without one uploads from the intent; cancels delete the temp files.
	 * A REFRESH from a profile screen reloads the chat for the returned room.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_CANCELED){
			if (requestCode == CAMERA_RESULT){
				destroyCameraFile();
			} else if (requestCode == CROP_RESULT){
				destroyCameraFile();
				destroyCropTempFile();
			}
		}
		if (requestCode == CAMERA_RESULT && resultCode == RESULT_OK) {
			try {
					askForCrop(data, true);
			} catch (ActivityNotFoundException e) {
				destroyCropTempFile();
				refreshAfterUpload(upload(data));
			}

		}
		// The camera file is removed first, so upload takes the cropped image from tempFile.
		if (requestCode == CROP_RESULT && resultCode == RESULT_OK && data != null){
			destroyCameraFile();
			refreshAfterUpload(upload(data));
		}
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& data != null) {
			
			if (data.getData() != null){
				try {
					askForCrop(data,false);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, getResources().getString(R.string.your_device_doesnt_support_the_crop_action), Toast.LENGTH_SHORT).show();
					refreshAfterUpload(upload(data));
				}
			} else {
				refreshAfterUpload(upload(data));
			}
		}

		if (requestCode == NEW_ACTIVITY){
			if (resultCode == REFRESH){
				if (data != null && data.getExtras() != null){
					fullRefresh(new ModRoom(data.getExtras().getStringArray("ModRoom")));
				}
			}
		}

	}

	/**
	 * Switches the screen to another room: resets paging, stores the room, sends the screen name,
	 * rebinds the views and requests the first page.
	 */
	public void fullRefresh(ModRoom room){
		
		skip = 0;
		setRoom(room);
		
		if (room.type.contentEquals("tetatet")){
			AnalyticsUtils.SendScreen(this, CHAT_PRIVATE);
		} else {
			AnalyticsUtils.SendScreen(this, CHAT_GEO);
		}
		
		refreshActivity();
		
		getChatHist();
		
	}

	private void setRoom(ModRoom room) {
		this.room = room;
	}	

	
	/**
	 * Only asks for the first page; when getChatHistory returns false the page is read from the
	 * database on the UI thread instead of waiting for a "chat" broadcast.
	 */
	private void getChatHist(){
		if (skip == 0 && !getOnlineServiceManager().getChatHistory(room.sId, room.type, skip, LIMIT, true)){
			runOnUiThread(new Runnable() {
	        	@Override
				public void run() {
	        		geoChatHistoryCallback(getApplicationContext());
				}
			});
		}
	}

	/**
	 * Yes: a camera photo is rotated first, and on failure the cache size is checked, both temp
	 * files are deleted and nothing is sent. A temp file is then created and the crop activity
	 * started with CROP_RESULT; if the file cannot be made or no crop activity exists, the
	 * uncropped image is uploaded. No: the upload runs in UploadAndRotateTask.
	 */
	private void askForCrop(final Intent data, final boolean isFromCamera){
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(context.getString(R.string.crop_photo));
		ad.setIcon(R.drawable.ic_new_avatar);
		ad.setPositiveButton(context.getString(R.string.crop_photo_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (context instanceof ChatActivity) {

					if (isFromCamera){
						boolean isSuccesfulRotate = Utils.rotateCameraFile(getCameraFile(), ChatActivity.this);
						if (!isSuccesfulRotate){
							FileCache fileCache = new FileCache(getApplicationContext());
							fileCache.checkCacheSize();
							
							destroyCameraFile();
							destroyCropTempFile();
							dialog.dismiss();
							return;
						}
					}


					try {
						Intent intent = new Intent("com.android.camera.action.CROP");
						try {
							tempFile = File.createTempFile("crop", "png", Environment.getExternalStorageDirectory());
						} catch (IOException e) {
							e.printStackTrace();
							tempFile = null;
							refreshAfterUpload(upload(data));
							return;
						}
						Uri tempUri = Uri.fromFile(tempFile);
						

						if (!isFromCamera){
							intent.setData(data.getData());
						} else {
							intent.setDataAndType(Uri.fromFile(getCameraFile()), "image/*");
						}
						

						// Asks for a square crop written as PNG to tempFile's URI.
						intent.putExtra("crop", "true");
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
						intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

						startActivityForResult(intent, CROP_RESULT);

					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						tempFile = null;
						refreshAfterUpload(upload(data));
					}


				}
			}
		});


		ad.setNegativeButton(context.getString(R.string.crop_photo_no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (context instanceof ChatActivity) {
							destroyCropTempFile();
							new UploadAndRotateTask(data,isFromCamera).execute();
						}
					}
				});

		ad.show();
	}

	// Camera intent related constants
	private final int CAMERA_RESULT = 2;
	private final int CROP_RESULT = 3;

	/**
	 * Makes a new capture file, deletes a leftover fixed-name file, and starts the camera writing
	 * to cameraUri; if no file was created nothing is launched.
	 */
	void StartCamera() {
		try {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			createCameraFile();

			File file = new File(Environment.getExternalStorageDirectory(), CAMERA_FILE_NAME +"."+ CAMERA_FILE_EXT);
			if (file.exists()) file.delete();
			if (cameraUri != null){
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				startActivityForResult(cameraIntent, CAMERA_RESULT);
			}


		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getResources().getString(R.string.your_device_doesnt_support_capturing_images), Toast.LENGTH_SHORT).show();
		}
	}

	private static int RESULT_LOAD_IMAGE = 1;

	void StartGallery(){

		Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);	

		startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
	}

	/**
	 * Refills the left menu's message map and redraws it; does nothing before setMenu has built
	 * the adapter.
	 */
	private void refreshMenuAdapter() {
		if (menuAdapter != null){
			menuAdapter.fillMessagesMap();
			menuAdapter.notifyDataSetChanged();
		}
	}

	private ProgressDialog progressSaving;

	/**
	 * Picks the image source: with no crop file and no camera file the message image is the
	 * intent's data URI string; otherwise the file is copied into app storage, the temp files are
	 * deleted, and the message points at the stored copy. It then stores a pending message and
	 * hands its upload JSON to the service manager. It runs on the UI thread from onActivityResult
	 * and on a worker thread from UploadAndRotateTask.
	 */
	private ModMessageFull upload(Intent data){

		boolean isFromData = false;
		boolean isFromFile = false;
		
		if (tempFile == null && !checkIfCameraFileExists()){
			isFromData = true;
		} else {
			
			isFromFile = true;
		}
		
		File fileData = null;

		if (!isFromData){
			Bitmap bmp = null;
			boolean isFromTemp = false;
			boolean isFromCamera = false;

			if (!isFromFile){
				bmp =  data.getExtras().getParcelable("data");
			} else {
				long stime = System.currentTimeMillis();
				if (tempFile != null){
					isFromTemp = true;
				} else if (checkIfCameraFileExists()){
					isFromCamera = true;
				}
				long endTime = System.currentTimeMillis();
				long delta = endTime - stime;
			}

			long stime = System.currentTimeMillis();

			if (isFromCamera){
				Utils.copyFile(getCameraFile(), Utils.generateNewCameraFile(ChatActivity.this));
				destroyCropTempFile();
				destroyCameraFile();
				System.out.println("KGP isFromCamera");
			} else if (isFromTemp){
				Utils.copyFile(tempFile, Utils.generateNewCameraFile(ChatActivity.this));
				destroyCropTempFile();
				destroyCameraFile();
				System.out.println("KGP isFromTemp");
			} else {
				Utils.putBitmapToFile(bmp, this);
				System.out.println("KGP else");
			}
			
			// The stored copy's path is rebuilt from the files directory and the id
			// SettingsAdapter.getLastCameraPhotoId returns.
			fileData = new File(context.getFilesDir(), SettingsAdapter.getLastCameraPhotoId(getApplicationContext()));

			long endTime = System.currentTimeMillis();
			long delta = endTime - stime;
		}

		DBAdapter dba = new DBAdapter(context);

		ModMessageFull mess = new ModMessageFull();
		// Random local id made non-negative by negation, e.g. -12345 becomes 12345; the echo from
		// the server is matched on it.
		Random rnd = new Random();
		int myId = rnd.nextInt();
		if (myId<=0) myId*=-1;
		mess.mId = String.valueOf(myId);
		mess.room = room.sId;
		mess.user = SettingsAdapter.ReadId(getApplicationContext());
		if (isFromData){
			mess.image = data.getDataString();
		} else {
			mess.image = fileData.getPath();
		}
		// Status -1 marks the message as not yet confirmed; onResume looks for it to decide on a
		// reload.
		mess.status = -1;
		mess.unixtime = String.valueOf(System.currentTimeMillis()/1000);
		mess.userIMG = SettingsAdapter.ReadAvatar(getApplicationContext());
		mess.userName = SettingsAdapter.ReadName(getApplicationContext());

		
		// The room row and the pending message are both stored before the upload request goes out.
		dba.insertFakeRoom(room.sId, room.type);
		
		dba.SaveSendingMessage(mess);

		

		dba.Close();

		JSONObject jsonObj = Utils.getJSONMessForUpload(mess, room.type, getApplicationContext());

		sendAnalyticsMess();
		
		AnalyticsUtils.SendImgMessageEvent(context);

		getOnlineServiceManager().UploadFile(jsonObj);


		return mess;
	}

	/**
	 * Appends the image message, scrolls to it, registers it by local id so the server echo can
	 * update it, and plays the outgoing sound when the room allows sound.
	 */
	private void refreshAfterUpload(ModMessageFull mess) {
		System.out.println("KGP refreshAfterUpload "+mess.mId+" "+ mess.image+" " + mess.unixtime);
		arrayMessages.add(mess);
		for (ModMessageFull mess1: arrayMessages){
			System.out.println("KGP refreshAfterUpload : "+mess1.mId+" "+ mess1.image+" " + mess1.unixtime);
		}
		
		adapter.notifyDataSetChanged();
		lvMessages.setSelection(arrayMessages.size());
		mapMessagesByMId.put(mess.mId, mess);
		
		DBAdapter dba = new DBAdapter(getApplicationContext());
		boolean isAvailable = dba.getSoundNotificAvailable(room.sId);
		if (isAvailable){
			NotificationUtils.getInstance(getApplicationContext()).playSound("out_mess_in_chat");
		}
	}

	/**
	 * Text typed with "sticker_name:" in it is not sent, so only sendSticker produces messages
	 * with that prefix.
	 */
	void SendMessage(){
		String text = etUserMessage.getText().toString();
		if (!(text.contains("sticker_name:")))
			SendMessage(text, null);
		
	}

	/**
	 * Empty text after trimming clears the field and shows a toast. The special switcher string
	 * flips the stored server flag, deletes all settings, disconnects and restarts the launcher
	 * activity. Otherwise a random non-zero id is drawn and the message is stored, sent, appended
	 * and mapped.
	 */
	void SendMessage(String text, JSONObject stickerJSON){

		String s = text.trim();
		if (s.length()==0) {
			etUserMessage.setText(s);
			Toast.makeText(context, getResources().getString(R.string.type_message), Toast.LENGTH_SHORT).show();
		}
		else {
			

			if (s.equals(getString(R.string.switcher_str))){
				if (SettingsAdapter.ReadServerFlag(context).equals(getString(R.string.switcher_flag_prod))){
					SettingsAdapter.WriteServerFlag(context, getString(R.string.switcher_flag_moon));
				} else {
					SettingsAdapter.WriteServerFlag(context, getString(R.string.switcher_flag_prod));
				}
				
				SettingsAdapter.DeleteAll(context);
								
				Intent i = getBaseContext().getPackageManager()
			             .getLaunchIntentForPackage( getBaseContext().getPackageName() );
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getOnlineServiceManager().disconnect();
				this.startActivity(i);
				
				return;
			}		
			
			Random rnd = new Random();
			int messId = rnd.nextInt();
			if (messId<=0) messId*=-1;
			// An id of 0 is refused with a toast and the text stays in the field.
			if (messId == 0) {
				Toast.makeText(context, getResources().getString(R.string.message_was_not_sent), Toast.LENGTH_SHORT).show();
			}
			else {

				etUserMessage.setText("");


				ModMessageFull mess = new ModMessageFull();
				mess.mId = String.valueOf(messId);
				mess.text = s;
				if (stickerJSON == null){
					mess.sticker_set = "";
					mess.sticker_file = "";
					mess.sticker_url = "";
					mess.isSticker = false;
					
					sendAnalyticsMess();
					
					AnalyticsUtils.SendTextMessageEvent(context);
				} else {
					// A sticker JSON is used only when both keys hold values; JSON errors are
					// ignored and the message goes out as plain text.
					if (!stickerJSON.isNull("set_name") && !stickerJSON.isNull("sticker_name")){
					try {
						mess.sticker_set = stickerJSON.getString("set_name");
						mess.sticker_file = stickerJSON.getString("sticker_name");
						mess.isSticker = true;
					} catch (Exception e) {}
					}
				}
				// Stores the text as SmilesLoader.transform returns it next to the raw text.
				mess.taggedMessage = SmilesLoader.getInstance(this).transform(s);
				mess.room = room.sId;
				mess.unixtime = String.valueOf(System.currentTimeMillis()/1000);
				mess.userName = SettingsAdapter.ReadName(getApplicationContext());
				mess.user = SettingsAdapter.ReadId(getApplicationContext());
				mess.userIMG = SettingsAdapter.ReadAvatar(getApplicationContext());

				DBAdapter dba = new DBAdapter(context);
				dba.SaveSendingMessage(mess);
				
				dba.insertFakeRoom(room.sId, room.type);
				

				dba.Close();

				// Sent only once the row is stored: the server's echo updates that row by its messId.
				getOnlineServiceManager().SendTextMessage(room.sId, s, room.type, String.valueOf(messId), stickerJSON);


				arrayMessages.add(mess);

				mapMessagesByMId.put(mess.mId, mess);

				adapter.notifyDataSetChanged();
				lvMessages.setSelection(arrayMessages.size());
				
				boolean isAvailable = dba.getSoundNotificAvailable(room.sId);
				if (isAvailable){
					NotificationUtils.getInstance(getApplicationContext()).playSound("out_mess_in_chat");
				}
			}
		}
	}

	/**
	 * Reads the page at skip from the database. The first page sets room.lastMessage from row 0,
	 * adds the room to the session, stores the room row and clears the list and both maps. Every
	 * row is pushed to the front, so a page is reversed on entry: rows A, B, C leave the list
	 * starting C, B, A.
	 */
	private void geoChatHistoryCallback(Context context){

		boolean isFirstResult = false;
		if (skip==0) {
			isFirstResult = true;
		}
		
		boolean isFirstResultFinal = isFirstResult;

		DBAdapter dba = new DBAdapter(context);
		
		ArrayList<ModMessageFull> history = dba.GetHistory(room.sId, skip, LIMIT);
		
		dba.Close();
		
		lvMessages.invalidate();
		
		if (isFirstResult){

			
			if (history.size() > 0){
				room.lastMessage = history.get(0);	
			}
			


			SessionDataRooms.getInstance(this).getRooms().add(room);
			
			dba.insertFakeRoom(room.sId, room.type);
			
			arrayMessages.clear();
			mapMessagesByMId.clear();
			mapMessagesBySId.clear();
		}

		int numberOfNewItems = history.size();
		
		for (ModMessageFull item : history) {
			arrayMessages.addFirst(item);
			// Rows with an empty local id are keyed by server id and rows with an empty server id
			// by local id; rows with both ids set go into neither map.
			if (item.mId.contentEquals("")) mapMessagesBySId.put(item.sId, item);
			else if (item.sId.contentEquals("")) mapMessagesByMId.put(item.mId, item);
		}

		adapter.notifyDataSetChanged();

		// Stored notifications for this room are deleted once the history is shown.
		dba.deleteNotificationMessage(room.sId);
		
		dba.Close();

		// Pulling the list down loads the next page of older messages
		lvMessages.setOnPullDownUpdateTask(new OnUpdateTask() {
			
			@Override
			public void updateUI() {
				
				if (!getOnlineServiceManager().getChatHistory(room.sId, room.type, skip, LIMIT, true))
				{
					runOnUiThread(new Runnable() {
			        	@Override
						public void run() {
			        		geoChatHistoryCallback(getApplicationContext());
						}
					});
				}
			}
			
			@Override
			public void updateBackground() {
				
			}
			
			@Override
			public void onUpdateStart() {
				
			}
		});
			
		
		// The first page jumps to the end; later pages select row numberOfNewItems+1 40 pixels
		// from the top, e.g. after 30 older rows, row 31, which was the top row before the page
		// was added.
		if (isFirstResultFinal){
			lvMessages.setSelection(arrayMessages.size());
		} else {
			if (numberOfNewItems != 0) {
				lvMessages.setSelectionFromTop(numberOfNewItems+1, 40);
			}
		}
		// Advances by LIMIT even when the page held fewer rows.
		skip += LIMIT;
		
		// Starts the background load after history arrives; later calls return at once because of
		// the load flags.
		loadBackground();
	}

	/**
	 * Like getChatHist but also resets skip to 0 and checks for a missing service manager.
	 */
	private void resetHistory(){
		skip = 0;				
		if (getOnlineServiceManager() != null && !getOnlineServiceManager().getChatHistory(room.sId, room.type, skip, LIMIT, true)){
			runOnUiThread(new Runnable() {
	        	@Override
				public void run() {
	        		geoChatHistoryCallback(getApplicationContext());
				}
			});
		}
	}

	@Override
	protected String getActName() {
		return "CHAT_ACTIVITY";
	}

	@Override
	protected boolean isLauncherActivity() {
		return false;
	}

	@Override
	protected BroadcastReceiver getOnlineServiceReciever() {
		return eventReceiver;
	}

	/**
	 * Both connection hooks load the first page; the product list is requested only when the
	 * server is connected.
	 */
	@Override
	protected void onServiceConnectedLogicConnectedServer() {
		getChatHist();
		getOnlineServiceManager().productList();
	}

	@Override
	protected void onServiceConnectedLogicNotConnectedServer() {
		getChatHist();
	}

	@Override
	protected void onServiceConnectedLogicBeforeConnectedToServer() {
		
	}

	/**
	 * Posted so the jump to the last message happens after pending layout.
	 */
	private void stickToEndForAdditional() {
		if (lvMessages != null){
			lvMessages.post(new Runnable() {
				
				@Override
				public void run() {
					lvMessages.setSelection(arrayMessages.size());
				}
			});
		}		
	}


	/**
	 * Turns the add button 225 degrees while the attach panel is open.
	 */
	private void expandPanel(){
		if (btnAddImage != null){
			ViewPropertyAnimator.animate(btnAddImage).rotation(225f).start();
			stickToEndForAdditional();
		}
	}

	/**
	 * Turns the add button back and dismisses the attach panel if it is showing.
	 */
	private void collapsePanel(){
		if (btnAddImage != null){
			ViewPropertyAnimator.animate(btnAddImage).rotation(0f).start();
			if (chatAddOptionsWindow.isShowing()){
				chatAddOptionsWindow.dismiss();
			}
		}
	}

	/**
	 * For guests the input cannot take focus and a tap shows the guest dialog. For others the
	 * first focus change closes both popups and replaces itself with a click listener that, when
	 * the emoticon popup is open, closes it and brings the keyboard back.
	 */
	private void enableFooterView() {
		etUserMessage = (EditText) findViewById(R.id.etMessageText);

		if (SettingsAdapter.ReadGuest(context)){
			final OnClickListener listener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					context.accGuestDialog.show();
				}
			};
			
			etUserMessage.setFocusable(false);
			etUserMessage.setOnClickListener(listener);
		} else {
			etUserMessage.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (emoticonsWindow.isShowing()){
						emoticonsWindow.dismiss();
					}
					collapsePanel();
					final OnClickListener listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (emoticonsWindow.isShowing()){
								emoticonsWindow.dismiss();
								showKeyboard();
							}
							collapsePanel();
						}
					};
					etUserMessage.setOnClickListener(listener);
					etUserMessage.setOnFocusChangeListener(null);
				}
			});
		}
	}

	/**
	 * Any key first closes an open emoticon popup or attach panel and is then consumed with false;
	 * only with both closed does the base class see it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (emoticonsWindow.isShowing()){
			emoticonsWindow.dismiss();
			handled = false;
		} else if (chatAddOptionsWindow.isShowing()){
			collapsePanel();
			handled = false;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private int previousHeightDiffrence = 0;
	private boolean isKeyboardListenerAdded = false;

	/**
	 * heightDifference is the root height minus the visible frame bottom, e.g. 1920 minus 1100
	 * gives 820. A drop of more than 50 from the previous value means the keyboard is closing, so
	 * both popups close. Above 100 counts as a keyboard: its height is kept, the list scrolls to
	 * the end on first appearance, and the spacer goes to 0 whenever the value changed.
	 */
	private void checkKeyboardHeight(final View parentLayout) {
		if (isKeyboardListenerAdded) return;
		isKeyboardListenerAdded = true;

		parentLayout.getViewTreeObserver()
		.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 

			@Override 
			public void onGlobalLayout() { 

				Rect r = new Rect();
				parentLayout.getWindowVisibleDisplayFrame(r); 

				int screenHeight = parentLayout.getRootView().getHeight(); 

				int heightDifference = screenHeight - r.bottom; 

				if (previousHeightDiffrence - heightDifference > 50){
					emoticonsWindow.dismiss();
					collapsePanel();
				}

				boolean isNeedChange = (previousHeightDiffrence != heightDifference);

				previousHeightDiffrence = heightDifference;

				if (heightDifference > 100) { 
					keyboardHeight = heightDifference;
					if (!isKeyBoardVisible){
						stickToEndForAdditional();
						isKeyBoardVisible = true;
					}
					if (isNeedChange){
						setKeyboardHeight(0);
					}
				} else {
					isKeyBoardVisible = false;
				}
			} 
		}); 
	}


	/**
	 * Heights of 100 pixels or less are ignored, so keyboardHeight keeps its last plausible value.
	 */
	private void changeKeyboardHeight(int height){
		if (height > 100) { 
			keyboardHeight = height;
			setKeyboardHeight(keyboardHeight);
		} 
	}


	/**
	 * Posted to the spacer so the new height is applied after the current layout pass; 0 collapses
	 * it.
	 */
	private void setKeyboardHeight(final int height){
		popupCover.post(new Runnable() {

			@Override
			public void run() {
				ViewGroup.LayoutParams params = popupCover.getLayoutParams();

				params.height = height;

				popupCover.requestLayout();
			}
		});
	}

	/**
	 * Builds the emoticon grid popup, the sticker set buttons from the stored sets JSON, the buy
	 * and emoticon toggle buttons, and the attach popup with camera and gallery items.
	 */
	private void enablePopUpView() {

		isPopupViewStickresOpen = true;
		stickerAdapterAssets = new StickerAdapterAssets(context, stickersNameArray);
		grid = (GridView) popUpView.findViewById(R.id.emoticons_grid);
		progressBarStickerGrid = (ProgressBar)popUpView.findViewById(R.id.progressBarStickerGrid);


		emoticonsAdapter = new EmoticonsGridAdapter(this, this);
		grid.setAdapter(emoticonsAdapter);

		emoticonsWindow = new PopupWindow(popUpView,  LayoutParams.MATCH_PARENT, keyboardHeight, false);
		emoticonsWindow.setAnimationStyle(R.style.Animation);

		backSpace = popUpView.findViewById(R.id.back);
		radioGroup = (RadioGroup) popUpView.findViewById(R.id.radio_group_stickers);

		backSpace.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends a delete key-down into the input, removing the character before the caret
				// as the soft keyboard would.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				etUserMessage.dispatchKeyEvent(event);
			}
		});

		// Restores the button images and collapses the spacer unless the attach panel, which
		// shares it, is still open.
		emoticonsWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				ViewPropertyAnimator.animate(smilesPressed).alpha(0f).setDuration(300).start();
				ViewPropertyAnimator.animate(smilesUnpressed).alpha(1f).setDuration(300).start();
				if (!chatAddOptionsWindow.isShowing()){
					setKeyboardHeight(0);
				}
			}
		});

		smilesToggle = (ImageButton) popUpView.findViewById(R.id.smiles_toggle_btn);

		// For sets without "free" in the name, opens the store screen with the set number parsed
		// after the last underscore, e.g. "stickers_set_2" gives 2; sets with "free" do nothing
		// here.
		stickerListener_Not_Buyed = new OnClickListener() {

			@Override
			public void onClick(View button) {

				String setsName = (String) button.getTag(R.string.chat_stickers_tag);

				if (!setsName.contains("free")){
					AnalyticsUtils.SendStickerEnter(context, "from_not_buyed_set");

						final Intent intent = new Intent(ChatActivity.this, ShowCaseActivity.class);
						intent.putExtra("from_what", "_Chat");
						intent.putExtra("nummberOfSet", Integer.valueOf(setsName.substring(setsName.lastIndexOf("_") + 1, setsName.length())));
						context.startActivity(intent);
					}

				}
			};
		//Buyed
		stickerListener_Buyed = new OnClickListener() {

			RelativeLayout.LayoutParams gridLP;
			String path ;
			String sticker_set_name; 

			@Override
			public void onClick(View button) {
				
				String setsName = (String) button.getTag(R.string.chat_stickers_tag);
				button.setSelected(true);
				deselectOtherStickerButtons(setsName);
				progressBarStickerGrid.setVisibility(View.VISIBLE);
				if (!(grid.getAdapter() instanceof StickerAdapterAssets)) {
					gridLP = (LayoutParams) grid.getLayoutParams();
					gridLP.leftMargin = 0;
					gridLP.rightMargin = 0;
					grid.setNumColumns(2);
					grid.setLayoutParams(gridLP);
					grid.setAdapter(stickerAdapterAssets);
				}

				stickersNameArray.clear();//remove names of previous set
				stickerAdapterAssets.notifyDataSetChanged();
				AsyncReadAssetsListOfStickers loadNames = new AsyncReadAssetsListOfStickers();
				loadNames.execute((String) button.getTag(R.string.chat_stickers_tag));

			}

			// Lists the set directory in the download folder without the icon and shop files; the
			// worker fills a private list and onPostExecute copies it into the shared names on the
			// UI thread, then hides the backspace key and the spinner.
			class AsyncReadAssetsListOfStickers extends AsyncTask<String, Void, Void>{
				private final ArrayList<String> loadedNames = new ArrayList<String>();
				@Override
				protected Void doInBackground(String... params) {
					if (params.length > 0){
						sticker_set_name = params[0];
						path = SettingsAdapter.ReadDownloadDir(context) + "/"+ sticker_set_name;
						File[] stickersNames = new File(path).listFiles(new FilenameFilter() {

							@Override
							public boolean accept(File dir, String filename) {
								return !(filename.equals(STORE_ICON) || filename.equals(STORE_SAMPLE_SCREEN) || filename.equals(CHAT_ICON_NOR) || filename.equals(CHAT_ICON_SEL) || filename.contains(SHOP_BTN));
							}
						});

						for (File f : stickersNames){
							loadedNames.add(f.getName());
						}
						return null;
					} else {
						return null;
					}
				}
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);

					stickersNameArray.addAll(loadedNames);
					stickerAdapterAssets.setStickerSetName(sticker_set_name);
					stickerAdapterAssets.setStickerSetPath(path);
					stickerAdapterAssets.notifyDataSetChanged();

					backSpace.setVisibility(View.GONE);
					progressBarStickerGrid.setVisibility(View.GONE);
				} 
			}
		};
		// Each stored set gets a button tagged with its name and drawn from its normal and
		// selected icon files; sets with "free" in the name get the unlocked listener, others stay
		// locked until a productList event unlocks them. A JSON error stops adding buttons without
		// notice.
		stickerSetsIcons = new ArrayList<ImageButton>();
		try {
			JSONArray jsArrayFromStorage = new JSONArray(SettingsAdapter.ReadStickerSets(this));

			for (int i = 0; i < jsArrayFromStorage.length(); i++){
				String name = jsArrayFromStorage.getJSONObject(i).getString("name");
				ImageButton button = (ImageButton)getLayoutInflater().inflate(R.layout.chat_sticker_icon_imbtn, null);
				int size = getResources().getDimensionPixelOffset(R.dimen.stickers_set_btn_icon);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size,size);
				button.setLayoutParams(params);
				String path = SettingsAdapter.ReadDownloadDir(this);

					Drawable normal = Drawable.createFromPath(path+"/"+name+"/"+CHAT_ICON_NOR);
					Drawable selected = Drawable.createFromPath(path+"/"+name+"/"+CHAT_ICON_SEL);
					StateListDrawable states = new StateListDrawable();
					// The selected state is added first because StateListDrawable takes the first
					// matching entry and the empty state set matches everything.
					states.addState(new int[] {android.R.attr.state_selected}, selected);
					states.addState(new int[] {}, normal);
					button.setImageDrawable(states);
					button.setTag(R.string.chat_stickers_tag, name);
					button.setVisibility(View.VISIBLE);
				

				if (name.contains("free")){
					
					button.setOnClickListener(stickerListener_Buyed);
				} else {
					button.setOnClickListener(stickerListener_Not_Buyed);
				}
				stickerSetsIcons.add(button);
				radioGroup.addView(button);
			}

		} catch (JSONException e) {

		}
		progressBarStickerGrid.setVisibility(View.GONE);


		//---------------------------------------------------
		btnBuy = (ImageButton)popUpView.findViewById(R.id.btnBuy);
		// Opens the store screen without a set number.
		btnBuy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsUtils.SendStickerEnter(context, "from_button_buy");
				final Intent intent = new Intent(ChatActivity.this, ShowCaseActivity.class);
				intent.putExtra("from_what", "_Chat");
				context.startActivity(intent);
			}
		});
		//-------- Button Smiles

		smilesToggle.setOnClickListener(new OnClickListener() {

			RelativeLayout.LayoutParams gridLP;
			int margin;

			@Override
			public void onClick(View v) {
				deselectOtherStickerButtons("");
				
				grid.post(new Runnable() {			
					@Override
					public void run() {
						if (emoticonsAdapter == null) emoticonsAdapter = new EmoticonsGridAdapter(ChatActivity.this, ChatActivity.this);
						if (!(grid.getAdapter() instanceof EmoticonsGridAdapter)) {
							margin = (int) getResources().getDimension(R.dimen.emoticons_grid_margin);
							gridLP = (RelativeLayout.LayoutParams) grid.getLayoutParams();
							gridLP.leftMargin = margin;
							gridLP.rightMargin = margin;
				
							grid.setLayoutParams(gridLP);		
							grid.setAdapter(emoticonsAdapter);
							grid.setNumColumns(4);
						}

						backSpace.setVisibility(View.VISIBLE);
						progressBarStickerGrid.setVisibility(View.GONE);
					}
				});			

			}
		});

		//---------- Add Options
		View chatAddOptions = this.getLayoutInflater().inflate(R.layout.grid_chat_add_options, null);

		TextView cameraChat = (TextView) chatAddOptions.findViewById(R.id.item_text);
		TextView galleryChat = (TextView) chatAddOptions.findViewById(R.id.item_text_camera);

		FontAdapter.setupTextView(galleryChat, "fonts/gothic.ttf");
		FontAdapter.setupTextView(cameraChat, "fonts/gothic.ttf");

		chatAddOptions.findViewById(R.id.camera_chat).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (context instanceof ChatActivity) { context.StartCamera(); } 
			}
		});

		chatAddOptions.findViewById(R.id.gallery_chat).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (context instanceof ChatActivity) { context.StartGallery(); } 

			}
		});

		// Attach popup sized with the keyboardHeight known at build time; the button listener sets
		// its height again before each show.
		chatAddOptionsWindow = new PopupWindow(chatAddOptions, LayoutParams.MATCH_PARENT, keyboardHeight, false);
		chatAddOptionsWindow.setAnimationStyle(R.style.Animation);
		
		// Collapses the spacer unless the emoticon popup, which shares it, is still open.
		chatAddOptionsWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if (!emoticonsWindow.isShowing()){
					setKeyboardHeight(0);
				}
			}
		});
	}

	/**
	 * Clears the selected state of every set button whose tag differs from the given name; an
	 * empty name clears all of them.
	 */
	protected void deselectOtherStickerButtons(String tag) {
		for (ImageButton button: stickerSetsIcons){
			if (!(button.getTag(R.string.chat_stickers_tag).equals(tag))){
				button.setSelected(false);
			}
		}
	}

	/**
	 * Gives the unlocked listener to each set button whose name appears in the bought product ids.
	 */
	private void checkStickerSetAvailable(ArrayList<String> setsToUnhide){
		for (ImageButton b: stickerSetsIcons){
			if (setsToUnhide.contains(b.getTag(R.string.chat_stickers_tag))){
				b.setOnClickListener(stickerListener_Buyed);
			}
		}
	}

	/**
	 * Hands the tapped emoticon's index to the EmoticonHandler, which inserts it into the input.
	 */
	@Override
	public void keyClickedIndex(int index) {
		int start = etUserMessage.getSelectionStart();
		handler.insert(index);
	}


	/**
	 * Sends the sticker's tag as plain text with no sticker JSON.
	 */
	public void stickerClick(StickerModel model) {
		SendMessage(model.tag, null);
		}

	/**
	 * Matches the screen density exactly: 1.0 mdpi, 1.5 hdpi, 2.0 xhdpi, 3.0 xxhdpi; any other
	 * value, such as 1.33 or 4.0, falls back to hdpi.
	 */
	private String getDensityCode(){

		float d = context.getResources().getDisplayMetrics().density;

		return d == 1.0f ? "mdpi" : (d == 1.5f ? "hdpi" : 
			(d == 2.0f ? "xhdpi" : (d == 3.0f ? "xxhdpi" : "hdpi")));
	}

	private static final String STICKER_SET_NAME 			= "set_name";
	private static final String STICKER_NAME = "sticker_name";


	/**
	 * Builds the sticker JSON with "set_name" and "sticker_name" keys that SendMessage reads back;
	 * put errors are ignored.
	 */
	public static JSONObject getJSONByMess(String setName, String fileName) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(STICKER_SET_NAME, setName);
			jsonObject.put(STICKER_NAME, fileName);
		} catch (Exception e) {}

		return jsonObject;
	}

	private void sendAnalyticsMess() {
		if (room.type.contentEquals("tetatet")){
			AnalyticsUtils.SendTetatetMessageEvent(ChatActivity.this);
		} else {
			AnalyticsUtils.SendGeoMessageEvent(ChatActivity.this);
		}
	}

	/**
	 * For the four listed sets the tag is the file name up to its first dot, so "smile.png" gives
	 * "smile"; for other sets the tag is empty and the text is just the prefix. It calls the
	 * two-argument SendMessage, which skips the prefix filter.
	 */
	public void sendSticker(String setName, String fileName) {
		String stickerTag = "";
		String STICKER_PREFIX = "sticker_name:"; 
		JSONObject jsonObject = getJSONByMess(setName, fileName); 

		if (setName.equals("free_set_1") || setName.equals("free_set_2") || setName.equals("free_set_3") || setName.equals("stickers_set_2")){
			stickerTag = fileName.substring(0, fileName.indexOf("."));
		}

		sendAnalyticsMess();
		
		AnalyticsUtils.SendStickerMessageEvent(this);
		
		SendMessage(STICKER_PREFIX + stickerTag, jsonObject);

	}

	/**
	 * Dispatches service broadcasts by their "event" extra; an "object" extra is parsed as a JSON
	 * array when present and stays null if parsing fails.
	 */
	public class MessageReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {


			Bundle extra = intent.getExtras();
			String event = extra.getString("event");
			JSONArray jsonArr = null;
			try {
				if (extra.getString("object")!=null) jsonArr = new JSONArray(extra.getString("object"));
			}
			catch (Exception e) {

			}


			if (event != null){
				// After authentication the first page is reloaded; a failed result goes to
				// handleAuthError.
				if (event.equals("auth")){
					NotificationUtils.getInstance(getApplicationContext()).reactOnServerConnected(ChatActivity.this);
					boolean isAuthSucceed = extra.getBoolean("object",false);
					boolean newMess = extra.getBoolean("new_mess",false);
					resetHistory();
					if (!isAuthSucceed){
						handleAuthError(extra);
					}

				}

				if (event.equals("mess")){

					if(menuAdapter != null){
						menuAdapter.sortByLastMessage();
					}

					// Echo of one of our own messages: if a message with that server id is already
					// listed from history, the local copy found by local id is dropped; otherwise
					// the local copy takes the server id, time, status and image.
					if(extra.containsKey("my_mess_id")){
						ModMessageFull mess = (ModMessageFull) extra.getSerializable("my_mess_id");


						if (mess!=null) {
							ModMessageFull messFromMapMID = mapMessagesByMId.get(mess.mId);
							ModMessageFull messFromMapSID = mapMessagesBySId.get(mess.sId);

							if (messFromMapSID != null){
								mapMessagesByMId.remove(mess.mId);
								arrayMessages.remove(messFromMapMID);
							} else if (messFromMapMID != null) {

								messFromMapMID.sId = mess.sId;
								messFromMapMID.unixtime = mess.unixtime;
								messFromMapMID.status = mess.status;
								messFromMapMID.image = mess.image;
							} 
						}
					}

					// Incoming message: the sound plays when enabled, stored notifications for the
					// current room are cleared, and the message is appended only if it belongs to
					// this room.
					if (extra.containsKey("mess_id")){

						DBAdapter dba = new DBAdapter(getApplicationContext());
						boolean isAvailable = dba.getSoundNotificAvailable(room.sId);
						if (isAvailable){
							NotificationUtils.getInstance(getApplicationContext()).playSound("inc_mess_in_chat");
						}

						ModMessageFull mess = (ModMessageFull) extra.getSerializable("mess_id");

						if (mess!=null) {


							String newMessRoomId = mess.room;
							DBAdapter dba2 = new DBAdapter(ChatActivity.this);
							dba2.deleteNotificationMessage(room.sId);
							dba2.Close();

							if (mess.room.contentEquals(room.sId)){

								lvMessages.invalidate();

								arrayMessages.add(mess);
								
								adapter.notifyDataSetChanged();
							}

							if (menuAdapter != null){
								menuAdapter.notifyNewMessage(newMessRoomId);
							}

							if (newMessRoomId.contentEquals(room.sId)){
								notifyList(false);
								// Follows new messages only when the last item was visible, e.g.
								// 50 messages with position 49 visible gives 49 <= 49.
								if ((arrayMessages.size()-1) <= lvMessages.getLastVisiblePosition()) lvMessages.setSelection(arrayMessages.size());

							}
						}
					}
					else notifyList(true);
				}

				if (event.equals("timeout")){
					NotificationUtils.getInstance(getApplicationContext()).reactOnTimeout();
				}

				if (event.equals("ServerError")){
					handleServerError(extra);
				}

				if (event.equals("disconnect")){
					NotificationUtils.getInstance(getApplicationContext()).reactOnServerDisconnect(ChatActivity.this, extra);
					if (lvMessages != null){
						lvMessages.notifyNoConnection();
					}
				}

				if(event.equals("reconnect")){

					NotificationUtils.getInstance(getApplicationContext()).reactOnServerConnected(ChatActivity.this);
					if (lvMessages != null){
						lvMessages.notifyNormal();
					}
				}

				
				// Updates the online dot when the reported user id equals the room's server id; a
				// missing id or an online value of -1 is ignored.
				if (event.equals("userStatusChanged")){
					String sid = extra.getString("user_sid");
					int online = extra.getInt("user_online",-1);
					String lastVisit = extra.getString("user_last_visit");
					
					if (sid != null && online != -1){
						if (room != null && room.sId.contentEquals(sid)){
							room.online = online;
							
							if (onlineIndicator != null){
								if (room.online == 1){
									onlineIndicator.setVisibility(View.VISIBLE);
								} else {
									onlineIndicator.setVisibility(View.GONE);
								}
							}
						}
					}
				}
				
				// A history page has been stored; it is read from the database.
				if (event.equals("chat")){
					geoChatHistoryCallback(context);
				}

				// Replaces the list with the page at the current skip offset read from the
				// database, only when the payload parsed.
				if (event.equals("Dispach")){

					DBAdapter dba = new DBAdapter(context);

					if (jsonArr!=null){
						lvMessages.invalidate();
						arrayMessages.clear();
						arrayMessages.addAll(dba.GetHistory(room.sId, skip, LIMIT));
					
						adapter.notifyDataSetChanged();
					}

					dba.Close();
				}

				// Collects product ids whose buyStatus is true from the first element of the
				// parsed payload and unlocks those sticker sets; any error is ignored.
				if (event.equals("productList")){
					try {
						if (extra.getString("object")!=null){
							JSONArray jsonResponse = new JSONArray(extra.getString("object"));
							if (jsonResponse.length() > 0){
								jProductsServer = jsonArr.getJSONArray(0);
								ArrayList<String> setsToUnhide = new ArrayList<String>();
								for (int i = 0; i < jProductsServer.length(); i++){
									JSONObject obj = jProductsServer.getJSONObject(i);
									if (obj.has("buyStatus") && obj.getBoolean("buyStatus")){
										setsToUnhide.add(obj.getString("productId"));									
									} 
								}

								checkStickerSetAvailable(setsToUnhide);
							}
						}

					} catch (Exception e) {
					}
				}
			}
		}

		/**
		 * Redraws the message list on the UI thread after pending work on the list has run.
		 */
		private void notifyList(boolean swipeDown){
			lvMessages.post(new Runnable() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
			});
		}
	}

	/**
	 * Disables the add button and shows the saving dialog on creation; in the background it
	 * rotates a camera photo and uploads, and afterwards re-enables the button, closes the dialog
	 * and appends the message. A failed rotation deletes the temp files and leaves modMess null,
	 * so nothing is appended.
	 */
	private class UploadAndRotateTask extends AsyncTask<Void, Void, Void> {

		private boolean isFromCamera = false;
		private ModMessageFull modMess;
		private Intent data;

		public UploadAndRotateTask(Intent data, boolean isFromCamera) {
			btnAddImage.setClickable(false);

			this.isFromCamera = isFromCamera;
			this.data = data;

			if (progressSaving != null && !progressSaving.isShowing()){
				progressSaving.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Raises the worker thread to foreground priority for the rotation and copy.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
			if (isFromCamera){
				boolean isSuccesfulRotate = Utils.rotateCameraFile(getCameraFile(), ChatActivity.this);
				if (!isSuccesfulRotate){
					FileCache fileCache = new FileCache(getApplicationContext());
					fileCache.checkCacheSize();
					
					destroyCameraFile();
					destroyCropTempFile();
					return null;
				}
			}
			modMess = upload(data);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			btnAddImage.setClickable(true);
			if ( progressSaving != null && progressSaving.isShowing() ){

				progressSaving.dismiss();
			}
			if (modMess != null){
				refreshAfterUpload(modMess);
			}
		}
	}

}
