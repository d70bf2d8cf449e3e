/*
 * Fetches system notifications, stores them, and then starts ExcecuteSyncNotification.
 * onHandleIntent sets the static MyApplication.isFollowerFetchEnabled flag before enqueuing the
 * request. While the flag stays set, later intents skip the request and only broadcast
 * ACTION_NOTIFICATION_SYNC_DONE. Each failure path clears the flag and sends the same broadcast. A
 * successful reply goes to SystemNotificationTask, which inserts the data off the main thread.
 */
package com.lorraren.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.NotificationResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetSystemNotification extends IntentService {

    public GetSystemNotification(String name) {
        super(name);
    }

    public GetSystemNotification() {
        super("GetSystemNotification");
    }

    /**
     * A failed call, an empty body or a result flag other than "1" each reset the flag, so the
     * next intent can fetch again.
     */
    private final retrofit2.Callback<NotificationResponse> systemNotificationCallback = new retrofit2.Callback<NotificationResponse>() {
        @Override
        public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
            if (!response.isSuccessful() || response.body() == null) {
                MyApplication.isFollowerFetchEnabled = false;
                sendSyncDone();
                return;
            }

            NotificationResponse notificationResponse = response.body();

            if (!TextUtils.isEmpty(notificationResponse.getResultFlag()) && notificationResponse.getResultFlag().equals("1"))
                new SystemNotificationTask(GetSystemNotification.this, notificationResponse).execute();
            else {
                MyApplication.isFollowerFetchEnabled = false;
                sendSyncDone();
            }

        }

        @Override
        public void onFailure(Call<NotificationResponse> call, Throwable t) {
            MyApplication.isFollowerFetchEnabled = false;
            sendSyncDone();
        }
    };

    /**
     * Sent on every path in this class except a successful fetch, which starts the follow-up
     * service instead.
     */
    private void sendSyncDone() {
        Intent notIntent = new Intent("ACTION_NOTIFICATION_SYNC_DONE");
        ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(notIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MyApplication application = ((MyApplication) getApplicationContext());
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        // Setting the flag here marks a fetch as started. With no network, or with a fetch already
        // started, the caller still receives the done broadcast.
        if (application.isNetworkAvailable() && !MyApplication.isFollowerFetchEnabled) {
            MyApplication.isFollowerFetchEnabled = true;
            application.getApiService().getSystemNotification(preferences.getString(getString(R.string.pref_device_id), ""),
                    "getsystemnotificationbylmd", "\"\"", "1.0.6", preferences.getString(getString(R.string.pref_device_token), ""), preferences.getString(getString(R.string.pref_device_app_id), "")).enqueue(systemNotificationCallback);
        } else {
            sendSyncDone();
        }
    }

    /**
     * Keeps only the application context, not the service, so the task does not hold on to the
     * service after it stops.
     */
    private static class SystemNotificationTask extends AsyncTask<Void, Void, Void> {
        NotificationResponse response;
        private final Context appContext;

        public SystemNotificationTask(GetSystemNotification getSystemNotification, NotificationResponse response) {
            this.appContext = getSystemNotification.getApplicationContext();
            this.response = response;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread. The follow-up service is started only after this insert
            // returns.
            NotificationDao.getInstance().insertSyncNotifications(response.getMessageData());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The follow-up service is started through the application context, which outlives
            // this service.
            appContext.startService(new Intent(appContext, ExcecuteSyncNotification.class));
        }
    }
}
