package com.weltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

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

  /** Records the volume adjustments (Robolectric's audio service makes none). */
  @Implements(AudioManager.class)
  public static class RecordingAudioManager extends ShadowAudioManager {
    static final List<List<Integer>> adjusted = new ArrayList<>();

    @Implementation
    protected void adjustStreamVolume(int streamType, int direction, int flags) {
      adjusted.add(Arrays.asList(streamType, direction, flags));
    }
  }

  @Test
  @Config(shadows = RecordingAudioManager.class)
  public void volumeKeysAdjustTheMusicStreamShowingThePanelOutsideThePlayer() {
    DartSide app = DartSide.launch();
    RecordingAudioManager.adjusted.clear();
    assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    app.result(MainPlugin.CHANNEL, "isPlayer", true);
    assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    assertEquals(Arrays.asList(
        Arrays.asList(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 1),
        Arrays.asList(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0)), RecordingAudioManager.adjusted);
  }
}
