package com.lorraren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorraren.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the analytics trackers used by the app.
 */

public final class AnalyticsTrackers   {

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum Target {
        APP
    }

    private final Map<Target, com.google.android.gms.analytics.Tracker> trackers = new HashMap<Target, com.google.android.gms.analytics.Tracker>();
    private final Context context;

    /**
     * Set once by initialize and never cleared.
     */
    private static AnalyticsTrackers instance;

    /**
     * Initializes the singleton.
     *
     * @throws IllegalStateException if it was already initialized.
     */
    public static synchronized void initialize(Context context) {
        // A second call throws instead of replacing the instance, so every caller shares the one
        // built from the first context.
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new AnalyticsTrackers(context);
    }

    /**
     * Accessed the singleton.
     *
     * @throws IllegalStateException if {@link #initialize} was not called.
     */
    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }

    private AnalyticsTrackers(Context context) {
        // Keep only the application context so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the requested tracker, creating it on first use.
     *
     * @param target Enum value that indicates which tracker to return.
     * @return The tracker corresponding to the {@code target} enum.
     */
    public synchronized com.google.android.gms.analytics.Tracker getTracker(Target target) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        // Read on every call but only used when a target is created. Later changes to the
        // preference do not reach a target that already exists.
        String parentCardId = sharedPref.getString(context.getResources().getString(R.string.pref_call_parentcardid), "");

        if (!trackers.containsKey(target)) {
            com.google.android.gms.analytics.Tracker tracker;
            switch (target) {
                case APP:
                    tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
                    // An empty or missing id leaves the new object as created.
                    if(!TextUtils.isEmpty(parentCardId)) {
                        tracker.setClientId(parentCardId);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }

            // A null result is not cached, so the next call tries to create it again.
            if (tracker != null) {
                trackers.put(target, tracker);
            }
        }

        // Returns null only when creation gave null.
        return trackers.get(target);
    }
}
