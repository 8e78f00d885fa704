/*
 * Uploads one session's text log. It finds the file LogRecorder wrote, gzips it to a sibling file,
 * and sends that file through ApiClient.uploadChunk. uploadFile turns the client's result or any
 * exception into UploadResult, and RetryPolicy decides whether a recoverable error may be retried
 * or must be reported as fatal. uploadPendingLogs emits the matching event, maps the result to
 * UploadOutcome for LogUploadWorker, and deletes the local files except on Retry. The text file is
 * shared with LogRecorder, which may append to it while an upload runs.
 */
package com.prinonia.plugin.live.logs

import android.content.Context
import android.util.Log
import com.prinonia.plugin.live.ApiClient
import com.prinonia.plugin.live.RecognitionResult
import com.prinonia.plugin.live.RecordingEvents
import com.prinonia.plugin.live.LiveEngineEvent
import com.prinonia.plugin.live.UploadResult as LiveUploadResult
import com.prinonia.plugin.live.uploads.UploadResult
import io.sentry.instrumentation.file.SentryFileInputStream
import io.sentry.instrumentation.file.SentryFileOutputStream
import app.session.PrinoniaId
import uploader2.RetryPolicy
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.GZIPOutputStream

class LogUploader(
        private val context: Context,
        private val prinoniaId: PrinoniaId,
        private val logUrl: String,
        private val runAttempt: RetryPolicy
) {

    private fun compress(fileName: String): String {
        // For example, ".../logs/abc.txt" compresses to ".../logs/abc.txt.gzip". FileOutputStream
        // overwrites any copy left by an earlier retry.
        val newFileName = "$fileName.gzip"
        Log.d("LIVE_PLUGIN", "LogUploadWorker:compress --- compressing --- fileName: $newFileName")

        val input = BufferedInputStream(
                SentryFileInputStream.Factory.create(
                        FileInputStream(fileName),
                        fileName
                )
        )
        // Bytes flow through the buffer into the gzip encoder and then into the file. Closing the
        // outer stream flushes all three layers and writes the gzip trailer.
        val output = BufferedOutputStream(
                GZIPOutputStream(
                        SentryFileOutputStream.Factory.create(
                                FileOutputStream(newFileName),
                                newFileName
                        )
                )
        )
        val buffer = ByteArray(1024)
        try {
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of file, which ends the copy.
                if (read <= 0) {
                    break
                }
                output.write(buffer, 0, read)
            }
        } finally {
            input.close()
            // The gzip trailer is written only on close, so the compressed file is incomplete
            // until this line runs.
            output.close()
        }

        Log.d("LIVE_PLUGIN", "LogUploadWorker:compress --- compression complete --- fileName: $newFileName")
        return newFileName
    }


    /**
     * The parameters shadow the fields of the same names, and the callers pass those fields.
     */
    private suspend fun uploadFile(prinoniaId: PrinoniaId, logUrl: String, path: String): UploadResult {
        return try {
            when(val result = ApiClient.uploadChunk(prinoniaId, logUrl, path)) {

                is LiveUploadResult.Success -> {
                    Log.d("LIVE_PLUGIN", "LogUploadWorker:uploadFile --- Successful --- path: $path")
                    UploadResult.Success(result.prinoniaId)
                }
                is LiveUploadResult.RecoverableError -> {
                    Log.d("LIVE_PLUGIN", "LogUploadWorker:uploadFile --- Recoverable error --- path: $path")
                    // Once the policy refuses another try, a recoverable error is reported as
                    // fatal. That ends the work as a failure and lets the files be deleted.
                    if (runAttempt.shouldRetry()) {
                        Log.d("LIVE_PLUGIN", "LogUploadWorker:uploadFile --- Retrying --- attempt: $runAttempt")
                        UploadResult.RecoverableError(result.prinoniaId)
                    } else {
                        val errorMessage = "LogUploadWorker:uploadFile --- recoverable error failed --- status code: ${result.status}, body: ${result.message}, attempt: $runAttempt"
                        UploadResult.FatalError(result.prinoniaId, errorMessage)
                    }
                }
                is LiveUploadResult.FatalError -> {
                    val errorMessage = "LogUploadWorker:uploadFile --- fatal error --- status code: ${result.status}, body: ${result.message}, attempt: $runAttempt"
                    Log.d("LIVE_PLUGIN", errorMessage)
                    UploadResult.FatalError(result.prinoniaId, errorMessage)
                }
            }
        }
        catch (e: Exception) {
            Log.d("LIVE_PLUGIN", "LogUploadWorker:uploadFile --- Recoverable exception --- exception: $e")
            if (runAttempt.shouldRetry()) UploadResult.RecoverableError(prinoniaId)
            else UploadResult.FatalError(prinoniaId, "LogUploadWorker:uploadFile --- recoverable exception failed --- exception: $e, attempt: $runAttempt")
        }
    }
    suspend fun uploadPendingLogs(): UploadOutcome {
        // The match is a substring test on the file name, and the first matching file wins. The
        // ".txt.gzip" files don't end in "txt", so they are never picked. listFiles returns null
        // when the directory is missing, which leads to the failure path.
        val logFile = LogRecorder.logDirectory(context).listFiles()?.find {
            it.absolutePath.endsWith("txt") && it.name.contains(prinoniaId.value)
        }
        // A missing file is reported as Failure, not Retry, so WorkManager doesn't run this work
        // again.
        if (logFile == null) {
            RecordingEvents.engineEvents.emit(LiveEngineEvent.UploadLogsRequestResult(RecognitionResult.Error(prinoniaId, "LogUploadWorker:doWork --- Log file does not exist --- prinoniaId: $prinoniaId")))
            return UploadOutcome.Failure
        }

        // The size is recorded before compressing so that lines appended during the upload can be
        // detected afterwards.
        val lengthAtCompression = logFile.length()
        val compressedFile = compress(logFile.path)
        val uploadResult = uploadFile(prinoniaId, logUrl, compressedFile)

        // transform result for LogUploadWorker

        val logUploadResult: UploadOutcome = when (uploadResult) {
            is UploadResult.Success -> {
                RecordingEvents.engineEvents.emit(LiveEngineEvent.UploadLogsRequestResult(RecognitionResult.Success(prinoniaId)))
                UploadOutcome.Success
            }
            is UploadResult.FatalError -> {
                RecordingEvents.engineEvents.emit(LiveEngineEvent.UploadLogsRequestResult(RecognitionResult.Error(prinoniaId, uploadResult.errorMessage)))
                UploadOutcome.Failure
            }
            is UploadResult.RecoverableError -> {
                // Both files stay on disk, and the next run compresses the text log again from
                // scratch.
                Log.d("LIVE_PLUGIN", "LogUploadWorker:doWork --- Recoverable error, starting backoff retrial")
                UploadOutcome.Retry
            }
        }

        // On Retry both files are kept and the next run recompresses the text log. Success and
        // fatal errors both delete the logs.
        // A text log that got lines after compression stays for the next upload.
        if (logUploadResult != UploadOutcome.Retry) {
            File(compressedFile).delete()
            // For example, if 500 bytes were compressed and a flush then appended 40, the length
            // is 540, not 500, and the file is kept.
            if (logFile.length() == lengthAtCompression) logFile.delete()
            Log.d("LIVE_PLUGIN", "LogUploadWorker:doWork --- Deleted local log files --- result: ${logUploadResult.javaClass}")
        }

        Log.d("LIVE_PLUGIN", "LogUploadWorker:doWork --- Ends ---")

        return logUploadResult
    }
}
