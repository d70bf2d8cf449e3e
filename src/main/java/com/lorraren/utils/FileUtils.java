package com.lorraren.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * File names here are relative to the app's internal files directory, as in GzipCompressor.
 */
public class FileUtils {

    public static File getFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }

    /**
     * Replaces the file's content with the text, written as UTF-8.
     */
    public static void writeStringToFile(Context context, String content, String fileName) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(getFile(context, fileName)), "UTF-8");
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }
}
