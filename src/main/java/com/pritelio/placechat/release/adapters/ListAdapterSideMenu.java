/*
 * Builds MainActivity's side menu list from three view types chosen by position alone: a profile
 * row first, one row per menu string, and a version row last. The constructor and
 * notifyFriendAndMessages read the friend-request and unread-message counts from DBAdapter, and
 * item rows show them as badges. Every clickable row funnels into onMenuItemClick. For a tab, it
 * hands MainActivity a tab tag through distStateName and then closes the menu. For any other item,
 * it closes the menu and starts another activity or dialog.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.AddFriendsActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.MyProfileActivity;
import com.pritelio.placechat.release.activities.SettingsActivity;
import com.pritelio.placechat.release.activities.ShopCredits;
import com.pritelio.placechat.release.activities.ShowCaseActivity;
import com.pritelio.placechat.release.models.SessionData;
import com.pritelio.placechat.release.views.AddFriends;

/**
 * MainActivity's side menu. Row 0 is the user's own profile (avatar, name, heart balance), then
 * one row per entry of R.array.left_menu_items, then the app version. So menu item i sits at list
 * position i + 1, which is the row MainActivity checks for tab i.
 */
public class ListAdapterSideMenu extends BaseAdapter {

	/** Indices into R.array.left_menu_items; items 0 to 5 are MainActivity's tabs 0 to 5. */
	private static final int ITEM_HOME = 0;
	private static final int ITEM_PLACES = 1;
	private static final int ITEM_PEOPLE = 2;
	private static final int ITEM_CHATS = 3;
	private static final int ITEM_MAP = 4;
	private static final int ITEM_FRIENDS = 5;
	/**
	 * Items from here on are not tabs; the profile row's click also reuses ITEM_MY_PROFILE.
	 */
	private static final int ITEM_MY_PROFILE = 6;
	private static final int ITEM_HEARTS_SHOP = 7;
	private static final int ITEM_STICKERS = 8;
	private static final int ITEM_INVITE_FRIENDS = 9;
	private static final int ITEM_SETTINGS = 10;
	private static final int ITEM_TUTORIAL = 11;

	/**
	 * getViewTypeCount returns 3, so the list recycles each layout only within its own type and
	 * the version row's smaller text never reaches a menu item row.
	 */
	private static final int TYPE_PROFILE = 0;
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_VERSION = 2;

	/** The request code MainActivity uses for screens it returns from. */
	private static final int REQUEST_CODE = 1123;

	/**
	 * Typed as MainActivity because onMenuItemClick reads and writes its fields (menu, bottomMenu,
	 * the state tags, addFriends).
	 */
	private final MainActivity context;
	private final String[] items;
	private final String versionName;
	private final LayoutInflater inflater;
	private final int avatarSize;

	/**
	 * Cached counts that only countNotifications updates, so badges stay stale until
	 * notifyFriendAndMessages is called.
	 */
	private int friendRequests = 0;
	private int newMessages = 0;

	/**
	 * getPackageInfo on the app's own package is the only call here that declares
	 * NameNotFoundException.
	 */
	public ListAdapterSideMenu(MainActivity context, String[] items) throws PackageManager.NameNotFoundException {
		this.context = context;
		this.items = items;
		this.versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getDimension returns pixels as a float; the cast truncates, for example 48.75 becomes
		// 48.
		this.avatarSize = (int) context.getResources().getDimension(R.dimen.list_view_ava_size);
		countNotifications();
	}

	/**
	 * Re-reads the friend-request and unread-message counts and the heart balance, and redraws
	 * the menu.
	 */
	public void notifyFriendAndMessages() {
		countNotifications();
		notifyDataSetChanged();
	}

	/**
	 * The finally block closes the adapter even when a query throws. If only the second query
	 * fails, friendRequests already holds the new value and newMessages keeps its old one.
	 */
	private void countNotifications() {
		DBAdapter dba = new DBAdapter(context);
		try {
			friendRequests = dba.getFriendOffersAll().size();
			newMessages = dba.getUnreadMessagesAll().size();
		} finally {
			dba.Close();
		}
	}

	@Override
	public int getCount() {
		// Two extra rows: the profile at 0 and the version at items.length + 1. With 12 items the
		// count is 14 and the version row is at 13.
		return items.length + 2;
	}

	@Override
	public Object getItem(int position) {
		int type = getItemViewType(position);
		if (type == TYPE_ITEM) {
			// Subtracting 1 skips the profile row, so position 1 maps to items[0].
			return items[position - 1];
		}
		// The profile row has no single backing value, so it returns null.
		return type == TYPE_VERSION ? versionName : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_PROFILE;
		}
		// With 12 items, position 12 is still TYPE_ITEM (items[11], the tutorial) and position 13
		// is TYPE_VERSION.
		return position <= items.length ? TYPE_ITEM : TYPE_VERSION;
	}

	@Override
	public boolean isEnabled(int position) {
		// The version row is disabled, so the list gives it no press state or item click.
		return getItemViewType(position) != TYPE_VERSION;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		switch (getItemViewType(position)) {
		case TYPE_PROFILE:
			return getProfileView(convertView, parent);
		case TYPE_ITEM:
			// The index passed here is the menu item index, not the list position; the click
			// listener captures it.
			return getItemView(position - 1, convertView, parent);
		default:
			return getVersionView(convertView, parent);
		}
	}

	private View getProfileView(View convertView, ViewGroup parent) {
		View view = convertView;
		// Fonts are applied only on inflation, because a recycled view already carries them.
		if (view == null) {
			view = inflater.inflate(R.layout.sidemenu_profile_item, parent, false);
			FontAdapter.setupTextView((TextView) view.findViewById(R.id.sidemenu_profile_name), FontAdapter.BOLD_FONT);
			FontAdapter.setupTextView((TextView) view.findViewById(R.id.sidemenu_profile_credits), FontAdapter.MAIN_FONT);
		}
		ImageView ava = (ImageView) view.findViewById(R.id.sidemenu_profile_ava);
		TextView name = (TextView) view.findViewById(R.id.sidemenu_profile_name);
		TextView credits = (TextView) view.findViewById(R.id.sidemenu_profile_credits);

		boolean guest = SettingsAdapter.ReadGuest(context);
		String userName = SettingsAdapter.ReadName(context);
		// The guest flag wins over any saved name; a null or empty name also falls back to the
		// guest string.
		name.setText(guest || userName == null || userName.length() == 0 ? context.getString(R.string.guest) : userName);
		// The balance is read from the SessionData singleton at bind time, so it changes on screen
		// only when the list redraws.
		credits.setText("\u2665 " + SessionData.getInstance().getCreditBalance());

		String avatar = SettingsAdapter.ReadAvatar(context);
		if (avatar != null && avatar.length() > 0) {
			ImageLoader.getInstance(context).DisplayImage(
					Utils.getImageUrlResized(context, avatar, avatarSize), ava, true, null);
		} else {
			// Clearing the drawable keeps a reused view from showing an earlier avatar.
			ava.setImageDrawable(null);
		}

		// For a guest, ITEM_MY_PROFILE shows the account dialog instead of opening the profile.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuItemClick(ITEM_MY_PROFILE);
			}
		});
		return view;
	}

	private View getItemView(final int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.sidemenu_list_item, parent, false);
			FontAdapter.setupTextView((TextView) view.findViewById(R.id.sidemenu_item_title), FontAdapter.MAIN_FONT);
			FontAdapter.setupTextView((TextView) view.findViewById(R.id.sidemenu_item_badge), FontAdapter.BOLD_FONT);
		}
		TextView title = (TextView) view.findViewById(R.id.sidemenu_item_title);
		TextView badge = (TextView) view.findViewById(R.id.sidemenu_item_badge);
		title.setText(items[index]);

		int count = 0;
		// Only People and Chats carry badges. For example, 3 pending friend requests show on
		// People, which is index 2 and list position 3.
		if (index == ITEM_PEOPLE) {
			count = friendRequests;
		} else if (index == ITEM_CHATS) {
			count = newMessages;
		}
		// Visibility is set in both branches because a recycled row may still show the badge of a
		// different index.
		if (count > 0) {
			NotificationUtils.getInstance(context).notifNumberAdapt(count, badge, null, false);
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}

		// The listener is rebound on every bind so a recycled row dispatches its current index.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuItemClick(index);
			}
		});
		return view;
	}

	private View getVersionView(View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Reuses the item layout; its own view type keeps the 12sp size set below away from
			// real item rows.
			view = inflater.inflate(R.layout.sidemenu_list_item, parent, false);
			FontAdapter.setupTextView((TextView) view.findViewById(R.id.sidemenu_item_title), FontAdapter.MAIN_FONT);
		}
		TextView title = (TextView) view.findViewById(R.id.sidemenu_item_title);
		title.setText("v" + versionName);
		title.setTextSize(12);
		// The badge is hidden explicitly because the layout is shared with item rows that show it.
		view.findViewById(R.id.sidemenu_item_badge).setVisibility(View.GONE);
		return view;
	}

	/**
	 * Tabs switch through the menu's close listener (distStateName) or the bottom menu; the other
	 * items open their screens.
	 */
	private void onMenuItemClick(int index) {
		switch (index) {
		case ITEM_HOME:
			context.menu.showContent();
			// homeClick runs only when the current state is not already "main_screen"; otherwise
			// closing the menu is enough.
			if (!"main_screen".equals(context.currentState.getTag())) {
				context.bottomMenu.homeClick();
			}
			break;
		case ITEM_PLACES:
			// Tabs 1 to 4 go through switchTab, so the tab change happens when the menu finishes
			// closing.
			switchTab(context.placesState.getTag());
			break;
		case ITEM_PEOPLE:
			switchTab(context.friendsState.getTag());
			break;
		case ITEM_CHATS:
			switchTab(context.chatsState.getTag());
			break;
		case ITEM_MAP:
			switchTab(context.mapState.getTag());
			break;
		case ITEM_FRIENDS:
			// Tab 5 is built in place rather than through switchTab.
			openAddFriendsTab();
			break;
		case ITEM_MY_PROFILE:
			if (SettingsAdapter.ReadGuest(context)) {
				// For a guest the menu stays open, because showContent is not called on this
				// branch.
				context.accGuestDialog.show();
			} else {
				context.menu.showContent();
				// Started for result with REQUEST_CODE so MainActivity's result handling receives
				// the profile's return.
				context.startActivityForResult(new Intent(context, MyProfileActivity.class), REQUEST_CODE);
			}
			break;
		case ITEM_HEARTS_SHOP:
			context.menu.showContent();
			// The analytics event is sent before the activity starts, with FROM_SIDE_MENU as its
			// source.
			AnalyticsUtils.SendCreditsShopEnter(context, AnalyticsUtils.FROM_SIDE_MENU);
			context.startActivity(new Intent(context, ShopCredits.class)
					.putExtra(ShopCredits.FROM_WHICH, ShopCredits.MENU_SCREEN));
			break;
		case ITEM_STICKERS:
			context.menu.showContent();
			AnalyticsUtils.SendStickerEnter(context, AnalyticsUtils.FROM_SIDE_MENU);
			// The value is appended to ShowCaseActivity's screen name, like "_Chat" from the chat.
			context.startActivity(new Intent(context, ShowCaseActivity.class)
					.putExtra(ShowCaseActivity.FROM_WHAT, "_" + AnalyticsUtils.FROM_SIDE_MENU));
			break;
		case ITEM_INVITE_FRIENDS:
			context.menu.showContent();
			context.startActivity(new Intent(context, AddFriendsActivity.class)
					.putExtra(AddFriends.INVITE_FROM_WHICH_PLACE, AnalyticsUtils.INVITE_FROM_SIDE_MENU));
			break;
		case ITEM_SETTINGS:
			context.menu.showContent();
			context.startActivity(new Intent(context, SettingsActivity.class));
			break;
		case ITEM_TUTORIAL:
			context.menu.showContent();
			// The tutorial is started through the toolbar after the menu closes.
			context.tbarMain.performTutorClick();
			break;
		default:
			// Unknown indices do nothing and leave the menu open.
			break;
		}
	}

	/**
	 * MainActivity's close listener switches to the tab whose tag differs from the one the menu
	 * was opened on.
	 */
	private void switchTab(String tag) {
		// Order matters: distStateName must hold the new tag before showContent triggers the close
		// listener that reads it.
		context.distStateName = tag;
		context.menu.showContent();
	}

	/**
	 * Tab 5: the add-friends screen (registration step 4's view) in the main content area.
	 */
	private void openAddFriendsTab() {
		context.menu.showContent();
		// Bottom-menu buttons are unpressed before tab 5 loads.
		context.bottomMenu.unpressAll();
		context.LoadFromBottomMenu(5);
		RelativeLayout activeZone = (RelativeLayout) context.findViewById(R.id.fl_active_zone);
		// The AddFriends view is built only when fl_active_zone exists after
		// LoadFromBottomMenu(5); otherwise the tab loads without it.
		if (activeZone != null) {
			// Kept in context.addFriends so MainActivity holds a reference to the live view.
			context.addFriends = new AddFriends(context, activeZone, AnalyticsUtils.INVITE_FROM_SIDE_MENU);
		}
	}
}
