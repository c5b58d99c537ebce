package observable;

/**
 * Told of each new value of an observed value.
 */
public interface Observer {
    /**
     * value is the observed object; read its value from it.
     */
    void onChanged(Object value);
}
