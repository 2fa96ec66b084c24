/*
 * Exercises SendQueue's outbox on disk: entries are added with their parts and photographs, then
 * drain() pushes them through a Port that accepts every scan and photo. drain reports progress
 * through a callback and returns a result with a stop reason and a refused list. The second test
 * adds a capture again from inside sendScan, so it checks drain against a queue that changes
 * during a send.
 */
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
        // Three photographs are given: two point at the same written file and one at a file never
        // written, and the expected totals leave out the missing one.
        val part = SendQueue.NewPart(0, null, 1, "{}", listOf(1 to photo, 2 to photo, 3 to File(dir, "gone.jpg")))
        queue.add("capture", "2026-01-01T00:00:00Z", null, null, 0, 0, listOf(part))
        val port = object : SendQueue.Port {
            override fun sendScan(captureJson: String, claimId: String?, captureId: String, capturedAt: String, level: Int) =
                ScrivnApi.Sent("claim", "url", false, "scan", 1, emptyList())
            override fun sendPhoto(scanId: String, n: Int, jpeg: ByteArray) {}
        }
        val totals = mutableListOf<Int>()
        // Each callback call records photosTotal; both calls seeing 2 means the missing file was
        // never counted.
        assertEquals(SendQueue.Stop.DONE, queue.drain(port) { totals += it.photosTotal }.stop)
        // Two photographs kept, one skipped at add: two to send.
        assertEquals(listOf(2, 2), totals)
    }

    @Test
    fun aCaptureQueuedAgainWhileAnotherSendsIsNeitherSentStaleNorHeld() {
        val queue = SendQueue(Files.createTempDirectory("queue").toFile())
        val part = listOf(SendQueue.NewPart(0, null, 1, "{}", emptyList()))
        // now stamps queuedAt: second is added at 2, then again at 3 while first is being sent.
        queue.add("first", "t", null, null, 0, 0, part, now = 1)
        queue.add("second", "t", null, null, 0, 0, part, now = 2)
        val sent = mutableListOf<String>()
        val port = object : SendQueue.Port {
            override fun sendScan(captureJson: String, claimId: String?, captureId: String, capturedAt: String, level: Int): ScrivnApi.Sent {
                // The second capture is sent again while the first goes out: its queued copy is replaced.
                if (sent.isEmpty()) queue.add("second", "t", null, null, 0, 0, part, now = 3)
                sent += captureId
                return ScrivnApi.Sent("claim", "url", false, "scan", 1, emptyList())
            }
            override fun sendPhoto(scanId: String, n: Int, jpeg: ByteArray) {}
        }
        val result = queue.drain(port)
        // Only first goes out: the replaced copy of second is not sent, nothing is refused, and
        // the one entry left is the copy stamped 3, still waiting.
        assertEquals(listOf("first"), sent)
        assertEquals(0, result.refused.size)
        assertEquals(listOf(3L), queue.entries().map { it.queuedAt })
    }
}
