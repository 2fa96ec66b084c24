// Stand-in for androidx.security.crypto's MasterKey, written for this app's build. The Android
// Keystore is part of the device: here the AES-256 key is generated once and kept under its alias in
// an app-private preferences file (the stand-in keystore), where EncryptedSharedPreferences reads it back.
package androidx.security.crypto

import android.content.Context
import java.util.Base64
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class MasterKey private constructor(internal val key: SecretKey) {
    enum class KeyScheme { AES256_GCM }

    class Builder(context: Context) {
        private val app = context.applicationContext

        fun setKeyScheme(scheme: KeyScheme): Builder = this

        fun build(): MasterKey = synchronized(MasterKey::class.java) {
            val store = app.getSharedPreferences(KEYSTORE_FILE, Context.MODE_PRIVATE)
            val kept = store.getString(DEFAULT_MASTER_KEY_ALIAS, null)
            val bytes = if (kept != null) Base64.getDecoder().decode(kept) else {
                val made = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded
                check(store.edit().putString(DEFAULT_MASTER_KEY_ALIAS, Base64.getEncoder().encodeToString(made)).commit())
                made
            }
            MasterKey(SecretKeySpec(bytes, "AES"))
        }
    }

    companion object {
        private const val DEFAULT_MASTER_KEY_ALIAS = "_androidx_security_master_key_"
        private const val KEYSTORE_FILE = "standin_keystore"
    }
}
