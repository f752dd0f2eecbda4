// Stands in for FFmpegKit, which no registry serves: runs Debian's ffmpeg and ffprobe (package ffmpeg, on the PATH).
package com.arthenica.ffmpegkit;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FFmpegKitConfig {

    /** The fontconfig file that later runs get through FONTCONFIG_FILE; null until font directories are set. */
    static volatile String fontConfigFile;

    public static String sessionStateToString(SessionState state) {
        return String.valueOf(state);
    }

    /** Writes a fontconfig file naming each directory and each font name mapping into the app's cache folder. */
    public static void setFontDirectoryList(Context context, List<String> fontDirectoryList, Map<String, String> fontNameMapping) {
        File cache = new File(context.getCacheDir(), "fontconfig");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<!DOCTYPE fontconfig SYSTEM \"fonts.dtd\">\n<fontconfig>\n");
        xml.append("  <cachedir>").append(cache.getAbsolutePath()).append("</cachedir>\n");
        for (String directory : fontDirectoryList) {
            xml.append("  <dir>").append(directory).append("</dir>\n");
        }
        for (Map.Entry<String, String> mapping : fontNameMapping.entrySet()) {
            xml.append("  <match target=\"pattern\"><test qual=\"any\" name=\"family\"><string>").append(mapping.getKey())
                    .append("</string></test><edit name=\"family\" mode=\"assign\" binding=\"same\"><string>").append(mapping.getValue())
                    .append("</string></edit></match>\n");
        }
        xml.append("</fontconfig>\n");
        try {
            cache.mkdirs();
            File file = new File(cache, "fonts.conf");
            Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
            fontConfigFile = file.getAbsolutePath();
        } catch (IOException e) {
            android.util.Log.w("ffmpeg-kit", "font directories could not be set", e);
        }
    }

    /** The program and its options, then its arguments. */
    static List<String> arguments(String[] arguments, String... program) {
        List<String> list = new ArrayList<>(Arrays.asList(program));
        list.addAll(Arrays.asList(arguments));
        return list;
    }

    /** The command split at spaces; a part in single or double quotes stays one argument, without its quotes. */
    public static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder argument = new StringBuilder();
        char quote = 0;
        for (char c : (command + " ").toCharArray()) {
            if (quote == 0 && (c == '\'' || c == '"')) {
                quote = c;
            } else if (c == quote) {
                quote = 0;
            } else if (quote == 0 && c == ' ') {
                if (argument.length() > 0) {
                    arguments.add(argument.toString());
                    argument.setLength(0);
                }
            } else {
                argument.append(c);
            }
        }
        return arguments.toArray(new String[0]);
    }

    static void async(Runnable task) {
        Thread thread = new Thread(task, "ffmpeg-kit-async");
        thread.setDaemon(true);
        thread.start();
    }
}
