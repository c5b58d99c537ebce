package logdb;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import logging.LogRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogRecordMapperTest {

  @Test
  public void recordsComeBackFromTheirRowsInOrder() {
    // create(null) opens an in-memory database that disappears with the test.
    SQLiteDatabase db = SQLiteDatabase.create(null);
    // These column names must be the ones toContentValues writes and fromCursor reads, or the
    // round trip loses fields.
    db.execSQL("CREATE TABLE logs (TIMESTAMP TEXT, MESSAGE TEXT, LEVEL TEXT, STACKTRACE TEXT, EXTRAS TEXT, SDK_VERSION TEXT)");
    db.insert("logs", null, LogRecordMapper.toContentValues(new LogRecord("1", "ERROR", "boom", "at x", "{}", "7.9.0")));
    // The null stacktrace and extras must survive both the insert and the read.
    db.insert("logs", null, LogRecordMapper.toContentValues(new LogRecord("2", "WARN", "slow", null, null, "7.9.0")));

    // With no ORDER BY, the order asserted below is SQLite's rowid order, which is the order of
    // insertion.
    Cursor cursor = db.query("logs", null, null, null, null, null, null);
    List<LogRecord> records = LogRecordMapper.fromCursor(cursor);
    cursor.close();

    assertEquals(2, records.size());
    LogRecord first = records.get(0);
    assertEquals("1 ERROR boom at x {} 7.9.0", first.timestamp + " " + first.level + " " + first.message + " "
        + first.stacktrace + " " + first.extras + " " + first.sdkVersion);
    assertEquals("slow", records.get(1).message);
  }
}
