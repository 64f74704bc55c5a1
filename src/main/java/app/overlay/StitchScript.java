/*
 * Runs the stitch-search kernels as ordinary Java loops over the int, byte and short arrays of
 * StitchAllocation objects. A caller sets the scalars through the setters and setVar, binds the
 * allocations by slot, then calls a forEach method, which reads those fields and writes one cell
 * of its result allocation per block, slice or scroll distance. All kernels share the same fields,
 * so a launch uses whatever was set last. Kernels that clear pixels to 0 change the frames in
 * place; since the comparisons treat 0 as empty, that hides content from later kernels.
 */
package app.overlay;

import android.renderscript.RenderScript;

import java.util.Arrays;

/**
 * The seam-search kernels of ScreenStitcher, run in plain Java on StitchAllocations. Pixels are
 * ARGB ints of a width x height frame; 0 means "no content" and is skipped by every comparison.
 * Two colours are alike when the sum of their red, green and blue differences is at most
 * tolerance.
 *
 * Variables set through setVar, by slot:
 * 0 in pixels, 1 out pixels, 3 previous frame, 4 new frame, 5 row shifts (I16),
 * 11 smallest scroll distance scored, 13 matching blocks a row needs, 14 seam row,
 * 15 number of slices the frame is cut into, 17 current pass, 18 number of passes,
 * 19 first pixel (forEachClearSlices) or first row (forEachScoreRows) of the current launch.
 */
public class StitchScript {
  public int blockSize;
  public int width;
  public int height;
  public int tolerance;

  public StitchAllocation in;
  public StitchAllocation out;
  public StitchAllocation previous;
  public StitchAllocation next;
  public StitchAllocation shifts;

  public int minDistance;
  public int minBlockCount;
  public int seamY;
  public int sliceCount;
  public int pass;
  public int passCount;
  public int start;

  public StitchScript(RenderScript rs) {
  }

  /**
   * Whether the kernels can run with the given RenderScript context. They are plain Java, so they
   * run with a context or without one (RenderScript.create may fail, as on a host without a
   * RenderScript driver).
   */
  public static boolean canRun(RenderScript rs) {
    return true;
  }

  /**
   * Waits for the launched kernels: they ran to the end on the calling thread, so only a given
   * context has anything left to finish.
   */
  public static void finish(RenderScript rs) {
    if (rs != null) {
      rs.finish();
    }
  }

  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public void setTolerance(int tolerance) {
    this.tolerance = tolerance;
  }

  /**
   * Slot numbers missing from the switch are ignored without error, so a wrong slot leaves the
   * field as it was; the int slots and the allocation slots do not overlap.
   */
  public void setVar(int slot, StitchAllocation allocation) {
    switch (slot) {
      case 0: in = allocation; break;
      case 1: out = allocation; break;
      case 3: previous = allocation; break;
      case 4: next = allocation; break;
      case 5: shifts = allocation; break;
      default: break;
    }
  }

  public void setVar(int slot, int value) {
    switch (slot) {
      case 11: minDistance = value; break;
      case 13: minBlockCount = value; break;
      case 14: seamY = value; break;
      case 15: sliceCount = value; break;
      case 17: pass = value; break;
      case 18: passCount = value; break;
      case 19: start = value; break;
      default: break;
    }
  }

  /**
   * After this every forEach method fails on a null allocation until the slots are bound again
   * with setVar.
   */
  public void destroy() {
    in = out = previous = next = shifts = null;
  }

  /**
   * Alpha is never compared. Example: 0xFF102030 and 0xFF132530 differ by 3 + 5 + 0 = 8 and are
   * alike when tolerance is at least 8; a negative tolerance makes nothing alike.
   */
  public final boolean alike(int color1, int color2) {
    int diff = Math.abs((color1 >> 16 & 0xff) - (color2 >> 16 & 0xff))
      + Math.abs((color1 >> 8 & 0xff) - (color2 >> 8 & 0xff))
      + Math.abs((color1 & 0xff) - (color2 & 0xff));
    return diff <= tolerance;
  }

  /**
   * One cell per blockSize x blockSize block of the frame, row by row. A block that has content
   * and is alike, pixel for pixel, at the same place in the previous and the new frame did not
   * scroll (a fixed header, a floating button): it is cleared in both frames so that the search
   * ignores it, and its cell is set to 1.
   */
  public void forEachCompareBlocks(StitchAllocation result) {
    int[] prev = previous.u32;
    int[] cur = next.u32;
    // Integer division: width 1080 and blockSize 16 give 67 blocks per row, and the rightmost 8
    // columns are never examined. result.count must fit within the whole blocks of the frame, or
    // the indices run past the pixel arrays.
    int blocksPerRow = width / blockSize;
    for (int i = 0; i < result.count; i++) {
      int left = i % blocksPerRow * blockSize;
      int top = i / blocksPerRow * blockSize;
      boolean content = false;
      boolean same = true;
      for (int y = top; y < top + blockSize && same; y++) {
        for (int x = left; x < left + blockSize; x++) {
          int a = prev[y * width + x];
          int b = cur[y * width + x];
          // A pixel empty in both frames neither counts as content nor breaks the match, so a
          // block empty in both frames is left alone; a pixel empty in only one frame ends the
          // match below.
          if (a == 0 && b == 0) {
            continue;
          }
          content = true;
          if (a == 0 || b == 0 || !alike(a, b)) {
            same = false;
            break;
          }
        }
      }
      // Both frames are cleared in place, so a later forEachScoreRows on the same allocations
      // finds only empty pixels here.
      if (content && same) {
        for (int y = top; y < top + blockSize; y++) {
          Arrays.fill(prev, y * width + left, y * width + left + blockSize, 0);
          Arrays.fill(cur, y * width + left, y * width + left + blockSize, 0);
        }
        result.u8[i] = 1;
      } else {
        result.u8[i] = 0;
      }
    }
  }

  /**
   * One cell per blockSize x blockSize block; this launch handles pass's share of passCount equal
   * runs of blocks. A flat block of in (every pixel alike the first one) carries no edge to match
   * and is cleared in out; its cell is set to 1.
   */
  public void forEachFilterBlocks(StitchAllocation result) {
    int[] src = in.u32;
    int[] dst = out.u32;
    int blocksPerRow = width / blockSize;
    // passCount 0 or below acts as one pass. Example: 100 cells and passCount 3 give the ranges
    // 0-33, 33-66 and 66-100; the long product keeps count * pass from overflowing. Cells outside
    // the range are not written.
    int passes = Math.max(1, passCount);
    int from = (int) ((long) result.count * pass / passes);
    int to = (int) ((long) result.count * (pass + 1) / passes);
    for (int i = from; i < to; i++) {
      int left = i % blocksPerRow * blockSize;
      int top = i / blocksPerRow * blockSize;
      // The top-left pixel is the reference, and unlike the other kernels, 0 pixels are compared
      // here rather than skipped.
      int first = src[top * width + left];
      boolean flat = true;
      for (int y = top; y < top + blockSize && flat; y++) {
        for (int x = left; x < left + blockSize; x++) {
          if (!alike(first, src[y * width + x])) {
            flat = false;
            break;
          }
        }
      }
      if (flat) {
        for (int y = top; y < top + blockSize; y++) {
          Arrays.fill(dst, y * width + left, y * width + left + blockSize, 0);
        }
      }
      result.u8[i] = (byte) (flat ? 1 : 0);
    }
  }

  /**
   * Pixel by pixel: a frame of blockSize pixels around the edges (scroll bars, edge glow, rounded
   * corners) is cleared, every other pixel is kept as it is.
   */
  public void forEachFilter(StitchAllocation input, StitchAllocation output) {
    // Takes its allocations as arguments, not from the slots. Example: width 1080 and blockSize 16
    // clear columns 0-15 and 1064-1079 and the same depth of rows at top and bottom.
    int count = Math.min(input.count, output.count);
    for (int i = 0; i < count; i++) {
      int x = i % width;
      int y = i / width;
      boolean edge = x < blockSize || x >= width - blockSize || y < blockSize || y >= height - blockSize;
      output.u32[i] = edge ? 0 : input.u32[i];
    }
  }

  /**
   * The frame is cut into sliceCount equal runs of pixels; this launch handles result.count of
   * them from pixel start on, one per cell. Inside a slice, every stretch of at least blockSize
   * pixels of one row alike their first pixel (a line, a gradient, a filled area) is cleared in
   * out, so that only edges are left to match; the cell counts the stretches cleared.
   */
  public void forEachClearSlices(StitchAllocation result) {
    int[] src = in.u32;
    int[] dst = out.u32;
    int total = width * height;
    // Example: a 1080 x 1920 frame and sliceCount 64 give slices of 32400 pixels, 30 whole rows.
    // start is a pixel index, and a slice starting past the frame gets a count of 0.
    int sliceLength = total / Math.max(1, sliceCount);
    for (int i = 0; i < result.count; i++) {
      int from = start + i * sliceLength;
      int to = Math.min(total, from + sliceLength);
      int cleared = 0;
      int p = from;
      while (p < to) {
        // A stretch stops at the end of its row or of the slice, whichever comes first, so it
        // never wraps into the next row, and one cut by a slice boundary is judged in two parts.
        int rowEnd = Math.min(to, (p / width + 1) * width);
        int first = src[p];
        int q = p + 1;
        if (first != 0) {
          // Each pixel is compared with the first, not its neighbour, so a gradient forms one
          // stretch only while it stays within tolerance: grey rising 1 per channel per pixel adds
          // 3 per pixel, so tolerance 30 gives 11 pixels, too short to clear when blockSize is 16.
          while (q < rowEnd && src[q] != 0 && alike(first, src[q])) {
            q++;
          }
          if (q - p >= blockSize) {
            Arrays.fill(dst, p, q, 0);
            cleared++;
          }
        }
        p = q;
      }
      result.u8[i] = (byte) Math.min(255, cleared);
    }
  }

  /**
   * One cell per scroll distance d = start + cell: new-frame row y is laid over previous-frame
   * row y + d. A row is cut into blocks of blockSize pixels; a block with content in both frames
   * matches when all those pixels are alike. Only rows that lie at or below seamY in the previous
   * frame count. A row matches when it has at least minBlockCount (and at least one) matching
   * blocks and none that differs; a differing block ends a run of matching rows. The cell gets the
   * matching blocks of the best run, and shifts gets the new-frame row of its last matching row,
   * where the new frame takes over; distances below minDistance score 0.
   */
  public void forEachScoreRows(StitchAllocation result) {
    int[] prev = previous.u32;
    int[] cur = next.u32;
    int blocksPerRow = width / blockSize;
    for (int i = 0; i < result.count; i++) {
      int d = start + i;
      long bestRun = 0;
      int bestRow = 0;
      // Distances below minDistance, and distances of height or more where no rows overlap, score
      // 0 with shift row 0.
      if (d >= minDistance && d < height) {
        long run = 0;
        int lastRow = 0;
        // Starting at seamY - d keeps previous-frame row y + d at or below seamY. Example: seamY
        // 500 and d 300 start at new row 200 against previous row 500. The loop ends when y + d
        // reaches height, so the bottom d rows of the new frame are never compared.
        for (int y = Math.max(0, seamY - d); y + d < height; y++) {
          int prevBase = (y + d) * width;
          int curBase = y * width;
          int matched = 0;
          int differing = 0;
          for (int b = 0; b < blocksPerRow; b++) {
            boolean content = false;
            boolean same = true;
            for (int x = b * blockSize; x < (b + 1) * blockSize; x++) {
              int p1 = prev[prevBase + x];
              int p2 = cur[curBase + x];
              // Unlike forEachCompareBlocks, a pixel empty in either frame is skipped here, so
              // content cleared in one frame does not count against a match.
              if (p1 == 0 || p2 == 0) {
                continue;
              }
              content = true;
              if (!alike(p1, p2)) {
                same = false;
                break;
              }
            }
            if (!content) {
              continue;
            }
            if (same) {
              matched++;
            } else {
              differing++;
            }
          }
          // Only a differing block breaks a run. Rows with too few matching blocks and none
          // differing, such as blank rows, neither extend nor end it, and lastRow keeps the last
          // row that did match.
          if (differing > 0) {
            if (run > bestRun) {
              bestRun = run;
              bestRow = lastRow;
            }
            run = 0;
          } else if (matched > 0 && matched >= minBlockCount) {
            run += matched;
            lastRow = y;
          }
        }
        if (run > bestRun) {
          bestRun = run;
          bestRow = lastRow;
        }
      }
      result.u32[i] = (int) Math.min(Integer.MAX_VALUE, bestRun);
      shifts.i16[i] = (short) bestRow;
    }
  }
}
