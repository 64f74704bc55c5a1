/*
 * Holds one shared int array whose only element is zero.
 */
package app.overlay;

public class DefaultValues {
    public static final int[] values = new int[] { 0 };
}
