// Stands in for FFmpegKit, which no registry serves: runs Debian's ffmpeg and ffprobe (package ffmpeg, on the PATH).
package com.arthenica.ffmpegkit;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;

/** An ffprobe run that reads a file's format and streams as JSON; no information when ffprobe fails. */
public class MediaInformationSession extends AbstractSession {

    private final StringBuilder output = new StringBuilder();
    private MediaInformation mediaInformation;

    MediaInformationSession(String path) {
        super(Arrays.asList("ffprobe", "-v", "error", "-print_format", "json", "-show_format", "-show_streams", path), null);
    }

    @Override
    void onLine(String line) {
        output.append(line).append('\n');
    }

    @Override
    void execute() {
        super.execute();
        if (ReturnCode.isSuccess(getReturnCode())) {
            mediaInformation = new MediaInformation(JSON.parseObject(output.toString()));
        }
    }

    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }
}
