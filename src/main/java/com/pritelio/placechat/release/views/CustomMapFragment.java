/*
 * Shows a Google map whose places, friends and people appear as clustered markers, with a circle
 * marking the search area around either the saved location or a tapped point. Setup runs in a
 * fixed order. onActivityCreated reads the saved location and requests the map, then onMapReady
 * builds the cluster manager, the custom Algo and PersonRenderer, the pulsing-circle animator, the
 * circle options and the click listeners, which later methods use without null checks. Each
 * Refresh method stores a result list, replaces the shared clusterisation runnable and hands the
 * markers to ImageLoader, with the runnable given only alongside the last marker of the batch.
 * Tapping a marker or cluster updates the chosen-marker fields that drive icon swaps, camera moves
 * and the profile screens opened from the info window.
 */
package com.pritelio.placechat.release.views;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.pritelio.placechat.release.Constants;
import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.MarkerData;
import com.pritelio.placechat.release.MemoryCache;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.FriendProfileActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.MyProfileActivity;
import com.pritelio.placechat.release.activities.PlaceProfileActivity;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.ModelLocation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class CustomMapFragment extends SupportMapFragment implements ImageLoader.IMapFragment,
OnMapReadyCallback {

	/**
	 * Zoom passed to ClusterManager.setMaxZoom in onMapReady; a cluster whose diagonal is under
	 * MIN_METERS_DIAGONAL is zoomed to this value plus 0.2, that is 17.7.
	 */
	public static final float MAX_ZOOM_LEVEL = 17.5f;
	
	/**
	 * Prefix of the MemoryCache key for cluster icons, followed by the item count, so every
	 * cluster of 12 items shares the icon cached under CLUSTER_M12.
	 */
	private static final String MEMORY_CACHE_CLUSTER_KEY_PREFIX = "CLUSTER_M";
	
	/**
	 * The view built by SupportMapFragment with the transparent overlay added; getView returns it.
	 */
	private View mOriginalContentView;

	private ClusterManager<MarkerData> mClusterManager;

	private GoogleMap googleMap;

	private LatLng coordinates;

	/**
	 * True until the user taps the map; it decides whether main results get a circle around the
	 * saved location or additional results get one around the tapped point.
	 */
	public boolean focusOnMyLocation = true;	
	
	private Algo<MarkerData> alg;	 
	
	public CircleOptions circleOptions;	

	private Circle circle = null;
	
	/**
	 * Pulses the radius of circle between 400 and 500 metres; it is built in onMapReady, so
	 * placeCircle and startCircleAnimation must not run before the map is ready.
	 */
	ValueAnimator vAnimator;
	
	public int circleRadius = 0;

	private static final int MIN_METERS_DIAGONAL = 150;

	public ArrayList<ModRoom> rooms = new ArrayList<ModRoom>();
	/**
	 * The second stacks hold only results missing from the matching main list, fetched after a map
	 * tap; removeAdditionalMarkers takes their markers off the map.
	 */
	public ArrayList<ModRoom> roomsSecondStack = new ArrayList<ModRoom>();

	public ArrayList<ModUser> friends = new ArrayList<ModUser>();
	private ArrayList<ModUser> friendsSecondStack = new ArrayList<ModUser>();	

	public ArrayList<ModUser> people = new ArrayList<ModUser>();
	public ArrayList<ModUser> peopleSecondStack = new ArrayList<ModUser>();

	
	/**
	 * Single pending runnable shared by all Refresh methods; each call replaces it, and its run
	 * sets the field back to null.
	 */
	private Clusterisation clusterisation = null;

	private MainActivity mainActivity;

	Handler handler = new Handler();

	/**
	 * Sent with every data request made from a map tap and incremented after each tap, so
	 * successive taps carry increasing ids; onCreateView starts it at 1.
	 */
	public int currentRequestId;
	Object lock = new Object();

	
	private PersonRenderer personRenderer;
	int currentNumberOfMarkers;
	/**
	 * chosenMarker and chosenMarkerData are the current selection; the last fields keep the
	 * previous one so its icon can be switched back when another marker is tapped.
	 */
	private Marker chosenMarker;

	public MarkerData chosenMarkerData;
	private Marker lastChosenMarker;
	private MarkerData lastChosenMarkerData;
	public InfoMarkerAdapterCluster infoMarkerAdapterCluster;
	private ClusterManager.OnClusterClickListener<MarkerData> onClusterClickListener;
	float scale;
	/**
	 * Kept up to date by PersonRenderer.onCameraChange; starts at 15, the zoom
	 * cameraMoveToCurrentLocation uses.
	 */
	public float zoomLevel = 15f;
	
	public ImageLoader imgLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);

		// A transparent frame stretched over the whole map, added as a child of the view
		// SupportMapFragment created; that outer view is what gets returned.
		FrameLayout frame = new FrameLayout(getActivity());

		frame.setBackgroundColor(getResources().getColor(R.color.NO_COLOR));

		((ViewGroup) mOriginalContentView).addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		currentRequestId = 1;
		return mOriginalContentView;
	}

	@Override
	public View getView() {
		return mOriginalContentView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		imgLoader = ImageLoader.getInstance(getActivity().getApplicationContext());

		// Taken from the last stored location; coordinates is set here before getMapAsync, so
		// onMapReady finds it filled.
		coordinates = new LatLng(SettingsAdapter.ReadLocation(getView().getContext()).Latitude, SettingsAdapter.ReadLocation(getView().getContext()).Longitude);		

		getMapAsync(this);

	}
	
	
	
	/**
	 * Animates over 500 ms to the given point at a fixed zoom of 15, whatever the current zoom is.
	 */
	public void cameraMoveToCurrentLocation(ModelLocation location) {

		CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(location.Latitude, location.Longitude)).zoom(15).build();

		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, null);

	}	
	
	
	/**
	 * Replaces the search circle with one centred on coord whose radius reaches the farthest unit.
	 * Distances come from Location.distanceTo and are rounded, e.g. units at 120.4 m and 340.6 m
	 * give a radius of 341 m. With no units, or all units exactly on the centre, the radius falls
	 * back to 500 m. Only the type of the first element decides whether the list is read as rooms
	 * or users.
	 */
	public void placeCircle(LatLng coord, ArrayList<?> units) {
		
		
		// Stops the pulsing started by startCircleAnimation before its circle is removed, since
		// the animator's listener writes to circle.
		if (vAnimator.isStarted()) {
			vAnimator.end();
		}
		
		if (circle != null)
			circle.remove();
		
		int farthest = 0;		
		
		
		
		int radius = 0;
		
		Location anchor = new Location("");
		anchor.setLatitude(coord.latitude);
		anchor.setLongitude(coord.longitude);
		
		if (units.size() > 0) {
			if (units.get(0) instanceof ModRoom) {
				for (ModRoom room : (ArrayList<ModRoom>)units) {
					Location loc = new Location("");
					loc.setLatitude(Double.valueOf(room.lat));
					loc.setLongitude(Double.valueOf(room.lon));
					float dist = anchor.distanceTo(loc);
					if (dist > farthest)
						farthest = Math.round(dist);
				}
			}
			if (units.get(0) instanceof ModUser) {
				for (ModUser user : (ArrayList<ModUser>)units) {
					Location loc = new Location("");
					loc.setLatitude(Double.valueOf(user.lat));
					loc.setLongitude(Double.valueOf(user.lon));
					float dist = anchor.distanceTo(loc);
					if (dist > farthest)
						farthest = Math.round(dist);
				}
			}
			
			if (farthest == 0) {
				radius = 500;
				circleOptions
				.center(coord)
				.radius(radius)
				.visible(true)
				.fillColor(getResources().getColor(R.color.CIRCLE));	
			} else {
				radius = (int)farthest;
				circleOptions
				.center(coord)
				.radius(radius)
				.visible(true)
				.fillColor(getResources().getColor(R.color.CIRCLE));	
			}
			
			
			
			
			// The Maps API is touched only on the UI thread, so the circle is added there; circle
			// is assigned only once the runnable has run.
			mainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					circle = googleMap.addCircle(circleOptions);					
					
				}
			});
			
			
		} else {
			circleOptions
			.center(coord)
			.radius(500)
			.visible(true)
			.fillColor(getResources().getColor(R.color.CIRCLE));	
			
			mainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					circle = googleMap.addCircle(circleOptions);
				}
			});
			
		}
		
	}	
	
	
	/**
	 * Adds the user's own marker, typed "you", with drawable ids as icon strings and the stored
	 * avatar; its id is the stored user id, which removeMyMarker uses to find it again.
	 */
	public void placeMyMarker(ModelLocation location) {
		
		MarkerData data = new MarkerData(
				"you", 
				"You are here", 
				null, 
				"", 
				null, 				
				String.valueOf(R.drawable.ic_map_marker_me_normal), 
				String.valueOf(R.drawable.ic_map_marker_me_selected),
				SettingsAdapter.ReadAvatar(getActivity().getApplicationContext()), 
				new LatLng(location.Latitude, location.Longitude), 
				null, 
				null, 
				0.f);
		
		data.setsId(SettingsAdapter.ReadId(getActivity().getApplicationContext()));
		
		imgLoader.addNewMarkerOnMap(this, data, data.imageBitmapUnclicked, null, false, null);		
		
	}

	@Override
	public void onMapReady(GoogleMap map) {
		
		// The map and the activity, cast to MainActivity, are stored first because every later
		// setup step and listener reads them.
		googleMap = map;			
		
		mainActivity = (MainActivity) getActivity();				

		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setCompassEnabled(false);
		
		
		ClusterManager.setMaxZoom(MAX_ZOOM_LEVEL);
		
		// The animator repeats forever, reversing after each 500 ms run; the int values 0 to 100
		// only drive timing, since the listener reads the animated fraction.
		vAnimator = new ValueAnimator();
        vAnimator.setRepeatCount(ValueAnimator.INFINITE);
        vAnimator.setRepeatMode(ValueAnimator.REVERSE);
        vAnimator.setIntValues(0, 100);
        vAnimator.setDuration(500);
        vAnimator.setStartDelay(20);
        vAnimator.setEvaluator(new IntEvaluator());
        vAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				
				float animatedFraction = valueAnimator.getAnimatedFraction();               
                // A fraction of 0 gives 400 m and 1 gives 500 m, e.g. 0.5 gives 450 m; circle must
                // be non-null while the animator runs.
                circle.setRadius(400 + 100*animatedFraction); 
				
			}
		});
        
		
		// When coordinates is null nothing below is built, so mClusterManager, circleOptions and
		// the marker listeners stay null and the toast only reports the missing location.
		if (coordinates == null) {				

			Toast.makeText(getView().getContext(), getResources().getString(R.string.can_not_define_yours_location), Toast.LENGTH_LONG).show();				

		} else {
			
			mClusterManager = new ClusterManager<MarkerData>(getActivity(), googleMap);
			// The max_distance_cluster dimension, read in pixels, is handed to Algo together with
			// this fragment.
			int maxDistance = (int)getResources().getDimension(R.dimen.max_distance_cluster);
			alg = new Algo<MarkerData>(maxDistance, this);
			personRenderer = new PersonRenderer();
			mClusterManager.setRenderer(personRenderer);
			mClusterManager.setAlgorithm(alg);
			
            // Camera changes go to the cluster manager so clusters are recomputed as the user
            // zooms.
            googleMap.setOnCameraChangeListener(mClusterManager);           
            
			redefineClickListeners();

			if (googleMap != null && coordinates != null) {

				googleMap.setMyLocationEnabled(false);	
				
				// Stroke width and border colour are set only here; later calls change only
				// centre, radius, visibility and fill, so every circle shares this border.
				circleOptions = new CircleOptions()
				.center(coordinates)
		        .strokeWidth(4)
		        .strokeColor(getResources().getColor(R.color.CIRCLE_BORDER))
		        .fillColor(getResources().getColor(R.color.CIRCLE));
				cameraMoveToCurrentLocation(SettingsAdapter.ReadLocation(getView().getContext()));
				
			}

		}
		
		
		// On a map tap the map switches to tapped-point mode, clears the previous additional
		// results, pulses a circle, drops a plain marker and asks for nearby data for each
		// selected sub tab.
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			
			@Override
			public void onMapClick(LatLng point) {
				
				// From here on, additional results get a circle around the tapped point instead of
				// main results around the saved location.
				focusOnMyLocation = false;				
				removeAdditionalMarkers();
				startCircleAnimation(point);				
				
				
				// Both icon states use the same drawable, and the type matches no case in the info
				// window click handler, so clicking this marker's info window opens nothing.
				MarkerData data = 
						new MarkerData(
								"Chupa", 
								"ChupaChups", 
								null, 
								"", 
								null, 
								String.valueOf(R.drawable.ic_map_marker_free), 
								String.valueOf(R.drawable.ic_map_marker_free), 
								null, 
								new LatLng(point.latitude, point.longitude), 
								null, 
								null, 
								0.f);
				
				imgLoader.addNewMarkerOnMap(CustomMapFragment.this, data, data.imageBitmapUnclicked, null, false, null);		
				
				
				cameraMoveToCurrentLocation(new ModelLocation(new LatLng(point.latitude, point.longitude)));
				
				// Each selected tab sends its own request with a 500 m radius and the current
				// request id; without an online service manager no request is sent, but the id
				// still advances.
				if (mainActivity.getOnlineServiceManager() != null) {
					
					if (mainActivity.subTabMap.buttonPlaces.isSelected()) {					
						mainActivity.getOnlineServiceManager().geoChats(point.latitude, point.longitude, 500, true, currentRequestId);
					}
					
					if (mainActivity.subTabMap.buttonFriends.isSelected()) {	
						mainActivity.getOnlineServiceManager().getUsers(point.latitude, point.longitude, 500, true, -1, -1, Constants.NORMAL_FRIENDS_ONLY, "", currentRequestId);
					}
					
					if (mainActivity.subTabMap.buttonPeople.isSelected()) {	
						mainActivity.getOnlineServiceManager().getUsers(point.latitude, point.longitude, 500, true, -1, -1, Constants.NOT_FRIENDS_ONLY, "", currentRequestId);
					}					
					
				}								
				
				currentRequestId++;
				
			}
		});
		
		
		// Dismissed whether or not a location was available, so the wait dialog goes away once the
		// map is ready.
		mainActivity.waitView.dismiss();

	}
	
	/**
	 * Starts the pulsing circle at point, or at the last circle centre when point is null. The
	 * circle starts at 400 m with the NO_COLOR fill, which stays until placeCircle replaces the
	 * circle with a filled one.
	 */
	public void startCircleAnimation(LatLng point) {
		if (vAnimator.isRunning()) {
			vAnimator.end();
		}
		
		if (circle != null)
			circle.remove();
		
		if (point == null) {
			point = circleOptions.getCenter();
		}
		
		circleOptions
		.center(point)
		.radius(400)
		.visible(true)
		.fillColor(getResources().getColor(R.color.NO_COLOR));	
		
		circle = googleMap.addCircle(circleOptions);
		
		vAnimator.start();
	}
	
	
	/**
	 * Adds one marker per user, first cancelling ImageLoader tasks for markers still in progress.
	 * Avatar URLs are resized to the map_friend_ava_width dimension, except when the image value
	 * parses as a long; that marks the user as a contact and keeps the raw value. Only the call
	 * for the last user gets the pending clusterisation, so it is passed once per batch.
	 */
	private void addAnimatedUserMarkers(ArrayList<ModUser> users) {		
		
		ImageLoader.getInstance(getActivity()).cancelAllMarkersTasks();
		
		int friend_ava_size = (int) getResources().getDimension(R.dimen.map_friend_ava_width);
		
		for (int i = 0; i <users.size(); i++) {
			
			ModUser friend = users.get(i);
						
			LatLng placeCoordinates = new LatLng(Double.parseDouble(friend.lat), Double.parseDouble(friend.lon));
			
			String resizedUrl = Utils.getImageUrlResizedWidth(getActivity(), friend.img, friend_ava_size);		
			
			boolean isContact = false;
			if (Utils.tryParseLong(friend.img) != null) {
				isContact = true;
				resizedUrl = friend.img;
			}		
			
			MarkerData data = new MarkerData("friend", friend.name, null, null, String.valueOf(friend.distance), 
					resizedUrl, resizedUrl, friend.img, placeCoordinates, R.drawable.ic_map_marker_user, R.drawable.ic_map_marker_user_selected, 0);
						
			data.setsId(friend.id);
			
			if (i == users.size() - 1)
				imgLoader.addNewMarkerOnMap(this, data, resizedUrl, R.drawable.ic_map_marker_user, isContact, clusterisation);
			else
				imgLoader.addNewMarkerOnMap(this, data, resizedUrl, R.drawable.ic_map_marker_user, isContact, null);
		} 
		
		
	}		
	
	
	/**
	 * Same flow for rooms: the icon comes from the room category, the blue and red backgrounds
	 * mark the normal and selected states, and the room rating goes into the marker data.
	 * currentNumberOfMarkers records the batch size.
	 */
	private void addAnimatedMarkers(ArrayList<ModRoom> rooms) {					
		
		ImageLoader.getInstance(getActivity()).cancelAllMarkersTasks();
		
		currentNumberOfMarkers = rooms.size();	
		
		
		for (int i = 0; i < rooms.size(); i++) {
			
			ModRoom room = rooms.get(i);			
						
			LatLng placeCoordinates = new LatLng(Double.parseDouble(room.lat), Double.parseDouble(room.lon));
			
			int markerIcon = ModRoom.getMarkerIdCat(room.pcCat);			
			
			MarkerData data = new MarkerData(
					"place", 
					room.name, 
					room.catname, 
					room.adress, 
					String.valueOf(room.distance), 
					String.valueOf(markerIcon), 
					String.valueOf(markerIcon), 
					room.img,
					placeCoordinates, 
					R.drawable.ic_map_marker_blue, 
					R.drawable.ic_map_marker_red, 
					room.getRating());
			
			data.setsId(room.sId);
			
			if (i == rooms.size() - 1)
				imgLoader.addNewMarkerOnMap(this, data, String.valueOf(markerIcon), R.drawable.ic_map_marker_blue, false, clusterisation);
			else
				imgLoader.addNewMarkerOnMap(this, data, String.valueOf(markerIcon), R.drawable.ic_map_marker_blue, false, null);
		}			
		
		
	}
	
	
	/**
	 * Removes the own marker using a MarkerData that carries only the stored user id; a match
	 * depends on how the cluster algorithm and MarkerData compare items. Reclustering is posted to
	 * the UI thread so the map redraws without the marker.
	 */
	public void removeMyMarker() {		
		ImageLoader.getInstance(getActivity()).cancelAllMarkersTasks();
		MarkerData data = new MarkerData();
		data.setsId(SettingsAdapter.ReadId(getActivity().getApplicationContext()));
		mClusterManager.removeItem(data);
		imgLoader.myMarker = null;
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mClusterManager.cluster();
			}
		});
	}
	
	/**
	 * Removes every main room, friend and people marker by id in the same way, then reclusters
	 * once on the UI thread.
	 */
	public void removeMainMarkers() {
		ImageLoader.getInstance(getActivity()).cancelAllMarkersTasks();
		
		MarkerData data;
		
		for (ModRoom room : rooms) {
			data = new MarkerData();
			data.setsId(room.sId);
			mClusterManager.removeItem(data);
		}
		
		for (ModUser friend : friends) {
			data = new MarkerData();
			data.setsId(friend.id);
			mClusterManager.removeItem(data);
		}
		
		for (ModUser user : people) {
			data = new MarkerData();
			data.setsId(user.id);
			mClusterManager.removeItem(data);
		}
		
		
		
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mClusterManager.cluster();	
				
			}
		});
	}
	
	
	/**
	 * Same as removeMainMarkers but for the second stacks; the lists themselves stay as they are
	 * until the next additional refresh clears them.
	 */
	public void removeAdditionalMarkers() {
		ImageLoader.getInstance(getActivity()).cancelAllMarkersTasks();
		
		MarkerData data;
		
		for (ModRoom room : roomsSecondStack) {
			data = new MarkerData();
			data.setsId(room.sId);
			mClusterManager.removeItem(data);
		}
	
		for (ModUser user : friendsSecondStack) {
			data = new MarkerData();
			data.setsId(user.id);
			mClusterManager.removeItem(data);
		}
		for (ModUser user : peopleSecondStack) {
			data = new MarkerData();
			data.setsId(user.id);
			mClusterManager.removeItem(data);
		}	
		
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mClusterManager.cluster();				
			}
		});	
		
		
	}	
	
	
	// Shifts the latitude by the marker height converted from screen pixels to map units.
	private LatLng getEndCoordCorrect(GoogleMap googleMap, LatLng latLng, int markerHeight) {
		
		Projection proj = googleMap.getProjection();
		VisibleRegion region = proj.getVisibleRegion();
		final LatLng topLeft = region.farLeft;		
		final LatLng bottomRight = region.nearRight;
		Point top = proj.toScreenLocation(topLeft);
		Point bottom = proj.toScreenLocation(bottomRight);
		int heightPixels = bottom.y - top.y;
		
		double heightCoord = bottomRight.latitude - topLeft.latitude;
		double coordPixelScale = heightCoord/heightPixels;
		
		// Latitude falls from the far edge to the near edge while screen y grows, so the scale is
		// negative and the result lies north of the marker. With 0.02 degrees over 1000 px and a
		// 50 px marker, the target moves 0.001 degrees north, which places the marker below the
		// screen centre.
		LatLng result = new LatLng(latLng.latitude - coordPixelScale * markerHeight, latLng.longitude);
		
		return result;		
		
	}	

	/**
	 * Routes all marker interaction through the cluster manager. Direct map listeners are cleared,
	 * then item clicks, cluster clicks, info window clicks and the info window adapter are
	 * registered on the cluster manager and its marker collection, and the map forwards marker and
	 * info window events to them.
	 */
	private void redefineClickListeners() {		
		
		
		infoMarkerAdapterCluster = new InfoMarkerAdapterCluster(getView().getContext(), (LayoutInflater) getView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);
				
		googleMap.setOnMarkerClickListener(null);
		
		googleMap.setOnInfoWindowClickListener(null);
		
		
		mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MarkerData>() {
			
			
			@Override
			public boolean onClusterItemClick(MarkerData item) {
								
				// Tapping the own marker first looks for a cluster marker within
				// min_cluster_distance and handles it as a cluster click; failing that, a nearby
				// plain marker is clicked through the cluster manager. If neither is found, or the
				// lookup throws, the own marker is selected like any other.
				if (item.type.contentEquals("you")) {
				
					try {
						
						Marker closestMarker = alg.getClosestMarker(
								item.getPosition(), 
								googleMap, 
								(int)getResources().getDimension(R.dimen.min_cluster_distance), 
								mClusterManager.getClusterMarkerCollection());
						
						if (closestMarker != null) {										
							Cluster<MarkerData> markerDataCluster = personRenderer.getClusterByMarker(closestMarker);
							if (markerDataCluster != null)
								return onClusterClickListener.onClusterClick(markerDataCluster);
						} else {							
							closestMarker = alg.getClosestMarker(item.getPosition(), 
									googleMap, 
									(int)getResources().getDimension(R.dimen.min_cluster_distance), 
									mClusterManager.getMarkerCollection());
							if (closestMarker != null) {										
								mClusterManager.onMarkerClick(closestMarker);
								return true;
							}
						}
						
					} catch (Exception e) {
						
						e.printStackTrace();
						
					}
					
					
				}		
										
				// The selection shifts, keeping the previous item and marker so their icon can be
				// switched back.
				lastChosenMarkerData = chosenMarkerData;
				chosenMarkerData = item;
				
				lastChosenMarker = chosenMarker;
				
				// The marker is found by title, which the renderer sets to the item name; with
				// duplicate names the first match in the collection is taken.
				Collection<Marker> col = mClusterManager.getMarkerCollection().getMarkers();
				
				for (Marker marker : col) {
				
					String markerTitle = marker.getTitle();
					
					if (markerTitle.contentEquals(item.name)) {
						chosenMarker = marker;						
						
						String url = Utils.getImageUrlResized(getActivity(), 
								chosenMarkerData.imageUrl, 
								(int) getResources().getDimension(R.dimen.map_screen_image_size));
						
						// The image is loaded into a throwaway ImageView; the runnable then swaps
						// the icons and opens the info window.
						imgLoader.DisplayImage(url, 
								new ImageView(getActivity().getApplicationContext()),
								true,							
								new Runnable() {						
							
							@Override
							public void run() {
								try {
									
									if (lastChosenMarker != null) {								
										if (lastChosenMarkerData != null) {
											// The previous icon is switched back only when the
											// previous marker has a different title, so tapping
											// the same marker again keeps its selected icon.
											if (lastChosenMarker.getTitle().contentEquals(chosenMarker.getTitle())) {
												//nothing to do
											} else {
												boolean isContact = false;
												if (lastChosenMarkerData.type.contentEquals("friend") && Utils.tryParseLong(lastChosenMarkerData.imageBitmapUnclicked) != null) {
													isContact = true;
												}
												imgLoader.setMarkerIcon(CustomMapFragment.this, 
														lastChosenMarker, 
														lastChosenMarkerData.imageBitmapUnclicked, 
														lastChosenMarkerData.backRes, isContact, null);								
											}
										}
									}
									
								
								} catch (Exception e) {
									
									e.printStackTrace();
									
								}
								try {
									boolean isContact = false;
									// A friend whose clicked-image value parses as a long is
									// treated as a contact, as in the other icon calls.
									if (chosenMarkerData.type.contentEquals("friend") && Utils.tryParseLong(chosenMarkerData.imageBitmapClicked) != null) {
										isContact = true;
									}
									imgLoader.setMarkerIcon(CustomMapFragment.this, 
											chosenMarker, 
											chosenMarkerData.imageBitmapClicked, 
											chosenMarkerData.backResTapped, isContact, 
											new Runnable() {							
												@Override
												public void run() {
													// The info window opens only after the selected icon
													// has been set.
													chosenMarker.showInfoWindow();							
												}
											});
									
								} catch (Exception e) {
									
									e.printStackTrace();
									
								}
							}						
						});
								
						break;
						
					}
				}				
				
				// The camera keeps the current zoom and targets a point one marker height north of
				// the item, computed by getEndCoordCorrect.
				int markerHeight = (int) getResources().getDimension(R.dimen.map_marker_height_size);
				LatLng corrected = getEndCoordCorrect(googleMap, item.getPosition(), markerHeight);	
							
				CameraPosition cameraPosition = new CameraPosition.Builder().target(corrected).zoom(googleMap.getCameraPosition().zoom).build();
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));	
				
				// Returning true consumes the click, so the map skips its default centring and
				// info window.
				return true;
				
			}
		});					
		
		

		// A cluster click resets the current selection's icon and fits the camera to all items in
		// the cluster.
		onClusterClickListener = new ClusterManager.OnClusterClickListener<MarkerData>() {
			
			@Override
			public boolean onClusterClick(Cluster<MarkerData> cluster) {
				
				setCurrentMarkerUnchecked();
				
				LatLngBounds.Builder latLngBoundsBuilder = LatLngBounds.builder();
					
					for (MarkerData data : cluster.getItems()) {
						
						latLngBoundsBuilder.include(data.getPosition());					
						
					}
					
					
					LatLngBounds bounds = latLngBoundsBuilder.build();
					
					if (bounds != null) {	
						
						int paddingVertical = (int)getResources().getDimension(R.dimen.map_marker_height_size);
						float[] distanceArr = new float[1];
						
						Location.distanceBetween(
								bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude, distanceArr);
						
						// A diagonal under 150 m is zoomed to 17.7 around the centre instead of
						// fitted. For example, two items 90 m apart take this branch, while items
						// 400 m apart are fitted with map_marker_height_size padding.
						if (distanceArr[0] < MIN_METERS_DIAGONAL) {
							googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), MAX_ZOOM_LEVEL + 0.2f));
						} else {							

							// Clusters of fewer than 10 items are passed to Algo.addIgnoredMarkers
							// before the camera move.
							if (cluster.getItems().size() < 10)
								alg.addIgnoredMarkers(cluster.getItems());								
							
							googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, paddingVertical), new GoogleMap.CancelableCallback() {
								
								
								@Override
								public void onFinish() {
									getActivity().runOnUiThread(new Runnable() {										
										
										@Override
										public void run() {									
											// Reclustering after the move regroups the markers for
											// the new zoom.
											mClusterManager.cluster();
										}
									});									
									
								}
								
								@Override
								public void onCancel() {									
								}
							});
						}
				   }				
				
				return true;
			}
		};
		
		mClusterManager.setOnClusterClickListener(onClusterClickListener);		
		googleMap.setOnMarkerClickListener(mClusterManager);
		
		
		mClusterManager.getMarkerCollection().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker arg0) {
				// Opens the screen for the chosen marker's type, all with request code 1123.
				// Guests get the account dialog instead of their own profile, and other types open
				// nothing.
				if (chosenMarkerData != null) {					
					switch (chosenMarkerData.type) {
					case "friend":
						Intent intent = FriendProfileActivity.getFriendProfileIntent(
								mainActivity, 
								chosenMarkerData.sId, 
								chosenMarkerData.name, 
								chosenMarkerData.imageUrl,
								-1,
								-1,
								-1,
								(int) getResources().getDimension(R.dimen.map_screen_image_size)).putExtra("Id", chosenMarkerData.sId);
						
						mainActivity.startActivityForResult(intent, 1123);	
						break;
					case "you":
						if (SettingsAdapter.ReadGuest(mainActivity)) {
							mainActivity.accGuestDialog.show();
						} else {
							mainActivity.startActivityForResult(new Intent(mainActivity, MyProfileActivity.class), 1123);
						}
						break;
					case "place":
						mainActivity.startActivityForResult(
								new Intent(mainActivity, PlaceProfileActivity.class)
										.putExtra("from_what", "_Map")
										.putExtra("place_id", chosenMarkerData.sId),								
								1123);	
						break;

					default:
						break;
					}
				}
			}
		});
		
		mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(infoMarkerAdapterCluster);
		
		// The map hands info windows and their clicks to the cluster manager's marker manager,
		// which passes them to the marker collection set up above.
		googleMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
		googleMap.setOnInfoWindowClickListener(mClusterManager.getMarkerManager());
	}	

	
	/**
	 * Clears the items from the cluster manager and every shape from the map, including the
	 * circle, and forgets both selections; the result lists stay as they are.
	 */
	public void cleanMap(boolean cleanCollections) throws MalformedURLException,
	IOException, InterruptedException, ExecutionException {	
		
		mClusterManager.clearItems();
		googleMap.clear();
		chosenMarker = null;
		chosenMarkerData = null;
		lastChosenMarker = null;
		lastChosenMarkerData = null;
		
	}
	
	
	/**
	 * Replaces the main room list and prepares the batch step. In saved-location mode the circle
	 * is fitted around the stored location; after a map tap no circle is drawn. Markers are then
	 * placed from the list.
	 */
	public void RefreshPlaces(ArrayList<ModRoom> places) {
		
		System.out.println("### refresh places");
		
		rooms.clear();
		rooms.addAll(places);
		
		ModelLocation location = SettingsAdapter.ReadLocation(getView().getContext());		
		
		if (focusOnMyLocation) {
			clusterisation = new Clusterisation(rooms, true, new LatLng(location.Latitude, location.Longitude));
		} else {
			clusterisation = new Clusterisation(rooms, false, null);
		}
		
		startPlacingPlaces(rooms);
			
	}		
	
	/**
	 * Keeps only places not already in rooms, checked with contains. The circle flag is the
	 * opposite of RefreshPlaces: after a map tap the circle is fitted around the current circle
	 * centre, which is the tapped point, while in saved-location mode no circle is drawn.
	 */
	public void RefreshAdditinalPlaces(ArrayList<ModRoom> places) {
		
		roomsSecondStack.clear();
		
		SettingsAdapter.ReadLocation(getView().getContext());		
		
		for (ModRoom place : places) {
			if (!rooms.contains(place)) {
				roomsSecondStack.add(place);
			}
		}
		
		if (focusOnMyLocation) {
			clusterisation = new Clusterisation(roomsSecondStack, false, null);
		} else {
			clusterisation = new Clusterisation(roomsSecondStack, true, null);
		}
		
		startPlacingPlaces(roomsSecondStack);
			
	}	
	
	/**
	 * Same flow as RefreshPlaces, for the friends list.
	 */
	public void RefreshFriends(ArrayList<ModUser> users) {
		
		friends.clear();		
		friends.addAll(users);
		
		ModelLocation location = SettingsAdapter.ReadLocation(getView().getContext());		
		
		if (focusOnMyLocation) {
			clusterisation = new Clusterisation(friends, true, new LatLng(location.Latitude, location.Longitude));
		} else {
			clusterisation = new Clusterisation(friends, false, null);
		}
		
		startPlacingFriends();
			
	}
	
	/**
	 * The parameter shadows the field, so this.friends is the main list checked against.
	 */
	public void RefreshAdditinalFriends(ArrayList<ModUser> friends) {
		friendsSecondStack.clear();
		
		SettingsAdapter.ReadLocation(getView().getContext());	
		
		for (ModUser friend : friends) {
			if (!this.friends.contains(friend)) {
				friendsSecondStack.add(friend);
			}
		}
		
		if (focusOnMyLocation) {
			clusterisation = new Clusterisation(friendsSecondStack, false, null);
		} else {
			clusterisation = new Clusterisation(friendsSecondStack, true, null);
		}		
		
		startPlacingAdditionalFriends();
	}		
	
		
	public void RefreshPeople(ArrayList<ModUser> people) {
		
		this.people.clear();		
		this.people.addAll(people);
		
		ModelLocation location = SettingsAdapter.ReadLocation(getView().getContext());		
		
		if (focusOnMyLocation) {
			clusterisation = new Clusterisation(this.people, true, new LatLng(location.Latitude, location.Longitude));
		} else {
			clusterisation = new Clusterisation(this.people, false, null);
		}
		
		startPlacingPeople(this.people);
			
	}
	
	public void RefreshAdditinalPeople(ArrayList<ModUser> people) {
		
		peopleSecondStack.clear();
		
		for (ModUser user : people) {
			if (!this.people.contains(user)) {
				peopleSecondStack.add(user);
			}
		}	
		
		if (focusOnMyLocation) {
			clusterisation = new Clusterisation(peopleSecondStack, false, null);
		} else {
			clusterisation = new Clusterisation(peopleSecondStack, true, null);
		}
		
		startPlacingPeople(peopleSecondStack);
	}	
	
	
	/**
	 * An empty list has no last marker to carry clusterisation, so the runnable runs directly on
	 * the UI thread. It reclusters and, when flagged, draws the 500 m fallback circle.
	 */
	public void startPlacingPlaces(ArrayList<ModRoom> rooms) {
		
		if (rooms.size() > 0) {
			addAnimatedMarkers(rooms);
		}		
		else {
			mainActivity.runOnUiThread(clusterisation);				
		}
		
		// Once results are placed, the marker held in imgLoader.tapMarker is hidden.
		if (imgLoader.tapMarker != null)
			if (imgLoader.tapMarker.getPosition() != null)
				imgLoader.tapMarker.setVisible(false);
		
	}	
	
	public void startPlacingFriends() {
		
		if (friends.size() > 0) {
			addAnimatedUserMarkers(friends);
		}		
		else {
			mainActivity.runOnUiThread(clusterisation);				
		}
		
		if (imgLoader.tapMarker != null)
			if (imgLoader.tapMarker.getPosition() != null)
				imgLoader.tapMarker.setVisible(false);
		
	}
	
	/**
	 * Always reads friendsSecondStack, which RefreshAdditinalFriends has just filled.
	 */
	public void startPlacingAdditionalFriends() {
		
		if (friendsSecondStack.size() > 0) {
			addAnimatedUserMarkers(friendsSecondStack);
		}		
		else {
			mainActivity.runOnUiThread(clusterisation);				
		}		
	
		if (imgLoader.tapMarker != null)
			if (imgLoader.tapMarker.getPosition() != null)
				imgLoader.tapMarker.setVisible(false);
		
	}
	
	/**
	 * Serves both the main and the additional people list.
	 */
	public void startPlacingPeople(ArrayList<ModUser> users) {
		
		if (users.size() > 0) {
			addAnimatedUserMarkers(users);
		}		
		else {
			mainActivity.runOnUiThread(clusterisation);				
		}
		
		if (imgLoader.tapMarker != null)
			if (imgLoader.tapMarker.getPosition() != null)
				imgLoader.tapMarker.setVisible(false);
		
	}

	@Override
	public void onDestroyView() {
	    // Cancelling stops update callbacks that would otherwise keep setting the radius of circle
	    // after the view is gone.
	    if (vAnimator != null) {
	        vAnimator.cancel();
	    }
	    super.onDestroyView();
	}
	
	
	/**
	 * Switches the selected marker back to its unselected icon; failures are only logged, so a
	 * cluster click still goes on.
	 */
	private void setCurrentMarkerUnchecked() {
		
		try {
			
			if (chosenMarker != null && chosenMarkerData != null) {
				
					boolean isContact = false;
					if (chosenMarkerData.type.contentEquals("friend") && Utils.tryParseLong(chosenMarkerData.imageBitmapUnclicked) != null) {
						isContact = true;
					}					
					
					imgLoader.setMarkerIcon(this, 
							chosenMarker, 
							chosenMarkerData.imageBitmapUnclicked, 
							chosenMarkerData.backRes, 
							isContact, 
							null);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public HashMap<Marker, MarkerData> getHashMap() {				
		return null;
	}

	@Override
	public GoogleMap getGoogleMap() {		
		return googleMap;
	}

	@Override
	public ClusterManager<MarkerData> getClusterManager() {		
		return mClusterManager;		
	}

	@Override
	public Activity getAct() {
		return getActivity();
	}

	@Override
	public void addMarkerDataToAddOnMap(MarkerData data) {
		// Adds the item to the cluster manager; the map shows it after the next cluster call.
		mClusterManager.addItem(data);		
	}
	
	@Override
	public void invokeClickMarker(Marker marker) {		
	}	

	/**
	 * Deferred step for one batch: recluster, then optionally draw the circle fitted to units.
	 */
	private class Clusterisation implements Runnable {		 
		
		ArrayList<?> units;
		boolean addCircle;
		LatLng point;		

		public Clusterisation(ArrayList<?> units, boolean addCircle, LatLng point) {										
			this.units = units;
			this.addCircle = addCircle;
			this.point = point;			
		}			
			

		@Override
		public void run() {
			
			// Reclusters first so the markers added for the batch appear, then fits the circle,
			// using the last circle centre when no point was given.
			mClusterManager.cluster();			
			if (addCircle) {
				
				if (point != null) {
					
					placeCircle(point, units);
							
				} else {
					
					placeCircle(circleOptions.getCenter(), units);
				}
				
			}
			
			// Clears the shared field; the next Refresh creates a new runnable.
			clusterisation = null;		
			
		}

		
	}	

	
	
	private class PersonRenderer extends DefaultClusterRenderer<MarkerData> implements GoogleMap.OnCameraChangeListener {
	    /**
	     * Builds cluster icons from the multi_profile layout, with the item count as the text.
	     */
	    private final IconGenerator mClusterIconGenerator = new IconGenerator(getView().getContext());
	    private final ImageView mImageView;	    
	    
	    public PersonRenderer() {
	        super(getView().getContext(), googleMap, mClusterManager);
	        
	        LayoutInflater inflater = (LayoutInflater) getView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View multiProfile = inflater.inflate(R.layout.multi_profile, null);
	        
	        mClusterIconGenerator.setContentView(multiProfile);
	        
	        mImageView = new ImageView(getView().getContext());	 
	    }

		@Override	
	    protected void onClusterItemRendered(MarkerData clusterItem, Marker marker) {
			
			// The title is set again after rendering because item clicks find markers by title;
			// the icon then comes from ImageLoader with the unselected image and background.
			marker.setTitle(clusterItem.name);
					
			boolean isContact = false;
			if (clusterItem.type.contentEquals("friend") && Utils.tryParseLong(clusterItem.imageBitmapUnclicked) != null) {
				isContact = true;
			}
			
			imgLoader.setMarkerIcon(CustomMapFragment.this,
					marker,
					clusterItem.imageBitmapUnclicked,
					clusterItem.backRes,
					isContact,
					null);					
	    }
	    
	    @Override
		protected void onBeforeClusterItemRendered(MarkerData person, MarkerOptions markerOptions) {
			markerOptions.title(person.name);
		}

	    @Override
	    protected void onBeforeClusterRendered(Cluster<MarkerData> cluster, MarkerOptions markerOptions) {			
			
			try {

				FontAdapter.setupTextView(mClusterIconGenerator.getTextView(), "fonts/gothic.ttf");
				
				String numberStr = String.valueOf(cluster.getSize());
				
				// Icons are cached by count, so the layout is rendered once for each cluster size;
				// an IllegalStateException leaves the default cluster icon.
				BitmapDescriptor icon = MemoryCache.getInstance().getMarker(MEMORY_CACHE_CLUSTER_KEY_PREFIX + numberStr);
				
				if (icon == null) {
					
					Bitmap iconBitMap = mClusterIconGenerator.makeIcon(numberStr);
					
					icon = MemoryCache.getInstance().putMarker(MEMORY_CACHE_CLUSTER_KEY_PREFIX + numberStr, iconBitMap);
					
					
				}
				
				markerOptions.icon(icon);
			 
			} catch (IllegalStateException e) {			
				e.printStackTrace();
				
			}			
			
		}

	    @Override
	    protected boolean shouldRenderAsCluster(Cluster cluster) {
	        // Two or more items already render as a cluster.
	        return cluster.getSize() > 1;
	    }
	    

		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			// Only records the zoom; reclustering is left to the cluster manager.
			zoomLevel = cameraPosition.zoom;
		}
	}
}
