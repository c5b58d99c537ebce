/*
 * Keeps one RSA key pair in the Android keystore and encrypts or decrypts byte arrays with it.
 * getOrCreateLegacyAlias must run first so that the pair exists. encrypt and decrypt then look up
 * the entry by alias on every call and use its public or private key. A single Cipher, built when
 * the object is first used, is shared by all callers, who synchronize on it.
 */
package lorvelio.secure

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

object RsaKeyManager {
    private const val legacyKeyAlias = "_lorvelio_security_legacy_key_"
    private const val androidKeyStore = "AndroidKeyStore"
    private var cipher: Cipher? = null

    init {
        cipher = createCipher()
    }

    fun getOrCreateLegacyAlias(context: Context): String {
        if (!hasKeyAlias(legacyKeyAlias)) {
            generateKeyPair(createKeyPairSpec(context, legacyKeyAlias))
        }
        return legacyKeyAlias
    }

    fun hasKeyAlias(keyAlias: String): Boolean {
        val keyStore = KeyStore.getInstance(androidKeyStore)
        keyStore.load(null, null)
        return keyStore.containsAlias(keyAlias)
    }

    fun generateKeyPair(keyPairSpec: KeyPairGeneratorSpec) {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, androidKeyStore)
        generator.initialize(keyPairSpec)
        generator.generateKeyPair()
    }

    fun createKeyPairSpec(context: Context, keyAlias: String): KeyPairGeneratorSpec {
        val notBefore = Calendar.getInstance()
        val notAfter = Calendar.getInstance()
        // The self-signed certificate is valid from the moment of creation until 20 years later.
        notAfter.add(Calendar.YEAR, 20)
        // The subject reads CN=<alias>, OU=<package name>; this variable holds that subject, not a
        // key alias.
        val alias = String.format("CN=%s, OU=%s", keyAlias, context.packageName)

        return KeyPairGeneratorSpec.Builder(context)
            .setAlias(keyAlias)
            .setSubject(X500Principal(alias))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(notBefore.time)
            .setEndDate(notAfter.time)
            .build()
    }

    fun encrypt(data: ByteArray, keyAlias: String): ByteArray {
        // init and doFinal run under one lock because init resets the shared cipher; without the
        // lock, another thread could switch the mode or key between the two calls.
        return synchronized(cipher!!) {
            initCipher(Cipher.ENCRYPT_MODE, keyAlias)
            cipher!!.doFinal(data)
        }
    }

    fun decrypt(encrypted: ByteArray, keyAlias: String): ByteArray {
        return synchronized(cipher!!) {
            initCipher(Cipher.DECRYPT_MODE, keyAlias)
            cipher!!.doFinal(encrypted)
        }
    }

    fun getPrivateKeyEntry(keyAlias: String): KeyStore.PrivateKeyEntry? {
        val keyStore = KeyStore.getInstance(androidKeyStore)
        keyStore.load(null, null)
        return keyStore.getEntry(keyAlias, null) as KeyStore.PrivateKeyEntry
    }

    fun createCipher(): Cipher? {
        return try {
            Cipher.getInstance("RSA/ECB/PKCS1Padding")
        } catch (e: Exception) {
            null
        }
    }

    fun initCipher(mode: Int, keyAlias: String) {
        val entry = getPrivateKeyEntry(keyAlias) ?: throw Exception("Failed to load key for $keyAlias")
        val key = when (mode) {
            // Encryption uses the public key from the entry's certificate and decryption uses the
            // private key, so only this keystore entry can read the data.
            Cipher.ENCRYPT_MODE -> entry.certificate.publicKey
            Cipher.DECRYPT_MODE -> entry.privateKey
            else -> throw Exception("Invalid cipher mode parameter")
        }
        cipher!!.init(mode, key)
    }
}
