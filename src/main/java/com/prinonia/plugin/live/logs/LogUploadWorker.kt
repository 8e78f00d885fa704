/*
 * Runs the log upload for one session as WorkManager background work. enqueue packs the prinoniaId
 * and URL into the request's input data, and doWork reads them back and asks EngineMode where that
 * session's engine runs. For a Live engine, LogUploader compresses and sends the file, and its
 * UploadOutcome becomes the WorkManager Result. For a Local engine, a success event is emitted and
 * no file is read or sent. A Retry result makes WorkManager rerun doWork with the same input and a
 * higher runAttemptCount, which feeds the RetryPolicy.
 */
package com.prinonia.plugin.live.logs

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prinonia.plugin.live.EngineMode
import com.prinonia.plugin.live.LiveEngineEvent
import com.prinonia.plugin.live.RecognitionResult
import com.prinonia.plugin.live.RecordingEvents
import app.session.PrinoniaId
import uploader2.RetryPolicy
import java.util.concurrent.TimeUnit

class LogUploadWorker(private val appContext: Context, parameters: WorkerParameters) :
    CoroutineWorker(appContext, parameters) {

    companion object {
        /**
         * Work is unique per prinoniaId with REPLACE, so enqueueing the same session again swaps out
         * any pending request. It waits 10 s, needs a network, and backs off linearly (10 s, 20 s,
         * 30 s…).
         */
        public fun enqueue(context: Context, prinoniaId: PrinoniaId, logUrl: String) {
            val uploadWorkRequest: OneTimeWorkRequest =
                OneTimeWorkRequest.Builder(LogUploadWorker::class.java)
                    .addTag("logUploadWorker")
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                    .setInputData(
                        workDataOf(
                            "LOG_UPLOAD_PRINONIA_ID_KEY" to prinoniaId.value,
                            "LOG_UPLOAD_URL_KEY" to logUrl
                        )
                    )
                    .build()

            // The unique work name is the prinoniaId value itself. Under REPLACE, WorkManager
            // cancels any existing work of that name, even if it is already running, so the newest
            // URL wins.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(prinoniaId.value, ExistingWorkPolicy.REPLACE, uploadWorkRequest)
        }
    }

    override suspend fun doWork(): Result  {
        // Missing input data ends the run with an exception instead of a Result, so no retry is
        // requested.
        val prinoniaId =
            PrinoniaId(inputData.getString("LOG_UPLOAD_PRINONIA_ID_KEY")
                ?: throw IllegalStateException("Started LogUploadWorker without a prinoniaId"))
        val logUrl = inputData.getString("LOG_UPLOAD_URL_KEY")
            ?: throw IllegalStateException("Started LogUploadWorker without a log url")
        Log.d("LIVE_PLUGIN", "LogUploadWorker:doWork --- Starting ---")

        // The engine location is looked up per session, so different sessions may take different
        // branches.
        val engineLocation =
            EngineMode.get().locationFor(prinoniaId)

        val uploadOutcome = when (engineLocation) {
            EngineMode.EngineLocation.Live -> {
                LogUploader(
                    appContext,
                    prinoniaId,
                    logUrl,
                    RetryPolicy(runAttemptCount)
                ).uploadPendingLogs()
            }
            EngineMode.EngineLocation.Local -> {
                // In this branch the log files are left on disk untouched and only a success event
                // goes to listeners.
                RecordingEvents.engineEvents.emit(
                    LiveEngineEvent.UploadLogsRequestResult(
                        RecognitionResult.Success(
                            prinoniaId
                        )
                    )
                )
                return Result.success()
            }
        }

        return when (uploadOutcome) {
            UploadOutcome.Success -> {
                Result.success()
            }
            UploadOutcome.Failure -> {
                Result.failure()
            }
            // WorkManager waits out the linear backoff before calling doWork again.
            UploadOutcome.Retry -> Result.retry()
        }
    }

}
