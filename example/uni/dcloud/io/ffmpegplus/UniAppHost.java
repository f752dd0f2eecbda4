// Stand-in for the uni-app runtime that loads this plug-in, run under Robolectric:
// reads the registration in package.json, starts the hook, creates the module and calls
// its JS methods from lines "METHOD {json}" on standard input, printing what they answer.
package uni.dcloud.io.ffmpegplus;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Phaser;

@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    /** Usage: UniAppHost [root folder of _www/, _doc/, _documents/, _downloads/]. */
    public static void main(String[] args) {
        // Robolectric loads this class anew, so the folder goes through a system property
        if (args.length > 0) {
            System.setProperty("uniapp.root", args[0]);
        }
        // Running the class through JUnitCore lets the Robolectric runner build the Android
        // environment that run needs; each failure's stack trace goes to standard error.
        Result result = JUnitCore.runClasses(UniAppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric's main thread never ends by itself
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // package.json is read from the working directory; its android entry names the hook class,
        // which is built through a public no-argument constructor and started before the module
        // exists.
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json"))))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        ((UniAppHookProxy) Class.forName(android.getString("hooksClass")).getConstructor().newInstance()).onCreate(application);

        // Only the first entry of plugins is loaded, and its class must extend UniModule.
        UniModule module = (UniModule) Class.forName(android.getJSONArray("plugins").getJSONObject(0).getString("class"))
                .getConstructor().newInstance();
        // With no folder given, the app's files folder becomes the root under which _doc/ and the
        // like resolve.
        module.mUniSDKInstance = new UniSDKInstance(new File(System.getProperty("uniapp.root", application.getFilesDir().getPath())));

        // The phaser starts with this thread as its one party; each asynchronous call adds a party
        // and its callback's invoke removes it, so with two calls pending the final wait passes
        // only after both have invoked.
        Phaser pending = new Phaser(1);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // A line such as executeCommand {"cmd":"-version"} splits into the method name and its
            // JSON; a bare name gets empty options.
            String[] call = line.trim().split(" ", 2);
            JSONObject options = call.length > 1 ? JSON.parseObject(call[1]) : new JSONObject();
            Method method = find(module, call[0]);
            if (method == null) {
                print("unknown method: " + call[0]);
            } else if (method.getParameterCount() == 1) {
                print(JSON.toJSONString(method.invoke(module, options)));
            } else {
                pending.register();
                method.invoke(module, options, new UniJSCallback() {
                    @Override
                    public void invoke(Object data) {
                        print(JSON.toJSONString(data));
                        pending.arriveAndDeregister();
                    }

                    @Override
                    public void invokeAndKeepAlive(Object data) {
                        // Kept-alive payloads such as progress print without deregistering, since
                        // the final invoke is still to come.
                        print(JSON.toJSONString(data));
                    }
                });
            }
        }
        pending.arriveAndAwaitAdvance();
    }

    /**
     * Returns the first public method, inherited ones included, with this name and the UniJSMethod
     * annotation, or null; overloads are not told apart.
     */
    private static Method find(UniModule module, String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Synchronized so that callback threads and the input loop print one whole line at a time.
     */
    private static synchronized void print(String text) {
        System.out.println(text);
    }
}
