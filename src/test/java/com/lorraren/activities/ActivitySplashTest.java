package com.lorraren.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorraren.MainActivity;
import com.lorraren.R;
import com.lorraren.pojo.PojoConfigurations;
import com.lorraren.registration.ActivityRegistration;
import com.lorraren.registrationnew.ActivityRegistrationNew;
import com.lorraren.registrationnew.ActivitySampleCardRegistration;
import com.lorraren.server.ServerBackedTest;
import com.lorraren.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest extends ServerBackedTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

    @Test
    public void configurationsAreFetchedAndAgreeingLeadsOn() throws Exception {
        ActivitySplash activity = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        waitFor(() -> AppUtils.getConfigurations(context) != null
                && prefs.contains(context.getString(R.string.pref_numbers_for_otp)));
        PojoConfigurations configurations = AppUtils.getConfigurations(context);
        assertEquals(configurations.getMessageData().getScreenSequence().size(),
                configurations.getMessageData().getScreensDetails().size());

        activity.findViewById(R.id.textview_splash_iagree).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRegistration.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs.getBoolean(context.getString(R.string.pref_i_agree), false));
    }

    @Test
    public void updatedTermsAreAgreedAgainAndLeadHome() {
        prefs.edit().putBoolean(context.getString(R.string.pref_i_agree), true).commit();
        Intent intent = new Intent(context, ActivitySplash.class)
                .putExtra("key_is_from_updated_terms_and_conditions", "TRUE")
                .putExtra("key_t_and_c_version", "3");
        ActivitySplash activity = Robolectric.buildActivity(ActivitySplash.class, intent).setup().get();

        activity.findViewById(R.id.textview_splash_iagree).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("3", prefs.getString(context.getString(R.string.pref_terms_and_conditions_version), ""));
    }

    @Test
    public void theSampleCardsLeadANewUserIntoTheNewRegistrationWhereTheSplashThenTakesThem() throws Exception {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        waitFor(() -> AppUtils.getConfigurations(context) != null);
        splash.findViewById(R.id.textview_splash_iagree).performClick();
        ActivityRegistration signUp = Robolectric.buildActivity(ActivityRegistration.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        signUp.findViewById(R.id.textview_registration_sample_card).performClick();
        ActivitySampleCardRegistration sampleCards = Robolectric.buildActivity(ActivitySampleCardRegistration.class,
                shadowOf(signUp).getNextStartedActivity()).setup().get();
        sampleCards.findViewById(R.id.btn_create_your_own).performClick();
        assertEquals(ActivityRegistrationNew.class.getName(), shadowOf(sampleCards).getNextStartedActivity().getComponent().getClassName());

        // Back at the splash before the number is verified: the new registration, started once.
        ActivitySplash again = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(ActivityRegistrationNew.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
