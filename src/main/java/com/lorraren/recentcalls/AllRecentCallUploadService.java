package com.lorraren.recentcalls;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import com.lorraren.R;
import com.lorraren.pojo.SyncResponse2;
import com.lorraren.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads the device call log older than the calls read into the recent list (the first
 * pref_all_recent_history_start_index rows) to the server once, then sets
 * pref_is_all_recent_history_uploaded. isUploading stays true from the start until the server
 * answers, so the recent list does not start a second upload meanwhile.
 */
public class AllRecentCallUploadService extends IntentService {

    public static boolean isUploading;

    public AllRecentCallUploadService() {
        super("AllRecentCallUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        isUploading = true;
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        int start = prefs.getInt(getString(R.string.pref_all_recent_history_start_index), 0);
        JSONArray calls = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER,
                            CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.PHONE_ACCOUNT_ID},
                    null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            // The calls already read by the recent list are skipped here: the provider rejects a
            // LIMIT or OFFSET in the sort order.
            if (cursor != null)
                cursor.moveToPosition(start - 1);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            while (cursor != null && cursor.moveToNext()) {
                JSONObject call = new JSONObject();
                call.put("number", cursor.getString(0) != null ? cursor.getString(0) : "");
                // Device log types: 1 incoming, 2 outgoing, 3 missed, 5 rejected; a call of no
                // duration did not connect.
                int type = cursor.getInt(1);
                boolean connected = cursor.getInt(3) > 0;
                call.put("type", type == 1 ? (connected ? "incoming" : "rejected") : type == 2 ? (connected ? "outgoing" : "notconnected")
                        : type == 3 ? "missedcall" : type == 5 ? "rejected" : "notconnected");
                call.put("duration", String.valueOf(cursor.getInt(3)));
                call.put("time_stamp", cursor.getLong(2));
                call.put("startdatetime", sdf.format(new Date(cursor.getLong(2))));
                call.put("simno", !TextUtils.isEmpty(cursor.getString(4)) ? cursor.getString(4) : "");
                call.put("mobileprimarykey", "");
                call.put("isfromsharkid", "false");
                calls.put(call);
            }
        } catch (SecurityException | JSONException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (calls.length() == 0) {
            prefs.edit().putBoolean(getString(R.string.pref_is_all_recent_history_uploaded), true).apply();
            isUploading = false;
            return;
        }
        String json;
        try {
            json = new JSONObject().put("multipledata", calls).toString();
        } catch (JSONException e) {
            isUploading = false;
            return;
        }
        AppUtils.setCallHistory(this, json, new Callback<SyncResponse2>() {
            @Override
            public void onResponse(Call<SyncResponse2> call, Response<SyncResponse2> response) {
                if (response.isSuccessful() && response.body() != null && "1".equals(response.body().getResultFlag())) {
                    prefs.edit().putBoolean(getString(R.string.pref_is_all_recent_history_uploaded), true).apply();
                }
                isUploading = false;
            }

            @Override
            public void onFailure(Call<SyncResponse2> call, Throwable t) {
                isUploading = false;
            }
        }, true);
    }
}
