/*
 * Serves a torrent's selected video file over HTTP byte ranges, and holds each request until the
 * pieces at the start of the range have downloaded. serve reads the id parameter and the Range
 * header, then finds the task in the service's hashTask map. It waits for the task to become
 * ready, clamps the range, and asks getRequiredPieceIndices which pieces cover up to seven piece
 * lengths from the start. A Waiter thread polls those pieces every 500 ms, reports buffer
 * progress, and releases serve through a latch; only then is the stream opened at the start offset
 * and sent as a partial-content reply with DLNA headers. requestTime is shared state: it is set
 * after a reply and decides whether the next piece lookup steps two pieces back.
 */
package tv.pandora.pandora_torrent_client

import fi.iki.elonen.NanoHTTPD
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.libtorrent4j.TorrentHandle

class VideoServer2(port: Int, private val service: NotificationService) : NanoHTTPD(port) {

    /**
     * Holds one extension's MIME type and DLNA header values; setHeaders writes them onto a reply
     * and replaces the reply's MIME type.
     */
    class DLNAFileType internal constructor(val extension: String, private val mimeType: String, private val dlnaContentFeatures: String, private val dlnaTransferMode: String) {

        fun setHeaders(res: NanoHTTPD.Response) {
            res.addHeader("contentFeatures.dlna.org", this.dlnaContentFeatures)
            res.addHeader("TransferMode.DLNA.ORG", this.dlnaTransferMode)
            res.addHeader("DAAP-Server", "iTunes/11.0.5 (OS X)")
            res.addHeader("Last-Modified", "2015-01-01T10:00:00Z")
            res.mimeType = this.mimeType
        }

    }

    /**
     * Time the last reply finished; only getRequiredPieceIndices reads it, and serve rewrites it
     * on the 416 path and at its end.
     */
    private var requestTime: Long = System.currentTimeMillis()

    /**
     * Steps one piece length at a time from startFrom to endAt and maps each piece index touched
     * to whether it is already downloaded, in ascending insertion order; repeated indices fold
     * into one key.
     */
    private fun getRequiredPieceIndices(startFrom: Long, endAt: Long, task: TorrentTask): LinkedHashMap<Int, Boolean> {
        val pieces: LinkedHashMap<Int, Boolean> = LinkedHashMap()
        val piecesOffSet = task.firstPieceIndex ?: 0
        val totalPieces = task.selectFilePieceCount
        // When more than 2000 ms have passed since the last reply, every index is shifted two
        // pieces back; the max below keeps it at 0 or more.
        val offset = if (System.currentTimeMillis() - this.requestTime > 2000) 2 else 0
        var curPosition = startFrom
        while (curPosition <= endAt) {
            // Multiplying before dividing keeps Long precision: with 100 pieces, a 1000-byte file,
            // position 250 and a first piece of 10, the index is 25 + 10 = 35, or 33 with the
            // shift.
            val id = max(0, (totalPieces * curPosition / task.selectedFileSize).toInt() + piecesOffSet - offset)
            pieces[id] = task.handle!!.havePiece(id)
            curPosition += task.handle!!.torrentFile().pieceLength().toLong()
        }
        return pieces
    }

    /**
     * response keeps its CONFLICT value whenever the task, file type or Range header is missing,
     * the pieces don't arrive, or any step throws.
     */
    override fun serve(session: IHTTPSession?): Response {
        val headers = session?.headers
        val parms = session?.parameters
        if (parms != null) {
            val hash: String = parms["id"]!![0].toString()
            val file: Int = parms["file"]!![0].toInt()
            var response: Response = newFixedLengthResponse(Response.Status.CONFLICT, NanoHTTPD.MIME_PLAINTEXT, "Torrent not yet streaming")
            val task: TorrentTask = service.hashTask[hash] ?: return response
            try {
                val videoFile = task.getVideoFile()
                val fileType = DLNA_FILE_TYPES[videoFile.extension] ?: return response
                // The ETag is the unsigned hash of path, modification time and length in hex, so
                // it changes when any of the three changes.
                val etag = (videoFile.absolutePath + videoFile.lastModified() + videoFile.length()).hashCode().toUInt().toString(16)
                val rangeString: String = headers!!["range"] ?: return response
                var startFrom: Long = 0
                var endAt: Long = -1
                // "bytes=100-" gives 100 to -1 and "bytes=100-200" gives 100 to 200; a leading '-'
                // (index 0) keeps both defaults, and an unparseable start keeps 0 and skips the
                // end.
                if (rangeString.startsWith("bytes=")) {
                    val range = rangeString.substring(6)
                    val minus = range.indexOf('-')
                    if (minus > 0) {
                        try {
                            startFrom = range.substring(0, minus).toLong()
                            try {
                                endAt = range.substring(minus + 1).toLong()
                            } catch (ignored: NumberFormatException) {
                            }
                        } catch (ignored: NumberFormatException) {
                        }

                    }
                }
                // A helper thread polls every 100 ms, and serve blocks on the latch until the task
                // is ready, the server stops, the task leaves STREAMING, or the sleep throws.
                if (!task.isReady) {
                    val latch = CountDownLatch(1)
                    Thread {
                        try {
                            while (service.isServerRunning() && task.state == TorrentTask.State.STREAMING && !task.isReady) {
                                Thread.sleep(100)
                            }
                        } catch (ignored: Exception) { }
                        latch.countDown()
                    }.start()
                    latch.await()
                }
                // An open or oversized end becomes the last byte: with a 1000-byte file,
                // "bytes=500-" becomes 500-999.
                if (endAt < 0 || endAt >= task.fileSize) {
                    endAt = task.fileSize - 1
                }
                if (startFrom >= task.fileSize || startFrom > endAt) {
                    response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "")
                    response.addHeader("Content-Range", "bytes */" + task.fileSize)
                    requestTime = System.currentTimeMillis()
                    return response
                }
                // The task learns the read position before any piece is checked.
                task.setInterestedBytes(startFrom)
                var sendByteCount = endAt - startFrom + 1
                if (sendByteCount < 0) {
                    sendByteCount = 0
                }
                // Only the first seven piece lengths of the range must be present; with
                // 262144-byte pieces and start 0, endByte is 1835007, or the file's last byte if
                // smaller.
                val endByte = min(startFrom + task.handle!!.torrentFile().pieceLength() * 7 - 1, task.fileSize - 1)
                val requiredPieces: LinkedHashMap<Int, Boolean> = getRequiredPieceIndices(startFrom, endByte, task)
                val latch = CountDownLatch(1)
                // This blocks the request until every required piece is present, the piece check
                // throws, the server stops or the task leaves STREAMING; short of the pieces, the
                // CONFLICT reply is returned.
                Waiter(latch, requiredPieces, task.handle!!, service).start()
                latch.await()
                // A false left in the map means the Waiter ended before every piece arrived.
                if (requiredPieces.containsValue(false)) return response
                val fis = task.getVideoStream()
                // Skipping to startFrom makes the body begin at the range start, and sendByteCount
                // bounds its length.
                fis.skip(startFrom)
                response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, MIME_OCTET_STREAM, fis, sendByteCount)
                response.addHeader("Accept-Ranges", "bytes")
                response.addHeader("Content-Length", "" + sendByteCount)
                response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + task.fileSize)
                response.addHeader("ETag", etag)
                response.addHeader("Content-Disposition", "inline; filename=" + task.handle!!.name)
                fileType.setHeaders(response)
            } catch (ignored: Exception) {

            }
            requestTime = System.currentTimeMillis()
            return response
        }
        return newFixedLengthResponse(Response.Status.CONFLICT, NanoHTTPD.MIME_PLAINTEXT, "Torrent not yet streaming")
    }

    /**
     * run only schedules a Timer at 0 ms and then every 500 ms, so the checks run on the timer's
     * thread; the latch is the only signal back to serve.
     */
    private class Waiter internal constructor(private val latch: CountDownLatch, private val pieces: LinkedHashMap<Int, Boolean>, private val th: TorrentHandle, private val service: NotificationService) : Thread() {
        private val task: TorrentTask = service.hashTask[th.infoHash().toString()]!!

        override fun run() {
            val timer = Timer()
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    var result = true
                    try {
                        // The checks walk the pieces in order, mark arrived ones true and stop at
                        // the first one still missing; setting a value on an existing key is not a
                        // structural change, so the iteration continues.
                        for ((i, have) in pieces) {
                            if (!have) {
                                if (task.handle!!.havePiece(i)) {
                                    pieces[i] = true
                                    val completedCount = if (pieces.isNotEmpty()) pieces.filter { it.value }.size else 0
                                    // Example: 3 of 7 pieces present gives 42.86, reported as 43.
                                    val progress = (completedCount.toFloat() / pieces.size * 100).roundToInt()
                                    task.sendBufferProgress(progress)
                                    continue
                                }
                                result = false
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // A throwing check releases serve with pieces still false, so it returns
                        // CONFLICT.
                        timer.cancel()
                        latch.countDown()
                    }
                    // result stays true only if no missing piece was met, and that includes an
                    // empty map.
                    if (result) {
                        task.sendBufferProgress(100)
                        latch.countDown()
                        timer.cancel()
                    } else if (!service.isServerRunning() || task.state != TorrentTask.State.STREAMING) {
                        latch.countDown()
                        timer.cancel()
                    }
                }
            }, 0, 500)
        }

    }

    companion object {
        const val MIME_OCTET_STREAM = "application/octet-stream"
        const val TAG = "TorrentStreamServer.kt"
        /**
         * serve looks up the file's extension exactly as written, so an extension missing here
         * gets the CONFLICT reply.
         */
        val DLNA_FILE_TYPES: HashMap<String, DLNAFileType> = hashMapOf(
                "mp4" to DLNAFileType(
                        "mp4",
                        "video/mp4",
                        "DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA"
                                + ".ORG_FLAGS=01700000000000000000000000000000",
                        "Streaming"),
                "avi" to DLNAFileType(
                        "mp4",
                        "video/x-msvideo",
                        "DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA"
                                + ".ORG_FLAGS=01700000000000000000000000000000",
                        "Streaming"),
                "mkv" to DLNAFileType(
                        "mp4",
                        "video/x-matroska",
                        "DLNA.ORG_PN=AVC_MKV_MP_HD_AC3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA"
                                + ".ORG_FLAGS=01700000000000000000000000000000",
                        "Streaming")
        )
    }

}
