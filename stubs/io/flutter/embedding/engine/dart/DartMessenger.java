// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartMessenger: one end of an in-process
// pipe. A message sent on one end is handled by the other end's handler for that channel, on the
// Android main looper as Flutter delivers platform-channel messages; the reply comes back there too.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

class DartMessenger implements BinaryMessenger {
    private static final String TAG = "DartMessenger";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BinaryMessageHandler> messageHandlers = new ConcurrentHashMap<>();
    private DartMessenger peer;

    /** The two ends of one pipe: [0] the platform's, [1] Dart's. */
    static DartMessenger[] pipe() {
        DartMessenger platform = new DartMessenger();
        DartMessenger dart = new DartMessenger();
        platform.peer = dart;
        dart.peer = platform;
        return new DartMessenger[] {platform, dart};
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        mainHandler.post(() -> peer.handleMessageFromPeer(channel, message, callback));
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            messageHandlers.remove(channel);
        } else {
            messageHandlers.put(channel, handler);
        }
    }

    private void handleMessageFromPeer(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = messageHandlers.get(channel);
        Reply reply = new Reply(callback);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        try {
            handler.onMessage(message, reply);
        } catch (Exception e) {
            Log.e(TAG, "Uncaught exception in binary message listener", e);
            if (!reply.done.get()) {
                reply.reply(null);
            }
        }
    }

    private final class Reply implements BinaryReply {
        private final BinaryReply callback;
        final AtomicBoolean done = new AtomicBoolean(false);

        Reply(BinaryReply callback) {
            this.callback = callback;
        }

        @Override
        public void reply(Object reply) {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            if (callback != null) {
                mainHandler.post(() -> {
                    try {
                        callback.reply(reply);
                    } catch (Exception e) {
                        Log.e(TAG, "Uncaught exception in binary message reply handler", e);
                    }
                });
            }
        }
    }
}
