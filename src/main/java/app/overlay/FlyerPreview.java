/*
 * Renders an inflated flyer layout off screen into a Bitmap. The bitmap's size comes from the
 * view, a reference Point and limits on memory and texture size. measure works out that size and
 * allocates a new bitmap and a scaled Canvas when the size changes. render calls measure, draws
 * the view into the canvas and returns the bitmap. One ReentrantLock guards all state, so render
 * can call measure while holding it, and consume lets a callback use the view and bitmap under the
 * lock. ready and readyCondition let one thread wait until another calls markReady.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;

import com.dalnonia.dalnonia.R;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FlyerPreview {
    public View view;
    public Bitmap bitmap = null;
    public final Point point;
    /**
     * Told whether the scaled size went past the width or height limit before clamping; may be
     * null.
     */
    public final SizeCallback sizeCallback;
    public Canvas canvas = null;
    /**
     * Reentrant, because render holds it while measure takes it again.
     */
    public final Lock lock = new ReentrantLock();
    public int measuredWidth = 0;
    public int measuredHeight = 0;
    public int frameCounter = 0;
    public boolean ready = false;
    public int backgroundColor = 0;
    public int borderColor = 0;
    public int columns;
    public final Condition readyCondition = lock.newCondition();

    public final void measure() {
        try {
            lock.lock();
            if (canvas == null) {
                canvas = new Canvas();
            }

            View view = this.view.findViewById(R.id.flyer_wrapper_for_measurement);

            // Without the measurement wrapper in the layout, the bitmap and canvas are left as
            // they were.
            if (view == null) {
                return;
            }

            System.gc();
            System.runFinalization();

            Runtime runtime = Runtime.getRuntime();

            long freeMemory = runtime.freeMemory();
            long totalMemory = runtime.totalMemory();
            long maxMem = runtime.maxMemory();

            // allow the bitmap at most a fifth of the heap
            long maxSize = runtime.maxMemory() / 5;


            int w = Math.max(1, view.getWidth());
            int h = Math.max(1, view.getHeight());

            float scale = 1.f;

            int maxTextureSize = AppUtils.queryMaxTextureSize();

            // Each limit is the smaller of the GL maximum texture size and half the canvas's
            // maximum bitmap dimension.
            int maxWidth = Math.min(maxTextureSize, canvas.getMaximumBitmapWidth() / 2);
            int maxHeight = Math.min(maxTextureSize, canvas.getMaximumBitmapHeight() / 2);

            float targetScale = 4.f;

            // shrink until the bitmap fits into the memory budget
            while (((w * h) * 2) > maxSize) {
                w = Math.max(1, view.getWidth());
                h = Math.max(1, view.getHeight());


                float targetW = Math.min(maxWidth, point.x * targetScale);
                float targetH = Math.min(maxHeight, point.y * targetScale);

                if (h > w) {
                    scale = targetH / h;
                } else {
                    scale = targetW / w;
                }

                w = Math.round(w * scale);
                h = Math.round(h * scale);

                targetScale *= .9f;
            }

            if (sizeCallback != null) {
                // Reported before clamping, so the caller learns that the target had to be cut.
                sizeCallback.onSizeChecked(w > maxWidth || h > maxHeight);
            }

            // Each axis is clamped on its own while the canvas scale is left as it is.
            w = Math.min(maxWidth, w);
            h = Math.min(maxHeight, h);

            String msg = "current bitmap = " + bitmap + " current w = " + (bitmap == null ? "null" : bitmap.getWidth()) + " current h = " + (bitmap == null ? "null" : bitmap.getHeight());

            // A bitmap with the same size is reused together with its canvas and earlier scale.
            if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != w || bitmap.getHeight() != h) {
                // A fresh canvas keeps the scale below from adding to an earlier one.
                canvas = new Canvas();

                try {
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } catch (Exception | OutOfMemoryError e) {
                    bitmap = null;
                    CrashLogger.logException(e, "pt", "Flyer", null);
                    // exception happened creating big bitmap, try again with much smaller dimensions
                    try {
                        // The fallback uses a tenth of each side and divides the scale by ten, so
                        // the drawing still fills it; for example 4000×3000 at scale 2.0 becomes
                        // 400×300 at 0.2.
                        bitmap = Bitmap.createBitmap(w / 10, h / 10, Bitmap.Config.ARGB_8888);
                        scale /= 10.f;
                    } catch (Exception | OutOfMemoryError e1) {
                        CrashLogger.logException(e1, "pt", "Flyer", null);
                        // no bitmap, then continue
                    }

                }

                msg = "Bitmap created = " + bitmap + " w = " + (bitmap == null ? "null" : bitmap.getWidth()) + " h = " + (bitmap == null ? "null" : bitmap.getHeight());

                if (bitmap != null) {

                    canvas.setBitmap(bitmap);
                    canvas.scale(scale, scale, 0, 0);
                }

            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * Returns the shared bitmap object itself, or null when the view or canvas is missing or an
     * exception was logged. It can also be null after drawing ran, when no bitmap could be
     * allocated.
     */
    public Bitmap render() {
        Bitmap result = null;
        try {
            // draw the flyer view into the bitmap
            try {
                lock.lock();
                measure();

                if (view != null && canvas != null) {
                    view.draw(canvas);

                    result = bitmap;
                }
            } catch (Exception e) {
                CrashLogger.logException(e, "pt", "Flyer", null);
            }
        } finally {
            lock.unlock();
        }

        return result;
    }

    @SuppressLint("InflateParams")
    public FlyerPreview(Context context, Point point, SizeCallback sizeCallback) {
        try {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.flyer, null);
        } catch (Exception e) {
            CrashLogger.logException(e, "pt", "inflate", null);
            view = null;
        }
        this.point = point;
        this.sizeCallback = sizeCallback;
    }

    public int getWidth() {
        try {
            lock.lock();
            return measuredWidth;
        } finally {
            lock.unlock();
        }
    }

    public int getHeight() {
        try {
            lock.lock();
            return measuredHeight;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The callback runs while holding the lock, so the bitmap cannot be swapped during it; the
     * bitmap argument may be null.
     */
    public void consume(FlyerConsumer flyerConsumer) {
        try {
            lock.lock();
            flyerConsumer.accept(this, view, bitmap);
        } finally {
            lock.unlock();
        }
    }

    public void setWidth(int width) {
        try {
            lock.lock();
            measuredWidth = width;
        } finally {
            lock.unlock();
        }
    }

    public void setHeight(int height) {
        try {
            lock.lock();
            measuredHeight = height;
        } finally {
            lock.unlock();
        }
    }

    public int getBackgroundColor() {
        try {
            lock.lock();
            return backgroundColor;
        } finally {
            lock.unlock();
        }
    }

    public void setBackgroundColor(int color) {
        try {
            lock.lock();
            backgroundColor = color;
        } finally {
            lock.unlock();
        }
    }

    public int getBorderColor() {
        try {
            lock.lock();
            return borderColor;
        } finally {
            lock.unlock();
        }
    }

    public void setBorderColor(int color) {
        try {
            lock.lock();
            borderColor = color;
        } finally {
            lock.unlock();
        }
    }

    /** Drops the bitmap and canvas so the next measure() allocates again. */
    public void clearBitmapCache() {
        try {
            lock.lock();
            bitmap = null;
            canvas = null;
        } finally {
            lock.unlock();
        }
    }

    public interface FlyerConsumer {
        void accept(FlyerPreview preview, View view, Bitmap bitmap);
    }

    public interface SizeCallback {
        void onSizeChecked(boolean oversized);
    }

    /**
     * signal wakes one waiter; ready stays true until invalidate, so a later awaitReady returns at
     * once.
     */
    public void markReady() {
        try {
            lock.lock();
            this.ready = true;
            this.readyCondition.signal();
        } finally {
            lock.unlock();
        }
    }

    /** Waits up to the given time for markReady(). */
    public void awaitReady(long time, TimeUnit unit) {
        try {
            lock.lock();
            if (!ready) {
                // A single timed await with no loop; it returns on a signal, a timeout or a
                // spurious wakeup without saying which, and an interrupt is swallowed.
                readyCondition.await(time, unit);
            }
        } catch (InterruptedException e) {
        } finally {
            lock.unlock();
        }
    }

    /** The counterpart of markReady(). */
    public void invalidate() {
        try {
            lock.lock();
            ready = false;
        } finally {
            lock.unlock();
        }
    }
}
