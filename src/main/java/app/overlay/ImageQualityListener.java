/*
 * Writes a new JPEG quality to Preferences on every seek bar change, whether the user or code
 * moved it, using a linear map; the touch tracking callbacks do nothing.
 */
package app.overlay;

import android.widget.SeekBar;

import com.dalnonia.dalnonia.SettingsView;

/**
 * Stores the JPEG quality whenever the settings image quality seek bar moves. The seek bar's 0 to
 * 100 progress maps back to a quality between 60 and 100, the inverse of
 * SettingsView.progressFromQuality.
 */
public class ImageQualityListener implements SeekBar.OnSeekBarChangeListener {

    public final SettingsView view;

    public ImageQualityListener(SettingsView view) {
        this.view = view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: progress 50 gives 60 + 50 * 40 / 100 = 80.
        int quality = Math.round(60 + progress * 40 / 100.0f);
        // Fractional results are rounded first: progress 33 gives 73.2, stored as 73.
        Preferences.setJpgQuality(view.getContext().getApplicationContext(), quality);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
