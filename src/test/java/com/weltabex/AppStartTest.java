/*
 * Covers start-up: what SplashActivity forwards to MainActivity for plain, torrent and
 * notification launches, which Flutter route MainActivity starts with, how long the splash holds
 * back drawing, and how the volume keys act.
 */
package com.weltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launchForwardsToMainActivityWithItsRoute() {
    Intent plain = DartSide.splashForward(new Intent(Intent.ACTION_MAIN));
    assertEquals(MainActivity.class.getName(), plain.getComponent().getClassName());
    // A launch that names no route is forwarded with the route /splash.
    assertEquals("/splash", plain.getStringExtra("route"));

    Intent torrent = new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:abc"));
    torrent.putExtra("route", "torrent");
    Intent forwarded = DartSide.splashForward(torrent);
    // The route extra gains a leading slash, and the VIEW intent's data Uri moves into the torrent
    // extra.
    assertEquals("/torrent", forwarded.getStringExtra("route"));
    assertEquals(Uri.parse("magnet:?xt=urn:btih:abc"), forwarded.getParcelableExtra("torrent"));

    Intent notification = new Intent("SELECT_NOTIFICATION");
    notification.putExtra("payload", "p");
    Intent reused = DartSide.splashForward(notification);
    // A notification intent keeps its action and extras and still gets the /splash route.
    assertEquals("SELECT_NOTIFICATION", reused.getAction());
    assertEquals("p", reused.getStringExtra("payload"));
    assertEquals("/splash", reused.getStringExtra("route"));
  }

  @Test
  public void mainActivityStartsFlutterAtTheGivenRouteAndKeepsTheSplashUntilSplashout() {
    DartSide app = DartSide.launch(new Intent().putExtra("route", "torrent"));
    assertEquals("/torrent", app.activity.getFlutterEngine().getInitialRoute());
    // The splash screen cancels each draw of the content until Dart calls splashout.
    ViewTreeObserver content = app.activity.findViewById(android.R.id.content).getViewTreeObserver();
    // dispatchOnPreDraw returns true when a listener cancels the draw.
    assertTrue(content.dispatchOnPreDraw());
    assertEquals(true, app.result(MainPlugin.CHANNEL, "splashout", null));
    assertFalse(content.dispatchOnPreDraw());
    MainActivity direct = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    // MainActivity started directly, with no route extra, opens the /player route.
    assertEquals("/player", direct.getFlutterEngine().getInitialRoute());
  }

  @Test
  public void volumeKeysAdjustTheMusicStream() {
    DartSide app = DartSide.launch();
    AudioManager audio = app.activity.getSystemService(AudioManager.class);
    assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    // DartSide set the music volume to 5, so one raise gives 6; the true shows the activity
    // consumed the key.
    assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    app.result(MainPlugin.CHANNEL, "isPlayer", true);
    assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    // After isPlayer the keys still drive the music stream: one lowering takes 6 back to 5.
    assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }
}
