/*
 * A five-tab bottom navigation bar of animated buttons, inflated into a given LinearLayout.
 * presentActive holds the index of the active tab. A touch goes through onClick, which locks the
 * button and makes its tab active; the *Click methods start the same press animation from code.
 * The buttons call back onPreStart, which locks every other button, and onPressedAnimationEnd,
 * which asks MainActivity to load the active tab and unlocks the others. notifyNewMess and
 * notifyNewFriend refresh the badge counts from the local database. After the first layout, each
 * button's touch area is widened to a fifth of the bar.
 */
package com.pritelio.placechat.release.menus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.TouchUtils;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.models.ModelNotificationFriend;
import com.pritelio.placechat.release.models.ModelNotificationMessage;
import com.pritelio.placechat.release.views.BottomAnimatedBtn;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class BottomMenu extends View implements View.OnClickListener, BottomAnimatedBtn.OnAnimationListenerStart {

	/**
	 * Tab index as set in onClick: 0 HOME, 1 PLACES, 2 FRIENDS, 3 CHATS, 4 MAP; -1 means none is
	 * active, and unpress ignores it.
	 */
	private int presentActive = -1;

	private Context context;
	private View menu;
	private BottomAnimatedBtn btnHome;
	private BottomAnimatedBtn btnPlaces;
	private BottomAnimatedBtn btnFriends;
	private BottomAnimatedBtn btnChats;
	private BottomAnimatedBtn btnMap;
	
	private TextView btnNewMessText;
	private TextView btnNewFriendText;
	private ImageView btnNewMessBack;
	private ImageView btnNewFriendBack;

	public BottomMenu(Context con, LinearLayout ll) {
		super(con);
		this.context = con;
		// With a non-null root, View.inflate attaches the layout to ll and returns ll, so menu is
		// the given layout and every findViewById below searches inside it.
		menu = View.inflate(context, R.layout.bottom_menu, ll);
		btnNewMessText = (TextView) menu.findViewById(R.id.btnChats_newMess_txt);
		btnNewFriendText = (TextView) menu.findViewById(R.id.btnFriends_newMess_txt);
		btnNewMessBack = (ImageView) menu.findViewById(R.id.btnChats_newMess_back);
		btnNewFriendBack = (ImageView) menu.findViewById(R.id.btnFriends_newMess_back);
		FontAdapter.setupTextView((TextView)menu.findViewById(R.id.tvPlaces),"fonts/gothic.ttf");
		FontAdapter.setupTextView((TextView)menu.findViewById(R.id.tvFriends),"fonts/gothic.ttf");
		FontAdapter.setupTextView((TextView)menu.findViewById(R.id.tvChats),"fonts/gothic.ttf");
		FontAdapter.setupTextView((TextView)menu.findViewById(R.id.tvMap),"fonts/gothic.ttf");
		FontAdapter.setupTextView((TextView)menu.findViewById(R.id.tvNear),"fonts/gothic.ttf");
		FontAdapter.setupTextView(btnNewFriendText,"fonts/gothic.ttf");
		FontAdapter.setupTextView(btnNewMessText,"fonts/gothic.ttf");
		btnPlaces = (BottomAnimatedBtn) menu.findViewById(R.id.btnPlaces);
		btnFriends = (BottomAnimatedBtn) menu.findViewById(R.id.btnFriends);
		btnChats = (BottomAnimatedBtn) menu.findViewById(R.id.btnChats);
		btnMap = (BottomAnimatedBtn) menu.findViewById(R.id.btnMap);
		btnHome = (BottomAnimatedBtn) menu.findViewById(R.id.btnHome);
		btnPlaces.name = "PLACES";
		btnHome.name = "HOME";
		btnFriends.name = "FRIENDS";
		btnChats.name = "CHATS";
		btnMap.name = "MAP";
		btnHome.setOnClickListener(this);
		btnPlaces.setOnClickListener(this);
		btnFriends.setOnClickListener(this);
		btnChats.setOnClickListener(this);
		btnMap.setOnClickListener(this);
		// This menu receives the start and end of every button's press animation, which is how
		// touch locking and tab loading are driven.
		btnHome.setOnAnimationStartListener(this);
		btnPlaces.setOnAnimationStartListener(this);
		btnFriends.setOnAnimationStartListener(this);
		btnChats.setOnAnimationStartListener(this);
		btnMap.setOnAnimationStartListener(this);
		// Width and height are zero until the first layout pass, so the touch zones are sized in
		// this listener instead of here.
		menu.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
	}

	/*
	 * Notifications
	 */
	public void notifyNewMess() {
		// Reads all unread messages and closes the database before touching views; a count of 0
		// hides the badge, while 3, for example, shows it and lets NotificationUtils fit the
		// number into it.
		final DBAdapter dba = new DBAdapter(getContext());
		final ArrayList<ModelNotificationMessage> messages = dba.getUnreadMessagesAll();
		dba.Close();
		int number = messages.size();
		if (number == 0) {
			btnNewMessText.setVisibility(INVISIBLE);
			btnNewMessBack.setVisibility(INVISIBLE);
		} else {
			btnNewMessText.setVisibility(VISIBLE);
			btnNewMessBack.setVisibility(VISIBLE);
			NotificationUtils.getInstance(getContext()).notifNumberAdapt(number, btnNewMessText, btnNewMessBack, true);
		}
	}

	public void notifyNewFriend() {
		final DBAdapter dba = new DBAdapter(getContext());
		// Same as notifyNewMess, but it counts pending friend offers for the friends badge.
		final ArrayList<ModelNotificationFriend> friends = dba.getFriendOffersAll();
		final int number = friends.size();
		dba.Close();
		if (number == 0) {
			btnNewFriendText.setVisibility(INVISIBLE);
			btnNewFriendBack.setVisibility(INVISIBLE);
		} else {
			btnNewFriendText.setVisibility(VISIBLE);
			btnNewFriendBack.setVisibility(VISIBLE);
			NotificationUtils.getInstance(getContext()).notifNumberAdapt(number, btnNewFriendText, btnNewFriendBack, true);
		}
	}

	@Override
	public void onClick(View v) {
		// Any tab press clears MainActivity's addFriends; unlike load, this cast is unchecked, so
		// the context must be a MainActivity.
		if (((MainActivity) context).addFriends != null) 
			((MainActivity) context).addFriends = null;
		new Handler();
		// The checks are separate ifs, but a view equals at most one button, so only one branch
		// runs.
		if (v.equals(btnHome)) {
			// The clicked button stops taking touches. onPressedAnimationEnd later re-enables every
			// other button but leaves this one locked, so the active tab cannot be pressed again.
			btnHome.setIsTouchable(false);
			SetActive(0);
		}
		if (v.equals(btnPlaces)) {
			btnPlaces.setIsTouchable(false);
			SetActive(1);
		}
		if (v.equals(btnFriends)) {
			btnFriends.setIsTouchable(false);
			SetActive(2);
		}
		if (v.equals(btnChats)) {
			btnChats.setIsTouchable(false);
			SetActive(3);
		}
		if (v.equals(btnMap)) {
			btnMap.setIsTouchable(false);
			SetActive(4);
		}
	}

	/**
	 * Starts the press from code after stopping the other buttons' animations; if the tab is
	 * already active, nothing is animated.
	 */
	public void placesClick() {
		cancelAllAnims(btnPlaces);
		if (presentActive != 1)
			btnPlaces.startPressedAnimation();
	}

	public void friendsClick() {
		cancelAllAnims(btnFriends);
		if (presentActive != 2)
			btnFriends.startPressedAnimation();
	}

	public void chatsClick() {
		cancelAllAnims(btnChats);
		if (presentActive != 3)
			btnChats.startPressedAnimation();
	}

	public void mapClick() {
		cancelAllAnims(btnMap);
		if (presentActive != 4)
			btnMap.startPressedAnimation();
	}

	/**
	 * Unlike the other tabs, pressing an already active home tab skips the animation and reloads
	 * its content directly through load.
	 */
	public void homeClick() {
		cancelAllAnims(btnHome);
		if (presentActive != 0)
			btnHome.startPressedAnimation();
		else
			load();
	}

	/**
	 * Resets presentActive to -1 after unpressing, so the next press of any tab, even the same
	 * one, animates and loads again.
	 */
	public void unpressAll() {
		cancelAllAnims();
		unpress(presentActive);
		presentActive = -1;
	}

	private void cancelAllAnims() {
		btnPlaces.cancelAllAnims();
		btnFriends.cancelAllAnims();
		btnChats.cancelAllAnims();
		btnMap.cancelAllAnims();
		btnHome.cancelAllAnims();
	}

	private void setBtnsUnclickable() {

		btnPlaces.setIsTouchable(false);
		btnFriends.setIsTouchable(false);
		btnChats.setIsTouchable(false);
		btnMap.setIsTouchable(false);
		btnHome.setIsTouchable(false);
	}

	private void setBtnsClickable() {

		btnPlaces.setIsTouchable(true);
		btnFriends.setIsTouchable(true);
		btnChats.setIsTouchable(true);
		btnMap.setIsTouchable(true);
		btnHome.setIsTouchable(true);
	}

	/**
	 * Passes whatever presentActive holds when it is called; a context that is not a MainActivity
	 * gets nothing.
	 */
	private void load() {
		if (context instanceof MainActivity)
			((MainActivity) context).LoadFromBottomMenu(presentActive);
	}

	/**
	 * The previous tab is unpressed before the new index is stored; example: active 2,
	 * SetActive(4) plays the FRIENDS unpress animation and leaves presentActive at 4.
	 */
	void SetActive(int i) {
		unpress(presentActive);
		presentActive = i;
	}

	/**
	 * Values outside 0..4, including -1, fall to default and play no animation.
	 */
	private void unpress(int presBtn) {

		switch (presBtn) {
			case 0:
				btnHome.startUnpressedAnimation();
				break;
			case 1:
				btnPlaces.startUnpressedAnimation();
				break;
			case 2:
				btnFriends.startUnpressedAnimation();
				break;
			case 3:
				btnChats.startUnpressedAnimation();
				break;
			case 4:
				btnMap.startUnpressedAnimation();
				break;
			default:
				break;
		}
	}

	/**
	 * Once the pressed animation ends, the tab content is loaded and every button except the
	 * animating one accepts touches again.
	 */
	@Override
	public void onPressedAnimationEnd(View view) {
		load();
		setBtnsClickable();
		if (view.equals(btnHome))
			btnHome.setIsTouchable(false);
		else if (view.equals(btnPlaces))
			btnPlaces.setIsTouchable(false);
		else if (view.equals(btnFriends))
			btnFriends.setIsTouchable(false);
		else if (view.equals(btnChats))
			btnChats.setIsTouchable(false);
		else if (view.equals(btnMap))
			btnMap.setIsTouchable(false);
	}

	@Override
	public void onPreStart(View view) {
		cancelAllAnims(view);
		setBtnsUnclickable();
		if (view.equals(btnHome))
			btnHome.setIsTouchable(true);
		else if (view.equals(btnPlaces))
			btnPlaces.setIsTouchable(true);
		else if (view.equals(btnFriends))
			btnFriends.setIsTouchable(true);
		else if (view.equals(btnChats))
			btnChats.setIsTouchable(true);
		else if (view.equals(btnMap))
			btnMap.setIsTouchable(true);
	}

	/**
	 * Stops the animations of the four buttons other than exept; a view that is none of the five
	 * buttons stops nothing.
	 */
	void cancelAllAnims(View exept) {
		if (exept.equals(btnHome)) {
			btnPlaces.cancelAllAnims();
			btnChats.cancelAllAnims();
			btnFriends.cancelAllAnims();
			btnMap.cancelAllAnims();
		} else if (exept.equals(btnPlaces)) {
			btnHome.cancelAllAnims();
			btnChats.cancelAllAnims();
			btnFriends.cancelAllAnims();
			btnMap.cancelAllAnims();
		} else if (exept.equals(btnFriends)) {
			btnPlaces.cancelAllAnims();
			btnChats.cancelAllAnims();
			btnHome.cancelAllAnims();
			btnMap.cancelAllAnims();
		} else if (exept.equals(btnChats)) {
			btnPlaces.cancelAllAnims();
			btnHome.cancelAllAnims();
			btnFriends.cancelAllAnims();
			btnMap.cancelAllAnims();
		} else if (exept.equals(btnMap)) {
			btnPlaces.cancelAllAnims();
			btnChats.cancelAllAnims();
			btnFriends.cancelAllAnims();
			btnHome.cancelAllAnims();
		}
	}

	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			// The listener removes itself on its first call, so the touch zones are sized once;
			// API 16 renamed the removal method, and older systems need the deprecated one.
			if (Build.VERSION.SDK_INT >= 16) {
				menu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			} else {
				menu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}

			int heightOfMenu = menu.getHeight();
			// Example: a 1080×150 bar gives each button a centered touch zone of 216×150.
			int widthOfEachButton = menu.getWidth() / 5;

			// create the extendedPadding for the buttons
			TouchUtils.enlargeTouchDelegateZone(btnChats, widthOfEachButton, heightOfMenu, TouchUtils.Gravity.CENTER);
			TouchUtils.enlargeTouchDelegateZone(btnFriends, widthOfEachButton, heightOfMenu, TouchUtils.Gravity.CENTER);
			TouchUtils.enlargeTouchDelegateZone(btnHome, widthOfEachButton, heightOfMenu, TouchUtils.Gravity.CENTER);
			TouchUtils.enlargeTouchDelegateZone(btnMap, widthOfEachButton, heightOfMenu, TouchUtils.Gravity.CENTER);
			TouchUtils.enlargeTouchDelegateZone(btnPlaces, widthOfEachButton, heightOfMenu, TouchUtils.Gravity.CENTER);

		}
	};

}
