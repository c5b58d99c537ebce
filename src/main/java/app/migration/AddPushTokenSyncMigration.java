/*
 * Schema migration that adds an integer column push_token_sync to the profiles table, which
 * existing rows hold as NULL.
 */
package app.migration;

import android.database.sqlite.SQLiteDatabase;

import db.Migration;

public class AddPushTokenSyncMigration implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws Exception {
        db.execSQL("ALTER TABLE profiles ADD push_token_sync INTEGER");
    }
}
