/*
 * Collects a postal address from the user and returns it to the calling screen as result extras. A
 * six-character pincode is looked up through AppUtils; the result fills the city line and map
 * label, may open a dialog to choose between several areas, and is then geocoded, with
 * LocationUpdateHandler storing the coordinates and redrawing the marker. Typed street text asks a
 * places autocomplete web service for suggestions. The address fields are written by the launch
 * intent, a broadcast receiver, the geocoding handler and the map picker result. A
 * pincode-validity flag kept in SharedPreferences decides whether the user may finish or open the
 * map picker.
 */
package com.lorraren.mapandaddress;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.AddressResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.LocationTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the connection-failure listener for the auto-managed Places client, as the ready
 * callback for the embedded map fragment, and as the LocationTracker callback. All address state
 * lives in instance fields, so every callback below reads and writes the same values.
 */
public class ActivityAddressBasicInfo extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback, LocationTracker.LocationCallback {

    /**
     * Both location permissions are requested together only on the rationale path of
     * requestPermissionWithRationale; the other path requests a single permission.
     */
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Address components are shared by the launch intent, dataReceiver, LocationUpdateHandler and
     * finishWithResult. finishWithResult sends back only the ones that are non-empty.
     */
    private String buildingNo;
    private String featureName;
    private String subLocality;
    private String thoroughfare;
    private String city;
    private String postalCode;
    private String state;
    private String country;
    /**
     * Free-text map label. The string resource text_no_map_location is shown in its place when
     * there is none, and it is mapped back to "" wherever the label is read.
     */
    private String mapLocation;
    /**
     * Boxed coordinates stay null when the activity is started without extras. A value of 0 in
     * either one means "no position": updateMapMarker and initLocation then draw no marker.
     */
    private Double latitude;
    private Double longitude;
    private EditText pincodeField;
    private EditText searchField;
    private TextView cityStateCountryView;
    private TextView mapLocationView;
    private ImageView clearSearchButton;
    private LinearLayout suggestionContainer;
    /**
     * Makes the pincode watcher skip its first change event. Only later changes that leave exactly
     * six characters start a lookup.
     */
    private boolean pincodeTextInitialized = false;
    /**
     * False means "the next search-field change is programmatic": the watcher then skips the
     * autocomplete query and sets the flag back to true. Code clears it before every setText on
     * searchField that should not start a query.
     */
    private boolean addressTextChanged = false;
    private GoogleMap mMap;
    private Context mContext;
    private ProgressDialog progressDialog;
    /**
     * Starts at 0 and is replaced only by a launch extra other than -1, so it never holds -1 when
     * setupViews checks it. childIndexView therefore always gets a number, which finishWithResult
     * parses back.
     */
    private int childIndex = 0;
    private TextView childIndexView;
    private LocationTracker locationTracker;
    /**
     * Private preferences that hold the pincode-validity flag. onCreate overwrites the flag on
     * every launch, so a value left by an earlier screen never carries over.
     */
    private SharedPreferences prefs;
    /**
     * Results of the most recent pincode lookup. They are reset to "" on any failure and copied
     * into city, state and country only when they are non-empty.
     */
    private String locality;
    private String stateName;
    private String countryName;
    private String buildingArea;
    private MyApplication myApp;
    /**
     * Handles "data" broadcasts sent through the application's broadcast manager. A non-empty
     * "data" text replaces the map label. Every other component and both coordinates are
     * overwritten even when the extra is absent (null, or 0 for the doubles), and then the marker
     * is redrawn.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            if (!data.equalsIgnoreCase("")) {
                mapLocationView.setText(data);
            }
            featureName = intent.getStringExtra("featurename");
            subLocality = intent.getStringExtra("sublocality");
            thoroughfare = intent.getStringExtra("thoroughfare");
            city = intent.getStringExtra("city");
            postalCode = intent.getStringExtra("postalcode");
            state = intent.getStringExtra("state");
            country = intent.getStringExtra("country");
            // getDoubleExtra falls back to 0, which updateMapMarker treats as "no marker", so a
            // broadcast without coordinates clears the map.
            latitude = intent.getDoubleExtra("lat", 0);
            longitude = intent.getDoubleExtra("long", 0);
            updateMapMarker();
        }
    };
    /**
     * Clearing the search text also empties and hides the suggestion list, so stale suggestions
     * never stay visible.
     */
    private final View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == clearSearchButton) {
                searchField.setText("");
                suggestionContainer.removeAllViews();
                suggestionContainer.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Stops the offline dialog from stacking up on every keystroke. It is cleared after a dialog
     * is shown and set again when the user presses OK or when a later change finds the network
     * available.
     */
    private boolean noConnectionDialogAllowed = true;
    private final TextWatcher addressWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The clear button appears only for text longer than three characters. For example,
            // "12A" hides it and "12AB" shows it.
            if (editable != null && editable.toString().length() > 3) {
                clearSearchButton.setVisibility(View.VISIBLE);
            } else {
                clearSearchButton.setVisibility(View.GONE);
            }
            String queryString = "";
            // Offline changes never start a query. At most one no-connection dialog is shown until
            // it is dismissed or the network returns.
            if (myApp.isNetworkAvailable()) {
                // Queries only for non-empty text that the user changed. Programmatic fills made
                // with addressTextChanged cleared are skipped.
                if (editable != null && editable.toString().length() > 0 && addressTextChanged) {
                    if (cityStateCountryView.getText().toString().length() > 0) {
                        // The city line is appended unless it still shows its placeholder. For
                        // example, "12 Main St" with a city line of "Springfield, North" queries
                        // "12 Main St, Springfield, North". With the placeholder showing, the
                        // query becomes "12 Main St, " with nothing after the comma.
                        String cityStr = (cityStateCountryView.getText().toString().equalsIgnoreCase(getString(R.string.text_city_state_country))) ? "" : cityStateCountryView.getText().toString();
                        queryString = editable.toString() + ", " + cityStr;
                    } else {
                        queryString = editable.toString();
                    }
                    // Each qualifying keystroke starts a new background task. Earlier tasks are
                    // not cancelled, so each one that finishes replaces the suggestion list in
                    // turn.
                    PlacesAutocompleteTask currentTask = new PlacesAutocompleteTask(ActivityAddressBasicInfo.this, queryString);
                    currentTask.execute();
                }
                // Set again after every online change, so only the single change right after a
                // programmatic fill is skipped.
                addressTextChanged = true;
                noConnectionDialogAllowed = true;
            } else if (noConnectionDialogAllowed) {
                // network is unavailable
                showNoConnectionDialog(ActivityAddressBasicInfo.this);
                noConnectionDialogAllowed = false;
            }
        }
    };
    /**
     * Consumes a Places PlaceBuffer. The buffer is released on both the failure path and the
     * success path. On success, the first place's address becomes the map label and its
     * coordinates move the marker.
     */
    private com.google.android.gms.common.api.ResultCallback<com.google.android.gms.location.places.PlaceBuffer> placeResultCallback = new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.location.places.PlaceBuffer>() {
        @Override
        public void onResult(com.google.android.gms.location.places.PlaceBuffer placeBuffer) {
            if (!placeBuffer.getStatus().isSuccess()) {
                placeBuffer.release();
                return;
            }
            // Only the first place in the buffer is used. Any others are ignored.
            com.google.android.gms.location.places.Place place = placeBuffer.get(0);
            String address = place.getAddress().toString();
            mapLocationView.setText(address);
            AppUtils.hideKeyboard(ActivityAddressBasicInfo.this);
            LatLng latLng = place.getLatLng();
            latitude = latLng.latitude;
            longitude = latLng.longitude;
            updateMapMarker();
            placeBuffer.release();
        }
    };

    /**
     * Sets up the location tracker and preferences before reading the extras, because
     * setPincodeValid below writes through prefs. It then builds the views from the fields loaded
     * here and asks for the map.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_address_basic_info);
        mContext = this;
        locationTracker = new LocationTracker(getApplicationContext());
        locationTracker.buildApiClient(this);
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        // GoogleAPIClient for places auto complete
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(com.google.android.gms.location.places.Places.GEO_DATA_API)
                .build();

        googleApiClient.connect();
        if (getIntent().getExtras() != null) {
            buildingNo = getIntent().getStringExtra("buildingno");
            featureName = getIntent().getStringExtra("featurename");
            subLocality = getIntent().getStringExtra("sublocality");
            thoroughfare = getIntent().getStringExtra("thoroughfare");
            city = getIntent().getStringExtra("city");
            postalCode = getIntent().getStringExtra("postalcode");
            state = getIntent().getStringExtra("state");
            country = getIntent().getStringExtra("country");
            mapLocation = getIntent().getStringExtra("maplocation");
            latitude = getIntent().getDoubleExtra("lat", 0);
            longitude = getIntent().getDoubleExtra("long", 0);
            // The child index is read twice so that a missing extra (-1) leaves the default 0 in
            // place.
            if (getIntent().getIntExtra("childindex", -1) != -1) {
                childIndex = getIntent().getIntExtra("childindex", -1);
            }

            // The validity flag is false only when every text component is empty and both
            // coordinates are 0. An intent carrying any single component, or a non-zero
            // coordinate, counts as already having a valid pincode, so the user can finish without
            // a fresh lookup.
            if (TextUtils.isEmpty(buildingNo) && TextUtils.isEmpty(featureName) &&
                    TextUtils.isEmpty(subLocality) && TextUtils.isEmpty(thoroughfare)
                    && TextUtils.isEmpty(city) && TextUtils.isEmpty(state)
                    && TextUtils.isEmpty(country) && TextUtils.isEmpty(mapLocation)
                    && latitude == 0 && longitude == 0) {
                setPincodeValid(false);
            } else {
                setPincodeValid(true);
            }
        } else {
            setPincodeValid(false);
        }
        // Must come after the extras are read, because setupViews copies those fields into the
        // pincode, search, city and map-label views.
        setupToolbar();
        setupViews();
        invalidateOptionsMenu();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_address);
        toolbar.setTitle(getString(R.string.text_address_details));
        toolbar.setTitleTextColor(ContextCompat.getColor(mContext,android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_address, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                AppUtils.hideKeyboard(this);
                onBackPressed();
                return true;

            // Does the same as tapping tvSetAddress: the length check in validateInput first, then
            // the stored validity flag, before the result is returned.
            case R.id.menu_select:
                if (validateInput()) {
                    if (prefs.getBoolean(getString(R.string.pref_isValidPincode), false)) {
                        finishWithResult();
                    } else {
                        pincodeField.setError(getString(R.string.invalid_pincode));
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * apply() writes asynchronously but updates the in-memory preferences at once, so later
     * getBoolean calls in this activity see the new value straight away.
     */
    private void setPincodeValid(boolean validPincode) {
        prefs.edit().putBoolean(getString(R.string.pref_isValidPincode), validPincode).apply();
    }

    /**
     * Looks up the views and wires their listeners, then fills them from the fields set in
     * onCreate. Because of the order of the listener calls, the prefilled search text goes through
     * addressWatcher while the prefilled pincode does not reach its watcher.
     */
    private void setupViews() {
        // finish() only schedules the activity to close, so the rest of this method still runs
        // when Play services are unavailable.
        if (!checkPlayServices()) {
            finish();
        }
        // myApp must be set before any watcher fires, because both watchers call
        // isNetworkAvailable on it.
        myApp = (MyApplication) getApplicationContext();
        pincodeField = (EditText) findViewById(R.id.edittext_pincode);
        searchField = (EditText) findViewById(R.id.search_address_txt);
        cityStateCountryView = (TextView) findViewById(R.id.textViewPinCode);
        TextView addressTextView = (TextView) findViewById(R.id.tvSetAddress);
        addressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    if (prefs.getBoolean(getString(R.string.pref_isValidPincode), false)) {
                        finishWithResult();
                    } else {
                        pincodeField.setError(getString(R.string.invalid_pincode));
                    }
                }
            }
        });
        clearSearchButton = (ImageView) findViewById(R.id.imageview_home_contacts_clear_search);
        suggestionContainer = (LinearLayout) findViewById(R.id.linear_View);
        clearSearchButton.setOnClickListener(clearClickListener);
        ImageView markerImage = (ImageView) findViewById(R.id.map_address_marker_select);
        mapLocationView = (TextView) findViewById(R.id.txtMapLocation);
        TextView editMapLocationButton = (TextView) findViewById(R.id.txt_edit_map_location);
        RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.frmae_map);
        childIndexView = (TextView) findViewById(R.id.textviewChildIndex);
        // The search field accepts only characters allowed by AppUtils.symbolTextFilterExtra.
        searchField.setFilters(new InputFilter[]{AppUtils.symbolTextFilterExtra});
        // Tapping the search field hides any open suggestions.
        searchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                suggestionContainer.removeAllViews();
                suggestionContainer.setVisibility(View.GONE);
            }
        });
        // Always true here, because childIndex starts at 0 and is never set to -1.
        if (childIndex != -1) {
            childIndexView.setText("" + childIndex);
        }
        // The watcher is attached before searchField is filled from buildingNo below. That first
        // fill runs while addressTextChanged is still false, so it starts no autocomplete query.
        searchField.addTextChangedListener(addressWatcher);
        // Registered here and unregistered in onDestroy.
        myApp.getBroadcastManager().registerReceiver(dataReceiver, new IntentFilter("data"));
        // The map label, the map frame, the edit link and the marker image all open the same map
        // picker. It opens only once the pincode flag is true.
        mapLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMapPicker();
            }
        });
        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMapPicker();
            }
        });
        editMapLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMapPicker();
            }
        });
        markerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMapPicker();
            }
        });

        // The pincode is filled before its watcher is attached, so a prefilled postal code does
        // not start a lookup.
        if (!TextUtils.isEmpty(postalCode)) {
            pincodeField.setText(postalCode);
        } else {
            pincodeField.setHint(getString(R.string.text_enter_pincode));
        }
        // Builds the "City, State, Country" line from the non-empty parts, title-cased, with a
        // comma only between parts that are present. Empty parts are stored back as "", so later
        // code never sees null here. For example, an empty city with state "North" and country
        // "South" gives "North, South".
        String cityStateCountryText = "";
        if (TextUtils.isEmpty(city)) {
            city = "";
        } else {
            cityStateCountryText = AppUtils.toTitleCase(city);
        }
        if (TextUtils.isEmpty(state)) {
            state = "";
        } else {
            if (!TextUtils.isEmpty(cityStateCountryText)) {
                cityStateCountryText += ", " + AppUtils.toTitleCase(state);
            } else {
                cityStateCountryText = AppUtils.toTitleCase(state);
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = "";
        } else {
            if (!TextUtils.isEmpty(cityStateCountryText)) {
                cityStateCountryText += ", " + AppUtils.toTitleCase(country);
            } else {
                cityStateCountryText = AppUtils.toTitleCase(country);
            }
        }
        if (!TextUtils.isEmpty(cityStateCountryText)) {
            cityStateCountryView.setText(cityStateCountryText);
        } else {
            cityStateCountryView.setText(getString(R.string.text_city_state_country));
        }
        // A prefilled building number passes through addressWatcher. That turns on the clear
        // button for more than three characters, and the change re-arms addressTextChanged.
        if (!TextUtils.isEmpty(buildingNo)) {
            searchField.setText(buildingNo);
        } else {
            searchField.setHint(getString(R.string.text_address));
        }
        if (!TextUtils.isEmpty(mapLocation)) {
            mapLocationView.setText(mapLocation);
        } else {
            mapLocationView.setText(getString(R.string.text_no_map_location));
        }
        // The map loads asynchronously. Until onMapReady stores mMap, updateMapMarker does
        // nothing.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.address_map);
        mapFragment.getMapAsync(ActivityAddressBasicInfo.this);
        pincodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                suggestionContainer.removeAllViews();
                suggestionContainer.setVisibility(View.GONE);
            }
        });
        // Gaining focus hides suggestions as well, covering focus moves by keyboard that are not
        // clicks.
        pincodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    suggestionContainer.removeAllViews();
                    suggestionContainer.setVisibility(View.GONE);
                }
            }
        });
        pincodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A lookup starts only when the text is exactly six characters and the first
                // change event has passed. Typing a seventh character does nothing, and deleting
                // back to six starts a new lookup.
                if (s.length() == 6 && pincodeTextInitialized) {
                    if (myApp.isNetworkAvailable()) {
                        fetchPlaceByPincode(s.toString());
                    } else {
                        //no connection
                        showNoConnectionDialog(mContext);
                    }
                }
                pincodeTextInitialized = true;
            }
        });

        // The keyboard search action queries autocomplete directly. It is not gated by
        // addressTextChanged, and it appends the city line exactly as shown.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (myApp.isNetworkAvailable()) {
                        if (searchField.getText() != null && searchField.getText().toString().length() > 0) {
                            String queryString;
                            if (cityStateCountryView.getText().toString().length() > 0) {
                                queryString = searchField.getText().toString() + ", " + cityStateCountryView.getText().toString();
                            } else {
                                queryString = searchField.getText().toString();
                            }
                            PlacesAutocompleteTask currentTask = new PlacesAutocompleteTask(ActivityAddressBasicInfo.this, queryString);
                            currentTask.execute();
                        }
                    } else {
                        //no connection
                        showNoConnectionDialog(mContext);
                    }
                }
                // Returning false lets the keyboard's default handling of the action go on.
                return false;
            }
        });
    }

    /**
     * Opens the map screen only when the pincode flag is true; otherwise the tap does nothing. It
     * passes the current coordinates and label, with the placeholder label sent as "". Request
     * code 2 is the one onActivityResult handles.
     */
    private void openMapPicker() {

        if (prefs.getBoolean(getString(R.string.pref_isValidPincode), false)) {
            Intent mapIntent = new Intent(ActivityAddressBasicInfo.this, ActivityAddressWithMap.class);
            mapIntent.putExtra("lat", latitude);
            mapIntent.putExtra("long", longitude);
            String maploc = mapLocationView.getText().toString();
            if (!TextUtils.isEmpty(maploc)) {
                if (maploc.equalsIgnoreCase(getString(R.string.text_no_map_location))) {
                    mapIntent.putExtra("maplocation", "");
                } else {
                    mapIntent.putExtra("maplocation", maploc);
                }
            } else {
                mapIntent.putExtra("maplocation", "");
            }
            startActivityForResult(mapIntent, 2);
        }
    }

    /**
     * Shows a progress dialog and looks up the pincode through AppUtils. One matching area fills
     * the views at once. Several matches open a chooser dialog, whose buttons do the same fill for
     * the chosen entry. The progress dialog stays open until updateMapMarker runs after geocoding,
     * or until a failure path hides it.
     */
    private void fetchPlaceByPincode(String pincode) {
        showProgress();
        AppUtils.fetchAddressByPincode(mContext, pincode, new Callback<AddressResponse>() {
            @Override
            public void onResponse(Call<AddressResponse> call, Response<AddressResponse> response) {
                // Skips the response when no context is held.
                if (mContext == null) return;
                final AddressResponse addressResponse;
                if (response.body() != null && response.isSuccessful()) {
                    addressResponse = response.body();
                    // A null address list falls into the invalid-pincode branch below. A non-null
                    // but empty list matches neither branch.
                    if (addressResponse != null && addressResponse.getMessageData().getAddresses() != null) {
                        if (addressResponse.getMessageData().getAddresses().size() > 0) {
                            // The first entry's city and state are read before branching, so the
                            // copy into city and state at the end of this method uses entry 0,
                            // even while the area dialog is still open.
                            locality = addressResponse.getMessageData().getAddresses().get(0).getCity();
                            stateName = addressResponse.getMessageData().getAddresses().get(0).getState();
                            /* Only single Response found in the response */
                            if (addressResponse.getMessageData().getAddresses().size() == 1) {
                                buildingArea = addressResponse.getMessageData().getAddresses().get(0).getArea();
                                String combinedAddress = "";
                                String cityStateText = "";
                                // Components made only of digits are dropped from both texts. For
                                // example, area "Park Road", city "Springfield" and state "North"
                                // give "Park Road, Springfield, North" plus the fixed country for
                                // the map label, and "Springfield, North" plus the country for the
                                // city line, assuming toTitleCase leaves already capitalised words
                                // unchanged.
                                if (buildingArea.matches("^[0-9]+$")) {
                                    buildingArea = "";
                                } else {
                                    combinedAddress = AppUtils.toTitleCase(buildingArea);
                                    buildingArea = AppUtils.toTitleCase(buildingArea);
                                }
                                if (locality.matches("^[0-9]+$")) {
                                    locality = "";
                                } else {
                                    combinedAddress += ", " + AppUtils.toTitleCase(locality);
                                    cityStateText = AppUtils.toTitleCase(locality);
                                }
                                if (stateName.matches("^[0-9]+$")) {
                                    stateName = "";
                                } else {
                                    if (!TextUtils.isEmpty(combinedAddress)) {
                                        combinedAddress += ", " + AppUtils.toTitleCase(stateName);
                                    } else {
                                        combinedAddress = AppUtils.toTitleCase(stateName);
                                    }
                                    if (!TextUtils.isEmpty(cityStateText)) {
                                        cityStateText += ", " + AppUtils.toTitleCase(stateName);
                                    } else {
                                        cityStateText = AppUtils.toTitleCase(stateName);
                                    }
                                }
                                // The country is a fixed literal here, so it is appended after the
                                // state in both texts.
                                countryName = "India";
                                if (countryName.matches("^[0-9]+$")) {
                                    countryName = "";
                                } else {
                                    if (!TextUtils.isEmpty(combinedAddress)) {
                                        combinedAddress += ", " + AppUtils.toTitleCase(countryName);
                                    } else {
                                        combinedAddress = AppUtils.toTitleCase(countryName);
                                    }
                                    if (!TextUtils.isEmpty(cityStateText)) {
                                        cityStateText += ", " + AppUtils.toTitleCase(countryName);
                                    } else {
                                        cityStateText = AppUtils.toTitleCase(countryName);
                                    }
                                }
                                // The postal code comes from the response entry, not from the
                                // field, and goes to geocoding together with the combined address.
                                String postalCode = addressResponse.getMessageData().getAddresses().get(0).getPincode();
                                // Geocoding reports back through LocationUpdateHandler, which
                                // redraws the marker. That redraw is what closes the progress
                                // dialog opened by fetchPlaceByPincode.
                                geocodeAndSave(combinedAddress, postalCode);
                                setPincodeValid(true);
                                cityStateCountryView.setVisibility(View.VISIBLE);
                                cityStateCountryView.setText(cityStateText);
                                if (!TextUtils.isEmpty(buildingArea)) {
                                    // The flag is cleared first so that putting the area into the
                                    // search field does not start an autocomplete query.
                                    addressTextChanged = false;
                                    searchField.setText(buildingArea);
                                }
                                mapLocationView.setText(combinedAddress);
                            } else {
                                final Dialog dialog = new Dialog(mContext);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_junk);
                                TextView junkReportsHeader = (TextView) dialog.findViewById(R.id.textview_junk_title);
                                final ListView junkList = (ListView) dialog.findViewById(R.id.list_junk);
                                Button cancelButton = (Button) dialog.findViewById(R.id.button_junk_cancel);
                                Button doneButton = (Button) dialog.findViewById(R.id.button_junk_report);
                                junkReportsHeader.setText(R.string.message_areas);
                                cancelButton.setText(R.string.text_cancel);
                                doneButton.setText(R.string.message_ok);
                                doneButton.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
                                cancelButton.setTextColor(ContextCompat.getColor(mContext, R.color.colorFontBlack));
                                doneButton.setBackgroundResource(R.drawable.round_positive_button);
                                cancelButton.setBackgroundResource(R.drawable.round_negative_button);
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext,
                                        R.layout.utils_spam_reason_row);
                                for (int i = 0; i < addressResponse.getMessageData().getAddresses().size(); i++) {
                                    adapter.add(addressResponse.getMessageData().getAddresses().get(i).getArea());
                                }
                                // Cancel does not dismiss without a choice: it applies the first
                                // entry exactly as the single-match path does, then closes the
                                // dialog.
                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        buildingArea = addressResponse.getMessageData().getAddresses().get(0).getArea();
                                        locality = addressResponse.getMessageData().getAddresses().get(0).getCity();
                                        stateName = addressResponse.getMessageData().getAddresses().get(0).getState();
                                        String combinedAddress = "";
                                        String cityStateText = "";
                                        if (buildingArea.matches("^[0-9]+$")) {
                                            buildingArea = "";
                                        } else {
                                            combinedAddress = AppUtils.toTitleCase(buildingArea);
                                            buildingArea = AppUtils.toTitleCase(buildingArea);
                                        }
                                        if (locality.matches("^[0-9]+$")) {
                                            locality = "";
                                        } else {
                                            combinedAddress += ", " + AppUtils.toTitleCase(locality);
                                            cityStateText = AppUtils.toTitleCase(locality);
                                        }
                                        if (stateName.matches("^[0-9]+$")) {
                                            stateName = "";
                                        } else {
                                            if (!TextUtils.isEmpty(combinedAddress)) {
                                                combinedAddress += ", " + AppUtils.toTitleCase(stateName);
                                            } else {
                                                combinedAddress = AppUtils.toTitleCase(stateName);
                                            }
                                            if (!TextUtils.isEmpty(cityStateText)) {
                                                cityStateText += ", " + AppUtils.toTitleCase(stateName);
                                            } else {
                                                cityStateText = AppUtils.toTitleCase(stateName);
                                            }
                                        }
                                        countryName = "India";
                                        if (countryName.matches("^[0-9]+$")) {
                                            countryName = "";
                                        } else {
                                            if (!TextUtils.isEmpty(combinedAddress)) {
                                                combinedAddress += ", " + AppUtils.toTitleCase(countryName);
                                            } else {
                                                combinedAddress = AppUtils.toTitleCase(countryName);
                                            }
                                            if (!TextUtils.isEmpty(cityStateText)) {
                                                cityStateText += ", " + AppUtils.toTitleCase(countryName);
                                            } else {
                                                cityStateText = AppUtils.toTitleCase(countryName);
                                            }
                                        }
                                        String postalCode = addressResponse.getMessageData().getAddresses().get(0).getPincode();
                                        geocodeAndSave(combinedAddress, postalCode);
                                        setPincodeValid(true);
                                        cityStateCountryView.setVisibility(View.VISIBLE);
                                        cityStateCountryView.setText(cityStateText);
                                        if (!TextUtils.isEmpty(buildingArea)) {
                                            addressTextChanged = false;
                                            searchField.setText(buildingArea);
                                        }
                                        mapLocationView.setText(combinedAddress);
                                        dialog.dismiss();
                                    }
                                });
                                // OK uses the checked row. Its position picks the area from the
                                // adapter and the city and state from the same index of the
                                // response. The postal code still comes from entry 0.
                                doneButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (junkList.getCheckedItemPosition() != ListView.INVALID_POSITION) {
                                            if (junkList.getCheckedItemPosition() != -1) {
                                                // Unlike the other paths, this area is put into the
                                                // search field as it came in; only the map label
                                                // gets the title-cased form.
                                                buildingArea = (String) junkList.getAdapter().getItem(junkList.getCheckedItemPosition());
                                                locality = addressResponse.getMessageData().getAddresses().get(junkList.getCheckedItemPosition()).getCity();
                                                stateName = addressResponse.getMessageData().getAddresses().get(junkList.getCheckedItemPosition()).getState();
                                                String combinedAddress = "";
                                                String cityStateText = "";
                                                if (buildingArea.matches("^[0-9]+$")) {
                                                    buildingArea = "";
                                                } else {
                                                    combinedAddress = AppUtils.toTitleCase(buildingArea);
                                                }
                                                if (locality.matches("^[0-9]+$")) {
                                                    locality = "";
                                                } else {
                                                    combinedAddress += ", " + AppUtils.toTitleCase(locality);
                                                    cityStateText = AppUtils.toTitleCase(locality);
                                                }
                                                if (stateName.matches("^[0-9]+$")) {
                                                    stateName = "";
                                                } else {
                                                    if (!TextUtils.isEmpty(combinedAddress)) {
                                                        combinedAddress += ", " + AppUtils.toTitleCase(stateName);
                                                    } else {
                                                        combinedAddress = AppUtils.toTitleCase(stateName);
                                                    }
                                                    if (!TextUtils.isEmpty(cityStateText)) {
                                                        cityStateText += ", " + AppUtils.toTitleCase(stateName);
                                                    } else {
                                                        cityStateText = AppUtils.toTitleCase(stateName);
                                                    }
                                                }
                                                countryName = "India";
                                                if (countryName.matches("^[0-9]+$")) {
                                                    countryName = "";
                                                } else {
                                                    if (!TextUtils.isEmpty(combinedAddress)) {
                                                        combinedAddress += ", " + AppUtils.toTitleCase(countryName);
                                                    } else {
                                                        combinedAddress = AppUtils.toTitleCase(countryName);
                                                    }
                                                    if (!TextUtils.isEmpty(cityStateText)) {
                                                        cityStateText += ", " + AppUtils.toTitleCase(countryName);
                                                    } else {
                                                        cityStateText = AppUtils.toTitleCase(countryName);
                                                    }
                                                }
                                                String postalCode = addressResponse.getMessageData().getAddresses().get(0).getPincode();
                                                geocodeAndSave(combinedAddress, postalCode);
                                                setPincodeValid(true);
                                                cityStateCountryView.setVisibility(View.VISIBLE);
                                                cityStateCountryView.setText(cityStateText);
                                                if (!TextUtils.isEmpty(buildingArea)) {
                                                    addressTextChanged = false;
                                                    searchField.setText(buildingArea);
                                                }
                                                mapLocationView.setText(combinedAddress);
                                                dialog.dismiss();
                                            }
                                        } else {
                                            if (myApp.isNetworkAvailable()) {
                                                if (junkList.getCount() > 0) {
                                                    buildingArea = (String) junkList.getAdapter().getItem(0);
                                                    locality = addressResponse.getMessageData().getAddresses().get(0).getCity();
                                                    stateName = addressResponse.getMessageData().getAddresses().get(0).getState();
                                                    String combinedAddress = "";
                                                    String cityStateText = "";
                                                    if (buildingArea.matches("^[0-9]+$")) {
                                                        buildingArea = "";
                                                    } else {
                                                        combinedAddress = AppUtils.toTitleCase(buildingArea);
                                                    }
                                                    if (locality.matches("^[0-9]+$")) {
                                                        locality = "";
                                                    } else {
                                                        combinedAddress += ", " + AppUtils.toTitleCase(locality);
                                                        cityStateText = AppUtils.toTitleCase(locality);
                                                    }
                                                    if (stateName.matches("^[0-9]+$")) {
                                                        stateName = "";
                                                    } else {
                                                        if (!TextUtils.isEmpty(combinedAddress)) {
                                                            combinedAddress += ", " + AppUtils.toTitleCase(stateName);
                                                        } else {
                                                            combinedAddress = AppUtils.toTitleCase(stateName);
                                                        }
                                                        if (!TextUtils.isEmpty(cityStateText)) {
                                                            cityStateText += ", " + AppUtils.toTitleCase(stateName);
                                                        } else {
                                                            cityStateText = AppUtils.toTitleCase(stateName);
                                                        }
                                                    }
                                                    countryName = "India";
                                                    if (countryName.matches("^[0-9]+$")) {
                                                        countryName = "";
                                                    } else {
                                                        if (!TextUtils.isEmpty(combinedAddress)) {
                                                            combinedAddress += ", " + AppUtils.toTitleCase(countryName);
                                                        } else {
                                                            combinedAddress = AppUtils.toTitleCase(countryName);
                                                        }
                                                        if (!TextUtils.isEmpty(cityStateText)) {
                                                            cityStateText += ", " + AppUtils.toTitleCase(countryName);
                                                        } else {
                                                            cityStateText = AppUtils.toTitleCase(countryName);
                                                        }
                                                    }
                                                    String postalCode = addressResponse.getMessageData().getAddresses().get(0).getPincode();
                                                    geocodeAndSave(combinedAddress, postalCode);
                                                    setPincodeValid(true);
                                                    cityStateCountryView.setVisibility(View.VISIBLE);
                                                    cityStateCountryView.setText(cityStateText);
                                                    if (!TextUtils.isEmpty(buildingArea)) {
                                                        addressTextChanged = false;
                                                        searchField.setText(buildingArea);
                                                    }
                                                    mapLocationView.setText(combinedAddress);
                                                }
                                            } else {
                                                hideProgress();
                                            }
                                            dialog.dismiss();
                                        }
                                    }
                                });
                                junkList.setAdapter(adapter);
                                // Cancelling the dialog with back or outside touch applies nothing
                                // and only hides the progress dialog.
                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface d) {
                                        hideProgress();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    } else {
                        // No address list in the body: the lookup values are cleared, the flag is
                        // set false and the field shows the invalid-pincode error.
                        locality = "";
                        stateName = "";
                        countryName = "";
                        buildingArea = "";
                        setPincodeValid(false);
                        pincodeField.setError(getString(R.string.invalid_pincode));
                        hideProgress();
                    }
                } else {
                    // Same handling for an unsuccessful HTTP status or an empty body.
                    locality = "";
                    stateName = "";
                    countryName = "";
                    buildingArea = "";
                    setPincodeValid(false);
                    pincodeField.setError(getString(R.string.invalid_pincode));
                    hideProgress();
                }
                // Runs for every response. Only non-empty lookup values replace the components
                // that finishWithResult returns, so a failed lookup leaves the earlier city, state
                // and country in place.
                if (!TextUtils.isEmpty(locality)) {
                    city = locality;
                }
                if (!TextUtils.isEmpty(stateName)) {
                    state = stateName;
                }
                if (!TextUtils.isEmpty(countryName)) {
                    country = countryName;
                }
            }

            @Override
            public void onFailure(Call<AddressResponse> call, Throwable t) {
                if (mContext == null) return;
                locality = "";
                stateName = "";
                countryName = "";
                buildingArea = "";
                setPincodeValid(false);
                hideProgress();
            }
        });
    }

    /**
     * When a rationale is due, both location permissions are requested with code 1 and an
     * explanatory toast is shown. Otherwise only the given permission is requested, with the
     * caller's code.
     */
    private void requestPermissionWithRationale(String permission, final int requestCode, final Context context, final Activity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 1);
            Toast.makeText(ActivityAddressBasicInfo.this, "GPS permission allows us to access location data. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    private boolean hasPermission(String perm, Context context) {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, perm));
    }

    /**
     * Turns off the map's my-location layer if coarse permission is held, and asks for permission
     * otherwise. When location is enabled, it pauses tracker updates, takes the tracker's last
     * position and hands it to onLocationAvailable. A tracker latitude of 0 is replaced by a fixed
     * coordinate pair. Finally the marker is drawn if the stored coordinates are non-zero.
     */
    private void initLocation() {
        if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, getApplicationContext())) {
            mMap.setMyLocationEnabled(false);
        } else {
            requestPermissionWithRationale(Manifest.permission.ACCESS_COARSE_LOCATION, 1, getApplicationContext(), ActivityAddressBasicInfo.this);
        }
        if (locationTracker.isLocationEnabled()) {
            locationTracker.pauseLocationUpdates();
            LatLng latLng = new LatLng(locationTracker.getLatitude(), locationTracker.getLongitude());
            if(locationTracker.getLatitude() == 0) {
                latLng = new LatLng(17.3700, 78.4800);
            }
            Location fakeLocation = new Location("");
            fakeLocation.setLatitude(latLng.latitude);
            fakeLocation.setLongitude(latLng.longitude);
            onLocationAvailable(fakeLocation);
        }
        if (latitude != null && latitude != 0 && longitude != null && longitude != 0) {
            updateMapMarker();
        }
    }

    /**
     * Packs the form into the result intent and closes the activity.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        // The typed postal code is returned only while the flag is true. Otherwise the code held
        // from the intent or from geocoding is returned, or "". For example, a field showing
        // "123456" with the flag false and no held code returns "".
        String postalCode = pincodeField.getText().toString().trim();
        String mapLocationString = mapLocationView.getText().toString().trim();
        String addressString = searchField.getText().toString().trim();
        if (!TextUtils.isEmpty(postalCode)) {
            if (prefs.getBoolean(getString(R.string.pref_isValidPincode), false)) {
                intent.putExtra("postalcode", postalCode);
            } else {
                if (!TextUtils.isEmpty(this.postalCode)) {
                    intent.putExtra("postalcode", this.postalCode);
                } else {
                    intent.putExtra("postalcode", "");
                }
            }
        } else {
            intent.putExtra("postalcode", "");
        }
        if (!TextUtils.isEmpty(childIndexView.getText().toString().trim())) {
            // Parsed from the view, which setupViews always fills with an integer, so a number is
            // expected here.
            int index = Integer.parseInt(childIndexView.getText().toString().trim());
            intent.putExtra("childindex", index);
        }
        // The placeholder label is returned as "", so callers never receive the placeholder text.
        if (!TextUtils.isEmpty(mapLocationString)) {
            if (mapLocationString.equalsIgnoreCase(getString(R.string.text_no_map_location))) {
                intent.putExtra("maplocation", "");
            } else {
                intent.putExtra("maplocation", mapLocationString);
            }
        } else {
            intent.putExtra("maplocation", "");
        }
        // Removes a single comma at either end before returning the building text. For example,
        // ",12 Main St," gives "12 Main St", and ",,A" gives ",A". A lone "," becomes "". Text
        // left empty is not returned at all.
        if (!TextUtils.isEmpty(addressString)) {
            // Safe because the text was just checked to be non-empty, so both substrings have at
            // least one character.
            String firstChar = addressString.substring(0, 1);
            String lastChar = addressString.substring(addressString.length() - 1);
            StringBuilder builder = new StringBuilder(addressString);
            if (firstChar.equalsIgnoreCase(",") && lastChar.equalsIgnoreCase(",")) {
                /* Replace first and last character */
                builder.setCharAt(0, ' ');
                builder.setCharAt(addressString.length() - 1, ' ');
                intent.putExtra("buildingno", builder.toString().trim());
            } else if (firstChar.equalsIgnoreCase(",")) {
                builder.setCharAt(0, ' ');
                intent.putExtra("buildingno", builder.toString().trim());
            } else if (lastChar.equalsIgnoreCase(",")) {
                /* Replace the last character with white space */
                builder.setCharAt(addressString.length() - 1, ' ');
                intent.putExtra("buildingno", builder.toString().trim());
            } else {
                intent.putExtra("buildingno", addressString);
            }
        }
        // Empty components are left out, so the caller must be ready for missing extras.
        if (!TextUtils.isEmpty(featureName)) {
            intent.putExtra("featurename", featureName);
        }
        if (!TextUtils.isEmpty(subLocality)) {
            intent.putExtra("sublocality", subLocality);
        }
        if (!TextUtils.isEmpty(thoroughfare)) {
            intent.putExtra("thoroughfare", thoroughfare);
        }
        if (!TextUtils.isEmpty(city)) {
            intent.putExtra("city", city);
        }
        if (!TextUtils.isEmpty(state)) {
            intent.putExtra("state", state);
        }
        if (!TextUtils.isEmpty(country)) {
            intent.putExtra("country", country);
        }
        // Coordinates are always added, even when they are 0 or were never set.
        intent.putExtra("lat", latitude);
        intent.putExtra("long", longitude);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Each call creates a new non-cancelable dialog and replaces the stored reference, so
     * hideProgress can close only the most recent one.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(getString(R.string.message_fetching_location_data));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A blocking dialog that only its OK button closes. Pressing OK re-arms
     * noConnectionDialogAllowed so the search watcher may show it again.
     */
    private void showNoConnectionDialog(Context ctx) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_connection);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TextView dialogButton = (TextView) dialog.findViewById(R.id.button_dialog_connection_ok);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                noConnectionDialogAllowed = true;
            }
        });
        dialog.show();
    }

    /* Check for the Google Play Services */
    private boolean checkPlayServices() {
        int RESOLUTION_REQUEST_CODE = 0;
        com.google.android.gms.common.GoogleApiAvailability apiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != 0) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, RESOLUTION_REQUEST_CODE).show();
            }

            return false;
        }
        return true;
    }

    /**
     * Request code 0 runs initLocation when the first permission was granted. Every other code
     * goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initLocation();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Hides the keyboard and hands the address and postal code to GeocodingLocation with a new
     * LocationUpdateHandler. That handler is created on the calling thread, so its messages are
     * handled on the main thread.
     */
    private void geocodeAndSave(String address, String postalCode) {
        AppUtils.hideKeyboard(this);
        GeocodingLocation.geocodeAddress(address, postalCode, getApplicationContext(), new LocationUpdateHandler());
    }

    /**
     * Places client connection failures are only logged with their error code.
     */
    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        Log.e("Activity", "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    /**
     * Does nothing before the map is ready, and then also leaves the progress dialog open.
     * Otherwise it clears all markers, adds one at the stored position when both coordinates are
     * non-zero, jumps there and animates to zoom 18, bearing 50 and tilt 10. It always hides the
     * progress dialog once the map exists.
     */
    private void updateMapMarker() {
        if (mMap == null) return;
        //clear old markers and locations
        mMap.clear();
        if (latitude != null && longitude != null) {
            if (latitude != 0 && longitude != 0) {
                LatLng latLng = new LatLng(latitude, longitude);
                mMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng)).showInfoWindow();
                mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng));
                // Zoom on the location
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(18.0F)
                        .bearing(50.0F)
                        .tilt(10.0F)
                        .build();

                mMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
        hideProgress();
    }

    @Override
    public void onStart() {
        super.onStart();
        locationTracker.disconnect();
    }

    /**
     * Updates are paused while the activity is in the background and resumed in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        locationTracker.pauseLocationUpdates();
    }

    /**
     * The progress dialog is dismissed before the window goes away, which avoids a leaked-window
     * error. The receiver is unregistered so broadcasts stop reaching a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeLocation();
    }

    /**
     * Guarded because the tracker is created in onCreate, and both resume and start are called
     * each time the activity becomes visible.
     */
    private void resumeLocation() {
        if (locationTracker != null) {
            locationTracker.resumeLocationUpdates();
            locationTracker.startLocationUpdates();
        }
    }

    /**
     * Stores the map and turns off its built-in controls. On API 23 and above it starts location
     * only once LocationPermissionHelper reports permission, and asks for it otherwise. Earlier
     * versions grant permissions at install, so initLocation runs directly.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!LocationPermissionHelper.getInstance().hasLocationPermission(this)) {
                LocationPermissionHelper.getInstance().requestLocationPermission(this);
            } else {
                initLocation();
            }
        } else {
            initLocation();
        }
        // Any tap on the map opens the picker, under the same pincode-flag rule as the other
        // picker triggers.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                openMapPicker();
            }
        });
        // setting a click event handler for the marker
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Returning true consumes marker taps, so the default info-window and camera move do
            // not happen.
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {

                return true;
            }
        });
    }

    /**
     * Parses the autocomplete JSON and, when it yields any descriptions, replaces the suggestion
     * container with a fresh list. Null data or zero predictions leave the current suggestions
     * unchanged.
     */
    private void showSuggestions(String data) {
        if (data != null) {
            ArrayList<String> listData = parsePredictions(data);
            if (listData.size() > 0) {

                View listviewlayout = getLayoutInflater().inflate(R.layout.listview, null, false);
                final ListView listView = (ListView) listviewlayout.findViewById(R.id.listView);
                suggestionContainer.removeAllViews();
                suggestionContainer.addView(listviewlayout);
                suggestionContainer.setVisibility(View.VISIBLE);
                ArrayAdapter arrayAdapter;
                arrayAdapter = new ArrayAdapter(ActivityAddressBasicInfo.this, R.layout.row_layout, R.id.listText2, listData);
                arrayAdapter.notifyDataSetChanged();
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(arrayAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                        // Choosing a suggestion fills both the map label and the search field. It
                        // then clears the list and geocodes the chosen text with whatever the
                        // pincode field holds, under a progress dialog that the geocoding handler
                        // later closes.
                        String placeName = adapterView.getAdapter().getItem(pos).toString();
                        mapLocationView.setText(placeName);
                        // Cleared first so filling the field does not start another autocomplete
                        // query for the chosen text.
                        addressTextChanged = false;
                        searchField.setText(placeName);
                        searchField.setSelection(placeName.length());
                        suggestionContainer.removeAllViews();
                        listView.setVisibility(View.GONE);
                        AppUtils.hideKeyboard(ActivityAddressBasicInfo.this);
                        showProgress();
                        geocodeAndSave(placeName, pincodeField.getText().toString());
                    }
                });
            }
        }
    }

    /**
     * Fetches autocomplete predictions off the main thread. Being static, it holds the activity
     * only through a WeakReference, so a pending request does not keep a closed activity in
     * memory. The response body is kept in responseJson and handed to showSuggestions on the main
     * thread.
     */
    private static class PlacesAutocompleteTask extends AsyncTask<View, Void, String> {

        private String query;
        private String responseJson;
        private WeakReference<ActivityAddressBasicInfo> activityRef;

        PlacesAutocompleteTask(ActivityAddressBasicInfo activity, String query) {
            this.query = query;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(View... params) {
            return this.fetchPredictions( params);
        }

        /**
         * Stores the response in responseJson and always returns "". onPredictionsLoaded reads the
         * field, not this return value.
         */
        protected String fetchPredictions(View... params) {
            if (this.activityRef.get() != null) {
                try {
                    // The query is URL-encoded as UTF-8 and the API key comes from a string
                    // resource, so spaces and commas in the address reach the service intact.
                    this.responseJson = downloadUrl("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=" + URLEncoder.encode(this
                            .query, "UTF-8") + "&key=" + this.activityRef.get().getString(R.string.place_api_key) + "&sensor=yes");
                } catch (UnsupportedEncodingException ex) {
                    // An encoding failure leaves responseJson null, and showSuggestions then does
                    // nothing.
                    ex.printStackTrace();
                }
            }
            return "";
        }

        protected void onPredictionsLoaded(String result) {

            // Skipped when the activity has already been collected, so a late result is simply
            // dropped.
            if (this.activityRef.get() != null) {
                this.activityRef.get().showSuggestions(this.responseJson);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            this.onPredictionsLoaded(s);
        }

        /**
         * A method to download json data from url
         */
        private static String downloadUrl(String strUrl) {
            StringBuilder sb = new StringBuilder("");
            InputStream iStream;
            try {
                URL url = new URL(strUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", "");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                // Reading data from url
                iStream = urlConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return sb.toString();
        }
    }

    /**
     * A method to parse the Google places json data
     */
    private static ArrayList<String> parsePredictions(String googlePlacesJson) {
        ArrayList<String> googlePlacesList = new ArrayList<>();
        JSONObject googlePlacesJsonObject;
        JSONArray googlePlacesJsonArray;
        try {
            googlePlacesJsonObject = new JSONObject(googlePlacesJson);
            if (googlePlacesJsonObject.has("predictions")) {
                googlePlacesJsonArray = googlePlacesJsonObject.getJSONArray("predictions");
                for (int i = 0; i < googlePlacesJsonArray.length(); i++) {
                    String placeName = "";
                    if (googlePlacesJsonArray.getJSONObject(i).has("description")) {
                        placeName = googlePlacesJsonArray.getJSONObject(i).optString("description");
                    }
                    googlePlacesList.add(placeName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return googlePlacesList;
    }

    /**
     * The pincode is rejected when it is empty or shorter than six characters. The field then gets
     * the error and focus. Longer input passes this check, and the stored flag decides the rest.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(pincodeField.getText().toString())) {
            pincodeField.setError(getString(R.string.invalid_pincode));
            pincodeField.requestFocus();
            return false;
        }
        if (pincodeField.getText().length() < 6) {
            pincodeField.setError(getString(R.string.invalid_pincode));
            pincodeField.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Handles only the map picker's request code 2 with RESULT_OK. It copies back the label and
     * coordinates, with missing coordinates read as 0, shows the placeholder for an empty label
     * and redraws the marker. A cancelled picker leaves everything unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    mapLocation = returnedIntent.getStringExtra("maplocation");
                    latitude = returnedIntent.getDoubleExtra("lat", 0);
                    longitude = returnedIntent.getDoubleExtra("long", 0);
                    if (!TextUtils.isEmpty(mapLocation)) {
                        mapLocationView.setText(mapLocation);
                    } else {
                        mapLocationView.setText(getString(R.string.text_no_map_location));
                    }
                    updateMapMarker();
                }
                break;
        }
    }

    @Override
    public void onLocationAvailable(Location location) {

    }

    /* Nested Class to Handle Location Update */
    private class LocationUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    featureName = bundle.getString("featurename");
                    subLocality = bundle.getString("sublocality");
                    thoroughfare = bundle.getString("thoroughfare");
                    if (!TextUtils.isEmpty(bundle.getString("city"))) {
                        city = bundle.getString("city");
                    }
                    postalCode = bundle.getString("postalcode");
                    if (!TextUtils.isEmpty(bundle.getString("state"))) {
                        state = bundle.getString("state");
                    }
                    if (!TextUtils.isEmpty(bundle.getString("country"))) {
                        country = bundle.getString("country");
                    }
                    latitude = bundle.getDouble("lat");
                    longitude = bundle.getDouble("long");
                    mapLocation = bundle.getString("maplocation");
                    if (!TextUtils.isEmpty(mapLocation)) {
                        mapLocationView.setText(mapLocation);
                    }
                    break;
                default:
                    break;
            }
            updateMapMarker();
        }
    }
}
