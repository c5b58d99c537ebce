package util;

import java.util.Collection;

/**
 * String checks used across the SDK.
 */
public final class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // trim drops only characters up to U+0020, so other whitespace counts as text.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEqual(String a, String b) {
        // Two nulls are equal; null never equals a string.
        return a == null ? b == null : a.equals(b);
    }

    public static String join(String separator, Collection<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            // The separator goes only between items; an empty collection gives "".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
