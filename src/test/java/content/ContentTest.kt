/*
 * Checks the outgoing content types: TextContent encodes its text in the charset of its content
 * type and reports that byte length, and ByteArrayContent reports its array's length.
 * StreamingBodyContent writes its body lambda into a Ktor ByteChannel. PartData reads its
 * Content-Disposition and Content-Type headers, and has a null content type when that header is
 * absent.
 */
package content

import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import io.ktor.http.withCharset
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.close
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import io.ktor.utils.io.writeStringUtf8
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ContentTest {
    @Test
    fun textContentEncodesInTheContentTypeCharsetAndContentsReportTheirLength() {
        val latin1 = TextContent("café", ContentType.Text.Plain.withCharset(Charsets.ISO_8859_1))
        assertArrayEquals("café".toByteArray(Charsets.ISO_8859_1), latin1.bytes)
        // ISO-8859-1 encodes "é" in one byte, so the four characters give 4 bytes.
        assertEquals(4L, latin1.contentLength)
        // Without a charset the text takes 5 bytes, so "é" is encoded in two, as in UTF-8.
        assertEquals(5L, TextContent("café", ContentType.Text.Plain).contentLength)
        assertEquals(3L, ByteArrayContent(byteArrayOf(1, 2, 3)).contentLength)
    }

    @Test
    fun streamingBodyContentWritesItsBodyToTheChannel() = runBlocking {
        val channel = ByteChannel()
        StreamingBodyContent({ writeStringUtf8("chunk body") }, ContentType.Application.OctetStream).writeTo(channel)
        // Closing the channel lets `readRemaining` reach the end instead of waiting for more
        // bytes.
        channel.close()
        assertEquals("chunk body", channel.readRemaining().readText())
    }

    @Test
    fun partDataParsesItsContentDispositionAndContentTypeHeaders() {
        val part = PartData.StringPartData("v", {}, headersOf(
            HttpHeaders.ContentDisposition to listOf("form-data; name=\"file\"; filename=\"a.ogg\""),
            HttpHeaders.ContentType to listOf("audio/ogg"),
        ))
        assertEquals("file", part.contentDisposition?.name)
        // `filename` is read as a plain parameter of the Content-Disposition header.
        assertEquals("a.ogg", part.contentDisposition?.parameter("filename"))
        assertEquals(ContentType("audio", "ogg"), part.contentType)
        // Without a Content-Type header the property is null, not a default type.
        assertNull(PartData.StringPartData("v", {}, Headers.Empty).contentType)
    }
}
