package com.weltabex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import io.flutter.plugin.common.MethodCall;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * The start: launches the app under Robolectric with the intent given as -Dintent=<json>, follows
 * SplashActivity to MainActivity, then plays the Dart side from the script -Dscript=<file> (standard input
 * without it) and prints every reply and event as one JSON line. Script lines:
 * call <channel> <method> [json args] | send <channel> [json message] | listen <event channel> [json args] |
 * intent <json> | result <requestCode> <resultCode> [json intent] | wait <ms>, and what Android or the user does
 * outside the app: grant <permission> | broadcast <json intent> | service <json intent> | key <keycode> |
 * focus <change> | widget <provider class> | media <uri> <durationMs> [json tracks] [json titles] |
 * frame <path> <timeMs> <colour> | press <action title> | show
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  private static synchronized void print(String kind, String channel, Object value) {
    try {
      System.out.println(new JSONObject().put(kind, channel).put("value", DartSide.toJson(value)));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  private final List<Integer> widgets = new ArrayList<>();

  @Test
  public void run() throws Exception {
    DartSide app = DartSide.launch(DartSide.intent(System.getProperty("intent")));
    hostServices(app);
    print("route", "initialRoute", app.activity.getFlutterEngine().getInitialRoute());
    String script = System.getProperty("script");
    try (BufferedReader reader = new BufferedReader(
        script == null ? new InputStreamReader(System.in) : new FileReader(script))) {
      for (String line; (line = reader.readLine()) != null; ) {
        runLine(app, line.trim(), widgets);
      }
    }
    DartSide.pump(200);
  }

  private static void runLine(DartSide app, String line, List<Integer> widgets) throws Exception {
    if (line.isEmpty() || line.startsWith("#")) {
      return;
    }
    String[] words = line.split("\\s+", 4);
    String[] head = line.split("\\s+", 3);
    String rest = head.length > 2 ? head[2] : null;
    switch (words[0]) {
      case "call":
        Object arguments = DartSide.parse(words.length > 3 ? words[3] : null);
        app.dart.callFromDart(words[1], new MethodCall(words[2], arguments), reply -> print("reply", words[1] + " " + words[2], reply));
        break;
      case "send":
        app.dart.callFromDart(words[1], DartSide.parse(rest), reply -> print("reply", words[1], reply));
        break;
      case "listen":
        app.dart.setDartHandler(words[1], (event, reply) -> {
          print("event", words[1], event);
          reply.reply(null);
        });
        app.dart.callFromDart(words[1], new MethodCall("listen", DartSide.parse(rest)), reply -> print("reply", words[1] + " listen", reply));
        break;
      case "intent":
        Intent intent = DartSide.intent(line.substring("intent".length()));
        app.controller.newIntent(intent);
        break;
      case "result":
        String data = words.length > 3 ? words[3] : null;
        app.activityResult(Integer.parseInt(words[1]), Integer.parseInt(words[2]), data == null ? null : DartSide.intent(data));
        break;
      case "grant":
        if (words[1].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
          ShadowSettings.setCanDrawOverlays(true);
        }
        shadowOf(app.activity.getApplication()).grantPermissions(words[1]);
        break;
      case "broadcast":
        app.activity.getApplication().sendBroadcast(DartSide.intent(line.substring("broadcast".length())));
        break;
      case "service":
        app.activity.getApplication().startService(DartSide.intent(line.substring("service".length())));
        break;
      case "key":
        int code = constant(KeyEvent.class, "KEYCODE_", words[1]);
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        break;
      case "focus":
        int change = constant(AudioManager.class, "AUDIOFOCUS_", words[1]);
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(app.activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest();
        if (focus == null) {
          print("error", "no audio focus was requested", line);
        } else {
          focus.listener.onAudioFocusChange(change);
        }
        break;
      case "widget":
        widgets.add(placeWidget(app, words[1]));
        break;
      case "media":
        giveMedia(words[1], Long.parseLong(words[2]), words.length > 3 ? line.split("\\s+", 4)[3] : null);
        break;
      case "frame":
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.parseColor(words[3]));
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(words[1]), Long.parseLong(words[2]) * 1000, frame);
        break;
      case "press":
        if (!app.press(line.substring("press".length()).trim())) {
          print("error", "no notification button", line);
        }
        break;
      case "show":
        show(app, widgets);
        break;
      case "wait":
        DartSide.pump(Long.parseLong(words[1]));
        app.deliverStartedServices();
        return;
      default:
        print("error", "unknown script line", line);
    }
    DartSide.pump(50);
    app.deliverStartedServices();
  }

  /** A number, or the named constant of the type: VOLUME_UP is KeyEvent.KEYCODE_VOLUME_UP. */
  private static int constant(Class<?> type, String prefix, String word) throws ReflectiveOperationException {
    return word.matches("-?\\d+") ? Integer.parseInt(word) : type.getField(prefix + word).getInt(null);
  }

  /** The user places a home-screen widget of the provider: its appwidget-provider xml names the initial layout. */
  private static int placeWidget(DartSide app, String provider) throws Exception {
    Class<? extends AppWidgetProvider> type = Class.forName(provider).asSubclass(AppWidgetProvider.class);
    ActivityInfo receiver = app.activity.getPackageManager().getReceiverInfo(new ComponentName(app.activity, type), PackageManager.GET_META_DATA);
    XmlResourceParser xml = app.activity.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
    while (xml.next() != XmlResourceParser.START_TAG) {
      // to the appwidget-provider element
    }
    int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
    return shadowOf(AppWidgetManager.getInstance(app.activity)).createWidget(type, layout);
  }

  /**
   * What the media engine (and the platform's retriever, for a local file) reads from the media: its duration, its
   * tracks [{"type": "video"|"audio", "codec", "width", "height", "language", "channels", "rate"}] and its titles
   * [{"name", "duration", "menu", "interactive"}].
   */
  private static void giveMedia(String uri, long duration, String rest) throws JSONException {
    JSONArray lists = rest == null ? new JSONArray() : new JSONArray("[" + rest.replaceFirst("\\]\\s+\\[", "],[") + "]");
    List<IMedia.Track> tracks = new ArrayList<>();
    for (int t = 0; lists.length() > 0 && t < lists.getJSONArray(0).length(); t++) {
      JSONObject track = lists.getJSONArray(0).getJSONObject(t);
      String codec = track.optString("codec", "none");
      int fourcc = 0;
      for (int i = codec.length() - 1; i >= 0; i--) {
        fourcc = fourcc << 8 | codec.charAt(i);
      }
      tracks.add(track.getString("type").equals("video")
          ? new IMedia.VideoTrack(codec, codec, fourcc, tracks.size(), 0, 0, 0, track.optString("language", null), null,
              track.optInt("height"), track.optInt("width"), 1, 1, 25, 1, 0, 0)
          : new IMedia.AudioTrack(codec, codec, fourcc, tracks.size(), 0, 0, 0, track.optString("language", null), null,
              track.optInt("channels", 2), track.optInt("rate", 48000)));
    }
    MediaPlayer.Title[] titles = null;
    if (lists.length() > 1) {
      JSONArray given = lists.getJSONArray(1);
      titles = new MediaPlayer.Title[given.length()];
      for (int i = 0; i < titles.length; i++) {
        JSONObject title = given.getJSONObject(i);
        titles[i] = new MediaPlayer.Title(title.optLong("duration"), title.optString("name"), title.optBoolean("interactive"), title.optBoolean("menu"));
      }
    }
    Media.give(uri, duration, titles, tracks.toArray(new IMedia.Track[0]));
    if (uri.startsWith("file:")) {
      ShadowMediaMetadataRetriever.addMetadata(Uri.parse(uri).getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
    }
  }

  /**
   * Prints what Android shows now: notifications, the activities the app started since the last show, the latest
   * dialog, the windows the app added, the WebViews over the activity, widgets, the latest toast, the music volume.
   */
  private static void show(DartSide app, List<Integer> widgets) {
    Application application = app.activity.getApplication();
    for (Notification notification : shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications()) {
      Map<String, Object> shown = new HashMap<>();
      shown.put("title", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
      shown.put("text", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
      List<String> actions = new ArrayList<>();
      for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
        actions.add(String.valueOf(action.title));
      }
      shown.put("actions", actions);
      print("show", "notification", shown);
    }
    List<Intent> activities = new ArrayList<>();
    for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
      activities.add(0, started); // the latest comes first
    }
    for (Intent started : activities) {
      Map<String, Object> shown = new HashMap<>();
      shown.put("component", started.getComponent() == null ? null : started.getComponent().getClassName());
      shown.put("action", started.getAction());
      shown.put("type", started.getType());
      shown.put("data", started.getDataString());
      Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      if (Intent.ACTION_CHOOSER.equals(started.getAction()) && shared != null) {
        shown.put("title", String.valueOf(started.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        shown.put("text", String.valueOf(shared.getCharSequenceExtra(Intent.EXTRA_TEXT)));
        Object streams = shared.getExtras() == null ? null : shared.getExtras().get(Intent.EXTRA_STREAM);
        shown.put("streams", String.valueOf(streams));
      }
      print("show", "activity", shown);
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog instanceof AlertDialog) {
      print("show", "dialog", Arrays.asList(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()),
          String.valueOf(shadowOf((AlertDialog) dialog).getMessage()), dialog.isShowing()));
    }
    for (View window : ((ShadowWindowManagerImpl) Shadow.extract(application.getSystemService(WindowManager.class))).getViews()) {
      if (((WindowManager.LayoutParams) window.getLayoutParams()).type > WindowManager.LayoutParams.LAST_SUB_WINDOW) {
        print("show", "window", window.getClass().getName());
      }
    }
    ViewGroup decor = (ViewGroup) app.activity.getWindow().getDecorView();
    for (int i = 0; i < decor.getChildCount(); i++) {
      if (decor.getChildAt(i) instanceof WebView) {
        ShadowWebView web = shadowOf((WebView) decor.getChildAt(i));
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        Map<String, Object> shown = new HashMap<>();
        shown.put("baseUrl", page == null ? null : page.baseUrl);
        shown.put("data", page == null ? null : page.data);
        shown.put("javascript", web.getLastEvaluatedJavascript());
        print("show", "webView", shown);
      }
    }
    for (int widget : widgets) {
      print("show", "widget", texts(shadowOf(AppWidgetManager.getInstance(application)).getViewFor(widget), new ArrayList<>()));
    }
    print("show", "toast", ShadowToast.getTextOfLatestToast());
    print("show", "musicVolume", app.activity.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  private static List<String> texts(View view, List<String> texts) {
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      texts(((ViewGroup) view).getChildAt(i), texts);
    }
    return texts;
  }

  /** The app's services exist, as Android would have them. */
  private static void hostServices(DartSide app) throws PackageManager.NameNotFoundException {
    Application application = RuntimeEnvironment.getApplication();
    for (ServiceInfo info : application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES).services) {
      try {
        app.host(Class.forName(info.name).asSubclass(Service.class));
      } catch (ClassNotFoundException ignored) {
        // A library's service that this build does not hold.
      }
    }
  }
}
