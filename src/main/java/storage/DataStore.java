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
}
