/*
 * Holds an ARGB_8888 bitmap and a grid of mesh vertices that squeezes the image toward the centre
 * of a bounds rectangle. The constructor sizes the grid at one cell per 20 pixels and fills the
 * mesh once at full strength, and warpMesh rewrites the same array in place on later calls.
 * Entries are row-major (x, y) pairs, with column c of row r at index ((gridCols + 1) * r + c) *
 * 2.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class BitmapWarper {

    public final Bitmap bitmap;
    public final int width;
    public final int height;
    public final int gridCols;
    public final int gridRows;
    public final float[] mesh;
    public final Rect bounds;

    public BitmapWarper(int width, int height, Rect bounds) {
        this.width = width;
        this.height = height;
        this.bounds = bounds;
        // Math.max keeps the bitmap at least 1x1, while the grid below uses the raw sizes.
        bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
                Bitmap.Config.ARGB_8888);
        // Integer division drops remainders: width 105 gives 5 columns, which warpMesh then spaces
        // 105 / 5 = 21 pixels apart.
        gridCols = width / 20;
        gridRows = height / 20;
        mesh = new float[(gridRows + 1) * (gridCols + 1) * 2];
        warpMesh(width, height, bounds, 1.0f, 0.0f, ((float) 0 ) / 1);
    }

    public final void warpMesh(int width, int height, Rect bounds, float scroll, float meshOffsetX, float meshOffsetY) {

        // Taller bounds warp the y coordinates of each column about centerY; otherwise the else
        // branch warps the x coordinates of each row about centerX.
        if (bounds.height() > bounds.width()) {
            float centerY = bounds.centerY();
            float fTopY = centerY - (bounds.height() * 0.6f / 2);
            float fBottomY = centerY + (bounds.height() * 0.6f / 2);
            float stepX = (float) width / gridCols;
            float stepY = (float) height / gridRows;
            for (int x = 0; x <= gridCols; x++) {
                // The sine weight rises from 0 at column 0 to 1 at the last column, and
                // meshOffsetX / 20 shifts it by whole cells. Example: height 200 and bounds 100
                // tall centred at 100 give fTopY 70 and fBottomY 130, so with scroll 1 the last
                // column maps 0..200 onto 70..130.
                float fTargetY = fTopY * scroll * (float) Math.sin((x + meshOffsetX / 20) * Math.PI / (gridCols * 2));
                float fTargetBottomY = (float) height -
                        ((float) height - ((float) height - ((float) height - fBottomY) * scroll)) *
                                (float) Math.sin((x + meshOffsetX / 20) * Math.PI / (gridCols * 2));
                for (int y = 0; y <= gridRows; y++) {
                    mesh[((gridCols + 1) * y + x) * 2] = x * stepX;
                    float newY = y * stepY;
                    float newX;
                    // newX holds a y value: each half is scaled linearly about the fixed centerY,
                    // so in that example row 50 of the last column lands at 100 - 50 * 0.3 = 85.
                    if (newY < centerY) {
                        newX = centerY - (centerY - newY) * ((centerY - fTargetY) / centerY);
                    } else {
                        newX = centerY + (newY - centerY) * ((fTargetBottomY - centerY) / ((float) height - centerY));
                    }
                    mesh[((gridCols + 1) * y + x) * 2 + 1] = newX;
                }
            }
        } else {
            float centerX = bounds.centerX();
            float fTopX = centerX - (bounds.width() * 0.6f / 2);
            float fBottomX = centerX + (bounds.width() * 0.6f / 2);
            float stepX = (float) width / gridCols;
            float stepY = (float) height / gridRows;
            for (int y = 0; y <= gridRows; y++) {
                float fTargetX = fTopX * scroll * (float) Math.sin((y + meshOffsetY / 20) * Math.PI / (gridRows * 2));
                float fTargetBottomX = (float) width -
                        ((float) width - ((float) width - ((float) width - fBottomX) * scroll)) *
                                (float) Math.sin((y + meshOffsetY / 20) * Math.PI / (gridRows * 2));
                for (int x = 0; x <= gridCols; x++) {
                    mesh[((gridCols + 1) * y + x) * 2 + 1] = y * stepY;
                    float newX = x * stepX;
                    float newY;
                    if (newX < centerX) {
                        newY = centerX - (centerX - newX) * ((centerX - fTargetX) / centerX);
                    } else {
                        newY = centerX + (newX - centerX) * ((fTargetBottomX - centerX) / ((float) width - centerX));
                    }
                    mesh[((gridCols + 1) * y + x) * 2] = newY;
                }
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
