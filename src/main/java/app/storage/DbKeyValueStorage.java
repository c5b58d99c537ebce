package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import app.db.KeyValueDbHelper;

/**
 * Key-value storage in the helper's SQLite table; values are stored serialized.
 */
public class DbKeyValueStorage implements KeyValueStorage {
    private final KeyValueDbHelper helper;

    public DbKeyValueStorage(KeyValueDbHelper helper) {
        this.helper = helper;
    }

    @Override
    public Object get(String key) {
        // Reads one row by key. A missing row and a stored null both come back as null, so callers
        // cannot tell them apart.
        try (Cursor c = helper.getReadableDatabase().query(helper.config.table, new String[]{"value"},
                "key = ?", new String[]{key}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            // A blob that no longer deserializes, for example because its class is gone, surfaces
            // as an unchecked IllegalStateException.
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(0)))) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void put(String key, Serializable value) {
        write(helper.getWritableDatabase(), key, value);
    }

    @Override
    public void remove(String key) {
        helper.getWritableDatabase().delete(helper.config.table, "key = ?", new String[]{key});
    }

    @Override
    public void clear() {
        // With no where clause, every row of the table is deleted.
        helper.getWritableDatabase().delete(helper.config.table, null, null);
    }

    @Override
    public void putAll(Map<String, Serializable> values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // All writes share one transaction. If any write throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row written so far.
        db.beginTransaction();
        try {
            for (Map.Entry<String, Serializable> e : values.entrySet()) {
                write(db, e.getKey(), e.getValue());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void write(SQLiteDatabase db, String key, Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The value is fully serialized before the row is built, so an unserializable object
        // throws before anything reaches the database.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", bytes.toByteArray());
        // CONFLICT_REPLACE makes put overwrite an existing entry, provided the table's key column
        // is unique.
        db.insertWithOnConflict(helper.config.table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
