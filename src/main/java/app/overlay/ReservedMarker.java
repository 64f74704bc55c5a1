/*
 * Declares an empty class with no fields, methods or behavior.
 */
package app.overlay;

public class ReservedMarker {
}
