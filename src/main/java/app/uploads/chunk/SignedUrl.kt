/*
 * Pairs a URL with its expiry time in epoch seconds.
 */
package app.uploads.chunk

data class SignedUrl(val url: String, val expirationTimestamp: Long)
