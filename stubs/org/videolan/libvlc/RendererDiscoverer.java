// Stand-in for the LibVLC media engine (it decodes nothing): looks for renderers (cast targets). It
// starts and stops, and finds nothing.
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;

public class RendererDiscoverer extends VLCObject<RendererDiscoverer.Event> {

    public static class Event extends AbstractVLCEvent {
        public static final int ItemAdded = 1282;
        public static final int ItemDeleted = 1283;

        private final RendererItem item;

        Event(int type, RendererItem item) {
            super(type);
            this.item = item;
        }

        public RendererItem getItem() {
            return item;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<RendererDiscoverer.Event> {
    }

    private boolean started;

    /**
     * Both arguments are ignored here, unlike LibVLC, where they pick the discoverer to create.
     */
    public RendererDiscoverer(LibVLC libVLC, String name) {
    }

    /** null stops the events. */
    public void setEventListener(RendererDiscoverer.EventListener listener) {
        setListener(listener, null);
    }

    /**
     * Always returns true and never sends ItemAdded here, unlike LibVLC.
     */
    public synchronized boolean start() {
        started = true;
        return true;
    }

    public synchronized void stop() {
        started = false;
    }
}
