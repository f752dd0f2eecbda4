/*
 * Exercises FFmpegPlusModule's JS methods end to end under Robolectric, giving each test's module
 * a fresh temporary root so that _doc/ paths land in its doc folder. Media inputs are first
 * generated from ffmpeg's lavfi sources through executeCommandSync, then handed to the method
 * under test. Asynchronous methods report to a Recorder, whose final invoke completes a future
 * that the test waits on for up to 60 seconds. Results are checked through the payload keys
 * evenType, sessionId, status, msg and errMsg, and through getFileInfoSync's format, duration and
 * stream list.
 */
package uni.dcloud.io.ffmpegplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FFmpegPlusModuleTest {

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    private FFmpegPlusModule module;

    @Before
    public void setUp() {
        module = new FFmpegPlusModule();
        // Each test gets a new temporary folder, so files written by one test never reach another.
        module.mUniSDKInstance = new UniSDKInstance(root.getRoot());
    }

    /** Records the payloads a JS callback is given: the kept-alive ones, then its end. */
    private static class Recorder implements UniJSCallback {
        /**
         * Callbacks arrive on other threads, so the events go into a copy-on-write list and the
         * end into a future.
         */
        final List<JSONObject> events = new CopyOnWriteArrayList<>();
        final CompletableFuture<JSONObject> end = new CompletableFuture<>();

        @Override
        public void invoke(Object data) {
            end.complete((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add((JSONObject) data);
        }

        JSONObject end() throws Exception {
            // Waits at most 60 seconds and then throws TimeoutException, so a run that never
            // invokes its callback fails the test instead of hanging it.
            return end.get(60, TimeUnit.SECONDS);
        }

        List<String> messages() {
            return events.stream().map(event -> event.getString("message")).collect(Collectors.toList());
        }
    }

    /**
     * Pairs the arguments as key then value: options("cmd", "x") gives {"cmd":"x"}, and an odd
     * count throws on the last key, which has no value.
     */
    private static JSONObject options(Object... keysAndValues) {
        JSONObject options = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    private static JSONObject call(Consumer<UniJSCallback> method) throws Exception {
        Recorder callback = new Recorder();
        method.accept(callback);
        return callback.end();
    }

    private JSONObject sync(String cmd) {
        return module.executeCommandSync(options("cmd", cmd));
    }

    private JSONObject info(String path) {
        return module.getFileInfoSync(options("path", path));
    }

    @Test
    public void executeCommandReportsProgressAndReplacesItsOutput() throws Exception {
        // The output already exists with junk bytes, so the later check of its one-second duration
        // shows the command replaced it; the quotes keep the space in its name inside one
        // argument.
        File out = new File(root.newFolder("doc"), "my out.mp3");
        Files.write(out.toPath(), "old".getBytes());
        Recorder callback = new Recorder();
        module.executeCommand(options("cmd", "-f lavfi -i sine=duration=1 \"_doc/my out.mp3\""), callback);
        assertEquals("onCompleted", callback.end().getString("evenType"));
        // The first kept-alive event is expected to be a progress report carrying the run's
        // session id.
        assertEquals("onProgress", callback.events.get(0).getString("evenType"));
        assertTrue(callback.events.get(0).getLong("sessionId") > 0);
        assertEquals(1, info("_doc/my out.mp3").getDoubleValue("duration"), 0.1);
    }

    @Test
    public void executeCommandSyncReturnsItsEnd() {
        assertEquals("onCompleted", sync("-f lavfi -i sine=duration=1 _doc/a.mp3").getString("evenType"));
        JSONObject error = sync("-i _doc/missing.mp3 _doc/b.mp3");
        assertEquals("onError", error.getString("evenType"));
        // The missing input makes ffmpeg exit with code 1, which the error message is expected to
        // quote as rc 1.
        assertTrue(error.getString("errMsg"), error.getString("errMsg").contains("rc 1"));
    }

    @Test
    public void stopCommandCancelsOneSessionOrEveryOne() throws Exception {
        for (boolean bySessionId : new boolean[] {true, false}) {
            Recorder run = new Recorder();
            // -re reads the sixty-second tone at real-time speed, so the run is still going when
            // stopCommand arrives.
            module.executeCommand(options("cmd", "-re -f lavfi -i sine=duration=60 _doc/long.mp3"), run);
            // Polls up to 300 times at 100 ms, 30 seconds in all, for the first progress event,
            // which carries the session id to stop.
            for (int i = 0; i < 300 && run.events.isEmpty(); i++) {
                Thread.sleep(100);
            }
            long sessionId = run.events.get(0).getLongValue("sessionId");
            // The first pass stops by that id; the second passes no sessionId, which is expected
            // to stop every running session.
            JSONObject stopped = call(callback -> module.stopCommand(bySessionId ? options("sessionId", sessionId) : new JSONObject(), callback));
            assertTrue(stopped.getBooleanValue("status"));
            assertEquals("onCancel", run.end().getString("evenType"));
        }
    }

    @Test
    public void audioMergeJoinsBothFiles() throws Exception {
        sync("-f lavfi -i sine=duration=1 _doc/one.mp3");
        sync("-f lavfi -i sine=duration=2 _doc/two.mp3");
        JSONObject end = call(callback -> module.audioMerge(options("onePath", "_doc/one.mp3", "twoPath", "_doc/two.mp3", "targetPath", "_doc/both of them.mp3"), callback));
        assertEquals("onCompleted", end.getString("evenType"));
        // A 1 s tone joined to a 2 s tone gives about 3 s, within 0.2 s.
        assertEquals(3, info("_doc/both of them.mp3").getDoubleValue("duration"), 0.2);
    }

    @Test
    public void videoMergePutsTheAudioOnTheVideo() throws Exception {
        sync("-f lavfi -i testsrc=duration=1 _doc/video.mp4");
        sync("-f lavfi -i sine=duration=1 _doc/audio.mp3");
        JSONObject end = call(callback -> module.videoMerge(options("videoPath", "_doc/video.mp4", "audioPath", "_doc/audio.mp3", "targetPath", "_doc/with audio.mp4"), callback));
        assertEquals("onCompleted", end.getString("evenType"));
        List<String> codecs = info("_doc/with audio.mp4").getJSONObject("allProperties").getJSONArray("streams").stream()
                .map(stream -> ((JSONObject) stream).getString("codec_type") + " " + ((JSONObject) stream).getString("codec_name"))
                .collect(Collectors.toList());
        // The merged file must hold exactly one H.264 video stream followed by one AAC audio
        // stream, in that order.
        assertEquals(List.of("video h264", "audio aac"), codecs);
    }

    @Test
    public void getFileInfoReadsFormatAndDuration() throws Exception {
        sync("-f lavfi -i sine=duration=2 _doc/tone.wav");
        JSONObject async = call(callback -> module.getFileInfo(options("path", "_doc/tone.wav"), callback));
        // The asynchronous and the synchronous reading must both give format wav and a 2 s
        // duration within 0.01 s.
        for (JSONObject info : new JSONObject[] {async, info("_doc/tone.wav")}) {
            assertEquals("wav", info.getString("format"));
            assertEquals(2, info.getDoubleValue("duration"), 0.01);
        }
    }

    @Test
    public void executeFFprobeCommandStreamsItsLines() throws Exception {
        sync("-f lavfi -i sine=duration=2 _doc/tone.wav");
        Recorder callback = new Recorder();
        module.executeFFprobeCommand(options("cmd", "-hide_banner _doc/tone.wav"), callback);
        assertEquals("onCompleted", callback.end().getString("evenType"));
        assertTrue(callback.messages().stream().anyMatch(message -> message.contains("Duration: 00:00:02.00")));
    }

    @Test
    public void appStartPointsFFmpegAtSystemFonts() throws Exception {
        new FFmpegPlus_AppProxy().onCreate(RuntimeEnvironment.getApplication());
        // /system/fonts is not on this machine, whose own fonts drawtext finds without the hook
        Recorder callback = new Recorder();
        module.executeFFprobeCommand(options("cmd", "-f lavfi testsrc=duration=1,drawtext=text=a"), callback);
        callback.end();
        // The font error in the probe's output shows that the hook's font setting replaced the
        // machine's own font lookup.
        assertTrue(callback.messages().stream().anyMatch(message -> message.contains("Cannot find a valid font")));
    }

    @Test
    public void missingKeysAndFilesAreAnswered() throws Exception {
        // Each missing key or file must end the call with a fixed msg, compared exactly as the
        // module sends it, including the wording "is not find".
        assertEquals("cmd is null", call(callback -> module.executeCommand(new JSONObject(), callback)).getString("msg"));
        assertEquals("targetPath is null", call(callback -> module.audioMerge(options("onePath", "a", "twoPath", "b"), callback)).getString("msg"));
        sync("-f lavfi -i sine=duration=1 _doc/one.mp3");
        JSONObject audio = call(callback -> module.audioMerge(options("onePath", "_doc/one.mp3", "twoPath", "_doc/none.mp3", "targetPath", "_doc/t.mp3"), callback));
        assertFalse(audio.getBooleanValue("status"));
        assertEquals("twoPath is not find", audio.getString("msg"));
        assertEquals("audioPath is not find", call(callback -> module.videoMerge(options("videoPath", "_doc/one.mp3", "audioPath", "_doc/none.mp3", "targetPath", "_doc/t.mp4"), callback)).getString("msg"));
        assertEquals("path is not find", info("_doc/none.mp3").getString("msg"));
        // This file exists but holds no media, so the probe fails and the answer differs from the
        // missing-file one.
        Files.write(new File(root.getRoot(), "doc/junk.mp3").toPath(), "not media".getBytes());
        assertEquals("get info is error", info("_doc/junk.mp3").getString("msg"));
    }
}
