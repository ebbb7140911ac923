// Stand-in for the LibVLC media engine (it decodes nothing): base of the engine objects. It counts
// references and hands events to the one listener an object has.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IVLCObject;

public abstract class VLCObject<T extends AbstractVLCEvent> implements IVLCObject<T> {
    private int references = 1;
    private AbstractVLCEvent.Listener<T> listener;
    private Handler handler;

    @Override
    public synchronized boolean isReleased() {
        return references == 0;
    }

    /** Takes one more reference; false once the object is released. */
    public final synchronized boolean retain() {
        if (references == 0) return false;
        references++;
        return true;
    }

    /** Drops one reference; the last one frees the object. Releasing a freed object does nothing. */
    @Override
    public final void release() {
        synchronized (this) {
            if (references == 0 || --references > 0) return;
            listener = null;
        }
        onReleased();
    }

    /** Called once, when the last reference is dropped. */
    void onReleased() {
    }

    /**
     * Events go through handler when one is given, else through the Looper of the thread that set the
     * listener (the main thread, say), else straight to the listener on the thread that sends them.
     */
    synchronized void setListener(AbstractVLCEvent.Listener<T> listener, Handler handler) {
        this.listener = listener;
        if (handler == null && listener != null && Looper.myLooper() != null)
            handler = new Handler(Looper.myLooper());
        this.handler = handler;
    }

    synchronized boolean hasListener() {
        return listener != null;
    }

    void dispatch(final T event) {
        final AbstractVLCEvent.Listener<T> target;
        final Handler through;
        synchronized (this) {
            target = listener;
            through = handler;
        }
        if (target == null) return;
        if (through == null) {
            target.onEvent(event);
            return;
        }
        through.post(() -> {
            // The listener may have been replaced or removed, or the object freed, meanwhile.
            AbstractVLCEvent.Listener<T> current;
            synchronized (VLCObject.this) {
                current = listener;
            }
            if (current != null) current.onEvent(event);
        });
    }
}
