package com.lorraren.registration;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.lorraren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAddPersonalCardTest {

    @Test
    public void sampleCardLeadsToTheDetailsAndBackAgain() {
        ActivityAddPersonalCard activity = Robolectric.buildActivity(ActivityAddPersonalCard.class).setup().get();
        TextView title = activity.findViewById(R.id.textview_title);
        assertTrue(current(activity) instanceof FacebookLoginFragment);
        assertEquals(activity.getString(R.string.sample_card), title.getText().toString());

        activity.findViewById(R.id.btn_create_your_own).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof PersonalDetailsFragment);
        assertEquals(activity.getString(R.string.add_details), title.getText().toString());

        activity.findViewById(R.id.imageview_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof FacebookLoginFragment);
    }

    @Test
    public void facebookLoginOpensFacebooksLoginScreen() {
        ActivityAddPersonalCard activity = Robolectric.buildActivity(ActivityAddPersonalCard.class).setup().get();
        activity.findViewById(R.id.btn_fb_login).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static Fragment current(ActivityAddPersonalCard activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_framelayout);
    }
}
