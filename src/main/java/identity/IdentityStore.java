package identity;

/**
 * The identifiers of this SDK install.
 */
public interface IdentityStore {
    String getDeviceId();
}
