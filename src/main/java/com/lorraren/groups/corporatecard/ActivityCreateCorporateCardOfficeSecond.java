/*
 * Collects the second page of a company office card (landline, an address looked up by pincode,
 * website and social links) and posts it either as a new office or as an update. onCreate binds
 * the views and reads the intent extras. A six-character pincode starts a lookup that fills
 * addressModel and the address field, either directly or through an area picker dialog. On next,
 * validateAndCollect must succeed first, because it builds socialLinksArray and addressArray,
 * which buildCreateJson and buildUpdateJson read. The shared callback then opens the card editor
 * and finishes this screen, while previous and back return result 9999.
 */
package com.lorraren.groups.corporatecard;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.CardDao;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.AddressResponse;
import com.lorraren.pojo.LinkInfo;
import com.lorraren.pojo.PojoCorporateCardData;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles its own clicks: onClick compares the clicked view with the stored icon and button
 * references, so every view that calls setOnClickListener(this) must also be one of the fields it
 * checks.
 */
public class ActivityCreateCorporateCardOfficeSecond extends AppCompatActivity implements View.OnClickListener {
    private MyApplication application;
    private Context context;
    private SharedPreferences preferences;
    /**
     * These fields are assigned in bindViews by findViewById and are null until it runs.
     */
    private EditText landlineEditText, pincodeEditText, addressEditText, websiteEditText;
    private ImageView facebookIcon, instagramIcon, twitterIcon, linkedinIcon, bloggerIcon;
    private TextView nextButton, previousButton;
    private LinearLayout socialLinksLayout;
    /**
     * email feeds both the website prefill and the domainname field of the payload. cardId selects
     * the stored address and links in edit mode. imagePath is the file uploaded as the picture
     * part.
     */
    private String email, website, landlineNumber, cardId, imagePath;
    /**
     * brands and brandIds are parallel lists that buildUpdateJson pairs by index. Only
     * startWithDetails puts the brandsid extra, so after start brandIds is read back as null.
     */
    private ArrayList<String> brands, brandIds;
    private String companyName, designation = "";
    /**
     * The empty initializers are replaced in bindViews by getStringExtra, which returns null for
     * extras that start never puts.
     */
    private String companyId = "", officeId = "";

    private ProgressDialog progressDialog;
    /**
     * Shared address state: fillAddressFromResult writes it after a pincode lookup,
     * fillFromCardDetails writes it in edit mode, and validateAndCollect reads it to build the
     * address payload. Its mapArea text is what gets cut off the address field to find the
     * building part.
     */
    private AddressInfo addressModel = new AddressInfo();
    /**
     * socialLinksArray and addressArray are rebuilt on every successful validateAndCollect.
     * brandNamesArray is rebuilt on every submit, just before the JSON that reads it is built.
     */
    private JSONArray socialLinksArray, addressArray, brandNamesArray;
    /**
     * isEdit chooses submitUpdate over submitNew and also chooses which editor screen the callback
     * opens. isPicChanged decides whether an update carries a new picture.
     */
    private boolean isEdit = false, isPicChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_corporate_office_2);
        application = (MyApplication) getApplicationContext();
        context = this;
        // Holds the device id, token and app id that both submit methods send with the request.
        preferences = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        setupToolbar();
        // bindViews reads the extras and, in edit mode, the stored card data, so it must run after
        // setContentView has inflated the layout.
        bindViews();
    }

    /**
     * Create-mode entry point: no company, office or card ids are passed, and isedit is absent, so
     * bindViews falls back to false. Request code 653 is the same one that onActivityResult
     * checks.
     */
    public static void start(AppCompatActivity activity, String companyName, ArrayList<String> brands, String picturePath, String email) {
        Intent intent = new Intent(activity, ActivityCreateCorporateCardOfficeSecond.class);
        intent.putExtra("companyname", companyName);
        intent.putExtra("imagepath", picturePath);
        intent.putExtra("email", email);
        intent.putStringArrayListExtra("brands", brands);
        activity.startActivityForResult(intent, 653);
    }

    /**
     * Edit-mode entry point: the caller decides isEdit and isImageChanged and passes the ids that
     * buildUpdateJson sends back. Brands and their ids travel as two separate lists that must line
     * up by index.
     */
    public static void startWithDetails(AppCompatActivity activity, String companyName, String companyId, String officeId,
                                        ArrayList<String> brands, ArrayList<String> brandIds, String picturePath, String email,
                                        boolean isEdit, String landlineNumber, String websiteUrl, String cardid, boolean isImageChanged, String designation) {
        Intent intent = new Intent(activity, ActivityCreateCorporateCardOfficeSecond.class);
        intent.putExtra("companyname", companyName);
        intent.putExtra("companyid", companyId);
        intent.putExtra("officeid", officeId);
        intent.putExtra("imagepath", picturePath);
        intent.putExtra("email", email);
        intent.putExtra("landlinenumber", landlineNumber);
        intent.putExtra("cardid", cardid);
        intent.putExtra("website", websiteUrl);
        intent.putExtra("isedit", isEdit);
        intent.putExtra("ispicchanged", isImageChanged);
        intent.putExtra("designation", designation);
        intent.putStringArrayListExtra("brands", brands);
        intent.putStringArrayListExtra("brandsid", brandIds);
        activity.startActivityForResult(intent, 653);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow behaves like the back key, which returns result 9999.
        if (id == android.R.id.home) {
            AppUtils.hideKeyboard(this);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Each icon passes a fixed type number (facebookIcon 1, instagramIcon 2, twitterIcon 3,
        // linkedinIcon 4, bloggerIcon 5). addSocialLinkRow stores that number as the row icon's
        // tag and uses it to pick the default prefix.
        if (v == facebookIcon) {
            addSocialLinkRow(1, null);
        } else if (v == bloggerIcon) {
            addSocialLinkRow(5, null);
        } else if (v == instagramIcon) {
            addSocialLinkRow(2, null);
        } else if (v == linkedinIcon) {
            addSocialLinkRow(4, null);
        } else if (v == twitterIcon) {
            addSocialLinkRow(3, null);
        } else if (v == nextButton) {
            // The network check runs before validation, so while offline nothing is validated and
            // only the no-connection dialog appears.
            if (application.isNetworkAvailable()) {
                if (validateAndCollect()) {
                    if (isEdit) {
                        submitUpdate();
                    } else {
                        submitNew();
                    }
                }
            } else {
                application.showNoConnectionDialog(context);
            }
        } else if (v == previousButton) {
            AppUtils.hideKeyboard(this);
            // Result 9999 tells the caller that the user went back rather than finishing the flow.
            setResult(9999);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 653 closes this screen, whatever the result code or data.
        if (requestCode == 653) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns 9999 and finishes, the same as the previous button.
        setResult(9999);
        finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.appbar_create_corporate_card);
        toolbar.setTitle(getString(R.string.text_business_details));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void bindViews() {
        landlineEditText = findViewById(R.id.edittext_corporate_landline_number);
        pincodeEditText = findViewById(R.id.edittext_corporate_pincode);
        addressEditText = findViewById(R.id.edittext_corporate_office_address);
        websiteEditText = findViewById(R.id.edittext_corporate_website);
        facebookIcon = findViewById(R.id.imageview_corporate_social_fb);
        instagramIcon = findViewById(R.id.imageview_corporate_social_insta);
        twitterIcon = findViewById(R.id.imageview_corporate_social_twitter);
        linkedinIcon = findViewById(R.id.imageview_corporate_social_linkedin);
        bloggerIcon = findViewById(R.id.imageview_corporate_social_blogger);
        socialLinksLayout = findViewById(R.id.linear_corporate_social_links);
        nextButton = findViewById(R.id.textview_corporate_next);
        previousButton = findViewById(R.id.textview_corporate_previous);
        Intent intent = getIntent();
        companyName = intent.getStringExtra("companyname");
        imagePath = intent.getStringExtra("imagepath");
        brands = intent.getStringArrayListExtra("brands");
        brandIds = intent.getStringArrayListExtra("brandsid");
        email = intent.getStringExtra("email");
        isEdit = intent.getBooleanExtra("isedit", false);
        cardId = intent.getStringExtra("cardid");
        landlineNumber = intent.getStringExtra("landlinenumber");
        website = intent.getStringExtra("website");
        designation = intent.getStringExtra("designation");
        companyId = intent.getStringExtra("companyid");
        officeId = intent.getStringExtra("officeid");
        isPicChanged = intent.getBooleanExtra("ispicchanged", false);
        // The address field is limited to 200 characters and also passes through
        // AppUtils.symbolTextFilterExtra. The website field is limited to 150 characters.
        addressEditText.setFilters(new InputFilter[]{AppUtils.symbolTextFilterExtra, new InputFilter.LengthFilter(200)});
        websiteEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
        websiteEditText.setText(("www." + email.substring(email.indexOf("@") + 1, email.length())));
        facebookIcon.setOnClickListener(this);
        instagramIcon.setOnClickListener(this);
        twitterIcon.setOnClickListener(this);
        linkedinIcon.setOnClickListener(this);
        bloggerIcon.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        // In edit mode the stored website, landline, address and links replace the prefilled
        // values.
        if (isEdit) {
            fillExistingData();
        }
        AppUtils.hideKeyboard(this);
        // The watcher is attached after fillExistingData, so setting the stored pincode in edit
        // mode does not start a lookup.
        pincodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a length of exactly 6 starts a lookup. Any edit that leaves six characters
                // starts another one, while clearing the field to empty never does.
                if (s.length() == 6) {
                    lookupPincode(s.toString());
                }
            }
        });
    }

    private void fillExistingData() {
        landlineEditText.setText(landlineNumber);
        // Both reads use the card id passed in the intent. The address is loaded before the social
        // rows are inflated.
        fillFromCardDetails(cardId);
        addSocialLinksFromCursor(cardId);
        websiteEditText.setText(website);
    }

    /**
     * When info is null, the type from the icon tap is used. When info comes from storage, the
     * type is derived from its type string by matching array_bizcard_social indices 0, 5, 1, 11
     * and 4 to types 1, 2, 3, 5 and 4, and an unknown string falls back to type 1.
     * validateAndCollect applies the reverse mapping, so a stored link is saved back with the same
     * type string.
     */
    private void addSocialLinkRow(int type, LinkInfo info) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        // Inflated without a parent because the row is attached by hand at the end, and only when
        // it is not a duplicate.
        @SuppressLint("InflateParams") final View row = inflater.inflate(R.layout.row_corporate_multiple_social_link, null);
        ImageView socialIcon = row.findViewById(R.id.imageview_social_icon);
        ImageView close = row.findViewById(R.id.imagebtn_close);
        EditText linkText = row.findViewById(R.id.edittext_url);
        int socialType = type;
        String preLink = "";
        if (info != null) {
            if (getResources().getStringArray(R.array.array_bizcard_social)[0].equalsIgnoreCase(info.getType())) {
                socialType = 1;
            } else if (getResources().getStringArray(R.array.array_bizcard_social)[5].equalsIgnoreCase(info.getType())) {
                socialType = 2;
            } else if (getResources().getStringArray(R.array.array_bizcard_social)[1].equalsIgnoreCase(info.getType())) {
                socialType = 3;
            } else if (getResources().getStringArray(R.array.array_bizcard_social)[11].equalsIgnoreCase(info.getType())) {
                socialType = 5;
            } else if (getResources().getStringArray(R.array.array_bizcard_social)[4].equalsIgnoreCase(info.getType())) {
                socialType = 4;
            } else {
                socialType = 1;
            }
        }
        // For each type this sets the icon, the Integer tag that validateAndCollect reads back,
        // and preLink from array_corporate_social_links: type 1 uses index 0, 3 uses 1, 2 uses 2,
        // 4 uses 3 and 5 uses 4.
        if (socialType == 1) {
            socialIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_corporate_fb));
            socialIcon.setTag(1);
            preLink = getResources().getStringArray(R.array.array_corporate_social_links)[0];
        } else if (socialType == 3) {
            socialIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_corporate_twitter));
            socialIcon.setTag(3);
            preLink = getResources().getStringArray(R.array.array_corporate_social_links)[1];
        } else if (socialType == 2) {
            socialIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_corporate_instagram));
            socialIcon.setTag(2);
            preLink = getResources().getStringArray(R.array.array_corporate_social_links)[2];
        } else if (socialType == 4) {
            socialIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_corporate_linkedin));
            socialIcon.setTag(4);
            preLink = getResources().getStringArray(R.array.array_corporate_social_links)[3];
        } else if (socialType == 5) {
            socialIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_corporate_blog));
            socialIcon.setTag(5);
            preLink = getResources().getStringArray(R.array.array_corporate_social_links)[4];
        } else {// default
            socialIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_corporate_fb));
            socialIcon.setTag(1);
            preLink = getResources().getStringArray(R.array.array_corporate_social_links)[0];
        }
        // A stored link is shown as saved and left unfocused. A new row starts with the type's
        // prefix and takes the focus so the user can continue typing.
        if (info != null) {
            String l = info.getLinks();
            if (!TextUtils.isEmpty(l)) {
                linkText.setText(l);
            }
        } else {
            if (!TextUtils.isEmpty(preLink)) {
                linkText.setText(preLink);
                linkText.requestFocus();
            }
        }
        // Removing a row drops its link from the next validateAndCollect, because that method
        // reads only the rows still in the layout.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                socialLinksLayout.removeView(row);
            }
        });
        // Rows are inserted at the top. isSocialLinkAdded returns true while another row still
        // holds this type's bare prefix, so a second tap on the same icon adds nothing until the
        // first row has been edited. A stored "WWW" row is never shown, because the website has
        // its own field.
        if (info != null) {
            if (!"WWW".equalsIgnoreCase(info.getType()) && !isSocialLinkAdded(socialType)) {
                socialLinksLayout.addView(row, 0);
            }
        } else {
            if (!isSocialLinkAdded(socialType)) {
                socialLinksLayout.addView(row, 0);
            }
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure: it shows a snackbar,
     * focuses the field and returns false. On success it leaves socialLinksArray and addressArray
     * ready for the JSON builders and returns true. For example, a landline of "02212345" has 8
     * characters and fails the length check.
     */
    private boolean validateAndCollect() {
        if (TextUtils.isEmpty(landlineEditText.getText().toString())) {
            AppUtils.showSnackBar(this, getString(R.string.error_blank_landline_number), false);
            landlineEditText.requestFocus();
            return false;
        } else if (landlineEditText.getText().toString().length() > 11 || landlineEditText.getText().toString().length() < 10) {
            AppUtils.showSnackBar(this, getString(R.string.invalid_landline), false);
            landlineEditText.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(pincodeEditText.getText().toString())) {
            AppUtils.showSnackBar(this, getString(R.string.error_please_enter_pincode), false);
            pincodeEditText.requestFocus();
            return false;
        } else if (pincodeEditText.getText().toString().length() < 6) {
            AppUtils.showSnackBar(this, getString(R.string.error_please_enter_valid_pincode), false);
            pincodeEditText.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(addressEditText.getText().toString())) {
            AppUtils.showSnackBar(this, getString(R.string.error_please_enter_valid_address), false);
            addressEditText.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(websiteEditText.getText().toString())) {
            AppUtils.showSnackBar(this, getString(R.string.error_blank_website_url), false);
            websiteEditText.requestFocus();
            return false;
        } else if (!Patterns.WEB_URL.matcher(websiteEditText.getText().toString()).matches()) {
            AppUtils.showSnackBar(this, getString(R.string.error_invalid_website_url), false);
            websiteEditText.requestFocus();
            return false;
        }
        // Fresh arrays on each call, so repeated taps on next never add up entries from an earlier
        // attempt.
        socialLinksArray = new JSONArray();
        addressArray = new JSONArray();// as only one address
        String formattedAddress = addressEditText.getText().toString();
        JSONObject addressJsonObject = new JSONObject();
        String flocation = "";
        // The building part is found only while the field still contains the exact mapArea text
        // from the last lookup or stored load. If the user has edited that part, flocation stays
        // empty and buildingnamenumber is sent as "".
        if (!TextUtils.isEmpty(addressModel.getMapArea())) {
            if (formattedAddress.contains(addressModel.getMapArea())) {
                // split matches mapArea as literal text and keeps the text before it. With
                // the field "Shop 4,Fort, Mumbai, Maharashtra, India" and mapArea "Fort, Mumbai,
                // Maharashtra, India", arr[0] is "Shop 4,", and dropping the last character gives
                // "Shop 4". When the field equals mapArea exactly, split returns an empty array,
                // hence the length check.
                String[] arr = formattedAddress.split(java.util.regex.Pattern.quote(addressModel.getMapArea()));
                if (arr.length > 0) {
                    flocation = arr[0];
                    if (flocation.length() > 1) {
                        flocation = flocation.substring(0, flocation.length() - 1);
                    }
                }
            }
        }
        try {
            // type, landmark, street and geotag are never set by this class, so they carry
            // whatever addressModel already holds.
            addressJsonObject.put("type", addressModel.getType());
            addressJsonObject.put("buildingnamenumber", TextUtils.isEmpty(flocation) ? "" : flocation);
            addressJsonObject.put("landmark", addressModel.getLandmark());
            addressJsonObject.put("street", addressModel.getStreet());
            addressJsonObject.put("city", addressModel.getCity());
            addressJsonObject.put("state", addressModel.getState());
            addressJsonObject.put("country", addressModel.getCountry());
            addressJsonObject.put("pincode", addressModel.getPincode());
            addressJsonObject.put("area", addressModel.getArea());
            addressJsonObject.put("geotag", addressModel.getGeotag());
            addressJsonObject.put("maplocation", addressModel.getMapLocation());
            addressArray.put(addressJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayList<String> linkList = new ArrayList<>();
        // Walks the rows in layout order, which is newest first because rows are inserted at index
        // 0.
        for (int i = 0; i < socialLinksLayout.getChildCount(); i++) {
            final View containerView = socialLinksLayout.getChildAt(i);
            EditText url = containerView.findViewById(R.id.edittext_url);
            // From here on the row's field accepts only the characters in the
            // edittext_characters_search string resource.
            url.setKeyListener(DigitsKeyListener.getInstance(getResources().getString(R.string.edittext_characters_search)));
            ImageView socialLogo = containerView.findViewById(R.id.imageview_social_icon);
            // Maps the row's Integer tag back to an array_bizcard_social entry: 1 gives index 0, 2
            // gives 5, 3 gives 1, 5 gives 11, 4 gives 4, and any other tag gives index 0.
            String socialId = socialLogo.getTag().equals(1) ? getResources().getStringArray(R.array.array_bizcard_social)[0] :
                    (socialLogo.getTag().equals(2) ? getResources().getStringArray(R.array.array_bizcard_social)[5] :
                            (socialLogo.getTag().equals(3) ? getResources().getStringArray(R.array.array_bizcard_social)[1] :
                                    (socialLogo.getTag().equals(5) ? getResources().getStringArray(R.array.array_bizcard_social)[11] :
                                            (socialLogo.getTag().equals(4) ? getResources().getStringArray(R.array.array_bizcard_social)[4] : getResources().getStringArray(R.array.array_bizcard_social)[0]))));

            // A link that exactly equals one of these five strings (case-sensitive) is left out of
            // the payload without an error. Empty rows are skipped as well.
            ArrayList<String> defaultUrls = new ArrayList<>();
            defaultUrls.add("http://www.facebook.com/");
            defaultUrls.add("http://www.twitter.com/");
            defaultUrls.add("http://www.instagram.com/");
            defaultUrls.add("http://www.linkedin.com/");
            defaultUrls.add("http://www.blogger.com/");
            String link = url.getText().toString();
            if (!TextUtils.isEmpty(link)) {
                // One invalid URL aborts the whole validation, and arrays filled so far are
                // discarded on the next call.
                if (!AppUtils.isValidUrl(link)) {
                    url.requestFocus();
                    AppUtils.hideKeyboard(this);
                    AppUtils.showSnackBar(this, getString(R.string.error_invalid_url), false);
                    return false;
                }
                if (!defaultUrls.contains(link)) {
                    // Two rows with exactly the same text fail at the second one. The comparison
                    // uses the untrimmed text, but the stored link is trimmed.
                    if (linkList.contains(link)) {
                        url.requestFocus();
                        AppUtils.hideKeyboard(this);
                        AppUtils.showSnackBar(this, getString(R.string.error_same_social_link), false);
                        return false;
                    }
                    JSONObject jsonObject = new JSONObject();
                    //write social links to array
                    try {
                        linkList.add(link);
                        jsonObject.put("type", socialId);
                        jsonObject.put("links", link.trim());
                        socialLinksArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            // The website goes last with type "WWW". addSocialLinksFromCursor and addSocialLinkRow
            // skip that type when loading, so it is not shown again as a social row.
            if (!TextUtils.isEmpty(websiteEditText.getText().toString())) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "WWW");
                jsonObject.put("links", websiteEditText.getText().toString());
                socialLinksArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Creates a new office with a picture. It expects validateAndCollect to have just succeeded so
     * that both arrays are filled.
     */
    private void submitNew() {
        if (application.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_submitting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // The upload file name is ANDROID_ID, "_", the current seconds since the epoch, then
            // ".jpg". An id "abc" at 1000 seconds gives "abc_1000.jpg". The name and the file are
            // kept in static ConstantCodes fields, not on this screen.
            ConstantCodes.userToken = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "_" + Long.valueOf(System.currentTimeMillis() / 1000).toString() + ".jpg";
            ConstantCodes.cacheFile = new File(imagePath);
            MediaType mediaType = MediaType.parse("image/jpeg");
            MultipartBody.Part picture = null;
            if (ConstantCodes.cacheFile != null) {
                picture = MultipartBody.Part.createFormData("picture", ConstantCodes.userToken, RequestBody.create(mediaType, ConstantCodes.cacheFile));
            }
            // A missing preference is sent as an empty string.
            String deviceId = preferences.getString(getString(R.string.pref_device_id), "");
            String deviceToken = preferences.getString(getString(R.string.pref_device_token), "");
            String deviceAppId = preferences.getString(getString(R.string.pref_device_app_id), "");
            // Built here because buildCreateJson reads brandNamesArray when it is called as an
            // argument below.
            brandNamesArray = new JSONArray();
            for (String b : brands) {
                brandNamesArray.put(b);
            }
            // The request is sent only when a picture part exists. It carries device id, app id,
            // method name, JSON body, version text, device token, extension and the picture, and
            // the shared callback handles the reply.
            if (picture != null) {
                application.getApiService().addCompanyOfficeDetails(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                        RequestBody.create(MediaType.parse("text/plain"), deviceAppId),
                        RequestBody.create(MediaType.parse("text/plain"), "addcompanyofficedetails"),
                        RequestBody.create(MediaType.parse("text/plain"), buildCreateJson()),
                        RequestBody.create(MediaType.parse("text/plain"), "1.0.6"),
                        RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                        RequestBody.create(MediaType.parse("text/plain"), ".jpg"), picture).enqueue(callback);
            }
        }
    }

    /**
     * Assembles the create payload from the current field text, the arrays from validateAndCollect
     * and brandNamesArray. A JSONException is only logged, so whatever was added before it is
     * still returned.
     */
    private String buildCreateJson() {
        JSONObject object = new JSONObject();
        try {
            String webUrl = websiteEditText.getText().toString();
            object.put("companyname", companyName);
            object.put("landlinenumber", landlineEditText.getText().toString());
            object.put("website", webUrl);
            object.put("sociallinks", socialLinksArray);
            object.put("address", addressArray);
            object.put("brandname", brandNamesArray);
            if (!TextUtils.isEmpty(email)) {
                object.put("domainname", email.substring(email.indexOf("@") + 1, email.length()));
            } else {
                if (webUrl.contains("www")) {
                    String domain = webUrl.substring(webUrl.indexOf(".") + 1, webUrl.length());
                    if (domain.contains("/")) {
                        domain = domain.substring(0, domain.indexOf("/"));
                    }
                    object.put("domainname", domain);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Looks the pincode up through AppUtils. The response decides whether the address field is
     * filled directly, a picker dialog opens, or the fields are cleared.
     */
    private void lookupPincode(String pincode) {
        AppUtils.fetchAddressByPincode(this, pincode, new Callback<AddressResponse>() {
            @Override
            public void onResponse(Call<AddressResponse> call, Response<AddressResponse> response) {
                // context is set once in onCreate. The check returns early if it is ever null when
                // the reply arrives.
                if (context == null) {
                    return;
                }
                AddressResponse result = response.body();
                if (result != null && response.isSuccessful()) {
                    // Result flag "0" clears both fields. Clearing the pincode fires the watcher
                    // with length 0, so it does not start another lookup.
                    if (result.getResultFlag().equalsIgnoreCase("0")) {
                        addressEditText.setText("");
                        pincodeEditText.setText("");
                        AppUtils.showSnackBar((AppCompatActivity) context, getString(R.string.invalid_pincode));
                    } else {
                        if (result.getData().getAddresses() != null) {
                            if (result.getData().getAddresses().size() > 0) {
                                // addressModel takes the first address even when several come
                                // back, so it holds that entry until the user picks one in the
                                // dialog. Cancelling the dialog clears the fields but leaves the
                                // model as it is.
                                String formatedAddress = formatAddress(result.getData().getAddresses().get(0));
                                fillAddressFromResult(result.getData().getAddresses().get(0));
                                if (result.getData().getAddresses().size() == 1) {
                                    //autoFill address
                                    addressEditText.setText(formatedAddress);
                                    addressEditText.setSelection(0);
                                    addressEditText.requestFocus();
                                } else {
                                    showAreaDialog(result.getData().getAddresses());
                                }
                            }
                        } else {
                            // A successful reply with no address list marks the model unverified
                            // and leaves both fields as typed.
                            addressModel.setVerified(false);
                            addressModel.setFormattedAddress(getString(R.string.invalid_pincode));
                        }
                    }
                } else {
                    addressModel.setVerified(false);
                    addressModel.setFormattedAddress(getString(R.string.invalid_pincode));
                }
            }

            @Override
            public void onFailure(Call<AddressResponse> call, Throwable t) {
                if (context == null) {
                    return;
                }
                // A network failure marks the model unverified and empties its formatted text. The
                // fields stay as typed and no message is shown.
                addressModel.setVerified(false);
                addressModel.setFormattedAddress("");
            }
        });
    }

    /**
     * Lets the user pick one of several areas returned for a pincode
     */
    private void showAreaDialog(final List<AddressResponse.AddressInfo> list) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_junk);
        TextView title = dialog.findViewById(R.id.textview_junk_title);
        final ListView listView = dialog.findViewById(R.id.list_junk);
        Button cancel = dialog.findViewById(R.id.button_junk_cancel);
        Button report = dialog.findViewById(R.id.button_junk_report);
        title.setText(R.string.message_areas);
        cancel.setText(R.string.text_cancel);
        report.setText(R.string.message_ok);
        report.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        cancel.setTextColor(ContextCompat.getColor(this, R.color.colorFontBlack));
        report.setBackgroundResource(R.drawable.round_positive_button);
        cancel.setBackgroundResource(R.drawable.round_negative_button);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.utils_spam_reason_row);
        // The adapter lists formatAddress strings in the same order as list, so the checked
        // position indexes list directly.
        for (int i = 0; i < list.size(); i++) {
            adapter.add(formatAddress(list.get(i)));
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressEditText.setText("");
                pincodeEditText.setText("");
                dialog.dismiss();

            }
        });
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no row is checked. OK then does nothing and the dialog stays open.
                if (listView.getCheckedItemPosition() == -1) {
                    return;
                }
                if (listView.getCheckedItemPosition() != -1) {
                    int position = listView.getCheckedItemPosition();
                    String formatedAddress = formatAddress(list.get(position));
                    // The model is refilled with the chosen entry, so its mapArea matches the text
                    // placed in the field, which validateAndCollect needs in order to find the
                    // building part.
                    fillAddressFromResult(list.get(position));
                    addressEditText.setText(formatedAddress);
                    addressEditText.setSelection(position);
                    addressEditText.requestFocus();
                    dialog.dismiss();
                }
            }
        });
        listView.setAdapter(adapter);
        dialog.show();
    }

    /**
     * Autofill the addressModel on selection of a particular address
     */
    private void fillAddressFromResult(AddressResponse.AddressInfo obj) {
        String area = obj.getArea();
        String city = obj.getCity();
        String state = obj.getState();
        String pincode = obj.getPincode();
        String country = "India";
        String locationAddress = "";
        // Parts made only of digits are dropped. locationAddress becomes "Area, City, State, India", with
        // each part passed through AppUtils.toTitleCase, e.g. "Fort, Mumbai, Maharashtra, India".
        // mapArea takes the formatAddress text shown in the field, and validateAndCollect cuts
        // this suffix off the address field to find the building part.
        if (area.matches("^[0-9]+$")) {
            area = "";
        } else {
            area = AppUtils.toTitleCase(area);
            locationAddress = AppUtils.toTitleCase(area);
        }
        if (city.matches("^[0-9]+$")) {
            city = "";
        } else {
            if (!TextUtils.isEmpty(locationAddress)) {
                locationAddress = locationAddress + ", " + AppUtils.toTitleCase(city);
            } else {
                locationAddress = AppUtils.toTitleCase(city);
            }
        }
        if (state.matches("^[0-9]+$")) {
            state = "";
        } else {
            if (!TextUtils.isEmpty(locationAddress)) {
                locationAddress = locationAddress + ", " + AppUtils.toTitleCase(state);
            } else {
                locationAddress = AppUtils.toTitleCase(state);
            }
        }
        if (country.matches("^[0-9]+$")) {
            country = "";
        } else {
            if (!TextUtils.isEmpty(locationAddress)) {
                locationAddress = locationAddress + ", " + AppUtils.toTitleCase(country);
            } else {
                locationAddress = AppUtils.toTitleCase(country);
            }
        }
        String address = formatAddress(obj);
        // The building part is reset here. validateAndCollect later recomputes it from whatever
        // the user types in front of mapArea.
        addressModel.setDefaultAddress(true);
        addressModel.setBuildingNamenumber("");
        addressModel.setVerified(true);
        addressModel.setMapArea(address);
        addressModel.setShortAddress(area);
        addressModel.setArea(area);
        // mapLocation and mapArea hold the formatAddress text, which removes the city from the
        // area.
        addressModel.setMapLocation(address);
        addressModel.setFormattedAddress("");
        addressModel.setPincode(pincode);
        addressModel.setCity(city);
        addressModel.setCountry(country);
        addressModel.setState(state);
    }

    /**
     * Format the address and remove the city from the area text
     */
    private String formatAddress(AddressResponse.AddressInfo adr) {
        String city = adr.getCity();
        String state = adr.getState();
        String area = adr.getArea();
        area = cleanAddress(area, city);
        String pincode = "";
        // An area made only of digits is dropped, and so are a city or state made only of digits.
        if (!area.matches("^[0-9]+$")) {
            pincode = AppUtils.toTitleCase(area);
        }
        if (!city.matches("^[0-9]+$")) {
            pincode = pincode + ", " + AppUtils.toTitleCase(city);
        }
        if (!state.matches("^[0-9]+$")) {
            if (!TextUtils.isEmpty(pincode)) {
                pincode = pincode + ", " + AppUtils.toTitleCase(state);
            } else {
                pincode = AppUtils.toTitleCase(state);
            }
        }
        // "India" never matches the digits pattern, so ", India" (or "India" alone) is always
        // added.
        if (!"India".matches("^[0-9]+$")) {
            if (!TextUtils.isEmpty(pincode)) {
                pincode = pincode + ", " + AppUtils.toTitleCase("India");
            } else {
                pincode = AppUtils.toTitleCase("India");
            }
        }
        return pincode;
    }

    /**
     * Reads the first stored address row for the card and loads it into addressModel and the
     * fields. The display text follows the same area, city, state, India order as formatAddress
     * and becomes mapArea. A non-empty building part goes in front with a comma: "Shop 4" gives
     * "Shop 4,Fort, Mumbai, Maharashtra, India", which validateAndCollect splits back into "Shop
     * 4".
     */
    private void fillFromCardDetails(String mCardId) {
        Cursor cursor = CardDao.getInstance().getAddressCursor(mCardId, "");
        String place = "", location = "", pin = "", country = "", floc = "", state = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                pin = cursor.getString(cursor.getColumnIndex("pincode"));
                location = cursor.getString(cursor.getColumnIndex("area"));
                place = cursor.getString(cursor.getColumnIndex("city"));
                floc = cursor.getString(cursor.getColumnIndex("buildingNameNumber"));
                state = cursor.getString(cursor.getColumnIndex("state"));
                country = cursor.getString(cursor.getColumnIndex("country"));
                String mlocation = cursor.getString(cursor.getColumnIndex("maplocation"));
                addressModel.setPincode(pin);
                addressModel.setBuildingNamenumber(floc);
                addressModel.setArea(location);
                addressModel.setCity(place);
                addressModel.setState(state);
                addressModel.setCountry(country);
                addressModel.setMapLocation(mlocation);
                // Setting the pincode here starts no lookup, because the watcher is attached only
                // after fillExistingData returns.
                pincodeEditText.setText(pin);
                String address = "";
                // A digit-only building part is dropped from the field text, but the raw value is
                // already stored in addressModel.
                if (floc.matches("^[0-9]+$")) {
                    floc = "";
                } else {
                    floc = AppUtils.toTitleCase(floc);
                }
                if (location.matches("^[0-9]+$")) {
                    location = "";
                } else {
                    if (!TextUtils.isEmpty(address)) {
                        address = ", " + AppUtils.toTitleCase(location);
                    } else {
                        address = AppUtils.toTitleCase(location);
                    }
                }
                if (place.matches("^[0-9]+$")) {
                    place = "";
                } else {
                    if (!TextUtils.isEmpty(address)) {
                        address = address + ", " + AppUtils.toTitleCase(place);
                    } else {
                        address = AppUtils.toTitleCase(place);
                    }
                }
                if (state.matches("^[0-9]+$")) {
                    state = "";
                } else {
                    if (!TextUtils.isEmpty(address)) {
                        address = address + ", " + AppUtils.toTitleCase(state);
                    } else {
                        address = AppUtils.toTitleCase(state);
                    }
                }
                if (!"India".matches("^[0-9]+$")) {
                    if (!TextUtils.isEmpty(address)) {
                        address = address + ", " + AppUtils.toTitleCase("India");
                    } else {
                        address = AppUtils.toTitleCase("India");
                    }
                }
                addressModel.setMapArea(address);
                if (!TextUtils.isEmpty(floc)) {
                    addressEditText.setText(floc + "," + address);
                } else {
                    addressEditText.setText(address);
                }
                cursor.close();
            }
        }
    }

    /**
     * Reads every stored social row for the card and skips type "WWW", which belongs to the
     * website field. Each row is inserted at the top, so the rows appear in reverse cursor order.
     * The 0 passed as type is replaced by the mapping in addSocialLinkRow because info is
     * non-null.
     */
    private void addSocialLinksFromCursor(String mCardId) {
        Cursor cursor = CardDao.getInstance().getSocialCursor(mCardId, "");
        LinkInfo info;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    info = new LinkInfo();
                    info.setLinks(cursor.getString(cursor.getColumnIndex("socialLink")));
                    info.setType(cursor.getString(cursor.getColumnIndex("socialType")));
                    if (!"WWW".equalsIgnoreCase(info.getType())) {
                        addSocialLinkRow(0, info);// type is just dummy
                    }
                    cursor.moveToNext();
                }
            }
        }
    }

    /**
     * Sends an update. A changed picture goes as a multipart request and otherwise the fields go
     * as plain strings. Both paths use method name "updatecompanyofficedetails" and the shared
     * callback.
     */
    private void submitUpdate() {
        if (application.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_submitting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            MultipartBody.Part picture = null;
            // A picture part is built only when the caller reported a changed image, using the
            // same file naming as submitNew.
            if (isPicChanged) {
                ConstantCodes.userToken = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "_" + Long.valueOf(System.currentTimeMillis() / 1000).toString() + ".jpg";
                ConstantCodes.cacheFile = new File(imagePath);
                MediaType mediaType = MediaType.parse("image/jpeg");
                if (ConstantCodes.cacheFile != null) {
                    picture = MultipartBody.Part.createFormData("picture", ConstantCodes.userToken, RequestBody.create(mediaType, ConstantCodes.cacheFile));
                }
            }
            String deviceId = preferences.getString(getString(R.string.pref_device_id), "");
            String deviceToken = preferences.getString(getString(R.string.pref_device_token), "");
            String deviceAppId = preferences.getString(getString(R.string.pref_device_app_id), "");
            brandNamesArray = new JSONArray();
            for (String b : brands) {
                brandNamesArray.put(b);
            }
            if (picture != null) {
                application.getApiService().addCompanyOfficeDetails(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                        RequestBody.create(MediaType.parse("text/plain"), deviceAppId),
                        RequestBody.create(MediaType.parse("text/plain"), "updatecompanyofficedetails"),
                        RequestBody.create(MediaType.parse("text/plain"), buildUpdateJson()),
                        RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                        RequestBody.create(MediaType.parse("text/plain"), ".jpg"), picture).enqueue(callback);
            } else {
                // With no picture, the same payload goes to updateCompanyOfficeDetails as plain
                // string arguments.
                application.getApiService().updateCompanyOfficeDetails(deviceId, deviceAppId, "updatecompanyofficedetails", buildUpdateJson(), "1.0.6", deviceToken).enqueue(callback);
            }
        }
    }

    /**
     * Like buildCreateJson, but it adds the company, card and office ids and sends brands as
     * objects with an id and a name.
     */
    private String buildUpdateJson() {
        JSONObject object = new JSONObject();
        try {
            String webUrl = websiteEditText.getText().toString();
            object.put("companyid", companyId);
            object.put("companyname", companyName);
            object.put("cardid", cardId);
            object.put("officeid", officeId);
            object.put("website", webUrl);
            object.put("sociallinks", socialLinksArray);
            object.put("address", addressArray);
            JSONArray brandsArray = new JSONArray();
            // Brands are paired with ids by index. brands ["A","B","C"] with brandIds ["x","y"]
            // gives the third brand a brandid of "", because the IndexOutOfBoundsException is
            // caught.
            for (int i = 0; i < brands.size(); i++) {
                JSONObject co = new JSONObject();
                try {
                    co.put("brandid", brandIds.get(i));
                } catch (IndexOutOfBoundsException e) {
                    co.put("brandid", "");
                }
                co.put("brandname", brands.get(i));
                brandsArray.put(co);
            }
            object.put("branddetails", brandsArray);
            object.put("landlinenumber", landlineEditText.getText().toString());
            if (!TextUtils.isEmpty(email)) {
                object.put("domainname", email.substring(email.indexOf("@") + 1, email.length()));
            } else {
                if (webUrl.contains("www")) {
                    String domain = webUrl.substring(webUrl.indexOf(".") + 1, webUrl.length());
                    if (domain.contains("/")) {
                        domain = domain.substring(0, domain.indexOf("/"));
                    }
                    object.put("domainname", domain);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Handles replies to both create and update, so its success branch reads isEdit to choose the
     * next screen.
     */
    private Callback<PojoCorporateCardData> callback = new Callback<PojoCorporateCardData>() {
        @Override
        public void onResponse(Call<PojoCorporateCardData> call, Response<PojoCorporateCardData> response) {
            if (context == null) {
                return;
            }
            // The progress dialog is dismissed before the body is examined, whatever the outcome.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            PojoCorporateCardData result = response.body();
            if (response.isSuccessful() && result != null) {
                // Only result flag "1" counts as success. If the flag is "1" but data is null, the
                // screen stays open with no message.
                if (!TextUtils.isEmpty(result.getResultFlag()) && result.getResultFlag().equals("1")) {
                    if (result.getData() != null) {
                        if (!TextUtils.isEmpty(result.getData().getMessage())) {
                            AppUtils.showSnackBar(ActivityCreateCorporateCardOfficeSecond.this, result.getData().getMessage());
                        }

                        // On success the next screen opens and this one finishes. Edit mode
                        // reopens the card editor with the company name and id from the
                        // response.
                        if (isEdit) {
                            ActivityAddEditCorporateCard.startEditCard(ActivityCreateCorporateCardOfficeSecond.this, cardId, result.getData().getCompanyDetails().getCompanyName(), designation, "", result.getData().getCompanyDetails().getCompanyId(), true);
                        } else {
                            ActivityAddEditCorporateCard.startCardWithData(ActivityCreateCorporateCardOfficeSecond.this, result.getData().getCompanyDetails().getCompanyName(), "",
                                    email, result, false, true);
                        }
                        finish();
                    }
                } else {
                    // Any other flag, and any unsuccessful HTTP reply, shows the same try-again
                    // snackbar and keeps the screen open so the user can resubmit.
                    AppUtils.showSnackBar(ActivityCreateCorporateCardOfficeSecond.this, getString(R.string.message_tryagain));
                }
            } else {
                //error
                AppUtils.showSnackBar(ActivityCreateCorporateCardOfficeSecond.this, getString(R.string.message_tryagain));
            }
        }

        @Override
        public void onFailure(Call<PojoCorporateCardData> call, Throwable t) {
            // On a network failure the dialog is dismissed and no message is shown, so the user
            // sees only the unchanged form.
            if (context == null) {
                return;
            }
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Check for already added social link
     */
    private boolean isSocialLinkAdded(int type) {
        String linkToCheck = "";
        if (type == 1) {
            linkToCheck = getResources().getStringArray(R.array.array_corporate_social_links)[0];
        } else if (type == 3) {
            linkToCheck = getResources().getStringArray(R.array.array_corporate_social_links)[1];
        } else if (type == 2) {
            linkToCheck = getResources().getStringArray(R.array.array_corporate_social_links)[2];
        } else if (type == 4) {
            linkToCheck = getResources().getStringArray(R.array.array_corporate_social_links)[3];
        } else if (type == 5) {
            linkToCheck = getResources().getStringArray(R.array.array_corporate_social_links)[4];
        }
        for (int i = 0; i < socialLinksLayout.getChildCount(); i++) {
            EditText ed = socialLinksLayout.getChildAt(i).findViewById(R.id.edittext_url);
            String link = ed.getText().toString();
            if (link.equalsIgnoreCase(linkToCheck)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips leading and trailing commas and parentheses from {@code area}
     * and removes occurrences of {@code place} from it
     */
    private String cleanAddress(String area, String place) {
        // place is matched as plain text, not as a pattern. For area " ,Fort (Mumbai)," with place
        // "Mumbai": the leading comma goes, leaving "Fort (Mumbai),". The trailing comma becomes a
        // space, giving "Fort (Mumbai) ". "Mumbai" is then removed to give "Fort () ", and the
        // parentheses are removed to give "Fort  ". When place is null, only the parentheses are
        // removed.
        if (area != null) {
            if (place != null) {
                if (area.trim().startsWith(",")) {
                    area = area.trim().replaceFirst(",", "");
                }
                if (area != null) {
                    if (area.trim().endsWith(",")) {
                        area = area.trim();
                        area = area.substring(0, area.length() - 1).concat(" ");
                    }
                }
                if (area != null) {
                    if (area.contains(place)) {
                        area = area.replace(place, "");
                    }
                }
            }
        }
        String newText = area.replaceAll("[()]", "");
        return newText;
    }
}
