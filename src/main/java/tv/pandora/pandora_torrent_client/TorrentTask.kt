/*
 * Tracks one torrent in a libtorrent4j session and turns its session alerts into map messages
 * broadcast as Intents, while steering piece priorities so one selected file can be streamed. The
 * torrent is found again by its hex hash on every `handle` access, so each call sees whatever the
 * session holds at that moment. Streaming runs in order: setSelectedFileIndex fixes the file's
 * piece range and prepare count, then readyStream raises its head and tail pieces; getStreamUrl
 * performs both. Later, setInterestedBytes reprioritises on seek, and onPieceFinished notifies
 * open TorrentInputStreams and keeps moving top priority forward.
 */
package tv.pandora.pandora_torrent_client

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.libtorrent4j.MoveFlags
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionManager
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.TorrentStatus
import org.libtorrent4j.alerts.AddTorrentAlert
import org.libtorrent4j.alerts.BlockFinishedAlert
import org.libtorrent4j.alerts.BlockUploadedAlert
import org.libtorrent4j.alerts.FileRenamedAlert
import org.libtorrent4j.alerts.PieceFinishedAlert
import org.libtorrent4j.alerts.StateChangedAlert
import org.libtorrent4j.alerts.StorageMovedAlert
import org.libtorrent4j.alerts.TorrentCheckedAlert
import org.libtorrent4j.alerts.TorrentErrorAlert
import org.libtorrent4j.alerts.TorrentFinishedAlert
import org.libtorrent4j.alerts.TorrentPausedAlert
import org.libtorrent4j.alerts.TorrentRemovedAlert
import org.libtorrent4j.alerts.TorrentResumedAlert

class TorrentTask(
    val id: String,
    private val session: SessionManager,
    private val context: Context,
) : ITorrentTask {
    private var fileTotalSize = 0L
    private var downloadedSize = 0L
    /**
     * Percentage added to prepareProgress for each finished block of a prepare piece; set by
     * readyStream so that all prepare blocks together add up to about 100.
     */
    private var progressStep: Double = 0.0
    private var prepareProgress = 0.0

    var selectFilePieceCount = 0
    var firstPieceIndex: Int? = null
    private var lastPieceIndex: Int? = null
    /**
     * Head and tail piece indexes chosen by readyStream; isReady and onBlockFinished measure
     * readiness against this list, and it stays null until readyStream runs.
     */
    private var preparePieces: ArrayList<Int>? = null

    /**
     * Piece the player last asked for, set to the file's first piece on selection and moved two
     * pieces behind the seek point by setInterestedBytes.
     */
    private var interestedPieceIndex = -1

    /**
     * Number of pieces to fetch at each end of the selected file before playback; null until
     * setSelectedFileIndex runs.
     */
    private var piecesToPrepare: Int? = null

    var progress = 0f
    var status: TorrentStatus.State = TorrentStatus.State.UNKNOWN
    var init: Boolean = false

    private var saveDir: String? = null
    /**
     * Time of the last throttled progress message, shared by onBlockFinished and onBlockUploaded.
     */
    private var sendEventTime = System.currentTimeMillis()

    private var selectedFileIndex = -1
    var selectedFileSize = 0L
    private var downloadSpeed: Int = 0

    var state = State.UNKNOWN

    private var skipTime = System.currentTimeMillis()
    /**
     * Missing pieces raised by the last seek; onPieceFinished drops them as they arrive.
     */
    private val seekPieces = ArrayList<Int>()

    /**
     * Weak references, so streams the player has dropped can be collected; onPieceFinished prunes
     * cleared entries.
     */
    private val torrentStreamReferences = ArrayList<WeakReference<TorrentInputStream>>()
    /**
     * 15 MiB of data to buffer before playback, divided by the piece length to get the prepare
     * count.
     */
    private val prepareSize = 15L * 1024 * 1024

    private val eventSink: EventChannel.EventSink
        get() {
            return PandoraTorrentClient.eventSink!!
        }

    override fun onStorageMoved(alert: StorageMovedAlert) {
        // Reports the files' new locations after a move, normally the one started by
        // saveLocationUpdate once the torrent finishes.
        val filesInfo = arrayListOf<Map<String, Any>>()
        handle?.apply {
            torrentFile()?.apply {
                val filePaths = arrayListOf<String>()
                for (i in 0 until numFiles()) {
                    val filePath = files().filePath(i, alert.storagePath())
                    filePaths.add(filePath)
                    filesInfo.add(
                        mapOf(
                            "name" to files().fileName(i),
                            "path" to files().filePath(i, alert.storagePath()),
                            "size" to files().fileSize(i),
                        ),
                    )
                }
                // Asks the Android media scanner to index every moved file so it shows up in media
                // apps; the callback only prints the result.
                MediaScannerConnection.scanFile(context,
                    filePaths.toTypedArray(),
                    null
                ) { path, uri ->
                    println("path $path , uri : ${uri?.toString() ?: "no uri"}")
                }
                sendEventMessage(
                    mapOf(
                        "event" to "storage_changed",
                        "hash" to id,
                        "files" to filesInfo,
                    ),
                )
            }
        }
    }

    /**
     * Size of the selected file read from the metadata; it needs the torrent in the session and a
     * valid selectedFileIndex.
     */
    val fileSize: Long get() {
        return handle!!.torrentFile().files().fileSize(selectedFileIndex)
    }

    val isReady: Boolean get() {
        // True only when every piece in preparePieces is downloaded; before readyStream has run
        // there is no list, so the answer is false.
        val pieces = preparePieces ?: return false
        return pieces.firstOrNull {
            !(handle!!.havePiece(it)).also { received->
                "receive header check = index : $it received : $received"
            }
        } == null
    }

    fun getTorrentHandle(): TorrentHandle? {
        return handle
    }

    /**
     * Looked up again on each read rather than cached; null once the session no longer knows this
     * hash, so every `handle!!` needs the torrent still added.
     */
    val handle: TorrentHandle?
        get() {
            return getTorrentHandle(id)
        }

    fun getVideoFile(): File {
        // Absolute path of the selected file under the torrent's current save path, which changes
        // after moveStorage.
        val filePath = handle!!.torrentFile().files().filePath(selectedFileIndex,handle!!.savePath())
        return File(filePath)
    }

    @Throws(FileNotFoundException::class)
    fun getVideoStream(): InputStream {
        val stream = FileInputStream(getVideoFile())
        val inputStream = TorrentInputStream(this, stream)

        // Registered so onPieceFinished can pass piece alerts to this stream until it is collected
        // or readyStream clears the list.
        torrentStreamReferences.add(WeakReference(inputStream))

        return inputStream
    }

    fun sendBufferProgress(progress: Int) {
        sendEventMessage(
            mapOf(
                "event" to "buffer_progress",
                "hash" to id,
                "bufferProgress" to progress,
            )
        )
    }

    fun readyStream() {
        // Requires a prior setSelectedFileIndex; without a selection or piece range it returns and
        // leaves the priorities as they were.
        if (selectedFileIndex < 0) return
        if(state != State.STREAMING) state = State.STREAMING

        val handle = handle ?: return

        val readyIndexes = arrayListOf<Int>()
        val piecePriorities = handle.piecePriorities()
        val fPieceIndex = firstPieceIndex ?: return
        val lPieceIndex = lastPieceIndex ?: return
        val prepareCount = piecesToPrepare ?: DEFAULT_PREPARE_COUNT
        val headerPieceIndex = max(fPieceIndex,0)
        // Clamped to the last valid piece so the tail loop counts down from an index that exists.
        val footerPieceIndex = min(lPieceIndex,piecePriorities.size-1)
        // Prioritise the tail pieces first, then the head pieces of the selected file
        for (i in 0 until prepareCount) {
            val index = footerPieceIndex - i
            readyIndexes.add(index)
            handle.piecePriority(index , Priority.TOP_PRIORITY)
            handle.setPieceDeadline(index , 1000)
        }
        Log.d(TAG, "select file beforeHeader : ${readyIndexes.joinToString(",")}")
        // Head pieces run forward from the first piece of the file, e.g. first 40 and 5 to prepare
        // gives 40..44 after the tail pieces.
        for (i in 0 until (piecesToPrepare!!)) {
            val index = headerPieceIndex + i
            readyIndexes.add(index)
            handle.piecePriority(index , Priority.TOP_PRIORITY)
            handle.setPieceDeadline(index , 1000)
        }
        Log.d(TAG, "select file all Headers : ${readyIndexes.joinToString(",")}")

        preparePieces = readyIndexes
        val torrentInfo = handle.torrentFile()
        val status = handle.status()
        // Example: 10 prepare pieces of 1 MiB with 16 KiB blocks give 10*1048576/16384 = 640
        // blocks, so each block adds 100/640 = 0.15625.
        progressStep =
            100.0 / ((readyIndexes.size * torrentInfo.pieceLength()) / status.blockSize())
        // Streams opened before this point stop receiving piece alerts.
        torrentStreamReferences.clear()
    }

    fun hasBytes(offset: Long): Boolean {
        val firstPIndex = firstPieceIndex ?: 0
        // Maps a byte offset to a piece in proportion to the file's length; e.g. offset 5 MB in a
        // 100 MB file spread over 100 pieces gives piece firstPieceIndex + 5.
        val pos = ((offset * selectFilePieceCount) / selectedFileSize).toInt()
        return handle!!.havePiece(firstPIndex + pos)
    }

    fun setInterestedBytes(offset: Long) {
        val firstPIndex = firstPieceIndex ?: 0
        Log.d(TAG, "setInterestedBytes - selectedFile firstPieceIndex : $firstPIndex")
        Log.d(TAG, "setInterestedBytes - selectedFile piece count : $selectFilePieceCount")

        val pos = ((offset * selectFilePieceCount) / (selectedFileSize - 1)).toInt()
        Log.d(TAG, "setInterestedBytes - stream position index : $pos")
        // Goes back two pieces from the computed piece and never below 0, so data just before the
        // seek point is fetched as well.
        var targetIndex = max(0, firstPIndex + pos - 2)
        try {
            interestedPieceIndex = targetIndex
            val handle = handle ?: return
            val hasPiece = handle.havePiece(targetIndex)
            Log.d(TAG, "setInterestedBytes - stream position index(${targetIndex}) hasPiece : ${hasPiece}")
            // First drops every piece from first up to, but not including, last back to DEFAULT,
            // which removes the top priority left by earlier seeks.
            for (i in (firstPieceIndex!!) until (lastPieceIndex!!)) {
                handle.piecePriority(i, Priority.DEFAULT)
            }
            skipTime = System.currentTimeMillis()
            seekPieces.clear()
            // Caps the seek burst at 10 pieces; pieces already downloaded don't count toward it.
            var maxCount = 10
            interestedPieceIndex = targetIndex
            // Prioritise up to 10 missing pieces from the seek position onwards
            for (i in (firstPieceIndex!!) until (lastPieceIndex!!)) {
                if (i >= targetIndex && !handle.havePiece(i)) {
                    seekPieces.add(i)
                    handle.piecePriority(i, Priority.TOP_PRIORITY)
                    handle.setPieceDeadline(i, 1000)
                    maxCount--
                    if (maxCount == 0) {
                        break
                    }
                }
            }
            Log.d(TAG, "setInterestedBytes - stream position priority indexs : ${seekPieces.joinToString(",")}}")
        } catch (e: Exception) {
        }
    }

    fun getInterestedPieceIndex(): Int {
        return interestedPieceIndex
    }

    fun getPiecesToPrepare(): Int? {
        return piecesToPrepare
    }

    /**
     * Keeps the selected file's inclusive piece range at DEFAULT and sets every other piece to
     * IGNORE; it needs both range bounds set.
     */
    private fun resetPriorities() {
        handle!!.let { handle ->
            val piecePriorities = handle.piecePriorities()
            for (index in piecePriorities.indices) {
                if (index in (firstPieceIndex!!)..(lastPieceIndex!!)) {
                    handle.piecePriority(index , Priority.DEFAULT)
                } else {
                    handle.piecePriority(index , Priority.IGNORE)
                }
            }
        }
    }

    /**
     * After a reset, raises the SEQUENTIAL_CONCURRENT_PIECES_COUNT pieces just past the prepared
     * head; e.g. first 10 with 5 to prepare gives pieces 15..19.
     */
    private fun startSequentialMode() {
        resetPriorities()

        var pieceIndex = (firstPieceIndex!!) + piecesToPrepare!!
        val lastIndex = (firstPieceIndex!!) + piecesToPrepare!! + SEQUENTIAL_CONCURRENT_PIECES_COUNT
        while (pieceIndex < lastIndex) {
            handle!!.piecePriority(pieceIndex , Priority.TOP_PRIORITY)
            handle!!.setPieceDeadline(pieceIndex , 1000)
            pieceIndex++
        }
    }

    fun setSelectedFileIndex(index: Int) {
        // Picking the same explicit index again does nothing, but -1 always runs the largest-file
        // search again.
        if (index != -1 && selectedFileIndex == index) return

        val handle = handle ?: return
        val torrentInfo: TorrentInfo = handle.torrentFile()
        val fileStorage = torrentInfo.files()
        var targetFileIndex = index
        if (index == -1) {
            // Select the largest file and ignore all others
            var fileSize = 0L
            targetFileIndex = -1
            for (i in 0 until fileStorage.numFiles()) {
                val size = fileStorage.fileSize(i)
                if (fileSize < size) {
                    handle.filePriority(targetFileIndex,Priority.IGNORE)
                    handle.filePriority(i,Priority.DEFAULT)
                    targetFileIndex = i
                    fileSize = size
                } else {
                    handle.filePriority(i,Priority.IGNORE)
                }
            }
        } else {
            // Leaves ignored files ignored, gives the chosen file DEFAULT and lowers the other
            // files to LOW, so only the chosen file's pieces are expected at DEFAULT.
            for (i in 0 until fileStorage.numFiles()) {
                if (handle.filePriority(i) == Priority.IGNORE) {
                    continue
                }
                if (i == index) {
                    handle.filePriority(i,Priority.DEFAULT)
                } else {
                    handle.filePriority(i,Priority.LOW)
                }
            }
        }
        selectedFileIndex = targetFileIndex

        Log.d(TAG, "user select file index : $selectedFileIndex")
        // Falls back to 0 when there is no metadata or no file was found.
        selectedFileSize = handle?.torrentFile()?.files()?.fileSize(targetFileIndex) ?: 0
        Log.d(TAG, "user select file size : $selectedFileSize")

        val piecePriorities = handle.piecePriorities()
        var firstIndex = -1
        var lastIndex = -1

        // The selected file spans the first contiguous run of DEFAULT-priority pieces
        for (index in piecePriorities.indices) {
            val priority = piecePriorities[index]
            if (priority == Priority.DEFAULT) {
                if (firstIndex == -1) {
                    firstIndex = index
                }
            } else {
                if (firstIndex != -1 && lastIndex == -1) {
                    lastIndex = index - 1
                }
            }
        }
        if (lastIndex == -1) {
            lastIndex = piecePriorities.size - 1
        }
        Log.d(TAG, "select file firstIndex : $firstIndex")
        Log.d(TAG, "select file lastIndex : $lastIndex")

        val pieceCount = lastIndex - firstIndex + 1
        Log.d(TAG, "select file piece length : $pieceCount")
        val pieceByteLength = handle.torrentFile().pieceLength()

        Log.d(TAG, "torrent task piece per size : $pieceByteLength")
        // Example: 15 MiB with 1 MiB pieces gives 15; 16 KiB pieces give 960, capped at 20; 8 MiB
        // pieces give 1, raised to 2; a piece length of 0 or less falls back to 5.
        val count = if (pieceByteLength > 0) {
            val countOfBar = (prepareSize / pieceByteLength)
            when {
                countOfBar < MIN_PREPARE_COUNT -> {
                    MIN_PREPARE_COUNT
                }
                countOfBar > MAX_PREPARE_COUNT -> {
                    MAX_PREPARE_COUNT
                }
                else -> {
                    countOfBar.toInt()
                }
            }
        } else {
            DEFAULT_PREPARE_COUNT
        }

        this.firstPieceIndex = firstIndex
        this.interestedPieceIndex = firstIndex
        this.lastPieceIndex = lastIndex
        // For a file with fewer pieces than the count, only half its pieces are prepared, e.g. 6
        // pieces gives 3, so the head and tail sets stay small.
        this.piecesToPrepare = if(pieceCount < count) {
            pieceCount/2
        } else {
            count
        }
        this.selectFilePieceCount = pieceCount
        Log.d(TAG, "select file stream ready piece count : ${this.piecesToPrepare}")
    }

    fun resumeTask() {
        // AUTO_MANAGED is set back on resume and cleared before pause, so the session's queue
        // management can't restart a torrent the user paused.
        handle?.setFlags(TorrentFlags.AUTO_MANAGED)
        handle?.resume()
    }

    fun pauseTask() {
        handle?.unsetFlags(TorrentFlags.AUTO_MANAGED)
        handle?.pause()
    }

    fun renameFile(fileIndex: Int, rename: String) {
        handle?.renameFile(fileIndex, rename)
    }

    fun priorityUpdate(fileIndex: Int, priorityIndex: Int) {
        // Converts the Dart-side integer into the matching libtorrent Priority value.
        handle?.filePriority(fileIndex, Priority.fromSwig(priorityIndex))
    }

    private fun saveLocationUpdate(moveDir: String) {
        // Runs on its own thread: it creates the target directory if missing, then moves storage,
        // replacing files already there; onStorageMoved reports the result.
        Thread {
            if (!File(moveDir).exists()) {
                File(moveDir).mkdirs()
            }
            handle?.moveStorage(moveDir, MoveFlags.ALWAYS_REPLACE_FILES)
        }.start()
    }

    fun getStreamUrl(fileIndex: Int): String {
        // Selects the file and readies its pieces before the name is read, so selectedFileIndex
        // already holds the resolved index when -1 is passed.
        this.setSelectedFileIndex(fileIndex)
        readyStream()
        val fileName = handle?.torrentFile()?.files()?.fileName(selectedFileIndex)
        val subIndexes = arrayListOf<Int>()
        handle?.let { handle ->
            for (index in 0 until handle.torrentFile().numFiles()) {
                val filePath = handle.torrentFile().files().filePath(index)
                val ext = File(filePath).extension
                // Extensions are compared without the dot and must match the list's lowercase
                // spelling exactly.
                if(SUBTITLE_EXTS.contains(ext)) {
                    subIndexes.add(index)
                }
            }
        }
        // Example: file 0 named movie.mkv with subtitles at indexes 1 and 2 gives a path
        // /movie.mkv with query id=<hash>&file=0&subidx=1,2 on the loopback host before encoding.
        val url = "http://127.0.0.1:3030/${fileName}?id=${id}&file=${selectedFileIndex}&subidx=${subIndexes.joinToString(",")}"
        return Util.encodeURI(url)
    }

    fun setSaveDir(dir: String) {
        saveDir = dir
    }

    fun sendClientTaskInfo() {
        sendEventMessage(getEventMessage("add_torrent"))
    }

    override fun onAddTorrent(alert: AddTorrentAlert) {
        sendEventMessage(getEventMessage("add_torrent"))
    }

    override fun onTorrentFinished(alert: TorrentFinishedAlert) {
        sendEventMessage(getEventMessage("torrent_finished"))
        // saveDir must be set through setSaveDir before the torrent finishes, because it is read
        // with `!!` here.
        saveLocationUpdate(saveDir!!)
    }

    override fun onTorrentRemoved(alert: TorrentRemovedAlert) {
        sendEventMessage(
            mapOf(
                "event" to "torrent_removed",
                "hash" to id,
            ),
        )
    }

    override fun onTorrentPaused(alert: TorrentPausedAlert) {
        sendEventMessage(
            mapOf(
                "event" to "torrent_paused",
                "hash" to id,
            ),
        )
    }

    override fun onTorrentResumed(alert: TorrentResumedAlert) {
        sendEventMessage(
            mapOf(
                "event" to "torrent_resumed",
                "hash" to id,
            ),
        )
    }

    override fun onTorrentChecked(alert: TorrentCheckedAlert) {
        sendEventMessage(getEventMessage("torrent_checked"))
    }

    override fun onTorrentError(alert: TorrentErrorAlert) {
        sendEventMessage(
            mapOf(
                "event" to "torrent_error",
                "hash" to id,
            ),
        )
    }

    override fun onBlockFinished(alert: BlockFinishedAlert) {
        // Shares sendEventTime with onBlockUploaded, so both events together send at most one
        // message per 500 ms. Blocks arriving inside that window still add to prepareProgress.
        if (preparePieces?.any { it == alert.pieceIndex() } == true) {
            // Counts every block of a prepare piece, whether or not the message below is
            // throttled.
            prepareProgress += progressStep
        }
        if (abs(sendEventTime - System.currentTimeMillis()) < 500) return
        sendEventTime = System.currentTimeMillis()
        val event = getEventMessage("block_finished")
        event["prepareProgress"] = prepareProgress
        sendEventMessage(event)
        // Resume data is asked for only when a message goes out, so saving follows the same 500 ms
        // throttle; ONLY_IF_MODIFIED skips unchanged state and SAVE_INFO_DICT includes the
        // metadata.
        handle?.saveResumeData(TorrentHandle.ONLY_IF_MODIFIED.or_(TorrentHandle.SAVE_INFO_DICT))
    }

    override fun onFileRenamed(alert: FileRenamedAlert) {
        val filesInfo = arrayListOf<Map<String, Any>>()
        handle?.apply {
            torrentFile()?.apply {
                for (i in 0 until numFiles()) {
                    filesInfo.add(
                        mapOf(
                            "name" to files().fileName(i),
                        ),
                    )
                }
                sendEventMessage(
                    mapOf(
                        "event" to "file_renamed",
                        "hash" to id,
                        "files" to filesInfo,
                    ),
                )
            }
        }
    }

    override fun onStateChanged(alert: StateChangedAlert) {
        // The message reads the state from the handle's status, so it does not depend on the
        // status field updated below.
        val event = getEventMessage("state_changed")
        status = alert.state
        sendEventMessage(event)
    }

    override fun onPieceFinished(alert: PieceFinishedAlert) {
        // Prunes collected streams and forwards the alert to each live stream so blocked reads can
        // continue.
        val refItr = torrentStreamReferences.iterator()
        while (refItr.hasNext()) {
            val ref = refItr.next()
            val stream = ref.get()
            if (stream == null) {
                refItr.remove()
            } else {
                stream.alert(alert)
            }
        }
        var readyIndex = alert.pieceIndex()
        Log.d(TAG, "onPieceFinished - index : $readyIndex")
        if(state == State.STREAMING) {
            // Removes seek pieces already downloaded, including ones fetched out of the order the
            // alerts arrive in.
            seekPieces.removeAll { handle!!.havePiece(it) }
            if (seekPieces.isNotEmpty()) {
                if (seekPieces.contains(readyIndex)) {
                    seekPieces.remove(readyIndex)
                }
            } else {
                seekPieces.remove(readyIndex)
            }
            // Raise the next missing, non-ignored piece to top priority
            while(readyIndex < lastPieceIndex!!) {
                if(!handle!!.havePiece(readyIndex) && handle!!.piecePriority(readyIndex) != Priority.IGNORE) {
                    handle!!.piecePriority(readyIndex, Priority.TOP_PRIORITY)
                    handle!!.setPieceDeadline(readyIndex,1000)
                    break
                }
                readyIndex ++
            }
        }
    }

    override fun onBlockUploaded(alert: BlockUploadedAlert) {
        if (abs(sendEventTime - System.currentTimeMillis()) < 500) return
        sendEventTime = System.currentTimeMillis()
        sendEventMessage(getEventMessage("block_uploaded"))
    }

    fun getETA(status: TorrentStatus): Long {
        // Result is in seconds: e.g. 10 MB left at 1 MB/s gives 10; 0 once nothing is left, and -1
        // when the rate is 0 or less.
        val left = status.totalWanted() - status.totalWantedDone()

        val rate = status.downloadPayloadRate()
        if (left <= 0) return 0
        if (rate <= 0) return -1
        return left / rate
    }

    fun getDownloadSpeed(): Int {
        return downloadSpeed
    }

    fun setDownloadSpeed(speed: Int) {
        downloadSpeed = speed
    }

    fun getFileTotalSize(): Long {
        return fileTotalSize
    }

    fun setFileTotalSize(size: Long) {
        fileTotalSize = size
    }

    fun getDownloadedSize(): Long {
        return downloadedSize
    }

    fun setDownloadedSize(size: Long) {
        downloadedSize = size
    }

    private fun getEventMessage(event: String): MutableMap<String, Any> {
        // Give the metadata a short moment to arrive before reading the status
        if (handle?.torrentFile() == null) {
            // Blocks the calling thread until the main looper runs the countdown about 200 ms
            // later.
            val latch = CountDownLatch(1)
            Handler(Looper.getMainLooper()).postDelayed({
                latch.countDown()
            }, 200)
            latch.await()
            handle?.torrentFile()
        }
        val status = handle!!.status()
        progress = status.progress()
        val state = status.state()
        // Speeds are reported as 0 in every state except DOWNLOADING.
        downloadSpeed = if(state == TorrentStatus.State.DOWNLOADING) status.downloadPayloadRate() else 0
        val uploadSpeed = if(state == TorrentStatus.State.DOWNLOADING) status.uploadPayloadRate() else 0
        fileTotalSize = handle?.torrentFile()?.totalSize() ?: 0L
        downloadedSize = handle?.status()?.totalDone() ?: 0L
        val seeds = handle?.status()?.numSeeds() ?: 0
        val peers = handle?.status()?.numPeers() ?: 0
        val name = handle?.name ?: ""
        val remainTime = getETA(status)
        return mutableMapOf<String, Any>(
            "event" to event,
            "hash" to id,
            "name" to name,
            "size" to fileTotalSize,
            "state" to state.toString(),
            "progress" to progress,
            "downloadSpeed" to downloadSpeed,
            "uploadSpeed" to uploadSpeed,
            "downloadSize" to downloadedSize,
            "seeds" to seeds,
            "peers" to peers,
            "remainTime" to remainTime,
            "files" to Util.createFilesInfo(handle, event == "add_torrent"),
        )
    }

    private fun sendEventMessage(argument: Map<String,Any>) {
        val intent = Intent("TORRNT_EVENT")
        // Copied into a HashMap so putExtra receives a Serializable value.
        intent.putExtra("message", HashMap(argument))
        context.sendBroadcast(intent)
    }

    enum class State {
        UNKNOWN, RETRIEVING_META, STARTING, STREAMING
    }

    private fun getTorrentHandle(hashString: String): TorrentHandle? {
        // id must be the hex text of the torrent's SHA-1 info-hash; find returns null when the
        // session doesn't hold it.
        val hash = Sha1Hash.parseHex(hashString)
        return session.find(hash)
    }

    companion object {
        const val TAG = "TorrentTask.kt"
        val SUBTITLE_EXTS = listOf(
            "cdg",
            "idx",
            "srt",
            "sub",
            "utf",
            "ass",
            "ssa",
            "aqt",
            "jss",
            "psb",
            "rt",
            "smi",
            "smil",
            "stl",
            "usf",
            "dks",
            "pjs",
            "mpl2",
            "mks",
            "vtt",
            "ttml",
            "dfxp"
        )
        /**
         * Number of pieces startSequentialMode raises past the prepared head.
         */
        const val SEQUENTIAL_CONCURRENT_PIECES_COUNT = 5
        /**
         * Prepare count used when the piece length is unknown or piecesToPrepare is still null.
         */
        const val DEFAULT_PREPARE_COUNT = 5
        /**
         * Lower and upper bounds on the prepare count derived from prepareSize.
         */
        const val MIN_PREPARE_COUNT = 2
        const val MAX_PREPARE_COUNT = 20
    }
}
