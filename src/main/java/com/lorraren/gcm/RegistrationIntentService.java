/*
 * Handles registration on a worker thread. It reads the token that the instance-ID listener saved
 * and, unless the sentTokenToServer flag is already set, hands it with the saved parent card id to
 * DeviceInfoReporter. It then subscribes to each topic in TOPICS, and ends by sending a local
 * "registrationComplete" broadcast whether or not the earlier steps succeeded.
 */
package com.lorraren.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lorraren.DeviceInfoReporter;
import com.lorraren.MyApplication;
import com.lorraren.R;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private SharedPreferences prefs;
    /**
     * Each entry is subscribed to on every run.
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MyApplication app = (MyApplication) getApplicationContext();
        prefs = getApplicationContext().getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String token = null;
        try {
            // An empty string is used when no token has been saved yet, and it is still passed on
            // to the report and the subscription.
            token = prefs.getString(getString(R.string.fcm_token),"");
            sendTokenToServerIfNeeded(token);
            subscribeTopics(token);

        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
            // Clearing the flag on any failure makes the next run repeat the report.
            editor.putBoolean("sentTokenToServer", false);
            editor.apply();
        }
        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendTokenToServerIfNeeded(String token) {
        if (!prefs.getBoolean("sentTokenToServer", false)) {
            String parentCardId = prefs.getString(getResources().getString(R.string.prefParentCardId), "");
            new DeviceInfoReporter(RegistrationIntentService.this, parentCardId, token);
        }
    }

    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

}
