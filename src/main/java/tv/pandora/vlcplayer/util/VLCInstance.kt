/*
 * setOptions only swaps in the option list and rebuilds nothing; restart releases any current
 * instance and builds a new one from the stored options and the application context, both under
 * the object's lock.
 */
package tv.pandora.vlcplayer.util

import android.content.Context
import org.videolan.libvlc.LibVLC

/**
 * Holds the LibVLC options and the shared LibVLC built from them.
 */
object VLCInstance {
    private var options = ArrayList<String>()
    private var libVLC: LibVLC? = null

    @Synchronized
    fun setOptions(options: ArrayList<String>) {
        this.options = options
    }

    /** Releases the shared instance and builds it again with the stored options. */
    @Synchronized
    fun restart(context: Context) {
        libVLC?.release()
        libVLC = LibVLC(context.applicationContext, options)
    }
}
