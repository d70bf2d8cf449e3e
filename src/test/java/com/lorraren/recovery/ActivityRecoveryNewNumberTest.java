package com.lorraren.recovery;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecoveryNewNumberTest extends ServerBackedTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aNewNumberIsSentAnOtpAndVerifiedAsThePrimaryOne() throws Exception {
        ActivityRecoveryNewNumber activity = Robolectric.buildActivity(ActivityRecoveryNewNumber.class,
                new Intent(context, ActivityRecoveryNewNumber.class).putExtra("key_is_change_number", true)).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_mobile_number_new)).setText("9811122233");
        activity.findViewById(R.id.button_confirm).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.textview_verify_contact_ok).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityVerifyOTPNumber.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra(context.getString(R.string.bundleMobile)).endsWith("9811122233"));
        assertTrue(next.getBooleanExtra(context.getString(R.string.bundleIsPrimaryMobile), false));
        assertTrue(activity.isFinishing());
    }
}
