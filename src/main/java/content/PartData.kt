/*
 * Models one multipart part as its headers plus a dispose action. The disposition and content type
 * are parsed from those headers on first access and are null when the header is absent.
 */
package content

import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

internal sealed class PartData(
    val dispose: () -> Unit,
    val partHeaders: Headers
) {
    /**
     * LazyThreadSafetyMode.NONE adds no locking, so the first access to this or contentType has to
     * stay on one thread.
     */
    val contentDisposition: ContentDisposition? by lazy(LazyThreadSafetyMode.NONE) {
        partHeaders[HttpHeaders.ContentDisposition]?.let { ContentDisposition.parse(it) }
    }

    val contentType: ContentType? by lazy(LazyThreadSafetyMode.NONE) {
        partHeaders[HttpHeaders.ContentType]?.let { ContentType.parse(it) }
    }

    abstract class ProviderPartData protected constructor(dispose: () -> Unit, partHeaders: Headers) :
        PartData(dispose, partHeaders) {
        abstract val provider: () -> Any?
    }

    /**
     * The provider is a function, so the part body's ByteReadChannel is only obtained when it is
     * invoked.
     */
    class BinaryPartData(val provider: () -> io.ktor.utils.io.ByteReadChannel, dispose: () -> Unit, partHeaders: Headers) :
        PartData(dispose, partHeaders)

    class StringPartData(val value: String, dispose: () -> Unit, partHeaders: Headers) :
        PartData(dispose, partHeaders)
}
