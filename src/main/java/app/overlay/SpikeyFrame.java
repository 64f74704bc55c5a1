/*
 * Supplies a named frame shape outlined as a 15-point star.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;

import com.dalnonia.dalnonia.R;

class SpikeyFrame extends FrameShape {

	@Override
	public String getName(Context context) {
		return context.getString(R.string.frame_shape_spikey);
	}

	@Override
	public Path getPath(int width, int height) {
		Path zigZagPath = new Path();
		zigZagPath.moveTo((float)(width / 2), 0.0F);
		final Matrix matrix = new Matrix();
		final float[] point = new float[2];

		// Thirty vertices lie 12 degrees apart around the centre, with odd multiples giving inner
		// points and even multiples giving outer points; the last vertex lands at 360 degrees,
		// back on the start.
		for(int i = 0; i < 15; ++i) {
			int step = i * 2;
			matrix.setRotate((float)(step + 1) * 12.0F, (float)(width / 2), (float)(height / 2));
			point[0] = (float)(width / 2);
			// The inner point sits a tenth of the height below the top before rotation, so at 100
			// by 100 inner points are 40 from the centre and outer points are 50.
			point[1] = (float)height - 0.9F * (float)height;
			matrix.mapPoints(point);
			zigZagPath.lineTo(point[0], point[1]);
			matrix.setRotate((float)(step + 2) * 12.0F, (float)(width / 2), (float)(height / 2));
			point[0] = (float)(width / 2);
			point[1] = 0.0F;
			matrix.mapPoints(point);
			zigZagPath.lineTo(point[0], point[1]);
		}
		zigZagPath.close();
		return zigZagPath;
	}

}
