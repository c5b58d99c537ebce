package util;

/**
 * Checks the parts of SDK credentials: an id and a secret value.
 */
public final class TypefaceProvider {

    public static boolean isValidId(String id) {
        return id != null && id.trim().length() > 0 && !id.contains(" ");
    }

    public static boolean isValidValue(String value) {
        return value != null && value.trim().length() > 0;
    }
}
