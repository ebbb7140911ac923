/*
 * Runs a libtorrent4j BitTorrent session inside an Android foreground service, and clients that
 * bind through LocalBinder call its public methods directly to read torrent metadata, add and
 * remove torrents and control single tasks. Metadata read by fetchMagnet or fetchTorrentFile is
 * cached in taskMap by info hash, and addTorrentSession later starts the download from that cache.
 * The session reports back through alert(): an ADD_TORRENT alert creates the TorrentTask in
 * hashTask, later per-torrent alerts are forwarded to that task, and SAVE_RESUME_DATA alerts write
 * "<hash>_torrent" files into cacheDir, which startSession feeds back through fastResume on the
 * next start. The "start" intent creates the notification channel and starts the session, and a
 * Timer refreshes the foreground notification every two seconds until stopSession cancels it.
 * Events leave the service as package-restricted broadcasts built by sendEventMessage.
 */
package tv.pandora.pandora_torrent_client

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.weltabex.SplashActivity

import java.io.File
import java.text.CharacterIterator
import java.text.StringCharacterIterator
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import org.libtorrent4j.AlertListener
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionHandle
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.TorrentStatus
import org.libtorrent4j.Vectors
import org.libtorrent4j.alerts.AddTorrentAlert
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.AlertType
import org.libtorrent4j.alerts.BlockFinishedAlert
import org.libtorrent4j.alerts.BlockUploadedAlert
import org.libtorrent4j.alerts.FileRenamedAlert
import org.libtorrent4j.alerts.PieceFinishedAlert
import org.libtorrent4j.alerts.SaveResumeDataAlert
import org.libtorrent4j.alerts.StateChangedAlert
import org.libtorrent4j.alerts.StorageMovedAlert
import org.libtorrent4j.alerts.TorrentCheckedAlert
import org.libtorrent4j.alerts.TorrentDeletedAlert
import org.libtorrent4j.alerts.TorrentErrorAlert
import org.libtorrent4j.alerts.TorrentFinishedAlert
import org.libtorrent4j.alerts.TorrentPausedAlert
import org.libtorrent4j.alerts.TorrentRemovedAlert
import org.libtorrent4j.alerts.TorrentResumedAlert
import org.libtorrent4j.swig.bdecode_node
import org.libtorrent4j.swig.error_code
import org.libtorrent4j.swig.libtorrent
import org.libtorrent4j.swig.torrent_flags_t

/**
 * The service is both the bound service and the session's AlertListener, so its fields are touched
 * from the main thread, the executor threads, the Timer thread and the thread that delivers
 * alerts.
 */
class NotificationService : Service(), AlertListener {
    /**
     * Returns the service itself, so lambdas and inner classes can write context instead of a
     * qualified this.
     */
    private val context get() = this

    /**
     * Maps an info-hash string to its TorrentTask. Entries are added only in the ADD_TORRENT
     * branch of alert, dropped by removeTorrentSession and cleared by stopSession; the concurrent
     * map lets the alert, timer and executor threads use it together.
     */
    val hashTask = ConcurrentHashMap<String, TorrentTask>()
    /**
     * Set by the "hide" action so that a repeated hide does not start a second shutdown;
     * stopSession resets it.
     */
    private var isStopping = false
    /**
     * Becomes true in startSession's finally block and false in stopSession's finally block;
     * "start" and stopSession both check it first.
     */
    private var isRunning = false
    /**
     * When this is false at the end of stopSession, the whole process is killed.
     */
    private var flutterAttached = true
    /**
     * Null until startSession creates it, and set back to null by the teardown task that
     * stopSession queues.
     */
    private var session: SessionManager? = null
    private var streamServer2: VideoServer2? = null
    private var notification: NotificationCompat.Builder? = null
    private var notifyManager: NotificationManager? = null
    private var timerTask: TimerTask? = null
    private var timer: Timer? = null
    private val sharedPref: SharedPreferences
        get() = getSharedPreferences("tv.pandora.torrent.client", Context.MODE_PRIVATE)

    /**
     * Metadata cached by hash by the two fetch methods; addTorrentSession does nothing for a hash
     * that has no entry here.
     */
    private val taskMap = mutableMapOf<String, TorrentInfo>()
    /**
     * Reports paused while there is no session.
     */
    val isPaused: Boolean get() { return session?.isPaused ?: true }
    /**
     * A cached pool gives every queued job its own thread when needed, so jobs from different
     * calls can run at the same time and in no fixed order.
     */
    private val executor = Executors.newCachedThreadPool()
    private var mReceiver: NotificationBroadcastReceiver? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var networkPaused: Boolean = false
    /**
     * Reset once the stream server has started; the STORAGE_MOVED branch of alert checks it so
     * that no automatic stop happens in the first 10 seconds.
     */
    private var startTimeCheck = System.currentTimeMillis()

    /**
     * Defaults to false, so without this setting any network other than Wi-Fi or Ethernet pauses
     * the session.
     */
    private var networkAllowMobile: Boolean
        get() =  sharedPref!!.getBoolean("allow_mobile", false)
        set(value) = sharedPref.edit().putBoolean("allow_mobile", value).apply()

    /**
     * Picks the value that onStartCommand returns; it defaults to true, which asks the system to
     * restart the service with its last intent.
     */
    private var isBackgroundMode: Boolean
        get() =  sharedPref!!.getBoolean("is_background_mode", true)
        set(value) = sharedPref.edit().putBoolean("is_background_mode", value).apply()

    private val binder = LocalBinder()
    /**
     * Defaults to true; when set, the STORAGE_MOVED branch stops the session once no task is
     * downloading.
     */
    private var isDownloadCompleteStopSession: Boolean
        get() =  sharedPref!!.getBoolean("complete_stop_session", true)
        set(value) = sharedPref.edit().putBoolean("complete_stop_session", value).apply()

    /**
     * A client in the same process that binds gets the service instance and calls its methods
     * directly, with no IPC layer.
     */
    inner class LocalBinder : Binder() {
        fun getService(): NotificationService = this@NotificationService
    }

    /**
     * Tapping the notification opens SplashActivity with the extra route=torrent; from Android 12
     * a PendingIntent must state its mutability, so FLAG_MUTABLE is used there.
     */
    private val sessionPendingIntent: PendingIntent
        get() {
            val intent = Intent(context, SplashActivity::class.java)
            intent.putExtra("route", "torrent")
            return PendingIntent.getActivity(
                context, 0, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    PendingIntent.FLAG_MUTABLE
                }else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
        }

    /**
     * Every bind gets the same binder, whatever the intent.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Reads a magnet link's metadata on the executor and answers on the main looper. A null
     * argument or URI is answered at once on the caller's thread with an empty message, and a
     * failure leaves the message's fields unset.
     */
    fun fetchMagnet(arg : Messages.FetchMagnetMessage?, result: Messages.Result<Messages.TorrentInfoMessage>?) {
        if(arg === null || arg.magnetUri === null) {
            result!!.success(Messages.TorrentInfoMessage())
            return
        }

        val magnetUri = arg.magnetUri!!
        executor.execute {
            val torrentInfoMessage = Messages.TorrentInfoMessage()
            try {
                // Waits up to 30 seconds for the metadata, using cacheDir as scratch space; null
                // means nothing arrived in that time.
                val info = session?.fetchMagnet(magnetUri,30, context.cacheDir)
                if(info === null) {
                    Handler(Looper.getMainLooper()).post {
                        result?.success(torrentInfoMessage)
                    }
                    return@execute
                }
                // The returned bencoded bytes are parsed into a TorrentInfo to read hash, name,
                // size and file list.
                val torrentInfo = TorrentInfo(info)
                torrentInfoMessage.hash = torrentInfo.infoHash().toString()
                torrentInfoMessage.name = torrentInfo.name()
                torrentInfoMessage.totalSize = torrentInfo.totalSize()
                torrentInfoMessage.fileCount = torrentInfo.numFiles().toLong()
                // Each file becomes a map of name, full path and size; filePath joins the save
                // directory with the file's path inside the torrent, so save dir "/sdcard/Movies"
                // and file "show/ep1.mkv" give "/sdcard/Movies/show/ep1.mkv". Without saveDir the
                // app's external Downloads directory is used.
                torrentInfoMessage.files = mutableListOf<Any>().apply {
                    for (index in 0 until torrentInfo.numFiles()) {
                        mapOf(
                            "name" to torrentInfo.files().fileName(index),
                            "path" to torrentInfo.files().filePath(index, arg.saveDir ?: context.getExternalFilesDir(
                                Environment.DIRECTORY_DOWNLOADS)!!.path),
                            "size" to torrentInfo.files().fileSize(index)
                        ).let { this.add(it) }
                    }
                }
                // Cached so that addTorrentSession can later start this torrent by hash without
                // fetching the metadata again.
                taskMap[torrentInfoMessage.hash!!] = torrentInfo
            } catch (e: Exception) {
                e.message
            } finally {
                // The reply is posted in finally, so a failed fetch still answers, just with the
                // fields that were filled before the exception; an exception thrown by the reply
                // itself is swallowed.
                Handler(Looper.getMainLooper()).post {
                    try {
                        result?.success(torrentInfoMessage)
                    }catch (_:Exception){}
                }
            }
        }
    }

    /**
     * Works like fetchMagnet but parses a .torrent file from the given path; a file that cannot be
     * read or parsed still gets a reply, with the hash and other fields left unset.
     */
    fun fetchTorrentFile(arg : Messages.FetchTorrentFileMessage?, result: Messages.Result<Messages.TorrentInfoMessage>?) {
        if(arg === null || arg.torrentFilePath === null) {
            result!!.success(Messages.TorrentInfoMessage())
            return
        }

        val torrentInfoMessage = Messages.TorrentInfoMessage()
        executor.execute {
            try {
                val torrentInfo = TorrentInfo(File(arg.torrentFilePath!!))
                torrentInfoMessage.hash = torrentInfo.infoHash().toString()
                torrentInfoMessage.name = torrentInfo.name()
                torrentInfoMessage.totalSize = torrentInfo.totalSize()
                torrentInfoMessage.fileCount = torrentInfo.numFiles().toLong()
                torrentInfoMessage.files = mutableListOf<Any>().apply {
                    for (index in 0 until torrentInfo.numFiles()) {
                        mapOf(
                            "name" to torrentInfo.files().fileName(index),
                            "path" to torrentInfo.files().filePath(index, arg.saveDir ?: context.getExternalFilesDir(
                                Environment.DIRECTORY_DOWNLOADS)!!.path),
                            "size" to torrentInfo.files().fileSize(index)
                        ).let { this.add(it) }
                    }
                }
                // Cached by hash for addTorrentSession, as with magnet metadata.
                taskMap[torrentInfoMessage.hash!!] = torrentInfo
            } catch (e: Exception) {
                e.message
            } finally {
                Handler(Looper.getMainLooper()).post { result?.success(torrentInfoMessage) }
            }
        }
    }

    /**
     * Starts downloading a torrent whose metadata is already in taskMap, on the storage volume
     * that holds the requested target directory.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun addTorrentSession(arg : Messages.AddTorrentSessionMessage?){
        executor.execute {
            val torrentInfo = taskMap[arg?.hash] ?: return@execute

            // Stays null when no priorities are given, and the session then uses its default
            // priority for every file.
            var priorityArray: Array<Priority>? = null
            arg?.prioritys?.let {
                // Each element must be an Int for the cast to work; Priority.fromSwig turns the
                // native value into a Priority, one per file in file order.
                priorityArray = it.map { Priority.fromSwig(it as Int) }.toTypedArray()
            }

            // One app-specific Downloads directory is returned per mounted storage volume, such as
            // internal storage and an SD card.
            val arr = context.getExternalFilesDirs(
                Environment.DIRECTORY_DOWNLOADS
            )
            // Download onto the storage volume that holds the requested save directory
            arr.forEach {
                // The part of the path before "Android" is the volume root, for example
                // "/storage/emulated/0/". The torrent is downloaded into
                // "<root>/Download/.weltabex" on the volume whose root prefixes saveMoveDir.
                if (arg?.saveMoveDir?.startsWith(it.path.split("Android").first()) == true) {
                    // The add is asynchronous: the TorrentTask is created later, when the
                    // ADD_TORRENT alert arrives, not by this call.
                    session?.download(torrentInfo, File(
                        "${it.path.split("Android").first()}/Download/.weltabex"
                    ), null, priorityArray, null, torrent_flags_t())
                    return@execute
                }
            }
            // Reached only when no download directory's volume matches. A torrent_error event
            // reports it and nothing is added.
            sendEventMessage(mapOf("hash" to arg?.hash, "event" to "torrent_error"))
        }
    }

    /**
     * Removes a torrent on the executor: it is taken out of auto-management and paused first so
     * the session's queue cannot start it again, and its resume file is deleted so it does not
     * come back on the next start.
     */
    fun removeTorrentSession(arg : Messages.TorrentRemoveMessage?){
        executor.execute {
            val handle:TorrentHandle = getTorrentHandle(arg?.hash) ?: return@execute
            handle.unsetFlags(TorrentFlags.AUTO_MANAGED)
            // A limit of one byte per second all but stops uploading while the removal goes on.
            handle.setUploadLimit(1)
            handle.pause()
            clearFastResumeFile(handle)
            if (handle.isValid) {
                val savePath = handle.savePath() ?: ""
                // Option 1 deletes the downloaded files; option 0 still deletes them when the save
                // path contains "/cache", as in a temporary download under the app's cache.
                // Otherwise only the part file goes.
                if ((arg?.option ?: 0L) > 0L || savePath.contains("/cache")) {
                    session?.remove(handle, SessionHandle.DELETE_FILES)
                    session?.remove(handle, SessionHandle.DELETE_PARTFILE)
                } else {
                    session?.remove(handle, SessionHandle.DELETE_PARTFILE)
                }
            }
            sendEventMessage(mapOf("hash" to arg!!.hash, "event" to "torrent_removed"))
            // The TORRENT_REMOVED branch of alert returns early when the hash has no task, so the
            // entry stays for half a second before it is dropped.
            Thread.sleep(500)
            this.hashTask.remove(arg.hash)
        }
    }


    /**
     * An unknown hash or a null argument does nothing.
     */
    fun resumeTorrentTask(arg : Messages.TorrentTaskMessage?) {
        this.hashTask[arg?.hash]?.resumeTask() ?: return
    }

    fun pauseTorrentTask(arg : Messages.TorrentTaskMessage?) {
        this.hashTask[arg?.hash]?.pauseTask() ?: return
    }


    /**
     * The index and name must be set whenever the hash has a task; the outcome arrives later as a
     * FILE_RENAMED alert that is passed on to the task.
     */
    fun renameFile(arg : Messages.RenameFileMessage?) {
        this.hashTask[arg?.hash]?.renameFile(arg!!.index!!.toInt(), arg.name!!)
    }

    /**
     * The index and priority must be set whenever the hash has a task.
     */
    fun filePriorityChange(arg : Messages.PriorityChangeMessage?) {
        this.hashTask[arg?.hash]?.priorityUpdate(arg!!.index!!.toInt(), arg.priority!!.toInt())
    }

    /**
     * The move path must be set whenever the hash has a task; when the move ends, a STORAGE_MOVED
     * alert follows.
     */
    fun moveSaveLocation(arg : Messages.MoveSaveLocationMessage?) {
        this.hashTask[arg?.hash]?.setSaveDir(arg!!.movePath!!)
    }

    /**
     * Only asks for the data; the file is written when the SAVE_RESUME_DATA alert arrives.
     */
    fun saveResumeData(arg : Messages.TorrentTaskMessage?) {
        getTorrentHandle(arg?.hash)?.saveResumeData(TorrentHandle.SAVE_INFO_DICT)
    }

    /**
     * Lists the "<hash>_torrent" resume files that the SAVE_RESUME_DATA branch of alert writes
     * into cacheDir.
     */
    fun getFastResumeFileList(): Messages.FastResumeFilePathsMessage {
        val pathList = Messages.FastResumeFilePathsMessage()
        pathList.paths = context.cacheDir.listFiles()?.filter {
            it.name.endsWith("_torrent")
        }?.map { it.path } as ArrayList<String>
        return pathList
    }

    /**
     * Asks every task to send its current state to the client, for example after a client attaches
     * again.
     */
    fun loadTask(){
        hashTask.values.forEach {
            it.sendClientTaskInfo()
        }
    }

    /**
     * The URL is null when the hash has no task.
     */
    fun getStreamUrl(arg : Messages.RequestStreamUrlMessage?): Messages.GetStreamUrlMessage {
        val streamUrlMessage = Messages.GetStreamUrlMessage()
        streamUrlMessage.streamUrl = this.hashTask[arg?.hash]?.getStreamUrl(arg!!.fileIndex!!.toInt())
        return streamUrlMessage
    }

    /**
     * Unregistering a receiver twice throws, so the reference is cleared after the first call.
     */
    private fun unregisterReceiver() {
        if(mReceiver !== null) {
            context.unregisterReceiver(mReceiver)
            mReceiver = null
        }
    }

    /**
     * Handles the "exit" broadcast; it is registered in onCreate as not exported, so only
     * broadcasts from this app reach it.
     */
    private inner class NotificationBroadcastReceiver(): BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "exit" -> {
                    val notificationService = this@NotificationService
                    if(notificationService.isRunning) {
                        notificationService.isRunning = false
                        try {
                            // The notification id depends only on the package name, as everywhere
                            // in this service, so each call replaces the same foreground
                            // notification rather than adding a new one.
                            val pad_id = if(notificationService.packageName == "com.weltabex") 52332 else 52333
                            notificationService.makeNotification(
                                pad_id,
                                "Download is running in the background.",
                                "Status: Shutting down..."
                            )
                            notificationService.stopSession()
                        } catch (_: Exception) {
                            // If showing the notification throws, the running flag is restored so
                            // a later "exit" can try again.
                            notificationService.isRunning = true
                        }
                    }
                }
            }
        }

    }
    /**
     * Registers the "exit" receiver as not exported. From Android 13 the platform overload takes
     * that flag directly, and on older versions ContextCompat applies it.
     */
    private fun registerReceiver() {
        val filter: IntentFilter = IntentFilter()
        filter.addAction("exit")
        mReceiver = NotificationBroadcastReceiver()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(context, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    /**
     * Registers the "exit" receiver and a default-network callback that pauses or resumes the
     * session when connectivity changes; a failure to register the callback is ignored.
     */
    override fun onCreate() {
        super.onCreate()
        registerReceiver()

        val connectivityManager = getSystemService(
            CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        try {
            connectivityManager.registerDefaultNetworkCallback(object: ConnectivityManager.NetworkCallback()
            {
                // Runs when a default network appears: Wi-Fi or Ethernet resumes the session,
                // mobile data with the setting on only shows a message and leaves the session as
                // it is, and anything else pauses it. The check uses the active network, not the
                // network passed in.
                override fun onAvailable(network: Network) {
                    try {
                        if(session !== null) {
                            val network = this@NotificationService.getWhatKindOfNetwork(context)
                            if(network == "wifi") {
                                session!!.resume()
                                Toast.makeText(applicationContext, "Wi-Fi is connected and the download resumes.", Toast.LENGTH_LONG).show()
                            }
                            else if(networkAllowMobile && network == "mobile")
                            {
                                Toast.makeText(applicationContext, "Resume downloads from mobile data.", Toast.LENGTH_LONG).show()
                            }
                            else {
                                session!!.pause()
                                Toast.makeText(applicationContext, "The wifi connection is lost, stopping the download.", Toast.LENGTH_LONG).show()
                            }
                        }
                    } catch (_: Exception) {}
                }

                override fun onLost(network: Network) {
                }
            })
        }catch (_:Exception){

        }
    }

    /**
     * Reports the active network by transport: Wi-Fi comes first, so a network with both Wi-Fi and
     * cellular reads as "wifi", and Ethernet also reads as "wifi". No active network or no
     * capabilities gives "none".
     */
    public fun getWhatKindOfNetwork(context: Context): String {
        val cm =
            context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val cm_net: Network = cm.activeNetwork ?: return "none"
        val cm_netCap: NetworkCapabilities =
            cm.getNetworkCapabilities(cm_net) ?: return "none"
        return if (cm_netCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            "wifi"
        }
        else if (cm_netCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            "mobile"
        }
        else if (cm_netCap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            "wifi"
        } else {
            "none"
        }
    }

    /**
     * Starts a Timer that runs at once and then every 2000 ms on its own thread, adding up all
     * tasks in the DOWNLOADING state into one notification line.
     */
    private fun setNotificationTimer() {
        timerTask = object: TimerTask()
        {
            override fun run()
            {
                val tasks =  this@NotificationService.hashTask.values.filter { it.status == TorrentStatus.State.DOWNLOADING }
                var activeTasks = tasks.size
                // Progress values are added and then scaled, so two tasks at 0.2 and 0.3 give 50
                // and the title "2 Files - 50%".
                val totalProgress = (tasks.map { it.progress }.sum() * 100).toInt()
                var totalSize = tasks.sumOf { it.getFileTotalSize() }
                var downloaded = tasks.sumOf { it.getDownloadedSize() }
                var totalSpeed = tasks.sumOf { it.getDownloadSpeed() }.toLong()
                val pad_id = 52333
                // With nothing downloading, the notification is rebuilt as "Waiting" through
                // makeNotification instead of being updated.
                if(activeTasks < 1)
                {
                    val noti_id = if(this@NotificationService.packageName == "com.weltabex") 52332 else pad_id
                    this@NotificationService.makeNotification(noti_id, "Download is running in the background.", "Status: Waiting...")
                }
                else {
                    val noti_id = if(this@NotificationService.packageName == "com.weltabex") 52332 else pad_id
                    this@NotificationService.updateNotification(noti_id, "$activeTasks Files - $totalProgress%","speed : ${formatFileSize(totalSpeed)}/s | ${formatFileSize(downloaded)} | ${formatFileSize(totalSize)}", totalProgress)
                }
            }

        }
        timer = Timer()
        timer?.schedule(timerTask, 0, 2000)


    }

    /**
     * Kept as one place to change how sizes are shown in the notification.
     */
    private fun formatFileSize(bytes: Long): String
    {
        return humanReadableByteCountBin(bytes)
    }
    /**
     * Formats a byte count with binary units: the loop shifts the value right by 10 bits and moves
     * to the next unit letter for each size step it passes, and the result is printed with one
     * decimal. For example 1536 needs no shift and prints "1.5 KiB" (1536 / 1024.0 with the letter
     * K).
     */
    @SuppressLint("DefaultLocale")
    fun humanReadableByteCountBin(bytes: Long): String {
        // Long.MIN_VALUE has no positive counterpart, so it is clamped to Long.MAX_VALUE before
        // the loop.
        val absB = if (bytes == Long.MIN_VALUE) Long.MAX_VALUE else Math.abs(bytes)
        // Values below 1024 keep their sign and are printed as they are, for example "-5 B".
        if (absB < 1024) {
            return "$bytes B"
        }
        var value = absB
        val ci: CharacterIterator = StringCharacterIterator("KMGTPE")
        var i = 40
        while (i >= 0 && absB > 0xfffccccccccccccL shr i) {
            value = value shr 10
            ci.next()
            i -= 10
        }
        // The loop works on the magnitude, so the sign is put back before formatting.
        value *= java.lang.Long.signum(bytes).toLong()
        return String.format("%.1f %ciB", value / 1024.0, ci.current())
    }

    /**
     * Cancels both the task and the Timer; the Timer thread ends and both fields are cleared so
     * setNotificationTimer can start afresh.
     */
    private fun clearNotificationTimer()
    {
        try {
            timerTask?.cancel()
            timer?.cancel()
            timer = null
            timerTask = null
        } catch (_: Exception) {}
    }

    /**
     * Starts a fresh session. stopSession only does something when a session is running, and the
     * isRunning check then stops a second start. The native start, the notification, the stream
     * server and the reloading of resume files all run later on the executor, while isRunning
     * becomes true in finally before that work has run.
     */
    private fun startSession() {
        try {
            stopSession()
            if(isRunning) return
            enableWakeLock()
            session = SessionManager()
            setNotificationTimer()
            executor.execute {
                session?.addListener(this)

                // In libtorrent a rate limit of 0 means no limit; connections are capped at 200
                // and active DHT torrents at 88, and the DHT bootstrap nodes are given as a
                // comma-separated list of host:port pairs.
                session?.start(
                    SessionParams(
                        SettingsPack()
                            .downloadRateLimit(0)
                            .uploadRateLimit(0)
                            .connectionsLimit(200)
                            .activeDhtLimit(88)
                            .anonymousMode(false)
                            .setString(
                                org.libtorrent4j.swig.settings_pack.string_types.dht_bootstrap_nodes.swigValue(),
                                "router.bittorrent.com:6681,dht.transmissionbt.com:6881,dht.libtorrent.org:25401,dht.aelitis.com:6881,router.bitcomet.com:6881,router.bitcomet.com:6881,dht.transmissionbt.com:6881,router.silotis.us:6881")
                    )
                )
                val noti_id = if(this@NotificationService.packageName == "com.weltabex") 52332 else 52333
                this@NotificationService.makeNotification(noti_id, "Download is running in the background.", "Status: Waiting...")
                // The stream server's port depends on the package name, and it gets the service so
                // it can reach the tasks.
                streamServer2 = VideoServer2(if(this@NotificationService.packageName == "com.weltabex") 3030 else 3031, this)
                streamServer2?.start()
                startTimeCheck = System.currentTimeMillis()
                this.sendEventMessage(mapOf("event" to "server_message", "running" to "started"))
                // The session gets a second after start before the saved torrents are added again.
                Thread.sleep(1000)
                // Drop empty resume files, then re-add torrents from the remaining ones
                val fastResumes = context.cacheDir.listFiles()?.filter {
                    it.name.endsWith("_torrent")
                }?.onEach { if (it.length() < 1) it.delete() }
                    ?.filter { it.length() > 0 }
                    ?.map { it.readBytes() }
                fastResumes?.onEach {
                    val message = Messages.FastResumeRequestMessage()
                    message.data = it
                    // Each torrent is re-added half a second after the previous one; the
                    // ADD_TORRENT alert then creates its task.
                    Thread.sleep(500)
                    try { this@NotificationService.fastResume(message) } catch (_: Exception) {}
                }
            }
        }catch (_:Exception){
        } finally{
            isRunning = true
        }

    }

    /**
     * Sends the map as a HashMap extra named "message" with action "TORRNT_EVENT", limited to this
     * app's package; a failure to send is ignored.
     */
    private fun sendEventMessage(argument: Map<String, Any?>) {
        try {
            val mIntent = Intent("TORRNT_EVENT")
            mIntent.setPackage(context.packageName)
            mIntent.putExtra("message", HashMap(argument))
            context.sendBroadcast(mIntent)
        }
        catch (e:Exception) {

        }
    }

    /**
     * Clears the piece deadlines on the task's handle, so pieces are no longer requested by time,
     * as setStreamingMode does when streaming is switched off.
     */
    fun clearSeqDownload(arg : Messages.TorrentTaskMessage?) {
        val hash = arg?.hash ?: return
        this.hashTask[hash]?.handle!!.clearPieceDeadlines()
    }

    /**
     * Turns saved resume bytes back into add parameters and adds the torrent without blocking; the
     * outcome arrives as an ADD_TORRENT alert.
     */
    fun fastResume(arg : Messages.FastResumeRequestMessage?) {
        val data = arg?.data ?: return
        val ec = error_code()
        val encodedData = Vectors.bytes2byte_vector(data)
        val entry = bdecode_node()
        // bdecode returns non-zero on failure. The re-add loop in startSession skips such a file
        // and goes on with the remaining ones.
        if (bdecode_node.bdecode(encodedData, entry, ec) != 0) {
            throw IllegalArgumentException("Can't decode data: " + ec.message())
        }
        // The same error_code is reused, so it is cleared first; the check below then only
        // reflects read_resume_data.
        ec.clear()
        val params = libtorrent.read_resume_data(entry, ec)
        if (ec.value() != 0) {
            throw IllegalArgumentException("Unable to read the resume data: " + ec.message())
        }
        // Resume data is re-added as auto-managed, and with NEED_SAVE_RESUME cleared. A torrent the
        // session already holds is not added again.
        params.flags = params.flags.and_(TorrentFlags.NEED_SAVE_RESUME.inv()).or_(TorrentFlags.AUTO_MANAGED).or_(TorrentFlags.DUPLICATE_IS_ERROR)
        session?.swig()?.async_add_torrent(params)
    }

    /**
     * Deletes this handle's "<hash>_torrent" file and also any cacheDir entry whose name up to the
     * first '_' is not a key of hashTask. For example "abc_torrent" goes when there is no task
     * "abc", and so does a cache file with no underscore that does not match a task. An error on
     * one file only skips that file.
     */
    private fun clearFastResumeFile(handle:TorrentHandle) {
        context.cacheDir.listFiles()?.forEach {
            try {
                val fileName = it.name.split('_').first()

                if(it.name == "${handle.torrentFile().infoHash()}_torrent" || !hashTask.containsKey(fileName)) {
                    it.delete()
                }
            } catch (e:Exception) {}
        }
    }

    /**
     * From Android 8 a notification must name an existing channel, so "start" creates this
     * low-importance channel before the first startForeground call; it also sets notifyManager.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val notificationChannel = NotificationChannel(
            CHANNEL_ID,
            "tv.pandora.torrent.client",
            NotificationManager.IMPORTANCE_LOW
        )
            this.notifyManager = this.applicationContext
                .getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            this.notifyManager!!.createNotificationChannel(notificationChannel)
    }

    /**
     * Points back at this service with action "hide", which onStartCommand handles by shutting
     * down the session.
     */
    private val exitIntent: PendingIntent
        get() {
            val intent = Intent(
                this,
                NotificationService::class.java
            )
            intent.action = "hide"
            return PendingIntent.getService(this, 0, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    PendingIntent.FLAG_MUTABLE }else {
                PendingIntent.FLAG_UPDATE_CURRENT })
        }

    /**
     * Builds a new builder each time and keeps it for updateNotification, with an EXIT action that
     * sends the "hide" intent and a tap that opens the app. The small icon is looked up by name in
     * mipmap, and the notification is posted through startForeground so the service runs in the
     * foreground.
     */
    private fun makeNotification(id: Int, header: String?, subject: String) {
        val icon_id = resources.getIdentifier("ic_launcher", "mipmap", this.packageName)
        this.notification = NotificationCompat.Builder(
            this,
            CHANNEL_ID
        )
            .setContentTitle(header)
            .setContentText(subject)
            .setSmallIcon(icon_id)
            .setContentIntent(sessionPendingIntent)
            .setWhen(System.currentTimeMillis())
            .addAction(
                R.drawable.ic_app_notification,
                "EXIT",
                exitIntent
            )

        this.notification!!.setCategory(NotificationCompat.CATEGORY_SERVICE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 14 startForeground is only called while this app's process is in the
            // foreground; otherwise the builder is kept but nothing is posted.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !isAppInForeground(this)) return
            startForeground(id, this.notification!!.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)

        } else {
            startForeground(id, this.notification!!.build())
        }
    }

    /**
     * Scans the running processes for one with this package's name at foreground importance; an
     * unavailable list counts as not in the foreground.
     */
    private fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses ?: return false
        runningAppProcesses.forEach {
            if(it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && it.processName == context.packageName) {
                return true
            }
        }
        return false
    }

    /**
     * Parses the hex info hash and looks it up in the session; with no session the result is null.
     */
    private fun getTorrentHandle(hashString:String?): TorrentHandle? {
        val hash = Sha1Hash.parseHex(hashString)
        return session?.find(hash)
    }

     /**
      * Changes the builder that the last makeNotification call stored and posts it again under the
      * same id. Nothing happens before a builder exists; notifyManager is set only in
      * createNotificationChannel, and without it the update ends inside the try.
      */
     private fun updateNotification(id: Int, header: String?, subject: String, progress:Int) {
         try {
             if(this.notification == null) return
             this.notification!!.setContentTitle(header)
             this.notification!!.setStyle(
                 NotificationCompat.BigTextStyle().bigText(subject)
             )
             this.notification!!.setContentText(subject)
             // A determinate bar from 0 to 100, filled with the integer percent.
             this.notification!!.setProgress(100, progress, false)
             this.notification!!.setWhen(System.currentTimeMillis())
             this.notifyManager!!.notify(id, this.notification!!.build())
         }
         catch (e:Exception){}
    }

    /**
     * Cancels by id; does nothing before notifyManager is set.
     */
    private fun hideNotification(id: Int) {
        notifyManager?.cancel(id)
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off. It is created once and
     * acquired with no timeout only when not already held, so repeated calls do not stack.
     */
    @SuppressLint("InvalidWakeLockTag", "WakelockTimeout")
    fun enableWakeLock()
    {
        if (this.wakeLock == null) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager?
            this.wakeLock = powerManager!!.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "PandoraTorrentClientService"
            )
        }

        if (!this.wakeLock!!.isHeld) {
            this.wakeLock!!.acquire()
        }
    }

    /**
     * The lock is released and also dropped, so the next enableWakeLock creates a new one.
     */
    private fun disableWakeLock() {
        if (this.wakeLock != null && this.wakeLock!!.isHeld) {
            this.wakeLock!!.release()
            this.wakeLock = null
        }
    }

    /**
     * Pauses the whole session on the executor and then tells clients with a "pause" server
     * message.
     */
    fun sessionPause()
    {
        executor.execute {
            session?.pause()
            this.sendEventMessage(mapOf("event" to "server_message", "running" to "pause"))
        }
    }

    /**
     * Resumes the whole session on the executor and then tells clients with a "resume" server
     * message.
     */
    fun sessionResume()
    {
        executor.execute {
            session?.resume()
            this.sendEventMessage(mapOf("event" to "server_message", "running" to "resume"))
        }
    }

    /**
     * Records whether a client engine is attached; stopSession reads it to decide whether to kill
     * the process.
     */
    fun flutterAttached(value:Boolean) {

        this.flutterAttached = value
    }

    fun isServerRunning() = this.isRunning

    /**
     * Dispatches on the intent's action; a null intent or an unknown action does nothing. "start"
     * only acts while no session is running.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            when(it.action) {
                "start" -> {
                    if(!this.isRunning) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            this.createNotificationChannel()
                        }
                        this.startSession()
                    }
                }
                "update" -> {
                    // The "id" extra is read, but the notification id is chosen from the package
                    // name as elsewhere; progress is truncated, so 42.9 becomes 42.
                    val id = intent.getIntExtra("id", 1)
                    val title = intent.getStringExtra("title")
                    val content = intent.getStringExtra("content")
                    val progress = intent.getDoubleExtra("progress", 0.0)
                    val pad_id = if(this.packageName == "com.weltabex") 52332 else 52333
                    this.updateNotification(pad_id, title, content ?: "-", progress.toInt())
                }
                "show" -> {
                    val id = intent.getIntExtra("id", 1)
                    val title = intent.getStringExtra("title") ?: "-"
                    val content = intent.getStringExtra("content") ?: "-"
                    val pad_id = if(this.packageName == "com.weltabex") 52332 else 52333
                    this?.makeNotification(pad_id, title, content)
                }
                "hide" -> {
                    // isStopping lets only the first "hide" shut down while a stop is already
                    // going on.
                    if (this.isRunning && !isStopping) {
                        isStopping = true
                        val noti_id = if(this@NotificationService.packageName == "com.weltabex") 52332 else 52333
                        this@NotificationService.makeNotification(noti_id, "Download is running in the background.", "Status: Shutting down...")
                        this.stopSession()
                    }
                }
                "enableWakelock" -> {
                    this?.enableWakeLock()
                }
                "disableWakelock" -> {
                    this?.disableWakeLock()
                }
                else -> {}
            }
        }
        // START_REDELIVER_INTENT makes the system restart a killed service with its last intent
        // again, so a "start" can restart the session; START_NOT_STICKY leaves it stopped.
        return if(this.isBackgroundMode) START_REDELIVER_INTENT else START_NOT_STICKY
    }

    /**
     * Shuts the session down. The Timer is cancelled first so it cannot post the notification
     * again, and the wake lock is released. The native teardown is queued on the executor, so it
     * may finish after hashTask is cleared, the "stoped" message is sent and the service leaves
     * the foreground and stops itself.
     */
    private fun stopSession()
    {
        if(!isRunning) return
        this.clearNotificationTimer()
        this.disableWakeLock()

        try {
                executor.execute {
                    try {
                        // Inside the queued job the session is paused and loses this listener
                        // before the stream server and the session are stopped and both references
                        // are cleared.
                        session?.pause()
                        session?.removeListener(this)
                        streamServer2?.stop()
                        streamServer2 = null
                        session?.stop()
                        session = null
                    } catch (e:Exception) {
                    }
                }
            this.isStopping = false
            hashTask.clear()
            this.sendEventMessage(mapOf("event" to "server_message", "running" to "stoped"))
            // Passing true also removes the foreground notification.
            stopForeground(true)
            stopSelf()

        } catch (_: Exception) {
        }finally {
            isRunning = false
            if(!flutterAttached) {
                // With no client engine attached, the whole process is ended right after the
                // service stops.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }

    /**
     * The "exit" receiver is unregistered before the service is destroyed.
     */
    override fun onDestroy() {
        unregisterReceiver()
        super.onDestroy()
    }
    /**
     * Null subscribes this listener to every alert type; alert() picks out the ones it handles.
     */
    override fun types(): IntArray? {
        return null
    }

    @SuppressLint("ShowToast")
    override fun alert(alert: Alert<*>?) {
        try {
            when(alert?.type() ?: return)
            {
                AlertType.ADD_TORRENT -> {
                    val addTorrentAlert = (alert as? AddTorrentAlert) ?: return
                    if (addTorrentAlert.error().isError) return
                    val torrentHandle = addTorrentAlert.handle() ?: return
                    val hash = torrentHandle.infoHash().toString()
                    var ti :TorrentInfo? = null
                    // When the handle has no metadata yet, a helper thread polls for it every 200
                    // ms and the latch blocks this call until it appears.
                    var latch = CountDownLatch(1)
                    ti = torrentHandle.torrentFile()
                    // Wait until the torrent metadata is available
                    if(ti === null) {
                        Thread{
                            do {
                                ti = torrentHandle.torrentFile()
                                Thread.sleep(200)
                            } while (ti === null)
                            latch.countDown()
                        }.start()
                        latch.await()
                    }
                    // Every added torrent gets its TorrentTask here, including torrents re-added
                    // from resume files in fastResume; a failed add (a duplicate included) gets none.
                    hashTask[hash] = TorrentTask(hash, session!!, this@NotificationService)
                    hashTask[hash]?.onAddTorrent(addTorrentAlert)
                    // Asks for resume data at once, so a "<hash>_torrent" file exists for the next
                    // start.
                    torrentHandle.saveResumeData(TorrentHandle.SAVE_INFO_DICT)
                    var base = torrentHandle.savePath()!!
                    // A path under an app-specific directory is cut back to its volume root. For
                    // example, "/storage/emulated/0/Android/data/x/files/Download" becomes
                    // "/storage/emulated/0/weltabex/downloads".
                    if (base.contains("Android")) {
                        base = base.split("Android").first()+"weltabex/downloads"
                    }
                    // The task receives the adjusted path.
                    hashTask[hash]?.setSaveDir(base)
                }
                AlertType.TORRENT_FINISHED -> {
                    val torrentFinishedAlert = (alert as? TorrentFinishedAlert) ?: return
                    val hash = torrentFinishedAlert.handle().infoHash().toString()
                    val task = this.hashTask[hash] ?: return
                    // A finished torrent saves resume data only if it changed, with the info
                    // dictionary included so it can be re-added without fetching metadata.
                    torrentFinishedAlert.handle().saveResumeData(TorrentHandle.ONLY_IF_MODIFIED.or_(TorrentHandle.SAVE_INFO_DICT))
                    task.onTorrentFinished(torrentFinishedAlert)
                }
                AlertType.TORRENT_REMOVED -> {
                    val torrentRemovedAlert = (alert as? TorrentRemovedAlert) ?: return
                    val hash = torrentRemovedAlert.handle().infoHash().toString()
                    val task = this.hashTask[hash] ?: return
                    task.onTorrentRemoved(torrentRemovedAlert)
                    // The task is notified first, then the resume file and any cache entry without
                    // a task are deleted.
                    clearFastResumeFile(torrentRemovedAlert.handle())
                }
                AlertType.TORRENT_DELETED -> {
                    val torrentDeletedAlert = (alert as? TorrentDeletedAlert) ?: return
                    clearFastResumeFile(torrentDeletedAlert.handle())
                }
                AlertType.TORRENT_PAUSED -> {
                    val torrentPausedAlert = (alert as? TorrentPausedAlert) ?: return
                    val hash = torrentPausedAlert.handle().infoHash().toString()
                    val task = this.hashTask[hash] ?: return
                    task.onTorrentPaused(torrentPausedAlert)
                    // Resume data is saved after a pause so the paused state is there on the next
                    // start.
                    torrentPausedAlert.handle().saveResumeData(TorrentHandle.ONLY_IF_MODIFIED.or_(TorrentHandle.SAVE_INFO_DICT))
                }
                AlertType.TORRENT_RESUMED -> {
                    val torrentResumedAlert = (alert as? TorrentResumedAlert) ?: return
                    val hash = torrentResumedAlert.handle().infoHash().toString()
                    val task = this.hashTask[hash] ?: return
                    task.onTorrentResumed(torrentResumedAlert)
                }
                AlertType.TORRENT_CHECKED -> {
                    val torrentCheckedAlert = (alert as? TorrentCheckedAlert) ?: return
                    val hash = torrentCheckedAlert.handle().infoHash().toString()
                    val task = this.hashTask[hash] ?: return
                    task.onTorrentChecked(torrentCheckedAlert)
                }
                AlertType.TORRENT_ERROR -> {
                    val torrentErrorAlert = (alert as? TorrentErrorAlert) ?: return
                    val hash = torrentErrorAlert.handle().infoHash().toString()
                    val task = this.hashTask[hash] ?: return
                    task.onTorrentError(torrentErrorAlert)
                }
                // Writes the resume parameters in bencoded form to cacheDir as "<hash>_torrent",
                // replacing any older copy; startSession reads these files through fastResume.
                AlertType.SAVE_RESUME_DATA -> {
                    val saveResumeDataAlert = (alert as? SaveResumeDataAlert) ?: return
                    val handle = saveResumeDataAlert.handle()
                    val vector = libtorrent.write_resume_data(saveResumeDataAlert.params().swig()).bencode()
                    val bytes = Vectors.byte_vector2bytes(vector)
                    val file = fileWithDirectoryAssurance(
                        context.cacheDir.path,
                        "${handle.infoHash()}_torrent",
                    )
                    if (!file.exists()) file.createNewFile()
                    file.writeBytes(bytes)
                }
                AlertType.BLOCK_FINISHED -> {
                    val blockFinishedAlert = (alert as? BlockFinishedAlert) ?: return
                    val hash = blockFinishedAlert.handle().infoHash().toString()
                    val task = this.hashTask[hash] ?: return
                    task.onBlockFinished(blockFinishedAlert)
                    // Checked on every finished block: on any network other than Wi-Fi or
                    // Ethernet, "none" included, with mobile not allowed, the session is paused.
                    // The message is posted to the main looper because a Toast needs a looper
                    // thread.
                    if(this@NotificationService.getWhatKindOfNetwork(context) != "wifi" && !networkAllowMobile) {
                        this.sessionPause()
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(
                                applicationContext,
                                "The wifi connection is lost, stopping the download.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
                AlertType.FILE_RENAMED -> {
                    val fileRenamedAlert = (alert as? FileRenamedAlert) ?: return
                    val hash = fileRenamedAlert.handle().infoHash().toString()
                    val task = this.hashTask[hash] ?: return
                    task.onFileRenamed(fileRenamedAlert)
                }
                AlertType.STATE_CHANGED -> {
                    val stateChangedAlert = (alert as? StateChangedAlert) ?: return
                    val hash = stateChangedAlert.handle().infoHash().toString()
                    val task = this.hashTask[hash] ?: return
                    val handle = stateChangedAlert.handle()
                    task.onStateChanged(stateChangedAlert)
                    val state = handle.status().state().toString()
                    // A torrent that reaches seeding is taken out of auto-management and paused,
                    // so it does not keep uploading.
                    if(task.status == TorrentStatus.State.SEEDING) {
                        handle.unsetFlags(TorrentFlags.AUTO_MANAGED)
                        handle.pause()
                    }
                }
                AlertType.PIECE_FINISHED -> {
                    val pieceFinishedAlert = (alert as? PieceFinishedAlert) ?: return
                    val hash = pieceFinishedAlert.handle().infoHash().toString()
                    val task = this.hashTask[hash] ?: return
                    task.onPieceFinished(pieceFinishedAlert)
                }
                AlertType.STORAGE_MOVED -> {
                    val storageMovedAlert = (alert as? StorageMovedAlert) ?: return
                    val handle = storageMovedAlert.handle() ?: return
                    val hash = handle.infoHash().toString()
                    val task = this.hashTask[hash] ?: return
                    task.onStorageMoved(storageMovedAlert)
                    handle.saveResumeData(TorrentHandle.FLUSH_DISK_CACHE.or_(TorrentHandle.SAVE_INFO_DICT))

                    // Stop the session once no task is downloading anymore
                    if(System.currentTimeMillis() - startTimeCheck > 10000) {
                        executor.execute {
                            Thread.sleep(3000)
                            val taskList = hashTask.values
                            // Stops only when there are no tasks or none of them is downloading.
                            if(taskList.isNotEmpty() && taskList.any { it.status == TorrentStatus.State.DOWNLOADING }) return@execute
                            if(this@NotificationService.isDownloadCompleteStopSession) {
                                this@NotificationService.sendEventMessage(mapOf("event" to "server_message", "running" to "stopping"))
                                this@NotificationService.session?.pause()
                                this@NotificationService.stopSession()
                            }
                        }

                    }

                }
                AlertType.BLOCK_UPLOADED -> {
                    val blockUploadedAlert = (alert as? BlockUploadedAlert) ?: return
                    val hash = blockUploadedAlert.handle().infoHash().toString()
                    val task = this.hashTask[hash] ?: return
                    task.onBlockUploaded(blockUploadedAlert)
                }
                else -> {}
            }
        } catch (_: Exception) {}
    }

    /**
     * Makes sure the directory exists, including parents; the file itself is not created here.
     */
    private fun fileWithDirectoryAssurance(directory: String, filename: String?): File {
        val dir = File(directory)
        if (!dir.exists()) dir.mkdirs()
        return File("$directory/$filename")
    }

    /**
     * Marks the task as streaming or not; leaving streaming also clears its piece deadlines. An
     * unknown hash does nothing.
     */
    fun setStreamingMode(hash: String, fileIndex:Long, value:Boolean) {
        val task = this.hashTask[hash] ?: return
        task.state = if(value) TorrentTask.State.STREAMING else TorrentTask.State.UNKNOWN
        if(!value) {
            task.handle!!.clearPieceDeadlines()
        }
    }

    /**
     * CHANNEL_ID must be the same in createNotificationChannel and in makeNotification, or the
     * notification has no channel on Android 8 and later.
     */
    companion object {
        const val CHANNEL_ID = "tv.pandora.plugins.torrentClient.foreground.channel"
        const val EVENT_ACTION = "tv.pandora.plugins.torrent.event.action"
    }
}
