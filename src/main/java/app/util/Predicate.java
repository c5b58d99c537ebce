/*
 * A single-method boolean test on a value, usable as a lambda target.
 */
package app.util;

public interface Predicate<T> { boolean test(T value); }
