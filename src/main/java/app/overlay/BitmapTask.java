/*
 * Wraps a bitmap as a Callable that runs FastTrackActivity.processBitmap on it and returns the
 * same bitmap, so the work can run in a FutureTask or executor.
 */
package app.overlay;

import android.graphics.Bitmap;

import com.dalnonia.dalnonia.FastTrackActivity;

import java.util.concurrent.Callable;

public final class BitmapTask implements Callable {
    public final Bitmap bitmap;

    public BitmapTask(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public final Object call() throws Exception {
        FastTrackActivity.processBitmap(bitmap);
        return bitmap;
    }
}
