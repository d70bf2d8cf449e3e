/*
 * Collects the rest of a new user's personal details (email, emergency contact, birth date, blood
 * group and a pincode-based home address), previews them as a card, and then registers that card
 * with the server. Save/Next runs validateForm and then buildCardPojo, which places a temporary
 * card with id temp_card in SearchCardStore and opens ActivityCardDetail. Submission starts only
 * when a local broadcast with the broadcastCallWSPersonalCreate action arrives;
 * registrationReceiver then calls submitRegistration, which posts the JSON built by
 * buildRegistrationJson. registrationCallback saves the returned tokens and cards to preferences
 * and the local database, and sendRegistrationResult broadcasts the outcome. The address is held
 * in addressData, which the pincode dialog and the map picker fill, and the card list fields are
 * cleared on each save before buildCardPojo refills them.
 */
package com.lorraren.registration;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.DeviceInfoReporter;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.callbacks.ActionCallback3;
import com.lorraren.mapandaddress.ActivityAddressWithMap;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.AddressResponse;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardEmail;
import com.lorraren.pojo.CardNumber;
import com.lorraren.pojo.ContactCardsResponse;
import com.lorraren.pojo.LinkInfo;
import com.lorraren.pojo.PojoBloodGroup;
import com.lorraren.pojo.StatusResponse2;
import com.lorraren.searchsharkid.SearchCardStore;
import com.lorraren.utils.AccountUtils;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.DialogHelper;
import com.lorraren.utils.ProfileLoader;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements LoaderCallbacks so that the profile loader started by checkContactsPermission can
 * prefill the email field through onLoadFinished.
 */
public class ActivityUserInformationRegistrationNew extends AppCompatActivity implements LoaderManager.LoaderCallbacks<AccountUtils.UserProfile> {

    /**
     * Blood group choices built from the resource array in bindViews; the whole list is handed to
     * BloodGroupDialog, and the bottom_sheet_close1 click clears the selected flag on each entry.
     */
    private final List<PojoBloodGroup> bloodGroups = new ArrayList<>();
    /**
     * phones, emails, addresses, tags and links are cleared by submitForm and refilled by
     * buildCardPojo for the preview card, so a second save does not append duplicate entries.
     */
    private final ArrayList<CardNumber> phones = new ArrayList<>();
    private final ArrayList<CardEmail> emails = new ArrayList<>();
    private final ArrayList<AddressDetails> addresses = new ArrayList<>();
    private final ArrayList<String> tags = new ArrayList<>();
    private final ArrayList<LinkInfo> links = new ArrayList<>();
    /**
     * Request code shared by openMapPicker and onActivityResult; only results that carry it update
     * the geotag and map location.
     */
    private final int mapRequestCode = 155;
    EditText etAddressSearch;
    TextView tvCityState;
    LinearLayout geoLayout;
    ImageView ivMapMarker;
    /**
     * Address being edited; each pincode choice replaces it with a fresh AddressInfo marked
     * verified, and that verified flag is what lets the geo row open the map picker.
     */
    AddressInfo addressData;
    MyApplication app;
    private EditText etEmail;
    private EditText etEmergencyName;
    private EditText etEmergencyNo;
    private TextView tvDob;
    private TextView tvBloodGroup;
    private TextView tvEmergencyNameError;
    private TextView tvEmergencyNoError;
    private TextView tvEmailError;
    private TextView btnSaveNext;
    private LocalBroadcastManager localBroadcastManager;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Name parts, hashtag JSON text, email, link and the verification flag come from intent extras
     * in onCreate; a key that is missing from a present extras bundle turns the field to null, and
     * the name builders treat null or empty as blank.
     */
    private String firstName = "", lastName = "", salutation = "", middleName = "", suffix = "", hashtag = "", prefillEmail, facebookLink, personalImageToken;
    /**
     * Honoured only while the email field still equals prefillEmail ignoring case; both JSON
     * builders and registrationCallback apply this same three-part test.
     */
    private boolean isEmailVerified = false;
    /**
     * nameFieldIndex 4 marks the emergency name as the field under server check. The dob fields
     * use -9 in all three as the no-date sentinel, which showDatePicker tests and the clear button
     * restores.
     */
    private int nameFieldIndex = 0, dobYear = -9, dobMonth = -9, dobDay = -9;
    /**
     * minDobString is the cut-off date text from computeMinDob; dobString is the yyyy-MM-dd value
     * sent as dateofbirth, and it is empty when no date is set.
     */
    private String minDobString = "", dobString = "";
    /**
     * Null until showDatePicker first runs; validateForm skips the age check while it is null.
     */
    private Calendar dobCalendar;
    private RelativeLayout rootLayout;
    private ProgressDialog progressDialog;
    private ImageView ivDobClear, ivBloodGroupClear, ivClearSearch;
    /**
     * Set true by a map result that carries a map location, and passed to the preview screen as
     * registrationlocationAddress.
     */
    private boolean hasGeoLocation = false;

    /**
     * Flags the emergency number after every edit whenever its text contains the device mobile
     * number stored in preferences. The test is containment, not equality, so the stored number
     * with extra leading digits in front of it also triggers the error.
     */
    private final TextWatcher emergencyNoWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (etEmergencyNo.getText().toString().contains(prefs.getString(getString(R.string.pref_device_mobile), ""))) {
                tvEmergencyNoError.setVisibility(View.VISIBLE);
                findViewById(R.id.imageview_error_emergency_number).setVisibility(View.VISIBLE);
                // The message puts a fixed dialling prefix before the raw field text; validateForm
                // shows the same message on save.
                tvEmergencyNoError.setText("+91" + etEmergencyNo.getText().toString() + " number is already used.");
            } else {
                findViewById(R.id.imageview_error_emergency_number).setVisibility(View.GONE);
                tvEmergencyNoError.setVisibility(View.GONE);
            }


        }
    };
    /**
     * Results of a pincode lookup with several matches; the dialog list is filled in the same
     * order, so a list position indexes straight into this list.
     */
    List<AddressResponse.AddressInfo> pincodeResults = null;
    /**
     * Stops submitRegistration from sending a second request while one is outstanding;
     * sendRegistrationResult clears it, and so does a JSONException in buildRegistrationJson.
     */
    private boolean isSubmitting = false;
    /**
     * Receives the server's verdict for validateName. Failures are ignored, so an offline device
     * or a failed call leaves no warning on the name.
     */
    private final Callback<StatusResponse2> nameValidationCallback = new Callback<StatusResponse2>() {
        @Override
        public void onResponse(Call<StatusResponse2> call, Response<StatusResponse2> response) {
            if (context == null) {
                return;
            }

            StatusResponse2 statusResponse = response.body();
            // Only the emergency contact name is checked on this screen
            if (response.isSuccessful() && statusResponse != null
                    && (TextUtils.isEmpty(statusResponse.getResultFlag()) || !statusResponse.getResultFlag().equals("1"))
                    && nameFieldIndex == 4) {
                // Any result flag other than "1", including an empty one, counts as a rejected
                // name; the warning is set as an error on the name's error TextView rather than
                // shown as a snackbar.
                tvEmergencyNameError.setError("Your emergency contact name seems inappropriate. Would you like you edit it?");
            }
        }

        @Override
        public void onFailure(Call<StatusResponse2> call, Throwable t) {
        }


    };
    /**
     * Handles a picked date. Both sides of the comparison are built as day/month/year with the
     * zero-based month from Calendar, so each side carries the same shift. For example, with
     * minDobString 15/2/Y and a pick of day 10, month index 0, year Y, the pick compares earlier,
     * dateDiff is negative and the label is updated; a later pick shows the age error instead.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            try {
                // The calendar and the three dob fields take the pick before the age check, so a
                // rejected date stays in dobCalendar; validateForm then blocks it by comparing
                // dobCalendar with maxDobDate.
                dobCalendar.set(Calendar.YEAR, year);
                dobCalendar.set(Calendar.MONTH, month);
                dobCalendar.set(Calendar.DATE, dayOfMonth);

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                dobYear = year;
                dobMonth = month;
                dobDay = dayOfMonth;
                Date dob = sdf.parse(dobDay + "/" + (dobMonth) + "/" + dobYear);
                Date min = sdf.parse(minDobString);
                int dateDiff = dob.compareTo(min);
                if (dateDiff <= 0) {
                    updateDobLabel();
                } else {
                    // The age error appears as a snackbar, and the date label keeps its earlier
                    // text.
                    AppUtils.showSnackBar(ActivityUserInformationRegistrationNew.this, ActivityUserInformationRegistrationNew.this.getString(R.string.error_ten_year_old));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    };
    /**
     * Handles the personal card registration result. A result flag of "1" with data saves the
     * device token, app id and the first personal card's ids and names to preferences, stores each
     * business card and the first personal card in the local database as the user's own, and turns
     * on the notification, profile and login flags. Any other flag, or an unsuccessful response,
     * is broadcast as a failure with the server's message or a stock one, and Save/Next is
     * re-enabled. The progress dialog is dismissed at the end of each response that passes the
     * context check.
     */
    private final Callback<ContactCardsResponse> registrationCallback = new Callback<ContactCardsResponse>() {
        @Override
        public void onResponse(Call<ContactCardsResponse> call, Response<ContactCardsResponse> response) {
            if (context == null) {
                return;
            }
            ContactCardsResponse registrationResponse = response.body();
            if (response.isSuccessful() && registrationResponse != null) {
                if (!TextUtils.isEmpty(registrationResponse.getResultFlag()) && registrationResponse.getResultFlag().equals("1")) {
                    if (registrationResponse.getData() != null) {
                        if (!TextUtils.isEmpty(registrationResponse.getData().getMessage())) {
                            AppUtils.showSnackBar(rootLayout, registrationResponse.getData().getMessage());
                        } else {
                            AppUtils.showSnackBar(rootLayout, getString(R.string.message_card_submitted_success));
                        }
                        // Each preference is written with its own edit and apply; apply updates
                        // the in-memory values at once, so later reads in this callback already
                        // see them.
                        prefs.edit().putString(getString(R.string.pref_device_token), String.valueOf(registrationResponse.getData().getToken())).apply();
                        prefs.edit().putBoolean(getString(R.string.pref_isNumberVerified), true).apply();
                        prefs.edit().putString(getResources().getString(R.string.pref_device_app_id), !TextUtils.isEmpty(registrationResponse.getData().getAppId()) ? registrationResponse.getData().getAppId() : "").apply();
                        // Only index 0 of the personal card list feeds the preferences and the
                        // database; any further personal cards are not stored here.
                        if (registrationResponse.getData().getPersonalCards() != null && registrationResponse.getData().getPersonalCards().size() > 0) {
                            prefs.edit().putString(getString(R.string.pref_my_card_id), registrationResponse.getData().getPersonalCards().get(0).getCardId()).apply();
                            prefs.edit().putString(getString(R.string.prefParentCardId), registrationResponse.getData().getPersonalCards().get(0).getParentCardId()).apply();
                            prefs.edit().putString(getString(R.string.prefLMD), registrationResponse.getData().getPersonalCards().get(0).getLmd()).apply();
                            prefs.edit().putString(getString(R.string.pref_my_shark_id), registrationResponse.getData().getPersonalCards().get(0).getLorraRen()).apply();
                            prefs.edit().putString(getString(R.string.prefFirstName), registrationResponse.getData().getPersonalCards().get(0).getName()).apply();
                            prefs.edit().putString(getString(R.string.prefMiddleName), registrationResponse.getData().getPersonalCards().get(0).getMiddleName()).apply();
                            prefs.edit().putString(getString(R.string.prefLastName), registrationResponse.getData().getPersonalCards().get(0).getLastName()).apply();
                            prefs.edit().putString(getString(R.string.prefSalutation), registrationResponse.getData().getPersonalCards().get(0).getSalutation()).apply();
                            prefs.edit().putString(getString(R.string.prefPictureUrl), registrationResponse.getData().getPersonalCards().get(0).getPictureUrl()).apply();
                        }
                        if (registrationResponse.getData().getBusinessCards() != null && registrationResponse.getData().getBusinessCards().size() > 0) {
                            // Each business card is marked as the user's own and as non-personal
                            // before it is saved.
                            for (int i = 0; i < registrationResponse.getData().getBusinessCards().size(); i++) {
                                Card biz = registrationResponse.getData().getBusinessCards().get(i);
                                biz.setIsMyCard("true");
                                biz.setPersonal(false);
                                MyApplication.getDatabase().saveCard(biz);
                            }
                        }
                        if (registrationResponse.getData().getPersonalCards() != null && registrationResponse.getData().getPersonalCards().size() > 0) {
                            Card personalDefault = registrationResponse.getData().getPersonalCards().get(0);
                            personalDefault.setIsMyCard("true");
                            personalDefault.setPersonal(true);
                            MyApplication.getDatabase().saveCard(personalDefault);
                        }

                        // Clears the shared cached file, the same reset that onBackPressed does on
                        // discard.
                        ConstantCodes.cacheFile = null;
                        prefs.edit().putBoolean(getString(R.string.pref_notification), true).apply();
                        prefs.edit().putBoolean(getString(R.string.pref_notification_sound), true).apply();
                        prefs.edit().putBoolean(getString(R.string.pref_isOldUser), false).apply();
                        prefs.edit().putBoolean(getString(R.string.pref_profile_created), true).apply();
                        prefs.edit().putBoolean(getString(R.string.pref_isloggedIn), true).apply();
                        // buildRegistrationJson runs a second time here to keep the submitted data
                        // in preferences; this call also rewrites pref_email_array and
                        // ConstantCodes.userToken, so userToken gets a new timestamp.
                        prefs.edit().putString(getString(R.string.pref_registration_clubbed_info), buildRegistrationJson()).apply();
                        // An unchanged, verified prefilled email finishes this screen and
                        // broadcasts with isSuccess false and no message; any other email keeps
                        // the screen open and broadcasts success, which adds the registration
                        // flags.
                        if (TextUtils.isEmpty(prefillEmail) || !etEmail.getText().toString().equalsIgnoreCase(prefillEmail) || !isEmailVerified) {
                            btnSaveNext.setEnabled(true);
                            ActivityUserInformationRegistrationNew.this.sendRegistrationResult(true, true, "");
                        } else {
                            prefs.edit().putBoolean(getString(R.string.pref_is_lorraren_claim_at_start), false).apply();
                            ActivityUserInformationRegistrationNew.this.finish();
                            btnSaveNext.setEnabled(true);
                            ActivityUserInformationRegistrationNew.this.sendRegistrationResult(false, true, "");
                        }
                        // Static values are fetched again after registration; both outcomes are
                        // ignored.
                        AppUtils.fetchStaticValues(context, new ActionCallback3() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                } else {
                    // The server's own message is preferred; when data or the message is missing,
                    // the stock something-wrong text is sent instead.
                    if (registrationResponse.getData() != null) {
                        if (!TextUtils.isEmpty(registrationResponse.getData().getMessage())) {
                            ActivityUserInformationRegistrationNew.this.sendRegistrationResult(false, true, registrationResponse.getData().getMessage());
                        } else {
                            ActivityUserInformationRegistrationNew.this.sendRegistrationResult(false, true, getString(R.string.message_something_wrong));
                        }
                    } else {
                        ActivityUserInformationRegistrationNew.this.sendRegistrationResult(false, true, getString(R.string.message_something_wrong));
                    }

                    btnSaveNext.setEnabled(true);
                }
            } else {
                // An unsuccessful HTTP status or a missing body is reported with the try-again
                // text.
                btnSaveNext.setEnabled(true);
                ActivityUserInformationRegistrationNew.this.sendRegistrationResult(false, true, getString(R.string.message_tryagain));
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // Network or conversion failures re-enable Save/Next and broadcast the try-again failure,
        // which also clears isSubmitting.
        @Override
        public void onFailure(Call<ContactCardsResponse> call, Throwable t) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            btnSaveNext.setEnabled(true);
            ActivityUserInformationRegistrationNew.this.sendRegistrationResult(false, true, getString(R.string.message_tryagain));
        }
    };
    /**
     * Latest birth date allowed: eighteen years before the moment showDatePicker was last opened.
     * It stays null until the picker opens.
     */
    private Date maxDobDate = null;
    /**
     * Handles taps on the form, hiding the keyboard first for each tap. The two clear icons reset
     * the blood group and the date of birth. Save/Next is disabled before submitForm so repeated
     * taps cannot start a second save; it is re-enabled by submitForm when validation fails and by
     * proceedToCardPreview.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.hideKeyboard(ActivityUserInformationRegistrationNew.this);
            switch (v.getId()) {
                case R.id.bottom_sheet_close1:
                    setBloodGroupText("");
                    for (PojoBloodGroup bloodgroup : bloodGroups) {
                        bloodgroup.setSelected(false);
                    }
                    break;
                // Clearing the date restores the -9 sentinel, so the next picker opens at the
                // eighteen-year limit, and empties dobString, so an empty dateofbirth is sent.
                case R.id.bottom_sheet_close:
                    tvDob.setText("");
                    dobYear = -9;
                    dobMonth = -9;
                    dobDay = -9;
                    dobString = "";
                    ivDobClear.setVisibility(View.INVISIBLE);
                    break;
                case R.id.imageview_userinfo_emergencyname_info:
                    showInfoPopup(getString(R.string.message_recovery_purpose), v);
                    break;
                case R.id.textview_userinfo_savenext:
                    btnSaveNext.setEnabled(false);
                    submitForm();
                    break;
                case R.id.imageview_back:
                    onBackPressed();
                    break;
                case R.id.textview_userinfo_dob:
                    showDatePicker();
                    break;
                case R.id.textview_userinfo_bloodgroup:
                    BloodGroupDialog bloodGroupDialog = new BloodGroupDialog();
                    Bundle bundle = new Bundle();
                    // The list is passed as a Serializable argument; the concrete ArrayList
                    // satisfies the cast.
                    bundle.putSerializable("bloodgroup", (Serializable) bloodGroups);
                    bloodGroupDialog.setArguments(bundle);
                    bloodGroupDialog.show(getSupportFragmentManager(), bloodGroupDialog.getTag());
                    break;
            }
        }
    };
    /**
     * Handles the address section. The geo row opens the map picker, the city/state field opens
     * the pincode dialog, and the clear icon empties the building text. The first two need a
     * network connection and show the no-connection dialog otherwise.
     */
    private final View.OnClickListener geoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.linear_geo) {
                AppUtils.hideKeyboard(ActivityUserInformationRegistrationNew.this);
                if (app.isNetworkAvailable()) {
                    // addressData is verified only after a pincode has been chosen, so a tap
                    // before that does nothing.
                    if (addressData != null && addressData.isVerified()) {
                        openMapPicker();
                    }
                } else {
                    app.showNoConnectionDialog(ActivityUserInformationRegistrationNew.this);
                }
            } else if (v.getId() == R.id.editTextCityState) {
                if (app.isNetworkAvailable()) {
                    showPincodeDialog();
                } else {
                    app.showNoConnectionDialog(ActivityUserInformationRegistrationNew.this);
                }
            } else if (v.getId() == R.id.imageview_home_contacts_clear_search) {
                etAddressSearch.setText("");
            }

        }
    };

    TextView tvPinCode;

    /**
     * Called when the loader started in startContactsLoader has the device profile ready.
     */
    @Override
    public void onLoadFinished(Loader<AccountUtils.UserProfile> loader, AccountUtils.UserProfile profile) {
        fillUserProfile(loader, profile);
    }

    /**
     * Applies the map picker's result. Only request 155 with RESULT_OK, present extras and a
     * positionData other than -1 is handled; other request codes, including the preview's 898,
     * reach only the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == mapRequestCode && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getIntExtra("positionData", -1) != -1) {
            // A non-empty map location means the user fixed a point: the reverse-geocoded fields
            // are merged, the geotag is stored as lat,long text and the marker turns green. An
            // empty one clears the geotag, the map location and hasGeoLocation.
            if (!TextUtils.isEmpty(data.getStringExtra("mapLocationData"))) {
                applyLocationExtras(data.getExtras());

                // A latitude or longitude of exactly 0.0 counts as absent, because 0.0 is also the
                // default for a missing extra; the earlier geotag is then kept.
                if (data.getDoubleExtra("latData", 0.0) != 0.0 && data.getDoubleExtra("longData", 0.0) != 0.0) {
                    addressData.setGeotag(data.getDoubleExtra("latData", 0.0) + "," + data.getDoubleExtra("longData", 0.0));
                }

                addressData.setMapLocation(data.getStringExtra("mapLocationData"));
                tvPinCode.setText(getString(R.string.geoLocationSuccessfully));
                hasGeoLocation = true;
                ivMapMarker.setImageResource(R.drawable.ic_vector_map_green);
            } else {
                addressData.setGeotag("");
                addressData.setMapLocation("");
                tvPinCode.setText(getString(R.string.text_set_gio_location));
                hasGeoLocation = false;
                ivMapMarker.setImageResource(R.drawable.ic_default_map);
            }


        }
    }

    /**
     * Merges reverse-geocoding extras into addressData according to messageWhat. Case 1 carries a
     * full result: city, state and country are overwritten only when non-empty, while landmark and
     * area are reset to empty when missing. Case 2 carries only the address line, and any other
     * value clears the sub-locality. Without the messageWhat key nothing changes.
     */
    private void applyLocationExtras(Bundle extras) {
        if (extras.containsKey("messageWhat")) {
            switch (extras.getInt("messageWhat")) {
                case 1:
                    if (!TextUtils.isEmpty(extras.getString("city"))) {
                        addressData.setCity(extras.getString("city"));
                    }
                    if (!TextUtils.isEmpty(extras.getString("state"))) {
                        addressData.setState(extras.getString("state"));
                    }
                    if (!TextUtils.isEmpty(extras.getString("country"))) {
                        addressData.setCountry(extras.getString("country"));
                    }

                    if (!TextUtils.isEmpty(extras.getString("featurename"))) {
                        addressData.setLandmark(extras.getString("featurename"));
                    } else {
                        addressData.setLandmark("");
                    }

                    if (!TextUtils.isEmpty(extras.getString("sublocality"))) {
                        addressData.setArea(extras.getString("sublocality"));
                    } else {
                        addressData.setArea("");
                    }

                    addressData.setSubLocality(extras.getString("address"));
                    break;
                case 2:
                    addressData.setSubLocality(extras.getString("address"));

                    break;
                default:
                    addressData.setSubLocality("");
                    break;
            }
        }
    }

    /**
     * Public and null-checked, so a call made before bindViews has run does nothing; the clear
     * icon is shown only while text is present.
     */
    public void setBloodGroupText(String text) {
        if(tvBloodGroup != null) {
            tvBloodGroup.setText(text);
            if (!TextUtils.isEmpty(text)) {
                ivBloodGroupClear.setVisibility(View.VISIBLE);
            } else {
                ivBloodGroupClear.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Reads the name parts, hashtag, email, link and verification flag from the intent, registers
     * registrationReceiver for the create broadcast and sets up the views. The receiver must be
     * registered before any save so that the later broadcast can start submission; onDestroy
     * removes it. A missing or invalid prefilled email falls back to the device profile, which is
     * read only if contacts permission is already granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_information_registration_new);
        context = this;
        // The application object supplies the network check, the API service and the broadcast
        // manager used throughout the class.
        app = (MyApplication) getApplicationContext();
        if (getIntent().getExtras() != null) {
            firstName = getIntent().getExtras().getString("first_name");
            lastName = getIntent().getExtras().getString("last_name");
            middleName = getIntent().getExtras().getString("middle_name");
            suffix = getIntent().getExtras().getString("suffix");
            salutation = getIntent().getExtras().getString("salutation");
            hashtag= getIntent().getExtras().getString("hashtag");
            prefillEmail= getIntent().getExtras().getString("email");
            facebookLink= getIntent().getExtras().getString("link");
            isEmailVerified= getIntent().getExtras().getBoolean("verified");
        }
        localBroadcastManager = app.getBroadcastManager();
        localBroadcastManager.registerReceiver(registrationReceiver, new IntentFilter(getString(R.string.broadcastCallWSPersonalCreate)));
        addressData = new AddressInfo();
        bindViews();
        setListeners();
        if(TextUtils.isEmpty(prefillEmail) || AppUtils.isNotValidEmail(prefillEmail))
            checkContactsPermission();
        else{
            etEmail.setText(prefillEmail);
            resetEmailSelection();
        }
    }

    /**
     * Looks up views and prepares fixed data. prefs is opened here, so the watchers and validators
     * that read it rely on this method having run.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.relative_user_information);
        etEmail = findViewById(R.id.edittext_userinfo_email);
        etEmergencyName = findViewById(R.id.edittext_userinfo_emergencyname);
        etEmergencyNo = findViewById(R.id.edittext_userinfo_emergencyno);
        tvDob = findViewById(R.id.textview_userinfo_dob);
        tvBloodGroup = findViewById(R.id.textview_userinfo_bloodgroup);
        ivBloodGroupClear = findViewById(R.id.bottom_sheet_close1);
        ivDobClear = findViewById(R.id.bottom_sheet_close);
        tvEmergencyNameError = findViewById(R.id.error_emergencyname);
        tvEmergencyNoError = findViewById(R.id.error_emergencyno);
        tvEmailError = findViewById(R.id.error_email);
        btnSaveNext = findViewById(R.id.textview_userinfo_savenext);
        // The email field is limited to 45 characters and passes through AppUtils.usernameFilter.
        etEmail.setFilters(new InputFilter[]{AppUtils.usernameFilter, new InputFilter.LengthFilter(45)});
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        String[] bloodgroups = getResources().getStringArray(R.array.array_bloodgroup);
        for (String s : bloodgroups) {
            bloodGroups.add(new PojoBloodGroup(s, false));
        }
        // The first entry of the resource array is removed, so only the remaining entries are
        // offered as blood groups.
        bloodGroups.remove(0);

        etAddressSearch = (EditText) findViewById(R.id.search_address_txt);
        tvCityState = (TextView) findViewById(R.id.editTextCityState);
        tvPinCode = (TextView) findViewById(R.id.textViewPinCode);
        ivMapMarker = (ImageView) findViewById(R.id.map_address_marker);
        ivClearSearch = findViewById(R.id.imageview_home_contacts_clear_search);
        ImageView ivRemoveAddress = findViewById(R.id.imageview_remove_address);
        geoLayout = findViewById(R.id.linear_geo);
        // The geo row stays hidden until a pincode is chosen in showPincodeDialog; the
        // remove-address icon is hidden on this screen.
        geoLayout.setVisibility(View.GONE);
        ivRemoveAddress.setVisibility(View.GONE);
        computeMinDob();
    }

    /**
     * Wires the watchers and listeners; it depends on bindViews having found the views.
     */
    private void setListeners() {
        etEmergencyNo.addTextChangedListener(emergencyNoWatcher);
        findViewById(R.id.imageview_userinfo_emergencyname_info).setOnClickListener(clickListener);
        btnSaveNext.setOnClickListener(clickListener);
        findViewById(R.id.imageview_back).setOnClickListener(clickListener);
        tvDob.setOnClickListener(clickListener);
        tvBloodGroup.setOnClickListener(clickListener);
        ivBloodGroupClear.setOnClickListener(clickListener);
        ivDobClear.setOnClickListener(clickListener);

        // Leaving the emergency name field marks it as field 4 and asks the server to check it;
        // the answer arrives in nameValidationCallback.
        etEmergencyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    nameFieldIndex = 4;
                    validateName(etEmergencyName);
                }
            }
        });
        // On leaving the email field, an error is shown only for non-empty text that
        // AppUtils.isNotValidEmail rejects; empty text clears the error here, and validateForm
        // reports it on save instead.
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (!TextUtils.isEmpty(etEmail.getText().toString()) && AppUtils.isNotValidEmail(etEmail.getText().toString())) {
                        findViewById(R.id.imageview_error_email).setVisibility(View.VISIBLE);
                        tvEmailError.setVisibility(View.VISIBLE);
                        tvEmailError.setText(getString(R.string.error_invalid_email));
                    } else {
                        findViewById(R.id.imageview_error_email).setVisibility(View.GONE);
                        tvEmailError.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The free-text building line is limited to 200 characters and filtered by
        // AppUtils.symbolTextFilterExtra; validateAddress later copies it into addressData.
        etAddressSearch.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200), AppUtils.symbolTextFilterExtra});
        ivClearSearch.setOnClickListener(geoClickListener);
        geoLayout.setOnClickListener(geoClickListener);
        etAddressSearch.setOnClickListener(geoClickListener);
        tvCityState.setOnClickListener(geoClickListener);

        etAddressSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon appears from four characters on, so shorter text has to be
                // deleted by hand.
                if (s != null && s.toString().length() > 3) {
                    ivClearSearch.setVisibility(View.VISIBLE);
                } else {
                    ivClearSearch.setVisibility(View.GONE);
                }
            }
        });

    }


    /**
     * Opens ActivityAddressWithMap for request 155. A stored geotag is split into latitude and
     * longitude only when it has exactly two parts; otherwise both stay 0.0. When formatGeoAddress
     * returns text, the map is seeded with that text (the fixed country name if it contains the
     * unclassified marker) and an empty map location; when it returns nothing, the known
     * coordinates and map location are sent instead.
     */
    private void openMapPicker() {
        String latlongMessage = "";
        double lattitude = 0.0;
        double longitude = 0.0;
        if (!TextUtils.isEmpty(addressData.getGeotag())) {
            String[] geotags = addressData.getGeotag().split(",");
            if (geotags.length == 2) {
                lattitude = Double.parseDouble(geotags[0]);
                longitude = Double.parseDouble(geotags[1]);
            }
        }

        latlongMessage = formatGeoAddress(lattitude, longitude);
        Intent intent = new Intent(ActivityUserInformationRegistrationNew.this, ActivityAddressWithMap.class);
        // The picker receives positionData -11, and onActivityResult accepts any value other than
        // -1 in the reply.
        intent.putExtra("positionData", -11);
        intent.putExtra("pinCodeData", addressData.getPincode());

        if (!TextUtils.isEmpty(latlongMessage)) {
            if (latlongMessage.toLowerCase().contains(getResources().getString(R.string.text_unclassified).toLowerCase()))
                intent.putExtra("infoData", "India");
            else
                intent.putExtra("infoData", latlongMessage);

            intent.putExtra("maplocation", "");
        } else {
            intent.putExtra("infoData", "");
            intent.putExtra("lat", lattitude);
            intent.putExtra("long", longitude);
            intent.putExtra("maplocation", addressData.getMapLocation());
        }

        startActivityForResult(intent, mapRequestCode);
    }

    /**
     * Builds the locality part of an address from the area, then removes any title-cased city,
     * state or country name found inside it so that formatGeoAddress does not repeat them. For
     * example, area North End Rivertown with city Rivertown, both already in title case, becomes
     * North End after trimming. Commas are stripped, a purely numeric area yields an empty string,
     * and getArea must not return null.
     */
    private String buildAddressLine(AddressInfo addressInfo) {
        String addressLine = "";
        if (!addressInfo.getArea().matches("^[0-9]+$")) {
            addressLine = AppUtils.toTitleCase(addressInfo.getArea()).replaceAll(",", "");
        }
        if (addressInfo.getCity() != null && !TextUtils.isEmpty(addressInfo.getCity()) && addressLine.contains(AppUtils.toTitleCase(addressInfo.getCity()))) {
            addressLine = addressLine.replace(AppUtils.toTitleCase(addressInfo.getCity()), "");
        }
        if (addressInfo.getState() != null && !TextUtils.isEmpty(addressInfo.getState()) && addressLine.contains(AppUtils.toTitleCase(addressInfo.getState()))) {
            addressLine = addressLine.replace(AppUtils.toTitleCase(addressInfo.getState()), "");
        }

        if (addressInfo.getCountry() != null && !TextUtils.isEmpty(addressInfo.getCountry()) && addressLine.contains(AppUtils.toTitleCase(addressInfo.getCountry()))) {
            addressLine = addressLine.replace(AppUtils.toTitleCase(addressInfo.getCountry()), "");
        }

        addressLine = addressLine.trim();
        return addressLine;
    }

    // Returns an empty string when both coordinates and a map location are already known
    private String formatGeoAddress(double lattitude, double longitude) {
        String addressLine = "";
        String countryName = "";
        // Text is built when either coordinate is 0.0 or no map location is stored. Parts are
        // joined with a comma and a space, numeric-only parts are skipped, and a missing country
        // defaults to India: area North End, city Rivertown, state Hill State and no country give
        // North End, Rivertown, Hill State, India. getCity and getState must not return null.
        if (lattitude == 0.0 || longitude == 0.0 || TextUtils.isEmpty(addressData.getMapLocation())) {

            if (!addressData.getArea().matches("^[0-9]+$")) {
                addressLine = buildAddressLine(addressData);
            }

            if (!addressData.getCity().matches("^[0-9]+$")) {
                if (!TextUtils.isEmpty(addressLine)) {
                    addressLine += ", " + AppUtils.toTitleCase(addressData.getCity());
                } else {
                    addressLine = AppUtils.toTitleCase(addressData.getCity());
                }
            }

            if (!addressData.getState().matches("^[0-9]+$")) {
                if (!TextUtils.isEmpty(addressLine)) {
                    addressLine += ", " + AppUtils.toTitleCase(addressData.getState());
                } else {
                    addressLine = AppUtils.toTitleCase(addressData.getState());
                }
            }

            if (!TextUtils.isEmpty(addressData.getCountry())) {
                countryName = addressData.getCountry();
            } else {
                countryName = "India";
            }

            if (!countryName.matches("^[0-9]+$")) {
                if (!TextUtils.isEmpty(addressLine)) {
                    addressLine += ", " + AppUtils.toTitleCase(countryName);
                } else {
                    addressLine = AppUtils.toTitleCase(countryName);
                }
            }


        }

        return addressLine;
    }



    /**
     * Shows the pincode dialog. A six-digit entry calls AppUtils.fetchAddressByPincode: a single
     * match fills addressData at once and closes the dialog, several matches are listed for the
     * user to pick from, and a rejected pincode sets an error on the input. Both the direct fill
     * and a pick replace addressData with a new verified AddressInfo, show the geo row and reset
     * the map marker, so any earlier geotag is dropped.
     */
    private void showPincodeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_input_pincode);
        final RelativeLayout layout = dialog.findViewById(R.id.layout_area);
        final ListView listView = dialog.findViewById(R.id.list_junk);
        final ImageView closeButton = dialog.findViewById(R.id.bottom_sheet_close);
        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_address);
        // The adapter and pincodeResults must stay in step; the multi-match branch fills both in
        // one loop.
        ArrayAdapter<String> pinCodeAdpater = new ArrayAdapter<>(this, R.layout.utils_spam_reason_row);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (app.isNetworkAvailable()) {
                    // The position indexes pincodeResults directly; the count and null checks
                    // ignore a tap when no results are loaded.
                    if (listView.getCount() > 0 && pincodeResults != null) {
                        String title = (String) listView.getAdapter().getItem(position);
                        String city = pincodeResults.get(position).getCity();
                        String state = pincodeResults.get(position).getState();
                        String pinCode = pincodeResults.get(position).getPincode();
                        String cityInfo = "";
                        String stateInfo = "";

                        // Numeric-only parts are dropped, and the tapped row's text becomes the
                        // area. The visible line reads City, pincode. State, country; for example
                        // Rivertown, 123456 and Hill State give Rivertown, 123456. Hill State,
                        // India.
                        if (title.matches("^[0-9]+$"))
                            title = "";
                        else
                            title = AppUtils.toTitleCase(title);

                        if (city.matches("^[0-9]+$"))
                            city = "";
                        else {
                            cityInfo = AppUtils.toTitleCase(city) + ", ";
                        }

                        if (!TextUtils.isEmpty(pinCode)) {
                            if (!TextUtils.isEmpty(cityInfo)) {
                                cityInfo += pinCode + ". ";
                            } else {
                                cityInfo = pinCode + ". ";
                            }
                        }

                        if (state.matches("^[0-9]+$"))
                            state = "";
                        else
                            stateInfo = AppUtils.toTitleCase(state);

                        String country = "India";
                        if (country.matches("^[0-9]+$"))
                            country = "";
                        else {
                            if (!TextUtils.isEmpty(stateInfo)) {
                                stateInfo += ", " + AppUtils.toTitleCase(country);
                            } else {
                                stateInfo = AppUtils.toTitleCase(country);
                            }
                        }

                        String addressLine = "";
                        if (!TextUtils.isEmpty(cityInfo)) {
                            addressLine = cityInfo + stateInfo;
                        } else {
                            addressLine = stateInfo;
                        }

                        // A fresh AddressInfo replaces the old one, so the earlier building line,
                        // geotag and map location are cleared; setVerified(true) is what unlocks
                        // the map picker.
                        addressData = new AddressInfo();
                        tvCityState.setText(addressLine);
                        tvPinCode.setText(getString(R.string.text_set_gio_location));
                        ivMapMarker.setImageResource(R.drawable.ic_default_map);
                        // Focus moves to the building line, and the address error is hidden
                        // because a pincode is now set.
                        etAddressSearch.requestFocus();
                        geoLayout.setVisibility(View.VISIBLE);
                        addressData.setPincode(pinCode);
                        addressData.setVerified(true);

                        if (!TextUtils.isEmpty(title)) {
                            addressData.setArea(title);
                        }

                        if (!TextUtils.isEmpty(city)) {
                            addressData.setCity(city);
                        }

                        if (!TextUtils.isEmpty(state)) {
                            addressData.setState(state);
                        }

                        if (!TextUtils.isEmpty(country)) {
                            addressData.setCountry(country);
                        }

                        findViewById(R.id.error_address1).setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                } else {
                    app.showNoConnectionDialog(ActivityUserInformationRegistrationNew.this);
                }


            }
        });

        listView.setAdapter(pinCodeAdpater);
        final EditText text = dialog.findViewById(R.id.editTextDialogUserInput);
        // Focusing the input empties and hides the match list, so results from an earlier pincode
        // are not shown with a new entry.
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pinCodeAdpater.clear();
                    pinCodeAdpater.notifyDataSetChanged();
                    layout.setVisibility(View.GONE);
                }
            }
        });

        text.addTextChangedListener(new TextWatcher() {
            // Skips the first text change before a lookup is allowed
            boolean init = false;

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable ed) {
                // A lookup needs exactly six characters and at least one earlier text change; the
                // input is disabled while the request runs and re-enabled in both callbacks.
                if (ed.length() == 6 && init) {
                    if (app.isNetworkAvailable()) {
                        text.setEnabled(false);
                        progressBar.setVisibility(View.VISIBLE);
                        String pincode = ed.toString();
                        layout.setVisibility(View.GONE);
                        AppUtils.fetchAddressByPincode(ActivityUserInformationRegistrationNew.this, pincode, new Callback<AddressResponse>() {
                            @Override
                            public void onResponse(Call<AddressResponse> call, Response<AddressResponse> response) {
                                // The response can arrive after the activity has finished or been
                                // destroyed; view updates are then skipped.
                                if (!isActivityAlive()) {
                                    return;
                                }
                                text.setError(null);
                                text.setEnabled(true);
                                AddressResponse addressResponse = response.body();
                                if (addressResponse != null && response.isSuccessful()) {
                                    if (addressResponse.getData() != null && addressResponse.getData().getAddresses() != null && addressResponse.getResultFlag().equalsIgnoreCase("1")) {
                                        if (addressResponse.getData().getAddresses().size() > 0) {

                                            // A single match is applied directly. Its city is held
                                            // in title and its state in city, and they are stored
                                            // as the address city and state; its area, held in
                                            // street, becomes the address area.
                                            if (addressResponse.getData().getAddresses().size() == 1) {
                                                String title = addressResponse.getData().getAddresses().get(0).getCity();
                                                String city = addressResponse.getData().getAddresses().get(0).getState();
                                                String street = addressResponse.getData().getAddresses().get(0).getArea();
                                                String country = "India";
                                                String pin = addressResponse.getData().getAddresses().get(0).getPincode();
                                                String pincodeInfo = "";
                                                String cityInfo = "";

                                                if (street.matches("^[0-9]+$")) {
                                                    street = "";
                                                } else {
                                                    street = AppUtils.toTitleCase(street);
                                                }

                                                if (title.matches("^[0-9]+$")) {
                                                    title = "";
                                                } else {
                                                    pincodeInfo = AppUtils.toTitleCase(title) + ", ";
                                                }

                                                if (!TextUtils.isEmpty(pin)) {
                                                    if (!TextUtils.isEmpty(pincodeInfo)) {
                                                        pincodeInfo += pin + ". ";
                                                    } else {
                                                        pincodeInfo = pin + ". ";
                                                    }
                                                }
                                                if (city.matches("^[0-9]+$"))
                                                    city = "";
                                                else
                                                    cityInfo = AppUtils.toTitleCase(city);

                                                if (country.matches("^[0-9]+$"))
                                                    country = "";
                                                else {
                                                    if (!TextUtils.isEmpty(cityInfo)) {
                                                        cityInfo += ", " + AppUtils.toTitleCase(country);
                                                    } else {
                                                        cityInfo = AppUtils.toTitleCase(country);
                                                    }
                                                }

                                                String addressLine = "";
                                                if (!TextUtils.isEmpty(pincodeInfo)) {
                                                    addressLine = pincodeInfo + cityInfo;
                                                } else {
                                                    addressLine = cityInfo;
                                                }


                                                addressData = new AddressInfo();
                                                tvCityState.setText(addressLine);
                                                tvPinCode.setText(getString(R.string.text_set_gio_location));
                                                ivMapMarker.setImageResource(R.drawable.ic_default_map);
                                                geoLayout.setVisibility(View.VISIBLE);
                                                etAddressSearch.requestFocus();
                                                addressData.setPincode(pin);
                                                addressData.setVerified(true);

                                                if (!TextUtils.isEmpty(street)) {
                                                    addressData.setArea(street);
                                                }
                                                if (!TextUtils.isEmpty(title)) {
                                                    addressData.setCity(title);
                                                }
                                                if (!TextUtils.isEmpty(city)) {
                                                    addressData.setState(city);
                                                }
                                                if (!TextUtils.isEmpty(country)) {
                                                    addressData.setCountry(country);
                                                }

                                                findViewById(R.id.error_address1).setVisibility(View.INVISIBLE);
                                                progressBar.setVisibility(View.GONE);
                                                dialog.dismiss();
                                            } else {
                                                // Several matches are kept in pincodeResults and
                                                // listed; the item click applies the one the user
                                                // picks.
                                                pincodeResults = addressResponse.getData().getAddresses();
                                                pinCodeAdpater.clear();
                                                for (int i = 0; i < pincodeResults.size(); i++) {
                                                    String addr = formatPincodeResult(pincodeResults.get(i));
                                                    pinCodeAdpater.add(addr);
                                                }
                                                pinCodeAdpater.notifyDataSetChanged();
                                                layout.setVisibility(View.VISIBLE);
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        } else {
                                            // An empty match list only hides the progress bar and
                                            // leaves the dialog open with no message.
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    } else {
                                        // A flag other than "1", or missing data, marks the input
                                        // with the invalid-pincode error; editing the entry back
                                        // to six characters retries.
                                        text.setError(getString(R.string.invalid_pincode));
                                        progressBar.setVisibility(View.GONE);
                                    }
                                } else {
                                    text.setError(getString(R.string.invalid_pincode));
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFailure(Call<AddressResponse> call, Throwable t) {
                                // Failures only restore the input and hide the progress bar.
                                text.setError(null);
                                text.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        app.showNoConnectionDialog(ActivityUserInformationRegistrationNew.this);
                    }
                }
                init = true;
            }
        });

        if (dialog.getWindow() != null) {
            // Shows the soft keyboard together with the dialog so the pincode can be typed at
            // once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Formats one match for the list as Area, City, State, India, skipping numeric-only parts; for
     * example North End, Rivertown and Hill State give North End, Rivertown, Hill State, India.
     */
    private String formatPincodeResult(AddressResponse.AddressInfo location) {
        String addressString = "";
        String city = location.getCity();
        String state = location.getState();
        String street = location.getArea();
        String country = "India";

        if (street.matches("^[0-9]+$"))
            street = "";
        else
            street = AppUtils.toTitleCase(street);

        if (!city.matches("^[0-9]+$"))
            street += ", " + AppUtils.toTitleCase(city);

        if (!state.matches("^[0-9]+$")) {
            if (!TextUtils.isEmpty(street)) {
                street += ", " + AppUtils.toTitleCase(state);
            } else {
                street = AppUtils.toTitleCase(state);
            }
        }

        if (!country.matches("^[0-9]+$")) {
            if (!TextUtils.isEmpty(street)) {
                street += ", " + AppUtils.toTitleCase(country);
            } else {
                street = AppUtils.toTitleCase(country);
            }
        }

        addressString = street;
        return addressString;
    }

    /**
     * True while the activity is not finishing and, on API 17 and later where isDestroyed exists,
     * not destroyed; below 17 only the finishing check applies.
     */
    final boolean isActivityAlive() {
        if (isFinishing()) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 17) {
            return !isDestroyed();
        } else {
            return true;
        }
    }

    // Removes a leading and/or trailing comma
    private String trimCommas(String formatStringInput) {
        // Only one comma is removed from each end, then surrounding spaces are trimmed: ,Flat 4,
        // gives Flat 4, and ,,A gives ,A. A lone comma is both the first and the last character,
        // so it becomes an empty string; null or empty input returns an empty string.
        if(!TextUtils.isEmpty(formatStringInput)) {
            String firstChar = formatStringInput.substring(0,1);
            String lastChar = formatStringInput.substring(formatStringInput.length() - 1);
            StringBuilder stringBuilder = new StringBuilder(formatStringInput);
            if(firstChar.equalsIgnoreCase(",") && lastChar.equalsIgnoreCase(",")) {
                stringBuilder.setCharAt(0, ' ');
                stringBuilder.setCharAt(formatStringInput.length() - 1, ' ');
                formatStringInput = stringBuilder.toString().trim();
            } else if (firstChar.equalsIgnoreCase(",") && !lastChar.equalsIgnoreCase(",")){
                stringBuilder.setCharAt(0, ' ');
                formatStringInput = stringBuilder.toString().trim();
            } else if (!firstChar.equalsIgnoreCase(",") && lastChar.equalsIgnoreCase(",")){
                stringBuilder.setCharAt(formatStringInput.length() - 1, ' ');
                formatStringInput = stringBuilder.toString().trim();
            }
        } else {
            formatStringInput = "";
        }
        return formatStringInput;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through the same discard confirmation as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                AppUtils.hideKeyboard(ActivityUserInformationRegistrationNew.this);
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the message in a popup placed against the top and end of the window, inset 33 dp from
     * the end edge and set twice the icon's height above the icon's top on screen.
     */
    private void showInfoPopup(String message, View view) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View popupView = inflater.inflate(R.layout.popup_information, null);

        // create the popup window
        PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // lets taps outside the popup also dismiss it
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvpopup = popupView.findViewById(R.id.textview_popup_information);
        tvpopup.setText(message);

        int xshark[] = {0, 0};

        // Fills the array with the icon's on-screen x and y; only y is used for placement.
        view.getLocationOnScreen(xshark);
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, getResources().getDisplayMetrics());
        popupWindow.showAtLocation(view, Gravity.TOP | Gravity.END, px, xshark[1] - (view.getHeight() * 2));
    }

    /**
     * Clears the preview lists and then validates; a valid form goes to the preview only when a
     * network connection is available. A failed validation re-enables Save/Next, which the click
     * handler disabled.
     */
    private void submitForm() {
        addresses.clear();
        emails.clear();
        phones.clear();
        links.clear();
        tags.clear();
        if (validateForm()) {
            if (app.isNetworkAvailable()) {
                proceedToCardPreview();
            } else {
                app.showNoConnectionDialog(context);
            }
        } else {
            btnSaveNext.setEnabled(true);
        }


    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing its error, hiding
     * the others and focusing the field: an emergency number shorter than ten characters (only
     * when non-empty), an emergency number containing the device mobile, a missing email, an
     * invalid email, a birth date after maxDobDate, and then the address. The emergency name is
     * not checked here; only the server check on focus loss reports it.
     */
    private boolean validateForm() {
        if (!TextUtils.isEmpty(etEmergencyNo.getText().toString()) && etEmergencyNo.getText().toString().length() < 10) {
            findViewById(R.id.imageView_error_emergency_name).setVisibility(View.GONE);
            tvEmergencyNameError.setVisibility(View.GONE);
            findViewById(R.id.imageview_error_emergency_number).setVisibility(View.VISIBLE);

            tvEmergencyNoError.setVisibility(View.VISIBLE);
            tvEmergencyNoError.setText(getString(R.string.error_invalid_emergency_number));
            etEmergencyNo.requestFocus();
            return false;
        }
        else if (etEmergencyNo.getText().toString().contains(prefs.getString(getString(R.string.pref_device_mobile), ""))) {
            findViewById(R.id.imageView_error_emergency_name).setVisibility(View.GONE);
            tvEmergencyNameError.setVisibility(View.GONE);
            findViewById(R.id.imageview_error_emergency_number).setVisibility(View.VISIBLE);

            tvEmergencyNoError.setVisibility(View.VISIBLE);
            tvEmergencyNoError.setText("+91" + etEmergencyNo.getText().toString() + " number is already used.");
            etEmergencyNo.requestFocus();
            return false;
        }else if (TextUtils.isEmpty(etEmail.getText().toString())) {
            findViewById(R.id.imageView_error_emergency_name).setVisibility(View.GONE);
            tvEmergencyNameError.setVisibility(View.GONE);
            findViewById(R.id.imageview_error_emergency_number).setVisibility(View.GONE);
            tvEmergencyNoError.setVisibility(View.GONE);
            findViewById(R.id.imageview_error_email).setVisibility(View.VISIBLE);

            tvEmailError.setVisibility(View.VISIBLE);
            tvEmailError.setText(getString(R.string.error_email));
            etEmail.requestFocus();
            return false;
        } else if (AppUtils.isNotValidEmail(etEmail.getText().toString())) {
            findViewById(R.id.imageView_error_emergency_name).setVisibility(View.GONE);
            tvEmergencyNameError.setVisibility(View.GONE);
            findViewById(R.id.imageview_error_emergency_number).setVisibility(View.GONE);
            tvEmergencyNoError.setVisibility(View.GONE);
            findViewById(R.id.imageview_error_email).setVisibility(View.VISIBLE);

            tvEmailError.setVisibility(View.VISIBLE);
            tvEmailError.setText(getString(R.string.error_invalid_email));
            etEmail.requestFocus();
            return false;
        } else if (dobCalendar != null && dobCalendar.getTime() != null && dobCalendar.getTime().after(maxDobDate)) {
            findViewById(R.id.imageView_error_emergency_name).setVisibility(View.GONE);
            findViewById(R.id.imageview_error_emergency_number).setVisibility(View.GONE);
            findViewById(R.id.imageview_error_email).setVisibility(View.GONE);
            tvEmergencyNameError.setVisibility(View.GONE);
            tvEmergencyNoError.setVisibility(View.GONE);
            tvEmailError.setVisibility(View.GONE);

            tvDob.requestFocus();
            // The age error appears as a red hint on the date field rather than in a separate
            // error view.
            tvDob.setHint(getString(R.string.error_ten_year_old));
            tvDob.setHintTextColor(Color.RED);
            return false;
        }
        else if (!validateAddress()) {
            // validateAddress shows its own address error, so only the other errors are hidden
            // here.
            findViewById(R.id.imageView_error_emergency_name).setVisibility(View.GONE);
            findViewById(R.id.imageview_error_emergency_number).setVisibility(View.GONE);
            findViewById(R.id.imageview_error_email).setVisibility(View.GONE);
            tvEmergencyNameError.setVisibility(View.GONE);
            tvEmergencyNoError.setVisibility(View.GONE);
            tvEmailError.setVisibility(View.GONE);
            return false;
        } else {

            // On success every error view is hidden, including both address ones.
            findViewById(R.id.imageview_error_address).setVisibility(View.GONE);
            findViewById(R.id.imageView_error_emergency_name).setVisibility(View.GONE);
            findViewById(R.id.imageview_error_emergency_number).setVisibility(View.GONE);
            findViewById(R.id.imageview_error_email).setVisibility(View.GONE);
            tvEmergencyNameError.setVisibility(View.GONE);
            tvEmergencyNoError.setVisibility(View.GONE);
            tvEmailError.setVisibility(View.GONE);
            findViewById(R.id.error_address1).setVisibility(View.INVISIBLE);
            return true;
        }


    }

    /**
     * Returns true only for a six-character, verified pincode with at least one of building line,
     * city, state or country present. errorFound holds the passing result: a six-character pincode
     * sets it, and the later checks can reset it. It also copies the trimmed building line, with
     * an edge comma removed, into addressData, which the builders read afterwards. For example,
     * pincode 12345 shows the error and returns false.
     */
    private boolean validateAddress() {
        boolean errorFound = false;
        if (TextUtils.isEmpty(addressData.getPincode())) {
            findViewById(R.id.error_address1).setVisibility(View.VISIBLE);
        } else {
            if (addressData.getPincode().length() == 6) {
                errorFound = true;
            } else {
                findViewById(R.id.error_address1).setVisibility(View.VISIBLE);
            }
        }


        // This second test trims the pincode and also requires it to be verified, so an unverified
        // pincode fails even with six characters.
        if (!TextUtils.isEmpty(addressData.getPincode()) && addressData.getPincode().trim().length() == 6 && addressData.isVerified()) {

            if (!TextUtils.isEmpty(etAddressSearch.getText().toString().trim())) {
                String addressLine = etAddressSearch.getText().toString().trim();
                addressLine = trimCommas(addressLine);
                addressData.setBuildingNamenumber(addressLine);
            } else {
                addressData.setBuildingNamenumber("");
            }

            // With every part empty, the address is rejected even though the pincode is valid.
            if (TextUtils.isEmpty(addressData.getBuildingNamenumber()) && TextUtils.isEmpty(addressData.getCity()) && TextUtils.isEmpty(addressData.getState()) && TextUtils.isEmpty(addressData.getCountry())) {
                findViewById(R.id.error_address1).setVisibility(View.VISIBLE);
                errorFound = false;
            }


        } else if (errorFound) {
            findViewById(R.id.error_address1).setVisibility(View.VISIBLE);
            errorFound = false;
        }

        return errorFound;
    }


    /**
     * Builds the registration request body: email, optional social link, home address, emergency
     * contact, device phone, SIM details, birth date, blood group, hashtags and referral. Names
     * are trimmed and lowercased, the email is lowercased, and the email array is also saved to
     * pref_email_array. It runs twice per registration, once in submitRegistration and once in
     * registrationCallback. On a JSONException it clears isSubmitting and returns whatever had
     * been added so far.
     */
    private String buildRegistrationJson() {
        JSONObject mainJson = new JSONObject();
        try {
            JSONArray emailArray = new JSONArray();
            JSONObject emailObject = new JSONObject();
            emailObject.put("type", "personal email");
            if(!TextUtils.isEmpty(prefillEmail) && etEmail.getText().toString().equalsIgnoreCase(prefillEmail) && isEmailVerified)
                emailObject.put("isverified", true);
            else
                emailObject.put("isverified", false);

            emailObject.put("emails", etEmail.getText().toString().toLowerCase());
            emailObject.put("isprimary", true);
            emailArray.put(emailObject);
            prefs.edit().putString(getString(R.string.pref_email_array), emailArray.toString()).apply();

            JSONArray linkArray = new JSONArray();
            // The social link is added only when the intent supplied a link that passes
            // AppUtils.isValidUrl. The sociallinks key is left out when nothing was added.
            if(!TextUtils.isEmpty(facebookLink) && AppUtils.isValidUrl(facebookLink)){
                JSONObject linkObject = new JSONObject();
                linkObject.put("type", "Facebook");
                JSONArray linksArray = new JSONArray();
                linksArray.put(facebookLink);
                linkObject.put("links", linksArray);
                linkArray.put(linkObject);
            }

            JSONArray addressArray = new JSONArray();
            // The address object is added only when a pincode exists; an empty city, state or
            // country becomes an empty string, and the geotag is the stored lat,long text or
            // empty.
            if (!TextUtils.isEmpty(addressData.getPincode())) {
                JSONObject a1 = new JSONObject();
                a1.put("type", "home");
                if (!TextUtils.isEmpty(addressData.getCity())) {
                    a1.put("city", addressData.getCity());
                } else {
                    a1.put("city", "");
                }
                if (!TextUtils.isEmpty(addressData.getState())) {
                    a1.put("state", addressData.getState());
                } else {
                    a1.put("state", "");
                }
                if (!TextUtils.isEmpty(addressData.getCountry())) {
                    a1.put("country", addressData.getCountry());
                } else {
                    a1.put("country", "");
                }
                a1.put("landmark", addressData.getLandmark());
                a1.put("area", addressData.getArea());
                a1.put("buildingnamenumber", addressData.getBuildingNamenumber());
                a1.put("street", addressData.getStreet());
                a1.put("pincode", addressData.getPincode());
                a1.put("maplocation", addressData.getMapLocation());
                if(!TextUtils.isEmpty(addressData.getGeotag())) {
                    a1.put("geotag", addressData.getGeotag());
                } else {
                    a1.put("geotag", "");
                }
                addressArray.put(a1);
            }


            // Runs of whitespace collapse to a single space. A number longer than nine characters
            // whose first three characters differ from the number_ninetyone string gets that
            // string put in front; shorter numbers are sent as typed.
            String emergencyName = etEmergencyName.getText().toString().trim().replaceAll("\\s+", " ");
            String emergencyNo = etEmergencyNo.getText().toString().trim().replaceAll("\\s+", " ");
            if (!TextUtils.isEmpty(emergencyNo) && emergencyNo.length() > 9 && !emergencyNo.substring(0, 3).equalsIgnoreCase(getString(R.string.number_ninetyone))) {
                emergencyNo = getString(R.string.number_ninetyone) + emergencyNo;
            }
            String fn = "";
            String ln = "";
            String mn = "";
            String sfx = "";
            if (!TextUtils.isEmpty(firstName)) {
                fn = firstName.trim();
            }
            if (!TextUtils.isEmpty(lastName)) {
                ln = lastName.trim();
            }

            if (!TextUtils.isEmpty(middleName)) {
                mn = middleName.trim();
            }

            if (!TextUtils.isEmpty(suffix)) {
                sfx = suffix.trim();
            }

            // The device's own number is the stored country code followed by the stored mobile,
            // sent as primary and verified.
            String number = prefs.getString(getString(R.string.pref_device_country_code), "") + prefs.getString(getString(R.string.pref_device_mobile), "");

            JSONArray phoneArray = new JSONArray();
            JSONObject phonesObj = new JSONObject();
            phonesObj.put("type", getString(R.string.phone_type_main));
            phonesObj.put("number", number);
            phonesObj.put("isprimary", true);
            phonesObj.put("isverified", true);
            phoneArray.put(phonesObj);

            // A comma in the IMEI text yields two SIM entries: the first carries imei1, the SIM
            // serial and the phone number, and the second carries only imei2 with blank fields.
            // Without a comma, one entry is sent, and an empty IMEI sends an empty array. Parts
            // after a second comma are not used.
            String emei = DeviceInfoReporter.getImeis(context);
            String sim = DeviceInfoReporter.getSimSerialNumber(context);
            String n = DeviceInfoReporter.getPhoneNumber(context);
            JSONArray simArray = new JSONArray();
            if (!TextUtils.isEmpty(emei)) {
                if (emei.contains(",")) {
                    String[] emeis = emei.split(",");
                    JSONObject o1 = new JSONObject();
                    o1.put("imei1", emeis[0]);
                    o1.put("simserialnumber", TextUtils.isEmpty(sim) ? "" : sim);
                    o1.put("number", TextUtils.isEmpty(n) ? "" : n);
                    simArray.put(o1);
                    JSONObject o2 = new JSONObject();
                    o2.put("imei2", emeis[1]);
                    o2.put("simserialnumber", "");
                    o2.put("number", "");
                    simArray.put(o2);
                } else {
                    JSONObject o1 = new JSONObject();
                    o1.put("imei1", emei);
                    o1.put("simserialnumber", TextUtils.isEmpty(sim) ? "" : sim);
                    o1.put("number", TextUtils.isEmpty(n) ? "" : n);
                    simArray.put(o1);
                }
            }

            personalImageToken= prefs.getString(getString(R.string.pref_user_image_personal_token), "");

            mainJson.put("number", number);
            mainJson.put("name", fn.toLowerCase());
            mainJson.put("middlename", mn.toLowerCase());
            mainJson.put("lastname", ln.toLowerCase());
            mainJson.put("suffix", sfx.toLowerCase());
            // The salutation is sent as given, unlike the name parts, which are lowercased.
            mainJson.put("salutation", salutation);
            mainJson.put("devicetype", "Android");
            mainJson.put("os", prefs.getString(getString(R.string.pref_version), ""));

            mainJson.put("phones", phoneArray);
            mainJson.put("emergencyno", emergencyNo);
            mainJson.put("emergencyname", emergencyName.toLowerCase());
            mainJson.put("simdetails", simArray);
            mainJson.put("dateofbirth", dobString);
            mainJson.put("bloodgroup", tvBloodGroup.getText().toString().toLowerCase());
            mainJson.put("emails", emailArray);
            mainJson.put("address", addressArray);
            mainJson.put("imagetoken", personalImageToken);
            mainJson.put("currentversioncode", 63);
            mainJson.put("currentversionname", " 2.0.1");
            // hashtag text that is empty or does not parse as a JSON array is sent as an empty
            // array, matching the empty tag list buildCardPojo shows.
            mainJson.put("hastags", parseHashtags());
            if(linkArray.length()>0){
                mainJson.put("sociallinks", linkArray);
            }
            // A referral stored in preferences is sent as referralby only when it is non-empty.
            String referralBy = prefs.getString(getString(R.string.pref_referral_by),"");
            if(!TextUtils.isEmpty(referralBy)){
                mainJson.put("referralby", referralBy);
            }
            mainJson.put("lorraren", "");
            // userToken is rebuilt from the Android ID, an underscore, the current epoch seconds
            // and .jpg, so each call gives a new value.
            ConstantCodes.userToken = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "_" + Long.valueOf(System.currentTimeMillis() / 1000).toString() + ".jpg";

        } catch (JSONException e) {
            isSubmitting = false;
        }
        return mainJson.toString();
    }

    /**
     * Parses hashtag as a JSON array, returning an empty array when the text is empty or fails to
     * parse; the parse error is only logged.
     */
    private JSONArray parseHashtags() {
        if (!TextUtils.isEmpty(hashtag)) {
            try {
                return new JSONArray(hashtag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    /**
     * Builds the temporary personal card shown in the preview from the same inputs as
     * buildRegistrationJson, filling the emails, links, addresses, tags and phones lists and
     * attaching them to the card. It also saves the email array to pref_email_array. The card id
     * and parent id are both temp_card, matching the ids that proceedToCardPreview passes to
     * ActivityCardDetail.
     */
    private Card buildCardPojo(){
        Card card = new Card();

        JSONArray emailArray = new JSONArray();
        JSONObject emailObject = new JSONObject();
        CardEmail ei = new CardEmail();
        try {

            emailObject.put("type", "personal email");
            ei.setType("personal email");
            if (!TextUtils.isEmpty(prefillEmail) && etEmail.getText().toString().equalsIgnoreCase(prefillEmail) && isEmailVerified) {
                emailObject.put("isverified", true);
                ei.setVerified(true);
            } else {
                emailObject.put("isverified", false);
                ei.setVerified(true);
            }

            emailObject.put("emails", etEmail.getText().toString().toLowerCase());
            emailObject.put("isprimary", true);
            ei.setEmail(etEmail.getText().toString().toLowerCase());
            ei.setPrimary(true);
            emails.add(ei);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        emailArray.put(emailObject);
        prefs.edit().putString(getString(R.string.pref_email_array), emailArray.toString()).apply();

        LinkInfo li = new LinkInfo();
        JSONArray linkArray = new JSONArray();
        // The Facebook link is added to links only when it passes AppUtils.isValidUrl.
        if(!TextUtils.isEmpty(facebookLink) && AppUtils.isValidUrl(facebookLink)){
            JSONObject linkObject = new JSONObject();
            try {
                linkObject.put("type", "Facebook");
                JSONArray linksArray = new JSONArray();
                linksArray.put(facebookLink);
                linkObject.put("links", linksArray);
                linkArray.put(linkObject);
                li.setType("Facebook");
                li.setLinks(facebookLink);
                links.add(li);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AddressDetails ad = new AddressDetails();
        JSONArray addressArray = new JSONArray();
        // The address goes on the card only when a pincode exists. Here the geotag comes from
        // addressData's latitude and longitude, and only when both are non-zero, whereas the
        // request body uses the stored geotag text.
        if (!TextUtils.isEmpty(addressData.getPincode())) {
            JSONObject a1 = new JSONObject();
            try {
                a1.put("type", "home");
                if (!TextUtils.isEmpty(addressData.getCity())) {
                    a1.put("city", addressData.getCity());
                } else {
                    a1.put("city", "");
                }
                if (!TextUtils.isEmpty(addressData.getState())) {
                    a1.put("state", addressData.getState());
                } else {
                    a1.put("state", "");
                }
                if (!TextUtils.isEmpty(addressData.getCountry())) {
                    a1.put("country", addressData.getCountry());
                } else {
                    a1.put("country", "");
                }
                a1.put("landmark", addressData.getLandmark());
                a1.put("area", addressData.getArea());
                a1.put("buildingnamenumber", addressData.getBuildingNamenumber());
                a1.put("street", addressData.getStreet());
                a1.put("pincode", addressData.getPincode());
                a1.put("maplocation", addressData.getMapLocation());
                if(addressData.getLatitude() != 0.0 && addressData.getLongitude() != 0.0) {
                    a1.put("geotag", addressData.getLatitude() + "," + addressData.getLongitude());
                } else {
                    a1.put("geotag", "");
                }

                ad.setType("home");
                ad.setCity(addressData.getCity());
                ad.setState(addressData.getState());
                ad.setCountry(addressData.getCountry());
                ad.setArea(addressData.getArea());
                ad.setLandmark(addressData.getLandmark());
                ad.setBuildingNameNumber(addressData.getBuildingNamenumber());
                ad.setPincode(addressData.getPincode());
                ad.setMapLocation(addressData.getMapLocation());
                if(addressData.getLatitude() != 0.0 && addressData.getLongitude() != 0.0) {
                    ad.setGeoTag(addressData.getLatitude() + "," + addressData.getLongitude());
                }
                addresses.add(ad);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            addressArray.put(a1);
        }

        // Tags are read one by one from the hashtag JSON; text that fails to parse leaves the tag
        // list empty.
        if (!TextUtils.isEmpty(hashtag)) {
            try {
                JSONArray array = new JSONArray(hashtag);
                for (int i = 0; i < array.length(); i++) {
                    tags.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        String emergencyName = etEmergencyName.getText().toString().trim().replaceAll("\\s+", " ");
        String emergencyNo = etEmergencyNo.getText().toString().trim().replaceAll("\\s+", " ");
        // Same emergency number normalization as in the request body.
        if (!TextUtils.isEmpty(emergencyNo) && emergencyNo.length() > 9 && !emergencyNo.substring(0, 3).equalsIgnoreCase(getString(R.string.number_ninetyone))) {
            emergencyNo = getString(R.string.number_ninetyone) + emergencyNo;
        }
        String fn = "";
        String ln = "";
        String mn = "";
        String sfx = "";
        if (!TextUtils.isEmpty(firstName)) {
            fn = firstName.trim();
        }
        if (!TextUtils.isEmpty(lastName)) {
            ln = lastName.trim();
        }

        if (!TextUtils.isEmpty(middleName)) {
            mn = middleName.trim();
        }

        if (!TextUtils.isEmpty(suffix)) {
            sfx = suffix.trim();
        }

        String number = prefs.getString(getString(R.string.pref_device_country_code), "") + prefs.getString(getString(R.string.pref_device_mobile), "");

        JSONArray phoneArray = new JSONArray();
        try {
            JSONObject phonesObj = new JSONObject();
            phonesObj.put("type", getString(R.string.phone_type_main));
            phonesObj.put("number", number);
            phonesObj.put("isprimary", true);
            phonesObj.put("isverified", true);
            phoneArray.put(phonesObj);

            CardNumber cardNumber = new CardNumber();
            cardNumber.setType(getString(R.string.phone_type_main));
            cardNumber.setNumber(number);
            cardNumber.setPrimary("true");
            cardNumber.setVerified("true");
            phones.add(cardNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String emei = DeviceInfoReporter.getImeis(context);
        String sim = DeviceInfoReporter.getSimSerialNumber(context);
        String n = DeviceInfoReporter.getPhoneNumber(context);
        JSONArray simArray = new JSONArray();
        try {
            if (!TextUtils.isEmpty(emei)) {
                if (emei.contains(",")) {
                    String[] emeis = emei.split(",");
                    JSONObject o1 = new JSONObject();
                    o1.put("imei1", emeis[0]);
                    o1.put("simserialnumber", TextUtils.isEmpty(sim) ? "" : sim);
                    o1.put("number", TextUtils.isEmpty(n) ? "" : n);
                    simArray.put(o1);
                    JSONObject o2 = new JSONObject();
                    o2.put("imei2", emeis[1]);
                    o2.put("simserialnumber", "");
                    o2.put("number", "");
                    simArray.put(o2);
                } else {
                    JSONObject o1 = new JSONObject();
                    o1.put("imei1", emei);
                    o1.put("simserialnumber", TextUtils.isEmpty(sim) ? "" : sim);
                    o1.put("number", TextUtils.isEmpty(n) ? "" : n);
                    simArray.put(o1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        personalImageToken= prefs.getString(getString(R.string.pref_user_image_personal_token), "");

        card.setCardId("temp_card");
        card.setParentCardId("temp_card");


        card.setName(fn.toLowerCase());
        card.setMiddleName(mn.toLowerCase());
        card.setLastName(ln.toLowerCase());
        card.setSuffix(sfx.toLowerCase());
        card.setBloodGroup(tvBloodGroup.getText().toString().toLowerCase());
        // The birth date is shown in the AppUtils ordinal format; an empty dobString stays empty.
        card.setBirthDate(!TextUtils.isEmpty(dobString)  ? AppUtils.formatDateOrdinal(dobString) : "");

        // salutation must be non-null here, unlike the name parts, which are checked before use.
        card.setSalutation(salutation.toLowerCase());
        card.setEmergencyNo(emergencyNo);
        card.setEmergencyName(emergencyName.toLowerCase());
        card.setCardNumbers(phones);
        card.setCardEmails(emails);
        card.setAddresses(addresses);
        card.setHasTags(tags);
        card.setSocialLinks(links);

        card.setCardType("personal");
        card.setCompanyName("");
        card.setDesignation("");
        card.setWebsite("");
        card.setNotes("");
        card.setTemporary(true);
        card.setFavourite(false);
        card.setPersonal(true);
        card.setIsMyCard("true");

        card.setLanguage("english");
        card.setActive(true);
        // getVisibility unboxes the flag, and the preview store reads it.
        card.setVisibility(true);
        return card;
    }

    /**
     * Sends the registration once. The request uses the device id, token and app id from
     * preferences; if a request is already in flight, nothing happens. When offline, it re-enables
     * Save/Next and shows the no-connection dialog without setting isSubmitting.
     */
    private void submitRegistration() {
        if (app.isNetworkAvailable()) {
            if (!isSubmitting) {
                isSubmitting = true;
                String method = "addpersonalcardwithsharko";
                String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
                String token = prefs.getString(getString(R.string.pref_device_token), "");
                String app_id = prefs.getString(getString(R.string.pref_device_app_id), "");
                String json = buildRegistrationJson();
                // postPersonalFirst receives the device id, app id, method name, JSON body and a
                // fixed version string, in that order, followed by the token.
                Call<ContactCardsResponse> call = app.getApiService().postPersonalFirst(deviceId, app_id, method, json, "1.0.6",token);
                call.enqueue(registrationCallback);
            }
        } else {
            btnSaveNext.setEnabled(true);
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Sends the field's text to the validatename method and skips the check without notice when
     * offline. The reply goes to nameValidationCallback, which reads nameFieldIndex to know which
     * field was sent.
     */
    private void validateName(EditText editText) {
        if (app.isNetworkAvailable()) {
            String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
            String method = "validatename";
            String json = buildNameJson(editText.getText().toString());
            Call<StatusResponse2> call = app.getApiService().validateNames(deviceId, method, json, "1.0.6");
            call.enqueue(nameValidationCallback);
        }
    }

    /**
     * Wraps the lowercased name with type name; a JSONException leaves the object as far as it was
     * built.
     */
    private String buildNameJson(String value) {

        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("name", value.toLowerCase());
            mainObj.put("type", "name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }


    /**
     * Builds minDobString, the date eighteen years before today, as day/month/year with Calendar's
     * zero-based month, which matches how dateSetListener builds its string. For example, day 5,
     * month index 6 of year Y gives 5/6/(Y-18). Only the string is kept; the calendar is not
     * stored.
     */
    private void computeMinDob() {
        Calendar c = Calendar.getInstance();
        int minYear = c.get(Calendar.YEAR) - 18;
        int minMonth = c.get(Calendar.MONTH);
        int minDay = c.get(Calendar.DATE);

        c.set(Calendar.YEAR, minYear);
        c.set(Calendar.MONTH, minMonth);
        c.set(Calendar.DATE, minDay);

        minDobString = minDay + "/" + minMonth + "/" + minYear;
    }


    /**
     * Opens the picker limited to dates at least eighteen years back. maxDobDate and dobCalendar
     * are reset to that limit each time it opens. With no date chosen, the picker starts at the
     * limit and the dob fields are seeded from it, so a later opening starts from the stored
     * fields. Cancel does nothing, and the dialog cannot be dismissed with back or an outside tap.
     */
    private void showDatePicker() {
        maxDobDate = new Date();
        // Date.setYear is deprecated, but here it moves the current moment back eighteen years in
        // the year field.
        maxDobDate.setYear(maxDobDate.getYear() - 18);
        dobCalendar = Calendar.getInstance();
        dobCalendar.setTime(maxDobDate);
        DatePickerDialog datePickerDialog;
        // All three fields at -9 means no date has been chosen yet.
        if (dobDay == -9 && dobMonth == -9 && dobYear == -9) {
            datePickerDialog = new DatePickerDialog(context, R.style.MyDialogTheme, dateSetListener,
                    dobCalendar.get(Calendar.YEAR),
                    dobCalendar.get(Calendar.MONTH),
                    dobCalendar.get(Calendar.DATE));
            dobYear = dobCalendar.get(Calendar.YEAR);
            dobMonth = dobCalendar.get(Calendar.MONTH) + 1;
            dobDay = dobCalendar.get(Calendar.DATE);
        } else {
            datePickerDialog = new DatePickerDialog(context, R.style.MyDialogTheme, dateSetListener,
                    dobYear,
                    dobMonth,
                    dobDay);
        }
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.message_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        datePickerDialog.getDatePicker().setMaxDate(maxDobDate.getTime());
        datePickerDialog.setCancelable(false);
        datePickerDialog.show();
    }

    /**
     * Unregisters the receiver added in onCreate, so a broadcast cannot start a submission for a
     * destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(registrationReceiver);
        }
        super.onDestroy();
    }

    /**
     * Formats dobCalendar as yyyy-MM-dd into dobString for the request, and shows it through
     * AppUtils.formatDate with a DOB prefix.
     */
    private void updateDobLabel() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dobString = sdf.format(dobCalendar.getTime());
        tvDob.setText("DOB: " + AppUtils.formatDate(dobString));
        ivDobClear.setVisibility(View.VISIBLE);
    }


    /**
     * Reads the device profile only when contacts permission is already granted; no permission
     * request is made here, so without the permission the email stays blank.
     */
    private void checkContactsPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            startContactsLoader();
        }
    }

    /**
     * Uses loader id 0 with an empty bundle; initLoader reuses an existing loader with that id, so
     * a recreated activity receives the earlier result.
     */
    private void startContactsLoader() {
        getSupportLoaderManager().initLoader(0, Bundle.EMPTY, this);
    }

    @Override
    public Loader<AccountUtils.UserProfile> onCreateLoader(int loaderId, Bundle arg) {
        return new ProfileLoader(this);
    }

    @Override
    public void onLoaderReset(Loader<AccountUtils.UserProfile> loader) {
    }

    /**
     * Prefills the email in priority order: the first Google account name, then the profile's
     * primary email, then a profile email labelled personal or personal email, where the last
     * matching label wins. The profile must not be null. The cursor is moved to the start after
     * each fill.
     */
    public void fillUserProfile(Loader<AccountUtils.UserProfile> loader, AccountUtils.UserProfile mCurrentProfile) {

        String primaryEmail = mCurrentProfile.getPrimaryEmail();
        List<AccountUtils.LabeledValue> emails = mCurrentProfile.getEmails();

        Account[] gmailAccounts= AccountManager.get(this).getAccountsByType("com.google");
        if(gmailAccounts.length>0){
            if(!TextUtils.isEmpty(gmailAccounts[0].name)){
                etEmail.setText(gmailAccounts[0].name);
                resetEmailSelection();
            }
        }else if (!TextUtils.isEmpty(primaryEmail)) {
            etEmail.setText(primaryEmail);
            resetEmailSelection();
        } else {
            if (emails != null && emails.size() > 0) {
                for (AccountUtils.LabeledValue email : emails) {
                    if (!TextUtils.isEmpty(email.label) && (
                            email.label.trim().toLowerCase().equalsIgnoreCase("personal") ||
                                    email.label.trim().toLowerCase().equalsIgnoreCase("personal email"))) {
                        etEmail.setText(email.value);
                        resetEmailSelection();
                    }
                }
            }
        }
        resetEmailSelection();
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving; the listener passed to AppUtils.showDialog clears
        // ConstantCodes.cacheFile and finishes, and the other listener is null.
        AppUtils.showDialog(this, "", getString(R.string.text_discard_changes), true, false, "Stay", "Discard", null, new DialogHelper.ButtonClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                ConstantCodes.cacheFile = null;
                ActivityUserInformationRegistrationNew.this.finish();
            }
        }, null, false);
    }

    private void resetEmailSelection() {
        // Moves the cursor to the start of the email field; the null check covers calls made
        // before bindViews.
        if(etEmail != null) {
            etEmail.setSelection(0);
        }
    }


    /** Broadcasts the result of the personal card submission. */
    private void sendRegistrationResult(boolean isSuccess, boolean isFromRegistration, String message) {
        // Both outcomes use the broadcastCallWSPersonalResponseBiz action and set
        // bundle_key_is_personal_card_create; success also sends email verification false and,
        // when isFromRegistration is true, the from-registration flag. The message extra is added
        // only when non-empty. isSubmitting is cleared last, so a later broadcast can submit
        // again.
        if (isSuccess) {
            Intent i = new Intent(getResources().getString(R.string.broadcastCallWSPersonalResponseBiz));
            i.putExtra("bundle_key_is_email_verification", false);
            i.putExtra("bundle_key_is_personal_card_create", true);
            if (isFromRegistration) {
                i.putExtra("bundle_key_is_from_registration", true);
            }

            if (!TextUtils.isEmpty(message)) {
                i.putExtra("bundle_key_message", message);
            }
            app.getBroadcastManager().sendBroadcast(i);
        } else {
            Intent i = new Intent(getResources().getString(R.string.broadcastCallWSPersonalResponseBiz));
            i.putExtra("bundle_key_is_personal_card_create", true);

            if (!TextUtils.isEmpty(message)) {
                i.putExtra("bundle_key_message", message);
            }
            app.getBroadcastManager().sendBroadcast(i);
        }
        isSubmitting = false;
    }

    /**
     * Builds the preview card, adds the temporary image from pref_reg_temp_image, clears temporary
     * database data, puts the card into SearchCardStore and opens ActivityCardDetail for request
     * 898 with the temp_card ids and the geolocation flag. Save/Next is re-enabled before leaving.
     */
    private void proceedToCardPreview() {
        Card card = buildCardPojo();
        if(prefs!=null) {
            card.setPictureUrl(prefs.getString(getString(R.string.pref_reg_temp_image), ""));
        }
        btnSaveNext.setEnabled(true);
        MyApplication.getDatabase().clearTempData();
        SearchCardStore.getInstance().insertCard(card);
        startActivityForResult(new Intent(this, ActivityCardDetail.class).putExtra("registrationlocationAddress", hasGeoLocation).putExtra("FromFragmentToDetail", "CardPreview").putExtra("CardId", "temp_card").putExtra("ParentCardId", "temp_card"), 898);
    }

    /**
     * Any local broadcast with the broadcastCallWSPersonalCreate action starts submitRegistration;
     * isSubmitting absorbs duplicate broadcasts while a request is in flight.
     */
    private final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            submitRegistration();
        }
    };

}
