package app.http.result

import io.ktor.client.request.HttpRequestBuilder

/**
 * Runs block on a fresh builder, then returns the built request.
 */
fun build(block: HttpRequestBuilder.() -> Unit) =
    HttpRequestBuilder().apply { block() }.build()
