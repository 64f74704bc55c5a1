/*
 * Static helpers: configOf picks a usable Bitmap.Config, luma turns an ARGB pixel into brightness,
 * and meanLuma averages luma over a rectangle of a row-major pixel array.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Small bitmap and pixel helpers shared by the capture code.
 */
public final class BitmapMath {

    /**
     * The bitmap's own config, or ARGB_8888 when it has none (for example a hardware bitmap that
     * reports null).
     */
    public static Bitmap.Config configOf(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        return config != null ? config : Bitmap.Config.ARGB_8888;
    }

    /**
     * Luma (0-255) of an ARGB pixel, with the Rec. 601 weights; alpha is ignored.
     */
    public static int luma(int pixel) {
        int r = (pixel >> 16) & 0xff;
        int g = (pixel >> 8) & 0xff;
        int b = pixel & 0xff;
        // Integer weights that sum to 1000: white 0xFFFFFFFF gives 255000 / 1000 = 255, and pure
        // red gives 255 * 299 / 1000 = 76.
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    /**
     * Mean luma of the pixels inside rect, for a buffer whose rows are width pixels long.
     */
    public static double meanLuma(int[] pixels, int width, Rect rect) {
        long sum = 0L;
        for (int y = rect.top; y < rect.bottom; y++) {
            // Row-major layout: pixel (x, y) is at y * width + x, so the rect must lie inside the
            // buffer.
            int rowOffset = y * width;
            for (int x = rect.left; x < rect.right; x++) {
                sum += luma(pixels[rowOffset + x]);
            }
        }
        // The count is a long, so large rects don't overflow; an empty rect returns 0.0 rather
        // than dividing by zero.
        long count = (long) rect.width() * rect.height();
        return count == 0 ? 0.0 : (double) sum / count;
    }
}
