package com.pritelio.placechat.release.views.imagezoom.graphics;

import android.graphics.Bitmap;

/**
 * Drawable that exposes its backing bitmap.
 */
interface IBitmapDrawable {
    /**
     * Package-private, so only the graphics package can use or implement this interface.
     */
    public Bitmap getBitmap();
}
