/*
 * Buffers Flutter event-channel calls as tagged arrays and replays them to the delegate whenever
 * one is set, so events sent before Dart listens are kept. Every public method locks the instance,
 * so sends from several threads keep one order. After endOfStream nothing more is queued, even if
 * a new delegate is set later.
 */
package tv.pandora.vlcplayer.mediaPath;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.EventChannel;

/**
 * An event sink that holds events while no delegate sink is set, and hands them on in order once
 * one is set.
 */
public class QueuingEventSink implements EventChannel.EventSink {
    private EventChannel.EventSink delegate;
    private final List<Object[]> queue = new ArrayList<>();
    private boolean done = false;

    public synchronized void setDelegate(EventChannel.EventSink delegate) {
        this.delegate = delegate;
        maybeFlush();
    }

    @Override
    public synchronized void success(Object event) {
        enqueue(new Object[]{"success", event});
    }

    @Override
    public synchronized void error(String code, String message, Object details) {
        enqueue(new Object[]{"error", code, message, details});
    }

    @Override
    public synchronized void endOfStream() {
        enqueue(new Object[]{"end"});
        done = true;
    }

    private void enqueue(Object[] event) {
        if (done) return;
        queue.add(event);
        maybeFlush();
    }

    /**
     * Each entry is replayed by its tag, then the queue is emptied; a delegate set to null keeps
     * events queued until the next setDelegate.
     */
    private void maybeFlush() {
        if (delegate == null) return;
        for (Object[] event : queue) {
            if ("success".equals(event[0])) delegate.success(event[1]);
            else if ("error".equals(event[0])) delegate.error((String) event[1], (String) event[2], event[3]);
            else delegate.endOfStream();
        }
        queue.clear();
    }
}
