/*
 * Supplies a named frame shape whose outline is a rectangle with rounded corners.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Path;

import com.dalnonia.dalnonia.R;

class RoundedSquareFrame extends FrameShape {

	@Override
	public String getName(Context context) {
		return context.getString(R.string.frame_shape_rounded_square);
	}

	@Override
	public Path getPath(int width, int height) {
		Path path = new Path();
		// Each corner radius is a tenth of its side, so 200 by 100 gives radii of 20 and 10.
		float cornerRadiusX = (float)width / 10.0F;
		float cornerRadiusY = (float)height / 10.0F;
		path.addRoundRect(0.0F, 0.0F, width, height, cornerRadiusX, cornerRadiusY, Path.Direction.CCW);
		return path;
	}
}
