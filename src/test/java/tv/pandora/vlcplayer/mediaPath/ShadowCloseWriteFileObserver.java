/*
 * A poller thread started by startWatching stamps every file of the watched folder with its size
 * and modification time every 300 ms. A file whose stamp changed in one poll and did not change in
 * the next is passed to the real observer as CLOSE_WRITE, and only once. stopWatching interrupts
 * the poller; the interrupted sleep then ends the thread.
 */
package tv.pandora.vlcplayer.mediaPath;

import android.os.FileObserver;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowFileObserver;

/**
 * Robolectric's FileObserver (CREATE, DELETE and MODIFY through a WatchService) that also reports
 * CLOSE_WRITE, which Robolectric lacks: a file of the watched folder that was written and then
 * stays unchanged for one poll has been closed by its writer.
 */
@Implements(FileObserver.class)
public class ShadowCloseWriteFileObserver extends ShadowFileObserver {
    @RealObject private FileObserver real;
    private File dir;
    private int mask;
    private Thread poller;

    @Implementation
    @Override
    protected void __constructor__(String path, int mask) {
        super.__constructor__(path, mask);
        this.dir = new File(path);
        this.mask = mask;
    }

    @Implementation
    @Override
    protected synchronized void startWatching() throws IOException {
        super.startWatching();
        // Polling starts only when the mask asks for CLOSE_WRITE, and a second startWatching never
        // starts a second thread.
        if ((mask & FileObserver.CLOSE_WRITE) == 0 || poller != null) return;
        poller = new Thread(() -> {
            // The baseline is taken before the first poll, so files already in the folder are
            // never reported.
            Map<String, String> before = stamps();
            Set<String> written = new HashSet<>();
            while (true) {
                try { Thread.sleep(300); } catch (InterruptedException e) { return; }
                Map<String, String> now = stamps();
                Set<String> writing = new HashSet<>();
                for (String name : now.keySet()) {
                    // A new file has no earlier stamp, so it counts as being written. For example,
                    // it changes at poll 1, stays unchanged at poll 2 and is reported then; at
                    // poll 3 it is no longer in written.
                    if (!now.get(name).equals(before.get(name))) writing.add(name);
                    else if (written.contains(name)) real.onEvent(FileObserver.CLOSE_WRITE, name);
                }
                before = now;
                written = writing;
            }
        }, "ShadowCloseWriteFileObserver");
        // As a daemon, a poller that was never stopped does not keep the test JVM alive.
        poller.setDaemon(true);
        poller.start();
    }

    @Implementation
    @Override
    protected synchronized void stopWatching() {
        super.stopWatching();
        if (poller != null) poller.interrupt();
        poller = null;
    }

    /** Size and time of each file in the folder. */
    private Map<String, String> stamps() {
        Map<String, String> stamps = new HashMap<>();
        File[] files = dir.listFiles(File::isFile);
        // listFiles gives null for a missing folder, and that yields an empty map rather than an
        // exception.
        if (files != null) for (File f : files) stamps.put(f.getName(), f.length() + "@" + f.lastModified());
        return stamps;
    }
}
