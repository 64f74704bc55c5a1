/*
 * Holds touch coordinates, offsets and pointer ids for tracking plus a weakly held listener for
 * start, move and end; ids start at -1 and offsets at zero.
 */
package app.overlay;

import java.lang.ref.WeakReference;

public class PointerTracker {
  public final WeakReference<PointerListener> listener;
  public float touchX, touchY;
  public double offsetX = 0, offsetY = 0;
  public int pointerId = -1, lastPointerId = -1;

  public PointerTracker(WeakReference<PointerListener> listener) {
    this.listener = listener;
  }

  public interface PointerListener {
    void onStart();
    void onMove(float x, float y);
    void onEnd();
  }
}
