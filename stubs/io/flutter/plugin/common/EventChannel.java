// Stand-in for Flutter's io.flutter.plugin.common.EventChannel: "listen"/"cancel" arrive as
// MethodCalls as in StandardMethodCodec's protocol, events go out as success/error envelopes and
// end of stream as a null message. receiveBroadcastStream is the Dart side's part (as Dart's
// EventChannel.receiveBroadcastStream), for a host that plays Dart on the other end.
package io.flutter.plugin.common;

import android.util.Log;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    private static final String TAG = "EventChannel#";
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingStreamRequestHandler(handler));
    }

    /** Dart's side: subscribes to the stream and passes each event, error and its end to events. */
    public void receiveBroadcastStream(Object arguments, EventSink events) {
        // This handler stays set and "cancel" is never sent, unlike Dart's broadcast stream, which
        // clears the handler and sends "cancel" once its last listener is gone; it also subscribes
        // at once, where Dart waits for the first listener.
        messenger.setMessageHandler(name, (message, reply) -> {
            if (message == null) {
                events.endOfStream();
            } else {
                Envelope envelope = (Envelope) message;
                if (envelope.success) {
                    events.success(envelope.result);
                } else {
                    events.error(envelope.errorCode, envelope.errorMessage, envelope.errorDetails);
                }
            }
            reply.reply(null);
        });
        new MethodChannel(messenger, name).invokeMethod("listen", arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // A failed listen becomes a stream error here, whereas Dart's
                // receiveBroadcastStream reports it through FlutterError.reportError and adds
                // nothing to the stream.
                events.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                // In Dart, a missing handler raises MissingPluginException, which is likewise
                // reported rather than streamed; this message is the stub's own.
                events.error("error", "No implementation found for listen on channel " + name, null);
            }
        });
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

    private final class IncomingStreamRequestHandler implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private final AtomicReference<EventSink> activeSink = new AtomicReference<>(null);

        IncomingStreamRequestHandler(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(Object message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = (MethodCall) message;
            if (call.method.equals("listen")) {
                onListen(call.arguments, reply);
            } else if (call.method.equals("cancel")) {
                onCancel(call.arguments, reply);
            } else {
                reply.reply(null);
            }
        }

        private void onListen(Object arguments, BinaryMessenger.BinaryReply callback) {
            EventSink eventSink = new EventSinkImplementation();
            EventSink oldSink = activeSink.getAndSet(eventSink);
            if (oldSink != null) {
                // Repeated calls to onListen may happen during hot restart; the old stream is cancelled first.
                try {
                    handler.onCancel(null);
                } catch (RuntimeException e) {
                    Log.e(TAG + name, "Failed to close existing event stream", e);
                }
            }
            try {
                handler.onListen(arguments, eventSink);
                callback.reply(Envelope.success(null));
            } catch (RuntimeException e) {
                activeSink.set(null);
                Log.e(TAG + name, "Failed to open event stream", e);
                callback.reply(Envelope.error("error", e.getMessage(), null));
            }
        }

        private void onCancel(Object arguments, BinaryMessenger.BinaryReply callback) {
            EventSink oldSink = activeSink.getAndSet(null);
            if (oldSink != null) {
                try {
                    handler.onCancel(arguments);
                    callback.reply(Envelope.success(null));
                } catch (RuntimeException e) {
                    Log.e(TAG + name, "Failed to close event stream", e);
                    callback.reply(Envelope.error("error", e.getMessage(), null));
                }
            } else {
                callback.reply(Envelope.error("error", "No active stream to cancel", null));
            }
        }

        private final class EventSinkImplementation implements EventSink {
            final AtomicBoolean hasEnded = new AtomicBoolean(false);

            @Override
            public void success(Object event) {
                if (hasEnded.get() || activeSink.get() != this) {
                    return;
                }
                messenger.send(name, Envelope.success(event));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (hasEnded.get() || activeSink.get() != this) {
                    return;
                }
                messenger.send(name, Envelope.error(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void endOfStream() {
                if (hasEnded.getAndSet(true) || activeSink.get() != this) {
                    return;
                }
                messenger.send(name, null);
            }
        }
    }
}
