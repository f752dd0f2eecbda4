/*
 * Exposes FFmpegKit and FFprobeKit to a uni-app JavaScript page. Each bridge method checks the
 * keys of an options object, turns app path prefixes such as _doc/ into file locations through
 * makeRealPath, and then runs an FFmpeg or FFprobe job. Asynchronous methods report through one
 * UniJSCallback: repeated onProgress or onLog events go out with invokeAndKeepAlive, and a single
 * final event (onCompleted, onCancel or onError) goes out with invoke. The sync variants return
 * the same JSON shapes directly. Output paths are deleted with cleanFile before FFmpeg writes, and
 * inputs are checked with checkFile; stopCommand cancels jobs using the sessionId carried in
 * progress events.
 */
package uni.dcloud.io.ffmpegplus;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.FFprobeSessionCompleteCallback;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;

/**
 * Replies are always JSONObjects. status is false only when input is rejected or a probe fails;
 * the outcome of a job that ran is given by evenType, not by status.
 */
public class FFmpegPlusModule extends UniModule {

    /**
     * Starts a full ffmpeg command in the background and returns at once; the callback later
     * receives progress events followed by exactly one final event.
     */
    @UniJSMethod(uiThread = true)
    public void executeCommand(JSONObject options, UniJSCallback callback) {
        // A missing cmd key ends the call with one status-false reply, and no job is started.
        if (!options.containsKey("cmd")) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "cmd is null");
            callback.invoke(tempData);
            return;
        }


        // Prefixes are replaced anywhere in the whole string, so inputs and output can all use app
        // paths; for example, "-i _doc/in.mp4 _doc/out.mp3" gets both paths rewritten.
        String cmd = makeRealPath(options.getString("cmd"));
        // Splitting with FFmpegKit's own parser, which honours quotes, means the last token found
        // here is the same last argument the run will see.
        String[] arguments = FFmpegKitConfig.parseArguments(cmd);


        // The last token is treated as the output file and deleted if it exists, so the command
        // should end with its output path; whatever file the final token names is removed before
        // the run.
        cleanFile(makeRealPath(arguments[arguments.length - 1]));

        // The null slot is the log callback, so this method sends no onLog events, only progress
        // and the final outcome.
        FFmpegKit.executeAsync(cmd, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                // Success is tested first, then cancel; any other return code, including a
                // non-zero exit, falls through to onError.
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    // SUCCESS
                    JSONObject tempData = new JSONObject();
                    setJSONObject(tempData, "status", true);
                    setJSONObject(tempData, "evenType", "onCompleted");
                    callback.invoke(tempData);
                } else if (ReturnCode.isCancel(session.getReturnCode())) {
                    // CANCEL
                    JSONObject tempData = new JSONObject();
                    setJSONObject(tempData, "status", true);
                    setJSONObject(tempData, "evenType", "onCancel");
                    callback.invoke(tempData);
                } else {
                    // FAILURE
                    String failStackTrace = "Command failed with state " + FFmpegKitConfig.sessionStateToString(session.getState()) +
                            " and rc " + session.getReturnCode() + "." + session.getFailStackTrace();
                    JSONObject tempData = new JSONObject();
                    // status stays true even though the job failed, because the page tells failure
                    // apart by evenType onError.
                    setJSONObject(tempData, "status", true);
                    setJSONObject(tempData, "evenType", "onError");
                    setJSONObject(tempData, "errMsg", failStackTrace);
                    callback.invoke(tempData);
                }
            }
        }, null, new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {
                JSONObject tempData = new JSONObject();
                setJSONObject(tempData, "status", true);
                setJSONObject(tempData, "evenType", "onProgress");
                // The page can pass this sessionId to stopCommand to cancel just this job instead
                // of every running session.
                setJSONObject(tempData, "sessionId", statistics.getSessionId());
                setJSONObject(tempData, "time", statistics.getTime());
                setJSONObject(tempData, "fps", statistics.getVideoFps());
                setJSONObject(tempData, "speed", statistics.getSpeed());
                // invokeAndKeepAlive keeps the JavaScript callback registered so that later
                // progress events and the final invoke can still reach it.
                callback.invokeAndKeepAlive(tempData);
            }
        });
    }

    /**
     * Blocks until ffmpeg exits, so it runs off the UI thread and reports no progress; the outcome
     * shapes match executeCommand but are returned rather than sent.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject executeCommandSync(JSONObject options) {
        if (!options.containsKey("cmd")) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "cmd is null");
            return tempData;
        }


        String cmd = makeRealPath(options.getString("cmd"));
        String[] arguments = FFmpegKitConfig.parseArguments(cmd);


        cleanFile(makeRealPath(arguments[arguments.length - 1]));

        // execute waits for the session to finish, so the return code is final when it is read
        // below.
        FFmpegSession session = FFmpegKit.execute(cmd);
        if (ReturnCode.isSuccess(session.getReturnCode())) {
            // SUCCESS
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", true);
            setJSONObject(tempData, "evenType", "onCompleted");
            return tempData;
        } else if (ReturnCode.isCancel(session.getReturnCode())) {
            // CANCEL
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", true);
            setJSONObject(tempData, "evenType", "onCancel");
            return tempData;
        } else {
            // FAILURE
            String failStackTrace = "Command failed with state " + FFmpegKitConfig.sessionStateToString(session.getState()) +
                    " and rc " + session.getReturnCode() + "." + session.getFailStackTrace();
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", true);
            setJSONObject(tempData, "evenType", "onError");
            setJSONObject(tempData, "errMsg", failStackTrace);
            return tempData;
        }
    }

    /**
     * Cancels running FFmpeg sessions; it does not wait for them to stop.
     */
    @UniJSMethod(uiThread = true)
    public void stopCommand(JSONObject options, UniJSCallback callback) {
        // -1 is a sentinel meaning "no id given".
        long sessionId = -1;
        if (options.containsKey("sessionId")) {
            sessionId = options.getLong("sessionId");
        }
        // A missing or negative id cancels every running session; for example, {} or {sessionId:
        // -5} both go to the no-argument cancel.
        if (sessionId < 0) {
            FFmpegKit.cancel();
        } else {
            FFmpegKit.cancel(sessionId);
        }

        // This reply is sent right after cancellation is requested and says nothing about whether
        // a job was running; the cancelled job's own callback later reports onCancel.
        JSONObject tempData = new JSONObject();
        setJSONObject(tempData, "status", true);
        callback.invoke(tempData);
    }

    /**
     * Joins two audio files into targetPath without re-encoding, reporting progress and the
     * outcome through the callback.
     */
    @UniJSMethod(uiThread = true)
    public void audioMerge(JSONObject options, UniJSCallback callback) {
        // All three keys are checked before any file, so the reply names the first missing key in
        // the order onePath, twoPath, targetPath.
        if (!options.containsKey("onePath")) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "onePath is null");
            callback.invoke(tempData);
            return;
        }

        if (!options.containsKey("twoPath")) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "twoPath is null");
            callback.invoke(tempData);
            return;
        }

        if (!options.containsKey("targetPath")) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "targetPath is null");
            callback.invoke(tempData);
            return;
        }

        String onePath = options.getString("onePath");
        String twoPath = options.getString("twoPath");
        String targetPath = options.getString("targetPath");

        // Existence is tested on the rewritten path; File.exists also returns true for a
        // directory.
        if (!checkFile(makeRealPath(onePath))) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "onePath is not find");
            callback.invoke(tempData);
            return;
        }

        if (!checkFile(makeRealPath(twoPath))) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "twoPath is not find");
            callback.invoke(tempData);
            return;
        }


        // The target is deleted only after both inputs are found, so a rejected request leaves any
        // existing target untouched.
        cleanFile(makeRealPath(targetPath));


        // The concat: protocol reads the two files back to back as one input, and -acodec copy
        // keeps the audio as is; for example, _doc/a.mp3 and _doc/b.mp3 become "concat:<doc
        // dir>a.mp3|<doc dir>b.mp3". The null slot is the log callback.
        FFmpegKit.executeWithArgumentsAsync(new String[]{"-i", "concat:" + makeRealPath(onePath) + "|" + makeRealPath(twoPath), "-acodec", "copy", makeRealPath(targetPath)}, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    // SUCCESS
                    JSONObject tempData = new JSONObject();
                    setJSONObject(tempData, "status", true);
                    setJSONObject(tempData, "evenType", "onCompleted");
                    callback.invoke(tempData);
                } else if (ReturnCode.isCancel(session.getReturnCode())) {
                    // CANCEL
                    JSONObject tempData = new JSONObject();
                    setJSONObject(tempData, "status", true);
                    setJSONObject(tempData, "evenType", "onCancel");
                    callback.invoke(tempData);
                } else {
                    // FAILURE
                    String failStackTrace = "Command failed with state " + FFmpegKitConfig.sessionStateToString(session.getState()) +
                            " and rc " + session.getReturnCode() + "." + session.getFailStackTrace();
                    JSONObject tempData = new JSONObject();
                    setJSONObject(tempData, "status", true);
                    setJSONObject(tempData, "evenType", "onError");
                    setJSONObject(tempData, "errMsg", failStackTrace);
                    callback.invoke(tempData);
                }
            }
        }, null, new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {
                JSONObject tempData = new JSONObject();
                setJSONObject(tempData, "status", true);
                setJSONObject(tempData, "evenType", "onProgress");
                setJSONObject(tempData, "sessionId", statistics.getSessionId());
                setJSONObject(tempData, "time", statistics.getTime());
                setJSONObject(tempData, "fps", statistics.getVideoFps());
                setJSONObject(tempData, "speed", statistics.getSpeed());
                callback.invokeAndKeepAlive(tempData);
            }
        });
    }

    /**
     * Muxes a video file with a separate audio file into targetPath, using the same validation
     * order and event shapes as audioMerge.
     */
    @UniJSMethod(uiThread = true)
    public void videoMerge(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("videoPath")) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "videoPath is null");
            callback.invoke(tempData);
            return;
        }

        if (!options.containsKey("audioPath")) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "audioPath is null");
            callback.invoke(tempData);
            return;
        }

        if (!options.containsKey("targetPath")) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "targetPath is null");
            callback.invoke(tempData);
            return;
        }

        String videoPath = options.getString("videoPath");
        String audioPath = options.getString("audioPath");
        String targetPath = options.getString("targetPath");

        if (!checkFile(makeRealPath(videoPath))) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "videoPath is not find");
            callback.invoke(tempData);
            return;
        }

        if (!checkFile(makeRealPath(audioPath))) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "audioPath is not find");
            callback.invoke(tempData);
            return;
        }


        cleanFile(makeRealPath(targetPath));

        // The video stream is copied unchanged while the audio is re-encoded to AAC; -strict
        // experimental allows encoders that the FFmpeg build marks as experimental.
        FFmpegKit.executeWithArgumentsAsync(new String[]{"-i", makeRealPath(videoPath), "-i", makeRealPath(audioPath), "-c:v", "copy", "-c:a", "aac", "-strict", "experimental", makeRealPath(targetPath)}, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    // SUCCESS
                    JSONObject tempData = new JSONObject();
                    setJSONObject(tempData, "status", true);
                    setJSONObject(tempData, "evenType", "onCompleted");
                    callback.invoke(tempData);
                } else if (ReturnCode.isCancel(session.getReturnCode())) {
                    // CANCEL
                    JSONObject tempData = new JSONObject();
                    setJSONObject(tempData, "status", true);
                    setJSONObject(tempData, "evenType", "onCancel");
                    callback.invoke(tempData);
                } else {
                    // FAILURE
                    String failStackTrace = "Command failed with state " + FFmpegKitConfig.sessionStateToString(session.getState()) +
                            " and rc " + session.getReturnCode() + "." + session.getFailStackTrace();
                    JSONObject tempData = new JSONObject();
                    setJSONObject(tempData, "status", true);
                    setJSONObject(tempData, "evenType", "onError");
                    setJSONObject(tempData, "errMsg", failStackTrace);
                    callback.invoke(tempData);
                }
            }
        }, null, new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {
                JSONObject tempData = new JSONObject();
                setJSONObject(tempData, "status", true);
                setJSONObject(tempData, "evenType", "onProgress");
                setJSONObject(tempData, "sessionId", statistics.getSessionId());
                setJSONObject(tempData, "time", statistics.getTime());
                setJSONObject(tempData, "fps", statistics.getVideoFps());
                setJSONObject(tempData, "speed", statistics.getSpeed());
                callback.invokeAndKeepAlive(tempData);
            }
        });
    }

    /**
     * Runs ffprobe synchronously and answers through the callback with a single invoke, so it is
     * kept off the UI thread.
     */
    @UniJSMethod(uiThread = false)
    public void getFileInfo(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("path")) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "path is null");
            callback.invoke(tempData);
            return;
        }

        String path = options.getString("path");

        if (!checkFile(makeRealPath(path))) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "path is not find");
            callback.invoke(tempData);
            return;
        }


        // getMediaInformation blocks until ffprobe finishes and parses its output.
        MediaInformationSession session = FFprobeKit.getMediaInformation(makeRealPath(path));
        // A null session or null parsed information, as when the file is not readable as media,
        // gives a status-false reply instead of an exception.
        if (session == null || session.getMediaInformation() == null) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "get info is error");
            callback.invoke(tempData);
            return;
        }

        MediaInformation info = session.getMediaInformation();

        JSONObject tempData = new JSONObject();
        setJSONObject(tempData, "status", true);
        // Each value is passed straight from the MediaInformation getters with no conversion or
        // null check, so an absent field is put as returned.
        setJSONObject(tempData, "tags", info.getTags());
        setJSONObject(tempData, "allProperties", info.getAllProperties());
        setJSONObject(tempData, "bitrate", info.getBitrate());
        setJSONObject(tempData, "duration", info.getDuration());
        setJSONObject(tempData, "filename", info.getFilename());
        setJSONObject(tempData, "format", info.getFormat());
        setJSONObject(tempData, "longFormat", info.getLongFormat());
        setJSONObject(tempData, "size", info.getSize());
        callback.invoke(tempData);
    }

    /**
     * Same checks and fields as getFileInfo, but the result is returned to the JavaScript caller
     * instead of being sent through a callback.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFileInfoSync(JSONObject options) {
        if (!options.containsKey("path")) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "path is null");
            return tempData;
        }

        String path = options.getString("path");

        if (!checkFile(makeRealPath(path))) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "path is not find");
            return tempData;
        }


        MediaInformationSession session = FFprobeKit.getMediaInformation(makeRealPath(path));
        if (session == null || session.getMediaInformation() == null) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "get info is error");
            return tempData;
        }

        MediaInformation info = session.getMediaInformation();

        JSONObject tempData = new JSONObject();
        setJSONObject(tempData, "status", true);
        setJSONObject(tempData, "tags", info.getTags());
        setJSONObject(tempData, "allProperties", info.getAllProperties());
        setJSONObject(tempData, "bitrate", info.getBitrate());
        setJSONObject(tempData, "duration", info.getDuration());
        setJSONObject(tempData, "filename", info.getFilename());
        setJSONObject(tempData, "format", info.getFormat());
        setJSONObject(tempData, "longFormat", info.getLongFormat());
        setJSONObject(tempData, "size", info.getSize());
        return tempData;
    }

    /**
     * Runs an arbitrary ffprobe command. ffprobe's output reaches the page only as onLog events,
     * because the final event carries no output text.
     */
    @UniJSMethod(uiThread = true)
    public void executeFFprobeCommand(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("cmd")) {
            JSONObject tempData = new JSONObject();
            setJSONObject(tempData, "status", false);
            setJSONObject(tempData, "msg", "cmd is null");
            callback.invoke(tempData);
            return;
        }


        // No argument parsing or file deletion here, because ffprobe writes no output file.
        String cmd = makeRealPath(options.getString("cmd"));

        FFprobeKit.executeAsync(cmd, new FFprobeSessionCompleteCallback() {
            @Override
            public void apply(FFprobeSession session) {
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    // SUCCESS
                    JSONObject tempData = new JSONObject();
                    setJSONObject(tempData, "status", true);
                    setJSONObject(tempData, "evenType", "onCompleted");
                    callback.invoke(tempData);
                } else if (ReturnCode.isCancel(session.getReturnCode())) {
                    // CANCEL
                    JSONObject tempData = new JSONObject();
                    setJSONObject(tempData, "status", true);
                    setJSONObject(tempData, "evenType", "onCancel");
                    callback.invoke(tempData);
                } else {
                    // FAILURE
                    String failStackTrace = "Command failed with state " + FFmpegKitConfig.sessionStateToString(session.getState()) +
                            " and rc " + session.getReturnCode() + "." + session.getFailStackTrace();
                    JSONObject tempData = new JSONObject();
                    setJSONObject(tempData, "status", true);
                    setJSONObject(tempData, "evenType", "onError");
                    setJSONObject(tempData, "errMsg", failStackTrace);
                    callback.invoke(tempData);
                }
            }
        }, new LogCallback() {
            @Override
            public void apply(Log log) {
                JSONObject tempData = new JSONObject();
                setJSONObject(tempData, "status", true);
                setJSONObject(tempData, "evenType", "onLog");
                setJSONObject(tempData, "sessionId", log.getSessionId());
                setJSONObject(tempData, "level", log.getLevel());
                setJSONObject(tempData, "message", log.getMessage());
                callback.invokeAndKeepAlive(tempData);
            }
        });
    }


    /**
     * Rewrites each known app prefix to the location the SDK instance resolves it to under the
     * file scheme. text must not be null, since indexOf is called on it directly.
     */
    private String makeRealPath(String text) {
        // The test uses the bare name, but the replacement needs the trailing slash: "_www"
        // without a slash passes the test yet is left unchanged.
        if (text.indexOf("_www") > -1) {
            Uri uri = mUniSDKInstance.rewriteUri(Uri.parse("_www/"), "file");
            text = text.replaceAll("_www/", uri.toString());
        }

        // "_doc" also matches inside "_documents", but replacing "_doc/" leaves "_documents/"
        // intact because "u" follows "_doc" there; the next block then handles it.
        if (text.indexOf("_doc") > -1) {
            Uri uri = mUniSDKInstance.rewriteUri(Uri.parse("_doc/"), "file");
            text = text.replaceAll("_doc/", uri.toString());
        }

        if (text.indexOf("_documents") > -1) {
            Uri uri = mUniSDKInstance.rewriteUri(Uri.parse("_documents/"), "file");
            text = text.replaceAll("_documents/", uri.toString());
        }

        if (text.indexOf("_downloads") > -1) {
            Uri uri = mUniSDKInstance.rewriteUri(Uri.parse("_downloads/"), "file");
            text = text.replaceAll("_downloads/", uri.toString());
        }

        return text;
    }


    /**
     * Returns true for any existing path, directory included.
     */
    private boolean checkFile(String path) {
        return new File(path).exists();
    }


    /**
     * The boolean result of delete is ignored, so a file that cannot be removed stays in place and
     * the job then meets it.
     */
    private void cleanFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Null or empty keys are silently skipped; every call in this class passes a literal key, so
     * all of them are stored.
     */
    private static void setJSONObject(JSONObject obj, String key, Object value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        obj.put(key, value);
    }
}
