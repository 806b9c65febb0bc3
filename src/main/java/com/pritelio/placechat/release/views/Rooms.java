/*
 * Shows the chat rooms screen: the session's rooms split into three lists (all rooms, rooms whose
 * type is not "tetatet", and rooms whose type is "tetatet"), each sorted with unread rooms first
 * and then by newest last message. Two pull-to-refresh lists take turns as the visible one.
 * Switching state fills the hidden list and slides it in, and the two lists swap roles afterwards.
 * Touch events drag the sub-tab header up and down. Removing a room fades its row before deleting
 * the room from all three lists, the database and the online service.
 */
package com.pritelio.placechat.release.views;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.ListAdapterRooms;
import com.pritelio.placechat.release.models.AdapterList;
import com.pritelio.placechat.release.models.ModMessageFull;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.SessionDataRooms;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import garvonex.pulltorefreshlistview.widget.RefreshableListView;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshLV;

public class Rooms extends RelativeLayout {

	/**
	 * State numbers are ordered: calcAnimationDirection treats a move to a higher number as a
	 * slide to the left.
	 */
	private static final int ALL_STATE = 1;
	public static final String CHATS_ALL_SCREEN = "Chats_All";
	public static final String CHATS_GEO_SCREEN = "Chats_Geo";
	public static final String CHATS_PRIVATE_SCREEN = "Chats_Private";	
	public static final int GEO_STATE = 2;
	public static final int TAT_STATE = 3;
	public int state = ALL_STATE;
	private PullToRefreshLV lvRooms2;
	private ListAdapterRooms adapter2;
	/**
	 * lvCurrent is the list on screen. lvPrevious is the off-screen list that receives the next
	 * state's data, and the two swap when the slide animation ends.
	 */
	private PullToRefreshLV lvCurrent;
	private PullToRefreshLV lvPrevious;
	/**
	 * y is the raw touch Y used as the drag anchor, and pos is the header translation, kept
	 * between -tabHeight (hidden) and 0 (shown).
	 */
	private float y;
	private float pos = 0;
	private float tabHeight = getResources().getDimension(R.dimen.tab_height);
	
	public PullToRefreshLV lvRooms;
	public ListAdapterRooms adapter;
	/**
	 * Maps a room's sId to the room; update() fills it from the full list.
	 */
	public HashMap<String, ModRoom> roomIdMap = new HashMap<String, ModRoom>();
	private AdapterList<ModRoom> arrayRoomsALL;
	private AdapterList<ModRoom> arrayRoomsGEO;
	private AdapterList<ModRoom> arrayRoomsTAT;

	public TextView noChatsTV;
	private MainActivity context;

	HashMap<ModRoom, Long> hashMap;

	HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();

	public Rooms(final MainActivity context) {
		super(context);
		this.context = context;
		addView(inflate(context, R.layout.rooms_list, null));
		lvRooms = (PullToRefreshLV) this.findViewById(R.id.lvRooms);
		lvRooms2 = (PullToRefreshLV) this.findViewById(R.id.lvRoomsTmp);
		lvCurrent = lvRooms;
		lvPrevious = lvRooms2;
		
		Utils.setupPullToRefreshLV(lvRooms, context);
		Utils.setupPullToRefreshLV(lvRooms2, context);
		lvRooms.setDivider(null);
		lvRooms2.setDivider(null);
		
		arrayRoomsALL = new AdapterList<ModRoom>();
		arrayRoomsGEO = new AdapterList<ModRoom>();
		arrayRoomsTAT = new AdapterList<ModRoom>();
		
		noChatsTV = (TextView) findViewById(R.id.no_chats_yet);
		FontAdapter.setupTextView(noChatsTV, "fonts/gothic.ttf");
		
		// Until update() runs, the first list shows the ALL rooms and the second holds the GEO
		// rooms.
		adapter = new ListAdapterRooms(context, arrayRoomsALL, lvRooms, this);
		adapter2 = new ListAdapterRooms(context, arrayRoomsGEO, lvRooms, this);
		lvRooms.setAdapter(adapter);
		lvRooms2.setAdapter(adapter2);

		lvCurrent.setOnPullDownUpdateTask(new RefreshableListView.OnUpdateTask() {
			@Override
			public void onUpdateStart() {
			}

			@Override
			public void updateUI() {
			}

			@Override
			public void updateBackground() {
			}
		});
		
		lvPrevious.setOnPullDownUpdateTask(new RefreshableListView.OnUpdateTask() {
			@Override
			public void onUpdateStart() {
			}

			@Override
			public void updateUI() {
			}

			@Override
			public void updateBackground() {
			}
		});
		
		// Both lists report their scroll state to showAvaLogic, which always acts on the current
		// adapter, whichever list scrolled.
		lvRooms.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				showAvaLogic(context, view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
		
		lvRooms2.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				showAvaLogic(context, view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
	}
	
	/**
	 * A state outside the three constants sends no screen event.
	 */
	public void sendAnalytics(){
		switch (state) {
		case ALL_STATE:
			AnalyticsUtils.SendScreen(context, CHATS_ALL_SCREEN);
			break;
		case GEO_STATE:
			AnalyticsUtils.SendScreen(context, CHATS_GEO_SCREEN);
			break;
		case TAT_STATE:
			AnalyticsUtils.SendScreen(context, CHATS_PRIVATE_SCREEN);
			break;
		}
	}

	/**
	 * True while a state change is animating between the two lists; set by checkState and cleared
	 * when the slide ends.
	 */
	private boolean isHorizontalScrollEnabled = false;

	/**
	 * listView1 slides out and listView2 slides in from the opposite edge. On a screen 1080 px
	 * wide with animationToLeft true, listView1 moves x from 0 to -1080 and listView2 from 1080 to
	 * 0; otherwise both movements are mirrored. The interpolator pulls back briefly and overshoots
	 * the end.
	 */
	private void doAnimation(boolean animationToLeft, int newState, final ListView listView1, final ListView listView2){
		int duration = 500;
		final int startPositionX;
		final ObjectAnimator anim1;
		final ObjectAnimator anim2;
		int width = context.getResources().getDisplayMetrics().widthPixels;
		
		if (animationToLeft){
			anim1 = ObjectAnimator.ofFloat(listView1, "x", 0, -width);
			anim2 = ObjectAnimator.ofFloat(listView2, "x", width, 0);
			startPositionX = width;
		}else{
			anim1 = ObjectAnimator.ofFloat(listView1, "x", 0, width);
			anim2 = ObjectAnimator.ofFloat(listView2, "x", -width, 0);
			startPositionX = -width;
		}

		AnticipateOvershootInterpolator interpolator = 
		        new AnticipateOvershootInterpolator(1.2f);
		
		anim1.setDuration(duration);
		anim2.setDuration(duration);
		anim1.setInterpolator(interpolator);
		anim2.setInterpolator(interpolator);

		anim1.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				// Places the incoming list at its start edge before both become visible, so it
				// does not show at its old position on the first frame.
				ViewHelper.setX(listView2, startPositionX);
				listView1.setVisibility(View.VISIBLE);
				listView2.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				// Roles swap only here, so getAdapterCurrent returns the new list's adapter once
				// the slide is over; sorting and redraw then set the empty-list label for that
				// list.
				lvCurrent = (PullToRefreshLV) listView2;
				lvPrevious = (PullToRefreshLV) listView1;
				listView1.setVisibility(View.GONE);
				isHorizontalScrollEnabled = false;
				sortByLastMessage();
				redraw();
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		anim1.start();
		anim2.start();
	}
	
	/**
	 * checkState and calcAnimationDirection both compare with the old state, so they must run
	 * before setState. Example: going from ALL (1) to private (3), the hidden adapter gets the
	 * private list and the lists slide left. When the state is the same, the current adapter is
	 * simply rebound, sorted and refreshed.
	 */
	void update(int newState){
		checkState(newState);	
		boolean animDirection = calcAnimationDirection(newState);
		if (isHorizontalScrollEnabled){
			getAdapterSecondary().values = getListFromState(newState);
			getAdapterSecondary().notifyDataSetChanged();
			// In this branch, sorting is deferred to the animation's end listener.
			doAnimation(animDirection, newState, lvCurrent, lvPrevious);
		}else{
			getAdapterCurrent().values = getListFromState(newState);
			sortByLastMessage();
			getAdapterCurrent().notifyDataSetChanged();
			getAdapterSecondary().notifyDataSetChanged();
		}
		setState(newState);
	}

	private boolean calcAnimationDirection(int newState){
		return newState > state;
	}
	
	private AdapterList<ModRoom> getListFromState(int state){
		AdapterList<ModRoom> list = null;
		switch (state) {
		case ALL_STATE:
			list = arrayRoomsALL;
			break;
		case GEO_STATE:
			list =  arrayRoomsGEO;
			break;
		case TAT_STATE:
			list =  arrayRoomsTAT;
			break;
		}
		return list;
	}
	
	private void setState(int newState){
		state = newState;
		sendAnalytics();
	}

	/**
	 * The list's adapter is a HeaderViewListAdapter, so the ListAdapterRooms is taken from inside
	 * it; getAdapterSecondary does the same for lvPrevious.
	 */
	public ListAdapterRooms getAdapterCurrent() {
		HeaderViewListAdapter mAdapter = (HeaderViewListAdapter) lvCurrent.getAdapter();
		return (ListAdapterRooms) mAdapter.getWrappedAdapter();
	}
	
	ListAdapterRooms getAdapterSecondary() {
		HeaderViewListAdapter mAdapter = (HeaderViewListAdapter) lvPrevious.getAdapter();
		return (ListAdapterRooms) mAdapter.getWrappedAdapter();
	}

	private void checkState(int newState){
		isHorizontalScrollEnabled = newState != state;
	}
	
	/**
	 * Rebuilds all three lists from the session's rooms, binds the list for the current state to
	 * the visible adapter and empties the hidden adapter.
	 */
	public void update() {
		DBAdapter dba = new DBAdapter(context);
		final List<ModRoom> rooms = SessionDataRooms.getInstance(context).getRooms().getList();
		arrayRoomsALL = new AdapterList<ModRoom>(rooms);
		arrayRoomsGEO = new AdapterList<ModRoom>(rooms);
		arrayRoomsTAT = new AdapterList<ModRoom>(rooms);
		
		// filter keeps the rooms for which evaluate returns true and removes the others in place.
		CollectionUtils.filter(arrayRoomsGEO, new Predicate<ModRoom>() {
			
			@Override
			public boolean evaluate(ModRoom e) {
				return !e.type.equals("tetatet");
			}
		});
		
		CollectionUtils.filter(arrayRoomsTAT, new Predicate<ModRoom>() {
			
			@Override
			public boolean evaluate(ModRoom e) {
				return e.type.equals("tetatet");
			}
		});

		for (ModRoom room:arrayRoomsALL)
		{
			roomIdMap.put(room.sId, room);
		}

		dba.Close();
		getAdapterCurrent().values = getListFromState(state);
		sortByLastMessage();
		getAdapterCurrent().notifyDataSetChanged();
		getAdapterSecondary().values = new AdapterList<ModRoom>();
		getAdapterSecondary().notifyDataSetChanged();
	}

	/**
	 * Shows the "no chats" label when the visible list is empty and hides it otherwise.
	 */
	public void redraw() {
		ListAdapterRooms ad = getAdapterCurrent();
		if (ad != null) {
			if (ad.values.size() == 0) {
				noChatsTV.setVisibility(View.VISIBLE);
			} else {
				noChatsTV.setVisibility(View.GONE);
			}
			getAdapterCurrent().notifyDataSetChanged();
		}
	}

	/**
	 * Unread rooms come first; otherwise the room with the newer last message comes first.
	 * Example: if A has unread messages and B has none, A is placed first whatever their times;
	 * two read rooms with times 200 and 100 put 200 first. A room with no last message counts as
	 * time 0, so it sorts after rooms that have one. All three lists are sorted because any of
	 * them can be shown next.
	 */
	public void sortByLastMessage() {
		Comparator<ModRoom> comparator = new Comparator<ModRoom>() {
			@Override
			public int compare(ModRoom lhs, ModRoom rhs) {
				ModMessageFull rhsMess = rhs.lastMessage;
				ModMessageFull lhsMess = lhs.lastMessage;
				boolean rhsHasUnread = false;
				if(rhs.unreadMessages !=0)
				{
					rhsHasUnread = true;
				}
				
				boolean lhsHasUnread = false;
				if(lhs.unreadMessages !=0)
				{
					lhsHasUnread = true;
				}
				
				long rhsUnixTime = 0;
				long lhsUnixTime = 0;
				if (rhsMess != null) {
					rhsUnixTime = Long
							.valueOf(rhsMess.unixtime) * 1000;
				}
				if (lhsMess != null) {
					lhsUnixTime = Long
							.valueOf(lhsMess.unixtime) * 1000;
				}
				
				if(rhsHasUnread){
					if(!lhsHasUnread)
						return 1;
					}
				else if(lhsHasUnread){
					return -1;
				}	
				return rhsUnixTime > lhsUnixTime ? 1 : lhsUnixTime > rhsUnixTime ? -1 : 0;
			}
		};
		Collections.sort(arrayRoomsALL, comparator);
		Collections.sort(arrayRoomsGEO, comparator);
		Collections.sort(arrayRoomsTAT, comparator);
	}

	/**
	 * An empty id redraws the list and returns true. Any other id is passed to the adapter's
	 * notifyNewMess and the method returns false, as it also does when there is no current
	 * adapter.
	 */
	public boolean notifyNewMessage(String newMessId, ModMessageFull mess) {
		boolean isSuccesfulNotify = false;
		if (getAdapterCurrent() != null) {
			if (newMessId.contentEquals("")){
				redraw();
				isSuccesfulNotify = true;
			}
			else{
				getAdapterCurrent().notifyNewMess(newMessId);
			}
		}
		return isSuccesfulNotify;
	}

	/**
	 * Set by removeView; nothing in this class clears it.
	 */
	public boolean isChenged = false;

	/**
	 * index is a position in the current adapter's data. The row is found among the visible
	 * children by the sid in its ViewHolder; if none matches, the first visible child fades
	 * instead. The room's data, database row and chat membership are removed only when the 250 ms
	 * fade ends.
	 */
	public void removeView(final int index){
		isChenged = true;
		final ModRoom itemToDel = getAdapterCurrent().getItem(index);
		
		int listViewPosition = 0;
		for (int i = 0; i < lvCurrent.getChildCount(); i++)
		{
			if ((lvCurrent.getChildAt(i).getTag() != null) && (((ListAdapterRooms.ViewHolder)lvCurrent.getChildAt(i).getTag()).sid.equals(itemToDel.sId)))
			{
				listViewPosition = i;
				break;
			}
		}
		
		final View v = lvCurrent.getChildAt(listViewPosition);
		
		AlphaAnimation tAnim = new AlphaAnimation(1f, 0f);
		tAnim.setDuration(250);
		tAnim.setFillBefore(false);
		tAnim.setAnimationListener(new Animation.AnimationListener () {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removed from every list, since the room sits in the ALL list and in one of the
				// filtered lists.
				arrayRoomsALL.remove(itemToDel);
				arrayRoomsGEO.remove(itemToDel);
				arrayRoomsTAT.remove(itemToDel);

				getAdapterCurrent().notifyDataSetChanged();
				getAdapterSecondary().notifyDataSetChanged();
				DBAdapter dba = new DBAdapter(context);
				dba.DeleteRoom(itemToDel.sId);
				dba.Close();
				context.getOnlineServiceManager().leaveChat(itemToDel.sId, itemToDel.type);
				context.bottomMenu.notifyNewMess();
			}
		});
		
		v.startAnimation(tAnim);
	}

	/**
	 * Every event is passed to super, and the method returns true whatever the children did.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Remember where the motion event started
			y = ev.getRawY();
			super.dispatchTouchEvent(ev);
			break;

		case MotionEvent.ACTION_UP: {
			// On release the header snaps into place. With tabHeight 100, a drag to pos -60 passes
			// the half mark and hides the header at -100, while a drag to -40 restores it at 0.
			if (-pos > tabHeight / 2) {
				pos = -tabHeight;
				context.subTabRooms.tabHided = true;
			}
			else {
				pos = 0;
				context.subTabRooms.tabHided = false;
			}
			context.subTabRooms.header.setTranslationY(pos);
			super.dispatchTouchEvent(ev);
			break;
		}

		case MotionEvent.ACTION_CANCEL:
			super.dispatchTouchEvent(ev);
			break;

		case MotionEvent.ACTION_MOVE: {

			// The header moves only while mState is neither 2 nor 5 and the list's content does
			// not fit entirely on screen.
			if ((lvCurrent.mState != 2) && 
					(lvCurrent.mState != 5) && 
					(lvCurrent.isBothBordersOnScreen() == false))
			{
				// These branches move the anchor y so the finger is never more than tabHeight away
				// from it, which keeps pos within that range.
				if (context.subTabRooms.tabHided)
				{
					if (y - ev.getRawY() > 0) {
						y = ev.getRawY();
					}
					else if ((0 > y - ev.getRawY()) && ((ev.getRawY() - y) > tabHeight)) {
						y = ev.getRawY() - tabHeight;
					}
				}
				else
				{
					if (y - ev.getRawY() > 0) {
						if (y - ev.getRawY() > tabHeight) {
							y = ev.getRawY() + tabHeight;
						}
					} else if (0 > y - ev.getRawY()) {
						y = ev.getRawY();
					}
				}
	
				// When hidden, with tabHeight 100, dragging down 30 px gives pos -(100 - 30) =
				// -70. When shown, dragging up 30 px gives pos -30.
				if (context.subTabRooms.tabHided)
				{
					if (pos != y - ev.getRawY()) {
						pos = -(tabHeight + (y - ev.getRawY()));
						context.subTabRooms.header.setTranslationY(pos);
					}
				}
				else
				{
					if (pos != ev.getRawY() - y) {
						pos = ev.getRawY() - y;
						context.subTabRooms.header.setTranslationY(pos);
					}
				}
			}
			super.dispatchTouchEvent(ev);
			break;
		}

		default:
			super.dispatchTouchEvent(ev);
			break;
		}
		return true;
	}
	
	private void showAvaLogic(final MainActivity context, AbsListView view, int scrollState)
	{
		try
		{
			// Stores the scroll state on the visible adapter and refreshes it once scrolling
			// stops; any exception is caught and dropped.
			getAdapterCurrent().currentScrollState = scrollState;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				getAdapterCurrent().notifyDataSetChanged();
			}
		}
		catch (Exception ex)
		{
			
		}
	}
}
