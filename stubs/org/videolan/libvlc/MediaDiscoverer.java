// Stand-in for the LibVLC media engine (it decodes nothing): a service discoverer (LAN servers and the
// like). There are none to list, and one that is started finds nothing.
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;

public class MediaDiscoverer extends VLCObject<AbstractVLCEvent> {

    public static class Category {
        public static final int Lan = 1;
    }

    public static class Description {
        public final String name;

        private Description(String name) {
            this.name = name;
        }
    }

    private final MediaList mediaList = new MediaList();
    private boolean started;

    public MediaDiscoverer(LibVLC libVLC, String name) {
    }

    /** @return the discoverers of the category: none. */
    public static Description[] list(LibVLC libVLC, int category) {
        return new Description[0];
    }

    public synchronized boolean start() {
        started = true;
        return true;
    }

    /** @return the found media (always empty), with one more reference taken for the caller. */
    public MediaList getMediaList() {
        mediaList.retain();
        return mediaList;
    }

    @Override
    void onReleased() {
        mediaList.release();
    }
}
