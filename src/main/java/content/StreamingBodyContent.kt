package content

import E6.ContentType
import E6.HttpResponse
import io.ktor.utils.io.ByteWriteChannel

public class StreamingBodyContent(
    public val body: suspend ByteWriteChannel.() -> Unit,
    override val contentType: ContentType?,
    public val headers: HttpResponse? = null,
    override val contentLength: Long? = null
) : OutgoingContent.StreamingOutgoingContent() {
    /**
     * Runs the body with the channel as receiver; contentLength stays null unless the caller gives
     * it.
     */
    override suspend fun writeTo(channel: ByteWriteChannel) {
        body(channel)
    }
}
