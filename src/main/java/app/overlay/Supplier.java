/*
 * Generic single-method interface whose get returns a value of type T.
 */
package app.overlay;

public interface Supplier<T> {  T get(); }
