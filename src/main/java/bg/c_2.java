package bg;

/**
 * Extra information the SDK attaches to its reports: the pending analytics events (a) and the
 * current conversation's id (b).
 */
public interface c_2 {
    String a();

    String b();
}
