package com.pritelio.placechat.release.views;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.pritelio.placechat.release.MarkerData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Groups map items that would be drawn closer than maxDistance pixels to each other. Distances
 * are measured on screen through the map fragment's projection, scaled to the zoom asked for.
 * The user's own marker ("you") is never merged into a cluster, and the items of a cluster the
 * user has just opened (addIgnoredMarkers) stay separate until the map is zoomed out past the
 * zoom they were opened at.
 */
public class Algo<T extends ClusterItem> implements Algorithm<T> {

	private final int maxDistance;
	private final CustomMapFragment fragment;

	private final Set<T> items = new LinkedHashSet<T>();
	private final Set<T> ignored = new HashSet<T>();
	/** The zoom at which the ignored items were opened; below it they cluster again. */
	private double ignoredZoom = Double.NaN;

	public Algo(int maxDistance, CustomMapFragment fragment) {
		this.maxDistance = maxDistance;
		this.fragment = fragment;
	}

	@Override
	public synchronized void addItem(T item) {
		items.add(item);
	}

	@Override
	public synchronized void addItems(Collection<T> newItems) {
		items.addAll(newItems);
	}

	@Override
	public synchronized void clearItems() {
		items.clear();
		ignored.clear();
	}

	/**
	 * The map fragment removes a marker by a new MarkerData that holds only the sId of the one it
	 * placed (MarkerData has no equals), so a MarkerData with an sId removes every item with that sId.
	 */
	@Override
	public synchronized void removeItem(T item) {
		String sId = item instanceof MarkerData ? ((MarkerData) item).sId : null;
		for (T placed : new ArrayList<T>(items)) {
			if (placed.equals(item) || (sId != null && placed instanceof MarkerData && sId.equals(((MarkerData) placed).sId))) {
				items.remove(placed);
				ignored.remove(placed);
			}
		}
	}

	@Override
	public synchronized Collection<T> getItems() {
		return new ArrayList<T>(items);
	}

	/**
	 * Keeps these items apart from any cluster while the map stays zoomed in further than it is
	 * now (the camera is about to zoom onto them).
	 */
	public synchronized void addIgnoredMarkers(Collection<T> toIgnore) {
		ignored.addAll(toIgnore);
		GoogleMap map = fragment.getGoogleMap();
		if (map != null && map.getCameraPosition() != null) {
			ignoredZoom = map.getCameraPosition().zoom;
		}
	}

	/**
	 * The marker of the collection nearest on screen to position, within maxPixels, or null.
	 * Markers standing exactly at position (the caller's own) are skipped.
	 */
	public Marker getClosestMarker(LatLng position, GoogleMap map, int maxPixels, MarkerManager.Collection collection) {
		if (position == null || map == null || collection == null) {
			return null;
		}
		Projection projection = map.getProjection();
		Point origin = projection.toScreenLocation(position);
		Marker closest = null;
		double closestDistance = maxPixels;
		for (Marker marker : collection.getMarkers()) {
			LatLng markerPosition = marker.getPosition();
			if (markerPosition == null || (markerPosition.latitude == position.latitude
					&& markerPosition.longitude == position.longitude)) {
				continue;
			}
			Point point = projection.toScreenLocation(markerPosition);
			double distance = Math.hypot(point.x - origin.x, point.y - origin.y);
			if (distance <= closestDistance) {
				closest = marker;
				closestDistance = distance;
			}
		}
		return closest;
	}

	@Override
	public synchronized Set<? extends Cluster<T>> getClusters(double zoom) {
		if (!Double.isNaN(ignoredZoom) && zoom < ignoredZoom) {
			ignored.clear();
			ignoredZoom = Double.NaN;
		}

		ArrayList<T> list = new ArrayList<T>(items);
		double[][] points = toScreenPoints(list, zoom);
		boolean[] done = new boolean[list.size()];
		Set<StaticCluster<T>> clusters = new LinkedHashSet<StaticCluster<T>>();

		for (int i = 0; i < list.size(); i++) {
			if (done[i]) {
				continue;
			}
			done[i] = true;
			T seed = list.get(i);
			ArrayList<T> members = new ArrayList<T>();
			members.add(seed);
			if (canCluster(seed)) {
				for (int j = i + 1; j < list.size(); j++) {
					if (done[j] || !canCluster(list.get(j))) {
						continue;
					}
					double distance = Math.hypot(points[j][0] - points[i][0], points[j][1] - points[i][1]);
					if (distance <= maxDistance) {
						done[j] = true;
						members.add(list.get(j));
					}
				}
			}
			StaticCluster<T> cluster = new StaticCluster<T>(centerOf(members));
			for (T member : members) {
				cluster.add(member);
			}
			clusters.add(cluster);
		}
		return Collections.unmodifiableSet(clusters);
	}

	private boolean canCluster(T item) {
		if (ignored.contains(item)) {
			return false;
		}
		return !(item instanceof MarkerData && "you".equals(((MarkerData) item).type));
	}

	private static <T extends ClusterItem> LatLng centerOf(ArrayList<T> members) {
		if (members.size() == 1) {
			return members.get(0).getPosition();
		}
		double latitude = 0;
		double longitude = 0;
		for (T member : members) {
			latitude += member.getPosition().latitude;
			longitude += member.getPosition().longitude;
		}
		return new LatLng(latitude / members.size(), longitude / members.size());
	}

	/**
	 * Screen pixels of each item at the given zoom: the projection's points at the camera's zoom,
	 * scaled by 2^(zoom - camera zoom). Without a map, or off the main thread, Web-Mercator pixels of 256 dp tiles.
	 */
	private double[][] toScreenPoints(ArrayList<T> list, double zoom) {
		double[][] points = new double[list.size()][2];
		GoogleMap map = Looper.myLooper() == Looper.getMainLooper() ? fragment.getGoogleMap() : null;
		if (map != null && map.getCameraPosition() != null) {
			Projection projection = map.getProjection();
			double factor = Math.pow(2.0, zoom - map.getCameraPosition().zoom);
			for (int i = 0; i < list.size(); i++) {
				Point point = projection.toScreenLocation(list.get(i).getPosition());
				points[i][0] = point.x * factor;
				points[i][1] = point.y * factor;
			}
			return points;
		}
		double worldSize = 256.0 * Math.pow(2.0, zoom) * getDensity();
		for (int i = 0; i < list.size(); i++) {
			LatLng position = list.get(i).getPosition();
			double sin = Math.sin(Math.toRadians(position.latitude));
			sin = Math.max(-0.9999, Math.min(0.9999, sin));
			points[i][0] = (position.longitude + 180.0) / 360.0 * worldSize;
			points[i][1] = (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
		}
		return points;
	}

	private float getDensity() {
		Activity activity = fragment.getAct();
		return activity != null ? activity.getResources().getDisplayMetrics().density : 1f;
	}
}
