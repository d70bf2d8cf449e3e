package com.lorraren.recovery;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecoverYourAccountTest {

    private static ApiServer server;
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty(MyApplication.API_BASE_URL_SETTING, server.getBaseUrl());
        DialerServerData.putCard(server, "C3", "ravi", "kumar", "ravi22", "+919812345678", "ravi@example.com");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(MyApplication.API_BASE_URL_SETTING);
    }

    private ActivityRecoverYourAccount recover(String lorraRen) throws InterruptedException {
        ActivityRecoverYourAccount activity = Robolectric.buildActivity(ActivityRecoverYourAccount.class).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_recovery_lorraren)).setText(lorraRen);
        activity.findViewById(R.id.button_recover).performClick();
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void passwordsGoToTheAccountsNumberAndEmail() throws Exception {
        ActivityRecoverYourAccount activity = recover("Ravi22");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRecoveryVerifyOTP.class.getName(), next.getComponent().getClassName());
        assertEquals("+919812345678", prefs.getString(context.getString(R.string.pref_recovery_mobile_number), ""));
        assertEquals("ravi@example.com", prefs.getString(context.getString(R.string.pref_recovery_email_address), ""));
        List<JsonObject> otps = DialerServerData.records(server, "otps");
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
}
