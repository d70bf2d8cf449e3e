// Stands in for com.google.android.gms.analytics.Tracker (Google Analytics, served by no registry):
// with no analytics service on this machine, it sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

    public void setClientId(String clientId) {
    }
}
