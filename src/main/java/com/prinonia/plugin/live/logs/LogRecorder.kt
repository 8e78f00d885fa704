/*
 * Keeps an in-memory queue of timestamped log lines and an upload URL for each open session, both
 * keyed by prinoniaId. startRecording opens a session, log appends lines, and flushQueue appends
 * the queued lines to that session's text file and empties the queue. uploadLogs then schedules
 * LogUploadWorker with the stored URL. A session must be started before its lines are kept, and
 * stopRecording must be called only after the last line, since it flushes, uploads and then
 * forgets the session.
 */
package com.prinonia.plugin.live.logs

import android.content.Context
import io.sentry.instrumentation.file.SentryFileWriter
import app.session.PrinoniaId
import storage.StoragePaths
import java.io.BufferedWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue

internal object LogRecorder {

    private val logUrls = HashMap<PrinoniaId, String>()
    private val logQueues = HashMap<PrinoniaId, LinkedBlockingQueue<String>>()
    /**
     * Produces timestamps in the form year-month-day hour:minute:second in 24-hour time, so each
     * stored line reads "<timestamp>: <message>".
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)

    fun log(
            message: String,
            logTo: SessionState
    ) {
        // The timestamp is taken when log is called, not when the line is later flushed to disk.
        val log = "${dateFormat.format(Date())}: $message"
        // A CurrentSession whose id has no queue is silently dropped by the safe call. NoSession
        // copies the line into every open queue, so each session file gets it; with no sessions
        // open it goes nowhere.
        when (logTo) {
            is SessionState.CurrentSession -> logQueues[logTo.prinoniaId]?.add(log)
            is SessionState.NoSession -> logQueues.values.forEach { it.add(log) }
        }
    }

    fun startRecording(
        context: Context,
        buildNumber: String,
        deviceModel: String,
        osVersion: String,
        prinoniaId: PrinoniaId,
        logUrl: String,
        allowedSessionLength: Int?,
        allowanceUsed: Int?,
        usageBudget: Int?,
    ) {
        val description =
            "Logger:startRecording --- build number: $buildNumber, device model: $deviceModel, " +
                "OS version: $osVersion, currentSessionPrinoniaId: $prinoniaId, " +
                "allowedSessionLength: $allowedSessionLength, allowanceUsed: $allowanceUsed, " +
                "usageBudget: $usageBudget, "
        // Restarting the same prinoniaId replaces its queue, which drops lines not yet flushed.
        logUrls[prinoniaId] = logUrl
        logQueues[prinoniaId] = LinkedBlockingQueue()
        // mkdir creates only the last directory and returns false if it already exists, so
        // repeated starts are harmless.
        logDirectory(context).mkdir()
        // The description is the first line in the fresh queue, so it heads this run's flushed
        // lines.
        log(description, SessionState.CurrentSession(prinoniaId))
    }

    fun stopRecording(context: Context, prinoniaId: PrinoniaId) {
        // Flushing comes before the upload is scheduled so the file holds every queued line. The
        // maps are cleared last because flushQueue needs the queue and uploadLogs needs the URL.
        flushQueue(context, prinoniaId)
        uploadLogs(context, prinoniaId)
        logQueues.remove(prinoniaId)
        logUrls.remove(prinoniaId)
    }

    // Writes out and schedules the upload of every open session's logs, keeping the sessions open.
    fun flushAndUploadAll(context: Context) {
        // Each open session is flushed and scheduled in turn; its queue and URL stay registered so
        // logging can continue.
        logQueues.keys.forEach { prinoniaId ->
            flushQueue(context, prinoniaId)
            uploadLogs(context, prinoniaId)
        }
    }

    private fun logFilePath(context: Context, prinoniaId: PrinoniaId): String {
        // For example, id "abc" gives "<base>/logs/abc.txt".
        return "${logDirectory(context).absolutePath}${File.separator}${prinoniaId.value}.txt"
    }

    fun logDirectory(context: Context): File {
        return File(
                "${StoragePaths.baseDirectory(context)}${File.separator}logs${File.separator}"
        )
    }

    private fun flushQueue(context: Context, prinoniaId: PrinoniaId) {
        val filePath = logFilePath(context, prinoniaId)
        val queue = logQueues[prinoniaId]
        // The writer opens the file in append mode, so each flush adds to earlier ones. The file
        // is created even when the queue is empty or missing.
        BufferedWriter(SentryFileWriter(
                filePath, true
        )).use { bw ->
            while (queue != null && queue.iterator().hasNext()) {
                // remove takes lines in arrival order until the queue is empty.
                bw.write(queue.remove())
                bw.write("\n")
            }
        }
    }

    private fun uploadLogs(context: Context, prinoniaId: PrinoniaId) {
        // With no URL registered, as after stopRecording, nothing is scheduled.
        logUrls[prinoniaId]?.let { url ->
            LogUploadWorker.enqueue(context, prinoniaId, url)
        }
    }
}
