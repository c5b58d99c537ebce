/*
 * Supplies RetryKeyValueStorage with a database-backed KeyValueStorage over a KeyValueDbHelper
 * built from the given context. The constructor and reopen both create the helper and its
 * DbKeyValueStorage together, so the inherited keyValueStorage always points at the current
 * helper.
 */
package app.keyvalue;

import android.content.Context;

import util.Logger;
import app.db.KeyValueDbConfig;
import app.db.KeyValueDbHelper;
import app.storage.DbKeyValueStorage;
import app.storage.RetryKeyValueStorage;

public class SqliteKeyValueStore extends RetryKeyValueStorage {
    public KeyValueDbHelper dbHelper;
    /**
     * Kept so reopen can build a new helper with the same context.
     */
    public final Context context;

    public SqliteKeyValueStore(Context context) {
        this.context = context;
        this.dbHelper = new KeyValueDbHelper(context, new KeyValueDbConfig());
        this.keyValueStorage = new DbKeyValueStorage(this.dbHelper);
    }

    // Closes the current database helper and replaces it with a fresh one
    @Override
    public void reopen() {
        try {
            if (this.dbHelper != null) {
                this.dbHelper.close();
            }
        } catch (Exception ex) {
            // A failed close is only logged, so the new helper below is still created.
            Logger.error("Helpshift_RetryKeyValue", "Error in closing DB", ex);
        }
        this.dbHelper = new KeyValueDbHelper(context, new KeyValueDbConfig());
        this.keyValueStorage = new DbKeyValueStorage(this.dbHelper);
    }
}
