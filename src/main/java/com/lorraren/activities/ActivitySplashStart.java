/*
 * Decides which screen opens at app start and then finishes itself. When the network is available,
 * it asks Firebase Dynamic Links for a link carried by the launch intent. A link with a query
 * string sends its first parameter to routeDeepLink, while no link, no query or a failed lookup
 * goes to routeDefault. Both routes read the same login and registration flags from the app's
 * private preferences and update the launch count for a logged-in user. They then pick the main
 * screen, the claim screen, the registration screen or ActivitySplash, checked in that order.
 */
package com.lorraren.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.myreward.ActivityClaimLorraRen;
import com.lorraren.registrationnew.ActivityRegistrationNew;

public class ActivitySplashStart extends AppCompatActivity {
    private MyApplication app;
    private SharedPreferences prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplicationContext();
        // Preferences are loaded synchronously here, before any route can run, because both route
        // methods read and write them.
        prefs = getSharedPreferences(
                getString(R.string.pref_name), Context.MODE_PRIVATE);

        // Without a network the dynamic-link lookup is skipped and the default route is taken at
        // once.
        if (app != null && app.isNetworkAvailable()) {
            // The lookup is asynchronous, so onCreate returns before any route runs, and no layout
            // is set for this screen. The listeners are bound to this activity, so they are
            // dropped if it stops before the lookup completes.
            FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            Uri deepLink = null;
                            if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
                            }
                            if (deepLink != null) {
                                // The first query parameter of the link is handed on
                                String[] results = Uri.decode(deepLink.toString()).split("\\?");
                                // Example: a decoded link ending in /invite?ref=abc&src=x splits
                                // into two parts, and ref=abc is passed on. A link with nothing
                                // after ? yields one part and takes the default route. Because the
                                // whole link is decoded before splitting, an encoded ? or & inside
                                // a value also acts as a separator.
                                if (results.length > 1) {
                                    String[] queryParams = results[1].split("&");
                                    if (queryParams.length > 0) {
                                        String param = queryParams[0];

                                        routeDeepLink(param);
                                    }
                                }
                                else
                                    routeDefault();
                            }
                            else
                                routeDefault();
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            routeDefault();
                        }
                    });
        } else {
            routeDefault();
        }
    }

    /**
     * Makes the same checks as routeDefault. It also marks that a deep link is pending and, for a
     * user with a stored id, saves the parameter in preferences and passes it to MainActivity as
     * the dl_param extra.
     */
    private void routeDeepLink(String param) {
        Intent intent;
        // Both flags must be true, and a missing key counts as false.
        if(prefs.getBoolean(getString(R.string.pref_profile_created), false) && prefs.getBoolean(getString(R.string.pref_isloggedIn), false)) {
            // The launch count starts at 0 when unset, so the first counted launch stores 1.
            int launchCount = prefs.getInt(getString(R.string.pref_app_launch_count), 0) + 1;
            prefs.edit().putInt(getString(R.string.pref_app_launch_count), launchCount).apply();
            prefs.edit().putBoolean(getString(R.string.pref_is_deeplink_available), true).apply();
            // A logged-in user with an empty or absent id goes to the claim screen with
            // from=Register instead of the main screen.
            if(!TextUtils.isEmpty(prefs.getString(getString(R.string.pref_my_shark_id), ""))) {
                intent = new Intent(ActivitySplashStart.this, MainActivity.class);
                // The parameter is written both to preferences and to the intent extra.
                prefs.edit().putString(getString(R.string.pref_deeplink_param_string), param).apply();
                intent.putExtra("dl_param", param);
                // CLEAR_TOP removes any activities above an existing MainActivity in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            else
            {
                intent = new Intent(ActivitySplashStart.this, ActivityClaimLorraRen.class);
                intent.putExtra("from", "Register");
                startActivity(intent);
                finish();
            }
        }
        else if(prefs.getBoolean(getString(R.string.pref_is_registration_progress), false)) {
            // A half-finished registration resumes in ActivityRegistrationNew, started with the
            // new-task flag.
            intent = new Intent(ActivitySplashStart.this, ActivityRegistrationNew.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        else
        {
            // When the user is neither logged in nor registering, the app falls back to
            // ActivitySplash.
            startActivity(new Intent(ActivitySplashStart.this, ActivitySplash.class));
            finish();
        }
    }

    /**
     * Mirrors routeDeepLink for launches without a usable link. It sets the deep-link flag to
     * false and passes no parameter to MainActivity.
     */
    private void routeDefault() {
        Intent intent;
        if(prefs.getBoolean(getString(R.string.pref_profile_created), false) && prefs.getBoolean(getString(R.string.pref_isloggedIn), false)) {
            int launchCount = prefs.getInt(getString(R.string.pref_app_launch_count), 0) + 1;
            prefs.edit().putInt(getString(R.string.pref_app_launch_count), launchCount).apply();
            prefs.edit().putBoolean(getString(R.string.pref_is_deeplink_available), false).apply();
            if(!TextUtils.isEmpty(prefs.getString(getString(R.string.pref_my_shark_id), ""))) {
                intent = new Intent(ActivitySplashStart.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            else
            {
                intent = new Intent(ActivitySplashStart.this, ActivityClaimLorraRen.class);
                intent.putExtra("from", "Register");
                startActivity(intent);
                finish();
            }
        }
        else if(prefs.getBoolean(getString(R.string.pref_is_registration_progress), false)) {
            intent = new Intent(ActivitySplashStart.this, ActivityRegistrationNew.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        else
        {
            startActivity(new Intent(ActivitySplashStart.this, ActivitySplash.class));
            finish();
        }
    }
}
