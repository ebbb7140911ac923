/*
 * Tracks whether the playback service holds audio focus and reacts to focus changes by pausing,
 * resuming or lowering its volume. changeAudioFocus is the entry point: it requests or gives up
 * focus through API-level-specific helpers and records the result in hasAudioFocus, so repeated
 * calls with the same argument do nothing. One listener is built at construction and shared by
 * both the request and abandon paths. It sets lossTransient on a transient loss, and a later gain
 * reads that flag to decide whether to resume.
 */
package tv.pandora.vlcplayer.player

import android.annotation.TargetApi
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.text.TextUtils

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ObsoleteCoroutinesApi

import org.videolan.libvlc.util.AndroidUtil

@ExperimentalCoroutinesApi
@ObsoleteCoroutinesApi
class AudioFocusHelper(private val service: PlaybackService) {
    /**
     * Set by the listener on a transient loss and cleared on regain; volatile so a write on one
     * thread is visible to readers on another.
     */
    @Volatile
    internal var lossTransient = false
    private var hasAudioFocus = false

    val audioManager: AudioManager = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val audioFocusListener: AudioManager.OnAudioFocusChangeListener = createOnAudioFocusChangeListener()
    /**
     * Only assigned on Android O and later, inside requestAudioFocus. abandonAudioFocus reads it
     * only after hasAudioFocus became true through a granted request, so it is initialised by
     * then.
     */
    private lateinit var audioFocusRequest: AudioFocusRequest

    internal fun changeAudioFocus(acquire: Boolean) {
        if (acquire) {
            if (!hasAudioFocus && requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // Set only after the grant and cleared only in the release branch, so this
                // parameter follows hasAudioFocus.
                audioManager.setParameters("bgm_state=true")
                hasAudioFocus = true
            }
        } else if (hasAudioFocus) {
            abandonAudioFocus()
            audioManager.setParameters("bgm_state=false")
            hasAudioFocus = false
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun abandonAudioFocus(): Int {
        return if (AndroidUtil.isOOrLater)
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        else
            audioManager.abandonAudioFocus(audioFocusListener)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun requestAudioFocus(): Int {
        return if (AndroidUtil.isOOrLater) {
            val audioAttributes = AudioAttributes.Builder()
                    .setContentType(if (service.isVideoPlaying) AudioAttributes.CONTENT_TYPE_MOVIE else AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()

            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .setAudioAttributes(audioAttributes)
                    .build()
            audioManager.requestAudioFocus(audioFocusRequest)
        } else
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    private fun createOnAudioFocusChangeListener(): AudioManager.OnAudioFocusChangeListener {
        return object : AudioManager.OnAudioFocusChangeListener {
            private var wasPlaying = false
            /**
             * -1 means no volume is saved; any other value is the level to restore on the next
             * gain.
             */
            private var lossTransientVolume = -1

            override fun onAudioFocusChange(focusChange: Int) {
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        // Ducking is undone first, so a volume of 90 that was lowered to 30 is set
                        // back to 90.
                        if (lossTransientVolume != -1) {
                            service.volume = lossTransientVolume
                            lossTransientVolume = -1
                        }
                        if (lossTransient) {
                            if (wasPlaying)
                                service.play()
                            lossTransient = false
                        }
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        // A permanent loss releases focus and pauses without setting
                        // lossTransient, so a later gain does not resume playback.
                        changeAudioFocus(false)
                        service.pause()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> pausePlayback()
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (service.isPlaying) {
                        // On devices whose manufacturer string matches this one, ducking is
                        // replaced by a transient pause.
                        if (TextUtils.equals(Build.MANUFACTURER, "Amazon"))
                            pausePlayback()
                        else {
                            lossTransientVolume = service.volume
                            // Integer division: 90 becomes 30, and 2 becomes 0.
                            service.volume = lossTransientVolume / 3
                        }
                    }
                }
            }

            private fun pausePlayback() {
                // Returns early on a repeated transient loss so wasPlaying keeps the state from
                // before the first loss, since isPlaying would read false after the first pause.
                if (lossTransient)
                    return
                lossTransient = true
                wasPlaying = service.isPlaying
                if (wasPlaying)
                    service.pause()
            }
        }
    }
}
