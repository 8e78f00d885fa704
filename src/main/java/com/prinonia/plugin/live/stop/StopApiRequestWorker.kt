/*
 * Schedules and runs a one-off background job that tells the live engine to stop for one session.
 * The companion's stop and schedule pack the session id, token, endpoint, last chunk number,
 * reassembly flag and start time into WorkManager input data, and doWork reads them back under the
 * same keys when the job runs. Sessions whose engine location is Local finish at once with a
 * success event. Live sessions hand the work to LiveStopApiRequestWorker and turn its StopResult
 * into a WorkManager result, so a Retry reruns the same job after backoff.
 */
package com.prinonia.plugin.live.stop

import app.session.PrinoniaId
import android.content.Context
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.prinonia.plugin.live.EngineMode
import com.prinonia.plugin.live.EngineMode.EngineLocation
import com.prinonia.plugin.live.LiveEngineEvent
import com.prinonia.plugin.live.RecognitionResult
import com.prinonia.plugin.live.RecordingEvents
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState
import uploader2.RetryPolicy
import java.util.concurrent.TimeUnit

class StopApiRequestWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    companion object {
        /**
         * Builds the request and enqueues it without waiting for it to run. The job starts only
         * once a network connection is available. Each call adds a new, separate job; it does not
         * replace an earlier one with the same tag.
         */
        fun schedule(
            context: Context,
            liveEngineEndpoint: String,
            accessToken: String,
            prinoniaId: PrinoniaId,
            lastChunkNumber: Int,
            shouldReassemble: Boolean,
            startLiveTimestamp: Long,
        ) {
            LogRecorder.log("StopApiRequestWorker:companion:scheduleJob", SessionState.CurrentSession(prinoniaId))

            // The string keys written here are the ones doWork reads, so renaming a key on one
            // side alone gives doWork a null or a default. Linear backoff of 10 seconds makes the
            // wait after the nth failed run n times 10 seconds, for example 20 seconds after the
            // second failure.
            val stopRequest = OneTimeWorkRequestBuilder<StopApiRequestWorker>()
                .addTag("stopLiveEngineWorker")
                .setInputData(
                    Data.Builder()
                        .putString("ACCESS_TOKEN", accessToken)
                        .putString("PRINONIA_ID", prinoniaId.value)
                        .putInt("LAST_CHUNK_ID", lastChunkNumber)
                        .putString("LIVE_ENGINE_ENDPOINT", liveEngineEndpoint)
                        .putBoolean("SHOULD_REASSEMBLE", shouldReassemble)
                        .putLong("START_LIVE_TIMESTAMP", startLiveTimestamp)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10L,
                    TimeUnit.SECONDS
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )

                .apply {
                    // From Android 12 the job asks to run expedited and falls back to ordinary
                    // work when the expedited quota is used up. On older versions it is always
                    // ordinary work.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
                .build()

            WorkManager.getInstance(context).enqueue(stopRequest)
        }


        /**
         * Logs under its own tag, then forwards every argument to schedule unchanged, so both
         * entry points enqueue identical jobs.
         */
        fun stop(
            context: Context,
            liveEngineEndpoint: String,
            accessToken: String,
            prinoniaId: PrinoniaId,
            lastChunkNumber: Int,
            startLiveTimestamp: Long,
            shouldReassemble: Boolean,
        ) {
            LogRecorder.log("StopApiRequestWorker:companion:stop", SessionState.CurrentSession(prinoniaId))
            schedule(
                context = context,
                liveEngineEndpoint = liveEngineEndpoint,
                prinoniaId = prinoniaId,
                accessToken = accessToken,
                lastChunkNumber = lastChunkNumber,
                startLiveTimestamp = startLiveTimestamp,
                shouldReassemble = shouldReassemble,
            )
        }
    }


    /**
     * Runs on every attempt, including reruns after Result.retry(). runAttemptCount starts at 0,
     * grows with each retry and is handed to RetryPolicy on the Live path.
     */
    override suspend fun doWork(): Result {
        // A missing token, id or endpoint throws here, which fails the run. A missing chunk id or
        // timestamp falls back to 0, and a missing flag falls back to false.
        val accessToken = inputData.getString("ACCESS_TOKEN")!!
        val prinoniaId = PrinoniaId(inputData.getString("PRINONIA_ID")!!)
        val lastChunkId = inputData.getInt("LAST_CHUNK_ID", 0)
        val shouldReassemble = inputData.getBoolean("SHOULD_REASSEMBLE", false)
        val liveEndpoint = inputData.getString("LIVE_ENGINE_ENDPOINT")!!
        val startLiveTimestamp = inputData.getLong("START_LIVE_TIMESTAMP", 0)
        // An endpoint value E becomes E/stop-live-engine; nothing is trimmed, so a trailing slash
        // in E stays in the URL.
        val stopEndpoint = "$liveEndpoint/stop-live-engine"

        LogRecorder.log("StopApiRequestWorker:doWork --- lastChunkId: $lastChunkId for prinoniaId: $prinoniaId", SessionState.CurrentSession(prinoniaId))

        when (EngineMode.get().locationFor(prinoniaId)) {
            // A local engine has nothing to stop remotely, so success is reported right away
            EngineLocation.Local -> {
                LogRecorder.log("StopApiRequestWorker:doWork --- lastChunkId: $lastChunkId for prinoniaId: $prinoniaId", SessionState.CurrentSession(prinoniaId))
                LogRecorder.log("StopApiRequestWorker:doWork --- call to stop API success", SessionState.CurrentSession(prinoniaId))
                RecordingEvents.engineEvents.emit(LiveEngineEvent.StopApiRequestResult(RecognitionResult.Success(prinoniaId)))
                return Result.success()
            }

            EngineLocation.Live -> {
                val result = LiveStopApiRequestWorker(
                    liveEngineEndpoint = liveEndpoint,
                    stopUrl = stopEndpoint,
                    prinoniaId = prinoniaId,
                    accessToken = accessToken,
                    lastChunkId = lastChunkId,
                    startTime = startLiveTimestamp,
                    reassembleEnabled = shouldReassemble,
                    runAttempt = RetryPolicy(runAttemptCount)
                ).doWork()

                // Retry hands control back to WorkManager, which reruns doWork after the backoff
                // with a higher runAttemptCount. Failure ends the job with no further attempts.
                return when (result) {
                    StopResult.Success -> Result.success()
                    StopResult.Retry -> Result.retry()
                    StopResult.Failure -> Result.failure()
                }
            }
        }
    }

}
