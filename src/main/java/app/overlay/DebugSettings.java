package app.overlay;

/**
 * Developer switches; all off in normal use.
 */
public class DebugSettings {
    /** Builds text dumps of the sampled pixels when TextTemplate compares two rects. */
    public static boolean debugSamplingRect = false;
}
