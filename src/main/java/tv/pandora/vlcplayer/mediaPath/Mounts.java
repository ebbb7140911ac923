/*
 * Finds the storage volumes a media player can browse and reports when they come and go. Volume
 * paths come from the external cache directories on API 30 and above, from the hidden
 * StorageManager volume list by reflection on older versions, or from parsing /proc/mounts. Each
 * path is wrapped as a MountPoint. initialize creates one shared instance and registers it for
 * connectivity, media and USB broadcasts. onReceive turns these broadcasts into MountType
 * callbacks on the listener set through setEvent; until a listener is set, events are dropped.
 */
package tv.pandora.vlcplayer.mediaPath;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * One process-wide receiver. The static instance created by initialize holds the listener and the
 * timers used when USB devices are attached or detached.
 */
public class Mounts extends BroadcastReceiver {

    /**
     * Wraps the context passed to the first initialize call; all three receiver registrations go
     * through it.
     */
    private ContextWrapper contextWrapper;

    public ContextWrapper getContextWrapper() {
        return contextWrapper;
    }

    /**
     * onReceive sends MT_MEDIA_MOUNTED for MEDIA_MOUNTED broadcasts. It sends MT_MEDIA_UNMOUNTED
     * for unmount, eject and removal broadcasts, and for a path that disappears after a USB
     * detach. It sends MT_MEDIA_MOUNTED_2 after a USB attach, and MT_MEDIA_UNKNOWN for any other
     * action.
     */
    public enum MountType {
        MT_MEDIA_MOUNTED, MT_MEDIA_MOUNTED_2, MT_MEDIA_UNMOUNTED, MT_MEDIA_REMOVED, MT_MEDIA_EJECTED, MT_MEDIA_UNKNOWN
    }

    /**
     * Listener for every notification; while it is null, onReceive does nothing for media and
     * connectivity broadcasts.
     */
    private IMountEvent event;
    private static Mounts instance = null;

    public IMountEvent getEvent () {
        return event;
    }
    public void setEvent(IMountEvent event) {
        this.event = event;
    }

    @SuppressLint("WrongConstant")
    public static Mounts initialize (Context context) {
        if (instance == null) {
            instance = new Mounts();

            ContextWrapper contextWrapper = instance.contextWrapper = new ContextWrapper(context);
            IntentFilter networkIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            IntentFilter mediaIntentFilter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
            mediaIntentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            mediaIntentFilter.addAction("android.intent.action.MEDIA_EJECT");
            mediaIntentFilter.addAction("android.intent.action.MEDIA_REMOVED");
            IntentFilter usbIntentFilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            usbIntentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            usbIntentFilter.addAction(ACTION_USB_PERMISSION);
            // Media broadcasts carry a file: URI as data, and a filter with no scheme matches only
            // intents without data, so this scheme is required. It is set on the media filter
            // alone, so the USB and connectivity filters still match intents that carry no data.
            mediaIntentFilter.addDataScheme("file");

            contextWrapper.registerReceiver(instance, networkIntentFilter);
            contextWrapper.registerReceiver(instance, mediaIntentFilter);

            // Newer API levels require an export flag when a receiver listens for non-system
            // broadcasts, such as the app-defined ACTION_USB_PERMISSION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                contextWrapper.registerReceiver(instance, usbIntentFilter, Context.RECEIVER_EXPORTED);
            else
                contextWrapper.registerReceiver(instance, usbIntentFilter);
        }
        return instance;
    }

    /**
     * Returns null until initialize has run.
     */
    public static Mounts getInstance() {
        return instance;
    }

    public static void dispose() {

    }

    /**
     * Plain prefix test against the primary external storage path. For example, with a primary
     * path of /storage/emulated/0, the path /storage/emulated/0/Movies counts as main storage.
     */
    public static boolean isMainStorage (String storagePath) {
        if (storagePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Main storage always maps to the fixed key; any other path maps to its last segment. For
     * example, /storage/usb0 gives "usb0". String.split drops trailing empty strings, so
     * /storage/usb0/ also gives "usb0".
     */
    public static String getUUIDForDevice (String devicePath) {
        if (isMainStorage(devicePath)) {
            return "main_storage";
        } else {
            String parts[] = devicePath.split("/");
            return parts[parts.length - 1];
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private static String[] getVolumePath(Context context) {
        String[] volumePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                File[] files = context.getExternalCacheDirs();
                volumePath = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    String path = files[i].getPath().split("/Android/data")[0];
                    volumePath[i] = path;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Below API 30 the hidden StorageManager.getVolumeList is reached by reflection. Any
            // failure falls back to the /proc/mounts scan in getProcMountsStorageList.
            try {
                StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                Method getUuid = storageVolumeClazz.getMethod("getUuid");
                Method getPath = storageVolumeClazz.getMethod("getPath");
                Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
                // getVolumeList returns an array whose element type is a hidden class, so it is
                // read through java.lang.reflect.Array. Only each volume's path is stored.
                Object result = getVolumeList.invoke(storageManager);
                final int length = Array.getLength(result);
                volumePath = new String[length];
                for (int i = 0; i < length; i++) {
                    Object storageVolumeElement = Array.get(result, i);
                    String uuid = (String) getUuid.invoke(storageVolumeElement);
                    Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);
                    String path = (String) getPath.invoke(storageVolumeElement);
                    volumePath[i] = path;
                }
            } catch (Exception ex) {
                List<MountPoint> mounts = getProcMountsStorageList (context);
                volumePath = new String[mounts.size()];
                for (int i = 0; i < mounts.size(); i ++) {
                    volumePath[i] = mounts.get(i).getPath();
                }
            }
        }
        return volumePath;
    }

    /**
     * Uses getVolumePath when it yields at least one path; otherwise it scans /proc/mounts. On a
     * read error the value already in paths is returned, which is then null or the empty array
     * from getVolumePath.
     */
    public static String[] getStorageDirectories(Context context) {
        BufferedReader bufReader = null;
        String[] paths = null;
        try {
            paths = getVolumePath(context);
            if (paths != null && paths.length > 0)
                return paths;
            else {
                List<String> out = new ArrayList<String>();
                bufReader = new BufferedReader(new FileReader("/proc/mounts"));
                String line;
                while ((line = bufReader.readLine()) != null) {
                    if (line.contains("vfat") || line.contains("/mnt")) {
                        // /proc/mounts fields are device, mount point, filesystem type and a
                        // comma-separated option list. The tokens are read in that order, so the
                        // one called flags is the filesystem type.
                        StringTokenizer tokens = new StringTokenizer(line, " ");
                        String unused = tokens.nextToken(); // device
                        String mount = tokens.nextToken(); // mount point
                        String flags = tokens.nextToken(); // flags

                        // Flags might contain mount option, so be cautious:
                        List<String>	flg		= Arrays.asList(tokens.nextToken().split(","));
                        boolean flg_ro	= flg.contains("ro");

                        // Keeps only volumes mounted from /dev/block/vold and drops secure, asec,
                        // obb, device-mapper and tmpfs mounts. For example,
                        // "/dev/block/vold/public:8,1 /mnt/media_rw/usb0 vfat rw 0 0" adds
                        // /mnt/media_rw/usb0.
                        if(line.contains("/dev/block/vold")
                                && !line.contains("/mnt/secure")
                                && !line.contains("/mnt/asec")
                                && !line.contains("/mnt/obb")
                                && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs")) {
                            out.add(mount);
                        }
                    }
                }
                paths = new String[out.size()];
                for (int i = 0; i < out.size(); i++) {
                    paths[i] = out.get(i);
                }
            }
        } catch (FileNotFoundException e) {} catch (IOException e) {
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                }
            }
        }
        return paths;
    }
    /**
     * Builds one MountPoint per non-empty path that exists on disk. A path is marked removable
     * unless it starts with the primary storage path, and each entry gets the same trailing true
     * that getMountInfo passes as onlyReadable.
     */
    public static List<MountPoint> getStorageList (Context context, boolean isStorage) {
        File mainSdcard = Environment.getExternalStorageDirectory();
        boolean mainSDCardRemovable = Environment.isExternalStorageRemovable();

        List<MountPoint> storageData = new ArrayList<MountPoint>();
        File storageDir = new File("/storage");
        File[] files = storageDir.listFiles();
        String[] externalStorageDirs = getStorageDirectories(context);
        for (String storagePath: externalStorageDirs) {
            if (storagePath == null || storagePath.isEmpty())
                continue;
            File storage = new File(storagePath);
            if (storage.exists()) {
                storageData.add(new MountPoint (getUUIDForDevice(storagePath), storagePath, "file://",
                        (storagePath.startsWith(mainSdcard.getAbsolutePath()) ? false : true), true));
            }
        }
        return storageData;
    }
    /**
     * Walks up through parent directories while they report the same total space as the start, and
     * returns the highest one reached, which is the root of that volume. A null input returns
     * null.
     */
    private static String getRootOfInnerSdCardFolder(File file) {
        if (file == null)
            return null;
        final long totalSpace = file.getTotalSpace();
        while (true) {
            final File parentFile = file.getParentFile();
            if (parentFile == null || parentFile.getTotalSpace() != totalSpace)
                return file.getAbsolutePath();
            file = parentFile;
        }
    }
    /**
     * Keeps the order of getStorageList and converts each entry with MountPoint.toJson.
     */
    public static JSONArray getMountPointsToJSONArray(Context context) {
        JSONArray array = new JSONArray();
        List<MountPoint> mps = Mounts.getStorageList(context, true);
        for (MountPoint mp : mps) {
            array.put(mp.toJson());
        }
        return array;
    }

    public static MountPoint getMountInfo(Context context, String mountPoint, boolean onlyReadable) {
        mountPoint = mountPoint.replaceFirst("file://", "");
        String uuid = getUUIDForDevice(mountPoint);
        mountPoint = mountPoint.trim();
        File file = new File (mountPoint);
        boolean removable = (isMainStorage(mountPoint) ? false : true);
        return new MountPoint(uuid, mountPoint, "file://", removable, onlyReadable);
    }

    /**
     * Returns whichever list is longer; on a tie the getStorageList result wins. The USB handlers
     * compare the sizes of two such results taken at different times.
     */
    public static List<MountPoint> getMountPoints(Context context) {
        List<MountPoint> procMountPoints = getProcMountsStorageList (context);
        List<MountPoint> mountPoints = getStorageList (context, true);
        if (procMountPoints.size() > mountPoints.size()) {
            return procMountPoints;
        }
        return mountPoints;
    }

    /**
     * devicePath is the broadcast's data string for media events and for unknown actions, where it
     * is null if the intent has no data. It is a plain path for USB-detected changes and empty for
     * MT_MEDIA_MOUNTED_2.
     */
    public interface IMountEvent {
        public void event(MountType type, String devicePath);
    }

    /**
     * Calls the hidden getVolumePaths and getVolumeState by reflection. It keeps mounted volumes
     * whose path does not contain "emulated". On any failure it logs the error and returns the
     * paths collected so far, which may be none.
     */
    public static List<String> getUsbPaths(final Context context) {
        List<String> mPaths = new ArrayList<String>();
        try {
            final StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            final Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            final String[] invoke = (String[]) getVolumePaths.invoke(mStorageManager);

            for (final Object l : invoke) {

                final String path = (String) l;
                final Object result = StorageManager.class.getMethod("getVolumeState", String.class).invoke(mStorageManager,
                        path);
                final String state = (String) result;

                if (!path.contains("emulated") && Environment.MEDIA_MOUNTED.equals(state)) {
                    mPaths.add(path);
                }

            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return mPaths;
    }

    /**
     * Each USB event replaces these fields. The detach and delayed-attach tasks cancel their own
     * timer, held in a local variable, so a later replacement of the field does not change what
     * they cancel.
     */
    Timer otgTimer = new Timer();
    Timer otgTimer2 = new Timer();
    TimerTask otgTimerTask;
    TimerTask otgTimerTask2;
    /**
     * App-defined action. The attach handler builds a broadcast intent for it that is limited to
     * this package by setPackage.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "android.intent.action.MEDIA_MOUNTED":
                if (event != null) {
                    event.event(MountType.MT_MEDIA_MOUNTED, intent.getDataString());
                }
                break;
            case "android.intent.action.MEDIA_UNMOUNTED":
            case "android.intent.action.MEDIA_EJECT":
            case "android.intent.action.MEDIA_REMOVED":
                if (event != null) {
                    event.event(MountType.MT_MEDIA_UNMOUNTED, intent.getDataString());
                }
                break;
            case "android.hardware.usb.action.USB_DEVICE_DETACHED": {
                // Takes a snapshot of the mount points now; the timer task takes a second one 2000
                // ms later. If the count dropped, one path from the set difference is reported,
                // even if several disappeared. The difference depends on how MountPoint defines
                // equals and hashCode.
                List<MountPoint> mountPoints = getMountPoints(context);
                Timer timer = otgTimer = new Timer();
                otgTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        List<MountPoint> _mountPoints = getMountPoints(context);
                        if (mountPoints.size() > _mountPoints.size()) {
                            Set<MountPoint> firstSet = new HashSet<MountPoint>(mountPoints);
                            Set<MountPoint> secondSet = new HashSet<MountPoint>(_mountPoints);
                            firstSet.removeAll(secondSet);
                            if (!firstSet.isEmpty()) {
                                MountPoint mp = firstSet.iterator().next();
                                if (event != null) {
                                    // TimerTask runs on the Timer's own thread, so the listener
                                    // call is posted to the main looper.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        event.event(MountType.MT_MEDIA_UNMOUNTED, mp.getPath());
                                    });
                                }
                            }
                        }
                        // Each Timer here is one-shot: cancelling after the run lets its thread
                        // end. It is this task's own timer: the field may hold a later one.
                        timer.cancel();
                    }
                };
                otgTimer.schedule(otgTimerTask, 2000);

                break;
            }
            case ACTION_USB_PERMISSION:
                // When permission is granted, the device is opened only to print its file
                // descriptor and is closed straight away. No break follows.
                synchronized (this) {
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        UsbManager _mUsbManager;
                        _mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        UsbDeviceConnection connection = _mUsbManager.openDevice(device);
                        int fileDescriptor = connection.getFileDescriptor();
                        System.out.println(fileDescriptor);
                        connection.close();
                    }
                }
                // continues with the attach handling below
            case "android.hardware.usb.action.USB_DEVICE_ATTACHED": {
                UsbDevice _device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                PendingIntent permissionIntent = null;
                // Above API 30 a PendingIntent must state its mutability. FLAG_MUTABLE lets the
                // system add the device and permission-granted extras when it sends the broadcast;
                // earlier versions pass 0.
                Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                    permissionIntent = PendingIntent.getBroadcast(context, 0, usbPermissionIntent, PendingIntent.FLAG_MUTABLE);
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    permissionIntent = PendingIntent.getBroadcast(context, 0, usbPermissionIntent, PendingIntent.FLAG_MUTABLE);
                } else {
                    permissionIntent = PendingIntent.getBroadcast(context, 0, usbPermissionIntent,0);
                }

                UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                // Snapshot that the prepared task would compare with a later read to find a newly
                // added path.
                List<MountPoint> mountPoints = getMountPoints(context);
                otgTimer = new Timer();
                // prepared but not scheduled, so its timer is cancelled below and its thread ends
                otgTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        List<MountPoint> _mountPoints = getMountPoints(context);
                        if (mountPoints.size() < _mountPoints.size()) {
                            Set<MountPoint> firstSet = new HashSet<MountPoint>(_mountPoints);
                            Set<MountPoint> secondSet = new HashSet<MountPoint>(mountPoints);
                            firstSet.removeAll(secondSet);
                            MountPoint mp = firstSet.iterator().next();
                            if (event != null) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    event.event(MountType.MT_MEDIA_MOUNTED, mp.getPath());
                                });
                            }
                        }
                        otgTimer.cancel();
                    }
                };
                otgTimer.cancel();
                // After 2000 ms, MT_MEDIA_MOUNTED_2 is sent on the main looper whether or not the
                // mount list changed. It carries no path, so the listener learns only that a USB
                // device was attached.
                Timer timer2 = otgTimer2 = new Timer();
                otgTimerTask2 = new TimerTask() {
                    @Override
                    public void run() {
                        if (event != null) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                event.event(MountType.MT_MEDIA_MOUNTED_2, "");
                            });
                        }
                        timer2.cancel();
                    }
                };
                otgTimer2.schedule(otgTimerTask2, 2000);


                break;
            }
            // Reached by CONNECTIVITY_CHANGE among others; such intents normally carry no data, so
            // the data string is usually null.
            default:
                if (event != null) {
                    event.event(MountType.MT_MEDIA_UNKNOWN, intent.getDataString());
                }
                break;
        }
    }

    /**
     * Puts the primary external storage first when it is mounted, read-only or not, then appends
     * matching /proc/mounts entries. Read errors are logged and the list built so far is returned.
     */
    public static List<MountPoint> getProcMountsStorageList(Context context) {

        List<MountPoint> list = new ArrayList<>();
        File mSdRoot = Environment.getExternalStorageDirectory();
        String mSdRootPath;
        mSdRootPath = mSdRoot.getPath();

        boolean isExternalSdRemovable = Environment.isExternalStorageRemovable(),
                isExternalSdMounted = false;

        String mExternalSdRootState = Environment.getExternalStorageState();
        if (mExternalSdRootState.equals(Environment.MEDIA_MOUNTED) ||
                mExternalSdRootState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            isExternalSdMounted = true;
        }

        boolean isExternalSdReadOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        Set<String> mountPoints = new HashSet<>();
        if (isExternalSdMounted) {
            mountPoints.add(mSdRootPath);

            // Adding at index 0 of the empty list keeps primary storage as the first entry.
            list.add(0, new MountPoint(getUUIDForDevice(mSdRootPath), mSdRootPath, "file://", isExternalSdRemovable, true));
        }

        BufferedReader bufReader = null;
        try {
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = bufReader.readLine()) != null) {
                if (line.contains("vfat") || line.contains("/mnt")) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    String unused = tokens.nextToken(); // device
                    String mount_point = tokens.nextToken(); // mount point
                    // Skips mount points already recorded, including the primary storage path. The
                    // check uses the raw /proc/mounts path, before any remapping below.
                    if (mountPoints.contains(mount_point)) {
                        continue;
                    }
                    String flags = tokens.nextToken(); // flags
                    List<String>	flg		= Arrays.asList(tokens.nextToken().split(","));
                    boolean flg_ro	= flg.contains("ro");
                    if (line.contains("/dev/block/vold") &&
                            !line.contains("/mnt/secure") &&
                            !line.contains("/mnt/asec") &&
                            !line.contains("/mnt/obb") &&
                            !line.contains("/dev/mapper") &&
                            !line.contains("tmpfs"))
                    {
                        mountPoints.add(mount_point);

                        String[] parts = mount_point.split("/");
                        int count = parts.length;
                        // Mount points outside /storage are mapped to /storage/<last path segment>
                        if (!mount_point.contains("/storage")) {
                            mount_point = "/storage/" + parts[count - 1];
                        }
                        // For example, /mnt/media_rw/usb0 becomes /storage/usb0, which
                        // getMountInfo turns into uuid "usb0", removable, with onlyReadable true.
                        list.add(getMountInfo(context, mount_point, true));
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (bufReader != null) {
                try { bufReader.close(); } catch (IOException ex) { }
            }
        }
        return list;
    }
}
