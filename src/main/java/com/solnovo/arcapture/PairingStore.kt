package com.solnovo.arcapture

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * The pairing, persisted.
 *
 * Storage is an EncryptedSharedPreferences file (AndroidX Security) whose master key lives in
 * the Android Keystore. Where that file cannot be opened, the pairing is kept in plain
 * app-private preferences instead.
 */
class PairingStore(context: Context) {

    data class PairedAccount(
        val origin: String,
        val token: String,
        val organizationName: String,
        val userName: String,
        val pairedAt: Long,
        /** The paired user's email; empty for pairings stored without one. */
        val email: String = "",
    )

    companion object {
        private const val TAG = "PairingStore"

        private const val FILE = "scrivn_pairing"

        /**
         * The plain preferences file, used when the encrypted one cannot be opened. When it can,
         * a pairing found here is moved into [FILE] and this file is deleted.
         */
        private const val PLAIN_FILE = "scrivn_pairing_plain"

        private const val KEY_ORIGIN = "origin"
        private const val KEY_TOKEN = "token"
        private const val KEY_ORGANIZATION = "organizationName"
        private const val KEY_USER = "userName"
        private const val KEY_PAIRED_AT = "pairedAt"
        private const val KEY_EMAIL = "email"

        /**
         * Opens the encrypted file, or null when that fails, so the caller falls back to the
         * plain file rather than crashing at startup.
         */
        private fun openEncrypted(context: Context): SharedPreferences? = try {
            EncryptedSharedPreferences.create(
                context,
                FILE,
                MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            CaptureLog.w(TAG, "Encrypted preferences could not be opened; keeping the pairing in plain app-private preferences", e)
            null
        }
    }

    private val app = context.applicationContext
    private val encrypted = openEncrypted(app)
    private val prefs = encrypted ?: app.getSharedPreferences(PLAIN_FILE, Context.MODE_PRIVATE)

    init {
        if (encrypted != null) adoptPlain(encrypted)
    }

    /**
     * Reads the stored pairing.
     *
     * A value that cannot be read — for example one EncryptedSharedPreferences can no longer
     * decrypt — throws out of getString(). Rather than failing on every launch, the stored
     * pairing is then dropped and reported as unpaired, so the user can pair again.
     */
    fun load(): PairedAccount? = try {
        readAccount(prefs)
    } catch (e: RuntimeException) {
        CaptureLog.w(TAG, "The pairing could not be read and was dropped (${e.javaClass.simpleName})")
        dropKeys(prefs)
        null
    }

    /** A complete pairing, or null when origin or token is missing or empty. */
    private fun readAccount(from: SharedPreferences): PairedAccount? {
        val origin = from.getString(KEY_ORIGIN, null) ?: return null
        val token = from.getString(KEY_TOKEN, null) ?: return null
        if (origin.isEmpty() || token.isEmpty()) return null
        return PairedAccount(
            origin = origin,
            token = token,
            organizationName = from.getString(KEY_ORGANIZATION, "") ?: "",
            userName = from.getString(KEY_USER, "") ?: "",
            pairedAt = from.getLong(KEY_PAIRED_AT, 0L),
            email = from.getString(KEY_EMAIL, "") ?: "",
        )
    }

    /** With encryption available: carry a pairing from the plain file across, then delete that file. */
    private fun adoptPlain(into: SharedPreferences) {
        val plain = app.getSharedPreferences(PLAIN_FILE, Context.MODE_PRIVATE)
        val stored = try {
            readAccount(plain)
        } catch (e: RuntimeException) {
            null
        }
        if (stored != null && try { readAccount(into) } catch (e: RuntimeException) { null } == null) {
            // commit(), not apply(): the delete below must not run ahead of the write.
            write(into, stored, commit = true)
            CaptureLog.i(TAG, "Moved the pairing from plain preferences into the encrypted file")
        }
        if (plain.all.isNotEmpty()) app.deleteSharedPreferences(PLAIN_FILE)
    }

    fun save(account: PairedAccount) = write(prefs, account, commit = false)

    private fun write(to: SharedPreferences, account: PairedAccount, commit: Boolean) {
        val editor = to.edit()
            .putString(KEY_ORIGIN, account.origin)
            .putString(KEY_TOKEN, account.token)
            .putString(KEY_ORGANIZATION, account.organizationName)
            .putString(KEY_USER, account.userName)
            .putLong(KEY_PAIRED_AT, account.pairedAt)
            .putString(KEY_EMAIL, account.email)
        if (commit) editor.commit() else editor.apply()
    }

    fun clear() {
        dropKeys(prefs)
        // The keys are dropped from the file in use; the other file is deleted outright.
        app.deleteSharedPreferences(if (encrypted != null) PLAIN_FILE else FILE)
    }

    private fun dropKeys(from: SharedPreferences) {
        from.edit()
            .remove(KEY_ORIGIN)
            .remove(KEY_TOKEN)
            .remove(KEY_ORGANIZATION)
            .remove(KEY_USER)
            .remove(KEY_PAIRED_AT)
            .remove(KEY_EMAIL)
            .commit()
    }
}
