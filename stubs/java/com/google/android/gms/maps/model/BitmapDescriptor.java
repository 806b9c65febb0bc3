// Stand-in for Google Play services' BitmapDescriptor (maps v2): wraps the marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The wrapped image (stand-in accessor, for inspection). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
