// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.FFmpegKit: execute runs Debian's ffmpeg binary
// (/usr/bin/ffmpeg) on the command's arguments, split as FFmpegKit splits them (quotes respected),
// and waits for it.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {
    static final String FFMPEG = "/usr/bin/ffmpeg";

    private FFmpegKit() {
    }

    public static FFmpegSession execute(String command) {
        FFmpegSession session = new FFmpegSession(parseArguments(command));
        session.run();
        return session;
    }

    /** Splits a command into arguments at spaces outside single or double quotes; the quotes are dropped. */
    static String[] parseArguments(String command) {
        List<String> argumentList = new ArrayList<>();
        StringBuilder currentArgument = new StringBuilder();
        boolean singleQuoteStarted = false;
        boolean doubleQuoteStarted = false;
        for (int i = 0; i < command.length(); i++) {
            Character previousChar = i > 0 ? command.charAt(i - 1) : null;
            char currentChar = command.charAt(i);
            if (currentChar == ' ') {
                if (singleQuoteStarted || doubleQuoteStarted) {
                    currentArgument.append(currentChar);
                } else if (currentArgument.length() > 0) {
                    argumentList.add(currentArgument.toString());
                    currentArgument = new StringBuilder();
                }
            } else if (currentChar == '\'' && (previousChar == null || previousChar != '\\')) {
                if (singleQuoteStarted) {
                    singleQuoteStarted = false;
                } else if (doubleQuoteStarted) {
                    currentArgument.append(currentChar);
                } else {
                    singleQuoteStarted = true;
                }
            } else if (currentChar == '"' && (previousChar == null || previousChar != '\\')) {
                if (doubleQuoteStarted) {
                    doubleQuoteStarted = false;
                } else if (singleQuoteStarted) {
                    currentArgument.append(currentChar);
                } else {
                    doubleQuoteStarted = true;
                }
            } else {
                currentArgument.append(currentChar);
            }
        }
        if (currentArgument.length() > 0) {
            argumentList.add(currentArgument.toString());
        }
        return argumentList.toArray(new String[0]);
    }
}
