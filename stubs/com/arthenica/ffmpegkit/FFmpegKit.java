// Stands in for FFmpegKit, which no registry serves: runs Debian's ffmpeg and ffprobe (package ffmpeg, on the PATH).
package com.arthenica.ffmpegkit;

public class FFmpegKit {

    public static FFmpegSession execute(String command) {
        FFmpegSession session = new FFmpegSession(FFmpegKitConfig.parseArguments(command), null, null);
        session.execute();
        return session;
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        return executeWithArgumentsAsync(FFmpegKitConfig.parseArguments(command), completeCallback, logCallback, statisticsCallback);
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(arguments, logCallback, statisticsCallback);
        FFmpegKitConfig.async(() -> {
            session.execute();
            // Unlike FFmpegKit, which skips a null complete callback and catches what it throws,
            // this stub calls it directly after the run.
            completeCallback.apply(session);
        });
        return session;
    }

    /** Ends every running session. */
    public static void cancel() {
        for (AbstractSession session : AbstractSession.RUNNING.values()) {
            session.cancel();
        }
    }

    public static void cancel(long sessionId) {
        AbstractSession session = AbstractSession.RUNNING.get(sessionId);
        if (session != null) {
            session.cancel();
        }
    }
}
