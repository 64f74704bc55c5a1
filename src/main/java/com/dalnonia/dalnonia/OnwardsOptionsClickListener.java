/*
 * Forwards a tap anywhere on the assistant row to SettingsActivity.toggleSwitch for the row's
 * switch, so the whole row behaves like the switch.
 */
package com.dalnonia.dalnonia;

import android.view.View;
import android.widget.Switch;

/**
 * A tap on the assistant row acts as a tap on its switch.
 */
final class OnwardsOptionsClickListener implements View.OnClickListener {
    final Switch switchRunAsAssistant;

    OnwardsOptionsClickListener(Switch switchRunAsAssistant) {
        this.switchRunAsAssistant = switchRunAsAssistant;
    }

    @Override
    public void onClick(View v) {
        SettingsActivity.toggleSwitch(switchRunAsAssistant);
    }
}
