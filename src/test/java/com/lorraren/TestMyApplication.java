package com.lorraren;

import android.support.v4.content.LocalBroadcastManager;

import com.lorraren.utils.AnalyticsTrackers;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/**
 * The app as it starts, once per test: Robolectric keeps static fields between the tests of one
 * sandbox, where a real process starts afresh, so the analytics singleton (which refuses a second
 * initialisation), the local broadcast manager (which keeps the receivers of screens an earlier
 * test left open, so they would take this test's broadcasts) and the notification sync's in-flight
 * flag (isFollowerFetchEnabled, left set by a sync a test did not see to its end) are cleared
 * before MyApplication.onCreate runs again.
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        try {
            Field instance = AnalyticsTrackers.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        MyApplication.isFollowerFetchEnabled = false;
        // Retrofit delivers callbacks on the main thread only on a Dalvik VM (it reads
        // java.vm.name once, when the app builds its first client); under Robolectric they would
        // run on OkHttp's threads, where the app's callbacks cannot touch views or toast. The
        // JVM's own name is put back afterwards for the tests that run outside Robolectric.
        // The app's AsyncTasks run their background part at once, on the thread that starts
        // them, so that none is still running (and posting its result) when the next test starts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            super.onCreate();
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }
}
