/*
 * Gzips one file from the app's private files directory into another file there, copying it
 * through a 1024-byte buffer. Failures are printed and logged rather than thrown, so callers get
 * no signal of success beyond the log.
 */
package com.lorraren.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipCompressor {

    public static void compressFile(Context context, String srcPath, String dstPath) {
        try {
            // Both names are resolved against getFilesDir(), so callers pass names relative to
            // that directory, not absolute paths.
            srcPath = context.getFilesDir().getPath() + "/" + srcPath;
            dstPath = context.getFilesDir().getPath() + "/" + dstPath;

            FileInputStream fis = new FileInputStream(srcPath);
            FileOutputStream fos = new FileOutputStream(dstPath);
            GZIPOutputStream gzipOS = new GZIPOutputStream(fos);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                gzipOS.write(buffer, 0, len);
            }

            gzipOS.close();
            fos.close();

            fis.close();
            Logger.logError("Done", "Compression Successful");
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("Error", "" + e.getMessage());
        }
    }
}
