// Stand-in for the LibVLC media engine (it decodes nothing): engine helpers.
package org.videolan.libvlc.util;

import android.content.Context;

import org.videolan.libvlc.Media;

public class VLCUtil {
    /** The stand-in runs on any CPU. */
    public static boolean hasCompatibleCPU(Context context) {
        // LibVLC's own check instead inspects the device CPU's ABI and features.
        return true;
    }

    /** @return null: the stand-in decodes no frames. */
    public static byte[] getThumbnail(Media media, int width, int height) {
        return null;
    }
}
