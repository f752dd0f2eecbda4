// Stands in for FFmpegKit, which no registry serves: runs Debian's ffmpeg and ffprobe (package ffmpeg, on the PATH).
package com.arthenica.ffmpegkit;

/** One line that a run wrote; the program's standard output and error are one stream, so each line has AV_LOG_INFO. */
public class Log {

    public static final int AV_LOG_INFO = 32;

    private final long sessionId;
    private final int level;
    private final String message;

    public Log(long sessionId, int level, String message) {
        this.sessionId = sessionId;
        this.level = level;
        this.message = message;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
