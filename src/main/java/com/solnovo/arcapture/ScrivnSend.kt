/*
 * Keeps captured scans in an on-phone outbox and drains them to a remote server, pairs the phone
 * with an account through a scanned or typed code, and counts free-scan uses before a capture is
 * shared. A send flows from send through sendPaired, which builds one part per level and folds the
 * exterior into the first part. It then goes through pickClaim, which fetches the claim list or
 * falls back to a kept copy, and through chooseClaim and chooseLevel. Finally queueAndSend writes
 * the entry and drainNow sends it. Store, file and network work runs on worker threads, and every
 * UI change is posted back through ui. The threads share draining, drainAgain and pressed. busy is
 * set once a job is built and cleared by done. A 401 from the server drops the pairing, and a
 * drain that stops offline schedules a retry whose delay doubles each time.
 */
package com.solnovo.arcapture

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Sends tap captures to Scrivn and pairs the phone with a Scrivn account.
 *
 * A scan is first kept on the phone in an outbox ([SendQueue]) and then
 * drained to Scrivn; what could not go out waits there and is retried.
 */
class ScrivnSend(
    private val activity: Activity,
    private val say: (String) -> Unit,
    private val updateButtons: () -> Unit,
    private val shots: () -> List<WalkPlan.Shot> = { emptyList() },
    private val awaitPhotos: () -> Boolean = { true },
    private val sideStills: () -> List<SideStills.Still> = { emptyList() },
    private val capturing: () -> Boolean = { false },
) {

    companion object {
        private const val TAG = "ARCapture"
        /**
         * The retry delay starts here and doubles after each drain that stops offline, capped at
         * MAX_RETRY_MS: 15 s, then 30 s, then 60 s, and 60 s from then on.
         */
        private const val FIRST_RETRY_MS = 15_000L
        private const val MAX_RETRY_MS = 60_000L
        /**
         * The free-scan count handed to FreeScans.refusal when a 402 answer carries no message of
         * its own.
         */
        private const val SCAN_FREE_DEFAULT = 3
        /**
         * The name of the private SharedPreferences file that holds the origin, organization, id
         * and url of the claim last sent into.
         */
        private const val PREFS_LAST_CLAIM = "scrivn_last_claim"

        /** The room names of the claim last picked to send into; kept for the life of the process. */
        var lastRoomNames: List<String> = emptyList()
            private set

        /**
         * A null claim, meaning a new one, leaves the previous list in place rather than emptying
         * it.
         */
        fun rememberRooms(claim: ScrivnApi.ClaimItem?) {
            if (claim != null) lastRoomNames = claim.roomNames
        }
    }

    /** Opens the account screen instead of asking for a pairing code, when set. */
    var openAccount: (() -> Unit)? = null

    /** null until the store has answered, then whether an account is paired. */
    var paired: Boolean? = null
        private set

    /** How many scans wait in the outbox, and how many of them were refused. */
    var waiting = 0
        private set
    var waitingRefused = 0
        private set

    /** Whether scans wait in the outbox with no pairing to send them. */
    var waitingUnpaired = false
        private set

    // Set by sendPaired once a job is built and cleared only by done; send returns at once while
    // it is set.
    var busy = false
        private set

    /** Only one drain runs at a time. */
    private val draining = AtomicBoolean(false)

    /** Set by every call to [drainNow]; a running drain takes another pass while it is set. */
    @Volatile private var drainAgain = false

    /** The id of the outbox entry the user just sent, while its outcome is awaited. */
    @Volatile private var pressed: String? = null

    // The outbox lives in the "outbox" directory under the app's files dir and is created on first
    // use, like the two stores below.
    private val queue: SendQueue by lazy { SendQueue(File(activity.filesDir, "outbox")) }
    private val store: PairingStore by lazy { PairingStore(activity) }
    private val uses: ScanUseStore by lazy { ScanUseStore(activity) }
    // Bound to the main looper, so a scheduled retry calls drainNow from the UI thread.
    private val retryHandler = Handler(Looper.getMainLooper())
    // The wait before the next retry. It is reset to FIRST_RETRY_MS when a scan is queued, when
    // the user asks to send now, and after any drain that did not stop offline.
    private var retryDelay = FIRST_RETRY_MS
    private val retryRun = Runnable { drainNow() }

    // Reads the store on a worker thread, then updates paired and redraws the buttons only when
    // the answer differs from the current value.
    fun refreshPaired() {
        thread(name = "scrivn-store") {
            val yes = store.load() != null
            ui {
                if (paired != yes) {
                    paired = yes
                    updateButtons()
                }
            }
        }
    }

    /** Sends the open capture. */
    fun send(
        capturing: Boolean,
        capture: TapCapture,
        captureId: String,
        capturedAt: String,
    ) {
        // A send during capture is refused with a short toast and nothing else happens.
        if (capturing) {
            toast(R.string.send_stop_first, short = true)
            return
        }
        if (busy) return

        // With no account, either the account screen opens, if one is set, or the pairing dialog
        // runs. Both its success and give-up paths only call done, so after pairing the user taps
        // send again.
        withAccount({
            val doorToDoor = openAccount
            if (doorToDoor != null) doorToDoor() else pairFirst({ done() }, ::done)
        }) { _ ->
            sendPaired(capture, captureId, capturedAt)
        }
    }

    /** What the paired branch of [send] does, once the account is read. */
    private fun sendPaired(
        capture: TapCapture,
        captureId: String,
        capturedAt: String,
    ) {
        // The walk's shots are read once here and shared by every level part below.
        val walk = shots()
        // Only rooms that have both an outline and dims go up; the rest are left out of every part
        // and of the room counts.
        val rooms = capture.roomList.filter { it.outline() != null && it.dims() != null }
        // The level of the first usable room; the sort below keeps it first, since false sorts
        // before true and sortedBy is stable for the rest.
        val mainLevel = rooms.firstOrNull()?.level
        // Each level goes up as its own part.
        val multi = capture.levels.size > 1
        val levels = rooms.map { it.level }.distinct()
            .sortedBy { it != mainLevel }

        // A level whose sketch JSON cannot be built is dropped, so levelParts may be shorter than
        // levels or empty.
        val levelParts = levels.mapNotNull { level ->
            val json = TapSketchJson.build(capture, walk, level) ?: return@mapNotNull null
            Part(
                level = level,
                name = if (multi) capture.levelName(level) else null,
                tapsJson = json,
                roomCount = rooms.count { it.level == level },
                photos = if (multi) walk.filter { capture.levelOfEpoch(it.epoch) == level } else walk,
            )
        }
        // The exterior goes into the first part, or is a part of its own when there are no rooms.
        val elevations = if (rooms.isNotEmpty()) capture.theta else Float.NaN
        // Only stills whose side has an elevation in the exterior are kept for it.
        val exteriorStills = sideStills()
            .filter { capture.exterior.elevation(it.side) != null }
        // A failed exterior build is logged and the send goes on with the level parts alone.
        val exteriorJson = try {
            ExteriorJson.build(
                capture.exterior,
                elevations,
                captureId,
                capturedAt,
                exteriorStills,
            )
        } catch (e: Exception) {
            CaptureLog.e(TAG, "send: the exterior not built", e)
            null
        }
        // Exterior stills become shots only when the exterior JSON exists, so they are never
        // attached to a part without it.
        val exteriorWalk = if (exteriorJson == null) emptyList() else exteriorStills.map { it.shot() }
        // There are three cases. With no exterior, the level parts go as they are. With an
        // exterior but no level parts, one part on level 0 with no rooms is built from the
        // exterior alone. With both, the exterior is merged into the first part's JSON and its
        // stills are appended to that part's photos, while later parts stay unchanged.
        val exteriorParts = when {
            exteriorJson == null -> levelParts
            levelParts.isEmpty() -> listOf(
                Part(
                    level = 0, name = null,
                    tapsJson = ExteriorJson.intoCapture(null, exteriorJson),
                    roomCount = 0, photos = exteriorWalk,
                ),
            )
            else -> {
                val first = levelParts[0]
                listOf(
                    Part(
                        level = first.level, name = first.name,
                        tapsJson = ExteriorJson.intoCapture(first.tapsJson, exteriorJson),
                        roomCount = first.roomCount,
                        photos = first.photos + exteriorWalk,
                    ),
                ) + levelParts.drop(1)
            }
        }
        // Nothing to send. When the capture is not empty and its current outline reports an error,
        // the toast names that error; otherwise a plain nothing-to-send toast is shown.
        if (exteriorParts.isEmpty()) {
            val why = capture.current.outlineError()
            val message = if (!capture.isEmpty && why != null) {
                activity.getString(R.string.send_not_closed, why)
            } else {
                activity.getString(R.string.send_nothing)
            }
            toast(message)
            return
        }
        // The number of footprint sides sent, 0 when no exterior went into the parts.
        val exteriorSides = if (exteriorJson == null) 0 else capture.exterior.footprint().sides.size
        val job = Job(
            exteriorParts, captureId = captureId, capturedAt = capturedAt,
            exteriorSides = exteriorSides,
        )
        // From here until done runs, further taps on send are ignored.
        busy = true
        updateButtons()
        CaptureLog.i(TAG, "send: ${job.roomCount} room(s), capture ${job.captureId} at ${job.capturedAt}, " +
            exteriorParts.joinToString("; ") { part ->
                val label = part.name?.let { " ($it)" } ?: ""
                "level ${part.level}$label: ${part.roomCount} room(s), ${part.tapsJson.length} chars"
            } + if (exteriorSides > 0) "; the exterior, $exteriorSides side(s), in the first" else "")
        // The account is read again because it may have been dropped since send. If it is gone, a
        // successful pairing goes straight to picking a claim, and giving up calls done to clear
        // busy.
        withAccount({ pairFirst({ account -> pickClaim(account, job) }, ::done) }) { account ->
            pickClaim(account, job)
        }
    }

    fun storedAccount(): PairingStore.PairedAccount? = store.load()

    /** Stores a paired account, and what it is known to have left of its free scans. */
    fun adopt(account: PairingStore.PairedAccount, allowance: ScrivnApi.Allowance? = null) {
        // Compares against what was stored before saving, so a re-pair with the same origin and
        // token keeps the counted uses.
        val before = store.load()
        // A different account: what the last one counted says nothing about this one.
        if (before == null || before.origin != account.origin || before.token != account.token) {
            uses.clear()
        }
        store.save(account)
        // Without an allowance the known count is left as it is, apart from the clear above.
        if (allowance != null) uses.remember(FreeScans.known(allowance))
        // Posted to the UI thread because adopt is also called from the pairing worker thread.
        ui {
            paired = true
            updateButtons()
        }
    }

    // Drops the account, the free-scan counts and the remembered claim together; the paired flag
    // is set on the UI thread.
    fun forget() {
        store.clear()
        uses.clear()
        rememberClaim(null, null, null)
        ui {
            paired = false
            updateButtons()
        }
    }

    private val claimPrefs: SharedPreferences get() =
        activity.getSharedPreferences(PREFS_LAST_CLAIM, Context.MODE_PRIVATE)

    /** Remembers the claim last sent into, or forgets it when [account] or [id] is null. */
    private fun rememberClaim(account: PairingStore.PairedAccount?, id: String?, url: String?) {
        // clear() comes first, so a field from an earlier claim, such as its url, never survives
        // into one that has none.
        val edit = claimPrefs.edit().clear()
        if (account != null && id != null) {
            edit.putString("origin", account.origin)
                .putString("organization", account.organizationName)
                .putString("id", id)
            // queueAndSend stores the claim without a url; drainLoop stores it again with the url
            // once the scan lands.
            if (url != null) edit.putString("url", url)
        }
        edit.apply()
    }

    // Returns null when origin or id is missing, and an empty organization when only that is
    // missing.
    private fun lastClaim(): OutsideInScrivn.Claim? {
        val origin = claimPrefs.getString("origin", null) ?: return null
        val claimId = claimPrefs.getString("id", null) ?: return null
        val organization = claimPrefs.getString("organization", null)
        return OutsideInScrivn.Claim(origin, organization ?: "", claimId, claimPrefs.getString("url", null))
    }

    /** Opens Scrivn in the browser. The store is read off the main thread. */
    fun openOutside() {
        // The store is read on a worker thread. A failing read opens with no account rather than
        // stopping, and the browser is started back on the UI thread.
        thread(name = "scrivn-open") {
            val account = try { store.load() } catch (_: Exception) { null }
            val url = OutsideInScrivn.openUrl(account?.origin, account?.organizationName, lastClaim())
            // The log only tells the two kinds of URL apart by whether it ends in "/claims".
            CaptureLog.i(TAG, "outside: Open Scrivn -> " + if (url.endsWith("/claims")) "the claim list" else "the last claim")
            ui { open(url) }
        }
    }

    fun knownScans(): FreeScans.Known? = uses.known()

    fun rememberScans(allowance: ScrivnApi.Allowance?) {
        if (allowance != null) uses.remember(FreeScans.known(allowance))
    }

    // Removing the capture from the pending list keeps flushUses from reporting it a second time.
    fun noteCounted(captureId: String, allowance: ScrivnApi.Allowance?) {
        rememberScans(allowance)
        uses.markCounted(captureId)
        uses.removePending(captureId)
    }

    fun pairWithCode(then: (PairingStore.PairedAccount) -> Unit, onGiveUp: () -> Unit) {
        pairFirst(then, onGiveUp)
    }

    /**
     * Has Scrivn count the capture before it is shared, then runs [then].
     * With no answer from Scrivn the use is counted on the phone and told later.
     */
    fun beforeShare(captureId: String, then: () -> Unit) {
        // The outcome decides whether then runs: it runs on success, on 401, on other 4xx answers
        // and on an offline go, but not when the share is refused.
        thread(name = "scrivn-share") {
            val account = store.load()
            // With no paired account, the share goes ahead without being counted anywhere.
            if (account == null) {
                ui { then() }
                return@thread
            }
            try {
                // The server counts the use; on success its allowance replaces the one the phone
                // knew, and the capture is marked counted.
                val allowance = ScrivnApi(account.origin, account.token).useScan(captureId)
                uses.remember(FreeScans.known(allowance))
                uses.markCounted(captureId)
                uses.removePending(captureId)
                // For example, used 2 with limit 3 logs "(2 of 3)"; with no limit only "(2)" is
                // logged.
                val of = allowance.limit?.let { " of $it" } ?: ""
                CaptureLog.i(TAG, "share: Scrivn counted the capture (${allowance.used}$of)")
                ui { then() }
            } catch (e: Exception) {
                // An exception that is not a ScrivnApi.Failure gets status 0 and is treated like
                // no answer in the else branch.
                val failure = e as? ScrivnApi.Failure
                val status = failure?.status ?: 0
                when {
                    // 402 means no free scans are left: the failure's allowance is remembered if
                    // it has one, and the dialog shows the server's message or the default
                    // refusal.
                    status == 402 -> {
                        failure?.allowance?.let { uses.remember(FreeScans.known(it)) }
                        CaptureLog.i(TAG, "share: refused, no free scans left")
                        ui { refuseShare(failure?.message ?: FreeScans.refusal(SCAN_FREE_DEFAULT)) }
                    }
                    // The account is forgotten on a 401, but the share still goes ahead uncounted.
                    status == 401 -> {
                        CaptureLog.w(TAG, "share: Scrivn answered 401: dropping the account")
                        forget()
                        ui { then() }
                    }
                    // Any other 4xx lets the share go ahead without counting it and without adding
                    // it to pending.
                    status in 400..499 -> ui { then() }
                    else -> {
                        val now = System.currentTimeMillis()
                        // A capture is seen if the server already counted it or it already waits
                        // in pending.
                        val seen = captureId in uses.counted() || captureId in uses.pending()
                        when (val decision = FreeScans.offline(uses.known(), seen, now)) {
                            is FreeScans.Decision.Refuse -> ui { refuseShare(decision.message) }
                            FreeScans.Decision.Go -> {
                                // Only the first offline share of a capture is added to pending
                                // and lowers the known count, so sharing it again offline does not
                                // use up a second scan.
                                if (!seen) {
                                    uses.addPending(captureId)
                                    uses.remember(FreeScans.afterOfflineUse(uses.known(), now))
                                }
                                CaptureLog.i(TAG, "share: no answer from Scrivn ($status); counted when the signal is back")
                                ui { then() }
                            }
                        }
                    }
                }
            }
        }
    }

    // Only shows the dialog; the caller's then is not run, so the share does not happen.
    private fun refuseShare(message: String) {
        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.account_no_scans_title)
            .setMessage(message)
            .setPositiveButton(R.string.send_ok, null)
            .show()
    }

    /** Tells Scrivn about the captures shared while it could not be reached. */
    private fun flushUses() {
        // Nothing is done with an empty pending list or with no stored account; the entries are
        // told to the server one at a time in list order.
        val pending = uses.pending()
        if (pending.isEmpty()) return
        val account = store.load() ?: return
        val api = ScrivnApi(account.origin, account.token)
        for (captureId in pending) {
            try {
                uses.remember(FreeScans.known(api.useScan(captureId)))
                uses.markCounted(captureId)
                uses.removePending(captureId)
            } catch (e: Exception) {
                val status = (e as? ScrivnApi.Failure)?.status ?: 0
                // Refused for good: it stops waiting. Anything else is tried again later.
                if (status in 400..499 && status != 401 && status != 429) {
                    uses.removePending(captureId)
                    continue
                }
                return
            }
        }
        // Only reached when the loop runs to its end, and the count includes any captures that
        // were dropped as refused.
        CaptureLog.i(TAG, "uses: ${pending.size} capture(s) shared with no signal told to Scrivn")
    }

    /** Reads the account off the main thread, then runs [onNone] or [then] on it. */
    private fun withAccount(onNone: () -> Unit, then: (PairingStore.PairedAccount) -> Unit) {
        // Both callbacks run on the UI thread and are skipped if the activity is finishing.
        thread(name = "scrivn-store") {
            val account = store.load()
            ui { if (account == null) onNone() else then(account) }
        }
    }

    // Ends a send: clears busy and redraws the buttons. It is used as the give-up path of most
    // dialogs.
    internal fun done() {
        busy = false
        updateButtons()
    }

    // Says the send was cancelled, then ends it like any other outcome.
    private fun cancelled() {
        say(activity.getString(R.string.send_cancelled))
        done()
    }

    // ---------------------------------------------------------------------
    // Pairing
    // ---------------------------------------------------------------------

    private fun pairFirst(then: (PairingStore.PairedAccount) -> Unit, onGiveUp: () -> Unit) {
        // Offers three ways on: scan a code, type a code, or cancel. Cancelling by back or outside
        // tap also counts as giving up.
        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.send_pair_title)
            .setMessage(R.string.send_pair_message)
            .setPositiveButton(R.string.send_pair_scan) { _, _ -> scanCode(then, onGiveUp) }
            .setNeutralButton(R.string.send_pair_type) { _, _ -> typeCode(then, onGiveUp) }
            .setNegativeButton(R.string.send_cancel) { _, _ -> onGiveUp() }
            .setOnCancelListener { onGiveUp() }
            .show()
    }

    /** Debuggable builds accept any host in a pairing code. */
    private val anyHost: Boolean get() =
        (activity.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private fun scanCode(
        then: (PairingStore.PairedAccount) -> Unit,
        onGiveUp: () -> Unit,
    ) {
        // Restricted to QR codes; anything read is still checked by Pairing.parse.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        // The ML Kit code scanner runs its own scanning screen and reports back through the
        // listeners below.
        val scanner = GmsBarcodeScanning.getClient(activity, options)
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                val raw = barcode.rawValue.orEmpty()
                // A QR that does not parse as a pairing code shows a toast and returns to the
                // pairing choice rather than giving up.
                val target = Pairing.parse(raw, anyHost)
                if (target == null) {
                    CaptureLog.w(TAG, "scanned a QR that is not a pairing code")
                    toast(R.string.send_pair_not_a_code)
                    pairFirst(then, onGiveUp)
                } else {
                    pair(target, then, onGiveUp)
                }
            }
            .addOnCanceledListener { onGiveUp() }
            .addOnFailureListener { e ->
                CaptureLog.w(TAG, "code scanner not available: ${e.message}")
                // When the scanner cannot run, it falls back to typing the code.
                toast(R.string.send_pair_no_scanner)
                typeCode(then, onGiveUp)
            }
    }

    private fun typeCode(
        then: (PairingStore.PairedAccount) -> Unit,
        onGiveUp: () -> Unit,
    ) {
        // Converts dp to pixels for the 20 dp side padding below.
        val dp = activity.resources.displayMetrics.density
        val wrapper = ContextThemeWrapper(activity, MainActivity.LIGHT_DIALOG)
        val field = EditText(wrapper).apply {
            // Capital letters and no suggestions; the AllCaps filter also uppercases pasted text.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            filters = arrayOf(InputFilter.AllCaps())
            imeOptions = EditorInfo.IME_ACTION_DONE
            isSingleLine = true
            hint = activity.getString(R.string.send_code_hint)
        }
        val box = FrameLayout(wrapper).apply {
            val pad = (20 * dp).toInt()
            setPadding(pad, 0, pad, 0)
            addView(field)
        }
        // The positive button gets no listener here, because a listener set through the builder
        // would always close the dialog.
        val dlg = AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.send_pair_title)
            .setMessage(R.string.send_code_prompt)
            .setView(box)
            .setPositiveButton(R.string.send_pair_ok, null)
            .setNegativeButton(R.string.send_cancel) { _, _ -> onGiveUp() }
            .setOnCancelListener { onGiveUp() }
            .create()
        // The buttons only exist once the dialog is shown, so the replacement listener is attached
        // here.
        dlg.setOnShowListener {
            fun submit() {
                // A code that does not parse shows an error on the field and keeps the dialog
                // open.
                val target = Pairing.parse(field.text.toString(), anyHost)
                if (target == null) {
                    field.error = activity.getString(R.string.send_code_bad)
                } else {
                    dlg.dismiss()
                    pair(target, then, onGiveUp)
                }
            }
            // Its own click listener, so a bad code does not close the dialog.
            (dlg.getButton(AlertDialog.BUTTON_POSITIVE)).setOnClickListener { submit() }
            // The keyboard's done action submits just like the button; other actions are left to
            // the field.
            field.setOnEditorActionListener { _, action, _ ->
                if (action == EditorInfo.IME_ACTION_DONE) {
                    submit()
                    true
                } else false
            }
            field.requestFocus()
        }
        // Asks for the keyboard to be shown together with the dialog.
        dlg.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE,
        )
        dlg.show()
    }

    private fun pair(
        target: PairingTarget,
        then: (PairingStore.PairedAccount) -> Unit,
        onGiveUp: () -> Unit,
    ) {
        // Trimmed so that an empty manufacturer or model leaves no stray space.
        val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        say(activity.getString(R.string.send_pairing))
        CaptureLog.i(TAG, "pairing with ${target.origin} as $device")
        thread(name = "scrivn-pair") {
            try {
                // This runs without a token; the code is normalised by Pairing.formatCode before
                // it is sent.
                val paired = ScrivnApi(target.origin).pair(Pairing.formatCode(target.code), device)
                // The pairing time is taken from the phone's clock.
                val account = PairingStore.PairedAccount(
                    target.origin,
                    paired.token,
                    paired.organizationName,
                    paired.userName,
                    System.currentTimeMillis(),
                )
                // Stored without an allowance; adopt clears the counted uses if this is a
                // different account from the stored one.
                adopt(account)
                CaptureLog.i(TAG, "paired with ${account.organizationName} as ${account.userName} " +
                    "at ${account.origin}")
                ui {
                    val done = activity.getString(R.string.send_paired, account.organizationName, account.userName)
                    say(done)
                    toast(done)
                    then(account)
                }
            } catch (e: Exception) {
                // Status 0 means no server answer, which decides what try-again does below.
                val status = (e as? ScrivnApi.Failure)?.status ?: 0
                CaptureLog.w(TAG, "pairing failed ($status): ${e.message}")
                ui {
                    say(activity.getString(R.string.send_pair_failed, e.text))
                    failDialog(
                        R.string.send_pair_failed_title,
                        e.text,
                        onGiveUp,
                    ) {
                        // Scrivn never answered: the same code is worth another try.
                        // Otherwise it goes back to asking for a code.
                        if (status == 0) pair(target, then, onGiveUp)
                        else pairFirst(then, onGiveUp)
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Claim, level, walk
    // ---------------------------------------------------------------------

    private fun pickClaim(account: PairingStore.PairedAccount, job: Job) {
        // The fetch runs on a worker thread; choosing always ends on the UI thread, with a live or
        // a kept list.
        say(activity.getString(R.string.send_loading_claims))
        thread(name = "scrivn-claims") {
            try {
                // The raw text is kept along with its parsed claims, so a later offline send can
                // parse the same list again.
                val body = ScrivnApi(account.origin, account.token).claimsText()
                val claims = ScrivnApi.parseClaims(body)
                CaptureLog.i(TAG, "claims: ${claims.size} from ${account.origin}")
                // Kept only after parsing succeeds; a parse failure goes to the kept-list fallback
                // like a network failure.
                keepClaims(account, body)
                ui { chooseClaim(account, job, claims) }
            } catch (e: Exception) {
                val status = (e as? ScrivnApi.Failure)?.status ?: 0
                CaptureLog.w(TAG, "claims failed ($status): ${e.message}")
                // A 401 drops the pairing and restarts pairing with this same job instead of
                // falling back.
                if (status == 401) {
                    ui { unpaired(job) }
                    return@thread
                }
                // Falls back to the claim list kept on the phone.
                val stored = keptClaims(account)
                CaptureLog.i(TAG, "claims: ${stored?.second?.size ?: 0} kept on the phone" +
                    if (stored == null) "" else " from ${stored.first}")
                // offlineSince is the kept list's fetch time, or 0 with an empty list when nothing
                // belongs to this account.
                ui { chooseClaim(account, job, stored?.second.orEmpty(), offlineSince = stored?.first ?: 0L) }
            }
        }
    }

    // ---------------------------------------------------------------------
    // The claim list, kept on the phone
    // ---------------------------------------------------------------------

    private val claimsFile: File get() = File(activity.filesDir, "scrivn_claims.json")

    // Keeps the raw list with its fetch time, origin and organization in one JSON file. A failed
    // write is only logged.
    private fun keepClaims(account: PairingStore.PairedAccount, text: String) {
        try {
            val json = JSONObject()
                .put("at", System.currentTimeMillis())
                .put("origin", account.origin)
                .put("organization", account.organizationName)
                .put("claims", text)
                .toString()
            claimsFile.writeText(json)
        } catch (e: Exception) {
            CaptureLog.w(TAG, "claims: could not keep the list: ${e.message}")
        }
    }

    /** The kept list and when it was fetched, if it belongs to [account]. */
    private fun keptClaims(account: PairingStore.PairedAccount): Pair<Long, List<ScrivnApi.ClaimItem>>? {
        // A missing file, bad JSON or missing key returns null, as does a list kept for another
        // origin or organization.
        try {
            val json = JSONObject(claimsFile.readText())
            if (json.getString("origin") == account.origin &&
                json.optString("organization") == account.organizationName
            ) {
                return json.getLong("at") to ScrivnApi.parseClaims(json.getString("claims"))
            }
        } catch (_: Exception) {
        }
        return null
    }

    // Clears only the account, not the free-scan counts, then asks to pair and carries on to the
    // claim list with the same job; giving up calls done.
    private fun unpaired(job: Job) {
        CaptureLog.w(TAG, "Scrivn answered 401: dropping the pairing")
        thread(name = "scrivn-store") {
            store.clear()
            ui {
                paired = false
                say(activity.getString(R.string.send_unpaired_now))
                toast(R.string.send_unpaired_now)
                pairFirst({ account -> pickClaim(account, job) }, ::done)
            }
        }
    }

    /** [offlineSince] is when a kept list was fetched; 0 when there was none to fall back to. */
    private fun chooseClaim(
        account: PairingStore.PairedAccount,
        job: Job,
        claims: List<ScrivnApi.ClaimItem>,
        offlineSince: Long? = null,
    ) {
        // A null offlineSince (a live list) or a non-zero one (a kept list) reports the number
        // loaded or none; 0 means the fallback found nothing.
        val status = if (offlineSince == null || offlineSince != 0L) {
            if (claims.isEmpty()) {
                activity.getString(R.string.send_no_claims, account.organizationName)
            } else {
                activity.resources.getQuantityString(
                    R.plurals.send_claims_loaded, claims.size, claims.size, account.organizationName,
                )
            }
        } else {
            activity.getString(R.string.send_claims_offline_none)
        }
        say(status)
        // Index 0 is always the new-claim item, so claim i sits at index i + 1; picking index 2
        // sends claims[1].
        val items = arrayOf(activity.getString(R.string.send_new_claim)) + claims.map {
            if (it.subtitle.isEmpty()) it.title else "${it.title} \u2013 ${it.subtitle}"
        }
        // With a kept list, the title shows its fetch time in the short date and time format.
        val title = if (offlineSince != null && offlineSince > 0L) {
            activity.getString(
                R.string.send_claims_offline_title,
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(offlineSince)),
            )
        } else {
            activity.getString(R.string.send_pick_title)
        }
        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(title)
            .setItems(items) { _, which ->
                chooseLevel(account, job, claims, if (which == 0) null else claims[which - 1], offlineSince)
            }
            .setNegativeButton(R.string.send_cancel) { _, _ -> cancelled() }
            .setOnCancelListener { cancelled() }
            .show()
    }

    // Remembers the claim's rooms, then asks whether the scan is the main floor or one below or
    // above it.
    private fun chooseLevel(
        account: PairingStore.PairedAccount,
        job: Job,
        claims: List<ScrivnApi.ClaimItem>,
        claim: ScrivnApi.ClaimItem?,
        offlineSince: Long? = null,
    ) {
        rememberRooms(claim)
        // A scan with no rooms, only an exterior, skips the level question and goes with offset 0.
        if (job.roomCount == 0) {
            queueAndSend(job, claim, 0)
            return
        }
        // The title names the first part's level only when there is more than one part.
        val named = job.parts.first().name
            ?.takeIf { job.parts.size > 1 }
            ?.let { activity.getString(R.string.send_level_title_named, it) }
        val labels = arrayOf(
            activity.getString(R.string.send_level_main),
            activity.getString(R.string.send_level_below),
            activity.getString(R.string.send_level_above),
        )
        // main, below, above
        val offsets = intArrayOf(0, -1, 1)
        // An index into offsets; it starts at 0 to match the item checked by default, so tapping
        // send at once sends 0, and picking below sends -1.
        var chosen = 0
        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(named ?: activity.getString(R.string.send_level_title))
            .setSingleChoiceItems(labels, 0) { _, which -> chosen = which }
            .setPositiveButton(R.string.send) { _, _ -> queueAndSend(job, claim, offsets[chosen]) }
            .setNeutralButton(R.string.send_back) { _, _ -> chooseClaim(account, job, claims, offlineSince) }
            .setNegativeButton(R.string.send_cancel) { _, _ -> cancelled() }
            .setOnCancelListener { cancelled() }
            .show()
    }

    // ---------------------------------------------------------------------
    // Sending, with no signal or with one that cuts out
    // ---------------------------------------------------------------------

    /** Keeps the scan in the outbox, then starts draining it. */
    private fun queueAndSend(
        job: Job,
        claim: ScrivnApi.ClaimItem?,
        levelsBelowMain: Int,
    ) {
        // The outbox write runs on a worker thread; success or failure is then shown on the UI
        // thread.
        say(activity.getString(R.string.send_saving))
        val rooms = job.roomCount
        CaptureLog.i(TAG, "queueing $rooms room(s): claim ${claim?.id ?: "new"}, level $levelsBelowMain" +
            if (job.parts.size > 1) " (${job.parts.size} levels)" else "")
        thread(name = "scrivn-queue") {
            val entry = try {
                // awaitPhotos false only logs; shots whose file is still missing are dropped by
                // the mapping below.
                if (!awaitPhotos()) {
                    CaptureLog.w(TAG, "queue: some JPEGs were still being written; keeping the ones that are whole")
                }
                queue.add(
                    job.captureId,
                    job.capturedAt,
                    claim?.id,
                    claim?.title,
                    levelsBelowMain,
                    job.exteriorSides,
                    job.parts.map {
                        // Each shot with a file becomes a pair of its n and file; shots without
                        // one are left out.
                        SendQueue.NewPart(it.level, it.name, it.roomCount, it.tapsJson,
                            it.photos.mapNotNull { p -> p.file?.let { f -> p.n to f } })
                    },
                )
            } catch (e: Exception) {
                CaptureLog.e(TAG, "queue: the scan could not be kept on the phone", e)
                null
            }
            // The claim is remembered with no url right after queuing; the url is added once the
            // scan lands.
            if (entry != null) rememberClaim(store.load(), claim?.id, null)
            ui {
                // A scan that could not be kept offers try again, which queues the same job once
                // more, or cancel, which calls done.
                if (entry == null) {
                    say(activity.getString(R.string.send_failed, activity.getString(R.string.send_not_kept)))
                    failDialog(
                        R.string.send_failed_title,
                        activity.getString(R.string.send_not_kept),
                        ::done,
                    ) { queueAndSend(job, claim, levelsBelowMain) }
                } else {
                    CaptureLog.i(TAG, "queued as ${entry.id}: ${entry.photoCount} photo(s) kept")
                    // Marks this entry as the one the user is waiting on, so afterDrain reports it
                    // with dialogs rather than toasts.
                    pressed = entry.id
                    // A fresh send starts its retries from the shortest delay.
                    retryDelay = FIRST_RETRY_MS
                    say(activity.getString(R.string.send_sending))
                    refreshWaiting()
                    drainNow()
                }
            }
        }
    }

    /**
     * Sends the outbox's scans. Only one drain runs at a time; a call made
     * while one runs makes it take another pass.
     */
    fun drainNow() {
        // Any scheduled retry is dropped, since this call drains now.
        retryHandler.removeCallbacks(retryRun)
        // Set before the compare, so a drain already running sees the request on its next loop
        // check.
        drainAgain = true
        // Only the caller that flips draining from false to true starts a drain thread; the others
        // return here.
        if (!draining.compareAndSet(false, true)) return
        thread(name = "scrivn-outbox") {
            try {
                drainLoop()
            } catch (e: Exception) {
                CaptureLog.e(TAG, "outbox: the drain failed", e)
            } finally {
                draining.set(false)
                // A request that arrived after the loop's last check left drainAgain set, so a new
                // drain is started from the UI thread.
                if (drainAgain) ui { drainNow() }
                refreshWaiting()
            }
        }
    }

    // Each pass clears drainAgain and then drains, so a request made during a pass causes one more
    // pass.
    private fun drainLoop() {
        while (drainAgain) {
            drainAgain = false
            val entries = queue.entries()
            // An outbox whose entries are all refused, or that is empty, since all() is true on an
            // empty list, ends the loop without calling afterDrain.
            if (entries.all { it.refused != null }) return
            val account = store.load()
            // With no account, afterDrain(null) marks the outbox as waiting for a pairing.
            if (account == null) {
                ui { afterDrain(null) }
                return
            }
            // Progress lines go to the status line only when no capture is running.
            val outcome = queue.drain(ScrivnApi(account.origin, account.token)) { p ->
                ui { if (!capturing()) say(progressLine(p)) }
            }
            CaptureLog.i(TAG, "outbox: ${outcome.landed.size} landed, ${outcome.refused.size} refused, " +
                "stopped ${outcome.stop}")
            // Remembers the newest landed scan, unless a newer one still waits.
            val latest = queue.entries().maxOfOrNull { it.queuedAt } ?: Long.MIN_VALUE
            // The newest landed entry is remembered only if nothing still waiting is newer. For
            // example, a landed entry queued at 100 with one at 120 still waiting is not
            // remembered.
            outcome.landed.maxByOrNull { it.queuedAt }?.takeIf { it.queuedAt >= latest }
                ?.let { rememberClaim(account, it.claimId, it.url) }
            ui { afterDrain(outcome) }
            // Another pass follows only when this one stopped DONE and drainAgain was set again
            // meanwhile.
            if (outcome.stop != SendQueue.Stop.DONE) return
        }
    }

    // Refreshes the counts and drains the outbox, then reports any shares made offline on a
    // separate worker thread.
    fun resume() {
        refreshWaiting()
        drainNow()
        thread(name = "scrivn-uses") {
            try { flushUses() } catch (e: Exception) { CaptureLog.w(TAG, "uses: could not tell Scrivn: ${e.message}") }
        }
    }

    // Cancels a scheduled retry; a drain already running goes on.
    fun stopRetrying() {
        retryHandler.removeCallbacks(retryRun)
    }

    // waitingUnpaired is cleared here only when the outbox is empty; afterDrain clears it
    // otherwise.
    fun refreshWaiting() {
        thread(name = "scrivn-outbox-count") {
            val entries = queue.entries()
            ui {
                waiting = entries.size
                waitingRefused = entries.count { it.refused != null }
                if (entries.isEmpty()) waitingUnpaired = false
                updateButtons()
            }
        }
    }

    /** Tries the outbox again later, waiting twice as long each time up to a limit. */
    private fun scheduleRetry() {
        // The current delay is used, then doubled for the next time, up to MAX_RETRY_MS.
        retryHandler.removeCallbacks(retryRun)
        retryHandler.postDelayed(retryRun, retryDelay)
        retryDelay = minOf(retryDelay * 2, MAX_RETRY_MS)
    }

    /** Tells the user how a drain went; [outcome] is null when no account is paired. */
    private fun afterDrain(outcome: SendQueue.Result?) {
        // A local copy, so the checks below and the pairing callback see the entry as it was when
        // the drain ended.
        val pressed = this.pressed
        // This branch covers every drain outcome except a missing account or an UNPAIRED stop.
        if (outcome != null && outcome.stop != SendQueue.Stop.UNPAIRED) {
            waitingUnpaired = false
            for (entry in outcome.landed) {
                // The user's own entry gets the full result dialog; any other landed entry gets a
                // status line and a toast.
                if (entry.id == pressed) {
                    this.pressed = null
                    sentOk(entry)
                    continue
                }
                val line = activity.getString(R.string.send_sent_waiting, landedLine(entry))
                if (!capturing()) say(line)
                toast(line)
            }
            for (entry in outcome.refused) {
                // The user's own refused entry ends the send and shows the refusal dialog; other
                // refused entries only update the status line.
                if (entry.id == pressed) {
                    this.pressed = null
                    done()
                    say(activity.getString(R.string.send_failed, entry.refused ?: ""))
                    refusedDialog(entry)
                    continue
                }
                if (!capturing()) say(activity.getString(R.string.send_waiting_refused))
            }
            // If pressed is still set after an offline stop, the entry neither landed nor was
            // refused, so the user is told it waits.
            if (outcome.stop == SendQueue.Stop.OFFLINE) {
                if (this.pressed != null) {
                    this.pressed = null
                    done()
                    // At least 1, since waiting may still hold the count from before this scan was
                    // queued.
                    val count = maxOf(waiting, 1)
                    say(activity.resources.getQuantityString(R.plurals.send_waiting_line, count, count))
                    AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
                        .setTitle(R.string.send_saved_title)
                        .setMessage(R.string.send_saved_offline)
                        .setPositiveButton(R.string.send_ok, null)
                        .show()
                }
                // Only an offline stop schedules a retry; any other stop resets the delay.
                scheduleRetry()
            } else {
                retryDelay = FIRST_RETRY_MS
            }
            refreshWaiting()
            return
        }
        // Reached with a null outcome (no account) or an UNPAIRED stop; either way the outbox
        // waits for a pairing.
        waitingUnpaired = true
        if (pressed != null) this.pressed = null
        thread(name = "scrivn-store") {
            // The store is cleared only for a server 401; a null outcome means there was no
            // account to clear.
            if (outcome != null) {
                CaptureLog.w(TAG, "Scrivn answered 401 to the queue: dropping the pairing")
                store.clear()
            }
            ui {
                paired = false
                // If the user was waiting, pairing restores pressed and drains, so the result is
                // still reported to them; giving up ends the send.
                if (pressed != null) {
                    say(activity.getString(R.string.send_unpaired_now))
                    pairFirst({
                        this.pressed = pressed
                        drainNow()
                    }, {
                        done()
                        say(activity.getString(R.string.send_waiting_unpaired))
                    })
                } else if (!capturing()) {
                    say(activity.getString(R.string.send_waiting_unpaired))
                }
                refreshWaiting()
            }
        }
    }

    fun showWaiting() {
        thread(name = "scrivn-outbox-list") {
            val entries = queue.entries()
            ui {
                // An empty outbox shows no dialog and only refreshes the counts.
                if (entries.isEmpty()) {
                    refreshWaiting()
                    return@ui
                }
                val refused = entries.filter { it.refused != null }
                val dlg = AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
                    .setTitle(R.string.send_waiting_title)
                    .setMessage(entries.joinToString("\n\n") { describe(it) })
                    .setPositiveButton(R.string.send_now) { _, _ ->
                        thread(name = "scrivn-outbox-retry") {
                            // Send now first clears the refusal on each refused entry, then drains
                            // everything with the shortest delay.
                            refused.forEach { queue.retry(it.id) }
                            ui {
                                retryDelay = FIRST_RETRY_MS
                                drainNow()
                            }
                        }
                    }
                    .setNegativeButton(R.string.send_close, null)
                // The delete button appears only when there is something refused to delete.
                if (refused.isNotEmpty()) {
                    dlg.setNeutralButton(R.string.send_delete_refused) { _, _ -> confirmDelete(refused) }
                }
                dlg.show()
            }
        }
    }

    // Keeping the entry just closes the dialog; either way the counts are refreshed on dismiss.
    private fun refusedDialog(entry: SendQueue.Entry) {
        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.send_refused_title)
            .setMessage(activity.getString(R.string.send_refused_message, entry.refused.orEmpty()))
            .setPositiveButton(R.string.send_keep, null)
            .setNegativeButton(R.string.send_delete) { _, _ -> confirmDelete(entries = listOf(entry)) }
            .setOnDismissListener { refreshWaiting() }
            .show()
    }

    // Removes the entries on a worker thread after a second confirmation; refreshWaiting starts
    // its own thread for the counts.
    private fun confirmDelete(entries: List<SendQueue.Entry>) {
        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setMessage(R.string.send_delete_confirm)
            .setPositiveButton(R.string.send_delete) { _, _ ->
                thread(name = "scrivn-outbox-delete") {
                    entries.forEach { queue.remove(it.id) }
                    CaptureLog.i(TAG, "outbox: deleted ${entries.size} refused scan(s)")
                    refreshWaiting()
                }
            }
            .setNegativeButton(R.string.send_keep, null)
            .show()
    }

    // The photo total leaves out each part's skipped photos, so the sent photos are compared with
    // what will actually go up.
    private fun describe(e: SendQueue.Entry): String {
        val title = e.claimTitle ?: activity.getString(R.string.send_waiting_new_claim)
        val sent = e.parts.sumOf { it.sent.size }
        val all = e.parts.sumOf { p -> p.photos.count { it.n !in p.skipped } }
        // A refusal wins over progress, and progress is shown only once at least one photo has
        // been sent.
        val progress = when {
            e.refused != null -> activity.getString(R.string.send_waiting_state_refused, e.refused)
            sent > 0 -> activity.getString(R.string.send_waiting_state_photos, sent, all)
            else -> activity.getString(R.string.send_waiting_state)
        }
        val levels = e.parts.mapNotNull { it.name }
        return activity.getString(
            R.string.send_waiting_item,
            roomsLine(e.roomCount, levels, e.exteriorSides),
            title,
            progress,
        )
    }

    // Level names are added only when there are two or more. For example, 3 rooms and 4 sides use
    // the combined line, 0 rooms and 4 sides the exterior line alone, and 3 rooms and 0 sides the
    // rooms line alone.
    private fun roomsLine(roomCount: Int, levels: List<String>, sides: Int): String {
        var line = activity.resources.getQuantityString(R.plurals.send_rooms, roomCount, roomCount)
        if (levels.size > 1) line = activity.getString(R.string.send_rooms_on_levels, line, levels.joinToString(", "))
        val ext = activity.resources.getQuantityString(R.plurals.send_exterior, sides, sides)
        return when {
            sides == 0 -> line
            roomCount == 0 -> ext
            else -> activity.getString(R.string.send_rooms_and_exterior, line, ext)
        }
    }

    // Built like the line in sentOk, then cut to the text after the first ": "; a string without
    // one is returned whole.
    private fun landedLine(entry: SendQueue.Entry): String {
        val rooms = entry.parts.sumOf { it.roomsLanded }
        val named = roomsLine(rooms, entry.parts.mapNotNull { it.name }, entry.exteriorSides)
        val text = if (entry.createdClaim || entry.claimTitle == null) {
            activity.getString(R.string.send_sent_new, named)
        } else {
            activity.getString(R.string.send_sent_into, named, entry.claimTitle)
        }
        return text.substringAfter(": ")
    }

    // The photo shown is the one in flight, capped at the total: 0 sent of 5 shows 1 of 5, and 5
    // sent of 5 shows 5 of 5.
    private fun progressLine(p: SendQueue.Progress): String {
        if (p.photosTotal > 0) {
            return activity.getString(R.string.send_photos, minOf(p.photosSent + 1, p.photosTotal), p.photosTotal)
        }
        return activity.getString(
            if (p.entry.id == pressed) R.string.send_sending else R.string.send_sending_waiting,
        )
    }

    /** Reports the scan the user sent as landed, with its photos and notes. */
    private fun sentOk(entry: SendQueue.Entry) {
        // Counts rooms that landed, not rooms queued, so the message matches what the server took.
        val rooms = entry.parts.sumOf { it.roomsLanded }
        val named = roomsLine(rooms, entry.parts.mapNotNull { it.name }, entry.exteriorSides)
        val done = if (entry.createdClaim || entry.claimTitle == null) {
            activity.getString(R.string.send_sent_new, named)
        } else {
            activity.getString(R.string.send_sent_into, named, entry.claimTitle)
        }
        say(done)
        done()

        val sent = entry.parts.sumOf { it.sent.size }
        val photos = entry.parts.sumOf { it.photos.size }
        // With more than one part, each note is prefixed with its part's level name.
        val notes = entry.parts.flatMap { p ->
            if (entry.parts.size > 1) p.notes.map { "${p.name}: $it" } else p.notes
        }
        val photoLine = if (photos == 0) "" else
            "\n\n" + activity.getString(R.string.send_photos_done, sent, photos)
        val noteLine = if (notes.isEmpty()) "" else "\n\n" + notes.joinToString("\n")
        // The message is the status line, then a photo count and the notes, each set off by a
        // blank line when present.
        val msg = done + "." + photoLine + noteLine

        val url = entry.url
        val dlg = AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.send_done_title)
            .setMessage(msg)
            .setNegativeButton(R.string.send_done, null)
        // An Open button appears only when the landed entry has a url.
        if (url != null) {
            dlg.setPositiveButton(R.string.send_open) { _, _ -> open(url) }
        }
        dlg.show()
    }

    // With no app to handle the URL, a toast tells the user instead.
    private fun open(url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            CaptureLog.w(TAG, "no browser for $url")
            toast(R.string.send_no_browser)
        }
    }

    // ---- plumbing ----------------------------------------------------------

    private val Exception.text: String get() = message
        ?: (this as? ScrivnApi.Failure)?.let { "Scrivn answered ${it.status}." }
        ?: toString()

    // Cancelling by back or outside tap runs onGiveUp, the same as the cancel button.
    private fun failDialog(titleRes: Int, message: String, onGiveUp: () -> Unit, tryAgain: () -> Unit) {
        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(titleRes)
            .setMessage(message)
            .setPositiveButton(R.string.send_try_again) { _, _ -> tryAgain() }
            .setNegativeButton(R.string.send_cancel) { _, _ -> onGiveUp() }
            .setOnCancelListener { onGiveUp() }
            .show()
    }

    /** Runs [block] on the UI thread unless the activity is going away. */
    private fun ui(block: () -> Unit) = activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) block() }

    // Long toasts unless short is asked for.
    private fun toast(res: Int, short: Boolean = false) = toast(activity.getString(res), short)

    private fun toast(text: String, short: Boolean = false) {
        Toast.makeText(activity, text, if (short) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
    }

    /** A scan ready to queue: its parts, one per level, and how many exterior sides it carries. */
    private class Job(
        val parts: List<Part>,
        val captureId: String,
        val capturedAt: String,
        val exteriorSides: Int = 0,
    ) {
        /**
         * The total across all parts, used to skip the level question when it is 0.
         */
        val roomCount: Int get() = parts.sumOf { it.roomCount }
        val photos: Int get() = parts.sumOf { it.photos.size }
    }

    private class Part(
        val level: Int,
        val name: String?,
        val tapsJson: String,
        val roomCount: Int,
        val photos: List<WalkPlan.Shot>,
    )
}
