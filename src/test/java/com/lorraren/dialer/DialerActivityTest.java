package com.lorraren.dialer;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.lorraren.R;
import com.lorraren.server.ServerBackedTest;
import com.lorraren.server.DialerServerData;
import com.lorraren.activities.ActivityPermission;
import com.lorraren.activities.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest extends ServerBackedTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

    private DialerActivity loggedInDialer(Intent intent) {
        prefs.edit().putBoolean(context.getString(R.string.pref_profile_created), true)
                .putBoolean(context.getString(R.string.pref_isloggedIn), true).commit();
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
        DialerActivity activity = Robolectric.buildActivity(DialerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void dial(DialerActivity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            int id = activity.getResources().getIdentifier("dialpad_key_" + digit, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void typedDigitsSearchAndTheCallButtonCallsThem() {
        DialerActivity activity = loggedInDialer(new Intent(context, DialerActivity.class));
        dial(activity, "12345");
        assertEquals("12345", ((EditText) activity.findViewById(R.id.search_view)).getText().toString());

        activity.findViewById(R.id.dialpad_call).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:12345", call.getDataString());
        assertTrue(prefs.getBoolean(context.getString(R.string.pref_is_from_lorraren), false));
    }

    @Test
    public void aCodeWithAHashIsCalledWhole() {
        DialerActivity activity = loggedInDialer(new Intent(context, DialerActivity.class));
        dial(activity, "123");
        activity.findViewById(R.id.dialpad_key_pound).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.dialpad_call).performClick();
        assertEquals("123#", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void aDialIntentFillsTheDialpad() {
        DialerActivity activity = loggedInDialer(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:98765")));
        assertEquals("98765", ((EditText) activity.findViewById(R.id.search_view)).getText().toString());
    }

    @Test
    public void anUnknownNumberIsLookedUpOnTheServer() throws Exception {
        DialerServerData.putCard(server, "c1", "asha", "rao", "asha1", "+919876543210", "asha@example.com");
        DialerActivity activity = loggedInDialer(new Intent(context, DialerActivity.class));
        dial(activity, "9876543210");
        waitFor(() -> ((TextView) activity.findViewById(R.id.textview_name_recent)).getText().toString().contains("Asha"));
    }

    @Test
    public void mailingAFoundCallerWithoutAnEmailStartsNoMail() throws Exception {
        DialerServerData.putCard(server, "c5", "meera", "nair", "meera1", "+919855555555", "");
        store.table("cards").get("c5").add("cardemails", new JsonArray());
        DialerActivity activity = loggedInDialer(new Intent(context, DialerActivity.class));
        dial(activity, "9855555555");
        waitFor(() -> ((TextView) activity.findViewById(R.id.textview_name_recent)).getText().toString().contains("Meera"));

        activity.findViewById(R.id.linear_home_contact_swipe_right_invite).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anUnknownCallersCardIsSavedToTheContacts() throws Exception {
        DialerServerData.putCard(server, "c2", "ravi", "kumar", "ravi1", "+919811111111", "ravi@example.com");
        prefs.edit().putString(context.getString(R.string.pref_device_id), "dev-save").commit();
        DialerActivity activity = loggedInDialer(new Intent(context, DialerActivity.class));
        dial(activity, "9811111111");
        waitFor(() -> activity.findViewById(R.id.button_recent_save_contact).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.button_recent_save_contact).performClick();
        waitFor(() -> store.table("mycontacts").containsKey("dev-save|c2"));
    }

    @Test
    public void anUnknownCallerShowsTheContactsTheUserSharesWithThem() throws Exception {
        DialerServerData.putCard(server, "c3", "lata", "sen", "lata1", "+919833333333", "lata@example.com");
        DialerServerData.putCard(server, "c4", "omar", "ali", "omar1", "+919844444444", "omar@example.com");
        for (String device : new String[]{"dev-me", "dev-omar"})
            store.table("mycontacts").put(device + "|c3", record("deviceid", device, "cardid", "c3"));
        store.device("dev-me").addProperty("parentcardid", "pme");
        store.device("dev-omar").addProperty("parentcardid", "pc4");
        prefs.edit().putString(context.getString(R.string.pref_device_id), "dev-me").commit();
        DialerActivity activity = loggedInDialer(new Intent(context, DialerActivity.class));
        dial(activity, "9844444444");

        TextView mutual = activity.findViewById(R.id.textview_mutual);
        waitFor(() -> mutual.getText().toString().equals("1 " + context.getString(R.string.mutual_connections)));
    }

    @Test
    public void loggedOutLeadsToTheSplashAndHidesTheDialerIcon() {
        DialerActivity activity = Robolectric.buildActivity(DialerActivity.class).setup().get();
        assertEquals(ActivitySplash.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, context.getPackageName() + ".dialerLauncher")));
    }

    @Test
    public void withoutCallPermissionsThePermissionScreenOpens() {
        prefs.edit().putBoolean(context.getString(R.string.pref_profile_created), true)
                .putBoolean(context.getString(R.string.pref_isloggedIn), true).commit();
        DialerActivity activity = Robolectric.buildActivity(DialerActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPermission.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("Dialer", false));
    }
}
