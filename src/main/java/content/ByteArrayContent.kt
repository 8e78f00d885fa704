package content

import E6.ContentType
import E6.HttpResponse

public class ByteArrayContent(
    override val bytes: ByteArray,
    override val contentType: ContentType? = null,
    public val headers: HttpResponse? = null
) : OutgoingContent.BytesOutgoingContent() {
    /**
     * Recomputed on each read from the array's size; an empty array gives zero.
     */
    override val contentLength: Long get() = bytes.size.toLong()
}
