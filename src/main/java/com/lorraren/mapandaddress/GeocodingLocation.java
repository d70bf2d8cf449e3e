package com.lorraren.mapandaddress;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

/**
 * Looks up an address with the device's Geocoder on a worker thread and hands the result to the
 * handler as message 1: the address parts, "lat"/"long" and "maplocation" (the address line).
 * When nothing is found the handler gets message 0, with no data.
 */
public class GeocodingLocation {

    public static void geocodeAddress(final String address, final String postalCode, final Context context, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = Message.obtain(handler, 0);
                try {
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    String query = TextUtils.isEmpty(postalCode) ? address : address + " " + postalCode;
                    List<Address> found = geocoder.getFromLocationName(query, 1);
                    if (found != null && found.size() > 0) {
                        Address result = found.get(0);
                        Bundle bundle = new Bundle();
                        bundle.putString("featurename", result.getFeatureName());
                        bundle.putString("sublocality", result.getSubLocality());
                        bundle.putString("thoroughfare", result.getThoroughfare());
                        bundle.putString("city", result.getLocality());
                        bundle.putString("postalcode", result.getPostalCode());
                        bundle.putString("state", result.getAdminArea());
                        bundle.putString("country", result.getCountryName());
                        bundle.putDouble("lat", result.getLatitude());
                        bundle.putDouble("long", result.getLongitude());
                        bundle.putString("maplocation", result.getAddressLine(0));
                        message.what = 1;
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                message.sendToTarget();
            }
        }).start();
    }
}
