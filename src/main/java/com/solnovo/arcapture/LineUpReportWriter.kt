/*
 * Holds a resolved keyframe set and report options, so that a report can later be written to
 * whatever stream the caller supplies.
 */
package com.solnovo.arcapture

import java.io.OutputStream
import kotlin.jvm.internal.Ref

class LineUpReportWriter(
    val resolved: Keyframes.Resolved,
    val dryRun: Boolean,
    val upload: Ref.ObjectRef<*>,
    val activity: MainActivity?,
    val text: String?,
    val list: List<*>?,
    val multiList: List<*>?,
) : (OutputStream) -> Any? {

    /**
     * Passes every stored value unchanged, with the stream last, to MainActivity.lineUpReport and
     * returns its result.
     */
    override fun invoke(out: OutputStream): Any? =
        MainActivity.lineUpReport(resolved, dryRun, upload, activity, text, list, multiList, out)
}
