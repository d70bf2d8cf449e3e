package com.lorraren.mycards;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pchmn.materialchips.ChipsInput;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.SocialRowAdapter;
import com.lorraren.carddetails.CardDao;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.CardNumber;
import com.lorraren.pojo.ContactGroup;
import com.lorraren.pojo.ContactProfile;
import com.lorraren.pojo.EmailCardInfo;
import com.lorraren.pojo.ItemState;
import com.lorraren.pojo.PojoPhone;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Business card editor: start-up and form setup, the prefill from saved, search or registration data,
// and the phone and email list filters.
public class ActivityAddBizCard extends AppCompatActivity implements SocialRowAdapter.OnItemClickListener {
    private Context context;
    MyApplication app;
    private ContactProfile cardModel;
    private boolean isEdit;
    private SharedPreferences prefs;
    private ArrayList<String> parentCardIds;
    private ImageView backgroundImage;
    private ScrollView scrollView;
    private ImageView imageView;
    private EditText companyNameEdit;
    private EditText editText;
    private String[] addressTypes;
    private String[] phoneTypes;
    private String[] emailTypeLabels;
    private TextView aboutCountView;
    private EditText aboutEdit;
    private ChipsInput tagsInput;
    private TextView visibilityText;
    private Button submitButton;
    private LinearLayout phoneContainer;
    private LinearLayout emailContainer;
    private LinearLayout addressContainer;
    private LinearLayout socialContainer;
    private LinearLayout attachmentsLayout;
    private LinearLayout aboutBusinessLayout;
    private TextView addImageText;
    private ArrayList<String> phoneNumbers;
    private String cardId;
    private final ArrayList<ItemState> attachments;
    private ProgressBar uploadProgressBar;
    private SocialRowAdapter addressAdapter;
    private PreviewImageAdapter attachmentAdapter;
    private RecyclerView recyclerView;
    private AddressAdapter adapter;
    ArrayList<AddressInfo> addresses;
    private JSONArray cardsJson;
    private ProgressDialog progressDialog;
    private final List<ContactGroup> socialLinks;
    private boolean isSaved;
    private boolean awaitingOtp;
    private boolean fromBundle;
    private int emailCount;
    private int pendingStep;
    private String backgroundUrl;
    private final ArrayList<CardNumber> bizInfoItems;
    private String originalCardJson;
    private ArrayList<String> pendingHashtags;
    private final Stack<String> verifiedEmails;
    private LocalBroadcastManager broadcastManager;
    private final BroadcastReceiver socialLinksReceiver;
    private final BroadcastReceiver doneReceiver;
    private final TextWatcher fieldWatcher;
    private CallbackManager facebookCallbackManager;
    private LoginButton facebookLoginButton;
    private TwitterLoginButton twitterLoginButton;
    private boolean hasDuplicateTags = false;
    private final int configuredLimit;
    private final String[] primaryValues;
    private final String[] secondaryValues;

    /**
     * Gives the index of the attachment to remove.
     */
    public interface AttachmentRemoveListener {
        void onPositionSelected(int index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("Corvin", "onCreate: " + (savedInstanceState != null));
        // On recreation the card being edited comes back as Gson JSON under "mPojoEditBizCard",
        // and the step under "whereReached", which defaults to 0.
        if (savedInstanceState != null) {
            cardModel = new Gson().fromJson(savedInstanceState.getString("mPojoEditBizCard"), ContactProfile.class);
            pendingStep = savedInstanceState.getInt("whereReached", 0);
        }
        // Twitter is initialized before setContentView inflates the TwitterLoginButton, because
        // that view needs the Twitter kit set up when it is built.
        Twitter.initialize(new TwitterConfig.Builder(this)
            .logger(new DefaultLogger(Log.DEBUG))
            .twitterAuthConfig(new TwitterAuthConfig(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret)))
            .debug(true) //Enable Debug Logging
            .build());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_personal_card);
        context = this;
        app = (MyApplication) getApplicationContext();
        // The title view must exist before the edit branch below changes its text.
        setupTitle();
        prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        String parentCardID = prefs.getString(context.getString(R.string.prefParentCardId), "");
        // parentCardIds stays null when no parent card id is saved.
        if (!TextUtils.isEmpty(parentCardID))
            parentCardIds = CardDao.getInstance().getVerifiedNumbers(parentCardID);

        Bundle bundle = getIntent().getExtras();
        // Only the first key found picks the mode: edit, then search, then registration, then the
        // default. With no extras at all, no views are set up and no receivers are registered.
        if (bundle != null) {
            if (bundle.containsKey("key_is_edit")) {
                if (bundle.getBoolean("key_is_edit")) {
                    isEdit = true;
                    titleTextView.setText(getString(R.string.text_edit_personal_biz));
                    initViews();
                    setListeners();
                    cardId = bundle.getString("CardId");
                    // A model restored from saved state is shown as it was, unless an OTP is
                    // awaited; otherwise the card is reloaded from the database and the cached
                    // files are cleared.
                    if (cardModel != null && !awaitingOtp) {
                        populateCard(cardModel);
                    } else {
                        loadBizCard(cardId);
                        lockVerifiedPhones();
                        ConstantCodes.cacheFile = null;
                        ConstantCodes.logFile = null;
                    }
                }
            } else if (bundle.containsKey("bundle_is_from_search")) {
                if (bundle.getBoolean("bundle_is_from_search")) {
                    isSaved = true;
                    initViews();
                    setListeners();
                    if (cardModel != null && !awaitingOtp) {
                        populateCard(cardModel);
                    } else {
                        loadSavedCard();
                        ConstantCodes.cacheFile = null;
                        ConstantCodes.logFile = null;
                    }
                }
            } else if (bundle.containsKey("bundle_is_from_registration")) {
                if (bundle.getBoolean("bundle_is_from_registration")) {
                    fromBundle = true;
                    // If the registration extra fails to parse, jsonObject stays null and
                    // populateFromJson receives null.
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(getIntent().getStringExtra(context.getString(R.string.bundleUserInformation)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    initViews();
                    setListeners();

                    String profileMobile = prefs.getString(context.getString(R.string.pref_device_mobile), "");
                    String profileCc = prefs.getString(context.getString(R.string.pref_device_country_code), "");
                    // With no saved country code, "+91" is used, so number always holds at least
                    // the code; for example "+91" plus "9876543210" gives "+919876543210".
                    if (TextUtils.isEmpty(profileCc)) profileCc = "+91";
                    String number = profileCc.trim() + profileMobile;

                    // The device number goes in first as the verified, primary, selected row,
                    // ahead of any rows populateFromJson adds.
                    if (!TextUtils.isEmpty(number)) {
                        PojoPhone info = new PojoPhone();
                        info.setNumber(number);
                        info.setType(phoneTypes[0]);
                        info.setVerified(true);
                        info.setPrimary(true);
                        info.setSelected(true);
                        addPhoneRow(phoneContainer, info);
                    }
                    populateFromJson(jsonObject);
                }
            } else {
                // A verified email from the extras is stored lowercased and later becomes the
                // first email row.
                if (bundle.getBoolean("isverifiedemail", false)) {
                    originalCardJson = bundle.getString("email", "");
                    originalCardJson = originalCardJson.toLowerCase();
                }
                initViews();
                setListeners();
                if (cardModel != null && !awaitingOtp) {
                    populateCard(cardModel);
                } else {
                    // The primary phone row is added before loadSavedCard so it comes before the
                    // saved phone rows.
                    addPrimaryPhone();
                    loadSavedCard();
                    ConstantCodes.cacheFile = null;
                    ConstantCodes.logFile = null;
                }
            }
        }
        // Facebook and Twitter login are wired up in every mode, after the form is built.
        facebookCallbackManager = CallbackManager.Factory.create();
        facebookLoginButton = findViewById(R.id.button_facebook_login);
        // Callback registration
        facebookLoginButton.setReadPermissions("email", "public_profile");
        facebookLoginButton.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        // Only success is handled; cancel and error are ignored, and the callbacks fire only if
        // activity results are passed to facebookCallbackManager.
        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleFacebookToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });

        twitterLoginButton = findViewById(R.id.button_twitter_login);
        // Callback registration
        twitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterSession session = result.data;

                handleTwitterSession(session);
            }

            // A failed Twitter login is ignored.
            @Override
            public void failure(TwitterException exception) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the edit branch sets cardId, so details are fetched only there, and again on every
        // start.
        if (cardId != null && !cardId.equalsIgnoreCase("")) {
            fetchCardDetails(cardId);
        }
    }

    private TextView titleTextView;

    private void setupTitle() {
        titleTextView = findViewById(R.id.textview_title);
        titleTextView.setText(getString(R.string.header_biz_card_personal_details));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        addresses = new ArrayList<>();

        backgroundImage = findViewById(R.id.imageViewBg);
        findViewById(R.id.textview_personalcard_profile_image).setVisibility(View.GONE);
        findViewById(R.id.relative_bizcard_bg_image).setVisibility(View.VISIBLE);
        findViewById(R.id.relative_bizcard_bg_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(ActivityAddBizCard.this);
                Intent intent = new Intent(ActivityAddBizCard.this, ActivitySelectBackgroundBizCard.class);
                intent.putExtra("url", backgroundUrl);
                // The chosen background comes back under request code 101, with the current URL
                // passed along.
                startActivityForResult(intent, 101);
            }
        });
        scrollView = findViewById(R.id.scrollview_main);
        imageView = findViewById(R.id.imageview_userinfo_pic);
        companyNameEdit = findViewById(R.id.edittext_bizcard_companyname);
        editText = findViewById(R.id.edittext_bizcard_job_title);
        aboutEdit = findViewById(R.id.edittext_about_your_business);
        aboutCountView = findViewById(R.id.tvAboutBizTextCount);
        phoneContainer = findViewById(R.id.linear_add_number);
        emailContainer = findViewById(R.id.linear_add_email);
        addressContainer = findViewById(R.id.linear_add_address);
        socialContainer = findViewById(R.id.linear_add_social_link);
        aboutBusinessLayout = findViewById(R.id.linear_about_business);
        findViewById(R.id.linear_about_business_input).setVisibility(View.VISIBLE);
        visibilityText = findViewById(R.id.textview_userinfo_privacy);

        RecyclerView attachmentsRecyclerView = findViewById(R.id.recyclerview_image_doc_preview);
        uploadProgressBar = findViewById(R.id.progressbar_docs_images_uploading);
        addImageText = findViewById(R.id.textview_upload_try_again);
        // A single-span grid is used for the attachment previews.
        GridLayoutManager gridLayoutManagerDoc = new GridLayoutManager(context, 1);
        gridLayoutManagerDoc.setOrientation(GridLayoutManager.HORIZONTAL);
        attachmentsRecyclerView.setLayoutManager(gridLayoutManagerDoc);
        attachmentsLayout = findViewById(R.id.linear_attachments);
        submitButton = findViewById(R.id.textview_userinfo_savenext);
        submitButton.setText(R.string.text_preview);

        hideUnusedViews();

        // Company name and job title are capped at 75 characters and the business description at
        // 160.
        companyNameEdit.setFilters(new InputFilter[]{AppUtils.symbolTextFilter, new InputFilter.LengthFilter(75)});
        editText.setFilters(new InputFilter[]{AppUtils.companyNameFilter, new InputFilter.LengthFilter(75)});
        aboutEdit.setFilters(new InputFilter[]{AppUtils.symbolTextFilter, new InputFilter.LengthFilter(160)});

        broadcastManager = app.getBroadcastManager();
        // The receivers are registered here, so this happens once for each mode that calls
        // initViews.
        broadcastManager.registerReceiver(socialLinksReceiver, new IntentFilter(context.getString(R.string.broadcastSocialLinks)));
        broadcastManager.registerReceiver(doneReceiver, new IntentFilter(context.getString(R.string.broadcastCallWSPersonalBiz)));

        backButton = findViewById(R.id.imageview_back);
        recyclerView = findViewById(R.id.recyclerview_pincode);
        recyclerView.setVisibility(View.VISIBLE);
        // Addresses are shown in the RecyclerView, so the plain address container stays hidden.
        addressContainer.setVisibility(View.GONE);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager1);
        recyclerView.setHasFixedSize(true);

        // The address list starts with one empty work address, so the adapter always shows at
        // least one row.
        AddressInfo item = new AddressInfo();
        item.setType(getString(R.string.text_work));
        addresses.add(item);

        adapter = new AddressAdapter(this, addresses, addressCallback);
        recyclerView.setAdapter(adapter);

        initSocialLinks();
        addressAdapter = new SocialRowAdapter(context, socialLinks);

        attachmentAdapter = new PreviewImageAdapter(attachments, context, attachmentRemoveListener);
        attachmentsRecyclerView.setAdapter(attachmentAdapter);

        addressTypes = getResources().getStringArray(R.array.array_biz_addresss);
        phoneTypes = getResources().getStringArray(R.array.array_biz_phones);
        emailTypeLabels = getResources().getStringArray(R.array.array_biz_emails);

        tagsInput = findViewById(R.id.hashtagCompletionView);
        tagsInput.getChipsAdapter().setPrefix("#");
        tagsInput.getChipsAdapter().getEditText().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tagsInput.addChipsListener(new ChipsInput.ChipsListener() {
            @Override
            public void onTextChanged(CharSequence chipsValue) {

            }

            @Override
            public void onChipAdded(com.pchmn.materialchips.model.Chip addedChip, int position) {
                // A new chip is compared case-insensitively against pendingHashtags; a duplicate
                // is reported, flagged in hasDuplicateTags and passed back to the adapter, and the
                // limit check is skipped.
                for (String alreadyAdded : pendingHashtags) {
                    if (alreadyAdded.equalsIgnoreCase(addedChip.getLabel())) {
                        AppUtils.showSnackBar((AppCompatActivity) context,
                                getString(R.string.message_duplicate_tags, addedChip.getLabel()), false);
                        hasDuplicateTags = true;
                        tagsInput.getChipsAdapter().removeChip(addedChip);
                        return;
                    }
                }
                // Adding the chip at position 30 turns off the text input, so more chips cannot be
                // typed.
                if (position == 30) {
                    tagsInput.getChipsAdapter().getEditText().setEnabled(false);
                    AppUtils.showSnackBar((AppCompatActivity) ActivityAddBizCard.this, getString(R.string.invalid_max_hashtag), false);
                }
            }

            @Override
            public void onChipRemoved(com.pchmn.materialchips.model.Chip removedChip, int position) {
                // Removing any chip below position 30 turns the input back on.
                if (position < 30)
                    tagsInput.getChipsAdapter().getEditText().setEnabled(true);
            }

            @Override
            public void onDuplicateChip(CharSequence chipsValue) {
                AppUtils.showSnackBar((AppCompatActivity) ActivityAddBizCard.this,
                        getString(R.string.message_duplicate_tags, chipsValue), false);
                hasDuplicateTags = true;
                tagsInput.getChipsAdapter().getEditText().setText("");
            }
        });

        companyNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // emailCount records which field last lost focus: 1 for the company name, 2
                    // for the designation.
                    emailCount = 1;
                    validateName(companyNameEdit, "companyname");
                }
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    emailCount = 2;
                    validateName(editText, "designation");
                }
            }
        });
        phoneNumbers = new ArrayList<>();
    }

    /**
     * The layout is shared with the personal card, so its name, birth date, blood group and
     * emergency sections are hidden, and the attachments, about and privacy sections are shown.
     */
    private void hideUnusedViews() {
        attachmentsLayout.setVisibility(View.VISIBLE);
        aboutBusinessLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.layout_divider_attachments_view).setVisibility(View.GONE);
        findViewById(R.id.linear_attachments_view).setVisibility(View.GONE);
        findViewById(R.id.divider_birthdate).setVisibility(View.VISIBLE);
        findViewById(R.id.tagCompletionView).setVisibility(View.GONE);
        findViewById(R.id.layout_blood_dob_divider).setVisibility(View.GONE);
        findViewById(R.id.edittext_userinfo_emergencyname).setVisibility(View.GONE);
        findViewById(R.id.edittext_userinfo_emergencyno).setVisibility(View.GONE);
        findViewById(R.id.layout_emergency_divider).setVisibility(View.GONE);
        findViewById(R.id.linear_emergency_number).setVisibility(View.GONE);
        findViewById(R.id.relative_name_layout).setVisibility(View.GONE);
        findViewById(R.id.cardview_dob_bloodgroup).setVisibility(View.GONE);
        findViewById(R.id.cardview_card_privacy).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_social_link).setVisibility(View.VISIBLE);
    }

    private void setListeners() {
        imageView.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        visibilityText.setOnClickListener(clickListener);
        attachmentsLayout.setOnClickListener(clickListener);
        aboutBusinessLayout.setOnClickListener(clickListener);
        addImageText.setOnClickListener(clickListener);
        companyNameEdit.addTextChangedListener(fieldWatcher);
        editText.addTextChangedListener(fieldWatcher);
        aboutEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the current length after a leading space, for example " 42".
                aboutCountView.setText(" " + s.toString().length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Rows are built in order: saved addresses, saved business phones and a blank phone row, then
     * the verified email, known emails, saved business emails and a blank email row, then social
     * links.
     */
    private void loadSavedCard() {
        String parentCardID = prefs.getString(context.getString(R.string.prefParentCardId), "");

        // With no parent card id saved, the address query runs with an empty id.
        Cursor addressCursor = CardDao.getInstance().getAddressCursor(parentCardID, "");
        if (addressCursor.getCount() > 0) {
            addressCursor.moveToFirst();
            ArrayList<AddressInfo> addressInfos = new ArrayList<>();
            for (int i = 0; i < addressCursor.getCount(); i++) {
                AddressInfo addressInfo = new AddressInfo();
                addressInfo.setBuildingNamenumber(addressCursor.getString(addressCursor.getColumnIndex("buildingNameNumber")));
                addressInfo.setArea(addressCursor.getString(addressCursor.getColumnIndex("area")));
                addressInfo.setCity(addressCursor.getString(addressCursor.getColumnIndex("city")));
                addressInfo.setCountry(addressCursor.getString(addressCursor.getColumnIndex("country")));
                addressInfo.setLandmark(addressCursor.getString(addressCursor.getColumnIndex("landMark")));
                addressInfo.setState(addressCursor.getString(addressCursor.getColumnIndex("state")));
                addressInfo.setPincode(addressCursor.getString(addressCursor.getColumnIndex("pincode")));
                addressInfo.setGeotag(addressCursor.getString(addressCursor.getColumnIndex("geotag")));
                addressInfo.setMapLocation(addressCursor.getString(addressCursor.getColumnIndex("maplocation")));
                addressInfo.setType(addressCursor.getString(addressCursor.getColumnIndex("addressType")));
                addressInfos.add(addressInfo);
                addressCursor.moveToNext();
            }
            setAddressItems(addressInfos);
        }

        String phoneArrayPref = prefs.getString(getString(R.string.pref_phone_array), "");
        String emailArrayPref = prefs.getString(getString(R.string.pref_email_array), "");

        // Whether the phone preference is missing, holds no business phones, or holds some, one
        // blank row is always added last so another number can be entered.
        if (!TextUtils.isEmpty(phoneArrayPref)) {
            List<PojoPhone> allPhones = new Gson().fromJson(phoneArrayPref, new TypeToken<List<PojoPhone>>() {
            }.getType());

            if (allPhones != null && !allPhones.isEmpty()
                    && filterPhones(allPhones) != null && !filterPhones(allPhones).isEmpty()) {
                PojoPhone mobile = new PojoPhone();
                mobile.setNumber(prefs.getString(getString(R.string.pref_device_mobile), ""));
                mobile.setType(phoneTypes[0]);

                List<PojoPhone> allBizPhones = filterPhones(allPhones);
                for (int i = 0; i < allBizPhones.size(); i++) {
                    PojoPhone item = allBizPhones.get(i);
                    addPhoneRow(phoneContainer, item);
                }
                addPhoneRow(phoneContainer, null);
            } else {
                addPhoneRow(phoneContainer, null);
            }
        } else {
            addPhoneRow(phoneContainer, null);
        }

        if (!TextUtils.isEmpty(originalCardJson)) {
            EmailCardInfo info = new EmailCardInfo();
            info.setPrimary(true);
            info.setVerified(true);
            info.setCardType("work");
            info.setEmails(originalCardJson);
            verifiedEmails.add(originalCardJson);
            addEmailRow(emailContainer, info);
        }

        loadKnownEmails();

        // Emails follow the same rule as phones: saved business emails, then one blank row.
        if (!TextUtils.isEmpty(emailArrayPref)) {
            List<EmailCardInfo> allEmails = new Gson().fromJson(emailArrayPref, new TypeToken<List<EmailCardInfo>>() {
            }.getType());
            if (allEmails != null && !allEmails.isEmpty()
                    && filterEmails(allEmails) != null && !filterEmails(allEmails).isEmpty()) {
                List<EmailCardInfo> allBizEmails = filterEmails(allEmails);
                for (int i = 0; i < allBizEmails.size(); i++) {
                    EmailCardInfo item = allBizEmails.get(i);
                    addEmailRow(emailContainer, item);
                }
                addEmailRow(emailContainer, null);
            } else {
                addEmailRow(emailContainer, null);
            }
        } else {
            addEmailRow(emailContainer, null);
        }

        addSocialLinkRow();

        companyNameEdit.requestFocus();
    }

    /**
     * Keeps, in their original order, the phones whose type matches the first or second entry of
     * array_biz_phones, ignoring case; phoneTypes must already be loaded by initViews.
     */
    private List<PojoPhone> filterPhones(List<PojoPhone> allPhones) {
        List<PojoPhone> mobilePhones = new ArrayList<>();
        for (int i = 0; i < allPhones.size(); i++) {
            if (allPhones.get(i).getType().equalsIgnoreCase(phoneTypes[0])
                    || allPhones.get(i).getType().equalsIgnoreCase(phoneTypes[1]))
                mobilePhones.add(allPhones.get(i));
        }
        return mobilePhones;
    }

    /**
     * Keeps, in their original order, the emails whose card type matches the first entry of
     * array_biz_emails, ignoring case; an empty input gives an empty list.
     */
    private List<EmailCardInfo> filterEmails(List<EmailCardInfo> allEmails) {
        List<EmailCardInfo> bizEmails = new ArrayList<>();
        for (int i = 0; i < allEmails.size(); i++) {
            if (allEmails.get(i).getCardType().equalsIgnoreCase(emailTypeLabels[0]))
                bizEmails.add(allEmails.get(i));
        }
        return bizEmails;
    }

    private final View.OnClickListener clickListener;

    private final AddressAdapter.OnAddressActionListener addressCallback;

    private ImageView backButton;

    private final AttachmentRemoveListener attachmentRemoveListener;
}
