package com.lorraren.recovery;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityVerifyOTPNumber;
import com.lorraren.server.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecoveryNewNumberTest {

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

    @Test
    public void aNewNumberIsSentAnOtpAndVerifiedAsThePrimaryOne() throws Exception {
        ActivityRecoveryNewNumber activity = Robolectric.buildActivity(ActivityRecoveryNewNumber.class,
                new Intent(context, ActivityRecoveryNewNumber.class).putExtra("key_is_change_number", true)).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_mobile_number_new)).setText("9811122233");
        activity.findViewById(R.id.button_confirm).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.textview_verify_contact_ok).performClick();
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityVerifyOTPNumber.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra(context.getString(R.string.bundleMobile)).endsWith("9811122233"));
        assertTrue(next.getBooleanExtra(context.getString(R.string.bundleIsPrimaryMobile), false));
        assertTrue(activity.isFinishing());
    }
}
