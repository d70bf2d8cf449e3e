package com.lorraren.recentcalls;

import android.app.Application;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lorraren.R;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecentCallsFragmentTest extends ServerBackedTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private static void putCall(String id, String device, String number, String type, String start) {
        JsonObject call = new JsonObject();
        call.addProperty("_id", id);
        call.addProperty("deviceid", device);
        call.addProperty("number", number);
        call.addProperty("type", type);
        call.addProperty("startdatetime", start);
        call.addProperty("duration", "30");
        call.addProperty("isfromsharkid", "false");
        store.table("callhistory").put(id, call);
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
        // The search field's hint counts the listed calls.
        EditText search = host.findViewById(R.id.edittext_recent_search);
        waitFor(() -> (context.getString(R.string.all_recent_calls) + " - 2").equals(String.valueOf(search.getHint())));
        assertEquals(2, CallHistoryStore.getInstance().getCallHistoryCount());
    }
}
