/*
 * Base for network devices that holds the connect status, one browse path waiting on a connect,
 * and a main-thread Handler. Subclasses run connect and browse jobs and call browseEnd when each
 * one ends. browseEnd either starts the waiting browse or reports the end through PluginMessages.
 * addedFile and addedFolder build the rows that subclasses send.
 */
package tv.pandora.vlcplayer.mediaPath.NetworkManager.Devices;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.pandora.vlcplayer.mediaPath.FolderManager.FileMeta;
import tv.pandora.vlcplayer.mediaPath.NetworkManager.ServerInfo;
import tv.pandora.vlcplayer.mediaPath.PluginMessages;

/**
 * A network device: connect first, then browse. browse(path) connects when the device is not
 * connected yet and browses the path once the connect ends well; every other browse end, and a
 * failed connect, is reported with the device status.
 */
public abstract class DeviceBase {
    public enum EnumConnectedType {
        DEVICE_CONNECTING, DEVICE_CONNECTED, DEVICE_NEED_LOGIN, DEVICE_TIMEOUT
    }

    public interface Event {
    }

    protected final ServerInfo serverInfo;
    protected volatile boolean isReleased = false;
    /**
     * Volatile because subclass jobs may set it on worker threads while callers read it.
     */
    private volatile EnumConnectedType connectedStatus;
    private volatile String pendingPath;
    private Event event;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DeviceBase(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    protected abstract void connectDevice();

    public abstract void browseSite(String uri);

    public void browse(String path) {
        // Any status but connected, including null before the first connect, starts a connect and
        // parks the path.
        if (getConnectedStatus() != EnumConnectedType.DEVICE_CONNECTED) {
            pendingPath = path;
            connectDevice();
        } else {
            browseSite(path);
        }
    }

    /** Called when a connect or browse job ends. */
    protected void browseEnd(String uri, boolean success) {
        // Taken and cleared first, so a path is browsed at most once. A failed connect drops it,
        // and a browse job, which has no pending path, falls through to the report.
        final String path = pendingPath;
        pendingPath = null;
        if (success && path != null) {
            // After the job that ended has let go of the device.
            handler.post(() -> { if (!isReleased) browseSite(path); });
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("event", "mediaPath.network.browse.end");
        map.put("uri", uri);
        map.put("success", success);
        // The enum name, or "null" if no status was ever set.
        map.put("status", String.valueOf(getConnectedStatus()));
        map.put("device_uid", serverInfo.getUniqueId());
        PluginMessages.success(map);
    }

    public void release() {
        isReleased = true;
    }

    public void setConnectedStatus(EnumConnectedType status) {
        connectedStatus = status;
    }

    public EnumConnectedType getConnectedStatus() {
        return connectedStatus;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    protected void addedFile(FileMeta fileMeta, String deviceUid, List<Map<String, Object>> out) {
        // The row is fileMeta's own map with the device uid added; folder rows instead carry their
        // own event key.
        Map<String, Object> row = fileMeta.toMap();
        row.put("device_uid", deviceUid);
        out.add(row);
    }

    protected void addedFolder(int deviceId, int parentFolderId, String path, String title, String deviceUid, List<Map<String, Object>> out) {
        Map<String, Object> row = new HashMap<>();
        row.put("event", "mediaPath.medialibrary.add.folder");
        row.put("device_id", deviceId);
        row.put("parent_id", parentFolderId);
        row.put("path", path);
        row.put("title", title);
        row.put("device_uid", deviceUid);
        out.add(row);
    }
}
