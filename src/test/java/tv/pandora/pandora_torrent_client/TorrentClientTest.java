/*
 * Tests the torrent client end to end through the pigeon message channels, whose names begin with
 * API, and the EVENTS event channel. NotificationService is hosted by the test instead of being
 * started by Android. A typical test starts a session, adds a torrent built from a random
 * 300,000-byte movie that is already in the save folder, and then checks replies, events, files on
 * disk, the HTTP stream, notifications and preferences. Events are read strictly in order. event
 * skips the ones that do not match, so an awaited event must come after the call that causes it.
 * stop hides the service after each test if its server is still running.
 */
package tv.pandora.pandora_torrent_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import com.weltabex.DartSide;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TcpEndpoint;
import org.libtorrent4j.TorrentInfo;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** The torrent client through its pigeon channels and event channel, as the Dart side uses them. */
@RunWith(RobolectricTestRunner.class)
public class TorrentClientTest {
  private static final String API = "dev.flutter.pigeon.TorrentClientApi.";
  private static final String EVENTS = "tv.pandora.torrent_client_plugin.eventchannel";
  /**
   * Used as a hash that has no task in the session.
   */
  private static final String NO_HASH = "0000000000000000000000000000000000000000";
  private Application app;
  private DartSide dart;
  private NotificationService service;
  /**
   * Filled from Random(5) in launch, so every run gets the same bytes. At 16 KiB per piece this
   * makes 19 pieces: 18 full ones and one of 5,088 bytes.
   */
  private final byte[] movie = new byte[300_000];
  private File saveDir;

  /** The app with its service bound (Android creates the service; the host here hands it over). */
  @Before
  public void launch() {
    app = RuntimeEnvironment.getApplication();
    dart = DartSide.launch();
    service = dart.host(NotificationService.class);
    new Random(5).nextBytes(movie);
    // Keeps the part of the app's download path before its first "Android", so saveDir sits in the
    // shared Download folder of that volume.
    String root = app.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS)[0].getPath().split("Android")[0];
    saveDir = new File(root + "/Download/.weltabex");
  }

  @After
  public void stop() {
    if (service.isServerRunning()) {
      // Sends the service a "hide" start, as the notification path would, then pumps 1500 ms so
      // the stop is handled before the next test.
      service.onStartCommand(new Intent("hide"), 0, 1);
      DartSide.pump(1500);
    }
  }

  private Object send(String method, Object message) {
    // Every reply map holds either "error" or "result"; 20000 is passed as the wait for it.
    return dart.send(API + method, message, 20000);
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> result(String method, Object message) {
    Map<String, Object> reply = (Map<String, Object>) send(method, message);
    // The whole reply goes into the failure message, so a failed call shows its error.
    assertFalse(String.valueOf(reply), reply.containsKey("error"));
    return (Map<String, Object>) reply.get("result");
  }

  /**
   * Same pairing as the other tests: an odd count or a key that is not a String throws.
   */
  private static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  /** Hands the intents the app started the service with to the service, as Android would. */
  private void deliver() {
    DartSide.pump(50);
    // The pump comes first so that start requests made during the preceding call are queued before
    // they are handed over.
    dart.deliverStartedServices();
  }

  /** Waits for the event named, skipping the others; returns its message. */
  @SuppressWarnings("unchecked")
  private Map<String, Object> event(String name, String running) {
    // Blocks until a match arrives. running filters server_message events by their "running"
    // field, for example "started" or "stoped".
    while (true) {
      Map<String, Object> message = (Map<String, Object>) ((Map<String, Object>) dart.nextEvent(EVENTS, 20000)).get("message");
      if (name.equals(message.get("event")) && (running == null || running.equals(message.get("running")))) {
        return message;
      }
    }
  }

  private void startSession() {
    // Listening on the event channel is what binds the service; before this, calls answer with
    // errors.
    dart.listen(EVENTS, null);
    result("setAutoStopMode", map("value", false));
    result("sessionStart", map());
    deliver();
    // The session is only usable once the "started" server message has been read.
    event("server_message", "started");
    // A second after starting, the session re-adds the torrents of the resume files in cacheDir.
    DartSide.pump(1500);
  }

  /** A .torrent of one file in 16 KiB pieces (made here rather than by libtorrent, whose hashing maps the file). */
  private static byte[] torrent(String name, byte[] data) throws Exception {
    ByteArrayOutputStream pieces = new ByteArrayOutputStream();
    // One SHA-1 per 16384-byte slice; the last slice is cut at data.length. For 300,000 bytes that
    // gives 19 digests, 380 bytes in all.
    for (int at = 0; at < data.length; at += 16384) {
      pieces.write(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, at, Math.min(data.length, at + 16384))));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Bencoded dictionary keys must stay sorted: length, name, piece length, pieces. name.length()
    // equals the byte length only for ASCII names.
    out.write(("d4:infod6:lengthi" + data.length + "e4:name" + name.length() + ":" + name
        + "12:piece lengthi16384e6:pieces" + pieces.size() + ":").getBytes());
    pieces.writeTo(out);
    // The first e closes the info dictionary and the second closes the outer one.
    out.write("ee".getBytes());
    return out.toByteArray();
  }

  /** A .torrent made here of one file already in the save folder, added to the session. */
  private String addTorrent() throws Exception {
    saveDir.mkdirs();
    File file = new File(saveDir, "movie.mp4");
    // The file is written complete before the torrent is added, so checking alone reaches progress
    // 1.0 without any peer.
    Files.write(file.toPath(), movie);
    File torrent = new File(app.getFilesDir(), "movie.torrent");
    Files.write(torrent.toPath(), torrent("movie.mp4", movie));
    Map<String, Object> info = result("fetchTorrentFile", map("torrentFilePath", torrent.getPath(), "saveDir", saveDir.getPath()));
    String hash = (String) info.get("hash");
    result("addTorrentSession", map("hash", hash, "saveMoveDir", saveDir.getPath(), "prioritys", null));
    assertEquals(hash, event("add_torrent", null).get("hash"));
    // Finishing is reported as the float 1.0.
    assertEquals(1.0f, event("torrent_finished", null).get("progress"));
    // A finished torrent goes to its save folder (here where it is) and is paused as it seeds.
    assertEquals(hash, event("storage_changed", null).get("hash"));
    // Gives the move and pause time to settle before the caller goes on.
    DartSide.pump(500);
    return hash;
  }

  @Test
  public void sessionStartsPausesResumesAndStops() {
    // Before the event channel is listened to, the service is not bound.
    assertTrue(((Map<?, ?>) send("sessionPause", null)).containsKey("error"));
    // Disposed before any binding (background mode on), the client ends the process: no server runs.
    new PandoraTorrentClient(app).dispose();
    // ShadowProcess records the kill instead of ending the test JVM.
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    startSession();
    // The reply's result map nests the value under another "result" key.
    assertEquals(true, result("isServerRunning", null).get("result"));
    assertFalse(service.isPaused());
    result("sessionPause", null);
    event("server_message", "pause");
    // The paused state is visible on the service only after the "pause" server message.
    assertTrue(service.isPaused());
    result("sessionResume", null);
    event("server_message", "resume");
    result("loadTasks", null);
    result("sessionStop", null);
    deliver();
    // "stoped" is the spelling the event carries.
    event("server_message", "stoped");
    assertEquals(false, result("isServerRunning", null).get("result"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void fetchTorrentFileReadsItsInfo() throws Exception {
    dart.listen(EVENTS, null);
    DartSide.pump(50);
    File file = new File(app.getFilesDir(), "clip.mkv");
    Files.write(file.toPath(), movie);
    File torrent = new File(app.getFilesDir(), "a.torrent");
    Files.write(torrent.toPath(), torrent("clip.mkv", movie));
    // saveDir is only used to build each file's path; nothing is read from "/save".
    Map<String, Object> info = result("fetchTorrentFile", map("torrentFilePath", torrent.getPath(), "saveDir", "/save"));
    assertEquals("clip.mkv", info.get("name"));
    assertEquals(40, ((String) info.get("hash")).length());
    // Sizes and counts arrive as Long.
    assertEquals(300_000L, info.get("totalSize"));
    assertEquals(1L, info.get("fileCount"));
    Map<String, Object> first = ((List<Map<String, Object>>) info.get("files")).get(0);
    assertEquals("clip.mkv", first.get("name"));
    assertEquals("/save/clip.mkv", first.get("path"));
    // A missing path, a file that is no torrent and a magnet link without its uri answer empty.
    assertNull(result("fetchTorrentFile", map("saveDir", "/save")).get("hash"));
    assertNull(result("fetchTorrentFile", map("torrentFilePath", file.getPath())).get("hash"));
    assertNull(result("fetchMagnet", map("saveDir", "/save")).get("hash"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void tasksPauseResumeRenamePrioritiseMoveAndRemove() throws Exception {
    startSession();
    String hash = addTorrent();
    Map<String, Object> task = map("hash", hash);
    result("resumeTorrentTask", task);
    event("torrent_resumed", null);
    result("pauseTorrentTask", task);
    event("torrent_paused", null);
    // Renaming the file at index 0 renames it on disk; the contents must stay byte for byte the
    // same.
    result("renameFile", map("hash", hash, "index", 0, "name", "renamed.mp4"));
    assertEquals("renamed.mp4", ((List<Map<String, Object>>) event("file_renamed", null).get("files")).get(0).get("name"));
    assertArrayEquals(movie, Files.readAllBytes(new File(saveDir, "renamed.mp4").toPath()));
    result("filePriorityChange", map("hash", hash, "index", 0, "priority", 0));
    result("loadTasks", null);
    // loadTasks sends add_torrent again for each task, now carrying the priority set above.
    assertEquals(0, ((List<Map<String, Object>>) event("add_torrent", null).get("files")).get(0).get("priority"));
    // Moving to the folder it is already in should change nothing visible.
    result("moveSaveLocation", map("hash", hash, "movePath", saveDir.getPath()));
    // An unknown hash changes nothing; a known one without its fields fails.
    Map<String, Object> unknown = map("hash", NO_HASH, "index", 0, "name", "x", "priority", 1, "movePath", "/x");
    for (String method : new String[] {"pauseTorrentTask", "resumeTorrentTask", "renameFile", "filePriorityChange", "moveSaveLocation", "addTorrentSession"}) {
      // Each method given the unknown hash answers without an error.
      result(method, unknown);
    }
    // A known hash without index and name fails.
    assertTrue(((Map<?, ?>) send("renameFile", task)).containsKey("error"));
    // A save folder on no volume of the app is reported as an error.
    result("addTorrentSession", map("hash", hash, "saveMoveDir", "/elsewhere"));
    assertEquals(hash, event("torrent_error", null).get("hash"));
    // Option 0 keeps the downloaded file on disk.
    result("removeTorrentSession", map("hash", hash, "option", 0));
    assertEquals(hash, event("torrent_removed", null).get("hash"));
    assertTrue(new File(saveDir, "renamed.mp4").exists());
    DartSide.pump(700);
    // The pump lets the removal clear the service's task map.
    assertTrue(service.getHashTask().isEmpty());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void resumeDataIsSavedListedAndResumed() throws Exception {
    startSession();
    String hash = addTorrent();
    // Resume data is stored in cacheDir as the hash followed by "_torrent".
    File resume = new File(app.getCacheDir(), hash + "_torrent");
    // The resume file as written after the torrent finished, moved and paused.
    byte[] data = Files.readAllBytes(resume.toPath());
    resume.delete();
    result("saveResumeData", map("hash", hash));
    // Polls up to 100 times at 50 ms, about 5 s. length() is 0 both while the file is missing and
    // while it is empty.
    for (int i = 0; i < 100 && resume.length() == 0; i++) {
      DartSide.pump(50);
    }
    assertEquals(List.of(resume.getPath()), result("getFastResumeFileList", null).get("paths"));
    result("removeTorrentSession", map("hash", hash, "option", 0));
    event("torrent_removed", null);
    DartSide.pump(700);
    // After removal, its resume file is no longer listed.
    assertTrue(((List<Object>) result("getFastResumeFileList", null).get("paths")).isEmpty());
    // The bytes saved before the removal are enough to add the torrent back.
    result("fastResume", map("data", data));
    assertEquals(hash, event("add_torrent", null).get("hash"));
    assertTrue(service.getHashTask().containsKey(hash));
    // Data that is no resume data fails.
    assertTrue(((Map<?, ?>) send("fastResume", map("data", new byte[] {1, 2}))).containsKey("error"));
    // A stopped session lets its tasks go; started again, it loads its tasks.
    result("sessionStop", null);
    deliver();
    event("server_message", "stoped");
    assertTrue(service.getHashTask().isEmpty());
    DartSide.pump(1000);
    // A corrupt resume file is passed over (the app does not crash) and the others are re-added.
    Files.write(new File(app.getCacheDir(), "bad_torrent").toPath(), new byte[] {1, 2});
    Throwable[] crash = new Throwable[1];
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // Captures an exception thrown on any thread during the restart.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
    result("sessionStart", map());
    deliver();
    event("server_message", "started");
    assertEquals(hash, event("add_torrent", null).get("hash"));
    DartSide.pump(1000);
    // The old handler is restored before the assertion, so a failure does not leave the capturing
    // handler in place.
    Thread.setDefaultUncaughtExceptionHandler(before);
    assertNull(crash[0]);
    result("loadTasks", null);
  }

  @Test
  public void streamServesByteRanges() throws Exception {
    startSession();
    String hash = addTorrent();
    // -1 selects the largest file, on a fresh task too.
    assertTrue(((String) result("getStreamUrl", map("hash", hash, "fileIndex", -1)).get("streamUrl")).contains("/movie.mp4?id=" + hash + "&file=0&"));
    String url = (String) result("getStreamUrl", map("hash", hash, "fileIndex", 0)).get("streamUrl");
    assertEquals("http://127.0.0.1:3030/movie.mp4?id=" + hash + "&file=0&subidx=", url);
    // Re-adding a torrent the session holds (as a start does from the resume files) keeps its task.
    TorrentTask task = service.getHashTask().get(hash);
    result("fastResume", map("data", Files.readAllBytes(new File(app.getCacheDir(), hash + "_torrent").toPath())));
    DartSide.pump(500);
    // The second add must keep the same TorrentTask object, not replace it.
    assertSame(task, service.getHashTask().get(hash));
    HttpURLConnection http = get(url, "bytes=1000-2999");
    // An inclusive range of 1000-2999 asks for 2000 bytes and gets 206 with the total size 300000.
    assertEquals(206, http.getResponseCode());
    assertEquals("bytes 1000-2999/300000", http.getHeaderField("Content-Range"));
    byte[] part = new byte[2000];
    System.arraycopy(movie, 1000, part, 0, 2000);
    try (InputStream in = http.getInputStream()) {
      assertArrayEquals(part, in.readAllBytes());
    }
    http = get(url, "bytes=300000-");
    assertEquals(416, http.getResponseCode());
    assertEquals("bytes */300000", http.getHeaderField("Content-Range"));
    // A URL for a hash with no task answers 409.
    assertEquals(409, get(url.replace(hash, NO_HASH), "bytes=0-").getResponseCode());
    assertNull(result("getStreamUrl", map("hash", NO_HASH, "fileIndex", 0)).get("streamUrl"));
    result("setStreamingMode", map("hash", hash, "fileIndex", 0, "value", false));
    result("clearSeqDownload", map("hash", hash));
    // clearSeqDownload on an unknown hash fails, unlike the task methods above.
    assertTrue(((Map<?, ?>) send("clearSeqDownload", map("hash", NO_HASH))).containsKey("error"));
    // A request for pieces that no peer brings ends (409) once the task leaves streaming.
    File other = new File(app.getFilesDir(), "other.torrent");
    // All-zero data that no file or peer holds, so its pieces never arrive.
    Files.write(other.toPath(), torrent("other.mp4", new byte[300_000]));
    String otherHash = (String) result("fetchTorrentFile", map("torrentFilePath", other.getPath())).get("hash");
    result("addTorrentSession", map("hash", otherHash, "saveMoveDir", saveDir.getPath()));
    assertEquals(otherHash, event("add_torrent", null).get("hash"));
    url = (String) result("getStreamUrl", map("hash", otherHash, "fileIndex", 0)).get("streamUrl");
    result("setStreamingMode", map("hash", otherHash, "fileIndex", 0, "value", false));
    // With streaming turned off, the waiting request ends with 409 instead of hanging.
    assertEquals(409, get(url, "bytes=0-").getResponseCode());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void streamingDownloadCountsEveryPreparedBlock() throws Exception {
    startSession();
    result("setAllowMobileDataMode", map("value", true));
    // A seeder on 127.0.0.1 sends the movie at 128 KiB/s: several 16 KiB blocks finish in each 500 ms.
    File seed = new File(app.getFilesDir(), "seed");
    seed.mkdirs();
    Files.write(new File(seed, "movie.mp4").toPath(), movie);
    File torrent = new File(app.getFilesDir(), "movie.torrent");
    Files.write(torrent.toPath(), torrent("movie.mp4", movie));
    SessionManager seeder = new SessionManager();
    seeder.start(new SessionParams(new SettingsPack()));
    seeder.download(new TorrentInfo(torrent), seed);
    String hash = (String) result("fetchTorrentFile", map("torrentFilePath", torrent.getPath())).get("hash");
    result("addTorrentSession", map("hash", hash, "saveMoveDir", saveDir.getPath()));
    event("add_torrent", null);
    result("getStreamUrl", map("hash", hash, "fileIndex", 0));
    // Waits up to 100 × 50 ms for the seeder to finish checking its complete copy.
    for (int i = 0; i < 100 && !seeder.find(Sha1Hash.parseHex(hash)).status().isSeeding(); i++) {
      DartSide.pump(50);
    }
    // 128 KiB/s is 131,072 bytes per second, so the 300,000-byte movie takes a little over two
    // seconds to arrive.
    seeder.find(Sha1Hash.parseHex(hash)).setUploadLimit(128 * 1024);
    // The peer is connected by hand because DHT and local discovery are off in every session.
    service.getHashTask().get(hash).getHandle().swig().connect_peer(new TcpEndpoint("127.0.0.1", seeder.swig().listen_port()).swig());
    double prepared = 0;
    for (Map<String, Object> m = null; m == null || !"torrent_finished".equals(m.get("event")); ) {
      m = (Map<String, Object>) ((Map<String, Object>) dart.nextEvent(EVENTS, 20000)).get("message");
      // Keeps the prepareProgress of the last block_finished event seen before torrent_finished.
      prepared = "block_finished".equals(m.get("event")) ? (Double) m.get("prepareProgress") : prepared;
    }
    seeder.stop();
    // The last progress sent counts the prepared blocks finished by then (all but the last few).
    assertTrue("prepareProgress " + prepared, prepared > 55);
  }

  private static HttpURLConnection get(String url, String range) throws Exception {
    // Opening the connection sends nothing yet; the request goes out on the first getResponseCode
    // or getInputStream.
    HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
    http.setRequestProperty("Range", range);
    http.setReadTimeout(20000);
    return http;
  }

  @Test
  public void notificationsAndSettings() {
    startSession();
    result("showNotification", map("title", "Torrent", "content", "2 files", "id", 7));
    deliver();
    // showNotification takes effect only once the start intent is delivered, and it makes the
    // service foreground.
    Notification shown = shadowOf(service).getLastForegroundNotification();
    assertEquals("Torrent", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("2 files", shown.extras.getString(Notification.EXTRA_TEXT));
    result("updateNotification", map("title", "T", "content", "c", "id", 7, "progress", 0.5));
    deliver();
    // The updated notification is read from the notification manager under id 52332, not under the
    // id 7 that was passed.
    Notification updated = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(52332);
    assertEquals("c", updated.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(1, updated.actions.length);
    // A title without an id fails.
    assertTrue(((Map<?, ?>) send("showNotification", map("title", "no id"))).containsKey("error"));
    // The notification's EXIT action stops the session.
    Notification.Action exit = shown.actions[0];
    assertEquals("EXIT", exit.title);
    // Replays the saved EXIT pending intent into the service, as tapping the action would.
    service.onStartCommand(shadowOf(exit.actionIntent).getSavedIntent(), 0, 2);
    event("server_message", "stoped");
    assertFalse(service.isServerRunning());
    result("hideNotification", map());
    deliver();

    // Background mode reads as true before it is ever set.
    assertEquals(true, result("getBackgroundMode", null).get("value"));
    result("setBackgroundMode", map("value", false));
    assertEquals(false, result("getBackgroundMode", null).get("value"));
    result("setAllowMobileDataMode", map("value", true));
    result("setAutoStopMode", map("value", true));
    // Each setter persists to this preferences file under its own key.
    SharedPreferences prefs = app.getSharedPreferences("tv.pandora.torrent.client", Context.MODE_PRIVATE);
    assertFalse(prefs.getBoolean("is_background_mode", true));
    assertTrue(prefs.getBoolean("allow_mobile", false));
    assertTrue(prefs.getBoolean("complete_stop_session", false));
  }
}
