/*
 * Converts text to a Base64 string of its gzip-compressed UTF-8 bytes, and back again; decompress
 * exactly reverses compress.
 */
package com.prinonia.plugin.live

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

abstract class GzipBase64Codec {
    companion object {
        @Throws(IOException::class)
        fun compress(content: String): String {
            val byteArrayOutputStream = ByteArrayOutputStream()

            // use closes the gzip stream, which writes its trailer, so it must finish before the
            // buffer is read or the data is truncated.
            GZIPOutputStream(byteArrayOutputStream).use { gzipOutputStream ->
                gzipOutputStream.write(content.toByteArray())
            }

            val byteArrayCompressed = byteArrayOutputStream.toByteArray()
            // DEFAULT wraps the output into lines; decode with the same flag accepts those breaks.
            return Base64.encodeToString(byteArrayCompressed, Base64.DEFAULT);
        }

        fun decompress(base64Compressed: String): String {
            val byteArrayCompressed = Base64.decode(base64Compressed, Base64.DEFAULT)

            val byteArrayInputStream = ByteArrayInputStream(byteArrayCompressed);
            val gzipInputStream = GZIPInputStream(byteArrayInputStream);
            // Bad Base64 makes decode throw, and non-gzip bytes make the GZIPInputStream
            // constructor throw.
            return gzipInputStream.bufferedReader().use { it.readText() }
        }
    }
}
