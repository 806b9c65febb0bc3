// Stand-in for android-maps-utils' DefaultClusterRenderer: renders clusters as markers on the GoogleMap.
// Each cluster becomes one marker in the cluster collection, or its items markers in the item collection,
// through the protected hooks. An item that stays on its own keeps its marker across re-clusterings.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;
    private final ClusterManager<T> clusterManager;

    private Map<T, Marker> itemToMarker = new HashMap<T, Marker>();
    private Map<Marker, T> markerToItem = new HashMap<Marker, T>();
    private final Map<Cluster<T>, Marker> clusterToMarker = new IdentityHashMap<Cluster<T>, Marker>();
    private final Map<Marker, Cluster<T>> markerToCluster = new HashMap<Marker, Cluster<T>>();

    private volatile ClusterManager.OnClusterClickListener<T> onClusterClickListener;
    private volatile ClusterManager.OnClusterItemClickListener<T> onClusterItemClickListener;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
        this.clusterManager = clusterManager;
    }

    @Override
    public void onAdd() {
        clusterManager.getMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                ClusterManager.OnClusterItemClickListener<T> listener = onClusterItemClickListener;
                T item = getClusterItem(marker);
                return listener != null && item != null && listener.onClusterItemClick(item);
            }
        });
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                ClusterManager.OnClusterClickListener<T> listener = onClusterClickListener;
                Cluster<T> cluster = getClusterByMarker(marker);
                return listener != null && cluster != null && listener.onClusterClick(cluster);
            }
        });
    }

    @Override
    public synchronized void onRemove() {
        clusterManager.getMarkerCollection().setOnMarkerClickListener(null);
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(null);
        for (Marker marker : new ArrayList<Marker>(markerToItem.keySet())) {
            clusterManager.getMarkerCollection().remove(marker);
        }
        for (Marker marker : new ArrayList<Marker>(markerToCluster.keySet())) {
            clusterManager.getClusterMarkerCollection().remove(marker);
        }
        itemToMarker.clear();
        markerToItem.clear();
        clusterToMarker.clear();
        markerToCluster.clear();
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    /**
     * Cluster markers are all redrawn. Items drawn on their own keep an existing marker (moved to the
     * item's position, no hooks called) or get a new one; markers of items no longer drawn alone go.
     * Above ClusterManager.getMaxZoom() nothing is drawn as a cluster.
     */
    @Override
    public synchronized void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Runs synchronously on the caller's thread with no animation, unlike the library, which
        // queues the render and animates the markers on the UI thread.
        MarkerManager.Collection itemCollection = clusterManager.getMarkerCollection();
        MarkerManager.Collection clusterCollection = clusterManager.getClusterMarkerCollection();
        boolean clustering = map.getCameraPosition().zoom <= ClusterManager.getMaxZoom();
        List<Marker> onMap = map.getMarkers();

        for (Marker marker : new ArrayList<Marker>(markerToCluster.keySet())) {
            clusterCollection.remove(marker);
        }
        clusterToMarker.clear();
        markerToCluster.clear();

        Map<T, Marker> oldItems = itemToMarker;
        itemToMarker = new HashMap<T, Marker>();
        markerToItem = new HashMap<Marker, T>();
        for (Cluster<T> cluster : clusters) {
            if (clustering && shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = clusterCollection.addMarker(options);
                clusterToMarker.put(cluster, marker);
                markerToCluster.put(marker, cluster);
                onClusterRendered(cluster, marker);
                continue;
            }
            for (T item : cluster.getItems()) {
                Marker marker = oldItems.remove(item);
                if (marker != null && onMap.contains(marker)) {
                    marker.setPosition(item.getPosition());
                    itemToMarker.put(item, marker);
                    markerToItem.put(marker, item);
                } else {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    marker = itemCollection.addMarker(options);
                    itemToMarker.put(item, marker);
                    markerToItem.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
        for (Marker marker : oldItems.values()) {
            itemCollection.remove(marker);
        }
    }

    /** Whether a cluster is drawn as one marker; by default when it holds at least 4 items. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * Empty here, so a cluster marker gets the default pin; the library's default draws a coloured
     * circle showing the cluster's size.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    public synchronized Marker getMarker(T item) {
        return itemToMarker.get(item);
    }

    public synchronized Marker getMarker(Cluster<T> cluster) {
        return clusterToMarker.get(cluster);
    }

    public synchronized T getClusterItem(Marker marker) {
        return markerToItem.get(marker);
    }

    public synchronized Cluster<T> getClusterByMarker(Marker marker) {
        return markerToCluster.get(marker);
    }

    public Cluster<T> getCluster(Marker marker) {
        return getClusterByMarker(marker);
    }
}
