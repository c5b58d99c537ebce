package task;

/**
 * The identity fields sent with authenticated requests.
 */
public class Identity {
    /**
     * Plain mutable fields with no checks; any of them may be null.
     */
    public String deviceId;
    public String userId;
    public String email;
    public String userAuthToken;
}
