/*
 * Builds and caches the store that AppPreferences uses for secure values. On Android N and later
 * it first tries androidx EncryptedSharedPreferences, which encrypts keys and values under a
 * keystore master key. If creation fails, it wipes the master key and the file and tries once
 * more; if that also fails, it falls back to RsaEncryptedPreferences on the same file name. Older
 * versions go straight to RsaEncryptedPreferences under a different name, and getPrefName mirrors
 * this version split for the plain store.
 */
package lorvelio.secure

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.bridge.AppLogger
import org.slf4j.Logger
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore

class SecureStorage(private val context: Context) {
    private val logTag = "AcmeSecureStorage"
    /**
     * Created on first access through SecureStorageLoggerSupplier, which Kotlin's lazy accepts as
     * its initializer function.
     */
    val logger: Logger by lazy(SecureStorageLoggerSupplier)

    private val prefName = "_lorvelio_pref"
    private val prefNameAndroidx = "_lorvelio_androix_pref"
    private val prefNameDebug = "_lorvelio_debug_pref"

    /**
     * Set once by getSecurePreferences and reused on every later call.
     */
    private var cachedPrefs: SharedPreferences? = null

    @Throws(IOException::class, GeneralSecurityException::class)
    fun createEncryptedSharedPref(name: String, context: Context): SharedPreferences {
        AppLogger.logDebug(logTag, logger, "createEncryptedSharedPref", true)

        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Keys are encrypted deterministically with AES-SIV so that lookups by name still work,
        // while values use AES-GCM.
        val sharedPref = EncryptedSharedPreferences.create(
            context,
            name,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        return sharedPref
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    fun createEncryptedSharedPrefDestructively(name: String, context: Context): SharedPreferences {
        return try {
            createEncryptedSharedPref(name, context)
        } catch (ex: Exception) {
            AppLogger.logDebug(logTag, logger, "createEncryptedSharedPrefDestructively: " + ex, true)

            // Drop the master key and the stored preferences, then try once more.
            deleteMasterKey()
            clearSharedPref(name, context)

            // A failure in this second attempt is not caught here and propagates to the caller.
            createEncryptedSharedPref(name, context)
        }
    }

    fun clearSharedPref(name: String, context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // deleteSharedPreferences exists only from API 24; on earlier versions the file is
            // emptied with a synchronous commit instead.
            context.deleteSharedPreferences(name)
        } else {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    fun deleteMasterKey() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        // This is the default alias used by androidx MasterKey, so deleting it discards the key
        // that protected any existing encrypted values, and those values become unreadable.
        keyStore.deleteEntry("_androidx_security_master_key_")
    }

    fun getSecurePreferences(): SharedPreferences {
        if (cachedPrefs == null) {
            cachedPrefs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    AppLogger.logDebug(
                        logTag,
                        logger,
                        "getSecureSharePreference: createEncryptedSharedPrefDestructively",
                        true
                    )

                    createEncryptedSharedPrefDestructively(prefNameAndroidx, context)
                } catch (ex: Exception) {
                    AppLogger.logDebug(
                        logTag,
                        logger,
                        "getSecureSharePreference: createEncryptedSharedPrefDestructively failed, using RSAEncryptedSharedPreferences",
                        true
                    )

                    RsaEncryptedPreferences(context, prefNameAndroidx)
                }
            } else {
                AppLogger.logDebug(
                    logTag,
                    logger,
                    "getSecureSharePreference: device os version is less than " + Build.VERSION_CODES.N + ", using RSAEncryptedSharedPreferences",
                    true
                )

                RsaEncryptedPreferences(context, prefName)
            }
        }

        return cachedPrefs!!
    }

    fun getPrefName(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) prefNameAndroidx else prefName
    }

    fun getDebugPrefName(): String {
        return prefNameDebug
    }
}
