/*
 * Tracks storage devices, watched folders and known media files in public static maps that
 * FolderObserver reads and updates as well. The constructor registers a mount-event handler with
 * Mounts, then fills deviceMap from the current mount points and sets up the folder prefix lists
 * that FolderObserver uses to skip or allow new folders. The handler adds devices, marks returning
 * ones present again, or removes them along with the observers under their path, reporting each
 * change through the event sink or PluginMessages. Discovery tasks run on one shared static thread
 * pool. The validation methods and sendFileAndFolder compare caller-held paths with folderMap and
 * fileMap and report what is missing on either side.
 */
package tv.pandora.vlcplayer.mediaPath.FolderManager;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tv.pandora.vlcplayer.mediaPath.MediaPath;
import tv.pandora.vlcplayer.mediaPath.MountPoint;
import tv.pandora.vlcplayer.mediaPath.Mounts;
import tv.pandora.vlcplayer.mediaPath.PluginMessages;
import tv.pandora.vlcplayer.mediaPath.QueuingEventSink;

public class FolderManager {
    public static String TAG = "test";

    /**
     * Keyed by absolute file path; validation and sendFileAndFolder read it only while holding its
     * own lock.
     */
    public static final HashMap<String, FileMeta> fileMap = new HashMap<>();
    /**
     * Folder path to its observer; every FolderObserver constructor adds itself here, and
     * stopAndRemoveDevice and FolderObserver remove entries after stopping them.
     */
    public static final HashMap<String, FolderObserver> folderMap = new HashMap<>();
    /**
     * Keyed by mount UUID; an entry's present flag decides whether getDeviceRootPath resolves
     * paths on that device.
     */
    public static final HashMap<String, MountPoint> deviceMap = new HashMap<>();
    /**
     * Prefixes relative to a device root that override notAllowedFolder: "/." matches
     * "/.kmp_trash", but this list lets FolderObserver still watch it.
     */
    public static final List<String> allowedFolder = new ArrayList<>();
    /**
     * Matched with startsWith after the device root, so "/." excludes every top-level hidden
     * folder and "/Android/data" also covers its subfolders.
     */
    public static final List<String> notAllowedFolder = new ArrayList<>();
    static final String DeviceRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final QueuingEventSink eventSink;
    private final MediaPath mediaPath;

    /**
     * Checks whether any attached USB device exposes a mass-storage interface with bulk endpoints.
     *
     * @param context Application Context
     * @return true if such a device is found, false otherwise (or if the USB service is unavailable)
     */
    public static boolean getUSBProblematic(Context context) {
        // Without the USB service there is nothing to inspect, so the method reports false instead
        // of failing.
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            Log.e(TAG, "Unable to get USB_SERVICE");
            return false;
        }

        // Accessories are only logged; they never affect the result.
        UsbAccessory[] accessoryList = manager.getAccessoryList();
        if (accessoryList != null) {
            for (UsbAccessory accessory : accessoryList) {
                Log.d(TAG, "getUSBProblematic: " + accessory.toString());
            }
        }
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (deviceList != null) {
            // Copied into a list so non-matching devices can be dropped during iteration without
            // touching the map returned by getDeviceList.
            List<UsbDevice> deviceListFiltered = new ArrayList<>(deviceList.values());
            Iterator<UsbDevice> deviceIterator = deviceListFiltered.iterator();
            // Keep only devices that have a mass-storage interface with two endpoints, one of them bulk
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                boolean streamingFound = false;
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface usbInterface = device.getInterface(i);
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE && usbInterface.getEndpointCount() == 2) {
                        for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                            UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                            // One bulk endpoint among the two is enough; for example, an interface
                            // with one bulk and one interrupt endpoint still counts.
                            if (endpoint != null && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                streamingFound = true;
                            }
                        }
                    }
                }
                if (!streamingFound) {
                    deviceIterator.remove();
                }
            }
            for (UsbDevice device : deviceListFiltered) {
                Log.d(TAG, "getUSBProblematic: Device Name" + device.getDeviceName());

                Log.d(TAG, "getUSBProblematic: Device Desc" + device.toString());
            }
            // Any device left after filtering counts as a match
            if (!deviceListFiltered.isEmpty()) {
                return true;
            }
        }

        // Reached when the device list is null or every device was filtered out.
        return false;
    }

    /**
     * Returns the path of the first entry under /storage whose path contains none of "emulated",
     * "sdcard" or "self", or "" if /storage is missing, unreadable or has no such entry. For
     * example, with /storage/emulated, /storage/self and /storage/ABCD-1234 it returns
     * /storage/ABCD-1234. When several entries qualify, the winner depends on listFiles order.
     */
    public static String getUSB() {
        // Quick check to make sure the /storage directory exists
        final File storageDir = new File("/storage");
        if (!storageDir.exists()) {
            Log.e(TAG, "getUSB: '/storage' does not exist on this device");
            return "";
        }

        // List all files that are in /storage directory
        final File[] listedFolders = storageDir.listFiles();

        // listFiles() may return null
        if (listedFolders == null) {
            Log.e(TAG, "getUSB: Null when requesting directories inside '/storage'");
            return "";
        }

        // Collect every entry that is neither internal storage nor 'self'
        final List<String> potentialUsb = new ArrayList<>();
        for (File f : listedFolders) {
            final String path = f.getPath();
            // Matches anywhere in the path, so a volume whose name merely contains one of these
            // words is skipped too.
            if ((path.contains("emulated") || path.contains("sdcard") || path.contains("self"))) {
                // Internal storage or 'self', not a USB mount
                Log.d(TAG, "getUSB: Found '" + path + "' - not USB");
                continue;
            }
            potentialUsb.add(path);
        }

        // If no results are found for possible USB folders send back an empty String
        if (potentialUsb.size() == 0) {
            Log.e(TAG, "getUSB: Did not find any possible USB mounts");
            return "";
        } else {
            potentialUsb.size();
        }

        // Send back the first available folder of a potential USB
        return potentialUsb.get(0);
    }

    /**
     * Mounts must be initialized before getInstance is used, so the handler is registered first
     * and deviceMap is seeded afterwards.
     */
    public FolderManager(QueuingEventSink eventSink, Context context, MediaPath mediaPath) {
        this.eventSink = eventSink;
        this.mediaPath = mediaPath;
        Mounts.initialize(context);
        Mounts.getInstance().setEvent((eventType, path) -> {
            switch (eventType) {
                case MT_MEDIA_MOUNTED:
                    // A mount event without a path cannot be resolved to a UUID and is ignored.
                    if (path == null || path.isEmpty()) break;
                    final MountPoint mountPoint = Mounts.getMountInfo(context, path, true);
                    // A known UUID is announced again only if it had been marked absent; the
                    // stored MountPoint stays in the map, and the freshly read one only supplies
                    // the message data.
                    if (FolderManager.deviceMap.containsKey(mountPoint.getUuid())) {
                        // Existing device
                        if (!FolderManager.deviceMap.get(mountPoint.getUuid()).isPresent()) {
                            FolderManager.deviceMap
                                    .get(mountPoint.getUuid())
                                    .setPresent(true);
                            final HashMap<String, Object> map = new HashMap<>();
                            map.put("event", "mediaPath.medialibrary.add.device");
                            map.put("mountpoint", mountPoint.toMap());

                            Toast.makeText(context, "REMOUNT : INTENT_MOUNT_STORAGE " + path, Toast.LENGTH_LONG).show();
                            eventSink.success(map);
                        }
                    } else {
                        // Add New device
                        synchronized (FolderManager.deviceMap) {
                            FolderManager.deviceMap.put(mountPoint.getUuid(), mountPoint);
                        }
                        final HashMap<String, Object> map = new HashMap<>();
                        map.put("event", "mediaPath.medialibrary.add.device");
                        map.put("mountpoint", mountPoint.toMap());

                        eventSink.success(map);
                    }
                    break;
                case MT_MEDIA_MOUNTED_2:
                    // These two events carry only an event name, with no path or mount point.
                    final HashMap<String, Object> map1 = new HashMap<>();
                    map1.put("event", "mediaPath.event.mounted.otg");
                    eventSink.success(map1);
                    break;
                case MT_MEDIA_UNMOUNTED:
                    final HashMap<String, Object> map2 = new HashMap<>();
                    map2.put("event", "mediaPath.event.unmounted.otg");
                    eventSink.success(map2);

                    // The device is looked up by path again; stopAndRemoveDevice deletes its entry
                    // entirely, so a later mount of the same UUID goes through the new-device
                    // branch.
                    synchronized (FolderManager.deviceMap) {
                        // Only remove the device if its mount point is still registered
                        if (path != null) {
                            MountPoint baseMountPoint = Mounts.getMountInfo(context, path, true);
                            if (deviceMap.containsKey(baseMountPoint.getUuid())) {
                                stopAndRemoveDevice(baseMountPoint);
                                PluginMessages.sendDeletedDevice(baseMountPoint);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        });
        // Seeds the map with devices already mounted; a repeated UUID overwrites the earlier
        // entry.
        for (MountPoint point : Mounts.getMountPoints(context)) {
            deviceMap.put(point.getUuid(), point);
        }
        // Each constructor call appends to these static lists.
        allowedFolder.add("/.weltabex_trash");
        allowedFolder.add("/.weltabex_plus_trash");
        allowedFolder.add("/.kmp_trash");
        notAllowedFolder.add("/Android/data");
        notAllowedFolder.add("/Android/obb");
        notAllowedFolder.add("/.mtp");
        notAllowedFolder.add("/LOST.DIR");
        notAllowedFolder.add("/.");
        notAllowedFolder.add("/.Trash");
        notAllowedFolder.add("/Download/.weltabex");
        notAllowedFolder.add("/XiaoYing/Templates");
        notAllowedFolder.add("/WhatsApp/Media/WhatsApp Voice Notes");
        notAllowedFolder.add("/WhatsApp/Media/.Statuses");
        notAllowedFolder.add("/Telegram/Telegram Audio");
        notAllowedFolder.add("/Android/.Trash");
        notAllowedFolder.add("/PLAYit");
    }

    void dispose() {

    }

    /**
     * Drops the device entry, then stops and unregisters every observer whose folder path starts
     * with the mount path. The keys are copied to an array first so removing entries inside the
     * loop does not disturb iteration of folderMap itself.
     */
    public void stopAndRemoveDevice(MountPoint mountPoint) {
        deviceMap.remove(mountPoint.getUuid());
        synchronized (folderMap) {
            Object[] keys = folderMap.keySet().toArray();
            for (Object key : keys) {
                String k = (String) key;
                if (k.startsWith(mountPoint.getPath())){
                    folderMap.get(k).stopWatching();
                    folderMap.remove(k);
                }
            }
        }
    }

    /**
     * Classifies by extension, checking video (type 1), then subtitle (5), then audio (2); any
     * other extension returns null and no metadata is built. Because video is checked first, an
     * extension in both the video and audio sets gets type 1. The mrl is set to the same absolute
     * path, and hidden means the name starts with a dot.
     */
    public FileMeta getMeta(File file, boolean isRemovable, boolean isExternal, boolean isNetwork, boolean isPartial) {
        final FileMeta meta = new FileMeta();
        final String ext = FolderUtils.getFileExt(file.getAbsolutePath());
        int type;
        boolean isHidden = file.getName().startsWith(".");
        if (FolderUtils.SupportedVideo.contains(ext))
            type = 1;
        else if (FolderUtils.SupportedSubtitle.contains(ext))
            type = 5;
        else {
            if (!FolderUtils.SupportedAudio.contains(ext)) {
                return null;
            }
            type = 2;
        }

        meta.setPath(file.getAbsolutePath());
        meta.setMrl(meta.getPath());
        meta.setSize(file.length());
        meta.setType(type);
        meta.setLastModificationDate(file.lastModified());
        meta.setRemovable(isRemovable);
        meta.setExternal(isExternal);
        meta.setNetwork(isNetwork);
        meta.setPartial(isPartial);
        meta.setHidden(isHidden);
        return meta;
    }

    /**
     * True only for one of the three trash folders directly under a present device root. For
     * example, with root /storage/X, "/storage/X/.kmp_trash" is true, while
     * "/storage/X/.kmp_trash/sub" and paths on absent devices are false.
     */
    private boolean isTrashPath(String path) {
        boolean isTrashPath = false;
        if (path == null)
            return false;
        String rootPath = getDeviceRootPath(path);
        if (rootPath == null)
            return false;
        String newPath = null;
        if (path.startsWith(rootPath + "/")) {
            newPath = path.substring((rootPath + "/").length());
        }
        if (newPath != null) {
            isTrashPath = newPath.equals(".weltabex_trash")
                    || newPath.equals(".weltabex_plus_trash")
                    || newPath.equals(".kmp_trash");
        }
        return isTrashPath;
    }

    /**
     * Each entry's value is cast to a String folder path and its key is passed back as the row
     * identifier. A folder that is not watched but lies on a present device is reported deleted,
     * except for the trash folders themselves.
     */
    public void folderValidation(String id, Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String path = (String) entry.getValue();
            if (isTrashPath(path))
                continue;
            synchronized (folderMap) {
                if (!folderMap.containsKey(path) && getDeviceRootPath(path) != null)
                    PluginMessages.sendDeletedFolder(id, entry.getKey(), path, null);
            }
        }
    }

    /**
     * The parent is everything before the last slash, so "/storage/X/.kmp_trash/a.mp4" has parent
     * "/storage/X/.kmp_trash" and is skipped. A path without a slash keeps a null parent, which
     * isTrashPath treats as false.
     */
    public void fileValidation(String id, Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String path = (String) entry.getValue();
            String parent = null;
            if (path != null) {
                if (path.contains("/"))
                    parent = path.substring(0, path.lastIndexOf('/'));
                if (isTrashPath(parent))
                    continue;
            }
            // A file missing from fileMap is reported deleted only if its device is present, so
            // files on unplugged devices are left alone.
            synchronized (fileMap) {
                if (!fileMap.containsKey(path) && getDeviceRootPath(path) != null)
                    PluginMessages.sendDeletedFile(id, entry.getKey(), path, null);
            }
        }
    }

    /**
     * Returns the root of the first device whose mount path prefixes the given path, or null if no
     * device matches or that device is absent. HashMap iteration order decides which device is
     * checked first. Keys are copied to an array and the whole lookup holds the deviceMap lock.
     */
    public String getDeviceRootPath(String path) {
        synchronized (deviceMap) {
            Object[] keys = deviceMap.keySet().toArray();
            for (Object key : keys) {
                String k = (String) key;
                if (path.startsWith(deviceMap.get(k).getPath())) {
                    if (!deviceMap.get(k).isPresent())
                        return null;
                    else {
                        return deviceMap.get(k).getPath();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Submits the task to the shared pool; the returned Future lets the caller wait for or cancel
     * that discovery.
     */
    public Future discovery(String id, String path, boolean isSendMessage, boolean recursive, boolean removable, boolean external, boolean network, boolean partial, boolean newFolderRecursive, int mediaType) {
        return threadPool.submit(new FileSystemDiscoveryTask(id, path, isSendMessage, recursive, removable, external, network, partial, newFolderRecursive, mediaType));
    }

    /**
     * Sends every watched folder and known file that is not already in the given maps,
     * restricted to the given folders and what lies under them when any are passed.
     *
     * @param id           MethodCall Id
     * @param folderPaths  Folders to restrict to (all paths if null or empty)
     * @param knownFolders Folders Map
     * @param knownFiles   Files Map
     * @return number of video and audio files sent
     */
    public long sendFileAndFolder(String id, List<String> folderPaths,
                          Map<String, Object> knownFolders,
                          Map<String, Object> knownFiles,
                          List<Map<String, Object>> folderRows,
                          List<Map<String, Object>> fileRows,
                          int mediaType
    ) {
        // The values of knownFolders and knownFiles are the paths the caller already holds. Only
        // paths missing from them are sent.
        HashSet<Object> knownFolderPaths = knownFolders == null ? new HashSet<>() : new HashSet<>(knownFolders.values());
        HashSet<Object> knownFilePaths = knownFiles == null ? new HashSet<>() : new HashSet<>(knownFiles.values());
        synchronized (folderMap) {
            for (final Map.Entry<String, FolderObserver> entry : folderMap.entrySet()) {
                if (!knownFolderPaths.contains(entry.getKey())) {
                    if (folderPaths != null && !folderPaths.isEmpty()) {
                        for (String folderPath : folderPaths) {
                            // Slashes are appended on both sides so the filter folder itself and
                            // its descendants match but similarly named siblings do not. With
                            // filter "/storage/X/Movies", "/storage/X/Movies/a" matches but
                            // "/storage/X/Movies2" does not. The break sends each folder at most
                            // once even if several filters match.
                            if ((entry.getKey() + "/").startsWith(folderPath.endsWith("/") ? folderPath : folderPath + "/")) {
                                PluginMessages.sendAddFolder(id, entry.getKey(), folderRows);
                                break;
                            }
                        }
                    } else {
                        PluginMessages.sendAddFolder(id, entry.getKey(), folderRows);
                    }
                }
            }
        }
        long addedFileCount = 0;
        synchronized (fileMap) {
            for (final Map.Entry<String, FileMeta> entry : fileMap.entrySet()) {
                if (!knownFilePaths.contains(entry.getKey())) {
                    if (folderPaths != null && !folderPaths.isEmpty()) {
                        for (String folderPath : folderPaths) {
                            if ((entry.getKey() + "/").startsWith(folderPath.endsWith("/") ? folderPath : folderPath + "/")) {
                                PluginMessages.sendAddFile(id, entry.getValue(), fileRows);
                                // Only types 1 and 2 (video and audio in getMeta) are counted;
                                // subtitles (type 5) are sent but not counted.
                                if (entry.getValue().getType() == 1 || entry.getValue().getType() == 2)
                                    addedFileCount++;
                                break;
                            }
                        }
                    } else {
                        PluginMessages.sendAddFile(id, entry.getValue(), fileRows);
                        if (entry.getValue().getType() == 1 || entry.getValue().getType() == 2)
                            addedFileCount++;
                    }
                }
            }
        }
        return addedFileCount;
    }

    /**
     * Removes tasks still waiting in the queue; tasks already running are not stopped.
     */
    public void clearThreadPool() {
        for (Runnable runnable : threadQueue) {
            threadPool.remove(runnable);
            threadQueue.remove(runnable);
        }
        threadQueue.clear();
    }

    private static final LinkedBlockingQueue<Runnable> threadQueue = new LinkedBlockingQueue<>();
    /**
     * The core size is 0, so idle workers exit after 50 ms. The unbounded queue is the same one
     * clearThreadPool drains, and new tasks wait in it instead of pushing the thread count toward
     * the maximum of 3.
     */
    private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, 3, 50, TimeUnit.MILLISECONDS, threadQueue);
}
