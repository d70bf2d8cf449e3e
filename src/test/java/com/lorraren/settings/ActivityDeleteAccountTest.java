package com.lorraren.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivitySplash;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityDeleteAccountTest extends ServerBackedTest {

    @Test
    public void confirmedDeletionRemovesTheAccountAndRestartsTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JsonObject user = record("appid", "app-del", "number", "+919800000001", "parentcardid", "pdel", "token", "1");
        store.table("users").put("+919800000001", user);
        store.table("cards").put("pdel", record("cardid", "pdel", "parentcardid", "pdel", "name", "del"));
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        prefs.edit().putString(context.getString(R.string.pref_device_app_id), "app-del")
                .putString(context.getString(R.string.prefParentCardId), "pdel").apply();
        MyApplication.getDatabase().db.execSQL("insert into deletereasons (reason) values ('Other')");

        ActivityDeleteAccount activity = Robolectric.buildActivity(ActivityDeleteAccount.class).setup().get();
        activity.findViewById(R.id.button_delete_account).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_no).performClick();
        waitFor(activity::isFinishing);

        assertFalse(store.table("cards").containsKey("pdel"));
        assertTrue(store.table("users").isEmpty());
        assertEquals("Other", store.table("deletedaccounts").get("pdel").get("reason").getAsString());
        assertEquals("", prefs.getString(context.getString(R.string.pref_device_app_id), ""));
        assertEquals(ActivitySplash.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
