package com.lorraren.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lorraren.MainActivity;
import com.lorraren.R;
import com.lorraren.myreward.ActivityClaimLorraRen;
import com.lorraren.registrationnew.ActivityRegistrationNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashStartTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

    private Intent launch() {
        ActivitySplashStart activity = Robolectric.buildActivity(ActivitySplashStart.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newUserIsRoutedToTheSplash() {
        assertEquals(ActivitySplash.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedFlagsChooseTheNextScreen() {
        prefs.edit().putBoolean(context.getString(R.string.pref_is_registration_progress), true).commit();
        assertEquals(ActivityRegistrationNew.class.getName(), launch().getComponent().getClassName());

        prefs.edit().putBoolean(context.getString(R.string.pref_profile_created), true)
                .putBoolean(context.getString(R.string.pref_isloggedIn), true).commit();
        Intent claim = launch();
        assertEquals(ActivityClaimLorraRen.class.getName(), claim.getComponent().getClassName());
        assertEquals("Register", claim.getStringExtra("from"));

        prefs.edit().putString(context.getString(R.string.pref_my_shark_id), "ann.lee").commit();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(2, prefs.getInt(context.getString(R.string.pref_app_launch_count), 0));
    }
}
