package com.lorraren.registrationnew;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.UserRegistrationData;
import com.lorraren.registration.ActivityRegistration;
import com.lorraren.searchsharkid.SearchCardStore;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ViewPagerNonSwipeable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts the pages of the new registration flow (photo, personal info, tags, contact details,
 * address). Pages move only through goToNextPage / goToPreviousPage; the address page ends in
 * openCardPreview. A number not yet verified is verified first (ActivityRegistration).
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
    private String facebookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_new);
        prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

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
        card.setPictureUrl(prefs.getString(getString(R.string.pref_reg_temp_image), ""));
        card.setCardType("personal");
        card.setIsMyCard("true");
        card.setLanguage("english");
        card.setActive(true);

        MyApplication.getDatabase().clearTempData();
        SearchCardStore.getInstance().insertCard(card);
        startActivity(new Intent(this, ActivityCardDetail.class)
                .putExtra("registrationlocationAddress", addressData != null && addressData.getLatitude() != 0.0)
                .putExtra("FromFragmentToDetail", "CardPreview")
                .putExtra("CardId", "temp_card").putExtra("ParentCardId", "temp_card"));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
