// Stands in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics,
// play-services-analytics, which no registry serves). This machine has no analytics service: the
// trackers it makes send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker set up by the given XML configuration resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
