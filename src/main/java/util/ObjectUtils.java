package util;

/**
 * Object checks.
 */
public final class ObjectUtils {

    public static boolean isNull(Object o) {
        // True only for null; an empty string or list is not null.
        return o == null;
    }
}
