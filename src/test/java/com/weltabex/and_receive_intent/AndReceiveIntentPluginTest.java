/*
 * Drives the intent plugin through a launched Flutter host the way the Dart side would. Intents
 * reach the running activity through newIntent, and whatever the plugin derives from each one
 * comes back as the next event on the EV stream. Method calls on CH read the stored text, clear
 * it, resolve a content URI or close a descriptor. setUp gives each test a fresh host that is
 * already subscribed to EV. The media test first registers provider authorities and rows in
 * TestProviders, then checks how each kind of stream URI becomes a file URI, a real path, a local
 * copy or an fd string.
 */
package com.weltabex.and_receive_intent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import com.weltabex.DartSide;
import com.weltabex.TestProviders;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndReceiveIntentPluginTest {
  static final String CH = "weltabex.com/messages";
  static final String EV = "weltabex.com/events-path";
  DartSide app;

  @Before
  public void setUp() {
    // A new host per test means stored text or pending intents from one test never reach the next.
    app = DartSide.launch();
    app.listen(EV, "text");
  }

  /**
   * Hands the intent to the activity as a new intent, then returns the next EV event, with 3000
   * passed to nextEvent as its wait. Events are read in order, so a test must take every event an
   * intent produces before it sends another.
   */
  Object receive(Intent intent) {
    app.controller.newIntent(intent);
    return app.nextEvent(EV, 3000);
  }

  /**
   * Builds the share intent that the media cases send: a video/mp4 type with the given URI as
   * EXTRA_STREAM.
   */
  static Intent share(Uri stream) {
    return new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, stream);
  }

  @Test
  public void textLinksAndRoutesReachDart() {
    // Shared while the app is not running: the share starts MainActivity, whose intent the plugin reads.
    DartSide cold = DartSide.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared"));
    // The text of the intent the activity was launched with is returned, even though no newIntent
    // was ever sent to that host.
    assertEquals("shared", cold.result(CH, "getInitialText", null));
    assertEquals("hello", receive(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")));
    // After a new text intent, getInitialText reports the latest text received, not the launch
    // text.
    assertEquals("hello", app.result(CH, "getInitialText", null));
    // A Uri put under the "torrent" extra comes back as its string form, with no permission or
    // provider step.
    assertEquals("magnet:?xt=urn:btih:abc", receive(new Intent().putExtra("torrent", Uri.parse("magnet:?xt=urn:btih:abc"))));
    assertEquals("/torrent", receive(new Intent().putExtra("route", "/torrent")));
    // reset answers null, and afterwards the stored text is gone as well.
    assertNull(app.result(CH, "reset", null));
    assertNull(app.result(CH, "getInitialText", null));
    // A file URI passes through unchanged, and a call without a "uri" key answers null rather than
    // an error.
    assertEquals("file:///x.mp4", app.result(CH, "parserContentUri", Collections.singletonMap("uri", "file:///x.mp4")));
    assertNull(app.result(CH, "parserContentUri", Collections.emptyMap()));
    assertNull(app.call(CH, "no_such_method", null));
  }

  @Test
  public void mediaStreamsReachDartAsPaths() throws Exception {
    // Only content URIs whose authority is registered here are served by the test providers.
    TestProviders.Media.register("com.test.files", "com.android.externalstorage.documents", "com.google.android.apps.docs.storage");
    // Without storage permission Dart is asked first; permissionok handles the intent again.
    Intent first = share(TestProviders.add("content://com.test.files/data", "/sdcard/Movies/a.mp4", "a.mp4", 1, "video/mp4"));
    // The first intent stops at the permission request; it is not resolved until permissionok is
    // called.
    assertEquals("permission", receive(first));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    assertNull(app.result(CH, "permissionok", null));
    // Once permissionok runs, the intent held from the first share is handled again, and its row's
    // path arrives as a file URI.
    assertEquals("file:///sdcard/Movies/a.mp4", app.nextEvent(EV, 3000));
    // A stream without a path is found in the media store by name and size.
    Uri clip = TestProviders.add("content://media/external/video/media/", "/sdcard/Movies/clip.mp4", "clip.mp4", 4, "video/mp4");
    // This row has no path of its own. The clip.mp4 name and size 4 match the media store row
    // added just above, so that row's path is reported.
    assertEquals("file:///sdcard/Movies/clip.mp4", receive(share(TestProviders.add("content://com.test.files/named", null, "clip.mp4", 4, "video/mp4"))));
    assertEquals("file:///sdcard/Movies/clip.mp4", app.result(CH, "parserContentUri", Collections.singletonMap("uri", clip.toString())));
    // A storage document not in the media store: its real path.
    Uri doc = TestProviders.add("content://com.android.externalstorage.documents/document/primary%3AMovies%2Fb.mp4", null, "b.mp4", 9, "video/mp4");
    // The document id, primary:Movies/b.mp4 once decoded, is joined to the external storage
    // directory.
    assertEquals(Environment.getExternalStorageDirectory().getPath() + "/Movies/b.mp4", receive(share(doc)));
    // A torrent file from Google Drive is copied to a local file.
    File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "src.torrent");
    Files.write(source.toPath(), new byte[] {1, 2, 3});
    Uri drive = TestProviders.add("content://com.google.android.apps.docs.storage/document/acc%3D1%3Bdoc%3D2", null, "t.torrent", 3, "application/x-bittorrent");
    // The row just added is the drive row; its "file" column lets the provider serve the bytes of
    // source.
    TestProviders.rows.get(TestProviders.rows.size() - 1).put("file", source.getPath());
    String copy = (String) receive(new Intent().putExtra("torrent", drive));
    // The event holds the path of a new local copy, and that copy must contain the provider's
    // three bytes.
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(copy).toPath()));
    // A provider's own file opens as a file descriptor.
    Uri own = TestProviders.add("content://com.test.files/own", source.getPath(), "own.mp4", 3, "video/mp4");
    String fd = (String) receive(new Intent(Intent.ACTION_VIEW, own));
    assertTrue(fd, fd.startsWith("fd://") && fd.endsWith(",own.mp4," + own + ",true"));
    // closeFD answers, and leaves no descriptor of its own open.
    int open = new File("/proc/self/fd").list().length;
    assertNull(app.result(CH, "closeFD", Collections.singletonMap("fd", Integer.parseInt(fd.substring(5, fd.indexOf(','))))));
    assertEquals(open, new File("/proc/self/fd").list().length);
  }
}
