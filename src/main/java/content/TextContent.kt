/*
 * Encodes the text once at construction with the content type's charset, falling back to UTF-8.
 */
package content

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.charset
import io.ktor.utils.io.charsets.encodeToByteArray

public class TextContent(
    public val text: String,
    override val contentType: ContentType,
    public val status: HttpStatusCode? = null
) : OutgoingContent.BytesOutgoingContent() {
    @Suppress("PrivatePropertyName")
    public override val bytes: ByteArray = run {
        val charset = contentType.charset() ?: Charsets.UTF_8

        // UTF-8 uses Kotlin's encodeToByteArray, and other charsets use a fresh encoder. The
        // length counts bytes, so "é" in UTF-8 gives 2 even though the text length is 1.
        if (charset == Charsets.UTF_8) {
            text.encodeToByteArray()
        } else {
            val charsetEncoder = charset.newEncoder()
            return@run charsetEncoder.encodeToByteArray(text, 0, text.length)
        }
    }

    override val contentLength: Long get() = bytes.size.toLong()

    /**
     * Shows at most the first 30 characters of the text.
     */
    override fun toString(): String = "TextContent[$contentType] \"${text.take(30)}\""
}
