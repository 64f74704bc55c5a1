package app.overlay;

/**
 * Empty class with no members.
 */
public class PlaceholderOne {
}
