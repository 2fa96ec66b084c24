package com.solnovo.arcapture

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * The Scrivn account, from the phone: sign in, create one, pair by code, sign out
 * or delete it.
 *
 * Built on bare [AlertDialog] and the overlay's light dialog theme, through a
 * [ContextThemeWrapper] for the forms.
 */
class AccountScreen(
    private val activity: Activity,
    private val scrivn: ScrivnSend,
    private val say: (String) -> Unit,
) {
    /**
     * Opened only when an origin is first read or written.
     */
    private val prefs: SharedPreferences by lazy {
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
    }

    /** Says what there is to do, given who is signed in. */
    fun show() {
        // Scrivn is asked on a worker thread. Every step that touches the screen goes back through
        // ui.
        thread(name = "scrivn-account") {
            val stored = scrivn.storedAccount()
            if (stored == null) {
                ui { signedOut() }
                return@thread
            }
            val me = try {
                ScrivnApi(stored.origin, stored.token).account()
            } catch (e: Exception) {
                // Any other failure, including a Failure with another status, keeps the account.
                // The dialog then falls back to what the phone stored.
                if ((e as? ScrivnApi.Failure)?.status == 401) {
                    // Scrivn no longer honours this token: throw it away.
                    // Only a 401: a timeout or a closed radio is not a verdict.
                    CaptureLog.w(TAG, "account: Scrivn answered 401: dropping the account")
                    scrivn.forget()
                    // The account is forgotten off the UI thread. The user is told, then offered
                    // the signed-out choices.
                    ui {
                        toast(activity.getString(R.string.account_gone))
                        signedOut()
                    }
                    return@thread
                }
                null // otherwise it shows from what the phone already knows
            }
            // What Scrivn counted, kept at hand.
            scrivn.rememberScans(me?.allowance)
            val scans = me?.allowance?.summary
                // Or what the phone last heard, when this time the phone could not.
                ?: scrivn.knownScans()?.summary?.takeIf { it.isNotEmpty() }
                    ?.let { activity.getString(R.string.account_scans_last, it) }
            // An empty email from Scrivn counts as none, so the stored email is shown instead.
            val email = me?.email?.takeIf { it.isNotEmpty() } ?: stored.email
            ui { signedIn(stored, email, scans) }
        }
    }

    private fun signedOut() {
        // What there is to do without an account.
        val actions = listOf<Pair<Int, () -> Unit>>(
            R.string.account_sign_in to { signIn(prefill = "") },
            R.string.account_create to { createAccount() },
            R.string.account_pair_code to {
                scrivn.pairWithCode({}, {})
            },
            R.string.account_delete_how to { deleteHow() },
        )
        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.account_title_signed_out)
            .setItems(actions.map { activity.getString(it.first) }.toTypedArray()) { _, which ->
                actions[which].second()
            }
            .setNegativeButton(R.string.send_close, null)
            .show()
    }

    /** Says how an account is deleted, and offers to sign in to do it. */
    private fun deleteHow() {
        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.account_delete_how)
            .setMessage(R.string.account_delete_how_body)
            .setPositiveButton(R.string.account_sign_in) { _, _ -> signIn(prefill = "") }
            .setNegativeButton(R.string.send_close, null)
            .show()
    }

    private fun signedIn(account: PairingStore.PairedAccount, email: String, scans: String?) {
        // Who the phone acts for: the user and their organisation, once each.
        val who = listOf(account.userName, account.organizationName)
            .filter { it.isNotBlank() }.distinct().joinToString(" · ")
        val lines = buildList {
            add(who)
            // A pairing by code has no email to show, so it says so.
            add(email.ifEmpty { activity.getString(R.string.account_paired_by_code) })
            // Only a server other than the default is named in the message.
            if (account.origin != "https://captures.example") {
                add(activity.getString(R.string.send_paired_where, account.origin))
            }
        }
        // The scans, when there is a count to show.
        val scansLine = scans?.let { "\n\n$it" } ?: ""
        // And where they go.
        val whereScans = "\n\n" + activity.getString(R.string.account_where_scans_go)
        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.account_title)
            .setMessage(lines.filter { it.isNotBlank() }.joinToString("\n") + scansLine + whereScans)
            .setPositiveButton(R.string.send_close, null)
            .setNegativeButton(R.string.account_sign_out) { _, _ -> signOut(account) }
            .setNeutralButton(R.string.account_delete) { _, _ -> deleteAccount(account, error = null) }
            .show()
    }

    /**
     * Off the phone, and off Scrivn's side too where it can be reached.
     *
     * Scrivn is told; and the phone lets go even when Scrivn is out of reach.
     */
    private fun signOut(account: PairingStore.PairedAccount) {
        // A pairing by code has no email, so the organisation name is used in the confirmation
        // instead.
        val who = account.email.ifEmpty { account.organizationName }
        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.account_sign_out_title)
            .setMessage(activity.getString(R.string.account_sign_out_body, who))
            .setPositiveButton(R.string.account_sign_out) { _, _ ->
                thread(name = "scrivn-signout") {
                    try {
                        ScrivnApi(account.origin, account.token).signOut()
                    } catch (e: Exception) {
                        // Let go here either way. It stays listed on the account's
                        // devices at Scrivn.
                        CaptureLog.w(TAG, "sign out: Scrivn not told (${(e as? ScrivnApi.Failure)?.status ?: 0}); the token stays listed on its Account page")
                    }
                    // Runs after the try whatever Scrivn answered, so the phone always lets go
                    // once sign-out is confirmed.
                    scrivn.forget()
                    CaptureLog.i(TAG, "signed out")
                    ui {
                        val msg = activity.getString(R.string.account_signed_out)
                        say(msg)
                        toast(msg)
                    }
                }
            }
            .setNegativeButton(R.string.send_cancel, null)
            .show()
    }

    // --- Signing in ----------------------------------------------------------

    /** A debuggable build may be pointed at another server. */
    private val testBuild: Boolean
        get() = (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * What was last signed in to, so the next creation starts where it ended.
     *
     * Kept only on a debuggable build; otherwise always the default origin.
     */
    private fun lastOrigin(): String =
        if (testBuild) prefs.getString(KEY_ORIGIN, "https://captures.example")
            ?: "https://captures.example"
        else "https://captures.example"

    /** What the field holds, as an origin; null when it is not one. */
    private fun originFrom(field: EditText?): String? {
        // A null field means a build that is not debuggable. The default is returned and nothing
        // is written to prefs, so KEY_ORIGIN stays unset there.
        if (field == null) return "https://captures.example"
        val value = field.text.toString().trim().trimEnd('/')
        // Only the scheme is checked here. Anything after it is taken as typed.
        if (!value.startsWith("http://") && !value.startsWith("https://")) return null
        // The origin is stored as soon as it parses. That happens even when tapping "Forgot?", or
        // when the email or password check then stops the sign-in, so lastOrigin offers it next
        // time.
        prefs.edit().putString(KEY_ORIGIN, value).apply()
        return value
    }

    private fun signIn(prefill: String) {
        val form = Form()
        val email = form.field(R.string.account_email, InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, prefill)
        val password = form.field(R.string.account_password, InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD, "")
        // The field a tester points elsewhere with; only there on a debuggable build.
        val server = if (testBuild) form.field(R.string.account_server, InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_URI, lastOrigin()) else null

        // The buttons are taken from the dialog rather than given in the builder,
        // so that tapping them does not close the dialog before anything is known
        // about what was typed. "Forgot?" does not close either.
        val dialog = AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.account_sign_in_title)
            .setMessage(R.string.account_sign_in_body)
            .setView(form.view)
            .setPositiveButton(R.string.account_sign_in, null)
            .setNegativeButton(R.string.send_cancel, null)
            .setNeutralButton(R.string.account_forgot, null)
            .create()
        // getButton returns null until the dialog is shown, so the click handlers are set in the
        // show listener. Handlers set this way do not dismiss the dialog; each one dismisses only
        // once its checks pass.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                // At the server in the field, so that a second Scrivn gets its own page.
                val origin = originFrom(server) ?: "https://captures.example"
                open("$origin/forgot-password")
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val mail = email.text.toString().trim()
                // The password is not trimmed: leading and trailing spaces are part of it.
                val secret = password.text.toString()
                // Read before the blank checks, so the origin is stored even when the email or
                // password is missing.
                val origin = originFrom(server)
                // Blank fields are caught here, before anything is sent.
                if (mail.isEmpty()) {
                    email.error = activity.getString(R.string.account_need_email)
                    return@setOnClickListener
                }
                if (secret.isEmpty()) {
                    password.error = activity.getString(R.string.account_need_password)
                    return@setOnClickListener
                }
                // origin is null only when the server field exists, so server is never null here.
                if (origin == null) {
                    // A server has to start with http:// or https://.
                    server?.error = activity.getString(R.string.account_server_bad)
                    return@setOnClickListener
                }
                dialog.dismiss()
                submitSignIn(origin, mail, secret)
            }
        }
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
    }

    private fun submitSignIn(origin: String, email: String, password: String) {
        // The screen shows progress before the thread starts, so the user sees it at once.
        say(activity.getString(R.string.account_signing_in))
        // When one of the two parts is empty, trim drops the leftover space. This name labels the
        // device at Scrivn.
        val name = (Build.MANUFACTURER + " " + Build.MODEL).trim()
        thread(name = "scrivn-signin") {
            try {
                val signedIn = ScrivnApi(origin).signIn(email, password, name)
                // Scrivn's email for the account, or what the form held.
                val who = signedIn.email.ifEmpty { email }
                scrivn.adopt(
                    PairingStore.PairedAccount(
                        origin,
                        signedIn.token,
                        signedIn.organizationName,
                        signedIn.userName,
                        System.currentTimeMillis(),
                        who,
                    ),
                    signedIn.allowance,
                )
                // Only the organisation and origin are logged, never the email or password.
                CaptureLog.i(TAG, "signed in to ${signedIn.organizationName} at $origin")
                ui {
                    val msg = activity.getString(
                        R.string.account_signed_in,
                        signedIn.email.ifEmpty { email },
                    )
                    say(msg)
                    toast(msg)
                }
            } catch (e: Exception) {
                val failure = e as? ScrivnApi.Failure
                val status = failure?.status ?: 0
                CaptureLog.w(TAG, "sign in failed ($status)")
                // What Scrivn says is wrong is what is shown.
                ui {
                    // The retry reopens the form with the email filled in and the password blank.
                    failed(R.string.account_sign_in_failed, message(e)) { signIn(email) }
                }
            }
        }
    }

    // --- Creating -------------------------------------------------------------

    private fun createAccount() {
        // The sign-up has no server field. On a build that is not debuggable this is always the
        // default origin.
        val origin = lastOrigin()
        // Asked rather than guessed: whether signups are open is Scrivn's to know.
        thread(name = "scrivn-signup-open") {
            try {
                val (open, message) = ScrivnApi(origin).signupOpen()
                ui {
                    if (!open) {
                        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
                            .setTitle(R.string.account_closed_title)
                            .setMessage(message.ifEmpty { activity.getString(R.string.account_closed_body) })
                            .setPositiveButton(R.string.send_ok, null)
                            .show()
                    } else {
                        signUpForm(origin)
                    }
                }
            } catch (e: Exception) {
                // Reached when the openness check itself fails, not when signups are closed. The
                // retry asks again.
                ui { failed(R.string.account_create_failed, message(e)) { createAccount() } }
            }
        }
    }

    private fun signUpForm(origin: String) {
        val form = Form()
        val name = form.field(R.string.account_name, InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME, "")
        val email = form.field(R.string.account_email, InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "")
        val password = form.field(R.string.account_password_new, InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD, "")

        val dialog = AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.account_create_title)
            .setMessage(R.string.account_create_body)
            .setView(form.view)
            .setPositiveButton(R.string.account_create_ok, null)
            .setNegativeButton(R.string.send_cancel, null)
            // Opens the privacy policy without closing the form.
            .setNeutralButton(R.string.account_privacy, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                open(PRIVACY_POLICY_URL)
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val who = name.text.toString().trim()
                val mail = email.text.toString().trim()
                val secret = password.text.toString()
                // Obvious mistakes are caught here, before anything is sent.
                if (who.isEmpty()) {
                    name.error = activity.getString(R.string.account_need_name)
                    return@setOnClickListener
                }
                // Only an "@" is required; Scrivn judges the rest.
                if ("@" !in mail) {
                    email.error = activity.getString(R.string.account_need_email)
                    return@setOnClickListener
                }
                // Counted in chars, spaces included. With MIN_PASSWORD at 8, "abcdefg" is refused
                // and "abcdefgh" passes.
                if (secret.length < MIN_PASSWORD) {
                    password.error = activity.getString(R.string.account_password_short)
                    return@setOnClickListener
                }
                dialog.dismiss()
                submitSignUp(origin, who, mail, secret)
            }
        }
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
    }

    private fun submitSignUp(origin: String, name: String, email: String, password: String) {
        say(activity.getString(R.string.account_working))
        thread(name = "scrivn-signup") {
            try {
                ScrivnApi(origin).signUp(email, password, name)
                CaptureLog.i(TAG, "account made at $origin; waiting for the email to be confirmed")
                ui {
                    say(activity.getString(R.string.account_check_email_title))
                    AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
                        .setTitle(R.string.account_check_email_title)
                        .setMessage(activity.getString(R.string.account_check_email, email))
                        .setPositiveButton(R.string.account_sign_in) { _, _ -> signIn(prefill = email) }
                        .setNegativeButton(R.string.send_close, null)
                        .show()
                }
            } catch (e: Exception) {
                val failure = e as? ScrivnApi.Failure
                CaptureLog.w(TAG, "account not made (${failure?.status ?: 0})")
                // What Scrivn says was wrong is shown, and the form is offered again.
                ui { failed(R.string.account_create_failed, message(e)) { signUpForm(origin) } }
            }
        }
    }

    // --- Deleting -------------------------------------------------------------

    /** Asks for the password again before the account is deleted. */
    private fun deleteAccount(account: PairingStore.PairedAccount, error: String?) {
        val form = Form()
        val password = form.field(R.string.account_password, InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD, "")
        // Set before the dialog exists, so Scrivn's complaint shows beside the field as soon as
        // the form opens.
        if (error != null) password.error = error

        val dialog = AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.account_delete_title)
            .setMessage(R.string.account_delete_body)
            .setView(form.view)
            .setPositiveButton(R.string.account_delete, null)
            .setNegativeButton(R.string.send_cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val secret = password.text.toString()
                if (secret.isEmpty()) {
                    password.error = activity.getString(R.string.account_need_password)
                    return@setOnClickListener
                }
                dialog.dismiss()
                submitDelete(account, secret)
            }
        }
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
    }

    private fun submitDelete(account: PairingStore.PairedAccount, password: String) {
        say(activity.getString(R.string.account_working))
        thread(name = "scrivn-delete") {
            try {
                ScrivnApi(account.origin, account.token).deleteAccount(password)
                // The account is forgotten only once Scrivn confirms the deletion. Other failures
                // keep the token so the deletion can be tried again.
                scrivn.forget()
                CaptureLog.i(TAG, "account deleted")
                ui {
                    say(activity.getString(R.string.account_deleted_title))
                    AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
                        .setTitle(R.string.account_deleted_title)
                        .setMessage(R.string.account_deleted_body)
                        .setPositiveButton(R.string.send_ok, null)
                        .show()
                }
            } catch (e: Exception) {
                val failure = e as? ScrivnApi.Failure
                val status = failure?.status ?: 0
                CaptureLog.w(TAG, "account not deleted ($status)")
                // A failure that is not a ScrivnApi.Failure has status 0, so it falls to the else
                // branch and offers a retry.
                when (status) {
                    // Asked again, with what Scrivn said beside the password.
                    400 -> ui { deleteAccount(account, message(e)) }
                    // The token is no longer good: drop it.
                    401 -> {
                        // No retry is offered, since there is no longer a token to send the
                        // deletion with.
                        scrivn.forget()
                        ui {
                            failed(
                                R.string.account_delete_failed,
                                activity.getString(R.string.account_delete_signed_out),
                                retry = null,
                            )
                        }
                    }
                    else -> ui { failed(R.string.account_delete_failed, message(e)) { deleteAccount(account, null) } }
                }
            }
        }
    }

    // --- Where a mistake goes --------------------------------------------------

    /** Reported as Scrivn says it, when there is something it said. */
    private fun message(e: Exception): String =
        e.message ?: (e as? ScrivnApi.Failure)?.let { "Scrivn answered ${it.status}." } ?: e.toString()

    /**
     * With a null retry, the dialog has only a Close button.
     */
    private fun failed(title: Int, message: String, retry: (() -> Unit)?) {
        val dialog = AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(R.string.send_close, null)
        if (retry != null) {
            dialog.setPositiveButton(R.string.send_try_again) { _, _ -> retry() }
        }
        dialog.show()
    }

    private fun open(url: String) {
        try {
            // Where no app handles a web link, startActivity throws. The user gets a toast instead
            // of a crash.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            toast(activity.getString(R.string.send_no_browser))
        }
    }

    /** A column of labelled fields, for a dialog's view. */
    private inner class Form {
        /**
         * The fields take the dialog's light theme rather than the activity's, so they match the
         * dialog around them.
         */
        private val ctx = ContextThemeWrapper(activity, MainActivity.LIGHT_DIALOG)
        private val density = activity.resources.displayMetrics.density
        val view = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is given in dp and turned into pixels. For example, 20 dp at density 2.75
            // gives 55 px.
            val pad = (20 * density).toInt()
            setPadding(pad, (4 * density).toInt(), pad, 0)
        }

        fun field(label: Int, type: Int, value: String): EditText {
            view.addView(TextView(ctx).apply {
                setText(label)
                textSize = 13f
                setPadding(0, (8 * density).toInt(), 0, 0)
            })
            val edit = EditText(ctx).apply {
                inputType = type
                // Single line, so Enter does not put a line break into an email or password.
                setSingleLine(true)
                setText(value)
            }
            view.addView(edit)
            return edit
        }
    }

    private fun ui(block: () -> Unit) {
        activity.runOnUiThread {
            // Results come back from worker threads, often after the user has left. A dialog shown
            // on a finishing or destroyed activity's window fails, so the block is dropped then
            // and nothing is shown.
            if (!activity.isFinishing && !activity.isDestroyed) block()
        }
    }

    private fun toast(text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    companion object {
        private const val TAG = "ARCapture"
        private const val PREFS = "scrivn_account"
        private const val KEY_ORIGIN = "lastOrigin"

        /** The privacy policy, offered from the sign-up form. */
        const val PRIVACY_POLICY_URL =
            "https://www.termsfeed.com/live/00000000-0000-0000-0000-000000000000"

        // The shortest password the sign-up form accepts.
        const val MIN_PASSWORD = 8
    }
}
