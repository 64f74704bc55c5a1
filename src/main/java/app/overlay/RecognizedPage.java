/*
 * An empty marker class with only a no-argument constructor and no state.
 */
package app.overlay;

/**
 * Marks a RecentItem copy that was built from a page's recognized text blocks (the overlay that
 * shows the marked blocks highlighted); the blocks themselves are passed alongside it.
 */
public class RecognizedPage {
    public RecognizedPage() {
    }
}
