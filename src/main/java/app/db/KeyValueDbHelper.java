package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SDK's key-value database.
 */
public class KeyValueDbHelper extends SQLiteOpenHelper {
    public final KeyValueDbConfig config;

    public KeyValueDbHelper(Context context, KeyValueDbConfig config) {
        super(context, config.name, null, config.version);
        this.config = config;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key column is the primary key, so each key holds at most one value.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + config.table + " (key TEXT PRIMARY KEY, value BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all stored values; nothing is migrated to the new schema.
        db.execSQL("DROP TABLE IF EXISTS " + config.table);
        onCreate(db);
    }
}
