/*
 * Exercises the main method channel through DartSide, with a freshly launched app for each test:
 * window and app control, storage figures, the media store, SD-card documents, thumbnails and the
 * initYoutubeWebview WebView, the sign-in SDK, a rename that needs consent, and MyService's
 * notification. Calls that need the user are sent with callFromDart and pumped briefly, so the
 * reply stays open; they are then closed by handing the activity a result with the request code
 * the plugin used.
 */
package com.weltabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ContentValues;
import android.graphics.drawable.Icon;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.DocumentsContract;
import android.webkit.WebView;
import com.yandex.authsdk.YandexAuthException;
import com.yandex.authsdk.YandexAuthToken;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import io.flutter.plugin.common.MethodCall;
import org.robolectric.RuntimeEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPluginTest {
  static final String CH = "com.weltabex.methodchannel.mainactivity";
  DartSide app;
  Application context;

  /**
   * Builds a map from alternating keys and values: args("a", 1) gives {a=1}, and args() gives an
   * empty map. Keys must be Strings and the count even, or the cast or the index fails.
   */
  static Map<String, Object> args(Object... keyValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
    return map;
  }

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    // Each test gets a new launch, which also resets the test providers and storage volumes.
    app = DartSide.launch();
  }

  Intent nextStarted() {
    Intent intent = shadowOf(app.activity).getNextStartedActivity();
    // A start made from the activity is recorded on the activity and one made from another context
    // on the application, so both are checked.
    return intent != null ? intent : shadowOf(context).getNextStartedActivity();
  }

  @Test
  public void appAndWindowControl() {
    // isPlayer, toast, go_to_homescreen, back and app_exit answer 0, while splashout answers true.
    assertEquals(0, app.result(CH, "isPlayer", true));
    assertEquals(true, app.result(CH, "splashout", null));
    assertEquals(0, app.result(CH, "toast", args("message", "hello", "isTop", true)));
    assertEquals("hello", ShadowToast.getTextOfLatestToast());
    // These two calls are not awaited, so the flag checks right after them need the handler to run
    // inside callFromDart.
    app.dart.callFromDart(CH, new MethodCall("translucent_enabled", null), r -> {});
    assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
    app.dart.callFromDart(CH, new MethodCall("translucent_disabled", null), r -> {});
    assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    // The install source DartSide.device set for the package.
    assertEquals("com.android.vending", app.result(CH, "getInstalledPackageName", null));
    // The Robolectric window has no display cutout, so all four insets are 0.
    assertEquals(args("top", 0, "bottom", 0, "left", 0, "right", 0), app.result(CH, "get_cutout_info", null));
    // test answers null and starts a share intent carrying a fixed link.
    assertNull(app.result(CH, "test", null));
    Intent share = nextStarted();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("https://test.com/test", share.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(0, app.result(CH, "go_to_homescreen", null));
    assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    assertEquals(0, app.result(CH, "back", null));
    // An unknown method gets a null envelope rather than an error.
    assertNull(app.call(CH, "no_such_method", null));
    assertEquals(0, app.result(CH, "app_exit", null));
    assertTrue(app.activity.isFinishing());
  }

  @Test
  public void storageFacts() {
    List<?> dirs = (List<?>) app.result(CH, "getExternalFilesDir", args("isMusic", true));
    // isMusic asks for the Music external files dir; only the first entry of the list is checked.
    assertTrue(((String) dirs.get(0)).endsWith("Music"));
    String path = context.getFilesDir().getPath();
    Map<?, ?> info = (Map<?, ?>) ((List<?>) app.result(CH, "storage_info", Arrays.asList(path))).get(0);
    assertEquals(path, info.get("path"));
    // The figures of the disk that holds the path: its size, and the bytes the app may still use.
    assertEquals(new File(path).getTotalSpace(), info.get("total"));
    // Usable space can change between the plugin's read and this one, so free may differ by up to
    // 64 << 20 = 67,108,864 bytes.
    assertEquals(new File(path).getUsableSpace(), (Long) info.get("free"), 64 << 20);
    // A path that does not exist answers an error instead of figures.
    assertTrue(app.call(CH, "storage_info", Arrays.asList(path + "/missing")).containsKey("error"));
    assertEquals(false, app.result(CH, "ext_perm_check", null));
    // ext_perm_check turns true after a persisted read permission on some tree is taken.
    context.getContentResolver().takePersistableUriPermission(Uri.parse("content://tree/x"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
    assertEquals(true, app.result(CH, "ext_perm_check", null));
  }

  @Test
  public void mediaStore() throws Exception {
    File video = new File(context.getCacheDir(), "a.mp4");
    Files.write(video.toPath(), new byte[] {1, 2, 3});
    // scanMedia answers an empty string on success, and an error whose value is an empty string
    // when path is missing.
    assertEquals("", app.result(CH, "scanMedia", args("path", video.getPath())));
    assertEquals("", app.call(CH, "scanMedia", args()).get("error"));
    String uri = (String) app.result(CH, "path2uri", args("path", video.getPath()));
    // The mp4 lands in the video collection of the external media store.
    assertTrue(uri.startsWith("content://media/external/video/media/"));
    assertEquals("a.mp4", app.result(CH, "getFileNameFromUri", args("uri", uri)));
    assertEquals("uri is empty", app.call(CH, "getFileNameFromUri", args()).get("message"));
    assertEquals(true, app.result(CH, "rename", args("path", video.getPath(), "rename", "b.mp4")));
    // The rename shows up as the row's new _display_name.
    assertEquals("b.mp4", TestProviders.row(Uri.parse(uri)).getAsString("_display_name"));
    // deleteMedia asks the user: declined answers false, accepted true.
    Map<String, Object>[] reply = new Map[1];
    app.dart.callFromDart(CH, new MethodCall("deleteMedia", args("paths", Arrays.asList(video.getPath()))), r -> reply[0] = (Map<String, Object>) r);
    DartSide.pump(50);
    // There is no reply yet, because the plugin waits for the user's answer to its delete request.
    assertNull(reply[0]);
    app.activityResult(MainPlugin.DELETE_PERMISSION_REQUEST, Activity.RESULT_CANCELED, null);
    assertEquals(false, reply[0].get("result"));
    app.dart.callFromDart(CH, new MethodCall("deleteMedia", args("paths", Arrays.asList(video.getPath()))), r -> reply[0] = (Map<String, Object>) r);
    DartSide.pump(50);
    app.activityResult(MainPlugin.DELETE_PERMISSION_REQUEST, Activity.RESULT_OK, null);
    assertEquals(true, reply[0].get("result"));
    // Without paths, deleteMedia answers false at once, with no request to the user.
    assertEquals(false, app.result(CH, "deleteMedia", args()));
    Map<?, ?> pending = (Map<?, ?>) app.result(CH, "createMediaFilePending", args("path", "/x", "name", "c.mp4"));
    // The file descriptor comes back as a /proc path, and the new row is marked pending with
    // is_pending 1.
    assertTrue(((String) pending.get("fd")).startsWith("/proc/"));
    assertEquals(1, TestProviders.row(Uri.parse((String) pending.get("uri"))).getAsInteger("is_pending").intValue());
    // Without a name the answer is null.
    assertNull(app.result(CH, "createMediaFilePending", args("path", "/x")));
    assertEquals(true, app.result(CH, "mediaStoreFileWrite", args("bytes", new byte[] {7, 8}, "fileName", "d.bin", "dirName", "Download/weltabex")));
    // In this setup the written bytes end up in the cache dir under the given file name.
    File written = new File(context.getCacheDir(), "d.bin");
    assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(written.toPath()));
  }

  /**
   * Sends a call without waiting and pumps 50 ms, so anything the plugin starts is recorded; the
   * one-slot array is filled when the reply arrives, which for calls that need the user is only
   * after activityResult.
   */
  Map<String, Object>[] pending(String method, Object arguments) {
    Map<String, Object>[] reply = new Map[1];
    app.dart.callFromDart(CH, new MethodCall(method, arguments), r -> reply[0] = (Map<String, Object>) r);
    DartSide.pump(50);
    return reply;
  }

  @Test
  public void sdCardFileOps() throws Exception {
    File sd = new File(context.getCacheDir(), "sd");
    sd.mkdirs();
    // The card volume gets the id 1234-5678, and the tree Uri below names the root of that volume.
    DartSide.sdcard(sd);
    // Without a persisted grant each call asks for access and answers false.
    assertEquals(false, app.result(CH, "ext_dir_create", args("paths", "a/b")));
    assertEquals(MainPlugin.EXTERNAL_PERMISSION_CODE, shadowOf(app.activity).getNextStartedActivityForResult().requestCode);
    // The reply stays open until the picker result arrives.
    Map<String, Object>[] granted = pending("sdcard_request_permission", null);
    assertEquals(MainPlugin.EXTERNAL_PERMISSION_CODE, shadowOf(app.activity).getNextStartedActivityForResult().requestCode);
    Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:");
    // Granting read and write on the card's root tree completes the request with true and lets the
    // later calls reach the folder.
    app.activityResult(MainPlugin.EXTERNAL_PERMISSION_CODE, Activity.RESULT_OK,
        new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    assertEquals(true, granted[0].get("result"));
    assertEquals(true, app.result(CH, "ext_dir_create", args("paths", "a/b")));
    assertTrue(new File(sd, "a/b").isDirectory());
    String dir = sd.getPath() + "/a/b";
    assertEquals(true, app.result(CH, "ext_file_create", args("folderPath", dir, "fileName", "f.txt")));
    assertTrue(new File(dir, "f.txt").exists());
    assertEquals(true, app.result(CH, "ext_file_write", args("path", dir + "/f.txt", "bytes", new byte[] {5, 6})));
    assertArrayEquals(new byte[] {5, 6}, Files.readAllBytes(new File(dir, "f.txt").toPath()));
    // A missing document or folder is not found elsewhere, and nothing done is answered false.
    assertEquals(false, app.result(CH, "ext_file_write", args("path", dir + "/x/f.txt", "bytes", new byte[] {9})));
    assertArrayEquals(new byte[] {5, 6}, Files.readAllBytes(new File(dir, "f.txt").toPath()));
    assertEquals(false, app.result(CH, "ext_file_write", args("path", dir + "/none.txt", "bytes", new byte[] {9})));
    assertEquals(false, app.result(CH, "ext_file_create", args("folderPath", dir + "/none", "fileName", "n.txt")));
    assertEquals(false, app.result(CH, "ext_file_rename", args("path", dir + "/none.txt", "name", "n.txt")));
    // ext_file_delete takes the path itself as its argument, not a map.
    assertEquals(false, app.result(CH, "ext_file_delete", dir + "/none.txt"));
    assertEquals(true, app.result(CH, "ext_file_write", args("path", dir + "/f.txt", "bytes", new byte[] {7})));
    assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(dir, "f.txt").toPath()));
    assertEquals(true, app.result(CH, "ext_file_rename", args("path", dir + "/f.txt", "name", "g.txt")));
    assertTrue(new File(dir, "g.txt").exists());
    assertEquals(true, app.result(CH, "ext_file_delete", dir + "/g.txt"));
    assertFalse(new File(dir, "g.txt").exists());
    // Without bytes, a write answers false.
    assertEquals(false, app.result(CH, "ext_file_write", args("path", dir + "/g.txt")));
    assertEquals(true, app.result(CH, "request_saf_permission", null));
    Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    // The picker's initial Uri ends in the document id's encoded colon, %3A, followed by a folder
    // name.
    assertTrue(picker.getParcelableExtra("android.provider.extra.INITIAL_URI").toString().endsWith("%3Akmplayer"));
  }

  @Test
  public void extractThumbnailAndYoutubeWebview() throws Exception {
    Bitmap frame = Bitmap.createBitmap(416, 216, Bitmap.Config.ARGB_8888);
    frame.eraseColor(Color.RED);
    // Frames are keyed in microseconds, so timeMs 1500 becomes 1,500,000.
    ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("/v.mp4"), 1500000L, frame);
    byte[] jpeg = (byte[]) app.result(CH, "extractThumbnail", args("videoPath", "/v.mp4", "timeMs", 1500));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
    // The 416-pixel-wide frame comes back 208 pixels wide, half its width.
    assertEquals(208, image.getWidth());
    java.awt.Color pixel = new java.awt.Color(image.getRGB(100, 50));
    // JPEG is lossy, so the red is checked within bounds rather than exactly.
    assertTrue(pixel.getRed() > 200 && pixel.getGreen() < 50 && pixel.getBlue() < 50);
    // Overlapping requests each get their own video's frame.
    Bitmap blue = Bitmap.createBitmap(416, 216, Bitmap.Config.ARGB_8888);
    blue.eraseColor(Color.BLUE);
    ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("/w.mp4"), 1500000L, blue);
    byte[][] jpegs = new byte[6][];
    for (int i = 0; i < jpegs.length; i++) {
      int n = i;
      // Even-numbered calls ask for the red video and odd-numbered ones for the blue, all sent
      // before any reply is pumped.
      app.dart.callFromDart(CH, new MethodCall("extractThumbnail", args("videoPath", n % 2 == 0 ? "/v.mp4" : "/w.mp4", "timeMs", 1500)),
          r -> jpegs[n] = (byte[]) ((Map<?, ?>) r).get("result"));
    }
    // 500 ms of pumping lets all six extractions finish; each reply must hold the color of its own
    // video.
    DartSide.pump(500);
    for (int i = 0; i < jpegs.length; i++) {
      int rgb = ImageIO.read(new ByteArrayInputStream(jpegs[i])).getRGB(100, 50);
      assertEquals(i % 2 == 0, new java.awt.Color(rgb).getRed() > 200);
    }
    assertEquals("videoPath not found", app.call(CH, "extractThumbnail", args()).get("error"));
    assertEquals("timeMs not found", app.call(CH, "extractThumbnail", args("videoPath", "/v.mp4")).get("error"));

    // Without an id the answer is false.
    assertEquals(false, app.result(CH, "initYoutubeWebview", args()));
    assertEquals(true, app.result(CH, "initYoutubeWebview", args("id", "vid42")));
    // The test finds the WebView by view id 0.
    WebView web = app.activity.findViewById(0);
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("videoId: 'vid42'"));
    // The page gets the video id in its script and a JavaScript interface named WeltaBex.
    assertNotNull(shadowOf(web).getJavascriptInterface("WeltaBex"));
    // A second init and the dispose destroy the WebView they detach.
    assertEquals(true, app.result(CH, "initYoutubeWebview", args("id", "vid43")));
    assertTrue(shadowOf(web).wasDestroyCalled());
    // Fetched again, since the second init put a new WebView in place.
    web = app.activity.findViewById(0);
    assertEquals(true, app.result(CH, "disposeYoutubeWebview", null));
    assertNull(app.activity.findViewById(0));
    assertTrue(shadowOf(web).wasDestroyCalled());
  }

  @Test
  public void yandexAuthAnswersTheTokenOrNothing() {
    Map<String, Object>[] reply = pending("requestYandexAuth", null);
    // The sign-in SDK is started for a result with request code 2323.
    assertEquals(2323, shadowOf(app.activity).getNextStartedActivityForResult().requestCode);
    app.activityResult(2323, Activity.RESULT_OK, new Intent().putExtra("com.yandex.authsdk.EXTRA_TOKEN", new YandexAuthToken("tok", 3600)));
    // expiresIn comes back as a Long.
    assertEquals(args("token", "tok", "expiresIn", 3600L), reply[0].get("result"));
    reply = pending("requestYandexAuth", null);
    app.activityResult(2323, Activity.RESULT_CANCELED, null);
    // A cancel answers both keys with null rather than an error.
    assertEquals(args("token", null, "expiresIn", null), reply[0].get("result"));
    // A sign-in that ends in an error answers an error.
    reply = pending("requestYandexAuth", null);
    app.activityResult(2323, Activity.RESULT_OK, new Intent().putExtra("com.yandex.authsdk.EXTRA_ERROR", new YandexAuthException("denied")));
    assertTrue(reply[0].containsKey("error"));
  }

  /** A media store whose rows belong to another app: changing one asks the user. */
  public static class OtherAppsMedia extends TestProviders.Media {
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      // The exception carries a RemoteAction whose PendingIntent the plugin can start to ask for
      // consent.
      PendingIntent consent = PendingIntent.getActivity(getContext(), 0, new Intent("consent"), PendingIntent.FLAG_IMMUTABLE);
      throw new RecoverableSecurityException(new SecurityException(), "not yours", new RemoteAction(Icon.createWithResource("com.weltabex", 1), "Allow", "Allow", consent));
    }
  }

  @Test
  public void declinedRenameAnswersFalse() throws Exception {
    // Registering under the media authority replaces, for this test, the provider that
    // DartSide.device set up.
    Robolectric.setupContentProvider(OtherAppsMedia.class, "media");
    File video = new File(context.getCacheDir(), "o.mp4");
    Files.write(video.toPath(), new byte[] {1});
    Map<String, Object>[] reply = pending("rename", args("path", video.getPath(), "rename", "p.mp4"));
    assertNull(reply[0]);
    // The declined consent comes back under DELETE_PERMISSION_REQUEST, the same code deleteMedia
    // uses.
    app.activityResult(MainPlugin.DELETE_PERMISSION_REQUEST, Activity.RESULT_CANCELED, null);
    assertEquals(false, reply[0].get("result"));
  }

  @Test
  public void myServiceShowsAndRemovesItsNotification() {
    // Built and started directly rather than through DartSide, with START_ACTION and startId 1.
    ServiceController<MyService> service = Robolectric.buildService(MyService.class, new Intent(MyService.START_ACTION)).create().startCommand(0, 1);
    Notification shown = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("title", shown.extras.getString(Notification.EXTRA_TITLE));
    // The same instance gets STOP_ACTION as startId 2 and leaves the foreground.
    service.withIntent(new Intent(MyService.STOP_ACTION)).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isForegroundStopped());
  }
}
