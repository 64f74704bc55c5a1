/*
 * Holds shared state for processing a screen capture, with no behavior of its own: an atomic
 * running flag that starts true, a reentrant lock with its ready condition for coordinating
 * threads, and mutable fields for the pending bitmap future and the capture's rectangles, path,
 * source and time.
 */
package app.overlay;

import com.dalnonia.dalnonia.ScreenInfoProto$ScreenRectangles;
import android.graphics.Bitmap;


import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenProcessor {
  public final AtomicBoolean running = new AtomicBoolean(true);

  public final Lock lock = new ReentrantLock();
  /**
   * Bound to lock, so a thread must hold lock before awaiting or signalling ready.
   */
  public final Condition ready = lock.newCondition();

  public ThumbnailRequest worker = null;

  public ProcessCallback callback = null;

  public ScreenInfoProto$ScreenRectangles.Builder screenRectangles;
  /**
   * Null until a bitmap job is set; a FutureTask can wrap a BitmapTask, whose call returns the
   * processed bitmap.
   */
  public FutureTask<Bitmap> bitmapTask = null;
  public String imagePath = null;
  public RecentItem sourceInfo = null;

  public long timestamp = 0;

  public interface ProcessCallback {
  }
}
