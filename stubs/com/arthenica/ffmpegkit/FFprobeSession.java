// Stands in for FFmpegKit, which no registry serves: runs Debian's ffmpeg and ffprobe (package ffmpeg, on the PATH).
package com.arthenica.ffmpegkit;

/** An ffprobe run; its output reaches the log callback line by line. */
public class FFprobeSession extends AbstractSession {

    FFprobeSession(String command, LogCallback logCallback) {
        super(FFmpegKitConfig.arguments(FFmpegKitConfig.parseArguments(command), "ffprobe"), logCallback);
    }
}
