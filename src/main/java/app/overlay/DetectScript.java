/*
 * Callers set the inputs through the set_g_ methods, then call forEach_binarize, forEach_scanRows
 * and invoke_detectRectangles in that order. Each stage reads the array the previous one filled,
 * so binarize's output must be the array given to set_g_binary_image, and scanRows' output the one
 * given to set_g_height_found_next. The binary image, countArray and foundArray need one entry per
 * pixel, heightFoundNext one per row, and the result 4 * MAX_RECTANGLES ints. destroy drops every
 * array reference, after which the setters must run again.
 */
package app.overlay;

import android.renderscript.RenderScript;

import java.util.Arrays;

/**
 * The rectangle detector of ThumbnailRequest.detectRectangles, run in plain Java on arrays in
 * place of the RenderScript kernels. The image is the half-size screenshot, ARGB ints row by row.
 *
 * A pixel is content when its colour differs from its right or lower neighbour by more than
 * empty_threshold (a share of the largest red + green + blue difference); flat areas are empty.
 * Content pixels that touch (8 neighbours) form one region: a photo, or the outline of a card or
 * a button. Every region at least min_rect_width x min_rect_height gives one rectangle, so single
 * letters and lines of text, whose letters do not touch, give none.
 */
public class DetectScript {
  /** Value of an empty pixel in the binary image; every other value is content. */
  public static final byte EMPTY = (byte) 0xFF;
  public static final byte CONTENT = 1;
  /** Room of the result list: 100 rectangles of 4 ints (left, top, right, bottom). */
  public static final int MAX_RECTANGLES = 100;

  public int[] bitmap;
  public int bitmapWidth;
  public int bitmapHeight;
  public int minRectWidth;
  public int minRectHeight;
  /**
   * A share of the largest difference, 765: 0.1 gives a limit of 76 (76.5 truncated), and only
   * differences above it mark content.
   */
  public float emptyThreshold;
  public byte[] binaryImage;
  public int[] rectangleResult;
  /** Work list of the region fill: pixel indexes still to visit. */
  public int[] countArray;
  /** Region number of each pixel, 0 while not reached. */
  public int[] foundArray;
  /** Per row: the number of content pixels in the high 32 bits, the next row with content (this
   *  row or a lower one; the height when there is none) in the low 32 bits. */
  public long[] heightFoundNext;

  public DetectScript(RenderScript rs) {
  }

  public void set_g_bitmap(int[] pixels) {
    bitmap = pixels;
  }

  public void set_g_bitmap_width(int width) {
    bitmapWidth = width;
  }

  public void set_g_bitmap_height(int height) {
    bitmapHeight = height;
  }

  public void set_g_min_rect_width(int width) {
    minRectWidth = width;
  }

  public void set_g_min_rect_height(int height) {
    minRectHeight = height;
  }

  public void set_g_empty_threshold(float threshold) {
    emptyThreshold = threshold;
  }

  public void set_g_binary_image(byte[] binary) {
    binaryImage = binary;
  }

  public void set_g_rectangle_result(int[] result) {
    rectangleResult = result;
  }

  public void set_g_count_array(int[] counts) {
    countArray = counts;
  }

  public void set_g_found_array(int[] found) {
    foundArray = found;
  }

  public void set_g_height_found_next(long[] next) {
    heightFoundNext = next;
  }

  /** Writes CONTENT or EMPTY for every pixel of the bitmap into out. */
  public void forEach_binarize(byte[] out) {
    int limit = (int) (emptyThreshold * 3 * 255);
    for (int y = 0; y < bitmapHeight; y++) {
      for (int x = 0; x < bitmapWidth; x++) {
        int index = y * bitmapWidth + x;
        int color = bitmap[index];
        // The last column is compared only downward and the bottom row only rightward, so the
        // bottom-right pixel is always EMPTY; the pixel marked is the left or upper one of a
        // differing pair.
        boolean edge = x + 1 < bitmapWidth && difference(color, bitmap[index + 1]) > limit
            || y + 1 < bitmapHeight && difference(color, bitmap[index + bitmapWidth]) > limit;
        out[index] = edge ? CONTENT : EMPTY;
      }
    }
  }

  /** Fills out, one entry per row of the binary image, as described at heightFoundNext. */
  public void forEach_scanRows(long[] out) {
    // Rows are walked upward, so next always holds the nearest content row at or below y.
    int next = bitmapHeight;
    for (int y = bitmapHeight - 1; y >= 0; y--) {
      long count = 0;
      for (int x = 0; x < bitmapWidth; x++) {
        if (binaryImage[y * bitmapWidth + x] != EMPTY) {
          count++;
        }
      }
      if (count > 0) {
        next = y;
      }
      // next is never negative, so OR-ing it into the low half leaves the count intact: 12 content
      // pixels on row 40, which is itself content, store (12 << 32) | 40.
      out[y] = count << 32 | next;
    }
  }

  /**
   * Finds the regions of the binary image from top to bottom and writes the bounds (right and
   * bottom exclusive) of the first MAX_RECTANGLES large enough ones into the result list; the
   * entries after the last one stay 0.
   */
  public void invoke_detectRectangles() {
    // Both are cleared so that results and region numbers from an earlier run cannot leak into
    // this one.
    Arrays.fill(rectangleResult, 0);
    Arrays.fill(foundArray, 0);
    int found = 0;
    int region = 0;
    int y = 0;
    while (y < bitmapHeight && found < MAX_RECTANGLES) {
      // The int cast keeps the low 32 bits, the next content row; when it equals the height the
      // loop ends.
      int next = (int) heightFoundNext[y];
      if (next > y) {
        // Rows without content are skipped.
        y = next;
        continue;
      }
      for (int x = 0; x < bitmapWidth && found < MAX_RECTANGLES; x++) {
        int index = y * bitmapWidth + x;
        if (binaryImage[index] == EMPTY || foundArray[index] != 0) {
          continue;
        }
        // Numbers start at 1 so that 0 in foundArray means unvisited; small regions are numbered
        // too, so their pixels are never scanned again.
        region++;
        int left = x;
        int top = y;
        int right = x;
        int bottom = y;
        int pending = 0;
        // Pixels are marked when pushed, not when popped, so each enters the work list at most
        // once and countArray never needs more entries than there are content pixels.
        foundArray[index] = region;
        countArray[pending++] = index;
        while (pending > 0) {
          int pixel = countArray[--pending];
          int px = pixel % bitmapWidth;
          int py = pixel / bitmapWidth;
          left = Math.min(left, px);
          right = Math.max(right, px);
          top = Math.min(top, py);
          bottom = Math.max(bottom, py);
          for (int ny = Math.max(0, py - 1); ny <= Math.min(bitmapHeight - 1, py + 1); ny++) {
            for (int nx = Math.max(0, px - 1); nx <= Math.min(bitmapWidth - 1, px + 1); nx++) {
              int neighbour = ny * bitmapWidth + nx;
              if (binaryImage[neighbour] != EMPTY && foundArray[neighbour] == 0) {
                foundArray[neighbour] = region;
                countArray[pending++] = neighbour;
              }
            }
          }
        }
        // Bounds are inclusive until here: a region over x 10..29 and y 5..14 is 20 x 10 and, if
        // big enough, is stored as 10, 5, 30, 15.
        if (right + 1 - left >= minRectWidth && bottom + 1 - top >= minRectHeight) {
          rectangleResult[found * 4] = left;
          rectangleResult[found * 4 + 1] = top;
          rectangleResult[found * 4 + 2] = right + 1;
          rectangleResult[found * 4 + 3] = bottom + 1;
          found++;
        }
      }
      y++;
    }
  }

  public void destroy() {
    bitmap = null;
    binaryImage = null;
    rectangleResult = null;
    countArray = null;
    foundArray = null;
    heightFoundNext = null;
  }

  /** Sum of the red, green and blue differences of two ARGB colours. */
  public static int difference(int color1, int color2) {
    return Math.abs((color1 >> 16 & 0xff) - (color2 >> 16 & 0xff))
        + Math.abs((color1 >> 8 & 0xff) - (color2 >> 8 & 0xff))
        + Math.abs((color1 & 0xff) - (color2 & 0xff));
  }
}
