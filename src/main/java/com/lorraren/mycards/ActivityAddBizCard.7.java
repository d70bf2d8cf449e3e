package com.lorraren.mycards;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.pchmn.materialchips.ChipsInput;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.SocialRowAdapter;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.CardEmail;
import com.lorraren.pojo.LinkInfo;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.PrefixEditText;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddBizCard extends AppCompatActivity implements SocialRowAdapter.OnItemClickListener {

    private ImageView imageView;
    private EditText companyNameEdit;
    private EditText editText;
    private Context context;
    private LinearLayout emailContainer;
    private LinearLayout phoneContainer;
    private LinearLayout socialContainer;
    private ChipsInput tagsInput;
    private final String[] cameraPermissions;
    MyApplication app;
    private final ArrayList<CardEmail> emailList;
    private final ArrayList<AddressDetails> addressEntries;
    private final ArrayList<String> hashtagList;
    private final ArrayList<LinkInfo> socialLinkList;
    private SharedPreferences prefs;
    private TwitterLoginButton twitterLoginButton;
    private ScrollView scrollView;
    private Button submitButton;
    private JSONArray emailsJson, cardsJson, addressJson, socialLinksJson, hashtagsJson;
    private String verifyValue;
    private final Stack<String> verifiedEmails;

    private final retrofit2.Callback<Object> apiCall;

    ArrayList<AddressInfo> addresses;
    private ArrayList<String> pendingHashtags;
    private boolean hasDuplicateTags;
    private String[] emailTypeLabels;

    private void submitForm() {
        if (validateInput()) {
            if (app.isNetworkAvailable()) {
                openCardPreview();
                // Posted on a Handler for the current thread's looper, so the scroll runs 200 ms
                // after openCardPreview returns rather than inside it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0,companyNameEdit.getTop());
                    }
                },200);
            } else {
                app.showNetworkError(context);
            }
        } else {
            // The button is re-enabled only when validation fails; after a network error or a
            // successful submit it keeps whatever state it already had.
            submitButton.setEnabled(true);
        }
    }

    private boolean validateInput() {
        // Collapsing runs of whitespace makes "  Acme   Ltd " become "Acme Ltd". Input made only
        // of spaces becomes empty and is rejected.
        String company = companyNameEdit.getText().toString().trim().replaceAll("\\s+", " "),
                jobTitle = editText.getText().toString().trim().replaceAll("\\s+", " ");
        if (TextUtils.isEmpty(company)) {
            companyNameEdit.requestFocus();
            AppUtils.showSnackBar(this, getString(R.string.error_blank_company_name), false);
            return false;
        }
        if (TextUtils.isEmpty(jobTitle)) {
            editText.requestFocus();
            AppUtils.showSnackBar(this, getString(R.string.error_blank_jobtitle), false);
            return false;
        }
        // The 30-chip limit is checked before the still-typed text is turned into a chip, so the
        // list can end up at 31.
        if (tagsInput.getSelectedChipList().size() > 30) {
            tagsInput.requestFocus();
            AppUtils.showSnackBar(this, getString(R.string.invalid_max_hashtag), false);
            return false;
        }
        // add the text still typed in the chip input as a chip
        if (!TextUtils.isEmpty(tagsInput.getChipsAdapter().getEditText().getText().toString().trim())) {
            tagsInput.addChip("#" + tagsInput.getChipsAdapter().getEditText().getText().toString());
        }
        // Cleared on every call that reaches this point, whether or not the duplicate flag blocks
        // the submit.
        pendingHashtags.clear();
        // The flag is consumed here, so only the submit that sees it is blocked; the next submit
        // passes unless it is set again.
        if (hasDuplicateTags) {
            hasDuplicateTags = false;
            return false;
        }
        return true;
    }

    //to get the values of all card fields and validation will be done here. if validation failed return false.
    private boolean collectFormData () {
        // These arrays are rebuilt on every call. The list fields filled below (emailList,
        // addressEntries, hashtagList, socialLinkList) are not cleared here, so repeated calls
        // append to them.
        cardsJson = new JSONArray();
        emailsJson = new JSONArray();
        addressJson = new JSONArray();
        socialLinksJson = new JSONArray();
        hashtagsJson = new JSONArray();
        if (phoneContainer.getChildCount() ==  1) {
            PrefixEditText firstNumber = (PrefixEditText)phoneContainer.getChildAt(0).findViewById(R.id.edittext_userinfo_number);
            if (TextUtils.isEmpty(firstNumber.getText().toString())) {
                firstNumber.requestFocus();
                AppUtils.showSnackBar(this, context.getString(R.string.error_provide_contact));
                return false;
            }
        }
        boolean verifiedNumberAdded = false;
        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            View view = phoneContainer.getChildAt(i);
            PrefixEditText numberEditText = (PrefixEditText) view.findViewById(R.id.edittext_userinfo_number);
            ImageView verifiedImage = (ImageView)view.findViewById(R.id.imageview_verified_number);
            TextView selectedTypeView = (TextView)view.findViewById(R.id.selected_phone_type);
            String phoneNumber = numberEditText.getText().toString().trim().replaceAll("\\s+", " ");
            if (!TextUtils.isEmpty(phoneNumber)) {
                String type = selectedTypeView.getText().toString().trim();
                // The row's tag is prepended to the typed digits. For example, tag "+1" and typed
                // "5551234567" give "+15551234567". That combined form is what gets compared with
                // the stored country code plus mobile below.
                String number = numberEditText.getTag().toString().trim() + phoneNumber.trim();
                // The length rule applies to the typed part only, after whitespace is collapsed,
                // so inner spaces count. "55512 3456" is 10 characters and passes; "555123456" is
                // 9 and fails.
                if (phoneNumber.length() <= 9) {
                    numberEditText.requestFocus();
                    AppUtils.showSnackBar(this, getString(R.string.error_invalid_contact), false);
                    return false;
                }
                collectPhoneNumbers();
                if (hasDuplicateValue()) {
                    if (!TextUtils.isEmpty(verifyValue)) {
                        String deviceCcPh = prefs.getString(getString(R.string.pref_device_country_code), "") +
                                prefs.getString(getString(R.string.pref_device_mobile), "");
                        if (deviceCcPh.equalsIgnoreCase(verifyValue)) {
                            numberEditText.requestFocus();
                            AppUtils.showSnackBar(this, getString(R.string.error_same_number_as_primary), false);
                            return false;
                        }
                        numberEditText.requestFocus();
                        AppUtils.showSnackBar(this, getString(R.string.error_same_number_used), false);
                        return false;
                    } else {
                        numberEditText.requestFocus();
                        AppUtils.showSnackBar(this, getString(R.string.error_same_number_used), false);
                        return false;
                    }
                }
                JSONObject contactObj = new JSONObject();
                boolean is_primary = false, is_verified = false;
                try {
                    contactObj.put("type", type);
                    contactObj.put("number", number);
                    // Primary goes only to index 0. If the first row is empty it is skipped, and
                    // none of the typed numbers is marked primary.
                    if (i == 0) {
                        is_primary = true;
                        contactObj.put("isprimary", true);
                    } else {
                        contactObj.put("isprimary", false);
                        is_primary = false;
                    }
                    // A visible tick is the only thing that sets verifiedNumberAdded. A number
                    // equal to the device number is marked verified, but the device-number block
                    // below still runs.
                    if (verifiedImage.getVisibility() == View.VISIBLE) {
                        is_verified = true;
                        verifiedNumberAdded = true;
                        contactObj.put("isverified", true);
                    } else {
                        String deviceCcPh = prefs.getString(getString(R.string.pref_device_country_code), "") +
                                prefs.getString(getString(R.string.pref_device_mobile), "");
                        if (number.equalsIgnoreCase(deviceCcPh)) {
                            is_verified = true;
                            contactObj.put("isverified", true);
                        }else {
                            contactObj.put("isverified", false);
                            is_verified = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cardsJson.put(contactObj);
                addBizInfoItem(type, number, is_primary, is_verified);
            }
        }/* if no verified number is added, then add device mobile number as primary number */
        // Runs when no row showed the tick. cardsJson can then hold two entries with isprimary
        // true: row 0 and this one.
        if (!verifiedNumberAdded) {
            String mobile = prefs.getString(getString(R.string.pref_device_mobile), "");
            String countryCode = prefs.getString(getString(R.string.pref_device_country_code), "");
            JSONObject contactObj = new JSONObject();
            try {
                contactObj.put("type", "Mobile Number");
                contactObj.put("number", countryCode + mobile);
                contactObj.put("isprimary", true);
                contactObj.put("isverified", true);
                cardsJson.put(contactObj);
                addBizInfoItem("Mobile Number", countryCode + mobile, true, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Rejects the form when no row with more than nine typed characters shows the tick. With
        // an empty phone container the check is skipped and only the device number remains.
        if (!hasVerifiedPhone()) {
            if (phoneContainer.getChildCount() > 0) {
                AppUtils.showSnackBar(this, context.getString(R.string.error_verify_primary_number));
                return false;
            }
        }
        ArrayList<String> emailAddresses = new ArrayList<>();
        // Counts blank email rows. When every row is blank the check after the loop rejects the
        // form.
        int emailCount = 0;// to check empty email address.
        for (int i = 0; i < emailContainer.getChildCount(); i++) {
            View view = emailContainer.getChildAt(i);
            EditText emailEdittext = (EditText) view.findViewById(R.id.edittext_userinfo_email);
            String emailId = emailEdittext.getText().toString().trim().replaceAll("\\s+", " ");
            if (!TextUtils.isEmpty(emailId)) {
                if (AppUtils.isNotValidEmail(emailId)) {
                    emailEdittext.requestFocus();
                    AppUtils.showSnackBar(this, getString(R.string.error_invalid_email), false);
                    return false;
                }
                if (emailAddresses.contains(emailId.toLowerCase())) {
                    emailEdittext.requestFocus();
                    AppUtils.showSnackBar(this, getString(R.string.error_same_email), false);
                    return false;
                } else {
                    JSONObject emailObj = new JSONObject();
                    boolean is_verfied = false;
                    try {
                        // Every email is sent and stored with type "work"; the row gives no type.
                        String type = "work";
                        emailAddresses.add(emailId.toLowerCase());
                        emailObj.put("type", type);
                        emailObj.put("emails", emailId.toLowerCase());
                        // Looked up in lower case, so entries in verifiedEmails only match if they
                        // were stored lower-cased.
                        if (verifiedEmails.contains(emailId.toLowerCase())) {
                            emailObj.put("isverified", true);
                            is_verfied = true;
                        } else {
                            emailObj.put("isverified", false);
                            is_verfied = false;
                        }
                    } catch (JSONException e) {
                        is_verfied = false;
                        e.printStackTrace();
                    }
                    emailsJson.put(emailObj);
                    CardEmail cardEmail = new CardEmail();
                    cardEmail.setType("work");
                    cardEmail.setEmail(emailId.toLowerCase());
                    cardEmail.setVerified(is_verfied);
                    emailList.add(cardEmail);
                }
            } else {
                emailCount ++;
                //this condition is for single edit text, its empty and no more email will be added.
                if (emailContainer.getChildCount() == 1) {
                    emailEdittext.requestFocus();
                    AppUtils.showSnackBar(this, getString(R.string.error_email), false);
                    return false;
                }
            }
        }
        if (emailCount == emailContainer.getChildCount()) {
            View view = emailContainer.getChildAt(0);
            EditText emailEdittext = (EditText) view.findViewById(R.id.edittext_userinfo_email);
            emailEdittext.requestFocus();
            AppUtils.showSnackBar(this, getString(R.string.error_email), false);
            return false;
        }
        if (!validateAddresses()) {
            return false;
        } else {
            for (int i = 0; i < addresses.size(); i++) {
                AddressInfo addressInfo = addresses.get(i);
                // An address is kept only if building, city, state or country is set. One with
                // only a landmark, street, pincode or area is dropped before the inner check.
                if (!TextUtils.isEmpty(addressInfo.getBuildingName()) || !TextUtils.isEmpty(addressInfo.getCity()) || !TextUtils.isEmpty(addressInfo.getState())
                        || !TextUtils.isEmpty(addressInfo.getCountry())) {
                    // Street is the only text field sent that is not trimmed and collapsed here.
                    if (!TextUtils.isEmpty(addressInfo.getBuildingName()))
                        addressInfo.setBuildingNamenumber(addressInfo.getBuildingName().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getLandmark()))
                        addressInfo.setLandmark(addressInfo.getLandmark().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getCity()))
                        addressInfo.setCity(addressInfo.getCity().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getState()))
                        addressInfo.setState(addressInfo.getState().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getCountry()))
                        addressInfo.setCountry(addressInfo.getCountry().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getPincode()))
                        addressInfo.setPincode(addressInfo.getPincode().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getArea()))
                        addressInfo.setArea(addressInfo.getArea().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getGeoTag()))
                        addressInfo.setGeotag(addressInfo.getGeoTag().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getMapLocation()))
                        addressInfo.setMapLocation(addressInfo.getMapLocation().trim().replaceAll("\\s+", " "));

                    if (!TextUtils.isEmpty(addressInfo.getBuildingName())
                            || !TextUtils.isEmpty(addressInfo.getLandmark())
                            || !TextUtils.isEmpty(addressInfo.getStreet())
                            || !TextUtils.isEmpty(addressInfo.getCity())
                            || !TextUtils.isEmpty(addressInfo.getState())
                            || !TextUtils.isEmpty(addressInfo.getCountry())
                            || !TextUtils.isEmpty(addressInfo.getPincode())
                            || !TextUtils.isEmpty(addressInfo.getArea())) {
                        JSONObject addressObj = new JSONObject();
                        try {
                            addressObj.put("type", addressInfo.getType());
                            addressObj.put("buildingnamenumber", addressInfo.getBuildingName());
                            addressObj.put("landmark", addressInfo.getLandmark());
                            addressObj.put("street", addressInfo.getStreet());
                            addressObj.put("city", addressInfo.getCity());
                            addressObj.put("state", addressInfo.getState());
                            addressObj.put("country", addressInfo.getCountry());
                            addressObj.put("pincode", addressInfo.getPincode());
                            addressObj.put("area", addressInfo.getArea());
                            addressObj.put("geotag", addressInfo.getGeoTag());
                            addressObj.put("maplocation", addressInfo.getMapLocation());
                            addressJson.put(addressObj);
                            AddressDetails addressDetails = new AddressDetails();
                            addressDetails.setType(addressInfo.getType());
                            addressDetails.setBuildingNameNumber(addressInfo.getBuildingName());
                            addressDetails.setLandmark(addressInfo.getLandmark());
                            addressDetails.setCity(addressInfo.getCity());
                            addressDetails.setState(addressInfo.getState());
                            addressDetails.setCountry(addressInfo.getCountry());
                            addressDetails.setPincode(addressInfo.getPincode());
                            addressDetails.setArea(addressInfo.getArea());
                            addressDetails.setGeoTag(addressInfo.getGeoTag());
                            addressDetails.setMapLocation(addressInfo.getMapLocation());
                            addressEntries.add(addressDetails);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        hashtagsJson = new JSONArray();
        // Reads the chip list after validateInput may have added the pending text, so that text is
        // included.
        for (com.pchmn.materialchips.model.Chip chip: tagsInput.getSelectedChipList()) {
            hashtagsJson.put(chip.getLabel());
            hashtagList.add(chip.getLabel());
        }
        ArrayList<String> activityLinks = new ArrayList<>();
        for (int i = 0; i < socialContainer.getChildCount(); i++) {
            View view = socialContainer.getChildAt(i);
            EditText linkEditText = (EditText) view.findViewById(R.id.edittext_userinfo_social_link);
            TextView selectedType = (TextView)view.findViewById(R.id.selected_social_link_type);
            if (!TextUtils.isEmpty(linkEditText.getText().toString())) {
                // Links labelled "Skype ID" (any case) skip the URL check. Every other type must
                // pass isValidUrl.
                if (selectedType.getText().toString().equalsIgnoreCase("Skype ID") || isValidUrl(linkEditText.getText().toString())) {
                    // Duplicates are compared on the raw text, case-sensitive and untrimmed, so "
                    // x" and "x" both pass while both are stored trimmed as "x".
                    if (activityLinks.contains(linkEditText.getText().toString())) {
                        linkEditText.requestFocus();
                        AppUtils.hideKeyboard(this);
                        AppUtils.showSnackBar(this, getString(R.string.error_same_social_link), false);
                        return false;
                    }
                    JSONObject socialObj = new JSONObject();
                    try {
                        activityLinks.add(linkEditText.getText().toString());
                        socialObj.put("type", selectedType.getText().toString().trim());
                        socialObj.put("links", linkEditText.getText().toString().trim());
                        socialLinksJson.put(socialObj);
                        LinkInfo linkInfo = new LinkInfo();
                        linkInfo.setType(selectedType.getText().toString().trim());
                        linkInfo.setLinks(linkEditText.getText().toString().trim());
                        socialLinkList.add(linkInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    linkEditText.requestFocus();
                    AppUtils.hideKeyboard(this);
                    AppUtils.showSnackBar(this, getString(R.string.error_invalid_url), false);
                    return false;
                }
            }
        }
        return true;
    }

    private boolean hasVerifiedPhone() {
        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            View view = phoneContainer.getChildAt(i);
            PrefixEditText numberEditText = (PrefixEditText) view.findViewById(R.id.edittext_userinfo_number);
            ImageView verifiedImage = (ImageView)view.findViewById(R.id.imageview_verified_number);
            String number = numberEditText.getText().toString().trim().replaceAll("\\s+", " ");
            if (!TextUtils.isEmpty(number)) {
                // Uses the same more-than-nine-characters rule as the submit loop, so short rows
                // never count as verified.
                if (number.trim().length() > 9) {
                    if (verifiedImage.getVisibility() == View.VISIBLE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public interface AttachmentRemoveListener {
        void onPositionSelected(int position);
    }

    //save the scaled image in internal storage and return the path of its directory.
    private String saveScaledImage(Bitmap bitmap, String imgFormat, String imageName) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // The file name is imageName followed by imgFormat. "logo" and ".png" give
        // imageDir/logo.png; a second save with the same pair overwrites it.
        File path = new File(directory, imageName + imgFormat);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            // Always 400 by 400, so images that are not square are stretched.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 400, 400, true);
            // Use the compress method on the BitMap object to write image to the OutputStream
            if (!TextUtils.isEmpty(imgFormat) && imgFormat.equalsIgnoreCase(".png")) { // pngFormat
                scaledBitmap.compress(ConstantCodes.pngFormat, 80, fos);
            } else { // jpegFormat
                scaledBitmap.compress(ConstantCodes.jpegFormat, 80, fos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returned even when writing failed, because exceptions are only logged.
        return directory.getAbsolutePath();
    }

    //prepares the address items for display and refreshes the address list.
    private void setAddressItems(List<AddressInfo> addressList) {
        for (int i = 0; i < addressList.size(); i++) {
            AddressInfo addressInfo = addressList.get(i);
            if (!TextUtils.isEmpty(addressInfo.getGeoTag())) {
                // The geotag is expected as "lat,long", e.g. "12.5,77.25" gives 12.5 and 77.25.
                // Three parts, an empty part or the text "null" leave the coordinates as they
                // were.
                String[] latLongSeparated = addressInfo.getGeoTag().split(",");
                if (latLongSeparated.length == 2) {
                    if (!TextUtils.isEmpty(latLongSeparated[0]) && !TextUtils.isEmpty(latLongSeparated[1])) {
                        if (!latLongSeparated[0].equalsIgnoreCase("null") && !latLongSeparated[1].equalsIgnoreCase("null")) {
                            addressInfo.setLatitude(Double.parseDouble(latLongSeparated[0]));
                            addressInfo.setLongitude(Double.parseDouble(latLongSeparated[1]));
                        }
                    }
                }
            }
            // hasAddress is decided before the block below may clear map location and coordinates,
            // so it can stay true because of values that are then wiped.
            if (!TextUtils.isEmpty(addressInfo.getBuildingName()) || !TextUtils.isEmpty(addressInfo.getLandmark()) || !TextUtils.isEmpty(addressInfo.getArea())
                    || !TextUtils.isEmpty(addressInfo.getAddressLine()) || !TextUtils.isEmpty(addressInfo.getCity()) || !TextUtils.isEmpty(addressInfo.getState())
                    || !TextUtils.isEmpty(addressInfo.getCountry()) || !TextUtils.isEmpty(addressInfo.getMapLocation()) || addressInfo.getLatitude() != 0 || addressInfo.getLongitude() != 0) {
                addressInfo.setHasAddress(true);
            }

            String address1 = "";
            String address2 = "";
            // A map location survives only with both coordinates non-zero. Otherwise location,
            // status and coordinates are all reset together.
            if (!TextUtils.isEmpty(addressInfo.getMapLocation()) && addressInfo.getLatitude() != 0 && addressInfo.getLongitude() != 0) {
                addressInfo.setGeoLocationStatus(getString(R.string.geoLocationSuccessfully));
            } else {
                addressInfo.setGeoLocationStatus("");
                addressInfo.setMapLocation("");
                addressInfo.setLatitude(0);
                addressInfo.setLongitude(0);
            }
            // City, Pincode
            if (!TextUtils.isEmpty(addressInfo.getCity())) {
                address1 = AppUtils.toTitleCase(addressInfo.getCity()) + ", ";
            }
            if (!TextUtils.isEmpty(addressInfo.getPincode())) {
                if (!TextUtils.isEmpty(address1)) {
                    address1 += addressInfo.getPincode() + ". ";
                } else {
                    address1 += addressInfo.getPincode() + ". ";
                }
            }
            // State, Country
            if (!TextUtils.isEmpty(addressInfo.getState())) {
                address2 = AppUtils.toTitleCase(addressInfo.getState());
            }
            if (!TextUtils.isEmpty(addressInfo.getCountry())) {
                if (!TextUtils.isEmpty(address2)) {
                    address2 += ", " + AppUtils.toTitleCase(addressInfo.getCountry());
                } else {
                    address2 = (AppUtils.toTitleCase(addressInfo.getCountry()));
                }
            }
            if (!TextUtils.isEmpty(address1)) {
                address2 = address1 + address2;
            }
            address2 = address2.trim();
            // Only one trailing comma and then one trailing period are removed. A pincode-only
            // address "12345. " ends as "12345".
            if (address2.length() > 0 && address2.charAt(address2.length() - 1) == ',') {
                address2 = address2.substring(0,address2.length() - 1);
            }
            if (address2.length() > 0 && address2.charAt(address2.length() - 1) == '.') {
                address2 = address2.substring(0,address2.length() - 1);
            }
            // An empty result leaves any earlier formatted address in place.
            if (!TextUtils.isEmpty(address2)) {
                addressInfo.setFormattedAddress(address2);
            }
            if (!TextUtils.isEmpty(addressInfo.getBuildingName())) {
                addressInfo.setMapLabel(addressInfo.getBuildingName());
            }
            // Every entry's type is overwritten with the work label, whatever it held before.
            addressInfo.setType(getString(R.string.text_work));
        }
        // The passed list's objects, changed above, replace the contents of addresses. If
        // addressList is addresses itself, clear() empties both and the list ends up empty.
        addresses.clear();
        addresses.addAll(addressList);
        updateAddressList();
    }

    private boolean hasAddressData(int position) {
        // True also when some other address lacks both formatted address and pincode, not only
        // when this one has data.
        AddressInfo addressInfo = addresses.get(position);
        return (!TextUtils.isEmpty(addressInfo.getFormattedAddress()) || !TextUtils.isEmpty(addressInfo.getPincode())
                || hasOtherAddressData(position));
    }

    // true when any address other than the given position has neither formatted address nor pincode
    private boolean hasOtherAddressData(int position) {
        boolean flag = false;
        for (int i = 0; i < addresses.size(); i++) {
            if (i != position) {
                AddressInfo addressInfo = addresses.get(i);
                if (TextUtils.isEmpty(addressInfo.getFormattedAddress()) && TextUtils.isEmpty(addressInfo.getPincode())) {
                    return true;
                }
            }
        }
        return flag;
    }

}
