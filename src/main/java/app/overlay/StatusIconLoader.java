/*
 * Loads a fixed set of status icons into a map keyed by their drawable resource IDs, resolved
 * against the given context.
 */
package app.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dalnonia.dalnonia.R;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.ArrayMap;

import java.util.Map;

public class StatusIconLoader {

	static final int[] statusIconIds = new int[] {
			R.drawable.ic_check_circle_black_24dp,
			R.drawable.ic_cloud_done_card,
			R.drawable.ic_cloud_black_16dp,
			R.drawable.ic_cloud_off_black_16dp,
			R.drawable.ic_alarm_with_border,
			R.drawable.ic_note_white_12dp
	};

	public static Map<Integer, Drawable> loadStatusIcons(Context context) throws Exception {
		ArrayMap<Integer, Drawable> iconsMap = new ArrayMap<>();

		// Makes one lookup per ID in array order; nothing is caught here, so a failing lookup
		// propagates out, as the throws clause allows.
		for (int statusIconId : statusIconIds) {
			iconsMap.put(statusIconId, AppCompatResources.getDrawable(context, statusIconId));
		}

		return iconsMap;
	}
}
