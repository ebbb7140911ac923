// Stand-in for the Flutter embedding: an event channel over the in-process BinaryMessenger.
// The Dart side listens with the method call "listen" (and "cancel"); each event reaches it as
// {"event": value}, an error as {"error": code, "message": .., "details": ..}, the end of the stream as null.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }

  public void setStreamHandler(StreamHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    final EventSink[] active = new EventSink[1];
    messenger.setMessageHandler(name, (message, reply) -> {
      MethodCall call = (MethodCall) message;
      if ("listen".equals(call.method)) {
        EventSink sink = new EventSink() {
          @Override
          public void success(Object event) {
            if (active[0] != this) {
              return;
            }
            Map<String, Object> envelope = new HashMap<>();
            envelope.put("event", event);
            messenger.send(name, envelope, null);
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (active[0] == this) {
              messenger.send(name, MethodChannel.errorEnvelope(errorCode, errorMessage, errorDetails), null);
            }
          }

          @Override
          public void endOfStream() {
            if (active[0] == this) {
              messenger.send(name, null, null);
            }
          }
        };
        // An earlier sink is dropped without onCancel; Flutter's channel calls onCancel for it
        // first.
        active[0] = sink;
        handler.onListen(call.arguments, sink);
        reply.reply(MethodChannel.successEnvelope(null));
      } else if ("cancel".equals(call.method)) {
        // This succeeds with no stream listening; Flutter answers that case with the error "No
        // active stream to cancel".
        active[0] = null;
        handler.onCancel(call.arguments);
        reply.reply(MethodChannel.successEnvelope(null));
      } else {
        reply.reply(null);
      }
    });
  }
}
