package hj;

/**
 * A listener of two SDK events, each handed the event object.
 */
public interface a_2 {
    void g(b_2 obj);

    void i(b_2 obj);

    /** The event object. */
    class b_2 {
    }
}
