package com.lorraren.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lorraren.MainActivity;
import com.lorraren.R;
import com.lorraren.activities.ActivitySplash;
import com.lorraren.activities.ActivitySplashStart;
import com.lorraren.registration.ActivityAddPersonalCard;
import com.lorraren.registration.ActivityRegistration;
import com.lorraren.registration.PersonalDetailsFragment;
import com.lorraren.registrationnew.ActivityRegistrationNew;
import com.lorraren.registrationnew.ActivitySampleCardRegistration;
import com.lorraren.server.RegistrationActions;
import com.lorraren.server.ServerBackedTest;
import com.lorraren.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The walk from the start on a phone of 360 x 740 dp: the launcher is started and each way in is
 * followed by touches only; a control that is 0 px, off the screen or not reached by its touch fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class WalkFromStartTest extends ServerBackedTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aNewUserReachesEachScreenByTouch() throws Exception {
        JsonObject sample = record("cardid", "s1", "cardType", "personal", "name", "asha", "lastName", "rao", "designation", "Designer");
        sample.addProperty("visibility", true);
        store.table("cards").put("s1", sample);
        Activity splash = next(Robolectric.buildActivity(ActivitySplashStart.class).setup().get(), ActivitySplash.class);
        shown(splash, R.id.tvNote);
        waitFor(() -> AppUtils.getConfigurations(context) != null);
        Activity signUp = next(touch(splash, R.id.textview_splash_iagree), ActivityRegistration.class);
        shown(signUp, R.id.textview_registration_code, R.id.edittext_registration_mobile, R.id.textview_registration_recover);

        // the sample cards, and from them the new registration
        Activity samples = next(touch(signUp, R.id.textview_registration_sample_card), ActivitySampleCardRegistration.class);
        shown(samples, R.id.viewpager, R.id.user_name, R.id.tvDesignation, R.id.btn_fb_login, R.id.button_facebook_login);
        touch(samples, R.id.btn_create_your_own);
        assertEquals(ActivityRegistrationNew.class.getName(), shadowOf(samples).getNextStartedActivity().getComponent().getClassName());

        ((EditText) signUp.findViewById(R.id.edittext_registration_mobile)).setText("9876500001");
        touch(signUp, R.id.button_registration_sendotp);
        waitFor(() -> RegistrationActions.sentOtp(server, "+919876500001") != null
                && signUp.findViewById(R.id.linear_registration_otp).isShown());
        shown(signUp, R.id.textview_registration_waiting, R.id.edittext_registration_otp, R.id.textview_registration_resend);
        ((EditText) signUp.findViewById(R.id.edittext_registration_otp)).setText(RegistrationActions.sentOtp(server, "+919876500001"));
        touch(signUp, R.id.button_registration_verify);
        waitFor(signUp::isFinishing);

        Activity card = next(signUp, ActivityAddPersonalCard.class);
        shown(card, R.id.textview_title, R.id.btn_fb_login, R.id.button_facebook_login);
        touch(card, R.id.btn_create_your_own);
        assertTrue(((ActivityAddPersonalCard) card).getSupportFragmentManager()
                .findFragmentById(R.id.container_framelayout) instanceof PersonalDetailsFragment);
        shown(card, R.id.imageview_back, R.id.textview_title);
    }

    @Test
    public void aSignedInUserReachesEachTabByTouch() throws Exception {
        context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.pref_profile_created), true)
                .putBoolean(context.getString(R.string.pref_isloggedIn), true)
                .putString(context.getString(R.string.pref_my_shark_id), "asha")
                .putBoolean(context.getString(R.string.prefIsMyContactsSynced), true).commit();
        Activity home = next(Robolectric.buildActivity(ActivitySplashStart.class).setup().get(), MainActivity.class);
        TabLayout tabs = home.findViewById(R.id.tabs_home);
        ViewPager pager = home.findViewById(R.id.viewpager_home);
        int[][] pageControls = {
                {R.id.edittext_recent_search, R.id.imageview_favourite_filter},
                {R.id.edittext_favourite_search},
                {R.id.edittext_search_lorraren, R.id.button_search_lorraren}};
        for (int i = 2; i >= 0; i--) {
            touch(home, ((ViewGroup) tabs.getChildAt(0)).getChildAt(i));
            assertEquals(i, tabs.getSelectedTabPosition());
            assertEquals(i, pager.getCurrentItem());
            shown(home, pageControls[i]);
            if (i < 2) { // the list, or the words code shows in its place while it is empty
                View list = home.findViewById(i == 0 ? R.id.listview_recent : R.id.recyclerview_favourite);
                shown(home, list.isShown() ? list : home.findViewById(i == 0 ? R.id.textview_no_record_recent : R.id.textview_no_record_favourite));
            }
            if (i == 2) {
                // a search is kept in the history list under the box
                ((EditText) home.findViewById(R.id.edittext_search_lorraren)).setText("walker");
                touch(home, R.id.button_search_lorraren);
                shown(home, R.id.linear_search_lorraren_history, R.id.textview_search_lorraren_history);
            } else if (i == 0) {
                touch(home, R.id.imageview_favourite_filter);
                assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
            }
        }
    }

    /** The screen the activity started, built and shown. */
    private static Activity next(Activity from, Class<? extends Activity> expected) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no screen", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static Activity touch(Activity activity, int id) { return touch(activity, activity.findViewById(id)); }

    /** A tap (down and up) at the centre of the view, dispatched through the activity's window. */
    private static Activity touch(Activity activity, View view) {
        Rect place = shown(activity, view);
        View.OnTouchListener own = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(view, "getListenerInfo"), "mOnTouchListener");
        boolean[] reached = {false};
        view.setOnTouchListener((v, event) -> (reached[0] = true) && own != null && own.onTouch(v, event));
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, place.exactCenterX(), place.exactCenterY(), 0));
        view.setOnTouchListener(own);
        assertTrue(name(view) + " was not reached by its touch", reached[0]);
        frames(activity);
        return activity;
    }

    /** A second of frames drawn, so what a touch set going (a click, a page sliding in) runs its course. */
    private static void frames(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            window.draw(canvas);
        }
    }

    private static void shown(Activity activity, int... ids) {
        for (int id : ids) {
            assertNotNull(activity.getResources().getResourceEntryName(id) + " is missing", activity.findViewById(id));
            shown(activity, activity.findViewById(id));
        }
    }

    /** Shown, not 0 px and wholly inside the window: its place in the window. */
    private static Rect shown(Activity activity, View view) {
        View window = activity.getWindow().getDecorView();
        assertTrue(name(view) + " is not shown", view.isShown());
        assertTrue(name(view) + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(name(view) + " is off the screen", view.getGlobalVisibleRect(new Rect()));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Rect place = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        assertTrue(name(view) + " at " + place + " is not wholly inside the window of " + window.getWidth() + "x" + window.getHeight(),
                new Rect(0, 0, window.getWidth(), window.getHeight()).contains(place));
        return place;
    }

    private static String name(View view) {
        return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
    }
}
