// Stands in for FFmpegKit, which no registry serves: runs Debian's ffmpeg and ffprobe (package ffmpeg, on the PATH).
package com.arthenica.ffmpegkit;

public class FFprobeKit {

    public static FFprobeSession executeAsync(String command, FFprobeSessionCompleteCallback completeCallback, LogCallback logCallback) {
        FFprobeSession session = new FFprobeSession(command, logCallback);
        FFmpegKitConfig.async(() -> {
            session.execute();
            completeCallback.apply(session);
        });
        return session;
    }

    public static MediaInformationSession getMediaInformation(String path) {
        MediaInformationSession session = new MediaInformationSession(path);
        session.execute();
        return session;
    }
}
