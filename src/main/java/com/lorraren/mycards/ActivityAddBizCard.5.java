package com.lorraren.mycards;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.SocialRowAdapter;
import com.lorraren.pojo.EmailCardInfo;
import com.lorraren.pojo.ItemState;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddBizCard extends AppCompatActivity implements SocialRowAdapter.OnItemClickListener {

    MyApplication app;
    private Context context;
    private SharedPreferences prefs;
    private ImageView imageView;
    private int cardId2;
    private boolean hasProfilePhoto;
    private boolean editing;
    private String cardId;
    private JSONArray emailsJson;
    private LinearLayout emailContainer;
    private final ArrayList<ItemState> attachments;

    private final String[] emailTypes;

    private boolean awaitingOtp;
    private EditText editText;
    private final Stack<String> verifiedEmails;

    private final String[] cameraPermissions;
    private Uri imageUri;

    /**
     * Appends the parent card's emails to verifiedEmails, trimmed and lower-cased, and skips blank
     * ones. The stack is not cleared first, so repeated calls add duplicates; contains() still
     * gives the same answer.
     */
    private void loadKnownEmails(){
        String currentCardId = prefs.getString(getString(R.string.prefParentCardId), "");
        List<EmailCardInfo> userCardInfos = MyApplication.getDatabase().getEmailsByCardId(currentCardId);
        if (userCardInfos.size() > 0) {
            for (EmailCardInfo emailCardInfo : userCardInfos) {
                if (TextUtils.isEmpty(emailCardInfo.getEmails()) || TextUtils.isEmpty(emailCardInfo.getEmails().trim())) continue;
                verifiedEmails.add(emailCardInfo.getEmails().trim().toLowerCase());
            }
        }
    }

    /**
     * Matches case-insensitively after trimming; a null or blank email is never known.
     */
    private boolean isKnownEmail (String email) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(email.trim())) return false;
        return verifiedEmails.contains(email.trim().toLowerCase());
    }

    /**
     * Returns an empty string when no two rows share an email. The scan stops at the first empty
     * row, so rows after it are not checked. Matching here is case-sensitive, unlike isKnownEmail.
     * Every row must contain edittext_userinfo_email.
     */
    private String validateEmails2(){
        String errorString = "";
        Stack<String> mails = new Stack<>();
        String email;
        int childCount = emailContainer.getChildCount();
        for(int i=0; i<childCount; i++){
            email = ((EditText)emailContainer.getChildAt(i).findViewById(R.id.edittext_userinfo_email)).getText().toString().trim();
            if(TextUtils.isEmpty(email)) {
                errorString = "";
                break;
            } else if(mails.contains(email)){
                errorString = getString(R.string.error_same_email);
                break;
            } else {mails.add(email);}
        }

        return errorString;
    }

    private String buildEmailJson(String email){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cardid", cardId);
            jsonObject.put("email", email);
        } catch (JSONException e) {
            // The error is only logged, so the returned JSON may be missing the email field.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Never goes below zero.
     */
    private void decrementPendingUploads(){
        if(cardId2 !=0){ cardId2--; } else {cardId2 =0;}
    }

    private void showImagePickerDialog(boolean isExtraMedia) {
        if(isExtraMedia){
            // The flag is written before the dialog opens, so it stays set even if the user then
            // cancels.
            prefs.edit().putBoolean(getString(R.string.pref_is_uploading_extra_media),true).apply();
        }else {
            prefs.edit().putBoolean(getString(R.string.pref_is_uploading_extra_media),false).apply();
        }

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.text_select_image));
        final ArrayAdapter<String> selectDialogAdapter = new ArrayAdapter<>(context, R.layout.dialog_singlechoice_selectimage);

        selectDialogAdapter.add(getString(R.string.text_camera));
        selectDialogAdapter.add(getString(R.string.text_gallery));
        builder.setNegativeButton(getString(R.string.message_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(selectDialogAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The adapter holds two entries, so camera is index 0 and gallery index 1.
                if (which == 0) {
                    // hasPermissions returns true when a permission is still missing, so that
                    // branch asks for it on M and above, and the else branch starts the camera
                    // directly.
                    if (hasPermissions(context, cameraPermissions)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pickImage(true);
                    } else {
                        try {
                            startCameraCapture();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (which == 1) {
                    if (hasPermissions(context, emailTypes)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pickImage(false);
                    } else {
                        Intent openGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        boolean isActivityFound = openGalleryIntent.resolveActivityInfo(getPackageManager(), 0) != null;
                        if (isActivityFound) {
                            startActivityForResult(openGalleryIntent, 1);
                            awaitingOtp = true;
                        } else {
                            // Used when no app handles ACTION_PICK on the media store, so a
                            // generic content chooser still lets the user pick an image.
                            startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Choose an image"), 1);
                            awaitingOtp = true;
                        }
                    }

                } else if (which == 2) {
                    editing = false;
                    imageView.setImageBitmap(null);
                    ConstantCodes.selectedImage = null;
                    findViewById(R.id.linear_image_layout).setBackgroundResource(R.drawable.profile_icon_bg);
                    if (hasProfilePhoto) removePhoto();
                }

            }
        });
        // Only the Cancel button or a choice closes the dialog; tapping outside or pressing back
        // does not.
        builder.setCancelable(false);
        builder.show();
    }

    // Returns true when any of the given permissions is not granted yet.
    private boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return true;
            }
        }
        return false;
    }

    private void startCameraCapture() {
        ContentValues values = new ContentValues();
        // The title carries the current time in whole seconds, so two captures within the same
        // second get the same title.
        values.put(MediaStore.Images.Media.TITLE, "lorraren_" + System.currentTimeMillis() / 1000 + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The Uri is kept in a field because, with EXTRA_OUTPUT set, the camera writes the full
        // image to this Uri instead of returning it in the result intent.
        imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Request codes used here: 1 for a gallery pick, 2 for a camera capture, 555 for a PDF
        // pick; 3, 4 and 456 are the matching permission request codes.
        startActivityForResult(intent, 2);
        awaitingOtp = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 3:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as a denial here.
                boolean cameraPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (cameraPermissionGranted) {
                    try {
                        startCameraCapture();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 4:
                boolean readStoragePermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (readStoragePermissionGranted) {
                    Intent openGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    boolean isActivityFound = openGalleryIntent.resolveActivityInfo(getPackageManager(), 0) != null;
                    if (isActivityFound) {
                        startActivityForResult(openGalleryIntent, 1);
                        awaitingOtp = true;
                    } else {
                        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Choose an image"), 1);
                        awaitingOtp = true;
                    }
                }
                break;
            case 456:
                boolean pdfPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(pdfPermissionGranted){
                    int pdfMaxLimit = prefs.getInt(getString(R.string.pref_portfolio_pdf_limit), 5);
                    // The picker opens only while the counted attachments stay below the limit
                    // from preferences, which defaults to 5.
                    if(countAttachments(true) < pdfMaxLimit){
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("application/pdf");
                        startActivityForResult(Intent.createChooser(intent, "Select PDF"), 555);
                    } else AppUtils.showToast(ActivityAddBizCard.this, "max 5 can be selected");
                }
                break;
            default:
                break;
        }
    }

    public interface AttachmentRemoveListener{ void onPositionSelected(int position); }

}
