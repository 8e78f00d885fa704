// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.FFmpegSession: one run of the ffmpeg binary,
// with its state, return code and output.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegSession {
    private final String[] arguments;
    private SessionState state = SessionState.CREATED;
    private ReturnCode returnCode;
    private String output = "";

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
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .start();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(bytes);
            }
            int exitValue = process.waitFor();
            output = bytes.toString(StandardCharsets.UTF_8);
            returnCode = new ReturnCode(exitValue);
            state = SessionState.COMPLETED;
        } catch (InterruptedException e) {
            // Cancelled: FFmpegKit reports the cancel return code.
            process.destroy();
            returnCode = new ReturnCode(ReturnCode.CANCEL);
            state = SessionState.COMPLETED;
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            output = trace.toString();
            state = SessionState.FAILED;
        }
    }

    public String getCommand() {
        return String.join(" ", arguments);
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getOutput() {
        return output;
    }
}
