// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.SessionState.
package com.arthenica.ffmpegkit;

public enum SessionState {
    CREATED,
    RUNNING,
    FAILED,
    COMPLETED
}
