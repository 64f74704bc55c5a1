/*
 * Saves the switch's on/off state through SettingsActivity each time the switch is clicked.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

/**
 * The delete-screenshots-from-gallery switch.
 */
final class DeleteFromGalleryToggleListener implements View.OnClickListener {
    final Context context;

    DeleteFromGalleryToggleListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The cast means this listener must be set only on a Switch; the click has already toggled
        // it, so isChecked gives the new state.
        SettingsActivity.setDeleteFromGallery(context, ((Switch) v).isChecked());
    }
}
