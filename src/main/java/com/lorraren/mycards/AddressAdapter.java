/*
 * Binds a list of editable address rows and writes user edits back into the same AddressInfo
 * objects it was given. onBindViewHolder copies each item's type, short address, map area and full
 * address into its row. Text watchers then push edits to the short-address field and the type
 * label back into the item at the row's position. Taps are routed by view id: some open the shared
 * AddressTypeDialog, some show a no-connection dialog, and others call OnAddressActionListener
 * with the row position. describeAddress and formatAddressLine build a comma-separated location
 * line, which is sent with onLocationSelected for verified items.
 */
package com.lorraren.mycards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;

class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private final OnAddressActionListener listener;
    private final MyApplication application;
    /**
     * This is the caller's own list, not a copy, so changes to short address, type and the default
     * flag made here show up in the caller's items.
     */
    private final ArrayList<AddressInfo> addresses;

    /**
     * The activity must have a MyApplication application context for the cast below. It must also
     * be a FragmentActivity when the type label is tapped, because the type dialog is shown
     * through its support fragment manager.
     */
    public AddressAdapter(Activity activity, ArrayList<AddressInfo> totalAddresses, OnAddressActionListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.application = ((MyApplication) activity.getApplicationContext());
        this.addresses = totalAddresses;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_add_pincode_address, parent, false);
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // When the list is null the row is left unbound, but getItemCount would already have
        // failed on a null list.
        if (holder instanceof AddressViewHolder && addresses != null) {
            AddressViewHolder mHolder = (AddressViewHolder) holder;
            // A default-flagged item has its flag cleared on its first bind, so later binds of the
            // same item skip this branch.
            if (addresses.get(position).isDefaultAddress()) {
                mHolder.searchAddressEdit.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                addresses.get(position).setDefaultAddress(false);
            }
            // Setting the label also fires its watcher. So the home fallback text is stored as the
            // item's type, and a blank type is never written back.
            if (!TextUtils.isEmpty((addresses.get(position).getType()))) {
                mHolder.addressTypeText.setText(AppUtils.toTitleCase(addresses.get(position).getType()));
            } else {
                mHolder.addressTypeText.setText(activity.getString(R.string.text_home));
            }
            // The short address is read before any setText on the search field, because each
            // setText fires that field's watcher. The watcher overwrites the item's short address,
            // for example with the building name set just below. The saved value is written back
            // to the field at the end of the method.
            String shortAddress = addresses.get(position).getShortAddress();
            if (!TextUtils.isEmpty((addresses.get(position).getBuildingNamenumber()))) {
                mHolder.searchAddressEdit.setText(addresses.get(position).getBuildingNamenumber());
            } else {
                mHolder.searchAddressEdit.setText("");
            }
            // The geo row, which leads to onLocationSelected, is shown only when the item has a
            // map area.
            if (!TextUtils.isEmpty(addresses.get(position).getMapArea())) {
                mHolder.cityStateText.setText(addresses.get(position).getMapArea());
                mHolder.geoLayout.setVisibility(View.VISIBLE);
            } else {
                mHolder.cityStateText.setText("");
                mHolder.geoLayout.setVisibility(View.GONE);
            }
            // A non-empty full address shows the green marker. Without one, the row shows the
            // set-location prompt and the default marker.
            if (!TextUtils.isEmpty((addresses.get(position).getFullAddress()))) {
                mHolder.pinCodeText.setText(addresses.get(position).getFullAddress());
                mHolder.mapMarkerIcon.setImageResource(R.drawable.ic_vector_map_green);
            } else {
                mHolder.pinCodeText.setText(activity.getString(R.string.text_set_gio_location));
                mHolder.mapMarkerIcon.setImageResource(R.drawable.ic_default_map);
            }
            // This is the last write to the search field, so it is the text the row finally shows,
            // and the watcher stores it back as the short address.
            if (!TextUtils.isEmpty(shortAddress)) {
                mHolder.searchAddressEdit.setText(shortAddress);
            } else {
                mHolder.searchAddressEdit.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }


    /**
     * A single click handler serves all five tappable views and picks its branch by view id. All
     * positions sent out are getLayoutPosition() at the time of the tap.
     */
    class AddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final EditText searchAddressEdit;
        private final LinearLayout endLayout;
        private final LinearLayout geoLayout;
        private final TextView cityStateText;
        private final TextView pinCodeText;
        public final ImageView clearSearchButton;
        private final TextView addressTypeText;
        private final ImageView mapMarkerIcon;
        private Dialog dialog;


        public AddressViewHolder(View itemView) {
            super(itemView);
            searchAddressEdit = itemView.findViewById(R.id.search_address_txt);
            cityStateText = itemView.findViewById(R.id.editTextCityState);
            pinCodeText = itemView.findViewById(R.id.textViewPinCode);
            clearSearchButton = itemView.findViewById(R.id.imageview_home_contacts_clear_search);
            endLayout = itemView.findViewById(R.id.linear_end_layout_address);
            geoLayout = itemView.findViewById(R.id.linear_geo);
            addressTypeText = itemView.findViewById(R.id.selected_address_type);
            mapMarkerIcon = itemView.findViewById(R.id.map_address_marker);
            // Input is limited to 200 characters, and the app's symbol filter from AppUtils is
            // also applied.
            searchAddressEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200),
                    AppUtils.symbolTextFilterExtra});

            clearSearchButton.setOnClickListener(this);
            geoLayout.setOnClickListener(this);
            endLayout.setOnClickListener(this);
            cityStateText.setOnClickListener(this);
            addressTypeText.setOnClickListener(this);

            searchAddressEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // This fires on every change, including setText during binding, so the entry
                    // at getLayoutPosition() always mirrors the field.
                    addresses.get(getLayoutPosition()).setShortAddress(searchAddressEdit.getText().toString());
                    // The clear button appears only for text longer than 3 characters: "abcd"
                    // shows it, while "abc" or empty text hides it.
                    if (editable != null && editable.toString().length() > 3) {
                        clearSearchButton.setVisibility(View.VISIBLE);
                    } else {
                        clearSearchButton.setVisibility(View.GONE);
                    }
                }
            });
            addressTypeText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Blank or whitespace-only label text is ignored, so clearing the label does
                    // not erase the stored type. Any non-blank text, such as a choice written in
                    // by AddressTypeDialog, becomes the item's type untrimmed.
                    if (!TextUtils.isEmpty(addressTypeText.getText().toString().trim()) && addresses != null) {
                        addresses.get(getLayoutPosition()).setType(addressTypeText.getText().toString());
                    }
                }
            });
        }

        /**
         * Every branch except the clear button hides the keyboard first. The city branch is the
         * only one that checks network availability before calling the listener.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.linear_geo) {
                AppUtils.hideKeyboard(activity);
                notifySelected();
            } else if (view.getId() == R.id.selected_address_type) {
                AppUtils.hideKeyboard(activity);
                if (addresses != null) {
                    AddressInfo addressInfo = addresses.get(getLayoutPosition());
                    // The preselected type is chosen in this order: the item's stored type, then
                    // the label's text, then the first entry of array_addresss, each lowercased.
                    // For example, a stored type of " Work " becomes "work". The dialog then
                    // compares it case-insensitively.
                    String dialogAddressType = activity.getResources().getStringArray(R.array.array_addresss)[0].toLowerCase();
                    if (!TextUtils.isEmpty(addressInfo.getType())) {
                        dialogAddressType = addressInfo.getType().trim().toLowerCase();
                    } else if (!TextUtils.isEmpty(addressTypeText.getText().toString()))
                        dialogAddressType = addressTypeText.getText().toString().trim().toLowerCase();
                    Bundle bundle = new Bundle();
                    bundle.putString("selectedType", dialogAddressType);
                    AddressTypeDialog dialogFragment = new AddressTypeDialog();
                    dialogFragment.setArguments(bundle);
                    // The dialog writes the chosen name into this label, and the label's watcher
                    // stores it in the item. customAllowed is not set here, so the dialog leaves
                    // out any "Custom" entry.
                    dialogFragment.setTargetText(addressTypeText);
                    dialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), dialogFragment.getTag());
                }
            } else if (view.getId() == R.id.linear_end_layout_address) {
                AppUtils.hideKeyboard(activity);
                if (listener!=null){
                    listener.onEndLayoutClick(getLayoutPosition());
                }
            } else if (view.getId() == R.id.editTextCityState) {
                if (application.isNetworkAvailable()) {
                    if (listener!=null){
                        listener.onCityClick(getLayoutPosition());
                    }
                } else {
                    showNoConnectionDialog(activity);
                }
            } else if (view.getId() == R.id.imageview_home_contacts_clear_search) {
                // Clearing the field fires the watcher, which already empties the short address.
                // The next line repeats that write directly.
                searchAddressEdit.setText("");
                addresses.get(getLayoutPosition()).setShortAddress("");
            }
        }

        /**
         * Only verified items reach the listener. The description is built by describeAddress for
         * the same position.
         */
        private void notifySelected() {
            if (null != addresses && addresses.get(getLayoutPosition()).isVerified()) {
                if (null != listener)
                    listener.onLocationSelected(getLayoutPosition(), describeAddress(getLayoutPosition()));
            }
        }

        /**
         * Each call builds a new dialog and keeps it in the field so the OK handler can cancel it.
         * Back presses and outside taps are disabled, so the OK button is the only way to close
         * it.
         */
        public void showNoConnectionDialog(Context context) {

            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_no_connection);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            TextView okButton = dialog.findViewById(R.id.button_dialog_connection_ok);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            dialog.show();
        }
    }

    /**
     * Each int argument is the row's layout position at the moment of the tap.
     */
    interface OnAddressActionListener {
        void onLocationSelected(int i, String description);

        void onCityClick(int i);

        void onEndLayoutClick(int i);
    }

    /**
     * The title-cased area has its commas removed. Then each title-cased city, state or country
     * that appears in it is deleted, and the result is trimmed. For example, if the title-cased
     * area is "Baner, Pune" and the city is "Pune", it becomes "Baner Pune", then "Baner ", and
     * finally "Baner". An area of only digits gives an empty string. getArea() must be non-null.
     */
    private String formatAddressLine(AddressInfo addressInfo) {
        String line = "";
        if (!addressInfo.getArea().matches("^[0-9]+$")) {
            line = AppUtils.toTitleCase(addressInfo.getArea()).replaceAll(",", "");
        }
        if (addressInfo.getCity() != null && !TextUtils.isEmpty(addressInfo.getCity()) &&
                line.contains(AppUtils.toTitleCase(addressInfo.getCity()))) {
            line = line.replace(AppUtils.toTitleCase(addressInfo.getCity()), "");
        }
        if (addressInfo.getState() != null && !TextUtils.isEmpty(addressInfo.getState()) &&
                line.contains(AppUtils.toTitleCase(addressInfo.getState()))) {
            line = line.replace(AppUtils.toTitleCase(addressInfo.getState()), "");
        }
        if (addressInfo.getCountry() != null && !TextUtils.isEmpty(addressInfo.getCountry()) &&
                line.contains(AppUtils.toTitleCase(addressInfo.getCountry()))) {
            line = line.replace(AppUtils.toTitleCase(addressInfo.getCountry()), "");
        }
        return line.trim();
    }


    /**
     * The result is an empty string when the item already has non-zero latitude and longitude and
     * a map location. Otherwise it joins the area line, city, state and country with ", ", and
     * skips any part made only of digits. For example, area "411045", city C, state S and an empty
     * country give T(C) + ", " + T(S) + ", " + T("India"), where T is AppUtils.toTitleCase.
     */
    private String describeAddress(int i) {
        AddressInfo addressInfo = addresses.get(i);
        if ((addressInfo.getLatitude() != 0) &&
                (addressInfo.getLongitude() != 0) &&
                !TextUtils.isEmpty(addressInfo.getMapLocation())) {
            return "";
        }
        String line = "";
        String country = "India";
        if (!addressInfo.getArea().matches("^[0-9]+$")) {
            line = formatAddressLine(addressInfo);
        }
        // City and state are matched without a null check, so both must be non-null once an
        // address gets past the early return.
        if (!addressInfo.getCity().matches("^[0-9]+$")) {
            if (!TextUtils.isEmpty(line)) {
                line = line + ", " + AppUtils.toTitleCase(addressInfo.getCity());
            } else {
                line = AppUtils.toTitleCase(addressInfo.getCity());
            }
        }
        if (!addressInfo.getState().matches("^[0-9]+$")) {
            if (!TextUtils.isEmpty(line)) {
                line = line + ", " + AppUtils.toTitleCase(addressInfo.getState());
            } else {
                line = AppUtils.toTitleCase(addressInfo.getState());
            }
        }
        // The country falls back to "India" only when the item's country is empty or null.
        if (!TextUtils.isEmpty(addressInfo.getCountry())) {
            country = addressInfo.getCountry();
        }
        if (!country.matches("^[0-9]+$")) {
            if (!TextUtils.isEmpty(line)) {
                line = line + ", " + AppUtils.toTitleCase(country);
            } else {
                line = AppUtils.toTitleCase(country);
            }
        }

        return line;
    }
}
