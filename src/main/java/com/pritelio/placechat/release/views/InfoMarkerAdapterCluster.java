/*
 * Builds the custom info window the map shows for a tapped marker, choosing one of three layouts
 * from the type of the marker data the map fragment currently holds. The Marker argument is not
 * read: all text, rating and image come from mapFragment.chosenMarkerData, so that field has to
 * hold the tapped marker's data before the map asks for the window. Place windows show name,
 * category, address, rating and photo, friend windows show name, photo and distance, and the
 * user's own window loads a photo. Images go through the fragment's image loader, sized by the
 * map_screen_image_size dimension.
 */
package com.pritelio.placechat.release.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class InfoMarkerAdapterCluster implements GoogleMap.InfoWindowAdapter {

    private CustomMapFragment mapFragment;

    private LayoutInflater inflater = null;
    private Context context;

    public InfoMarkerAdapterCluster(Context context, LayoutInflater inflater,
                             CustomMapFragment mapFragment) {

        this.mapFragment = mapFragment;
        this.context = context;
        this.inflater = inflater;
    }

    /**
     * Because getInfoWindow returns a view, the map uses that view as the whole window, frame
     * included. This method is asked only when getInfoWindow returns null, and null here too makes
     * the map use its default window.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getInfoWindow(Marker marker) {
        View v;
        ImageView image;
        TextView placeName;
        TextView placeRast;
        TextView placeCategory;
        TextView placeAdress;
        RatingBar ratingBar;
        // Any type other than place, friend or you reaches the default branch, whose null lets the
        // map draw its standard window.
        switch (mapFragment.chosenMarkerData.type) {

            case "place":
                // Inflating with a null root means the layout_* attributes on the layout's root
                // element are not applied.
                v = inflater.inflate(R.layout.map_place_info_window, null);

                placeName = (TextView) v.findViewById(R.id.info_title);
                placeAdress = (TextView) v.findViewById(R.id.info_adress);
                placeCategory = (TextView) v.findViewById(R.id.info_category);
                FontAdapter.setupTextView(placeName, "fonts/gothic.ttf");
                FontAdapter.setupTextView(placeAdress, "fonts/gothic.ttf");
                FontAdapter.setupTextView(placeCategory, "fonts/gothic.ttf");


                ratingBar = (RatingBar) v.findViewById(R.id.mapratingbar);
                if (mapFragment.chosenMarkerData != null) {

                    ratingBar.setRating(mapFragment.chosenMarkerData.rating);

                    image = (ImageView) v.findViewById(R.id.info_image);
                    // The dimension is read as float pixels and truncated by the cast, e.g. 96.75
                    // becomes 96, before Utils.getImageUrlResized builds the URL.
                    String url = Utils.getImageUrlResized(
                            mapFragment.getActivity(), mapFragment.chosenMarkerData.imageUrl,
                            (int) mapFragment.getResources().getDimension(
                                    R.dimen.map_screen_image_size));

                    mapFragment.imgLoader
                            .DisplayImageAtOnce(url, image, true, null);

                    // Category and address are made visible only when non-empty; a null or empty
                    // value leaves the visibility the layout defines.
                    if (mapFragment.chosenMarkerData.catName != null
                            && !mapFragment.chosenMarkerData.catName.contentEquals("")) {
                        placeCategory.setVisibility(View.VISIBLE);
                        placeCategory.setText(mapFragment.chosenMarkerData.catName);
                    }

                    if (mapFragment.chosenMarkerData.adress != null
                            && !mapFragment.chosenMarkerData.adress.contentEquals("")) {
                        placeAdress.setVisibility((View.VISIBLE));
                        placeAdress.setText(mapFragment.chosenMarkerData.adress);
                    }

                    placeName.setText(mapFragment.chosenMarkerData.name);
                    placeAdress.setText(mapFragment.chosenMarkerData.adress);
                }
                return v;
            case "friend":
                v = inflater.inflate(R.layout.map_friend_info_window, null);
                placeName = (TextView) v.findViewById(R.id.info_title);

                placeRast = (TextView) v.findViewById(R.id.rast);

                FontAdapter.setupTextView(placeName, "fonts/gothic.ttf");
                FontAdapter.setupTextView(placeRast, "fonts/gothic.ttf");
                if (mapFragment.chosenMarkerData != null) {

                    image = (ImageView) v.findViewById(R.id.info_image);

                    String url;

                    // When Utils.tryParseLong gives a non-null result for imageUrl, the string is
                    // passed unchanged to the contact-book loader; any other value goes through
                    // the same resize-and-load path as place photos.
                    if (Utils
                            .tryParseLong(mapFragment.chosenMarkerData.imageUrl) != null) {
                        mapFragment.imgLoader.loadPhotoFromContactBook(
                                mapFragment.chosenMarkerData.imageUrl, image, true, false, false);
                    } else {
                        url = Utils.getImageUrlResized(
                                mapFragment.getActivity(),
                                mapFragment.chosenMarkerData.imageUrl,
                                (int) mapFragment.getResources().getDimension(
                                        R.dimen.map_screen_image_size));

                        mapFragment.imgLoader
                                .DisplayImageAtOnce(url, image, true, null);
                    }
                    placeName.setText(mapFragment.chosenMarkerData.name);

                    // distance has to hold a decimal integer: Integer.parseInt throws
                    // NumberFormatException for "12.5" or null, and that exception leaves
                    // getInfoWindow. A value such as "850" is parsed to 850 and handed with the
                    // text view to Utils.getDistanceString.
                    int rast = Integer.parseInt(mapFragment.chosenMarkerData.distance);
                    Utils.getDistanceString(rast, placeRast);
                }
                return v;
            case "you":
                // The user's own window has no rating, address or distance, and reuses the
                // resized-photo path with the same size dimension.
                v = inflater.inflate(R.layout.map_my_info_window, null);
                placeName = (TextView) v.findViewById(R.id.info_title);

                FontAdapter.setupTextView(placeName, "fonts/gothic.ttf");

                if (mapFragment.chosenMarkerData != null) {
                    image = (ImageView) v.findViewById(R.id.info_image);
                    String url = Utils.getImageUrlResized(
                            mapFragment.getActivity(), mapFragment.chosenMarkerData.imageUrl,
                            (int) mapFragment.getResources().getDimension(
                                    R.dimen.map_screen_image_size));

                    mapFragment.imgLoader
                            .DisplayImageAtOnce(url, image, true, null);
                }

                return v;

            default:
                return null;
        }
    }
}
