/*
 * Robolectric tests that drive the media-path plugin through a simulated Flutter host: each test
 * launches a DartSide, listens on the event channel, calls methods on the method channel and waits
 * for named events. The plugin keeps process-wide static state (MediaPath, the Mounts instance and
 * FolderManager's maps), so a @Before hook clears it before every test. Small helpers build
 * argument maps, skip ahead to an event by name, find the storage root and write files. The tests
 * cover init and mount broadcasts, folder discovery and live watching, metadata, thumbnails,
 * fourcc, charset, the SAF tree, deletes, and fourcc calls made while IO threads are busy.
 */
package tv.pandora.vlcplayer.mediaPath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.DocumentsContract;

import org.robolectric.RuntimeEnvironment;

import com.weltabex.DartSide;
import com.weltabex.TestProviders;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Dispatchers;

import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.videolan.libvlc.Media;

import io.flutter.plugin.common.MethodCall;

import tv.pandora.vlcplayer.mediaPath.FolderManager.FolderManager;
import tv.pandora.vlcplayer.mediaPath.FolderManager.FolderObserver;
import tv.pandora.vlcplayer.mediaPath.FolderManager.FolderUtils;

/**
 * The Robolectric runner supplies the Android classes and shadows these tests rely on, such as the
 * activity and ShadowMediaMetadataRetriever.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPathPluginTest {
    static final String CH = "pandora.tv/mediaPath";
    static final String EV = "pandora.tv/mediapath/eventsink";

    /** The library state is static (one per process, as in the app): start each test afresh. */
    @Before
    public void fresh() throws Exception {
        // Each field named in the array is set to null on MediaPath by reflection; more names can
        // be added to this array.
        for (String name : new String[]{"mediaPath"}) {
            Field f = MediaPath.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Mounts keeps its singleton in a private static field "instance", and nulling it makes
        // the next test build the mount list again.
        Field f = Mounts.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Observers are stopped before the maps are cleared, so no observer from an earlier test
        // can keep sending events into this one.
        for (FolderObserver o : FolderManager.folderMap.values()) o.stopWatching();
        FolderManager.folderMap.clear();
        FolderManager.fileMap.clear();
        FolderManager.deviceMap.clear();
    }

    @Test
    public void folderMovesAndSiblingPaths() throws Exception {
        // started() has already taken the "initialized" event, so next() below sees only events
        // caused by this test.
        DartSide app = started();
        String m = new File(root(), "Movies").getAbsolutePath();
        // Constructing a FolderObserver puts it in FolderManager.folderMap under its path, as the
        // later lookups rely on; the trash observer is given only the move masks.
        FolderObserver o = new FolderObserver(m), trash = new FolderObserver(root() + "/.weltabex_trash", FileObserver.MOVED_FROM | FileObserver.MOVED_TO);
        // A file moved out of the watched folders (no MOVED_TO follows) is deleted.
        o.onEvent(FileObserver.MOVED_FROM, "a.mp4");
        o.onEvent(FileObserver.DELETE, "x.doc");
        // next() drops events with other names, so this checks only that a deleted.file event for
        // a.mp4 arrives; it does not check that x.doc produced none.
        assertEquals(m + "/a.mp4", next(app, "mediaPath.medialibrary.deleted.file").get("path"));
        // A watched folder moved to the trash is deleted and no longer watched.
        new FolderObserver(m + "/Old");
        o.onEvent(FileObserver.MOVED_FROM, "Old");
        // A MOVED_FROM on Movies paired with a MOVED_TO of the same name on the trash observer is
        // expected to count as deleting m/Old and to drop its observer.
        trash.onEvent(FileObserver.MOVED_TO, "Old");
        assertEquals(m + "/Old", next(app, "mediaPath.medialibrary.deleted.folder").get("path"));
        assertFalse(FolderManager.folderMap.containsKey(m + "/Old"));
        // A folder moved in from elsewhere is watched and its files reported.
        write(new File(m, "In/c.mp4"), new byte[1]);
        o.onEvent(FileObserver.MOVED_TO, "In");
        assertEquals(m + "/In/c.mp4", next(app, "mediaPath.medialibrary.add.file").get("path"));
        // Renaming or rescanning Sub moves each observer's own path and leaves its sibling Sub2 alone.
        new FolderObserver(m + "/Sub");
        new FolderObserver(m + "/Sub/In");
        FolderObserver sibling = new FolderObserver(m + "/Sub2");
        // Every key under m/Sub is renamed to start with m/Su, so m/Sub/In becomes m/Su/In and
        // that observer's own getMPath() must follow.
        FolderUtils.renameStartsWithPath(FolderManager.folderMap, m + "/Sub", m + "/Su");
        assertEquals(m + "/Su/In", FolderManager.folderMap.get(m + "/Su/In").getMPath());
        // m/Sub2 shares the text prefix m/Su, yet the next assertion expects it to keep the same
        // observer through both the rename and the removal.
        FolderUtils.removeStartsWithPath(FolderManager.folderMap, m + "/Su");
        assertEquals(sibling, FolderManager.folderMap.get(m + "/Sub2"));
        assertFalse(FolderManager.folderMap.containsKey(m + "/Su/In"));
        // A rescan of Sub sends none of Sub2's rows.
        write(new File(m, "Sub2/c.mp4"), new byte[1]);
        // Sub2 is scanned and drained up to end.discovery, so its rows cannot mix with the next
        // scan's events.
        app.result(CH, "discovery", map("mountpoint", map("path", m + "/Sub2"), "type", 0));
        next(app, "mediaPath.medialibrary.end.discovery");
        app.result(CH, "discovery", map("mountpoint", map("path", m + "/Sub"), "type", 0));
        // m/Sub was never created on disk, so a total of 0 (a long) shows that Sub2's c.mp4 is not
        // counted.
        assertEquals(0L, next(app, "mediaPath.medialibrary.begin.discovery").get("total"));
    }

    /**
     * Keys are cast to String; an odd argument count throws ArrayIndexOutOfBoundsException.
     * Example: map("a", 1, "b", 2) gives {a=1, b=2}.
     */
    static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The next event named name; events named otherwise before it are skipped. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> next(DartSide app, String name) {
        // Each wait passes 5000 to nextEvent; events that are not maps, or that carry another
        // "event" value, are dropped and cannot be read later.
        while (true) {
            Object e = app.nextEvent(EV, 5000);
            if (e instanceof Map && name.equals(((Map<String, Object>) e).get("event"))) return (Map<String, Object>) e;
        }
    }

    static DartSide started() {
        DartSide app = DartSide.launch();
        app.listen(EV, null);
        // listen is called before init, so the initialized event goes to the sink this helper
        // reads.
        app.result(CH, "init", map("appRoot", 1));
        next(app, "initialized");
        return app;
    }

    /** The main storage root the app finds (Robolectric's external cache folder). */
    static File root() {
        // The first storage directory; initMountsAndErrorPaths expects it to be the rootpath of
        // the main_storage device.
        return new File(Mounts.getStorageDirectories(RuntimeEnvironment.getApplication())[0]);
    }

    static File write(File f, byte[] data) throws Exception {
        // Parent folders are made first, so nested paths such as In/c.mp4 work in a fresh tree;
        // try-with-resources closes the stream, which is how a copied-in file looks to a watcher.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }

    /**
     * Covers calls made before init, the init answer, mount and unmount broadcasts, and
     * traverseSAF without a uri.
     */
    @Test
    public void initMountsAndErrorPaths() throws Exception {
        DartSide app = DartSide.launch();
        app.listen(EV, null);
        // Before init: mediaPath is null, the call answers an error; unknown methods are not implemented.
        assertTrue(app.call(CH, "requestMetadata", map("fixedWidth", 10, "k", "/x.mp3")).containsKey("error"));
        assertNull(app.call(CH, "no.such.method", null));

        // init answers a JSON string; the first entry in its devices array is main storage, with
        // uuid "main_storage".
        JSONObject init = new JSONObject((String) app.result(CH, "init", map("appRoot", 1)));
        assertTrue(init.getString("appPath").endsWith("/database.dat"));
        JSONObject device = init.getJSONArray("devices").getJSONObject(0);
        assertEquals("main_storage", device.getString("uuid"));
        assertEquals(root().getAbsolutePath(), device.getString("rootpath"));
        Map<String, Object> ev = next(app, "initialized");
        assertTrue(new File((String) ev.get("thumbnailPath")).isDirectory());
        // Only the root is listed, and checkUSB is false while no other volume is mounted.
        assertEquals(Arrays.asList(root().getAbsolutePath()), app.result(CH, "getMountDeviceNames", null));
        assertEquals(false, app.result(CH, "checkUSB", null));

        // A mount of main storage (file:// uri) is the known device; a new volume is announced.
        app.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + root())));
        // The expected uuid is the last path segment of the uri, ABCD-1234.
        app.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/ABCD-1234")));
        Map<String, Object> added = next(app, "mediaPath.medialibrary.add.device");
        assertEquals("ABCD-1234", ((Map<?, ?>) added.get("mountpoint")).get("uuid"));
        // Unmount must emit unmounted.otg and then deleted.device, in that order, because next()
        // drops what it skips.
        app.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/ABCD-1234")));
        next(app, "mediaPath.event.unmounted.otg");
        assertEquals("ABCD-1234", ((Map<?, ?>) next(app, "mediaPath.medialibrary.deleted.device").get("mountpoint")).get("uuid"));

        // traverseSAF without a uri answers an error instead of never.
        assertTrue(app.call(CH, "traverseSAF", map()).containsKey("error"));
    }

    /**
     * Covers a full discovery scan, then live events from real file operations, then dispose.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void discoveryThenFolderWatching() throws Exception {
        DartSide app = started();
        File dir = new File(root(), "Movies");
        write(new File(dir, "a.mp4"), new byte[10]);
        write(new File(dir, "b.mp3"), new byte[10]);
        write(new File(dir, "sub/c.mkv"), new byte[10]);
        write(new File(dir, "notes.doc"), new byte[10]);
        write(new File(dir, ".h.mp4"), new byte[10]);
        String gone = new File(dir, "gone.avi").getAbsolutePath();

        // No "folders" map: the scan still ends with begin, rows and end.
        app.result(CH, "discovery", map("mountpoint", map("path", dir.getAbsolutePath()), "type", 0, "files", map("k9", gone)));
        next(app, "mediaPath.medialibrary.begin.deleted");
        assertEquals(gone, next(app, "mediaPath.medialibrary.deleted.file").get("path"));
        next(app, "mediaPath.medialibrary.end.deleted");
        Map<String, Object> begin = next(app, "mediaPath.medialibrary.begin.discovery");
        // The total of 4 counts a.mp4, b.mp3, sub/c.mkv and the hidden .h.mp4; notes.doc is not
        // counted.
        assertEquals(4L, begin.get("total"));
        Map<Object, Map<String, Object>> rows = new HashMap<>();
        Object e;
        // Reads events until end.discovery; each row must carry the begin event's id, and rows are
        // keyed by path, so a duplicate path would collapse into one row.
        while (!"mediaPath.medialibrary.end.discovery".equals(((Map<String, Object>) (e = app.nextEvent(EV, 5000))).get("event"))) {
            assertEquals(begin.get("id"), ((Map<String, Object>) e).get("id"));
            rows.put(((Map<String, Object>) e).get("path"), (Map<String, Object>) e);
        }
        // The 6 rows are Movies, sub and the four media files; notes.doc gets no row.
        assertEquals(6, rows.size());
        // A dot-named file is hidden; local files have no parent folder id.
        Map<String, Object> hidden = rows.get(new File(dir, ".h.mp4").getAbsolutePath());
        assertEquals(true, hidden.get("hidden"));
        assertFalse(hidden.containsKey("parent_id"));
        assertTrue(rows.keySet().containsAll(Arrays.asList(dir.getAbsolutePath(), new File(dir, "sub").getAbsolutePath(),
                new File(dir, "a.mp4").getAbsolutePath(), new File(dir, "b.mp3").getAbsolutePath(), new File(dir, "sub/c.mkv").getAbsolutePath())));
        // A rescan replaces the folder observers: each live event below still comes once.
        app.result(CH, "discovery", map("mountpoint", map("path", dir.getAbsolutePath()), "type", 0));
        next(app, "mediaPath.medialibrary.end.discovery");

        // Live watching: a new folder, a file copied in (written and closed), a deleted file.
        File newDir = new File(dir, "New");
        // From here on, real file operations replace onEvent calls, and each expected event is
        // read in order.
        newDir.mkdir();
        assertEquals(newDir.getAbsolutePath(), next(app, "mediaPath.medialibrary.add.folder").get("path"));
        write(new File(dir, "d.avi"), new byte[10]);
        Map<String, Object> file = next(app, "mediaPath.medialibrary.add.file");
        assertEquals(new File(dir, "d.avi").getAbsolutePath(), file.get("path"));
        assertEquals(1, file.get("type"));
        new File(dir, "b.mp3").delete();
        assertEquals(new File(dir, "b.mp3").getAbsolutePath(), next(app, "mediaPath.medialibrary.deleted.file").get("path"));
        // d.avi entered through live watching, so its deletion checks that files added this way
        // are also tracked.
        new File(dir, "d.avi").delete();
        assertEquals(new File(dir, "d.avi").getAbsolutePath(), next(app, "mediaPath.medialibrary.deleted.file").get("path"));

        // dispose answers null and must leave folderMap and fileMap empty.
        assertNull(app.result(CH, "dispose", null));
        assertTrue(FolderManager.folderMap.isEmpty() && FolderManager.fileMap.isEmpty());
    }

    /**
     * Used both to tag the mp3 and as the expected decoded lyrics.
     */
    static final String LYRICS = "오늘도 나는 작은 배를 타고 먼 바다로 노래하며 떠나갑니다";

    /** An MPEG-1 layer III stream of silent frames with ID3 tags. */
    static File mp3(File f) throws Exception {
        // Thirty blocks of 417 bytes, each starting with the same four bytes, with the rest zero.
        byte[] data = new byte[417 * 30];
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF; data[i + 1] = (byte) 0xFB; data[i + 2] = (byte) 0x90; data[i + 3] = 0x64;
        }
        write(f, data);
        // jaudiotagger reads the file, creates a tag if it has none, and commit() writes the tag
        // into the file.
        MP3File audio = (MP3File) AudioFileIO.read(f);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, "First Song");
        tag.setField(FieldKey.ALBUM, "Album");
        // Korean text written as if it were Latin-1, as many taggers did.
        tag.setField(FieldKey.ARTIST, new String("가수 이름은 홍길동입니다 한국어 노래".getBytes("EUC-KR"), "ISO-8859-1"));
        tag.setField(FieldKey.LYRICS, new String(LYRICS.getBytes("EUC-KR"), "ISO-8859-1"));
        audio.commit();
        return f;
    }

    /**
     * Covers metadata groups, charset repair, lyrics, thumbnails, fourcc and check_charset.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void metadataThumbnailFourccLyricAndCharset() throws Exception {
        DartSide app = started();
        File song = mp3(new File(root(), "Music/song.mp3"));
        // The song's file uri is given 1000, and the extracted meta is expected to report a
        // duration of 1000L.
        Media.give(Uri.fromFile(song).toString(), 1000);

        // With predict 1 and a single request, that one extraction is expected to report progress
        // 100.
        app.result(CH, "extract.meta.group.start", map("groupKey", "g", "predict", 1));
        next(app, "mediaPath.event.meta.begin");
        // Keys other than groupKey and fixedWidth are id-to-path pairs: "k1" comes back as the
        // event id.
        app.result(CH, "requestMetadata", map("groupKey", "g", "fixedWidth", 100, "k1", song.getAbsolutePath()));
        assertEquals(100, next(app, "mediaPath.event.meta.progress").get("progress"));
        Map<String, Object> ev = next(app, "mediaPath.event.meta.extracted");
        assertEquals("k1", ev.get("id"));
        assertEquals(true, ev.get("success"));
        Map<String, Object> meta = (Map<String, Object>) ev.get("meta");
        assertEquals("audio", meta.get("type"));
        assertEquals(1000L, meta.get("duration"));
        assertEquals("g", meta.get("groupKey"));
        Map<String, Object> info = (Map<String, Object>) meta.get("audioInfo");
        assertEquals("First Song", info.get("title"));
        assertEquals("가수 이름은 홍길동입니다 한국어 노래", info.get("artist"));
        assertEquals(LYRICS, info.get("lyrics"));
        app.result(CH, "extract.meta.group.end", map("groupKey", "g"));
        next(app, "mediaPath.event.meta.end");

        // A file the engine cannot open is reported as failed.
        app.result(CH, "requestMetadata", map("fixedWidth", 100, "k2", "/nowhere/x.mp3"));
        assertEquals(false, next(app, "mediaPath.event.meta.extracted").get("success"));

        // requestLyric answers the raw Latin-1 reading of the tag, not the decoded Korean that
        // audioInfo gives; a missing file gives null.
        assertEquals(new String(LYRICS.getBytes("EUC-KR"), "ISO-8859-1"), app.result(CH, "requestLyric", map("path", song.getAbsolutePath())));
        assertNull(app.result(CH, "requestLyric", map("path", "/nowhere/x.mp3")));

        // Thumbnail: the retriever's frame at the middle of the video.
        File video = write(new File(root(), "Movies/v.mp4"), new byte[10]);
        // The duration is 10000 ms, so the middle is 5000 ms, which is 5_000_000 µs, the time at
        // which the 64x36 frame is registered.
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(video.getAbsolutePath()), 5_000_000, 64, 36,
                Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        // The call answers true at once; the result comes as an event with the mediaId as a long
        // and a file ending thumbs/7.jpg.
        assertEquals(true, app.result(CH, "requestThumbnail", map("mediaId", 7, "path", video.getAbsolutePath(), "reqWidth", 64, "reqHeight", 36)));
        ev = next(app, "mediaPath.event.thumbnail.extracted");
        assertEquals(7L, ev.get("id"));
        assertEquals(true, ev.get("success"));
        assertTrue(((String) ev.get("path")).endsWith("/thumbs/7.jpg"));
        assertTrue(new File((String) ev.get("path")).length() > 0);

        // Fourcc: the engine stand-in opens the song but finds no tracks; a missing file gives "".
        assertEquals("none,none", app.result(CH, "requestFourcc", map("path", song.getAbsolutePath())));
        assertEquals("", app.result(CH, "requestFourcc", map("path", "/nowhere/x.mp4")));
        assertEquals(Arrays.asList("none,none"), app.result(CH, "requestFourccWithList", map("paths", new ArrayList<>(Arrays.asList(song.getAbsolutePath(), "/nowhere/x.mp4")))));
        assertEquals(new ArrayList<>(), app.result(CH, "requestFourccWithList", map("paths", new ArrayList<>())));

        // check_charset: the whole argument is the path.
        StringBuilder text = new StringBuilder();
        // The sentence is repeated 20 times and written as EUC-KR bytes; check_charset takes the
        // bare path string as its argument, not a map.
        for (int i = 0; i < 20; i++) text.append("다람쥐 헌 쳇바퀴에 타고파. 키스의 고유조건은 입술끼리 만나야 하고 특별한 기술은 필요치 않다. ");
        File sub = write(new File(root(), "Movies/v.srt"), text.toString().getBytes(Charset.forName("EUC-KR")));
        assertEquals("EUC-KR", app.result(CH, "check_charset", sub.getAbsolutePath()));
        assertNull(app.result(CH, "check_charset", "/nowhere/x.srt"));
    }

    /**
     * Covers traverseSAF on a document tree, the tree picker round trip, and deleteMedia with one
     * existing and one missing path.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void safTreeAndDeletes() throws Exception {
        DartSide app = started();
        File tree = new File(Environment.getExternalStorageDirectory(), "Tree");
        write(new File(tree, "x.mp4"), new byte[3]);
        new File(tree, "folder").mkdirs();
        // The tree id primary:Tree maps to the Tree folder created above under external storage,
        // which holds two children.
        Uri treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Tree");

        List<Map<String, Object>> list = (List<Map<String, Object>>) app.result(CH, "traverseSAF", map("uri", treeUri.toString(), "takePermission", false));
        assertEquals(2, list.size());
        // The order of the children is not relied on; x.mp4 is picked by name.
        Map<String, Object> x = list.get(0).get("name").equals("x.mp4") ? list.get(0) : list.get(1);
        assertEquals(true, x.get("isFile"));
        assertEquals(false, x.get("isDirectory"));
        assertEquals(new File(tree, "x.mp4").lastModified(), ((Number) x.get("lastModified")).longValue());

        // requestSAF opens the tree picker; its result comes back as an event.
        assertEquals(true, app.result(CH, "requestSAF", null));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivity().getAction());
        // Request code 12345 with result -1 and the tree uri; the plugin must emit saf.completed
        // carrying that uri.
        app.activityResult(12345, -1, new Intent().setData(treeUri));
        assertEquals(treeUri.toString(), next(app, "mediaPath.event.saf.completed").get("uri"));

        String x1 = new File(tree, "x.mp4").getAbsolutePath();
        // Each path gets its own deleted.file event with success true only for x1, followed by a
        // summary of 1 success and 1 failure; the order of the two events is not assumed.
        app.result(CH, "deleteMedia", map("k1", x1, "k2", "/nowhere/y.mp4"));
        List<Map<String, Object>> deleted = Arrays.asList(next(app, "mediaPath.event.deleted.file"), next(app, "mediaPath.event.deleted.file"));
        for (Map<String, Object> d : deleted) assertEquals(d.get("file").equals(x1), d.get("success"));
        Map<String, Object> summary = next(app, "mediaPath.event.deleted.file.summary");
        assertEquals(1, summary.get("success"));
        assertEquals(1, summary.get("fail"));
        assertFalse(new File(x1).exists());
    }

    /** The host's retriever, counting its releases. */
    @Implements(MediaMetadataRetriever.class)
    public static class CountingRetriever extends TestProviders.Retriever {
        static final AtomicInteger released = new AtomicInteger();

        @Implementation
        protected void release() {
            released.incrementAndGet();
        }
    }

    /**
     * No frame or duration is registered for none.mp4, so extraction fails; the retriever must
     * still be released exactly once and no file may remain at the reported path.
     */
    @Test
    @Config(shadows = CountingRetriever.class)
    public void thumbnailWithoutAFrameFails() throws Exception {
        DartSide app = started();
        File video = write(new File(root(), "Movies/none.mp4"), new byte[10]);
        int released = CountingRetriever.released.get();
        app.result(CH, "requestThumbnail", map("mediaId", 8, "path", video.getAbsolutePath(), "reqWidth", 64, "reqHeight", 36));
        Map<String, Object> ev = next(app, "mediaPath.event.thumbnail.extracted");
        assertEquals(false, ev.get("success"));
        assertFalse(new File((String) ev.get("path")).exists());
        assertEquals(released + 1, CountingRetriever.released.get());
    }

    @Test
    public void quickFourccRequestsGetTheirOwnCodecs() throws Exception {
        DartSide app = started();
        String a = write(new File(root(), "Movies/a.mp4"), new byte[10]).getAbsolutePath(), none = "/nowhere/x.mp4";
        // Two single requests and two list requests, each with one existing and one missing path.
        Object[][] calls = {{"requestFourcc", map("path", a)}, {"requestFourccWithList", map("paths", new ArrayList<>(Arrays.asList(a)))},
                {"requestFourcc", map("path", none)}, {"requestFourccWithList", map("paths", new ArrayList<>(Arrays.asList(none)))}};
        Object[] got = new Object[4];
        // Every IO thread is busy while the four requests come, as on a loaded device.
        CountDownLatch busy = new CountDownLatch(1);
        // Queues at least 64 tasks on Dispatchers.IO (more on machines with more cores), all
        // blocked on the latch, so IO threads are taken when the four calls arrive.
        for (int i = 0; i < Math.max(64, Runtime.getRuntime().availableProcessors()); i++) {
            Dispatchers.getIO().dispatch(EmptyCoroutineContext.INSTANCE, () -> { try { busy.await(); } catch (InterruptedException e) { } });
        }
        for (int i = 0; i < 4; i++) {
            int n = i;
            // Each callback stores the reply's "result" in its own slot, so an answer sent to the
            // wrong request shows in the final comparison.
            app.dart.callFromDart(CH, new MethodCall((String) calls[n][0], calls[n][1]), r -> got[n] = ((Map<?, ?>) r).get("result"));
        }
        // Releasing the latch frees the IO threads so the queued requests can run.
        busy.countDown();
        // Pumps up to 500 times with 10 while any slot is still null.
        for (int t = 0; t < 500 && Arrays.asList(got).contains(null); t++) DartSide.pump(10);
        // Each request must get its own answer in order: the list forms are wrapped in lists, and
        // the missing file gives "" or an empty list.
        assertEquals(Arrays.asList("none,none", Arrays.asList("none,none"), "", Arrays.asList()), Arrays.asList(got));
    }
}
