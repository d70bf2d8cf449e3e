package com.lorraren.mycards;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.SocialRowAdapter;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.AuthResponse;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardNumber;
import com.lorraren.pojo.ContactGroup;
import com.lorraren.pojo.EmailCardInfo;
import com.lorraren.pojo.ItemState;
import com.lorraren.pojo.PojoPhone;
import com.lorraren.searchsharkid.SearchCardStore;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.DialogHelper;
import com.lorraren.utils.Logger;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Callback;

// Activity that adds or edits a business card.
public class ActivityAddBizCard extends AppCompatActivity implements SocialRowAdapter.OnItemClickListener {

    private ArrayList<String> itemNames;
    private SocialRowAdapter socialRowAdapter;
    private LocalBroadcastManager broadcastManager;
    private String cardId;
    private com.facebook.CallbackManager facebookCallbackManager;
    private TwitterLoginButton twitterLoginButton;
    private Button previewButton;
    private AttachmentAdapter attachmentAdapter;
    private ProgressBar uploadProgressBar;
    private ProgressDialog progressDialog;
    private Context context;
    MyApplication app;
    private String backgroundUrl;
    private String imagePath;
    private boolean isDirty;
    private boolean isSaved;
    private LinearLayout phoneContainer;
    private LinearLayout emailContainer;
    private LinearLayout socialContainer;
    private final String[] cameraPermissions;
    private final List<ContactGroup> socialLinks;

    private final ArrayList<CardNumber> bizInfoItems;

    private EditText editText, companyNameEdit;

    /**
     * Asks before removing a social link row. If the row being removed is the only one, a blank
     * row is added first, so the container never ends up empty. Focus then moves to the last phone
     * row when one social row is left.
     */
    private void showRemoveLinkDialog(final Context context, final View view) {
        AppUtils.showDialog(ActivityAddBizCard.this, this.context.getString(R.string.message_remove_link_title), getString(R.string.message_confirm_remove_link), true, false, "No", "Yes", new DialogHelper.DialogCallback() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        }, new DialogHelper.ButtonClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                if (socialContainer.getChildCount() == 1) {
                    addSocialLinkRow();
                }
                socialContainer.removeView(view);
                if (socialContainer.getChildCount() == 1) {
                    focusLastPhoneRow();
                }
                dialog.dismiss();
            }
        }, null);
    }

    private boolean isValidUrl(final String url) {
        if (TextUtils.isEmpty(url)) return false;

        boolean isPattern = Patterns.WEB_URL.matcher(url).matches();
        if (!isPattern) {
            String tempUrl = "" + url;

            if (URLUtil.isNetworkUrl(tempUrl)) {
                try {
                    new URL(tempUrl);
                    isPattern = true;
                } catch (Exception e) {
                    Logger.logError(this.getClass().getSimpleName() + " checkURL", e.toString());
                }
            }
        }
        return isPattern;
    }

    private boolean isEditingCard, isFavourite;

    /**
     * A non-null JSON prefills a new card with addresses, one blank phone row, the email rows and
     * one social row, in that order. A null JSON loads the saved card instead. If "address" is
     * missing, getJSONArray throws, and the rest of the setup still runs.
     */
    private void populateFromJson(JSONObject jArray) {
        if (jArray != null) {

            try {
                JSONArray addressArray = jArray.getJSONArray("address");
                if (addressArray != null && addressArray.length() > 0) {
                    addressCount = addressArray.length();
                    List<AddressInfo> addresses = null;
                    try {
                        addresses = parseAddresses(addressArray);
                        setAddressItems(addresses);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Every branch below leaves at least one email row: a blank one when the pref is
            // missing or empty, the list holds nothing, or filtering removes every entry.
            String saveArray = prefs.getString(getString(R.string.pref_email_array), "");
            addPhoneRow(phoneContainer, null);
            if (!TextUtils.isEmpty(saveArray)) {
                Gson gson = new Gson();
                List<EmailCardInfo> emailIds = gson.fromJson(saveArray, new TypeToken<List<EmailCardInfo>>() {
                }.getType());
                if (emailIds != null && !emailIds.isEmpty()) {
                    if (filterEmails(emailIds) != null && !filterEmails(emailIds).isEmpty()) {
                        List<EmailCardInfo> filterEmails = filterEmails(emailIds);
                        for (int i = 0; i < filterEmails.size(); i++) {
                            EmailCardInfo emailCardInfo = filterEmails.get(i);
                            addEmailRow(emailContainer, emailCardInfo);
                        }
                    } else {
                        addEmailRow(emailContainer, null);
                    }
                } else {
                    addEmailRow(emailContainer, null);
                }
            } else {
                addEmailRow(emailContainer, null);
            }
            addSocialLinkRow();
            companyNameEdit.requestFocus();
        } else {
            loadSavedCard();
        }
    }

    /**
     * Any missing key becomes an empty string, and every address is typed as work. If an element
     * is not a JSON object, the whole parse throws, and the caller sets no addresses.
     */
    private List<AddressInfo> parseAddresses(JSONArray addresses) throws JSONException {
        List<AddressInfo> addressList = new ArrayList<>();
        for (int i = 0; i < addresses.length(); i++) {
            AddressInfo addressInfo;
            addressInfo = new AddressInfo();
            JSONObject jsonObject = addresses.getJSONObject(i);
            if (jsonObject.has("landmark")) {
                addressInfo.setLandmark(jsonObject.getString("landmark"));
            } else {
                addressInfo.setLandmark("");
            }
            if (jsonObject.has("buildingnamenumber")) {
                addressInfo.setBuildingNamenumber(jsonObject.getString("buildingnamenumber"));
            } else {
                addressInfo.setBuildingNamenumber("");
            }

            if (jsonObject.has("area")) {
                addressInfo.setArea(jsonObject.getString("area"));
            } else {
                addressInfo.setArea("");
            }
            if (jsonObject.has("geotag")) {
                addressInfo.setGeotag(jsonObject.getString("geotag"));
            } else {
                addressInfo.setGeotag("");
            }

            if (jsonObject.has("maplocation")) {
                addressInfo.setMapLocation(jsonObject.getString("maplocation"));
            } else {
                addressInfo.setMapLocation("");
            }
            if (jsonObject.has("city")) {
                addressInfo.setCity(jsonObject.getString("city"));
            } else {
                addressInfo.setCity("");
            }

            if (jsonObject.has("country")) {
                addressInfo.setCountry(jsonObject.getString("country"));
            } else {
                addressInfo.setCountry("");
            }

            if (jsonObject.has("pincode")) {
                addressInfo.setPincode(jsonObject.getString("pincode"));
            } else {
                addressInfo.setPincode("");
            }

            if (jsonObject.has("state")) {
                addressInfo.setState(jsonObject.getString("state"));
            } else {
                addressInfo.setState("");
            }

            addressInfo.setType(getString(R.string.text_work));
            addressList.add(addressInfo);
        }

        return addressList;
    }

    /**
     * Adds a fresh blank row only when the last email row has text, so there is always an empty
     * row at the end for the next entry. Does nothing when the container has no rows.
     */
    private void addEmailRowIfFilled() {
        if (emailContainer.getChildCount() >= 1) {
            View layout = emailContainer.getChildAt(emailContainer.getChildCount() - 1);
            EditText email = layout.findViewById(R.id.edittext_userinfo_email);
            String emailText = email.getText().toString();
            if (emailText.length() > 0)
                addEmailRow(emailContainer, null);
        }
    }

    /**
     * Same rule as for email rows, applied to phone rows.
     */
    private void addPhoneRowIfFilled() {
        if (phoneContainer.getChildCount() >= 1) {
            View layout = phoneContainer.getChildAt(phoneContainer.getChildCount() - 1);
            EditText number = layout.findViewById(R.id.edittext_userinfo_number);
            String phoneText = number.getText().toString();
            if (phoneText.length() > 0)
                addPhoneRow(phoneContainer, null);
        }
    }

    /**
     * Same rule as for email rows, applied to social link rows.
     */
    private void addSocialRowIfFilled() {
        if (socialContainer.getChildCount() >= 1) {
            View layout = socialContainer.getChildAt(socialContainer.getChildCount() - 1);
            EditText n = layout.findViewById(R.id.edittext_userinfo_social_link);
            String phoneText = n.getText().toString();
            if (phoneText.length() > 0)
                addSocialLinkRow();
        }
    }


    /**
     * Does nothing when there are no phone rows.
     */
    private void focusLastPhoneRow() {
        if (phoneContainer.getChildCount() >= 1) {
            View sn = phoneContainer.getChildAt(phoneContainer.getChildCount() - 1);
            EditText nEdt = sn.findViewById(R.id.edittext_userinfo_number);
            nEdt.requestFocus();
        }
    }

    /**
     * The dialog cannot be dismissed, so one of the two buttons must be pressed, and both add the
     * attachment when the network is available. The name is passed through the symbol text filter,
     * and an empty name is sent as "".
     */
    private void showAttachmentNameDialog(final boolean isPdf, final String pdfName) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
        View dialogView = layoutInflaterAndroid.inflate(R.layout.dialog_input_imagename, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(dialogView);
        final EditText userInput = dialogView.findViewById(R.id.editTextDialogUserInput);
        userInput.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});
        if (isPdf) {
            ((TextView) dialogView.findViewById(R.id.textView_enter_portfolio_name)).setText("Enter pdf name : ");
        }
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (app.isNetworkAvailable()) {
                            String result = userInput.getText().toString();
                            if (isPdf)
                                addPdfAttachment(TextUtils.isEmpty(result) ? "" : result, pdfName);
                            else
                                addImageAttachment(TextUtils.isEmpty(result) ? "" : result);
                        } else {
                            app.showNoConnectionDialog(context);
                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling still adds the attachment, only without a name
                        if (app.isNetworkAvailable()) {
                            if (isPdf)
                                addPdfAttachment("", pdfName);
                            else
                                addImageAttachment("");
                        } else {
                            app.showNoConnectionDialog(context);
                        }
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void addImageAttachment(String attachmentName) {
        String cardId;
        String parentCardId;
        long fileSizeInBytes = 0;
        // A new card takes its id from the stored parent card id, which is "" when that pref is
        // unset. An edited card uses its own id.
        if (!isEditingCard)
            parentCardId = prefs.getString(getString(R.string.prefParentCardId), "");
        else
            parentCardId = this.cardId;
        cardId = parentCardId;
        // Local time at one-second resolution. The attachment token is "<card
        // id>_<yyyyMMdd_HHmmss>", so two attachments added to one card within the same second
        // share a token.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String fileExtension = ConstantCodes.userEmail.substring(ConstantCodes.userEmail.lastIndexOf("."));
        String params = buildAttachmentJson(ConstantCodes.userPhotoThumb, fileExtension, cardId + "_" + timeStamp);
        String path = params;
        String fileName = cardId + "_" + timeStamp + fileExtension;
        File file = new File(path, fileName);
        if (attachments.size() == 0) {
            findViewById(R.id.layout_divider_attachments_view).setVisibility(View.VISIBLE);
            findViewById(R.id.linear_attachments_view).setVisibility(View.VISIBLE);
        }

        fileSizeInBytes = file.length();
        int fileSizeInLimit = prefs.getInt(getString(R.string.pref_portfolio_imagesize_limit), 3);


        // The limit is stored in megabytes
        if ((fileSizeInBytes / 1024) < (fileSizeInLimit * 1024)) {
            ItemState itemState = new ItemState();
            itemState.setActive(false);
            itemState.setSubtitle(fileExtension);
            itemState.setTitle(file.getPath());
            itemState.setDetail(TextUtils.isEmpty(attachmentName) ? "" : attachmentName);
            itemState.setNote(cardId + "_" + timeStamp);
            itemState.setSelected(false);

            attachments.add(itemState);

            attachmentAdapter.notifyItemInserted(attachments.size() - 1);

            uploadNextAttachment();
        } else {
            AppUtils.showToast(this, "max file size " + fileSizeInLimit + " mb.");
        }
    }

    /**
     * Here the title holds the PDF's path until the upload finishes. Unlike images, no size limit
     * is checked.
     */
    private void addPdfAttachment(String attachmentName, String pdfName) {
        String parentCardId;
        if (!isEditingCard)
            parentCardId = prefs.getString(getString(R.string.prefParentCardId), "");
        else
            parentCardId = this.cardId;

        if (attachments.size() == 0) {
            findViewById(R.id.layout_divider_attachments_view).setVisibility(View.VISIBLE);
            findViewById(R.id.linear_attachments_view).setVisibility(View.VISIBLE);
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        ItemState itemState = new ItemState();
        itemState.setActive(true);
        itemState.setSubtitle(".pdf");
        itemState.setTitle(pdfName);
        itemState.setDetail(attachmentName);
        itemState.setNote(parentCardId + "_" + timeStamp);
        itemState.setSelected(false);

        attachments.add(itemState);

        attachmentAdapter.notifyItemInserted(attachments.size() - 1);

        uploadNextAttachment();
    }

    /**
     * With true, this counts PDF attachments; with false, it counts image attachments.
     */
    private int countAttachments(boolean active) {
        int c = 0;
        for (int i = 0; i < attachments.size(); i++) {
            if (active && attachments.get(i).isActive())
                c++;
            else if (!active && !attachments.get(i).isActive())
                c++;
        }
        return c;
    }

    /**
     * Returns the provider's "_size" value as text, or "0" when there is no cursor or no row.
     * getColumnIndexOrThrow throws if the provider has no "_size" column. The cursor is always
     * closed.
     */
    private String getFileSize(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {"_size"};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return "0";
            }
            return cursor.getString(cursor.getColumnIndexOrThrow("_size"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * An attachment counts as pending while its selected flag is false; the flag is set only once
     * the server has taken the upload. This returns the earliest pending item in list order, or
     * null when the list is empty or everything is uploaded.
     */
    private ItemState findPendingAttachment() {
        for (int i = 0; i < attachments.size(); i++) {
            ItemState item = attachments.get(i);
            if (!item.isSelected()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Starts the upload of the first attachment not yet marked uploaded. The isLoading flag keeps
     * this to one request at a time, so attachments go up one by one in the order they were added.
     * If the list has nothing pending, or a request is already running, no new request is sent and
     * the progress bar is hidden.
     */
    private void uploadNextAttachment() {
        ItemState item = findPendingAttachment();
        if (item != null && !isLoading) {
            isLoading = true;
            String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
            String deviceToken = prefs.getString(getString(R.string.pref_device_token), "");
            String appId = prefs.getString(getString(R.string.pref_device_app_id), "");
            String path = item.getTitle();
            File file = new File(path);
            String actionRead = "uploadportfoliodata";

            MultipartBody.Part body = null;
            String appVersion = "1.0.6";
            String imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Seconds since the epoch. The sent file name is "<android id>_<seconds>" plus ".jpg"
            // or ".pdf", so two uploads in the same second carry the same name.
            Long tsLong = System.currentTimeMillis() / 1000;
            String timestamp = tsLong.toString();
            // The active flag tells the two kinds apart: images are added with active false and
            // PDFs with active true. Images go in the "picture" part as JPEG and PDFs in the "pdf"
            // part.
            if (!item.isActive()) {
                body = MultipartBody.Part.createFormData(
                        "picture",
                        imei + "_" + timestamp + ".jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), file));
            } else {
                body = MultipartBody.Part.createFormData(
                        "pdf",
                        imei + "_" + timestamp + ".pdf",
                        RequestBody.create(MediaType.parse("multipart/form-data"), file));
            }
            uploadProgressBar.setVisibility(View.VISIBLE);
            app.getApiService().postBizPortFolio(
                    RequestBody.create(MediaType.parse("text/plain"), deviceId),
                    RequestBody.create(MediaType.parse("text/plain"), appId),
                    RequestBody.create(MediaType.parse("text/plain"), actionRead),
                    RequestBody.create(MediaType.parse("text/plain"), buildAttachmentJson(item.getNote(), item.getSubtitle(), item.getDetail())),
                    RequestBody.create(MediaType.parse("text/plain"), appVersion),
                    RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                    body
            ).enqueue(uploadCallback);
        } else {
            uploadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds {"token":…, "type":…, "name":…}, where the type is the file extension, such as
     * ".pdf".
     */
    private String buildAttachmentJson(String note, String subtitle, String detail) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", note);
            jsonObject.put("type", subtitle);
            jsonObject.put("name", detail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Matches on the note token, ignoring case, and marks only the first match. The title changes
     * from the local file path to the token plus its extension, for example "c1_<timestamp>" with
     * ".pdf" becomes "c1_<timestamp>.pdf". Returns false when no attachment has that token.
     */
    private boolean markAttachmentUploaded(String token) {
        for (int i = 0; i < attachments.size(); i++) {
            ItemState item = attachments.get(i);
            if (item.getNote().equalsIgnoreCase(token)) {
                attachments.get(i).setSelected(true);
                attachments.get(i).setTitle(token + item.getSubtitle());
                return true;
            }
        }
        return false;
    }

    /**
     * The server finds the attachment by its token alone; the result goes to the shared apiCall
     * callback.
     */
    private void removeAttachmentRemote(ItemState att) {
        String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
        String appId = prefs.getString(getString(R.string.pref_device_app_id), "");
        String deviceToken = prefs.getString(getString(R.string.pref_device_token), "");
        String appVersion = "1.0.6";
        String actionDelete = "removeportfoliodata";
        String params = buildTokenJson(att.getNote());
        app.getApiService().removeBizPortFolio(deviceId, appId, actionDelete, params, appVersion, deviceToken).enqueue(apiCall);
    }

    private String buildTokenJson(String token) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Turns a picked content URI into a file system path. Returns null below API 19, for document
     * URIs from other providers, and for schemes other than "content" and "file".
     */
    private static String getRealPathFromUri(final Context context, final Uri uri) {
        final boolean needToCheckUri = Build.VERSION.SDK_INT >= 19;
        Uri contentUri = null;
        // Document URIs exist only from KitKat (Android 4.4) on
        if (Build.VERSION.SDK_INT >= 19) {
            if (needToCheckUri && DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // The document id must hold a colon. For example "primary:DCIM/a.jpg" becomes
                    // the external storage directory plus "/DCIM/a.jpg", and any other volume id
                    // maps to "/storage/<volume>/<path>".
                    final String[] split = docId.split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else {
                        return "/storage/" + split[0] + "/" + split[1];
                    }

                }
                if (isDownloadsDocument(uri)) {
                    final String id = DocumentsContract.getDocumentId(uri);
                    // The Downloads document id must be numeric; Long.valueOf throws
                    // NumberFormatException otherwise.
                    return getDataColumn(context,
                            ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)),
                            null, null);
                }
                // The id has the form "<type>:<row id>". Only image, video and audio set a
                // collection URI; any other type leaves contentUri null.
                if (isMediaDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            } else {
                if ("content".equalsIgnoreCase(uri.getScheme())) {
                    return getDataColumn(context, uri, null, null);
                }
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    return uri.getPath();
                }
            }
        }

        return null;
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Returns the "_data" value of the first row, or null when the query gives no cursor or no
     * rows. The cursor is closed on every path.
     */
    private static String getDataColumn(Context context, Uri uri, String selection,
                                        String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns true for an empty list.
     */
    private boolean areAllAttachmentsUploaded() {
        for (ItemState item : attachments) {
            if (!item.isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The public and primary flags are stored as the strings "true" and "false".
     */
    private void addBizInfoItem(String number, String type, boolean isPrimary, boolean isPublic) {
        CardNumber item = new CardNumber();
        item.setType(type);
        item.setNumber(number);
        item.setIsPublic(isPublic ? "true" : "false");
        item.setPrimary(isPrimary ? "true" : "false");
        bizInfoItems.add(item);
    }

    /**
     * A cropped image takes precedence over the stored image path. The preview store is reset
     * before the card is placed in it, and the result comes back under request code 898.
     */
    private void showCardPreview() {
        Card card = buildCardObject();
        card.setBackgroundPicture(backgroundUrl);
        if (ConstantCodes.croppedImageFile != null) {
            card.setImagePath(ConstantCodes.croppedImageFile.getAbsolutePath());
        } else {
            card.setImagePath(imagePath);
        }
        MyApplication.getDatabase().clearTempData();
        SearchCardStore.getInstance().insertCard(card);
        previewButton.setEnabled(true);
        // The preview is shown as a temporary card
        if (!isEditingCard) {
            startActivityForResult(new Intent(this, ActivityCardDetail.class)
                    .putExtra("FromFragmentToDetail", "CardPreview").putExtra("CardId", "temp_card")
                    .putExtra("ParentCardId", "temp_card"), 898);
        } else {
            startActivityForResult(new Intent(this, ActivityCardDetail.class)
                    .putExtra("FromFragmentToDetail", "CardPreview").putExtra("CardId", cardId)
                    .putExtra("ParentCardId", "temp_card"), 898);
        }
    }

    private int emailCount, addressCount;
    /**
     * True while an attachment upload request is in flight; it blocks a second request from
     * starting.
     */
    private boolean isLoading;
    private final ArrayList<ItemState> attachments;
    private SharedPreferences prefs;
    private final Callback<Object> apiCall;
    private final Callback<AuthResponse> uploadCallback;
    private final AttachmentRemoveListener attachmentRemoveListener;

    /**
     * Every case sends the same broadcast action, and the extras tell them apart. The registration
     * flag is set only for a new card that comes from an OTP result. The message is attached only
     * when it is non-empty. The dirty flag is cleared on every path.
     */
    private void sendEditResponseBroadcast(boolean fromOtpResult, boolean fromRegistration, String otpMessage) {
        Intent broadcast;
        if (!isEditingCard) {
            if (fromOtpResult) {

                broadcast = new Intent(getResources().getString(R.string.broadcastCallWSPersonalResponseBiz));
                broadcast.putExtra("bundle_key_is_email_verification", true);
                if (fromRegistration) {
                    broadcast.putExtra("bundle_key_is_from_registration", true);
                }
                if (!TextUtils.isEmpty(otpMessage)) {
                    broadcast.putExtra("bundle_key_message", otpMessage);
                }
                app.getBroadcastManager().sendBroadcast(broadcast);
            } else {
                broadcast = new Intent(getResources().getString(R.string.broadcastCallWSPersonalResponseBiz));
                if (!TextUtils.isEmpty(otpMessage)) {
                    broadcast.putExtra("bundle_key_message", otpMessage);
                }
                app.getBroadcastManager().sendBroadcast(broadcast);
            }
            isDirty = false;
        } else {
            broadcast = new Intent(getResources().getString(R.string.broadcastCallWSPersonalResponseBiz));
            broadcast.putExtra("bundle_key_is_editing_card", true);
            if (!TextUtils.isEmpty(otpMessage)) {
                broadcast.putExtra("bundle_key_message", otpMessage);
            }
            app.getBroadcastManager().sendBroadcast(broadcast);
            isDirty = false;
        }
    }

    private void updateUi() {
    }

    @Override
    public void onItemClick2(int position) {

    }

    /**
     * Reports the list position of the attachment to remove.
     */
    public interface AttachmentRemoveListener {
        void onPositionSelected(int position);
    }

}
