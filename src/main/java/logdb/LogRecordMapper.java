/*
 * Converts log rows between database form and LogRecord objects. fromCursor walks a cursor from
 * its first row until it is past the last one and reads six named text columns into one LogRecord
 * per row. toContentValues writes the same six fields under the same column names, so a record can
 * be stored and read back.
 */
package logdb;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import logging.LogRecord;

public class LogRecordMapper {

    public static List<LogRecord> fromCursor(Cursor cursor) {
        List<LogRecord> records = new ArrayList<>();
        // A null or empty cursor gives an empty list, not null. The cursor is neither closed nor
        // moved back afterwards, so the caller still owns it.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String timestamp = cursor.getString(cursor.getColumnIndex("TIMESTAMP"));
                String message = cursor.getString(cursor.getColumnIndex("MESSAGE"));
                String level = cursor.getString(cursor.getColumnIndex("LEVEL"));
                String stacktrace = cursor.getString(cursor.getColumnIndex("STACKTRACE"));
                String extras = cursor.getString(cursor.getColumnIndex("EXTRAS"));
                String sdkVersion = cursor.getString(cursor.getColumnIndex("SDK_VERSION"));
                // The constructor takes level before message, which is not the order the columns
                // are read in above, so keep that in mind when adding fields.
                LogRecord record = new LogRecord(timestamp, level, message, stacktrace, extras, sdkVersion);
                records.add(record);
                cursor.moveToNext();
            }
        }
        return records;
    }

    public static ContentValues toContentValues(LogRecord record) {
        ContentValues values = new ContentValues();
        values.put("TIMESTAMP", record.timestamp);
        values.put("MESSAGE", record.message);
        values.put("LEVEL", record.level);
        values.put("EXTRAS", record.extras);
        values.put("STACKTRACE", record.stacktrace);
        values.put("SDK_VERSION", record.sdkVersion);
        return values;
    }
}
