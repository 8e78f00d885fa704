package content

import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

/**
 * Sealed, so every outgoing payload is one of the nested kinds declared here, and a when over them
 * can be exhaustive.
 */
public sealed class OutgoingContent {
    /**
     * Provides exact `Content-Type` header value if known.
     */
    public open val contentType: ContentType? get() = null

    /**
     * Provides exact `Content-Length` header value if known.
     * Could be `null` if totally unknown (i.e. streaming)
     */
    public abstract val contentLength: Long?

    /**
     * Provides trailers; empty by default.
     */
    public open val trailers: Headers get() = Headers.Empty

    /**
     * Represents a payload that has no content (empty body)
     */
    public abstract class NoContent : OutgoingContent()

    /**
     * Whole payload is held in memory, so its exact length can be known before sending, unlike the
     * channel or streaming kinds.
     */
    public abstract class BytesOutgoingContent : OutgoingContent() {
        /**
         * The whole payload as a byte array.
         */
        public abstract val bytes: ByteArray
    }

    /**
     * Base class for outgoing contents that are read from a channel.
     */
    public abstract class ChannelOutgoingContent : OutgoingContent() {
        /**
         * Provide a [ByteReadChannel] for reading the content.
         */
        public abstract val readChannel: ByteReadChannel
    }

    /**
     * Base class for outgoing contents that write themselves to a channel via [writeTo].
     */
    public abstract class StreamingOutgoingContent : OutgoingContent() {
        /**
         * Writes the whole content to [channel].
         */
        public abstract suspend fun writeTo(channel: ByteWriteChannel)
    }
}
