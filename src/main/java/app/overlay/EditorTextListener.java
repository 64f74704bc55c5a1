/*
 * Applies text-property edits from the editor to one text view. Each change is wrapped in a
 * Runnable and given to FlyerGeneratorActivity.forwardRefresh with the owning activity.
 */
package app.overlay;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatTextView;

import com.dalnonia.dalnonia.EditorTextProperties;
import com.dalnonia.dalnonia.FlyerGeneratorActivity;
import com.dalnonia.dalnonia.R;

/**
 * Applies edits of text properties to a text view of {@link FlyerGeneratorActivity}.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class EditorTextListener implements EditorTextProperties.EditorTextPropertiesListener {

	@SuppressWarnings("javadoc")
	public final FlyerGeneratorActivity	activity;
	@SuppressWarnings("javadoc")
	public final AppCompatTextView		textView;


	/**
	 * @param activity To use
	 * @param textView To modify
	 */
	public EditorTextListener(FlyerGeneratorActivity activity, AppCompatTextView textView) {
		this.activity	=
			activity;

		this.textView	=
			textView;
	}

	@Override
	public void onBackgroundColorChanged(int value) {
		FlyerGeneratorActivity.forwardRefresh(activity, () -> textView.setBackgroundColor(value));
	}

	@Override
	public void onSizeStep(int val) {
		FlyerGeneratorActivity.forwardRefresh(activity, () -> {
			Object	savedRatio	=
				textView.getTag(R.id.tag_size_width_ratio);

			// Each step adds 0.005 to the stored width ratio, or to 0.05 when none is stored yet.
			// The tag must hold a Float, or the cast fails. Example: with no tag, val 2 gives
			// 0.06, which is stored.
			float	ratio	=
				val * 0.005f;

			if (savedRatio != null) {
				ratio	+=
						(float) savedRatio;
			} else {
				ratio	+=
						0.05f;
			}

			// Results outside 0.01 to 0.2 are dropped and the old tag is kept. Example: val -9
			// with no tag gives 0.005, so nothing changes.
			if (ratio >= 0.01f && ratio <= 0.2f) {
				textView.setTag(R.id.tag_size_width_ratio, ratio);
			}
		});
	}

	@Override
	public void onTextEdited(Editable str) {
		// Converted and trimmed now, because the Editable may change before the deferred Runnable
		// runs.
		final String	value	=
			str.toString().trim();

		FlyerGeneratorActivity.forwardRefresh(activity, () -> FlyerGeneratorActivity.applyEditedText(activity, textView, value));
	}

	@Override
	public void onTextColorChanged(int argb) {
		FlyerGeneratorActivity.forwardRefresh(activity, () -> textView.setTextColor(argb));
	}
}
