/*
 * Shows a single place or friend on a Google map next to the user's stored location, joins them
 * with a line, and opens the matching profile from a marker's info window. onActivityCreated
 * prepares the image loader and info-window adapter and then requests the map. onMapReady reads
 * the subject from the host activity's intent extras, places both markers and installs the
 * listeners. Marker highlighting is shared state in the adapter: currentOpened and lastOpened
 * decide which icon switches to its tapped image and which goes back to normal. The fragment also
 * acts as the ImageLoader's map host, exposing the map and the marker-to-data table.
 */
package com.pritelio.placechat.release.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.MarkerData;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.FriendProfileActivity;
import com.pritelio.placechat.release.activities.MyProfileActivity;
import com.pritelio.placechat.release.activities.PlaceProfileActivity;
import com.pritelio.placechat.release.activities.PlacechatActivity;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.ModelLocation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class CustomMapFragmentLight extends SupportMapFragment implements GoogleMap.OnMapClickListener,
        ImageLoader.IMapFragment, OnMapReadyCallback {

    /**
     * Null until onMapReady assigns it; getGoogleMap hands this same reference to the ImageLoader.
     */
    private GoogleMap googleMap;
    ModUser friend;
    ModRoom geoChat;
    private ModelLocation userLocation;
    /**
     * Assigned only on the friend path in onMapReady; used as the subject marker's sId and for the
     * friend profile intent.
     */
    private String subjectId;

    /**
     * The ImageLoader and markerAdapter must exist before getMapAsync, because onMapReady and the
     * marker listeners use both; getView() must already be non-null here.
     */
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        AnalyticsUtils.SendScreen(getActivity(), SCREEN_NAME);

        imgLoader = ImageLoader.getInstance(getActivity());

        markerAdapter = new InfoMarkerAdapter(getView().getContext(),(LayoutInflater)getView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);

        getMapAsync(this);
    }

    /**
     * Screen name reported to analytics each time the fragment's activity is created.
     */
    private static final String SCREEN_NAME = "Map_Light_Profile";

    /**
     * Centres on the subject at zoom level 16 with a 30 ms animation and no completion callback,
     * so the move is nearly instant.
     */
    void cameraMoveToCurrentLocation(LatLng subjectCoordinates){
        CameraPosition currentPlace = new CameraPosition.Builder()
                .target(subjectCoordinates).zoom(16f).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 30, null);
    }

    private String myId;

    /**
     * Builds the "you" marker. The normal and selected marker drawables are passed as resource ids
     * turned into strings, the avatar comes from settings, and sId is the user's stored id; the
     * loader gets no back resource, and isContact is false.
     */
    void placeMyMarker(LatLng coordinates){

        MarkerData data = new MarkerData("you", "You are here", null, "", null,
                String.valueOf(R.drawable.ic_map_marker_me_normal),
                String.valueOf(R.drawable.ic_map_marker_me_selected),
                SettingsAdapter.ReadAvatar(getActivity().getApplicationContext()), coordinates, null,null, 0);

        data.setsId(SettingsAdapter.ReadId(getActivity().getApplicationContext()));

        imgLoader.addNewMarkerOnMap(this, data, data.imageBitmapUnclicked, null, false, null);
    }

    /**
     * Holds the intent's "type" extra; onMapReady handles only "place" and "friend".
     */
    private String type;

    /**
     * Adds the subject marker. The image URL is resized to the map_friend_ava_width dimension and
     * is used for both the normal and the tapped image. markerImage and markerImageTapped are the
     * drawables for the two states, and markerImage is also handed to the loader for the first
     * draw.
     */
    void placeMarker(String type, LatLng coordinates, String name,  String catName, String adress, String distance, String imageUrl, int markerImage, int markerImageTapped, float rating) throws IOException, InterruptedException, ExecutionException {
        int friend_ava_size = (int)getResources().getDimension(R.dimen.map_friend_ava_width);
        String resizedUrl = Utils.getImageUrlResizedWidth(getActivity(), imageUrl, friend_ava_size);

        // When Utils.tryParseLong returns a value for imageUrl, that value replaces the resized
        // URL and the marker is flagged as a contact; the raw imageUrl is still passed to
        // MarkerData as well.
        String contact = Utils.tryParseLong(imageUrl);
        boolean isContact = false;
        if(contact != null){
            resizedUrl = contact;
            isContact = true;
        }

        MarkerData data = new MarkerData(type,name, catName,adress,String.valueOf(distance), resizedUrl, resizedUrl, imageUrl, coordinates,
                markerImage, markerImageTapped, rating);

        data.setsId(subjectId);

        imgLoader.addNewMarkerOnMap(this, data, data.imageBitmapUnclicked, markerImage, isContact, null);
    }

    /**
     * Set only when type is "place"; the info-window click later reads room.sId from it.
     */
    private ModRoom room;
    Marker marker;

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        googleMap.getUiSettings().setZoomControlsEnabled(true);

        userLocation = SettingsAdapter.ReadLocation(getActivity().getApplicationContext());
        myId = SettingsAdapter.ReadId(getActivity().getApplicationContext());

        // The host intent must carry a "type" extra; the subject fields below stay null unless it
        // is "place" or "friend".
        type = getActivity().getIntent().getExtras().getString("type");

        LatLng subjectCoordinates = null;
        String subjectName = null;
        String subjectCatName = null;
        String subjectAdress = null;
        String subjectDistance = null;
        String subjectImageUrl = null;

        DBAdapter db = new DBAdapter(getActivity());

        if(type.equals("place")){
            // Place data arrives as a string array that ModRoom parses. Its lat and lon strings
            // must be valid doubles, or Double.parseDouble throws.
            room = new ModRoom(getActivity().getIntent().getExtras().getStringArray("ModRoom"));
            subjectCoordinates = new LatLng(Double.parseDouble(room.lat), Double.parseDouble(room.lon));
            subjectName = room.name;
            subjectCatName = room.catname;
            subjectAdress = room.adress;
            subjectDistance = String.valueOf(room.distance);
            subjectImageUrl = room.img;
        }

        if(type.equals("friend")) {
            subjectId = getActivity().getIntent().getExtras().getString("Id");
            // A friend's position comes as "Lat" and "Lon" string extras, while "Distance" is an
            // int extra turned into text.
            subjectCoordinates = new LatLng(Double.parseDouble(getActivity().getIntent().getExtras().getString("Lat")), Double.parseDouble(getActivity().getIntent().getExtras().getString("Lon")));
            subjectName = getActivity().getIntent().getExtras().getString("Name");
            subjectAdress = "";
            subjectDistance = String.valueOf(getActivity().getIntent().getExtras().getInt("Distance"));
            subjectImageUrl = getActivity().getIntent().getExtras().getString("Img");
        }

        db.Close();

        // The user's own position, taken from the location stored in settings, forms one end of
        // the connecting line.
        LatLng coordinates = new LatLng(userLocation.Latitude, userLocation.Longitude);
        if (googleMap != null) {
            cameraMoveToCurrentLocation(subjectCoordinates);

            try {
                googleMap.setInfoWindowAdapter(markerAdapter);

                googleMap.setOnMapClickListener(this);

                // Final copies, so the anonymous info-window listener can capture these locals.
                final String finalSubjectName = subjectName;
                final String finalSubjectImageUrl = subjectImageUrl;
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Looks up the tapped marker in the adapter's marker-to-data map, the same
                        // map that getHashMap hands the ImageLoader.
                        MarkerData markerData = markerAdapter.markersHashMap.get(marker);

                        switch (markerData.type){
                            case "place":
                                // Without a "caller" extra the place profile is opened. When the
                                // caller is PlaceProfileActivity, the map activity only finishes
                                // instead of stacking a second profile screen.
                                if(!getActivity().getIntent().hasExtra("caller"))
                                    startActivity(new Intent(getActivity(), PlaceProfileActivity.class).putExtra("from_what", "_Map").putExtra("place_id", room.sId));
                                else{
                                    String caller = getActivity().getIntent().getStringExtra("caller");
                                    if(caller.equals("PlaceProfileActivity")){
                                        getActivity().finish();
                                    }
                                }
                                break;
                            case "you":
                                // Guest accounts get the account dialog instead of their own
                                // profile; on this path the host must be a PlacechatActivity for
                                // the cast to succeed.
                                if(SettingsAdapter.ReadGuest(getActivity())) ((PlacechatActivity)getActivity()).accGuestDialog.show();
                                else getActivity().startActivity(new Intent(getActivity(), MyProfileActivity.class));
                                break;
                            case "friend":
                                if(!getActivity().getIntent().hasExtra("caller")){
                                    // Follows the same caller rule as places, with
                                    // FriendProfileActivity as the matching caller; the subject id
                                    // is also added explicitly as the "Id" extra.
                                    final Intent intent = FriendProfileActivity.getFriendProfileIntent(getActivity(), subjectId, finalSubjectName, finalSubjectImageUrl, -1 ,-1 ,-1, (int)getResources().getDimension(R.dimen.map_screen_image_size))
                                            .putExtra("Id", subjectId);
                                    getActivity().startActivity(intent);
                                }
                                else{
                                    String caller = getActivity().getIntent().getStringExtra("caller");
                                    if(caller.equals("FriendProfileActivity")){
                                        getActivity().finish();
                                    }
                                }

                                break;
                        }
                    }
                });

                placeMyMarker(coordinates);

                if(type.equals("place")){
                    // Places use the blue and red marker drawables for the normal and tapped
                    // states and pass the room's rating; friends use the user marker drawables and
                    // a rating of 0.
                    placeMarker(type, subjectCoordinates, subjectName,  subjectCatName, subjectAdress, subjectDistance, subjectImageUrl,  R.drawable.ic_map_marker_blue,  R.drawable.ic_map_marker_red, room.getRating());
                }

                if(type.equals("friend")){
                    placeMarker(type, subjectCoordinates, subjectName,  subjectCatName, subjectAdress, subjectDistance, subjectImageUrl,  R.drawable.ic_map_marker_user,  R.drawable.ic_map_marker_user_selected, 0);
                }

                // Draws a straight line from the user to the subject, 5 pixels wide, in the
                // BOTTOM_MENU_CIRCLE colour.
                googleMap.addPolyline(new PolylineOptions()
                        .add(coordinates, subjectCoordinates)
                        .width(5)
                        .color(getResources().getColor(R.color.BOTTOM_MENU_CIRCLE)));

                // Returning true consumes the click, so the map's default centring and info-window
                // opening do not run. Instead this handler recentres at the current zoom, and
                // invokeClickMarker opens the window once the icon has been swapped.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(marker.getPosition()) // sets the center of the map to the marker
                                .zoom(googleMap.getCameraPosition().zoom)                   // keeps the current zoom
                                .build();                   // creates a CameraPosition from the builder
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                        invokeClickMarker(marker);

                        return true;
                    }
                });


            } catch (IOException | InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shared ImageLoader instance obtained in onActivityCreated.
     */
    public ImageLoader imgLoader;
    /**
     * Info-window adapter; it also owns the marker-to-data map and the currentOpened/lastOpened
     * selection state that this class changes.
     */
    private InfoMarkerAdapter markerAdapter;

    @Override
    public HashMap<Marker, MarkerData> getHashMap() {
        return markerAdapter.markersHashMap;
    }

    @Override
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    /**
     * This fragment does no clustering, so it provides no cluster manager.
     */
    @Override
    public ClusterManager<MarkerData> getClusterManager() {
        return null;
    }

    @Override
    public void addMarkerDataToAddOnMap(MarkerData markerData) {

    }

    @Override
    public Activity getAct() {
        return getActivity();
    }

    /**
     * Tapping empty map restores the open marker's normal icon and back resource. currentOpened is
     * left unchanged, so the next marker tap moves it into lastOpened.
     */
    @Override
    public void onMapClick(LatLng position) {
        if(markerAdapter.currentOpened != null){
            MarkerData markerData = markerAdapter.markersHashMap.get(markerAdapter.currentOpened);

            boolean isContact = false;
            // A friend counts as a contact when Utils.tryParseLong returns a value for its normal
            // image string, which is the same value placeMarker stored there.
            if(markerData.type.contentEquals("friend"))
                if(Utils.tryParseLong(markerData.imageBitmapUnclicked) != null)
                    isContact = true;

            imgLoader.setMarkerIcon(this, markerAdapter.currentOpened, markerData.imageBitmapUnclicked, markerData.backRes, isContact, null);
        }
    }

    /**
     * Shifts the selection: the previous currentOpened becomes lastOpened, and the tapped marker
     * becomes current. Tapping A then B leaves lastOpened A and currentOpened B; tapping A twice
     * leaves both as A.
     */
    public void invokeClickMarker(Marker marker){
        markerAdapter.lastOpened = markerAdapter.currentOpened;
        markerAdapter.currentOpened = marker;

        MarkerData chosenMarkerData = markerAdapter.markersHashMap.get(markerAdapter.currentOpened);
        // The tapped marker's image URL, resized to map_screen_image_size.
        String url = Utils.getImageUrlResized(getActivity(), chosenMarkerData.imageUrl, (int)getResources().getDimension(R.dimen.map_screen_image_size));

        // For a friend whose imageUrl gives a Utils.tryParseLong value, no image is loaded and
        // onMarkerClickLogic runs at once. Every other marker first loads the resized image into a
        // detached ImageView and then runs onMarkerClickLogic through the Runnable passed to
        // DisplayImage.
        if(chosenMarkerData.type.contentEquals("friend")){
            if(Utils.tryParseLong(chosenMarkerData.imageUrl)!=null) onMarkerClickLogic();

            else imgLoader.DisplayImage(url, new ImageView(getActivity().getApplicationContext()), true, new Runnable() {
                @Override
                public void run() {
                    onMarkerClickLogic();
                }
            });
        }
        else
            imgLoader.DisplayImage(url, new ImageView(getActivity().getApplicationContext()), true, new Runnable() {
                @Override
                public void run() {
                    onMarkerClickLogic();
                }
            });
    }
    /**
     * Swaps icons after a tap. The previous marker, if there is one and it differs, goes back to
     * its normal image and back resource; then the current marker gets its tapped image and back
     * resource. Each step has its own try, so a failure while restoring the old marker still lets
     * the new one be highlighted.
     */
    private void onMarkerClickLogic() {
        try{
            // Skipped when the same marker is tapped again, so that marker is not reset just
            // before being highlighted.
            if(markerAdapter.lastOpened != null && !markerAdapter.lastOpened.equals(markerAdapter.currentOpened)){
                MarkerData markerData = markerAdapter.markersHashMap.get(markerAdapter.lastOpened);

                boolean isContact = false;
                if(markerData.type.contentEquals("friend"))
                    if(Utils.tryParseLong(markerData.imageBitmapUnclicked) != null)
                        isContact = true;

                imgLoader.setMarkerIcon(CustomMapFragmentLight.this, markerAdapter.lastOpened, markerData.imageBitmapUnclicked, markerData.backRes, isContact, null);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }

        try{
            MarkerData markerData = markerAdapter.markersHashMap.get(markerAdapter.currentOpened);

            boolean isContact = false;
            if(markerData.type.contentEquals("friend"))
                if(Utils.tryParseLong(markerData.imageBitmapUnclicked) != null)
                    isContact = true;

            imgLoader.setMarkerIcon(CustomMapFragmentLight.this, markerAdapter.currentOpened, markerData.imageBitmapClicked, markerData.backResTapped, isContact,
                new Runnable() {
                    @Override
                    public void run() {
                        // The info window is opened from the Runnable handed to setMarkerIcon
                        // along with the tapped icon.
                        markerAdapter.currentOpened.showInfoWindow();
                    }
            });
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
