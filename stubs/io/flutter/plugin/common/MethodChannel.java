// Stand-in for the Flutter embedding: a method channel over the in-process BinaryMessenger.
// A reply reaches the Dart side as a map: {"result": value}, {"error": code, "message": .., "details": ..}
// or {"notImplemented": true}.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public static Map<String, Object> successEnvelope(Object result) {
    Map<String, Object> envelope = new HashMap<>();
    envelope.put("result", result);
    return envelope;
  }

  public static Map<String, Object> errorEnvelope(String code, String message, Object details) {
    Map<String, Object> envelope = new HashMap<>();
    envelope.put("error", code);
    envelope.put("message", message);
    envelope.put("details", details);
    return envelope;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    messenger.setMessageHandler(name, (message, reply) -> {
      MethodCall call = (MethodCall) message;
      try {
        handler.onMethodCall(call, new Result() {
          @Override
          public void success(Object result) {
            reply.reply(successEnvelope(result));
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply.reply(errorEnvelope(errorCode, errorMessage, errorDetails));
          }

          @Override
          public void notImplemented() {
            reply.reply(null);
          }
        });
      } catch (Exception e) {
        // As the engine does: an uncaught exception (a checked one thrown from Kotlin too) is logged and
        // answers as an error.
        android.util.Log.e("MethodChannel#" + name, "Failed to handle method call", e);
        // Flutter's error envelope carries e.getMessage() and the stack trace; here the message is
        // e.toString() and no stack trace is sent.
        reply.reply(errorEnvelope("error", e.toString(), null));
      }
    });
  }

  /** Calls a method on the Dart side; with no Dart handler the call is not implemented. */
  @SuppressWarnings("unchecked")
  public void invokeMethod(String method, Object arguments, Result callback) {
    messenger.send(name, new MethodCall(method, arguments), reply -> {
      if (callback == null) {
        return;
      }
      if (reply == null) {
        callback.notImplemented();
      } else if (((Map<String, Object>) reply).containsKey("error")) {
        Map<String, Object> map = (Map<String, Object>) reply;
        callback.error((String) map.get("error"), (String) map.get("message"), map.get("details"));
      } else {
        callback.success(((Map<String, Object>) reply).get("result"));
      }
    });
  }
}
