/*
 * Sends the live-session HTTP calls over one shared Ktor CIO client: asking for a presigned upload
 * URL, requesting reassembly, stopping a session, and PUTting a recorded chunk file. The client
 * has a 10-second request timeout and JSON content negotiation, so request body objects are
 * serialized to JSON. The three POSTs add a JSON content type and a Bearer token header. The chunk
 * upload sends the file's raw bytes and turns the response status and upload progress into an
 * UploadResult.
 */
package com.prinonia.plugin.live

import app.session.PrinoniaId
import app.uploads.chunk.getChunkNumber
import app.uploads.chunk.isServerError
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState
import com.prinonia.plugin.live.stop.LiveStopApiRequestWorker
import com.prinonia.plugin.live.uploads.SignedUrlRequestBody
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.HeadersBuilder
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object ApiClient {
    /**
     * One client is built when the object is first used, and every call below shares it.
     */
    private val httpClient = HttpClient(CIO) { configureClient(this) }

    private fun configureClient(config: HttpClientConfig<CIOEngineConfig>) {
        config.install(HttpTimeout) { installTimeout(this) }
        config.install(ContentNegotiation) { installJsonContent(this) }
    }

    private fun installTimeout(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        // 10 seconds gives 10,000 ms for the whole request, including sending a chunk's bytes. If
        // it runs out, Ktor throws from the call instead of returning a response, and uploadChunk
        // does not catch that.
        config.requestTimeoutMillis = TimeUnit.SECONDS.toMillis(10)
    }

    private fun installJsonContent(config: ContentNegotiation.Config) {
        config.json(
            Json {
                configureJson(this)
            }
        )
    }

    private fun configureJson(builder: JsonBuilder) {
        // Response fields with no matching property are skipped instead of failing decoding.
        builder.ignoreUnknownKeys = true
        // Properties still at their default values are written into request bodies rather than
        // left out.
        builder.encodeDefaults = true
    }

    /**
     * Adds the JSON content type and an Authorization header of the form "Bearer <token>", using
     * the token as given.
     */
    private fun configureAuthHeaders(
        accessToken: String,
        headers: HeadersBuilder
    ) {
        headers.append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
        headers.append(HttpHeaders.Authorization, "Bearer $accessToken")
    }

    private fun setBearerAuthHeaders(accessToken: String, headers: HeadersBuilder) {
        headers.append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
        headers.append(HttpHeaders.Authorization, "Bearer $accessToken")
    }

    private fun setBearerAuth(accessToken: String, headers: HeadersBuilder) {
        headers.append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
        headers.append(HttpHeaders.Authorization, "Bearer $accessToken")
    }

    /**
     * Content-Length is the file's size in bytes when the headers are built; for example, a
     * 2,048-byte chunk sends "2048".
     */
    private fun setUploadHeaders(file: File, headers: HeadersBuilder) {
        headers.append(HttpHeaders.ContentType, "application/json")
        headers.append(HttpHeaders.ContentLength, file.length().toString())
    }

    /**
     * The body may be null and is passed to setBody unchanged.
     */
    suspend fun requestPresignedUrl(baseUrl: String, accessToken: String, body: SignedUrlRequestBody?): HttpResponse {
        return httpClient.post("$baseUrl/presigned-urls") {
            headers {
                configureAuthHeaders(accessToken, this)
            }
            setBody(body)
        }
    }

    suspend fun requestReassembly(baseUrl: String, sessionId: PrinoniaId, accessToken: String): HttpResponse {
        return httpClient.post("$baseUrl/reassembly") {
            headers {
                setBearerAuthHeaders(accessToken, this)
            }
            setBody(
                LiveStopApiRequestWorker.ReassembleRequestBody(
                    prinoniaId = sessionId.value,
                )
            )
        }
    }

    suspend fun requestStop(
        stopUrl: String,
        sessionId: PrinoniaId,
        accessToken: String,
        lastChunkNumber: Int
    ): HttpResponse {
        // Posts to the full stopUrl as given, unlike the other POSTs, which append a path to
        // baseUrl.
        return httpClient.post(stopUrl) {
            headers {
                setBearerAuth(accessToken, this)
            }

            setBody(
                LiveStopApiRequestWorker.StopRequestBody(
                    prinoniaId = sessionId.value,
                    lastMediaSegment = PaddedNumbers.zeroPad(lastChunkNumber),
                )
            )
        }
    }

    suspend fun uploadChunk(
        sessionId: PrinoniaId,
        url: String,
        filePath: String
    ): UploadResult {
        val file = File(filePath)
        // Set only inside the onUpload progress callback, so it stays false unless progress
        // reports that every byte was sent.
        var fullyUploaded = false
        val chunkName = file.getChunkNumber()
        val response =
            httpClient.put(url) {
                headers {
                    setUploadHeaders(file, this)
                }

                // Reads the whole chunk file into memory as the request body.
                setBody(ByteArrayContent(file.readBytes()))
                onUpload { bytesSentTotal: Long, contentLength: Long ->
                    LogRecorder.log("HttpClient: --- Chunk $chunkName sent $bytesSentTotal bytes from $contentLength", SessionState.CurrentSession(sessionId))
                    // Marks the upload complete only when the bytes sent reach the reported
                    // content length.
                    if (bytesSentTotal == contentLength) {
                        LogRecorder.log("HttpClient: --- Chunk $chunkName fully uploaded", SessionState.CurrentSession(sessionId))
                        fullyUploaded = true
                    }
                }
            }
        LogRecorder.log("HttpClient: --- Chunk $chunkName http response (${response.status.value}) came back and fullyUploaded is $fullyUploaded", SessionState.CurrentSession(sessionId))
        // A 200 response with every byte sent gives Success. Any status with fullyUploaded false
        // gives RecoverableError. A non-200 status after a full upload gives RecoverableError when
        // isServerError holds, and FatalError otherwise.
        return if (response.status == HttpStatusCode.OK && fullyUploaded) {
            UploadResult.Success(sessionId)
        } else if (response.status.isServerError() || !fullyUploaded) {
            UploadResult.RecoverableError(sessionId, response.status.value, response.bodyAsText())
        } else {
            UploadResult.FatalError(sessionId, response.status.value, response.bodyAsText())
        }
    }
}
