package com.lorraren.recovery;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.server.ServerBackedTest;
import com.lorraren.activities.ActivityVerifyOTPNumber;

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
public class ActivityRecoveryNewNumberTest extends ServerBackedTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private Intent confirmNewNumber(String mobile) throws InterruptedException {
        ActivityRecoveryNewNumber activity = Robolectric.buildActivity(ActivityRecoveryNewNumber.class,
                new Intent(context, ActivityRecoveryNewNumber.class).putExtra("key_is_change_number", true)).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_mobile_number_new)).setText(mobile);
        activity.findViewById(R.id.button_confirm).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.textview_verify_contact_ok).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aNewNumberIsSentAnOtpAndVerifiedAsThePrimaryOne() throws Exception {
        Intent next = confirmNewNumber("9811122233");
        assertEquals(ActivityVerifyOTPNumber.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra(context.getString(R.string.bundleMobile)).endsWith("9811122233"));
        assertTrue(next.getBooleanExtra(context.getString(R.string.bundleIsPrimaryMobile), false));
    }

    @Test
    public void theRightOtpMakesTheNewNumberTheDevicesOwn() throws Exception {
        ActivityVerifyOTPNumber verify = Robolectric.buildActivity(ActivityVerifyOTPNumber.class, confirmNewNumber("9822233344")).setup().get();
        String otp = null;
        for (JsonObject sent : store.records("otps"))
            otp = sent.get("number").getAsString().endsWith("9822233344") ? sent.get("otp").getAsString() : otp;
        enterOtp(verify, otp.equals("0000") ? "1111" : "0000");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(verify.isFinishing());

        enterOtp(verify, otp);
        waitFor(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertEquals("9822233344", context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.pref_device_mobile), ""));
    }

    @Test
    public void aMissedCallFromTheNewNumberVerifiesIt() throws Exception {
        ActivityVerifyOTPNumber verify = Robolectric.buildActivity(ActivityVerifyOTPNumber.class, confirmNewNumber("9833344455")).setup().get();
        // What the call receiver tells the screen once the outgoing missed call has ended.
        ((MyApplication) context).getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastMissCallDone)));
        waitFor(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }

    private static void enterOtp(ActivityVerifyOTPNumber verify, String otp) {
        int[] boxes = {R.id.edittext_verifyotp_one, R.id.edittext_verifyotp_two, R.id.edittext_verifyotp_three, R.id.edittext_verifyotp_four};
        for (int i = 0; i < boxes.length; i++)
            ((EditText) verify.findViewById(boxes[i])).setText(otp.substring(i, i + 1));
        verify.findViewById(R.id.buttonVerifyOtp).performClick();
    }
}
