/*
 * Watches one folder through Android's FileObserver and turns its events into add, delete and
 * rename messages through PluginMessages. Each instance registers itself in
 * FolderManager.folderMap when constructed. Moves are paired across events through the static
 * movedFrom: a MOVED_FROM records the source, and the next MOVED_TO, on this or another observer,
 * decides between moving to trash, restoring from trash, renaming, or moving in from outside. New
 * files are reported only on the CLOSE_WRITE that follows their CREATE. New subfolders get their
 * own observer unless the notAllowedFolder prefixes exclude them and no allowedFolder prefix
 * applies.
 */
package tv.pandora.vlcplayer.mediaPath.FolderManager;

import android.os.FileObserver;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import tv.pandora.vlcplayer.mediaPath.PluginMessages;

import static tv.pandora.vlcplayer.mediaPath.FolderManager.FolderManager.allowedFolder;
import static tv.pandora.vlcplayer.mediaPath.FolderManager.FolderManager.deviceMap;
import static tv.pandora.vlcplayer.mediaPath.FolderManager.FolderManager.folderMap;
import static tv.pandora.vlcplayer.mediaPath.FolderManager.FolderManager.notAllowedFolder;

public class FolderObserver extends FileObserver {
    /**
     * Absolute path of the watched folder; event names are appended to it with "/" to form full
     * paths.
     */
    private String mPath;
    /**
     * Static so a move between two watched folders pairs up: folder A's observer sees MOVED_FROM
     * and folder B's sees MOVED_TO.
     */
    private static String movedFrom;
    /**
     * Per observer: set to 1 on MOVED_FROM and raised to 2 at the end of that same call. The next
     * event on this observer then reports a movedFrom still unpaired (moved out of the watched
     * folders) as deleted and clears it.
     */
    private int moveFromClear = 0;
    /**
     * Keyed by full path. Holds supported files seen by CREATE until their first CLOSE_WRITE.
     */
    private static ConcurrentHashMap<String, Long> createdFileMap = new ConcurrentHashMap<>();

    public String getMPath() {
        return mPath;
    }

    public void setMPath(String path) {
        this.mPath = path;
    }

    /**
     * Registration happens here, but events only arrive after startWatching() is called. The
     * default mask covers moves, creation, deletion and closed writes.
     */
    public FolderObserver(String path) {
        super(path, FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE | FileObserver.CLOSE_WRITE);
        mPath = path;
        synchronized (folderMap) {
            folderMap.put(path, this);
        }
    }

    /**
     * Used with a MOVED_FROM | MOVED_TO mask for trash folders, which only need move events.
     */
    public FolderObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
        synchronized (folderMap) {
            folderMap.put(path, this);
        }
    }

    /**
     * Stops and unregisters only the exact path; observers of its subfolders stay in folderMap.
     */
    private void removeFolder(String path) {
        synchronized (folderMap) {
            FolderObserver f = folderMap.get(path);
            if (f != null) {
                f.stopWatching();
            }
            folderMap.remove(path);

        }
    }

    private boolean isFolder(String path) {
        synchronized (folderMap) {
            return folderMap.containsKey(path);
        }
    }

    private void folderRename(String oldPath, String newPath) {
        synchronized (folderMap) {
            FolderUtils.renameStartsWithPath(folderMap, oldPath, newPath);
        }
    }

    /**
     * Parallel to eventName, index for index; ALL_EVENTS matches only when every one of its bits
     * is set.
     */
    private int[] eventValue = {
            FileObserver.ACCESS,
            FileObserver.ALL_EVENTS,
            FileObserver.ATTRIB,
            FileObserver.CLOSE_NOWRITE,
            FileObserver.CLOSE_WRITE,
            FileObserver.CREATE,
            FileObserver.DELETE,
            FileObserver.DELETE_SELF,
            FileObserver.MODIFY,
            FileObserver.MOVED_FROM,
            FileObserver.MOVED_TO,
            FileObserver.MOVE_SELF,
            FileObserver.OPEN
    };

    private String[] eventName = {
            "ACCESS",
            "ALL_EVENTS",
            "ATTRIB",
            "CLOSE_NOWRITE",
            "CLOSE_WRITE",
            "CREATE",
            "DELETE",
            "DELETE_SELF",
            "MODIFY",
            "MOVED_FROM",
            "MOVED_TO",
            "MOVE_SELF",
            "OPEN"
    };

    private void debugEvent(int event, String path) {
        StringBuilder builder = new StringBuilder();
        builder.append("Event : ");
        builder.append('(');
        builder.append(event);
        builder.append(')');

        for (int i = 0; i < eventValue.length; i++) {
            if ((event & eventValue[i]) == eventValue[i]) {
                builder.append(eventName[i]);
                builder.append(',');
            }
        }
        builder.append("\tPath : ");
        builder.append(path);
        builder.append('(');
        builder.append(mPath);
        builder.append(')');
    }

    @Override
    public void onEvent(int event, String file) {

        // This file is not reported here. The next MOVED_TO decides whether this was a delete, a
        // restore or a rename; a MOVED_FROM still pending here had none (moved out): a delete.
        if ((event & FileObserver.MOVED_FROM) == FileObserver.MOVED_FROM) {
            String pathName = mPath + "/" + file;
            File f = new File(pathName);
            // A source still pending when another MOVED_FROM arrives is reported deleted before
            // being overwritten, so it is not lost.
            if (movedFrom != null && FolderUtils.isSupportedFile(movedFrom)) {
                PluginMessages.sendDeletedFile(null, null, movedFrom, null);
            }
            movedFrom = mPath + "/" + file;
            moveFromClear = 1;
        }
        if ((event & FileObserver.MOVED_TO) == FileObserver.MOVED_TO) {
            String pathName = mPath + "/" + file;
            File f = new File(pathName);
            // The device root is needed to recognise the trash folders, which sit directly under
            // it.
            String devRootPath = FolderUtils.getDeviceRootPath(pathName, deviceMap);
            if (devRootPath != null && (mPath.equals(devRootPath + "/.weltabex_trash") || mPath.equals(devRootPath + "/.weltabex_plus_trash") || mPath.equals(devRootPath + "/.kmp_trash"))) {
                // Moved into a trash folder
                if (movedFrom != null && isFolder(movedFrom)) {
                    PluginMessages.sendDeletedFolder(null, null, movedFrom, null);
                    removeFolder(movedFrom);
                } else if (movedFrom != null && FolderUtils.isSupportedFile(movedFrom)) {
                    PluginMessages.sendDeletedFile(null, null, movedFrom, null);
                }
                moveFromClear = 0;
                movedFrom = null;
                return;
            } else {
                String movedFromParent = null;
                if (movedFrom != null) {
                    File movedFromFile = new File(movedFrom);
                    movedFromParent = movedFromFile.getParent();
                }
                // The source's parent is a trash folder on the same device, so the move is a
                // restore; only a supported regular file is reported added, and a restored
                // directory is not reported here.
                if (movedFromParent != null && devRootPath != null && (movedFromParent.equals(devRootPath + "/.weltabex_trash") || movedFromParent.equals(devRootPath + "/.weltabex_plus_trash") || movedFromParent.equals(devRootPath + "/.kmp_trash"))) {
                    // Restored from a trash folder
                    if (file != null) {
                        if (f.isFile() && FolderUtils.isSupportedFile(pathName)) {
                            PluginMessages.sendAddFile(null, FolderUtils.getMeta(f, true, true, false, true, 0));
                        }
                    }
                    moveFromClear = 0;
                    movedFrom = null;
                    return;
                } else {
                    // No matching MOVED_FROM: moved in from an unwatched location
                    if ((movedFrom == null) && file != null) {
                        if (f.isFile() && FolderUtils.isSupportedFile(file)) {
                            PluginMessages.sendAddFile(null, FolderUtils.getMeta(f, true, true, false, true, 0));
                        } else if (f.isDirectory()) {
                            // Watched and reported with its contents, as a discovery of it does.
                            new FileSystemDiscoveryTask(null, pathName, true, true, true, true, false, true, false, FolderUtils.mediaDiscoveryType).run();
                        }
                    } else if (file != null) {
                        // A directory rename is reported and every folderMap key starting with the
                        // old path is rewritten. A file rename is reported as a delete plus an
                        // add, each only if its own extension is supported; for example, a.tmp
                        // renamed to a.mp4 only produces the add.
                        if (f.isDirectory()) {
                            PluginMessages.sendRenameFolder(null, movedFrom, pathName);
                            folderRename(movedFrom, pathName);
                        } else {
                            if (FolderUtils.isSupportedFile(movedFrom)) {
                                PluginMessages.sendDeletedFile(null, null, movedFrom, null);
                            }
                            if (FolderUtils.isSupportedFile(pathName)) {
                                PluginMessages.sendAddFile(null, FolderUtils.getMeta(f, true, true, false, true, 0));
                            }
                        }
                    }
                    movedFrom = null;
                }

            }
        }
        // Paths present in folderMap are treated as folders: they are reported deleted and their
        // observer stopped. Anything else is reported only if it is a supported media file.
        if ((event & FileObserver.DELETE) == FileObserver.DELETE && file != null) {
            String pathName = mPath + "/" + file;
            if (isFolder(pathName)) {
                PluginMessages.sendDeletedFolder(null, null, pathName, null);
                removeFolder(pathName);
            } else {
                if (FolderUtils.isSupportedFile(pathName)) {
                    PluginMessages.sendDeletedFile(null, null, pathName, null);
                }
            }
        }
        if ((event & FileObserver.CREATE) == FileObserver.CREATE && file != null) {
            String path = mPath + "/" + file;
            File f = new File(path);
            if (f.isDirectory()) {
                String deviceRootPath = FolderUtils.getDeviceRootPath(path, deviceMap);
                boolean isAllowed = false;
                if (deviceRootPath != null) {
                    for (String allowFolder : allowedFolder) {
                        // Prefixes are matched against the device root plus the list entry, for
                        // example root R with "/.kmp_trash" gives "R/.kmp_trash".
                        if (path.startsWith(deviceRootPath + allowFolder)) {
                            isAllowed = true;
                            break;
                        }
                    }
                }

                if (deviceRootPath != null) {
                    boolean isNotAllowed = false;
                    for (String noAllowFolder : notAllowedFolder) {
                        if (path.startsWith(deviceRootPath + noAllowFolder)) {
                            isNotAllowed = true;
                            break;
                        }
                    }
                    // For example, "R/.hidden" matches "/." with no allowed prefix and is skipped,
                    // "R/Android/data/x" is skipped, and "R/.kmp_trash" matches "/." but is
                    // allowed, so it reaches the trash branch.
                    if (isNotAllowed && !isAllowed) {
                        // Excluded folder: not watched
                    } else if (path.equals(deviceRootPath + "/.weltabex_trash") ||
                            path.equals(deviceRootPath + "/.weltabex_plus_trash") ||
                            path.equals(deviceRootPath + "/.kmp_trash")
                    ) {

                        // Trash folders are watched for moves only and are never announced as
                        // folders.
                        new FolderObserver(path, FileObserver.MOVED_FROM | FileObserver.MOVED_TO).startWatching();
                    } else {
                        new FolderObserver(path).startWatching();
                        PluginMessages.sendAddFolder(null, path);
                    }

                } else {
                    // A folder on no known device is watched and announced without any prefix
                    // filtering.
                    new FolderObserver(path).startWatching();
                    PluginMessages.sendAddFolder(null, path);
                }
            } else {
                if (FolderUtils.isSupportedFile(path)) {
                    // Reported once the write is closed
                    createdFileMap.put(path,f.length());
                }
            }
        }
        // Only files whose CREATE was seen are reported, so rewriting an existing file produces no
        // message. Names starting with ".mtp" are skipped, and removing the entry keeps later
        // writes from reporting the file again.
        if ((event & FileObserver.CLOSE_WRITE) == FileObserver.CLOSE_WRITE) {
            String path = mPath + "/" + file;
            File f = new File(path);
            if (!file.startsWith(".mtp") && f.isFile() && FolderUtils.isSupportedFile(path) && createdFileMap.containsKey(path)) {
                PluginMessages.sendAddFile(null, FolderUtils.getMeta(f, true, true, false, true, 0));
                createdFileMap.remove(path);
            }

        }
        // A MOVED_FROM is only paired with a MOVED_TO in the next event
        if (moveFromClear == 1) {
            moveFromClear = 2;
        }else if(moveFromClear == 2){
            moveFromClear = 0;
            if (movedFrom != null && FolderUtils.isSupportedFile(movedFrom)) {
                PluginMessages.sendDeletedFile(null, null, movedFrom, null);
            }
            movedFrom = null;
        }
    }
}
