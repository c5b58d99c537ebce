/*
 * Stores and reads user settings and profile data through AppPreferences, mostly as boolean and
 * string keys. storeProfile copies a User response into two preference sets: identity fields go
 * into the one from getPrefs(true) and settings into the one from getPrefs(). The environment and
 * the setup failures are kept as JSON through Gson. Setup failures form a list that is read,
 * changed and rewritten whole: addDeviceSetupFailure appends, getAddDeviceSetupFailures parses,
 * and clearOldSetupFailures prunes by age and rebuilds the list through addDeviceSetupFailure.
 */
package app.bridge

import android.content.Context
import android.content.res.Resources
import com.velnedex.api.ServiceGenerator
import com.velnedex.model.AddDeviceSetupFailure
import com.velnedex.model.Environment
import com.velnedex.model.User
import androidx.core.os.ConfigurationCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import lorvelio.secure.AppPreferences
import org.slf4j.LoggerFactory
import java.util.Calendar

object ProfileHelper {

    private val TAG = "ProfileHelper"

    private val log by lazy { LoggerFactory.getLogger(ProfileHelper::class.java) }

    /**
     * Created once, so loadEnvironment hands back this same instance whenever no environment is
     * stored.
     */
    private val defaultEnvironment = Environment.createEmpty()

    /**
     * Reads the regular set, where setLogEnabled writes the flag, like isLogEnabledPreference.
     */
    fun isLogEnabled(): Boolean {
        return AppPreferences.getBoolean("log_enabled", false)
    }

    fun setLogEnabled(context: Context, enabled: Boolean) {
        AppPreferences.putBoolean("log_enabled", enabled)
        AppLogger.setDebugEnabled(enabled)
    }

    fun isLogEnabledPreference(context: Context): Boolean {
        return AppPreferences.getBoolean("log_enabled", false)
    }

    fun enableDebugLogging(context: Context, enabled: Boolean) {
        log.debug("enableDebugLogging: " + enabled)
        // Writes to the set from getDebugPrefs() and commits synchronously, rather than going
        // through AppPreferences.putBoolean as setLogEnabled does.
        AppPreferences.getDebugPrefs().edit().putBoolean("log_enabled", enabled)
            .commit()
    }

    fun isCriticalAlertPermissionEnabled(context: Context): Boolean {
        return AppPreferences.getBoolean("critical_alert_permission_pref", false)
    }

    fun setCriticalAlertPermission(value: Boolean) {
        AppPreferences.putBoolean("critical_alert_permission_pref", value)
    }

    fun isNotificationPermissionEnabled(context: Context): Boolean {
        return AppPreferences.getBoolean(
            "notification_permission_preferences",
            false
        )
    }

    fun setNotificationPermission(value: Boolean) {
        val prefs = AppPreferences.getPrefs()
        val editor = prefs.edit()
        editor.putBoolean("notification_permission_preferences", value)
        editor.apply()
    }

    fun isVibrateEnabled(context: Context): Boolean {
        // Defaults to true, unlike the other flags here, so vibration counts as on until the key
        // is set.
        return AppPreferences.getBoolean("vibrate_switch", true)
    }

    fun hasProfileEmail(context: Context): Boolean {
        val email = getProfileEmail(context)
        return !email.isNullOrEmpty()
    }

    fun getProfileEmail(context: Context): String? {
        return AppPreferences.getString("profile_email", null as String?, true)
    }

    fun getProfileId(context: Context): String {
        val id = AppPreferences.getLong("profile_id", 0L, true)
        // With no stored ID the default 0L yields the string "0", never null.
        return id.toString()
    }

    fun getProfileName(context: Context): String? {
        return AppPreferences.getString("profile_name", null as String?, true)
    }

    fun getProfilePushRingtone(context: Context): String? {
        return AppPreferences.getString("profile_push_ringtone", null as String?)
    }

    fun setEnvironment(env: Environment?) {
        if (env != null) {
            val gson = Gson()
            AppPreferences.putString("env", gson.toJson(env), true)
        } else {
            // Storing null clears the environment, after which loadEnvironment falls back to its
            // default argument.
            AppPreferences.putString("env", null as String?, true)
        }
    }

    fun loadEnvironment(default: Environment = defaultEnvironment): Environment {
        val json = AppPreferences.getString("env", null as String?, true)
        return if (json != null) {
            val gson = Gson()
            gson.fromJson<Environment>(json, Environment::class.java)
        } else {
            default
        }
    }

    fun setLanguage(language: AppLanguage) {
        // storeProfile also writes this key from the User response, so a later login can override
        // this choice.
        AppPreferences.putString("language", language.code)
    }

    fun getCurrentLanguage(): AppLanguage {
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        val localeLanguage = locales.get(0)
        val systemLanguage = localeLanguage?.language ?: "en"
        val preferenceLanguage = AppPreferences.getString("language", null as String?)
        // A stored language preference wins over the system one; for example, with none stored and
        // a first system locale of de_DE, "de" goes to LocaleHelper.findLanguage, and an empty
        // locale list gives "en".
        val language = if (preferenceLanguage != null) preferenceLanguage else systemLanguage
        return LocaleHelper.findLanguage(language)
    }

    fun storeProfile(context: Context, response: User) {
        // Two editors are filled and only applied at the end, so nothing is written if an
        // exception happens before then.
        val prefs = AppPreferences.getPrefs()
        val profilePrefs = AppPreferences.getPrefs(true)
        val prefsEd = prefs.edit()
        val profileEd = profilePrefs.edit()
        log.debug("storeProfile: login response: " + response)
        // Fields guarded by let or a null check are skipped when null, leaving any earlier stored
        // value in place.
        response.id?.let {
            log.debug("storing ID " + it + ": ")
            profileEd.putLong("profile_id", it.toLong())
        }
        if (response.email != null) {
            profileEd.putString("profile_email", response.email)
        }
        if (response.name != null) {
            profileEd.putString("profile_name", response.name)
        }
        // Written even when avatar is null, unlike email and name.
        profileEd.putString("profile_avatar", response.avatar)
        response.notifyEmail?.let {
            prefsEd.putBoolean("notify_email", it)
        }
        response.notifySMS?.let {
            prefsEd.putBoolean("notify_sms", it)
        }
        response.alexaEnabled?.let {
            prefsEd.putBoolean("alexa_enabled", it)
        }
        response.googleAsstEnabled?.let {
            prefsEd.putBoolean(
                "google_asst_enabled",
                it
            )
        }
        prefsEd.putBoolean("location_enabled", response.locationEnabled)
        response.notifyPush?.let {
            prefsEd.putBoolean("notify_push", it)
        }
        if (response.notifyLocalGeo != null) {
            prefsEd.putString("notify_local_geo", response.notifyLocalGeo)
        }
        response.remoteLogging?.let {
            prefsEd.putBoolean("remote_logging", it)
        }
        if (response.temperatureUnit != null) {
            prefsEd.putString("temperature_unit", response.temperatureUnit)
        }
        if (response.language != null) {
            prefsEd.putString("language", response.language)
        }
        // Each stored profile turns the log_enabled flag off again in this set, whatever it held
        // before.
        prefsEd.putBoolean("log_enabled", false)
        response.hasPassword?.let {
            prefsEd.putBoolean("has_password", it)
        }
        response.emailVerifyRequired?.let {
            prefsEd.putBoolean(
                "email_verify_required",
                it
            )
        }
        // For pending email, phone, country code and pending country code, null removes the key,
        // so the stored value always mirrors the latest response.
        if (response.pendingEmail != null) {
            prefsEd.putString("pending_email", response.pendingEmail)
        } else {
            prefsEd.remove("pending_email")
        }
        if (response.phone != null) {
            profileEd.putString("profile_phone", response.phone)
        } else {
            profileEd.remove("profile_phone")
        }
        if (response.countryCode != null) {
            prefsEd.putString("country_code", response.countryCode)
        } else {
            prefsEd.remove("country_code")
        }
        if (response.pendingPhone != null) {
            prefsEd.putString("pending_phone", response.pendingPhone)
        } else {
            prefsEd.remove("pending_phone")
        }
        if (response.pendingCountryCode != null) {
            prefsEd.putString("pending_country_code", response.pendingCountryCode)
        } else {
            prefsEd.remove("pending_country_code")
        }
        response.services?.let {
            for (service in it) {
                // Only the "ayla" entry is recognized; service_ayla is set true when listed but
                // never reset to false when absent.
                if (service == "ayla") {
                    prefsEd.putBoolean("service_ayla", true)
                }
            }
        }
        // Settings are applied before profile fields; both use apply, so the disk writes happen
        // asynchronously.
        prefsEd.apply()
        profileEd.apply()
    }

    fun clearOldSetupFailures() {
        // Failures older than 180 days are dropped; undated ones are kept
        val keepComparison = Calendar.getInstance()
        keepComparison.add(Calendar.DAY_OF_MONTH, -180)
        val oldFailures = getAddDeviceSetupFailures()
        // For example, a failure created 200 days ago falls before the cutoff and is dropped,
        // while one from 10 days ago stays.
        val keepFailures = oldFailures.filterNot { it.createdTime?.before(keepComparison.time) == true }.toMutableList()
        val prefs = AppPreferences.getPrefs(true)
        val editor = prefs.edit()
        // The key is removed before re-adding because addDeviceSetupFailure appends to whatever
        // list is stored; re-adding n survivors performs n separate read-and-write rounds.
        editor.remove("add_device_setup_failure").apply()
        keepFailures.forEach { addDeviceSetupFailure(it) }
    }

    fun addDeviceSetupFailure(failure: AddDeviceSetupFailure) {
        // Reads the whole stored list, appends at the end without checking for duplicates and
        // rewrites the list as one JSON string.
        val failures = getAddDeviceSetupFailures().toMutableList()
        failures.add(failure)
        val gson = ServiceGenerator.gson
        val prefs = AppPreferences.getPrefs(true)
        val editor = prefs.edit()
        val json = gson.toJson(failures)
        editor.putString("add_device_setup_failure", json).apply()
    }

    fun getAddDeviceSetupFailures(): List<AddDeviceSetupFailure> {
        val prefs = AppPreferences.getPrefs(true)
        val json = prefs.getString("add_device_setup_failure", null)
        // A missing key and JSON that fails to parse both yield an empty list, so a corrupt entry
        // is effectively discarded on the next add.
        return if (json != null) {
            try {
                val gson = ServiceGenerator.gson
                val type = AddDeviceSetupFailureListType().type
                gson.fromJson<List<AddDeviceSetupFailure>>(json, type)
            } catch (ex: Exception) {
                listOf<AddDeviceSetupFailure>()
            }
        } else {
            listOf<AddDeviceSetupFailure>()
        }
    }

    /**
     * Subclassing TypeToken keeps the generic element type at runtime, so Gson builds
     * AddDeviceSetupFailure objects instead of generic maps.
     */
    private class AddDeviceSetupFailureListType : TypeToken<List<AddDeviceSetupFailure>>()
}
