/*
 * Bundles the six inputs of the stitch search as public final fields set once by the constructor,
 * so the search receives them as one argument whose references cannot be reassigned.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.renderscript.RenderScript;

/** The inputs of ScreenStitcher.findStitchPoint. */
public class StitchArgs {
  /** The frame stitched last and the row (in its pixels) above which nothing may be cut. */
  public final Bitmap previousBitmap;
  public final int previousHeight;
  /** The new frame, the same size as previousBitmap. */
  public final Bitmap newBitmap;
  /** May be null; the search then runs without the StitchScript passes. */
  public final RenderScript renderScript;
  /** The downscaled reference frame and its row mask, shared with DownscaleTask. */
  public final SyncBuffer seamState;
  public final TaskQueue taskQueue;

  /**
   * The references are stored as given, with no checks and no copies, so a caller that recycles or
   * edits a bitmap afterwards changes what the search sees.
   */
  public StitchArgs(Bitmap previousBitmap, int previousHeight, Bitmap newBitmap, RenderScript renderScript,
                    SyncBuffer seamState, TaskQueue taskQueue) {
    this.previousBitmap = previousBitmap;
    this.previousHeight = previousHeight;
    this.newBitmap = newBitmap;
    this.renderScript = renderScript;
    this.seamState = seamState;
    this.taskQueue = taskQueue;
  }
}
