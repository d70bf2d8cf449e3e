package com.lorraren.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorraren.registrationnew.AddressRegistrationFragment;
import com.lorraren.registrationnew.ContactDetailsRegistrationFragment;
import com.lorraren.registrationnew.PersonalInfoFragment;
import com.lorraren.registrationnew.TagsRegistrationFragment;
import java.util.Collections;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.UserRegistrationData;
import com.lorraren.registrationnew.ActivityRegistrationNew;
import com.lorraren.server.ApiServer;
import com.lorraren.server.RegistrationActions;
import com.lorraren.utils.AppUtils;

import com.lorraren.server.ServerBackedTest;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends ServerBackedTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

    private ActivityRegistration requestOtp(String mobile) throws InterruptedException {
        ActivityRegistration activity = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_registration_mobile)).setText(mobile);
        activity.findViewById(R.id.button_registration_sendotp).performClick();
        waitFor(() -> RegistrationActions.sentOtp(server, "+91" + mobile) != null
                && activity.findViewById(R.id.linear_registration_otp).isShown());
        return activity;
    }

    private ActivityRegistration verifyNumber(String mobile) throws InterruptedException {
        ActivityRegistration activity = requestOtp(mobile);
        ((EditText) activity.findViewById(R.id.edittext_registration_otp)).setText(RegistrationActions.sentOtp(server, "+91" + mobile));
        activity.findViewById(R.id.button_registration_verify).performClick();
        waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void numberVerifiedByOtpLeadsToThePersonalCard() throws Exception {
        ActivityRegistration activity = verifyNumber("9876543210");
        assertTrue(prefs.getBoolean(context.getString(R.string.pref_isNumberVerified), false));
        assertFalse(prefs.getString(context.getString(R.string.pref_device_app_id), "").isEmpty());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActivityAddPersonalCard.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongOtpKeepsTheNumberUnverified() throws Exception {
        ActivityRegistration activity = requestOtp("9123456780");
        String otp = RegistrationActions.sentOtp(server, "+919123456780");
        ((EditText) activity.findViewById(R.id.edittext_registration_otp)).setText(otp.equals("0000") ? "1111" : "0000");
        activity.findViewById(R.id.button_registration_verify).performClick();

        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertFalse(prefs.getBoolean(context.getString(R.string.pref_isNumberVerified), false));
    }

    @Test
    public void shortNumberGetsNoOtp() {
        ActivityRegistration activity = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_registration_mobile)).setText("12345");
        activity.findViewById(R.id.button_registration_sendotp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.linear_registration_otp).isShown());
    }

    @Test
    public void newRegistrationVerifiesTheNumberFirstAndEndsWithoutIt() {
        ActivityController<ActivityRegistrationNew> controller = Robolectric.buildActivity(ActivityRegistrationNew.class).setup();
        ActivityRegistrationNew activity = controller.get();
        Intent verify = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActivityRegistration.class.getName(), verify.getComponent().getClassName());
        assertTrue(prefs.getBoolean(context.getString(R.string.pref_is_registration_progress), false));

        shadowOf(activity).receiveResult(verify, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewedCardOfTheNewRegistrationIsPublishedAsTheProfile() throws Exception {
        verifyNumber("9988776655");

        UserRegistrationData data = AppUtils.getUserRegistrationData(context);
        // PersonalInfoFragment keeps the first and last name under gender and mobile.
        data.setGender("Asha");
        data.setMobile("Rao");
        data.setHashTags("#design, #travel");
        AppUtils.saveUserRegistrationData(context, data);

        ActivityRegistrationNew activity = Robolectric.buildActivity(ActivityRegistrationNew.class).setup().get();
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

    @Test
    public void theEmailAndSalutationGivenInTheNewRegistrationAreOnThePreviewAndPublished() throws Exception {
        JsonObject known = record("cardid", "a1", "parentcardid", "a1");
        known.add("address", new Gson().toJsonTree(Collections.singletonList(record("pincode", "411001", "area", "Kothrud", "city", "Pune", "state", "Maharashtra"))));
        store.table("cards").put("a1", known);
        verifyNumber("9870001112");
        ActivityRegistrationNew activity = Robolectric.buildActivity(ActivityRegistrationNew.class).setup().get();
        activity.isSaved = true; // as the photo page leaves it once a photo is taken
        activity.goToNextPage();
        View info = page(activity, PersonalInfoFragment.class);
        ((RadioButton) info.findViewById(R.id.radioMale)).setChecked(true);
        ((EditText) info.findViewById(R.id.etFirstName)).setText("Ravi");
        ((EditText) info.findViewById(R.id.etLastName)).setText("Menon");
        ((EditText) info.findViewById(R.id.etEmail)).setText("ravi.menon@example");
        info.findViewById(R.id.btnNext).performClick();
        assertNotNull(((EditText) info.findViewById(R.id.etEmail)).getError());
        ((EditText) info.findViewById(R.id.etEmail)).setText("Ravi.Menon@example.com");
        info.findViewById(R.id.btnNext).performClick();
        page(activity, TagsRegistrationFragment.class).findViewById(R.id.btnSkip).performClick();
        page(activity, ContactDetailsRegistrationFragment.class).findViewById(R.id.btnSkip).performClick();
        View address = page(activity, AddressRegistrationFragment.class);
        ((EditText) address.findViewById(R.id.etPinCode)).setText("411001");
        waitFor(() -> ((EditText) address.findViewById(R.id.etCityStateCountry)).length() > 0);
        ((EditText) address.findViewById(R.id.etAddress)).setText("12 Brigade Lane");
        address.findViewById(R.id.btnPreview).performClick();
        ActivityCardDetail preview = Robolectric.buildActivity(ActivityCardDetail.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("mr.", preview.cards.get(0).getTitle());

        ((MyApplication) context).getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastCallWSPersonalCreate)));
        waitFor(() -> prefs.getBoolean(context.getString(R.string.pref_profile_created), false));
        JsonObject card = store.table("cards").get(prefs.getString(context.getString(R.string.pref_my_card_id), ""));
        assertEquals("ravi.menon@example.com", card.getAsJsonArray("cardemails").get(0).getAsJsonObject().get("email").getAsString());
        assertEquals("Mr.", card.get("salutation").getAsString());
    }

    @Test
    public void aProfilePictureTakenOfflineIsSentOnceOnlineAndARefusalOnlyAfterAWait() throws Exception {
        File picture = File.createTempFile("face", ".jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        prefs.edit().putString(context.getString(R.string.pref_user_image_path), picture.getPath()).commit();
        AtomicInteger sent = new AtomicInteger();
        server.register("uploadprofilepicture", request -> {
            sent.incrementAndGet();
            return ApiServer.fail("Please verify your number first.");
        });
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        try {
            shadowOf(network).setActiveNetworkInfo(null);
            Robolectric.buildService(IntentServiceUserImageUpload.class).create().get().onHandleIntent(new Intent());
            shadowOf(network).setActiveNetworkInfo(online);
            settleCalls();
            assertEquals(0, sent.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            settleCalls();
            assertEquals(1, sent.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            settleCalls();
            assertEquals(2, sent.get());
        } finally {
            IntentServiceUserImageUpload.uploadPending = false;
        }
    }

    private static View page(ActivityRegistrationNew activity, Class<? extends Fragment> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment) && fragment.getUserVisibleHint())
                return fragment.getView();
        throw new AssertionError(type.getSimpleName() + " is not the page shown");
    }
}
