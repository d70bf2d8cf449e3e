/*
 * Saves each refreshed Firebase token into the app's private preferences under the fcm_token key,
 * where RegistrationIntentService later reads it before reporting it.
 */
package com.lorraren.gcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorraren.R;

public class MyInstanceIDListenerServiceFCM extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        getSharedPreferences(getString(R.string.pref_name),MODE_PRIVATE).edit().putString(getString(R.string.fcm_token), token).apply();
    }
}
