/*
 * Wraps the map screen: inflates the map layout, looks up the CustomMapFragment it hosts, wires
 * the button that recenters the map on the saved location, and moves the map's built-in zoom
 * controls to the bottom right. The hosting MainActivity supplies the support fragment manager
 * and, at click time, the sub-tab buttons that decide which circles to draw. All of this runs in
 * the constructor, so the map fragment has to be attached with its view created before a MapView
 * is built.
 */
package com.pritelio.placechat.release.views;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModelLocation;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends RelativeLayout {

    private FragmentManager fm;
    public CustomMapFragment fragment_byID;
    public boolean firstStart = true;
    public RelativeLayout header;
    public RelativeLayout headerButtons;

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("deprecation")
    public MapView(final MainActivity context) {
        super(context);
        addView(View.inflate(context, R.layout.map_view, null));
        RelativeLayout map_layout = (RelativeLayout) findViewById(R.id.map_layout);

        fm = context.getSupportFragmentManager();
        // The cast assumes the fragment under R.id.map is a CustomMapFragment; it and its
        // getView() are dereferenced below without null checks.
        fragment_byID = (CustomMapFragment) fm.findFragmentById(R.id.map);

        map_layout.requestTransparentRegion(map_layout);

        findViewById(R.id.map_move_to_my_location).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // The flag is set before the camera moves, and the position comes from the
                        // location stored in settings, not a fresh fix.
                        fragment_byID.focusOnMyLocation = true;
                        ModelLocation location =
                                SettingsAdapter.ReadLocation(getContext());
                        fragment_byID.cameraMoveToCurrentLocation(location);
                        // The three checks are independent: each selected sub-tab draws its own
                        // circle around the same point with its list (rooms, friends or people),
                        // so two selected tabs give two placeCircle calls.
                        if (context.subTabMap.buttonPlaces.isSelected()) {
                            fragment_byID.placeCircle(new LatLng(location.Latitude,
                                    location.Longitude), fragment_byID.rooms);
                        }
                        if (context.subTabMap.buttonFriends.isSelected()) {
                            fragment_byID.placeCircle(new LatLng(location.Latitude,
                                    location.Longitude), fragment_byID.friends);
                        }
                        if (context.subTabMap.buttonPeople.isSelected()) {
                            fragment_byID.placeCircle(new LatLng(location.Latitude,
                                    location.Longitude), fragment_byID.people);
                        }
                    }
                });


        // the map's built-in zoom controls have view id 1
        View zoomControls =
                fragment_byID.getView().findViewById(1);

        // The rules apply only when the control exists and uses RelativeLayout params; otherwise
        // the map keeps its default zoom position.
        if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();

            // zoom control to bottom right corner
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // set margin
            int margin_bottom = (int) context.getResources().getDimension(
                    R.dimen.map_view_zoom_margin_bottom);
            // getDimension returns float pixels and the cast truncates, so 15.75px becomes a 15px
            // margin.
            int margin_right = (int) context.getResources().getDimension(
                    R.dimen.map_view_zoom_margin_right);

            // setMargins takes left, top, right, bottom, so only the right and bottom edges get a
            // margin.
            params.setMargins(0, 0, margin_right, margin_bottom);
        }


    }
}
