/*
 * Gives the app one access point to its preference stores: the default preferences, a plain named
 * file, an encrypted store supplied by SecureStorage, and a separate debug file. Each getter and
 * putter takes a secure flag that getPrefs turns into the choice of store, so callers never hold
 * the stores themselves. The first use of the object clears the default preferences except for the
 * first-run flag.
 */
package lorvelio.secure

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.velnedex.App

object AppPreferences {
    private val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(
        App.instance
    )

    private val secureStorage = SecureStorage(App.instance)
    private val unsecurePrefs = App.instance.getSharedPreferences(
        secureStorage.getPrefName(),
        Context.MODE_PRIVATE
    )
    private val debugPrefs = App.instance.getSharedPreferences(
        secureStorage.getDebugPrefName(),
        Context.MODE_PRIVATE
    )

    /**
     * Runs after every property above, because Kotlin initializes an object's members in the order
     * they are written.
     */
    init {
        resetKeepingFirstRun()
    }

    fun clearPrefs() {
        try {
            unsecurePrefs.edit().clear().apply()
            secureStorage.getSecurePreferences().edit().clear().apply()
        } catch (ex: Exception) {
        }
    }

    fun resetKeepingFirstRun() {
        val prefs = defaultPrefs
        // Read before the clear so the flag can be written back; a missing flag counts as false.
        val firstRunComplete = prefs.getBoolean("first_run_complete", false)
        prefs.edit().clear().apply()
        prefs.edit().putBoolean("first_run_complete", firstRunComplete).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean, secure: Boolean = false): Boolean {
        return getPrefs(secure).getBoolean(key, defaultValue)
    }

    fun getDebugPrefs(): SharedPreferences {
        return debugPrefs
    }

    fun getLong(key: String, defaultValue: Long, secure: Boolean): Long {
        return getPrefs(secure).getLong(key, defaultValue)
    }

    fun getPrefs(secure: Boolean = false): SharedPreferences {
        return if (secure) secureStorage.getSecurePreferences() else unsecurePrefs
    }

    fun getString(key: String, defaultValue: String?, secure: Boolean = false): String? {
        return getPrefs(secure).getString(key, defaultValue)
    }

    fun putBoolean(key: String, value: Boolean, secure: Boolean = false) {
        // commit writes synchronously, unlike removeKey and clearPrefs, which use apply; the
        // returned success flag is dropped.
        getPrefs(secure).edit().putBoolean(key, value).commit()
    }

    fun putString(key: String, value: String?, secure: Boolean = false) {
        getPrefs(secure).edit().putString(key, value).commit()
    }

    fun removeKey(key: String, secure: Boolean) {
        getPrefs(secure).edit().remove(key).apply()
    }
}
