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
 * Handles the pincode lookup started by ActivityAddBizCard$29 and writes the result into the
 * address row at outer.index.
 */
class ActivityAddBizCard$29$1 implements Callback<AddressResponse> {
    final ActivityAddBizCard$29 outer;
    final String enteredPincode;
    private String area;
    private String city;
    private String country;
    private String locality;

    ActivityAddBizCard$29$1(final ActivityAddBizCard$29 outer, final String enteredPincode) {
        this.outer = outer;
        this.enteredPincode = enteredPincode;
    }

    @Override
    public void onResponse(final Call<AddressResponse> call, final Response<AddressResponse> response) {
        AddressResponse pincodeResponse;
        // Responses that arrive after the activity is gone, or with no target row (-1), are
        // ignored entirely.
        if (this.outer.activity.isActivityAlive() && this.outer.index != -1) {
            // Starts from an unverified work address holding the typed pincode. It stays that way
            // unless exactly one result is found below.
            this.outer.activity.selectedItem = null;
            this.outer.activity.selectedItem = new AddressInfo();
            this.outer.activity.selectedItem.setType(this.outer.activity.getString(R.string.text_work));
            this.outer.activity.selectedItem.setPincode(this.enteredPincode);
            this.outer.activity.selectedItem.setVerified(false);
            this.outer.activity.addressSuggestions = null;
            this.outer.pincodeField.setError(null);
            this.outer.pincodeField.setEnabled(true);
            if (response.body() != null && response.isSuccessful()) {
                pincodeResponse = response.body();
                if (pincodeResponse != null && pincodeResponse.getMessageData().getAddresses() != null) {
                    if (pincodeResponse.getMessageData().getAddresses().size() > 0) {
                        if (pincodeResponse.getMessageData().getAddresses().size() == 1) {
                            // The fields are filled from differently named getters: area holds the
                            // result's city, city its state and locality its area. The setters
                            // below map them back the same way.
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
                            this.outer.activity.selectedItem.setPincode(pincode);
                            this.outer.activity.selectedItem.setVerified(true);
                            this.outer.activity.selectedItem.setMapArea(mapArea);
                            // Keeps the short address already entered for this row, since the
                            // whole row is replaced.
                            this.outer.activity.selectedItem.setShortAddress(((AddressInfo) this.outer.activity.addresses.get(this.outer.index)).getShortAddress());
                            this.outer.activity.selectedItem.setFormattedAddress("");
                            if (!TextUtils.isEmpty(this.locality)) {
                                this.outer.activity.selectedItem.setArea(this.locality);
                            }
                            if (!TextUtils.isEmpty(this.area)) {
                                this.outer.activity.selectedItem.setCity(this.area);
                            }
                            if (!TextUtils.isEmpty(this.city)) {
                                this.outer.activity.selectedItem.setState(this.city);
                            }
                            if (!TextUtils.isEmpty(this.country)) {
                                this.outer.activity.selectedItem.setCountry(this.country);
                            }
                            this.outer.activity.selectedItem.setDefaultAddress(true);
                            this.outer.activity.addresses.set(this.outer.index, this.outer.activity.selectedItem);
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
                        // Zero results only stop the progress bar. No error is shown and the field
                        // stays editable.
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
        // A failed call clears any error and re-enables the field without showing a message.
        this.outer.pincodeField.setError(null);
        this.outer.pincodeField.setEnabled(true);
        this.outer.progressBar.setVisibility(8);
    }
}
