/*
 * Schema migration that adds two text columns, uid and did, to the profiles table.
 */
package app.migration;

import android.database.sqlite.SQLiteDatabase;

import db.Migration;

public class AddUidDidMigration implements Migration {

    public final String uidSql = "ALTER TABLE profiles ADD uid TEXT";
    public final String didSql = "ALTER TABLE profiles ADD did TEXT";

    @Override
    public void migrate(SQLiteDatabase db) throws Exception {
        // SQLite's ALTER TABLE adds one column per statement, so each column runs separately.
        db.execSQL(uidSql);
        db.execSQL(didSql);
    }
}
