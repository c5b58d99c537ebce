/*
 * Implements SharedPreferences over an ordinary private file, storing each string value as RSA
 * ciphertext in Base64 under its plain key. Numbers and booleans are turned into their string form
 * and go through the same path, so every typed getter reads back through getString and then
 * parses. Encryption and decryption are handed to RsaKeyManager with the one key alias that is
 * fetched, and created if missing, when the object is built. String sets, listeners, contains and
 * getAll reach the underlying file directly without passing through the cipher.
 */
package lorvelio.secure

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

class RsaEncryptedPreferences(context: Context, preferenceName: String) : SharedPreferences {
    private val delegate = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
    private val alias = RsaKeyManager.getOrCreateLegacyAlias(context)

    override fun getAll(): MutableMap<String, *> {
        return delegate.all
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        val retrievedString = getString(key, null)
        // parseBoolean is true only for "true" in any letter case, so a stored "TRUE" gives true
        // and "yes" gives false.
        return if (retrievedString == null) defValue else java.lang.Boolean.parseBoolean(retrievedString)
    }

    override fun getFloat(key: String, defValue: Float): Float {
        val retrievedString = getString(key, null)
        // Text that does not parse, such as "abc", yields defValue instead of throwing.
        return if (retrievedString == null) defValue else retrievedString.toFloatOrNull() ?: defValue
    }

    override fun getInt(key: String, defValue: Int): Int {
        val retrievedString = getString(key, null)
        return if (retrievedString == null) defValue else retrievedString.toIntOrNull() ?: defValue
    }

    override fun getLong(key: String, defValue: Long): Long {
        val retrievedString = getString(key, null)
        return if (retrievedString == null) defValue else retrievedString.toLongOrNull() ?: defValue
    }

    override fun getString(key: String, defValue: String?): String? {
        // The stored default is null so that a missing key skips decryption; the caller's defValue
        // is applied only afterwards.
        return delegate.getString(key, null)?.let { inString ->
            val decoded = Base64.decode(inString.toByteArray(), Base64.DEFAULT)
            val decrypted = RsaKeyManager.decrypt(decoded, alias)
            // Both directions use the platform default charset through toByteArray and
            // String(bytes), so the two must agree for values to round-trip.
            String(decrypted)
        } ?: defValue
    }

    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? {
        return delegate.getStringSet(key, defValues)
    }

    override fun contains(key: String): Boolean {
        return delegate.contains(key)
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        delegate.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        delegate.unregisterOnSharedPreferenceChangeListener(listener)
    }

    override fun edit(): SharedPreferences.Editor {
        return RsaEncryptedEditor(delegate.edit())
    }

    inner class RsaEncryptedEditor(
        private val editor: SharedPreferences.Editor
    ) : SharedPreferences.Editor {
        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            if (value != null) {
                // RSA with PKCS#1 padding limits one block to the key's modulus length minus 11
                // bytes, so a long string makes encryption throw.
                val encrypted = RsaKeyManager.encrypt(value.toByteArray(), alias)
                val outString = Base64.encodeToString(encrypted, Base64.DEFAULT)
                editor.putString(key, outString)
            }
            return this
        }

        override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor {
            editor.putStringSet(key, values)
            return this
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            // Stored as decimal text, so 42 becomes "42", which getInt later parses back.
            putString(key, value.toString())
            return this
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            putString(key, value.toString())
            return this
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            putString(key, value.toString())
            return this
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            putString(key, value.toString())
            return this
        }

        override fun remove(key: String): SharedPreferences.Editor {
            editor.remove(key)
            return this
        }

        override fun clear(): SharedPreferences.Editor {
            editor.clear()
            return this
        }

        override fun commit(): Boolean {
            // commit and apply pass straight to the wrapped editor, because each value was already
            // encrypted when it was put.
            return editor.commit()
        }

        override fun apply() {
            editor.apply()
        }
    }
}
