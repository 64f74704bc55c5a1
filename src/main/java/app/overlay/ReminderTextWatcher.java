/*
 * Watches a reminder-interval field. Only when the text really changes and the saved preferred
 * default reminder is 0, it logs an analytics click, checks autoRadio, unchecks customRadio, and
 * saves the typed number as the interval under reminder mode 0.
 */
package app.overlay;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.dalnonia.dalnonia.SettingsView;

public class ReminderTextWatcher implements TextWatcher{

	public String lastText;
	public final SettingsView settingsView;
	public final AppCompatEditText editText;
	public final AppCompatRadioButton customRadio;
	public final AppCompatRadioButton autoRadio;

	public ReminderTextWatcher(SettingsView settingsView, AppCompatEditText editText,
						AppCompatRadioButton autoRadio, AppCompatRadioButton customRadio) {
		this.settingsView=settingsView;
		this.editText = editText;
		this.autoRadio = autoRadio;
		this.customRadio = customRadio;
		// Seeded with the current text, so the starting value is not treated as a change.
		lastText = editText.getText()==null ? "" : editText.getText().toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int
			after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {

		if (s == null) return;

		// Repeated callbacks with unchanged text are ignored.
		if (s.toString().equals(lastText)) return;
		lastText = s.toString();


		if (Preferences.getReminderConfig(SettingsView.contextOf(settingsView)).getPrefferedDefaultReminder() != 0)
			return;

		Analytics.logAnalyticsClick(SettingsView.contextOf(settingsView),"chg_default_rem_interval");

		autoRadio.setChecked(true);
		customRadio.setChecked(false);

		try {
			// Text such as "" or "12a" is not saved, but the radio buttons have already been
			// switched.
			settingsView.saveReminderConfig(0, Integer.parseInt(s.toString()));
		} catch (NumberFormatException ignored) {}
	}
}
