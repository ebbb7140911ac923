// Stand-in for the Flutter embedding (the Flutter engine and the Dart UI are not part of this build).
// Messages are plain Java objects (Integer/Long, Double, String, Boolean, byte[], ArrayList, HashMap),
// as Flutter's standard codec would hand them over.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** A handler of the messages sent to one channel. */
  interface MessageHandler {
    void onMessage(Object message, Reply reply);
  }

  /** The answer to one message; reply may be called from any thread. */
  interface Reply {
    void reply(Object reply);
  }

  /** Sends a message from the Android side to the Dart side of the channel. */
  void send(String channel, Object message, Reply callback);

  /** Sets (or with null removes) the Android side's handler of the channel. */
  void setMessageHandler(String channel, MessageHandler handler);
}
