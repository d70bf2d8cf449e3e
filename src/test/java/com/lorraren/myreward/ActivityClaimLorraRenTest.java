package com.lorraren.myreward;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorraren.MainActivity;
import com.lorraren.R;
import com.lorraren.server.ServerBackedTest;
import com.lorraren.settings.ActivitySettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityClaimLorraRenTest extends ServerBackedTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

    private ActivityClaimLorraRen open(String deviceId) {
        prefs.edit().putString(context.getString(R.string.pref_device_id), deviceId).commit();
        Intent intent = new Intent(context, ActivityClaimLorraRen.class).putExtra("from", "Register");
        return Robolectric.buildActivity(ActivityClaimLorraRen.class, intent).setup().get();
    }

    private static void check(ActivityClaimLorraRen activity, String id) {
        ((EditText) activity.findViewById(R.id.edittext_claim_lorraren)).setText(id);
        activity.findViewById(R.id.button_check_lorraren).performClick();
    }

    @Test
    public void availableIdIsClaimedAndHomeFollows() throws Exception {
        ActivityClaimLorraRen activity = open("device-a");
        check(activity, "sharpie");
        waitFor(() -> activity.findViewById(R.id.button_claim_lorraren).isEnabled());

        activity.findViewById(R.id.button_claim_lorraren).performClick();
        waitFor(activity::isFinishing);
        assertEquals("sharpie", prefs.getString(context.getString(R.string.pref_my_shark_id), ""));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void idHeldByAnotherDeviceCannotBeClaimed() throws Exception {
        ActivityClaimLorraRen first = open("device-b");
        check(first, "takenid");
        waitFor(() -> first.findViewById(R.id.button_claim_lorraren).isEnabled());
        first.findViewById(R.id.button_claim_lorraren).performClick();
        waitFor(first::isFinishing);

        ActivityClaimLorraRen second = open("device-c");
        check(second, "TakenId");
        TextView status = second.findViewById(R.id.textview_claim_status);
        waitFor(() -> status.getText().length() > 0);
        assertEquals(context.getString(R.string.message_lorraren_taken, "TakenId"), status.getText().toString());
        assertFalse(second.findViewById(R.id.button_claim_lorraren).isEnabled());
    }

    /** The settings screen once a tap on "Change my LorraRen" has had the server's answer. */
    private static ActivitySettings tapChangeInSettings() throws Exception {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        ExpandableListView account = settings.findViewById(R.id.fragment_explst_my_account);
        account.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        account.performItemClick(account.getChildAt(3), 3, account.getItemIdAtPosition(3));
        waitFor(account::isEnabled);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void changeFromTheSettingsIsPaidFromPointsAndRefusedWhenShort() throws Exception {
        prefs.edit().putString(context.getString(R.string.pref_device_id), "device-e")
                .putString(context.getString(R.string.pref_my_shark_id), "oldname1").commit();
        store.device("device-e").addProperty("lorraren", "oldname1");
        store.table("rewardpoints").put("earned-e", record("deviceid", "device-e", "type", "cash", "rewardedpoint", "3000"));
        Intent opened = shadowOf(tapChangeInSettings()).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("isChange", false));
        ActivityClaimLorraRen change = Robolectric.buildActivity(ActivityClaimLorraRen.class, opened).setup().get();
        check(change, "newname1");
        waitFor(() -> change.findViewById(R.id.button_claim_lorraren).isEnabled());
        change.findViewById(R.id.button_claim_lorraren).performClick();
        waitFor(change::isFinishing);
        assertEquals("newname1", prefs.getString(context.getString(R.string.pref_my_shark_id), ""));

        ActivitySettings again = tapChangeInSettings();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("Changing your LorraRen costs 2500 sharks; you have 500",
                again.getSupportFragmentManager().findFragmentByTag("BottomDeleteDialog").getArguments().getString("message"));
    }

    @Test
    public void tooShortIdIsNotSent() {
        ActivityClaimLorraRen activity = open("device-d");
        check(activity, "abc");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) activity.findViewById(R.id.textview_claim_status)).getText().toString());
        assertFalse(activity.findViewById(R.id.button_claim_lorraren).isEnabled());
    }
}
