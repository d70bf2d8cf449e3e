/*
 * Creates or edits the user's corporate business card from a company template and sends it to the
 * server. In new mode the template arrives as an intent extra, and populateFields fills the form
 * at once. In edit mode fetchCardTemplate downloads the template, and its callback calls
 * loadCardFromDatabase to add the stored card's values. The user picks a company office or enters
 * a new address through a pincode lookup and the map screen, and verifies phones and email through
 * OTP screens. A local broadcast starts saveCard, which validates the form, posts create or update
 * JSON built from it, stores the returned card and broadcasts the outcome.
 */
package com.lorraren.groups.corporatecard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityVerifyOTPNumber;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.carddetails.ActivityEmailVerificationCards;
import com.lorraren.carddetails.CardDao;
import com.lorraren.mapandaddress.ActivityAddressWithMap;
import com.lorraren.mycards.CardPrivacyDialogFragment;
import com.lorraren.mycards.EmailTypeDialogFragment;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.AddressResponse;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardDataResponse;
import com.lorraren.pojo.CardEmail;
import com.lorraren.pojo.CardNumber;
import com.lorraren.pojo.LinkInfo;
import com.lorraren.pojo.OtpIdResponse;
import com.lorraren.pojo.OtpResponse;
import com.lorraren.pojo.PojoCorporateCardData;
import com.lorraren.pojo.PojoCorporateCardDetailView;
import com.lorraren.pojo.PojoPhone;
import com.lorraren.searchsharkid.SearchCardStore;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.DialogHelper;
import com.lorraren.utils.Logger;
import com.lorraren.utils.PrefixEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All form state lives in fields shared by the view callbacks, the Retrofit callbacks and
 * onActivityResult. Every callback runs on the main thread, so no locking is used. Most methods
 * read cardData, so they assume the template has already been set.
 */
public class ActivityAddEditCorporateCard extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to this in onCreate and used for preferences, dialogs and snack bars. Each network
     * callback checks it for null before touching the UI.
     */
    Context activityContext;
    private TextView addressTypeText, brandText, hashtagLabel, hashtagsText, emailVerifiedText, privacyText;
    private ImageView backIcon, homeIcon, bgImage, profileImage, verifiedImage;
    private EditText nameEdit, designationEdit, emailEdit, skypeEdit, officeNameEdit, extensionEdit;
    private PrefixEditText landlineEdit;
    private ScrollView scrollView;
    private AppCompatButton saveButton, nextButton;
    private LinearLayout phoneContainer, imageLayout;
    LinearLayout geoLayout;
    private RelativeLayout officeLayout;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    /**
     * Full numbers, country code plus digits with no space, that count as verified. addPhoneRow
     * adds verified stored rows. A successful OTP screen result replaces the whole list with the
     * one that screen returns.
     */
    private ArrayList<String> verifiedPhones;

    /**
     * When true, back and the back icon ask before leaving. saveCard clears it when a new card
     * passes validation. The next back press then only sets it true again, with no dialog and
     * without leaving.
     */
    private boolean discardPending = true;

    /**
     * Emails that count as verified. emailTextWatcher shows the tick from this list, and the
     * create, update and preview payloads derive the email's isverified flag from it.
     */
    private ArrayList<String> verifiedEmails;
    /**
     * Result code for ActivityVerifyOTPNumber, started by phoneOtpCallback. Its result replaces
     * verifiedPhones.
     */
    private final int phoneRequestCode = 1251;
    /**
     * Result code for ActivityEmailVerificationCards, started by emailOtpCallback.
     */
    private final int emailRequestCode = 1001;
    /**
     * onActivityResult handles this code as an address result that carries a "childindex" extra
     * and the address parts.
     */
    private final int addressRequestCode = 5;
    /**
     * Result code for ActivityAddressWithMap, started by openAddressMap.
     */
    private final int mapRequestCode = 155;
    private String companyName;
    /**
     * Starts empty. buildEmailJson leaves out companyid while it is empty. populateFields and the
     * edit extras set it, and createCallback overwrites it with the created card's company.
     */
    private String companyId = "";
    private String designation;
    private String email;
    private String companyPicUrl;
    private String companyBgUrl;
    private String skypeId;
    /**
     * An empty officeId means the card needs a new office. buildCreateJson and buildUpdateJson
     * then send an officedetails object with the office name, landline and address instead of an
     * officeid.
     */
    private String officeId = "";
    private String officeName;
    private String brandId;
    /**
     * Guards the save receiver so a second broadcast cannot start another save. Both callbacks and
     * a failed validation in saveCard release it.
     */
    private boolean saveInProgress;
    /**
     * Hold the number confirmed in verifyPhone's dialog. buildSecondaryOtpJson reads them, and
     * phoneOtpCallback passes them on to the OTP screen.
     */
    private String mobileCode = "", mobileNumber = "";
    /**
     * Blocks repeated taps on the verify-email link while a request or the verification screen is
     * open. Every failure path and the email result clear it.
     */
    private boolean emailRequestPending;
    /**
     * Sentinel-terminated labels for the address picker. The entries line up with addresses, and
     * the list ends with one "Add new address" entry, so its size is addresses.size() + 1.
     */
    private ArrayList<String> addressLabels;
    /**
     * First address of each template office that has at least one address. onActivityResult
     * appends addresses entered on the address screen, so this list can outgrow officeIds.
     */
    private ArrayList<PojoCorporateCardData.Address> addresses;
    /**
     * Office ids with the same indices as the template offices in addresses.
     */
    private ArrayList<String> officeIds;
    /**
     * Office landlines as strings, same indices as officeIds.
     */
    private ArrayList<String> officePhones;
    /**
     * Brand names for BrandBottomSheetFragment. onBrandSelected maps a picked name back to an id.
     */
    private ArrayList<String> brandNames;
    /**
     * selectedAddressIndex is -1 when no template office is chosen, and then validateForm runs
     * validateAddress. defaultAddressIndex restores it when the address screen is cancelled.
     * selectedBrandIndex is both the picker's highlighted row and the index buildTempCard reads
     * from addresses.
     */
    private int selectedAddressIndex, defaultAddressIndex = -1, selectedBrandIndex = -1;
    /**
     * Company template: offices, brands, company info. New mode reads it from the intent; edit
     * mode sets it in cardCallback.
     */
    private PojoCorporateCardData cardData;
    private boolean editMode;
    private boolean isAdmin;
    private boolean fromEmailVerification;
    private String inviteBy = "";
    /**
     * Number of template office addresses, taken before any added address. selectAddress treats
     * indices at or past it as addresses added in this session.
     */
    private int addressCount = 0;
    private String cardId = "";
    /**
     * True after the "Add new address" entry is chosen. buildTempCard and the JSON builders then
     * use selectedAddress instead of an entry of addresses.
     */
    private boolean usingManualAddress;
    MyApplication app;
    EditText addressSearchEdit;
    private ImageView editTextClearImg;
    TextView editTextCityState;
    TextView textViewPinCodeSet;
    ImageView mapAddressMarker;
    /**
     * Parent card id from preferences. It is used to look up the parent card's verified emails and
     * numbers and is sent as parentcardid.
     */
    private String parentCardId;
    /**
     * Full numbers of rows with more than nine digits. collectPhoneNumbers rebuilds it whenever a
     * row drops to nine digits or fewer, and the row watcher rejects a number already in it as a
     * duplicate.
     */
    private final List<String> verifiedNumbers = new ArrayList<>();
    /**
     * Verified numbers of the parent card. A row matching one of them shows the tick without an
     * OTP.
     */
    private ArrayList<String> savedNumbers = new ArrayList<>();
    /**
     * CardNumber form of the phone rows, rebuilt by collectPhoneEntries and read by buildTempCard.
     */
    private ArrayList<CardNumber> phoneEntries;
    /**
     * The address being shown. fillAddressFields, the pincode pick and resetAddressFields replace
     * it, while map results and validateAddress write into it. After fillAddressFields it can be
     * the same object as an entry of addresses.
     */
    PojoCorporateCardData.Address selectedAddress;
    /**
     * Time of the last accepted address-selector tap, used for the 500 ms debounce in onClick.
     */
    long lastClickTime = 0;

    /**
     * Chooses the mode from the "editmode" extra. Edit mode fills the form later, when the
     * template arrives; new mode fills it at once from the serialized template.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_corporate_card);
        app = (MyApplication) getApplicationContext();
        activityContext = this;
        prefs = activityContext.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        selectedAddress = new PojoCorporateCardData.Address();

        // The launch helpers startNewCard, startCardWithData and startEditCard fill these extras.
        Intent intent = getIntent();
        editMode = intent.getBooleanExtra("editmode", false);
        // Must run before either branch, because both use the views it binds. It also registers
        // the save receiver and creates verifiedEmails and verifiedPhones, which the fill methods
        // add to.
        bindViews();
        // Edit mode receives only ids and text, because the template and stored values arrive
        // asynchronously.
        if (editMode) {
            cardId = intent.getStringExtra("cardid");
            companyName = intent.getStringExtra("name");
            companyId = intent.getStringExtra("companyid");
            designation = intent.getStringExtra("designation");
            companyPicUrl = intent.getStringExtra("companypicurl");
            companyBgUrl = intent.getStringExtra("companybgpicurl");
            isAdmin = intent.getBooleanExtra("isadmin", false);
            // Stays -1 until the template has been processed.
            selectedAddressIndex = -1;
            // Asynchronous; the form is filled from cardCallback through loadCardFromDatabase.
            fetchCardTemplate();
            // Admins cannot change the email. Non-admins cannot change the landline, which comes
            // from the chosen office.
            if (isAdmin) {
                emailEdit.setEnabled(false);
            } else {
                emailEdit.setEnabled(true);
            }
            if (!isAdmin) {
                landlineEdit.setEnabled(false);
            }
        } else {
            companyName = intent.getStringExtra("name");
            designation = intent.getStringExtra("designation");
            email = intent.getStringExtra("email");
            companyPicUrl = intent.getStringExtra("companypicurl");
            companyBgUrl = intent.getStringExtra("companybgpicurl");
            inviteBy = intent.getStringExtra("inviteby");
            // New mode carries the whole template as a Serializable extra, so populateFields can
            // run synchronously.
            cardData = (PojoCorporateCardData) intent.getSerializableExtra("pojoCorporateCardData");
            isAdmin = intent.getBooleanExtra("isadmin", false);
            if (intent.hasExtra("isFromEmailVerification")) {
                fromEmailVerification = intent.getBooleanExtra("isFromEmailVerification", false);
            }
            // The email is locked when it was supplied from outside: for admins, when opened from
            // a notification, or after email verification.
            if (isAdmin || intent.getBooleanExtra("isFromNotification", false) || fromEmailVerification) {
                emailEdit.setEnabled(false);
            }
            selectedAddressIndex = -1;
            populateFields();
            // The watcher is added after populateFields has set the email text, so that setText
            // does not fire it and call selectAddress(0).
            emailEdit.addTextChangedListener(emailTextWatcher);
        }
    }

    /**
     * Fills a new card's form from cardData in order: phone rows, the office lists and
     * first-office preselection, brand names, the email, hashtags, then the company picture and
     * background.
     */
    private void populateFields() {
        nameEdit.setText("" + cardData.getMessageData().getCompanyInfo().getCompanyName());
        designationEdit.setText(designation);
        companyId = cardData.getMessageData().getCompanyInfo().getCompanyId();

        // Phone numbers
        String deviceMobile = prefs.getString(getString(R.string.pref_device_mobile), "");
        // The device's registered number is added as a verified, primary work row, so it needs no
        // OTP.
        String deviceCode = prefs.getString(getString(R.string.pref_device_country_code), "");
        if (!TextUtils.isEmpty(deviceMobile) && !TextUtils.isEmpty(deviceCode)) {
            PojoPhone pojoPhone = new PojoPhone();
            pojoPhone.setVerified(true);
            pojoPhone.setPrimary(true);
            pojoPhone.setType("work");
            pojoPhone.setSelected(true);
            // Code and mobile are joined with no space, so addPhoneRow takes its single-token
            // branch and drops the first three characters. For example "+44" with "7700900123"
            // gives "+447700900123", and the row shows "7700900123".
            pojoPhone.setNumber(deviceCode + deviceMobile);
            addPhoneRow(phoneContainer, pojoPhone);
        }
        // Always ends with an empty row for typing a new number. addEmptyPhoneRow later keeps one
        // empty row at the end.
        addPhoneRow(phoneContainer, null);

        // Addresses
        addresses = new ArrayList<>();
        // These four lists are rebuilt together, so their indices stay aligned.
        addressLabels = new ArrayList<>();
        officePhones = new ArrayList<>();
        officeIds = new ArrayList<>();
        // Only offices with at least one address are kept, and only their first address. Indices
        // of the lists can therefore differ from indices into getOfficeInfo.
        for (int i = 0; i < cardData.getMessageData().getOfficeInfo().size(); i++) {
            PojoCorporateCardData.Officeinfo officeinfo = cardData.getMessageData().getOfficeInfo().get(i);
            if (officeinfo.getAddresses().size() > 0) {
                addresses.add(officeinfo.getAddresses().get(0));
                officePhones.add("" + officeinfo.getLandlineNumber());
                // The label gets " - City" unless the office name already contains the lowercased
                // city. Office "pune branch" with city "Pune" keeps "pune branch"; "Head Office"
                // with city "PUNE" becomes "Head Office - " plus the title-cased city.
                if (!officeinfo.getOfficeName().contains(officeinfo.getAddresses().get(0).getCity().toLowerCase())) {
                    addressLabels.add(officeinfo.getOfficeName() + " - " + AppUtils.toTitleCase(officeinfo.getAddresses().get(0).getCity()));
                } else {
                    addressLabels.add(officeinfo.getOfficeName());
                }
                officeIds.add(officeinfo.getOfficeId());
            }
        }
        // With any office present, the first one is preselected: its officeId, the brand tied to
        // it, its address and its landline.
        if (officeIds.size() >= 1) {
            selectedAddressIndex = 0;
            defaultAddressIndex = 0;
            officeId = officeIds.get(0);
            // brandIdByName compares its argument with each brand's office id, so passing officeId
            // finds the brand attached to this office.
            brandId = brandIdByName(officeId);
            fillAddressFields(addresses.get(0), false);
            selectedBrandIndex = 0;
            officeNameEdit.setVisibility(View.GONE);
            landlineEdit.setVisibility(View.GONE);
            landlineEdit.setVisibility(View.VISIBLE);
            // The office landline is shown with the "+91" prefix removed by AppUtils.stripPrefix.
            landlineEdit.setText(AppUtils.stripPrefix("" + officePhones.get(0), "+91"));
            // The brand picker row is hidden because the brand follows from the chosen office.
            officeLayout.setVisibility(View.GONE);
        }
        // Recorded before the sentinel label is appended, so it counts template offices only.
        addressCount = addresses.size();
        // Sentinel entry. selectAddress treats its index, the last one, as manual address entry.
        addressLabels.add("Add new address");

        List<PojoCorporateCardData.Brandinfo> brandList = cardData.getMessageData().getBrandInfo();
        brandNames = new ArrayList<>();
        // Brands are de-duplicated by id, keeping the first name seen. loadCardFromDatabase
        // de-duplicates by name instead.
        HashSet<String> temp = new HashSet<>();
        for (int j = 0; j < brandList.size(); j++) {
            if (!temp.contains(brandList.get(j).getBrandId())) {
                temp.add(brandList.get(j).getBrandId());
                brandNames.add(brandList.get(j).getBrandName());
            }
        }

        boolean isMatching = false;

        // With no email supplied, the first loop takes a verified email of the parent card whose
        // domain equals the company domain and marks it verified.
        if (TextUtils.isEmpty(email)) {
            if (!TextUtils.isEmpty(parentCardId)) {
                ArrayList<String> emails = CardDao.getInstance().getVerifiedEmails(parentCardId);
                for (int i = 0; i < emails.size(); i++) {
                    String domain = AppUtils.getDomainName(emails.get(i));
                    // The loop does not break, so with several matching emails the last one is
                    // shown.
                    if (domain != null && domain.equalsIgnoreCase(cardData.getMessageData().getCompanyInfo().getDomainName())) {
                        emailEdit.setText(emails.get(i));
                        verifiedEmails.add(emails.get(i));
                        verifiedImage.setVisibility(View.VISIBLE);
                        emailVerifiedText.setVisibility(View.GONE);
                        isMatching = true;
                    }
                }
                if (!isMatching) {
                    ArrayList<String> emailsList = CardDao.getInstance().getVerifiedEmails(parentCardId);
                    for (int i = 0; i < emailsList.size(); i++) {
                        String domain = AppUtils.getDomainName(emailsList.get(i));
                        if (domain != null && domain.equalsIgnoreCase(cardData.getMessageData().getCompanyInfo().getDomainName())) {
                            emailEdit.setText(emailsList.get(i));
                            verifiedImage.setVisibility(View.GONE);
                            emailVerifiedText.setVisibility(View.VISIBLE);
                            isMatching = true;
                        }
                    }
                }
                if (!isMatching) {
                    if (verifiedEmails.size() > 0) {
                        emailEdit.setText(verifiedEmails.get(0));
                        verifiedImage.setVisibility(View.VISIBLE);
                        emailVerifiedText.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // An email supplied by the caller counts as verified without a check.
            if (!verifiedEmails.contains(email)) {
                verifiedEmails.add(email);
            }
            emailEdit.setText(email);
            verifiedImage.setVisibility(View.VISIBLE);
        }

        // Tags are joined as "#a | #b | #c": the first tag starts a new builder and each later one
        // is appended after " | #".
        StringBuilder hashTagBuilder = new StringBuilder();
        if (cardData.getMessageData().getCompanyInfo().getHasTags().size() > 0) {
            for (int k = 0; k < cardData.getMessageData().getCompanyInfo().getHasTags().size(); k++) {
                if (k == 0) {
                    hashTagBuilder = new StringBuilder("#" + cardData.getMessageData().getCompanyInfo().getHasTags().get(k));
                } else {
                    hashTagBuilder.append(" | #");
                    hashTagBuilder.append(cardData.getMessageData().getCompanyInfo().getHasTags().get(k));
                }
            }
        }
        // With no tags both the label and the text are hidden.
        if (!TextUtils.isEmpty(hashTagBuilder.toString())) {
            hashtagsText.setText(hashTagBuilder.toString());
            hashtagLabel.setVisibility(View.VISIBLE);
        } else {
            hashtagsText.setVisibility(View.GONE);
            hashtagLabel.setVisibility(View.GONE);
        }

        // ProfilePic
        companyPicUrl = cardData.getMessageData().getCompanyInfo().getPictureUrl();
        // The company picture loads through Glide with disk caching of the source data and a
        // circle crop. Only on success does it replace the image and hide imageLayout.
        if (!TextUtils.isEmpty(companyPicUrl)) {
            com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.profile_photo)
                    .error(R.drawable.profile_photo)
                    .centerCrop().circleCrop();
            Glide.with(activityContext)
                    .load("https://cards.example/assets/dp/" + companyPicUrl)
                    .apply(requestOptions)
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                            profileImage.setImageDrawable(resource);
                            imageLayout.setVisibility(View.GONE);
                        }
                    });
        }

        // BackgrounImage
        companyBgUrl = cardData.getMessageData().getCompanyInfo().getBgImageUrl();
        // The background loads straight into bgImage, with card_background as both placeholder and
        // error image.
        if (!TextUtils.isEmpty(companyBgUrl)) {
            com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions()
                    .placeholder(R.drawable.card_background).error(R.drawable.card_background);
            Glide.with(activityContext)
                    .load("http://cards.example/assets/bg/" + companyBgUrl)
                    .apply(requestOptions)
                    .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(bgImage));
        }
    }

    /**
     * Edit-mode fill, called only from cardCallback after cardData is set. It merges template
     * offices and brands with the stored card's office, visibility, address, email, phones, skype
     * and extension. It returns early with the form unfilled when there is no card id or stored
     * row.
     */
    private void loadCardFromDatabase() {
        if (activityContext == null) {
            return;
        }
        if (TextUtils.isEmpty(cardId)) {
            return;
        }

        CorporateGroupStore.getInstance();
        // Stored card row for cardId. Its officeid, officeName, brandid and visibility columns
        // drive the selection below.
        Cursor c = CorporateGroupStore.getCardById(cardId);
        if (c == null) {
            return;
        }
        if (!c.moveToFirst()) {
            return;
        }

        // Company name comes from the downloaded template, not from the stored row.
        String name = "" + cardData.getMessageData().getCompanyInfo().getCompanyName();
        nameEdit.setText(name);
        designationEdit.setText(designation);
        // The stored office id and name are matched against the template offices in the loop
        // below.
        officeId = c.getString(c.getColumnIndex("officeid"));
        officeName = c.getString(c.getColumnIndex("officeName"));
        brandId = c.getString(c.getColumnIndex("brandid"));
        String visibility = c.getString(c.getColumnIndex("visibility"));
        // Visibility is stored as the string "true" or "false".
        if (visibility.equalsIgnoreCase("true")) {
            privacyText.setText("Public");
        } else {
            privacyText.setText("Private");
        }

        // Populate cards offices
        addresses = new ArrayList<>();
        // Rebuilt together so indices stay aligned, as in populateFields.
        addressLabels = new ArrayList<>();
        officePhones = new ArrayList<>();
        officeIds = new ArrayList<>();
        PojoCorporateCardData.Address incomingAddress = new PojoCorporateCardData.Address();
        // The same office scan as populateFields, with two additions. selectedBrandIndex takes the
        // position in addresses of the office whose name matches the card's officeName. incomingAddress
        // takes the first address of the office whose id matches the card's officeid, and stays an
        // empty Address if none matches.
        for (int i = 0; i < cardData.getMessageData().getOfficeInfo().size(); i++) {
            PojoCorporateCardData.Officeinfo officeinfo = cardData.getMessageData().getOfficeInfo().get(i);
            if (officeinfo.getAddresses().size() > 0) {
                addresses.add(officeinfo.getAddresses().get(0));
                officePhones.add("" + officeinfo.getLandlineNumber());
                if (!TextUtils.isEmpty(officeinfo.getOfficeName())) {
                    if (!officeinfo.getOfficeName().contains(officeinfo.getAddresses().get(0).getCity().toLowerCase())) {
                        addressLabels.add(officeinfo.getOfficeName() + " - " + AppUtils.toTitleCase(officeinfo.getAddresses().get(0).getCity()));
                    } else {
                        addressLabels.add(officeinfo.getOfficeName());
                    }
                    if (officeName.equalsIgnoreCase(officeinfo.getOfficeName())) {
                        selectedBrandIndex = addresses.size() - 1;
                    }
                }
                officeIds.add(officeinfo.getOfficeId());
                if (officeId.equalsIgnoreCase(officeinfo.getOfficeId())) {
                    incomingAddress = officeinfo.getAddresses().get(0);
                }
            }
        }
        // With exactly one template office, that office is forced as the selection, just as
        // populateFields does for the first office.
        if (cardData.getMessageData().getOfficeInfo().size() == 1) {
            // If only one office is present
            selectedAddressIndex = 0;
            defaultAddressIndex = 0;
            officeId = officeIds.get(0);
            brandId = brandIdByName(officeId);
            fillAddressFields(addresses.get(0), false);
            selectedBrandIndex = 0;
            officeNameEdit.setVisibility(View.GONE);
            landlineEdit.setVisibility(View.GONE);
            landlineEdit.setVisibility(View.VISIBLE);
            String landlineValue = "" + officePhones.get(0);
            landlineEdit.setText(AppUtils.stripPrefix("" + landlineValue, "+91"));
            officeLayout.setVisibility(View.GONE);
        } else if (selectedBrandIndex >= 0) {
            landlineEdit.setText(AppUtils.stripPrefix("" + officePhones.get(selectedBrandIndex), "+91"));
        }
        // Counted before the sentinel, as in populateFields.
        addressCount = addresses.size();
        addressLabels.add("Add new address");

        // Admin card
        if (isAdmin) {
            // Admin cards copy the template address of the stored office into selectedAddress,
            // field by field, and select index 0.
            selectedAddress.setBuildingNameNumber(incomingAddress.getBuildingNameNumber());
            selectedAddress.setArea(incomingAddress.getArea());
            selectedAddress.setCity(incomingAddress.getCity());
            selectedAddress.setCountry(incomingAddress.getCountry());
            selectedAddress.setGeoTag(incomingAddress.getGeoTag());
            selectedAddress.setLandmark(incomingAddress.getLandmark());
            selectedAddress.setMapLocation(incomingAddress.getMapLocation());
            selectedAddress.setPincode(incomingAddress.getPincode());
            // Marked valid so validateAddress and the geo-location button accept it.
            selectedAddress.setValid(true);
            selectedAddressIndex = 0;
            defaultAddressIndex = 0;
            selectedBrandIndex = 0;
            fillAddressFields(selectedAddress, false);
        } else {
            // Non-admin cards take their address from the first stored address row. The loop
            // visits every row but reads only position 0.
            Cursor addCursor = CardDao.getInstance().getAddressCursor(cardId, "");
            if (addCursor != null && addCursor.moveToFirst()) {
                do {
                    if (addCursor.getPosition() == 0) {
                        selectedAddress.setBuildingNameNumber(addCursor.getString(addCursor.getColumnIndex("buildingNameNumber")));
                        selectedAddress.setArea(addCursor.getString(addCursor.getColumnIndex("area")));
                        selectedAddress.setCity(addCursor.getString(addCursor.getColumnIndex("city")));
                        selectedAddress.setCountry(addCursor.getString(addCursor.getColumnIndex("country")));
                        selectedAddress.setGeoTag(addCursor.getString(addCursor.getColumnIndex("geotag")));
                        selectedAddress.setLandmark(addCursor.getString(addCursor.getColumnIndex("landMark")));
                        selectedAddress.setMapLocation(addCursor.getString(addCursor.getColumnIndex("maplocation")));
                        selectedAddress.setPincode(addCursor.getString(addCursor.getColumnIndex("pincode")));
                        selectedAddress.setValid(true);
                    }
                } while (addCursor.moveToNext());
                addCursor.close();
                fillAddressFields(selectedAddress, false);
            }
        }

        //  Brands
        List<PojoCorporateCardData.Brandinfo> brandList = cardData.getMessageData().getBrandInfo();
        // Brands here are de-duplicated by name.
        brandNames = new ArrayList<>();
        for (int j = 0; j < brandList.size(); j++) {
            if (!brandNames.contains(brandList.get(j).getBrandName())) {
                brandNames.add(brandList.get(j).getBrandName());
            }
        }

        // Tags
        StringBuilder hashTagBuilder = new StringBuilder();

        // Same joining as in populateFields, "#a | #b".
        if (cardData.getMessageData().getCompanyInfo().getHasTags().size() > 0) {
            for (int k = 0; k < cardData.getMessageData().getCompanyInfo().getHasTags().size(); k++) {
                if (k == 0) {
                    hashTagBuilder = new StringBuilder("#" + cardData.getMessageData().getCompanyInfo().getHasTags().get(k));
                } else {
                    hashTagBuilder.append(" | #");
                    hashTagBuilder.append(cardData.getMessageData().getCompanyInfo().getHasTags().get(k));
                }
            }
        }
        if (!TextUtils.isEmpty(hashTagBuilder.toString())) {
            hashtagsText.setText(hashTagBuilder.toString());
            hashtagLabel.setVisibility(View.VISIBLE);
        } else {
            hashtagsText.setVisibility(View.GONE);
            hashtagLabel.setVisibility(View.GONE);
        }

        // Skype id is restored only when one is stored.
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("skypeid")))) {
            skypeEdit.setText(c.getString(c.getColumnIndex("skypeid")));
        }

        // Emails
        Cursor emailCursor = CardDao.getInstance().getEmailCursor(cardId, "");
        // Only the first stored email is used. Its isverified column is a "true"/"false" string
        // that sets both the tick and verifiedEmails.
        if (emailCursor != null) {
            if (emailCursor.getCount() > 0) {
                emailCursor.moveToFirst();
                String email = emailCursor.getString(emailCursor.getColumnIndex("email"));
                String isVerified = emailCursor.getString(emailCursor.getColumnIndex("isverified"));
                emailEdit.setText(email);
                if (isVerified.equalsIgnoreCase("true")) {
                    verifiedEmails.add(email);
                    verifiedImage.setVisibility(View.VISIBLE);
                    emailVerifiedText.setVisibility(View.GONE);
                } else {
                    verifiedImage.setVisibility(View.GONE);
                    emailVerifiedText.setVisibility(View.VISIBLE);
                }
            }
            emailCursor.close();
        }
        // Keeps the email field in step with what was loaded.
        email = emailEdit.getText().toString();

        // Phones
        Cursor phoneCursor = CardDao.getInstance().getNumbersCursor(cardId, "");
        // Each stored number becomes a row. Primary and verified flags are stored as strings and
        // turned into booleans here.
        if (phoneCursor != null && phoneCursor.moveToFirst()) {
            do {
                PojoPhone pojoPhone = new PojoPhone();

                pojoPhone.setNumber(phoneCursor.getString(phoneCursor.getColumnIndex("number")));
                pojoPhone.setType(phoneCursor.getString(phoneCursor.getColumnIndex("numbertyoe")));

                String isPrimary = phoneCursor.getString(phoneCursor.getColumnIndex("isprimary"));
                String isVerified = phoneCursor.getString(phoneCursor.getColumnIndex("isverified"));
                if (isPrimary.equalsIgnoreCase("true")) {
                    pojoPhone.setPrimary(true);
                } else {
                    pojoPhone.setPrimary(false);
                }
                if (isVerified.equalsIgnoreCase("true")) {
                    pojoPhone.setVerified(true);
                } else {
                    pojoPhone.setVerified(false);
                }
                addPhoneRow(phoneContainer, pojoPhone);
            } while (phoneCursor.moveToNext());
            phoneCursor.close();
        }
        // A trailing empty row for a new number.
        addPhoneRow(phoneContainer, null);

        // Profile Pic
        companyPicUrl = cardData.getMessageData().getCompanyInfo().getPictureUrl();
        // Same picture loading as in populateFields.
        if (!TextUtils.isEmpty(companyPicUrl)) {
            com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.profile_photo)
                    .error(R.drawable.profile_photo)
                    .centerCrop().circleCrop();
            Glide.with(activityContext)
                    .load("https://cards.example/assets/dp/" + companyPicUrl)
                    .apply(requestOptions)
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                            profileImage.setImageDrawable(resource);
                            imageLayout.setVisibility(View.GONE);
                        }
                    });
        }

        // Background Pic
        companyBgUrl = cardData.getMessageData().getCompanyInfo().getBgImageUrl();
        // Same background loading as in populateFields.
        if (!TextUtils.isEmpty(companyBgUrl)) {
            com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions()
                    .placeholder(R.drawable.card_background).error(R.drawable.card_background);
            Glide.with(activityContext)
                    .load("http://cards.example/assets/bg/" + companyBgUrl)
                    .apply(requestOptions)
                    .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(bgImage));
        }

        // Extension
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("extension")))) {
            // Extension is restored only when one is stored.
            extensionEdit.setText(c.getString(c.getColumnIndex("extension")));
        }

        // Added after the email was set programmatically, so loading does not trigger
        // selectAddress(0).
        emailEdit.addTextChangedListener(emailTextWatcher);
    }

    /**
     * Binds views, sets input filters and click listeners, and registers the receiver that starts
     * saving. Address inputs start disabled until manual entry is chosen.
     */
    private void bindViews() {
        backIcon = findViewById(R.id.imageview_back);
        homeIcon = findViewById(R.id.imageview_home);
        homeIcon.setVisibility(View.GONE);
        bgImage = findViewById(R.id.imageViewBg);
        nameEdit = findViewById(R.id.edittext_corporate_name);
        designationEdit = findViewById(R.id.edittext_corporate_designation);
        emailEdit = findViewById(R.id.edittext_corporate_email);
        landlineEdit = findViewById(R.id.edittext_corporate_landline_number);
        officeNameEdit = findViewById(R.id.edittext_corporate_officename);
        phoneContainer = findViewById(R.id.linear_add_number);
        extensionEdit = findViewById(R.id.edittext_corporate_extension);
        skypeEdit = findViewById(R.id.edittext_corporate_skypeid);
        saveButton = findViewById(R.id.textview_userinfo_savenext);
        nextButton = findViewById(R.id.textview_corporate_next);
        // Both buttons read "preview".
        nextButton.setText(R.string.text_preview);
        saveButton.setText(R.string.text_preview);
        imageLayout = findViewById(R.id.linear_image_layout);
        profileImage = findViewById(R.id.imageview_userinfo_pic);
        hashtagsText = findViewById(R.id.textview_corporate_hashtags);
        hashtagLabel = findViewById(R.id.hashtag_label);
        emailVerifiedText = findViewById(R.id.textview_email_verified);
        scrollView = findViewById(R.id.scrollview_main);
        privacyText = findViewById(R.id.textview_userinfo_privacy);

        addressSearchEdit = findViewById(R.id.search_address_txt);
        editTextCityState = findViewById(R.id.editTextCityState);
        editTextClearImg = findViewById(R.id.imageview_home_contacts_clear_search);
        textViewPinCodeSet = findViewById(R.id.textViewPinCode);
        mapAddressMarker = findViewById(R.id.map_address_marker);
        ImageView pinCodeImg = findViewById(R.id.imageview_remove_address);
        // The remove-address image is hidden and never shown by this activity.
        pinCodeImg.setVisibility(View.GONE);
        geoLayout = findViewById(R.id.linear_geo);
        // Geo row hidden until an address with a pincode is shown.
        geoLayout.setVisibility(View.GONE);

        addressTypeText = findViewById(R.id.selected_address_type);
        addressTypeText.setText(getString(R.string.text_address));
        // Down-arrow drawable at the end of the address selector.
        Drawable img = getResources().getDrawable(R.drawable.ic_arrowdown);
        addressTypeText.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
        broadcastManager = app.getBroadcastManager();
        // The save flow starts only from this broadcast. saveInProgress drops broadcasts that
        // arrive while a save is running.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!saveInProgress) {
                    saveInProgress = true;
                    saveCard();
                }
            }
        };
        // Unregistered in onDestroy.
        broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(getString(R.string.broadcastCallWSProfessionalCorporate)));

        // Building/street input limited to 200 characters plus the AppUtils symbol filter.
        addressSearchEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200), AppUtils.symbolTextFilterExtra});
        addressTypeText.setOnClickListener(this);
        editTextClearImg.setOnClickListener(clickListener);
        geoLayout.setOnClickListener(clickListener);
        editTextCityState.setOnClickListener(clickListener);
        // Address inputs stay disabled until selectAddress picks the "Add new address" entry.
        setAddressInputsEnabled(false);

        brandText = findViewById(R.id.textview_corporate_selected_brand_type);
        brandText.setText(getString(R.string.text_select_brand));

        verifiedImage = findViewById(R.id.imageview_verified_email);

        officeLayout = findViewById(R.id.relative_corporate_select_brand);
        // Created here, before populateFields or loadCardFromDatabase add to them.
        verifiedEmails = new ArrayList<>();
        verifiedPhones = new ArrayList<>();
        // Empty when no parent card is stored; populateFields then skips its email lookup.
        parentCardId = prefs.getString(activityContext.getString(R.string.prefParentCardId), "");

        // Without a parent card id, savedNumbers stays an empty list.
        if (!TextUtils.isEmpty(parentCardId)) {
            savedNumbers = CardDao.getInstance().getVerifiedNumbers(parentCardId);
        }
        // Length limits: email 45, name and office name 75, designation 75.
        emailEdit.setFilters(new InputFilter[]{AppUtils.usernameFilter, new InputFilter.LengthFilter(45)});
        nameEdit.setFilters(new InputFilter[]{AppUtils.symbolTextFilter, new InputFilter.LengthFilter(75)});
        officeNameEdit.setFilters(new InputFilter[]{AppUtils.symbolTextFilter, new InputFilter.LengthFilter(75)});
        designationEdit.setFilters(new InputFilter[]{AppUtils.companyNameFilter, new InputFilter.LengthFilter(75)});
        saveButton.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        homeIcon.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        emailVerifiedText.setOnClickListener(this);
        brandText.setOnClickListener(this);
        privacyText.setOnClickListener(this);

        if (!TextUtils.isEmpty(email) && !verifiedEmails.contains(email)) {
            verifiedEmails.add(email);
        }
        emailEdit.setText(email);
        nameEdit.setText(companyName);
        designationEdit.setText(designation);
    }

    /**
     * Pairs with the registration in bindViews, so the receiver cannot call saveCard after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Opens a new card with the full template. Request code 653 matches the code this activity
     * passes to setResult after a successful save.
     */
    public static void startNewCard(AppCompatActivity activity, String name, String designation, String email,
                                    String inviteBy, PojoCorporateCardData pojo, boolean fromNotification, boolean fromEmailVerification) {
        Intent intent = new Intent(activity, ActivityAddEditCorporateCard.class);
        intent.putExtra("name", name);
        intent.putExtra("editmode", false);
        intent.putExtra("designation", designation);
        intent.putExtra("email", email);
        intent.putExtra("isFromNotification", fromNotification);
        intent.putExtra("isFromEmailVerification", fromEmailVerification);
        // inviteby is added only when non-empty. onCreate then reads null, which onBackPressed and
        // the JSON builders treat as empty.
        if (!TextUtils.isEmpty(inviteBy)) {
            intent.putExtra("inviteby", inviteBy);
        }
        // Passed as Serializable; onCreate reads it back with getSerializableExtra.
        intent.putExtra("pojoCorporateCardData", pojo);
        activity.startActivityForResult(intent, 653);
    }

    /**
     * New-card launch that also passes isadmin and editableemail flags with the template.
     */
    public static void startCardWithData(AppCompatActivity activity, String name, String designation, String email,
                                         PojoCorporateCardData cardData, boolean isEditableEmail, boolean isAdmin) {
        Intent intent = new Intent(activity, ActivityAddEditCorporateCard.class);
        intent.putExtra("name", name);
        intent.putExtra("editmode", false);
        intent.putExtra("designation", designation);
        intent.putExtra("email", email);
        intent.putExtra("editableemail", isEditableEmail);
        intent.putExtra("pojoCorporateCardData", cardData);
        intent.putExtra("isadmin", isAdmin);
        activity.startActivityForResult(intent, 653);
    }

    /**
     * Edit launch: only the card and company ids plus a few values. The template is downloaded by
     * companyid in onCreate.
     */
    public static void startEditCard(AppCompatActivity activity, String cardId, String name,
                                     String designation, String email, String companyId, boolean isAdmin) {
        Intent intent = new Intent(activity, ActivityAddEditCorporateCard.class);
        intent.putExtra("cardid", cardId);
        intent.putExtra("editmode", true);
        intent.putExtra("designation", designation);
        intent.putExtra("email", email);
        intent.putExtra("companyid", companyId);
        intent.putExtra("isadmin", isAdmin);
        activity.startActivityForResult(intent, 653);
    }

    /**
     * Dispatches taps on the screen's own controls. The shared clickListener handles the address
     * inputs.
     */
    @Override
    public void onClick(View v) {
        // Back icon: asks before discarding when discardPending is set. Otherwise the tap only
        // sets the flag again.
        if (v == backIcon) {
            if (discardPending) {
                AppUtils.showDialog(this, "", getString(R.string.text_discard_changes), true, false, "Stay", "Discard", null, new DialogHelper.ButtonClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        finish();
                    }
                }, null, false);
            } else {
                discardPending = true;
            }
        } else if (v == saveButton) {
            // Save button, labelled preview: after validation it shows the preview and scrolls the
            // form back to the name field 200 ms later.
            if (validateForm()) {
                previewCard();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, nameEdit.getTop());
                    }
                }, 200);
            }
        } else if (v == nextButton) {
            // nextButton opens ActivityGroupCorporateDetailNew without validating.
            startActivity(new Intent(this, ActivityGroupCorporateDetailNew.class));
        } else if (v == homeIcon) {
            // Home always asks. Discard returns to MainActivity with CLEAR_TOP and finishes this
            // screen first.
            AppUtils.showDialog(this, "", getString(R.string.text_discard_changes), true, false, "Stay", "Discard", null, new DialogHelper.ButtonClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    Intent intent = new Intent(ActivityAddEditCorporateCard.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ActivityAddEditCorporateCard.this.finish();
                    ActivityAddEditCorporateCard.this.startActivity(intent);
                }
            }, null, false);
        } else if (v == addressTypeText) {
            // The picker is only for non-admin users once the template and labels exist.
            if (!isAdmin && cardData != null && addressLabels != null) {
                boolean isEmailDomain = false;
                String email = emailEdit.getText().toString();
                if (!TextUtils.isEmpty(email)) {
                    String domain = AppUtils.getDomainName(email);
                    if (domain != null && domain.equalsIgnoreCase(cardData.getMessageData().getCompanyInfo().getDomainName()) && verifiedImage.getVisibility() == View.VISIBLE) {
                        isEmailDomain = true;
                    }
                }
                // With a single office the labels hold that office and the sentinel, so size 2
                // returns early unless the email is verified in the company domain.
                if (addressLabels.size() <= 2 && !isEmailDomain) {
                    return;
                }
                // Debounce: taps within 500 ms of the last accepted one are ignored.
                long time = System.currentTimeMillis();
                if (time - lastClickTime > 500) {
                    lastClickTime = time;
                    AddressPickerDialog dialog = new AddressPickerDialog();
                    // A copy is passed so the dialog cannot change addressLabels.
                    ArrayList<String> mAddressLabels = new ArrayList<>();
                    mAddressLabels.addAll(addressLabels);
                    // setKeepLast receives whether the email is verified in the company domain.
                    dialog.setKeepLast(isEmailDomain);
                    dialog.setAddresses(mAddressLabels);
                    // selectedBrandIndex is the row highlighted in the picker.
                    dialog.setSelectedIndex(selectedBrandIndex);
                    dialog.show(getSupportFragmentManager(), "addresses");
                }
            }
        } else if (v == brandText) {
            // Brand picker; onBrandSelected turns a chosen position into brandId.
            BrandBottomSheetFragment fragment = new BrandBottomSheetFragment();
            fragment.setBrands(brandNames);
            fragment.show(getSupportFragmentManager(), "brands");
        } else if (v == emailVerifiedText) {
            AppUtils.hideKeyboard(this);
            // emailRequestPending stops a second request while one is open. Empty or invalid input
            // clears it again at once.
            if (!emailRequestPending) {
                emailRequestPending = true;
                if (!TextUtils.isEmpty(emailEdit.getText().toString())) {
                    if (!AppUtils.isNotValidEmail(emailEdit.getText().toString())) {
                        sendEmailVerification();
                    } else {
                        emailRequestPending = false;
                        AppUtils.showSnackBar(this, getString(R.string.error_invalid_email));
                    }
                } else {
                    emailRequestPending = false;
                    AppUtils.showSnackBar(this, getString(R.string.error_email));
                }
            }
        } else if (v == privacyText) {
            // The privacy dialog writes its choice into privacyText. A "Private" label preselects
            // "Private", any other non-empty label "Public", and an empty one the first array
            // entry lowercased.
            CardPrivacyDialogFragment fragment = new CardPrivacyDialogFragment();
            String[] visibility = getResources().getStringArray(R.array.card_visibility);
            String selectedEmailType = visibility[0].toLowerCase();
            if (!TextUtils.isEmpty(privacyText.getText().toString())) {
                if (privacyText.getText().toString().equalsIgnoreCase("private")) {
                    selectedEmailType = "Private";
                } else {
                    selectedEmailType = "Public";
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString("selectedEmailType", selectedEmailType);
            fragment.setArguments(bundle);
            fragment.setTargetView(privacyText);
            fragment.show(getSupportFragmentManager(), fragment.getTag());
        }
    }

    @Override
    public void onBackPressed() {
        // On discard the cached picture is dropped. A non-admin new card that did not come from an
        // invite reopens ActivityEmailVerificationCards before finishing.
        if (discardPending) {
            AppUtils.showDialog(this, "", getString(R.string.text_discard_changes), true, false, "Stay", "Discard", null, new DialogHelper.ButtonClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    ConstantCodes.cacheFile = null;
                    if (!isAdmin && !editMode && TextUtils.isEmpty(inviteBy)) {
                        startActivity(new Intent(ActivityAddEditCorporateCard.this, ActivityEmailVerificationCards.class));
                    }
                    finish();
                }
            }, null, false);
        } else {
            discardPending = true;
        }
    }

//<editor-fold defaultstate="collapsed" desc="Address Handling">

    List<AddressResponse.AddressInfo> brandAddresses = null;
    /**
     * brandAddresses holds the results of the last pincode lookup that returned several addresses,
     * and list positions in the pincode dialog index it. addressIndex is the index last passed to
     * selectAddress, copied into selectedAddressIndex after an address result.
     */
    private int addressIndex = -1;

    /**
     * Applies a picker choice. The last index, the sentinel, switches to manual entry; any other
     * index selects that office's address and landline. With two offices the labels are ["A", "B",
     * "Add new address"], so index 2 is manual and index 1 is office B.
     */
    public void selectAddress(int index) {
        addressIndex = index;
        // Reset first, so the manual path leaves it at -1 and validateForm then runs
        // validateAddress.
        selectedAddressIndex = -1;
        // size() - 1 is the sentinel's index; anything at or past it means manual entry.
        if (addressLabels.size() - 1 <= index) {
            usingManualAddress = true;
            resetAddressFields();
            setAddressSearchActive(true);
            selectedBrandIndex = index;
            extensionEdit.setText("");
            officeNameEdit.setText("");
        } else {
            extensionEdit.setText("");
            // Template address: searching is switched off and the fields are filled from the
            // office.
            usingManualAddress = false;
            setAddressSearchActive(false);
            selectedAddressIndex = index;
            defaultAddressIndex = index;
            // Non-admin users cannot edit an office's landline.
            if (!isAdmin) {
                landlineEdit.setEnabled(false);
            }
            // addresses can be longer than officeIds after an address was added, so officeId and
            // brandId are updated only for template offices and otherwise keep their previous
            // values.
            if (index < officeIds.size()) {
                officeId = officeIds.get(index);
                brandId = brandIdByName(officeId);
            }
            // officeName comes from the office whose id matches. The loop does not break, so the
            // last match wins.
            for (int i = 0; i < cardData.getMessageData().getOfficeInfo().size(); i++) {
                PojoCorporateCardData.Officeinfo officeinfo = cardData.getMessageData().getOfficeInfo().get(i);
                if (officeinfo.getAddresses().size() > 0) {
                    if (!TextUtils.isEmpty(officeinfo.getOfficeName())) {
                        if (officeinfo.getOfficeId().equalsIgnoreCase(officeId)) {
                            officeName = officeinfo.getOfficeName();
                        }
                    }
                }
            }
            // fillAddressFields also makes selectedAddress this list entry.
            fillAddressFields(addresses.get(index), false);
            selectedBrandIndex = index;
            // An index past the template offices is an address added this session, so the
            // new-office inputs are shown empty.
            if (index > addressCount - 1) {
                officeNameEdit.setText("");
                landlineEdit.setText("");
                officeNameEdit.setVisibility(View.VISIBLE);
                landlineEdit.setVisibility(View.VISIBLE);
                officeLayout.setVisibility(View.VISIBLE);
            } else {
                officeNameEdit.setVisibility(View.GONE);
                landlineEdit.setVisibility(View.GONE);
                if (index < officeIds.size()) {
                    landlineEdit.setVisibility(View.VISIBLE);
                    landlineEdit.setText(AppUtils.stripPrefix("" + officePhones.get(index), "+91"));
                }
                officeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prepares manual address entry: a fresh invalid address, cleared text, and an empty officeId.
     * With officeId empty, the payload builders send officedetails and validateForm checks office
     * name, landline and brand.
     */
    private void resetAddressFields() {
        selectedAddress = null;
        selectedAddress = new PojoCorporateCardData.Address();

        // Invalid until a pincode is picked, so the geo-location button does nothing before then.
        selectedAddress.setValid(false);
        editTextCityState.setText("");
        addressSearchEdit.setText("");
        geoLayout.setVisibility(View.GONE);
        textViewPinCodeSet.setText(getString(R.string.text_set_gio_location));
        mapAddressMarker.setImageResource(R.drawable.ic_default_map);
        landlineEdit.setEnabled(true);
        officeId = "";
        officeNameEdit.setVisibility(View.VISIBLE);
        landlineEdit.setVisibility(View.VISIBLE);
        landlineEdit.setText("");
        officeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the clear-icon watcher and the address inputs on or off together.
     */
    private void setAddressSearchActive(boolean status) {
        if (status) {
            addressSearchEdit.addTextChangedListener(addressWatcher);
        } else {
            addressSearchEdit.removeTextChangedListener(addressWatcher);
        }
        setAddressInputsEnabled(status);
    }

    /**
     * Both enabled and clickable are set, so disabled inputs also ignore taps.
     */
    private void setAddressInputsEnabled(boolean status) {
        editTextClearImg.setEnabled(status);
        geoLayout.setEnabled(status);
        addressSearchEdit.setEnabled(status);
        editTextCityState.setEnabled(status);
        editTextClearImg.setClickable(status);
        geoLayout.setClickable(status);
        addressSearchEdit.setClickable(status);
        editTextCityState.setClickable(status);
    }

    /**
     * Shared listener for the city/state field, the geo row and the clear icon. The first two need
     * a network connection.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.editTextCityState) {
                if (app.isNetworkAvailable()) {
                    showPincodeDialog();
                } else {
                    app.showNoConnectionDialog(ActivityAddEditCorporateCard.this);
                }
            } else if (v.getId() == R.id.linear_geo) {
                // The map opens only for an address marked valid, that is one with a pincode or
                // one from an office.
                AppUtils.hideKeyboard(ActivityAddEditCorporateCard.this);
                if (app.isNetworkAvailable()) {
                    if (selectedAddress != null) {
                        if (selectedAddress.isValid()) {
                            openAddressMap();
                        }
                    }
                } else {
                    app.showNoConnectionDialog(ActivityAddEditCorporateCard.this);
                }

            } else if (v.getId() == R.id.imageview_home_contacts_clear_search) {
                addressSearchEdit.setText("");
            }
        }
    };

    /**
     * Pincode dialog. PincodeWatcher starts a lookup at six characters. A single result fills
     * selectedAddress directly in the callback; several results are listed, and tapping one fills
     * it here.
     */
    private void showPincodeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_input_pincode);
        RelativeLayout relativeSpamReason = dialog.findViewById(R.id.layout_area);
        ListView pincodeListView = dialog.findViewById(R.id.list_junk);
        ImageView imageViewDialogClose = dialog.findViewById(R.id.bottom_sheet_close);
        ProgressBar progressBar = dialog.findViewById(R.id.progress_address);

        // The adapter is shared by the item listener, both text watchers and the lookup callback.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.utils_spam_reason_row);
        pincodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (app.isNetworkAvailable()) {
                    // PincodeLookupCallback fills brandAddresses; while it is null, the list stays
                    // empty. A list position maps straight to brandAddresses because
                    // formatSuggestion always appends India and never returns an empty string, so
                    // every entry is listed.
                    if (pincodeListView.getCount() > 0 && brandAddresses != null) {
                        // The tapped text is the formatted suggestion, not the raw area, so the
                        // stored area is the title-cased "Area, City, State, India" text.
                        String area = (String) pincodeListView.getAdapter().getItem(position);
                        String city = brandAddresses.get(position).getCity();
                        String states = brandAddresses.get(position).getState();
                        String pinCode = brandAddresses.get(position).getPincode();
                        String areas = "";
                        String cities = "";
                        String state = "";
                        String countries = "India";
                        // Values made only of digits are dropped from the display and from the
                        // stored address.
                        if ((area).matches("^[0-9]+$")) {
                            areas = "";
                        } else {
                            areas = AppUtils.toTitleCase(area);
                        }
                        // City "riverton" gives "Riverton, "; an all-digit city blanks both the
                        // display part and the stored city.
                        if (city.matches("^[0-9]+$")) {
                            city = "";
                        } else {
                            cities = AppUtils.toTitleCase(city) + ", ";
                        }

                        // Pincode 123456 gives "Riverton, 123456. ", or just "123456. " without a
                        // city.
                        if (!TextUtils.isEmpty(pinCode)) {
                            if (!TextUtils.isEmpty(cities)) {
                                cities = cities + pinCode + ". ";
                            } else {
                                cities = pinCode + ". ";
                            }
                        }
                        if (states.matches("^[0-9]+$")) {
                            states = "";
                        } else {
                            state = AppUtils.toTitleCase(states);
                        }
                        // The literal "India" never matches the digits pattern, so the else branch
                        // always runs and the country is always appended.
                        if ("India".matches("^[0-9]+$")) {
                            countries = "";
                        } else {
                            if (!TextUtils.isEmpty(state)) {
                                state = state + ", " + AppUtils.toTitleCase("India");
                            } else {
                                state = AppUtils.toTitleCase("India");
                            }
                        }

                        // For city "riverton", pin 123456 and state "north state" the field shows
                        // "Riverton, 123456. North State, India".
                        if (!TextUtils.isEmpty(cities)) {
                            cities = cities + state;
                        } else {
                            cities = state;
                        }
                        // A new Address replaces selectedAddress, so no office address is changed.
                        selectedAddress = new PojoCorporateCardData.Address();
                        editTextCityState.setText(cities);
                        geoLayout.setVisibility(View.VISIBLE);
                        textViewPinCodeSet.setText(getString(R.string.text_set_gio_location));
                        mapAddressMarker.setImageResource(R.drawable.ic_default_map);
                        // Focus moves to the building/street input for the rest of the address.
                        addressSearchEdit.requestFocus();

                        // Marked valid so validateAddress and the map button accept it.
                        selectedAddress.setPincode(pinCode);
                        selectedAddress.setValid(true);
                        if (!TextUtils.isEmpty(areas)) {
                            selectedAddress.setArea(areas);
                        }
                        if (!TextUtils.isEmpty(city)) {
                            selectedAddress.setCity(city);
                        }
                        if (!TextUtils.isEmpty(states)) {
                            selectedAddress.setState(states);
                        }
                        if (!TextUtils.isEmpty(countries)) {
                            selectedAddress.setCountry(countries);
                        }
                        progressBar.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                } else {
                    app.showNoConnectionDialog(ActivityAddEditCorporateCard.this);
                }
            }
        });
        pincodeListView.setAdapter(adapter);

        final EditText enterPinCode = dialog.findViewById(R.id.editTextDialogUserInput);
        // Focusing the pincode input clears any listed suggestions.
        enterPinCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    relativeSpamReason.setVisibility(View.GONE);
                }
            }
        });
        // Added before PincodeWatcher, so on each edit the list is first rebuilt from the held
        // brandAddresses and then the lookup may start.
        enterPinCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Lists the held pincode suggestions for the typed text
            @Override
            public void afterTextChanged(Editable s) {
                adapter.clear();
                if (brandAddresses != null && !TextUtils.isEmpty(s.toString())) {
                    for (AddressResponse.AddressInfo item : brandAddresses) {
                        String suggestion = formatSuggestion(item);
                        if (!TextUtils.isEmpty(suggestion)) {
                            adapter.add(suggestion);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                relativeSpamReason.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        // Starts the network lookup when the text reaches six characters.
        enterPinCode.addTextChangedListener(new PincodeWatcher(enterPinCode, progressBar, relativeSpamReason, dialog, adapter));

        // Opens with the keyboard showing.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        imageViewDialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds "Area, City, State, India" from one lookup result and leaves out parts made only of
     * digits. For area "old town", city "riverton" and state "north state" it gives "Old Town,
     * Riverton, North State, India", assuming AppUtils.toTitleCase capitalises each word.
     */
    private String formatSuggestion(AddressResponse.AddressInfo item) {
        String city = item.getCity();
        String state = item.getState();
        String area = item.getArea();

        String address = "";
        // An all-digit area contributes nothing.
        if ((area).matches("^[0-9]+$")) {
            address = "";
        } else {
            address = AppUtils.toTitleCase(area);
        }
        if ((city).matches("^[0-9]+$")) {
            city = "";
        } else {
            address = address + ", " + AppUtils.toTitleCase(city);
        }
        if ((state).matches("^[0-9]+$")) {
            state = "";
        } else {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + AppUtils.toTitleCase(state);
            } else {
                address = AppUtils.toTitleCase(state);
            }
        }
        // The literal never matches the digits pattern, so the country is always appended.
        if (!"India".matches("^[0-9]+$")) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + AppUtils.toTitleCase("India");
            } else {
                address = AppUtils.toTitleCase("India");
            }
        }
        return address;
    }

    /**
     * Watches one pincode dialog's input and starts the address lookup. It keeps the dialog's
     * views and adapter so the inner callback can update them.
     */
    class PincodeWatcher implements TextWatcher {
        /**
         * False until the first afterTextChanged call, so the very first edit this watcher sees
         * never starts a lookup.
         */
        boolean firstChange;
        final EditText text;
        final ProgressBar bar;
        final RelativeLayout layout;
        final Dialog pincodeDialog;
        final ArrayAdapter adapter;

        PincodeWatcher(EditText text, ProgressBar bar, RelativeLayout layout, Dialog pincodeDialog, ArrayAdapter adapter)
        {
            super();
            this.text = text;
            this.bar = bar;
            this.layout = layout;
            this.pincodeDialog = pincodeDialog;
            this.adapter = adapter;
            firstChange = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // A lookup starts on any later edit that leaves exactly six characters.
            if (s.length() == 6 && firstChange) {
                if (app.isNetworkAvailable()) {
                    // Input is disabled while the request runs. The callback enables it again on
                    // response and on failure.
                    text.setEnabled(false);
                    bar.setVisibility(View.VISIBLE);
                    String pinCode = s.toString();
                    layout.setVisibility(View.GONE);
                    // The result arrives in PincodeLookupCallback.
                    AppUtils.fetchAddressByPincode(ActivityAddEditCorporateCard.this, pinCode, new PincodeLookupCallback());
                } else {
                    app.showNoConnectionDialog(ActivityAddEditCorporateCard.this);
                }
            }
            firstChange = true;
        }

        /**
         * Handles the lookup result. One address fills selectedAddress and closes the dialog;
         * several are listed as suggestions; none only hides the spinner; a null list or a failed
         * response marks the input invalid.
         */
        class PincodeLookupCallback implements Callback<AddressResponse> {
            private String city, state, locality, country;

            // Callback<AddressResponse> method.
            @Override
            public void onResponse(Call<AddressResponse> call, Response<AddressResponse> response) {
                // Check for context null condition.
                if (activityContext == null) return;

                // Check if the activity is alive.
                if (!isActivityAlive()) return;

                // Cleared first, so positions from an earlier lookup cannot be used. Only the
                // multi-result branch sets it again.
                brandAddresses = null;
                text.setError(null);
                text.setEnabled(true);
                AddressResponse myResponse = response.body();
                if (myResponse != null && response.isSuccessful()) {
                    if (myResponse.getMessageData().getAddresses() != null) {
                        if (myResponse.getMessageData().getAddresses().size() > 0) {
                            // One result is applied directly, with the same formatting as tapping
                            // a listed suggestion.
                            if (myResponse.getMessageData().getAddresses().size() == 1) {
                                city = myResponse.getMessageData().getAddresses().get(0).getCity();
                                state = myResponse.getMessageData().getAddresses().get(0).getState();
                                locality = myResponse.getMessageData().getAddresses().get(0).getArea();
                                String pinCode = myResponse.getMessageData().getAddresses().get(0).getPincode();

                                String stateText = "";
                                String cityStateText = "";

                                // Same rule as the dialog: all-digit parts are dropped.
                                if (locality.matches("^[0-9]+$")) {
                                    locality = "";
                                } else {
                                    locality = AppUtils.toTitleCase(locality);
                                }

                                if (city.matches("^[0-9]+$")) {
                                    city = "";
                                } else {
                                    cityStateText = AppUtils.toTitleCase(city) + ", ";
                                }

                                if (!TextUtils.isEmpty(pinCode)) {
                                    if (!TextUtils.isEmpty(cityStateText)) {
                                        cityStateText = cityStateText + pinCode + ". ";
                                    } else {
                                        cityStateText = pinCode + ". ";
                                    }
                                }

                                if (state.matches("^[0-9]+$")) {
                                    state = "";
                                } else {
                                    stateText = AppUtils.toTitleCase(state);
                                }

                                // The country is always "India" here, so it is always appended and
                                // stored.
                                country = "India";
                                if (country.matches("^[0-9]+$")) {
                                    country = "";
                                } else {
                                    if (!TextUtils.isEmpty(stateText)) {
                                        stateText = stateText + ", " + AppUtils.toTitleCase(country);
                                    } else {
                                        stateText = AppUtils.toTitleCase(country);
                                    }
                                }
                                if (!TextUtils.isEmpty(cityStateText)) {
                                    cityStateText = cityStateText + stateText;
                                } else {
                                    cityStateText = stateText;
                                }
                                // A new Address replaces selectedAddress, marked valid, with raw
                                // city and state and the title-cased area.
                                selectedAddress = new PojoCorporateCardData.Address();
                                editTextCityState.setText(cityStateText);
                                geoLayout.setVisibility(View.VISIBLE);
                                textViewPinCodeSet.setText(getString(R.string.text_set_gio_location));
                                mapAddressMarker.setImageResource(R.drawable.ic_default_map);
                                addressSearchEdit.requestFocus();
                                selectedAddress.setPincode(pinCode);
                                selectedAddress.setValid(true);
                                if (!TextUtils.isEmpty(locality)) {
                                    selectedAddress.setArea(locality);
                                }
                                if (!TextUtils.isEmpty(city)) {
                                    selectedAddress.setCity(city);
                                }
                                if (!TextUtils.isEmpty(state)) {
                                    selectedAddress.setState(state);
                                }
                                if (!TextUtils.isEmpty(country)) {
                                    selectedAddress.setCountry(country);
                                }
                                bar.setVisibility(View.GONE);
                                pincodeDialog.dismiss();
                            } else {
                                // Several results are kept in brandAddresses so a tapped position
                                // maps to its entry.
                                brandAddresses = myResponse.getMessageData().getAddresses();
                                adapter.clear();
                                for (int i = 0; i < brandAddresses.size(); i++) {
                                    String suggestion = formatSuggestion(brandAddresses.get(i));
                                    adapter.add(suggestion);
                                }
                                adapter.notifyDataSetChanged();
                                layout.setVisibility(View.VISIBLE);
                                bar.setVisibility(View.GONE);
                            }
                        } else {
                            // An empty list only hides the spinner, with no error.
                            bar.setVisibility(View.GONE);
                        }
                    } else {
                        // A null address list or a failed response shows the invalid-pincode error
                        // on the input.
                        text.setError(getString(R.string.invalid_pincode));
                        bar.setVisibility(View.GONE);
                    }
                } else {
                    text.setError(getString(R.string.invalid_pincode));
                    bar.setVisibility(View.GONE);
                }
            }

            /**
             * A network failure restores the input and hides the spinner without an error message.
             */
            @Override
            public void onFailure(Call<AddressResponse> call, Throwable t) {
                // Check for context null condition.
                if (activityContext == null) return;

                text.setError(null);
                text.setEnabled(true);
                bar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the clear icon once the building/street text has more than three characters. Attached
     * only during manual entry.
     */
    private final TextWatcher addressWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null && s.toString().length() > 3) {
                editTextClearImg.setVisibility(View.VISIBLE);
            } else {
                editTextClearImg.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Opens the map screen for selectedAddress. With no saved location it sends a text address to
     * search for; otherwise it sends the saved coordinates and map location.
     */
    private void openAddressMap() {
        double lat = 0, lng = 0;
        // geoTag is "lat,lng". Anything not split into exactly two parts leaves both at 0.
        if (!TextUtils.isEmpty(selectedAddress.getGeoTag())) {
            String[] latLang = selectedAddress.getGeoTag().split(",");
            if (latLang.length == 2) {
                lat = Double.parseDouble(latLang[0]);
                lng = Double.parseDouble(latLang[1]);
            }
        }


        // Non-empty only when a coordinate is 0 or the map location is empty, that is when there
        // is no saved location.
        String address = buildMapAddress(lat, lng);
        final Intent mapIntent = new Intent(ActivityAddEditCorporateCard.this, ActivityAddressWithMap.class);
        mapIntent.putExtra("positionData", -11);
        //For Passing Pin Code to ActivityAddressWithMap
        mapIntent.putExtra("pinCodeData", selectedAddress.getPincode());
        if (!TextUtils.isEmpty(address)) {
            // A text address containing the "unclassified" string is replaced by "India" alone.
            if (address.toLowerCase().contains(getResources().getString(R.string.text_unclassified).toLowerCase())) {
                mapIntent.putExtra("infoData", "India");
            } else {
                mapIntent.putExtra("infoData", address);
            }
            mapIntent.putExtra("maplocation", "");
        } else {
            // With a saved location the screen gets coordinates and map location and no text.
            mapIntent.putExtra("infoData", "");
            mapIntent.putExtra("lat", lat);
            mapIntent.putExtra("long", lng);
            mapIntent.putExtra("maplocation", selectedAddress.getMapLocation());
        }
        startActivityForResult(mapIntent, mapRequestCode);
    }

    /**
     * Reduces the area text to a local part: title-case it, drop commas, then remove the city,
     * state and country words and trim. Area "old town, riverton" with city "riverton" gives "Old
     * Town Riverton", then "Old Town".
     */
    private String formatAddress(PojoCorporateCardData.Address incoming) {
        String formattedAddress = "";
        // An all-digit area leaves the result empty.
        if (!incoming.getArea().matches("^[0-9]+$")) {
            formattedAddress = AppUtils.toTitleCase(incoming.getArea()).replaceAll(",", "");
        }
        if (incoming.getCity() != null && !TextUtils.isEmpty(incoming.getCity())) {
            if (formattedAddress.contains(AppUtils.toTitleCase(incoming.getCity()))) {
                formattedAddress = formattedAddress.replace(AppUtils.toTitleCase(incoming.getCity()), "");
            }
        }
        if (incoming.getState() != null && !TextUtils.isEmpty(incoming.getState())) {
            if (formattedAddress.contains(AppUtils.toTitleCase(incoming.getState()))) {
                formattedAddress = formattedAddress.replace(AppUtils.toTitleCase(incoming.getState()), "");
            }
        }
        if (incoming.getCountry() != null && !TextUtils.isEmpty(incoming.getCountry())) {
            if (formattedAddress.contains(AppUtils.toTitleCase(incoming.getCountry()))) {
                formattedAddress = formattedAddress.replace(AppUtils.toTitleCase(incoming.getCountry()), "");
            }
        }
        formattedAddress = formattedAddress.trim();
        return formattedAddress;
    }

    /**
     * Builds "Area, City, State, Country" for the map search when there is no saved location,
     * skipping all-digit parts. The country defaults to "India" when the address has none. With a
     * saved location it returns "".
     */
    private String buildMapAddress(double lat, double lng) {
        String addressString = "";
        // Any zero coordinate or an empty map location counts as no saved location.
        if (lat == 0 || lng == 0 || TextUtils.isEmpty(selectedAddress.getMapLocation())) {
            String country = "India";
            if (!selectedAddress.getArea().matches("^[0-9]+$")) {
                addressString = formatAddress(selectedAddress);
            }
            if (!selectedAddress.getCity().matches("^[0-9]+$")) {
                if (!TextUtils.isEmpty(addressString)) {
                    addressString = addressString + ", " + AppUtils.toTitleCase(selectedAddress.getCity());
                } else {
                    addressString = AppUtils.toTitleCase(selectedAddress.getCity());
                }
            }
            if (!selectedAddress.getState().matches("^[0-9]+$")) {
                if (!TextUtils.isEmpty(addressString)) {
                    addressString = addressString + ", " + AppUtils.toTitleCase(selectedAddress.getState());
                } else {
                    addressString = AppUtils.toTitleCase(selectedAddress.getState());
                }
            }
            // The address's own country replaces the "India" default when present.
            if (!TextUtils.isEmpty(selectedAddress.getCountry())) {
                country = selectedAddress.getCountry();
            }
            if (!country.matches("^[0-9]+$")) {
                if (!TextUtils.isEmpty(addressString)) {
                    addressString = addressString + ", " + AppUtils.toTitleCase(country);
                } else {
                    addressString = AppUtils.toTitleCase(country);
                }
            }
            return addressString;
        }
        return addressString;
    }

    /**
     * Removes one leading and/or one trailing comma and trims: ",12 Main St," gives "12 Main St".
     * Empty or null input returns "".
     */
    private String trimCommas(String str) {
        String newString = "";
        if (!TextUtils.isEmpty(str)) {
            String startString = str.substring(0, 1);
            String endString = str.substring(str.length() - 1);
            StringBuilder sb = new StringBuilder(str);
            // Both ends are commas: each is blanked and then trimmed away.
            if (startString.equalsIgnoreCase(",") && endString.equalsIgnoreCase(",")) {
                sb.setCharAt(0, ' ');
                sb.setCharAt(str.length() - 1, ' ');
                newString = sb.toString().trim();
            } else if (startString.equalsIgnoreCase(",")) {
                sb.setCharAt(0, ' ');
                newString = sb.toString().trim();
            } else if (endString.equalsIgnoreCase(",")) {
                sb.setCharAt(str.length() - 1, ' ');
                newString = sb.toString().trim();
            } else {
                newString = str;
            }
        }
        return newString;
    }

    /**
     * Shows an address: geo state, the "City, PIN. State, Country" line and the building text,
     * then makes it selectedAddress. isAdd keeps the geo row visible for an address without a
     * location.
     */
    private void fillAddressFields(PojoCorporateCardData.Address incoming, boolean isAdd) {
        geoLayout.setVisibility(View.VISIBLE);
        double lat = 0, lng = 0;
        // geoTag "lat,lng"; any other shape keeps both coordinates at 0.
        if (!TextUtils.isEmpty(incoming.getGeoTag())) {
            String[] latLang = incoming.getGeoTag().split(",");
            if (latLang.length == 2) {
                lat = Double.parseDouble(latLang[0]);
                lng = Double.parseDouble(latLang[1]);
            }
        }
        // A location counts as set only with a non-empty map location and both coordinates
        // non-zero.
        if (!TextUtils.isEmpty(incoming.getMapLocation()) && (lat != 0.0 && lng != 0.0)) {
            textViewPinCodeSet.setText(getString(R.string.geoLocationSuccessfully));
            mapAddressMarker.setImageResource(R.drawable.ic_vector_map_green);
            LinearLayout geoLayoutViews = findViewById(R.id.linear_geo);
            geoLayoutViews.setVisibility(View.VISIBLE);
        } else {
            // Otherwise the location is reset on the passed object itself. It may be an entry of
            // addresses, so that entry changes too.
            incoming.setMapLocation("");
            incoming.setGeoTag("0.0,0.0");
            textViewPinCodeSet.setText(getString(R.string.text_set_gio_location));
            mapAddressMarker.setImageResource(R.drawable.ic_default_map);
            // Template office addresses without a location hide the geo row; added addresses keep
            // it visible.
            if (!isAdd) {
                LinearLayout geoLayoutViews = findViewById(R.id.linear_geo);
                geoLayoutViews.setVisibility(View.GONE);
            } else {
                LinearLayout geoLayoutViews = findViewById(R.id.linear_geo);
                geoLayoutViews.setVisibility(View.VISIBLE);
            }

        }

        // City "riverton" with pin 123456 and no state or country gives "Riverton, 123456." and
        // the trailing dot is then removed.
        String concatedAddress = "";
        String area = "";
        if (!TextUtils.isEmpty(incoming.getCity())) {
            concatedAddress = AppUtils.toTitleCase(incoming.getCity()) + ", ";
        }
        // The pincode follows the city, or stands alone when there is no city.
        if (!TextUtils.isEmpty(incoming.getPincode())) {
            if (!TextUtils.isEmpty(concatedAddress)) {
                concatedAddress = concatedAddress + incoming.getPincode() + ". ";
            } else {
                concatedAddress = incoming.getPincode() + ". ";
            }
        }

        // State and country are joined as "State, Country".
        if (!TextUtils.isEmpty(incoming.getState())) {
            area = AppUtils.toTitleCase(incoming.getState());
        }
        if (!TextUtils.isEmpty(incoming.getCountry())) {
            if (!TextUtils.isEmpty(area)) {
                area = area + ", " + AppUtils.toTitleCase(incoming.getCountry());
            } else {
                area = AppUtils.toTitleCase(incoming.getCountry());
            }
        }
        if (!TextUtils.isEmpty(concatedAddress)) {
            concatedAddress = concatedAddress + area;
        } else {
            concatedAddress = area;
        }
        // One trailing comma and then one trailing dot are removed after trimming.
        concatedAddress = concatedAddress.trim();
        if (concatedAddress.length() > 0 && concatedAddress.charAt(concatedAddress.length() - 1) == ',') {
            concatedAddress = concatedAddress.substring(0, concatedAddress.length() - 1);
        }
        if (concatedAddress.length() > 0 && concatedAddress.charAt(concatedAddress.length() - 1) == '.') {
            concatedAddress = concatedAddress.substring(0, concatedAddress.length() - 1);
        }
        if (!TextUtils.isEmpty(concatedAddress)) {
            editTextCityState.setText(concatedAddress);
        }
        // Building text is restored, or cleared when the address has none.
        if (!TextUtils.isEmpty(incoming.getBuildingNameNumber())) {
            addressSearchEdit.setText(incoming.getBuildingNameNumber());
        } else {
            addressSearchEdit.setText("");
        }
        // The same object, not a copy, so later map results and validateAddress write into it.
        selectedAddress = incoming;
    }
//</editor-fold>

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from the map screen, the address screen, the phone and email
        // verification screens, and any child started with code 653.
        super.onActivityResult(requestCode, resultCode, data);
        // Map result: the map's address parts and location are written into selectedAddress.
        if (requestCode == mapRequestCode && resultCode == RESULT_OK) {
            if (data != null && data.getExtras() != null) {
                if (!TextUtils.isEmpty(data.getStringExtra("mapLocationData"))) {
                    fillMapResult(data.getExtras());
                    // The geo tag is updated only when both returned coordinates are non-zero; the
                    // map location is always taken.
                    if (data.getDoubleExtra("latData", 0) != 0.0 && data.getDoubleExtra("longData", 0) != 0.0) {
                        selectedAddress.setGeoTag(data.getDoubleExtra("latData", 0) + "," + data.getDoubleExtra("longData", 0));
                    }
                    selectedAddress.setMapLocation(data.getStringExtra("mapLocationData"));
                    textViewPinCodeSet.setText(getString(R.string.geoLocationSuccessfully));
                    mapAddressMarker.setImageResource(R.drawable.ic_vector_map_green);
                } else {
                    // An empty map location clears the saved location.
                    selectedAddress.setGeoTag("0.0,0.0");
                    selectedAddress.setMapLocation("");
                    textViewPinCodeSet.setText(getString(R.string.text_set_gio_location));
                    mapAddressMarker.setImageResource(R.drawable.ic_default_map);
                }
            }
        } else if (requestCode == addressRequestCode && resultCode == RESULT_OK) {
            // Address screen result: a "childindex" of -1 means nothing was chosen.
            int mapOperationId = data.getIntExtra("childindex", -1);
            if (mapOperationId != -1) {
                String featureName = data.getStringExtra("featurename");
                String buildingNoName = data.getStringExtra("buildingno");
                String areas = data.getStringExtra("sublocality");
                String city = data.getStringExtra("city");
                String postalCode = data.getStringExtra("postalcode");
                String state = data.getStringExtra("state");
                String country = data.getStringExtra("country");
                String mapLocation = data.getStringExtra("maplocation");
                double lat = data.getDoubleExtra("lat", 0);
                double lng = data.getDoubleExtra("long", 0);

                // A new address is built from the returned parts, with the geo tag as "lat,lng".
                PojoCorporateCardData.Address address = new PojoCorporateCardData.Address();
                address.setArea(areas);
                address.setBuildingNameNumber(buildingNoName);
                address.setCity(city);
                address.setState(state);
                address.setCountry(country);
                address.setLandmark(featureName);
                address.setPincode(postalCode);
                address.setGeoTag(lat + "," + lng);
                address.setMapLocation(mapLocation);

                addresses.add(addresses.size(), address);
                // The label "city,state-pincode" goes just before the sentinel, keeping "Add new
                // address" last. Labels ["A", "Add new address"] become ["A", "riverton,north
                // state-123456", "Add new address"].
                addressLabels.add(addressLabels.size() - 1, address.getCity() + "," + address.getState() + "-" + address.getPincode());

                // Shown as an added address, so the geo row stays visible and the new-office
                // inputs appear.
                fillAddressFields(address, true);
                selectedBrandIndex = addressLabels.size() - 1;
                officeNameEdit.setVisibility(View.VISIBLE);
                landlineEdit.setVisibility(View.VISIBLE);
                landlineEdit.setText("");
                officeLayout.setVisibility(View.VISIBLE);
                selectedAddressIndex = addressIndex;
            }
        } else if (requestCode == addressRequestCode) {
            // A cancelled address screen restores the last template selection.
            selectedAddressIndex = defaultAddressIndex;
        } else if (requestCode == phoneRequestCode && resultCode == RESULT_OK) {
            // The OTP screen returns the full list of verified numbers, which replaces
            // verifiedPhones, and every row is then re-marked.
            verifiedPhones = data.getStringArrayListExtra(getString(R.string.bundlePhoneArray));
            for (int i = 0; i < phoneContainer.getChildCount(); i++) {
                View v = phoneContainer.getChildAt(i);
                PrefixEditText phone = v.findViewById(R.id.edittext_userinfo_number);
                TextView edit = v.findViewById(R.id.textview_mobiles_verified);
                ImageView verifiedImage = v.findViewById(R.id.imageview_verified_number);

                String number = phone.getText().toString().trim();
                String newNumber = "";

                // Rows with nine digits or fewer are left as they are.
                if (number.trim().length() > 9) {
                    if (!TextUtils.isEmpty(number)) {
                        newNumber = phone.getTag().toString().trim() + number.trim();
                        if (number.length() > 9) {
                            // A row that AppUtils.hasLongSubstring relates to the stored device
                            // mobile always shows the tick; any other row shows it only if its
                            // full number is in the returned list.
                            if (!AppUtils.hasLongSubstring(number, prefs.getString(getString(R.string.pref_device_mobile), ""))) {
                                if (verifiedPhones.contains(newNumber)) {
                                    verifiedImage.setVisibility(View.VISIBLE);
                                    edit.setVisibility(View.GONE);
                                } else {
                                    edit.setVisibility(View.VISIBLE);
                                    verifiedImage.setVisibility(View.GONE);
                                }
                            } else {
                                verifiedImage.setVisibility(View.VISIBLE);
                                edit.setVisibility(View.GONE);
                            }
                        } else {
                            edit.setVisibility(View.VISIBLE);
                            verifiedImage.setVisibility(View.GONE);
                        }
                    } else {
                        edit.setVisibility(View.VISIBLE);
                        verifiedImage.setVisibility(View.GONE);
                    }
                }
            }
        } else if (requestCode == 653) {
            // A child started with code 653 closes this screen too and passes 653 up.
            setResult(653);
            finish();
        } else if (requestCode == emailRequestCode && resultCode == RESULT_OK) {
            // Email verified: the tick is shown and the typed address is added to verifiedEmails.
            verifiedImage.setVisibility(View.VISIBLE);
            emailVerifiedText.setVisibility(View.GONE);

            if (!verifiedEmails.contains(emailEdit.getText().toString())) {
                verifiedEmails.add(emailEdit.getText().toString());
            }
            emailRequestPending = false;
            String email = emailEdit.getText().toString();
            boolean isEmailDomain = false;
            if (!TextUtils.isEmpty(email)) {
                String domain = AppUtils.getDomainName(email);
                if (domain != null && domain.equalsIgnoreCase(cardData.getMessageData().getCompanyInfo().getDomainName()) && verifiedImage.getVisibility() == View.VISIBLE) {
                    isEmailDomain = true;
                }
            }
            // An email outside the company domain resets the address to the first picker entry.
            if (!isEmailDomain) {
                selectAddress(0);
            }
        } else if (requestCode == emailRequestCode) {
            // Verification cancelled: the link may be tapped again.
            emailRequestPending = false;
        }
    }

    /**
     * Copies the map screen's address parts into selectedAddress according to "messageWhat": 1
     * gives city, state, country, landmark, area and street; 2 gives only the street; any other
     * value clears the street. Without the key nothing changes.
     */
    private void fillMapResult(Bundle data) {
        if (data.containsKey("messageWhat")) {
            int messageWhat = data.getInt("messageWhat");
            switch (messageWhat) {
                // City, state and country are kept when the map returns empty values, while
                // landmark and area are cleared.
                case 1:
                    if (!TextUtils.isEmpty(data.getString("city"))) {
                        selectedAddress.setCity(data.getString("city"));
                    }
                    if (!TextUtils.isEmpty(data.getString("state"))) {
                        selectedAddress.setState(data.getString("state"));
                    }
                    if (!TextUtils.isEmpty(data.getString("country"))) {
                        selectedAddress.setCountry(data.getString("country"));
                    }
                    if (!TextUtils.isEmpty(data.getString("featurename"))) {
                        selectedAddress.setLandmark(data.getString("featurename"));
                    } else {
                        selectedAddress.setLandmark("");
                    }
                    if (!TextUtils.isEmpty(data.getString("sublocality"))) {
                        selectedAddress.setArea(data.getString("sublocality"));
                    } else {
                        selectedAddress.setArea("");
                    }
                    selectedAddress.setStreet(data.getString("address"));
                    break;
                case 2:
                    selectedAddress.setStreet(data.getString("address"));
                    break;
                default:
                    selectedAddress.setStreet("");
                    break;
            }
        }
    }

    /**
     * isDestroyed exists from API 17, so older devices check isFinishing alone.
     */
    final boolean isActivityAlive() {
        return !isFinishing() && (Build.VERSION.SDK_INT < 17 || !isDestroyed());
    }

    /**
     * Checks a manually entered address, run only when selectedAddressIndex is -1. The pincode
     * must be exactly six characters and the address valid, and building, city, state and country
     * may not all be empty. Each failure shows the pincode error.
     */
    private boolean validateAddress() {
        boolean checkPin;

        // checkPin becomes true only for a six-character pincode.
        if (TextUtils.isEmpty(selectedAddress.getPincode())) {
            AppUtils.showSnackBar(this, activityContext.getString(R.string.erorAddressPincode));
            checkPin = false;
        } else if (selectedAddress.getPincode().length() == 6) {
            checkPin = true;
        } else {
            AppUtils.showSnackBar(this, activityContext.getString(R.string.erorAddressPincode));
            checkPin = false;
        }

        // Valid with a six-character pincode: the building text is taken from the search input,
        // with edge commas removed.
        if (!TextUtils.isEmpty(selectedAddress.getPincode()) && selectedAddress.getPincode().trim().length() == 6
                && selectedAddress.isValid()) {
            if (!TextUtils.isEmpty(addressSearchEdit.getText().toString().trim())) {
                selectedAddress.setBuildingNameNumber(trimCommas(addressSearchEdit.getText().toString().trim()));
            } else {
                selectedAddress.setBuildingNameNumber("");
            }
            // Building, city, state and country all empty fails even with a good pincode.
            if (TextUtils.isEmpty(selectedAddress.getBuildingNameNumber()) && TextUtils.isEmpty(selectedAddress.getCity()) &&
                    TextUtils.isEmpty(selectedAddress.getState()) && TextUtils.isEmpty(selectedAddress.getCountry())) {
                AppUtils.showSnackBar(this, activityContext.getString(R.string.erorAddressPincode));
                return false;
            }
        } else if (checkPin) {
            // Six characters but not valid, for example typed without a lookup pick, also fails.
            AppUtils.showSnackBar(this, activityContext.getString(R.string.erorAddressPincode));
            return false;
        }
        return checkPin;
    }


    /**
     * Applies a brand pick: shows the name and sets brandId to the first brand with that name.
     */
    public void onBrandSelected(int index) {
        brandText.setText(brandNames.get(index));
        brandId = brandIdByLabel(brandNames.get(index));
    }

    /**
     * Finds the brand whose office id equals the argument, ignoring case. The first match wins,
     * and "" means none.
     */
    private String brandIdByName(String name) {
        String brandID = "";
        for (int i = 0; i < cardData.getMessageData().getBrandInfo().size(); i++) {
            if (cardData.getMessageData().getBrandInfo().get(i).getOfficeId().equalsIgnoreCase(name)) {
                brandID = cardData.getMessageData().getBrandInfo().get(i).getBrandId();
                break;
            }
        }
        return brandID;
    }

    /**
     * Finds the brand whose name equals the argument, ignoring case. The first match wins, and ""
     * means none.
     */
    private String brandIdByLabel(String name) {
        String brandID = "";
        for (int i = 0; i < cardData.getMessageData().getBrandInfo().size(); i++) {
            if (cardData.getMessageData().getBrandInfo().get(i).getBrandName().equalsIgnoreCase(name)) {
                brandID = cardData.getMessageData().getBrandInfo().get(i).getBrandId();
                break;
            }
        }
        return brandID;
    }

    /**
     * Adds one phone row to linearLayout. A null pojoPhone gives an empty row; otherwise the row
     * is filled and its verified state shown. The row's tag holds the country code, and tag plus
     * digits form the full number used in every comparison.
     */
    private void addPhoneRow(LinearLayout linearLayout, PojoPhone pojoPhone) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        // Inflated without a parent; addView at the end attaches it.
        final View v = inflater.inflate(R.layout.row_add_number, null);
        ImageView removeImage = v.findViewById(R.id.imageview_remove_number);
        final ImageView verifiedImage = v.findViewById(R.id.imageview_verified_number);
        final PrefixEditText phone = v.findViewById(R.id.edittext_userinfo_number);
        verifiedImage.setVisibility(View.GONE);
        final TextView edit = v.findViewById(R.id.textview_mobiles_verified);
        removeImage.setVisibility(View.GONE);
        // Default tag is the device country code plus a space; it is trimmed wherever numbers are
        // built.
        phone.setTag(prefs.getString(getString(R.string.pref_device_country_code), "") + " ");
        phone.setInputType(InputType.TYPE_CLASS_NUMBER);
        phone.setSingleLine(true);
        phone.setMaxLines(1);
        // Each new row takes focus and the soft keyboard is requested for it.
        phone.requestFocus();

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.showSoftInput(phone, InputMethodManager.SHOW_IMPLICIT);

        // Phone Type
        final TextView phoneType = v.findViewById(R.id.selected_phone_type);
        // Every row starts as "Work"; filled rows set their own type below.
        phoneType.setText("Work");

        // Opens the business-mode type dialog with the current choice, and the dialog writes the
        // pick back into this row's label.
        phoneType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EmailTypeDialogFragment fragment = new EmailTypeDialogFragment();
                String[] devicePhoneTypes = getResources().getStringArray(R.array.array_phones_new);
                String selectedPhoneType = devicePhoneTypes[0].toLowerCase();
                if (pojoPhone == null || TextUtils.isEmpty(pojoPhone.getType())) {
                    if (!TextUtils.isEmpty(phoneType.getText().toString())) {
                        selectedPhoneType = phoneType.getText().toString().trim().toLowerCase();
                    }
                } else {
                    if (pojoPhone.getType().trim().equalsIgnoreCase("Work")) {
                        selectedPhoneType = "work";
                    } else if (pojoPhone.getType().trim().equalsIgnoreCase("Work Fax")) {
                        selectedPhoneType = "work Fax";
                    } else {
                        selectedPhoneType = "work";
                    }
                }
                // The label is always set when the row is built, so its lowercased text, such as
                // "work fax", is the selection passed on.
                if (!TextUtils.isEmpty(phoneType.getText().toString())) {
                    selectedPhoneType = phoneType.getText().toString().trim().toLowerCase();
                }
                Bundle bundle = new Bundle();
                bundle.putString("selectedType", selectedPhoneType);
                fragment.setBizMode(true);
                fragment.setArguments(bundle);
                fragment.setTargetView(phoneType);
                fragment.show(getSupportFragmentManager(), fragment.getTag());
            }
        });

        if (pojoPhone != null) {
            String num = pojoPhone.getNumber();
            // A stored number "+44 7700900123" splits into tag "+44" and text "7700900123". A
            // single token instead drops its first three characters as the code.
            String[] sp = num.split("\\s+");
            removeImage.setVisibility(View.VISIBLE);
            if (sp.length == 1) {
                String phoneNumber = sp[0].trim();
                phone.setText(phoneNumber.substring(3, phoneNumber.length()));
            } else {
                phone.setTag("" + sp[0].trim());
                phone.setText(sp[1].trim());
            }
            // Stored type "work fax", in any case, shows "Work Fax"; every other type shows
            // "Work".
            if (pojoPhone.getType().equalsIgnoreCase("work fax")) {
                phoneType.setText("Work Fax");
            } else {
                phoneType.setText("Work");
            }
            boolean isVerified = pojoPhone.isVerified();
            // The length test counts the whole stored string, code included. Verified numbers are
            // added to verifiedPhones as code plus digits with no space.
            if (pojoPhone.getNumber().length() > 9) {
                if (isVerified) {
                    if (sp.length == 1) {
                        verifiedPhones.add(sp[0].trim());
                    } else {
                        String phoneNumber = sp[0].trim() + sp[1].trim();
                        verifiedPhones.add(phoneNumber);
                    }
                    edit.setVisibility(View.GONE);
                    verifiedImage.setVisibility(View.VISIBLE);
                } else {
                    edit.setVisibility(View.VISIBLE);
                    verifiedImage.setVisibility(View.GONE);
                }
            } else {
                // Short stored numbers hide the verify link; the tick stays hidden.
                edit.setVisibility(View.GONE);
            }
        }

        // On every edit: over nine digits shows the remove icon, adds a trailing empty row if
        // needed and decides between tick and verify link. Nine or fewer refreshes verifiedNumbers
        // and hides both.
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newNumber = "";
                // With the maximum length of 10, this branch sees exactly ten digits.
                if (phone.getText().toString().length() > 9) {
                    removeImage.setVisibility(View.VISIBLE);
                    // Appends a new empty row only when the last row has text.
                    addEmptyPhoneRow();
                    // Full number as "+44" plus "7700900123", giving "+447700900123", matching how
                    // verifiedPhones and savedNumbers are built.
                    newNumber = phone.getTag().toString().trim() + phone.getText().toString();
                    String number = phone.getText().toString().trim();
                    String deviceMobileNumber = prefs.getString(getString(R.string.pref_device_mobile), "");

                    // A number already in verifiedNumbers counts as typed twice: focus stays and a
                    // snack bar reports it.
                    if (!verifiedNumbers.contains(newNumber)) {
                        // true while the number counts as verified by an earlier check
                        boolean checkCountryPhoneCount = true;
                        if (!verifiedPhones.contains(newNumber)) {
                            if (savedNumbers.contains(newNumber)) {
                                edit.setVisibility(View.GONE);
                                verifiedImage.setVisibility(View.VISIBLE);
                            } else {
                                if (!deviceMobileNumber.equalsIgnoreCase(number)) {
                                    edit.setVisibility(View.VISIBLE);
                                } else {
                                    edit.setVisibility(View.GONE);
                                }
                                checkCountryPhoneCount = false;
                            }
                        } else if (!deviceMobileNumber.equalsIgnoreCase(number)) {
                            edit.setVisibility(View.GONE);
                            verifiedImage.setVisibility(View.VISIBLE);
                            checkCountryPhoneCount = true;
                        } else if (savedNumbers.contains(newNumber)) {
                            edit.setVisibility(View.GONE);
                            verifiedImage.setVisibility(View.VISIBLE);
                        } else {
                            edit.setVisibility(View.VISIBLE);
                            checkCountryPhoneCount = false;
                        }
                        String phoneVal = prefs.getString(getString(R.string.pref_device_country_code), "") + prefs.getString(getString(R.string.pref_device_mobile), "");
                        // This last check alone decides what the row shows, and it overrides every
                        // visibility set above. The tick appears when the full number equals the
                        // stored device country code plus mobile, or when checkCountryPhoneCount
                        // stayed true. That flag stays true for a number in verifiedPhones whose
                        // digits differ from the device mobile, and otherwise only for a number
                        // found in savedNumbers. Every other number gets the verify prompt.
                        if (!phoneVal.equalsIgnoreCase(newNumber) && !checkCountryPhoneCount) {
                            edit.setVisibility(View.VISIBLE);
                            verifiedImage.setVisibility(View.GONE);
                        } else {
                            edit.setVisibility(View.GONE);
                            verifiedImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Duplicate: no tick or link is changed.
                        phone.requestFocus();
                        AppUtils.showSnackBar(ActivityAddEditCorporateCard.this, getString(R.string.error_same_number), false);
                    }
                } else {
                    // Nine digits or fewer: verifiedNumbers is rebuilt from every row so the
                    // duplicate check stays current.
                    collectPhoneNumbers();
                    verifiedImage.setVisibility(View.GONE);
                    edit.setVisibility(View.GONE);
                }
            }
        });
        // The verify link starts the OTP flow unless the full number is already in verifiedPhones.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fullNumber = phone.getTag().toString().trim() + phone.getText().toString();
                if (!verifiedPhones.contains(fullNumber)) {
                    verifyPhone(phone.getTag().toString().trim(), phone.getText().toString());

                } else {
                    AppUtils.showSnackBar(ActivityAddEditCorporateCard.this, getString(R.string.message_number_already_verified), false);
                }
            }
        });
        // Limits the digits to ten.
        AppUtils.setMaxLength(phone, 10);

        removeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last remaining row cannot be removed.
                if (linearLayout.getChildCount() > 1) {
                    linearLayout.removeView(v);
                }
            }
        });

        linearLayout.addView(v);
    }

    /**
     * Keeps one empty row at the end: a new row is added only when the last row already has text.
     */
    private void addEmptyPhoneRow() {
        int numChildren = phoneContainer.getChildCount();
        if (numChildren >= 1) {
            final View v = phoneContainer.getChildAt(numChildren - 1);
            PrefixEditText last = v.findViewById(R.id.edittext_userinfo_number);
            String number = last.getText().toString();
            if (number.length() > 0) {
                addPhoneRow(phoneContainer, null);
            }
        }
    }

    /**
     * Rebuilds verifiedNumbers from all rows with more than nine digits, each as trimmed tag plus
     * digits, so "+44 " and "7700900123" give "+447700900123".
     */
    private void collectPhoneNumbers() {
        verifiedNumbers.clear();
        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            View v = phoneContainer.getChildAt(i);
            PrefixEditText phone = v.findViewById(R.id.edittext_userinfo_number);
            String number = phone.getText().toString();
            number = number.trim().replaceAll("\\s+", " ");
            if (!TextUtils.isEmpty(number)) {
                String countryCode = phone.getTag().toString().trim();
                String newNumber = countryCode + number.trim();
                if (number.trim().length() > 9) {
                    verifiedNumbers.add(newNumber);
                }
            }
        }
    }

    /**
     * Confirms a number before sending an OTP. It rejects numbers under ten digits and the
     * device's own registered number, which needs no verification.
     */
    private void verifyPhone(String countryCode, String phoneNumber) {
        String deviceCountryCode = prefs.getString(getString(R.string.pref_device_country_code), "").trim();
        String deviceMobileNumber = prefs.getString(getString(R.string.pref_device_mobile), "").trim();

        if (phoneNumber.length() > 9) {
            // Both the code and the digits must equal the stored device values for the number to
            // count as the device's own.
            if (deviceCountryCode.equalsIgnoreCase(countryCode.trim()) && deviceMobileNumber.equalsIgnoreCase(phoneNumber)) {
                AppUtils.showSnackBar(this, getString(R.string.error_reg_entered_num_cant_same), false);
            } else {
                final Dialog dialog = new Dialog(activityContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_verify_contact);
                dialog.setCancelable(true);
                TextView textView = dialog.findViewById(R.id.textview_verify_contact_phone);
                TextView edit = dialog.findViewById(R.id.textview_verify_contact_edit);
                TextView done = dialog.findViewById(R.id.textview_verify_contact_ok);
                textView.setText(countryCode + phoneNumber);
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored in fields because buildSecondaryOtpJson and phoneOtpCallback read
                        // them later.
                        mobileCode = countryCode;
                        mobileNumber = phoneNumber;
                        sendSecondaryOtp();
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        } else {
            AppUtils.showSnackBar(this, getString(R.string.error_invalid_contact), false);
        }
    }

    /**
     * Requests an OTP for the chosen number behind a non-cancelable progress dialog, which
     * phoneOtpCallback dismisses.
     */
    private void sendSecondaryOtp() {
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(ActivityAddEditCorporateCard.this);
            progressDialog.setMessage(this.getString(R.string.message_submitting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Device id, app id and token come from preferences; the action is
            // "setotpforsecondarynumber".
            Call<OtpIdResponse> response = app.getApiService().setOtpSecondaryNumber(prefs.getString(getString(R.string.pref_device_id), ""), "setotpforsecondarynumber",
                    buildSecondaryOtpJson(), prefs.getString(getString(R.string.pref_device_app_id), ""), prefs.getString(getString(R.string.pref_device_token), ""),
                    "1.0.6");
            response.enqueue(phoneOtpCallback);
        } else {
            app.showNoConnectionDialog(activityContext);
        }
    }

    /**
     * Body is {"number": code + digits}, for example "+447700900123".
     */
    private String buildSecondaryOtpJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("number", mobileCode + mobileNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * resultFlag "1" with message data stores the OTP id in preferences and opens
     * ActivityVerifyOTPNumber for phoneRequestCode. Any other outcome shows the server message or
     * a generic one. The progress dialog is dismissed in every case.
     */
    private final Callback<OtpIdResponse> phoneOtpCallback = new Callback<OtpIdResponse>() {
        @Override
        public void onResponse(Call<OtpIdResponse> call, Response<OtpIdResponse> response) {
            if (activityContext == null) {
                return;
            }
            OtpIdResponse otpResponseData = response.body();

            if (response.isSuccessful() && otpResponseData != null) {
                if (!TextUtils.isEmpty(otpResponseData.getResultFlag()) && otpResponseData.getResultFlag().equals("1")) {
                    // STATUS - 1 Send OTP for Secondary Number
                    if (otpResponseData.getMessageData() != null) {
                        // The OTP id is kept in preferences under prefOtpId.
                        prefs.edit().putString(getResources().getString(R.string.prefOtpId), otpResponseData.getMessageData().getOtpId()).apply();
                        if (!TextUtils.isEmpty(otpResponseData.getMessageData().getMessage())) {
                            AppUtils.showToast(activityContext, otpResponseData.getMessageData().getMessage());
                        }
                        // The OTP screen gets the number and the current verifiedPhones and
                        // returns an updated list.
                        final Intent intent = new Intent(activityContext, ActivityVerifyOTPNumber.class);
                        intent.setFlags(intent.getFlags());
                        intent.putExtra(getString(R.string.bundleMobileCode), mobileCode);
                        intent.putExtra(getString(R.string.bundleMobile), mobileNumber);
                        intent.putExtra(getString(R.string.bundlePhoneArray), verifiedPhones);
                        startActivityForResult(intent, phoneRequestCode);
                    } else {
                        AppUtils.showSnackBar(ActivityAddEditCorporateCard.this, getString(R.string.message_tryagain));
                    }
                } else if (otpResponseData.getMessageData() != null) {
                    // Other result flags show the server's message when present.
                    if (!TextUtils.isEmpty(otpResponseData.getMessageData().getMessage())) {
                        AppUtils.showSnackBar(ActivityAddEditCorporateCard.this, otpResponseData.getMessageData().getMessage());
                    } else {
                        AppUtils.showSnackBar(ActivityAddEditCorporateCard.this, getString(R.string.message_something_wrong));
                    }
                } else {
                    AppUtils.showSnackBar(ActivityAddEditCorporateCard.this, getString(R.string.message_something_wrong));
                }
            } else {
                AppUtils.showSnackBar(ActivityAddEditCorporateCard.this, getString(R.string.message_tryagain));
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onFailure(Call<OtpIdResponse> call, Throwable t) {
            if (activityContext == null) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showSnackBar(ActivityAddEditCorporateCard.this, getString(R.string.message_tryagain));
        }
    };

    /**
     * Reads every phone row into PojoPhone objects and, in parallel, rebuilds phoneEntries as
     * CardNumber objects. Rows with nine or fewer digits are skipped.
     */
    private ArrayList<PojoPhone> collectPhoneEntries() {
        ArrayList<PojoPhone> pojoPhoneList = new ArrayList<>();
        phoneEntries = new ArrayList<>();
        // The first verified row becomes primary. For rows [verified A, unverified B, verified C],
        // A is primary and C is not, and B gets no primary value set.
        boolean primaryPhoneExists = false;
        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            PojoPhone pojoPhone = new PojoPhone();
            CardNumber cardNumber = new CardNumber();
            View v = phoneContainer.getChildAt(i);
            PrefixEditText phone = v.findViewById(R.id.edittext_userinfo_number);
            TextView type = v.findViewById(R.id.selected_phone_type);
            ImageView verifiedImage = v.findViewById(R.id.imageview_verified_number);
            String number = phone.getText().toString();
            number = number.trim().replaceAll("\\s+", " ");
            String newNormalizedPhoneNumber = "";
            if (!TextUtils.isEmpty(number)) {
                String countryCode = phone.getTag().toString().trim();
                newNormalizedPhoneNumber = countryCode + number.trim();
                if (number.trim().length() > 9) {
                    pojoPhone.setNumber(newNormalizedPhoneNumber);
                    cardNumber.setNumber(newNormalizedPhoneNumber);
                    // A visible tick is what makes a row count as verified.
                    if (verifiedImage.getVisibility() == View.VISIBLE) {
                        pojoPhone.setVerified(true);
                        cardNumber.setVerified("true");
                        if (!primaryPhoneExists) {
                            primaryPhoneExists = true;
                            pojoPhone.setPrimary(true);
                            cardNumber.setPrimary("true");
                        } else {
                            cardNumber.setPrimary("false");
                            pojoPhone.setPrimary(false);
                        }
                    } else {
                        cardNumber.setVerified("false");
                        pojoPhone.setVerified(false);
                    }

                    // The type label is used as shown, "Work" or "Work Fax"; the payload builders
                    // lowercase it.
                    if (!TextUtils.isEmpty(type.getText().toString())) {
                        cardNumber.setType(type.getText().toString());
                        pojoPhone.setType(type.getText().toString());
                    } else {
                        cardNumber.setType("work");
                        pojoPhone.setType("work");
                    }
                    pojoPhoneList.add(pojoPhone);
                    phoneEntries.add(cardNumber);
                }
            }
        }
        return pojoPhoneList;
    }

    /**
     * Checks the form in a fixed order and reports only the first failure: name, designation,
     * email, a verified phone, phone lengths, manual address, office name, landline, brand.
     */
    private boolean validateForm() {
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            nameEdit.requestFocus();
            AppUtils.showSnackBar(this, activityContext.getString(R.string.error_blank_company_name));
            return false;
        } else if (nameEdit.getText().toString().startsWith(",") || nameEdit.getText().toString().startsWith("'")) {
            // A name starting with a comma or apostrophe is rejected.
            AppUtils.showSnackBar(this, activityContext.getString(R.string.error_notvalid_company_name));
            return false;
        } else if (TextUtils.isEmpty(designationEdit.getText().toString())) {
            designationEdit.requestFocus();
            AppUtils.showSnackBar(this, activityContext.getString(R.string.error_blank_designation));
            return false;
        } else if (TextUtils.isEmpty(emailEdit.getText().toString())) {
            emailEdit.requestFocus();
            AppUtils.showSnackBar(this, activityContext.getString(R.string.error_email));
            return false;
        } else if (AppUtils.isNotValidEmail(emailEdit.getText().toString())) {
            emailEdit.requestFocus();
            AppUtils.showSnackBar(this, activityContext.getString(R.string.error_invalid_email));
            return false;
        } else if (verifiedImage.getVisibility() != View.VISIBLE) {
            // The email tick must be visible, not just a well-formed address.
            emailEdit.requestFocus();
            AppUtils.showSnackBar(this, activityContext.getString(R.string.error_verify_email_address));
            return false;
        } else if (!hasVerifiedPrimaryPhone()) {
            // The message depends on the first row: under ten digits is invalid, ten digits means
            // it needs verifying, blank means no contact.
            PrefixEditText personalPhone = phoneContainer.getChildAt(0).findViewById(R.id.edittext_userinfo_number);
            if (!TextUtils.isEmpty(personalPhone.getText().toString())) {
                if (personalPhone.getText().length() < 10) {
                    AppUtils.showSnackBar(this, activityContext.getString(R.string.error_invalid_contact));
                } else {
                    AppUtils.showSnackBar(this, activityContext.getString(R.string.error_verify_primary_number));
                }
            } else {
                AppUtils.showSnackBar(this, activityContext.getString(R.string.error_provide_contact));
            }
            return false;
        } else {
            // Any non-empty row with fewer than ten digits fails.
            for (int i = 0; i < phoneContainer.getChildCount(); i++) {
                PrefixEditText phoneTest = phoneContainer.getChildAt(i).findViewById(R.id.edittext_userinfo_number);
                if (!TextUtils.isEmpty(phoneTest.getText().toString())) {
                    if (phoneTest.getText().length() < 10) {
                        AppUtils.showSnackBar(this, activityContext.getString(R.string.error_invalid_contact));
                        return false;
                    }
                }
            }
            // -1 means no template office is chosen, so the manual address must be complete.
            if (selectedAddressIndex == -1) {
                if (!validateAddress()) {
                    return false;
                }
            }
            // The office name and landline inputs are visible only for a new office.
            if (officeNameEdit.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(officeNameEdit.getText().toString())) {
                    officeNameEdit.requestFocus();
                    AppUtils.showSnackBar(this, activityContext.getString(R.string.error_blank_office_name));
                    return false;
                }
            }
            if (landlineEdit.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(landlineEdit.getText().toString())) {
                    landlineEdit.requestFocus();
                    AppUtils.showSnackBar(this, activityContext.getString(R.string.error_blank_landline_number));
                    return false;
                }
            }
            if (landlineEdit.getVisibility() == View.VISIBLE) {
                // The landline must be 10 or 11 characters after trimming.
                if (landlineEdit.getText().toString().trim().length() > 11 || landlineEdit.getText().toString().trim().length() < 10) {
                    landlineEdit.requestFocus();
                    AppUtils.showSnackBar(this, activityContext.getString(R.string.invalid_landline));
                    return false;
                }
            }
            if (officeLayout.getVisibility() == View.VISIBLE) {
                // A brand label still equal to the placeholder means no brand was picked.
                if (brandText.getText().toString().toLowerCase().equalsIgnoreCase(getString(R.string.text_select_brand))) {
                    brandText.requestFocus();
                    AppUtils.showSnackBar(this, activityContext.getString(R.string.error_select_brand));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True as soon as one row with more than nine digits shows the tick. With every row blank it
     * is false.
     */
    private boolean hasVerifiedPrimaryPhone() {
        boolean empty = true;
        boolean primaryPresent = false;

        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            View v = phoneContainer.getChildAt(i);
            PrefixEditText phone = v.findViewById(R.id.edittext_userinfo_number);
            ImageView verifiedImage = v.findViewById(R.id.imageview_verified_number);
            String number = phone.getText().toString();
            number = number.trim().replaceAll("\\s+", " ");
            if (!TextUtils.isEmpty(number)) {
                empty = false;
                if (number.trim().length() > 9) {
                    if (verifiedImage.getVisibility() == View.VISIBLE) {
                        primaryPresent = true;
                        break;
                    }
                }
            }
        }

        // A found tick also means some row was non-empty.
        return !empty && primaryPresent;
    }

    /**
     * Edit mode's template download. Offline it only shows a snack bar, and the form stays
     * unfilled.
     */
    private void fetchCardTemplate() {
        Call<PojoCorporateCardData> result;
        if (app.isNetworkAvailable()) {
            result = app.getApiService().getCorporateCardData(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""), "getcorporatecardtemplatedatabycompanyid",
                    buildTemplateJson(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
            // cardCallback stores the template and fills the form.
            result.enqueue(cardCallback);
        } else {
            AppUtils.showSnackBar((AppCompatActivity) activityContext, getString(R.string.message_no_connection));
        }
    }

    /**
     * Body {"companyid": companyId}; a JSON error returns "".
     */
    private String buildTemplateJson() {
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("companyid", companyId);
        } catch (JSONException e) {
            Logger.logError(getClass().getSimpleName() + " getCorporateCardData", e.toString());
            return "";
        }
        return requestObject.toString();
    }

    /**
     * resultFlag "1" with company info stores companyName and cardData, then fills the form
     * through loadCardFromDatabase. Any other outcome only shows a message.
     */
    private final Callback<PojoCorporateCardData> cardCallback = new Callback<PojoCorporateCardData>() {
        @Override
        public void onResponse(Call<PojoCorporateCardData> call, Response<PojoCorporateCardData> response) {
            if (activityContext == null) {
                return;
            }
            PojoCorporateCardData responseData = response.body();
            if (response.isSuccessful() && responseData != null) {
                if (!TextUtils.isEmpty(responseData.getResultFlag()) && responseData.getResultFlag().equalsIgnoreCase("1")) {
                    if (responseData.getMessageData() != null) {
                        if (responseData.getMessageData() != null && responseData.getMessageData().getCompanyInfo() != null) {
                            companyName = responseData.getMessageData().getCompanyInfo().getCompanyName();
                            // Must be set before loadCardFromDatabase, which reads it throughout.
                            cardData = response.body();
                            loadCardFromDatabase();
                        }
                    } else {
                        AppUtils.showSnackBar((AppCompatActivity) activityContext, getString(R.string.message_something_wrong));
                    }
                } else if (responseData.getMessageData() != null && !TextUtils.isEmpty(responseData.getMessageData().getMessage())) {
                    AppUtils.showSnackBar((AppCompatActivity) activityContext, responseData.getMessageData().getMessage());
                } else {
                    AppUtils.showSnackBar((AppCompatActivity) activityContext, getString(R.string.message_something_wrong));
                }
            } else {
                AppUtils.showSnackBar((AppCompatActivity) activityContext, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<PojoCorporateCardData> call, Throwable t) {
            if (activityContext == null) {
                return;
            }
            AppUtils.showSnackBar((AppCompatActivity) activityContext, getString(R.string.message_something_wrong));
        }
    };

    /**
     * Result of creating a card. It always releases saveInProgress and dismisses the progress
     * dialog. On success it stores the first returned card as the user's own, refreshes corporate
     * groups, broadcasts, returns 653 and finishes.
     */
    private final Callback<CardDataResponse> createCallback = new Callback<CardDataResponse>() {
        @Override
        public void onResponse(Call<CardDataResponse> call, Response<CardDataResponse> response) {
            if (activityContext == null) {
                return;
            }
            saveInProgress = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            CardDataResponse responseData = response.body();
            if (responseData != null && response.isSuccessful() && responseData.getMessageData() != null) {
                // A success flag with no cards list does nothing further and stays on screen.
                if (responseData.getResultFlag().equalsIgnoreCase("1")) {
                    if (responseData.getMessageData().getCards() != null) {
                        // The first returned card is marked as the user's own card and contact
                        // before saving locally.
                        Card card = responseData.getMessageData().getCards().get(0);
                        card.setIsMyCard("true");
                        card.setIsMyContact("true");
                        MyApplication.getDatabase().saveCard(responseData.getMessageData().getCards().get(0));
                        AppUtils.fetchCorporateGroups(ActivityAddEditCorporateCard.this, card.getCompanyId(), "");
                        companyId = card.getCompanyId();
                        Intent intentEditPersonalBiz = new Intent(getString(R.string.broadcastEditPersonalBizDone));
                        ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intentEditPersonalBiz);
                        sendResultBroadcast("");
                        // 653 lets the launching screen know a card was saved.
                        setResult(653);
                        finish();
                    }
                } else {
                    // A server failure is reported through the result broadcast, not on this
                    // screen.
                    sendResultBroadcast(responseData.getMessageData().getMessage());
                }
            } else {
                sendResultBroadcast(getString(R.string.try_again));
            }
        }

        @Override
        public void onFailure(Call<CardDataResponse> call, Throwable t) {
            if (activityContext == null) {
                return;
            }
            saveInProgress = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            sendResultBroadcast(getString(R.string.try_again));
        }
    };

    /**
     * Builds an in-memory card with id "temp_card" for the preview screen from the form and the
     * company template. Names and salutation come from the stored parent card; without that row it
     * returns null.
     */
    private Card buildTempCard() {
        // Called for its side effect of rebuilding phoneEntries, which this card uses.
        collectPhoneEntries();
        ArrayList<CardEmail> emailArrayList = new ArrayList<>();
        CardEmail cardEmail = new CardEmail();
        cardEmail.setEmail(emailEdit.getText().toString());
        // The email counts as verified only when it is in verifiedEmails.
        cardEmail.setVerified(verifiedEmails.contains(emailEdit.getText().toString()));
        cardEmail.setPrimary(false);
        cardEmail.setType("work");
        emailArrayList.add(cardEmail);
        PojoCorporateCardData.Address address;
        // A template office uses its entry in addresses unless manual entry is active; with no
        // selection selectedAddress is used.
        if (selectedBrandIndex != -1) {
            if (usingManualAddress) {
                address = selectedAddress;
            } else {
                address = addresses.get(selectedBrandIndex);
            }
        } else {
            address = selectedAddress;
        }

        // With no office id the typed office name is used.
        if (TextUtils.isEmpty(officeId)) {
            officeName = officeNameEdit.getText().toString();
        }
        AddressDetails addressDetails = new AddressDetails();
        addressDetails.setType("work");
        addressDetails.setBuildingNameNumber(address.getBuildingNameNumber());
        addressDetails.setLandmark(address.getLandmark());
        addressDetails.setCity(address.getCity());
        addressDetails.setState(address.getState());
        addressDetails.setCountry(address.getCountry());
        addressDetails.setPincode(address.getPincode());
        addressDetails.setArea(address.getArea());
        addressDetails.setGeoTag(address.getGeoTag());
        addressDetails.setMapLocation(address.getMapLocation());
        ArrayList<AddressDetails> addressArrayList = new ArrayList<>();
        addressArrayList.add(addressDetails);

        Card card = new Card();
        String tempParentId = prefs.getString(getString(R.string.prefParentCardId), "");
        // The parent card row supplies the personal name fields.
        Cursor c = CardDao.getInstance().getCardCursor(tempParentId, "");
        if (c != null && c.moveToFirst()) {
            String name = c.getString(c.getColumnIndex("name")),
                    middlename = c.getString(c.getColumnIndex("middlename")),
                    lastName = c.getString(c.getColumnIndex("lastname")),
                    suffix = c.getString(c.getColumnIndex("suffix")),
                    salutation = c.getString(c.getColumnIndex("salutation"));

            card.setCardId("temp_card");
            card.setParentCardId("temp_card");
            // Name parts are stored lowercased.
            card.setName(name.toLowerCase());
            card.setMiddleName(middlename.toLowerCase());
            card.setLastName(lastName.toLowerCase());
            card.setSuffix(suffix);
            card.setOfficeName(officeName);
            card.setOfficeId(officeId);
            card.setPictureUrl(cardData.getMessageData().getCompanyInfo().getPictureUrl());
            card.setDesignation(designationEdit.getText().toString());
            String brandLabel = "";
            // An unknown brand id gives an empty brand name.
            if (!TextUtils.isEmpty(brandNameById(brandId))) {
                brandLabel = brandNameById(brandId);
            }
            card.setBrandName(brandLabel);
            card.setTagline(cardData.getMessageData().getCompanyInfo().getTagline());
            card.setLandlineNumber(!TextUtils.isEmpty(landlineEdit.getText().toString()) ? landlineEdit.getText().toString() : "");
            card.setExtension(!TextUtils.isEmpty(extensionEdit.getText().toString()) ? extensionEdit.getText().toString() : "");
            card.setNickname("");
            card.setDepartment("");
            card.setSalutation(salutation);
            card.setBirthDate("");
            card.setAnniversary("");
            card.setCardNumbers(phoneEntries);
            card.setCardEmails(emailArrayList);
            card.setAddresses(addressArrayList);
            card.setCorporate(true);
            card.setCompanyName(cardData.getMessageData().getCompanyInfo().getCompanyName());
            card.setHasTags(cardData.getMessageData().getCompanyInfo().getHasTags());
            List<PojoCorporateCardData.Sociallinks> sociallinks = cardData.getMessageData().getCompanyInfo().getSocialLinks();
            try {
                card.setWebsite(cardData.getMessageData().getCompanyInfo().getWebsite());
            } catch (CursorIndexOutOfBoundsException | NullPointerException e) {
                card.setWebsite("");
            }
            ArrayList<LinkInfo> linkInfoList = new ArrayList<>();
            for (PojoCorporateCardData.Sociallinks links : sociallinks) {
                LinkInfo linkInfo = new LinkInfo();
                linkInfo.setLinks(links.getLinks());
                linkInfo.setType(links.getType());
                linkInfoList.add(linkInfo);
            }
            card.setSocialLinks(linkInfoList);
            try {
                card.setSkypeId(skypeEdit.getText().toString());
            } catch (CursorIndexOutOfBoundsException | NullPointerException e) {
                card.setSkypeId("");
            }
            try {
                card.setMessengerId("");
            } catch (CursorIndexOutOfBoundsException | NullPointerException e) {
                card.setMessengerId("");
            }
            card.setCardType("professional");
            // The card is visible unless the privacy label reads "Private".
            card.setVisibility(!privacyText.getText().toString().equalsIgnoreCase("Private"));
            card.setCardVersion("1");
            card.setNotes("");
            card.setQrCode("");
            card.setProfessional(true);
            card.setPersonal(false);
            card.setIsMyCard("true");
            card.setIsMyContact("true");
            card.setLanguage("english");
            card.setActive(true);
        } else {
            return null;
        }

        return card;
    }

    /**
     * Replaces any temporary card data with the preview card and opens ActivityCardDetail in
     * preview mode with parent id "temp_card".
     */
    private void previewCard() {
        Card card = buildTempCard();
        // A cached picture file, when present, overrides the template picture on the preview.
        if (ConstantCodes.cacheFile != null && card != null) {
            card.setPictureUrl(ConstantCodes.cacheFile.getAbsolutePath());
        }
        MyApplication.getDatabase().clearTempData();
        SearchCardStore.getInstance().insertCard(card);
        startActivityForResult(new Intent(ActivityAddEditCorporateCard.this, ActivityCardDetail.class)
                .putExtra("FromFragmentToDetail", "CardPreview")
                .putExtra("CardId", cardId)
                .putExtra("ParentCardId", "temp_card"), 898);
    }

    /**
     * Name of the first brand with this id, ignoring case, or "" when none matches.
     */
    private String brandNameById(String brandId) {
        List<PojoCorporateCardData.Brandinfo> brandList = cardData.getMessageData().getBrandInfo();
        for (int i = 0; i < brandList.size(); i++) {
            if (brandList.get(i).getBrandId().equalsIgnoreCase(brandId)) {
                return brandList.get(i).getBrandName();
            }
        }
        return "";
    }

    /**
     * Runs only from the save receiver. It validates and then creates or updates the card, and a
     * failed validation releases saveInProgress so a later broadcast can try again.
     */
    private void saveCard() {
        if (!editMode) {
            // Create new card
            if (validateForm()) {
                // Cleared so the back press after a save started does not ask about discarding.
                discardPending = false;
                String skypeID = "";
                if (!TextUtils.isEmpty(skypeEdit.getText().toString())) {
                    skypeID = AppUtils.removeSpaces("" + skypeEdit.getText().toString());
                }
                if (TextUtils.isEmpty(officeId)) {
                    officeName = officeNameEdit.getText().toString();
                }

                // Stored in fields because buildCreateJson reads designation and skypeId rather
                // than the inputs.
                designation = designationEdit.getText().toString().trim();
                skypeId = skypeEdit.getText().toString().toLowerCase().trim();

                PojoCorporateCardDetailView pojo = new PojoCorporateCardDetailView();
                pojo.setCompanyName(companyName);
                pojo.setDesignation(AppUtils.collapseSpaces(designation));
                pojo.setEmail(emailEdit.getText().toString());
                pojo.setBrandId(brandId);
                pojo.setCompanyPic(companyPicUrl);
                pojo.setCompanyBg(companyBgUrl);
                pojo.setSkypeId(skypeID);
                pojo.setOfficeName(officeName);
                pojo.setOfficeId(officeId);

                pojo.setEmailVerified(verifiedEmails.contains(emailEdit.getText().toString()));
                pojo.setPhones(collectPhoneEntries());

                pojo.setLandline(!TextUtils.isEmpty(landlineEdit.getText().toString()) ? landlineEdit.getText().toString() : "");
                pojo.setExtension(!TextUtils.isEmpty(extensionEdit.getText().toString()) ? extensionEdit.getText().toString() : "");
                createCorporateCard();
            } else {
                // Lets the next save broadcast try again.
                saveInProgress = false;
            }
        } else {
            // Edit existing card with new details
            if (validateForm()) {
                String skypeID = "";
                if (!TextUtils.isEmpty(skypeEdit.getText().toString())) {
                    skypeID = AppUtils.removeSpaces("" + skypeEdit.getText().toString());
                }
                if (TextUtils.isEmpty(officeId)) {
                    officeName = officeNameEdit.getText().toString();
                }

                PojoCorporateCardDetailView pojo = new PojoCorporateCardDetailView();
                pojo.setCompanyName(companyName);
                pojo.setDesignation(AppUtils.collapseSpaces(designation));
                pojo.setEmail(emailEdit.getText().toString());
                pojo.setBrandId(brandId);
                pojo.setCompanyPic(companyPicUrl);
                pojo.setCompanyBg(companyBgUrl);
                pojo.setSkypeId(skypeID);
                pojo.setOfficeName(officeName);
                pojo.setOfficeId(officeId);

                pojo.setEmailVerified(verifiedEmails.contains(emailEdit.getText().toString()));
                pojo.setPhones(collectPhoneEntries());

                pojo.setLandline(!TextUtils.isEmpty(landlineEdit.getText().toString()) ? landlineEdit.getText().toString() : "");
                pojo.setExtension(!TextUtils.isEmpty(extensionEdit.getText().toString()) ? extensionEdit.getText().toString() : "");
                updateCorporateCard();
            } else {
                saveInProgress = false;
            }
        }
    }

    /**
     * Builds the create body: parent, company, either officeid or officedetails for a new office,
     * brand, visibility, optional designation, extension and skype, the phone rows and the single
     * work email.
     */
    private String buildCreateJson() {
        JSONObject jsonObject = new JSONObject();
        // Visibility is true unless the privacy label reads "Private".
        boolean visibility = !privacyText.getText().toString().equalsIgnoreCase("Private");
        try {
            jsonObject.put("parentcardid", parentCardId);
            jsonObject.put("companyid", cardData.getMessageData().getCompanyInfo().getCompanyId());

            // An existing office is sent by id; an empty officeId sends the typed name, landline
            // and address to create one.
            if (!TextUtils.isEmpty(officeId)) {
                jsonObject.put("officeid", officeId);
            } else {
                JSONObject officeDetails = new JSONObject();
                officeDetails.put("language", "english");
                officeDetails.put("officename", officeName);
                officeDetails.put("landlinenumber", landlineEdit.getText().toString());
                JSONArray addressList = new JSONArray();
                JSONObject address = new JSONObject();
                PojoCorporateCardData.Address incoming;
                // The address source is chosen by selectedAddressIndex here, while buildTempCard
                // uses selectedBrandIndex.
                if (selectedAddressIndex != -1) {
                    if (usingManualAddress) {
                        incoming = selectedAddress;
                    } else {
                        incoming = addresses.get(selectedAddressIndex);
                    }
                } else {
                    incoming = selectedAddress;
                }
                address.put("geotag", incoming.getGeoTag());
                address.put("buildingnamenumber", incoming.getBuildingNameNumber());
                address.put("landmark", incoming.getLandmark());
                address.put("street", incoming.getStreet());
                address.put("area", incoming.getArea());
                address.put("city", incoming.getCity());
                address.put("state", incoming.getState());
                address.put("country", incoming.getCountry());
                address.put("pincode", incoming.getPincode());
                address.put("maplocation", incoming.getMapLocation());
                addressList.put(address);
                officeDetails.put("address", addressList);
                jsonObject.put("officedetails", officeDetails);
            }
            jsonObject.put("brandid", brandId);
            jsonObject.put("cardsubtype", "corporate");
            jsonObject.put("language", "english");
            jsonObject.put("visibility", visibility);
            if (!TextUtils.isEmpty(designation)) {
                jsonObject.put("designation", collapseSpaces(designation));
            }
            if (!TextUtils.isEmpty(extensionEdit.getText().toString())) {
                jsonObject.put("extension", extensionEdit.getText().toString());
            }
            JSONArray phoneArrayList = new JSONArray();
            // Rows are re-read here, so only rows with more than nine digits are sent, with
            // lowercased types and boolean flags.
            ArrayList<PojoPhone> pojoPhones = collectPhoneEntries();
            if (pojoPhones.size() > 0) {
                for (int i = 0; i < pojoPhones.size(); i++) {
                    PojoPhone pojoPhone = pojoPhones.get(i);
                    JSONObject jsonPhone = new JSONObject();
                    jsonPhone.put("type", pojoPhone.getType().toLowerCase());
                    jsonPhone.put("number", pojoPhone.getNumber());
                    jsonPhone.put("isprimary", pojoPhone.isPrimary());
                    jsonPhone.put("isverified", pojoPhone.isVerified());
                    phoneArrayList.put(jsonPhone);
                }
            }
            jsonObject.put("phones", phoneArrayList);

            JSONArray emailArrayList = new JSONArray();
            if (!TextUtils.isEmpty(emailEdit.getText().toString())) {
                JSONObject jsonEmail = new JSONObject();
                jsonEmail.put("type", "work");
                // Email flags are sent as the strings "true"/"false", unlike the phone booleans.
                jsonEmail.put("isprimary", "false");
                jsonEmail.put("email", emailEdit.getText().toString());
                if (verifiedEmails.contains(emailEdit.getText().toString())) {
                    jsonEmail.put("isverified", "true");
                } else {
                    jsonEmail.put("isverified", "false");
                }
                emailArrayList.put(jsonEmail);
            }
            jsonObject.put("emails", emailArrayList);
            // Sent only when saveCard stored a non-empty skypeId; the value is the input with
            // every space removed.
            if (!TextUtils.isEmpty(skypeId)) {
                jsonObject.put("skypeid", removeAllSpaces(skypeEdit.getText().toString()));
            }
            // inviteby is always present, empty when none was given.
            jsonObject.put("inviteby", !TextUtils.isEmpty(inviteBy) ? inviteBy : "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Trims and turns runs of spaces into one: "  Senior   Manager " gives "Senior Manager".
     */
    private static String collapseSpaces(String str) {
        return str.trim().replaceAll(" +", " ");
    }

    /**
     * Trims and removes every space character: "john doe" gives "johndoe". Tabs are not removed.
     */
    private static String removeAllSpaces(String str) {
        return str.trim().replaceAll(" ", "");
    }

    /**
     * Shows a non-cancelable progress dialog that createCallback dismisses, then posts the create
     * body.
     */
    private void createCorporateCard() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.message_submitting));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        Call<CardDataResponse> result = app.getApiService().createCorporateCard(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""), "createcorporatecard", buildCreateJson(),
                "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
        result.enqueue(createCallback);
    }

    /**
     * Like createCallback, but it also shows the server message on success and leaves companyId
     * unchanged.
     */
    private final Callback<CardDataResponse> updateCallback = new Callback<CardDataResponse>() {
        @Override
        public void onResponse(Call<CardDataResponse> call, Response<CardDataResponse> response) {
            if (activityContext == null) {
                return;
            }
            // Released on every response so a later broadcast can save again.
            saveInProgress = false;
            CardDataResponse responseData = response.body();
            if (responseData != null && response.isSuccessful() && responseData.getMessageData() != null) {
                if (responseData.getResultFlag().equalsIgnoreCase("1")) {
                    AppUtils.showSnackBar(ActivityAddEditCorporateCard.this, responseData.getMessageData().getMessage());
                    if (responseData.getMessageData().getCards() != null) {
                        Card card = responseData.getMessageData().getCards().get(0);
                        card.setIsMyCard("true");
                        card.setIsMyContact("true");
                        MyApplication.getDatabase().saveCard(responseData.getMessageData().getCards().get(0));
                        AppUtils.fetchCorporateGroups(ActivityAddEditCorporateCard.this, card.getCompanyId(), "");
                        Intent intentEditPersonalBiz = new Intent(getString(R.string.broadcastEditPersonalBizDone));
                        ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intentEditPersonalBiz);
                        sendResultBroadcast("");
                        setResult(653);
                        finish();
                    }
                } else {
                    sendResultBroadcast(responseData.getMessageData().getMessage());
                }
            } else {
                sendResultBroadcast(getString(R.string.try_again));
            }
        }

        @Override
        public void onFailure(Call<CardDataResponse> call, Throwable t) {
            if (activityContext == null) {
                return;
            }
            saveInProgress = false;
            sendResultBroadcast(getString(R.string.try_again));
        }
    };

    /**
     * Posts the update body; updateCallback handles the result.
     */
    private void updateCorporateCard() {
        Call<CardDataResponse> result = app.getApiService().updateCorporateCard(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""), "updatecorporatecard", buildUpdateJson(),
                "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
        result.enqueue(updateCallback);
    }

    /**
     * Same shape as buildCreateJson plus cardid. Designation and skype id come straight from the
     * inputs here.
     */
    private String buildUpdateJson() {
        JSONObject jsonObject = new JSONObject();
        boolean visibility = !privacyText.getText().toString().equalsIgnoreCase("Private");
        try {
            jsonObject.put("parentcardid", parentCardId);
            jsonObject.put("cardid", cardId);
            jsonObject.put("companyid", cardData.getMessageData().getCompanyInfo().getCompanyId());

            if (!TextUtils.isEmpty(officeId)) {
                jsonObject.put("officeid", officeId);
            } else {
                JSONObject officeDetails = new JSONObject();
                officeDetails.put("language", "english");
                officeDetails.put("officename", officeName);
                officeDetails.put("landlinenumber", landlineEdit.getText().toString());
                JSONArray addressList = new JSONArray();
                JSONObject address = new JSONObject();
                PojoCorporateCardData.Address incoming;
                if (selectedAddressIndex != -1) {
                    if (usingManualAddress) {
                        incoming = selectedAddress;
                    } else {
                        incoming = addresses.get(selectedAddressIndex);
                    }
                } else {
                    incoming = selectedAddress;
                }
                address.put("geotag", incoming.getGeoTag());
                address.put("buildingnamenumber", incoming.getBuildingNameNumber());
                address.put("landmark", incoming.getLandmark());
                address.put("street", incoming.getStreet());
                address.put("area", incoming.getArea());
                address.put("city", incoming.getCity());
                address.put("state", incoming.getState());
                address.put("country", incoming.getCountry());
                address.put("pincode", incoming.getPincode());
                address.put("maplocation", incoming.getMapLocation());
                addressList.put(address);
                officeDetails.put("address", addressList);
                jsonObject.put("officedetails", officeDetails);
            }

            jsonObject.put("brandid", brandId);
            jsonObject.put("cardsubtype", "corporate");
            jsonObject.put("language", "english");
            if (!TextUtils.isEmpty(designationEdit.getText().toString())) {
                jsonObject.put("designation", designationEdit.getText().toString());
            }
            jsonObject.put("visibility", visibility);
            if (!TextUtils.isEmpty(extensionEdit.getText().toString())) {
                jsonObject.put("extension", extensionEdit.getText().toString());
            }

            JSONArray phoneArrayList = new JSONArray();
            ArrayList<PojoPhone> pojoPhones = collectPhoneEntries();
            if (pojoPhones.size() > 0) {
                for (int i = 0; i < pojoPhones.size(); i++) {
                    PojoPhone pojoPhone = pojoPhones.get(i);
                    JSONObject jsonPhone = new JSONObject();
                    jsonPhone.put("type", pojoPhone.getType().toLowerCase());
                    jsonPhone.put("number", pojoPhone.getNumber());
                    jsonPhone.put("isprimary", pojoPhone.isPrimary());
                    jsonPhone.put("isverified", pojoPhone.isVerified());
                    phoneArrayList.put(jsonPhone);
                }
            }
            jsonObject.put("phones", phoneArrayList);

            JSONArray emailArrayList = new JSONArray();
            if (!TextUtils.isEmpty(emailEdit.getText().toString())) {
                JSONObject jsonEmail = new JSONObject();
                jsonEmail.put("type", "work");
                jsonEmail.put("isprimary", "false");
                jsonEmail.put("email", emailEdit.getText().toString());
                if (verifiedEmails.contains(emailEdit.getText().toString())) {
                    jsonEmail.put("isverified", "true");
                } else {
                    jsonEmail.put("isverified", "false");
                }
                emailArrayList.put(jsonEmail);
            }
            jsonObject.put("emails", emailArrayList);
            if (!TextUtils.isEmpty(skypeEdit.getText().toString())) {
                jsonObject.put("skypeid", skypeEdit.getText().toString());
            }
            jsonObject.put("inviteby", !TextUtils.isEmpty(inviteBy) ? inviteBy : "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Reports the save outcome through a local broadcast: a create flag with a company-domain
     * check in new mode, an edit flag in edit mode. The message extra is added only when
     * non-empty, and it is empty on success.
     */
    private void sendResultBroadcast(String messageText) {
        if (!editMode) {
            Intent intent = new Intent(getResources().getString(R.string.broadcastCallWSProfessionalCorporateResponse));
            intent.putExtra("bundle_key_is_professional_card_create", true);
            intent.putExtra("key_companyId", companyId);
            intent.putExtra("key_companyName", companyName);

            // key_is_email_domain is true only when the email's domain equals the company domain,
            // ignoring case.
            String domain = AppUtils.getDomainName(emailEdit.getText().toString());
            if (domain != null && cardData != null) {
                if (domain.equalsIgnoreCase(cardData.getMessageData().getCompanyInfo().getDomainName())) {
                    intent.putExtra("key_is_email_domain", true);
                } else {
                    intent.putExtra("key_is_email_domain", false);
                }
            } else {
                intent.putExtra("key_is_email_domain", false);
            }
            if (!TextUtils.isEmpty(messageText)) {
                intent.putExtra("bundle_key_message", messageText);
            }
            app.getBroadcastManager().sendBroadcast(intent);
        } else {
            Intent intent = new Intent(getResources().getString(R.string.broadcastCallWSProfessionalCorporateResponse));
            intent.putExtra("bundle_key_is_professional_card_edit", true);
            intent.putExtra("key_companyId", companyId);
            intent.putExtra("key_companyName", companyName);

            if (!TextUtils.isEmpty(messageText)) {
                intent.putExtra("bundle_key_message", messageText);
            }
            app.getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Asks the server to email a verification code for the typed address. Offline it releases
     * emailRequestPending at once.
     */
    private void sendEmailVerification() {
        if (app.isNetworkAvailable()) {
            String deviceId = prefs.getString(this.getString(R.string.pref_device_id), "");
            String token = prefs.getString(this.getString(R.string.pref_device_token), "");
            String accountId = prefs.getString(getString(R.string.pref_device_app_id), "");
            String purpose = "verifycorporateemail";
            String version = "1.0.6";

            Call<OtpResponse> response = app.getApiService().sendEmailOTP(deviceId, accountId, purpose, buildEmailJson(), version, token);
            response.enqueue(emailOtpCallback);
        } else {
            emailRequestPending = false;
            app.showNoConnectionDialog(this);
        }
    }

    /**
     * Body with the trimmed, lowercased email, the purpose and, when known, the company id.
     */
    private String buildEmailJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", emailEdit.getText().toString().trim().toLowerCase());
            jsonObject.put("purpose", "verifycorporateemail");
            if (!TextUtils.isEmpty(companyId)) {
                jsonObject.put("companyid", companyId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * First OTP option of the last successful email request.
     */
    private OtpResponse.OtpMessageData.OtpOption emailOtpItem;
    /**
     * Success "1" with an option carrying an OTP id opens ActivityEmailVerificationCards for
     * emailRequestCode. Every other outcome shows a message and releases emailRequestPending.
     */
    private final Callback<OtpResponse> emailOtpCallback = new Callback<OtpResponse>() {
        @Override
        public void onResponse(Call<OtpResponse> call, Response<OtpResponse> response) {
            if (activityContext == null) {
                return;
            }
            OtpResponse otpResponseData = response.body();
            if (response.isSuccessful() && otpResponseData != null) {
                if (!TextUtils.isEmpty(otpResponseData.getSuccess()) && otpResponseData.getSuccess().equals("1")) {
                    if (otpResponseData.getMessageData() != null) {
                        // Only the first option of the response is used.
                        emailOtpItem = otpResponseData.getMessageData().getOpts().get(0);
                        if (emailOtpItem != null && !TextUtils.isEmpty(emailOtpItem.getOtpId())) {
                            if (!TextUtils.isEmpty(otpResponseData.getMessageData().getMessage())) {
                                AppUtils.showSnackBar(scrollView, otpResponseData.getMessageData().getMessage());
                            } else {
                                AppUtils.showSnackBar(scrollView, getString(R.string.text_success_otp_email));
                            }
                            Intent intent = new Intent(ActivityAddEditCorporateCard.this, ActivityEmailVerificationCards.class);
                            intent.putExtra("email", emailEdit.getText().toString());
                            intent.putExtra("key_companyId", companyId);
                            intent.putExtra("fromcorporatecard", true);
                            intent.putExtra("key_is_verification_code_send", true);
                            // Intent extras replace earlier values under the same key, so the
                            // code-sent flag is emailOtpItem.isCodeSent().
                            intent.putExtra("key_is_verification_code_send", (emailOtpItem.isCodeSent()));
                            startActivityForResult(intent, emailRequestCode);
                        } else {
                            emailRequestPending = false;
                            AppUtils.showSnackBar(scrollView, getString(R.string.message_something_wrong));
                        }
                    } else {
                        emailRequestPending = false;
                        AppUtils.showSnackBar(scrollView, getString(R.string.message_something_wrong));
                    }
                } else {
                    emailRequestPending = false;
                    if (otpResponseData.getMessageData() != null) {
                        if (!TextUtils.isEmpty(otpResponseData.getMessageData().getMessage())) {
                            AppUtils.showSnackBar(scrollView, otpResponseData.getMessageData().getMessage());
                        } else {
                            AppUtils.showSnackBar(scrollView, getString(R.string.message_something_wrong));
                        }
                    } else {
                        AppUtils.showSnackBar(scrollView, getString(R.string.message_something_wrong));
                    }
                }
            } else {
                emailRequestPending = false;
                AppUtils.showSnackBar(scrollView, getString(R.string.message_tryagain));
            }
        }

        @Override
        public void onFailure(Call<OtpResponse> call, Throwable t) {
            if (activityContext == null) {
                return;
            }
            emailRequestPending = false;
            AppUtils.showSnackBar(scrollView, getString(R.string.message_tryagain));
        }
    };

    /**
     * Keeps the email tick in step with the typed text and resets the address when the email stops
     * being a verified company-domain address.
     */
    TextWatcher emailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int c, int a) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int b, int c) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // A valid address found in verifiedEmails shows the tick; any other text shows the
            // verify link.
            if (!AppUtils.isNotValidEmail(s.toString())) {
                if (verifiedEmails.contains(s.toString())) {
                    verifiedImage.setVisibility(View.VISIBLE);
                    emailVerifiedText.setVisibility(View.GONE);
                    boolean isEmailDomain = false;

                    String email = emailEdit.getText().toString();
                    if (!TextUtils.isEmpty(email)) {
                        String domain = AppUtils.getDomainName(email);
                        if (domain != null && domain.equalsIgnoreCase(cardData.getMessageData().getCompanyInfo().getDomainName()) && verifiedImage.getVisibility() == View.VISIBLE) {
                            isEmailDomain = true;
                        }
                    }
                    // A verified email outside the company domain resets the address to the first
                    // picker entry.
                    if (!isEmailDomain) {
                        selectAddress(0);
                    }
                } else {
                    // Unverified or invalid text always resets to the first picker entry. With no
                    // offices that is the "Add new address" entry, so manual entry starts.
                    emailVerifiedText.setVisibility(View.VISIBLE);
                    verifiedImage.setVisibility(View.GONE);
                    selectAddress(0);
                }
            } else {
                emailVerifiedText.setVisibility(View.VISIBLE);
                verifiedImage.setVisibility(View.GONE);
                selectAddress(0);
            }
        }
    };

}
