/*
 * Tests PlaybackService through the video-player channel. Each test launches a DartSide, runs
 * init, takes the hosted service and creates one player for song.mp4 with
 * VideoPlayerPluginTest.create; call then sends methods with that player's texture id. The tests
 * cover the foreground notification and its buttons, media-session commands, audio focus, the
 * popup window and the home-screen widget.
 */
package tv.pandora.vlcplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.pandora.vlcplayer.player.VideoPlayerPluginTest.CH;
import static tv.pandora.vlcplayer.player.VideoPlayerPluginTest.args;
import static tv.pandora.vlcplayer.player.VideoPlayerPluginTest.create;
import static tv.pandora.vlcplayer.player.VideoPlayerPluginTest.until;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import com.weltabex.DartSide;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import tv.pandora.vlcplayer.R;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
  DartSide app;
  PlaybackService service;
  int id;

  @Before
  public void start() {
    app = DartSide.launch();
    app.result(CH, "init", null);
    service = app.host(PlaybackService.class);
    id = create(app, "song.mp4", null);
  }

  @After
  public void stop() {
    // The service is destroyed only if it is still the current one, because a test may already
    // have ended it through playListCompleted.
    if (PlaybackService.Companion.getService().getValue() == service) service.onDestroy();
  }

  Object call(String method, Object... kv) {
    return app.result(CH, method, args(id, kv));
  }

  Notification notification() {
    return shadowOf(service).getLastForegroundNotification();
  }

  @Test
  public void notificationSessionAndAudioFocus() {
    Notification n = notification();
    assertEquals("Title song.mp4", n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
    // actions[2] is the play/pause slot; its label flips between Pause and Play.
    assertEquals("Pause", n.actions[2].title.toString());

    // Media session commands reach the player and Dart.
    MediaSessionCallback session = new MediaSessionCallback(service);
    session.onSeekTo(30000);
    // A negative value is relative to the current time: 30000 - 10000 = 20000.
    session.onSeekTo(-10000); // back from the current time
    assertEquals(20000L, service.getTime());
    session.onFastForward();
    // Fast forward adds 5000 ms here: 20000 becomes 25000.
    assertEquals(25000L, service.getTime());
    // The notification's Pause button goes through the media session to the player.
    assertTrue(app.press("Pause"));
    assertFalse(service.isPlaying());
    // This waits for the pause event to reach Dart before reading the rebuilt notification.
    until(app, id, "pause");
    assertEquals("Play", notification().actions[2].title.toString());
    service.play();
    assertTrue(service.isPlaying());

    // Losing audio focus pauses.
    AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    // The listener of the last focus request receives AUDIOFOCUS_LOSS, as the system would send
    // it.
    shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertFalse(service.isPlaying());

    // Repeat status reaches the notification's sequence icon; hidden notifications stay hidden.
    call("currentRepeatStatus", "status", 1);
    // Repeat status 1 shows the repeat-all icon in slot actions[4].
    assertEquals(R.drawable.ic_repeat_sel_all, notification().actions[4].getIcon().getResId());
    // Its shuffle and sequence buttons ask Dart through the player.
    service.sendBroadcast(new Intent("custom_action_shuffle").setPackage(service.getPackageName()));
    // The shuffle button makes the player ask Dart to set repeat status 3.
    assertEquals(3, until(app, id, "setRepeatStatus").get("value"));
    service.sendBroadcast(new Intent("custom_action_sequence").setPackage(service.getPackageName()));
    until(app, id, "getRepeatStatus");
    call("setNotificationVisible", "value", false);
    // Hiding the notification takes the service out of the foreground, and showing it brings the
    // service back.
    assertTrue(shadowOf(service).isForegroundStopped());
    call("setNotificationVisible", "value", true);
    assertFalse(shadowOf(service).isForegroundStopped());

    // Stopped with no client bound, the service is destroyed and its notification goes.
    call("playListCompleted");
    // The pump lets the posted shutdown run before the notifications are read.
    DartSide.pump(50);
    assertTrue(shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
  }

  @Test
  public void popupWithAndWithoutPermission() {
    // Without overlay permission, switchToPopup opens a dialog instead of a popup.
    ShadowSettings.setCanDrawOverlays(false);
    call("switchToPopup");
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(service.getPopupPlaying());
    // Request code 1001 with result code 0 answers that dialog, and the service then reports
    // switchToPopupByNative to Dart.
    app.activityResult(1001, 0, null);
    until(app, id, "switchToPopupByNative");

    ShadowSettings.setCanDrawOverlays(true);
    DartSide.pump(1100); // the popup is ready a second after play
    call("switchToPopup");
    assertTrue(service.getPopupPlaying());
    assertEquals(true, until(app, id, "androidPopupPlaying").get("value"));
    call("clearPopup");
    assertFalse(service.getPopupPlaying());
    assertEquals(false, until(app, id, "androidPopupPlaying").get("value"));
  }

  @Test
  public void widgetShowsTitle() {
    AppWidgetManager manager = AppWidgetManager.getInstance(service);
    int widget = shadowOf(manager).createWidget(VideoWidgetB.class, R.layout.widget_b);
    service.executeUpdate();
    // The widget is updated asynchronously, so it is polled up to 100 times with 20 ms pumps,
    // about two seconds in all.
    for (int i = 0; i < 100; i++) {
      TextView title = shadowOf(manager).getViewFor(widget).findViewById(R.id.songName);
      if ("Title song.mp4".contentEquals(title.getText())) return;
      DartSide.pump(20);
    }
    throw new AssertionError("widget has no title");
  }
}
