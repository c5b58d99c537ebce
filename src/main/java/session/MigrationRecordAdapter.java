/*
 * Implements MigrationStore by forwarding to TraceDatabase, screening out null keys, null states
 * and empty record lists before any database call.
 */
package session;

import java.util.List;

import migration.MigrationState;
import migration.MigrationStore;
import profile.ProfileRecord;
import util.CollectionUtils;

public class MigrationRecordAdapter implements MigrationStore {
    public final TraceDatabase database;

    public MigrationRecordAdapter(TraceDatabase database) {
        this.database = database;
    }

    @Override
    public void remove(String namespaceKey) {
        // A null key is a silent no-op.
        if (namespaceKey == null) return;
        database.removeProfileRecord(namespaceKey);
    }

    @Override
    public void saveRecords(List<ProfileRecord> records) {
        // Lists that CollectionUtils.isEmpty rejects skip the database write entirely.
        if (CollectionUtils.isEmpty(records)) return;
        database.saveProfileRecords(records);
    }

    @Override
    public ProfileRecord getRecord(String namespaceKey) {
        if (namespaceKey == null) return null;
        return database.getProfileRecord(namespaceKey);
    }

    @Override
    public boolean updateState(String namespaceKey, MigrationState state) {
        // Short-circuiting queries the database only when both arguments are non-null; otherwise
        // the result is false.
        return namespaceKey != null && state != null && database.updateMigrationState(namespaceKey, state);
    }
}
