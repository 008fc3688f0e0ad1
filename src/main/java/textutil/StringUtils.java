/*
 * Holds a static blank-string check for Java callers.
 */
package textutil;

/** Small string checks. */
public final class StringUtils {
    private StringUtils() {
    }

    /** Null, empty, or only whitespace. */
    public static boolean isBlank(String s) {
        // trim() strips every character up to the space character, so control characters count as
        // blank too.
        return s == null || s.trim().isEmpty();
    }
}
