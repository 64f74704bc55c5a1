package app.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Use to pass to pagerenderer to constraint it in bounds, ignoring Actual bounds of the real canvas.
 */
class BoundedCanvas extends Canvas {

	private final RecentItem bounds;

	BoundedCanvas(RecentItem content) {
		bounds = content;
	}

	/**
	 * Reports the renderer's size as the clip, starting at the origin, regardless of the real
	 * canvas bounds.
	 */
	@Override
	public boolean getClipBounds(Rect bounds2) {
		if (bounds2 != null) {
			bounds2.set(0, 0, bounds.width, bounds.height);
			// True: the clip set here is not empty, as Canvas reports it.
			return true;
		} else {
			return true;
		}
	}

	@Override
	public int getHeight() {
		return bounds.height;
	}

	@Override
	public int getWidth() {
		return bounds.width;
	}
}
