/*
 * Turns connectivity broadcasts into a cached connected flag and pushes it to registered
 * ConnectivityListener objects; each broadcast notifies all listeners, and a listener added later
 * is told the last known state at once.
 */
package com.lorraren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

public class NetworkChangeReceiver extends BroadcastReceiver {

    protected Set<ConnectivityListener> listeners = new HashSet<ConnectivityListener>();
    /**
     * Boxed so that null can mean no broadcast has been seen yet; listeners are not called until
     * it is set.
     */
    protected Boolean connected = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without extras is ignored and leaves the cached state unchanged.
        if (intent == null || intent.getExtras() == null)
            return;

        if (isConnected(context))
            connected = true;
        else
            connected = false;

        notifyListeners();
    }

    private boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            return (ni != null && ni.isConnected());
        } else
            return false;
    }

    public interface ConnectivityListener {
        void onConnected();

        void onDisconnected();
    }

    public void addListener(ConnectivityListener l) {
        listeners.add(l);
        // Adding a listener that is already registered keeps one entry in the set but still calls
        // it again.
        notifyListener(l);
    }

    public void removeListener(ConnectivityListener l) {
        listeners.remove(l);
    }

    private void notifyListeners() {
        for (ConnectivityListener l : listeners)
            notifyListener(l);
    }

    private void notifyListener(ConnectivityListener l) {
        if (connected == null || l == null)
            return;
        if (connected)
            l.onConnected();
        else
            l.onDisconnected();
    }
}
