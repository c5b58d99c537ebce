package session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.migration.AddPushTokenSyncMigration;
import app.migration.AddUidDidMigration;
import app.sync.PendingTask;
import app.sync.TaskScope;
import app.sync.TaskStatus;
import db.Migration;
import migration.MigrationState;
import profile.ProfileRecord;
import request.Header;
import task.SessionRecord;
import task.Syncable;

/**
 * The SDK's database: legacy profiles, users (traces), sessions, pending tasks and profile
 * migration records. Schema steps after version 1 are the app.migration migrations.
 */
public class TraceDatabase extends SQLiteOpenHelper {
    private static final Migration[] MIGRATIONS = {new AddUidDidMigration(), new AddPushTokenSyncMigration()};
    private static TraceDatabase instance;

    public static synchronized TraceDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TraceDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public TraceDatabase(Context context) {
        super(context, "__hs_db_support", null, 1 + MIGRATIONS.length);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT UNIQUE, profile_id TEXT)");
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, did TEXT, email TEXT, name TEXT,"
                + " auth_token TEXT, install_key TEXT, anonymous INTEGER, status TEXT, active INTEGER)");
        db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY, user_id INTEGER, status TEXT)");
        db.execSQL("CREATE TABLE pending_tasks (_id INTEGER PRIMARY KEY, status TEXT, kind TEXT)");
        db.execSQL("CREATE TABLE migration_records (user_key TEXT PRIMARY KEY, profile_id TEXT, state TEXT)");
        onUpgrade(db, 1, 1 + MIGRATIONS.length);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int v = oldVersion; v < newVersion; v++) {
            try {
                MIGRATIONS[v - 1].migrate(db);
            } catch (Exception e) {
                throw new IllegalStateException("Migration to version " + (v + 1) + " failed", e);
            }
        }
    }

    // profiles

    public void saveProfiles(List<Header> profiles) {
        SQLiteDatabase db = getWritableDatabase();
        for (Header h : profiles) {
            ContentValues cv = new ContentValues();
            cv.put("identifier", h.name);
            cv.put("profile_id", h.value);
            db.insertWithOnConflict("profiles", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public String getProfileId(String identifier) {
        return string("SELECT profile_id FROM profiles WHERE identifier = ?", identifier);
    }

    // traces (users)

    public void clearTraces() {
        getWritableDatabase().delete("users", null, null);
    }

    public Object getTrace(Long id) {
        return one("_id = ?", String.valueOf(id));
    }

    /** Whether the user has sessions stored. */
    public boolean hasTraceData(Long id) {
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM sessions WHERE user_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public Syncable insertTrace(Syncable user) {
        long id = getWritableDatabase().insert("users", null, values(user));
        if (id < 0) {
            return null;
        }
        user.id = id;
        return user;
    }

    public Syncable getCurrentTrace() {
        return one("active = 1", null);
    }

    public boolean removeTrace(Long id) {
        return getWritableDatabase().delete("users", "_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean saveTrace(Syncable user) {
        return getWritableDatabase().update("users", values(user), "_id = ?", new String[]{String.valueOf(user.id)}) > 0;
    }

    public Syncable getLastTrace() {
        List<Syncable> all = getAllTraces();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public List<Syncable> getAllTraces() {
        return users(null, null);
    }

    public Syncable findTrace(String userId, String email) {
        if (userId == null) {
            return one("email = ?", email);
        }
        if (email == null) {
            return one("uid = ?", userId);
        }
        List<Syncable> found = users("uid = ? AND email = ?", new String[]{userId, email});
        return found.isEmpty() ? null : found.get(0);
    }

    /** Makes the given user the active one. */
    public void setActiveTrace(Long id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues off = new ContentValues();
        off.put("active", 0);
        db.update("users", off, null, null);
        ContentValues on = new ContentValues();
        on.put("active", 1);
        db.update("users", on, "_id = ?", new String[]{String.valueOf(id)});
    }

    private ContentValues values(Syncable u) {
        ContentValues cv = new ContentValues();
        cv.put("uid", u.userId);
        cv.put("did", u.deviceId);
        cv.put("email", u.email);
        cv.put("name", u.name);
        cv.put("auth_token", u.userAuthToken);
        cv.put("install_key", u.installKey);
        cv.put("anonymous", u.anonymous ? 1 : 0);
        cv.put("status", u.status.name());
        return cv;
    }

    private Syncable one(String where, String arg) {
        List<Syncable> found = users(where, arg == null ? null : new String[]{arg});
        return found.isEmpty() ? null : found.get(0);
    }

    private List<Syncable> users(String where, String[] args) {
        List<Syncable> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("users", null, where, args, null, null, "_id")) {
            while (c.moveToNext()) {
                Syncable u = new Syncable(c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("uid")),
                        c.getString(c.getColumnIndexOrThrow("did")), c.getString(c.getColumnIndexOrThrow("email")),
                        c.getString(c.getColumnIndexOrThrow("name")));
                u.userAuthToken = c.getString(c.getColumnIndexOrThrow("auth_token"));
                u.installKey = c.getString(c.getColumnIndexOrThrow("install_key"));
                u.anonymous = c.getInt(c.getColumnIndexOrThrow("anonymous")) == 1;
                u.status = task.TaskStatus.valueOf(c.getString(c.getColumnIndexOrThrow("status")));
                result.add(u);
            }
        }
        return result;
    }

    // sessions

    public List<SessionRecord> getSessionRecords() {
        List<SessionRecord> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("sessions", new String[]{"_id", "status"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                result.add(new SessionRecord(c.getLong(0), SessionStatus.valueOf(c.getString(1))));
            }
        }
        return result;
    }

    public boolean isSessionStored(Long id) {
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM sessions WHERE _id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean updateSessionStatus(Long id, SessionStatus status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status.name());
        return getWritableDatabase().update("sessions", cv, "_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    // pending tasks

    public void deletePendingTask(long id) {
        getWritableDatabase().delete("pending_tasks", "_id = ?", new String[]{String.valueOf(id)});
    }

    public void updatePendingTaskStatus(long id, TaskStatus status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status.name());
        getWritableDatabase().update("pending_tasks", cv, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void insertPendingTask(PendingTask task) {
        getWritableDatabase().insertWithOnConflict("pending_tasks", null, pending(task), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public PendingTask getPendingTask(long id) {
        try (Cursor c = getReadableDatabase().query("pending_tasks", new String[]{"_id", "status", "kind"}, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            return new PendingTask(c.getLong(0), TaskStatus.valueOf(c.getString(1)), TaskScope.valueOf(c.getString(2)));
        }
    }

    public void updatePendingTask(PendingTask task) {
        getWritableDatabase().update("pending_tasks", pending(task), "_id = ?", new String[]{String.valueOf(task.id)});
    }

    private ContentValues pending(PendingTask task) {
        ContentValues cv = new ContentValues();
        cv.put("_id", task.id);
        cv.put("status", task.status.name());
        cv.put("kind", task.kind.name());
        return cv;
    }

    // migration records

    public void removeProfileRecord(String userKey) {
        getWritableDatabase().delete("migration_records", "user_key = ?", new String[]{userKey});
    }

    public void saveProfileRecords(List<ProfileRecord> records) {
        SQLiteDatabase db = getWritableDatabase();
        for (ProfileRecord r : records) {
            ContentValues cv = new ContentValues();
            cv.put("user_key", r.userId);
            cv.put("profile_id", r.profileId);
            cv.put("state", r.state.name());
            db.insertWithOnConflict("migration_records", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public ProfileRecord getProfileRecord(String userKey) {
        try (Cursor c = getReadableDatabase().query("migration_records", new String[]{"profile_id", "state"}, "user_key = ?",
                new String[]{userKey}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            return new ProfileRecord(userKey, c.getString(0), MigrationState.valueOf(c.getString(1)));
        }
    }

    public boolean updateMigrationState(String userKey, MigrationState state) {
        ContentValues cv = new ContentValues();
        cv.put("state", state.name());
        return getWritableDatabase().update("migration_records", cv, "user_key = ?", new String[]{userKey}) > 0;
    }

    private String string(String sql, String arg) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{arg})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
