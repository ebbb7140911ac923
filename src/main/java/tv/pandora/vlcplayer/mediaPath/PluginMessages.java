/*
 * Builds the event maps that the media library, discovery, metadata extraction and network
 * browsing send to Dart. Each map goes either straight to the shared QueuingEventSink or into a
 * caller's batch list. Every built map carries its name under the "event" key, made from one of
 * two prefixes plus a suffix, and the other keys follow in name/value pairs. init must run first:
 * until it stores a sink, every send is dropped silently. Without a stored activity, the sink is
 * called on the sender's own thread.
 */
package tv.pandora.vlcplayer.mediaPath;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.pandora.vlcplayer.mediaPath.FolderManager.FileMeta;

/**
 * Turns media-library happenings into event maps for the event sink. Events are handed to the
 * sink on the main thread. The forms that take a list only append the row to it and send nothing.
 */
public class PluginMessages {
    private static final String LIBRARY = "mediaPath.medialibrary.";
    private static final String EVENT = "mediaPath.event.";

    /**
     * Set only by init and read by every send; being static, one sink and one activity serve all
     * callers.
     */
    private static QueuingEventSink eventSink;
    private static Activity activity;

    public static void init(QueuingEventSink sink, Activity activity) {
        PluginMessages.eventSink = sink;
        PluginMessages.activity = activity;
    }

    /** Sends a ready event map as it is. */
    public static void success(Map<String, Object> row) {
        // Copied into a local so the lambda posted to the UI thread uses the sink seen at send
        // time, even if init replaces it before the lambda runs.
        final QueuingEventSink sink = eventSink;
        if (sink == null || row == null) return;
        // runOnUiThread runs the lambda at once when already on the UI thread and otherwise posts
        // it, so sends from worker threads reach the sink in posting order.
        if (activity != null) activity.runOnUiThread(() -> sink.success(row));
        else sink.success(row);
    }

    /**
     * keyValues must alternate a String key and its value: ("id", "a", "path", "/x") gives
     * {event=name, id=a, path=/x}. An odd count throws ArrayIndexOutOfBoundsException, a
     * non-String key throws ClassCastException, and a key named "event" overwrites the name.
     */
    private static Map<String, Object> event(String name, Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", name);
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * A non-null out collects the row for the caller to deliver later; null sends it now.
     */
    private static void sendOrAdd(Map<String, Object> row, List<Map<String, Object>> out) {
        if (out != null) out.add(row);
        else success(row);
    }

    public static void sendBeginDeletedList(String id, List<Map<String, Object>> out) {
        sendOrAdd(event(LIBRARY + "begin.deleted", "id", id), out);
    }

    public static void sendEndDeletedList(String id) {
        success(event(LIBRARY + "end.deleted", "id", id));
    }

    public static void sendBeginDiscovery(String id, String path, long total) {
        success(event(LIBRARY + "begin.discovery", "id", id, "path", path, "total", total));
    }

    public static void sendEndDiscovery(String id, String path) {
        success(event(LIBRARY + "end.discovery", "id", id, "path", path));
    }

    public static void sendRequestSAFCompleted(String uri) {
        success(event(EVENT + "saf.completed", "uri", uri));
    }

    public static void sendAddDevice(MountPoint mountPoint) {
        // mountPoint must be non-null; its toMap result is nested under the "mountpoint" key.
        success(event(LIBRARY + "add.device", "mountpoint", mountPoint.toMap()));
    }

    public static void sendDeletedDevice(MountPoint mountPoint) {
        success(event(LIBRARY + "deleted.device", "mountpoint", mountPoint.toMap()));
    }

    public static void sendDeletedFolder(String id, String key, String path, List<Map<String, Object>> out) {
        sendOrAdd(event(LIBRARY + "deleted.folder", "id", id, "key", key, "path", path), out);
    }

    public static void sendDeletedFile(String id, String key, String path, List<Map<String, Object>> out) {
        sendOrAdd(event(LIBRARY + "deleted.file", "id", id, "key", key, "path", path), out);
    }

    public static void sendAddFolder(String id, String path) {
        sendAddFolder(id, path, null);
    }

    public static void sendAddFolder(String id, String path, List<Map<String, Object>> out) {
        sendOrAdd(event(LIBRARY + "add.folder", "id", id, "path", path), out);
    }

    /** A null meta (a file the discovery mode leaves out) sends nothing. */
    public static void sendAddFile(String id, FileMeta meta) {
        sendAddFile(id, meta, null);
    }

    /**
     * Unlike the other sends, the row is meta.toMap() rather than an event(...) map, and put
     * replaces any "id" key that toMap already supplied.
     */
    public static void sendAddFile(String id, FileMeta meta, List<Map<String, Object>> out) {
        if (meta == null) return;
        Map<String, Object> row = meta.toMap();
        row.put("id", id);
        sendOrAdd(row, out);
    }

    public static void sendRenameFolder(String id, String from, String to) {
        success(event(LIBRARY + "rename.folder", "id", id, "from", from, "to", to));
    }

    public static void sendBeginMetaExtract(String key) {
        success(event(EVENT + "meta.begin", "groupKey", key));
    }

    public static void sendMetaProgress(String key, int progress) {
        success(event(EVENT + "meta.progress", "groupKey", key, "progress", progress));
    }

    public static void sendEndMetaExtract(String key) {
        success(event(EVENT + "meta.end", "groupKey", key));
    }

    public static void sendExtractedMeta(String id, boolean success, Map<String, Object> meta) {
        success(event(EVENT + "meta.extracted", "id", id, "success", success, "meta", meta));
    }

    /**
     * id is a long here, unlike the String ids of the other events, so the receiver gets a number.
     */
    public static void sendExtractedThumbnail(long id, String path, boolean success) {
        success(event(EVENT + "thumbnail.extracted", "id", id, "path", path, "success", success));
    }

    public static void sendContents(List<Map<String, Object>> contents) {
        // Uses its own name prefix instead of LIBRARY or EVENT.
        success(event("mediaPath.network.contents", "contents", contents));
    }
}
