package com.lorraren.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Appends the app version and the device details to a report, one "label :value" line each, in
 * the form of the report's other lines.
 */
public class DeviceInfoWriter {

    private final Context context;
    private final String appName;

    public DeviceInfoWriter(Context context, String appName) {
        this.context = context;
        this.appName = appName;
    }

    public void write(StringBuilder builder) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        builder.append(appName).append(" version :").append(version).append('\n')
                .append("Device :").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                .append("Android version :").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(')').append('\n');
    }
}
