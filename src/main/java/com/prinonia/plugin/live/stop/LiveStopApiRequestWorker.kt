/*
 * Sends the stop request for a live session and turns the HTTP outcome into a StopResult for the
 * caller. doWork calls the stop endpoint. On a 200, or on a failure that will not be retried, it
 * hands off to reassembleOrEmit. That step either calls the reassembly endpoint or posts a
 * StopApiRequestResult event on RecordingEvents.engineEvents at once. Retry is returned only while
 * the session is under six hours old, and it never posts an event. When the stop call itself
 * throws, no event is posted either.
 */
package com.prinonia.plugin.live.stop

import app.session.PrinoniaId
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import app.uploads.chunk.isServerError
import uploader2.RetryPolicy
import com.prinonia.plugin.live.ApiClient
import com.prinonia.plugin.live.LiveEngineEvent
import com.prinonia.plugin.live.RecognitionResult
import com.prinonia.plugin.live.RecordingEvents
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState
import kotlinx.serialization.Serializable
import java.util.concurrent.TimeUnit

class LiveStopApiRequestWorker(
    private val liveEngineEndpoint: String,
    private val stopUrl: String,
    private val prinoniaId: PrinoniaId,
    private val accessToken: String,
    private val lastChunkId: Int,
    private val startTime: Long,
    private val reassembleEnabled: Boolean,
    private val runAttempt: RetryPolicy
) {
    /**
     * Decision order: a 200 goes to reassembleOrEmit with Success. A status that isServerError
     * accepts returns Retry only when runAttempt.shouldRetry() and the six-hour check both pass.
     * Every other status falls through to reassembleOrEmit with Failure, and so does a server
     * error that cannot retry.
     */
    suspend fun doWork(): StopResult {
        LogRecorder.log(
            "StopApiRequestWorker:doWork --- lastChunkId: $lastChunkId for prinoniaId: $prinoniaId",
            SessionState.CurrentSession(prinoniaId)
        )
        try {
            val response = ApiClient.requestStop(
                stopUrl,
                prinoniaId,
                accessToken,
                lastChunkId
            )

            return if (response.status == HttpStatusCode.OK) {
                LogRecorder.log("StopApiRequestWorker:doWork --- call to stop API success", SessionState.CurrentSession(prinoniaId))

                reassembleOrEmit(
                    reassembleEnabled,
                    prinoniaId,
                    liveEngineEndpoint,
                    accessToken,
                    StopResult.Success,
                    RecognitionResult.Success(prinoniaId)
                )
            } else {
                // shouldRetry is evaluated first, so the six-hour check and its log line run only
                // when the policy still allows a retry. For example, a server error on a session
                // started seven hours ago skips the return and ends in the failure branch below.
                if (response.status.isServerError() && runAttempt.shouldRetry()) {
                    if (isLiveSessionLessThanSixHours(startTime, prinoniaId)) {
                        LogRecorder.log(
                            "StopApiRequestWorker:doWork --- recoverable status code when stopping live: ${response.status.value}, rescheduling a new job",
                            SessionState.CurrentSession(prinoniaId)
                        )

                        return StopResult.Retry
                    }
                }

                // The body is read here only to build the message. If reading it throws, control
                // jumps to the catch block, which may return Retry instead of Failure.
                val message = "StopApiRequestWorker:doWork --- call to stop API failed --- status code: ${response.status}, body: ${response.bodyAsText()}, attempt: $runAttempt"
                LogRecorder.log(message, SessionState.CurrentSession(prinoniaId))

                // When reassembleEnabled is true, the Failure and message passed here are ignored.
                // Reassembly runs anyway and its own outcome becomes the result, so a failed stop
                // call can still end as Success.
                reassembleOrEmit(
                    reassembleEnabled,
                    prinoniaId,
                    liveEngineEndpoint,
                    accessToken,
                    StopResult.Failure,
                    RecognitionResult.Error(prinoniaId, message)
                )
            }
        } catch (e: Exception) {
            // Any exception thrown inside the try block leads to Retry without consulting
            // runAttempt, so only the six-hour limit ends retries on this path.
            if (isLiveSessionLessThanSixHours(startTime, prinoniaId)) {
                LogRecorder.log(
                    "StopApiRequestWorker:doWork --- recoverable exception when stopping live: ${e.message}, rescheduling a new job",
                    SessionState.CurrentSession(prinoniaId)
                )

                return StopResult.Retry
            } else {
                LogRecorder.log(
                    "StopApiRequestWorker:doWork --- recoverable exception when stopping live: ${e.message}, stopping because we cannot retry anymore",
                    SessionState.CurrentSession(prinoniaId)
                )
            }

            // Reached only once the session is six or more hours old. Unlike the HTTP failure
            // path, it returns without posting a StopApiRequestResult event.
            return StopResult.Failure
        }
    }

    // Reassembles the live files when enabled; otherwise posts the given result and returns the given stop result.
    private suspend fun reassembleOrEmit(
        reassemble: Boolean,
        prinoniaId: PrinoniaId,
        liveEngineEndpoint: String,
        accessToken: String,
        stopResult: StopResult,
        recognitionResult: RecognitionResult
    ): StopResult =
        if (reassemble) {
            reassembleFilesFor(prinoniaId, liveEngineEndpoint, accessToken)
        } else {
            emitEventAndReturn(recognitionResult, stopResult)
        }

    private suspend fun reassembleFilesFor(
        prinoniaId: PrinoniaId,
        liveEngineEndpoint: String,
        accessToken: String
    ): StopResult =
        try {
            // Runs after the stop step has finished with either outcome. A non-200 status or an
            // exception here is final: it maps to Failure and never to Retry.
            val response = ApiClient.requestReassembly(liveEngineEndpoint, prinoniaId, accessToken)
            if (response.status == HttpStatusCode.OK) {
                LogRecorder.log("StopApiRequestWorker:reassembleFilesFor --- call to reassemble API success", SessionState.CurrentSession(prinoniaId))
                emitEventAndReturn(RecognitionResult.Success(prinoniaId), StopResult.Success)
            } else {
                val message = "StopApiRequestWorker:reassembleFilesFor --- call to reassemble API failed --- status code: ${response.status}, body: ${response.bodyAsText()}, attempt: $runAttempt"
                LogRecorder.log(message, SessionState.CurrentSession(prinoniaId))
                emitEventAndReturn(RecognitionResult.Error(prinoniaId, message), StopResult.Failure)
            }
        } catch (e: Exception) {
            LogRecorder.log("StopApiRequestWorker:reassembleFilesFor --- exception when reassembling live: ${e.message}", SessionState.CurrentSession(prinoniaId))
            // The caught exception becomes an Error event instead of propagating, so reassembly
            // problems never reach the retry logic in doWork.
            emitEventAndReturn(RecognitionResult.Error(prinoniaId, "Reassembly Failure ${e.message}"), StopResult.Failure)
        }

    private fun isLiveSessionLessThanSixHours(startTime: Long, prinoniaId: PrinoniaId): Boolean {
        // startTime must come from System.currentTimeMillis(). toHours truncates, so 5h59m
        // counts as 5 and still retries, while 6h00m counts as 6 and stops.
        val elapsedHours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - startTime)
        val result = elapsedHours < 6
        if (!result) {
            LogRecorder.log(
                "StopApiRequestWorker:liveSessionLessThanSixHours --- live session started more than 6 hours ago for prinoniaId $prinoniaId",
                SessionState.CurrentSession(prinoniaId)
            )
        }
        return result
    }

    /**
     * Serializable payload shapes. No code in this class builds them, because the ApiClient calls
     * receive the values as separate arguments.
     */
    @Serializable
    data class StopRequestBody(
        val prinoniaId: String,
        val lastMediaSegment: String
    )

    @Serializable
    data class ReassembleRequestBody(
        val prinoniaId: String
    )

    private fun emitEventAndReturn(recognitionResult: RecognitionResult, stopResult: StopResult): StopResult {
        /**
         * The event is posted before returning, so listeners on the shared engineEvents stream
         * learn the outcome whatever the caller later does with the StopResult.
         */
        RecordingEvents.engineEvents.emit(LiveEngineEvent.StopApiRequestResult(recognitionResult))
        return stopResult
    }
}
