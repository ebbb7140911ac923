/*
 * Each read first blocks on a shared lock until the task holds both ends of the wanted range. It
 * wakes on a piece alert, on close or after a one-second timeout. position counts the bytes
 * consumed, so the next range starts where reading stopped.
 */
package tv.pandora.pandora_torrent_client

import java.io.FilterInputStream
import java.io.InputStream
import kotlin.math.min
import org.libtorrent4j.alerts.PieceFinishedAlert

/**
 * Reads the task's selected file, waiting before each read until the pieces holding the bytes
 * are downloaded; once the task leaves streaming, a read of missing bytes ends the stream.
 * TorrentTask forwards its piece alerts here to wake a waiting read.
 */
class TorrentInputStream(private val task: TorrentTask, inputStream: InputStream) :
    FilterInputStream(inputStream) {
    private val lock = Object()
    private var position = 0L
    private var closed = false

    /**
     * True once the first and last byte of the range are held. False when the task stops
     * streaming, when the wait throws, or when the stream is closed.
     */
    private fun waitForBytes(first: Long, last: Long): Boolean {
        synchronized(lock) {
            try {
                while (!closed && !(task.hasBytes(first) && task.hasBytes(last))) {
                    if (task.state != TorrentTask.State.STREAMING) return false
                    lock.wait(1000)
                }
            } catch (e: Exception) {
                return false
            }
            return !closed
        }
    }

    fun alert(alert: PieceFinishedAlert) {
        synchronized(lock) {
            lock.notifyAll()
        }
    }

    override fun read(): Int {
        // At or past the file size nothing is awaited, so the underlying stream reports its own
        // end.
        if (position < task.selectedFileSize && !waitForBytes(position, position)) return -1
        val b = super.read()
        if (b >= 0) position++
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (position < task.selectedFileSize) {
            // Example: position 100, len 50 and size 120 give last 119, the file's final byte.
            val last = min(position + len, task.selectedFileSize) - 1
            if (!waitForBytes(position, last)) return -1
        }
        val count = super.read(b, off, len)
        if (count > 0) position += count
        return count
    }

    override fun skip(n: Long): Long {
        // Skipping never waits, but position still moves by the bytes skipped, so later reads
        // await the right pieces.
        val skipped = super.skip(n)
        position += skipped
        return skipped
    }

    override fun close() {
        synchronized(lock) {
            closed = true
            lock.notifyAll()
        }
        super.close()
    }
}
