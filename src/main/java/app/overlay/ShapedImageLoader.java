/*
 * Loads an image from a Uri in the background and reshapes it into a square or circular thumbnail.
 * loadThumbnail wraps its arguments in a ThumbnailTask and queues it on TaskRunner's low-priority
 * path. The task's processInBackground decodes and crops, and its result hooks hand the bitmap to
 * the ThumbnailCallback. Tasks share no state with each other. Each keeps only a weak application
 * context, and decoding is skipped once that context is gone.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class ShapedImageLoader {

    /**
     * Decodes the image at {@code uri} in the background, crops it to the requested
     * {@code shape} (1 = square, 2 = circle, anything else = unchanged) and passes the
     * result to {@code callback}.
     *
     * @see ThumbnailCallback
     */
    public static void loadThumbnail(Context context, Uri uri, int shape, ThumbnailCallback callback) {
        // Every call builds a fresh task with nothing cached or deduplicated, so two calls for the
        // same uri decode it twice.
        TaskRunner.executeOnLowPriority(new ThumbnailTask(context, uri, shape, callback));
    }

    /**
     * Implementations must accept a null bitmap as well as a shaped one.
     */
    public interface ThumbnailCallback {

        void onThumbnailReady(Bitmap bitmap);
    }

    /**
     * Parameters and progress are unused (Void); the Bitmap result type is what
     * processInBackground returns and both result hooks receive.
     */
    public static class ThumbnailTask extends BackgroundTask<Void, Void, Bitmap> {

        public final ThumbnailCallback callback;

        public final WeakReference<Context> contextRef;

        public final Uri uri;

        public final int shape;

        public ThumbnailTask(Context context, Uri uri, int shape, ThumbnailCallback callback) {
            // Only the application context is held, and only weakly, so a task still queued or
            // running does not keep an Activity alive; a collected context makes the task produce
            // null.
            this.contextRef = new WeakReference<>(context.getApplicationContext());
            this.uri = uri;
            this.shape = shape;
            this.callback = callback;
        }

        @Override
        public Bitmap processInBackground(Void... voids) {
            Context context = contextRef.get();

            if (context != null) {

                Bitmap b = null;

                // The 1080 and 1920 bounds are passed straight to ThumbnailRequest.decodeImageUri.
                // A null decode leaves b null in both shaping cases, because each case builds its
                // bitmap only inside its null check.
                Bitmap bitmap = ThumbnailRequest.decodeImageUri(context, uri, 1080, 1920);
                switch (shape) {
                    case 1:
                        if (bitmap != null) {
                            // The square's side is the shorter dimension. A landscape 1920x1080
                            // decode gives smallest 1080, side 420 and top 0, so columns 420..1500
                            // are kept.
                            int smallest = Math.min(bitmap.getWidth(), bitmap.getHeight());
                            b = Bitmap.createBitmap(smallest, smallest, bitmap.getConfig());
                            Canvas c = new Canvas(b);
                            // Centre crop: for a 1080x1920 decode, smallest is 1080, side is 0 and
                            // top is 420, so source rows 420..1500 are kept.
                            int side = (bitmap.getWidth() - smallest) / 2;
                            int top = (bitmap.getHeight() - smallest) / 2;
                            // The source square is width minus twice side wide. When the size
                            // difference is odd it is one pixel wider than b. For a 1081x1080
                            // decode, side is 0 by integer division, so 1081 columns are scaled
                            // into 1080, smoothed by the filter flag.
                            c.drawBitmap(bitmap,
                                    new Rect(side, top, bitmap.getWidth() - side, bitmap.getHeight() - top),
                                    new Rect(0, 0, b.getWidth(), b.getHeight()), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                        }
                        break;

                    case 2:
                        if (bitmap != null) {
                            int smallest = Math.min(bitmap.getWidth(), bitmap.getHeight());
                            b = Bitmap.createBitmap(smallest, smallest, bitmap.getConfig());
                            Canvas c = new Canvas(b);
                            c.drawColor(Color.TRANSPARENT);
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            paint.setColor(Color.BLACK);

                            // The circle fills the square exactly, touching all four edges,
                            // because radius and centre both use half the side.
                            float r = smallest / 2f;
                            c.drawCircle(r, r, r, paint);

                            // SRC_IN keeps bitmap pixels only where the black circle was drawn, so
                            // everything outside the circle stays transparent; the circle must be
                            // drawn before this mode is set.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            // This uses the same centred source square as case 1, now drawn
                            // through the SRC_IN paint.
                            int side = (bitmap.getWidth() - smallest) / 2;
                            int top = (bitmap.getHeight() - smallest) / 2;
                            c.drawBitmap(bitmap,
                                    new Rect(side, top, bitmap.getWidth() - side, bitmap.getHeight() - top),
                                    new Rect(0, 0, b.getWidth(), b.getHeight()), paint);
                        }
                        break;

                    default:
                        // Unknown shapes return the decoded bitmap as is, which may be null if
                        // decoding failed.
                        b = bitmap;
                        break;

                }

                // For shapes 1 and 2 the result is a new bitmap; the decoded one is not returned
                // and is not recycled here.
                return b;
            }
            return null;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // The superclass hook runs first, then the callback.
            super.onPostExecute(bitmap);
            // The callback always fires, with null when decoding or the context failed.
            callback.onThumbnailReady(bitmap);
        }

        @Override
        public void onCancelled(Bitmap bitmap) {
            super.onCancelled(bitmap);
            // Cancellation also reports to the callback so a waiting caller is never left without
            // an answer.
            callback.onThumbnailReady(bitmap);
        }

    }
}
