package app.migration;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileMigrationsTest {

  @Test
  public void migrationsAddTheirColumnsToProfiles() throws Exception {
    // A null path gives an in-memory database holding only the bare profiles table.
    SQLiteDatabase db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE profiles (id INTEGER PRIMARY KEY)");

    new AddUidDidMigration().migrate(db);
    new AddPushTokenSyncMigration().migrate(db);
    // This insert fails unless the two migrations added uid, did and push_token_sync.
    db.execSQL("INSERT INTO profiles (id, uid, did, push_token_sync) VALUES (1, 'u', 'd', 1)");

    Cursor c = db.rawQuery("SELECT uid, did, push_token_sync FROM profiles", null);
    c.moveToFirst();
    assertEquals("u d 1", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
    c.close();
  }
}
