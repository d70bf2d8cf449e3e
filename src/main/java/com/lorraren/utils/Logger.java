/*
 * Logs at error level; logLong splits long messages recursively into 4000-character pieces, so
 * 9000 characters print as 4000, 4000 and 1000.
 */
package com.lorraren.utils;

import android.util.Log;

public class Logger {

    public static void logLong(String TAG, String msg) {

        if (msg.length() > 4000) {
            Log.e(TAG, msg.substring(0, 4000));
            logLong(TAG, msg.substring(4000));
        } else {
            Log.e(TAG, msg);
        }
    }


    public static void logError(String TAG, String msg) {
        Log.e(TAG, msg);
    }
}
