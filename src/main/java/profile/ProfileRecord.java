package profile;

import migration.MigrationState;

/**
 * A legacy profile waiting to be migrated to the user it belongs to.
 */
public class ProfileRecord {
    public final String userId;
    public final String profileId;
    /**
     * Not final, so migration can change the state; both ids are final.
     */
    public MigrationState state;

    public ProfileRecord(String userId, String profileId, MigrationState state) {
        this.userId = userId;
        this.profileId = profileId;
        this.state = state;
    }
}
