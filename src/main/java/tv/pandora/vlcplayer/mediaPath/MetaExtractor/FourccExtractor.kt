/*
 * Answers Flutter method-channel requests by reporting the FourCC codes of a media file's video
 * and audio tracks as a "video,audio" string, for either one path or a list of paths. Both entry
 * points share one LibVLC instance, which is created on demand under a lock on the view model.
 * Each request also restarts a main-thread timer that frees the instance after ten seconds without
 * requests. The parsing runs in viewModelScope coroutines on the IO dispatcher, each Media is
 * released after use, and the answer goes back through result.success.
 */
package tv.pandora.vlcplayer.mediaPath.MetaExtractor

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.interfaces.IMedia

@SuppressLint("StaticFieldLeak")
class FourccExtractor : ViewModel() {

    //libVlc
    var libVLC: LibVLC? = null
    /**
     * Only tracks whose type is in this array have their FourCC read, so subtitle or other track
     * types are skipped.
     */
    private val trackType = intArrayOf(IMedia.Track.Type.Audio, IMedia.Track.Type.Video)


    //globalarguments
    @SuppressLint("StaticFieldLeak")
    private lateinit var mediaPath : String



    //otherfields
    private var releaseHandler: Handler = Handler(Looper.getMainLooper())
    // Frees the LibVLC instance once no extraction has been requested for a while
    private var releaseRunnable: Runnable = Runnable {
        // Inside this lambda, this is the enclosing view model, so the release takes the same lock
        // as the two entry points and cannot interleave with their creation check.
        synchronized(this) {
            libVLC?.release()
            libVLC = null
        }
    }


    //argumentsLists
    private lateinit var mediaPaths : ArrayList<String>


    fun extractFourcc(context: Context, result: MethodChannel.Result, call : MethodCall){
        synchronized(this) {
            releaseHandler.removeCallbacks(releaseRunnable)
            // The timer restarts on every call, so the instance is freed 10000 ms (10 s) after the
            // latest request.
            releaseHandler.postDelayed(releaseRunnable, 10000)
            if(libVLC == null){
                libVLC = LibVLC(context)
            }
            // The path argument must be present, because the non-null assertion throws here, after
            // the release timer has already been re-armed.
            mediaPath = call.argument("path")!!

            viewModelScope.launch {
                // viewModelScope resumes on the main dispatcher, so result.success is called on
                // the main thread once the IO work returns.
                result.success(extractCodec(mediaPath))
            }
        }
    }

    fun extractFourccList(context: Context, result: MethodChannel.Result, call : MethodCall){
        // A missing or empty paths argument is answered at once with an empty list, without
        // creating LibVLC or touching the timer.
        mediaPaths = call.argument("paths") ?: ArrayList()
        if(mediaPaths.isNotEmpty()){
            synchronized(this) {
                releaseHandler.removeCallbacks(releaseRunnable)
                releaseHandler.postDelayed(releaseRunnable, 10000)
                if(libVLC == null){
                    libVLC = LibVLC(context)
                }
            }
            viewModelScope.launch {
                result.success(extractCodecWithList(mediaPaths))
            }
        } else {
            result.success(ArrayList<String>())
        }
    }


    // The path is handed in before the IO work starts; read there, the field may hold a later request's.
    private suspend fun extractCodec(mediaPath: String) = withContext(Dispatchers.IO) {
        // The value stays an empty string when parsing fails or throws, and that empty string is
        // what the channel receives.
        var output = ""
        var media: Media? = null
        try {
            val trackCodec = ArrayList<String>()
            media = Media(libVLC, mediaPath)
            if (media.parse()) {
                val trackCount = media.trackCount
                var audioCodec = "none"
                var videoCodec = "none"
                for (i in 0 until trackCount) {
                    if(media.getTrack(i).type in trackType) {
                        val codec = String(intToByteArray(media.getTrack(i).fourcc), Charsets.UTF_8)
                        // trackCodec is only filled after the loop, so when a file has several
                        // tracks of one type, the last one in track order is kept.
                        if (!trackCodec.contains(codec)) {
                            if (media.getTrack(i).type == IMedia.Track.Type.Video) {
                                videoCodec = codec
                            } else if (media.getTrack(i).type == IMedia.Track.Type.Audio) {
                                audioCodec = codec
                            }
                        }
                    }
                }
                // Video comes first. For example, a file with one H.264 video track and no audio
                // yields "h264,none".
                trackCodec.add(videoCodec)
                trackCodec.add(audioCodec)
                output = trackCodec.joinToString(",")
            }
            output
        }
        catch (e : Exception){
            output
        } finally {
            // Released after its path, even when parsing threw.
            media?.release()
        }
    }

    private suspend fun extractCodecWithList(mediaPaths: ArrayList<String>) = withContext(Dispatchers.IO){
            val listResult = ArrayList<String>()
            try {
                for(path in mediaPaths){
                    // Each path gets its own Media, which the inner finally releases before the
                    // next path starts.
                    val media = Media(libVLC, path)
                    try {
                        if(media.parse()){
                            val trackCodec = ArrayList<String>()
                            val trackCount = media.trackCount
                            var audioCodec = "none"
                            var videoCodec = "none"
                            for (i in 0 until trackCount) {
                                if(media.getTrack(i).type in trackType) {
                                    val codec = String(intToByteArray(media.getTrack(i).fourcc), Charsets.UTF_8)
                                    if (!trackCodec.contains(codec)) {
                                        if (media.getTrack(i).type == IMedia.Track.Type.Video) {
                                            videoCodec = codec
                                        } else if (media.getTrack(i).type == IMedia.Track.Type.Audio) {
                                            audioCodec = codec
                                        }
                                    }
                                }
                            }
                            trackCodec.add(videoCodec)
                            trackCodec.add(audioCodec)
                            // A file that fails to parse adds no entry, so the returned list can
                            // be shorter than the input and its positions may not match the
                            // input's.
                            listResult.add(trackCodec.joinToString(","))
                        }
                    } catch (e : Exception){
                        // Skip this path and go on with the next one
                    } finally {
                        media.release()
                    }
                }
            }catch (e : Exception){
                listResult
            }
        return@withContext listResult
    }


    // Little-endian bytes of a FourCC code
    private fun intToByteArray( value:Int):ByteArray{
        val buffer = ByteArray(4)
        // Byte 0 holds the lowest byte. For example, 0x34363268 gives 0x68, 0x32, 0x36, 0x34,
        // which reads as "h264" in UTF-8.
        buffer[3] = (value shr 24).toByte()
        buffer[2] = (value shr 16).toByte()
        buffer [1] = (value shr 8).toByte()
        buffer [0] = value.toByte()

        return buffer
    }
}
