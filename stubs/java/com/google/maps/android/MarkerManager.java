// Stand-in for android-maps-utils' MarkerManager: groups a GoogleMap's markers into collections.
// Each collection has its own click listeners and info-window adapter; the manager dispatches the map's
// callbacks to them.
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MarkerManager implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.InfoWindowAdapter {

    private final GoogleMap map;
    private final Map<Marker, Collection> owners = new ConcurrentHashMap<Marker, Collection>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    /** Removes the marker from its collection and from the map; false if no collection holds it. */
    public boolean remove(Marker marker) {
        Collection collection = owners.get(marker);
        return collection != null && collection.remove(marker);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        Collection collection = owners.get(marker);
        GoogleMap.InfoWindowAdapter adapter = collection == null ? null : collection.infoWindowAdapter;
        return adapter == null ? null : adapter.getInfoWindow(marker);
    }

    @Override
    public View getInfoContents(Marker marker) {
        Collection collection = owners.get(marker);
        GoogleMap.InfoWindowAdapter adapter = collection == null ? null : collection.infoWindowAdapter;
        return adapter == null ? null : adapter.getInfoContents(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Collection collection = owners.get(marker);
        GoogleMap.OnInfoWindowClickListener listener = collection == null ? null : collection.infoWindowClickListener;
        if (listener != null) {
            listener.onInfoWindowClick(marker);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Collection collection = owners.get(marker);
        GoogleMap.OnMarkerClickListener listener = collection == null ? null : collection.markerClickListener;
        return listener != null && listener.onMarkerClick(marker);
    }

    public class Collection {
        private final Set<Marker> markers = new LinkedHashSet<Marker>();
        private volatile GoogleMap.OnInfoWindowClickListener infoWindowClickListener;
        private volatile GoogleMap.OnMarkerClickListener markerClickListener;
        private volatile GoogleMap.InfoWindowAdapter infoWindowAdapter;

        Collection() {
        }

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            synchronized (markers) {
                markers.add(marker);
            }
            owners.put(marker, this);
            return marker;
        }

        /** Removes the marker from this collection and from the map. */
        public boolean remove(Marker marker) {
            boolean held;
            synchronized (markers) {
                held = markers.remove(marker);
            }
            if (held) {
                owners.remove(marker);
                marker.remove();
            }
            return held;
        }

        public void clear() {
            for (Marker marker : snapshot()) {
                remove(marker);
            }
        }

        /** A copy of this collection's markers that are still on the map (GoogleMap.clear() drops the others). */
        public java.util.Collection<Marker> getMarkers() {
            // Unlike the library, whose getMarkers returns an unmodifiable view of the set without
            // asking the map, this returns a copy and prunes. A marker missing from
            // map.getMarkers() is dropped from this collection and from owners. After that, remove
            // returns false for it and its clicks reach no listener.
            List<Marker> onMap = map.getMarkers();
            List<Marker> result = new ArrayList<Marker>();
            for (Marker marker : snapshot()) {
                if (onMap.contains(marker)) {
                    result.add(marker);
                } else {
                    synchronized (markers) {
                        markers.remove(marker);
                    }
                    owners.remove(marker);
                }
            }
            return result;
        }

        public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
            infoWindowClickListener = listener;
        }

        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            markerClickListener = listener;
        }

        public void setOnInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            infoWindowAdapter = adapter;
        }

        private List<Marker> snapshot() {
            synchronized (markers) {
                return new ArrayList<Marker>(markers);
            }
        }
    }
}
