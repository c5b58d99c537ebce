/*
 * Throws IllegalStateException, with String.valueOf of the message, when the condition is false.
 */
package app.util;

public final class Preconditions {
    public static void check(boolean expression, Object errorMessage) {
        if (!expression) throw new IllegalStateException(String.valueOf(errorMessage));
    } }
