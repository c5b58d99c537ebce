package reactive;

/**
 * A value the SDK hands out that may still be updated.
 */
public class Observable<T> {
    /**
     * volatile, so a value set on one thread is seen by readers on other threads.
     */
    private volatile T value;

    public Observable(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
