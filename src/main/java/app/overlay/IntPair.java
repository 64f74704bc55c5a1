/*
 * Immutable pair of int values x and y, set once by the constructor.
 */
package app.overlay;

public class IntPair {
    final public int x;
    final public int y;

    public IntPair(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
