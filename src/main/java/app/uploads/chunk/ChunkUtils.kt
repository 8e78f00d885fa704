/*
 * These helpers handle bookkeeping for chunked uploads. They parse the id and chunk number out of
 * a chunk file's path and look up signed URLs cached in a map keyed by id, then by chunk number.
 * They also check a URL's expiry against the current clock and classify upload results and HTTP
 * status codes.
 */
package app.uploads.chunk

import app.session.PrinoniaId
import io.ktor.http.HttpStatusCode
import com.prinonia.plugin.live.uploads.UploadResult
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

fun isPrinoniaIdMissing(fileList: List<File>, uploadId: PrinoniaId): Boolean {
    return isPrinoniaIdMissingFrom(fileList, uploadId)
}

/**
 * Returns true only when the id has an inner map and that map holds this chunk number.
 */
fun Map<PrinoniaId, Map<String, SignedUrl>>.hasFileEntry(
    prinoniaId: PrinoniaId,
    fileNumber: String
): Boolean {
    return containsKey(prinoniaId) && this[prinoniaId]!!.containsKey(fileNumber)
}

fun isPrinoniaIdMissingFrom(files: List<File>, uploadId: PrinoniaId): Boolean {
    // Each file's id is parsed from its path. An empty list gives true.
    return files.firstOrNull { it.getPrinoniaIdFromFile() == uploadId } == null
}

fun File.getChunkNumber(): String {
    // Paths are expected to look like "...prinonia-id-<id>-chunk-<n>.<ext>", so
    // ".../prinonia-id-abc-chunk-3.part" gives "3".
    val start = absolutePath.indexOf("-chunk-") + "-chunk-".length
    return absolutePath.substring(
        start,
        absolutePath.lastIndexOf(".")
    )
}

/**
 * Both keys must be present, as hasFileEntry checks. Otherwise a !! throws NullPointerException.
 */
fun Map<PrinoniaId, Map<String, SignedUrl>>.getCachedUrl(
    prinoniaId: PrinoniaId,
    fileNumber: String
): SignedUrl {
    return this[prinoniaId]!![fileNumber]!!
}

fun SignedUrl.isExpired(): Boolean {
    // The timestamp is read as epoch seconds, and a URL is still unexpired during its exact expiry
    // second.
    return Date().toEpochSeconds() > expirationTimestamp
}

fun UploadResult.isFailed(): Boolean {
    // Both error kinds count as failed; only Success does not.
    return when (this) {
        is UploadResult.FatalError -> true
        is UploadResult.RecoverableError -> true
        is UploadResult.Success -> false
    }
}

fun HttpStatusCode.isServerError(): Boolean {
    // For example, 503 gives true, while 499 and 600 give false.
    return this.value in 500..599
}

fun UploadResult.isSuccessful(): Boolean {
    return !isFailed()
}

fun Date.toEpochSeconds(): Long {
    // Milliseconds are truncated, so 1999 ms becomes 1 second.
    return TimeUnit.MILLISECONDS.toSeconds(this.time)
}

/**
 * For example, ".../prinonia-id-abc-chunk-3.part" gives PrinoniaId("abc").
 */
fun File.getPrinoniaIdFromFile(): PrinoniaId {
    // The id is the text between "prinonia-id-" and the first "-chunk-".
    return PrinoniaId(
        absolutePath.substring(
            absolutePath.indexOf("prinonia-id-") + "prinonia-id-".length,
            absolutePath.indexOf("-chunk-")
        )
    )
}
