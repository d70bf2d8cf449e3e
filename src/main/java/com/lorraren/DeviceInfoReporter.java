package com.lorraren;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorraren.pojo.PhoneNumbersResponse;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reads what the device tells about itself: whether it is an emulator, and the identifiers and
 * number of its SIM slots that registration sends. Each reader answers "" when the telephony
 * service or the permission is missing.
 */
public class DeviceInfoReporter {

    /**
     * True on the usual emulator builds (generic or SDK images, Genymotion).
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * The device identifiers of each SIM slot, separated by commas ("" when none can be read).
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImeis(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        if (manager == null)
            return "";
        StringBuilder ids = new StringBuilder();
        try {
            int slots = Build.VERSION.SDK_INT >= 23 ? manager.getPhoneCount() : 1;
            for (int slot = 0; slot < slots; slot++) {
                String id = Build.VERSION.SDK_INT >= 26 ? manager.getImei(slot)
                        : Build.VERSION.SDK_INT >= 23 ? manager.getDeviceId(slot) : manager.getDeviceId();
                if (!TextUtils.isEmpty(id)) {
                    if (ids.length() > 0)
                        ids.append(",");
                    ids.append(id);
                }
            }
        } catch (SecurityException | UnsupportedOperationException e) {
            return "";
        }
        return ids.toString();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSimSerialNumber(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        try {
            return manager == null || manager.getSimSerialNumber() == null ? "" : manager.getSimSerialNumber();
        } catch (SecurityException | UnsupportedOperationException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumber(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        try {
            return manager == null || manager.getLine1Number() == null ? "" : manager.getLine1Number();
        } catch (SecurityException | UnsupportedOperationException e) {
            return "";
        }
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    // ---- part: promotions ----
    /**
     * Sends this device's details with the card it belongs to and its push token
     * ("setdeviceinformation"). Once the server takes them, "sentTokenToServer" is set, so the
     * token is not sent again until it changes.
     */
    public DeviceInfoReporter(Context context, String parentCardId, String token) {
        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("parentcardid", parentCardId);
            deviceInfo.put("notificationtoken", token);
            deviceInfo.put("api", "" + Build.VERSION.SDK_INT);
            deviceInfo.put("device", "" + Build.DEVICE);
            deviceInfo.put("brand", "" + Build.BRAND);
            deviceInfo.put("manufacturer", "" + Build.MANUFACTURER);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        ((MyApplication) context.getApplicationContext()).getApiService()
                .postDeviceInfo(androidId, "setdeviceinformation", deviceInfo.toString())
                .enqueue(new Callback<PhoneNumbersResponse>() {
                    @Override
                    public void onResponse(Call<PhoneNumbersResponse> call, Response<PhoneNumbersResponse> response) {
                        if (response.isSuccessful() && response.body() != null
                                && "1".equals(response.body().getResultFlag())) {
                            prefs.edit().putBoolean("sentTokenToServer", true).apply();
                        }
                    }

                    @Override
                    public void onFailure(Call<PhoneNumbersResponse> call, Throwable t) {
                    }
                });
    }
}
