/*
 * Receives Firebase Cloud Messaging data messages and routes each one by its "type" field. A
 * system notification type starts the GetSystemNotification service, a card update type starts
 * GetLatestCardByLmd, and a missed call type sends a local broadcast through the application's
 * broadcast manager.
 */
package com.lorraren.gcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.notifications.GetLatestCardByLmd;
import com.lorraren.notifications.GetSystemNotification;
import com.lorraren.utils.Logger;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        remoteMessage.getFrom();

        // Get message data from remoteMessage
        Map<String, String> message = remoteMessage.getData();

        if (message!= null) {
            Logger.logLong("Noti", "" + message.toString());
            // A payload without a "type" key is ignored. Matching ignores case, and unknown
            // types are ignored.
            String type = message.get("type");
            if ("sysnotification".equalsIgnoreCase(type)) {
                startService(new Intent(getApplicationContext(), GetSystemNotification.class));
            } else if ("cardupdate".equalsIgnoreCase(type)) {
                startService(new Intent(getApplicationContext(), GetLatestCardByLmd.class));
            }else if("missedcall".equalsIgnoreCase(type)){
                MyApplication app = (MyApplication) getApplicationContext();
                // The broadcast action is read from a string resource, so receivers must register
                // for that same resource value; the isFromFcm extra marks the broadcast as
                // triggered by a push message.
                Intent intentMissedCall = new Intent(app.getString(R.string.broadcastMissCallDone));
                intentMissedCall.putExtra("isFromFcm",true);
                app.getBroadcastManager().sendBroadcast(intentMissedCall);
            }
        }
    }
}
