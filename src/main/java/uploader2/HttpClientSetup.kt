package uploader2

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.util.concurrent.TimeUnit

/**
 * Shared HTTP client with a 10 second timeout and JSON content negotiation.
 */
val httpClientPlugin: HttpClient = HttpClient(CIO) { configureHttpClient() }

/**
 * Installs the timeout and the JSON content negotiation.
 */
private fun HttpClientConfig<*>.configureHttpClient() {
    install(HttpTimeout) {
        // The 10 second timeout is passed in milliseconds, as 10000.
        requestTimeoutMillis = TimeUnit.SECONDS.toMillis(10L)
    }
    install(ContentNegotiation) {
        // These JSON settings apply to every call made through httpClientPlugin.
        json(
            Json {
                ignoreUnknownKeys = true
                encodeDefaults = true
            },
        )
    }
}
