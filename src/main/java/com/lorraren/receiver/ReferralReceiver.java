/*
 * Stores install referral UTM parameters in shared preferences, then forwards the same broadcast
 * to the analytics campaign receiver. The referrer extra is parsed into a key-value map, and those
 * of the five utm keys that are present are copied out.
 */
package com.lorraren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.lorraren.R;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReferralReceiver extends BroadcastReceiver {

    /**
     * Checked in this order; only these keys from the referrer are kept.
     */
    private final String[] utmKeys = {"utm_campaign", "utm_source", "utm_medium", "utm_term", "utm_content"};

    @Override
    public void onReceive(Context context, Intent intent) {

        saveReferral(context, intent);

        // Required for campaign tracking
        new CampaignTrackingReceiver().onReceive(context, intent);
    }

    private void saveReferral(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            if (!TextUtils.isEmpty(intent.getStringExtra("referrer"))) {
                try {
                    Map<String, String> map = parseQuery(intent.getStringExtra("referrer"));
                    SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit();

                    for (String s : utmKeys) {
                        String testValue = map.get(s);
                        if (testValue != null) {
                            if (s.equalsIgnoreCase("utm_source")) {
                                // utm_source is saved under the pref_referral_by key and applied
                                // at once, which also applies edits queued before it; the other
                                // keys are saved under their own names and committed at the end.
                                editor.putString(context.getString(R.string.pref_referral_by), testValue).apply();
                            } else
                                editor.putString(s, testValue);
                        }
                    }
                    editor.commit();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Splits on & and then at the first =, URL-decoding both sides as UTF-8. Example:
     * utm_source=abc&utm_term=a%20b=c maps utm_source to abc and utm_term to "a b=c". A pair
     * without = makes substring throw, so nothing is saved; a repeated key keeps its last value.
     */
    private static Map<String, String> parseQuery(String query) throws Exception {
        Map<String, String> queryPairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return queryPairs;
    }
}
