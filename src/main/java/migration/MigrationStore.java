/*
 * Stores profile records and their migration state by user id; MigrationRunner removes a record
 * once its migration is complete.
 */
package migration;

import java.util.List;

import profile.ProfileRecord;

public interface MigrationStore {
    void saveRecords(List<ProfileRecord> records);
    void remove(String userId);
    boolean updateState(String userId, MigrationState state);
    ProfileRecord getRecord(String userId);
}
