/*
 * Header bar of three map filter buttons (places, friends and people) that keeps one button
 * selected, stores the chosen filter in state and reports it through sendAnalytics. Each click
 * clears the markers held by the parent MapView's fragment_byID and starts its circle animation.
 * It then asks the online service manager for data around the last stored location, passing the
 * value 500. When the circle's center differs from that stored location, a second request is sent
 * for the circle's center with fragment_byID.currentRequestId. Every handler casts parent to
 * MapView, so the parent must be one.
 */
package com.pritelio.placechat.release.views;

import android.view.View;
import android.widget.Button;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.Constants;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModelLocation;

public class SubTabMap extends AbstractSubTab {
    public Button buttonPlaces;
    public Button buttonFriends;
    public Button buttonPeople;

    public static final String MAP_PLACES = "Map_Places";
    public static final String MAP_FRIENDS = "Map_Friends";
    public static final String MAP_PEOPLE = "Map_People";

    /**
     * Holds one of the three MAP_ constants and is the screen name sendAnalytics reports; it
     * starts as MAP_PLACES to match buttonPlaces being selected at construction.
     */
    public String state = MAP_PLACES;

    public SubTabMap(final MainActivity context, MapView map) {
        super(context, map, 4, R.layout.map_view_header_layout, R.id.map_view_header, R.id.rlTabGroup);
        buttonPeople = (Button) findViewById(R.id.tabMapAll);
        buttonPlaces = (Button) findViewById(R.id.tabMapPlaces);
        buttonFriends = (Button) findViewById(R.id.tabMapFriends);

        FontAdapter.setupTextView(buttonPeople,"fonts/gothic.ttf");
        FontAdapter.setupTextView(buttonPlaces,"fonts/gothic.ttf");
        FontAdapter.setupTextView(buttonFriends,"fonts/gothic.ttf");

        // Only places starts selected, which agrees with the initial state; the other two stay
        // unselected until clicked.
        buttonPlaces.setSelected(true);
        buttonPlaces.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // state is set before sendAnalytics so the event carries the tab just chosen.
                state = MAP_PLACES;
                sendAnalytics();
                ModelLocation lastLocation = SettingsAdapter.ReadLocation(getContext());
                v.setSelected(true);
                buttonPeople.setSelected(false);
                buttonFriends.setSelected(false);
                ((MapView) parent).fragment_byID.removeMainMarkers();
                ((MapView) parent).fragment_byID.removeAdditionalMarkers();
                ((MapView) parent).fragment_byID.startCircleAnimation(null);
                // Without a service manager no request is made, but the selection has already
                // changed and the markers are already cleared.
                if (context.getOnlineServiceManager() != null) {
                    // The first request uses the stored location with false and request id 0.
                    context.getOnlineServiceManager()
                            .geoChats(lastLocation.Latitude, lastLocation.Longitude, 500, false, 0);
                    // Double.compare treats the coordinates as equal only when they match exactly.
                    // If either part differs, for example a stored latitude of 50.0 against a
                    // circle center of 50.0001, a second request is sent for the circle center
                    // with true and the current request id.
                    if (Double.compare(lastLocation.Latitude, ((MapView) parent).fragment_byID.circleOptions.getCenter().latitude) != 0 ||
                            Double.compare(lastLocation.Longitude, ((MapView) parent).fragment_byID.circleOptions.getCenter().longitude) != 0) {
                        context.getOnlineServiceManager()
                                .geoChats(((MapView) parent).fragment_byID.circleOptions.getCenter().latitude,
                                        ((MapView) parent).fragment_byID.circleOptions.getCenter().longitude, 500, true, ((MapView) parent).fragment_byID.currentRequestId);
                    }
                    ((MapView) parent).fragment_byID.currentRequestId++;
                }

            }
        });
        buttonFriends.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                state = MAP_FRIENDS;
                sendAnalytics();
                v.setSelected(true);
                buttonPlaces.setSelected(false);
                buttonPeople.setSelected(false);
                ModelLocation lastLocation = SettingsAdapter.ReadLocation(getContext());
                ((MapView) parent).fragment_byID.removeMainMarkers();
                ((MapView) parent).fragment_byID.removeAdditionalMarkers();
                ((MapView) parent).fragment_byID.startCircleAnimation(null);
                if (context.getOnlineServiceManager() != null) {
                    context.getOnlineServiceManager()
                            .getUsers(lastLocation.Latitude, lastLocation.Longitude, 500, false, -1, -1, Constants.NORMAL_FRIENDS_ONLY, "", 0);
                    if (Double.compare(lastLocation.Latitude, ((MapView) parent).fragment_byID.circleOptions.getCenter().latitude) != 0 ||
                            Double.compare(lastLocation.Longitude, ((MapView) parent).fragment_byID.circleOptions.getCenter().longitude) != 0) {
                        context.getOnlineServiceManager()
                                .getUsers(((MapView) parent).fragment_byID.circleOptions.getCenter().latitude,
                                        ((MapView) parent).fragment_byID.circleOptions.getCenter().longitude, 500, true, -1, -1, Constants.NORMAL_FRIENDS_ONLY, "", ((MapView) parent).fragment_byID.currentRequestId);
                    }
                }

            }
        });
        buttonPeople.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                state = MAP_PEOPLE;
                sendAnalytics();
                v.setSelected(true);
                buttonPlaces.setSelected(false);
                buttonFriends.setSelected(false);
                ModelLocation lastLocation = SettingsAdapter.ReadLocation(getContext());
                ((MapView) parent).fragment_byID.removeMainMarkers();
                ((MapView) parent).fragment_byID.removeAdditionalMarkers();
                ((MapView) parent).fragment_byID.startCircleAnimation(null);
                if (context.getOnlineServiceManager() != null) {
                    context.getOnlineServiceManager()
                            .getUsers(lastLocation.Latitude, lastLocation.Longitude, 500, false, -1, -1, Constants.NOT_FRIENDS_ONLY, "", 0);
                    if (Double.compare(lastLocation.Latitude, ((MapView) parent).fragment_byID.circleOptions.getCenter().latitude) != 0 ||
                            Double.compare(lastLocation.Longitude, ((MapView) parent).fragment_byID.circleOptions.getCenter().longitude) != 0) {
                        context.getOnlineServiceManager()
                                .getUsers(((MapView) parent).fragment_byID.circleOptions.getCenter().latitude,
                                        ((MapView) parent).fragment_byID.circleOptions.getCenter().longitude, 500, true, -1, -1, Constants.NOT_FRIENDS_ONLY, "", ((MapView) parent).fragment_byID.currentRequestId);
                    }
                }

            }
        });
    }


    /**
     * Sends the current state to AnalyticsUtils.SendScreen as a screen name. Each click handler
     * calls it right after updating state.
     */
    public void sendAnalytics() {
        AnalyticsUtils.SendScreen(getActivity(), state);
    }
}
