/*
 * Runs a per-frame render loop on a background task, paced by the Choreographer. Once attached,
 * the view registers a surface callback and a frame callback. Each frame callback calls
 * scheduleFrame, which sets the shared flag under frameLock, signals frameReady and posts itself
 * again. The RenderTask started in surfaceCreated waits on that condition and posts one canvas per
 * signal. The task is cancelled when the surface is destroyed or the view detaches.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AnimatedSurfaceView extends SurfaceView {
  public final Lock frameLock = new ReentrantLock();
  public final Condition frameReady = frameLock.newCondition();
  /**
   * A one-element array, so the view and its RenderTask share one mutable flag by reference; it is
   * true while a frame has been signalled but not yet consumed.
   */
  public boolean[] frameFlags = new boolean[1];
  public RenderTask renderTask;
  private SurfaceHolder.Callback holderCallback;
  /**
   * Calls scheduleFrame on each frame, and scheduleFrame posts this same callback again, so the
   * loop runs once per frame until onDetachedFromWindow removes it.
   */
  private final Choreographer.FrameCallback frameCallback = frameTimeNanos -> scheduleFrame();

  public AnimatedSurfaceView(Context context, AttributeSet attrs) {
    super(context, null);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (getHolder() == null) {
      return;
    }
    getHolder().addCallback(holderCallback = new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder sh) {
        if (sh.getSurface() == null) {
          return;
        }
        // A new task is made for each surface and shares this view's lock, condition and flag
        // array, so scheduleFrame wakes whichever task is current.
        renderTask = new RenderTask(sh.getSurface(), frameLock, frameReady, frameFlags);
        TaskRunner.executeOnHighPriority(renderTask);
      }

      @Override
      public void surfaceChanged(SurfaceHolder sh, int i, int w, int h) {}

      @Override
      public void surfaceDestroyed(SurfaceHolder sh) {
        if (renderTask != null) {
          // The task is dropped along with its surface; a later surfaceCreated starts a fresh one.
          renderTask.cancel(true);
          renderTask = null;
        }
      }
    });
    // Starts the frame loop even before a surface exists; the flag just stays set until a task
    // consumes it.
    Choreographer.getInstance().postFrameCallback(frameCallback);
  }

  // Wakes the render task and re-registers itself for the next frame.
  public final void scheduleFrame() {
    frameLock.lock();
    try {
      // Setting the flag before signalling means a task that is not yet waiting still sees the
      // frame when it checks, and several frames signalled between two draws collapse into one.
      frameFlags[0] = true;
      frameReady.signal();
    } finally {
      frameLock.unlock();
    }
    Choreographer.getInstance().postFrameCallback(frameCallback);
  }

  @Override
  public void onMeasure(int w, int h) {
    super.onMeasure(w, h);
    // The view reports 1 by 1 pixels whatever the parent's constraints.
    setMeasuredDimension(1, 1);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The frame callback is removed first so scheduleFrame stops posting itself again.
    Choreographer.getInstance().removeFrameCallback(frameCallback);
    if (holderCallback != null) {
      getHolder().removeCallback(holderCallback);
      holderCallback = null;
    }
    if (renderTask != null) {
      renderTask.cancel(true);
      renderTask = null;
    }
  }

  public static final class RenderTask extends BackgroundTask<Void, Void, Void> {
    public final Surface surface;
    public final Lock lock;
    public final Condition ready;
    public final boolean[] flags;

    public RenderTask(Surface surface, Lock lock, Condition ready, boolean[] flags) {
      this.surface = surface;
      this.lock = lock;
      this.ready = ready;
      this.flags = flags;
    }

    // Posts an empty canvas each time a frame is signalled.
    @Override
    public Void processInBackground(Void... params) {
      int idx = 0;
      while (true) {
        // Interruption is the stop signal: it is checked at the top of each pass, and while
        // waiting it makes await throw, which the catch turns into a break.
        if (Thread.interrupted()) {
          break;
        }
        try {
          if (surface.isValid()) {
            lock.lock();
            try {
              // Looping on the flag guards against spurious wakeups and returns at once when a
              // frame was signalled before the wait began.
              while (!flags[0]) {
                ready.await();
              }
              // The flag is cleared under the lock, so each consumed flag yields one posted
              // canvas.
              flags[0] = false;
            } finally {
              lock.unlock();
            }
            // The canvas is locked after frameLock is released, so scheduleFrame is not held up by
            // surface work.
            Canvas canvas = surface.lockCanvas(null);
            idx = idx == 0 ? 1 : 0;
            surface.unlockCanvasAndPost(canvas);
          }
        } catch (Exception e) {
          // Any failure, including an interrupted wait or a surface error, ends the loop.
          break;
        }
      }
      return null;
    }
  }
}
