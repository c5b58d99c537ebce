package db;

import android.database.sqlite.SQLiteDatabase;

/**
 * One schema step of the SDK's database.
 */
public interface Migration {
    /**
     * A step may throw any Exception, checked ones included.
     */
    void migrate(SQLiteDatabase db) throws Exception;
}
