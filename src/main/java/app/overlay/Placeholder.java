/*
 * An empty class with no fields, methods or behaviour of its own.
 */
package app.overlay;

public class Placeholder {

}
