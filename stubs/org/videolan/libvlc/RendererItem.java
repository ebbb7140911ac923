// Stand-in for the LibVLC media engine (it decodes nothing): a renderer (a cast target). The
// stand-in's discoverer finds none.
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;

public class RendererItem extends VLCObject<AbstractVLCEvent> {
    public final String name;
    public final String displayName;

    RendererItem(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }
}
