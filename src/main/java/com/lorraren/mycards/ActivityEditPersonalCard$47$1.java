package com.lorraren.mycards;

import android.text.TextUtils;

import com.lorraren.R;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.AddressResponse;
import com.lorraren.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Same handling as ActivityAddBizCard$29$1, but for the personal card: it writes into
 * pendingAddress with the home type.
 */
class ActivityEditPersonalCard$47$1 implements Callback<AddressResponse> {
    final ActivityEditPersonalCard$47 outer;
    final String enteredPincode;
    private String area;
    private String city;
    private String country;
    private String locality;

    ActivityEditPersonalCard$47$1(final ActivityEditPersonalCard$47 outer, final String enteredPincode) {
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
                            this.area = ((AddressResponse.AddressInfo) pincodeResponse.getMessageData().getAddresses().get(0)).getCity();
                            this.city = ((AddressResponse.AddressInfo) pincodeResponse.getMessageData().getAddresses().get(0)).getState();
                            this.locality = ((AddressResponse.AddressInfo) pincodeResponse.getMessageData().getAddresses().get(0)).getArea();
                            final String pincode = ((AddressResponse.AddressInfo) pincodeResponse.getMessageData().getAddresses().get(0)).getPincode();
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
                            this.outer.activity.pendingAddress.setShortAddress(((AddressInfo) this.outer.activity.addresses.get(this.outer.index)).getShortAddress());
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
                            // 8 is View.GONE and 0 is View.VISIBLE. Only this single-result path
                            // closes the dialog.
                            this.outer.progressBar.setVisibility(8);
                            this.outer.dialog.dismiss();
                        } else {
                            // With several results, the list is shown as suggestions and the
                            // dialog stays open for a choice.
                            this.outer.activity.addressSuggestions = pincodeResponse.getMessageData().getAddresses();
                            this.outer.adapter.clear();
                            for (int i = 0; i < this.outer.activity.addressSuggestions.size(); ++i) {
                                final String formatAddress = this.outer.activity.formatAddress((AddressResponse.AddressInfo) this.outer.activity.addressSuggestions.get(i));
                                this.outer.adapter.add(formatAddress);
                            }
                            this.outer.adapter.notifyDataSetChanged();
                            this.outer.layout.setVisibility(0);
                            this.outer.progressBar.setVisibility(8);
                        }
                    } else {
                        // Zero results only stop the progress bar. No error is shown.
                        this.outer.progressBar.setVisibility(8);
                    }
                } else {
                    // A missing result list, or a failed or empty response, marks the pincode
                    // invalid.
                    this.outer.pincodeField.setError(this.outer.activity.getString(R.string.invalid_pincode));
                    this.outer.progressBar.setVisibility(8);
                }
            } else {
                this.outer.pincodeField.setError(this.outer.activity.getString(R.string.invalid_pincode));
                this.outer.progressBar.setVisibility(8);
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
        this.outer.progressBar.setVisibility(8);
    }
}
