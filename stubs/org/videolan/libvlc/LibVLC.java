// Stand-in for the LibVLC media engine (it decodes nothing): the engine instance. Its options are
// accepted and not used.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;

public class LibVLC extends VLCObject<AbstractVLCEvent> {
    public LibVLC(Context context, List<String> options) {
    }

    public LibVLC(Context context) {
    }
}
