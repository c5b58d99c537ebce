package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's data files: its own shared preferences.
 */
public class DataStore {
    public final SharedPreferences preferences;

    public DataStore(Context context) {
        this.preferences = context.getSharedPreferences("__hs_data_store", Context.MODE_PRIVATE);
    }

    /** Remembers the key of the active conversation session; null forgets it. */
    public void setActive(String key) {
        preferences.edit().putString("active_session", key).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
