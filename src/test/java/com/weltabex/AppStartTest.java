package com.weltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import org.robolectric.RuntimeEnvironment;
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
    assertEquals("/splash", plain.getStringExtra("route"));

    Intent torrent = new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:abc"));
    torrent.putExtra("route", "torrent");
    Intent forwarded = DartSide.splashForward(torrent);
    assertEquals("/torrent", forwarded.getStringExtra("route"));
    assertEquals(Uri.parse("magnet:?xt=urn:btih:abc"), forwarded.getParcelableExtra("torrent"));

    Intent notification = new Intent("SELECT_NOTIFICATION");
    notification.putExtra("payload", "p");
    Intent reused = DartSide.splashForward(notification);
    assertEquals("SELECT_NOTIFICATION", reused.getAction());
    assertEquals("p", reused.getStringExtra("payload"));
    assertEquals("/splash", reused.getStringExtra("route"));
  }

  @Test
  public void mainActivityStartsFlutterAtTheGivenRouteAndKeepsTheSplashUntilSplashout() {
    DartSide app = DartSide.launch(new Intent().putExtra("route", "torrent"));
    assertEquals("/torrent", app.activity.getFlutterEngine().getInitialRoute());
    assertEquals(true, app.result(MainPlugin.CHANNEL, "splashout", null));
    MainActivity direct = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    assertEquals("/player", direct.getFlutterEngine().getInitialRoute());
  }

  @Test
  public void volumeKeysAdjustTheMusicStream() {
    DartSide app = DartSide.launch();
    AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }
}
