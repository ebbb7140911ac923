// Stand-in for the LibVLC media engine (it decodes nothing): a list of media, e.g. a directory's entries.
package org.videolan.libvlc.interfaces;

import android.os.Handler;

public interface IMediaList extends IVLCObject<IMediaList.Event> {
    void setEventListener(EventListener listener, Handler handler);

    int getCount();

    IMedia getMediaAt(int index);

    class Event extends AbstractVLCEvent {
        public static final int ItemAdded = 512;
        public static final int ItemDeleted = 514;

        /** The media added or removed; the receiver holds one reference on it. */
        public final IMedia media;

        public Event(int type, IMedia media) {
            super(type);
            this.media = media;
        }
    }

    interface EventListener extends AbstractVLCEvent.Listener<IMediaList.Event> {
    }
}
