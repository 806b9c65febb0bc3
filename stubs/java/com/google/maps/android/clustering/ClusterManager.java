// Stand-in for android-maps-utils' ClusterManager: items in an Algorithm, drawn by a ClusterRenderer.
// cluster() asks the algorithm for the clusters at the map's current zoom and renders them synchronously on
// the calling thread. Until setAlgorithm, every item is its own cluster.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** Above this camera zoom the renderer draws every item on its own (no limit until set). */
    private static volatile float maxZoom = Float.MAX_VALUE;

    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final Object algorithmLock = new Object();
    /**
     * The library's default algorithm instead groups items that lie close together on screen into
     * one cluster.
     */
    private Algorithm<T> algorithm = new EachItemAlone<T>();
    private volatile ClusterRenderer<T> renderer;
    private volatile float clusteredZoom = Float.NaN;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        markerManager = new MarkerManager(map);
        clusterMarkers = markerManager.newCollection();
        markers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<T>(context, map, this);
        renderer.onAdd();
    }

    public static void setMaxZoom(float zoom) {
        maxZoom = zoom;
    }

    public static float getMaxZoom() {
        return maxZoom;
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    /** Replaces the renderer (the old one removes its markers) and re-clusters. */
    public void setRenderer(ClusterRenderer<T> newRenderer) {
        renderer.onRemove();
        renderer = newRenderer;
        newRenderer.setOnClusterClickListener(onClusterClickListener);
        newRenderer.setOnClusterItemClickListener(onClusterItemClickListener);
        newRenderer.onAdd();
        cluster();
    }

    /** Replaces the algorithm, moving the items already added into it. */
    public void setAlgorithm(Algorithm<T> newAlgorithm) {
        // Does not call cluster(), so the map keeps the old drawing until cluster() or a zoom
        // change; the library's setAlgorithm re-clusters.
        synchronized (algorithmLock) {
            Collection<T> items = new ArrayList<T>(algorithm.getItems());
            algorithm = newAlgorithm;
            if (!items.isEmpty()) {
                newAlgorithm.addItems(items);
            }
        }
    }

    public void addItem(T item) {
        synchronized (algorithmLock) {
            algorithm.addItem(item);
        }
    }

    public void addItems(Collection<T> items) {
        synchronized (algorithmLock) {
            algorithm.addItems(items);
        }
    }

    public void removeItem(T item) {
        synchronized (algorithmLock) {
            algorithm.removeItem(item);
        }
    }

    public void clearItems() {
        synchronized (algorithmLock) {
            algorithm.clearItems();
        }
    }

    /** Asks the algorithm for the clusters at the map's zoom and has the renderer draw them now. */
    public void cluster() {
        float zoom = map.getCameraPosition().zoom;
        Set<? extends Cluster<T>> clusters;
        synchronized (algorithmLock) {
            clusters = algorithm.getClusters(zoom);
        }
        clusteredZoom = zoom;
        renderer.onClustersChanged(clusters);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
        renderer.setOnClusterClickListener(listener);
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
        renderer.setOnClusterItemClickListener(listener);
    }

    /** Passes the change on to a renderer that listens for it, and re-clusters when the zoom changed. */
    @Override
    public void onCameraChange(CameraPosition position) {
        ClusterRenderer<T> current = renderer;
        if (current instanceof GoogleMap.OnCameraChangeListener) {
            ((GoogleMap.OnCameraChangeListener) current).onCameraChange(position);
        }
        if (position.zoom != clusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markerManager.onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        markerManager.onInfoWindowClick(marker);
    }

    /** The algorithm used until setAlgorithm: one cluster per item. */
    private static class EachItemAlone<T extends ClusterItem> implements Algorithm<T> {
        private final Set<T> items = new LinkedHashSet<T>();

        @Override
        public void addItem(T item) {
            items.add(item);
        }

        @Override
        public void addItems(Collection<T> newItems) {
            items.addAll(newItems);
        }

        @Override
        public void clearItems() {
            items.clear();
        }

        @Override
        public void removeItem(T item) {
            items.remove(item);
        }

        @Override
        public Set<? extends Cluster<T>> getClusters(double zoom) {
            Set<StaticCluster<T>> clusters = new LinkedHashSet<StaticCluster<T>>();
            for (T item : items) {
                StaticCluster<T> cluster = new StaticCluster<T>(item.getPosition());
                cluster.add(item);
                clusters.add(cluster);
            }
            return clusters;
        }

        @Override
        public Collection<T> getItems() {
            return new ArrayList<T>(items);
        }
    }
}
