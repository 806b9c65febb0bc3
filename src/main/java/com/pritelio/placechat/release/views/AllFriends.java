/*
 * Shows a people list as two pull-to-refresh lists that take turns: listCurrent is on screen and
 * the other list stages the next tab. updateState loads tab 1 (all people), 2 (friends) or 3
 * (requests) from SessionData into the staging adapter. doAnimation then slides the two lists
 * sideways, and onEndAnimationLogic makes the staged list current and sets its pull-up and
 * empty-state views. Both lists share one pull-up task, one pull-down task and one scroll handler,
 * each acting on whichever adapter is current, while vertical drags move the people tab header.
 */
package com.pritelio.placechat.release.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.AddFriendsActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.ListAdapterAllFriends;
import com.pritelio.placechat.release.models.AdapterList;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.SessionData;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import garvonex.pulltorefreshlistview.widget.RefreshableListView;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshLV;

@SuppressLint("ViewConstructor")
public class AllFriends extends RelativeLayout {

    public static final String PEOPLE_ALL_SCREEN = "People_All";
    public static final String PEOPLE_FRIENDS_SCREEN = "People_Friends";
    public static final String PEOPLE_FIND_SCREEN = "People_Find";
    public static final String PEOPLE_FIND_FOUND_SCREEN = "People_Found_Find";
    public static final String PEOPLE_OFFERS_SCREEN = "People_Applications";

    public static final String FRIENDS_ADD_MAIN = "Friends_Add_Main";
    public static final String FRIENDS_ADD_MENU = "Friends_Add_Menu";
    public static final String FRIENDS_ADD_APPLICATIONS = "Friends_Add_Applications";
    public static final String FRIENDS_ADD_FRIENDS_SCREEN = "Friends_Add_Friends";

    public static int number_newFriends = 0;
    public static int number_newFriendsOnline = 0;

    /**
     * Screen name reported by setState; the empty-list button also reads it to choose which
     * add-friends screen name to send.
     */
    public String state = PEOPLE_ALL_SCREEN;
    /**
     * Set while a pull-up load or a tab switch runs, so onScrollLogic skips its redraw; cleared by
     * either pull task's updateUI and at the end of onEndAnimationLogic.
     */
    boolean preventNotify = false;
    /**
     * Shared by both lists; it always acts on the current adapter, not on the list that fired it.
     */
    private final RefreshableListView.OnPullUpUpdateTask defaultPullUpUpdateTask = new RefreshableListView.OnPullUpUpdateTask() {

        @Override
        public void updateBackground() {


        }

        @Override
        public void onUpdateStart() {
            preventNotify = true;
        }

        @Override
        public void updateUI() {
            preventNotify = false;
            context.runOnUiThread(new Runnable() {
                public void run() {
                    // In toolbar search mode the pull-up is handed to the toolbar and the lists
                    // here are left untouched.
                    if (context.tbarMain.isSearchMode) {
                        context.tbarMain.onPullUpPeopleFeature();
                        return;
                    }
                    // Only the all-people tab asks SessionData again; a result with fewer than
                    // SessionData.ALL_PEOPLE_LIMIT entries turns pull-up off, so with a limit of
                    // 20, 13 entries turn it off and 20 keep it on. Other tabs only redraw.
                    if (currentState.getState() == 1) {
                        AdapterList<ModUser> newArr = SessionData.getInstance().getData(SessionData.DS_FIELD_01_PEOPLE_ALL, true);
                        if (newArr.size() < SessionData.ALL_PEOPLE_LIMIT) getCurrentListView().setPullUpOff();
                        else getCurrentListView().setPullUpOn();

                        getAdapterCurrent().setValues(newArr);
                        getAdapterCurrent().notif(true);
                    } else {
                        getAdapterCurrent().notif(true);
                    }

                }
            });
        }

    };

    /**
     * Pull-down refresh: only updateUI acts, clearing preventNotify, resetting the SessionData
     * skip and requesting the current tab's list with the second argument true.
     */
    private final RefreshableListView.OnUpdateTask pullDownUpdateTask = new RefreshableListView.OnPullUpUpdateTask() {

        @Override
        public void updateBackground() {


        }

        @Override
        public void onUpdateStart() {

        }

        @Override
        public void updateUI() {
            preventNotify = false;
            if (currentState.getState() == 1) {
                SessionData.getInstance().resetSkip();
                SessionData.getInstance().getData(SessionData.DS_FIELD_01_PEOPLE_ALL, true);
            } else if (currentState.getState() == 2) {
                SessionData.getInstance().resetSkip();
                SessionData.getInstance().getData(SessionData.DS_FIELD_03_PEOPLE_FRIENDS, true);
            } else if (currentState.getState() == 3) {
                SessionData.getInstance().resetSkip();
                SessionData.getInstance().getData(SessionData.DS_FIELD_04_PEOPLE_REQUEST, true);
            }
        }

    };

    private MainActivity context;

    private PullToRefreshLV listPeople;
    private PullToRefreshLV listPeople2;
    /**
     * Points at whichever of listPeople or listPeople2 is on screen; after construction only
     * onEndAnimationLogic changes it.
     */
    private PullToRefreshLV listCurrent;

    private AdapterList<ModUser> arrayPeople;
    private AdapterList<ModUser> arrayPeople2 = new AdapterList<>();

    private TextView noFriendsTV;
    private Button noFriendsBTN;

    private ListAdapterAllFriends adapter;
    private ListAdapterAllFriends adapter2;

    /**
     * getState values 1, 2 and 3 mean all people, friends and requests throughout this class;
     * updateState replaces this before the slide starts.
     */
    public ListAdapterAllFriends.AllFriendsState currentState;
    public boolean friend;
    public boolean request;
    public View profileView;
    public boolean all = true;
    boolean animationToLeft = true;
    /**
     * Must be true for doAnimation to swap listCurrent; onEndAnimationLogic resets it to false, so
     * each switch needs it set again.
     */
    public boolean animateHorizontalScroll = false;
    public boolean doUpdate = true;

    public AllFriends(MainActivity context) {
        super(context);

        addView(View.inflate(context, R.layout.friends_all, null));
        this.context = context;


        // lvFriendsAll starts as the current list; lvFriendsAllTmp stays hidden until the first
        // slide makes both lists visible.
        listPeople = (PullToRefreshLV) findViewById(R.id.lvFriendsAll);
        listPeople.setDivider(null);
        listCurrent = listPeople;

        noFriendsTV = (TextView) findViewById(R.id.no_friends_title);
        FontAdapter.setupTextView(noFriendsTV, "fonts/gothic.ttf");
        noFriendsBTN = (Button) findViewById(R.id.add_friends_no_friends);
        FontAdapter.setupTextView(noFriendsBTN, "fonts/gothicb.ttf");

        Utils.setupPullToRefreshLV(listPeople, getContext());

        arrayPeople = new AdapterList<>();
        adapter = new ListAdapterAllFriends(context, arrayPeople, listPeople, this);
        currentState = adapter.allState;
        listPeople.setAdapter(adapter);

        arrayPeople2 = new AdapterList<>();
        listPeople2 = (PullToRefreshLV) findViewById(R.id.lvFriendsAllTmp);
        adapter2 = new ListAdapterAllFriends(context, arrayPeople2, listPeople2, this);
        listPeople2.setDivider(null);
        listPeople2.setAdapter(adapter2);
        listPeople2.setVisibility(GONE);

        noFriendsBTN.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Only the friends and requests tabs report a screen name before
                // AddFriendsActivity opens.
                if (state.contentEquals(PEOPLE_FRIENDS_SCREEN)) {
                    AnalyticsUtils.SendScreen(context, FRIENDS_ADD_FRIENDS_SCREEN);
                } else if (state.contentEquals(PEOPLE_OFFERS_SCREEN)) {
                    AnalyticsUtils.SendScreen(context, FRIENDS_ADD_APPLICATIONS);
                }

                Intent intent = new Intent(context, AddFriendsActivity.class);
                intent.putExtra("invite_from_which_place", "invite_friends_from_friends_screen");
                context.startActivity(intent);
            }
        });

        Utils.setupPullToRefreshLV(listPeople2, getContext());

        // Both lists get the same task objects, so preventNotify and the current-adapter lookups
        // stay consistent whichever list is shown.
        listPeople.setOnPullUpUpdateTask(defaultPullUpUpdateTask);
        listPeople2.setOnPullUpUpdateTask(defaultPullUpUpdateTask);

        listPeople.setOnPullDownUpdateTask(pullDownUpdateTask);
        listPeople2.setOnPullDownUpdateTask(pullDownUpdateTask);

        listPeople.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                onScrollLogic(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listPeople2.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                onScrollLogic(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });


    }

    /**
     * Stores the scroll state on the current adapter whatever view scrolled, and redraws that
     * adapter when scrolling stops unless preventNotify is set; any exception is printed and
     * dropped.
     */
    private void onScrollLogic(AbsListView view, int scrollState) {
        try {
            getAdapterCurrent().currentScrollState = scrollState;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (!preventNotify) getAdapterCurrent().notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void update() {

        getAdapterCurrent().notif(true);
    }


    public void setState(String state) {

        this.state = state;
        AnalyticsUtils.SendScreen(context, state);

    }

    public void showNoFriends() {
        noFriendsBTN.setVisibility(VISIBLE);
        // Unlike showNoOffers, this also hides the add-friends button in subTabPeople.
        context.subTabPeople.addFriendsButton.setVisibility(GONE);
        noFriendsTV.setVisibility(VISIBLE);
        noFriendsTV.setText(getResources().getString(R.string.no_friends_invite_friends));
    }

    public void showNoOffers() {
        noFriendsBTN.setVisibility(VISIBLE);
        noFriendsTV.setVisibility(VISIBLE);
        noFriendsTV.setText(getResources().getString(R.string.no_offers_invite_friends));
    }

    public void hideNoFriends() {
        noFriendsBTN.setVisibility(GONE);
        noFriendsTV.setVisibility(GONE);
    }


    /**
     * which uses the same 1, 2, 3 numbering as currentState; any other value leaves emit empty.
     * preventNotify stays set from here until onEndAnimationLogic finishes, so scroll-idle redraws
     * can't touch the lists mid-switch.
     */
    public void updateState(final int which, final boolean isNeedAnimate) {


        context.waitView.dismiss();

        preventNotify = true;
        context.subTabPeople.notifyNewOrders();
        String emit = "";
        switch (which) {
            case 1:
                emit = SessionData.DS_FIELD_01_PEOPLE_ALL;
                break;
            case 2:
                emit = SessionData.DS_FIELD_03_PEOPLE_FRIENDS;
                break;
            case 3:
                emit = SessionData.DS_FIELD_04_PEOPLE_REQUEST;
                break;
        }


        hideNoFriends();


        final String finalEmit = emit;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Rows go into the staging adapter, so the shown list keeps its rows during the
                // slide; note false here where the pull tasks pass true.
                AdapterList<ModUser> arr = SessionData.getInstance().getData(finalEmit, false);


                getAdapterSecondary().setValues(arr);
                // Set before doAnimation so onEndAnimationLogic reads the new tab when choosing
                // pull-up and empty views.
                currentState = getAdapterSecondary().getStateById(which);
                getAdapterSecondary().notifyDataSetChanged();

                doAnimation(getCurrentListView(), getSecondaryListView(), isNeedAnimate);


            }
        });
    }


    /**
     * Slides listView1 out and listView2 in across the full screen width over 500 ms, or instantly
     * when isNeedAnimate is false; tension 1.2 makes both pull back a little, then overshoot
     * before settling.
     */
    private void doAnimation(final ListView listView1, final ListView listView2, boolean isNeedAnimate) {
        int duration = 500;

        if (!isNeedAnimate) {
            duration = 0;
        }

        int width = context.getResources().getDisplayMetrics().widthPixels; //ABSOULTE WIDTH of screen not the view's !!!!
        ObjectAnimator anim1, anim2;
        final int i;
        // With a width of 1080 px and animationToLeft true, listView1 moves from x 0 to -1080 and
        // listView2 from 1080 to 0; the other direction mirrors the signs, and i keeps listView2's
        // start x.
        if (animationToLeft) {
            anim1 = ObjectAnimator.ofFloat(listView1, "x", 0, -width);
            anim2 = ObjectAnimator.ofFloat(listView2, "x", width, 0);
            i = width;

        } else {
            anim1 = ObjectAnimator.ofFloat(listView1, "x", 0, width);
            anim2 = ObjectAnimator.ofFloat(listView2, "x", -width, 0);
            i = -width;
        }
        AnticipateOvershootInterpolator interpolator = new AnticipateOvershootInterpolator(1.2f);
        anim1.setDuration(duration);
        anim2.setDuration(duration);

        anim1.setInterpolator(interpolator);
        anim2.setInterpolator(interpolator);
        anim1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Places listView2 at its start x before both lists become visible, so it enters
                // from off screen rather than from where the last slide left it.
                ViewHelper.setX(listView2, i);
                getCurrentListView().setVisibility(View.VISIBLE);
                getSecondaryListView().setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animateHorizontalScroll) {

                    onEndAnimationLogic((PullToRefreshLV) listView2);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (animateHorizontalScroll) {

                    onEndAnimationLogic((PullToRefreshLV) listView2);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        anim1.start();
        anim2.start();


        // Swaps listCurrent right after the animators start; onEndAnimationLogic clears
        // animateHorizontalScroll, and the end and cancel branches above act only while it is
        // still set.
        if (animateHorizontalScroll) {
            onEndAnimationLogic((PullToRefreshLV) listView2);
        }
    }

    /**
     * Finishes a switch: state 1 turns pull-up on, while other tabs turn it off and show the empty
     * message for an empty friends or requests list; then preventNotify and
     * animateHorizontalScroll are cleared.
     */
    private void onEndAnimationLogic(PullToRefreshLV listView2) {
        // Assigned before the Runnable so getAdapterCurrent inside it returns the adapter that
        // updateState filled.
        listCurrent = listView2;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentState.getState() == 1) {
                    listCurrent.setPullUpOn();
                } else {
                    if (currentState.getState() == 2) {

                        if (getAdapterCurrent().getValues().size() == 0) showNoFriends();
                        else hideNoFriends();
                    } else if (currentState.getState() == 3) {


                        if (getAdapterCurrent().getValues().size() == 0) showNoOffers();
                        else hideNoFriends();
                    }

                    listCurrent.setPullUpOff();
                }

                preventNotify = false;
                animateHorizontalScroll = false;
            }
        });
    }

    public void updateFriendState() {
        getAdapterCurrent().notif(true);
        context.subTabPeople.notifyNewOrders();
    }

    @SuppressWarnings("ConstantConditions")
    public PullToRefreshLV getCurrentListView() {
        return listCurrent;
    }

    public PullToRefreshLV getSecondaryListView() {
        return listPeople != listCurrent ? listPeople : listPeople2;
    }

    /**
     * Assumes the list wraps its adapter in a HeaderViewListAdapter, as ListView does once header
     * or footer views are present; any other adapter type throws ClassCastException.
     */
    public ListAdapterAllFriends getAdapterCurrent() {
        return (ListAdapterAllFriends) ((HeaderViewListAdapter) getCurrentListView().getAdapter()).getWrappedAdapter();
    }

    ListAdapterAllFriends getAdapterSecondary() {
        return (ListAdapterAllFriends) ((HeaderViewListAdapter) getSecondaryListView().getAdapter()).getWrappedAdapter();
    }

    /**
     * Reference raw Y of the drag, shifted so the header offset never exceeds one tab height.
     */
    private float y;
    /**
     * Header translation, kept between -tabHeight (hidden) and 0 (shown).
     */
    private float pos = 0;
    private float tabHeight = getResources().getDimension(R.dimen.tab_height);
    boolean tabHided=false;

    // Moves the people tab header along with vertical drags so it can be hidden or shown.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Always returns true, so this view consumes every event. Every event reaches the
        // children through the super calls.
        switch (ev.getAction()) {
            case (MotionEvent.ACTION_DOWN):
                y = ev.getRawY();
                super.dispatchTouchEvent(ev);
                break;
            case (MotionEvent.ACTION_MOVE):
                // While mState is 2 or 5, or the list shows both borders, the header stays put;
                // the event still reaches the children.
                if(listCurrent.mState != 2 &&listCurrent.mState != 5 && !listCurrent.isBothBordersOnScreen()) {
                    // Hidden header: y follows the finger moving up and trails it by at most
                    // tabHeight moving down, so pos = raw - y - tabHeight; with tabHeight 100 and
                    // y 500, a finger at 560 gives -40, and at 650 y becomes 550, giving 0.
                    if (context.subTabPeople.tabHided) {
                        if (0 < y - ev.getRawY())
                            y = ev.getRawY();
                        else if (0 > y - ev.getRawY() && ev.getRawY() - y > tabHeight) {
                            y = ev.getRawY() - tabHeight;
                        }
                    } else {
                        // Shown header: y follows the finger moving down and leads it by at most
                        // tabHeight moving up, so pos = raw - y; with tabHeight 100 and y 500, a
                        // finger at 430 gives -70, and at 350 y becomes 450, giving -100.
                        if (0 < y - ev.getRawY()) {
                            if (y - ev.getRawY() > tabHeight) {
                                y = ev.getRawY() + tabHeight;
                            }
                        } else if (0 > y - ev.getRawY())
                            y = ev.getRawY();
                    }
                    if (context.subTabPeople.tabHided) {
                        if (pos != y - ev.getRawY()) {
                            pos = -(tabHeight + y - ev.getRawY());
                            context.subTabPeople.header.setTranslationY(pos);
                        }
                    } else if (pos != ev.getRawY() - y) {
                        pos = ev.getRawY() - y;
                        context.subTabPeople.header.setTranslationY(pos);
                    }
                }
                super.dispatchTouchEvent(ev);
                break;
            case (MotionEvent.ACTION_UP):
                // On release the header snaps: more than half hidden hides it fully, otherwise it
                // returns to 0; with tabHeight 100, pos -60 snaps to -100 and -40 to 0.
                if (!getCurrentListView().isBothBordersOnScreen()) {
                    if (-pos > tabHeight / 2) {
                        pos = -tabHeight;
                        context.subTabPeople.tabHided=true;
                    } else {
                        pos = 0;
                        context.subTabPeople.tabHided=false;
                    }
                    context.subTabPeople.header.setTranslationY(pos);
                }
                super.dispatchTouchEvent(ev);
                break;

            case (MotionEvent.ACTION_CANCEL) :
                super.dispatchTouchEvent(ev);
                break;
            default:
                super.dispatchTouchEvent(ev);
                break;
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        context.subTabPeople.notifyNewOrders();
        // Hides subTabPeople's add-friends button while the current adapter has no rows.
        if(getAdapterCurrent().values.isEmpty()){
            context.subTabPeople.addFriendsButton.setVisibility(View.GONE);}
        super.onAttachedToWindow();
    }
}
