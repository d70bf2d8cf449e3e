/*
 * Sends a one-off "usedfeature" report to the server through the application's API service and
 * does not wait for the result. reportFeature reads the device id, app id and token from the app's
 * private preferences and wraps the feature name in a small JSON object via buildPayload. It
 * enqueues the call only when the network is available, and ignores both the response and any
 * failure, so callers get no signal either way.
 */
package com.lorraren.myreward;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorraren.MyApplication;
import com.lorraren.R;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("WeakerAccess")
public class FeatureUsageReporter {

    public static void reportFeature(Context context, String feature) {

        // A null context means no report at all; the cast below also requires the application
        // context to be a MyApplication.
        if (context != null) {

            MyApplication myApplication = (MyApplication) context.getApplicationContext();
            SharedPreferences preferences = myApplication
                    .getSharedPreferences(context.getString(R.string.pref_name),
                            Context.MODE_PRIVATE);

            // Offline calls are dropped, not queued for later; missing preference values go out as
            // empty strings.
            if (myApplication.isNetworkAvailable()) {

                /* report the used feature to the server */
                myApplication
                        .getApiService()
                        .sendUsedFrature(preferences.getString(context.getString(R.string.pref_device_id), ""),
                                preferences.getString(context.getString(R.string.pref_device_app_id), ""),
                                "usedfeature",
                                buildPayload(feature),
                                "1.0.6",
                                preferences.getString(context.getString(R.string.pref_device_token), ""))
                        .enqueue(new Callback<Object>() {

                            @SuppressWarnings("EmptyMethod")
                            @Override
                            public void onResponse(Call<Object> call, Response<Object> response) {
                            }

                            @SuppressWarnings("EmptyMethod")
                            @Override
                            public void onFailure(Call<Object> call, Throwable t) {
                            }
                        });
            }
        }
    }

    private static String buildPayload(String feature) {

        JSONObject jsonObject = new JSONObject();
        // For feature "share" the result is {"functionality":"share"}; if put throws, the trace is
        // printed and the empty object "{}" is returned.
        try {
            jsonObject.put("functionality", feature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
