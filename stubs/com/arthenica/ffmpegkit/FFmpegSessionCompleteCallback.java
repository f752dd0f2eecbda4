// Stands in for FFmpegKit, which no registry serves: runs Debian's ffmpeg and ffprobe (package ffmpeg, on the PATH).
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {

    void apply(FFmpegSession session);
}
