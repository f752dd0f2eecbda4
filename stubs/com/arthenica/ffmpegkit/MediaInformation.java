// Stands in for FFmpegKit, which no registry serves: runs Debian's ffmpeg and ffprobe (package ffmpeg, on the PATH).
package com.arthenica.ffmpegkit;

import com.alibaba.fastjson.JSONObject;

/** ffprobe's JSON for a file: the whole object, and its format section's fields. */
public class MediaInformation {

    private final JSONObject properties;

    public MediaInformation(JSONObject properties) {
        this.properties = properties;
    }

    private JSONObject format() {
        JSONObject format = properties.getJSONObject("format");
        return format == null ? new JSONObject() : format;
    }

    public JSONObject getTags() {
        return format().getJSONObject("tags");
    }

    public JSONObject getAllProperties() {
        return properties;
    }

    public String getBitrate() {
        return format().getString("bit_rate");
    }

    public String getDuration() {
        return format().getString("duration");
    }

    public String getFilename() {
        return format().getString("filename");
    }

    public String getFormat() {
        return format().getString("format_name");
    }

    public String getLongFormat() {
        return format().getString("format_long_name");
    }

    public String getSize() {
        return format().getString("size");
    }
}
