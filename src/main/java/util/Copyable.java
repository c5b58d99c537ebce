package util;

/**
 * An object that makes a deep copy of itself.
 */
public interface Copyable {
    /**
     * Callers cast the result to their own type, so copy must return that type.
     */
    Copyable copy();
}
