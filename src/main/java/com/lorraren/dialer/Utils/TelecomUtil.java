/*
 * Reports whether the device is in a call by reading the TelephonyManager call state. It checks
 * first that READ_PHONE_STATE is granted, and logs a default-dialer warning once per process.
 */
package com.lorraren.dialer.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

public class TelecomUtil {
    /**
     * Static, so the warning is logged at most once per process.
     */
    private static boolean defaultDialerWarned;

    public static boolean isInCall(Context context) {
        if (hasCallPermission(context)) {
            // 0 is CALL_STATE_IDLE, so a ringing or off-hook state counts as in a call.
            int callState = getTelephonyManager(context).getCallState();

            getTelephonyManager(context);
            if (callState != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasCallPermission(Context context) {
        // warnNotDefaultDialer always returns false, so the result rests on the permission check
        // alone.
        return warnNotDefaultDialer(context) || hasPermission(context, "android.permission.READ_PHONE_STATE");
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean warnNotDefaultDialer(Context context) {
        if (!defaultDialerWarned) {
            Log.w("TelecomUtil", "Dialer is not currently set to be default dialer");
            defaultDialerWarned = true;
        }
        return false;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        return (TelephonyManager) context.getSystemService("phone");
    }
}
