// Stand-in for androidx.security.crypto's EncryptedSharedPreferences, written for this app's build:
// SharedPreferences over an app-private file whose keys and values are encrypted with keys derived
// from the MasterKey (javax.crypto). A key name is encrypted deterministically (AES-GCM under an IV
// taken from an HMAC of the name), so the same name finds the same entry; a value is encrypted with
// AES-GCM under a random IV, bound to its encrypted name. Only the members the app calls are served.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Reads go name(key) → read → typed, which strips the leading "S" or "L" tag that the Editor's
 * putString and putLong prepend before sealing.
 */
class EncryptedSharedPreferences private constructor(
    private val prefs: SharedPreferences,
    master: SecretKey,
) : SharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    private val nameIvKey = derive(master, "name-iv")
    private val nameKey = derive(master, "name")
    private val valueKey = derive(master, "value")

    private fun name(key: String): String {
        val iv = Mac.getInstance(HMAC).apply { init(nameIvKey) }.doFinal(key.toByteArray()).copyOf(IV_BYTES)
        return seal(nameKey, iv, key.toByteArray(), null)
    }

    /** "S" or "L" and the text of the value, or null when there is none. */
    private fun read(key: String): String? {
        val name = name(key)
        val stored = prefs.getString(name, null) ?: return null
        return try {
            val bytes = Base64.getDecoder().decode(stored)
            cipher(Cipher.DECRYPT_MODE, valueKey, bytes.copyOf(IV_BYTES), name)
                .doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES).toString(Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            throw SecurityException("Could not decrypt value. ${e.message}", e)
        } catch (e: IllegalArgumentException) {
            throw SecurityException("Could not decrypt value. ${e.message}", e)
        }
    }

    private fun typed(key: String, tag: Char): String? =
        read(key)?.let { if (it.first() == tag) it.substring(1) else throw ClassCastException("$key is not of type $tag") }

    override fun getString(key: String, defValue: String?): String? = typed(key, 'S') ?: defValue
    override fun getLong(key: String, defValue: Long): Long = typed(key, 'L')?.toLong() ?: defValue
    override fun edit(): SharedPreferences.Editor = Editor()

    /**
     * Here these reads and listener calls throw UnsupportedOperationException, unlike the library,
     * which serves every SharedPreferences member.
     */
    override fun contains(key: String): Boolean = unserved()
    override fun getAll(): Map<String, *> = unserved()
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? = unserved()
    override fun getInt(key: String, defValue: Int): Int = unserved()
    override fun getFloat(key: String, defValue: Float): Float = unserved()
    override fun getBoolean(key: String, defValue: Boolean): Boolean = unserved()
    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) = unserved()
    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) = unserved()

    private inner class Editor : SharedPreferences.Editor {
        private val edits = prefs.edit()

        private fun put(key: String, value: String?) = apply {
            val name = name(key)
            if (value == null) edits.remove(name)
            else edits.putString(name, seal(valueKey, ByteArray(IV_BYTES).also { random.nextBytes(it) }, value.toByteArray(), name))
        }

        override fun putString(key: String, value: String?): SharedPreferences.Editor = put(key, value?.let { "S$it" })
        override fun putLong(key: String, value: Long): SharedPreferences.Editor = put(key, "L$value")
        override fun remove(key: String): SharedPreferences.Editor = put(key, null)
        override fun commit(): Boolean = edits.commit()
        override fun apply() = edits.apply()

        // These editor calls also throw here, unlike the library's editor, which stores sets,
        // ints, floats and booleans and can clear the file.
        override fun putStringSet(key: String, values: Set<String>?): SharedPreferences.Editor = unserved()
        override fun putInt(key: String, value: Int): SharedPreferences.Editor = unserved()
        override fun putFloat(key: String, value: Float): SharedPreferences.Editor = unserved()
        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor = unserved()
        override fun clear(): SharedPreferences.Editor = unserved()
    }

    companion object {
        private const val HMAC = "HmacSHA256"
        private const val IV_BYTES = 12
        private val random = SecureRandom()

        /**
         * This stub ignores both scheme arguments, unlike the library, where they choose the key
         * and value encryption templates.
         */
        @JvmStatic
        fun create(
            context: Context,
            fileName: String,
            masterKey: MasterKey,
            prefKeyEncryptionScheme: PrefKeyEncryptionScheme,
            prefValueEncryptionScheme: PrefValueEncryptionScheme,
        ): SharedPreferences =
            EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), masterKey.key)

        private fun derive(master: SecretKey, purpose: String): SecretKey =
            SecretKeySpec(Mac.getInstance(HMAC).apply { init(master) }.doFinal(purpose.toByteArray()), "AES")

        private fun cipher(mode: Int, key: SecretKey, iv: ByteArray, aad: String?): Cipher =
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(mode, key, GCMParameterSpec(128, iv))
                aad?.let { updateAAD(it.toByteArray()) }
            }

        /** Base64 of the IV followed by the AES-GCM ciphertext. */
        private fun seal(key: SecretKey, iv: ByteArray, plain: ByteArray, aad: String?): String =
            Base64.getEncoder().encodeToString(iv + cipher(Cipher.ENCRYPT_MODE, key, iv, aad).doFinal(plain))

        private fun unserved(): Nothing = throw UnsupportedOperationException("not in the stand-in")
    }
}
