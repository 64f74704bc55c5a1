/*
 * Opens the configuration guide by handing GuideHelperActivity an intent for
 * ConfigAssistHelperGenericGuidingHand. The caller's flags pass through, and fixed values fill the
 * helper's remaining arguments.
 */
package app.overlay;

import android.content.Context;
import android.content.Intent;

import com.dalnonia.dalnonia.ConfigAssistHelperGenericGuidingHand;

/**
 * @see GuideHelperActivity
 * @see ConfigAssistHelperGenericGuidingHand
 */
public class ConfigLauncher {
	@SuppressWarnings("unused")
	public static void	launchConfig(Context ctx, boolean isSingleWindow, int requestType, boolean isOverlay, long exemption, String password, boolean onlySucceed) {
		GuideHelperActivity.launchHelper(ctx, new Intent(ctx, ConfigAssistHelperGenericGuidingHand.class), isSingleWindow, true, -1, requestType, isOverlay, true, exemption, password, onlySucceed, null);
	}
}
