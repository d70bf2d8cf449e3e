package com.lorraren.mycards;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.AccessToken;
import com.pchmn.materialchips.ChipsInput;
import com.lorraren.MyApplication;
import com.lorraren.adapter.SocialRowAdapter;
import com.lorraren.carddetails.CardDao;
import com.lorraren.mapandaddress.ActivityAddressBasicInfo;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.CardListMessageResponse;
import com.lorraren.pojo.CardListResponse5;
import com.lorraren.pojo.ContactGroup;
import com.lorraren.pojo.ItemState;
import com.lorraren.pojo.ShareTarget;
import com.lorraren.utils.ConstantCodes;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Callback;

/**
 * Screen for adding or updating a business card.
 */

public class ActivityAddBizCard extends AppCompatActivity implements SocialRowAdapter.OnItemClickListener {

    private int mode;
    private final ArrayList<ItemState> attachments;

    private LocalBroadcastManager broadcastManager;

    private boolean isDirty;
    private Context context;

    private EditText editText;
    private EditText aboutEdit;
    private TextView visibilityText;
    private ImageView imageView;
    private EditText companyNameEdit;
    private EditText twitterField;
    private EditText facebookField;
    private Button submitButton;
    private ChipsInput tagsInput;
    private PreviewImageAdapter attachmentAdapter;

    private SocialRowAdapter addressAdapter;
    private LinearLayout addressContainer;

    private int addressCount;
    private int emailCount;
    private ArrayList<ShareTarget> attachmentInfos;
    private ProgressDialog progressDialog;
    private boolean editing;
    private String imageUrl;
    private String backgroundUrl;
    private ImageView backgroundImage;
    private MyApplication app;
    private SharedPreferences prefs;
    private String duplicateValue;
    private String countryCode;
    private Uri imageUri;
    private String company;
    private final List<String> enteredPhoneKeys = new ArrayList<>();
    private final List<ContactGroup> socialLinks;
    private String pictureName;
    private String frontImageExt;
    private String backImageExt;
    private ProgressDialog progressDialog2;
    private final BroadcastReceiver socialLinksReceiver;
    private final BroadcastReceiver doneReceiver;

    private final Callback<CardListResponse5> addCall;

    /**
     * Rebuilds attachmentInfos from scratch on every call, so it always mirrors the JSON array
     * returned here. If a put fails, the loop stops and only the entries added before it are
     * returned and kept.
     */
    private JSONArray buildAttachmentsJson() {

        JSONArray array = new JSONArray();
        JSONObject attachment;
        attachmentInfos = new ArrayList<>();
        try {
            // Each attachment is written twice: as a JSON object with name, type and token for the
            // request, and as a ShareTarget that also keeps the URL.
            for (int i = 0; i < attachments.size(); i++) {
                ItemState portfolio = attachments.get(i);
                attachment = new JSONObject();
                attachment.put("name", portfolio.getName());
                attachment.put("type", portfolio.getType());
                attachment.put("token", portfolio.getToken());
                array.put(attachment);

                ShareTarget shareTarget = new ShareTarget();
                shareTarget.setType(portfolio.getType());
                shareTarget.setName(portfolio.getName());
                shareTarget.setToken(portfolio.getToken());
                shareTarget.setUrl(portfolio.getUrl());
                attachmentInfos.add(shareTarget);

            }


        } catch (JSONException e) {

        }

        return array;

    }

    /**
     * Checks whether an entry contains one of the entries after it.
     *
     * @return true if such a pair exists; the first entry of the pair is kept in duplicateValue
     */
    private boolean hasDuplicateValue() {

        // The check is substring containment, and only an earlier entry is tested against later
        // ones. For ["9876543210", "543210"] it returns true with duplicateValue "9876543210"; in
        // the reverse order it returns false. An empty or single-entry list returns false.
        for (int i = 0; i < enteredPhoneKeys.size(); i++) {
            for (int j = i + 1; j < enteredPhoneKeys.size(); j++) {
                if (enteredPhoneKeys.get(i).contains(enteredPhoneKeys.get(j))) {
                    duplicateValue = enteredPhoneKeys.get(i);
                    return true;
                }
            }
        }
        return false;

    }

    private void enableSubmitButton() {

        submitButton.setEnabled(true);
        // setBackgroundTintList exists only from Lollipop on; clearing the tint lets the enabled
        // button show its normal background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            submitButton.setBackgroundTintList(null);
        }

    }

    private void submitNewBizCard() {


        // When offline, nothing is sent: the dirty flag is cleared, the button is re-enabled and
        // the no-connection dialog is shown.
        if (app.isNetworkAvailable()) {

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(com.lorraren.R.string.message_submitting));
            // Not cancelable, so the user cannot dismiss it and trigger another submit while the
            // request is pending.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            MultipartBody.Part image = null, back_img = null;
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Seconds since the epoch, so two submissions from one device in the same second
            // produce the same file names.
            long currentTime = (System.currentTimeMillis() / 1000);
            String randomStrings = ((Long) (currentTime)).toString();

            // These names are written into shared static fields even when no file is attached.
            // Here they always end in ".jpg", whatever frontImageExt and backImageExt hold.
            ConstantCodes.pictureFileName = android_id + "_" + randomStrings + ".jpg";
            ConstantCodes.backgroundFileName = android_id + "_back_" + randomStrings + ".jpg";

            // A part is built only for a file that is present. The null parts decide which
            // endpoint is used below.
            if (ConstantCodes.pictureFile != null)
                image = MultipartBody.Part.createFormData("picture", ConstantCodes.pictureFileName, RequestBody.create(MediaType.parse("image/jpeg"), ConstantCodes.pictureFile));

            if (ConstantCodes.backgroundFile != null)
                back_img = MultipartBody.Part.createFormData("background", ConstantCodes.backgroundFileName, RequestBody.create(MediaType.parse("image/jpeg"), ConstantCodes.backgroundFile));

            // Missing preferences are sent as empty strings rather than left out.
            String deviceId = prefs.getString(getString(com.lorraren.R.string.pref_device_id), "");
            String deviceToken = prefs.getString(getString(com.lorraren.R.string.pref_device_token), "");
            String deviceAppId = prefs.getString(getString(com.lorraren.R.string.pref_device_app_id), "");

            // Endpoint choice, in order: both images; front image with either the default
            // background URL or none; back image only; default background URL only; plain card
            // data. Every branch reports to addCall.
            if (image != null && back_img != null) {

                app.getApiService().postPersonalBizPicWithBack(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                        RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "addpersonalbizcard"),
                        RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                        RequestBody.create(MediaType.parse("text/plain"), "1.0.6"),
                        RequestBody.create(MediaType.parse("text/plain"), deviceToken), RequestBody.create(MediaType.parse("text/plain"), frontImageExt), RequestBody.create(MediaType.parse("text/plain"), backImageExt), image, back_img).enqueue(addCall);

            } else if (image != null) {

                if (!TextUtils.isEmpty(backgroundUrl)) {
                    app.getApiService().postPersonalBizPicWithDefaultBack(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                            RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "addpersonalbizcard"),
                            RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                            RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                            RequestBody.create(MediaType.parse("text/plain"), frontImageExt), RequestBody.create(MediaType.parse("text/plain"), backImageExt), image,
                            RequestBody.create(MediaType.parse("text/plain"), backgroundUrl)).enqueue(addCall);

                } else {

                    app.getApiService().postPersonalBizPic(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                            RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "addpersonalbizcard"),
                            RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                            RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                            RequestBody.create(MediaType.parse("text/plain"), frontImageExt), image).enqueue(addCall);

                }
            } else if (back_img != null) {

                app.getApiService().postPersonalBizOnlyBack(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                        RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "addpersonalbizcard"),
                        RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                        RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                        RequestBody.create(MediaType.parse("text/plain"), backImageExt), back_img).enqueue(addCall);

            } else if (!TextUtils.isEmpty(backgroundUrl)) {

                // No file part is involved here, so plain strings are passed instead of
                // RequestBody parts.
                app.getApiService().postPersonalBizOnlyDefaultBack(deviceId, deviceAppId, "addpersonalbizcard", buildCardJson(),
                        "1.0.6", deviceToken, backImageExt, backgroundUrl).enqueue(addCall);

            } else {
                app.getApiService().postPersonal(deviceId, deviceAppId, "addpersonalbizcard",
                        buildCardJson(),
                        "1.0.6", deviceToken).enqueue(addCall);

            }
        } else {
            isDirty = false;
            submitButton.setEnabled(true);
            app.showNoConnectionDialog(context);
        }


    }

    private final Callback<CardListMessageResponse> saveCallback;

    /**
     * Mirrors submitNewBizCard, but it sends the update action, reports to saveCallback, and takes
     * the file names and MIME types from the stored extensions.
     */
    private void updateBizCard() {

        if (app.isNetworkAvailable()) {

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(com.lorraren.R.string.message_submitting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            MultipartBody.Part image = null, back_img = null;
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            long currentTime = (System.currentTimeMillis() / 1000);
            String randomStrings = ((Long) (currentTime)).toString();

            // The extensions carry their leading dot. With frontImageExt ".png", the name ends in
            // "_<seconds>.png" and the MIME type below is "image/png".
            ConstantCodes.pictureFileName = android_id + "_" + randomStrings + frontImageExt;
            ConstantCodes.backgroundFileName = android_id + "_back_" + randomStrings + backImageExt;

            // If the extension is null or empty, substring throws, the catch leaves image null,
            // and the request falls through to a variant without that file part.
            if (ConstantCodes.pictureFile != null)
                try {
                    image = MultipartBody.Part.createFormData("picture",
                            ConstantCodes.pictureFileName, RequestBody.create(MediaType.parse("image/" + frontImageExt.substring(1, frontImageExt.length())), ConstantCodes.pictureFile));
                } catch (Exception e) {
                }

            if (ConstantCodes.backgroundFile != null)
                try {
                    back_img = MultipartBody.Part.createFormData("background",
                            ConstantCodes.backgroundFileName, RequestBody.create(MediaType.parse("image/" + backImageExt.substring(1, backImageExt.length())), ConstantCodes.backgroundFile));
                } catch (Exception e) {
                }

            String deviceId = prefs.getString(getString(com.lorraren.R.string.pref_device_id), "");
            String deviceToken = prefs.getString(getString(com.lorraren.R.string.pref_device_token), "");
            String deviceAppId = prefs.getString(getString(com.lorraren.R.string.pref_device_app_id), "");

            // Same branch order as in submitNewBizCard. All variants report to saveCallback.
            if (image != null && back_img != null) {

                app.getApiService().updatePersonalBizPicWithBackground(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                        RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "updatepersonalbizcard"),
                        RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                        RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                        RequestBody.create(MediaType.parse("text/plain"), frontImageExt), RequestBody.create(MediaType.parse("text/plain"), backImageExt), image, back_img).enqueue(saveCallback);

            } else if (image != null) {

                if (!TextUtils.isEmpty(backgroundUrl)) {

                    app.getApiService().updatePersonalBizPicWithDefaultBackground(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                            RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "updatepersonalbizcard"),
                            RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                            RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                            RequestBody.create(MediaType.parse("text/plain"), frontImageExt), RequestBody.create(MediaType.parse("text/plain"), backImageExt),
                            image, RequestBody.create(MediaType.parse("text/plain"), backgroundUrl)).enqueue(saveCallback);

                } else {

                    app.getApiService().updatePersonalBizPic(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                            RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "updatepersonalbizcard"),
                            RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                            RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                            RequestBody.create(MediaType.parse("text/plain"), frontImageExt), image).enqueue(saveCallback);

                }

            } else if (back_img != null) {

                app.getApiService().updatePersonalBizOnlyBack(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                        RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "updatepersonalbizcard"),
                        RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                        RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                        RequestBody.create(MediaType.parse("text/plain"), backImageExt), back_img).enqueue(saveCallback);

            } else if (!TextUtils.isEmpty(backgroundUrl)) {

                app.getApiService().updatePersonalBizOnlyDefaultBackground(deviceId, deviceAppId,
                        "updatepersonalbizcard", buildCardJson(),
                        "1.0.6", deviceToken, backImageExt, backgroundUrl).enqueue(saveCallback);

            } else {

                app.getApiService().updatePersonalBiz(deviceId, deviceAppId, "updatepersonalbizcard",
                        buildCardJson(),
                        "1.0.6", deviceToken).enqueue(saveCallback);

            }
        } else {

            submitButton.setEnabled(true);
            app.showNoConnectionDialog(context);

        }
    }

    @Override
    protected void onDestroy() {
        // broadcastManager stays null if it was never set up, so unregistering is skipped in that
        // case.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(socialLinksReceiver);
            broadcastManager.unregisterReceiver(doneReceiver);
        }
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public interface AttachmentRemoveListener {

        void onPositionSelected(int position);

    }

    /**
     * Runs synchronously, so the loading dialog is shown and hidden within this call.
     */
    private void handleTwitterSession(TwitterSession session) {
        showLoading();

        // The field gets the profile URL only when this value is non-empty; otherwise a toast
        // reports the failure.
        if (!TextUtils.isEmpty(session.getAuthToken().token)) {

            String twitter_url = "www.twitter.com/" + session.getUserName();
            twitterField.setText(twitter_url);

        } else {
            Toast.makeText(this, "Authentication failed.", Toast.LENGTH_SHORT).show();
        }

        hideLoading();
    }

    private void handleFacebookToken(AccessToken token) {
        showLoading();

        // The Facebook field is filled only when token.getUserId() is non-empty; it is appended to the
        // app-scoped profile path.
        if (!TextUtils.isEmpty(token.getUserId())) {

            String fb = "www.facebook.com/app_scoped_user_id/" + token.getUserId();
            facebookField.setText(fb);

        } else {
            Toast.makeText(this, "Authentication failed.", Toast.LENGTH_SHORT).show();
        }

        hideLoading();

    }

    /**
     * One dialog is created lazily and reused by later calls.
     */
    private void showLoading() {

        if (progressDialog2 == null) {

            progressDialog2 = new ProgressDialog(this);
            progressDialog2.setMessage("Loading");
            progressDialog2.setIndeterminate(true);

        }

        progressDialog2.show();
    }

    private void hideLoading() {
        if (progressDialog2 != null && progressDialog2.isShowing()) {
            progressDialog2.dismiss();
        }
    }

    private void initSocialLinks() {
        // The two arrays are paired by index. The drawables array needs at least as many entries
        // as names, or get(i) throws.
        final List<String> drawables = new ArrayList<>(Arrays.asList(getResources()
                .getStringArray(com.lorraren.R.array.array_bizcard_social_drawables)));
        final List<String> names = new ArrayList<>(Arrays.asList(getResources()
                .getStringArray(com.lorraren.R.array.array_bizcard_social)));

        for (int i = 0; i < names.size(); i++) {
            ContactGroup contactGroup = new ContactGroup();
            contactGroup.setName(names.get(i));
            contactGroup.setDrawableName(drawables.get(i));
            // Each group starts with an empty item list, to be filled later from saved data or
            // user input.
            contactGroup.setItems(new ArrayList<>());
            socialLinks.add(contactGroup);
        }
    }

    /**
     * Fills the form from the stored card; only the first row is read, and an empty cursor leaves
     * the form untouched.
     */
    private void loadBizCard(String cardId) {

        Cursor biz_data = CardDao.getInstance().getCardCursor(cardId, "");
        int size = biz_data.getCount();

        if (size >= 1) {
            biz_data.moveToFirst();
            editText.setText(biz_data.getString(biz_data.getColumnIndex("designation")));

            if (!TextUtils.isEmpty(biz_data.getString(biz_data.getColumnIndex("pictureurl")))) {

                // Absolute URLs are used as stored. A bare file name gets the asset base
                // prepended, and only then is pictureName kept.
                if (biz_data.getString(biz_data.getColumnIndex("pictureurl")).startsWith("http"))
                    imageUrl = biz_data.getString(biz_data.getColumnIndex("pictureurl"));
                else {
                    imageUrl = "https://cards.example/assets/dp/" + biz_data.getString(biz_data.getColumnIndex("pictureurl"));
                    pictureName = biz_data.getString(biz_data.getColumnIndex("pictureurl"));

                }

                if (imageView != null) {
                    RequestOptions options = new RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA).circleCrop();
                    Glide.with(context).load(imageUrl).apply(options).into(new com.bumptech.glide.request.target.DrawableImageViewTarget(imageView));
                    findViewById(com.lorraren.R.id.linear_image_layout).setBackgroundResource(com.lorraren.R.drawable.drawable_circle_white);
                }

                // editing is set only when the stored card has a picture.
                editing = true;
            }

            if (!TextUtils.isEmpty(biz_data.getString(biz_data.getColumnIndex("hashtags")))) {

                String hashtags = biz_data.getString(biz_data.getColumnIndex("hashtags"));
                if (!TextUtils.isEmpty(hashtags)) {
                    // Hashtags are stored comma-separated: "a,b" becomes the chips "a" and "b",
                    // while a value without a comma becomes one chip.
                    if (hashtags.contains(",")) {
                        String[] hashtagsString = hashtags.split(",");
                        for (String s : hashtagsString) {
                            tagsInput.addChip(s);
                        }
                    } else {
                        tagsInput.addChip(hashtags);
                    }

                }
                // Clears focus so the chips input does not take the keyboard while the form loads.
                tagsInput.getChipsAdapter().getEditText().clearFocus();

            }

            if (!TextUtils.isEmpty(biz_data.getString(biz_data.getColumnIndex("backgroundpicture")))) {

                backgroundUrl = biz_data.getString(biz_data.getColumnIndex("backgroundpicture"));
                // Replaces the value just assigned: the stored background is treated as a file
                // name under the background asset base.
                backgroundUrl = "http://cards.example/assets/bg/" + biz_data.getString(biz_data.getColumnIndex("backgroundpicture"));

                // The placeholder text is hidden and the background set to white, since a
                // background image is now loaded.
                findViewById(com.lorraren.R.id.textview_profile_pic).setVisibility(View.GONE);
                findViewById(com.lorraren.R.id.imageViewBg).setBackgroundColor(Color.WHITE);

                RequestOptions requestOptions = new RequestOptions()
                        .timeout(10000)
                        .placeholder(com.lorraren.R.drawable.card_background).error(com.lorraren.R.drawable.card_background);

                Glide.with(context).load(backgroundUrl).apply(requestOptions)
                        .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(backgroundImage));
            }

            if (!TextUtils.isEmpty(biz_data.getString(biz_data.getColumnIndex("aboutyourbusiness")))) {

                // The about section stays hidden unless the card has text for it.
                findViewById(com.lorraren.R.id.layout_about_business_input_divider).setVisibility(View.VISIBLE);
                findViewById(com.lorraren.R.id.linear_about_business_input).setVisibility(View.VISIBLE);
                aboutEdit.setText(biz_data.getString(biz_data.getColumnIndex("aboutyourbusiness")));
            }

            ArrayList<ItemState> portfolios1 = CardDao.getInstance().getPortfolio(cardId, false);

            // The attachments section is shown only when the card has stored portfolio items.
            if (portfolios1.size() > 0) {
                findViewById(com.lorraren.R.id.layout_divider_attachments_view).setVisibility(View.VISIBLE);
                findViewById(com.lorraren.R.id.linear_attachments_view).setVisibility(View.VISIBLE);
                attachments.addAll(portfolios1);
                attachmentAdapter.notifyItemInserted(attachments.size() - 1);
            }
            tagsInput.clearFocus();

            // Only "false", in any case, marks the card private; any other stored value shows it
            // as public.
            if (biz_data.getString(biz_data.getColumnIndex("visibility")).equalsIgnoreCase("false")) {

                visibilityText.setText("Private");

            } else {
                visibilityText.setText("Public");
            }

            // Addresses stored for this card
            Cursor addressCursor = CardDao.getInstance().getAddressCursor(cardId, "");
            if (addressCursor.getCount() > 0) {
                addressCursor.moveToFirst();
                List<AddressInfo> addressInfoList = new ArrayList<>();
                // One AddressInfo per cursor row, in cursor order, all handed to setAddressItems
                // together.
                for (int i = 0; i < addressCursor.getCount(); i++) {
                    AddressInfo addressInfo = new AddressInfo();
                    addressInfo.setBuildingNamenumber(addressCursor.getString(addressCursor.getColumnIndex("buildingNameNumber")));
                    addressInfo.setArea(addressCursor.getString(addressCursor.getColumnIndex("area")));
                    addressInfo.setCity(addressCursor.getString(addressCursor.getColumnIndex("city")));
                    addressInfo.setCountry(addressCursor.getString(addressCursor.getColumnIndex("country")));
                    addressInfo.setLandmark(addressCursor.getString(addressCursor.getColumnIndex("landMark")));
                    addressInfo.setState(addressCursor.getString(addressCursor.getColumnIndex("state")));
                    addressInfo.setPincode(addressCursor.getString(addressCursor.getColumnIndex("pincode")));
                    addressInfo.setGeotag(addressCursor.getString(addressCursor.getColumnIndex("geotag")));
                    addressInfo.setMapLocation(addressCursor.getString(addressCursor.getColumnIndex("maplocation")));
                    addressInfo.setType(addressCursor.getString(addressCursor.getColumnIndex("addressType")));
                    addressInfoList.add(addressInfo);
                    addressCursor.moveToNext();
                }
                setAddressItems(addressInfoList);
            }

            Cursor phoneCursor = CardDao.getInstance().getNumbersCursor(cardId, "");
            if (phoneCursor.getCount() > 0) {
                phoneCursor.moveToFirst();
                loadPhones(phoneCursor);
            }

            Cursor emailCursor = CardDao.getInstance().getEmailCursor(cardId, "");
            // Known emails are loaded before the card's own emails. addEmailRowIfFilled runs in
            // both branches, whether or not the card has emails.
            loadKnownEmails();

            if (emailCursor.getCount() > 0) {
                loadEmails(emailCursor);
                addEmailRowIfFilled();
            } else {
                addEmailRowIfFilled();
            }

            Cursor socialCursor = CardDao.getInstance().getSocialCursor(cardId, "");
            // A card without social links still gets one empty row to fill in.
            if (socialCursor.getCount() > 0) {
                socialCursor.moveToFirst();
                populateSocialLinksFromCursor(socialCursor);
                addSocialRowIfFilled();
            } else {
                addSocialLinkRow();
            }

            companyNameEdit.setText(biz_data.getString(biz_data.getColumnIndex("companyname")));

            // Focus is requested last so it ends on the company name field instead of a field
            // filled earlier.
            companyNameEdit.requestFocus();

        }
    }

    /**
     * Opens the address editor filled with the given address; the result returns with request code 5.
     */
    private void openAddressEditor(AddressInfo addressInfo, int childIndex) {
        Intent intent = new Intent(this, ActivityAddressBasicInfo.class);
        // The row index travels with the request under "childindex".
        intent.putExtra("childindex", childIndex);
        if (!TextUtils.isEmpty(addressInfo.getBuildingNameNumber())) {
            intent.putExtra("buildingno", addressInfo.getBuildingNameNumber());
        }
        if (!TextUtils.isEmpty(addressInfo.getLandmark())) {
            intent.putExtra("featurename", addressInfo.getLandmark());
        }
        // The pincode is sent under two keys, "pincodeaddress" and "postalcode".
        if (!TextUtils.isEmpty(addressInfo.getPincode())) {
            intent.putExtra("pincodeaddress", addressInfo.getPincode());
        }
        if (!TextUtils.isEmpty(addressInfo.getArea())) {
            intent.putExtra("streetaddress", addressInfo.getArea());
        }
        if (!TextUtils.isEmpty(addressInfo.getCity())) {
            intent.putExtra("city", addressInfo.getCity());
        }
        if (!TextUtils.isEmpty(addressInfo.getPincode())) {
            intent.putExtra("postalcode", addressInfo.getPincode());
        }
        if (!TextUtils.isEmpty(addressInfo.getState())) {
            intent.putExtra("state", addressInfo.getState());
        }
        if (!TextUtils.isEmpty(addressInfo.getCountry())) {
            intent.putExtra("country", addressInfo.getCountry());
        }
        if (!TextUtils.isEmpty(addressInfo.getMapLocation())) {
            // When a location name exists it is prefixed: "Name, <map location>".
            if (!TextUtils.isEmpty(addressInfo.getLocationName())) {
                intent.putExtra("maplocation", addressInfo.getLocationName() + ", " + addressInfo.getMapLocation());
            } else {
                intent.putExtra("maplocation", addressInfo.getMapLocation());
            }
        }
        if (!TextUtils.isEmpty(addressInfo.getGeotag())) {
            String geoTag = addressInfo.getGeotag();
            // The geotag is expected as "lat,long". For "19.07,72.87", lat is 19.07 and long is
            // 72.87. Any other number of parts, an empty part or a literal "null" sends no
            // coordinates.
            String[] parts = geoTag.split(",");
            if (parts.length == 2) {
                if (!TextUtils.isEmpty(parts[0]) && !TextUtils.isEmpty(parts[1])
                        && !parts[0].equalsIgnoreCase("null") && !parts[1].equalsIgnoreCase("null")) {
                    intent.putExtra("lat", Double.parseDouble(parts[0]));
                    intent.putExtra("long", Double.parseDouble(parts[1]));
                }
            }
        }
        startActivityForResult(intent, 5);
    }
}
