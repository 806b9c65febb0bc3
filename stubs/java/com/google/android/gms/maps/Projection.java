// Stand-in for Google Play services' Projection (maps v2): simple Web-Mercator over a fixed 480x800 px viewport.
// 256 px tiles at the camera zoom, camera target at the viewport centre; north up, no tilt or bearing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final int VIEWPORT_WIDTH = 480;
    static final int VIEWPORT_HEIGHT = 800;

    private final double scale;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera) {
        scale = worldSize(camera.zoom);
        centerX = worldX(camera.target.longitude, scale);
        centerY = worldY(camera.target.latitude, scale);
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude, scale) - centerX + VIEWPORT_WIDTH / 2.0;
        double y = worldY(location.latitude, scale) - centerY + VIEWPORT_HEIGHT / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(point.x - VIEWPORT_WIDTH / 2.0 + centerX, point.y - VIEWPORT_HEIGHT / 2.0 + centerY, scale);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(VIEWPORT_WIDTH, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, VIEWPORT_HEIGHT));
        LatLng nearRight = fromScreenLocation(new Point(VIEWPORT_WIDTH, VIEWPORT_HEIGHT));
        LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, nearLeft.longitude),
                new LatLng(farRight.latitude, farRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /** Width of the whole world in pixels at a zoom level. */
    static double worldSize(double zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    static double worldX(double longitude, double size) {
        return (longitude + 180.0) / 360.0 * size;
    }

    static double worldY(double latitude, double size) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * size;
    }

    static LatLng fromWorld(double x, double y, double size) {
        double longitude = x / size * 360.0 - 180.0;
        double n = Math.PI * (1.0 - 2.0 * y / size);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }
}
