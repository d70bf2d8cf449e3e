/*
 * Runs the address step of a registration flow: a six-digit pin code triggers a lookup, and the
 * area it returns fills the city/state/country field. A map screen can then attach coordinates and
 * a map location. The callbacks share state through addressData and through latitude, longitude,
 * mapLocation and locationSet; addressData's verified flag is set only when an area is applied,
 * and it gates both the map picker and the preview button. Saved registration data restores the
 * address text and coordinates when the view is created, and preview writes them back before
 * handing addressData to the host activity. The embedded map is drawn through moveMapTo, which
 * does nothing until onMapReady supplies the map.
 */
package com.lorraren.registrationnew;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.mapandaddress.ActivityAddressWithMap;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.AddressResponse;
import com.lorraren.pojo.FriendsResponse;
import com.lorraren.pojo.UserRegistrationData;
import com.lorraren.utils.AppUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddressRegistrationFragment extends Fragment implements View.OnClickListener , OnMapReadyCallback {

    private View rootView;

    /**
     * Set in onCreateView only when the fragment is attached; it supplies the network check and
     * the no-connection dialog.
     */
    private MyApplication app;
    private Context context;
    private Button previewButton;
    private ScrollView scrollView;
    private EditText pinCodeInput;
    private EditText addressInput;
    private EditText cityStateCountryInput;
    private EditText geoLocationInput;
    private LinearLayout friendOneLayout;
    private LinearLayout friendTwoLayout;
    private LinearLayout friendThreeLayout;
    private LinearLayout moreFriendsLayout;
    private CardView friendsCard;
    private ImageView friendOneImage;
    private ImageView friendTwoImage;
    private ImageView friendThreeImage;
    private TextView friendOneText;
    private TextView friendTwoText;
    private TextView friendThreeText;
    private TextView moreFriendsCountText;
    private ProgressBar progressBar;

    /**
     * Both stay null until saved registration data or a map result supplies them; preview stores
     * whatever they hold at that moment.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Replaced by a fresh instance in bindViews and again each time an area is applied, so a new
     * pin code discards any geotag or map location picked for the previous one.
     */
    private AddressInfo addressData;
    /**
     * Null until onMapReady runs; moveMapTo returns early while it is null.
     */
    private GoogleMap googleMap;
    private ImageView geoMarkerImage;
    /**
     * Matched against the result code in onActivityResult; the map screen is started with this
     * value in openMapPicker.
     */
    private final int requestCode = 155;
    /**
     * True only after the map screen returns a non-empty map location; cleared when the pin code
     * changes to six digits or the map result comes back empty.
     */
    private boolean locationSet = false;
    private String fullAddress = "";
    private String city;
    private String featureName;
    private String state;
    private String country;
    private String mapLocation;

    @SuppressWarnings("SameReturnValue")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // app and context are set here, before onViewCreated, and the calls made from
        // onViewCreated read context.
        rootView = inflater.inflate(R.layout.fragment_home_address_registration, container, false);
        if (getActivity() != null) {
            app = (MyApplication) getActivity().getApplicationContext();
            context = getActivity();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: views must be bound before listeners are set and before saved data is
        // written into them, and bindViews requests the map before restoreSavedAddress tries to
        // move it.
        bindViews(view);
        setListeners();
        loadFriendsList();
        restoreSavedAddress();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && context != null) {
            UserRegistrationData userRegistrationData = AppUtils.getUserRegistrationData(context);
            if (userRegistrationData != null && !TextUtils.isEmpty(userRegistrationData.getPinCode())) {
                pinCodeInput.setText(userRegistrationData.getPinCode());
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Coordinates restored before this point could not be drawn because moveMapTo returned
        // early, so they are applied here instead.
        googleMap = map;
        // Coordinates known before the map was ready are shown at zoom 12. Otherwise the map
        // centres on a fixed default point at zoom 3 without storing it.
        if (latitude != null && longitude != null) {
            moveMapTo(latitude, longitude, 12);
        } else {
            moveMapTo(20.593684, 78.96288, 3);
        }
    }

    private void bindViews(View view) {
        // A new, unverified AddressInfo: preview and the map picker stay blocked until an area is
        // applied.
        addressData = new AddressInfo();
        previewButton = (Button) view.findViewById(R.id.btnPreview);
        scrollView = (ScrollView) view.findViewById(R.id.scvMain);
        pinCodeInput = (EditText) view.findViewById(R.id.etPinCode);
        addressInput = (EditText) view.findViewById(R.id.etAddress);
        cityStateCountryInput = (EditText) view.findViewById(R.id.etCityStateCountry);
        geoLocationInput = (EditText) view.findViewById(R.id.etGeoLocation);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        geoMarkerImage = (ImageView) view.findViewById(R.id.ivGeoLocationMarker);
        friendOneLayout = (LinearLayout) view.findViewById(R.id.llFriendOne);
        friendTwoLayout = (LinearLayout) view.findViewById(R.id.llFriendTwo);
        friendThreeLayout = (LinearLayout) view.findViewById(R.id.llFriendthree);
        moreFriendsLayout = (LinearLayout) view.findViewById(R.id.llMoreFriendsCount);
        friendsCard = (CardView) view.findViewById(R.id.includeFriends);
        friendOneImage = (ImageView) view.findViewById(R.id.ivFriendOneProfile);
        friendOneText = (TextView) view.findViewById(R.id.tvFriendOneText);
        friendTwoImage = (ImageView) view.findViewById(R.id.ivFriendTwoProfile);
        friendTwoText = (TextView) view.findViewById(R.id.tvFriendTwoText);
        friendThreeImage = (ImageView) view.findViewById(R.id.ivFriendThreeProfile);
        friendThreeText = (TextView) view.findViewById(R.id.tvFriendThreeText);
        moreFriendsCountText = (TextView) view.findViewById(R.id.tvMoreFriendsCount);
        // Restricts which characters the address field accepts, using the filter defined in
        // AppUtils.
        addressInput.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});

        // The map arrives asynchronously through onMapReady on this fragment; the
        // SupportMapFragment is looked up as a child of this fragment's view.
        if (googleMap == null) {
            final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Restores the address text and coordinates saved by an earlier preview. The address text is
     * stored in the occupation field of the registration data, matching where onClick writes it.
     */
    private void restoreSavedAddress() {
        UserRegistrationData userRegistrationData = AppUtils.getUserRegistrationData(context);
        if (userRegistrationData != null) {
            if (!TextUtils.isEmpty(userRegistrationData.getOccupation()))
                addressInput.setText(userRegistrationData.getOccupation());
            if (userRegistrationData.getLatitude() != null && userRegistrationData.getLongitude() != null) {
                // The geotag is kept as "lat,long" text, the form openMapPicker splits on the
                // comma; for example, 18.52 and 73.85 give "18.52,73.85".
                addressData.setGeotag(userRegistrationData.getLatitude() + "," + userRegistrationData.getLongitude());
                latitude = userRegistrationData.getLatitude();
                longitude = userRegistrationData.getLongitude();
                // This has no effect if the map is not ready yet; onMapReady later reuses latitude
                // and longitude.
                moveMapTo(latitude, longitude, 12);
            }
        }
    }

    private void setListeners() {
        previewButton.setOnClickListener(this);
        geoLocationInput.setOnClickListener(this);

        pinCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignored
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignored
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only a complete six-digit pin code starts a lookup; any other length, including
                // clearing the field, takes the reset branch below.
                if (editable.length() == 6) {
                    if (app.isNetworkAvailable()) {
                        addressInput.setFocusable(true);
                        addressInput.setFocusableInTouchMode(true);
                        // A new pin code invalidates any map location picked for the previous one.
                        mapLocation = null;
                        locationSet = false;
                        String pincode = editable.toString();
                        AppUtils.fetchAddressByPincode(context, pincode, new Callback<AddressResponse>() {
                            @Override
                            public void onResponse(Call<AddressResponse> call, Response<AddressResponse> response) {
                                // The response can arrive after the user has left the screen, so
                                // views are only touched while the host activity is neither
                                // finishing nor destroyed.
                                if (isActivityAlive()) {
                                    // The geo location field becomes clickable again for any
                                    // response, but onClick still opens the map only once
                                    // addressData is verified.
                                    geoLocationInput.setClickable(true);
                                    AddressResponse addressResponse = response.body();
                                    if (addressResponse != null && response.isSuccessful()) {
                                        // The result flag is compared as text without regard to
                                        // case, so only "1" counts as success.
                                        if (addressResponse.getData().getAddresses() != null && addressResponse.getResultFlag().equalsIgnoreCase("1")) {
                                            // Exactly one area is applied directly; for any other
                                            // count the user has to pick an area in a dialog.
                                            if (addressResponse.getData().getAddresses().size() > 0 && addressResponse.getData().getAddresses().size() == 1) {
                                                fillAddressFromArea(addressResponse.getData().getAddresses().get(0));
                                            } else {
                                                showAreaDialog(addressResponse.getData().getAddresses());
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<AddressResponse> call, Throwable t) {
                                // ignored
                            }
                        });
                    } else {
                        app.showNoConnectionDialog(context);
                    }
                } else {
                    // Any length other than six resets the map marker and label, locks the address
                    // field and marks the address unverified, so preview reports an invalid pin
                    // code.
                    geoLocationInput.setText(getString(R.string.text_set_gio_location));
                    geoMarkerImage.setImageResource(R.drawable.ic_default_map);
                    addressInput.setFocusable(false);
                    addressInput.setFocusableInTouchMode(false);
                    addressData.setVerified(false);
                    geoLocationInput.setClickable(false);
                }
            }
        });
    }

    /* Updates the Friends card from the stored friends data */
    private void loadFriendsList() {
        FriendsResponse friendsListModel = AppUtils.getRegistrationFriendsList(context);
        // When there are no stored friends, the card keeps whatever visibility the layout gives
        // it.
        if (friendsListModel != null && friendsListModel.getData() != null && friendsListModel.getData().getFriends() != null && friendsListModel.getData().getFriends().size() > 0) {
            // The profile images skip the disk cache, fall back to the default profile photo on
            // error, and are cropped to a circle.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.profile_photo)
                    .centerCrop()
                    .circleCrop();
            friendsCard.setVisibility(View.VISIBLE);
            List<FriendsResponse.FriendInfo> friendsList = friendsListModel.getData().getFriends();
            // Up to three friends are shown, in list order; each slot's text is the name and city
            // on two lines, and each picture path is appended to a fixed base address.
            if (friendsList.size() > 0) {
                friendOneLayout.setVisibility(View.VISIBLE);
                friendOneText.setText(AppUtils.toTitleCase(friendsList.get(0).getName()) +
                        "\n" + AppUtils.toTitleCase(friendsList.get(0).getCity()));
                Glide.with(context)
                        .load("https://media.example/assets/dp/thumb/" + friendsList.get(0).getPictureUrl())
                        .apply(options)
                        .into(friendOneImage);
            } else {
                friendOneLayout.setVisibility(View.GONE);
            }
            if (friendsList.size() > 1) {
                friendTwoLayout.setVisibility(View.VISIBLE);
                friendTwoText.setText(AppUtils.toTitleCase(friendsList.get(1).getName()) +
                        "\n" + AppUtils.toTitleCase(friendsList.get(1).getCity()));
                Glide.with(context)
                        .load("https://media.example/assets/dp/thumb/" + friendsList.get(1).getPictureUrl())
                        .apply(options)
                        .into(friendTwoImage);
            } else {
                friendTwoLayout.setVisibility(View.GONE);
            }
            if (friendsList.size() > 2) {
                friendThreeLayout.setVisibility(View.VISIBLE);
                friendThreeText.setText(AppUtils.toTitleCase(friendsList.get(2).getName()) +
                        "\n" + AppUtils.toTitleCase(friendsList.get(2).getCity()));
                Glide.with(context)
                        .load("https://media.example/assets/dp/thumb/" + friendsList.get(2).getPictureUrl())
                        .apply(options)
                        .into(friendThreeImage);
            } else {
                friendThreeLayout.setVisibility(View.GONE);
            }
            // The server supplies the count of friends beyond those shown; for example, 7 is
            // displayed as "+7".
            if (friendsListModel.getData().getMoreFriendsCount() > 0) {
                moreFriendsLayout.setVisibility(View.VISIBLE);
                moreFriendsCountText.setText("+" + friendsListModel.getData().getMoreFriendsCount());
            } else {
                moreFriendsLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The requestCode parameter shadows the field, so this.requestCode is needed to match the
        // value openMapPicker used. A missing positionData reads as -1 and the result is ignored.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null &&
                data.getExtras() != null && data.getIntExtra("positionData", -1) != -1) {
            // A non-empty map location means the user chose a place; an empty one clears the
            // geotag and map location and restores the unset marker.
            if (!TextUtils.isEmpty(data.getStringExtra("mapLocationData"))) {
                updateAddressFromBundle(data.getExtras());
                // Coordinates are taken only when both are non-zero, because a missing extra reads
                // as 0. The zoom falls back to 12 when the map screen sends none.
                if (data.getDoubleExtra("latData", 0) != 0 && data.getDoubleExtra("longData", 0) != 0) {
                    addressData.setGeotag(data.getDoubleExtra("latData", 0) + "," + data.getDoubleExtra("longData", 0));
                    latitude = data.getDoubleExtra("latData", 0);
                    longitude = data.getDoubleExtra("longData", 0);
                    float zoomLevel = data.getFloatExtra("zoomLevel", 12);
                    moveMapTo(latitude, longitude, zoomLevel);
                }
                // mapLocation is kept both in the field, for saving on preview, and in
                // addressData, for the next map picker launch.
                mapLocation = data.getStringExtra("mapLocationData");
                addressData.setMapLocation(mapLocation);
                geoLocationInput.setText(getString(R.string.geoLocationSuccessfully));
                locationSet = true;
                geoMarkerImage.setImageResource(R.drawable.ic_vector_map_green);
            } else {
                addressData.setGeotag("");
                addressData.setMapLocation("");
                locationSet = false;
                mapLocation = null;
                // The map location ends up null in addressData, replacing the empty string set two
                // lines above.
                addressData.setMapLocation(null);
                geoLocationInput.setText(getString(R.string.text_set_gio_location));
                geoMarkerImage.setImageResource(R.drawable.ic_default_map);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by identity, since this fragment listens to both the preview button
        // and the geo location field.
        if (view == previewButton) { // handle preview
            AppUtils.hideKeyboard((Activity) context);
            if (validateInputs()) {
                UserRegistrationData userRegistrationData = AppUtils.getUserRegistrationData(context);
                // The form values are saved to registration data first, so they are restored if
                // the user comes back to this step.
                userRegistrationData.setPinCode(pinCodeInput.getText().toString());
                userRegistrationData.setOccupation(addressInput.getText().toString());
                userRegistrationData.setCityStateCountry(cityStateCountryInput.getText().toString());
                userRegistrationData.setLatitude(latitude);
                userRegistrationData.setLongitude(longitude);
                userRegistrationData.setLocationSet(locationSet);
                userRegistrationData.setMapLocation(mapLocation);
                AppUtils.saveUserRegistrationData(context, userRegistrationData);
                if (latitude != null && longitude != null) {
                    addressData.setLatitude(latitude);
                    addressData.setLongitude(longitude);
                }
                // The host activity has to be an ActivityRegistrationNew; it receives addressData
                // for the card preview.
                if (getActivity() != null)
                    ((ActivityRegistrationNew) getActivity()).openCardPreview(addressData);
            }
        } else if (view == geoLocationInput) { //Handle Map
            AppUtils.hideKeyboard(getActivity());
            if (app.isNetworkAvailable()) {
                // The map picker opens only after a pin code has produced a verified area;
                // otherwise the tap does nothing.
                if (addressData != null && addressData.isVerified())
                    openMapPicker();
            } else {
                app.showNoConnectionDialog(context);
            }
        }
    }

    private boolean validateInputs() {
        // An empty pin code is checked first so it gets its own message; a pin code that has not
        // produced an applied area then gets the invalid pin code message.
        if (TextUtils.isEmpty(pinCodeInput.getText().toString())) {
            pinCodeInput.setError((context.getResources().getString(R.string.error_please_enter_pincode)));
            pinCodeInput.requestFocus();
            return false;
        }
        if (!addressData.isVerified()) {
            pinCodeInput.setError((context.getResources().getString(R.string.error_please_enter_valid_pincode)));
            pinCodeInput.requestFocus();
            return false;
        }
        return true;
    }

    private boolean isActivityAlive()
    {
        if(getActivity() == null || getActivity().isFinishing())
        {
            return false;
        }else
        {
            // isDestroyed exists only from API 17, so older devices rely on the isFinishing check
            // alone.
            return Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed();
        }
    }

    private void moveMapTo(Double latitude, Double longitude, float zoom) {
        if (googleMap == null)
            return;

        // Clearing first keeps only one marker on the map. Coordinates of zero or null leave the
        // map cleared, with the camera where it was.
        googleMap.clear();
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        if (latitude != null && longitude != null && latitude != 0 && longitude != 0) {
            LatLng arenaLTD = new LatLng(latitude, longitude);
            googleMap.addMarker(new MarkerOptions().position(arenaLTD)).setDraggable(false);
            // The camera jumps to the point and then animates to the requested zoom; for example,
            // the saved-address path moves to the coordinates at zoom 12.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(arenaLTD));
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(arenaLTD)
                    .zoom(zoom)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            // A no-op click listener replaces any earlier one, so map taps do nothing.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Do nothing
                }
            });
        }
    }

    private void openMapPicker() {
        // Both coordinates stay 0.0 unless the geotag parses into exactly two numbers.
        double latitude = 0.0;
        double longitude = 0.0;
        String addressText = "";
        if (!TextUtils.isEmpty(addressData.getGeotag())) {
            String[] latlng = addressData.getGeotag().split(",");
            if (latlng.length == 2) {
                latitude = Double.parseDouble(latlng[0]);
                longitude = Double.parseDouble(latlng[1]);
            }
        }

        // The result is non-empty only when a coordinate is zero or no map location is stored, so
        // the address text and the coordinates below are sent as alternatives.
        addressText = buildAddressFromParts(latitude, longitude);

        Intent i = new Intent(context, ActivityAddressWithMap.class);
        // The value -11 is what onActivityResult later checks: any positionData other than -1 is
        // accepted.
        i.putExtra("positionData", -11);
        i.putExtra("pinCodeData", addressData.getPincode());
        if (!TextUtils.isEmpty(addressText)) {

            // If the address text contains the localized "unclassified" text, ignoring case, the
            // map screen is given only the country name instead.
            if (addressText.toLowerCase().contains(getResources().getString(R.string.text_unclassified).toLowerCase())) {
                i.putExtra("infoData", "India");
            } else {
                i.putExtra("infoData", addressText);
            }

            i.putExtra("maplocation", "");
        } else {
            i.putExtra("infoData", "");
            i.putExtra("lat", latitude);
            i.putExtra("long", longitude);
            i.putExtra("maplocation", addressData.getMapLocation());
        }

        startActivityForResult(i, requestCode);
    }

    private String buildAddressFromParts(double latitude, double longitude) {
        String addressText = "";
        // An address text is only built when no complete map location is known yet
        if (latitude == 0.0 || longitude == 0.0 || TextUtils.isEmpty(addressData.getMapLocation())) {
            // Used when addressData has no country of its own.
            String country = "India";
            if (!addressData.getArea().matches("^[0-9]+$"))
                addressText = buildAddressLine(addressData);

            if (!addressData.getCity().matches("^[0-9]+$")) {
                if (!TextUtils.isEmpty(addressText)) {
                    addressText += ", " + AppUtils.toTitleCase(addressData.getCity());
                } else {
                    addressText = AppUtils.toTitleCase(addressData.getCity());
                }
            }

            if (!addressData.getState().matches("^[0-9]+$")) {
                if (!TextUtils.isEmpty(addressText)) {
                    addressText += ", " + AppUtils.toTitleCase(addressData.getState());
                } else {
                    addressText = AppUtils.toTitleCase(addressData.getState());
                }
            }

            if (!TextUtils.isEmpty(addressData.getCountry()))
                country = addressData.getCountry();

            if (!country.matches("^[0-9]+$")) {
                if (!TextUtils.isEmpty(addressText)) {
                    addressText += ", " + AppUtils.toTitleCase(country);
                } else {
                    addressText = AppUtils.toTitleCase(country);
                }
            }
        }
        return addressText;
    }

    /**
     * Removes commas from the area, then removes any city, state or country text inside it. For
     * example, area "Kothrud, Pune" with city "Pune" gives "Kothrud", if toTitleCase leaves both
     * unchanged.
     */
    private String buildAddressLine(AddressInfo addressInfo) {
        // An all-digit area gives an empty line, so the joined address then starts at the city.
        String addressLine = "";
        if (!addressInfo.getArea().matches("^[0-9]+$"))
            addressLine = AppUtils.toTitleCase(addressInfo.getArea()).replaceAll(",", "");

        // Matching uses the title-cased values, so it depends on the area having been title-cased
        // the same way.
        if (addressInfo.getCity() != null && !TextUtils.isEmpty(addressInfo.getCity()) && addressLine.contains(AppUtils.toTitleCase(addressInfo.getCity())))
            addressLine = addressLine.replace(AppUtils.toTitleCase(addressInfo.getCity()), "");

        if (addressInfo.getState() != null && !TextUtils.isEmpty(addressInfo.getState()) && addressLine.contains(AppUtils.toTitleCase(addressInfo.getState())))
            addressLine = addressLine.replace(AppUtils.toTitleCase(addressInfo.getState()), "");

        if (addressInfo.getCountry() != null && !TextUtils.isEmpty(addressInfo.getCountry()) && addressLine.contains(AppUtils.toTitleCase(addressInfo.getCountry())))
            addressLine = addressLine.replace(AppUtils.toTitleCase(addressInfo.getCountry()), "");

        return addressLine.trim();
    }

    private void updateAddressFromBundle(Bundle data) {
        // Without messageWhat the address is left untouched. Case 1 copies the full set of place
        // parts; empty landmark and area values are cleared rather than kept; the "sublocality"
        // value goes into area and "address" into subLocality.
        if (data.containsKey("messageWhat")) {
            switch (data.getInt("messageWhat")) {
                case 1:
                    if (!TextUtils.isEmpty(data.getString("city")))
                        addressData.setCity(data.getString("city"));

                    if (!TextUtils.isEmpty(data.getString("state")))
                        addressData.setState(data.getString("state"));

                    if (!TextUtils.isEmpty(data.getString("country")))
                        addressData.setCountry(data.getString("country"));

                    if (!TextUtils.isEmpty(data.getString("featurename")))
                        addressData.setLandmark(data.getString("featurename"));
                    else
                        addressData.setLandmark("");
                    if (!TextUtils.isEmpty(data.getString("sublocality")))
                        addressData.setArea(data.getString("sublocality"));
                    else
                        addressData.setArea("");
                    addressData.setSubLocality(data.getString("address"));
                    break;
                // Case 2 carries only the address text; any other value clears subLocality.
                case 2:
                    addressData.setSubLocality(data.getString("address"));
                    break;
                default:
                    addressData.setSubLocality("");
            }
        }
    }

    private void showAreaDialog(final List<AddressResponse.AddressInfo> areas) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_junk);
        // The dialog cannot be dismissed by tapping outside it, so the choice is made through its
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        TextView messageTextView = (TextView) dialog.findViewById(R.id.textview_junk_title);
        final ListView listView = (ListView) dialog.findViewById(R.id.list_junk);
        Button negativeButton = (Button) dialog.findViewById(R.id.button_junk_cancel);
        Button positiveButton = (Button) dialog.findViewById(R.id.button_junk_report);
        messageTextView.setText(R.string.message_areas);
        negativeButton.setText(R.string.text_cancel);
        positiveButton.setText(R.string.message_ok);
        positiveButton.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        negativeButton.setTextColor(ContextCompat.getColor(context, R.color.colorFontBlack));
        positiveButton.setBackgroundResource(R.drawable.round_positive_button);
        negativeButton.setBackgroundResource(R.drawable.round_negative_button);
        // Populate areas
        final ArrayAdapter<String> spamDialogAdapter = new ArrayAdapter<>(context, R.layout.utils_spam_reason_row);
        for (int i = 0; i < areas.size(); i++) {
            spamDialogAdapter.add(formatAreaAddress(areas.get(i)));
        }
        // Cancel
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the pin code fires its TextWatcher, which resets the map state and
                // marks the address unverified.
                cityStateCountryInput.setText("");
                pinCodeInput.setText("");
                dialog.dismiss();
            }
        });
        // OK
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until the list reports a checked row; the chosen area is then
                // applied as if it were the only result.
                if (listView.getCheckedItemPosition() != -1) {
                    if (listView.getCheckedItemPosition() != -1) {
                        int pos = listView.getCheckedItemPosition();
                        formatAreaAddress(areas.get(pos));
                        fillAddressFromArea(areas.get(pos));
                        dialog.dismiss();
                    }
                }
            }
        });
        listView.setAdapter(spamDialogAdapter);
        dialog.show();
    }

    private String formatAreaAddress(AddressResponse.AddressInfo areaInfo) {
        String address = "";
        // The response's city is held in featureName and its area in city; the row reads area,
        // city, state, country.
        String featureName = (areaInfo.getCity());
        String state = (areaInfo.getState());
        String city = (areaInfo.getArea());

        // Strips the city text, outer commas and parentheses from the area so the city does not
        // appear twice in the row.
        city = cleanAddressPart(city, featureName);

        if (!city.matches("^[0-9]+$"))
            address += AppUtils.toTitleCase(city);

        // The city part is appended with a leading ", " even when the area part was skipped, so an
        // all-digit area gives a row starting with ", ".
        if (!featureName.matches("^[0-9]+$"))
            address += ", " + AppUtils.toTitleCase(featureName);

        if (!state.matches("^[0-9]+$")) {
            if (!TextUtils.isEmpty(address)) {
                address += ", " + AppUtils.toTitleCase(state);
            } else {
                address = AppUtils.toTitleCase(state);
            }
        }

        // The literal country is never all digits, so it is always appended.
        if (!"India".matches("^[0-9]+$")) {
            if (!TextUtils.isEmpty(address)) {
                address += ", " + AppUtils.toTitleCase("India");
            } else {
                address = AppUtils.toTitleCase("India");
            }
        }
        return address;
    }

    /**
     * Drops one leading comma, turns one trailing comma into a space, removes every occurrence of
     * city, then strips parentheses. city is matched as plain text, not as a pattern. Example:
     * "Kothrud (Pune)," with city "Pune" gives "Kothrud (Pune) ", then "Kothrud () ", then
     * "Kothrud  ".
     */
    private String cleanAddressPart(String addressPart, String city) {
        if (addressPart != null && city != null) {
            if (addressPart.trim().startsWith(",")) {
                // Only the first comma is removed, after trimming; for example, ", Kothrud"
                // becomes " Kothrud".
                addressPart = addressPart.trim().replaceFirst(",", "");
            }
            if (addressPart != null && addressPart.trim().endsWith(",")) {
                addressPart = addressPart.trim().substring(0, addressPart.trim().length() - 1).concat(" ");
            }
            // String.replace removes every occurrence of city as plain text.
            if (addressPart != null && addressPart.contains(city))
                addressPart = addressPart.replace(city, "");
        }
        return addressPart.replaceAll("[()]", "");
    }

    private void fillAddressFromArea(AddressResponse.AddressInfo areaInfo) {
        // The response's city is held in featureName and its area in city. They go back into
        // addressData's city and area below, so the stored fields line up with the response.
        featureName = areaInfo.getCity();
        state = areaInfo.getState();
        city = areaInfo.getArea();
        String pincode = areaInfo.getPincode();

        /*
         * Purely numeric values are treated as empty
         */
        if (city.matches("^[0-9]+$")) {
            city = "";
        } else {
            city = AppUtils.toTitleCase(city);
        }

        if (featureName.matches("^[0-9]+$")) {
            featureName = "";
        } else {
            featureName = AppUtils.toTitleCase(featureName);
        }

        if (state.matches("^[0-9]+$")) {
            state = "";
        } else {
            state = AppUtils.toTitleCase(state);
        }

        country = "India";
        if (country.matches("^[0-9]+$")) {
            country = "";
        }

        // Empty parts still keep their separators; for example, an all-digit area with city "Pune"
        // and state "Maharashtra" gives ", Pune, Maharashtra, India", if toTitleCase leaves them
        // unchanged.
        cityStateCountryInput.setText(city + ", " + featureName + ", " + state + ", " + country);
        fullAddress = (city + ", " + featureName + ", " + state + ", " + country);
        // Marker and label go back to the unset state because the fresh addressData below has no
        // map location.
        geoLocationInput.setText(getString(R.string.text_set_gio_location));
        geoMarkerImage.setImageResource(R.drawable.ic_default_map);

        addressData = new AddressInfo();
        addressData.setPincode(pincode);
        // The only place the verified flag is set, which unlocks preview and the map picker.
        addressData.setVerified(true);
        // Empty parts are left unset, so those getters keep AddressInfo's defaults.
        if (!TextUtils.isEmpty(city))
            addressData.setArea(city);

        if (!TextUtils.isEmpty(featureName))
            addressData.setCity(featureName);

        if (!TextUtils.isEmpty(state))
            addressData.setState(state);

        if (!TextUtils.isEmpty(country))
            addressData.setCountry(country);
    }
}
