/*
 * Holds the helper activity and the display duration that GuideHelperActivity.onResume attaches to
 * the cover layer as its listener.
 */
package app.overlay;

import com.dalnonia.dalnonia.CoverExplainHowToConfigAssistantConstraintLayout;

public class TimedHelperListener implements CoverExplainHowToConfigAssistantConstraintLayout.HelperLayerListener {
    public final GuideHelperActivity host;
    public final long durationMillis;

    public TimedHelperListener(final GuideHelperActivity host, final long durationMillis) {
        this.host = host;
        this.durationMillis = durationMillis;
    }
}
