/*
 * Outgoing content backed by a ready byte array; its length is always the array size, e.g. 5 for
 * five bytes.
 */
package content

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode

public class ByteArrayContent(
    override val bytes: ByteArray,
    override val contentType: ContentType? = null,
    public val status: HttpStatusCode? = null
) : OutgoingContent.BytesOutgoingContent() {
    override val contentLength: Long get() = bytes.size.toLong()
}
