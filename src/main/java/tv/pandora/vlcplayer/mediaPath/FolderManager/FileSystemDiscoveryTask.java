/*
 * Rescans one directory tree and refreshes the shared registries in FolderManager. run drops the
 * entries under the task's path from folderMap and fileMap, stopping the observers it dropped, and
 * then calls discovery on the path. discovery skips folders that fail the allowed and not-allowed
 * prefix filters. For each remaining folder it starts a FolderObserver, recurses into
 * subdirectories when the recursion flags allow it, and records files in fileMap, which it guards
 * by synchronizing on the map. When isSendMessage is set, newly added folders and files are
 * reported through PluginMessages under the task's key.
 */
package tv.pandora.vlcplayer.mediaPath.FolderManager;

import android.os.FileObserver;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import tv.pandora.vlcplayer.mediaPath.PluginMessages;

public class FileSystemDiscoveryTask implements Runnable {
    private final boolean external;
    private final String key;
    private final boolean recursive;
    private final boolean newFolderRecursive;
    private final boolean removable;
    private final boolean network;
    private final boolean partial;
    private final String path;
    private final boolean isSendMessage;
    private final int discoverType;

    /**
     * The removable, external, network and partial flags are not read here; they are passed
     * unchanged to FolderUtils.getMeta for each file.
     */
    public FileSystemDiscoveryTask(String key, String path, boolean isSendMessage, boolean recursive, boolean removable, boolean external, boolean network, boolean partial, boolean newFolderRecursive, int discoverType) {
        this.key = key;
        this.path = path;
        this.isSendMessage = isSendMessage;
        this.recursive = recursive;
        this.removable = removable;
        this.external = external;
        this.network = network;
        this.partial = partial;
        this.newFolderRecursive = newFolderRecursive;
        this.discoverType = discoverType;
    }

    public void discovery(String pathStr, int depth) {
        boolean checkNotAllowed;
        String relativePath;
        File path = new File(pathStr);
        if (!path.exists() || !path.isDirectory()) { return; }
        String pathAbsolutePath = path.getAbsolutePath();

        String devicePath = FolderUtils.getDeviceRootPath(pathAbsolutePath, FolderManager.deviceMap);
        // A path with no matching device root cannot be checked against the device-relative filter
        // lists, so it is skipped.
        if (devicePath == null) { return; }

        // A folder under an allowed path is never excluded by the not-allowed list
        String pathForFilterChecking = pathAbsolutePath;
        // Filter entries are device-relative and matched by prefix: with device root "/sdcard" and
        // entry "/Music", "/sdcard/Music/a" matches.
        Iterator<String> it = FolderManager.allowedFolder.iterator();
        boolean allowedMatch = false;
        while (true) {
            checkNotAllowed = true;
            if (it.hasNext()) { if (pathForFilterChecking.startsWith(devicePath + it.next())) { allowedMatch = true; break; } }
            else { break; }
        }

        if (allowedMatch) { checkNotAllowed = false; }

        if (checkNotAllowed) {
            Iterator<String> it2 = FolderManager.notAllowedFolder.iterator();
            allowedMatch = false;
            while (it2.hasNext()) { if (pathForFilterChecking.startsWith(devicePath + it2.next())) { allowedMatch = true; break; } }
            if (allowedMatch) { return; }
        }

        // relativePath is null when the folder is the device root itself. Otherwise it is the rest
        // of the path, so only a direct child of the root, such as "/sdcard/.kmp_trash", counts as
        // a trash folder.
        if (pathAbsolutePath.startsWith(devicePath + "/")) { relativePath = pathAbsolutePath.substring(devicePath.length() + 1); } else { relativePath = null; }
        boolean trashFolder = relativePath != null && (relativePath.equals(".weltabex_trash") || relativePath.equals(".weltabex_plus_trash") || relativePath.equals(".kmp_trash"));

        synchronized (FolderManager.folderMap) {
            // An observer is created only for a folder not yet in folderMap, so a folder that is
            // already registered gets no second observer.
            if (!FolderManager.folderMap.containsKey(pathAbsolutePath)) {
                // Trash folders are only watched for moves and are not reported or scanned
                if (trashFolder) { new FolderObserver(pathAbsolutePath, FileObserver.MOVED_FROM | FileObserver.MOVED_TO).startWatching(); }
                else {
                    new FolderObserver(pathAbsolutePath).startWatching();
                    if (this.isSendMessage) {
                        PluginMessages.sendAddFolder(this.key, pathAbsolutePath);
                    }
                }
            }
        }

        if (trashFolder) { return; }

        File[] files = path.listFiles();
        if (files == null) { return; }
        for (File file : files) {
            boolean shouldRecurse;
            String subAbsolutePath = file.getAbsolutePath();
            // Subdirectories that are not recursed into fall through to getMeta like ordinary
            // files. With newFolderRecursive alone, a subdirectory is entered only when fileMap
            // has no entry for it.
            if (file.isDirectory() && (this.recursive || (this.newFolderRecursive && !FolderManager.fileMap.containsKey(subAbsolutePath)))) {
                shouldRecurse = true;
            } else {
                shouldRecurse = false;
            }
            if (shouldRecurse) {
                depth++;
                discovery(file.getAbsolutePath(), depth);
            }
            else {
                FileMeta meta = FolderUtils.getMeta(file, this.removable, this.external, this.network, this.partial, this.discoverType);
                if (meta != null) {
                    // In discoverType 1, files under a "weltabex/mp3" path are kept whatever their
                    // type.
                    boolean userKMP = meta.getPath().indexOf("weltabex/mp3") > -1;
                    // Type 0 and type 2 keep every file that has metadata. Type 1 keeps only meta
                    // types 1 and 5 and the "weltabex/mp3" paths. Any other discoverType stores
                    // nothing.
                    if (this.discoverType == 0) {
                        boolean isNew;
                        synchronized (FolderManager.fileMap) {
                            // put returns null only when there was no earlier entry, so a file
                            // already in the map is overwritten silently and is not reported
                            // again.
                            isNew = FolderManager.fileMap.put(file.getAbsolutePath(), meta) == null;
                        }
                        if (isNew && this.isSendMessage) {
                            PluginMessages.sendAddFile(this.key, meta);
                        }

                    } else if (this.discoverType == 1 && (meta.getType() == 1 || meta.getType() == 5 || userKMP)) {
                        boolean isNew;
                        synchronized (FolderManager.fileMap) { isNew = FolderManager.fileMap.put(file.getAbsolutePath(), meta) == null; }

                        if (isNew && this.isSendMessage) {
                            PluginMessages.sendAddFile(this.key, meta);
                        }
                    } else if (this.discoverType == 2) {
                        boolean isNew;
                        synchronized (FolderManager.fileMap) { isNew = FolderManager.fileMap.put(file.getAbsolutePath(), meta) == null; }

                        if (isNew && this.isSendMessage) {
                            PluginMessages.sendAddFile(this.key, meta);
                        }

                    }
                }
            }
        }
    }

    @Override // java.lang.Runnable
    public void run() {
        synchronized (FolderManager.folderMap) {
            // The map is copied first because, after removal, only the copy still holds the
            // observers that must be stopped.
            HashMap<String, FolderObserver> dropped = new HashMap<>(FolderManager.folderMap);
            FolderUtils.removeStartsWithPath(FolderManager.folderMap, this.path);
            for (String p : dropped.keySet()) { if (!FolderManager.folderMap.containsKey(p)) { dropped.get(p).stopWatching(); } }
        }
        synchronized (FolderManager.fileMap) {
            FolderUtils.removeStartsWithPath(FolderManager.fileMap, this.path);
        }
        // Discovery runs after both maps have been pruned, so the folders under the path that were
        // dropped from folderMap are watched again and any files found are re-added.
        discovery(this.path, 0);
    }
}
