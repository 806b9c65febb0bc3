package com.pritelio.placechat.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Bitmap effects used for avatars: a round crop and a blur for blurred backgrounds. Both return
 * new bitmaps and leave the source untouched.
 */
public class ImageProcessor {

    /**
     * Passes of the box blur in each direction; three box passes come close to a Gaussian blur.
     */
    private static final int BLUR_PASSES = 3;

    /**
     * Crops the largest centred square and cuts it to a circle with a transparent outside. A
     * null source gives null.
     */
    public static Bitmap CropCenterAndRound(Bitmap source) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int size = Math.min(width, height);
        if (size <= 0) {
            return null;
        }
        int left = (width - size) / 2;
        int top = (height - size) / 2;

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return result;
    }

    /**
     * Returns a blurred copy of the bitmap: each pass averages every pixel with its neighbours
     * within radius pixels, first along the rows, then along the columns. A radius below 1 gives
     * an unblurred copy; a null source gives null. The context is not needed by this
     * implementation.
     */
    public static Bitmap fastblur(Bitmap source, int radius, Context context) {
        if (source == null) {
            return null;
        }
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == 0 || height == 0) {
            return bitmap;
        }
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Each call blurs along the rows and writes the result transposed, so two calls blur
        // both directions and restore the original orientation.
        int passRadius = Math.max(1, radius / 2);
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            blurRowsTransposed(pixels, buffer, width, height, passRadius);
            blurRowsTransposed(buffer, pixels, height, width, passRadius);
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Box-blurs each row of in (width x height) with a sliding window of 2 * radius + 1 pixels,
     * edges repeated, and stores row y as column y of out (height x width).
     */
    private static void blurRowsTransposed(int[] in, int[] out, int width, int height, int radius) {
        int window = radius * 2 + 1;
        int last = width - 1;
        for (int y = 0; y < height; y++) {
            int rowStart = y * width;
            int sumA = 0;
            int sumR = 0;
            int sumG = 0;
            int sumB = 0;
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[rowStart + clamp(i, last)];
                sumA += (pixel >>> 24);
                sumR += (pixel >> 16) & 0xff;
                sumG += (pixel >> 8) & 0xff;
                sumB += pixel & 0xff;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = ((sumA / window) << 24) | ((sumR / window) << 16)
                        | ((sumG / window) << 8) | (sumB / window);

                int removed = in[rowStart + clamp(x - radius, last)];
                int added = in[rowStart + clamp(x + radius + 1, last)];
                sumA += (added >>> 24) - (removed >>> 24);
                sumR += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                sumG += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                sumB += (added & 0xff) - (removed & 0xff);
            }
        }
    }

    private static int clamp(int index, int last) {
        if (index < 0) {
            return 0;
        }
        return index > last ? last : index;
    }
}
