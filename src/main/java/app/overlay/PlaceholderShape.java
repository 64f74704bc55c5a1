package app.overlay;

/**
 * Empty class with no members or behaviour.
 */
public class PlaceholderShape {
}
