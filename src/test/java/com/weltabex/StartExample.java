package com.weltabex;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import io.flutter.plugin.common.MethodCall;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app under Robolectric with the intent given as -Dintent=<json>, follows
 * SplashActivity to MainActivity, then plays the Dart side from the script -Dscript=<file> (standard input
 * without it) and prints every reply and event as one JSON line. Script lines:
 * call <channel> <method> [json args] | send <channel> [json message] | listen <event channel> [json args] |
 * intent <json> | result <requestCode> <resultCode> [json intent] | wait <ms>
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

  @Test
  public void run() throws Exception {
    DartSide app = DartSide.launch(DartSide.intent(System.getProperty("intent")));
    hostServices(app);
    print("route", "initialRoute", app.activity.getFlutterEngine().getInitialRoute());
    String script = System.getProperty("script");
    try (BufferedReader reader = new BufferedReader(
        script == null ? new InputStreamReader(System.in) : new FileReader(script))) {
      for (String line; (line = reader.readLine()) != null; ) {
        runLine(app, line.trim());
      }
    }
    DartSide.pump(200);
  }

  private static void runLine(DartSide app, String line) throws JSONException, IOException {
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
