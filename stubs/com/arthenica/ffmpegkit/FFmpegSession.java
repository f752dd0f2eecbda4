// Stands in for FFmpegKit, which no registry serves: runs Debian's ffmpeg and ffprobe (package ffmpeg, on the PATH).
package com.arthenica.ffmpegkit;

import java.util.HashMap;
import java.util.Map;

/** An ffmpeg run; each block of its -progress output becomes one Statistics. */
public class FFmpegSession extends AbstractSession {

    private final StatisticsCallback statisticsCallback;
    private final Map<String, String> progress = new HashMap<>();

    FFmpegSession(String[] arguments, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        super(FFmpegKitConfig.arguments(arguments, "ffmpeg", "-nostdin", "-nostats", "-progress", "pipe:1"), logCallback);
        this.statisticsCallback = statisticsCallback;
    }

    @Override
    void onLine(String line) {
        super.onLine(line);
        int equals = line.indexOf('=');
        if (equals < 0) {
            return;
        }
        String key = line.substring(0, equals);
        progress.put(key, line.substring(equals + 1).trim());
        if (key.equals("progress") && statisticsCallback != null) {
            statisticsCallback.apply(new Statistics(getSessionId(), number("out_time_us") / 1000, (float) number("fps"), number("speed")));
        }
    }

    /** A reported number; speed comes as "1.5x", and N/A or a missing key is 0. */
    private double number(String key) {
        try {
            return Double.parseDouble(progress.getOrDefault(key, "0").replace("x", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
