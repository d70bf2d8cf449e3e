/*
 * Queues promo-code scans locally and uploads them later, using OfflineScanStore as the queue and
 * a preference flag to summarise whether everything has been uploaded. queueScan stores a scan and
 * clears the flag. syncOfflineScans posts each unsynced code, each successful upload deletes its
 * row, and the flag is set again once no rows remain. isOfflineSynced reads that flag. queueScan
 * and sendScan need an Activity context, and sendScan uses it to reach the application's API
 * service.
 */
package com.lorraren.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.SimpleMessageResponse;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfflineQrSync {

    /**
     * Returns true as soon as at least one request is sent, not when uploads succeed, because
     * results arrive asynchronously. With an empty queue it sets the flag and returns false.
     */
    public static boolean syncOfflineScans(Context context) {
        List<String> promoCodes = OfflineScanStore.getInstance().getUnsyncedCodes();
        if(promoCodes.size() > 0) {
            for (String promoCode : promoCodes) {
                sendScan(context, promoCode);
            }
            return true;
        } else {
            markOfflineSyncPending(context);
            return false;
        }
    }

    /**
     * Wraps the code as {"data": code, "type": "OUTERSCAN"}. On a JSONException the partly filled
     * object is still returned.
     */
    private static String buildPayload(String promoCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", promoCode);
            jsonObject.put("type", "OUTERSCAN");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static boolean queueScan(Context context, final String promoCode) {
        // A non-Activity context stores nothing, leaves the flag as it is, and returns false.
        if(!(context instanceof Activity)) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        // Clearing the flag makes isOfflineSynced return false until markOfflineSyncPending sets it
        // again.
        prefs.edit().putBoolean(context.getString(R.string.prefIsOfflineQrSync), false).apply();
        // The scan time is stored as epoch milliseconds in text form.
        OfflineScanStore.getInstance().saveOfflineScan(promoCode, String.valueOf(System.currentTimeMillis()));
        return true;
    }

    private static boolean sendScan(final Context context, final String promoCode) {
        if(!(context instanceof Activity)) {
            return false;
        }

        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        ((MyApplication) ((Activity) context).getApplication()).getApiService()
                .promoCodeScan(prefs.getString(context.getString(R.string.pref_device_id), ""),
                        prefs.getString(context.getString(R.string.pref_device_app_id), ""), "promocodescan", buildPayload(promoCode),
                        "1.0.6",
                        prefs.getString(context.getString(R.string.pref_device_token), ""))
                .enqueue(new Callback<SimpleMessageResponse>() {
                    @Override
                    public void onResponse(Call<SimpleMessageResponse> call, Response<SimpleMessageResponse> response) {
                        // A failed status, a null body or null message data leaves the row in
                        // place, so the next sync sends it again. Only a response carrying message
                        // data removes it.
                        if (response.isSuccessful() && response.body() != null) {
                            if(response.body().getMessageData() != null) {
                                //Remove from offlineScanStore
                                OfflineScanStore.getInstance().removeOfflineScan(promoCode);
                                if(!OfflineScanStore.getInstance().hasPendingScans()) {
                                    markOfflineSyncPending(context);
                                }
                            }
                        }
                    }

                    // Network failures also leave the row queued for the next sync.
                    @Override
                    public void onFailure(Call<SimpleMessageResponse> call, Throwable t) {
                        // NO Action
                    }
                });
        return true;
    }

    private static void markOfflineSyncPending(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        prefs.edit().putBoolean(context.getString(R.string.prefIsOfflineQrSync), true).apply();
    }

    /**
     * Returns true while the flag is true or unset.
     */
    public static boolean isOfflineSynced(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        return prefs.getBoolean(context.getString(R.string.prefIsOfflineQrSync), true);
    }
}
