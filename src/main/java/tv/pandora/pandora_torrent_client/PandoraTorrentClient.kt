/*
 * Bridges the Flutter TorrentClientApi and event channel to a bound NotificationService. Session
 * start/stop and notification calls become action intents that start the service. Most other calls
 * forward straight to mService, which is set only after onListen binds the service and
 * onServiceConnected runs, so they depend on that order. A receiver for "TORRNT_EVENT" broadcasts
 * copies each intent's extras into a map and pushes it to the shared eventSink. Three flags
 * persist in private shared preferences, and dispose tears down the binding and receiver and may
 * end the process.
 */
package tv.pandora.pandora_torrent_client

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.EventChannel
import org.libtorrent4j.TorrentHandle

class PandoraTorrentClient(private val context: Context) :
    Messages.TorrentClientApi,
    EventChannel.StreamHandler {

    companion object {
        /**
         * Shared by every instance through the companion; the receiver reads it, while dispose and
         * onCancel clear it.
         */
        var eventSink: EventChannel.EventSink? = null
        const val LOG_ID = "PandoraTorrentClient"
    }

    private var mReceiver: BroadcastReceiver? = null

    /**
     * Reading this before onServiceConnected throws UninitializedPropertyAccessException; of the
     * methods here, only dispose checks isServiceInitialized first.
     */
    lateinit var mService: NotificationService
    /**
     * Volatile because the polling thread in isServerRunning reads it while the main thread sets
     * it in the connection callbacks.
     */
    @Volatile private var mBound: Boolean = false
    val isServiceInitialized: Boolean
        get() {
            return this::mService.isInitialized
        }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // If the binder is not a LocalBinder, the cast throws, the exception is swallowed and
            // mBound stays false.
            try {
                val binder = service as NotificationService.LocalBinder
                // 连接到本地服务，强制类型转换
                mService = binder.getService()
                mBound = true

                mService.flutterAttached(true)
                // Tasks are reloaded on connect only when the service reports its server already
                // running.
                if (mService.isServerRunning()) {
                    mService.loadTask()
                }

            } catch (e: Exception) {
            }

        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Clearing the flag lets bindService bind again on the next onListen.
            mBound = false

            mService.flutterAttached(false)
        }
    }

    private fun registerReceiver() {
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Forward the broadcast payload to the Flutter event stream
                val extras = intent?.extras ?: return
                // Every extra key is copied unchanged; a broadcast with no extras is dropped by
                // the return above.
                val event = HashMap<String, Any?>()
                for (key in extras.keySet()) {
                    event[key] = extras.get(key)
                }
                // With no listener attached, the event is discarded.
                eventSink?.success(event)
            }
        }

        val filter = IntentFilter("TORRNT_EVENT")

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
            context,
            mReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun unregisterReceiver() {
        // The null check makes repeated calls do nothing after the first.
        if (null != mReceiver) {
            context.unregisterReceiver(mReceiver)
            mReceiver = null
        }
    }

    private fun startServiceBackground(context: Context, intent: Intent) {
        // From Android O, a service started from the background must go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    override fun sessionStart(
        arg: Messages.SessionStartMessage?,
        result: Messages.Result<Messages.SessionStartResultMessage>?
    ) {
        val intent = Intent(context, NotificationService::class.java)
        intent.action = "start"

        startServiceBackground(context, intent)

        val ret = Messages.SessionStartResultMessage()
        // The reply is sent at once, without waiting for the service to start.
        result?.success(ret)
    }

    override fun sessionStop(result: Messages.Result<Messages.SessionStopResultMessage>?) {
        val intent = Intent(context, NotificationService::class.java)
        intent.action = "hide"
        // Unlike hideNotification, this hide request carries an explicit id of -1.
        intent.putExtra("id", -1)
        startServiceBackground(context, intent)


        val ret = Messages.SessionStopResultMessage()
        result?.success(ret)
    }

    override fun fetchMagnet(
        arg: Messages.FetchMagnetMessage?,
        result: Messages.Result<Messages.TorrentInfoMessage>?
    ) {
        // This and the other forwarding methods assume the service is already bound.
        mService.fetchMagnet(arg, result)
    }

    override fun fetchTorrentFile(
        arg: Messages.FetchTorrentFileMessage?,
        result: Messages.Result<Messages.TorrentInfoMessage>?
    ) {
        mService.fetchTorrentFile(arg, result)
    }

    override fun sessionPause() {
        mService.sessionPause()
    }

    override fun sessionResume() {
        mService.sessionResume()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun addTorrentSession(arg: Messages.AddTorrentSessionMessage?) {
        mService.addTorrentSession(arg)
    }

    override fun removeTorrentSession(arg: Messages.TorrentRemoveMessage?) {
        mService.removeTorrentSession(arg)
    }

    override fun resumeTorrentTask(arg: Messages.TorrentTaskMessage?) {
        mService.resumeTorrentTask(arg)
    }

    override fun pauseTorrentTask(arg: Messages.TorrentTaskMessage?) {
        mService.pauseTorrentTask(arg)
    }

    override fun renameFile(arg: Messages.RenameFileMessage?) {
        mService.renameFile(arg)
    }

    override fun filePriorityChange(arg: Messages.PriorityChangeMessage?) {
        mService.filePriorityChange(arg)
    }

    override fun moveSaveLocation(arg: Messages.MoveSaveLocationMessage?) {
        mService.moveSaveLocation(arg)
    }

    override fun saveResumeData(arg: Messages.TorrentTaskMessage?) {
        mService.saveResumeData(arg)
    }

    override fun fastResume(arg: Messages.FastResumeRequestMessage?) {
        mService.fastResume(arg)
    }

    override fun getFastResumeFileList(): Messages.FastResumeFilePathsMessage {
        return mService.getFastResumeFileList()
    }

    override fun getStreamUrl(arg: Messages.RequestStreamUrlMessage?): Messages.GetStreamUrlMessage {
        return mService.getStreamUrl(arg)
    }

    private fun testMethod(handle: TorrentHandle) {
    }

    override fun showNotification(arg: Messages.ShowNotificationMessage?) {
        val intent = Intent(context, NotificationService::class.java)
        intent.action = "show"
        // A null argument throws here; the id is narrowed to Int for the intent extra.
        intent.putExtra("title", arg!!.title)
        intent.putExtra("content", arg.content)
        intent.putExtra("id", arg.id.toInt())
        startServiceBackground(context, intent)
    }

    override fun hideNotification(arg: Messages.HideNotificationMessage?) {
        val intent = Intent(context, NotificationService::class.java)
        intent.action = "hide"
        startServiceBackground(context, intent)
    }

    override fun updateNotification(arg: Messages.UpdateNotificationMessage?) {
        val intent = Intent(context, NotificationService::class.java)
        intent.action = "update"
        intent.putExtra("title", arg!!.title)
        intent.putExtra("content", arg.content)
        intent.putExtra("id", arg.id.toInt())
        // Progress is sent as a Double extra alongside the same title, content and id as
        // showNotification.
        intent.putExtra("progress", arg.progress.toDouble())
        startServiceBackground(context, intent)
    }

    override fun clearSeqDownload(arg: Messages.TorrentTaskMessage?) {
        mService.clearSeqDownload(arg)
    }

    override fun isServerRunning(result: Messages.Result<Messages.ServerRunningResultMessage>?) {
        val ret = Messages.ServerRunningResultMessage()
        // Polls every 500 ms on a new thread for as long as mBound is false, then reads the state
        // once.
        Thread {
            while (true) {
                Thread.sleep(500)

                if (mBound) {
                    ret.result = mService.isServerRunning()
                    // The reply is posted to the main looper so it is delivered on the platform
                    // thread rather than the polling thread.
                    Handler(Looper.getMainLooper()).post {
                        result?.success(ret)
                    }
                    break
                }
            }
        }.start()
    }

    override fun getBackgroundMode(): Messages.BackgroundModeMessage {
        val ret = Messages.BackgroundModeMessage()
        // Read from preferences on every call, so it reflects the last stored value.
        ret.value = this.isBackgroundMode

        return ret
    }

    override fun setBackgroundMode(arg: Messages.BackgroundModeMessage?) {
        arg?.let {
            this.isBackgroundMode = it.value
        }
    }

    override fun setAllowMobileDataMode(arg: Messages.AllowMobileDataMessage?) {
        arg?.let {
            this.networkAllowMobile = it.value
            // Enabling mobile data resumes a paused session; disabling only stores the flag.
            if (it.value && mService.isPaused) {
                mService.sessionResume()
            }
        }
    }

    override fun setAutoStopMode(arg: Messages.DownloadCompleteAutoStopMessage?) {
        arg?.let {
            this.isDownloadCompleteStopSession = it.value
        }
    }

    override fun setStreamingMode(arg: Messages.StreamingModeMessage?) {
        arg?.let {
            // The file index is widened to Long for the service call.
            mService.setStreamingMode(it.hash, it.fileIndex.toLong(), it.value)
        }
    }

    override fun loadTasks() {
        mService.loadTask()
    }

    private fun getSharedPref(): SharedPreferences {
        // All three persisted flags below live in this one preferences file.
        return this.context.getSharedPreferences(
            "tv.pandora.torrent.client", Context.MODE_PRIVATE
        )
    }

    private var isBackgroundMode: Boolean
        get() {
            // Defaults to true when the key has never been written.
            return getSharedPref().getBoolean("is_background_mode", true)
        }
        set(value) {
            // apply() writes asynchronously, but the next getter call already sees the new value.
            getSharedPref().edit().putBoolean("is_background_mode", value).apply()
        }

    private var networkAllowMobile: Boolean
        get() {
            // Defaults to false when the key has never been written.
            return getSharedPref().getBoolean("allow_mobile", false)
        }
        set(value) {
            getSharedPref().edit().putBoolean("allow_mobile", value).apply()
        }

    private var isDownloadCompleteStopSession: Boolean
        get() {
            // Defaults to true when the key has never been written.
            return getSharedPref().getBoolean("complete_stop_session", true)
        }
        set(value) {
            getSharedPref().edit().putBoolean("complete_stop_session", value).apply()
        }


    fun dispose() {
        // The sink is cleared first so no events reach Flutter while teardown runs.
        eventSink = null
        unbindService()
        unregisterReceiver()

        // The process is killed unless all three hold: background mode on, service bound once, and
        // server running. For example, background mode on with the server stopped still kills it.
        if (!isBackgroundMode || !isServiceInitialized || !mService.isServerRunning()) {
            Process.killProcess(Process.myPid());
        }
    }

    private fun bindService() {
        if (!mBound) {
            val intent = Intent(context, NotificationService::class.java)
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun unbindService() {
        // This unbinds only when the connection has reported bound; mBound itself is cleared only
        // by onServiceDisconnected.
        if (mBound) {
            context.unbindService(connection)
        }

    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Unregistering first keeps repeated listens from leaving two receivers registered.
        unregisterReceiver()

        eventSink = events
        registerReceiver()

        // The receiver is registered before binding, so events sent during connection can reach
        // the new sink.
        bindService()
    }

    override fun onCancel(arguments: Any?) {
        // Only the sink is cleared; the receiver and binding stay active, and broadcasts are
        // dropped until the next onListen.
        if (null != eventSink) {
            eventSink = null
        }
    }
}
