/*
 * Wraps one libVLC MediaPlayer for a Flutter plugin and reports its state to Dart as event maps.
 * The init block builds LibVLC and the Media from the data source, options and credentials.
 * createPlayer then builds the MediaPlayer, applies picture, audio and subtitle settings, and
 * attaches either a native VLCVideoLayout or the Flutter texture surfaces. prepare installs the
 * libVLC event listener, starts playback and connects the EventChannel. Track indices, delays,
 * font settings, speed and the pre-rebuild position are cached in fields, so createPlayer(true)
 * can rebuild the player when hardware decoding is toggled and the first TimeChanged re-applies
 * them. The shared PlaybackService singleton registers this player and drives popup, background,
 * notification and scale behaviour.
 */
package tv.pandora.vlcplayer.player

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.annotation.MainThread
import androidx.core.net.toUri

import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry
import tv.pandora.vlcplayer.mediaPath.QueuingEventSink

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.RendererDiscoverer
import org.videolan.libvlc.RendererItem
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.interfaces.IVLCVout
import org.videolan.libvlc.util.VLCUtil
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Constructor values steer setup. options are appended to libVLC's arguments. seekOffset is in
 * milliseconds and becomes the media start time. isNativeRenderer chooses a VLCVideoLayout over
 * the Flutter textures. isAudio skips creating surfaces. Any of the default picture values forces
 * software decoding at start; all the default values are applied on the first build only.
 * equalizerPreset -1 means a flat equalizer. audioAmp multiplies every volume the player sets.
 */
@ExperimentalCoroutinesApi
@ObsoleteCoroutinesApi
@SuppressLint("Recycle")
class VideoPlayer(
        private val context: Context,
        private val activity: Activity,
        private val eventChannel: EventChannel,
        private val textureEntry: TextureRegistry.SurfaceTextureEntry,
        private val subtitleTextureEntry: TextureRegistry.SurfaceTextureEntry,
        private val dataSource: String,
        private val subtitleList: ArrayList<String>,
        private val audioTrackList: ArrayList<String>,
        options: ArrayList<String>,
        private val titleIdx: Int,
        hwDecode: Boolean,
        private var equalizerPreset: Int,
        val title: String,
        val artist: String,
        val albumTitle: String,
        val cover: String,
        private var audioAmp: Float,
        var isVideo: Boolean,
        val autoStart: Boolean,
        val username: String?,
        val password: String?,
        var originalUri: String?,
        var seekOffset: Int,
        var isNativeRenderer: Boolean,
        var isAudio: Boolean,
        var defaultBrightness: Float?,
        var defaultContrast: Float?,
        var defaultHue: Float?,
        var defaultSaturation: Float?,
        var defaultGamma: Float?,
        var defaultAudioBoost: Float?,
) : IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, SurfaceHolder.Callback, CoroutineScope {
    /**
     * Native video view. attachRenderer creates it, gives it id 0 and adds it to the activity's
     * decor view. It is set to null whenever attachRenderer or dispose removes that view.
     */
    var vlcVideoLayout: VLCVideoLayout? = null

    /**
     * Every event for Dart goes through this sink. prepare sets and clears its delegate from the
     * EventChannel's listen and cancel callbacks.
     */
    private val eventSink: QueuingEventSink = QueuingEventSink()
    /**
     * Main.immediate makes a plain launch run on the main thread, starting at once when already
     * there. dispose overrides this with Dispatchers.IO for native release.
     */
    override val coroutineContext: MainCoroutineDispatcher = Dispatchers.Main.immediate

    var initBackgroundMode = false


    var sendNextCall: Boolean = false
    var sendPrevCall: Boolean = false

    /**
     * True while the last Buffering event reported less than 100 percent. seekTo drops requests
     * while it is set.
     */
    private var buffering = false
    /**
     * Set once, on the first TimeChanged after audio or video tracks exist. It gates the
     * initialized event and the bufferingStart, bufferingEnd, seekChanged and subtitleTrackChanged
     * events.
     */
    private var isInitialized = false

    private var looping = false

    lateinit var appContext: Context
    private var stopped = true
    /**
     * Makes "completed" go out once, whether EndReached or the near-end check in TimeChanged sees
     * the end first.
     */
    private var playCompleted = false
    /**
     * Once true, dispose returns early, the event listener ignores libVLC events, and sendEvent
     * drops events.
     */
    var _disposed = false
    /**
     * Last selected subtitle and audio track ids. They are cached so the first TimeChanged after a
     * rebuild can select them again on the new player.
     */
    private var subtitleTrackIdx = 1
    private var audioTrackIdx = 1
    private var subtitleDelay = 0L
    private var audioDelay = 0L
    /**
     * -1 means no position restore is pending. createPlayer(true) stores the old time here;
     * prepare seeks to it after play, and the first TimeChanged re-applies the cached settings,
     * seeks again and resets it to -1. While it is not -1, subtitleTrackChanged is not reported.
     */
    private var createPlayerSeekTime: Long = -1
    private var createPlayerIsPlaying = false
    private var isChangeMedia = false
    /**
     * While true, buffering, seek and TimeChanged handling is not forwarded to Dart, so user drags
     * do not fight with position updates.
     */
    private var isSeekingFromUser = false
    /**
     * Set by setPresetEqualizer during createPlayer. Readers called earlier hit an
     * uninitialized-property exception, which getPreAmp and getAmp catch.
     */
    private lateinit var equalizer: MediaPlayer.Equalizer
    /**
     * Set when autoStart is false. prepare then starts playback muted, and the first play()
     * restores the volume from audioAmp. Any explicit volume or amp change clears it.
     */
    private var needCalibrateVolume = false

    // 자막관련
    private var subtitleFontSize = 0
    /**
     * Subtitle style values, cached together with the font size above. A rebuilt player gets them
     * back in the first TimeChanged.
     */
    private var subtitleBold = false
    private var subtitleColor = 16777215

    /**
     * orgHwDecode keeps the caller's request, and currentHwDecode is what the media is configured
     * with now. hardwareAcceleration flips currentHwDecode and rebuilds the player when they need
     * to differ.
     */
    private var orgHwDecode = true
    private var currentHwDecode = true

    /**
     * Current picture adjustments. hardwareAcceleration re-enables hardware decoding only while
     * they hold these neutral values: 1, 1, 0, 1 and 1.
     */
    private var brightness = 1.0f
    private var contrast = 1.0f
    private var hue = 0.0f
    private var saturation = 1.0f
    private var gamma = 1.0f

    /**
     * Filled by the discoverer's events between startCastsDiscovery and stopCastsDiscovery, and
     * null otherwise. startCasting needs it non-null.
     */
    private var rendererItems: MutableList<RendererItem>? = null
    private var rendererDiscoverer: RendererDiscoverer? = null

    /**
     * Both start at 1, so getAspectRatio gives 1.0 before any size is known instead of dividing by
     * zero.
     */
    private var videoWidth = 1
    private var videoHeight = 1

    /**
     * Updated by Playing and Paused events and by stop(). It is volatile, so a write from the
     * libVLC callback is seen by callers on other threads.
     */
    @Volatile private var playbackState: Int = PlaybackStateCompat.STATE_STOPPED

    private var playbackService: PlaybackService? = null

    /**
     * libVLC command-line arguments built in init: fixed options first, then the caller's options.
     */
    private val args: ArrayList<String>

    /**
     * Writes the rate to mediaPlayer before storing it, so mediaPlayer must already exist. play()
     * and the rebuild path re-apply the stored value.
     */
    var speed: Float = 1.0F
        set(value) {
            mediaPlayer.rate = value
            field = value
        }


    private var libVLC: LibVLC? = null

    private lateinit var media: Media
    lateinit var mediaPlayer: MediaPlayer
    var surface: Surface? = null
    var subtitleSurface: Surface? = null

    /**
     * Used only by dispose, which runs mediaPlayer.stop() there so it can wait for it with a time
     * limit.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Track types whose fourcc codes sendInitialized reports.
     */
    private val trackType = intArrayOf(IMedia.Track.Type.Audio, IMedia.Track.Type.Video)

    fun getPlaybackState(): Int {
        return playbackState
    }

    /**
     * Returns a JSON array with duration, name and interactive/menu flags per title. With no
     * titles it returns "[]"; a title whose fields fail to serialize is left out.
     */
    fun getTitles(): String {
        val titles = mediaPlayer.titles
        val jsonArray = JSONArray()
        if (titles != null) {
            for (title in titles) {
                try {
                    val json = JSONObject()
                    json.put("duration", title.duration)
                    json.put("name", title.name)
                    json.put("isInteractive", title.isInteractive)
                    json.put("isMenu", title.isMenu)
                    jsonArray.put(json)
                } catch (e: Exception) {
                }
            }
        }
        return jsonArray.toString()
    }

    /**
     * Returns a JSON array of subtitle tracks as id and name pairs, or "[]" when the player has
     * none.
     */
    fun getSubtitleTracks(): String {
        val subtitleTracks = mediaPlayer.spuTracks
        val jsonArray = JSONArray()

        if (subtitleTracks != null) {
            for (subtitleTrack in subtitleTracks) {
                try {
                    val json = JSONObject()
                    json.put("id", subtitleTrack.id)
                    json.put("name", subtitleTrack.name)
                    jsonArray.put(json)
                } catch (e: Exception) {
                }
            }
        }
        return jsonArray.toString()
    }

    /**
     * Lists libVLC's built-in equalizer presets by index. The index is the value
     * setPresetEqualizer expects, and the list does not depend on the media.
     */
    fun getPresetEqualizer(): String {
        val jsonArray = JSONArray()
        val presetCount = MediaPlayer.Equalizer.getPresetCount()
        for (i in 0 until presetCount) {
            try {
                val json = JSONObject()
                json.put("id", i)
                json.put("name", MediaPlayer.Equalizer.getPresetName(i))
                jsonArray.put(json)
            } catch (e: Exception) {
            }
        }
        return jsonArray.toString()
    }

    /**
     * Lists the equalizer bands. The "name" key holds each band's frequency as libVLC reports it,
     * and "id" is the band index used by getAmp and setAmp.
     */
    fun getBandFrequency(): String {
        val jsonArray = JSONArray()
        val bandCount = MediaPlayer.Equalizer.getBandCount()
        for (i in 0 until bandCount) {
            try {
                val json = JSONObject()
                json.put("id", i)
                json.put("name", MediaPlayer.Equalizer.getBandFrequency(i))
                jsonArray.put(json)
            } catch (e: Exception) {
            }
        }
        return jsonArray.toString()
    }

    /**
     * Returns true only when a running process with this package's name has foreground importance.
     * If the process list is unavailable, it returns false.
     */
    private fun isAppOnForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        for (appProcess in appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName == packageName
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Suspends until the native view is reattached. It resumes with false when the renderer is not
     * native, or when no layout exists yet (one is then created and attached instead). Otherwise
     * it resumes with true after video is re-enabled and the frame refreshed on the main looper.
     * If that step throws, the exception is resumed into the caller.
     */
    suspend fun reconnectRenderer(): Boolean =
            suspendCancellableCoroutine { continuation ->
                if (isNativeRenderer) {
                    if (vlcVideoLayout == null) {
                        attachRenderer(isNativeRenderer)
                        continuation.resume(false)
                    } else {
                        try {
                            val vlcVout = mediaPlayer.vlcVout
                            // Sets the subtitle surface before attachViews so subtitles draw on
                            // the Flutter subtitle texture over the native layout.
                            vlcVout.setSubtitlesSurface(subtitleSurface, null)
                            mediaPlayer.attachViews(
                                    vlcVideoLayout!!,
                                    null,
                                    false,
                                    false,
                                    this@VideoPlayer
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Restores the scale the service remembers, since attaching views can
                        // reset it.
                        playbackService?.let {
                            mediaPlayer.videoScale =
                                    MediaPlayer.ScaleType.values()[it.getCurrentVideoScaleIndex()]
                        }
                        // The isActive checks keep a cancelled or already resumed continuation
                        // from being resumed again.
                        Handler(Looper.getMainLooper()).post {
                            try {
                                mediaPlayer.setVideoTrackEnabled(true)
                                this@VideoPlayer.flush()
                                if (continuation.isActive) continuation.resume(true)
                            } catch (e: Exception) {
                                if (continuation.isActive) continuation.resumeWithException(e)
                            }
                        }
                    }
                } else {
                    continuation.resume(false)
                }
            }

    /**
     * Returns the equalizer's preamp as {"preAmp": value}, or "{}" if the equalizer is not set
     * yet.
     */
    fun getPreAmp(): String {
        val json = JSONObject()
        try {
            json.put("preAmp", equalizer.preAmp)
        } catch (e: Exception) {
        }
        return json.toString()
    }

    /**
     * Returns a JSON array of audio tracks as id and name pairs, or "[]" when the player has none.
     */
    fun getAudioTracks(): String {
        val audioTracks = mediaPlayer.audioTracks
        val jsonArray = JSONArray()

        if (audioTracks != null) {
            for (audioTrack in audioTracks) {
                try {
                    val json = JSONObject()
                    json.put("id", audioTrack.id)
                    json.put("name", audioTrack.name)
                    jsonArray.put(json)
                } catch (e: Exception) {
                }
            }
        }
        return jsonArray.toString()
    }

    init {

        // Starts the service if none is running. The service may not be published at once, so it
        // is checked again here and later in createPlayer and the event listener.
        if (PlaybackService.service.value == null) {
            PlaybackService.start(context)
        }

        if (PlaybackService.service.value != null && playbackService == null) {
            playbackService = PlaybackService.service.value
            playbackService!!.setMainActivity(activity)
        }

        // Any default picture value turns hardware decoding off at start. orgHwDecode still keeps
        // the request, so hardwareAcceleration can turn it back on once all values are neutral.
        if (defaultBrightness != null ||
                        defaultContrast != null ||
                        defaultHue != null ||
                        defaultSaturation != null ||
                        defaultGamma != null
        ) {
            currentHwDecode = false
        } else {
            currentHwDecode = hwDecode
        }
        orgHwDecode = hwDecode

        // The compatibility result is not used, and any exception from the check is swallowed.
        try {
            // 현재 CPU가 VLC에 적합한지 확인합니다.
            VLCUtil.hasCompatibleCPU(context)
        } catch (e: Exception) {}

        // libVLC arguments. The audio session id comes from the service's audio manager, or 0 when
        // the service or manager is missing.
        args = ArrayList()
        args.add("-vvv")
        args.add("--vout=android_display,none")
        args.add("--nostats")
        args.add("--sout-keep")
        args.add("--freetype-rel-fontsize=16")
        args.add("--android-display-chroma=RV32")
        args.add(
                "--audiotrack-session-id=" +
                        (playbackService?.getAudioFocusHelper()?.audioManager?.generateAudioSessionId()
                                ?: 0)
        )
        args.addAll(options)

        libVLC = LibVLC(context, args)

        val srcUri = dataSource.toUri()
        if (srcUri.scheme == "content") {
            val descriptor = context.contentResolver.openFileDescriptor(dataSource.toUri(), "r")
            if (descriptor != null) {
                val fd = descriptor.fileDescriptor
                media = Media(libVLC, fd)
            }
        } else {
            media = Media(libVLC, srcUri)
        }

        media.parse()

        // The same username and password go to each protocol's per-media options, and a null value
        // becomes an empty string.
        media.addOption(":ftp-user=" + username.orEmpty())
        media.addOption(":ftp-pwd=" + password.orEmpty())
        media.addOption(":sftp-user=" + username.orEmpty())
        media.addOption(":sftp-pwd=" + password.orEmpty())
        media.addOption(":socks-user=" + username.orEmpty())
        media.addOption(":socks-pwd=" + password.orEmpty())
        media.addOption(":smb-user=" + username.orEmpty())
        media.addOption(":smb-pwd=" + password.orEmpty())

        // An .iso source is opened with DVD navigation demuxing.
        if (dataSource.endsWith(".iso")) {
            media.addOption(":demux=dvdnav,any")
        }

        // The millisecond offset becomes whole seconds by integer division. For example, 90500 ms
        // becomes start-time=90.
        if (seekOffset > 0) {
            media.addOption(":start-time=${seekOffset / 1000}")
        }

        media.toString()
        // Texture surfaces exist only for non-audio players. In audio mode, surface and
        // subtitleSurface stay null.
        if (!isAudio) {
            surface = Surface(textureEntry.surfaceTexture())
            subtitleSurface = Surface(subtitleTextureEntry.surfaceTexture())
        }
        // With inherited false, the player is built but prepare runs only if isChangeMedia is set.
        // Playback therefore starts when prepare is called from outside.
        createPlayer(false)
    }

    /**
     * Builds or rebuilds the MediaPlayer. With inherited true, the old player is released after
     * its time and playing flag are saved, and the default values are cleared so they do not
     * override later user changes. The new player is prepared at once.
     */
    fun createPlayer(inherited: Boolean) {
        if (inherited) {
            defaultBrightness = null
            defaultContrast = null
            defaultHue = null
            defaultSaturation = null
            defaultGamma = null
            defaultAudioBoost = null
            // Saved before release, so prepare and the first TimeChanged can seek the new player
            // back to the same time.
            createPlayerSeekTime = getPosition()

            try {
                if (this::mediaPlayer.isInitialized) {
                    createPlayerIsPlaying = mediaPlayer.isPlaying
                    while (!mediaPlayer.isReleased) {
                        mediaPlayer.release()
                    }
                    if (media.uri?.scheme == "fd") {
                        media.release()
                        val descriptor = context.contentResolver.openFileDescriptor(originalUri!!.toUri(), "r")
                        media = Media(libVLC, (("fd://" + descriptor?.fd).toUri()))
                    }
                }
            } catch (e: Exception) {}
        }

        // Picks up the service if it was not yet available when init ran.
        if (PlaybackService.service.value != null && playbackService == null) {
            playbackService = PlaybackService.service.value
            playbackService!!.setMainActivity(activity)
        }
        playbackService?.setPlayer(this)
        playbackService?.executeUpdate()

        // A rebuilt player reuses the media and its options, so hardware decoding is set back on too.
        if (!currentHwDecode || inherited) {
            media.setHWDecoderEnabled(currentHwDecode, false)
        }

        if (libVLC != null) {
            mediaPlayer = MediaPlayer(libVLC)

            mediaPlayer.setMedia(media)
            // Applies the stored preset to the new player. On a rebuild, this is the last preset
            // chosen through setPresetEqualizer.
            setPresetEqualizer(equalizerPreset)
            // Each given default is stored in its field as well as applied, so
            // hardwareAcceleration and the getters see the same value.
            defaultBrightness?.let {
                brightness = it
                mediaPlayer.setBrightness(brightness)
            }
            defaultContrast?.let {
                contrast = it
                mediaPlayer.setContrast(contrast)
            }
            defaultHue?.let {
                hue = it
                mediaPlayer.setHue(hue)
            }
            defaultSaturation?.let {
                saturation = it
                mediaPlayer.setSaturation(saturation)
            }
            defaultGamma?.let {
                gamma = it
                mediaPlayer.setGamma(gamma)
            }
            defaultAudioBoost?.let { setAudioAmp(it) }

            // External subtitles are added as slaves without selecting them. content: URIs go
            // through a descriptor-backed Media to get a URI libVLC can open, and everything else
            // is added by URI.
            for (subtitle in subtitleList) {
                if (subtitle.startsWith("content:")) {
                    val descriptor = context.contentResolver.openFileDescriptor(subtitle.toUri(), "r")
                    if (descriptor != null) {
                        val fd = descriptor.fileDescriptor
                        val media = Media(libVLC, fd)
                        mediaPlayer.addSlave(IMedia.Slave.Type.Subtitle, media.uri, false)
                    }
                } else {
                    mediaPlayer.addSlave(IMedia.Slave.Type.Subtitle, subtitle.toUri(), false)
                }
            }
            // Extra audio files are added as audio slaves without selecting them.
            for (audioTrack in audioTrackList) {
                mediaPlayer.addSlave(IMedia.Slave.Type.Audio, audioTrack.toUri(), false)
            }
            mediaPlayer.setTitle(titleIdx)

            playbackService?.setPlayer(this)
            mediaPlayer.vlcVout
            // In popup mode, the service's popup view gets the video. Otherwise a non-audio player
            // attaches the native layout or the textures.
            if (playbackService?.getPopupPlaying() == true) {
                playbackService?.popupReadyOnOff(false)
                playbackService?.attachPopupView()
            } else {
                if (!isAudio) attachRenderer(isNativeRenderer)
            }
            if (inherited) {
                prepare()
            } else {
                if (isChangeMedia) prepare()
            }
        }
    }

    /**
     * Detaches every current output and removes any earlier native layout found by id 0. A native
     * renderer gets a fresh VLCVideoLayout; otherwise the Flutter textures are attached through
     * vout with this object as the layout callback.
     */
    fun attachRenderer(isNative: Boolean = false) {
        val vlcVout = mediaPlayer.vlcVout

        mediaPlayer.detachViews()
        vlcVout.detachViews()

        val existingPlayer = activity.findViewById<VLCVideoLayout>(0)
        if (existingPlayer != null) {
            val parent = existingPlayer.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(existingPlayer)
                vlcVideoLayout = null
            }
        }

        if (isNative) {
            vlcVideoLayout = VLCVideoLayout(activity)
            val layout : VLCVideoLayout? = vlcVideoLayout
            layout!!.setBackgroundColor(Color.BLACK)
            layout.id = 0
            val root: View = activity.window.decorView
            (root as ViewGroup).addView(layout, 0, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            layout.invalidate()

            // isNative is already true here, so this only checks background playback. When
            // background playing, the layout is added but no views are attached to it.
            if (!(isNative &&
                            playbackService != null &&
                            playbackService!!.isBackgroundPlaying() == true)
            ) {
                vlcVout.setSubtitlesSurface(this@VideoPlayer.subtitleSurface, null)
                mediaPlayer.attachViews(layout, null, false, false, this@VideoPlayer)

                playbackService?.let {
                    mediaPlayer.videoScale =
                            MediaPlayer.ScaleType.values()[it.getCurrentVideoScaleIndex()]
                }
            }
        } else {
            // Texture path: video and subtitles render into the Flutter textures, and
            // onNewVideoLayout reports size changes.
            vlcVout.setVideoSurface(surface, null)
            vlcVout.setSubtitlesSurface(this@VideoPlayer.subtitleSurface, null)

            vlcVout.attachViews(this)
        }
    }

    /**
     * type indexes MediaPlayer.ScaleType values, and a value outside that range throws. The
     * service stores it, so reattaching and reconnecting restore the same scale.
     */
    fun videoRatioChange(type: Int) {
        playbackService?.setCurrentVideoScaleIndex(type)
        mediaPlayer.videoScale = MediaPlayer.ScaleType.values()[type]
    }

    fun setVideoSize() {
        mediaPlayer.videoScale = MediaPlayer.ScaleType.SURFACE_BEST_FIT
    }

    /**
     * Pairs with attachViewPlayer. Removing the callback stops onNewVideoLayout reports until
     * attachViewPlayer adds it again and re-binds both textures.
     */
    fun detachViewPlayer() {
        val vlcVout = mediaPlayer.vlcVout
        vlcVout.detachViews()
        vlcVout.removeCallback(this)
    }

    fun attachViewPlayer() {
        val vlcVout = mediaPlayer.vlcVout
        vlcVout.detachViews()
        vlcVout.addCallback(this)
        vlcVout.setVideoSurface(surface, null)
        vlcVout.setSubtitlesSurface(subtitleSurface, null)
        vlcVout.attachViews(this)
    }

    fun setSeekingFromUser(status: Boolean) {
        this.isSeekingFromUser = status
    }

    /**
     * Does nothing until createPlayer has built mediaPlayer. It installs the event listener, mutes
     * when needed, starts playback, restores a pending seek and connects the EventChannel. The
     * popup is marked ready one second after play.
     */
    fun prepare() {
        if (!this::mediaPlayer.isInitialized) return
        mediaPlayer.setEventListener(object : MediaPlayer.EventListener {
            override fun onEvent(event: MediaPlayer.Event) {
                if (_disposed) return

                if (PlaybackService.service.value != null && playbackService == null) {
                    playbackService = PlaybackService.service.value

                    if (activity == null) return

                    playbackService!!.setMainActivity(activity)
                }

                // Re-registers this player if the service has lost its reference.
                if (playbackService?.getPlayer() == null) {
                    playbackService?.setPlayer(this@VideoPlayer)
                }

                when (event.type) {
                    // Reports the end once. The near-end check in TimeChanged may already have
                    // sent it.
                    MediaPlayer.Event.EndReached -> {
                        if (!playCompleted) {
                            playCompleted = true
                            sendEvent("completed")
                        }
                    }
                    MediaPlayer.Event.EncounteredError -> {
                        eventSink.error("VideoError", "Video player had error ", "error")
                    }
                    MediaPlayer.Event.ESAdded -> { }
                    MediaPlayer.Event.ESDeleted -> { }
                    // The first block reports a changed subtitle selection. The second tells Dart
                    // whether a newly selected external subtitle is ASS/SSA, judged by its file
                    // extension.
                    MediaPlayer.Event.ESSelected -> {
                        try {
                            if (isInitialized &&
                                            createPlayerSeekTime == -1L &&
                                            subtitleTrackIdx != mediaPlayer.spuTrack
                            ) {
                                subtitleTrackIdx = mediaPlayer.spuTrack
                                sendEvent("subtitleTrackChanged", subtitleTrackIdx)
                            }
                        } catch (e: Exception) {}

                        try{
                            // This assumes external subtitles are the last tracks with positive
                            // ids. Example: loaded ids 2, 3 and 4 with one slave give [4], and
                            // selecting id 4 reads slave 0's extension. An id not in that tail
                            // gives index -1, which throws and is swallowed, so no event is sent.
                            if(event.esChangedType == IMedia.Track.Type.Text && event.esChangedID>0 && mediaPlayer.media?.slaves!=null){
                                val subtitleSlaves = mediaPlayer.media!!.slaves.filter { it.type == IMedia.Slave.Type.Subtitle }
                                val spusLoaded = mediaPlayer.spuTracks.filter { it.id>0 }
                                // 마지막으로 추가된 외부 자막 수만큼의 자막 트랙
                                val slavesSpusLoded = spusLoaded.subList(spusLoaded.size - subtitleSlaves.size, spusLoaded.size)
                                if (slavesSpusLoded.size > 0) {
                                    val extension = subtitleSlaves[slavesSpusLoded.indexOfFirst {  it.id == event.esChangedID }].uri.substringAfterLast('.', "")
                                    sendEvent("subtitleIsAss", extension == "ass" || extension == "ssa")
                                }
                            }
                        }
                        catch (ec:Exception){

                        }
                    }
                    MediaPlayer.Event.MediaChanged -> { }
                    MediaPlayer.Event.Opening -> { }
                    // libVLC reports a float percent, truncated here. bufferingStart is sent only
                    // when buffering has lasted more than a second since a 0% report. Every update
                    // goes out as values [[0, percent]], and 100 sends bufferingEnd once
                    // initialized.
                    MediaPlayer.Event.Buffering -> {
                        val precent = event.buffering.toInt()
                        buffering = precent != 100
                        if (buffering && isInitialized) {
                            // The timer restarts only on an exact 0% report. A series that never
                            // reports 0 measures from an older start.
                            if (precent == 0) bufferingStartTime = System.currentTimeMillis()

                            if (System.currentTimeMillis() - bufferingStartTime > 1000 && !isSeekingFromUser) sendEvent("bufferingStart")
                        }

                        if (!isSeekingFromUser) {
                            val event: MutableMap<String, Any> = HashMap()
                            event["event"] = "bufferingUpdate"
                            val list: MutableList<Any> = ArrayList()
                            list.add(listOf(0, precent))
                            event["values"] = list
                            eventSink.success(event)
                        }

                        if (isInitialized && precent == 100 && !isSeekingFromUser) sendEvent("bufferingEnd")
                    }
                    // Only Playing and Paused change playbackState here; stop() sets the stopped
                    // state.
                    MediaPlayer.Event.Playing -> {
                        playbackState = PlaybackStateCompat.STATE_PLAYING
                    }
                    MediaPlayer.Event.Paused -> {
                        playbackState = PlaybackStateCompat.STATE_PAUSED
                    }
                    MediaPlayer.Event.Stopped -> { }
                    MediaPlayer.Event.LengthChanged -> { }
                    MediaPlayer.Event.Vout -> { }
                    MediaPlayer.Event.SeekableChanged -> { }
                    MediaPlayer.Event.PausableChanged -> { }
                    MediaPlayer.Event.TimeChanged -> {
                        if (!isSeekingFromUser) {
                            // First tick after a rebuild: re-apply tracks, delays, title, font
                            // style, time, rate and volume to the new player, then clear the
                            // pending seek.
                            if (createPlayerSeekTime != -1L) {
                                setSubtitleTrack(subtitleTrackIdx)
                                setSubtitleDelay(subtitleDelay)
                                setAudioTrack(audioTrackIdx)
                                setAudioDelay(audioDelay)
                                setTitle(titleIdx)
                                mediaPlayer.setFontSize(subtitleFontSize)
                                mediaPlayer.setFontBold(subtitleBold)
                                mediaPlayer.setFontColor(subtitleColor)

                                mediaPlayer.time = createPlayerSeekTime
                                mediaPlayer.setRate(speed)
                                createPlayerSeekTime = -1

                                // Volume is audioAmp as a percentage. For example, audioAmp 1.5
                                // gives volume 150.
                                mediaPlayer.volume = (audioAmp * 100).toInt()
                                needCalibrateVolume = false
                            }

                            // Counts as completed within 150 ms of the end. Example: duration
                            // 60000 and position 59900 leave 100, so "completed" is sent. A
                            // position past the duration gives a negative gap and does not count.
                            if (!playCompleted && this@VideoPlayer.getDuration() != 0L && this@VideoPlayer.getDuration() - this@VideoPlayer.getPosition() < 150 && this@VideoPlayer.getDuration() - this@VideoPlayer.getPosition() >= 0) {
                                playCompleted = true
                                sendEvent("completed")
                            } else if (!isInitialized && (mediaPlayer.videoTracksCount > 0 || mediaPlayer.audioTracksCount > 0)) {
                                isInitialized = true
                                if (autoStart) sendInitialized(videoWidth, videoHeight)

                                // An autoStart player with video was muted in prepare, and its
                                // volume is restored here.
                                if (autoStart && getVolume() == 0) mediaPlayer.volume = (audioAmp * 100).toInt()

                                // Without autoStart, playback is paused and moved to 0 before Dart
                                // is told it is initialized. play() restores the volume later.
                                if (!autoStart) {
                                    pause()
                                    seekTo(0, true)
                                    sendInitialized(videoWidth, videoHeight)
                                }

                                isChangeMedia = false
                            }
                            stopped = false
                        }
                    }
                    // Sends the time in milliseconds, not libVLC's 0..1 position.
                    MediaPlayer.Event.PositionChanged -> {
                        if (isInitialized && !isSeekingFromUser) sendEvent("seekChanged", mediaPlayer.time)
                    }
                }
                // Every event is also forwarded to the service, and its exceptions are swallowed.
                try {
                    playbackService?.onMediaPlayerEvent(event)
                } catch (e: Exception) {}
            }
        })

        // Non-autoStart players stay muted until the first play(). autoStart players with a video
        // track stay muted until the initialization tick.
        if (!autoStart) {
            needCalibrateVolume = true
        }

        if (!autoStart || hasVideoTrack()) {
            mediaPlayer.volume = 0
        }
        mediaPlayer.play()
        Handler().postDelayed({ playbackService?.popupReadyOnOff(true) }, 1000)

        // Seeks right after play, and the first TimeChanged seeks again once playback is running.
        if (createPlayerSeekTime != -1L) {
            mediaPlayer.time = createPlayerSeekTime
        }

        // Events reach Dart only after it listens. Cancelling clears the delegate, and dispose
        // removes the handler.
        eventChannel.setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(o: Any?, sink: EventChannel.EventSink?) {
                        eventSink.setDelegate(sink)
                    }

                    override fun onCancel(o: Any?) {
                        eventSink.setDelegate(null)
                    }
                },
        )
    }

    /**
     * Scans the parsed media's tracks. Media without tracks, or no media at all, gives false.
     */
    private fun hasVideoTrack(): Boolean {
        for (i in 0 until (mediaPlayer.media?.trackCount ?: 0)) {
            if (mediaPlayer.media?.getTrack(i)!!.type == IMedia.Track.Type.Video) {
                return true
            }
        }
        return false
    }

    /**
     * Starts renderer discovery on this LibVLC with a fresh item list. Each found or lost device
     * updates the list and is sent to Dart by name and display name.
     */
    fun startCastsDiscovery() {
        rendererItems = ArrayList()

        rendererDiscoverer = RendererDiscoverer(libVLC, "microdns")
        rendererDiscoverer!!.setEventListener { event ->
            val map: MutableMap<String, Any> = HashMap()
            val rendererItem = event.item
            when (event.type) {
                RendererDiscoverer.Event.ItemAdded -> {
                    rendererItems!!.add(rendererItem)
                    map["event"] = "castItemAdded"
                    map["value"] = rendererItem.name
                    map["displayName"] = rendererItem.displayName
                    eventSink.success(map)
                }
                RendererDiscoverer.Event.ItemDeleted -> {
                    rendererItems!!.remove(rendererItem)
                    map["event"] = "castItemDeleted"
                    map["value"] = rendererItem.name
                    map["displayName"] = rendererItem.displayName
                    eventSink.success(map)
                }
            }
        }

        rendererDiscoverer!!.start()
    }

    /**
     * Maps each discovered renderer's name to its display name. It is empty before discovery or
     * after it stops.
     */
    fun getCastDevices(): Map<String, String> {
        val result: MutableMap<String, String> = HashMap()
        if (rendererItems != null) {
            for (rendererItem in rendererItems!!) {
                result[rendererItem.name] = rendererItem.displayName
            }
        }
        return result
    }

    /**
     * Stops discovery and sends output back to the local player. Pause, clearing the renderer and
     * play run in that order, so playback resumes even if it was paused before.
     */
    fun stopCastsDiscovery() {
        if (rendererDiscoverer != null) {
            rendererDiscoverer!!.stop()
            rendererDiscoverer!!.setEventListener(null)
            rendererDiscoverer = null
            rendererItems = null

            mediaPlayer.pause()
            mediaPlayer.setRenderer(null)
            mediaPlayer.play()
        }
    }

    /**
     * startCastsDiscovery must have run first. An unknown name finds no item, so the renderer is
     * set to null and output stays local.
     */
    fun startCasting(castDevice: String) {
        if (libVLC == null) {
            return
        }

        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
        val rendererItem = rendererItems!!.firstOrNull { it.name == castDevice }
        mediaPlayer.setRenderer(rendererItem)
        mediaPlayer.play()
    }

    /**
     * Time of the last 0% buffering report, in milliseconds since the epoch.
     */
    private var bufferingStartTime = 0L
    /**
     * Rebuilds the player only when the decoding mode must change. Example: with hwDecode true,
     * setBrightness(1.2) turns decoding off and rebuilds; setBrightness(1.0) with the other values
     * neutral turns it on and rebuilds again. If hwDecode was false, it is never turned on.
     */
    private fun hardwareAcceleration() {
        if (orgHwDecode && hue == 0.0f && brightness == 1.0f && contrast == 1.0f && hue == 0.0f && saturation == 1.0f && gamma == 1.0f) {
            if (!currentHwDecode) {
                currentHwDecode = true
                createPlayer(true)
            }
        } else {
            if (currentHwDecode) {
                currentHwDecode = false
                createPlayer(true)
            }
        }
    }

    /**
     * Packs an int low byte first, so a fourcc reads in stream order. For example, 0x04030201
     * becomes [1, 2, 3, 4].
     */
    private fun intToByteArray(number: Int): ByteArray {
        val byteArray = ByteArray(4)
        byteArray[3] = (number shr 24).toByte()
        byteArray[2] = (number shr 16).toByte()
        byteArray[1] = (number shr 8).toByte()
        byteArray[0] = (number shr 0).toByte()
        return byteArray
    }

    /**
     * Sends the initialized event only once isInitialized is set. It also clears the subtitle
     * texture, sizes the video texture and attaches the renderer if the app is in front with video
     * and no views attached.
     */
    private fun sendInitialized(width: Int, height: Int) {
        if (isInitialized) {
            var videoCodec = "none"
            var audioCodec = "none"
            val codecs: MutableList<String> = ArrayList()
            for (i in 0 until (mediaPlayer.media?.trackCount ?: 0)) {
                val track = mediaPlayer.media?.getTrack(i)

                val isTypeIncluded = trackType.any { it == track!!.type }
                if (isTypeIncluded) {
                    // codecs is filled only after this loop, so the check here never excludes a
                    // track. The last audio and the last video track set the reported strings.
                    val codecTmp = String(intToByteArray(mediaPlayer.media!!.getTrack(i).fourcc), Charsets.UTF_8)

                    // codecs에 codecTmp가 포함되어 있지 않다면
                    if (!codecs.contains(codecTmp)) {
                        if (mediaPlayer.media!!.getTrack(i).type == IMedia.Track.Type.Audio) {
                            audioCodec = String(intToByteArray(mediaPlayer.media!!.getTrack(i).fourcc), Charsets.UTF_8)
                        } else  if (mediaPlayer.media!!.getTrack(i).type == IMedia.Track.Type.Video) {
                            videoCodec = String(intToByteArray(mediaPlayer.media!!.getTrack(i).fourcc), Charsets.UTF_8)
                        }
                    }
                }
            }

            // Always two entries, video first. Media without either track type reports
            // "none,none".
            codecs.add(videoCodec)
            codecs.add(audioCodec)

            // Syncs the cached subtitle id with libVLC's current choice before it is reported.
            subtitleTrackIdx = mediaPlayer.spuTrack

            val videoSize = 1980
            val rect = Rect(0, 0, videoSize, videoSize)

            // 자막 서피스를 투명하게 지운다
            try {
                var canvas: Canvas? = null;
                canvas = this.subtitleSurface?.lockCanvas(rect)
                try {
                    canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                } finally {
                    this.subtitleSurface?.unlockCanvasAndPost(canvas)
                }
            } catch (e: Exception) {
            }

            val event: MutableMap<String, Any> = HashMap()
            event["event"] = "initialized"
            // Duration in milliseconds, or 0 when the player has no media.
            event["duration"] = if (mediaPlayer.media != null) mediaPlayer.media!!.duration else 0L
            event["audioTrackIdx"] = mediaPlayer.audioTrack
            event["subtitleTrackIdx"] = mediaPlayer.spuTrack
            event["speed"] = mediaPlayer.rate

            // The current video track's size wins, and otherwise the passed values are used. The
            // result is also what getAspectRatio returns.
            videoWidth = mediaPlayer.currentVideoTrack?.width ?: width
            videoHeight = mediaPlayer.currentVideoTrack?.height ?: height

            event["width"] = videoWidth
            event["height"] = videoHeight
            event["mediaVolume"] = 0
            event["audioTrackCount"] = mediaPlayer.audioTracksCount
            event["videoTrackCount"] = mediaPlayer.videoTracksCount
            event["codecs"] = codecs.joinToString(",")

            // Sets the Flutter texture buffer to the video's size so frames are not scaled by the
            // buffer.
            textureEntry.surfaceTexture().setDefaultBufferSize(videoWidth, videoHeight)
            isVideo = mediaPlayer.videoTracksCount > 0
            val service: PlaybackService? = playbackService
            if (service?.getPopupPlaying() == true) {
                service.setPopupLayout()
            }

            eventSink.success(event)

            try {
                // Reattaches video once tracks are known, but only when the app is in the
                // foreground and nothing is attached yet. Failures are ignored.
                if (isAppOnForeground(context) && mediaPlayer.videoTracksCount > 0 && !mediaPlayer.vlcVout.areViewsAttached()) {
                    attachRenderer(isNativeRenderer)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * startPos -1 keeps the current time, and any other value seeks to it in milliseconds after
     * play. The rate is re-applied each time.
     */
    fun play(startPos: Long) {
        if (!autoStart && needCalibrateVolume && getVolume() == 0) {
            mediaPlayer.volume = (audioAmp * 100).toInt()
            needCalibrateVolume = false
        }

        mediaPlayer.play()
        if (startPos!=-1L) {
            mediaPlayer.time = startPos
        }
        mediaPlayer.rate = speed
    }

    /**
     * Stops only an existing, unreleased player that has media, and ignores errors. The state
     * becomes stopped in every case.
     */
    fun stop() {
        try {
            if (this::mediaPlayer.isInitialized) {
                if (mediaPlayer.hasMedia()) {
                    if (!mediaPlayer.isReleased) {
                        mediaPlayer.stop();
                    }
                }
            }
        } catch (e: Exception) {

        }
        playbackState = PlaybackStateCompat.STATE_STOPPED
    }

    fun pause() {
        mediaPlayer.pause()
    }

    /**
     * Sends {"event": name} with an optional "value". It does nothing after dispose.
     */
    private fun sendEvent(event: String, value: Any? = null) {
        if(_disposed) return
        val map: MutableMap<String, Any> = HashMap()
        map["event"] = event
        if (value != null) map["value"] = value

        eventSink.success(map)
    }

    /**
     * These notifiers each send one named event, some with a value, for Dart to act on.
     */
    fun sendPause() {
        sendEvent("pause")
    }
    fun sendPlay() {
        sendEvent("play")
    }
    fun sendPrevPlay() {
        sendEvent("prevPlay")
    }
    fun sendNextPlay() {
        sendEvent("nextPlay")
    }

    fun sendStop() {
        sendEvent("stop")
    }

    fun sendAndroidPopupPlaying(value: Boolean) {
        sendEvent("androidPopupPlaying", value)
    }

    fun sendSwitchToVideo(resumePlay: Boolean) {
        sendEvent("switchToVideo", resumePlay)
    }

    fun sendSwitchToPopup() {
        sendEvent("switchToPopupByNative")
    }

    fun sendRewind() {
        sendEvent("rewind")
    }

    fun sendForward() {
        sendEvent("forward")
    }

    fun setRepeatStatus(value: Int) {
        sendEvent("setRepeatStatus", value)
    }

    /**
     * Returns nothing. It only sends an event asking Dart for the repeat status.
     */
    fun getRepeatStatus() {
        sendEvent("getRepeatStatus")
    }

    fun vlcEventLog(eventName: String) {
        sendEvent("vlcEventLog", eventName)
    }

    /**
     * Uses the key "values", unlike sendEvent's "value", and is sent even after dispose.
     */
    fun replay(location: Number) {
        val event: MutableMap<String, Any> = HashMap()

        event["event"] = "replay"
        event["values"] = location.toLong()

        eventSink.success(event)
    }

    /**
     * Seeks to the current time to redraw the frame after a renderer change. It is skipped when
     * the media is not seekable or the time is 0.
     */
    @MainThread
    fun flush() {
        if (getSeekable()) {
            val time: Long = getPosition()
            if (time > 0) {
                mediaPlayer.time = time
            }
        }
    }

    /**
     * With a known duration, the seek uses a 0..1 position. For example, 30000 of 120000 ms gives
     * 0.25. Otherwise it seeks by time. A request made while buffering is dropped, but the service
     * still publishes the location.
     */
    fun seekTo(location: Long, fast: Boolean) {
        try {
            buffering.toString()
            if (buffering) return

            if (getDuration() > 0) {
                val pos = location.toDouble() / getDuration()
                mediaPlayer.setPosition(pos.toFloat(), fast)
            } else {
                mediaPlayer.setTime(location, fast)
            }
        } catch (exception: Exception) {
            // do nothing
        }

        playbackService?.publishState(location) // set new location
    }

    fun setVideoTrack(value: Int) {
        // A negative value marks background playback in the service, and -1 turns video off.
        playbackService?.setBackgroundPlaying(value < 0)
        mediaPlayer.setVideoTrack(if (value != -1 && mediaPlayer.videoTracks != null) mediaPlayer.videoTracks[1].id else -1)
    }

    /**
     * Returns -1 when the player is released or has no media.
     */
    fun getVideoTrack(): Int {
        return if (!mediaPlayer.isReleased && mediaPlayer.hasMedia()) {
            mediaPlayer.videoTrack
        } else {
            -1
        }
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    /**
     * volume is 0..1, scaled by 100 and audioAmp and clamped to 0..200. For example, 0.8 with amp
     * 1.5 gives 120. Before createPlayer has run, the call is ignored.
     */
    fun setVolume(volume: Double) {
        if (this::mediaPlayer.isInitialized)
        {
            mediaPlayer.volume = Math.max(0, Math.min(200, (volume * 100 * audioAmp).toInt()))
            needCalibrateVolume = false
        }
    }

    fun getVolume(): Int {
        return mediaPlayer.volume
    }

    /**
     * The index is cached so a rebuilt player selects the same subtitle track.
     */
    fun setSubtitleTrack(idx: Int) {
        subtitleTrackIdx = idx
        mediaPlayer.spuTrack = idx
    }

    fun setAudioTrack(idx: Int) {
        audioTrackIdx = idx
        mediaPlayer.audioTrack = idx
    }

    /**
     * Saves the current frame as a JPEG in a folder under the public Pictures directory. The file
     * is named after the media file plus a timestamp. A result of -1 writes nothing further;
     * otherwise the file is passed to the media scanner.
     */
    @SuppressLint("SimpleDateFormat")
    fun doSnapshot() {
        val exportDirectoryPublic =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val picPath = exportDirectoryPublic.absolutePath + "/weltabex"

        val dir = File(picPath)
        if (!dir.exists() && !dir.isDirectory) {
            dir.mkdirs()
        }

        val calendar = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
        val nowDate = dateFormat.format(calendar.time)

        val videoPathURI = mediaPlayer.media!!.uri.path

        val videoName = File(videoPathURI).nameWithoutExtension
        val snapshotPath = "$picPath/$videoName-$nowDate.jpg"
        val result = mediaPlayer.saveVideoSnapshot(snapshotPath, 0, 0)

        if (result == -1) {
            print("error")
        } else {
            if (result != 0) {
                // 결과값을 EXIF 방향으로 기록한다 (5는 8로 변환)
                val orientation = if (result == 5) 8 else result
                val exifInterface = ExifInterface(snapshotPath)
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
                exifInterface.saveAttributes()
            }

            MediaScannerConnection.scanFile(context, arrayOf(snapshotPath), null) { _, _ -> }
        }
    }

    /**
     * Both delays are cached so the first TimeChanged after a rebuild applies them again.
     */
    fun setAudioDelay(delay: Long) {
        audioDelay = delay
        mediaPlayer.setAudioDelay(delay)
    }

    fun setSubtitleDelay(delay: Long) {
        subtitleDelay = delay
        mediaPlayer.setSpuDelay(delay)
    }

    /**
     * The URI is appended to the constructor list so a rebuilt player loads it too. It is selected
     * at once.
     */
    fun addSubtitleTrack(uri: String)
    {
        subtitleList += uri
        mediaPlayer.addSlave(IMedia.Slave.Type.Subtitle, uri.toUri(), true)
    }

    /**
     * The URI is kept for rebuilds and selected at once.
     */
    fun addAudioTrack(uri: String)
    {
        audioTrackList += uri
        mediaPlayer.addSlave(IMedia.Slave.Type.Audio, uri.toUri(), true)
    }

    /**
     * titleIdx is not changed here, so a rebuild goes back to the constructor's title.
     */
    fun setTitle(idx: Int) {
        mediaPlayer.setTitle(idx)
    }

    /**
     * The order matters. The field is updated first so hardwareAcceleration sees it; that may
     * rebuild the player, and the value is then applied to the current player.
     */
    fun setBrightness(value: Float) {
        brightness = value
        hardwareAcceleration()
        mediaPlayer.setBrightness(value)
    }

    /**
     * Reads the player's value, refreshes the cached field and returns {"brightness": value}, or
     * "{}" on error.
     */
    fun getBrightness(): String {
        val json = JSONObject()
        try {
            brightness = mediaPlayer.brightness
            json.put("brightness", brightness)
        } catch (e: Exception) {
        }
        return json.toString()
    }

    /**
     * Same order as setBrightness: cache, maybe rebuild, then apply.
     */
    fun setContrast(value: Float) {
        contrast = value
        hardwareAcceleration()
        mediaPlayer.setContrast(value)
    }

    /**
     * Reads and caches the player's contrast, and returns "{}" on error.
     */
    fun getContrast(): String {
        val json = JSONObject()
        try {
            contrast = mediaPlayer.contrast
            json.put("contrast", contrast)
        } catch (e: Exception) {
        }
        return json.toString()
    }

    /**
     * Same order as setBrightness, with 0 as the neutral hue.
     */
    fun setHue(value: Float) {
        hue = value
        hardwareAcceleration()
        mediaPlayer.setHue(value)
    }

    fun getHue(): String {
        val json = JSONObject()
        try {
            hue = mediaPlayer.hue
            json.put("hue", hue)
        } catch (e: Exception) {
        }
        return json.toString()
    }

    /**
     * Same order as setBrightness.
     */
    fun setSaturation(value: Float) {
        saturation = value
        hardwareAcceleration()
        mediaPlayer.setSaturation(value)
    }

    fun getSaturation(): String {
        val json = JSONObject()
        try {
            saturation = mediaPlayer.saturation
            json.put("saturation", saturation)
        } catch (e: Exception) {
        }
        return json.toString()
    }

    /**
     * Same order as setBrightness.
     */
    fun setGamma(value: Float) {
        gamma = value
        hardwareAcceleration()
        mediaPlayer.setGamma(value)
    }

    /**
     * The subtitle style setters cache their values for the rebuild path, then apply them to the
     * current player.
     */
    fun setSubtitleFontSize(value: Int) {
        subtitleFontSize = value
        mediaPlayer.setFontSize(value)
    }

    fun setSubtitleBold(value: Boolean) {
        subtitleBold = value
        mediaPlayer.setFontBold(value)
    }

    fun setSubtitleColor(value: Int) {
        subtitleColor = value
        mediaPlayer.setFontColor(value)
    }

    fun getGamma(): String {
        val json = JSONObject()
        try {
            gamma = mediaPlayer.gamma
            json.put("gamma", gamma)
        } catch (e: Exception) {
        }
        return json.toString()
    }

    /**
     * -1 creates a flat equalizer, and any other index loads that preset. The index is kept, so
     * createPlayer uses it on a rebuild.
     */
    fun setPresetEqualizer(index: Int) {
        equalizerPreset = index
        equalizer = if (index == -1) {
            MediaPlayer.Equalizer.create()
        } else {
            MediaPlayer.Equalizer.createFromPreset(index)
        }
        mediaPlayer.setEqualizer(equalizer)
    }

    /**
     * Returns one band's gain as {"amp": value}. An invalid index or a missing equalizer gives
     * "{}".
     */
    fun getAmp(index: Int): String {
        val json = JSONObject()
        try {
            json.put("amp", equalizer.getAmp(index))
        } catch (e: Exception) {
        }
        return json.toString()
    }

    /**
     * The equalizer object is changed in place and must be set again for the player to use it.
     */
    fun setAmp(index: Int, amp: Float) {
        equalizer.setAmp(index, amp)
        mediaPlayer.setEqualizer(equalizer)
    }

    fun setPreAmp(value: Float) {
        equalizer.setPreAmp(value)
        mediaPlayer.setEqualizer(equalizer)
    }

    /**
     * Sets volume straight to audioAmp as a percentage. For example, 2.0 gives 200. setVolume and
     * later restores scale by the new amp.
     */
    fun setAudioAmp(value: Float) {
        audioAmp = value
        mediaPlayer.volume = (100 * audioAmp).toInt()
        needCalibrateVolume = false
    }

    fun getVout() : IVLCVout {
        return mediaPlayer.vlcVout
    }

    /**
     * 0 selects the native layout, and 1 the Flutter textures; a request for the current mode
     * returns. Video is off while outputs are swapped, then turned on on the main looper with a
     * flush to redraw the frame.
     */
    fun changeRenderer(type: Int) {
        if ((type == 0 && isNativeRenderer) || (type == 1 && !isNativeRenderer)) {
            return;
        }

        isNativeRenderer = (type == 0);
        mediaPlayer.setVideoTrackEnabled(false);
        attachRenderer(isNativeRenderer);
        // 메인 스레드에서 비디오 트랙을 다시 켜고 현재 위치로 화면을 갱신한다.
        Handler(Looper.getMainLooper()).post {
            mediaPlayer.setVideoTrackEnabled(true);
            this.flush();
        }
    }


    /**
     * Marks the player disposed, detaches and pauses it, and removes the native view. It waits up
     * to 2 seconds for stop, releases textures, the stream handler and the surface, then frees the
     * native objects on an IO coroutine. With removed true, it also clears the service's widget
     * info and hides its notification.
     */
    internal fun dispose(removed: Boolean = true) {
        if (_disposed) return

        try {
            _disposed = true
            mediaPlayer.detachViews()
            mediaPlayer.vlcVout.detachViews()
            mediaPlayer.pause()

            // View removal runs here on the UI thread; stop runs on the executor so dispose
            // waits at most 2 seconds for it; a timeout is ignored and teardown goes on.
            val existingPlayer = activity.findViewById<VLCVideoLayout>(0)
            if (existingPlayer != null) {
                val parent = existingPlayer.parent
                if (parent != null) {
                    (parent as ViewGroup).removeView(existingPlayer)
                    vlcVideoLayout = null
                }
            }
            val future = executor.submit(Runnable {
                try {
                    mediaPlayer.stop()

                } catch (e: Exception) {
                }
            })

            try {
                future.get(2, TimeUnit.SECONDS)
            } catch (e: TimeoutException) {
            }

            if (removed) {
                PlaybackService.service.value?.clearWidgetInfomation()
                PlaybackService.service.value?.hideNotification(true)
            }

            textureEntry.release()
            subtitleTextureEntry.release()
            eventChannel.setStreamHandler(null)

            surface?.release()

            // Native release runs off the main thread, so libVLC teardown does not block the UI.
            // Errors are ignored.
            launch(Dispatchers.IO) {
                try {
                    mediaPlayer.setMedia(null)
                    mediaPlayer.release()
                    while (!media.isReleased) {
                        media.release()
                    }
                    media.toString()

                    libVLC!!.release()

                    rendererDiscoverer?.stop()
                    rendererDiscoverer?.setEventListener(null)
                    rendererDiscoverer?.release()
                } catch (exception: Exception) {
                    // Do nothing
                }
            }
        } catch (exception: Exception) {
        }
    }


    /**
     * Width over height of the last known size. For example, 1920x1080 gives about 1.778, and the
     * initial 1x1 gives 1.0.
     */
    fun getAspectRatio(): Double {
        return videoWidth/videoHeight.toDouble()
    }

    /**
     * Milliseconds from the media. It is 0 before createPlayer or when no duration is known.
     */
    fun getDuration(): Long {
        return if (this::mediaPlayer.isInitialized) (mediaPlayer.media?.duration ?: 0) else 0
    }

    /**
     * Current time in milliseconds, or 0 when released or without media.
     */
    fun getPosition(): Long {
        return if (!mediaPlayer.isReleased && mediaPlayer.hasMedia()) {
            mediaPlayer.time
        } else {
            0L
        }
    }

    /**
     * Any exception while checking counts as not playing.
     */
    fun isPlaying(): Boolean {
        return try { this::mediaPlayer.isInitialized && _disposed == false && mediaPlayer.hasMedia() == true && mediaPlayer.isPlaying } catch (e: Exception) { false }
    }

    /**
     * Reports the displayed size to Dart. When the whole frame is visible, align is 0. Otherwise
     * the visible size is used, align stays -1 and scaleX/scaleY give full over visible. Example:
     * a 1920x1088 frame with 1920x1080 visible gives scaleY of about 1.0074.
     */
    override fun onNewVideoLayout(ivlcVout: IVLCVout, width: Int, height: Int, visibleWidth: Int, visibleHeight: Int, sarNum: Int, sarDen: Int, offsetX: Int, offsetY: Int) {
        "======== onEvent: onNewVideoLayout ${width}/${height} ${visibleWidth}/${visibleHeight} ${sarNum}/${sarDen} ${offsetX} ${offsetY}"

        // A zero or negative area is ignored, so the size fields never become 0 and getAspectRatio
        // does not divide by it.
        if (width * height <= 0) return;

        var align = -1
        if (width == visibleWidth && height == visibleHeight) {
            videoWidth = width
            videoHeight = height
            align = 0
        } else {
            videoWidth = visibleWidth
            videoHeight = visibleHeight
        }

        val event: MutableMap<String, Any> = HashMap()
        event["event"] = "videoSizeChanged"
        event["width"] = videoWidth
        event["height"] = videoHeight
        event["pixelRatio"] = sarNum.toDouble() / sarDen.toDouble()
        event["scaleX"] = width.toDouble()/videoWidth
        event["scaleY"] = height.toDouble()/videoHeight
        event["align"] = align

        eventSink.success(event)
    }

    /**
     * The interfaces require these callbacks, and they do nothing here.
     */
    override fun onSurfacesCreated(ivlcVout: IVLCVout) {
    }

    override fun onSurfacesDestroyed(ivlcVout: IVLCVout) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceCreated(holder: SurfaceHolder) {}

    /**
     * Reports the decoding mode in effect now, which may differ from the constructor's hwDecode
     * after picture changes.
     */
    fun isHwDecode(): String {
        val json = JSONObject()
        try {
            json.put("isHwDecode", currentHwDecode)
        } catch (e: Exception) {
        }
        return json.toString()
    }

    /**
     * Returns "{}" if the player cannot be queried.
     */
    fun isSeekable(): String {
        val json = JSONObject()
        try { json.put("isSeekable", mediaPlayer.isSeekable) } catch (e: Exception) {}
        return json.toString()
    }

    /**
     * 0 when released or without media.
     */
    fun getVideoTracksCount(): Int {
        return if (!mediaPlayer.isReleased && mediaPlayer.hasMedia()) {
            mediaPlayer.videoTracksCount
        } else {
            0
        }
    }
    /**
     * false after dispose. Before that it is libVLC's flag, which flush and seek callers check.
     */
    fun getSeekable(): Boolean {
        return if (_disposed) false else mediaPlayer.isSeekable
    }
}
