// Stands in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics, served by no
// registry). This machine has no analytics service: the instance exists and reports nothing.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
