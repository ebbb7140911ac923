// Stand-in for the LibVLC media engine (it decodes nothing): a list of media. It holds one reference
// on each item and sends ItemAdded when one is added.
package org.videolan.libvlc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IMediaList;

public class MediaList extends VLCObject<IMediaList.Event> implements IMediaList {
    private final List<Media> items = new ArrayList<>();

    MediaList() {
    }

    @Override
    public void setEventListener(IMediaList.EventListener listener, Handler handler) {
        setListener(listener, handler);
    }

    @Override
    public synchronized int getCount() {
        return items.size();
    }

    /** @return the item with one more reference taken for the caller, or null for a bad index. */
    @Override
    public synchronized IMedia getMediaAt(int index) {
        // LibVLC's list throws IndexOutOfBoundsException for a bad index instead.
        if (index < 0 || index >= items.size()) return null;
        Media media = items.get(index);
        media.retain();
        return media;
    }

    /** Takes over the caller's reference on media. */
    void add(Media media) {
        synchronized (this) {
            items.add(media);
        }
        // The event carries its own reference, which its receiver releases.
        if (hasListener() && media.retain()) dispatch(new IMediaList.Event(IMediaList.Event.ItemAdded, media));
    }

    @Override
    void onReleased() {
        List<Media> held;
        synchronized (this) {
            held = new ArrayList<>(items);
        }
        for (Media media : held) media.release();
    }
}
