/*
 * Keeps a foreground service running while media plays. It ties the VideoPlayer given through
 * setPlayer to the system controls: a media session, a notification, five home-screen widgets and
 * an optional overlay popup. Commands arrive from the session callback, notification broadcasts,
 * widgets and popup buttons and pass through play, pause, next and the like, which drive the
 * player and tell Dart through its send methods. Player events return through onMediaPlayerEvent,
 * which takes or drops audio focus and calls executeUpdate. The companion's service flow exposes
 * the running instance, so widgets reach it without binding.
 */
package tv.pandora.vlcplayer.player

import android.app.Activity
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import androidx.media.session.MediaButtonReceiver

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow

import org.videolan.libvlc.MediaPlayer

import tv.pandora.vlcplayer.R

/**
 * Foreground media-playback service around the current VideoPlayer: its notification, media
 * session, audio focus, popup window and home-screen widgets.
 */
@ExperimentalCoroutinesApi
@ObsoleteCoroutinesApi
class PlaybackService : Service() {
    companion object {
        /** The running service, or null. */
        val service = MutableStateFlow<PlaybackService?>(null)

        fun start(context: Context) {
            // startForegroundService requires the service to call startForeground soon after;
            // onStartCommand does this through refreshNotification.
            ContextCompat.startForegroundService(context, Intent(context, PlaybackService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PlaybackService::class.java))
        }

        private const val NOTIFICATION_ID = 42
        /**
         * The transport actions advertised with every published state; a session controller offers
         * only what this mask contains.
         */
        private const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_FAST_FORWARD or
                PlaybackStateCompat.ACTION_REWIND
    }

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var audioFocusHelper: AudioFocusHelper
    private var mainActivity: Activity? = null
    private var currentPlayer: VideoPlayer? = null
    private var popupLayout: PopupLayout? = null
    /**
     * Gates switchToPopup and is set from outside through popupReadyOnOff.
     */
    private var popupReady = false
    /**
     * When true, isVideoPlaying reports false even while a video plays.
     */
    private var backgroundPlaying = false
    private var currentVideoScaleIndex = 0
    /**
     * Passed to the notification builder and compared with 3 by the shuffle action; only
     * updateNotification changes it.
     */
    private var repeatStatus = 0
    /**
     * While true, refreshNotification returns early, so executeUpdate cannot bring back a
     * notification that hideNotification took away.
     */
    private var notificationHidden = false
    /**
     * coverPath holds the path decoded last and coverBitmap its result, so cover() decodes again
     * only when the player's path changes.
     */
    private var coverPath: String? = null
    private var coverBitmap: Bitmap? = null
    /**
     * Provider instances created here rather than by the system, so the service can run their
     * update code directly.
     */
    private val widgets = listOf(VideoWidgetB(), VideoWidgetMini(), VideoWidgetSquareType1(),
            VideoWidgetSquareType2(), VideoWidgetSquareType3())

    /** The shuffle and sequence buttons of the notification go to Dart through the player. */
    private val customActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Shuffle asks the player for 0 when the last status from updateNotification is 3, and
            // for 3 otherwise; the status kept here changes only when updateNotification is
            // called.
            when (intent.action) {
                "custom_action_shuffle" -> currentPlayer?.setRepeatStatus(if (repeatStatus == 3) 0 else 3)
                "custom_action_sequence" -> currentPlayer?.getRepeatStatus()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        audioFocusHelper = AudioFocusHelper(this)
        mediaSession = MediaSessionCompat(this, "PlaybackService")
        mediaSession.setCallback(MediaSessionCallback(this))
        mediaSession.isActive = true
        val filter = IntentFilter()
        filter.addAction("custom_action_shuffle")
        filter.addAction("custom_action_sequence")
        // RECEIVER_NOT_EXPORTED accepts these broadcasts only from this app.
        ContextCompat.registerReceiver(this, customActionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Published last, so nothing reaches the instance through the flow before the session and
        // receiver exist.
        service.value = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Routes any media-button key in the intent to the session callback.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        refreshNotification()
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cleared first, so widget taps and other callers stop reaching an instance that is being
        // torn down.
        service.value = null
        removePopup()
        audioFocusHelper.changeAudioFocus(false)
        unregisterReceiver(customActionReceiver)
        mediaSession.release()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    fun setMainActivity(activity: Activity) {
        mainActivity = activity
    }

    fun getAudioFocusHelper(): AudioFocusHelper? = audioFocusHelper

    fun setPlayer(player: VideoPlayer) {
        currentPlayer = player
    }

    fun getPlayer(): VideoPlayer? = currentPlayer

    // ---- playback, for the media session, audio focus and widgets

    fun play() {
        // Each control both drives the player and notifies Dart through the matching send call.
        currentPlayer?.play(-1L)
        currentPlayer?.sendPlay()
    }

    fun pause() {
        currentPlayer?.pause()
        currentPlayer?.sendPause()
    }

    fun stop() {
        currentPlayer?.stop()
        currentPlayer?.sendStop()
    }

    fun next() {
        // next and previous only notify Dart; the player itself changes no track here.
        currentPlayer?.sendNextPlay()
    }

    fun previous() {
        currentPlayer?.sendPrevPlay()
    }

    fun seek(pos: Long, fromUser: Boolean = false) {
        // fromUser defaults to false, so calls without it pass true to seekTo.
        currentPlayer?.seekTo(pos, !fromUser)
    }

    val isPlaying: Boolean
        get() = currentPlayer?.isPlaying() == true

    val isVideoPlaying: Boolean
        get() = currentPlayer?.isVideo == true && !backgroundPlaying

    var volume: Int
        get() = currentPlayer?.getVolume() ?: 0
        set(value) {
            // Writes straight to the engine player, while the getter goes through getVolume; with
            // no player the write is dropped and the read gives 0.
            currentPlayer?.mediaPlayer?.volume = value
        }

    /** 0 also while the player is still building its engine player (createPlayer calls executeUpdate first). */
    val time: Long
        get() = try { currentPlayer?.getPosition() ?: 0L } catch (e: UninitializedPropertyAccessException) { 0L }

    val length: Long
        get() = currentPlayer?.getDuration() ?: 0L

    fun isBackgroundPlaying(): Boolean = backgroundPlaying

    fun setBackgroundPlaying(value: Boolean) {
        backgroundPlaying = value
    }

    fun getCurrentVideoScaleIndex(): Int = currentVideoScaleIndex

    fun setCurrentVideoScaleIndex(index: Int) {
        currentVideoScaleIndex = index
    }

    // ---- notification, session and widgets

    /** Refreshes the notification, session metadata and widgets for the current player. */
    fun executeUpdate() {
        // cover() is first reached from updateMetadata, which decodes a changed cover once; the
        // notification and popup then reuse the cached bitmap.
        updateMetadata()
        publishState(time)
        refreshNotification()
        // Widgets receive the player as is, so a null player blanks them the same way
        // clearWidgetInfomation does.
        for (widget in widgets) widget.update(this, currentPlayer, isPlaying)
    }

    fun onMediaPlayerEvent(event: MediaPlayer.Event) {
        when (event.type) {
            MediaPlayer.Event.Playing -> {
                // Focus is requested on Playing and abandoned on Stopped or EndReached; Paused
                // keeps it.
                audioFocusHelper.changeAudioFocus(true)
                executeUpdate()
            }
            MediaPlayer.Event.Paused -> executeUpdate()
            MediaPlayer.Event.Stopped, MediaPlayer.Event.EndReached -> {
                audioFocusHelper.changeAudioFocus(false)
                executeUpdate()
            }
            // A new length needs only the session metadata; the notification picks it up on the
            // next full update.
            MediaPlayer.Event.LengthChanged -> updateMetadata()
            // Time ticks refresh only the session position and the widget timelines; the
            // notification's percent changes only on a full update.
            MediaPlayer.Event.TimeChanged -> {
                publishState(time)
                for (widget in widgets) widget.updateProgress(this, time, length)
            }
        }
    }

    fun publishState(position: Long) {
        // A player neither playing nor reporting paused, and also no player at all, is published
        // as stopped.
        val state = when {
            isPlaying -> PlaybackStateCompat.STATE_PLAYING
            currentPlayer?.getPlaybackState() == PlaybackStateCompat.STATE_PAUSED -> PlaybackStateCompat.STATE_PAUSED
            else -> PlaybackStateCompat.STATE_STOPPED
        }
        // Speed goes with the position so controllers can advance the position between ticks; 1 is
        // used when there is no player.
        mediaSession.setPlaybackState(PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, position, currentPlayer?.speed ?: 1f)
                .build())
    }

    private fun updateMetadata() {
        val player = currentPlayer
        mediaSession.setMetadata(MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, player?.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, player?.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, player?.albumTitle)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, length)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover())
                .build())
    }

    private fun cover(): Bitmap? {
        val path = currentPlayer?.cover
        if (path != coverPath) {
            coverPath = path
            // Uri.decode turns escapes such as %20 back into characters before the file lookup. A
            // failed decode is cached too and is not retried until the path changes.
            coverBitmap = if (path == null) null else readCoverBitmap(Uri.decode(path), 512)
        }
        return coverBitmap
    }

    private fun refreshNotification() {
        if (notificationHidden) return
        val player = currentPlayer
        // Tapping the notification reopens the main activity only when one is known; SINGLE_TOP
        // reuses an instance already on top.
        val contentIntent = mainActivity?.let {
            PendingIntent.getActivity(this, 0, Intent(this, it.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        // A local copy, so the zero check and the division use one value: time 30000 of length
        // 120000 gives 25 percent.
        val length = length
        val notification = NotificationHelper.createPlaybackNotification(this, player?.title, player?.artist,
                player?.albumTitle, cover(), isPlaying, mediaSession.sessionToken, contentIntent,
                if (length > 0) (time * 100 / length).toInt() else 0, repeatStatus).build()
        // Calling startForeground again with the same id replaces the posted notification and
        // keeps the service in the foreground.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }

    fun showNotification() {
        notificationHidden = false
        refreshNotification()
    }

    /** Takes the notification away until showNotification; remove also clears it from the shade. */
    fun hideNotification(remove: Boolean) {
        notificationHidden = true
        // DETACH leaves the notification in the shade, no longer tied to the service; in both
        // cases the service leaves the foreground.
        ServiceCompat.stopForeground(this, if (remove) ServiceCompat.STOP_FOREGROUND_REMOVE else ServiceCompat.STOP_FOREGROUND_DETACH)
    }

    fun updateNotification(status: Int) {
        repeatStatus = status
        refreshNotification()
    }

    fun clearWidgetInfomation() {
        // Every widget then shows an empty title and artist and a play icon.
        for (widget in widgets) widget.update(this, null, false)
    }

    // ---- popup

    fun getPopupPlaying(): Boolean = popupLayout != null

    fun popupReadyOnOff(ready: Boolean) {
        popupReady = ready
    }

    /** Moves playback into the popup window; without the overlay permission it asks for it. */
    fun switchToPopup(showDialog: Boolean) {
        // The permission is checked before popupReady, so the user can be asked even when no popup
        // can open yet; after that only one popup exists at a time.
        val player = currentPlayer ?: return
        if (!OverlayPermission.canDrawOverlays(this)) {
            if (showDialog) mainActivity?.let { OverlayPermission.checkDrawOverlaysPermission(it) }
            return
        }
        if (!popupReady || popupLayout != null) return
        // The inflated root must be a PopupLayout, or the cast throws.
        val layout = LayoutInflater.from(this).inflate(R.layout.video_popup, null) as PopupLayout
        popupLayout = layout
        layout.gestureDetector = GestureDetectorCompat(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // One tap shows or hides all three controls together, based on the play/pause
                // button's current visibility.
                val visibility = if (layout.playPauseButton.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
                layout.playPauseButton.visibility = visibility
                layout.rewind10SecButton.visibility = visibility
                layout.forward10SecButton.visibility = visibility
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                layout.changeSize()
                return true
            }
        })
        // Close pauses, removes the window and tells Dart the popup is gone.
        layout.findViewById<View>(R.id.popup_close).setOnClickListener {
            pause()
            removePopup()
            player.sendAndroidPopupPlaying(false)
        }
        // Expand brings the app's activity forward, gives the video back through exitPopup, then
        // tells Dart whether playback was running.
        layout.findViewById<View>(R.id.popup_expand).setOnClickListener {
            mainActivity?.let { startActivity(Intent(this, it.javaClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) }
            exitPopup()
            player.sendSwitchToVideo(isPlaying)
        }
        layout.findViewById<View>(R.id.popup_size).setOnClickListener { layout.changeSize() }
        layout.findViewById<View>(R.id.popup_next).setOnClickListener { next() }
        layout.findViewById<View>(R.id.popup_prev).setOnClickListener { previous() }
        layout.rewind10SecButton.setOnClickListener { player.sendRewind() }
        layout.forward10SecButton.setOnClickListener { player.sendForward() }
        layout.playPauseButton.setOnClickListener {
            if (isPlaying) pause() else play()
            // The icon is chosen from isPlaying as read after the toggle.
            layout.playPauseButton.setImageResource(if (isPlaying) R.drawable.ic_pause_popup else R.drawable.ic_play_popup)
        }
        // Layout comes before attaching, so the window has its size and cover when its surfaces
        // receive the video; Dart is told only after both.
        setPopupLayout()
        attachPopupView()
        player.sendAndroidPopupPlaying(true)
    }

    /** Lays the popup out for the current player's video size, or shows its cover for audio. */
    fun setPopupLayout() {
        val layout = popupLayout ?: return
        val player = currentPlayer ?: return
        layout.isVideo = player.isVideo
        layout.aspectRatio = player.getAspectRatio()
        layout.coverView.visibility = if (player.isVideo) View.GONE else View.VISIBLE
        cover()?.let { layout.coverView.setImageBitmap(it) }
    }

    /** Shows the player's video on the popup's surface instead of the app's. */
    fun attachPopupView() {
        val layout = popupLayout ?: return
        val player = currentPlayer ?: return
        // Existing views are detached from both the player and its vout before the popup's
        // surfaces are set, so the app's surfaces stop receiving the video.
        player.mediaPlayer.detachViews()
        val vout = player.getVout()
        vout.detachViews()
        vout.setVideoSurface(layout.videoView.holder.surface, layout.videoView.holder)
        // The !! throws if the popup layout has no subtitle surface with this id.
        val subtitles = layout.findViewById<android.view.SurfaceView>(R.id.subtitle_surface)!!
        vout.setSubtitlesSurface(subtitles.holder.surface, subtitles.holder)
        vout.attachViews(player)
        player.setVideoSize()
    }

    /** Closes the popup and gives the video back to the app ("clearPopup"). */
    fun exitPopup() {
        val player = currentPlayer
        // With no popup nothing changes, so a second call does nothing.
        if (popupLayout == null) return
        removePopup()
        // Gives the video back through attachRenderer with the player's current isNativeRenderer
        // value.
        player?.attachRenderer(player.isNativeRenderer)
        player?.sendAndroidPopupPlaying(false)
    }

    fun removePopup() {
        // With no popup this only sets the field to null again; onDestroy calls it
        // unconditionally.
        popupLayout?.close()
        popupLayout = null
    }
}
