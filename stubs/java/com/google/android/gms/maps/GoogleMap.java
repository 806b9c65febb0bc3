// Stand-in for Google Play services' GoogleMap (maps v2): keeps markers, circles and camera in memory; no rendering.
// Camera updates apply at once. performMapClick / performMarkerClick / performInfoWindowClick let a run act
// like a user tapping the map.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * These are fixed limits, while Play services' maximum zoom varies with camera position and
     * map type.
     */
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    /**
     * Concurrent lists and volatile fields let any thread call in, while Play services' GoogleMap
     * throws IllegalStateException off the main thread.
     */
    private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
    private final List<Circle> circles = new CopyOnWriteArrayList<Circle>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();
    private final AtomicInteger nextMarkerId = new AtomicInteger();
    private final UiSettings uiSettings = new UiSettings();

    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private volatile boolean myLocationEnabled;
    private volatile Marker infoWindowMarker;

    private volatile InfoWindowAdapter infoWindowAdapter;
    private volatile OnCameraChangeListener onCameraChangeListener;
    private volatile OnInfoWindowClickListener onInfoWindowClickListener;
    private volatile OnMapClickListener onMapClickListener;
    private volatile OnMarkerClickListener onMarkerClickListener;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void remove(Marker marker) {
            hideInfoWindow(marker);
            markers.remove(marker);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.contains(marker) || !marker.isVisible()) {
                return;
            }
            infoWindowMarker = marker;
            // like the real map, the adapter is asked for the window at once
            InfoWindowAdapter adapter = infoWindowAdapter;
            if (adapter != null && adapter.getInfoWindow(marker) == null) {
                adapter.getInfoContents(marker);
            }
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    };

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId.getAndIncrement(), options, markerOwner);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker, circle and polyline. */
    public void clear() {
        infoWindowMarker = null;
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        applyCamera(update, callback);
    }

    /** The duration is ignored: the camera is moved at once. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyCamera(update, callback);
    }

    public Projection getProjection() {
        return new Projection(camera);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This only records the flag and draws no location layer; Play services throws
        // SecurityException without a location permission.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    // ---- stand-in helpers: inspect the map and act like a user ----

    /** The markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public List<Circle> getCircles() {
        return new ArrayList<Circle>(circles);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    /** A tap on empty map: closes the open info window, then calls the OnMapClickListener. */
    public void performMapClick(LatLng point) {
        Marker open = infoWindowMarker;
        if (open != null) {
            open.hideInfoWindow();
        }
        OnMapClickListener listener = onMapClickListener;
        if (listener != null) {
            listener.onMapClick(point);
        }
    }

    /**
     * A tap on a marker: calls the OnMarkerClickListener; unless it returns true, the default follows
     * (camera centred on the marker, info window shown). Returns whether the listener consumed the tap.
     */
    public boolean performMarkerClick(Marker marker) {
        OnMarkerClickListener listener = onMarkerClickListener;
        boolean consumed = listener != null && listener.onMarkerClick(marker);
        if (!consumed) {
            moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
            marker.showInfoWindow();
        }
        return consumed;
    }

    /** A tap on a marker's info window: calls the OnInfoWindowClickListener. */
    public void performInfoWindowClick(Marker marker) {
        OnInfoWindowClickListener listener = onInfoWindowClickListener;
        if (listener != null) {
            listener.onInfoWindowClick(marker);
        }
    }

    private void applyCamera(CameraUpdate update, CancelableCallback callback) {
        CameraPosition next = update.apply(camera);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        OnCameraChangeListener listener = onCameraChangeListener;
        if (listener != null) {
            listener.onCameraChange(camera);
        }
        // onFinish runs before animateCamera returns, and onCancel is never called; Play services
        // calls back once the animation ends, or calls onCancel if it is interrupted.
        if (callback != null) {
            callback.onFinish();
        }
    }
}
