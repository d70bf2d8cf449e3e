package com.lorraren.registrationnew;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.UserRegistrationData;
import com.lorraren.registration.ActivityRegistration;
import com.lorraren.server.ApiServer;
import com.lorraren.server.RegistrationActions;
import com.lorraren.utils.AppUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityRegistrationNewTest {

    private static ApiServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

    static {
        // Retrofit hands its callbacks to the main looper only on a VM it knows as Android's.
        System.setProperty("java.vm.name", "Dalvik");
    }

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

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Verifies a number through ActivityRegistration, as the sign-up does before the pages. */
    private void verifyNumber(String mobile) throws InterruptedException {
        ActivityRegistration registration = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        ((EditText) registration.findViewById(R.id.edittext_registration_mobile)).setText(mobile);
        registration.findViewById(R.id.button_registration_sendotp).performClick();
        waitFor(() -> RegistrationActions.sentOtp(server, "+91" + mobile) != null);
        ((EditText) registration.findViewById(R.id.edittext_registration_otp)).setText(RegistrationActions.sentOtp(server, "+91" + mobile));
        registration.findViewById(R.id.button_registration_verify).performClick();
        waitFor(registration::isFinishing);
    }

    @Test
    public void unverifiedNumberIsVerifiedFirstAndRefusalEndsTheRegistration() {
        ActivityController<ActivityRegistrationNew> controller = Robolectric.buildActivity(ActivityRegistrationNew.class).setup();
        ActivityRegistrationNew activity = controller.get();
        Intent verify = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActivityRegistration.class.getName(), verify.getComponent().getClassName());
        assertTrue(prefs.getBoolean(context.getString(R.string.pref_is_registration_progress), false));

        shadowOf(activity).receiveResult(verify, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewedCardIsPublishedAsTheProfile() throws Exception {
        verifyNumber("9988776655");
        UserRegistrationData data = AppUtils.getUserRegistrationData(context);
        // PersonalInfoFragment keeps the first and last name under gender and mobile.
        data.setGender("Asha");
        data.setMobile("Rao");
        data.setHashTags("#design, #travel");
        AppUtils.saveUserRegistrationData(context, data);

        ActivityRegistrationNew activity = Robolectric.buildActivity(ActivityRegistrationNew.class).setup().get();
        activity.goToNextPage();
        activity.goToPreviousPage();
        AddressInfo address = new AddressInfo();
        address.setPincode("560001");
        address.setCity("Bengaluru");
        activity.openCardPreview(address);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCardDetail.class.getName(), preview.getComponent().getClassName());

        ((MyApplication) context).getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastCallWSPersonalCreate)));
        waitFor(() -> prefs.getBoolean(context.getString(R.string.pref_profile_created), false));
        assertFalse(prefs.getBoolean(context.getString(R.string.pref_is_registration_progress), true));
        assertEquals("asha", prefs.getString(context.getString(R.string.prefFirstName), ""));
        assertFalse(prefs.getString(context.getString(R.string.pref_my_card_id), "").isEmpty());
    }
}
