package com.lorraren.nativecard;

import android.content.Context;

import java.io.File;

/**
 * The app's cache directory, emptied once a native contact sync has archived what it read.
 */
public class NativeContactCache {

    /**
     * Deletes every file and folder under the cache directory; the directory itself stays.
     */
    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
