// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.FFmpegSession: one run of the ffmpeg binary,
// with its state and return code.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegSession {
    private final String[] arguments;
    private SessionState state = SessionState.CREATED;
    private ReturnCode returnCode;

    FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    void run() {
        state = SessionState.RUNNING;
        List<String> command = new ArrayList<>();
        command.add(FFmpegKit.FFMPEG);
        command.addAll(Arrays.asList(arguments));
        Process process = null;
        try {
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .start();
            returnCode = new ReturnCode(process.waitFor());
            state = SessionState.COMPLETED;
        } catch (InterruptedException e) {
            // Cancelled: FFmpegKit reports the cancel return code.
            process.destroy();
            returnCode = new ReturnCode(ReturnCode.CANCEL);
            state = SessionState.COMPLETED;
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            state = SessionState.FAILED;
        }
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
