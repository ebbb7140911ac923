/*
 * Brings up MainActivity the way the device would and then plays Dart against it: calls go in
 * through the engine's DartExecutor, and replies and event-channel messages come back through
 * queues that are polled while the main looper is pumped. launch must come first, because device()
 * resets the shared provider state and storage volumes before the activity exists. Services the
 * app talks to are built by host and then fed by deliverStartedServices or press. The static JSON
 * helpers turn fixtures into the maps, lists, byte arrays and intents the standard codec would
 * hand over.
 */
package com.weltabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.util.Base64;
import android.view.ViewConfiguration;
import com.yandex.authsdk.YandexAuthToken;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * Plays the Dart side of the app under Robolectric: launches the activity the launch intent resolves to (following
 * SplashActivity to MainActivity as Android would) on a device as the app finds it installed, then calls the app's
 * channels and collects what they send back.
 */
public class DartSide {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  /**
   * The executor every call, reply and event-channel handler goes through.
   */
  public final DartExecutor dart;
  /**
   * One queue per event channel, kept across listen calls, so events from an earlier listen stay
   * queued.
   */
  private final Map<String, BlockingQueue<Object>> events = new HashMap<>();
  /**
   * Hosted services by class name, which deliverStartedServices uses to route started intents.
   */
  private final Map<String, Service> services = new HashMap<>();

  private DartSide(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    this.dart = activity.getFlutterEngine().getDartExecutor();
    // Android's default music volume; Robolectric's is 0, which a raise leaves at 0.
    activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
  }

  /** The intent SplashActivity starts MainActivity with, after its splash animation ends. */
  public static Intent splashForward(Intent launch) {
    // The explicit component sends any launch, even a VIEW intent, straight to SplashActivity.
    launch.setComponent(new ComponentName("com.weltabex", SplashActivity.class.getName()));
    Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    // The window manager shows the app's window, as Android does; Robolectric leaves it hidden, and the
    // splash animation only runs in a shown window.
    splash.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    // Polls up to 100 times with 100 ms of pumping between polls, so a splash that never forwards
    // fails after at least 10 seconds of real time.
    for (int i = 0; i < 100; i++) {
      Intent next = shadowOf(splash).getNextStartedActivity();
      if (next != null) {
        return next;
      }
      pump(100);
    }
    throw new AssertionError("SplashActivity did not forward");
  }

  public static DartSide launch(Intent launch) {
    device();
    // A launch that resolves to MainActivity itself is used as given; any other launch, including
    // one that resolves to nothing, goes through the splash first.
    ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
    boolean direct = target != null && target.activityInfo.name.equals(MainActivity.class.getName());
    return new DartSide(Robolectric.buildActivity(MainActivity.class, direct ? launch : splashForward(launch)).setup());
  }

  /**
   * The device as the app finds it installed: its install source, the primary storage volume (mounted, over the folder
   * -Dstorage=<folder> or a fresh one), the media store and the external storage documents over each volume, and a
   * removable SD card over the folder -Dsdcard=<folder>.
   */
  private static void device() {
    Application application = RuntimeEnvironment.getApplication();
    shadowOf(application.getPackageManager()).setInstallSourceInfo(application.getPackageName(), "com.android.vending", "com.android.vending");
    // Static state in the test providers outlives a test, so it is cleared before each launch; the
    // media and tree providers are registered again, and any SD card left by an earlier test is
    // dropped.
    TestProviders.rows.clear();
    TestProviders.AppContext.bound.clear();
    TestProviders.Session.sessions.clear();
    TestProviders.Media.register("media");
    TestProviders.Tree.register();
    TestProviders.Storage.sdcard = null;
    // A -Dstorage folder is used as given; without it, a temp folder named storage is created.
    File storage = System.getProperty("storage") != null ? new File(System.getProperty("storage")) : RuntimeEnvironment.getTempDirectory().createIfNotExists("storage").toFile();
    storage.mkdirs();
    ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    volume("primary", storage, false);
    if (System.getProperty("sdcard") != null) {
      sdcard(new File(System.getProperty("sdcard")));
    }
  }

  /** Inserts a removable SD card over the folder. */
  public static void sdcard(File folder) {
    volume("1234-5678", folder, true);
    TestProviders.Storage.sdcard = folder;
  }

  /**
   * Registers one mounted volume with the StorageManager shadow and records its root under its id
   * in TestProviders.Tree.volumes. The primary volume is emulated and has no fsUuid; a removable
   * card uses its id as its fsUuid and carries the label SD card.
   */
  private static void volume(String id, File root, boolean removable) {
    root.mkdirs();
    StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
    shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(id, root, removable ? "SD card" : "Internal storage", Process.myUserHandle(), "mounted")
        .setIsPrimary(!removable).setIsEmulated(!removable).setIsRemovable(removable).setFsUuid(removable ? id : null).build());
    TestProviders.Tree.volumes.put(id, root);
  }

  public static DartSide launch() {
    return launch(new Intent(Intent.ACTION_MAIN));
  }

  /** Android's part that Robolectric leaves out: the service exists, and a client that binds it gets its binder. */
  public <T extends Service> T host(Class<T> type) {
    // Creates the service without starting it; intents reach it later through
    // deliverStartedServices.
    T service = Robolectric.buildService(type).create().get();
    services.put(type.getName(), service);
    ComponentName name = new ComponentName(activity.getApplication(), type);
    // Only a non-null binder is registered, so only services that give a binder can be bound here.
    IBinder binder = service.onBind(new Intent().setComponent(name));
    if (binder != null) {
      shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(name, binder);
    }
    return service;
  }

  /**
   * The intents the app started its hosted services with reach them, as Android would hand them over; a service that
   * was destroyed is created anew.
   */
  public void deliverStartedServices() {
    // Drains every started-service intent in order; an intent with no component, or one for a
    // service that was not hosted, is dropped.
    for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
      Service service = intent.getComponent() == null ? null : services.get(intent.getComponent().getClassName());
      // remove both checks and clears the destroyed mark, so a stopped service is rebuilt once,
      // and host replaces its map entry and binder.
      if (service != null && TestProviders.StoppingService.destroyed.remove(service)) {
        service = host(service.getClass());
      }
      if (service != null) {
        // Every delivery uses flags 0 and startId 1.
        service.onStartCommand(intent, 0, 1);
      }
    }
  }

  /**
   * The user presses the button of a posted notification that has this title: the shade sends its PendingIntent, and
   * a started service gets its intent. A media button waits the double-tap time for a second press before the session
   * acts on it. Returns false if no posted notification has that button.
   */
  public boolean press(String title) {
    for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
      // A notification without actions counts as having no buttons.
      for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
        // Action titles are CharSequences, so they are compared as strings.
        if (title.equals(String.valueOf(action.title))) {
          try {
            action.actionIntent.send();
          } catch (PendingIntent.CanceledException e) {
            throw new RuntimeException(e);
          }
          // The short pump lets the PendingIntent land before the started intents are delivered;
          // the double-tap pump then lets the delayed handling of a single press run.
          pump(50);
          deliverStartedServices();
          pump(ViewConfiguration.getDoubleTapTimeout());
          return true;
        }
      }
    }
    return false;
  }

  /** Runs the main looper and lets background threads work for the given time. */
  public static void pump(long millis) {
    long end = System.currentTimeMillis() + millis;
    // A do-while, so even pump(0) advances the main looper once by 10 ms. Each round moves the
    // looper clock 10 ms and sleeps 5 ms of real time, so background threads get real time while
    // posted main-thread work runs; the loop ends on the real clock.
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    } while (System.currentTimeMillis() < end);
  }

  /** Sends a raw message (a method call or a pigeon message) and waits for its reply envelope. */
  public Object send(String channel, Object message, long timeoutMillis) {
    // Replies are wrapped in a one-element array because the queue rejects null, and a null reply
    // (method not implemented) must be told apart from no reply yet.
    BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
    dart.callFromDart(channel, message, reply -> replies.add(new Object[] {reply}));
    long end = System.currentTimeMillis() + timeoutMillis;
    while (true) {
      Object[] reply = replies.poll();
      if (reply != null) {
        return reply[0];
      }
      // The deadline is only checked after a poll, so a reply that is already queued is always
      // taken.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("no reply on " + channel);
      }
      pump(10);
    }
  }

  /** Calls a method and returns the reply envelope: {"result": ..} or {"error": ..}, null if not implemented. */
  @SuppressWarnings("unchecked")
  public Map<String, Object> call(String channel, String method, Object arguments) {
    // The envelope is cast to a map, so the channel must answer a map or null; the timeout is 10
    // seconds.
    return (Map<String, Object>) send(channel, new MethodCall(method, arguments), 10000);
  }

  /** Calls a method and returns its result, failing on an error or a missing implementation. */
  public Object result(String channel, String method, Object arguments) {
    Map<String, Object> reply = call(channel, method, arguments);
    // A null reply (not implemented) fails the same way as an error envelope.
    if (reply == null || reply.containsKey("error")) {
      throw new AssertionError(method + " answered " + reply);
    }
    return reply.get("result");
  }

  /** Listens to an event channel; its events (envelopes) queue up for nextEvent. */
  public BlockingQueue<Object> listen(String channel, Object arguments) {
    // The handler is set before listen is sent, so events sent while listen runs are not lost.
    BlockingQueue<Object> queue = events.computeIfAbsent(channel, c -> new LinkedBlockingQueue<>());
    dart.setDartHandler(channel, (message, reply) -> {
      // A null message marks the end of the stream and is queued as the string endOfStream, since
      // the queue takes no null.
      queue.add(message == null ? "endOfStream" : message);
      reply.reply(null);
    });
    send(channel, new MethodCall("listen", arguments), 10000);
    return queue;
  }

  /** Waits for the next event of a listened channel; returns the event's value. */
  @SuppressWarnings("unchecked")
  public Object nextEvent(String channel, long timeoutMillis) {
    // listen must have been called for this channel first, since the queue comes from events.
    BlockingQueue<Object> queue = events.get(channel);
    long end = System.currentTimeMillis() + timeoutMillis;
    while (System.currentTimeMillis() < end) {
      Object envelope = queue.poll();
      if (envelope != null) {
        // An envelope {event: v} yields v; anything else, such as an error envelope or
        // endOfStream, comes back unchanged.
        return envelope instanceof Map && ((Map<String, Object>) envelope).containsKey("event")
            ? ((Map<String, Object>) envelope).get("event") : envelope;
      }
      pump(10);
    }
    throw new AssertionError("no event on " + channel);
  }

  /** Hands the activity a result, as Android does when a started activity finishes. */
  public void activityResult(int requestCode, int resultCode, Intent data) {
    try {
      // onActivityResult is protected in Activity, hence the reflection; invoke still dispatches
      // to MainActivity's override. The pump after it lets replies posted to the main looper
      // arrive.
      Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
      method.setAccessible(true);
      method.invoke(activity, requestCode, resultCode, data);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
    pump(10);
  }

  // JSON <-> the objects Flutter's standard codec hands over.

  public static Object fromJson(Object json) throws JSONException {
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      // An object whose only key is bytes holds a byte array in Base64, mirroring toJson; any
      // other map with that single key is read the same way.
      if (object.length() == 1 && object.has("bytes")) {
        return Base64.decode(object.getString("bytes"), Base64.NO_WRAP);
      }
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, fromJson(object.get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      JSONArray array = (JSONArray) json;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(fromJson(array.get(i)));
      }
      return list;
    }
    if (json == JSONObject.NULL) {
      return null;
    }
    // The JSON parser gives Long for integers; values that fit an int become Integer, as the
    // standard codec hands them over. For example, 5 becomes Integer 5, while 3000000000 stays
    // Long.
    if (json instanceof Long && (Long) json == ((Long) json).intValue()) {
      return ((Long) json).intValue();
    }
    return json;
  }

  public static Object parse(String text) throws JSONException {
    // Null or blank text gives null rather than a parse error.
    return text == null || text.trim().isEmpty() ? null : fromJson(new JSONTokener(text).nextValue());
  }

  public static Object toJson(Object value) {
    if (value instanceof byte[]) {
      try {
        return new JSONObject().put("bytes", Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
    }
    if (value instanceof Map) {
      JSONObject object = new JSONObject();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        try {
          object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
        } catch (JSONException e) {
          throw new RuntimeException(e);
        }
      }
      return object;
    }
    if (value instanceof List) {
      JSONArray array = new JSONArray();
      for (Object item : (List<?>) value) {
        array.put(toJson(item));
      }
      return array;
    }
    // null becomes JSONObject.NULL, so a map entry keeps its key; other values are wrapped by
    // JSONObject.wrap.
    return value == null ? JSONObject.NULL : JSONObject.wrap(value);
  }

  /**
   * An intent from {"action", "data", "type", "component", "flags", "extras": {..}}; extras that are uris (content:,
   * file:, magnet:, http:, https:) become Uri values, and {"token", "expiresIn"} the sign-in service's token.
   */
  @SuppressWarnings("unchecked")
  public static Intent intent(String json) throws JSONException {
    Intent intent = new Intent();
    // No JSON at all gives an empty intent.
    if (json == null || json.trim().isEmpty()) {
      return intent;
    }
    Map<String, Object> map = (Map<String, Object>) parse(json);
    if (map.get("action") != null) {
      intent.setAction((String) map.get("action"));
    }
    if (map.get("component") != null) {
      intent.setClassName(RuntimeEnvironment.getApplication(), (String) map.get("component"));
    }
    if (map.get("flags") != null) {
      // flags must fit an int, since fromJson hands larger numbers over as Long and the cast would
      // fail.
      intent.addFlags((Integer) map.get("flags"));
    }
    if (map.get("data") != null || map.get("type") != null) {
      Uri data = map.get("data") == null ? null : Uri.parse((String) map.get("data"));
      // Data and type are set together, since setting either one alone clears the other.
      intent.setDataAndType(data, (String) map.get("type"));
    }
    Map<String, Object> extras = (Map<String, Object>) map.get("extras");
    if (extras != null) {
      // Each extra is converted by its type; lists, nulls and other kinds are skipped.
      for (Map.Entry<String, Object> extra : extras.entrySet()) {
        Object value = extra.getValue();
        // The URI check comes before the plain String case, so matching strings never stay
        // strings.
        if (value instanceof String && ((String) value).matches("^(content|file|http|https|magnet):.*")) {
          intent.putExtra(extra.getKey(), Uri.parse((String) value));
        } else if (value instanceof Map) {
          // Any map extra is read as a token; expiresIn may be any JSON number and is widened to
          // long.
          Map<String, Object> token = (Map<String, Object>) value;
          intent.putExtra(extra.getKey(), new YandexAuthToken((String) token.get("token"), ((Number) token.get("expiresIn")).longValue()));
        } else if (value instanceof String) {
          intent.putExtra(extra.getKey(), (String) value);
        } else if (value instanceof Integer) {
          intent.putExtra(extra.getKey(), (Integer) value);
        } else if (value instanceof Boolean) {
          intent.putExtra(extra.getKey(), (Boolean) value);
        } else if (value instanceof Long) {
          intent.putExtra(extra.getKey(), (Long) value);
        } else if (value instanceof Double) {
          intent.putExtra(extra.getKey(), (Double) value);
        }
      }
    }
    return intent;
  }
}
