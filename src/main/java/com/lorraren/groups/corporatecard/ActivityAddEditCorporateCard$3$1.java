package com.lorraren.groups.corporatecard;

import android.text.TextUtils;
import android.view.View;

import com.lorraren.R;
import com.lorraren.pojo.AddressResponse;
import com.lorraren.pojo.PojoCorporateCardData;
import com.lorraren.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the reply to the pincode lookup started by the pincode field's text watcher. All views
 * touched belong to that dialog or to the outer activity.
 */
class ActivityAddEditCorporateCard$3$1 implements Callback<AddressResponse> {
    private String city, state, locality, country;
    final ActivityAddEditCorporateCard$3 outer;
    
    ActivityAddEditCorporateCard$3$1(ActivityAddEditCorporateCard$3 outer)
    {
        super();
        this.outer = outer;
    }

    // Callback<AddressResponse> method.
    @Override
    public void onResponse(Call<AddressResponse> call, Response<AddressResponse> response) {
        // Check for context null condition.
        if (outer.this$0.activityContext == null) return;

        // Check if the activity is alive.
        if (!outer.this$0.isActivityAlive()) return;

        // Clears the previous suggestions and re-enables the pincode field before the reply body
        // is examined.
        outer.this$0.brandAddresses = null;
        outer.val$text.setError(null);
        outer.val$text.setEnabled(true);
        AddressResponse myResponse = response.body();
        // A missing body or an unsuccessful response is shown as an invalid pincode.
        if (myResponse != null && response.isSuccessful()) {
            if (myResponse.getMessageData().getAddresses() != null) {
                if (myResponse.getMessageData().getAddresses().size() > 0) {
                    // Exactly one address fills the card address and closes the dialog. Several
                    // addresses fill the suggestion list and leave the dialog open. An empty list
                    // only hides the progress bar, with no error.
                    if (myResponse.getMessageData().getAddresses().size() == 1) {
                        city = myResponse.getMessageData().getAddresses().get(0).getCity();
                        state = myResponse.getMessageData().getAddresses().get(0).getState();
                        locality = myResponse.getMessageData().getAddresses().get(0).getArea();
                        String pinCode = myResponse.getMessageData().getAddresses().get(0).getPincode();

                        String stateText = "";
                        String cityStateText = "";

                        // Parts made only of digits are dropped rather than shown.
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

                        // Country is fixed, so the digit check below never matches and it is
                        // always appended. For example, city "Pune", pin "411001" and state
                        // "Maharashtra" give "Pune, 411001. Maharashtra, India".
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
                        // A new address object replaces any earlier one and is marked valid. Area,
                        // city, state and country are set only when non-empty; the pincode is set
                        // as received.
                        outer.this$0.selectedAddress = new PojoCorporateCardData.Address();
                        outer.this$0.cityStateText.setText(cityStateText);
                        outer.this$0.geoLayout.setVisibility(View.VISIBLE);
                        outer.this$0.pinCodeText.setText(outer.this$0.getString(R.string.text_set_gio_location));
                        outer.this$0.mapMarkerIcon.setImageResource(R.drawable.ic_default_map);
                        outer.this$0.addressSearchEdit.requestFocus();
                        outer.this$0.selectedAddress.setPincode(pinCode);
                        outer.this$0.selectedAddress.setValid(true);
                        if (!TextUtils.isEmpty(locality)) {
                            outer.this$0.selectedAddress.setArea(locality);
                        }
                        if (!TextUtils.isEmpty(city)) {
                            outer.this$0.selectedAddress.setCity(city);
                        }
                        if (!TextUtils.isEmpty(state)) {
                            outer.this$0.selectedAddress.setState(state);
                        }
                        if (!TextUtils.isEmpty(country)) {
                            outer.this$0.selectedAddress.setCountry(country);
                        }
                        outer.val$bar.setVisibility(View.GONE);
                        outer.val$pincodeDialog.dismiss();
                    } else {
                        outer.this$0.brandAddresses = myResponse.getMessageData().getAddresses();
                        outer.val$adapter.clear();
                        for (int i = 0; i < outer.this$0.brandAddresses.size(); i++) {
                            String suggestion = outer.this$0.formatSuggestion(outer.this$0.brandAddresses.get(i));
                            outer.val$adapter.add(suggestion);
                        }
                        outer.val$adapter.notifyDataSetChanged();
                        outer.val$layout.setVisibility(View.VISIBLE);
                        outer.val$bar.setVisibility(View.GONE);
                    }
                } else {
                    outer.val$bar.setVisibility(View.GONE);
                }
            } else {
                // Address list absent: shown as an invalid pincode.
                outer.val$text.setError(outer.this$0.getString(R.string.invalid_pincode));
                outer.val$bar.setVisibility(View.GONE);
            }
        } else {
            outer.val$text.setError(outer.this$0.getString(R.string.invalid_pincode));
            outer.val$bar.setVisibility(View.GONE);
        }
    }

    /**
     * On a network failure no error is shown; the field is only re-enabled so the user can retry.
     */
    @Override
    public void onFailure(Call<AddressResponse> call, Throwable t) {
        // Check for context null condition.
        if (outer.this$0.activityContext == null) return;

        outer.val$text.setError(null);
        outer.val$text.setEnabled(true);
        outer.val$bar.setVisibility(View.GONE);
    }
}
