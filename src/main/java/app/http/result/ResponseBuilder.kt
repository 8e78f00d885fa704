package app.http.result

import http.HttpResponseBuilder

/**
 * Runs block on a fresh builder, then returns the built response.
 */
fun build(block: HttpResponseBuilder.() -> Unit) =
    HttpResponseBuilder().apply { block() }.build()
