/*
 * Maps media-session transport commands one-to-one onto PlaybackService calls, adding only
 * position arithmetic for seek, fast-forward and rewind.
 */
package tv.pandora.vlcplayer.player

import android.support.v4.media.session.MediaSessionCompat

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ObsoleteCoroutinesApi

@ExperimentalCoroutinesApi
@ObsoleteCoroutinesApi
class MediaSessionCallback(private val playbackService: PlaybackService) : MediaSessionCompat.Callback() {
    override fun onPlay() = playbackService.play()
    override fun onPause() = playbackService.pause()
    override fun onStop() = playbackService.stop()
    override fun onSkipToNext() = playbackService.next()
    override fun onSkipToPrevious() = playbackService.previous()
    /**
     * A negative position is treated as an offset from the current time: -3000 at time 10000 seeks
     * to 7000.
     */
    override fun onSeekTo(pos: Long) = playbackService.seek(if (pos<0) pos + playbackService.time else pos , true)
    /**
     * Steps forward 5000, clamped to the length: time 58000 with length 60000 seeks to 60000.
     * Rewind clamps the other way, at 0.
     */
    override fun onFastForward() = playbackService.seek(min(playbackService.length, playbackService.time+5000))
    override fun onRewind() = playbackService.seek(max(0L, playbackService.time-5000))
}
