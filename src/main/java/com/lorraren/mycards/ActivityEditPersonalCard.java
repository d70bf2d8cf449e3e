package com.lorraren.mycards;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.CardDao;
import com.lorraren.adapter.CountryArrayAdapter;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.AddressResponse;
import com.lorraren.pojo.PojoBloodGroup;
import com.lorraren.registration.BloodGroupDialog;
import com.lorraren.utils.AppUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits the user's personal card ("key_is_edit" with "CardId"): name, birth date, blood group,
 * emergency contact and home addresses (pincode lookup). The form is the business card's layout
 * with its business sections hidden; the edits are written to the local card store and announced
 * with broadcastEditPersonalDone.
 */
public class ActivityEditPersonalCard extends AppCompatActivity implements View.OnClickListener {

    MyApplication app;
    Context context;
    ArrayList<AddressInfo> addresses = new ArrayList<>();
    List<AddressResponse.AddressInfo> addressSuggestions = null;
    AddressInfo pendingAddress;

    private String cardId = "";
    private String birthDate = "";
    private AddressAdapter adapter;
    private Spinner salutationSpinner;
    private EditText firstNameInput, middleNameInput, lastNameInput, suffixInput;
    private EditText emergencyNameInput, emergencyNumberInput;
    private TextView dobView, bloodGroupView;
    private final List<PojoBloodGroup> bloodGroups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_personal_card);
        app = (MyApplication) getApplication();
        context = this;
        if (getIntent().getExtras() != null && getIntent().getBooleanExtra("key_is_edit", false)) {
            cardId = getIntent().getStringExtra("CardId");
        }

        ((TextView) findViewById(R.id.textview_title)).setText(getString(R.string.title_edit_personal_card));
        // Business-only sections of the shared layout.
        for (int id : new int[]{R.id.edittext_bizcard_companyname, R.id.edittext_bizcard_job_title, R.id.linear_about_business,
                R.id.linear_attachments, R.id.relative_bizcard_bg_image, R.id.card_social, R.id.cardview_card_privacy,
                R.id.relative_tag_main, R.id.layout_phone_numbers, R.id.linear_add_email}) {
            findViewById(id).setVisibility(View.GONE);
        }

        salutationSpinner = (Spinner) findViewById(R.id.spinner_userinfo_salutation);
        salutationSpinner.setAdapter(new CountryArrayAdapter(this, getResources().getStringArray(R.array.personal_salutation)));
        firstNameInput = (EditText) findViewById(R.id.edittext_userinfo_fname);
        middleNameInput = (EditText) findViewById(R.id.edittext_userinfo_mname);
        lastNameInput = (EditText) findViewById(R.id.edittext_userinfo_lname);
        suffixInput = (EditText) findViewById(R.id.edittext_userinfo_namesuffix);
        emergencyNameInput = (EditText) findViewById(R.id.edittext_userinfo_emergencyname);
        emergencyNumberInput = (EditText) findViewById(R.id.edittext_userinfo_emergencyno);
        dobView = (TextView) findViewById(R.id.textview_userinfo_dob);
        bloodGroupView = (TextView) findViewById(R.id.textview_userinfo_bloodgroup);
        for (String bg : getResources().getStringArray(R.array.array_bloodgroup)) {
            bloodGroups.add(new PojoBloodGroup(bg, false));
        }
        // The first array_bloodgroup entry is the prompt, not a group.
        bloodGroups.remove(0);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview_pincode);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AddressAdapter(this, addresses, new AddressAdapter.OnAddressActionListener() {
            @Override
            public void onLocationSelected(int position, String description) {
                showPincodeDialog(position);
            }

            @Override
            public void onCityClick(int position) {
                showPincodeDialog(position);
            }

            @Override
            public void onEndLayoutClick(int position) {
                addresses.remove(position);
                updateAddressList();
            }
        });
        recyclerView.setAdapter(adapter);

        dobView.setOnClickListener(this);
        bloodGroupView.setOnClickListener(this);
        findViewById(R.id.textview_userinfo_savenext).setOnClickListener(this);
        findViewById(R.id.imageview_back).setOnClickListener(this);

        loadPersonalCard();
        updateAddressList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textview_userinfo_bloodgroup:
                BloodGroupDialog bloodGroupDialog = new BloodGroupDialog();
                Bundle bundle = new Bundle();
                bundle.putSerializable("bloodgroup", (Serializable) bloodGroups);
                bloodGroupDialog.setArguments(bundle);
                bloodGroupDialog.show(getSupportFragmentManager(), bloodGroupDialog.getTag());
                break;
            case R.id.textview_userinfo_dob:
                showDatePicker();
                break;
            case R.id.textview_userinfo_savenext:
                if (TextUtils.isEmpty(firstNameInput.getText().toString().trim())) {
                    firstNameInput.setError(getString(R.string.invalid_firstname));
                    break;
                }
                savePersonalCard();
                app.getBroadcastManager().sendBroadcast(new Intent(getString(R.string.broadcastEditPersonalDone)));
                finish();
                break;
            case R.id.imageview_back:
                finish();
                break;
        }
    }

    /**
     * Fills the form from the stored card row and its addresses.
     */
    private void loadPersonalCard() {
        Cursor card = CardDao.getInstance().getCardCursor(cardId, "");
        if (card.moveToFirst()) {
            int salutation = Arrays.asList(getResources().getStringArray(R.array.personal_salutation))
                    .indexOf(card.getString(card.getColumnIndex("salutation")));
            salutationSpinner.setSelection(Math.max(salutation, 0));
            firstNameInput.setText(card.getString(card.getColumnIndex("name")));
            middleNameInput.setText(card.getString(card.getColumnIndex("middlename")));
            lastNameInput.setText(card.getString(card.getColumnIndex("lastname")));
            suffixInput.setText(card.getString(card.getColumnIndex("suffix")));
            emergencyNameInput.setText(card.getString(card.getColumnIndex("emergencyName")));
            emergencyNumberInput.setText(card.getString(card.getColumnIndex("emergencyNumber")));
            birthDate = card.getString(card.getColumnIndex("birthdate"));
            if (!TextUtils.isEmpty(birthDate)) {
                dobView.setText(AppUtils.formatDate(birthDate));
            }
            setBloodGroup(card.getString(card.getColumnIndex("bloodGroup")));
        }
        card.close();

        Cursor cursor = CardDao.getInstance().getAddressCursor(cardId, "");
        while (cursor.moveToNext()) {
            AddressInfo addressInfo = new AddressInfo();
            addressInfo.setBuildingNamenumber(cursor.getString(cursor.getColumnIndex("buildingNameNumber")));
            addressInfo.setLandmark(cursor.getString(cursor.getColumnIndex("landMark")));
            addressInfo.setStreet(cursor.getString(cursor.getColumnIndex("street")));
            addressInfo.setArea(cursor.getString(cursor.getColumnIndex("area")));
            addressInfo.setCity(cursor.getString(cursor.getColumnIndex("city")));
            addressInfo.setState(cursor.getString(cursor.getColumnIndex("state")));
            addressInfo.setCountry(cursor.getString(cursor.getColumnIndex("country")));
            addressInfo.setPincode(cursor.getString(cursor.getColumnIndex("pincode")));
            addressInfo.setGeotag(cursor.getString(cursor.getColumnIndex("geotag")));
            addressInfo.setType(cursor.getString(cursor.getColumnIndex("addressType")));
            addressInfo.setMapLocation(cursor.getString(cursor.getColumnIndex("maplocation")));
            addressInfo.setVerified(!TextUtils.isEmpty(addressInfo.getPincode()));
            addresses.add(addressInfo);
        }
        cursor.close();
    }

    /**
     * Writes the personal fields into the card row and replaces its addresses with the ones that
     * have a pincode.
     */
    private void savePersonalCard() {
        ContentValues values = new ContentValues();
        values.put("salutation", salutationSpinner.getSelectedItem().toString());
        values.put("name", firstNameInput.getText().toString().trim());
        values.put("middlename", middleNameInput.getText().toString().trim());
        values.put("lastname", lastNameInput.getText().toString().trim());
        values.put("suffix", suffixInput.getText().toString().trim());
        values.put("emergencyName", emergencyNameInput.getText().toString().trim());
        values.put("emergencyNumber", emergencyNumberInput.getText().toString().trim());
        values.put("birthdate", birthDate);
        values.put("bloodGroup", bloodGroupView.getText().toString());
        MyApplication.getDatabase().db.update("card", values, "cardid = ?", new String[]{cardId});

        MyApplication.getDatabase().db.delete("address", "cardid = ?", new String[]{cardId});
        for (AddressInfo addressInfo : addresses) {
            if (TextUtils.isEmpty(addressInfo.getPincode())) {
                continue;
            }
            ContentValues address = new ContentValues();
            address.put("cardid", cardId);
            address.put("buildingNameNumber", addressInfo.getBuildingNamenumber());
            address.put("landMark", addressInfo.getLandmark());
            address.put("street", addressInfo.getStreet());
            address.put("area", addressInfo.getArea());
            address.put("city", addressInfo.getCity());
            address.put("state", addressInfo.getState());
            address.put("country", addressInfo.getCountry());
            address.put("pincode", addressInfo.getPincode());
            address.put("geotag", addressInfo.getGeotag());
            address.put("addressType", addressInfo.getType());
            address.put("maplocation", addressInfo.getMapLocation());
            MyApplication.getDatabase().db.insert("address", null, address);
        }
    }

    private void showDatePicker() {
        final Calendar dobCalendar = Calendar.getInstance();
        dobCalendar.set(1990, 5, 15);
        DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dobCalendar.set(year, monthOfYear, dayOfMonth);
                birthDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dobCalendar.getTime());
                dobView.setText(AppUtils.formatDate(birthDate));
            }
        }, dobCalendar.get(Calendar.YEAR), dobCalendar.get(Calendar.MONTH), dobCalendar.get(Calendar.DAY_OF_MONTH));
        datePicker.getDatePicker().setMaxDate(AppUtils.getYesterdayMillis());
        datePicker.show();
    }

    /**
     * Opens the pincode dialog for the address row at position; a unique result fills the row at
     * once (PincodeWatcher), several are offered as suggestions.
     */
    private void showPincodeDialog(final int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_input_pincode);
        final RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.layout_area);
        final ListView list = (ListView) dialog.findViewById(R.id.list_junk);
        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_address);
        final EditText input = (EditText) dialog.findViewById(R.id.editTextDialogUserInput);
        final ArrayAdapter<String> suggestions = new ArrayAdapter<>(this, R.layout.utils_spam_reason_row);
        list.setAdapter(suggestions);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {
                if (addressSuggestions == null) {
                    return;
                }
                AddressResponse.AddressInfo result = addressSuggestions.get(itemPosition);
                pendingAddress = new AddressInfo();
                pendingAddress.setType(getString(R.string.text_home));
                pendingAddress.setPincode(result.getPincode());
                pendingAddress.setArea(AppUtils.toTitleCase(result.getArea()));
                pendingAddress.setCity(AppUtils.toTitleCase(result.getCity()));
                pendingAddress.setState(AppUtils.toTitleCase(result.getState()));
                pendingAddress.setCountry("India");
                pendingAddress.setMapArea(ActivityAddBizCard.formatAddress(result));
                pendingAddress.setShortAddress(addresses.get(position).getShortAddress());
                pendingAddress.setVerified(true);
                pendingAddress.setDefaultAddress(true);
                addresses.set(position, pendingAddress);
                updateAddressList();
                dialog.dismiss();
            }
        });
        input.addTextChangedListener(new PincodeWatcher(this, input, progressBar, layout, position, dialog, suggestions));
        ((ImageView) dialog.findViewById(R.id.bottom_sheet_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // PincodeWatcher skips its first change: prime it with the row's current pincode.
        input.setText(addresses.get(position).getPincode());
    }

    /**
     * Keeps one empty home row at the end of the list for the next address.
     */
    final void updateAddressList() {
        if (addresses.isEmpty() || !TextUtils.isEmpty(addresses.get(addresses.size() - 1).getPincode())) {
            AddressInfo addressInfo = new AddressInfo();
            addressInfo.setType(getString(R.string.text_home));
            addresses.add(addressInfo);
        }
        adapter.notifyDataSetChanged();
    }

    final boolean isActivityAlive() {
        return !isFinishing() && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed());
    }

    public void setBloodGroup(String bloodGroup) {
        bloodGroupView.setText(bloodGroup);
    }

    /**
     * SocialTypeDialogFragment's callbacks. This form hides the social section (card_social), so
     * the sheet is never opened from here and a choice needs no row to fill.
     */
    public void onFacebookLinkTypeSelected(String type) {
    }

    public void onSocialLinkTypeSelected(String type) {
    }

    /**
     * Same handling as ActivityAddBizCard$29$1, but for the personal card: it writes into
     * pendingAddress with the home type.
     */
    static class PincodeLookupCallback implements Callback<AddressResponse> {
        final PincodeWatcher outer;
        final String enteredPincode;
        private String area;
        private String city;
        private String country;
        private String locality;

        PincodeLookupCallback(final PincodeWatcher outer, final String enteredPincode) {
            this.outer = outer;
            this.enteredPincode = enteredPincode;
        }

        @Override
        public void onResponse(final Call<AddressResponse> call, final Response<AddressResponse> response) {
            // Once the activity's context is cleared, the response is dropped before any field is
            // touched.
            if (this.outer.activity.context == null) {
                return;
            }
            AddressResponse pincodeResponse;
            // Responses that arrive after the activity is gone, or with no target row (-1), are
            // ignored.
            if (this.outer.activity.isActivityAlive() && this.outer.index != -1) {
                this.outer.activity.pendingAddress = null;
                // Starts from an unverified home address holding the typed pincode. It stays that way
                // unless exactly one result is found below.
                this.outer.activity.pendingAddress = new AddressInfo();
                this.outer.activity.pendingAddress.setType(this.outer.activity.getString(R.string.text_home));
                this.outer.activity.pendingAddress.setPincode(this.enteredPincode);
                this.outer.activity.pendingAddress.setVerified(false);
                this.outer.activity.addressSuggestions = null;
                this.outer.pincodeField.setError(null);
                this.outer.pincodeField.setEnabled(true);
                if ((pincodeResponse = response.body()) != null && response.isSuccessful()) {
                    if (pincodeResponse.getMessageData().getAddresses() != null) {
                        if (pincodeResponse.getMessageData().getAddresses().size() > 0) {
                            if (pincodeResponse.getMessageData().getAddresses().size() == 1) {
                                // area holds the result's city, city its state and locality its area.
                                // The setters below map them back the same way.
                                this.area = pincodeResponse.getMessageData().getAddresses().get(0).getCity();
                                this.city = pincodeResponse.getMessageData().getAddresses().get(0).getState();
                                this.locality = pincodeResponse.getMessageData().getAddresses().get(0).getArea();
                                final String pincode = pincodeResponse.getMessageData().getAddresses().get(0).getPincode();
                                String region = "";
                                String area = "";
                                // Parts made only of digits are dropped. An empty string does not
                                // match the pattern and is kept.
                                if (this.locality.matches("^[0-9]+$")) {
                                    this.locality = "";
                                } else {
                                    this.locality = AppUtils.toTitleCase(this.locality);
                                }
                                if (this.area.matches("^[0-9]+$")) {
                                    this.area = "";
                                } else {
                                    area = AppUtils.toTitleCase(this.area) + ", ";
                                }
                                if (!TextUtils.isEmpty(pincode)) {
                                    if (!TextUtils.isEmpty(area)) {
                                        area = area + pincode + ". ";
                                    } else {
                                        area = pincode + ". ";
                                    }
                                }
                                if (this.city.matches("^[0-9]+$")) {
                                    this.city = "";
                                } else {
                                    region = AppUtils.toTitleCase(this.city);
                                }
                                this.country = "India";
                                if (this.country.matches("^[0-9]+$")) {
                                    this.country = "";
                                } else if (!TextUtils.isEmpty(region)) {
                                    region = region + ", " + AppUtils.toTitleCase(this.country);
                                } else {
                                    region = AppUtils.toTitleCase(this.country);
                                }
                                // With title-cased city C, pincode P and state S this gives "C, P. S,
                                // India". With an all-digit city it gives "P. S, India".
                                String mapArea;
                                if (!TextUtils.isEmpty(area)) {
                                    mapArea = area + region;
                                } else {
                                    mapArea = region;
                                }
                                this.outer.activity.pendingAddress.setPincode(pincode);
                                this.outer.activity.pendingAddress.setVerified(true);
                                this.outer.activity.pendingAddress.setMapArea(mapArea);
                                // Keeps the short address already entered for this row, since the
                                // whole row is replaced.
                                this.outer.activity.pendingAddress.setShortAddress(this.outer.activity.addresses.get(this.outer.index).getShortAddress());
                                this.outer.activity.pendingAddress.setFormattedAddress("");
                                if (!TextUtils.isEmpty(this.locality)) {
                                    this.outer.activity.pendingAddress.setArea(this.locality);
                                }
                                if (!TextUtils.isEmpty(this.area)) {
                                    this.outer.activity.pendingAddress.setCity(this.area);
                                }
                                if (!TextUtils.isEmpty(this.city)) {
                                    this.outer.activity.pendingAddress.setState(this.city);
                                }
                                if (!TextUtils.isEmpty(this.country)) {
                                    this.outer.activity.pendingAddress.setCountry(this.country);
                                }
                                this.outer.activity.pendingAddress.setDefaultAddress(true);
                                this.outer.activity.addresses.set(this.outer.index, this.outer.activity.pendingAddress);
                                this.outer.activity.updateAddressList();
                                // Only this single-result path closes the dialog.
                                this.outer.progressBar.setVisibility(View.GONE);
                                this.outer.dialog.dismiss();
                            } else {
                                // With several results, the list is shown as suggestions and the
                                // dialog stays open for a choice.
                                this.outer.activity.addressSuggestions = pincodeResponse.getMessageData().getAddresses();
                                this.outer.adapter.clear();
                                for (int i = 0; i < this.outer.activity.addressSuggestions.size(); ++i) {
                                    this.outer.adapter.add(ActivityAddBizCard.formatAddress(this.outer.activity.addressSuggestions.get(i)));
                                }
                                this.outer.adapter.notifyDataSetChanged();
                                this.outer.layout.setVisibility(View.VISIBLE);
                                this.outer.progressBar.setVisibility(View.GONE);
                            }
                        } else {
                            // Zero results only stop the progress bar. No error is shown.
                            this.outer.progressBar.setVisibility(View.GONE);
                        }
                    } else {
                        // A missing result list, or a failed or empty response, marks the pincode
                        // invalid.
                        this.outer.pincodeField.setError(this.outer.activity.getString(R.string.invalid_pincode));
                        this.outer.progressBar.setVisibility(View.GONE);
                    }
                } else {
                    this.outer.pincodeField.setError(this.outer.activity.getString(R.string.invalid_pincode));
                    this.outer.progressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onFailure(final Call<AddressResponse> call, final Throwable t) {
            // Same context guard as onResponse. Otherwise a failed call clears any error and
            // re-enables the field.
            if (this.outer.activity.context == null) {
                return;
            }
            this.outer.pincodeField.setError(null);
            this.outer.pincodeField.setEnabled(true);
            this.outer.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Watches the pincode field of the personal card's address dialog and starts a lookup once exactly
     * six characters are present.
     */
    static class PincodeWatcher implements TextWatcher {
        final ActivityEditPersonalCard activity;
        final EditText pincodeField;
        final ProgressBar progressBar;
        final RelativeLayout layout;
        final int index;
        final Dialog dialog;
        final ArrayAdapter adapter;
        boolean primed;

        PincodeWatcher(final ActivityEditPersonalCard activity, final EditText pincodeField, final ProgressBar progressBar, final RelativeLayout layout, final int index, final Dialog dialog, final ArrayAdapter adapter) {
            this.activity = activity;
            this.pincodeField = pincodeField;
            this.progressBar = progressBar;
            this.layout = layout;
            this.index = index;
            this.dialog = dialog;
            this.adapter = adapter;
            this.primed = false;
        }

        @Override
        public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
        }

        @Override
        public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
        }

        @Override
        public void afterTextChanged(final Editable text) {
            // The first change only primes the watcher; later 6-digit entries trigger the lookup
            if (text.length() == 6 && this.primed) {
                if (this.activity.app.isNetworkAvailable()) {
                    // The field stays disabled until the callback re-enables it, so no second lookup
                    // starts while one is pending.
                    this.pincodeField.setEnabled(false);
                    this.progressBar.setVisibility(View.VISIBLE);
                    final String pincode = text.toString();
                    // Hides the previous suggestion list before the new request.
                    this.layout.setVisibility(View.GONE);
                    AppUtils.fetchAddressByPincode(this.activity, pincode, new PincodeLookupCallback(this, pincode));
                } else {
                    this.activity.app.showNoConnectionDialog(this.activity);
                }
            }
            this.primed = true;
        }
    }
}
