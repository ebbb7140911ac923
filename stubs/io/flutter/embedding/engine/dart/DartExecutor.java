// Stand-in for the Flutter embedding: the engine's messenger, in-process. The Android side registers
// handlers by channel name; the Dart side (here the start or a test) calls them with callFromDart and
// receives what Android sends through the handlers it sets with setDartHandler.
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, MessageHandler> androidHandlers = new ConcurrentHashMap<>();
  private final Map<String, MessageHandler> dartHandlers = new ConcurrentHashMap<>();

  @Override
  public void send(String channel, Object message, Reply callback) {
    MessageHandler handler = dartHandlers.get(channel);
    if (handler != null) {
      // Here the Dart handler runs on the calling thread and may reply before send returns; the
      // engine's send hands the message over, and the reply comes later.
      handler.onMessage(message, callback == null ? reply -> {} : callback);
    } else if (callback != null) {
      // With no Dart handler the reply is null at once; dart:ui's ChannelBuffers keep such a
      // message until a handler is set.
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

  /**
   * Sends a message from the Dart side; with no Android handler the reply is null. As the engine does, a
   * handler's uncaught exception is logged and answered with null, and a second reply throws.
   */
  public void callFromDart(String channel, Object message, Reply reply) {
    AtomicBoolean done = new AtomicBoolean();
    Reply once = value -> {
      if (done.getAndSet(true)) {
        throw new IllegalStateException("Reply already submitted");
      }
      reply.reply(value);
    };
    MessageHandler handler = androidHandlers.get(channel);
    if (handler == null) {
      once.reply(null);
      return;
    }
    try {
      handler.onMessage(message, once);
    } catch (Exception e) {
      Log.e("DartExecutor", "Uncaught exception in binary message listener", e);
      if (!done.get()) {
        once.reply(null);
      }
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
