/*
 * Header for the people list: three tab buttons (all, friends and requests) that switch the parent
 * AllFriends between states 1, 2 and 3, plus an add-friends button, a strip showing active age and
 * sex search filters, and a badge counting pending friend offers. A tab click is ignored while the
 * parent is animating or is already on that tab. Otherwise the click sets the parent's
 * animateHorizontalScroll and doUpdate flags, updates the selection through setVisualState, then
 * calls updateState. The search methods toggle the tab bar and the filter strip and change the
 * bottom fake padding of the current list view in getMainActivity().allFriends, so the list leaves
 * room for whichever bar is shown. Detaching from the window resets search and hides the badge and
 * the add button.
 */
package com.pritelio.placechat.release.views;

import android.content.Intent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.activities.AddFriendsActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.models.ModelNotificationFriend;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class SubTabPeople extends AbstractSubTab {
    // Constant
    public static final int TOP_STATE = 1;
    public static final int NEAREST_STATE = 3;

    ImageButton addFriendsButton;
    /**
     * Holds the last value passed to setVisualState: 1 for all, 2 for friends and 3 for requests.
     */
    public int currentPage = TOP_STATE;

    // Search layout elments
    private RelativeLayout tabLayout;
    private final View searchAdditionalInfo;
    private final TextView searchAdditionalInfoSexTVTitle;
    private final TextView searchAdditionalInfoSexTV;
    private final TextView searchAdditionalInfoAgeTVTitle;
    private final TextView searchAdditionalInfoAgeTV;
    private final View searchAdditionalMiddlet;
    private final View searchAdditionalAge;
    private final View searchAdditionalSex;

    private Button buttonAll;
    private Button buttonFriends;
    private Button buttonRequest;
    private RelativeLayout ordersMarker;

    public SubTabPeople(final MainActivity context, AllFriends people) {
        super(context, people, 2, R.layout.friends_all_header_layout, R.id.all_friend_header, R.id.rlTabGroupPeople);
        tabLayout = (RelativeLayout) findViewById(R.id.all_friend_header);
        searchAdditionalInfo = findViewById(R.id.search_all_friends_layout);
        searchAdditionalInfoSexTVTitle = (TextView) findViewById(R.id.search_sex_tv_title);
        searchAdditionalInfoSexTV = (TextView) findViewById(R.id.search_sex_tv);
        searchAdditionalInfoAgeTVTitle = (TextView) findViewById(R.id.search_age_tv_title);
        searchAdditionalInfoAgeTV = (TextView) findViewById(R.id.search_age_tv);
        searchAdditionalMiddlet = findViewById(R.id.search_middlet);
        searchAdditionalSex = findViewById(R.id.search_sex_tv_layout);
        searchAdditionalAge = findViewById(R.id.search_age_tv_layout);
        
        FontAdapter.setupTextView(searchAdditionalInfoAgeTV, "fonts/gothic.ttf");
        FontAdapter.setupTextView(searchAdditionalInfoSexTV, "fonts/gothic.ttf");
        FontAdapter.setupTextView(searchAdditionalInfoSexTVTitle, "fonts/gothicb.ttf");
        FontAdapter.setupTextView(searchAdditionalInfoAgeTVTitle, "fonts/gothicb.ttf");


        buttonAll = (Button) findViewById(R.id.tabFriensAll);
        buttonFriends = (Button) findViewById(R.id.tabFriendsOnline);
        buttonRequest = (Button) findViewById(R.id.tabFriendsRequest);
        ordersMarker = (RelativeLayout) findViewById(R.id.ordersMarker);
        addFriendsButton = (ImageButton) findViewById(R.id.all_friends_add_friends_button);

        FontAdapter.setupTextView(buttonAll, "fonts/gothic.ttf");
        FontAdapter.setupTextView(buttonFriends, "fonts/gothic.ttf");
        FontAdapter.setupTextView(buttonRequest, "fonts/gothic.ttf");

        buttonAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a second switch while a horizontal scroll animation runs, and skips
                // clicks on the tab already shown, using the parent's all flag that setVisualState
                // keeps.
                if (((AllFriends) parent).animateHorizontalScroll || ((AllFriends) parent).all)
                    return;

                ((AllFriends) parent).animateHorizontalScroll = true;
                ((AllFriends) parent).doUpdate = true;
                // setVisualState reads the parent's currentState to set animationToLeft, so it
                // runs before updateState is asked to move to state 1.
                setVisualState(TOP_STATE);
                ((AllFriends) parent).updateState(TOP_STATE, true);
            }
        });
        buttonFriends.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((AllFriends) parent).animateHorizontalScroll || ((AllFriends) parent).friend)
                    return;

                ((AllFriends) parent).animateHorizontalScroll = true;
                ((AllFriends) parent).doUpdate = true;
                // The friends tab uses state 2 directly; it is the only state in which
                // setVisualState shows addFriendsButton.
                setVisualState(2);
                ((AllFriends) parent).updateState(2, true);
            }
        });
        buttonRequest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((AllFriends) parent).animateHorizontalScroll || ((AllFriends) parent).request)
                    return;

                ((AllFriends) parent).animateHorizontalScroll = true;
                ((AllFriends) parent).doUpdate = true;
                setVisualState(3);
                ((AllFriends) parent).updateState(3, true);
            }
        });
        // Selecting buttonAll matches currentPage's initial TOP_STATE.
        buttonAll.setSelected(true);
        addFriendsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens AddFriendsActivity with an extra that names this screen as the origin of
                // the invite.
                Intent intent = new Intent(context, AddFriendsActivity.class);
                intent.putExtra("invite_from_which_place", "invite_friends_from_friends_screen");
                context.startActivity(intent);
            }
        });
    }

    /**
     * Chooses the search or normal layout from the main toolbar's isSearchMode flag.
     */
    public void turnOnTabsLayout() {
        if (getMainActivity().tbarMain.isSearchMode) {
            setSearchOn();
        } else {
            setSearchOff();
        }
    }

    /**
     * Hides the tab bar and the additional search info
     */
    public void setSearchOn() {
        tabLayout.setVisibility(View.GONE);
        // With the tab bar gone, this also drops the list's fake padding to 0.
        setAdditionalSearchOff();
    }

    /**
     * Returns to normal state for Tab Bar and home screen in general
     */
    public void setSearchOff() {
        searchAdditionalInfo.setVisibility(View.INVISIBLE);
        // Any exception is swallowed. If the padding call throws, tabLayout keeps its visibility
        // and getMainActivity().setSearchOff is skipped.
        try {
            // Bottom padding of tab_height leaves room for the tab bar that is shown next.
            getMainActivity().allFriends.getCurrentListView().setFakePaddingDown((int) getResources().getDimension(R.dimen.tab_height));
            tabLayout.setVisibility(View.VISIBLE);
            getMainActivity().setSearchOff();
        } catch (Exception e) {
        }

    }

    public void setAdditionalSearchOn(Integer minAgeParam, Integer maxAgeParam, String sexParam) {
        searchAdditionalInfo.setVisibility(View.VISIBLE);
        // noAgeFilter is true when no bound is set, meaning both are null or -1.
        // For min 18 and max -1 it is false, so the age row is shown.
        boolean noAgeFilter;
        if ((minAgeParam != null && minAgeParam.intValue() != -1) || (maxAgeParam != null && maxAgeParam.intValue() != -1))
            noAgeFilter = false;
        else noAgeFilter = true;

        boolean noSexFilter;
        // An empty string counts as no sex filter, the same as null.
        if (sexParam == null || sexParam.contentEquals("")) noSexFilter = true;
        else noSexFilter = false;

        // With neither filter set, the strip just made visible is hidden again and the padding
        // reset to 0.
        if (noAgeFilter && noSexFilter) {
            setAdditionalSearchOff();
            return;
        }


        if (!noAgeFilter) {
            searchAdditionalMiddlet.setVisibility(View.VISIBLE);
            searchAdditionalAge.setVisibility(View.VISIBLE);
            // Both bounds are used as passed; for min 18 and max 30 the text is the from string,
            // 18, the to string and 30, separated by spaces.
            String ageTextString = getResources().getString(R.string.search_parameters_age_from) + " " + minAgeParam + " " + getResources().getString(R.string.search_parameters_age_to) + " " + maxAgeParam;
            searchAdditionalInfoAgeTV.setText(ageTextString);
        } else {
            searchAdditionalAge.setVisibility(View.GONE);
            searchAdditionalMiddlet.setVisibility(View.GONE);
        }

        // This branch runs after the age branch and sets searchAdditionalMiddlet last. So the
        // divider is visible only when a sex filter is set, even if an age filter is also present.
        if (!noSexFilter) {
            searchAdditionalMiddlet.setVisibility(View.VISIBLE);
            searchAdditionalSex.setVisibility(View.VISIBLE);

            // Any value other than exactly "male" shows the female label.
            String sexTextString = getResources().getString(R.string.search_parameters_sex_female);
            if (sexParam.contentEquals("male"))
                sexTextString = getResources().getString(R.string.search_parameters_sex_male);
            searchAdditionalInfoSexTV.setText(sexTextString);
        } else {
            searchAdditionalSex.setVisibility(View.GONE);
            searchAdditionalMiddlet.setVisibility(View.GONE);
        }

        // Padding grows to the strip's height so the list starts below it.
        getMainActivity().allFriends.getCurrentListView().setFakePaddingDown((int) getResources().getDimension(R.dimen.search_layout_additional_info_height));
    }

    public void setAdditionalSearchOff() {
        searchAdditionalInfo.setVisibility(View.INVISIBLE);
        // Padding goes to 0 rather than tab_height, so callers that want the tab bar back must use
        // setSearchOff.
        getMainActivity().allFriends.getCurrentListView().setFakePaddingDown(0);
    }

    private MainActivity getMainActivity() {
        // The view's context must be a MainActivity, otherwise the cast throws.
        return ((MainActivity) getContext());
    }

    /**
     * Sets exactly one of the parent's all, friend and request flags, selects the matching button
     * and passes allFriends the state's screen name. animationToLeft is true when moving to a
     * higher state, for example from 1 to 3. A value outside 1 to 3 leaves every flag false and no
     * button selected.
     */
    void setVisualState(int state) {
        currentPage = state;
        ((AllFriends) parent).animationToLeft = ((AllFriends) parent).currentState.getState() < state;
        ((AllFriends) parent).all = false;
        ((AllFriends) parent).friend = false;
        ((AllFriends) parent).request = false;
        buttonFriends.setSelected(false);
        buttonAll.setSelected(false);
        buttonRequest.setSelected(false);
        switch (state) {
            case 1:
                ((AllFriends) parent).all = true;
                addFriendsButton.setVisibility(View.GONE);
                buttonAll.setSelected(true);
                getMainActivity().allFriends.setState("People_All");
                break;
            case 2:
                ((AllFriends) parent).friend = true;
                addFriendsButton.setVisibility(View.VISIBLE);
                buttonFriends.setSelected(true);
                getMainActivity().allFriends.setState("People_Friends");
                break;
            case 3:
                ((AllFriends) parent).request = true;
                addFriendsButton.setVisibility(View.GONE);
                buttonRequest.setSelected(true);
                getMainActivity().allFriends.setState("People_Applications");
                break;
        }

    }

    /**
     * Counts friend offers through a fresh DBAdapter and closes it before touching any views. With
     * zero offers the badge is hidden. Otherwise its text becomes, for example, "+ 3" and it
     * scales from 0 to 1 on both axes over 600 ms with a bounce.
     */
    public void notifyNewOrders() {
        DBAdapter dba = new DBAdapter(getContext());
        ArrayList<ModelNotificationFriend> offers = dba.getFriendOffersAll();
        int count = offers.size();
        dba.Close();
        View markerView = findViewById(R.id.ordersMarker);
        if (count == 0)
            markerView.setVisibility(View.INVISIBLE);
        else {
            ((TextView) findViewById(R.id.ordersMarkerText)).setText("+ " + count);

            ObjectAnimator animatorX = ObjectAnimator.ofFloat(markerView, "scaleX", 0, 1.0f);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(markerView, "scaleY", 0, 1.0f);

            animatorX.setDuration(600);
            animatorY.setDuration(600);
            animatorX.setInterpolator(new BounceInterpolator());
            animatorY.setInterpolator(new BounceInterpolator());

            // The marker is made visible before both animators start together, so the two axes
            // stay in step.
            markerView.setVisibility(View.VISIBLE);
            animatorX.start();
            animatorY.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Restores the add button hidden on detach when the friends tab is still selected.
        if (buttonFriends.isSelected())
            addFriendsButton.setVisibility(View.VISIBLE);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Resets search and hides the badge and the add button; notifyNewOrders and
        // onAttachedToWindow can show them again.
        setSearchOff();
        ordersMarker.setVisibility(View.INVISIBLE);
        addFriendsButton.setVisibility(View.GONE);
        super.onDetachedFromWindow();
    }
}
