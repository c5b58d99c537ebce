package task;

/**
 * An SDK user as stored on the device: local id, server identities and sync state.
 */
public class Syncable {
    /**
     * Null for a user built in process before the repository has it.
     */
    public Long id;
    public String userId;
    public String deviceId;
    public String email;
    public String name;
    public String userAuthToken;
    public String installKey;
    public boolean anonymous;
    /**
     * Identify moves a user from here through IN_PROGRESS to COMPLETED or FAILED.
     */
    public TaskStatus status = TaskStatus.NOT_STARTED;

    public Syncable(Long id, String userId, String deviceId, String email, String name) {
        this.id = id;
        this.userId = userId;
        this.deviceId = deviceId;
        this.email = email;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEmail() {
        return email;
    }

    public String getUserAuthToken() {
        return userAuthToken;
    }

    public String getInstallKey() {
        return installKey;
    }

    /** Anonymous users are not kept beyond their session. */
    public boolean isTransient() {
        // Transient exactly when anonymous; process sets anonymous to false on login.
        return anonymous;
    }

    /** The id events are sent under when no install id is known. */
    public String getFallbackId() {
        return deviceId;
    }

    public TaskStatus getStatus() {
        return status;
    }
}
