// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: messages are plain Java objects
// carried in process (no codec bytes) between the platform side and the side that plays Dart.
package io.flutter.plugin.common;

/**
 * Unlike Flutter's, has no TaskQueue overloads, so handlers cannot be put on a background queue.
 */
public interface BinaryMessenger {
    /** Sends a message to the other side on the main looper; the reply (null if nobody handles the channel) comes back there too. */
    void send(String channel, Object message, BinaryReply callback);

    default void send(String channel, Object message) {
        send(channel, message, null);
    }

    /** Handles messages that the other side sends on channel; null removes the handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
