/*
 * Turns a suspend lambda into streaming content: writeTo runs body with the target channel as its
 * receiver. A null length means the size is unknown.
 */
package content

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteWriteChannel

public class StreamingBodyContent(
    public val body: suspend ByteWriteChannel.() -> Unit,
    override val contentType: ContentType?,
    public val status: HttpStatusCode? = null,
    override val contentLength: Long? = null
) : OutgoingContent.StreamingOutgoingContent() {
    override suspend fun writeTo(channel: ByteWriteChannel) {
        body(channel)
    }
}
