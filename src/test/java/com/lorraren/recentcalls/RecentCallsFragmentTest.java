package com.lorraren.recentcalls;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.provider.CallLog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.CallHistoryResponse;
import com.lorraren.pojo.Card;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecentCallsFragmentTest extends ServerBackedTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private static void putCall(String id, String device, String number, String type, String start) {
        JsonObject call = record("_id", id, "deviceid", device, "number", number, "type", type,
                "startdatetime", start, "duration", "30", "isfromsharkid", "false");
        store.table("callhistory").put(id, call);
    }

    /** Opens the recent calls of a device whose two calls the server holds, beside another device's. */
    private AppCompatActivity openWithServerHistory(String device) throws InterruptedException {
        putCall(device + "-1", device, "+919876543210", "incoming", "2026-12-01 10:00:00");
        putCall(device + "-2", device, "9123456780", "missedcall", "2026-12-02 11:00:00");
        putCall(device + "-3", "other", "+919000000000", "outgoing", "2026-12-03 12:00:00");
        context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_device_id), device).commit();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RecentCallsFragment()).commitNow();
        waitForListed(host, 2);
        return host;
    }

    /** The search field's hint counts the listed calls. */
    private void waitForListed(AppCompatActivity host, int count) throws InterruptedException {
        EditText search = host.findViewById(R.id.edittext_recent_search);
        waitFor(() -> (context.getString(R.string.all_recent_calls) + " - " + count).equals(String.valueOf(search.getHint())));
    }

    @Test
    public void theServersHistoryOfThisDeviceIsListedOnFirstOpen() throws Exception {
        openWithServerHistory("dev1");
        assertEquals(2, CallHistoryStore.getInstance().getCallHistoryCount());
    }

    @Test
    public void aDeletedCallIsClearedOnTheServerToo() throws Exception {
        AppCompatActivity host = openWithServerHistory("dev2");
        ListView list = host.findViewById(R.id.listview_recent);
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list)
                .findViewById(R.id.linear_home_contact_swipe_left_delete).performClick();
        waitForListed(host, 1);
        assertEquals(1, CallHistoryStore.getInstance().getCallHistoryCount());
        assertFalse(store.records("callhistory").toString().contains("dev2-2"));
        assertTrue(store.records("callhistory").toString().contains("dev2-1"));
    }

    @Test
    public void callsUploadedTwiceAreAnsweredOnceByTheHistory() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        prefs.edit().putString(context.getString(R.string.pref_device_id), "dev4").commit();
        for (int i = 1; i <= 3; i++)
            CallHistoryStore.getInstance().insertCall(0, "", "", "+91987654321" + i, "2026-12-0" + i + " 10:00:00",
                    CallLog.Calls.INCOMING_TYPE, "30", "", "", "", "", false, 0, "+91987654321" + i, "", "", "");
        ContentValues unsynced = new ContentValues();
        unsynced.put("issynced", 0);
        for (int run = 0; run < 2; run++) {
            // The second run sends them again, as when the first answer does not reach the device.
            MyApplication.getDatabase().db.update("callHistory", unsynced, null, null);
            ((MyApplication) context).syncCallHistory();
            waitFor(() -> DatabaseUtils.queryNumEntries(MyApplication.getDatabase().db, "callHistory", "issynced = ?", new String[]{"0"}) == 0
                    && !prefs.getBoolean(context.getString(R.string.isStartedHistoryService), true));
        }

        CallHistoryResponse history = new Gson().fromJson(post("dev4", "getcallhistory", "{}"), CallHistoryResponse.class);
        assertEquals(3, history.getMessageData().getHistory().size());
    }

    @Test
    public void theHomeRecentPageFindsASavedContactAndCallsIt() throws Exception {
        putCall("dev3-1", "dev3", "+919876543210", "incoming", "2026-12-01 10:00:00");
        context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_device_id), "dev3").commit();
        MyApplication.getDatabase().saveCard(new Gson().fromJson("{\"cardid\":\"c7\",\"parentcardid\":\"p7\","
                + "\"cardtype\":\"personal\",\"name\":\"asha\",\"lastname\":\"rao\",\"visibility\":true}", Card.class));
        putMyContact("cardid", "c7", "parentcardid", "p7", "firstname", "asha", "name", "asha rao",
                "number", "+919812345678", "callingnumber", "+919812345678");
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForListed(home, 1);

        ((EditText) home.findViewById(R.id.edittext_recent_search)).setText("asha");
        ListView list = home.findViewById(R.id.listview_recent);
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.imageview_home_contacts_call).performClick();

        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+919812345678", call.getDataString());
    }
}
