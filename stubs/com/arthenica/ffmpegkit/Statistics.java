// Stands in for FFmpegKit, which no registry serves: runs Debian's ffmpeg and ffprobe (package ffmpeg, on the PATH).
package com.arthenica.ffmpegkit;

/** One report of ffmpeg's -progress output: time in milliseconds, video fps and speed. */
public class Statistics {

    private final long sessionId;
    private final double time;
    private final float videoFps;
    private final double speed;

    public Statistics(long sessionId, double time, float videoFps, double speed) {
        this.sessionId = sessionId;
        this.time = time;
        this.videoFps = videoFps;
        this.speed = speed;
    }

    public long getSessionId() {
        return sessionId;
    }

    public double getTime() {
        return time;
    }

    public float getVideoFps() {
        return videoFps;
    }

    public double getSpeed() {
        return speed;
    }
}
