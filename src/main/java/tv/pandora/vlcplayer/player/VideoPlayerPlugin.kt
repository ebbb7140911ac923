/*
 * Connects a Flutter method channel to VLC-backed VideoPlayer objects, which are kept in a shared
 * sparse array keyed by texture id. setupChannel must run before any call arrives, because it
 * stores the activity, messenger, context and texture registry that the handlers read later.
 * Global methods (init, create, version, vlcSetOptions) are handled directly. Every other method
 * needs a textureId, whose player is looked up and passed to the private dispatcher. Both
 * onDestroy and teardownChannel close the popup and dispose every player, and teardownChannel also
 * detaches the channel handlers.
 */
package tv.pandora.vlcplayer.player

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.view.SurfaceView
import android.view.ViewGroup

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

import java.util.ArrayList
import java.util.HashMap

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.launch

import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.AndroidUtil
import org.videolan.libvlc.util.VLCVideoLayout

import tv.pandora.vlcplayer.util.VLCInstance

/**
 * The handler holds no players of its own: every instance reads and writes the same
 * companion-level map, so players created through one instance are visible to all.
 */
@SuppressLint("NewApi")
@ExperimentalCoroutinesApi
@ObsoleteCoroutinesApi
class VideoPlayerPlugin : MethodChannel.MethodCallHandler {
    /**
     * Track types accepted by the codec scan in getAudioCodecList; a track whose type is not in
     * this array is skipped before its codec is decoded.
     */
    @Suppress("PrivatePropertyName")
    private val trackType = intArrayOf(IMedia.Track.Type.Audio, IMedia.Track.Type.Video)

    /**
     * Set only by setupChannel; reading any of these lateinit fields before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var messenger: BinaryMessenger
    private lateinit var context: Context
    private lateinit var textureRegistry: TextureRegistry
    private lateinit var activity: Activity

    private var channel: MethodChannel? = null
    /**
     * Overwritten by every "create" call, so this field refers only to the event channel of the
     * most recently created player.
     */
    private var eventChannel: EventChannel? = null

    /**
     * Closes the playback service's popup if the service is running, then disposes and forgets
     * every player.
     */
    fun onDestroy() {
        PlaybackService.service.value?.removePopup()
        clearVideoPlayers()
    }

    /**
     * Disposes each player before clearing the map, so no native player is left alive once its
     * entry is gone; on an empty map only clear runs.
     */
    private fun clearVideoPlayers() {
        for (index in 0 until videoPlayers.size()) {
            val videoPlayer = videoPlayers.valueAt(index)
            videoPlayer.dispose()
        }
        videoPlayers.clear()
    }

    /**
     * Must be called once before any method call is handled, since onMethodCall reads the fields
     * stored here.
     */
    fun setupChannel(activity: Activity, messenger: BinaryMessenger, context: Context, textureRegistry: TextureRegistry) {
        this.activity = activity
        this.messenger = messenger
        this.context = context
        this.textureRegistry = textureRegistry
        channel = MethodChannel(messenger, "pandora.tv/videoPlayer")
        channel!!.setMethodCallHandler(this)

        // Notification channels exist only on Android O (API 26) and later, so older devices skip
        // creating them.
        if (AndroidUtil.isOOrLater) {
            NotificationHelper.createNotificationChannels(context)
        }
    }

    /**
     * Detaching the handlers after disposal means no call that arrives later can reach a disposed
     * player.
     */
    fun teardownChannel() {
        PlaybackService.service.value?.removePopup()
        clearVideoPlayers()
        channel?.setMethodCallHandler(null)

        eventChannel?.setStreamHandler(null)
    }

    fun switchToPopup(showDialog: Boolean) {
        PlaybackService.service.value?.switchToPopup(showDialog)
    }

    /**
     * Tells each live player to report the switch to popup back to Flutter.
     */
    fun switchToPopupToFlutter() {
        for (index in 0 until videoPlayers.size()) {
            videoPlayers.valueAt(index).sendSwitchToPopup()
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Reading the lateinit field at the start makes an uninitialised handler fail here, before
        // any branch runs.
        val textureRegistry = textureRegistry
        when (call.method) {
            "init" -> { clearVideoPlayers(); result.success(null) }
            "create" -> {
                // Two textures are created for each player, one for video frames and one for
                // subtitles; the video texture's id is the player's key everywhere.
                val surfaceTextureEntry = textureRegistry.createSurfaceTexture()
                val subtitleEntry = textureRegistry.createSurfaceTexture()
                // The event channel name ends with the texture id, so each player streams events
                // on its own channel; with id 5 the suffix is "videoEvents5".
                eventChannel = EventChannel(messenger, "pandora.tv/videoPlayer/videoEvents" + surfaceTextureEntry.id())

                // Numeric arguments are read as Number and then converted, so an Int, Long or
                // Double from Dart all work; required arguments throw NullPointerException when
                // absent, while autoStart defaults to true, seekOffset to 0 and the two renderer
                // flags to false.
                val player = VideoPlayer(context, activity, eventChannel!!, surfaceTextureEntry, subtitleEntry, call.argument("uri")!!,
                    call.argument("subtitleList")!!, call.argument("audioTrackList")!!, call.argument("options")!!,
                    call.argument<Number>("titleIdx")!!.toInt(), call.argument("hwDecode")!!, call.argument<Number>("equalizerPreset")!!.toInt(),
                    call.argument("title")!!, call.argument("artist")!!, call.argument("albumTitle")!!, call.argument("cover")!!,
                    call.argument<Number>("audioAmp")!!.toFloat(), call.argument("isVideo")!!, call.argument("autoStart") ?: true,
                    call.argument("username"), call.argument("password"), call.argument("originalUri"),
                    call.argument<Int>("seekOffset") ?: 0, call.argument("isNativeRenderer") ?: false, call.argument("isAudio") ?: false, null, null, null, null, null, null)

                // The player is stored before prepare runs, so any call that arrives for this
                // texture id during preparation can already find it.
                videoPlayers.append(surfaceTextureEntry.id().toInt(), player)
                player.prepare()
                val reply: MutableMap<String, Any> = HashMap()
                reply["textureId"] = surfaceTextureEntry.id()
                // textureId and videoTextureId carry the same value; subtitleTextureId is the
                // second texture.
                reply["videoTextureId"] = surfaceTextureEntry.id()
                reply["subtitleTextureId"] = subtitleEntry.id()
                result.success(reply)
            }
            "version" -> result.success("Android VLC videoPlayer 1.0.0")
            "vlcSetOptions" -> {
                // Options are optional, but VLC is restarted even when none are given.
                call.argument<ArrayList<String>>("options")?.let { VLCInstance.setOptions(it) }
                VLCInstance.restart(context)
                result.success(null)
            }
            else -> {
                // A call without a textureId is answered with null and nothing else happens; a
                // textureId with no stored player gets an error reply.
                val textureId = call.argument<Int>("textureId") ?: return result.success(null)
                val player = videoPlayers[textureId]
                if (player == null) {
                    result.error("Unknown textureId", "No video player associated with texture id $textureId", null)
                    return
                }
                onMethodCall(call, result, textureId, player)
            }
        }
    }

    /**
     * Runs a per-player method on the player that was already found. Unknown method names end in
     * notImplemented.
     */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result, textureId: Int, player: VideoPlayer) {
        when (call.method) {
            "setLooping" -> { player.setLooping(call.argument("looping")!!); result.success(null) }
            "setVolume" -> {
                player.setVolume(call.argument<Number>("volume")!!.toDouble())
                result.success(null)
            }
            "play" -> {
                player.play(call.argument<Number>("location")!!.toLong())
                result.success(null)
            }
            "pause" -> {
                player.pause()
                result.success(null)
            }
            "stop" -> {
                player.stop()
                result.success(null)
            }
            "position" -> result.success(player.getPosition())
            "isHwDecode" -> result.success(player.isHwDecode())
            "isSeekable" -> result.success(player.isSeekable())
            "getDuration" -> result.success(player.getDuration())
            "seekTo" -> {
                player.seekTo(call.argument<Number>("location")!!.toLong(), call.argument("fast") ?: false)
                result.success(null)
            }
            "setSpeed" -> {
                player.speed = call.argument<Number>("speed")!!.toFloat()
                result.success(null)
            }
            "getSubtitleTracks" -> result.success(player.getSubtitleTracks())
            "selectSubtitleTrack" -> {
                player.setSubtitleTrack(call.argument<Number>("trackIdx")!!.toInt())
                result.success(null)
            }
            "selectAudioTrack" -> {
                player.setAudioTrack(call.argument<Number>("trackIdx")!!.toInt())
                result.success(null)
            }
            "getAudioTracks" -> result.success(player.getAudioTracks())

            // filter
            "setBrightness" -> { player.setBrightness(call.argument<Number>("value")!!.toFloat()); result.success(null) }
            "setSaturation" -> { player.setSaturation(call.argument<Number>("value")!!.toFloat()); result.success(null) }
            "setGamma" -> { player.setGamma(call.argument<Number>("value")!!.toFloat()); result.success(null) }
            "setContrast" -> { player.setContrast(call.argument<Number>("value")!!.toFloat()); result.success(null) }
            "setHue" -> { player.setHue(call.argument<Number>("value")!!.toFloat()); result.success(null) }
            "getBrightness" -> result.success(player.getBrightness())
            "getSaturation" -> result.success(player.getSaturation())
            "getContrast" -> result.success(player.getContrast())
            "getGamma" -> result.success(player.getGamma())
            "getHue" -> result.success(player.getHue())

            "doSnapshot" -> {
                player.doSnapshot()
                result.success(null)
            }

            // equalizer
            "setAmp" -> {
                player.setAmp(call.argument<Number>("index")!!.toInt(), call.argument<Number>("amp")!!.toFloat())
                result.success(null)
            }
            "setPresetEqualizer" -> {
                player.setPresetEqualizer(call.argument<Number>("index")!!.toInt())
                result.success(null)
            }
            "setPreAmp" -> { player.setPreAmp(call.argument<Number>("amp")!!.toFloat()); result.success(null) }
            "setAudioAmp" -> { player.setAudioAmp(call.argument<Number>("amp")!!.toFloat()); result.success(null) }
            "getPreAmp" -> result.success(player.getPreAmp())
            "getBandFrequency" -> result.success(player.getBandFrequency())
            "getAmp" -> result.success(player.getAmp(call.argument<Number>("index")!!.toInt()))
            "getPresetEqualizer" -> result.success(player.getPresetEqualizer())

            // subtitles and tracks
            "setSubtitleFontSize" -> { player.setSubtitleFontSize(call.argument<Number>("value")!!.toInt()); result.success(null) }
            "setSubtitleColor" -> { player.setSubtitleColor(call.argument<Number>("value")!!.toInt()); result.success(null) }
            "setSubtitleDelay" -> { player.setSubtitleDelay(call.argument<Number>("delay")!!.toLong()); result.success(null) }
            "setAudioDelay" -> { player.setAudioDelay(call.argument<Number>("delay")!!.toLong()); result.success(null) }
            "setEnableVideoTrack" -> {
                // Track index 0 turns video on and -1 turns it off; the flush happens only when
                // the media actually has video tracks.
                val enable = call.argument<Boolean>("value")!!
                if (enable) {
                    player.setVideoTrack(0)
                    if (player.getVideoTracksCount() > 0) player.flush()
                } else {
                    player.setVideoTrack(-1)
                }
                result.success(null)
            }
            "addSubtitleTrack" -> { player.addSubtitleTrack(call.argument<String>("uri")!!); result.success(null) }
            "addAudioTrack" -> { player.addAudioTrack(call.argument<String>("uri")!!); result.success(null) }
            "setSubtitleBold" -> { player.setSubtitleBold(call.argument<Boolean>("value")!!); result.success(null) }

            // controls
            "setTitle" -> { player.setTitle(call.argument<Number>("idx")!!.toInt()); result.success(null) }
            "getTitles" -> result.success(player.getTitles())
            "dispose" -> {
                // The "removed" flag defaults to true and is passed to dispose. The map entry is
                // removed afterwards, so later calls with this id get the unknown-texture error.
                val removedFromFlutter = call.argument<Boolean>("removed") ?: true
                player.dispose(removedFromFlutter)
                videoPlayers.remove(textureId)
                result.success(null)
            }
            "currentRepeatStatus" -> {
                // status!! is evaluated only when a service is present, because the safe call
                // skips its arguments on null; without a service a missing status raises no error.
                val status = call.argument<Int>("status")
                PlaybackService.service.value?.updateNotification(status!!)
                result.success(null)
            }
            "setSeekingFromUser" -> {
                call.argument<Boolean>("status")?.let { player.setSeekingFromUser(it) }
                result.success(null)
            }
            "playListCompleted" -> {
                // Stopping the service ends background playback once the playlist is done; with no
                // service running this does nothing.
                PlaybackService.service.value?.stopSelf()
                result.success(null)
            }
            "videoRatioChange" -> {
                player.videoRatioChange(call.argument("type") ?: 0)
                result.success(null)
            }
            "setNotificationVisible" -> {
                val value = call.argument<Boolean>("value")!!
                if (value) {
                    PlaybackService.service.value?.showNotification()
                } else {
                    PlaybackService.service.value?.hideNotification(true)
                }
                result.success(null)
            }
            "switchToPopup" -> {
                switchToPopup(true)
                result.success(null)
            }
            "clearPopup" -> {
                PlaybackService.service.value?.exitPopup()
                result.success(null)
            }
            "setMediaVolume" -> result.success(null)
            "changeMedia" -> result.success(null)
            "gestureScaleUpdate" -> {
                // Missing gesture values fall back to neutral ones: scale 1.0 and zero movement.
                val scale = call.argument<Double>("scale") ?: 1.0
                val moveX = call.argument<Double>("moveX") ?: 0.0
                val moveY = call.argument<Double>("moveY") ?: 0.0
                val pivotX = call.argument<Double>("pivotX") ?: 0.0
                val pivotY = call.argument<Double>("pivotY") ?: 0.0

                val videoLayout = activity.findViewById<VLCVideoLayout>(0)
                if (videoLayout == null) {
                    result.error("", "", null)
                    return
                }

                // Expects the layout's first child to be a ViewGroup whose first child is a
                // SurfaceView; any other structure makes this cast throw ClassCastException.
                val surfaceView = (videoLayout.getChildAt(0) as ViewGroup).getChildAt(0) as SurfaceView

                videoLayout.scaleX = scale.toFloat()
                videoLayout.scaleY = scale.toFloat()
                // Movement is a fraction of the surface size: with a 1080-pixel-wide surface and
                // moveX 0.1, the layout shifts 108 pixels to the right.
                videoLayout.translationX = (surfaceView.width * moveX).toFloat()
                videoLayout.translationY = (surfaceView.height * moveY).toFloat()
                result.success(null)
            }
            "rendererChange" -> {
                player.changeRenderer(call.argument("type") ?: 0)
                result.success(null)
            }
            "startCastDiscovery" -> {
                player.startCastsDiscovery()
                result.success(null)
            }
            "getCastDevices" -> result.success(player.getCastDevices())
            "reconnectRenderer" -> CoroutineScope(Dispatchers.Main).launch {
                result.success(player.reconnectRenderer())
            }
            "startCasting" -> {
                player.startCasting(call.argument("device")!!)
                result.success(null)
            }
            "stopCastDiscovery" -> {
                player.stopCastsDiscovery()
                result.success(null)
            }
            "getAudioCodecList" -> {
                if (call.argument<String>("path") == null) {
                    result.success(null)
                } else {
                    // The list is filled on a worker thread, and the reply is posted back to the
                    // main looper, because method-channel results must be sent on the platform
                    // thread.
                    val list: MutableList<String> = ArrayList()
                    Thread {
                        val media = player.mediaPlayer.media!!
                        for (i in 0 until media.trackCount) {
                            // Only tracks whose type is in trackType pass, and of those only audio
                            // tracks are added. Each codec name appears once, because duplicates
                            // are skipped.
                            if (trackType.contains(media.getTrack(i).type)) {
                                val codec = String(intToByteArray(media.getTrack(i).fourcc), Charsets.UTF_8)
                                if (!list.contains(codec) && media.getTrack(i).type == IMedia.Track.Type.Audio) {
                                    list.add(codec)
                                }
                            }
                        }
                        Handler(Looper.getMainLooper()).post { result.success(list) }
                    }.start()
                }
            }
            else -> result.notImplemented()
        }
    }

    // Unpacks a FourCC code, lowest byte first
    private fun intToByteArray(value: Int): ByteArray {
        // Byte 0 holds the lowest eight bits. For example, 0x11223344 becomes 0x44, 0x33, 0x22,
        // 0x11 in index order.
        val bytes = ByteArray(4)
        bytes[3] = (value shr 24).toByte()
        bytes[2] = (value shr 16).toByte()
        bytes[1] = (value shr 8).toByte()
        bytes[0] = value.toByte()
        return bytes
    }

    /**
     * Because the map lives in the companion, it outlives any single handler instance, and every
     * instance shares the same players.
     */
    companion object {
        @Suppress("PrivatePropertyName")
        private val videoPlayers = SparseArray<VideoPlayer>()
    }
}
