package app.overlay;

/**
 * The page zoom animation of the editor. PageSettings keeps the running one and the listener
 * told about it.
 */
public class ScalePageAnimation {

    /**
     * Receives the animation's progress.
     */
    public interface Listener {
    }
}
