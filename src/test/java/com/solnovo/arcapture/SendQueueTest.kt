package com.solnovo.arcapture

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

/** The outbox on disk, drained through a port that takes everything. */
class SendQueueTest {
    @Test
    fun aPhotographAddCouldNotKeepIsNotCountedInTheTotal() {
        val dir = Files.createTempDirectory("queue").toFile()
        val photo = File(dir, "shot.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val queue = SendQueue(File(dir, "q"))
        val part = SendQueue.NewPart(0, null, 1, "{}", listOf(1 to photo, 2 to photo, 3 to File(dir, "gone.jpg")))
        queue.add("capture", "2026-01-01T00:00:00Z", null, null, 0, 0, listOf(part))
        val port = object : SendQueue.Port {
            override fun sendScan(captureJson: String, claimId: String?, captureId: String, capturedAt: String, level: Int) =
                ScrivnApi.Sent("claim", "url", false, "scan", 1, emptyList())
            override fun sendPhoto(scanId: String, n: Int, jpeg: ByteArray) {}
        }
        val totals = mutableListOf<Int>()
        assertEquals(SendQueue.Stop.DONE, queue.drain(port) { totals += it.photosTotal }.stop)
        // Two photographs kept, one skipped at add: two to send.
        assertEquals(listOf(2, 2), totals)
    }
}
