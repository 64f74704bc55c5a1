/*
 * Converts a RecentItem's rendering into three float planes of luma and chroma values, one 512-row
 * chunk at a time. The constructor creates a width×512 ARGB bitmap and canvas from the target and
 * converts the chunk at offset 0. convertRows redraws the target's rows from the given offset into
 * that bitmap, reads the pixels and fills planeArrays. Plane arrays are reused across calls while
 * their computed sizes stay the same, so arrays a caller keeps from planeArrays are overwritten by
 * the next call.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class YuvConverter {

    public static final int[] componentSizes = new int[] { 1, 2, 3 };
    public static final int[] xOffsets =       new int[] { 0, 1, 1 };
    public static final int[] yOffsets =       new int[] { 0, 1, 1 };
    public static final int[] zOffsets =       new int[] { 0, 1, 1 };
    public static final int[] horizontalScales = { 1, 1, 1 };
    public static final int[] verticalScales =   { 1, 1, 1 };

    public final Bitmap bitmap;
    public final Canvas canvas;

    public RecentItem target;
    public int width;
    public int height;

    public Object[] planeArrays = new Object[3];  //It will have Y, Cb and Cr arrays
    public int[] planeWidths = new int[3];
    public int[] planeHeights = new int[3];

    private final static int chunkSize = 512; // rows converted per pass
    public String label;

    public int maxHorizontalScale;
    public int maxVerticalScale;
    
    public YuvConverter(RecentItem target) {
        this.target = target;
        width = target.width;
        height = target.height;
        label = "";
        maxHorizontalScale = 1;
        maxVerticalScale = 1;
        // With every scale at 1 both maxima stay 1, so each plane is as large as the padded chunk;
        // a larger scale would shrink the other planes by that ratio.
        for (int i = 0; i < 3; i++) {
            maxHorizontalScale = Math.max(maxHorizontalScale, horizontalScales[i]);
            maxVerticalScale = Math.max(maxVerticalScale, verticalScales[i]);
        }
        // The bitmap holds one chunk of 512 rows, not the full height, and convertRows reuses it
        // for every offset.
        bitmap = Bitmap.createBitmap(width, chunkSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        convertRows(0);
    }

    public final void convertRows(int offset) {
        int[] buffer = new int[this.width * chunkSize];
        Rect  chunkRect = new Rect(0, offset, bitmap.getWidth(), offset + chunkSize);
        Rect  bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        target.drawSimple(null, canvas, -1, chunkRect, bitmapRect, null);
        bitmap.getPixels(buffer, 0, width, 0, 0, width, chunkSize);

        int oldYwidth =  planeWidths[0];
        int oldYheight = planeHeights[0];
        int oldUwidth =  planeWidths[1];
        int oldUheight = planeHeights[1];
        int oldVwidth =  planeWidths[2];
        int oldVheight = planeHeights[2];

        for (int indx = 0; indx < 3; indx++) {
            // Rounds the width up to a multiple of 8: width 100 gives ceil(12.5)*8 = 104. The
            // height expression yields 512 in either branch, since 512 is already a multiple of 8.
            int adjustedWidth = this.width %  8 == 0 ? this.width  : (int)Math.ceil((double) this.width / 8) * 8;
            int adjustedHeight = this.height % 8 == 0 ? chunkSize : (int)Math.ceil((double)chunkSize / 8) * 8;
            planeWidths[indx] = adjustedWidth / maxHorizontalScale * horizontalScales[indx];
            planeHeights[indx] = adjustedHeight / maxVerticalScale * verticalScales[indx];
        }
        float[][] yArray;
        float[][] uArray;
        float[][] vArray;
        if ((planeArrays[0] == null) || oldYwidth != planeWidths[0] || oldYheight != planeHeights[0]) {
            yArray = new float[planeHeights[0]][planeWidths[0]];
        } else {
            yArray = (float[][]) planeArrays[0];
        }
        // The Cr plane reuses the array of slot 1 and the Cb plane the one of slot 2; they are stored swapped below.
        if ((planeArrays[1] == null) || oldUwidth != planeWidths[1] || oldUheight != planeHeights[1]) {
            vArray = new float[planeHeights[1]][planeWidths[1]];
        } else {
            vArray = (float[][]) planeArrays[1];
        }
        if ((planeArrays[2] == null) || oldVwidth != planeWidths[2] || oldVheight != planeHeights[2]) {
            uArray = new float[planeHeights[2]][planeWidths[2]];
        } else {
            uArray = (float[][]) planeArrays[2];
        }

        int offset2 = 0;
        for (int indx = 0; indx < chunkSize; indx++) {
            for (int i = 0; i < width; i++) {
                int r = (buffer[offset2] >> 16) & 0xFF;
                int g = (buffer[offset2] >> 8) & 0xFF;
                int b = buffer[offset2] & 0xFF;
                // Full-range BT.601 weights as used by JPEG; white (255,255,255) gives Y 255, and
                // since each chroma row of weights sums to 0, Cb and Cr both come out at 128.
                yArray[indx][i] = (float)(0.299 * r + 0.587 * g + 0.114 * b);
                uArray[indx][i] = (float)(-0.16874 * r -0.33126 * g + 0.5 * b) + 128;
                vArray[indx][i] = (float)(0.5 * r- 0.41869 * g - 0.08131 * b)  + 128;

                offset2++;
            }
        }
        planeArrays[0] = yArray;
        planeArrays[1] = uArray;
        planeArrays[2] = vArray;
    }

}
