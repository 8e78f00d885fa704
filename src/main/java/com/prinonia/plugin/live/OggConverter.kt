/*
 * Converts a recording to Ogg with FFmpegKit on an IO coroutine and reports each outcome through
 * the callback. Output is written under an _IN_PROGRESS name and renamed to _READY only after
 * success. The callback must be set before the conversion ends, or the result is dropped.
 */
package com.prinonia.plugin.live

import app.session.PrinoniaId
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OggConverter(private val scope: CoroutineScope = GlobalScope) {
    /**
     * Invoked on a Dispatchers.IO thread, not the caller's.
     */
    var callback: ((output: ConvertResult) -> Unit)? = null

    fun convert(prinoniaId: PrinoniaId, inputFilePath: String) {
        // Example: /a/rec.m4a becomes /a/rec_IN_PROGRESS.ogg; a path with no dot makes substring
        // throw.
        val outputFilePath = inputFilePath.substring(0, inputFilePath.lastIndexOf('.')) + "_IN_PROGRESS.ogg"
        this.runConversion(prinoniaId, inputFilePath, outputFilePath, "-i $inputFilePath $outputFilePath")
    }

    fun runConversion(prinoniaId: PrinoniaId, inputFilePath: String, outputFilePath: String, command: String) {
        this.scope.launch(Dispatchers.IO) {
            // execute blocks until ffmpeg ends, hence the IO dispatcher.
            val session = FFmpegKit.execute(command)

            if (ReturnCode.isSuccess(session.returnCode)) {
                val outputFile = File(outputFilePath)
                val outputReady = outputFilePath.replace("_IN_PROGRESS", "_READY")
                val outputFileReady = File(outputReady)

                outputFile.renameTo(outputFileReady)

                // Success reports the _READY path.
                this@OggConverter.callback?.invoke(ConvertResult.Success(prinoniaId, inputFilePath, outputFileReady.absolutePath))
            } else if (ReturnCode.isCancel(session.returnCode)) {
                // A cancelled conversion leaves an incomplete output, so it is reported as an error.
                this@OggConverter.callback?.invoke(ConvertResult.Error(prinoniaId, "Encoding $inputFilePath was cancelled"))
            } else {
                val message = "An error occurred encoding $inputFilePath with state ${session.state} and returnCode ${session.returnCode}"
                this@OggConverter.callback?.invoke(ConvertResult.Error(prinoniaId, message))
            }
        }
    }
}
