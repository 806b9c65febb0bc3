/*
 * A started service that tracks location with the Play services fused provider and reports it to
 * the server. onStartCommand restarts a Timer that calls notifyServerLocation after 10 s and then
 * every 3 minutes, and startTracking builds and connects a fresh GoogleApiClient. onConnected
 * seeds the location from a cached fix or a 1-second request, then switches to 3-minute updates
 * through requestRegular. onLocationChanged accepts fixes more than 250 m apart, stores them and
 * broadcasts them, and the timer thread reads the latest accepted fix. A failed connection retries
 * startTracking after 30 s.
 */
package com.pritelio.placechat.release.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.callback.HttpConnectCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PlaceChat_GPS_Service extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "LocationService";
	private static final long INITIAL_TIME = 10000;
	private static final long INITIAL_GET_TIME_INTERVAL = 180000;// 3 min
	/**
	 * Distance in metres that a new fix must exceed, measured from the last accepted fix, before
	 * it replaces currentAppLocation.
	 */
	private static final float DISTANCE_UPDATES = 250; // метров

	private static final long TIME_LOCATION_REQUEST = 3 * 60 * 1000; // 3 minute
	private static final long FASTEST_TIME_LOCATION_REQUEST = 2 * 60 * 1000; // 2 minutes

	private Handler connectionHandler;
	private TimerTask serverReport;
	/**
	 * Set by requestFirstRequest and cleared after the first accepted fix with nonzero
	 * coordinates, which triggers the switch to regular updates.
	 */
	private boolean isFirstRequest = false;

	private LocationRequest locationRequest;
	
	private Timer timer;

    // Stores the current instantiation of the location client
    private GoogleApiClient mGoogleApiClient;
    
	/**
	 * Written by onLocationChanged and read by notifyServerLocation on the Timer thread; null
	 * until the first fix, which blocks server reports.
	 */
	private Location currentAppLocation;
    
    /**
     * Services are constructed on the main thread, so connectionHandler posts connectionRunnable
     * there. The timer and task made here are replaced in onStartCommand before anything is
     * scheduled.
     */
    public PlaceChat_GPS_Service() {
    	timer = new Timer();
		serverReport = new TimerTask() {
			public void run() {
				notifyServerLocation();
			}
		};
		connectionHandler = new Handler();
	}

	/**
	 * Each call replaces the previous client; startTracking disconnects the old one first through
	 * stopLocationUpdates.
	 */
	synchronized void buildGoogleApiClient() {
	    mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("SERVICE_GPS onStartCommand");
    	// A cancelled Timer cannot schedule again, so every start cancels the old schedule and
    	// creates a new Timer. Repeated starts therefore never stack report schedules.
    	if (timer != null) {
    		try {
    			timer.cancel();
    			timer.purge();
    			timer = null;
    		} finally {
    			timer = new Timer();
    		}
    	}
    	// a TimerTask can be scheduled only once, so a fresh one is needed per start
    	serverReport = new TimerTask() {
			public void run() {
				notifyServerLocation();
			}
		};
    	// First report 10000 ms after the start, then one every 180000 ms.
    	timer.schedule(serverReport, INITIAL_TIME, INITIAL_GET_TIME_INTERVAL);
        startTracking();
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	private void startTracking() {
		Log.d(TAG, "startTracking");
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS){
			stopLocationUpdates();
			buildGoogleApiClient();
			// The client was just built, so it is neither connected nor connecting, and connect is
			// always called here.
			if (!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting()){
				Log.v(TAG, "startConnect.");
	            mGoogleApiClient.connect();
			}
		} else {
			// Play services is missing or outdated: only the system error notification is shown,
			// and no retry is scheduled.
			GooglePlayServicesUtil.showErrorNotification(resultCode, getApplicationContext());
            Log.v(TAG, "unable to connect to google play services.");
		}
	}

	/**
	 * Passes longitude before latitude to WriteLocation and returns its result, which
	 * onLocationChanged uses to decide on the switch to regular updates.
	 */
	private boolean notifyChangeLocation(Location _loc) {
		boolean isNotZeroCoords = SettingsAdapter.WriteLocation(getApplicationContext(), _loc.getLongitude(),_loc.getLatitude());
		Log.v(TAG, "!!!!LOC_CHANGED!!!! ");
		
		Intent intent = new Intent("LOCATION_CHANGED");
		intent.putExtra("LAT", _loc.getLatitude());
		intent.putExtra("LON", _loc.getLongitude());
		sendBroadcast(intent);
		return isNotZeroCoords;
	}
	
	/**
	 * Runs on the Timer thread and reports only when an id is stored and a fix exists. The GMT
	 * offset uses the raw offset, without DST: UTC+3 gives 10800000 ms, which becomes 180. The
	 * base URL is the prod one only when the flag equals the prod string, and the moon one
	 * otherwise. The response is ignored.
	 */
	private void notifyServerLocation() {
		String id = SettingsAdapter.ReadId(getApplicationContext());
    	TimeZone mTimeZone = TimeZone.getDefault();		
		if (!id.contentEquals("") && currentAppLocation!=null) {
			long GMTOffsetInMinutes = TimeUnit.MINUTES.convert(mTimeZone.getRawOffset(), TimeUnit.MILLISECONDS);
			String id_param = null, lat_param = null, lon_param = null, GMT_param = null;
			try {
				id_param = "?_id="+URLEncoder.encode(id,"utf-8"); 
				lat_param = "&lat="+URLEncoder.encode(String.valueOf(currentAppLocation.getLatitude()),"utf-8");
				lon_param = "&lon="+URLEncoder.encode(String.valueOf(currentAppLocation.getLongitude()),"utf-8");
				GMT_param = "&gmt="+URLEncoder.encode(String.valueOf(GMTOffsetInMinutes),"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String params = id_param + lat_param + lon_param + GMT_param;
			
			String API_coords;
			try {
				if (SettingsAdapter.ReadServerFlag(this).equals(getString(R.string.switcher_flag_prod))) {
					API_coords = getString(R.string.API_COORDS_PROD);
				} else {
					API_coords = getString(R.string.API_COORDS_MOON);
				}
				AsyncHttpGet get = new AsyncHttpGet(API_coords + params);
				Log.v(TAG, "PREPARE_TO_MAKE_GET");
				AsyncHttpClient.getDefaultInstance().execute(get, new HttpConnectCallback() {					
					@Override
					public void onConnectCompleted(Exception ex, AsyncHttpResponse response) {
						Log.e(TAG, "GET!!!");
					}
				});
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onDestroy() {
		System.out.println("SERVICE_GPS onDestroy");
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		connectionHandler.removeCallbacks(connectionRunnable);
		stopLocationUpdates();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			Log.v(TAG, "gps changed : lat : " + location.getLatitude() + " lon : " + location.getLongitude());
			// The first fix is always taken. After that a fix 100 m from the last accepted one is
			// ignored, while one 300 m away replaces it.
			if (currentAppLocation == null || location.distanceTo(currentAppLocation) > DISTANCE_UPDATES) {
				currentAppLocation = location;
				boolean notZero = notifyChangeLocation(location);
				// The switch to 3-minute updates happens once, after the first accepted fix with
				// nonzero coordinates, or at once when requestFirstRequest's cached fix is not taken.
				if (notZero&&isFirstRequest){
					isFirstRequest = false;
					requestRegular();
				}
			}
		}
	}

	// при дисконекте
	private void stopLocationUpdates() {
		try {
			removeLocationUpdates();
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();// закрываем соеденение				
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	private void removeLocationUpdates(){
        if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()) {
        	try {
        		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,this);
			}catch (Exception e){} 
        }
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "onConnected");
		connectionHandler.removeCallbacks(connectionRunnable);
		requestFirstRequest();
	}

	/**
	 * Tries cached fixes in this order: GPS, network, passive, then the "fused" provider name.
	 */
	private void requestFirstRequest() {
		isFirstRequest = true;
		removeLocationUpdates();
		String locationProviderNETWORK = LocationManager.NETWORK_PROVIDER;
		String locationProviderGPS = LocationManager.GPS_PROVIDER;
		String locationProviderPASSIVE = LocationManager.PASSIVE_PROVIDER;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		  Location lastLocation = locationManager.getLastKnownLocation(locationProviderGPS);
		  if (null==lastLocation){
			  lastLocation = locationManager.getLastKnownLocation(locationProviderNETWORK);
		  }
		  if (null==lastLocation){
			  lastLocation = locationManager.getLastKnownLocation(locationProviderPASSIVE);
		  }
		  if (null==lastLocation){
			try {
				lastLocation = locationManager.getLastKnownLocation("fused");
			} catch (Exception ex) {
			      // Providers.FUSED may not be available
			    }
		  }
		  // With no cached fix, a 1-second request produces a fresh fix quickly, and
		  // onLocationChanged then switches to the 3-minute request. A client that is neither
		  // connected nor connecting is reconnected, and onConnected runs this method again.
		  if (null==lastLocation){
			// даем ему время подумать, для того чтобы он мог взять координаты через GOOGLE	
				locationRequest = LocationRequest.create();
				// How frequently the app is able to handle updates. inexact. may be more or less freaquent
				locationRequest.setInterval(1 * 1000);
				// The fastest rate in milliseconds at which the app can handle updates. inexact. Updates may be more or less freaquent
				locationRequest.setFastestInterval(1 * 1000);
				// Set the priority of the location request
				locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
				if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()) {
					Log.v(TAG,"requestLocUpdates");
					LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,locationRequest,this);
				} else if (mGoogleApiClient!=null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()){
					mGoogleApiClient.reconnect();
				}
		  }else {
			  Log.v(TAG, "requestRegular 3");
			  // A cached fix within 250 m of the current location is ignored, and regular updates are
			  // requested in that case.
			  isFirstRequest = true;
			  onLocationChanged(lastLocation);
			  if (isFirstRequest) {
				  requestRegular();
			  }
		  }
	}
	
	/**
	 * Removing first replaces the 1-second request with a 3-minute interval and a 2-minute fastest
	 * interval.
	 */
	private void requestRegular() {
		removeLocationUpdates();
		locationRequest = LocationRequest.create();
		locationRequest.setInterval(TIME_LOCATION_REQUEST);//time in millis
		locationRequest.setFastestInterval(FASTEST_TIME_LOCATION_REQUEST);//minimal time after 1st location
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()) {
			Log.v(TAG,"requestRegular 1");
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,locationRequest,this);
		}else if (mGoogleApiClient!=null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()){
			Log.v(TAG,"requestRegular 2");
			mGoogleApiClient.reconnect();
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.v(TAG, "onConnectionFailed");
		stopLocationUpdates();
		connectionHandler.removeCallbacks(connectionRunnable);
		// removeCallbacks before postDelayed keeps at most one retry pending, and the retry
		// rebuilds the client from scratch after 30 s.
		connectionHandler.postDelayed(connectionRunnable, 30 * 1000);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.v(TAG, "onConnectionSuspended");
	}
	
	private Runnable connectionRunnable = new Runnable() {
		public void run() {
			startTracking();
		}
	};
}
