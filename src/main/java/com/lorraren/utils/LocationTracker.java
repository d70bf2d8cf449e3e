/*
 * Tracks the device location through the platform LocationManager and keeps the latest fix in a
 * field. The constructor immediately calls startLocationUpdates. That method registers this object
 * for network updates, and for GPS updates only while no fix is held, seeding latitude and
 * longitude from the last known location. Later fixes arrive in onLocationChanged, which refreshes
 * the stored coordinates and forwards the fix to the callback set by buildApiClient.
 * pauseLocationUpdates and disconnect unregister the listener, while resumeLocationUpdates only
 * replays the stored fix.
 */
package com.lorraren.utils;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class LocationTracker extends Service implements LocationListener {

    private final Context context;

    /**
     * Set to true once either provider is enabled at start time and never reset, so it does not
     * follow later provider changes.
     */
    private boolean available = false;
    /**
     * Latest fix, null until a last-known location or an update arrives; latitude and longitude
     * keep the last copied values and stay 0.0 before any fix.
     */
    private Location location;
    private double latitude;
    private double longitude;

    public LocationTracker(Context context) {
        this.context = context;
        startLocationUpdates();
    }

    public void startLocationUpdates() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // If the manager is unavailable, the tracker stays unavailable and registers for
            // nothing.
            if (locationManager == null) {
                return;
            }

            boolean isGPSAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSAvailable || isNetworkAvailable) {
                this.available = true;
            } else {
                return;
            }

            if (isNetworkAvailable) {
                // Network updates need both fine and coarse permission; if either is missing, this
                // branch is skipped silently even though available is already true.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Updates arrive at most every 60000 ms (1000 * 60) and only after the device
                    // moves at least 10 meters.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            1000 * 60, // Minimum time interval for update
                            10, // Minimum distance interval for update
                            this);
                    Log.d("Network", "Network");
                    this.location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (this.location != null) {
                        this.latitude = this.location.getLatitude();
                        this.longitude = this.location.getLongitude();
                    }
                }
            }

            if (isGPSAvailable) {
                // GPS is registered only when the network branch produced no last-known fix,
                // whether because the provider was off, permission was missing or the fix was
                // null.
                if (this.location == null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            1000 * 60, // Minimum time interval for update
                            10, // Minimum distance interval for update
                            this);
                    Log.d("GPS Enabled", "GPS Enabled");
                    this.location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (this.location != null) {
                        this.latitude = this.location.getLatitude();
                        this.longitude = this.location.getLongitude();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Refreshes the stored value from the current fix when there is one; otherwise it returns the
     * last stored value, which is 0.0 if no fix ever arrived.
     */
    public double getLatitude() {
        if (this.location != null) {
            this.latitude = this.location.getLatitude();
        }
        return this.latitude;
    }

    /**
     * Uses the same refresh rule as getLatitude.
     */
    public double getLongitude() {
        if (this.location != null) {
            this.longitude = this.location.getLongitude();
        }
        return this.longitude;
    }

    public boolean isAvailable() {
        return this.available;
    }

    /**
     * Receives each new fix.
     */
    public interface LocationCallback {
        void onLocationAvailable(Location location);
    }

    /**
     * Null until buildApiClient is called; fixes received before that are only stored.
     */
    private LocationCallback callback;

    /**
     * Sets the screen that receives the fixes.
     */
    public void buildApiClient(LocationCallback callback) {
        this.callback = callback;
    }

    /**
     * True when the GPS or the network provider is on.
     */
    public boolean isLocationEnabled() {
        // Unlike isAvailable, this checks the providers live on each call.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Stops the updates; startLocationUpdates requests them again.
     */
    public void pauseLocationUpdates() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Unregisters this listener from every provider it was registered with, network and
            // GPS alike.
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Hands the last fix, if there is one, to the screen again.
     */
    public void resumeLocationUpdates() {
        // Registers nothing; to get new fixes after a pause, startLocationUpdates has to be called
        // again.
        if (callback != null && location != null) {
            callback.onLocationAvailable(location);
        }
    }

    public void disconnect() {
        pauseLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The getter calls copy the new fix's coordinates into the latitude and longitude fields.
        this.location = location;
        getLatitude();
        getLongitude();
        if (callback != null) {
            callback.onLocationAvailable(location);
        }
        Log.e("Alex", "jdkf");
    }

    /**
     * Provider status, enable and disable events are ignored, so they never change available.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
