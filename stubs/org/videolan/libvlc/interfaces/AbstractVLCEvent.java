// Stand-in for the LibVLC media engine (it decodes nothing): base of every event an engine object sends.
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;

    protected AbstractVLCEvent(int type) {
        this.type = type;
    }

    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}
