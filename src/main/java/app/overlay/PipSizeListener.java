/*
 * Turns seek bar progress into a camera PIP size with Preferences.percentToCamSize, shows it in
 * the shapes list and saves it as the "vidRecCamSize" string preference. This happens on every
 * change, including ones not made by the user, since fromUser is not checked.
 */
package app.overlay;

import android.widget.SeekBar;

import com.dalnonia.dalnonia.FastTrackActivity;
import com.dalnonia.dalnonia.FrameShapeListView;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.SettingsSection;

// Processes the PIP size seekbar.
public class PipSizeListener implements SeekBar.OnSeekBarChangeListener {
    public final SettingsSection section;

    public PipSizeListener(FastTrackActivity context, SettingsSection section) {
        this.section = section;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        FrameShapeListView listView = (FrameShapeListView) section.findViewById(R.id.list_of_shapes);
        int minCamSize = Preferences.percentToCamSize(seekBar.getContext(), progress);

        // The list is updated before saving, so its preview follows the bar while it is dragged.
        listView.setPipSize(minCamSize);

        // save the new size value.
        String text = String.valueOf(minCamSize);
        Preferences.setSharedPrefValue(seekBar.getContext(), "vidRecCamSize", text, false, false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
