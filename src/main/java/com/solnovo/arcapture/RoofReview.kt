/*
 * Runs the roof review overlay: every repaint starts from refresh, which reads the capture file on
 * a worker thread, asks the engine for a "summary" and paints it through show, which also decides
 * which buttons are enabled. finish reads the sides still to read: it refreshes first, looks up
 * the stored account on a worker thread, and then read runs up to LANES lanes of engine "prepare",
 * a traceSide network call and engine "take". The takes go through a waiting queue one at a time.
 * The pitch, ends, walls and accept actions rewrite exterior().finish and then call refresh or
 * show. The fields summary, file, reading and stopped carry state between these steps and feed the
 * public getters.
 */
package com.solnovo.arcapture

import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.text.InputType
import android.util.Base64
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.time.Instant
import java.util.ArrayDeque
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The roof review screen: shows the roof the engine worked out from the
 * capture, reads the sides still to read through Scrivn, and lets the
 * pitch, ends and walls be corrected before the roof is accepted.
 */
class RoofReview(
    private val activity: Activity,
    private val engine: ExteriorEngine,
    private val scrivn: ScrivnSend,
    private val exterior: () -> Exterior,
    /** The measured capture on disk, handed to the engine by name. */
    private val exteriorFile: () -> String?,
    private val captureId: () -> String,
    private val capturing: () -> Boolean,
    private val say: (String) -> Unit,
    /** Raised when the screen comes up or goes down. */
    private val onVisible: (Boolean) -> Unit = {},
    /** Raised when the roof on the screen changes. */
    private val onChange: () -> Unit = {},
) {
// Views are looked up once, at construction, so the activity's layout must already hold them; a
// missing id gives null, and assigning that to these non-null properties throws.
private val overlay: View = activity.findViewById(R.id.roof_overlay)
    private val title: TextView = activity.findViewById(R.id.roof_title)
    private val plan: ImageView = activity.findViewById(R.id.roof_plan)
    private val line: TextView = activity.findViewById(R.id.roof_line)
    private val status: TextView = activity.findViewById(R.id.roof_status)
    private val readButton: Button = activity.findViewById(R.id.roof_read)
    private val pitchButton: Button = activity.findViewById(R.id.roof_pitch)
    private val endsButton: Button = activity.findViewById(R.id.roof_ends)
    private val acceptButton: Button = activity.findViewById(R.id.roof_accept)
    private val wallsButton: Button = activity.findViewById(R.id.roof_walls)
    private val guideView: TextView = activity.findViewById(R.id.roof_guide)

    // Properties are initialised in declaration order, so the views above exist here; the fields
    // declared below are set before any click can arrive, because listeners only fire later.
    init {
        readButton.setOnClickListener { finish() }
        pitchButton.setOnClickListener { askPitch() }
        endsButton.setOnClickListener { askEnds() }
        acceptButton.setOnClickListener { accept() }
        wallsButton.setOnClickListener { askWalls() }
        activity.findViewById<Button>(R.id.roof_close).setOnClickListener { close() }
    }

    // The last parsed engine summary: null when there is no capture file, the summary call fails
    // or its result cannot be parsed; most public getters read through it.
    private var summary: ExteriorFinish.Summary? = null
    // True from the start of read until finishRead lets go; while it is set, show disables every
    // button and finish starts nothing.
    private var reading = false
    // Set from a tap on read until the account is known, so a second tap starts nothing.
    private var starting = false
    // Progress shown in the status while reading; one is added per side that is taken, fails to
    // take, is malformed, fails to read or fails to prepare.
    private var readDone = 0
    private var readTotal = 0
    // The last failure line. It is cleared when finish begins and by reset, and outranks the
    // to-read count in the status; finishRead speaks it in place of the done message.
    private var stopped: String? = null

    /** Whether the walls have been shown since the last read began. */
    var wallsSeen = false
        private set

    /** The button the guide currently lights. */
    private var lit: Button? = null

    /** The measured capture, read off disk at the last refresh: the script can open no file. */
    private var file: String? = null

    // Read straight from the overlay's visibility, so it stays right whichever path opened or
    // closed the screen.
    val isOpen: Boolean get() = overlay.visibility == View.VISIBLE
    // Null when no summary is held, which tells "not known yet" apart from zero sides to read.
    val toRead: Int? get() = summary?.toRead?.size
    val isReading: Boolean get() = reading
    val problem: String? get() = stopped
    // Three states: null with no summary, false when the summary has no roof, true otherwise.
    val hasRoof: Boolean? get() = summary?.let { it.roof != null }
    val hasWalls: Boolean get() = summary?.sides?.any { it.walls != null } == true
    val uncounted get() = summary?.uncounted ?: emptyList()
    val notSeen get() = summary?.notSeen ?: emptyList()
    /** Where the pitch came from. */
    val pitchSource: String? get() = summary?.roof?.pitchSource
    /** The sizes line from the summary. */
    val sizes: String? get() = summary?.sizes

    /**
     * Open the screen and, unless `refreshing` is off, re-read the roof.
     */
    fun open(refreshing: Boolean = true) {
        // The overlay is shown before refresh, so its "working" status is visible while the file
        // is read.
        overlay.visibility = View.VISIBLE
        onVisible(true)
        CaptureLog.i(TAG, "roof review opened")
        if (refreshing) refresh()
    }

    fun close() {
        // Closing twice is harmless, and onVisible(false) fires only on a real change; open has no
        // such check and raises onVisible(true) each time it is called.
        if (overlay.visibility != View.VISIBLE) return
        overlay.visibility = View.GONE
        onVisible(false)
    }

    /**
     * Clear the roof and the photos the engine holds, and close the screen.
     */
    fun reset() {
        // Only the roof state goes here; the photos are dropped by the engine, and close raises
        // onVisible(false) if the screen was up.
        summary = null
        file = null
        stopped = null
        wallsSeen = false
        plan.setImageDrawable(null)
        engine.forgetPhotos()
        close()
    }

    /** Re-read the roof from the engine and repaint, off the UI thread. */
    fun refresh(then: (() -> Unit)? = null) {
        // Set on the UI thread before the file is read, so the status shows work under way
        // straight away.
        status.text = activity.getString(R.string.roof_working)
        thread(name = "roof-file") {
            // A missing path and a failed read both give null, and both are shown as "no sides".
            val path = exteriorFile()?.let { runCatching { File(it).readText() }.getOrNull() }
            activity.runOnUiThread {
                // The text is kept so that finish's callback sends the engine the same capture the
                // summary came from.
                file = path
                // then still runs on this path so that finish can clear its starting flag.
                if (path == null) {
                    show(null, activity.getString(R.string.roof_no_sides))
                    then?.invoke()
                    return@runOnUiThread
                }
                val input = JSONObject().put("capture", JSONObject(path))
                    .put("finish", finishObject())
                engine.run("summary", input) { done ->
                    done.onSuccess {
                        // A summary that will not parse becomes null and is shown as an empty
                        // screen with no problem text.
                        summary = try {
                            ExteriorFinish.parseSummary(it)
                        } catch (e: Exception) { null }
                        show(summary, null)
                        val s = summary
                        val roofLine = s?.roof?.let { roof ->
                            "${roof.squares} SQ at ${roof.pitchText} (${roof.pitchSource})"
                        } ?: "none"
                        CaptureLog.i(TAG, "roof: $roofLine, " +
                            "${s?.toRead?.size ?: 0} side(s) to read, ${engine.version}")
                    }
                    done.onFailure { e ->
                        CaptureLog.e(TAG, "roof: summary failed", e)
                        summary = null
                        show(null, e.message)
                    }
                    // Runs after show on both success and failure, so the callback sees the
                    // summary that was just set.
                    then?.invoke()
                }
            }
        }
    }

    /** The working to carry on: absent, it is JSON null. */
    private fun finishObject(): Any =
        exterior().finish?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: JSONObject.NULL

    private fun show(sum: ExteriorFinish.Summary?, problem: String?) {
        // The accepted state is worked out from the working text on each paint, which is why
        // accept needs only to call show.
        val accepted = ExteriorFinish.isAccepted(exterior().finish)
        title.setText(if (accepted) R.string.roof_title_accepted else R.string.roof_title)
        // The picture is a PNG data URL: the prefix is stripped and the rest base64-decoded. Any
        // decode failure gives a null bitmap and hides the plan.
        val bitmap = sum?.picture?.removePrefix("data:image/png;base64,")
            ?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        plan.setImageBitmap(bitmap)
        plan.visibility = if (bitmap != null) View.VISIBLE else View.GONE

        // With a summary, its lines are shown; otherwise the problem text, or nothing.
        line.text = sum?.let { ExteriorFinish.lines(it, accepted).joinToString("\n") }
            ?: (problem ?: "")

        // The first match wins: read progress, then the stopped line, then the count to read, then
        // "no photos". For example, reading with 2 of 5 sides done shows the reading line even
        // when stopped is set.
        status.text = when {
            reading -> activity.getString(R.string.roof_reading, readDone, readTotal)
            stopped != null -> stopped
            sum != null && sum.toRead.isNotEmpty() ->
                activity.resources.getQuantityString(
                    R.plurals.roof_to_read, sum.toRead.size, sum.toRead.size)
            sum != null && sum.sides.isEmpty() ->
                activity.getString(R.string.roof_no_photos)
            else -> ""
        }

        val hasRoof = sum?.roof != null
        // Every button is off while reading. For example, a summary with a roof but no ends leaves
        // pitch and accept on (accept only if not yet accepted) and ends off.
        readButton.isEnabled = !reading && sum != null && sum.toRead.isNotEmpty()
        pitchButton.isEnabled = !reading && hasRoof
        endsButton.isEnabled = !reading && hasRoof && sum?.roof?.ends?.isNotEmpty() == true
        acceptButton.isEnabled = !reading && hasRoof && !accepted
        wallsButton.isEnabled = !reading && sum?.sides?.any { it.walls != null } == true
        // Disabled buttons are drawn at 40% opacity, since enablement alone may not change their
        // look.
        for (b in listOf(readButton, pitchButton, endsButton, acceptButton, wallsButton)) {
            b.alpha = if (b.isEnabled) 1f else 0.4f
        }
        // Listeners hear about every repaint, including ones where nothing changed.
        onChange()
    }

    /**
     * Light the button that comes next in a guided finish, or none for
     * any other step, and show the step's line.
     */
    fun guide(step: GuidedExterior.Step?) {
        // Only these three steps light a button; any other step, or null, lights none and puts the
        // lit button back to plain.
        val button = when (step) {
            GuidedExterior.Step.FINISH -> readButton
            GuidedExterior.Step.WALLS -> wallsButton
            GuidedExterior.Step.ACCEPT -> acceptButton
            else -> null
        }
        val text = step?.let { GuidedExterior.roofLine(it) }
        // Styles change only when the lit button changes: the old one gets the outline look back
        // and the new one is filled and bold.
        if (button != lit) {
            lit?.apply {
                setBackgroundResource(R.drawable.btn_navy_outline)
                setTextColor(activity.getColor(R.color.navy))
                setTypeface(null, Typeface.NORMAL)
            }
            button?.apply {
                setBackgroundResource(R.drawable.btn_navy)
                setTextColor(activity.getColor(R.color.paper))
                setTypeface(null, Typeface.BOLD)
            }
            lit = button
        }
        // The guide line is hidden when there is no step or no line for it.
        if (text == null) {
            if (guideView.visibility != View.GONE) guideView.visibility = View.GONE
        } else {
            guideView.text = text
            guideView.visibility = View.VISIBLE
        }
    }

    /** Read the sides still to read through Scrivn. */
    fun finish() {
        // Checked first, so a tap during capture only gives the spoken hint and sets no flags.
        if (capturing()) {
            say(activity.getString(R.string.roof_stop_first))
            return
        }
        // starting covers the time from the tap until the account is known, and reading covers the
        // read itself; between them, repeated taps start nothing.
        if (reading || starting) return
        starting = true
        // Opened without its own refresh, because the refresh just below does that work.
        if (!isOpen) open(refreshing = false)
        stopped = null
        // Each early return clears starting; without that, every later tap would be ignored.
        refresh {
            val sum = summary ?: run { starting = false; return@refresh }
            val path = file ?: run { starting = false; return@refresh }
            val sides = sum.toRead
            if (sides.isEmpty()) { starting = false; return@refresh }
            // The stored account is read off the UI thread.
            thread(name = "roof-account") {
                val account = scrivn.storedAccount()
                activity.runOnUiThread {
                    starting = false
                    if (account == null) {
                        // With no stored account, the line shown is the same one a 401 answer
                        // would give, and no read begins.
                        stopped = ExteriorFinish.failureLine(401, null)
                        CaptureLog.i(TAG, "finish: no account; the roof stays as it is")
                        show(summary, null)
                        return@runOnUiThread
                    }
                    // The file text and the list of sides are those from the refresh just done, so
                    // the reads match the summary on screen.
                    read(path, sides, ScrivnApi(account.origin, account.token))
                }
            }
        }
    }

    /** Read the sides through Scrivn, LANES at a time; the answers are
     *  taken by the engine one at a time. */
    private fun read(
        file: String, sides: List<ExteriorFinish.SideRead>, api: ScrivnApi,
    ) {
        // wallsSeen is cleared because new reads can change the walls, so they count as unseen
        // again.
        reading = true
        wallsSeen = false
        readTotal = sides.size
        readDone = 0
        show(summary, null)
        CaptureLog.i(TAG, "finish: reading ${sides.size} side(s): " +
            sides.joinToString { it.name })

        // queue holds the sides not yet started; inFlight counts live lanes, not requests, and
        // drops only when a lane finds nothing more to start.
        val queue = ArrayDeque(sides)
        var inFlight = 0
        // Answers travel the engine one at a time.
        val waiting = ArrayDeque<Pair<ExteriorFinish.SideRead, String>>()
        var taking = false
        // Once set, lanes start no new sides, but reads already under way still finish and are
        // taken.
        var stopping = false

        /** No reads left to start, no answer being read, none waiting. */
        fun finishRead() {
            // Every lane end and every finished take calls this; only the last of them gets past
            // the guard, which then repaints and speaks the outcome.
            if (inFlight > 0 || taking || waiting.isNotEmpty()) return
            reading = false
            refresh()
            say(stopped ?: activity.getString(R.string.roof_read_done))
        }

        fun takeNext() {
            // A take already running will call takeNext itself when it ends, so a second caller
            // can just return.
            if (taking) return
            val next = waiting.pollFirst() ?: run { finishRead(); return }
            val (_, answer) = next
            // An answer that is not JSON is counted as done and marks the read stopped; the next
            // waiting answer is tried at once.
            val side = try { JSONObject(answer) } catch (e: Exception) {
                CaptureLog.w(TAG, "finish: ${next.first.name}'s answer was not Scrivn's")
                stopped = ExteriorFinish.failureLine(0, null)
                readDone++
                takeNext()
                return
            }
            taking = true
            // Each take sends the current finishObject, which carries the result of the take
            // before it. Two takes at once would start from the same working text, and the later
            // result would overwrite the earlier.
            val input = JSONObject().put("capture", JSONObject(file))
                .put("finish", finishObject())
                .put("index", next.first.index)
                .put("answer", side)
            engine.run("take", input) { taken ->
                taken.onSuccess { exterior().finish = it }
                taken.onFailure { e ->
                    CaptureLog.e(TAG, "finish: ${next.first.name} not taken", e)
                    stopped = e.message
                }
                readDone++
                taking = false
                show(summary, null)
                // Either the next waiting answer is taken or, with none left, finishRead checks
                // whether the whole read is over.
                if (waiting.isNotEmpty()) takeNext() else finishRead()
            }
        }

        fun launch() {
            // When stopping is set, a lane ends even if sides remain in the queue.
            val one = if (stopping) null else queue.pollFirst()
            // The lane ends here: inFlight drops before finishRead, so the last lane to end can
            // close the read.
            if (one == null) { inFlight--; finishRead(); return }
            val input = JSONObject().put("capture", JSONObject(file))
                .put("finish", finishObject())
                .put("index", one.index)
            // A side that fails to prepare is counted and its lane moves straight on, without
            // setting stopped.
            engine.run("prepare", input) { prepared ->
                prepared.onSuccess { request ->
                    thread(name = "roof-trace") {
                        val answer = try {
                            // The network call runs on its own worker thread; noteCounted records
                            // the allowance taken from the answer against this capture.
                            val traced = api.traceSide(request)
                            scrivn.noteCounted(captureId(), ScrivnApi.allowanceOf(traced))
                            Result.success(traced)
                        } catch (e: Exception) {
                            Result.failure(e)
                        }
                        activity.runOnUiThread {
                            answer.onSuccess {
                                CaptureLog.i(TAG, "finish: ${one.name} read")
                                // The answer waits its turn to be taken, and the lane carries on
                                // below without waiting for the take, so reads overlap takes.
                                waiting.addLast(one to it)
                                takeNext()
                            }
                            answer.onFailure { e ->
                                val f = e as? ScrivnApi.Failure
                                val status = f?.status ?: 0
                                CaptureLog.w(TAG, "finish: ${one.name} not read ($status)")
                                // These failures would repeat for every
                                // side: start no more reads.
                                if (status == 0 || status == 401 || status == 402) {
                                    stopping = true
                                }
                                stopped = ExteriorFinish.failureLine(status, f?.message)
                                readDone++
                            }
                            // Reached after both success and failure, so a lane keeps pulling
                            // sides until the queue is empty or stopping is set.
                            launch()
                        }
                    }
                }.onFailure { e ->
                    CaptureLog.e(TAG, "finish: ${one.name} not squared", e)
                    readDone++
                    launch()
                }
            }
        }

        // The lane count is min(LANES, sides): 5 sides start 3 lanes, 2 sides start 2. Each lane
        // is counted before it launches.
        repeat(LANES.coerceAtMost(sides.size)) {
            inFlight++
            launch()
        }
    }

    /** Let the pitch be typed, or a typed one cleared. */
    private fun askPitch() {
        val themed = ContextThemeWrapper(activity, MainActivity.LIGHT_DIALOG)
        val density = activity.resources.displayMetrics.density
        // A whole typed pitch is shown without a fraction, so 6.0 appears as "6" and 6.5 as "6.5".
        val held = ExteriorFinish.typedPitch(exterior().finish)
        val edit = EditText(themed).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            isSingleLine = true
            hint = activity.getString(R.string.roof_pitch_hint)
            if (held != null) setText(if (held % 1f == 0f) held.toInt().toString() else held.toString())
        }
        val body = LinearLayout(themed).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (20 * density).toInt()
            setPadding(pad, (4 * density).toInt(), pad, 0)
            addView(TextView(themed).apply {
                text = activity.getString(
                    R.string.roof_pitch_body, summary?.roof?.pitchText ?: "4/12")
                textSize = 14f
            })
            addView(edit)
        }
        val dialog = AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.roof_pitch_title)
            .setView(body)
            .setPositiveButton(R.string.tape_ok) { _, _ ->
                val rise = ExteriorFinish.parsePitch(edit.text.toString())
                // Input that will not parse only sets the status text; the dialog still closes and
                // nothing is stored.
                if (rise == null) {
                    status.text = activity.getString(R.string.roof_pitch_bad)
                } else {
                    // The rise is stored as rise over 12 and the roof is read again so the summary
                    // reflects it.
                    exterior().finish = ExteriorFinish.withPitch(exterior().finish, rise)
                    CaptureLog.i(TAG, "roof: pitch typed $rise/12")
                    refresh()
                }
            }
            .setNegativeButton(R.string.tape_cancel, null)
        // The clear button appears only when a typed pitch is held; it stores null through
        // withPitch.
        if (held != null) {
            dialog.setNeutralButton(R.string.roof_pitch_clear) { _, _ ->
                exterior().finish = ExteriorFinish.withPitch(exterior().finish, null)
                CaptureLog.i(TAG, "roof: typed pitch cleared")
                refresh()
            }
        }
        dialog.show()
    }

    /** Flip a roof end between gable and hip. */
    private fun askEnds() {
        // The list is built from the summary's ends, and nothing opens without them.
        val ends = summary?.roof?.ends ?: return
        // Each label shows the end's current kind, how it was set, and the kind a tap will switch
        // it to.
        val labels = ends.map { end ->
            val other = if (end.kind == "hip") "gable" else "hip"
            val how = when (end.how) {
                "assumed" -> activity.getString(R.string.roof_end_assumed)
                "photo" -> activity.getString(R.string.roof_end_photo)
                else -> ""
            }
            activity.getString(R.string.roof_end_item, end.name, end.kind, how, other)
        }
        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.roof_ends_title)
            .setItems(labels.toTypedArray()) { _, which ->
                val end = ends[which]
                val other = if (end.kind == "hip") "gable" else "hip"
                exterior().finish = ExteriorFinish.withEnd(
                    exterior().finish, end.index, other)
                CaptureLog.i(TAG, "roof: the end over ${end.name} set to $other")
                refresh()
            }
            .setNegativeButton(R.string.tape_cancel, null)
            .show()
    }

    /**
     * Show each side's walls as read from its photo, with a box to keep
     * or set aside the walls of each side that was read.
     */
    private fun askWalls() {
        // Only sides with walls are listed; the others have nothing to keep or show.
        val sum = summary ?: return
        val sides = sum.sides.filter { it.walls != null }
        // Keep-all and set-aside-all are offered only when some side's
        // walls were read.
        val live = sides.any { it.walls?.read == true }
        // Opening the list counts as seeing the walls even if nothing is changed, and listeners
        // are told at once.
        wallsSeen = true
        onChange()

        val themed = ContextThemeWrapper(activity, MainActivity.LIGHT_DIALOG)
        val density = activity.resources.displayMetrics.density
        // Set by any box or by keep-all or set-aside-all, so a dismiss with no change skips the
        // refresh.
        var changed = false

        val body = LinearLayout(themed).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (20 * density).toInt()
            setPadding(pad, (4 * density).toInt(), pad, (8 * density).toInt())
            addView(TextView(themed).apply {
                text = activity.getString(R.string.roof_walls_body)
                textSize = 14f
            })
            for (side in sides) {
                val walls = side.walls ?: continue
                addView(TextView(themed).apply {
                    text = side.name
                    textSize = 16f
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(0, (14 * density).toInt(), 0, 0)
                })
                addView(TextView(themed).apply {
                    // A side still to read shows the unread message in place of the words read
                    // from its photo.
                    text = if (side.toRead) activity.getString(R.string.roof_walls_unread)
                        else walls.words.replaceFirstChar { it.uppercase(Locale.ROOT) }
                    textSize = 14f
                })
                // The side's elevation, when the engine drew one.
                val bitmap = side.elevation
                    ?.removePrefix("data:image/png;base64,")
                    ?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
                    ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                if (bitmap != null) {
                    addView(ImageView(themed).apply {
                        setImageBitmap(bitmap)
                        adjustViewBounds = true
                        contentDescription = activity.getString(
                            R.string.roof_walls_elevation, side.name)
                        setPadding(0, (6 * density).toInt(), 0, 0)
                    })
                }
                // Only walls that were read can be kept or set aside.
                if (walls.read) addView(CheckBox(themed).apply {
                    text = activity.getString(R.string.roof_walls_keep)
                    isChecked = walls.taken
                    setOnCheckedChangeListener { _, on ->
                        exterior().finish = ExteriorFinish.withWallsTaken(
                            exterior().finish, side.index, on)
                        CaptureLog.i(TAG, "walls: ${side.name}'s walls from " +
                            "its photo ${if (on) "kept" else "set aside"}")
                        changed = true
                    }
                })
            }
        }

        // OK has no listener of its own: it just dismisses, and the dismiss listener refreshes if
        // anything changed.
        val dialog = AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.roof_walls_title)
            .setView(ScrollView(themed).apply { addView(body) })
            .setPositiveButton(R.string.tape_ok, null)
            // Re-read the roof once, on close, if anything changed.
            .setOnDismissListener { if (changed) refresh() }
        // Keep-all and set-aside-all reuse the neutral and negative buttons; pressing either
        // closes the dialog, so its change is picked up by the dismiss refresh.
        if (live) {
            dialog.setNeutralButton(R.string.roof_walls_keep_all) { _, _ ->
                exterior().finish = ExteriorFinish.withAllWallsTaken(exterior().finish, true)
                CaptureLog.i(TAG, "walls: every side's walls from its photo kept")
                changed = true
            }
            dialog.setNegativeButton(R.string.roof_walls_aside_all) { _, _ ->
                exterior().finish = ExteriorFinish.withAllWallsTaken(exterior().finish, false)
                CaptureLog.i(TAG, "walls: every side's walls from its photo set aside")
                changed = true
            }
        }
        dialog.show()
    }

    /** Mark the roof accepted, as of now. */
    private fun accept() {
        // The time is stored as an ISO-8601 instant. Only show is called, because the accepted
        // title and the state of the accept button come from the working text.
        exterior().finish = ExteriorFinish.accepted(exterior().finish, Instant.now().toString())
        CaptureLog.i(TAG, "roof: accepted")
        show(summary, null)
    }

    /** Build the report for the capture and hand back its bytes. */
    fun report(title: String, date: String, madeWith: String,
               done: (Result<ByteArray>) -> Unit) {
        // The capture is read from disk again on a worker thread, and a missing or unreadable file
        // is reported as a failure with the "no sides" message.
        thread(name = "report-file") {
            val path = exteriorFile()?.let { runCatching { File(it).readText() }.getOrNull() }
            activity.runOnUiThread {
                if (path == null) {
                    done(Result.failure(IllegalStateException(
                        activity.getString(R.string.roof_no_sides))))
                    return@runOnUiThread
                }
                val meta = JSONObject()
                    .put("title", title)
                    .put("date", date)
                    .put("madeWith", madeWith)
                val input = JSONObject().put("capture", JSONObject(path))
                    .put("finish", finishObject())
                    .put("meta", meta)
                // The engine hands back base64 text; mapCatching turns a decode error into a
                // failed Result instead of throwing.
                engine.run("report", input) { bytes ->
                    done(bytes.mapCatching { Base64.decode(it, Base64.DEFAULT) })
                }
            }
        }
    }

    // LANES is public while TAG stays private to the log calls.
    companion object {
        private const val TAG = "RoofReview"
        /** How many sides are read at once. */
        const val LANES = 3
    }
}
