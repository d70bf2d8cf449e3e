package com.lorraren.mycards;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.gson.Gson;
import com.pchmn.materialchips.ChipsInput;
import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.SocialRowAdapter;
import com.lorraren.carddetails.ActivityEmailVerificationCards;
import com.lorraren.carddetails.CardDao;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.ContactGroup;
import com.lorraren.pojo.ContactProfile;
import com.lorraren.pojo.EmailCardInfo;
import com.lorraren.pojo.ItemState;
import com.lorraren.pojo.MessageOnlyResponse2;
import com.lorraren.pojo.PojoPhone;
import com.lorraren.pojo.StatusResponse2;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.DialogHelper;
import com.lorraren.utils.Logger;
import com.lorraren.utils.PrefixEditText;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Callback;

/**
 * Screen for creating or editing a business card: phone, email, address and social-link rows, plus
 * tags, photo and visibility. Clicks on social rows arrive through
 * SocialRowAdapter.OnItemClickListener.
 */
public class ActivityAddBizCard extends AppCompatActivity implements SocialRowAdapter.OnItemClickListener {
    private Context context;
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    MyApplication app;

    private LinearLayout phoneContainer;
    private EditText editText;
    private LinearLayout emailContainer;
    private EditText companyNameEdit;
    private boolean editing;
    private ChipsInput tagsInput;
    private TextView visibilityText;
    private String imageUrl;
    private TextView aboutCountView;
    private JSONArray addressJson;
    private JSONArray cardsJson;
    private String cardId;
    private JSONArray emailsJson;
    private JSONArray socialLinksJson;
    private boolean loginPending;
    ArrayList<AddressInfo> addresses;
    private LinearLayout socialContainer;
    private String cardName;
    private boolean awaitingOtp;
    private String[] phoneTypes;
    private boolean hasChanges;
    private int pendingStep;
    private final ArrayList<ItemState> attachments;
    private final Callback<MessageOnlyResponse2> deleteCardCallback;
    private final Callback<StatusResponse2> fetchCallback;

    /**
     * Adds one row per cursor record. If no rows were added, it then adds the account's primary
     * number, and finally a blank row for new input. "main" or "home" maps to phoneTypes[0], a
     * match for phoneTypes[1] keeps it, and anything else falls back to phoneTypes[0]. The
     * numbertyoe, isverified and isprimary columns must be non-null in every record.
     */
    private void loadPhones(Cursor phoneC) {
        String ownNumber = prefs.getString(getString(R.string.pref_device_country_code), "") +
                prefs.getString(getString(R.string.pref_device_mobile), "");
        phoneC.moveToFirst();
        for (int i = 0; i < phoneC.getCount(); i++) {
            Logger.logError(getClass().getSimpleName(),"numbers  : " + ownNumber + " - "+ phoneC.getString(phoneC.getColumnIndex("number")));
            PojoPhone phone = new PojoPhone();
            phone.setNumber(phoneC.getString(phoneC.getColumnIndex("number")));

            if (phoneC.getString(phoneC.getColumnIndex("numbertyoe")).equalsIgnoreCase("main")
                    || phoneC.getString(phoneC.getColumnIndex("numbertyoe")).equalsIgnoreCase("home")) {
                phone.setType(phoneTypes[0]);
            }else if (phoneC.getString(phoneC.getColumnIndex("numbertyoe")).equalsIgnoreCase(phoneTypes[1])) {
                phone.setType(phoneTypes[1]);
            } else {
                phone.setType(phoneTypes[0]);
            }

            if (phoneC.getString(phoneC.getColumnIndex("isverified")).equalsIgnoreCase("true"))
                phone.setVerified(true);

            if (phoneC.getString(phoneC.getColumnIndex("isprimary")).equalsIgnoreCase("true"))
                phone.setPrimary(true);

            addPhoneRow(phoneContainer, phone);
            phoneC.moveToNext();
        }
        // This must come before the blank row below. addPrimaryPhone only acts while the container
        // is empty, which happens only when the cursor had no records.
        addPrimaryPhone();
        addPhoneRow(phoneContainer, null);
    }

    /**
     * Adds one selected row for the account's own number that is main, verified and primary. If
     * several records match, the last one in the cursor wins. No match, or an empty or null
     * cursor, adds nothing.
     */
    private void addPrimaryPhone() {
        if (phoneContainer.getChildCount() <= 0) {
            String userId = prefs.getString(getString(R.string.pref_my_card_id), "");
            Cursor numberCursor = CardDao.getInstance().getNumbersCursor(userId, "");
            if (numberCursor != null && numberCursor.getCount() > 0) {
                numberCursor.moveToFirst();
                String primaryNumber = "";
                for (int k = 0; k < numberCursor.getCount(); k++) {
                    if (numberCursor.getString(numberCursor.getColumnIndex("numbertyoe")).equalsIgnoreCase("main")
                            && numberCursor.getString(numberCursor.getColumnIndex("isverified")).equalsIgnoreCase("true")
                            && numberCursor.getString(numberCursor.getColumnIndex("isprimary")).equalsIgnoreCase("true")) {
                        primaryNumber = numberCursor.getString(numberCursor.getColumnIndex("number"));
                    }
                    numberCursor.moveToNext();
                }
                if (!TextUtils.isEmpty(primaryNumber)) {
                    PojoPhone phone = new PojoPhone();
                    phone.setNumber(primaryNumber);
                    phone.setType(phoneTypes[0]);
                    phone.setVerified(true);
                    phone.setPrimary(true);
                    phone.setSelected(true);
                    addPhoneRow(phoneContainer, phone);
                }
            }
        }
    }

    /**
     * Loaded emails are never primary here. Verified requires the column to equal "true" exactly;
     * unlike phones, case matters.
     */
    private void loadEmails(Cursor emailC) {
        emailC.moveToFirst();
        for (int k = 0; k < emailC.getCount(); k++) {
            EmailCardInfo e = new EmailCardInfo();
            e.setEmails(emailC.getString(emailC.getColumnIndex("email")));
            e.setCardType(emailC.getString(emailC.getColumnIndex("emailType")));
            e.setPrimary(false);
            e.setVerified(String.valueOf(true).equals(emailC.getString(emailC.getColumnIndex("isverified"))));

            addEmailRow(emailContainer, e);
            emailC.moveToNext();
        }
    }

    /**
     * With unsaved changes and the junked-card flag set, leaving is blocked with a snackbar.
     * Otherwise every branch asks to confirm the discard. Confirming either just finishes,
     * restarts MainActivity as logged in, or moves on to email verification, depending on state.
     */
    @Override
    public void onBackPressed() {
        if (hasChanges) {
            if (app.getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).getBoolean(getString(R.string.pref_is_any_junked_card), false)) {
                AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_please_complete_profile), false);
            } else AppUtils.showDialog(ActivityAddBizCard.this, "", getString(R.string.text_discard_changes),
                    true, false, "Stay", "Discard", null, new DialogHelper.ButtonClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            // The static cacheFile is cleared on every discard path so it is not
                            // carried into the next screen.
                            ConstantCodes.cacheFile = null;
                            finish();
                        }
                    }, null, false);
        } else if (loginPending) {
            AppUtils.showDialog(ActivityAddBizCard.this, "", getString(R.string.text_discard_changes),
                    true, false, "Stay", "Discard", null,
                    new DialogHelper.ButtonClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            // The logged-in flag is written before MainActivity is started.
                            prefs.edit().putBoolean(getString(R.string.pref_isloggedIn), true).apply();
                            Intent i = new Intent(ActivityAddBizCard.this, MainActivity.class);
                            // NEW_TASK with CLEAR_TASK leaves MainActivity as the only activity in
                            // the task, so Back cannot return here.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            ConstantCodes.cacheFile = null;
                            finish();
                        }
                    }, null, false);
        } else {
            AppUtils.showDialog(ActivityAddBizCard.this, "", getString(R.string.text_discard_changes),
                    true, false, "Stay", "Discard", null,
                    new DialogHelper.ButtonClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            ConstantCodes.cacheFile = null;
                            startActivity(new Intent(ActivityAddBizCard.this, ActivityEmailVerificationCards.class));
                            finish();
                        }
                    }, null, false);
        }
    }

    /**
     * When offline, only the no-connection dialog shows and nothing is sent. The progress dialog
     * ignores Back and outside taps, so only code holding progressDialog can close it.
     */
    private void removePhoto() {
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_submitting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            app.getApiService().removePhotoApi(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "removeprofilepic", buildRemovePhotoJson(), prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(deleteCardCallback);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Produces {"parentcardid":..., "cardid":...}, and a missing parent id becomes "". With
     * JSONObject, a null cardId removes its key instead of storing null. The catch cannot fire for
     * these literal keys.
     */
    private String buildRemovePhotoJson() {
        String parentCardId = prefs.getString(getString(R.string.prefParentCardId), "");
        JSONObject main = new JSONObject();
        try {
            main.put("parentcardid", parentCardId);
            main.put("cardid", cardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return main.toString();
    }

    private void pickImage(boolean isCamera) {
        if (isCamera) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Request code 3 (camera and storage) and code 4 (storage only) let the permission
                // result be told apart from the gallery path.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 3);
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after the user picks "don't ask again". The pref_permission_camera_storage flag
                // tells these apart, so the settings dialog appears only once the prompt has been
                // shown before and the system will no longer display it.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                } else {
                    if (prefs.getBoolean(getString(R.string.pref_permission_camera_storage), false)) {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(ActivityAddBizCard.this);
                        builder2.setTitle(R.string.message_permission_not_granted);
                        builder2.setMessage(R.string.message_permission_not_granted_message);
                        builder2.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                                dialogInterface.cancel();
                            }
                        });
                        builder2.show();
                    }
                    prefs.edit().putBoolean(getString(R.string.pref_permission_camera_storage), true).apply();
                }
            } else {
                startCameraCapture();
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // If no activity resolves ACTION_PICK, this falls back to a GET_CONTENT image
                // chooser. Both routes return under request code 1.
                if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                    startActivityForResult(intent, 1);
                    awaitingOtp = true;
                } else {
                    Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    startActivityForResult(Intent.createChooser(intent1, "Choose an image"), 1);
                    awaitingOtp = true;
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                // Same rule as the camera path, but tracked by pref_permission_storage instead.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                } else {
                    if (prefs.getBoolean(getString(R.string.pref_permission_storage), false)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddBizCard.this);
                        builder.setTitle(R.string.message_permission_not_granted);
                        builder.setMessage(R.string.message_permission_not_granted_message);
                        builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                                dialogInterface.cancel();
                            }
                        });
                        builder.show();
                    }
                    prefs.edit().putBoolean(getString(R.string.pref_permission_storage), true).apply();
                }
            }
        }
    }

    /**
     * When offline, nothing is sent and the user gets no message. The result goes to
     * fetchCallback.
     */
    private void validateName(EditText views, String type) {
        if (app.isNetworkAvailable()) {
            String uid = prefs.getString(getString(R.string.pref_device_id), "");
            app.getApiService().validateNames(
                    uid, "validatename", buildValidateNameJson(views.getText().toString(), type), "1.0.6").enqueue(fetchCallback);
        }
    }

    /**
     * The name is lowercased before sending, so "Acme" gives {"name":"acme","type":...}.
     */
    private String buildValidateNameJson(String name, String type) {
        JSONObject main = new JSONObject();
        try {
            main.put("name", name.toLowerCase());
            main.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return main.toString();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // buildEditBizCard changes state as it runs. It commits leftover tag text, overwrites
        // cardName and trims the shared addresses in place, so saving state alters the form. The
        // keys "mPojoEditBizCard" and "whereReached" must match the ones read back on restore.
        savedInstanceState.putString("mPojoEditBizCard", new Gson().toJson(buildEditBizCard(), ContactProfile.class));
        savedInstanceState.putInt("whereReached", pendingStep);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Gathers the current form contents into a profile object.
    private ContactProfile buildEditBizCard() {
        ContactProfile bizCard = new ContactProfile();

        if (!TextUtils.isEmpty(companyNameEdit.getText()))
            bizCard.setName(companyNameEdit.getText().toString());
        if (!TextUtils.isEmpty(editText.getText()))
            bizCard.setEmail(editText.getText().toString());

        // The visibility label is matched against "public" ignoring case. Any other label,
        // including an empty one, sets verified to false.
        if (visibilityText.getText().toString().equalsIgnoreCase("public"))
            bizCard.setVerified(true);
        else bizCard.setVerified(false);

        // The emptiness test uses trimmed text, but the untrimmed text gets the "#" prefix. This
        // runs before the selected chips are read below.
        if (!TextUtils.isEmpty(tagsInput.getChipsAdapter().getEditText().getText().toString().trim()))
            tagsInput.addChip("#" + tagsInput.getChipsAdapter().getEditText().getText().toString());

        List<String> tags = new ArrayList<>();
        for (com.pchmn.materialchips.model.Chip item : tagsInput.getSelectedChipList()) {
            tags.add(item.getLabel());
        }
        bizCard.setTags(tags);
        if (!TextUtils.isEmpty(imageUrl)) {
            bizCard.setDesignation(imageUrl);
            cardName = imageUrl;
        }
        // The device's own number is always the first phone, marked main, primary and verified,
        // even when every row is empty. Rows collected below are appended after it.
        String myNumber = prefs.getString(getString(R.string.pref_device_country_code), "") +
                prefs.getString(getString(R.string.pref_device_mobile), "");
        PojoPhone phone = new PojoPhone();
        phone.setType(getString(R.string.phone_type_main));
        phone.setNumber(myNumber);
        phone.setPrimary(true);
        phone.setVerified(true);
        bizCard.getPhones().add(phone);

        //collect numbers
        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            View pView = phoneContainer.getChildAt(i);
            PrefixEditText number = pView.findViewById(R.id.edittext_userinfo_number);
            if (!TextUtils.isEmpty(number.getText().toString())) {
                ImageView verifiedIcon = pView.findViewById(R.id.imageview_verified_number);
                TextView numberType = pView.findViewById(R.id.selected_phone_type);
                String num = number.getText().toString().trim().replaceAll("\\s+", " ");
                if (!TextUtils.isEmpty(num)) {
                    // The number is the row's tag plus the text, trimmed and with inner whitespace
                    // runs collapsed. For example, tag "+1" and text " 555  0100 " give "+1555
                    // 0100". Every non-empty row needs a non-null tag.
                    num = number.getTag().toString().trim() + num.trim();

                    collectPhoneNumbers();

                    PojoPhone phone1 = new PojoPhone();
                    phone1.setType(numberType.getText().toString());
                    phone1.setNumber(num);
                    // Every collected row is flagged primary, alongside the device number.
                    phone1.setPrimary(true);
                    // A row counts as verified if its tick is visible or if it equals the device
                    // number, ignoring case.
                    if (verifiedIcon.getVisibility() == View.VISIBLE) {
                        phone1.setVerified(true);
                    } else {
                        phone1.setVerified(false);
                        String myOtherNumber = prefs.getString(getString(R.string.pref_device_country_code), "") +
                                prefs.getString(getString(R.string.pref_device_mobile), "");
                        if (num.equalsIgnoreCase(myOtherNumber)) {
                            phone1.setVerified(true);
                        } else phone1.setVerified(false);
                    }
                    bizCard.getPhones().add(phone1);
                }
            }
        }

        //collect email address
        for (int i = 0; i < emailContainer.getChildCount(); i++) {
            View eView = emailContainer.getChildAt(i);
            EditText email = eView.findViewById(R.id.edittext_userinfo_email);
            TextView eType = eView.findViewById(R.id.selected_email_type);
            ImageView verifiedIcon = eView.findViewById(R.id.imageview_verified_email);
            String eID = email.getText().toString().trim().replaceAll("\\s+", " ");
            if (!TextUtils.isEmpty(eID)) {
                EmailCardInfo emailCard = new EmailCardInfo();
                emailCard.setCardType(eType.getText().toString());
                emailCard.setEmails(eID.toLowerCase());
                // Primacy goes by view position. Only the first row can be primary, so if that row
                // is blank, no email is primary.
                if (i == 0) {
                    emailCard.setPrimary(true);
                } else {
                    emailCard.setPrimary(false);
                }
                if (verifiedIcon.getVisibility() == View.VISIBLE) {
                    emailCard.setVerified(true);
                } else emailCard.setVerified(false);
                bizCard.getCards().add(emailCard);
            }
        }

        // Addresses are trimmed in the shared list itself, not in copies. Street is never trimmed
        // but still counts toward keeping an address. An address with only a geotag or map
        // location is dropped.
        for (int i = 0; i < addresses.size(); i++) {
            AddressInfo address = addresses.get(i);
            if (!TextUtils.isEmpty(address.getBuildingNamenumber())) {
                address.setBuildingNamenumber(address.getBuildingNamenumber().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getLandmark())) {
                address.setLandmark(address.getLandmark().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getCity())) {
                address.setCity(address.getCity().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getState())) {
                address.setState(address.getState().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getCountry())) {
                address.setCountry(address.getCountry().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getPincode())) {
                address.setPincode(address.getPincode().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getArea())) {
                address.setArea(address.getArea().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getGeotag())) {
                address.setGeotag(address.getGeotag().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getMapLocation())) {
                address.setMapLocation(address.getMapLocation().trim().replaceAll("\\s+", " "));
            }

            if (!TextUtils.isEmpty(address.getBuildingNamenumber()) || !TextUtils.isEmpty(address.getLandmark())
                    || !TextUtils.isEmpty(address.getStreet()) || !TextUtils.isEmpty(address.getCity())
                    || !TextUtils.isEmpty(address.getState()) || !TextUtils.isEmpty(address.getCountry())
                    || !TextUtils.isEmpty(address.getPincode()) || !TextUtils.isEmpty(address.getArea())) {
                if (!TextUtils.isEmpty(address.getPincode()) && address.getPincode().trim().length() == 6) {
                    address.setPincode(address.getPincode());
                }
                bizCard.getOffices().add(address);
            }
        }

        for (int i = 0; i < socialContainer.getChildCount(); i++) {
            View sView = socialContainer.getChildAt(i);
            EditText links = sView.findViewById(R.id.edittext_userinfo_social_link);
            TextView socialType = sView.findViewById(R.id.selected_social_link_type);

            // Unlike emails, link text is not trimmed, so a row holding only spaces still yields a
            // group.
            if (links.getText().toString().length() > 0) {
                ContactGroup contactSocialLink = new ContactGroup();
                contactSocialLink.setDescription(links.getText().toString());
                contactSocialLink.setTitle(socialType.getText().toString());
                bizCard.getGroups().add(contactSocialLink);
            }
        }
        return bizCard;
    }


    /**
     * Callback that receives the position of the item chosen for removal.
     */
    public interface AttachmentRemoveListener {
        void onPositionSelected(final int pos);
    }
}
