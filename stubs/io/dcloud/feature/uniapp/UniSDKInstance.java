// Stand-in for the uni-app runtime's SDK, which no registry serves: the app instance a module is given.
package io.dcloud.feature.uniapp;

import android.net.Uri;

import java.io.File;

public class UniSDKInstance {

    private final File root;

    public UniSDKInstance(File root) {
        this.root = root;
    }

    /** Turns _www/, _doc/, _documents/ and _downloads/ into the root's folders www/, doc/, documents/, downloads/. */
    public Uri rewriteUri(Uri uri, String type) {
        String path = uri.toString();
        if (!path.startsWith("_")) {
            return uri;
        }
        File folder = new File(root, path.substring(1));
        folder.mkdirs();
        return Uri.parse(folder.getAbsolutePath() + "/");
    }
}
