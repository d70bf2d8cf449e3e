// Stands in for com.google.android.gms.analytics.CampaignTrackingReceiver (Google Analytics, served by
// no registry): it would report the install referrer to Analytics; this machine has no analytics
// service, so there is nothing to report it to.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
