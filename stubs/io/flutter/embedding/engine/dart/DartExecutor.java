// Stand-in for the Flutter embedding: the engine's messenger, in-process. The Android side registers
// handlers by channel name; the Dart side (here the start or a test) calls them with callFromDart and
// receives what Android sends through the handlers it sets with setDartHandler.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, MessageHandler> androidHandlers = new ConcurrentHashMap<>();
  private final Map<String, MessageHandler> dartHandlers = new ConcurrentHashMap<>();

  @Override
  public void send(String channel, Object message, Reply callback) {
    MessageHandler handler = dartHandlers.get(channel);
    if (handler != null) {
      handler.onMessage(message, callback == null ? reply -> {} : callback);
    } else if (callback != null) {
      callback.reply(null);
    }
  }

  @Override
  public void setMessageHandler(String channel, MessageHandler handler) {
    if (handler == null) {
      androidHandlers.remove(channel);
    } else {
      androidHandlers.put(channel, handler);
    }
  }

  /** Sends a message from the Dart side; with no Android handler the reply is null. */
  public void callFromDart(String channel, Object message, Reply reply) {
    MessageHandler handler = androidHandlers.get(channel);
    if (handler == null) {
      reply.reply(null);
    } else {
      handler.onMessage(message, reply);
    }
  }

  /** Sets the Dart side's handler of what Android sends on the channel. */
  public void setDartHandler(String channel, MessageHandler handler) {
    if (handler == null) {
      dartHandlers.remove(channel);
    } else {
      dartHandlers.put(channel, handler);
    }
  }
}
