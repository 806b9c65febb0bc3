// Stand-in for Google Play services' CameraUpdate (maps v2): a camera move, applied at once by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position) {
        this.position = position;
        this.bounds = null;
        this.padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.position = null;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update; a bounds update fits the bounds into the padded viewport. */
    CameraPosition apply(CameraPosition current) {
        if (position != null) {
            return position;
        }
        double x1 = Projection.worldX(bounds.southwest.longitude, 256.0);
        double x2 = Projection.worldX(bounds.northeast.longitude, 256.0);
        double y1 = Projection.worldY(bounds.northeast.latitude, 256.0);
        double y2 = Projection.worldY(bounds.southwest.latitude, 256.0);
        // The viewport is Projection's fixed 480x800 px rather than the laid-out map view, so this
        // works before layout, where Play services throws IllegalStateException.
        double width = Math.max(1, Projection.VIEWPORT_WIDTH - 2 * padding);
        double height = Math.max(1, Projection.VIEWPORT_HEIGHT - 2 * padding);
        double zoom = GoogleMap.MAX_ZOOM;
        if (x2 - x1 > 0) {
            zoom = Math.min(zoom, Math.log(width / (x2 - x1)) / Math.log(2));
        }
        if (y2 - y1 > 0) {
            zoom = Math.min(zoom, Math.log(height / (y2 - y1)) / Math.log(2));
        }
        return new CameraPosition(Projection.fromWorld((x1 + x2) / 2, (y1 + y2) / 2, 256.0), (float) zoom,
                current.tilt, current.bearing);
    }
}
