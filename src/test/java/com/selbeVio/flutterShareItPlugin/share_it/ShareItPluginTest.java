/*
 * Drives the share plugin's shareItAndroid method through DartSide and reads the intent it starts:
 * each started activity is a chooser whose EXTRA_INTENT holds the actual share intent. A single
 * text item goes out as EXTRA_TEXT, a single file as a content Uri from the app's file provider,
 * and several items as ACTION_SEND_MULTIPLE. Bad arguments answer an error and start nothing.
 */
package com.selbeVio.flutterShareItPlugin.share_it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import com.weltabex.DartSide;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareItPluginTest {
  /**
   * Builds one share item map; these tests pair shareAsPlainText true with text content and false
   * with a file path.
   */
  static Map<String, Object> item(String type, String content, boolean plain) {
    Map<String, Object> map = new HashMap<>();
    map.put("type", type);
    map.put("content", content);
    map.put("shareAsPlainText", plain);
    map.put("title", "Sharing");
    return map;
  }

  @Test
  public void sharesTextFilesAndSeveralItems() throws Exception {
    Application context = RuntimeEnvironment.getApplication();
    DartSide app = DartSide.launch();
    assertEquals(true, app.result("shareit", "shareItAndroid", Arrays.asList(item("text/plain", "hi", true))));
    Intent send = shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));

    File file = new File(context.getFilesDir(), "clip.mp4");
    // The file must exist for the plugin to share it; the missing path further down shows the
    // other case.
    Files.write(file.toPath(), new byte[] {4, 2});
    assertEquals(true, app.result("shareit", "shareItAndroid", Arrays.asList(item("video/mp4", file.getPath(), false))));
    send = shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.weltabex.shareit.fileprovider", uri.getAuthority());
    // The test expects the provider to serve a file in the app's files directory under
    // /files/<name>.
    assertEquals("/files/clip.mp4", uri.getPath());

    assertEquals(true, app.result("shareit", "shareItAndroid", Arrays.asList(item("text/plain", "hi", true), item("video/mp4", file.getPath(), false))));
    send = shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    // Of the two items only the file becomes a stream, so the list holds one Uri.
    assertEquals(1, ((List<?>) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM)).size());

    // A missing file is answered with an error; nothing is shared.
    assertTrue(app.call("shareit", "shareItAndroid", Arrays.asList(item("video/mp4", "/missing.mp4", false))).containsKey("error"));
    assertNull(shadowOf(context).getNextStartedActivity());
    assertEquals("Incorrect arguments", app.call("shareit", "shareItAndroid", Arrays.asList("x")).get("error"));
    assertNull(shadowOf(context).getNextStartedActivity());
    // An unknown method gets a null envelope, which is how call reports a method the plugin does
    // not implement.
    assertNull(app.call("shareit", "other", null));
  }
}
