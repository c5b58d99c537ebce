package util;

/**
 * Result of work that finishes later: onSuccess with its value, or onError.
 */
public interface ResultCallback<T, E> {
    /**
     * T is the type of the success value, E the type of the error.
     */
    void onSuccess(T result);

    void onError(E error);
}
