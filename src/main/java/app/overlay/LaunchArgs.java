/*
 * Packs the display size, the start mode and an optional launch animation rect into a Bundle under
 * short keys, and reads them back into a LaunchArgs.
 */
package app.overlay;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;

public final class LaunchArgs {
	public Point displaySize;
	public int startMode;
	public Rect launchAnimRect;

	public static Bundle toBundle(Point displaySize,
	                              int startMode,
	                              Rect launchAnimRect) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("ds", displaySize);
		bundle.putInt("st", startMode);
		// A null rect is left out, so fromBundle's containsKey check leaves launchAnimRect null.
		if (null != launchAnimRect) {
			bundle.putParcelable("lar", launchAnimRect);
		}
		return bundle;
	}

	public static LaunchArgs fromBundle(Bundle bundle) {
		LaunchArgs ret = new LaunchArgs();
		ret.displaySize = bundle.getParcelable("ds");
		ret.startMode = bundle.getInt("st");
		if (bundle.containsKey("lar")) {
			ret.launchAnimRect = bundle.getParcelable("lar");
		}
		return ret;
	}
}
