/*
 * Fills the video-quality settings once the section's content is inflated: frame rate, resolution
 * and bitrate radio groups. Each group is preselected from the saved preference, and checking a
 * choice writes it back. Frame rate snaps to the nearest of four fixed values. Resolution options
 * come from the real screen size divided by 1, 2, 3 and so on, plus an optional fixed 1080p entry.
 * Bitrate offers 3 to 12 Mbps. Resolution and bitrate buttons are created at runtime with ids
 * derived from their values, so a saved value can be checked directly.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.Size;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.collection.ArrayMap;

import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.SettingsSection;

import java.util.ArrayList;
import java.util.Map;

public class SettingsPopulator implements SettingsSection.SectionListener {

	@SuppressLint("SetTextI18n")
	@Override
	public void onContentInflated(SettingsSection s) {

		RadioGroup fps = (RadioGroup) ((SettingsSection) s.findViewById(R.id.fps_section))

				.findViewById(R.id.fps_options);


		int candidateDiff = Integer.MAX_VALUE;
		int k = R.id.fps_30;


		int savedFps = Preferences.getVidQualFps(s.getContext());

		Map<Integer, Integer> opts = new ArrayMap<>();
		opts.put(R.id.fps_15, 15);
		opts.put(R.id.fps_24, 24);
		opts.put(R.id.fps_30, 30);
		opts.put(R.id.fps_60, 60);

		//  Pick the one closest to the saved value
		for (Map.Entry<Integer, Integer> opt : opts.entrySet()) {
			// For example, a saved 25 is 10, 1, 5 and 35 away from the options, so 24 wins; on a
			// tie, the option met first in map order stays.
			int diff = Math.abs(savedFps - opt.getValue());
			if (diff < candidateDiff) {
				candidateDiff = diff;
				k = opt.getKey();
			}
		}


		// Checked before the listener is attached, so the preselection does not write the
		// preference back.
		fps.check(k);


		// Listen for fps change;

		fps.setOnCheckedChangeListener((radioGroup, i) ->
					Preferences.setVidQualFps(s.getContext(), idToFps(i)));



		RadioGroup resolution = (RadioGroup)
				((SettingsSection)s.findViewById(R.id.resolution_section))
				.findViewById(R.id.resolution_options);


		Context c = s.getContext();

		Point bounds = new Point();

		AppUtils.getRealScreenSize(c, bounds);

		ArrayList<ResolutionOption> resOpts = new ArrayList<>();

		int shortEdge = Math.min(bounds.x, bounds.y);
		int longEdge =  Math.max(bounds.x, bounds.y);

		// Offer a fixed 1080p option unless the screen is at least 1080p
		// and one of its edges is a multiple of it.
		if ((shortEdge < 1080) || (longEdge < 1920) ||
				(shortEdge % 1080 != 0 && longEdge % 1920 != 0)) {

			ResolutionOption opt = new ResolutionOption();
			boolean portraitMode = AppUtils.isPortraitMode(c);
			// The fixed entry follows the current orientation, while the divided options keep the
			// raw screen axes.
			opt.width = portraitMode ? 1080 : 1920;
			opt.height = portraitMode ? 1920 : 1080;
			opt.label = opt.width + " x " + opt.height;

			resOpts.add(opt);
		}

		//
		// Add the screen size divided by 1, 2, 3, ... until its short edge
		// is 240 or less
		for (int divisor = 1;; divisor++) {
			ResolutionOption opt = new ResolutionOption();

			// Resolution has to be even
			opt.width = bounds.x / divisor;
			// Clearing the low bit rounds down to even, for example 1440 / 7 = 205 becomes 204.
			opt.width &= ~1;

			opt.height = bounds.y / divisor;
			opt.height &= ~1;

			opt.label = opt.width + " x " + opt.height;

			resOpts.add(opt);

			int minRes = Math.min(opt.width, opt.height);

			// The first option whose short edge is 240 or less is still added and ends the loop.
			// For 1080x2400, that gives 1080x2400, 540x1200, 360x800, 270x600 and 216x480.
			if (minRes > 240) continue;

			break;
		}

		Size savedResolution = Preferences.getVidQualResolution(s.getContext(),
				AppUtils.isPortraitMode(s.getContext()));

		// which option closest to saved value

		int minOptEdge = 0;

		ResolutionOption defaultOpt = null;

		if (resOpts.size() > 0) {
			// Starts from the first option and keeps the lowest score found; an earlier option
			// wins ties.
			defaultOpt = resOpts.get(minOptEdge);

			int diffToDefault = Integer.MAX_VALUE;

			int resolutionCandidateDiff;

			// find which option is closes to saved resolution.
			for (ResolutionOption opt : resOpts) {
				resolutionCandidateDiff = (opt.width - savedResolution.getWidth()) *
						(opt.height - savedResolution.getHeight());

				if (resolutionCandidateDiff < diffToDefault) {

					defaultOpt = opt;
					diffToDefault = resolutionCandidateDiff;
				}
			}
		}

		for (final ResolutionOption opt : resOpts) {
			RadioButton radioButton = (RadioButton)
					LayoutInflater.from(s.getContext()).inflate(R.layout.resolution_radio_button,
							null);

			radioButton.setText(opt.label);
			radioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
				if (isChecked) {
					// Stored as short edge then long edge, so the saved value does not depend on
					// orientation.
					Preferences.setVidQualResolution(s.getContext(),
							Math.min((opt.width), (opt.height)),
							Math.max((opt.width), (opt.height))
					);
				}
			});
			// the option's pixel count serves as the button id
			int resolutionId = opt.width * opt.height;
			radioButton.setId(resolutionId);
			resolution.addView(radioButton);
		}
		if (defaultOpt != null)
			resolution.check(defaultOpt.width * defaultOpt.height);


		int savedBps = Preferences.getVidQualBps(s.getContext());
		RadioGroup bpsGroup = (RadioGroup)
				((SettingsSection)s.findViewById(R.id.bps_section))
				.findViewById(R.id.bps_options);

		// Button ids are the bitrates in bits per second, 3000000 to 12000000, matching the stored
		// value checked below.
		for (int bps = 3 ; bps<=12 ; bps++) {
			RadioButton radioButton = (RadioButton)
					LayoutInflater.from(s.getContext()).inflate(R.layout.bps_radio_button, null);

			radioButton.setText(bps + " Mbps");
			int timesMillion = bps * 1000000;
			radioButton.setId(timesMillion);
			radioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
				if (isChecked) {
					Preferences.setVidQualBps(s.getContext(), timesMillion);
				}
			});
			bpsGroup.addView(radioButton);
		}
		bpsGroup.check(savedBps);
	}

	/**
	 * Any id that is not one of the four known ones maps to 60.
	 */
	public final int idToFps(int viewId) {
		switch (viewId) {
			case R.id.fps_15:
				return 15;
			case R.id.fps_24:
				return 24;
			case R.id.fps_30:
				return 30;
			case R.id.fps_60:
			default:
				return 60;
		}
	}

	/**
	 * Width and height are even for the divided options; label is "width x height".
	 */
	public static final class ResolutionOption {
		public String label;
		public int width;
		public int height;
	}
}
