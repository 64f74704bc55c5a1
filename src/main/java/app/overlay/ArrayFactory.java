package app.overlay;

/** Convenience interface to allocate array instances. */
public interface ArrayFactory<T> {
    /**
     * Implementations return an array of length howMany, since Java cannot create a T[]
     * generically.
     */
    T[] get(int howMany);
}
