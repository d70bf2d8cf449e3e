package com.lorraren.mycards;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.SocialRowAdapter;
import com.lorraren.carddetails.CardDao;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.AddressResponse;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardEmail;
import com.lorraren.pojo.CardNumber;
import com.lorraren.pojo.LinkInfo;
import com.lorraren.pojo.ShareTarget;
import com.lorraren.utils.AppUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddBizCard extends AppCompatActivity implements SocialRowAdapter.OnItemClickListener {

    private EditText companyNameEdit, aboutEdit;
    private TextView visibilityText;
    private boolean error;
    private SharedPreferences prefs;
    private LinearLayout addressContainer, socialContainer;
    private EditText editText;

    private RecyclerView recyclerView;
    List<AddressResponse.AddressInfo> addressSuggestions;
    MyApplication app;
    private AddressAdapter adapter;

    AddressInfo selectedItem;

    private String cardId;
    private final String[] emailTypes;
    private final String[] cameraPermissions;

    private boolean fromBundle, useCardId;

    private final ArrayList<CardNumber> bizInfoItems;
    private final ArrayList<CardEmail> emailList;
    private final ArrayList<AddressDetails> addressEntries;
    private final ArrayList<String> hashtagList;
    private final ArrayList<LinkInfo> emails;

    private JSONArray cardsJson, emailsJson, addressJson, socialLinksJson, hashtagsJson;

    ArrayList<AddressInfo> addresses;

    private ProgressDialog progressDialog2;

    public interface AttachmentRemoveListener {
        void onPositionSelected(int position);
    }

    private final AttachmentRemoveListener attachmentRemoveListener;

    private int mode;
    private ArrayList<ShareTarget> attachmentInfos;

    /**
     * Opens the pincode dialog for the address row at position. Picking a suggestion fills that
     * row, marks it verified and refreshes the list.
     */
    private void showPincodeDialog(int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_input_pincode);
        final RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.layout_area);
        final ListView list = (ListView) dialog.findViewById(R.id.list_junk);
        ImageView closeButton = (ImageView) dialog.findViewById(R.id.bottom_sheet_close);
        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_address);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.utils_spam_reason_row);

        list.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {

                // When offline, the no-connection dialog is shown and the pincode dialog stays
                // open.
                if (app.isNetworkAvailable()) {

                    // itemPosition indexes addressSuggestions directly, so the list rows must be
                    // in the same order as addressSuggestions.
                    if (list.getCount() > 0 && addressSuggestions != null) {

                        String area = addressSuggestions.get(itemPosition).getArea();
                        String city = addressSuggestions.get(itemPosition).getCity();
                        String state = addressSuggestions.get(itemPosition).getState();
                        String pincode = addressSuggestions.get(itemPosition).getPincode();
                        String mapArea = "";
                        String areaName = "", cityName = "", stateName = "";

                        // Purely numeric values are treated as missing. An area of "123" leaves
                        // areaName empty, so setArea is skipped.
                        if (area.matches("^[0-9]+$"))
                            areaName = "";
                        else
                            areaName = AppUtils.toTitleCase(area);

                        // A numeric city is cleared, which skips setCity below. cityName then
                        // stays empty and the pincode starts the map area.
                        if (city.matches("^[0-9]+$"))
                            city = "";
                        else
                            cityName = AppUtils.toTitleCase(city) + ", ";

                        if (!TextUtils.isEmpty(pincode)) {
                            if (!TextUtils.isEmpty(cityName)) {
                                cityName += pincode + ". ";
                            } else {
                                cityName = pincode + ". ";
                            }
                        }

                        if (state.matches("^[0-9]+$"))
                            state = "";
                        else
                            stateName = AppUtils.toTitleCase(state);

                        // The country is fixed to India. It never matches the digits pattern, so
                        // it is always appended to stateName and set on the item.
                        String country = "India";
                        if (country.matches("^[0-9]+$"))
                            country = "";
                        else {
                            if (!TextUtils.isEmpty(stateName))
                                stateName += ", " + AppUtils.toTitleCase(country);
                            else
                                stateName = AppUtils.toTitleCase(country);
                        }

                        // City "pune", pincode "411001" and state "maharashtra" give "Pune,
                        // 411001. Maharashtra, India" if toTitleCase capitalises each word.
                        if (!TextUtils.isEmpty(cityName))
                            mapArea = cityName + stateName;
                        else
                            mapArea = stateName;
                        // Created only on first use. Later selections overwrite the same object
                        // before it is stored at position.
                        if(selectedItem == null) {
                            selectedItem = new AddressInfo();
                        }
                        selectedItem.setType(getString(R.string.text_work));
                        selectedItem.setPincode(pincode);
                        selectedItem.setVerified(true);
                        selectedItem.setMapArea(mapArea);
                        // The short address typed in the row is kept. Only the location fields
                        // come from the suggestion.
                        selectedItem.setShortAddress(addresses.get(position).getShortAddress());
                        selectedItem.setFormattedAddress("");
                        // Area, city and state are set only when non-empty, so earlier values on
                        // the item survive a numeric suggestion.
                        if (!TextUtils.isEmpty(areaName))
                            selectedItem.setArea(areaName);
                        if (!TextUtils.isEmpty(city))
                            selectedItem.setCity(city);
                        if (!TextUtils.isEmpty(state))
                            selectedItem.setState(state);
                        if (!TextUtils.isEmpty(country))
                            selectedItem.setCountry(country);

                        selectedItem.setDefaultAddress(true);

                        addresses.set(position, selectedItem);
                        updateAddressList();
                        progressBar.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                }else{
                    app.showNoConnectionDialog(ActivityAddBizCard.this);
                }

            }
        });

        list.setAdapter(adapter);
        final EditText input = (EditText) dialog.findViewById(R.id.editTextDialogUserInput);
        // Focusing the input clears old suggestions and hides the result area.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    layout.setVisibility(View.GONE);
                }
            }
        });


        // Hides the previous suggestions while the pincode is being edited
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                layout.setVisibility(View.GONE);
                adapter.clear();
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Opens the keyboard together with the dialog.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * Joins area, city, state and India with ", ", skipping parts that are purely numeric. Area
     * "andheri east", city "mumbai" and state "maharashtra" give "Andheri East, Mumbai,
     * Maharashtra, India".
     */
    private String formatAddress(AddressResponse.AddressInfo addressInfo) {
        String address = "";
        String city = addressInfo.getCity();
        String state = addressInfo.getState();
        String area = addressInfo.getArea();
        if (area.matches("^[0-9]+$"))
            address = "";
        else
            address = AppUtils.toTitleCase(area);
        if (city.matches("^[0-9]+$"))
            address += "";
        else
            address += ", " + AppUtils.toTitleCase(city);

        if (state.matches("^[0-9]+$"))
            address += "";
        else {
            if (!TextUtils.isEmpty(address)) {
                address += ", " + AppUtils.toTitleCase(state);
            } else {
                address += AppUtils.toTitleCase(state);
            }
        }

        String country = "India";
        if (country.matches("^[0-9]+$"))
            address += "";
        else {
            if (!TextUtils.isEmpty(address)) {
                address += ", " + AppUtils.toTitleCase(country);
            } else {
                address += AppUtils.toTitleCase(country);
            }
        }

        return address;
    }

    final void updateAddressList() {
        if (adapter != null) {
            // This stays true only while no checked row has an empty pincode.
            boolean isEmpty = true;
            int count = 0;
            // Rows are read from addresses using the adapter's item count, so addresses must hold
            // at least that many entries.
            for (int j = 0; j < adapter.getItemCount(); j++) {
                if (TextUtils.isEmpty(addresses.get(j).getPincode()))
                    isEmpty = false;
                else {
                    if (!addresses.get(j).isVerified()) {
                        count += 1;
                    } else {
                        if (addresses.get(j).getPincode().length() != 6)
                            count += 1;
                    }
                }
            }

            // A blank work row is appended only when every row has a pincode and at most one row
            // is unverified or not six digits. Pincodes "400001" (verified) and "4000" give a
            // count of 1, so a row is added. A single empty pincode blocks it.
            if (isEmpty && count <= 1) {
                AddressInfo addressInfo = new AddressInfo();
                addressInfo.setType(getString(R.string.text_work));
                addresses.add(addressInfo);
            }

            adapter.notifyDataSetChanged();

        }
    }


    /**
     * The snackbar is shown only when the looked-up holder is an AddressViewHolder. Otherwise
     * nothing is reported.
     */
    private void showAddressError(int position, String msg) {

        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForLayoutPosition(position);

        if (viewHolder instanceof AddressAdapter.AddressViewHolder) {
            ((AddressAdapter.AddressViewHolder) viewHolder).searchAddressEdit.requestFocus();
            AppUtils.showSnackBar(ActivityAddBizCard.this, msg, false);
        }
    }

    private boolean validateAddresses() {
        boolean isError = false;
        boolean valid = true;
        for (int i = 0; i < addresses.size(); i++) {

            AddressInfo addressInfo = addresses.get(i);
            // A verified row with no pincode fails here. The loop stops at the first failing row,
            // so only one error is shown at a time.
            if (TextUtils.isEmpty(addressInfo.getPincode()) && addressInfo.isVerified()) {
                showAddressError(i, getString(R.string.erorAddressPincode));
                valid = false;
                break;
            } else if (!TextUtils.isEmpty(addressInfo.getPincode()) && (addressInfo.getPincode().length() != 6 || !addressInfo.isVerified())) {
                showAddressError(i, getString(R.string.erorAddressPincode));
                valid = false;
                break;
            } else if (!TextUtils.isEmpty(addressInfo.getPincode()) && addressInfo.getPincode().trim().length() == 6 && addressInfo.isVerified()) {

                // Only a verified pincode of six characters (after trim) marks the card as having
                // a complete address. It also triggers the building, geotag and type setup below.
                isError = true;
                if (!TextUtils.isEmpty(addressInfo.getShortAddress())) {
                    String comp = addressInfo.getShortAddress();
                    // The short address is non-empty here, so substring(0, 1) cannot throw. A
                    // leading or trailing comma becomes a space and is trimmed, e.g. ",Tower 5,"
                    // gives "Tower 5" and a lone "," gives "".
                    String firstLet = comp.substring(0, 1);
                    String lastLet = comp.substring(comp.length() - 1);
                    StringBuilder sb = new StringBuilder(comp);
                    if (firstLet.equalsIgnoreCase(",") && lastLet.equalsIgnoreCase(",")) {
                        sb.setCharAt(0, ' ');
                        sb.setCharAt(comp.length() - 1, ' ');
                        addressInfo.setBuildingNamenumber(sb.toString().trim());
                    } else if (firstLet.equalsIgnoreCase(",")) {
                        sb.setCharAt(0, ' ');
                        addressInfo.setBuildingNamenumber(sb.toString().trim());
                    } else if (lastLet.equalsIgnoreCase(",")) {
                        sb.setCharAt(comp.length() - 1, ' ');
                        addressInfo.setBuildingNamenumber(sb.toString().trim());
                    } else {
                        addressInfo.setBuildingNamenumber(comp);
                    }
                } else {
                    addressInfo.setBuildingNamenumber("");
                }


                // Stored as "latitude,longitude" joined by a comma, e.g. 19.07 and 72.87 give
                // "19.07,72.87".
                addressInfo.setGeotag(addressInfo.getLatitude() + "," + addressInfo.getLongitude());
                addressInfo.setType(getString(R.string.text_work));
                // The row passes only if at least one of building, city, state or country is
                // non-empty. Otherwise the error is shown and validation stops.
                if (!TextUtils.isEmpty(addressInfo.getBuildingNamenumber()) || !TextUtils.isEmpty(addressInfo.getCity()) || !TextUtils.isEmpty(addressInfo.getState()) || !TextUtils.isEmpty(addressInfo.getCountry())) {
                    continue;
                } else {
                    showAddressError(i, getString(R.string.erorAddressPincode));
                    valid = false;
                    break;
                }

            }
        }

        // At least one complete address is required
        if (valid && !isError) {
            // The error is always attached to row 0, whichever row is incomplete.
            showAddressError(0, getString(R.string.erorAddressPincode));
            valid = false;
        }

        return valid;
    }

    /**
     * isDestroyed() exists only from API 17, so older devices are checked with isFinishing()
     * alone.
     */
    final boolean isActivityAlive() {
        if (isFinishing())
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
            return false;
        return true;
    }


    /**
     * Builds the request JSON. Personal fields come from the intent extra when fromBundle is set,
     * otherwise from the user's own card in the database. Company, designation and about text come
     * from the inputs.
     */
    private String buildCardJson() {

        JSONObject cardJson = new JSONObject();
        String lorraRen = "", name = "", middleName = "", lastName = "", bloodGroup = "", birthday = "", salutation = "", emergenNumber = "", emergencyName = "";
        String companyName, designation;
        String myNumber = "";
        // Runs of whitespace collapse to one space, e.g. " Acme   Corp " becomes "Acme Corp".
        companyName = companyNameEdit.getText().toString().trim().replaceAll("\\s+", " ");
        designation = editText.getText().toString().trim().replaceAll("\\s+", " ");
        // Any label other than "Private" (case-insensitive) means the card is public.
        boolean visibility = !visibilityText.getText().toString().equalsIgnoreCase("Private");
        if (fromBundle) {
            try {
                Intent intent = getIntent();
                String userInfoJson = intent.getStringExtra(getString(R.string.bundleUserInformation));
                // getString throws on a missing key. Fields read before the failure keep their
                // values and the rest stay "".
                JSONObject userInfo = new JSONObject(userInfoJson);
                lorraRen = userInfo.getString("lorraren");
                myNumber = userInfo.getString("number");
                name = userInfo.getString("name");
                middleName = userInfo.getString("middlename");
                lastName = userInfo.getString("lastname");
                bloodGroup = userInfo.getString("bloodgroup");
                birthday = userInfo.getString("dateofbirth");
                salutation = userInfo.getString("salutation");
                emergenNumber = userInfo.getString("emergencyno");
                emergencyName = userInfo.getString("emergencyname");
            } catch (JSONException err) {
                err.printStackTrace();
            }
        } else {
            //Get user details from db
            String myCardId = prefs.getString(getString(R.string.pref_my_card_id), "");
            Cursor cardCursor = CardDao.getInstance().getCardCursor(myCardId, "");
            Cursor phoneCards = CardDao.getInstance().getNumbersCursor(myCardId, "");
            if (cardCursor != null && phoneCards != null) {
                phoneCards.moveToFirst();
                cardCursor.moveToFirst();
                // The count check keeps an empty cursor from being read after moveToFirst.
                if (cardCursor.getCount() >= 1) {

                    lorraRen = cardCursor.getString(cardCursor.getColumnIndex("lorraren"));
                    // Stays "0" when no number row has type "main". If several rows do, the last
                    // one wins.
                    myNumber = "0";
                    for (int i = 0; i < phoneCards.getCount(); i++) {
                        phoneCards.moveToPosition(i);
                        if (phoneCards.getString(phoneCards.getColumnIndex("numbertyoe")).equalsIgnoreCase("main")) {
                            myNumber = phoneCards.getString(phoneCards.getColumnIndex("number"));
                        }
                    }
                    name = cardCursor.getString(cardCursor.getColumnIndex("name"));
                    middleName = cardCursor.getString(cardCursor.getColumnIndex("middlename"));
                    lastName = cardCursor.getString(cardCursor.getColumnIndex("lastname"));
                    bloodGroup = cardCursor.getString(cardCursor.getColumnIndex("bloodGroup"));
                    birthday = cardCursor.getString(cardCursor.getColumnIndex("birthdate"));
                    salutation = cardCursor.getString(cardCursor.getColumnIndex("salutation"));
                    emergenNumber = cardCursor.getString(cardCursor.getColumnIndex("emergencyNumber"));
                    emergencyName = cardCursor.getString(cardCursor.getColumnIndex("emergencyName"));
                }
            }
        }
        JSONArray attachmentJson = buildAttachmentsJson();

        try {
            // The payload carries either lorraren or cardid, never both.
            if (!useCardId) {
                cardJson.put("lorraren", lorraRen.toLowerCase());
            } else {
                cardJson.put("cardid", cardId);
            }
            cardJson.put("number", myNumber);
            cardJson.put("name", name.toLowerCase());
            cardJson.put("middlename", middleName.toLowerCase());
            cardJson.put("lastname", lastName.toLowerCase());
            cardJson.put("bloodgroup", bloodGroup.toLowerCase());
            cardJson.put("dateofbirth", birthday);
            cardJson.put("salutation", salutation.toLowerCase());
            cardJson.put("visibility", visibility);
            cardJson.put("emergencyno", emergenNumber);
            cardJson.put("emergencyname", emergencyName.toLowerCase());
            // org.json drops a key whose value is put as null, so an unset array leaves that key
            // out.
            cardJson.put("phones", cardsJson);
            cardJson.put("emails", emailsJson);
            cardJson.put("address", addressJson);
            cardJson.put("companyname", companyName);
            cardJson.put("designation", designation);
            cardJson.put("hastags", hashtagsJson);
            cardJson.put("department", "");
            cardJson.put("skills", "");
            cardJson.put("sociallinks", socialLinksJson);
            cardJson.put("portfolio", attachmentJson);
            // Only runs of two or more whitespace characters collapse, so single newlines in the
            // about text survive. "a  b" becomes "a b".
            cardJson.put("aboutyourbusiness", !TextUtils.isEmpty(aboutEdit.getText().toString().trim().replaceAll("\\s{2,}", " ")) ? aboutEdit.getText().toString().trim().replaceAll("\\s{2,}", " ") : "");

        } catch (JSONException err) {
            err.printStackTrace();
        }
        return cardJson.toString();
    }

    /**
     * Builds a local Card matching the JSON fields, with "temp_card" as both card and parent id.
     * Unlike the JSON, it never reads the phone number.
     */
    private Card buildCardObject() {

        Card card = new Card();
        String lorraRen = "", name = "", middleName = "", lastName = "", bloodGroup = "", birthday = "", salutation = "", emergenNumber = "", emergencyName = "";
        String companyName, designation;
        companyName = companyNameEdit.getText().toString().trim().replaceAll("\\s+", " ");
        designation = editText.getText().toString().trim().replaceAll("\\s+", " ");
        boolean visibility = !visibilityText.getText().toString().equalsIgnoreCase("Private");
        if (fromBundle) {
            try {
                Intent intent = getIntent();
                String userInfoJson = intent.getStringExtra(getString(R.string.bundleUserInformation));
                JSONObject userInfo = new JSONObject(userInfoJson);
                lorraRen = userInfo.getString("lorraren");
                name = userInfo.getString("name");
                middleName = userInfo.getString("middlename");
                lastName = userInfo.getString("lastname");
                bloodGroup = userInfo.getString("bloodgroup");
                birthday = userInfo.getString("dateofbirth");
                salutation = userInfo.getString("salutation");
                emergenNumber = userInfo.getString("emergencyno");
                emergencyName = userInfo.getString("emergencyname");
            } catch (JSONException err) {
                err.printStackTrace();
            }
        } else {
            //Get user details from db
            String myCardId = prefs.getString(getString(R.string.pref_my_card_id), "");
            Cursor cardCursor = CardDao.getInstance().getCardCursor(myCardId, "");
            Cursor phoneCards = CardDao.getInstance().getNumbersCursor(myCardId, "");
            if (cardCursor != null && phoneCards != null) {
                phoneCards.moveToFirst();
                cardCursor.moveToFirst();
                if (cardCursor.getCount() >= 1) {
                    lorraRen = cardCursor.getString(cardCursor.getColumnIndex("lorraren"));
                    name = cardCursor.getString(cardCursor.getColumnIndex("name"));
                    middleName = cardCursor.getString(cardCursor.getColumnIndex("middlename"));
                    lastName = cardCursor.getString(cardCursor.getColumnIndex("lastname"));
                    bloodGroup = cardCursor.getString(cardCursor.getColumnIndex("bloodGroup"));
                    birthday = cardCursor.getString(cardCursor.getColumnIndex("birthdate"));
                    salutation = cardCursor.getString(cardCursor.getColumnIndex("salutation"));
                    emergenNumber = cardCursor.getString(cardCursor.getColumnIndex("emergencyNumber"));
                    emergencyName = cardCursor.getString(cardCursor.getColumnIndex("emergencyName"));

                }
            }
        }
        buildAttachmentsJson();
        if (!useCardId) {
            card.setLorraRen(lorraRen.toLowerCase());
            card.setCardId("temp_card");
            card.setParentCardId("temp_card");
        } else {
            card.setCardId("temp_card");
            card.setParentCardId("temp_card");
            card.setLorraRen(lorraRen.toLowerCase());
        }
        card.setName(name.toLowerCase());
        card.setMiddleName(middleName.toLowerCase());
        card.setLastName(lastName.toLowerCase());
        card.setBloodGroup(bloodGroup.toLowerCase());
        card.setBirthDate(birthday);
        card.setSalutation(salutation.toLowerCase());
        card.setEmergencyNo(emergenNumber);
        card.setEmergencyName(emergencyName.toLowerCase());
        card.setCardNumbers(bizInfoItems);
        card.setCardEmails(emailList);
        card.setAddresses(addressEntries);
        card.setCompanyName(companyName);
        card.setDesignation(designation);
        card.setHasTags(hashtagList);
        card.setDepartment("");
        card.setSkills("");
        card.setSocialLinks(emails);
        card.setPortfolio(attachmentInfos);
        card.setAboutYourBusiness(!TextUtils.isEmpty(aboutEdit.getText().toString().trim().replaceAll("\\s{2,}", " ")) ? aboutEdit.getText().toString().trim().replaceAll("\\s{2,}", " ") : "");
        // Marks the card as the user's own personal business card in English, active and not shown
        // as junk.
        card.setCardType("personalbiz");
        card.setCardSubType("");
        card.setCreatedDate("");
        card.setExtension("");
        card.setFaxNumber("");
        card.setActive(true);
        card.setDisplayJunk(false);
        card.setIsMyCard("true");
        card.setIsMyContact("true");
        card.setLanguage("english");
        // The updated date is stamped with the current time in ISO UTC form.
        card.setUpdatedDate(AppUtils.toIsoUtc(Calendar.getInstance().getTime()));
        card.setVisibility(visibility);

        return card;
    }



}
