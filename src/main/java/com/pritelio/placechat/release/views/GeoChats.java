/*
 * Shows chat places in one of three orders (nearest, by rating, top) and slides between orders
 * using two list views that swap roles. RefreshChatList and RefreshActiveRooms load room data into
 * three backing lists. update and redraw then point the visible or hidden list's adapter at the
 * list for a state and notify it. On a state change the hidden list gets the new rows and slides
 * in while the visible one slides out, and the two then swap as current and previous. Touch
 * dispatch also drags a tab header owned by the activity with vertical finger movement and snaps
 * it when the finger lifts.
 */
package com.pritelio.placechat.release.views;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.UpdateReminder;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.PlaceProfileActivity;
import com.pritelio.placechat.release.adapters.ListAdapterGeoChats;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModRoom;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import garvonex.pulltorefreshlistview.widget.RefreshableListView;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshLV;

public class GeoChats extends RelativeLayout {

    /**
     * The owning activity; the code reads and writes its subTabPlaces header, waitView and state
     * fields directly.
     */
    private MainActivity context;
    /**
     * lvChats and lvChats2 never change; lvChatsCurrent and lvChatsPrevious record which of them
     * is on screen at the moment.
     */
    public PullToRefreshLV lvChats;
    private PullToRefreshLV lvChats2;

    private ListAdapterGeoChats adapter;
    private ListAdapterGeoChats adapter2;

    /**
     * Backing lists for the three states; getListFromState hands out these objects themselves, so
     * adapters share them with this view.
     */
    private ArrayList<ModRoom> arrayNearestRooms;
    private ArrayList<ModRoom> arrayPopularRooms;
    private ArrayList<ModRoom> arrayTopRooms;
    LinearLayout ll_main;
    public static final String PLACES_SCREEN_NEAR = "Places_Near";
    public static final String PLACES_SCREEN_POPULAR = "Places_Popular";
    public static final String PLACES_SCREEN_FIND = "Places_Find";
    public static final String PLACES_SCREEN_FOUND_FIND = "Places_Found_Find";

    public static final int TOP_STATE = 1;
    public static final int POPULAR_STATE = 2;
    public static final int NEAREST_STATE = 3;
    /**
     * Starts at NEAREST_STATE and changes only through setState at the end of update.
     */
    public int state = NEAREST_STATE;
    /**
     * True from an update with a new state until the slide animation ends; update reads it to
     * choose between sliding and refreshing in place.
     */
    private boolean isHorizontalScrollEnabled = false;

    /**
     * Header translationY during a drag, kept between 0 (fully shown) and -tabHeight (fully
     * hidden) and snapped to one of those on release.
     */
    private float pos = 0;
    /**
     * Raw screen Y the drag is measured from; moves re-set it so the finger never gets more than
     * tabHeight away from it.
     */
    private float y;
    /**
     * Field initializers run after super(context), so getResources already works here.
     */
    private float tabHeight = getResources().getDimension(R.dimen.tab_height);
    /**
     * These match the idle, touch-scroll and fling constants of AbsListView.OnScrollListener, so
     * they compare directly with the scrollState the listeners receive.
     */
    private static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_MOVING = 1;
    public static final int SCROLL_STATE_INERTIAL = 2;

    /**
     * The off-screen list; update loads the next state's rows into it before it slides in.
     */
    private PullToRefreshLV lvChatsPrevious;
    private PullToRefreshLV lvChatsCurrent;

    public GeoChats(MainActivity context) {
        super(context);
        addView(inflate(context, R.layout.chats_onplaces, null));
        this.context = context;

        lvChats = (PullToRefreshLV) findViewById(R.id.lvChatsOnPlacesNearest);
        lvChats2 = (PullToRefreshLV) findViewById(R.id.lvChatsOnPlacesNearestTmp);

        // Opens the place profile for the tapped row's room, read from the row's ViewHolder tag;
        // rows with no tag are ignored. Request code 1123 is what the activity's onActivityResult
        // will receive.
        lvChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListAdapterGeoChats.ViewHolder mHolder = (ListAdapterGeoChats.ViewHolder) view.getTag();
                ModRoom room;
                if (mHolder != null) {
                    room = mHolder.room;
                } else {
                    return;
                }
                context.startActivityForResult(
                        new Intent(context, PlaceProfileActivity.class).putExtra("from_what", "_Places").putExtra("place_id", room.sId), 1123);
            }
        });

        // Same handler as the first list, so taps work whichever list is current after a swap.
        lvChats2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListAdapterGeoChats.ViewHolder mHolder = (ListAdapterGeoChats.ViewHolder) view.getTag();
                ModRoom room;
                if (mHolder != null) {
                    room = mHolder.room;
                } else {
                    return;
                }
                context.startActivityForResult(
                        new Intent(context, PlaceProfileActivity.class).putExtra("from_what", "_Places").putExtra("place_id", room.sId), 1123);
            }
        });

        // Starts with lvChats on screen and lvChats2 as the hidden list.
        lvChatsCurrent = lvChats;
        lvChatsPrevious = lvChats2;

        Utils.setupPullToRefreshLV(lvChats, getContext());
        Utils.setupPullToRefreshLV(lvChats2, getContext());

        lvChats.setDivider(null);
        lvChats2.setDivider(null);

        arrayNearestRooms = new ArrayList<ModRoom>();
        arrayPopularRooms = new ArrayList<ModRoom>();
        arrayTopRooms = new ArrayList<ModRoom>();
        // These bindings last only until the first update or redraw, which replace each adapter's
        // values with the list for the requested state.
        adapter = new ListAdapterGeoChats(context, arrayNearestRooms);
        adapter2 = new ListAdapterGeoChats(context, arrayTopRooms);

        // Both lists report to onScrollChangeLogic, which acts only on the current list's adapter.
        lvChats.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                onScrollChangeLogic(context, view, scrollState);
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        lvChats2.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                onScrollChangeLogic(context, view, scrollState);
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        lvChats.setAdapter(adapter);
        lvChats2.setAdapter(adapter2);
    }

    /**
     * Example: state is NEAREST (3) and update(TOP_STATE = 1) arrives. checkState sets the flag,
     * direction is 1 > 3 = false, the hidden list receives arrayTopRooms and slides in from the
     * left, then state becomes 1. Repeating the same state only refreshes the visible adapter.
     */
    public void update(int parseState) {
        checkState(parseState);
        setUpdateTask();

        // Must be computed before setState overwrites state, since it compares against the old
        // value.
        boolean direction = calcAnimationDirection(parseState);
        if (isHorizontalScrollEnabled) {
            // The hidden list is filled before the animation starts, so it already shows rows as
            // it slides in.
            getAdapterSecondary().values = getListFromState(parseState);
            getAdapterSecondary().notifyDataSetChanged();
            doAnimation(direction, parseState, lvChatsCurrent, lvChatsPrevious);
        } else {
            getAdapterCurrent().values = getListFromState(parseState);
            getAdapterCurrent().notifyDataSetChanged();
        }
        setState(parseState);
    }

    /**
     * True when moving to a higher constant, e.g. TOP (1) to POPULAR (2), which slides the content
     * leftward.
     */
    private boolean calcAnimationDirection(int parseState) {
        return parseState > state;
    }

    /**
     * Returns the shared list object, not a copy; any value other than the three state constants
     * gives null.
     */
    private ArrayList<ModRoom> getListFromState(int parseState) {
        ArrayList<ModRoom> arrayNew = null;

        switch (parseState) {
            case NEAREST_STATE:
                arrayNew = arrayNearestRooms;
                break;
            case POPULAR_STATE:
                arrayNew = arrayPopularRooms;
                break;
            case TOP_STATE:
                arrayNew = arrayTopRooms;
                break;

        }
        return arrayNew;
    }

    /**
     * Выключаем возможность перелистывателя во время анимации и до тех пор пока не сменится локальный UI State
     *
     * @param parseState Параметр состояния который пришел через onClickMethod
     */
    void checkState(int parseState) {
        // Despite the note above, the flag becomes true whenever the requested state differs from
        // the current one; doAnimation's end handler sets it back to false.
        isHorizontalScrollEnabled = parseState != state;
    }

    /**
     * listView1 is the outgoing list and listView2 the incoming one; both move along the "x"
     * property by one screen width.
     */
    private void doAnimation(boolean direction, final int parseState, final ListView listView1,
                             final ListView listView2) {
        //встановлюємо параметри анімації
        int duration = 500;
        int startPositionX;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        ObjectAnimator animListview1;
        ObjectAnimator animListview2;
        // For direction true with a width of 1080, the outgoing list goes 0 → -1080 (off left) and
        // the incoming one 1080 → 0. False mirrors both moves.
        if (direction) {
            animListview1 = ObjectAnimator.ofFloat(listView1, "x", 0, -width);
            animListview2 = ObjectAnimator.ofFloat(listView2, "x", width, 0);
            startPositionX = width;
        } else {
            animListview1 = ObjectAnimator.ofFloat(listView1, "x", 0, width);
            animListview2 = ObjectAnimator.ofFloat(listView2, "x", -width, 0);
            startPositionX = -width;
        }
        // Both animators share the tension 1.2 interpolator and the 500 ms duration, so the two
        // lists move in step.
        AnticipateOvershootInterpolator animInterp = new AnticipateOvershootInterpolator(1.2f);
        animListview1.setDuration(duration);
        animListview2.setDuration(duration);
        animListview1.setInterpolator(animInterp);
        animListview2.setInterpolator(animInterp);

        final int startX = startPositionX;
        // Only the first animator has a listener; both start together with equal durations, so its
        // end marks the end of the whole slide.
        animListview1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Places the incoming list at its start edge before making it visible, so it does
                // not appear at its old position first.
                ViewHelper.setX(listView2, startX);
                listView1.setVisibility(View.VISIBLE);
                listView2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Swaps roles, so getAdapterCurrent, the scroll logic and touch handling now use
                // the list that slid in; the outgoing list is hidden and sliding is allowed again.
                lvChatsCurrent = (PullToRefreshLV) listView2;
                lvChatsPrevious = (PullToRefreshLV) listView1;
                
                listView1.setVisibility(GONE);
                isHorizontalScrollEnabled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        animListview1.start();
        animListview2.start();
    }

    /**
     * Replaces the contents in place, so any adapter whose values is arrayTopRooms shows the new
     * rows on its next notify. Nothing is notified here; redraw(TOP_STATE) does that.
     */
    public void RefreshActiveRooms(ArrayList<ModRoom> activeRooms) {
        System.out.println("ONLINE SERVICE PLACES : refreshActiveList");
        arrayTopRooms.clear();
        arrayTopRooms.addAll(activeRooms);
    }

    /**
     * Builds two new sorted copies of the same input. Adapters still holding the old list objects
     * keep showing old rows until update or redraw hands them the new ones.
     */
    public void RefreshChatList(ArrayList<ModRoom> chatRooms) {
        System.out.println("ONLINE SERVICE PLACES : refreshChatList");

        arrayPopularRooms = new ArrayList<ModRoom>(chatRooms);

        sortByPop();
        arrayNearestRooms = new ArrayList<ModRoom>(chatRooms);

        sortByDist();
        // Re-registers the pull-down listener on whichever lists are current and previous now.
        setUpdateTask();
    }

    /**
     * Refreshes only the visible list. POPULAR_STATE here refreshes it when it shows nearest or
     * popular rooms, both rebuilt by RefreshChatList; TOP_STATE refreshes only while showing top
     * rooms; any other combination does nothing.
     */
    public void redraw(int parsedState) {
        //* Если Рейтинг перерисовалься и тут юзер стоит в рейтинге то перерисовываем его
        if ((state == NEAREST_STATE || state == POPULAR_STATE) && (parsedState == POPULAR_STATE)) {
            context.subTabPlaces.animateTopPlaces();
            getAdapterCurrent().values = getListFromState(state);
            getAdapterCurrent().notifyDataSetChanged();
        } else
            //* Если Топ перерисовывается и я на топе то перерисовываемся
            if (state == TOP_STATE && parsedState == TOP_STATE) {
                getAdapterCurrent().values = getListFromState(state);
                getAdapterCurrent().notifyDataSetChanged();
            }
    }

    public void setUpdateTask() {
        // One listener serves both lists, so pull-down works whichever list is current after a
        // swap.
        RefreshableListView.OnUpdateTask listener = new RefreshableListView.OnUpdateTask() {

            @Override
            public void updateUI() {
            }

            @Override
            public void updateBackground() {

            }

            @Override
            public void onUpdateStart() {
                // Acts only while the activity's current state is its places state; it then shows
                // the wait view and queries with the location SettingsAdapter reads.
                if (context.currentState == context.placesState) {
                    UpdateReminder.getInstance().setPlaces(true);
                    context.waitView.show();
                    context.currentState.query(SettingsAdapter.ReadLocation(context));
                }
            }

        };
        lvChatsCurrent.setOnPullDownUpdateTask(listener);
        lvChatsPrevious.setOnPullDownUpdateTask(listener);
    }

    /**
     * Installs a listener whose callbacks do nothing, so pulling down on either list starts no
     * query.
     */
    public void setUpdateTaskEmpty() {
        RefreshableListView.OnUpdateTask listener = new RefreshableListView.OnUpdateTask() {

            @Override
            public void updateUI() {
            }

            @Override
            public void updateBackground() {

            }

            @Override
            public void onUpdateStart() {

            }
        };

        lvChatsCurrent.setOnPullDownUpdateTask(listener);
        lvChatsPrevious.setOnPullDownUpdateTask(listener);
    }

    public ListAdapterGeoChats getAdapterCurrent() {
        // Expects the list's adapter to be a HeaderViewListAdapter wrapping a ListAdapterGeoChats;
        // otherwise the cast throws. The result follows lvChatsCurrent, which changes after each
        // slide.
        return (ListAdapterGeoChats) ((HeaderViewListAdapter) lvChatsCurrent.getAdapter()).getWrappedAdapter();
    }

    ListAdapterGeoChats getAdapterSecondary() {
        return (ListAdapterGeoChats) ((HeaderViewListAdapter) lvChatsPrevious.getAdapter()).getWrappedAdapter();
    }

    /**
     * Highest rating first: 4.5 vs 3.0 returns -1, so 4.5 comes first. Equal ratings return 0, and
     * since Collections.sort is stable they keep their input order.
     */
    private void sortByPop() {
        Collections.sort(arrayPopularRooms, new Comparator<ModRoom>() {

            public int compare(ModRoom room1, ModRoom room2) {
                float rate1 = room1.getRating();
                float rate2 = room2.getRating();
                return rate1 > rate2 ? -1 : rate1 < rate2 ? 1 : 0;
            }
        });

    }

    /**
     * Shortest distance first, e.g. 120 before 800; ties keep their input order.
     */
    private void sortByDist() {
        Collections.sort(arrayNearestRooms, new Comparator<ModRoom>() {

            public int compare(ModRoom room1, ModRoom room2) {
                return room1.distance < room2.distance ? -1 : room1.distance > room2.distance ? 1 : 0;
            }
        });
    }

    private void onScrollChangeLogic(MainActivity context, AbsListView view, int scrollState) {
        try {
                // Stores the scroll state on the current adapter whichever list reported it, and
                // on idle notifies it so the rows redraw. Any exception, such as a failed cast in
                // getAdapterCurrent, is dropped.
                getAdapterCurrent().currentScrollState = scrollState;
                if (scrollState == SCROLL_STATE_IDLE) {
                    getAdapterCurrent().notifyDataSetChanged();
                }
        } catch (Exception e) {
            return;
        }
    }

    private void setState(int new_state) {
        // Only NEAREST and TOP send a screen event, with TOP reported as Places_Popular;
        // POPULAR_STATE changes state silently.
        state = new_state;
        if (state == NEAREST_STATE) {
            AnalyticsUtils.SendScreen(context, PLACES_SCREEN_NEAR);
        } else if (state == TOP_STATE) {
            AnalyticsUtils.SendScreen(context, PLACES_SCREEN_POPULAR);
        }
    }
    /**
     * Every action is passed on to the children, and the view moves the header only on move and up
     * events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                // Anchors the drag at the touch-down point.
                this.y = ev.getRawY();
                super.dispatchTouchEvent(ev);

                break;
            case MotionEvent.ACTION_MOVE:

                // list states 2 and 5 are pull-to-refresh states; the header stays put then
                if (lvChatsCurrent.mState == 2 || lvChatsCurrent.mState == 5 || lvChatsCurrent.isBothBordersOnScreen()) {
                } else {
                    // Hidden header: moving up re-anchors y to the finger so pos stays at
                    // -tabHeight. Moving down more than tabHeight pulls the anchor along, so the
                    // header is never revealed by more than tabHeight.
                    if (context.subTabPlaces.tabHided) {
                        if (this.y - ev.getRawY() > 0) {
                            y =ev.getRawY();
                        } else if (0 > (this.y - ev.getRawY()) && (ev.getRawY() - this.y) > tabHeight) {
                            y = ev.getRawY() - tabHeight;
                        }
                    } else {
                        // Shown header: moving up more than tabHeight drags the anchor along,
                        // capping the hide at tabHeight. Moving down re-anchors, so the header
                        // never goes below its resting place.
                        if (this.y - ev.getRawY() > 0) {
                            if (this.y - ev.getRawY() > tabHeight) {
                                y = ev.getRawY() + tabHeight;
                            }
                        } else if (0 > (this.y - ev.getRawY())) {
                            y =ev.getRawY();
                        }
                    }

                    if (context.subTabPlaces.tabHided) {
                        if (pos != this.y - ev.getRawY()) {
                            // With tabHeight 48, y 500 and the finger at 520, pos = -(48 + 500 -
                            // 520) = -28, so 20 of the 48 pixels are revealed.
                            pos = -(tabHeight + this.y - ev.getRawY());
                            context.subTabPlaces.header.setTranslationY(pos);
                        }
                    } else {
                        if (pos != ev.getRawY() - this.y) {
                            // With y 500 and the finger at 470, pos = -30, so the header is pushed
                            // up by 30.
                            pos = ev.getRawY() - this.y;
                            context.subTabPlaces.header.setTranslationY(pos);

                        }
                    }
                }
                super.dispatchTouchEvent(ev);

                break;
            case MotionEvent.ACTION_UP:
                // Snaps past the halfway mark. With tabHeight 48, pos -30 is below -24 and the
                // header hides; pos -20 brings it back. tabHided is updated so the next drag takes
                // the matching branch.
                if (-pos > tabHeight / 2) {
                    pos = -tabHeight;
                    context.subTabPlaces.tabHided = true;
                } else {
                    pos = 0;
                    context.subTabPlaces.tabHided = false;
                }
                context.subTabPlaces.header.setTranslationY(pos);

                super.dispatchTouchEvent(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
                super.dispatchTouchEvent(ev);
                break;

            // Other actions, such as a second finger, are passed to children too. Returning true
            // keeps this view receiving the gesture.
            default:
                super.dispatchTouchEvent(ev);
                break;
        }
        return true;

    }


    public PullToRefreshLV getCurrentListView() {
        // Changes after each slide, so callers should fetch it again rather than keep it.
        return lvChatsCurrent;
    }
}
