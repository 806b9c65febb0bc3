/*
 * Header for the places list with two tabs, most active and nearest. Each tab calls the parent
 * GeoChats's update with state 1 or 3 and keeps its own button selected. Choosing nearest also
 * reveals the topChats image with a scale animation when it is hidden; choosing most active or
 * detaching hides the image again. The search methods work like the people header: they show or
 * hide the tab bar and a category strip and set the bottom fake padding of
 * getMainActivity().geoChats' current list view.
 */
package com.pritelio.placechat.release.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.adapters.FontAdapter;

public class SubTabPlaces extends AbstractSubTab {

    /**
     * TOP_STATE selects the most-active button and NEAREST_STATE the nearest one, both in
     * updateButtons and in GeoChats.update.
     */
    private static final int TOP_STATE = 1;
    private static final int NEAREST_STATE = 3;

    private View tabLayout;
    private Button buttonActive;
    private Button buttonNearest;

    private TextView searchCategory;
    private View searchAdditionalInfo;

    private ImageView topChats;
    private Animation scaleAnimation;

    public SubTabPlaces(MainActivity context, GeoChats places) {
        super(context, places, 1, R.layout.chat_on_places_header_layout, R.id.chat_on_places_header, R.id.rlTabGroupGeo);
        searchAdditionalInfo = findViewById(R.id.search_places_layout);

        //additional search stuff
        TextView titleCategory = (TextView) findViewById(R.id.search_parameters_category_title);
        FontAdapter.setupTextView(titleCategory, "fonts/gothicb.ttf");

        tabLayout = findViewById(R.id.chat_on_places_header);
        searchCategory = FontAdapter.setupTextView((TextView) findViewById(R.id.search_parameters_category),"fonts/gothic.ttf");

        buttonActive = (Button) findViewById(R.id.tabPlacesMostActive);
        buttonNearest = (Button) findViewById(R.id.tabPlacesNearest);
        FontAdapter.setupTextView(buttonActive,"fonts/gothic.ttf");
        FontAdapter.setupTextView(buttonNearest, "fonts/gothic.ttf");

        topChats = (ImageView) findViewById(R.id.topChats);
        topChats.setVisibility(View.INVISIBLE);

        // Nearest starts selected, while topChats stays invisible until nearest is clicked or
        // animateTopPlaces runs.
        buttonActive.setSelected(false);
        buttonNearest.setSelected(true);
        buttonActive.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {

                topChats.setVisibility(View.INVISIBLE);
                updateButtons(TOP_STATE);
                ((GeoChats)parent).update(TOP_STATE);
            }
        });

        buttonNearest.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // The visibility check keeps repeated clicks on nearest from restarting the
                // animation.
                if (topChats.getVisibility() == View.INVISIBLE)
                {
                    topChats.setVisibility(View.VISIBLE);
                    topChats.startAnimation(scaleAnimation);
                }
                updateButtons(NEAREST_STATE);
                ((GeoChats)parent).update(NEAREST_STATE);
            }
        });

        // scaleAnimation is read only inside the listeners and animateTopPlaces, which run after
        // the constructor returns, so loading it last still sets it in time.
        scaleAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_anim);
    }

    /**
     * Same reveal as a nearest click, but it changes neither the buttons nor the parent's state.
     */
    public void animateTopPlaces() {
        if (topChats.getVisibility() == View.INVISIBLE) {
                    topChats.setVisibility(View.VISIBLE);
                    topChats.startAnimation(scaleAnimation);
                }
    }

    /**
     * Any state other than the two constants leaves both buttons unchanged.
     */
    private void updateButtons(int state) {
        switch (state)
        {
            case TOP_STATE:
                buttonActive.setSelected(true);
                buttonNearest.setSelected(false);
                break;
            case NEAREST_STATE:
                buttonActive.setSelected(false);
                buttonNearest.setSelected(true);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hiding topChats here lets the next nearest click or animateTopPlaces play the animation
        // again.
        topChats.setVisibility(View.INVISIBLE);
        super.onDetachedFromWindow();
    }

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
        setAdditionalSearchOff();
    }

    /**
     * Returns to normal state for Tab Bar and home screen in general
     */
    public void setSearchOff() {
        searchAdditionalInfo.setVisibility(View.INVISIBLE);
        // Exceptions are swallowed; if the padding call throws, the tab bar is not made visible
        // and the activity's setSearchOff is skipped.
        try {
            getMainActivity().geoChats.getCurrentListView().setFakePaddingDown((int) getResources().getDimension(R.dimen.tab_height));
            tabLayout.setVisibility(View.VISIBLE);
            getMainActivity().setSearchOff();
        }
        catch (Exception e)
        {

        }

    }

    public void setAdditionalSearchOn(String category) {
        searchAdditionalInfo.setVisibility(View.VISIBLE);
        // A null category shows the all-categories label; any other string, even an empty one, is
        // shown as given.
        if (category != null)
            searchCategory.setText(category);
        else searchCategory.setText(getResources().getString(R.string.search_parameters_all_category));

        // Padding grows to the strip's height so the list starts below it.
        getMainActivity().geoChats.getCurrentListView().setFakePaddingDown((int) getResources().getDimension(R.dimen.search_layout_additional_info_height));
    }

    public void setAdditionalSearchOff() {
        searchAdditionalInfo.setVisibility(View.INVISIBLE);
        // Padding goes to 0 rather than tab_height; setSearchOff is the method that restores the
        // tab bar's room.
        getMainActivity().geoChats.getCurrentListView().setFakePaddingDown(0);
    }

    private MainActivity getMainActivity() {
        // The view's context must be a MainActivity, otherwise the cast throws.
        return ((MainActivity) getContext());
    }
}
