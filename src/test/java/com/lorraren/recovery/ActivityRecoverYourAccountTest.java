package com.lorraren.recovery;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lorraren.R;
import com.lorraren.registration.ActivityRegistration;
import com.lorraren.server.ServerBackedTest;
import com.lorraren.server.DialerServerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecoverYourAccountTest extends ServerBackedTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

    private ActivityRecoverYourAccount recover(String lorraRen) throws InterruptedException {
        // Opened from the sign-up screen, as a new user finds it.
        ActivityRegistration signUp = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        signUp.findViewById(R.id.textview_registration_recover).performClick();
        ActivityRecoverYourAccount activity = Robolectric.buildActivity(ActivityRecoverYourAccount.class,
                shadowOf(signUp).getNextStartedActivity()).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_recovery_lorraren)).setText(lorraRen);
        activity.findViewById(R.id.button_recover).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void passwordsGoToTheAccountsNumberAndEmail() throws Exception {
        DialerServerData.putCard(server, "c3", "ravi", "kumar", "ravi22", "+919812345678", "ravi@example.com");
        ActivityRecoverYourAccount activity = recover("Ravi22");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRecoveryVerifyOTP.class.getName(), next.getComponent().getClassName());
        assertEquals("+919812345678", prefs.getString(context.getString(R.string.pref_recovery_mobile_number), ""));
        assertEquals("ravi@example.com", prefs.getString(context.getString(R.string.pref_recovery_email_address), ""));
        List<JsonObject> otps = store.records("otps");
        assertTrue(otps.toString().contains(prefs.getString(context.getString(R.string.pref_recovery_mobile_otp_id), "-")));
        assertTrue(otps.toString().contains(prefs.getString(context.getString(R.string.pref_recovery_email_otp_id), "-")));
    }

    @Test
    public void anUnknownIdIsToldAndGoesNowhere() throws Exception {
        ActivityRecoverYourAccount activity = recover("nobody1");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No account with this LorraRen id", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tooShortAnIdIsNotSent() throws Exception {
        ActivityRecoverYourAccount activity = recover("ab");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(context.getString(R.string.error_valid_lorraren), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePasswordsSentHandTheAccountToThisDevice() throws Exception {
        DialerServerData.putCard(server, "c4", "uma", "sen", "uma44", "+919833333333", "uma@example.com");
        // The start of this screen by step 1 is taken off the queue of started screens first.
        assertEquals(ActivityRecoveryVerifyOTP.class.getName(), shadowOf(recover("uma44")).getNextStartedActivity().getComponent().getClassName());
        ActivityRecoveryVerifyOTP verify = Robolectric.buildActivity(ActivityRecoveryVerifyOTP.class).setup().get();
        String[] boxes = {"mobile_otp_one", "mobile_otp_two", "mobile_otp_three", "mobile_otp_four",
                "email_otp_one", "email_otp_two", "email_otp_three", "email_otp_four"};
        String otps = otpOf(prefs.getString(context.getString(R.string.pref_recovery_mobile_otp_id), ""))
                + otpOf(prefs.getString(context.getString(R.string.pref_recovery_email_otp_id), ""));
        for (int i = 0; i < boxes.length; i++) {
            int id = context.getResources().getIdentifier("edittext_" + boxes[i], "id", context.getPackageName());
            ((EditText) verify.findViewById(id)).setText(otps.substring(i, i + 1));
        }
        verify.findViewById(R.id.button_verify).performClick();
        waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
        assertEquals(ActivityRecoveryNewNumber.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        assertEquals(store.device(prefs.getString(context.getString(R.string.pref_device_id), "")).get("token").getAsString(),
                prefs.getString(context.getString(R.string.pref_device_token), ""));
    }

    private static String otpOf(String otpId) {
        return store.table("otps").get(otpId).get("otp").getAsString();
    }
}
