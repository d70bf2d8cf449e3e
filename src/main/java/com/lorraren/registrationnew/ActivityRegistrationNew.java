package com.lorraren.registrationnew;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.ContactCardsResponse;
import com.lorraren.pojo.UserRegistrationData;
import com.lorraren.registration.ActivityRegistration;
import com.lorraren.searchsharkid.SearchCardStore;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ViewPagerNonSwipeable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the pages of the new registration flow (photo, personal info, tags, contact details,
 * address). Pages move only through goToNextPage / goToPreviousPage; the address page ends in
 * openCardPreview; publishing the preview (broadcastCallWSPersonalCreate) posts the personal card.
 * A number not yet verified is verified first (ActivityRegistration).
 */
public class ActivityRegistrationNew extends AppCompatActivity {

    private static final int PAGE_COUNT = 5;
    private static final int REQ_VERIFY_NUMBER = 301;

    /**
     * Set by the photo page once a photo is accepted; the personal info page sends the user back
     * while it is false.
     */
    public boolean isSaved = false;

    private ViewPagerNonSwipeable viewPager;
    private SharedPreferences prefs;
    private MyApplication app;
    private String facebookId;
    /** The addresses of the card last previewed; they go with the card when published. */
    private List<AddressDetails> previewAddresses = new ArrayList<>();
    private boolean isSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_new);
        prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        app = (MyApplication) getApplicationContext();

        // Sent by ActivitySampleCardRegistration after a Facebook login; empty otherwise.
        facebookId = getIntent().getStringExtra("FaceBookId");
        if (facebookId == null)
            facebookId = "";

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_registration_new);
        toolbar.setTitle(getString(R.string.header_registration_new));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
        setSupportActionBar(toolbar);

        viewPager = (ViewPagerNonSwipeable) findViewById(R.id.viewpager_registration);
        viewPager.setPagingEnabled(false);
        viewPager.setAdapter(new RegistrationPagerAdapter(getSupportFragmentManager(), PAGE_COUNT));

        // ActivitySplashStart comes back here while this flag is set.
        prefs.edit().putBoolean(getString(R.string.pref_is_registration_progress), true).apply();
        // The preview's Publish asks for the card to be created.
        app.getBroadcastManager().registerReceiver(registrationReceiver, new IntentFilter(getString(R.string.broadcastCallWSPersonalCreate)));

        if (!prefs.getBoolean(getString(R.string.pref_isNumberVerified), false) && savedInstanceState == null)
            startActivityForResult(new Intent(this, ActivityRegistration.class), REQ_VERIFY_NUMBER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a verified number the registration cannot go on.
        if (requestCode == REQ_VERIFY_NUMBER && resultCode != Activity.RESULT_OK)
            finish();
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void goToNextPage() {
        if (viewPager.getCurrentItem() < PAGE_COUNT - 1)
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    public void goToPreviousPage() {
        if (viewPager.getCurrentItem() > 0)
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() > 0)
            goToPreviousPage();
        else
            super.onBackPressed();
    }

    /**
     * Choice made in SocialTypeDialogFragment for a Facebook link row of the contact details page.
     */
    public void onFacebookLinkTypeSelected(String type) {
        ContactDetailsRegistrationFragment page = findContactDetailsPage();
        if (page != null)
            page.focusFacebookLink(type);
    }

    /**
     * Choice made in SocialTypeDialogFragment for a Twitter link row of the contact details page.
     */
    public void onSocialLinkTypeSelected(String type) {
        ContactDetailsRegistrationFragment page = findContactDetailsPage();
        if (page != null)
            page.focusTwitterLink(type);
    }

    private ContactDetailsRegistrationFragment findContactDetailsPage() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContactDetailsRegistrationFragment)
                return (ContactDetailsRegistrationFragment) fragment;
        }
        return null;
    }

    /**
     * Builds the temporary card from what the pages saved and the address, and shows it in the
     * card preview, as ActivityUserInformationRegistrationNew does for the older flow (ids fixed
     * to "temp_card").
     */
    public void openCardPreview(AddressInfo addressData) {
        UserRegistrationData userData = AppUtils.getUserRegistrationData(this);
        Card card = new Card();
        card.setCardId("temp_card");
        card.setParentCardId("temp_card");
        // PersonalInfoFragment keeps the first, middle and last name under gender, email and
        // mobile, and the salutation under the date of birth.
        card.setName(text(userData.getGender()).toLowerCase());
        card.setMiddleName(text(userData.getEmail()).toLowerCase());
        card.setLastName(text(userData.getMobile()).toLowerCase());
        card.setSalutation(text(userData.getDateOfBirth()).toLowerCase());
        if (!TextUtils.isEmpty(userData.getHashTags()))
            card.setHasTags(new ArrayList<>(Arrays.asList(userData.getHashTags().split(", "))));

        List<AddressDetails> addresses = new ArrayList<>();
        if (addressData != null && !TextUtils.isEmpty(addressData.getPincode())) {
            AddressDetails ad = new AddressDetails();
            ad.setType("home");
            ad.setCity(addressData.getCity());
            ad.setState(addressData.getState());
            ad.setCountry(addressData.getCountry());
            ad.setArea(addressData.getArea());
            ad.setLandmark(addressData.getLandmark());
            ad.setBuildingNameNumber(addressData.getBuildingNamenumber());
            ad.setPincode(addressData.getPincode());
            ad.setMapLocation(addressData.getMapLocation());
            if (addressData.getLatitude() != 0.0 && addressData.getLongitude() != 0.0)
                ad.setGeoTag(addressData.getLatitude() + "," + addressData.getLongitude());
            addresses.add(ad);
        }
        card.setAddresses(addresses);
        previewAddresses = addresses;
        card.setPictureUrl(prefs.getString(getString(R.string.pref_reg_temp_image), ""));
        card.setCardType("personal");
        card.setIsMyCard("true");
        card.setLanguage("english");
        card.setActive(true);
        card.setVisibility(true);

        MyApplication.getDatabase().clearTempData();
        SearchCardStore.getInstance().insertCard(card);
        startActivity(new Intent(this, ActivityCardDetail.class)
                .putExtra("registrationlocationAddress", addressData != null && addressData.getLatitude() != 0.0)
                .putExtra("FromFragmentToDetail", "CardPreview")
                .putExtra("CardId", "temp_card").putExtra("ParentCardId", "temp_card"));
    }

    private final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            submitRegistration();
        }
    };

    /**
     * Posts the personal card ("addpersonalcardwithsharko") once; a second Publish while the post
     * is in flight is ignored.
     */
    private void submitRegistration() {
        if (isSubmitting)
            return;
        if (!app.isNetworkAvailable()) {
            sendRegistrationResult(getString(R.string.message_tryagain));
            return;
        }
        isSubmitting = true;
        app.getApiService().postPersonalFirst(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""), "addpersonalcardwithsharko",
                buildRegistrationJson(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""))
                .enqueue(registrationCallback);
    }

    /**
     * The same request as ActivityUserInformationRegistrationNew's, from what the pages saved.
     */
    private String buildRegistrationJson() {
        UserRegistrationData userData = AppUtils.getUserRegistrationData(this);
        JSONObject mainJson = new JSONObject();
        try {
            String number = prefs.getString(getString(R.string.pref_device_country_code), "") + prefs.getString(getString(R.string.pref_device_mobile), "");
            JSONArray phoneArray = new JSONArray();
            JSONObject phonesObj = new JSONObject();
            phonesObj.put("type", getString(R.string.phone_type_main));
            phonesObj.put("number", number);
            phonesObj.put("isprimary", true);
            phonesObj.put("isverified", true);
            phoneArray.put(phonesObj);

            // PersonalInfoFragment keeps the e-mail under the address.
            JSONArray emailArray = new JSONArray();
            JSONObject emailObject = new JSONObject();
            emailObject.put("type", "personal email");
            emailObject.put("isverified", false);
            emailObject.put("emails", text(userData.getAddress()).toLowerCase());
            emailObject.put("isprimary", true);
            emailArray.put(emailObject);

            // AddressDetails carries the request's address keys.
            JSONArray addressArray = new JSONArray(new Gson().toJson(previewAddresses));

            JSONArray tagArray = new JSONArray();
            if (!TextUtils.isEmpty(userData.getHashTags())) {
                for (String tag : userData.getHashTags().split(", "))
                    tagArray.put(tag);
            }

            JSONArray linkArray = new JSONArray();
            if (userData.getPreferences() != null) {
                for (Map.Entry<String, List<String>> entry : userData.getPreferences().entrySet()) {
                    JSONObject linkObject = new JSONObject();
                    linkObject.put("type", entry.getKey());
                    linkObject.put("links", new JSONArray(entry.getValue()));
                    linkArray.put(linkObject);
                }
            }

            mainJson.put("number", number);
            mainJson.put("name", text(userData.getGender()).toLowerCase());
            mainJson.put("middlename", text(userData.getEmail()).toLowerCase());
            mainJson.put("lastname", text(userData.getMobile()).toLowerCase());
            mainJson.put("salutation", text(userData.getDateOfBirth()));
            mainJson.put("devicetype", "Android");
            mainJson.put("os", prefs.getString(getString(R.string.pref_version), ""));
            mainJson.put("phones", phoneArray);
            mainJson.put("emails", emailArray);
            mainJson.put("address", addressArray);
            mainJson.put("imagetoken", prefs.getString(getString(R.string.pref_user_image_personal_token), ""));
            mainJson.put("currentversioncode", 63);
            mainJson.put("currentversionname", " 2.0.1");
            mainJson.put("hastags", tagArray);
            if (linkArray.length() > 0)
                mainJson.put("sociallinks", linkArray);
            String referralBy = prefs.getString(getString(R.string.pref_referral_by), "");
            if (!TextUtils.isEmpty(referralBy))
                mainJson.put("referralby", referralBy);
            mainJson.put("lorraren", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainJson.toString();
    }

    private final Callback<ContactCardsResponse> registrationCallback = new Callback<ContactCardsResponse>() {
        @Override
        public void onResponse(Call<ContactCardsResponse> call, Response<ContactCardsResponse> response) {
            isSubmitting = false;
            ContactCardsResponse registrationResponse = response.body();
            if (!response.isSuccessful() || registrationResponse == null || !"1".equals(registrationResponse.getResultFlag())
                    || registrationResponse.getData() == null) {
                sendRegistrationResult(registrationResponse != null && registrationResponse.getData() != null
                        && !TextUtils.isEmpty(registrationResponse.getData().getMessage())
                        ? registrationResponse.getData().getMessage() : getString(R.string.message_something_wrong));
                return;
            }
            ContactCardsResponse.ContactCardsData data = registrationResponse.getData();
            prefs.edit().putString(getString(R.string.pref_device_token), String.valueOf(data.getToken())).apply();
            prefs.edit().putString(getString(R.string.pref_device_app_id), !TextUtils.isEmpty(data.getAppId()) ? data.getAppId() : "").apply();
            if (data.getPersonalCards() != null && data.getPersonalCards().size() > 0) {
                Card personal = data.getPersonalCards().get(0);
                prefs.edit().putString(getString(R.string.pref_my_card_id), personal.getCardId()).apply();
                prefs.edit().putString(getString(R.string.prefParentCardId), personal.getParentCardId()).apply();
                prefs.edit().putString(getString(R.string.pref_my_shark_id), personal.getLorraRen()).apply();
                prefs.edit().putString(getString(R.string.prefFirstName), personal.getName()).apply();
                prefs.edit().putString(getString(R.string.prefLastName), personal.getLastName()).apply();
                prefs.edit().putString(getString(R.string.prefPictureUrl), personal.getPictureUrl()).apply();
                personal.setIsMyCard("true");
                MyApplication.getDatabase().saveCard(personal);
            }
            prefs.edit().putBoolean(getString(R.string.pref_profile_created), true).apply();
            prefs.edit().putBoolean(getString(R.string.pref_isloggedIn), true).apply();
            prefs.edit().putBoolean(getString(R.string.pref_is_registration_progress), false).apply();
            sendRegistrationResult("");
            finish();
        }

        @Override
        public void onFailure(Call<ContactCardsResponse> call, Throwable t) {
            isSubmitting = false;
            sendRegistrationResult(getString(R.string.message_tryagain));
        }
    };

    /**
     * Tells the preview (ActivityCardDetail) how the card creation went: an empty message is
     * success, any text is the error to show.
     */
    private void sendRegistrationResult(String message) {
        Intent result = new Intent(getString(R.string.broadcastCallWSPersonalResponseBiz));
        result.putExtra("bundle_key_is_personal_card_create", true);
        result.putExtra("bundle_key_is_email_verification", false);
        result.putExtra("bundle_key_is_from_registration", true);
        if (!TextUtils.isEmpty(message))
            result.putExtra("bundle_key_message", message);
        app.getBroadcastManager().sendBroadcast(result);
    }

    @Override
    protected void onDestroy() {
        app.getBroadcastManager().unregisterReceiver(registrationReceiver);
        super.onDestroy();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
