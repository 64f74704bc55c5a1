/*
 * Launches the configuration assistant screen by building an Intent for
 * ConfigAssistHelperGenericGuidingHand and handing it to GuideHelperActivity.launchHelper. The
 * five caller values go into fixed slots among constant arguments, so the call is the same on
 * every launch except for those values.
 */
package app.overlay;

import android.content.Context;
import android.content.Intent;

import com.dalnonia.dalnonia.ConfigAssistHelperGenericGuidingHand;

/**
 * Opens the guiding-hand configuration assistant by passing the caller's values straight through
 * to GuideHelperActivity.
 */
public class ConfigAssistLauncher {
    public static void launchConfigAssist(Context c,
                                          int bsntDepth,
                                          boolean universalServiceStatus,
                                          long configFlowShownAt,
                                          String otpPageCode,
                                          boolean manuallyConfigureTouchEvent) {
        Intent intent = new Intent(c, ConfigAssistHelperGenericGuidingHand.class);
        // Only bsntDepth, universalServiceStatus, configFlowShownAt, otpPageCode and
        // manuallyConfigureTouchEvent vary between calls; false, true, -1, true and the trailing
        // null are passed the same way every time.
        GuideHelperActivity.launchHelper(c,
                intent,
                false,
                true,
                -1,
                bsntDepth,
                universalServiceStatus,
                true,
                configFlowShownAt,
                otpPageCode,
                manuallyConfigureTouchEvent,
                null);
    }

}
