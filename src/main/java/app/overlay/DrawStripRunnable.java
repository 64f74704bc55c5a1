/*
 * Packs the state shared between the screenshot task's background loop and the main thread into a
 * Runnable, and hands all of it to task.postStripRender, which does the work. The one-element
 * arrays act as cells that both sides can read and replace: the scroll position, the stitcher made
 * with the first strip, and the block flag that, with lock and condition, holds the loop until the
 * strip is done.
 */
package app.overlay;

import com.dalnonia.dalnonia.URLToDalnoniaService;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Posted to the main thread by URLToDalnoniaService.ScreenshotTask for each strip: after the web
 * view has had time to render, the strip at scrollY[0] is drawn into a bitmap and fed to the
 * stitcher (created with the first strip), then block[0] is cleared and condition signalled so
 * the background loop moves on to the next strip.
 */
public class DrawStripRunnable implements Runnable {
  public final URLToDalnoniaService.ScreenshotTask task;
  public final int[] scrollY;
  public final TrackingWebView view;
  public final ScreenStitcher[] stitcher;
  public final Lock lock;
  public final boolean[] block;
  public final Condition condition;

  public DrawStripRunnable(URLToDalnoniaService.ScreenshotTask task, int[] scrollY, TrackingWebView view,
                           ScreenStitcher[] stitcher, Lock lock, boolean[] block, Condition condition) {
    this.task = task;
    this.scrollY = scrollY;
    this.view = view;
    this.stitcher = stitcher;
    this.lock = lock;
    this.block = block;
    this.condition = condition;
  }

  @Override
  public void run() {
    task.postStripRender(scrollY, view, stitcher, lock, block, condition);
  }
}
