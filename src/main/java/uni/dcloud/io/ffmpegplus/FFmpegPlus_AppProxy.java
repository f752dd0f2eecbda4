/*
 * Registers the system font directory /system/fonts with FFmpegKit when the app process starts,
 * with an empty font-name mapping, so text-drawing filters can find fonts; sub-processes get no
 * setup.
 */
package uni.dcloud.io.ffmpegplus;

import android.app.Application;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import io.dcloud.feature.uniapp.UniAppHookProxy;

import java.util.Collections;

public class FFmpegPlus_AppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
        FFmpegKitConfig.setFontDirectoryList(application, Collections.singletonList("/system/fonts"), Collections.EMPTY_MAP);
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }
}
