/*
 * Draws each decoded video frame into its own slot of a horizontal strip, then hands the strip
 * bitmap to the trim view. Slots sit side by side in index order, and each frame is stretched to
 * the full strip height. The two rects are reused for every frame rather than allocated per call,
 * and the bitmap is handed on after every frame rather than once at the end.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dalnonia.dalnonia.VideoTrimView;

public class BitmapFrameCallback implements VideoThumbnails.ThumbnailRequest.FrameListener {

	private final VideoTrimView.ThumbnailTask owner;
	private final Rect sourceRect;
	private final Rect destRect;
	private final int frameHeight;
	private final Canvas canvas;
	private final Paint paint;
	private final Bitmap bitmap;

	public BitmapFrameCallback(VideoTrimView.ThumbnailTask instance, Rect sourceRect, Rect destRect, int frameHeight, Canvas canvas, Paint paint, Bitmap bitmap) {
		this.owner = instance;
		this.sourceRect = sourceRect;
		this.destRect = destRect;
		this.frameHeight = frameHeight;
		this.canvas = canvas;
		this.paint = paint;
		this.bitmap = bitmap;
	}

	@Override
	public void onFrame(long targetTime, int index, Bitmap frame) {
		sourceRect.set(0,0, frame.getWidth(), frame.getHeight());
		// Slots are one frame wide, so with 120-pixel frames index 3 covers x 360 to 480.
		final int offset = frame.getWidth() * index;
		destRect.set(offset,0, (offset) + frame.getWidth(), frameHeight);
		canvas.drawBitmap(frame, sourceRect, destRect, paint);

		// The view is held weakly; if it has gone, or a newer load has replaced this one, drawing
		// still happens but nothing is shown.
		final VideoTrimView videoTrimView = owner.viewRef.get();
		if (videoTrimView != null && videoTrimView.thumbnailTask == owner) {
			VideoTrimView.setThumbnail(videoTrimView, bitmap);
		}
	}
}
