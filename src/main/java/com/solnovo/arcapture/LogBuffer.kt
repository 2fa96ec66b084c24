package com.solnovo.arcapture

import kotlin.collections.ArrayDeque

/**
 * A bounded ring of recent diagnostic lines; the oldest lines are dropped once it holds
 * more than [capacity].
 */
class LogBuffer(private val capacity: Int) {
    private val lines = ArrayDeque<String>()

    /**
     * The sequence number of the next line added, monotonic over the buffer's life. Lines
     * keep their number when older ones are trimmed, so a [mark] stays valid.
     */
    private var next = 0L

    @Synchronized
    fun add(line: String) {
        lines.addLast(line)
        // next counts every line ever added, so the oldest retained line is numbered next minus
        // lines.size.
        next++
        while (lines.size > capacity) lines.removeFirst()
    }

    /** A position — the next line's sequence number — valid as an argument to [since]. */
    @Synchronized
    fun mark(): Long = next

    /** All retained lines at or after [mark]; every line when the mark has been trimmed away. */
    @Synchronized
    fun since(mark: Long): List<String> {
        val oldest = next - lines.size
        return lines.drop((mark - oldest).coerceIn(0, lines.size.toLong()).toInt())
    }

    @Synchronized
    fun tail(n: Int): List<String> = lines.toList().takeLast(n)

    val size: Int
        @Synchronized get() = lines.size
}
