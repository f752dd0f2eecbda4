// Stands in for FFmpegKit, which no registry serves: runs Debian's ffmpeg and ffprobe (package ffmpeg, on the PATH).
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** One run of a program, with its own id; each line it writes goes to onLine. */
public abstract class AbstractSession {

    static final Map<Long, AbstractSession> RUNNING = new ConcurrentHashMap<>();

    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong(1);

    private final long sessionId = NEXT_SESSION_ID.getAndIncrement();
    private final List<String> arguments;
    private final LogCallback logCallback;
    private Process process;
    private boolean cancelled;
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;

    AbstractSession(List<String> arguments, LogCallback logCallback) {
        this.arguments = arguments;
        this.logCallback = logCallback;
        RUNNING.put(sessionId, this);
    }

    public long getSessionId() {
        return sessionId;
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }

    void onLine(String line) {
        if (logCallback != null) {
            logCallback.apply(new Log(sessionId, Log.AV_LOG_INFO, line));
        }
    }

    void execute() {
        try {
            // Unlike FFmpegKit, which runs ffmpeg inside the app's process through its native
            // library, each run here starts a separate program whose standard error is merged into
            // the output that onLine reads.
            ProcessBuilder builder = new ProcessBuilder(arguments).redirectErrorStream(true);
            if (FFmpegKitConfig.fontConfigFile != null) {
                builder.environment().put("FONTCONFIG_FILE", FFmpegKitConfig.fontConfigFile);
            }
            synchronized (this) {
                process = builder.start();
                state = SessionState.RUNNING;
                if (cancelled) {
                    process.toHandle().destroy();
                }
            }
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    onLine(line);
                }
            }
            int exitCode = process.waitFor();
            synchronized (this) {
                returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exitCode);
            }
            state = SessionState.COMPLETED;
        } catch (IOException | InterruptedException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
            state = SessionState.FAILED;
        } finally {
            RUNNING.remove(sessionId);
        }
    }

    /** Ends the program as ffmpeg's own signal handling expects; Process.destroy would also close the output still being read. */
    synchronized void cancel() {
        cancelled = true;
        if (process != null) {
            process.toHandle().destroy();
        }
    }
}
