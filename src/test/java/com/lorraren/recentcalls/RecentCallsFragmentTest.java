package com.lorraren.recentcalls;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.server.ApiServer;
import com.lorraren.server.DialerServerData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecentCallsFragmentTest {

    private static ApiServer server;
    private final Application context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty(MyApplication.API_BASE_URL_SETTING, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(MyApplication.API_BASE_URL_SETTING);
    }

    private static void putCall(String id, String device, String number, String type, String start) {
        JsonObject call = new JsonObject();
        call.addProperty("_id", id);
        call.addProperty("deviceid", device);
        call.addProperty("number", number);
        call.addProperty("type", type);
        call.addProperty("startdatetime", start);
        call.addProperty("duration", "30");
        call.addProperty("isfromsharkid", "false");
        DialerServerData.put(server, "callhistory", id, call);
    }

    @Test
    public void theServersHistoryOfThisDeviceIsListedOnFirstOpen() throws Exception {
        putCall("H1", "dev1", "+919876543210", "incoming", "2026-12-01 10:00:00");
        putCall("H2", "dev1", "9123456780", "missedcall", "2026-12-02 11:00:00");
        putCall("H3", "other", "+919000000000", "outgoing", "2026-12-03 12:00:00");
        context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_device_id), "dev1").commit();

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RecentCallsFragment()).commitNow();
        for (int i = 0; i < 100 && CallHistoryStore.getInstance().getCallHistoryCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, CallHistoryStore.getInstance().getCallHistoryCount());
        for (int i = 0; i < 40 && host.findViewById(R.id.listview_recent).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, host.findViewById(R.id.listview_recent).getVisibility());
    }
}
