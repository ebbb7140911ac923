/*
 * Static helpers that swallow exceptions: waitAll joins a list of futures in order, and close
 * shuts a resource without throwing.
 */
package tv.pandora.vlcplayer.mediaPath;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.Future;

public class Util {
    /** Blocks until every future has ended; a failed or cancelled task counts as ended. */
    public static void waitAll(List<Future> tasks) {
        for (Future task : tasks) {
            try {
                // Blocks on each future in turn, so the total wait equals that of the slowest
                // task.
                task.get();
            } catch (Exception ignored) {
            }
        }
    }

    /** Closes quietly; null is allowed. */
    public static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
