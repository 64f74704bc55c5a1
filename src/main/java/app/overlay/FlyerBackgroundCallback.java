/*
 * Reacts to a color picked in the flyer generator by queueing a background update and then asking
 * the activity to refresh. When the queued work runs, it clears the background image and paints
 * both the preview and the background view with the color. Clearing the image first keeps it from
 * hiding the color.
 */
package app.overlay;

import android.graphics.Color;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalnonia.dalnonia.FlyerGeneratorActivity;
import com.dalnonia.dalnonia.R;

public class FlyerBackgroundCallback extends FlyerGeneratorActivity.ColorSelectedCallback {
    public final FlyerGeneratorActivity activity;

    public FlyerBackgroundCallback(FlyerGeneratorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorSelected(final int color) {
        String tag = FlyerGeneratorActivity.TAG;
        // Runs later, when the activity processes its refresh queue, rather than immediately; the
        // cached background file is deleted and a refresh is requested right after queueing.
        activity.enqueueRefresh(() -> applyBackgroundColor(color));
        activity.deleteCacheFile("flyer_background.jpg");
        activity.requestRefresh();
    }

    public void applyBackgroundColor(int color) {
        String tag = FlyerGeneratorActivity.TAG;
        // The work happens only when previewControl supplies a non-null root view; otherwise
        // nothing changes, although a refresh is still requested below.
        activity.previewControl.consume((preview, root, source) -> {
            if(root != null) {
                AppCompatImageView imgBg = root.findViewById(R.id.flyer_background);
                if (imgBg != null) imgBg.setImageBitmap(null); // drop the previous image so the color shows
                // A color of 0 is turned into white, so choosing 0 gives a white background
                // instead of a fully transparent one.
                int newColor = color == 0 ? Color.WHITE : color;
                preview.setBackgroundColor(newColor);
                if(imgBg != null) imgBg.setBackgroundColor(newColor);
            }
        });
        activity.requestRefresh();
    }
}
