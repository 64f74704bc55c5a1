/*
 * Static string helpers built on plain concatenation or a new StringBuilder; the class is never
 * instantiated.
 */
package app.util;

/**
 * String building helpers.
 */
public final class StringUtils {

    /**
     * Private, so the helpers can only be used statically.
     */
    private StringUtils() {
    }

    /**
     * Joins two strings; a null part is written as "null".
     */
    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * Returns a new builder that starts with the given text.
     */
    public static StringBuilder builderOf(String start) {
        // A null start makes the StringBuilder constructor throw NullPointerException.
        return new StringBuilder(start);
    }

    /**
     * Returns a new builder that starts with the given text.
     */
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
