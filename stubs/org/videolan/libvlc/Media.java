// Stand-in for the LibVLC media engine (it decodes nothing): a media item. It keeps its uri, options,
// meta and slaves. It reads nothing from the media, so it has no tracks, no titles and an unknown
// duration unless the host (a test or the start) gave them for its uri (give);
// parsing a local directory lists the entries as sub-items, as the engine's directory access does,
// parsing an existing local file or a given media ends Done, and any other parse ends Failed.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.videolan.libvlc.interfaces.IMedia;

public class Media extends VLCObject<IMedia.Event> implements IMedia {
    private static final int TYPE_UNKNOWN = 0;
    private static final int NOT_PARSED = 0;

    private final Uri uri;
    private final List<String> options = new ArrayList<>();
    private final Map<Integer, String> meta = new HashMap<>();
    private final List<Slave> slaves = new ArrayList<>();
    /** Only what give set for the uri: the stand-in reads no media. */
    private final List<Track> tracks = new ArrayList<>();
    private MediaPlayer.Title[] titles;
    private long duration = -1;
    private boolean given;
    private static final Map<String, Object[]> GIVEN = new HashMap<>();
    private int type = TYPE_UNKNOWN;
    private int parsedStatus = NOT_PARSED;
    private boolean hwDecoderEnabled = true;
    private boolean hwDecoderForced = false;
    private MediaList subItems;

    public Media(LibVLC libVLC, String path) {
        this(Uri.fromFile(new File(path)));
    }

    public Media(LibVLC libVLC, Uri uri) {
        this(uri);
    }

    public Media(LibVLC libVLC, FileDescriptor fd) {
        this(Uri.parse("fd://" + number(fd)));
    }

    private Media(Uri uri) {
        this.uri = uri;
        Object[] given;
        synchronized (GIVEN) {
            given = GIVEN.get(String.valueOf(uri));
        }
        this.given = given != null;
        if (given != null) {
            duration = (Long) given[0];
            tracks.addAll(Arrays.asList((Track[]) given[1]));
            titles = (MediaPlayer.Title[]) given[2];
        }
    }

    /** Hook for the host (the stand-in reads no media): a Media made afterwards for uri has this duration and these tracks. */
    public static void give(String uri, long duration, Track... tracks) {
        give(uri, duration, null, tracks);
    }

    /** As give, with the media's titles (null: none). */
    public static void give(String uri, long duration, MediaPlayer.Title[] titles, Track... tracks) {
        synchronized (GIVEN) {
            GIVEN.put(uri, new Object[] {duration, tracks, titles});
        }
    }

    /** An entry of a parsed directory. */
    private Media(Uri uri, int type, String title) {
        this.uri = uri;
        this.type = type;
        meta.put(Meta.Title, title);
    }

    /** The descriptor's number where the platform tells it, else -1. */
    private static int number(FileDescriptor fd) {
        try {
            return (Integer) FileDescriptor.class.getMethod("getInt$").invoke(fd);
        } catch (Throwable ignored) {
        }
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field.getInt(fd);
        } catch (Throwable ignored) {
        }
        return -1;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public synchronized void addOption(String option) {
        options.add(option);
    }

    /**
     * The values are only recorded and nothing here reads them, while LibVLC's media turns them
     * into a codec option.
     */
    public synchronized void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
        hwDecoderForced = force;
    }

    public void setEventListener(IMedia.EventListener listener) {
        setListener(listener, null);
    }

    /** Parses now; sends ParsedChanged and returns true when the media is a local directory. */
    public boolean parse() {
        return parseNow() == ParsedStatus.Done;
    }

    /** Starts a parse; its end comes as ParsedChanged (Done for a local directory or file, else Failed). */
    public boolean parseAsync(int flags, int timeout) {
        // flags and timeout are ignored: no network fetch is tried and no timeout applies, so a
        // non-file uri with no given data fails at once.
        parseNow();
        return true;
    }

    public boolean parseAsync(int flags) {
        return parseAsync(flags, -1);
    }

    private int parseNow() {
        int status;
        synchronized (this) {
            status = parsedStatus;
        }
        if (status != ParsedStatus.Done) {
            File directory = localDirectory();
            File[] entries = directory == null ? null : directory.listFiles();
            status = entries == null && !given && !localFile() ? ParsedStatus.Failed : ParsedStatus.Done;
            synchronized (this) {
                parsedStatus = status;
                if (entries != null) type = Type.Directory;
            }
            if (entries != null) listEntries(entries);
        }
        dispatch(new IMedia.Event(IMedia.Event.ParsedChanged, status));
        return status;
    }

    private File localDirectory() {
        File file = local();
        return file != null && file.isDirectory() ? file : null;
    }

    private boolean localFile() {
        File file = local();
        return file != null && file.isFile();
    }

    private File local() {
        if (uri == null || uri.getPath() == null) return null;
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) return null;
        return new File(uri.getPath());
    }

    /** Hidden entries and files with an extension of ":ignore-filetypes=" are left out, as the engine does. */
    private void listEntries(File[] entries) {
        boolean showHidden;
        Set<String> ignored = new HashSet<>();
        synchronized (this) {
            showHidden = options.contains(":show-hiddenfiles");
            for (String option : options) {
                if (option.startsWith(":ignore-filetypes="))
                    for (String extension : option.substring(":ignore-filetypes=".length()).split(","))
                        ignored.add(extension.trim().toLowerCase(Locale.ROOT));
            }
        }
        Arrays.sort(entries, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        MediaList list = items();
        for (File entry : entries) {
            String name = entry.getName();
            if (!showHidden && name.startsWith(".")) continue;
            boolean directory = entry.isDirectory();
            int dot = name.lastIndexOf('.');
            if (!directory && dot >= 0 && ignored.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT)))
                continue;
            list.add(new Media(Uri.fromFile(entry), directory ? Type.Directory : Type.File, name));
        }
    }

    /** @return the sub-items, with one more reference taken for the caller. */
    public MediaList subItems() {
        MediaList list = items();
        list.retain();
        return list;
    }

    private synchronized MediaList items() {
        if (subItems == null) subItems = new MediaList();
        return subItems;
    }

    @Override
    public synchronized int getTrackCount() {
        return tracks.size();
    }

    @Override
    public synchronized Track getTrack(int index) {
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    /** -1 (unknown) unless given: the stand-in reads no media. */
    @Override
    public long getDuration() {
        return duration;
    }

    /** null unless given. */
    synchronized MediaPlayer.Title[] getTitles() {
        return titles;
    }

    @Override
    public synchronized Slave[] getSlaves() {
        return slaves.toArray(new Slave[0]);
    }

    /** Used by MediaPlayer.addSlave. */
    synchronized void addSlave(Slave slave) {
        slaves.add(slave);
    }

    @Override
    public synchronized int getType() {
        return type;
    }

    @Override
    public synchronized String getMeta(int id) {
        return meta.get(id);
    }

    @Override
    void onReleased() {
        MediaList list;
        synchronized (this) {
            list = subItems;
        }
        if (list != null) list.release();
    }
}
