/*
 * Checks that calls on the yt_plugin channel drive a WebView player placed in the activity's
 * window. playerInit loads an HTML page built from the video id and start time. Later player calls
 * become JavaScript evaluated in that WebView, while flip, mirror and pinch scale are applied
 * through the view's scaleX and scaleY. The test then detaches the engine's plugins and adds a new
 * YtPlugin, showing that its calls fail with no activity attached and succeed once one is.
 */
package com.weltabex.ytplugin.yt_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import com.weltabex.DartSide;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YtPluginTest {
  static final String CH = "yt_plugin";

  /**
   * Pairs alternate key, value. An odd count throws ArrayIndexOutOfBoundsException at keyValues[i
   * + 1], and a key that is not a String throws ClassCastException.
   */
  static Map<String, Object> args(Object... keyValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
    return map;
  }

  @Test
  public void playerMethodsDriveTheWebViewPlayer() {
    DartSide app = DartSide.launch();
    // Without videoID the call answers with an error map, not with a result.
    assertEquals("videoID not found", app.call(CH, "playerInit", args()).get("message"));
    assertNull(app.result(CH, "playerInit", args("videoID", "abc", "startAt", 30, "mirrorMode", true)));
    // The player WebView is looked up as the first child of the window's decor view.
    WebView web = (WebView) ((ViewGroup) app.activity.getWindow().getDecorView()).getChildAt(0);
    String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
    assertTrue(page.contains("videoId: 'abc'") && page.contains("'start': 30,"));
    // With mirrorMode true the view is flipped horizontally, so scaleX is -1 and scaleY stays 1.
    assertEquals(-1f, web.getScaleX(), 0f);
    assertEquals(1f, web.getScaleY(), 0f);
    app.result(CH, "play", null);
    assertEquals("play()", shadowOf(web).getLastEvaluatedJavascript());
    app.result(CH, "pause", null);
    assertEquals("pause()", shadowOf(web).getLastEvaluatedJavascript());
    app.result(CH, "rateChange", args("rate", 1.5));
    assertEquals("setPlaybackRate(1.5)", shadowOf(web).getLastEvaluatedJavascript());
    app.result(CH, "setPlaybackQuality", args("value", "hd720"));
    assertEquals("setPlaybackQuality('hd720')", shadowOf(web).getLastEvaluatedJavascript());
    app.result(CH, "seekTo", args("pos", 12));
    assertEquals("seekTo(12, true)", shadowOf(web).getLastEvaluatedJavascript());
    app.result(CH, "verticalFlip", args("isOn", true));
    app.result(CH, "mirrorMode", args("isOn", false));
    app.result(CH, "gestureScaleUpdate", args("scale", 2.0));
    // With vertical flip on, mirror off and scale 2, the result is scaleX 2 and scaleY -2: the
    // scale multiplies the flip signs.
    assertEquals(2f, web.getScaleX(), 0f);
    assertEquals(-2f, web.getScaleY(), 0f);
    assertNull(app.call(CH, "no_such_method", null));
    app.result(CH, "dispose", null);
    // dispose takes the WebView out of its parent.
    assertNull(web.getParent());

    // A handler answers every call with an error while no activity is attached.
    FlutterEngine engine = app.activity.getFlutterEngine();
    engine.getPlugins().detachFromActivity();
    engine.getPlugins().add(new YtPlugin());
    // The error reply carries the code "-1".
    assertEquals("-1", app.call(CH, "play", null).get("error"));
    // Once an activity is attached, the same handler takes calls.
    engine.getPlugins().attachToActivity(app.activity);
    assertNull(app.result(CH, "play", null));
  }
}
