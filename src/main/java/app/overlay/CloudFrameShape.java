/*
 * Outlines a cloud-shaped frame of the given size as one Path and takes its name from the app's
 * string resources.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

import com.dalnonia.dalnonia.R;

/**
 * Puffy cloud: a central oval with eight round bumps whose outer edges touch the bounds. All
 * parts wind the same way, so the default fill covers their union.
 */
class CloudFrameShape extends FrameShape {

	@Override
	public String getName(Context context) {
		return context.getString(R.string.frame_shape_cloud);
	}

	@Override
	public Path getPath(int width, int height) {
		Path path = new Path();
		path.addOval(new RectF(0.2F * width, 0.2F * height, 0.8F * width, 0.8F * height), Path.Direction.CW);
		// Bump centres lie on an ellipse inset by the radius, so the side, top and bottom bumps
		// touch the bounds: at 500 x 300 the radius is 60, and bump 0 sits at (440, 150) and
		// reaches x = 500.
		float radius = 0.2F * Math.min(width, height);
		for (int i = 0; i < 8; ++i) {
			double angle = i * Math.PI / 4.0;
			float cx = width / 2.0F + (width / 2.0F - radius) * (float) Math.cos(angle);
			float cy = height / 2.0F + (height / 2.0F - radius) * (float) Math.sin(angle);
			path.addCircle(cx, cy, radius, Path.Direction.CW);
		}
		return path;
	}
}
