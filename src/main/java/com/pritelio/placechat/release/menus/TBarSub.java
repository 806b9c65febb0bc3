/*
 * Inflates the tbar_main_sub layout into this view and builds a SubTabPlaces view from the
 * supplied GeoChats. addPlacesTabAnimated later puts that tab in as this view's first child, with
 * its drop-down flag set. removeTab works on a different view: the container passed to the
 * constructor, where it drops the first child. The constructor must run before either method,
 * because it creates subTabPlaces and stores the container.
 */
package com.pritelio.placechat.release.menus;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.views.AllFriends;
import com.pritelio.placechat.release.views.GeoChats;
import com.pritelio.placechat.release.views.MapView;
import com.pritelio.placechat.release.views.Rooms;
import com.pritelio.placechat.release.views.SubTabPlaces;

public class TBarSub extends RelativeLayout {

	public static final int TOP_STATE = 1; // state of head bar
	public static final int NEAREST_STATE = 3;
	Button buttonActive, buttonNearest;

	public Animation filterTabAnimationDropDown; // drop down animation for the filter tab
	public Animation filterTabAnimationFadeIn; // alpha tab draw animation
	public boolean StartDropDownOn = false;
	public boolean ExitDropUp = false;
	private MainActivity context;

	// Main head container
	private RelativeLayout tabPlace;

	private SubTabPlaces subTabPlaces;
	private GeoChats places;
	AllFriends people;
	Rooms chats;
	MapView map;
	ImageView topChats;

	public RelativeLayout headerPlaces, headerButtonsPlaces;

	View subTabPeople, subTabMap, subTabChats;

	public Animation scaleAnimation;

	/**
	 * Only c, ll and places are kept; people, chats and map are accepted but not stored in the
	 * fields of the same names.
	 */
	public TBarSub(MainActivity c, RelativeLayout ll, GeoChats places,
			AllFriends people, Rooms chats, MapView map) {
		super(c);

		this.context = c;
		// The layout is inflated with a null root and then added by hand, so it becomes a direct
		// child of this view.
		View v = inflate(c, R.layout.tbar_main_sub, null);
		this.addView(v);

		this.tabPlace = ll;
		this.places = places;
		this.subTabPlaces = new SubTabPlaces(c, this.places);
	}

	public void addPlacesTabAnimated() {
		// The flag is set before addView, so it is already true when the tab is attached.
		subTabPlaces.StartDropDownOn = true;
		// Index 0 puts the tab ahead of the inflated layout in child order.
		this.addView(subTabPlaces, 0);
	}

	public void removeTab() {
		// The guard keeps removeViewAt(0) from failing on an empty container; each call removes at
		// most one view.
		if (tabPlace.getChildCount() != 0)
			tabPlace.removeViewAt(0);
	}

}
