/*
 * Runs the create-group screen: the user sets a group name, an open or close privacy option, a
 * short lorraren code and a cropped picture, while the members come from the card list held by
 * MyApplication. On save, submitGroup validates the input and builds a JSON description of the
 * group. It then sends that JSON, with the picture as a multipart part when one exists, and
 * createGroupCallback handles the reply. On success the callback stores the group and its members
 * through GroupRepository, broadcasts the result and finishes. Image selection passes data through
 * static ConstantCodes fields: the chosen path goes to the cropping screen, the thumbnail comes
 * back, and the saved file is uploaded. Pressing back saves a draft in the application object, and
 * initViews restores it on the next launch.
 */
package com.lorraren.groups;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityImageCropping;
import com.lorraren.pojo.GroupInfo;
import com.lorraren.pojo.GroupMember;
import com.lorraren.pojo.GroupResponse;
import com.lorraren.pojo.ListingDetails;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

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
 * State lives partly in the views and partly in static ConstantCodes fields, so the picture flow
 * depends on those fields surviving between the activities this screen starts.
 */
public class ActivityCreateGroup extends AppCompatActivity {
    private EditText groupNameInput;
    private Spinner privacySpinner;
    private EditText lorrarenInput;
    private ImageView groupPicView;
    private Button saveNextButton;
    private Button cancelButton;
    private LinearLayout rootLayout;
    private LinearLayout sharkidsLayout;
    private TextView sharkidsLabel;
    private LinearLayout addedMembersLayout;

    private Context context;

    private MyApplication app;
    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    private LayoutInflater layoutInflater;

    /**
     * Set by launchCamera to a new MediaStore row that the camera writes into; onActivityResult
     * queries this same URI to find the file path, so it must not change while the camera is open.
     */
    private Uri cameraImageUri;


    /**
     * The gallery needs storage permission only, while the camera needs storage and camera
     * together; needsPermission reports true if any entry is not granted.
     */
    private final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final String[] cameraPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * Codes for the picker intents; the cropping screen uses the literal 7894, and the permission
     * requests use 3 (camera) and 4 (gallery).
     */
    private final int requestPickImage = 1, requestCaptureImage = 2;
    private int requestCodeCreate = 1251;

    /**
     * Read from the launching intent: 2, 3, 4 and 5 each choose a type label used in the name hint
     * and in the JSON "type" field; -1 or any other value gives no label and an empty type.
     */
    private int fromCreateGroupFlag = -1;
    /**
     * Required by validateInput; it becomes true only after a crop succeeds or a draft bitmap is
     * restored.
     */
    private boolean hasProfilePic = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_group);

        // Extras are null when the screen is started without a bundle, and the flag then stays -1.
        final Bundle groupBundle = getIntent().getExtras();
        if (groupBundle != null) {
            fromCreateGroupFlag = groupBundle.getInt("key_from_create_group_flag", -1);
        }

        // Both fields must be set before initViews, which reads preferences through context and
        // the draft through app; the flag is read first because the name hint depends on it.
        app = (MyApplication) getApplicationContext();
        context = this;

        initViews();
        setupToolbar();
        setupListeners();

    }


    private void initViews() {
        // Used only by refreshMemberViews to inflate one row per member.
        layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        groupPicView = (ImageView) findViewById(R.id.imageview_create_group_pic);
        groupNameInput = (EditText) findViewById(R.id.edittext_group_name);
        // The name is capped at 100 characters and also passes through the tilde filter from
        // AppUtils.
        groupNameInput.setFilters(new InputFilter[]{AppUtils.tildeFilter, new InputFilter.LengthFilter(100)});

        privacySpinner = (Spinner) findViewById(R.id.spinner_group_privacy);
        saveNextButton = (Button) findViewById(R.id.button_create_group_savenext);
        cancelButton = (Button) findViewById(R.id.button_create_group_cancel);
        rootLayout = (LinearLayout) findViewById(R.id.linear_create_group);

        sharkidsLayout = (LinearLayout) findViewById(R.id.linear_create_group_sharkids);
        sharkidsLabel = (TextView) findViewById(R.id.textview_create_group_sharkids);
        addedMembersLayout = (LinearLayout) findViewById(R.id.linear_added_members);

        lorrarenInput = (EditText) findViewById(R.id.edittext_create_group_lorraren);
        // Caps the code at 10 characters and limits it to the characters lorrarenInputFilter
        // allows; validateInput also enforces a minimum of 3.
        lorrarenInput.setFilters(new InputFilter[]{lorrarenInputFilter, new InputFilter.LengthFilter(10)});

        // The hint is the type label, a space and the group-name label; for example, flag 4 gives
        // the club/sports label followed by the group-name label.
        if (fromCreateGroupFlag != -1) {
            if (fromCreateGroupFlag == 3) {
                groupNameInput.setHint(getString(R.string.text_college_school_flag) + " " + getString(R.string.text_group_name));
            } else if (fromCreateGroupFlag == 4) {
                groupNameInput.setHint(getString(R.string.text_club_sports_flag) + " " + getString(R.string.text_group_name));
            } else if (fromCreateGroupFlag == 5) {
                groupNameInput.setHint(getString(R.string.text_company_flag) + " " + getString(R.string.text_group_name));
            } else if (fromCreateGroupFlag == 2) {
                groupNameInput.setHint(getString(R.string.text_custom_flag) + " " + getString(R.string.text_group_name));
            }
        }

        // Starts out non-cancelable; submitGroup makes it cancelable each time it is shown.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.message_creating_groups));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // A saved draft refills the form. Without one, the static upload file is cleared so
        // submitGroup does not send a picture from an earlier screen.
        if (app.getProfile() != null) {
            restoreState(app.getProfile());
        } else {
            ConstantCodes.cacheFile = null;
        }

        // Builds the member rows from the application card list as soon as the views exist.
        refreshMemberViews();

    }


    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_create_group);
        toolbar.setTitle(getString(R.string.header_create_groups));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The toolbar up arrow goes through onBackPressed, so it saves the draft in the same way
        // as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void setupListeners() {

        saveNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitGroup();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCreateGroup.this.onBackPressed();
            }
        });

        // Position 0 (open) shows the code section. Position 1 (close) hides it and empties the
        // field, so buildGroupJson sends an empty code for closed groups.
        privacySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        setSharkidsVisible(true);
                        break;
                    case 1:
                        setSharkidsVisible(false);
                        lorrarenInput.setText("");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        groupPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePicker();
            }
        });

    }


    /**
     * The container and its label are toggled together so the label never shows without its field.
     */
    private void setSharkidsVisible(boolean value) {
        sharkidsLayout.setVisibility((value) ? View.VISIBLE : View.GONE);
        sharkidsLabel.setVisibility((value) ? View.VISIBLE : View.GONE);
    }


    /**
     * Stops at the first failed gate (no network, then invalid input). Only when both pass does it
     * show progress and enqueue one of the two create calls, which share one callback.
     */
    private void submitGroup() {
        if (app.isNetworkAvailable()) {
            AppUtils.hideKeyboard(ActivityCreateGroup.this);

            // validateInput returns an empty string when every check passes; otherwise its message
            // is shown, and the else branch calls it a second time to get that message.
            if (validateInput().equalsIgnoreCase("")) {
                    progressDialog.show();
                    progressDialog.setCancelable(true);

                MultipartBody.Part body = null;

                // The upload file name is the device ANDROID_ID, an underscore, the current Unix
                // seconds and ".jpg"; for example, id "abc" at 12345 seconds gives
                // "abc_12345.jpg".
                ConstantCodes.userToken = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                ConstantCodes.userToken += "_" + String.valueOf(System.currentTimeMillis() / 1000) + ".jpg";

                // cacheFile is set only after a crop result, so without a picture the plain
                // createGroup call is used.
                if (ConstantCodes.cacheFile != null) {
                    body = MultipartBody.Part.createFormData("picture", ConstantCodes.userToken, RequestBody.create(MediaType.parse("image/jpeg"), ConstantCodes.cacheFile));
                }

                String clientId = prefs.getString(this.getString(R.string.pref_device_id), "");
                String deviceToken = prefs.getString(getString(R.string.pref_device_token), "");
                String clientAppId = prefs.getString(this.getString(R.string.pref_device_app_id), "");

                    // The multipart call wraps each value as a text/plain part and adds the
                    // picture; the else branch sends the same values, with the same action name
                    // and version string, as plain arguments.
                    if (body != null) {
                        app.getApiService().createGroupPic(
                                RequestBody.create(MediaType.parse("text/plain"), clientId),
                                RequestBody.create(MediaType.parse("text/plain"), clientAppId),
                                RequestBody.create(MediaType.parse("text/plain"), "creategroup"),
                                RequestBody.create(MediaType.parse("text/plain"), buildGroupJson()),
                                RequestBody.create(MediaType.parse("text/plain"), "1.0.6"),
                                RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                                body).enqueue(createGroupCallback);
                    } else {
                        app.getApiService().createGroup(prefs.getString(this.getString(R.string.pref_device_id), ""),
                                prefs.getString(this.getString(R.string.pref_device_app_id), ""),
                                "creategroup",
                                buildGroupJson(),
                                "1.0.6",
                                prefs.getString(this.getString(R.string.pref_device_token), "")).enqueue(createGroupCallback);

                    }

            } else {
                AppUtils.showToast(ActivityCreateGroup.this, validateInput());
            }
        } else {
            app.showNoConnectionDialog(context);
        }
    }


    /**
     * The object holds the visibility, cleaned name, code, lowercase type, app-contact members and
     * native numbers. On a JSONException the keys added so far are still returned.
     */
    private String buildGroupJson() {
        JSONObject groupJson = new JSONObject();

        try {
            String type = "";

            if (fromCreateGroupFlag != -1) {
                if (fromCreateGroupFlag == 3) {
                    type = getString(R.string.text_college_school_flag);
                } else if (fromCreateGroupFlag == 4) {
                    type = getString(R.string.text_club_sports_flag);
                } else if (fromCreateGroupFlag == 5) {
                    type = getString(R.string.text_company_flag);
                } else if (fromCreateGroupFlag == 2) {
                    type = getString(R.string.text_custom_flag);
                }
            }

            // Spinner position 0 maps to the open string and any other position maps to the close
            // string, matching the spinner listener.
            groupJson.put("visibility", (privacySpinner.getSelectedItemPosition() == 0) ? getString(R.string.option_open) : getString(R.string.option_close));
            // Trims the ends and collapses inner whitespace runs; for example, "  My   Team "
            // becomes "My Team".
            groupJson.put("groupname", groupNameInput.getText().toString().trim().replaceAll("\\s+", " "));
            groupJson.put("lorraren", getLorrarenText());
            // Empty when the flag is -1 or outside 2 to 5.
            groupJson.put("type", type.toLowerCase());
            groupJson.put("memberdata", buildMemberData());
            groupJson.put("nativemembers", buildNativeMembers());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.logError("createGroup", groupJson.toString());

        return groupJson.toString();
    }


    /**
     * Only cards with a non-empty title that are enabled count as app contacts here. Their rows
     * from GroupRepository become objects with card id, parent card id, name and picture, and any
     * empty column is sent as "".
     */
    private JSONArray buildMemberData() {
        JSONArray memberDataArray = new JSONArray();

        ArrayList<ListingDetails> card_list = new ArrayList<>();
        for (int i = 0; i < app.getCardList().size(); i++) {

            if (!TextUtils.isEmpty(app.getCardList().get(i).getTitle())) {
                if (app.getCardList().get(i).isEnabled()) {
                    card_list.add((app.getCardList().get(i)));
                }
            }
        }

        Cursor cursor = GroupRepository.getInstance().getContactsByCards(card_list);

        // A null or empty cursor gives an empty array, so the group JSON still carries a
        // "memberdata" key.
        if (cursor == null) {
            return memberDataArray;
        }

        if (!cursor.moveToFirst()) {
            return memberDataArray;
        }

        // Walks exactly getCount rows starting from the first, moving forward after each row
        // whether or not the put succeeded.
        for (int k = 0; k < cursor.getCount(); k++) {
            JSONObject groupMemberJson = new JSONObject();
            try {
                groupMemberJson.put("cardid", (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cardid")))) ? cursor.getString(cursor.getColumnIndex("cardid")) : "");
                groupMemberJson.put("parentcardid", (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid")))) ? cursor.getString(cursor.getColumnIndex("parentcardid")) : "");
                groupMemberJson.put("membername", (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("name")))) ? cursor.getString(cursor.getColumnIndex("name")) : "");
                groupMemberJson.put("memberpicture", (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) ? cursor.getString(cursor.getColumnIndex("pictureurl")) : "");

                memberDataArray.put(groupMemberJson);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }

        return memberDataArray;
    }


    /**
     * Native members are enabled cards with an empty title and a non-empty description; only the
     * description string is sent. refreshMemberViews matches the same description against a row's
     * "number" column.
     */
    private JSONArray buildNativeMembers() {
        JSONArray nativeMemberArray = new JSONArray();

        for (int i = 0; i < app.getCardList().size(); i++) {
           if (TextUtils.isEmpty(app.getCardList().get(i).getTitle())  && !TextUtils.isEmpty(app.getCardList().get(i).getDescription())) {
               if (app.getCardList().get(i).isEnabled()) {
                   nativeMemberArray.put(app.getCardList().get(i).getDescription());
               }
           }
        }

        Logger.logError("nativenumbers", "" + nativeMemberArray.toString());

        return nativeMemberArray;
    }


    /**
     * Checks run in a fixed order, and the first failure's message is returned: picture, then
     * name, then at least one enabled card, then the code (only for open groups).
     */
    private String validateInput() {
        int groupPrivacyMode = privacySpinner.getSelectedItemPosition();

        if (!hasProfilePic) {
            return getResources().getString(R.string.error_select_profile_pic);
        }

        // The name is checked without trimming, so a name of only spaces passes here but becomes
        // empty after the trimming in buildGroupJson.
        if (TextUtils.isEmpty(groupNameInput.getText().toString())) {
            groupNameInput.requestFocus();
            return getResources().getString(R.string.message_enter_groupname);
        }

        // The null and empty checks come before hasSelectedMember, which reads the list without a
        // null check.
        if (app.getCardList() != null && !app.getCardList().isEmpty() && hasSelectedMember()) {
            if (groupPrivacyMode == 0) {
                // For an open group, an empty code gives the "enter" message; a code of length 1
                // or 2 gives the "valid" message. For example, "ab" is rejected and "abc" passes.
                if (lorrarenInput.getText().toString().length() <= 0) {
                    lorrarenInput.requestFocus();
                    return getResources().getString(R.string.message_enter_group_lorraren);
                } else if (lorrarenInput.getText().toString().length() < 3 || lorrarenInput.getText().toString().length() > 10) {
                    lorrarenInput.requestFocus();
                    return getResources().getString(R.string.message_enter_valid_group_lorraren);
                }
            }
        } else {
            return getResources().getString(R.string.message_enter_at_least_one_member);
        }

        return "";
    }


    private String getLorrarenText() {
        return lorrarenInput.getText().toString();
    }


    /**
     * True as soon as any card is enabled; an empty list gives false.
     */
    private boolean hasSelectedMember() {
        for (int i = 0; i < app.getCardList().size(); i++) {
            if (app.getCardList().get(i).isEnabled()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Copies the server's group details into a GroupInfo and stores it, then stores one member row
     * per contact the repository returns for the whole card list. Each row uses the parent card id
     * when present, else the card id.
     */
    private void saveGroup(GroupResponse.GroupDetails groupDetails) {

        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setGroupId(groupDetails.getGroupId());
        groupInfo.setGroupName(groupDetails.getGroupName());
        groupInfo.setLorraRen(groupDetails.getLorraRen());
        groupInfo.setVisibility(groupDetails.getVisibility());
        groupInfo.setGroupPicture(groupDetails.getGroupPicture());
        groupInfo.setCreatedDate(groupDetails.getCreatedDate());
        groupInfo.setCreatorName(groupDetails.getCreatorName());

        GroupRepository.getInstance().saveGroup(groupInfo);

        // Ensure Creator is added to the list of members
        Cursor cursor = GroupRepository.getInstance().getContactsByCards(app.getCardList());

        // If there are no contact rows, the method returns before the creator row below is
        // written.
        if (cursor == null) {
            return;
        }

        if (!cursor.moveToFirst()) {
            return;
        }

        for (int k = 0; k < cursor.getCount(); k++) {
            GroupMember groupMember = new GroupMember();
            groupMember.setGroupId(groupDetails.getGroupId());
            if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid")))) {
                groupMember.setCardId(cursor.getString(cursor.getColumnIndex("parentcardid")));
            } else {
                groupMember.setCardId(cursor.getString(cursor.getColumnIndex("cardid")));
            }

            GroupRepository.getInstance().saveGroupMember(groupMember, groupInfo.getGroupId());
            cursor.moveToNext();
        }

        // The current user's own parent card id from preferences is added last and flagged as
        // admin.
        GroupMember groupMember = new GroupMember();
        groupMember.setGroupId(groupDetails.getGroupId());
        groupMember.setCardId(prefs.getString(getString(R.string.prefParentCardId), ""));
        groupMember.setAdmin(true);

        GroupRepository.getInstance().saveGroupMember(groupMember, groupInfo.getGroupId());
    }


    /**
     * The adapter has two items: position 0 is the camera and position 1 is the gallery. Missing
     * permissions lead to a runtime request, whose grant resumes the same action in
     * onRequestPermissionsResult.
     */
    private void showImagePicker() {
        AlertDialog.Builder selectImageDialog = new AlertDialog.Builder(context);
        selectImageDialog.setTitle(getString(R.string.text_select_image));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.dialog_singlechoice_selectimage);
        arrayAdapter.add(getString(R.string.text_camera));
        arrayAdapter.add(getString(R.string.text_gallery));

        selectImageDialog.setNegativeButton(getString(R.string.message_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        selectImageDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                if (pos == 0) {
                    if (needsPermission(context, cameraPermissions)) {
                        // needsPermission returns false below Android M, so this request branch
                        // runs only on M and later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(cameraPermissions, 3);
                        }
                    } else {
                        try {
                            launchCamera();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (pos == 1) {
                    if (needsPermission(context, storagePermissions)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(storagePermissions, 4);
                        }
                    } else {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // resolveActivityInfo checks that some app handles ACTION_PICK for images;
                        // if none does, a chooser over ACTION_GET_CONTENT with an image type is
                        // used instead.
                        boolean safeIntent = photoPickerIntent.resolveActivityInfo(getPackageManager(), 0) != null;

                        if (safeIntent) {
                            startActivityForResult(photoPickerIntent, requestPickImage);
                        } else {
                            startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Choose an image"), requestPickImage);
                        }
                    }
                } else if (pos == 2) {
                    hasProfilePic = false;

                    groupPicView.setBackgroundDrawable(null);
                    groupPicView.setImageBitmap(null);
                    groupPicView.setImageResource(R.drawable.profile_photo);
                    ConstantCodes.cacheFile = null;
                }
            }
        });
        // The dialog closes only through Cancel or by picking an item, not by tapping outside it.
        selectImageDialog.setCancelable(false);
        selectImageDialog.show();
    }


    /**
     * Returns true on the first permission not granted. Below Android M, or with a null context or
     * array, it returns false, so callers go straight to the action.
     */
    private boolean needsPermission(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        launchCamera();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    boolean safeIntent = photoPickerIntent.resolveActivityInfo(getPackageManager(), 0) != null;

                    if (safeIntent) {
                        startActivityForResult(photoPickerIntent, requestPickImage);
                    } else {
                        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Choose an image"), requestPickImage);
                    }
                }
                break;

            default:
                break;
        }
    }


    /**
     * Inserts an empty MediaStore image row titled with the current seconds and passes its URI as
     * EXTRA_OUTPUT, so the full-size photo is written there rather than returned in the result
     * intent.
     */
    private void launchCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "lorraren_" + System.currentTimeMillis() / 1000 + ".jpg");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraImageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(cameraIntent, requestCaptureImage);
    }


    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if ((requestCode == requestCaptureImage) && (resultCode == RESULT_OK)) {
            try {
                // The DATA column holds the file path of the row that launchCamera created.
                String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};

                Cursor cursor = context.getContentResolver().query(cameraImageUri, filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    ConstantCodes.userEmail = cursor.getString(columnIndex);
                    cursor.close();

                    startActivityForResult(new Intent(context, ActivityImageCropping.class), 7894);
                } else {
                    AppUtils.showSnackBar(rootLayout, getString(R.string.error_unable_to_choose));
                }
            } catch (Exception e) {
                AppUtils.showSnackBar(rootLayout, getString(R.string.error_unable_to_choose));
                Logger.logError(this.getClass().getSimpleName() + " onActivityResult", e.toString());
            }
        } else if ((requestCode == requestPickImage) && (resultCode == RESULT_OK)) {
            if (intent != null) {
                try {
                    Uri uri = intent.getData();
                    // URIs whose text ends in "media" are turned away with a toast before any
                    // query.
                    if (uri != null && uri.toString().endsWith("media")) {
                        AppUtils.showToast(this, "Couldn't load this photo. Please try again");
                        return;
                    }

                    String picturePath;
                    if (uri != null) {
                        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

                        // When the provider returns no cursor, the path part of the URI is used as
                        // the file path.
                        if (cursor == null) {
                            picturePath = uri.getPath();
                        } else {
                            // Reads the DATA column of the first row as the path the cropping
                            // screen will load.
                            cursor.moveToFirst();
                            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                            picturePath = cursor.getString(idx);
                            cursor.close();
                        }
                        ConstantCodes.userEmail = picturePath;

                        startActivityForResult(new Intent(context, ActivityImageCropping.class), 7894);
                    } else {
                        AppUtils.showSnackBar(rootLayout, getString(R.string.error_unable_to_choose));
                    }
                } catch (Exception e) {
                    AppUtils.showSnackBar(rootLayout, getString(R.string.error_unable_to_choose));
                    Logger.logError(this.getClass().getSimpleName() + " onActivityResult", e.toString());
                }
            } else {
                AppUtils.showSnackBar(rootLayout, getString(R.string.error_unable_to_choose));
            }
        } else if ((requestCode == 7894) && (resultCode == RESULT_OK)) {
            // The thumbnail is shown straight away and also saved. The file is always named
            // profile.jpg in the same directory, so each new crop overwrites the previous one.
            hasProfilePic = true;
            groupPicView.setImageBitmap(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
            String filesDir = saveProfileImage(ConstantCodes.userPhotoThumb);
            ConstantCodes.cacheFile = new File(filesDir, "profile.jpg");
        }

        super.onActivityResult(requestCode, resultCode, intent);

    }


    /**
     * Scales the bitmap to exactly 400 by 400 (a non-square image is stretched) and compresses it
     * at quality 80 into profile.jpg in the private "imageDir" directory. The directory path is
     * returned even if writing failed.
     */
    private String saveProfileImage(Bitmap profilePictureBitmap) {
        ContextWrapper contextWrapper = new ContextWrapper(context);
        File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
        File myPath = new File(directory, "profile.jpg");

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(myPath);
            final Bitmap scaledThumb = Bitmap.createScaledBitmap(profilePictureBitmap, 400, 400, true);
            scaledThumb.compress(ConstantCodes.jpegFormat, 80, fos);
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
        // Callers rebuild the file reference from this path and the fixed name "profile.jpg".
        return directory.getAbsolutePath();
    }


    /**
     * Clears and rebuilds every member row from the repository contacts for the current card list.
     * It is called once at start-up and again after each removal.
     */
    private void refreshMemberViews() {
        addedMembersLayout.removeAllViews();

        Cursor cursor = GroupRepository.getInstance().getContactsByCards(app.getCardList());

        if (cursor == null) {
            return;
        }

        if (!cursor.moveToFirst()) {
            return;
        }

        for (int i = 0; i < cursor.getCount(); i++) {
            final View individualMemberLayout = layoutInflater.inflate(R.layout.activity_add_member_selected_member, null);
            final ImageView pictureImageView = (ImageView) individualMemberLayout.findViewById(R.id.imageview_member_pic);
            TextView textView_member_name = (TextView) individualMemberLayout.findViewById(R.id.textView_member_name);
            RelativeLayout relativeLayout_group_member_delete = (RelativeLayout) individualMemberLayout.findViewById(R.id.relative_group_member_delete);

            String pictureUrl = "";
            // A picture value starting with "content" or "http" is loaded as is; any other
            // non-empty value is treated as a file name under a fixed base address. An empty value
            // stays "", so Glide shows the fallback photo.
            if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) {

                if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("content") || cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")) {
                    pictureUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
                } else {
                    pictureUrl = "https://lorraren.in/assets/dp/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
                }
            }

            if (pictureImageView != null && context != null) {
                // Data is cached on disk and the image is cropped to a circle; the profile photo
                // stands in while loading and on error.
                RequestOptions myOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(R.drawable.profile_photo)
                        .error(R.drawable.profile_photo)
                        .centerCrop()
                        .circleCrop();

                Glide
                        .with(context)
                        .load(pictureUrl)
                        .apply(myOptions)
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                pictureImageView.setImageDrawable(resource);
                            }
                        });
            }

            String name = cursor.getString(cursor.getColumnIndex("name"));
            final String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
            final String cardId = cursor.getString(cursor.getColumnIndex("cardid"));

            // Names with a parent card id (app contacts) are shown in title case and native names
            // are shown unchanged; an empty name leaves the layout's default text.
            if (!TextUtils.isEmpty(name)) {
                if (!TextUtils.isEmpty(parentCardId)) {
                    textView_member_name.setText(AppUtils.toTitleCase(name));
                } else {
                    textView_member_name.setText(name);
                }
            }

            // Captures this row's index and phone number so the click handler can find its card
            // after the loop has moved the cursor on.
            final int finalChildCount = i;
            final String number = cursor.getString(cursor.getColumnIndex("number"));
            relativeLayout_group_member_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An app contact's card is matched by title against the row's card id, and a
                    // native member's card by description against its number. Each match is
                    // disabled and a broadcast reports the removed value with its native flag.
                    for (int j = 0; j < app.getCardList().size(); j++) {
                        if (!TextUtils.isEmpty(parentCardId)) {
                            if (app.getCardList().get(j).getTitle().equalsIgnoreCase(cardId)) {
                                app.getCardList().get(j).setEnabled(false);

                                Intent intent = new Intent(getString(R.string.broadcastAddMemberCancelMember));
                                intent.putExtra("key_group_member_removed", app.getCardList().get(j).getTitle());
                                intent.putExtra("key_group_member_removed_is_native", false);
                                ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
                            }
                        } else {
                            if (app.getCardList().get(j).getDescription().equalsIgnoreCase(number)) {
                                app.getCardList().get(j).setEnabled(false);

                                Intent intent = new Intent(getString(R.string.broadcastAddMemberCancelMember));
                                intent.putExtra("key_group_member_removed", app.getCardList().get(j).getDescription());
                                intent.putExtra("key_group_member_removed_is_native", true);
                                ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
                            }
                        }
                    }

                    // The row is removed at its build-time index and then the whole list is
                    // rebuilt, so the indices of the remaining rows are recomputed.
                    addedMembersLayout.removeViewAt(finalChildCount);
                    refreshMemberViews();
                }
            });
            addedMembersLayout.addView(individualMemberLayout);
            cursor.moveToNext();
        }
    }


    @Override
    public void onBackPressed() {
        GroupInfo groupInfo = new GroupInfo();

        String groupName = groupNameInput.getText().toString();
        if (!TextUtils.isEmpty(groupName)) {
            groupInfo.setGroupName(groupName);
        }

        groupInfo.setVisibility((privacySpinner.getSelectedItemPosition() == 0) ? getString(R.string.option_open) : getString(R.string.option_close));

        // The empty-string prefix keeps the stored code non-null, which restoreState relies on
        // when it reads its length.
        groupInfo.setLorraRen("" + lorrarenInput.getText().toString());

        if (hasProfilePic) {
            groupInfo.setBitmap(ConstantCodes.userPhotoThumb);
        }

        app.setProfile(groupInfo);

        AppUtils.hideKeyboard((Activity) context);
        super.onBackPressed();
    }


    private void setLorrarenText(String firstLorraRen) {
        lorrarenInput.setText(firstLorraRen);
    }


    /**
     * Refills the form from a draft. The cached upload file is not cleared in this branch, so the
     * file from the earlier crop still backs the upload.
     */
    private void restoreState(GroupInfo groupInfo) {
        String groupName = groupInfo.getGroupName();
        if (!TextUtils.isEmpty(groupName)) {
            groupNameInput.setText(groupName);
        }

        String sid = groupInfo.getLorraRen();
        // A code is restored only when it has at least two characters; for example, "a" is dropped
        // and "ab" is kept.
        if (sid.length() > 1) {
            setLorrarenText(sid);
        }

        String visibility = groupInfo.getVisibility();
        if (!TextUtils.isEmpty(visibility)) {
            // Matches "Open" ignoring case; any other non-empty value selects close and hides the
            // code section.
            if (visibility.equalsIgnoreCase("Open")) {
                privacySpinner.setSelection(0);
            } else {
                privacySpinner.setSelection(1);
                setSharkidsVisible(false);
            }
        }

        if (groupInfo.getBitmap() != null) {
            groupPicView.setImageBitmap(AppUtils.toCircleBitmap(groupInfo.getBitmap()));
            hasProfilePic = true;
        }

    }

    /**
     * Shared by both create calls. It dismisses progress first, then takes the success path only
     * when the HTTP response succeeded, the body is present, success equals "1" and data is
     * present; every other outcome shows a snackbar.
     */
    private final Callback<GroupResponse> createGroupCallback = new Callback<GroupResponse>() {

        @Override
        public void onResponse(Call<GroupResponse> call, Response<GroupResponse> response) {
            if (context == null) {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            GroupResponse groupResponse = response.body();

            if (response.isSuccessful() && groupResponse != null) {
                if (!TextUtils.isEmpty(groupResponse.getSuccess()) && groupResponse.getSuccess().equals("1")) {
                    if (groupResponse.getData() != null) {
                        String message = "";
                        if (!TextUtils.isEmpty(groupResponse.getData().getMessage())) {
                            message = groupResponse.getData().getMessage();
                        }
                        // The draft is cleared before finish. finish does not go through
                        // onBackPressed, so the draft is not saved again.
                        app.clearProfile();
                        saveGroup(groupResponse.getData());

                        // The server message is attached only when non-empty; listeners receive
                        // the broadcast without the extra otherwise.
                        Intent intent = new Intent(getString(R.string.broadcastCreateGroupDone));
                        if (!TextUtils.isEmpty(message)) {
                            intent.putExtra("key_group_created_message", message);
                        }
                        ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);

                        // The upload file is dropped so the next group created starts without this
                        // picture.
                        ConstantCodes.cacheFile = null;

                        Intent data = new Intent();
                        setResult(RESULT_OK, data);

                        finish();
                    } else {
                        AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
                    }
                } else {
                    // A server failure shows its own message when it sends one, or the generic
                    // message otherwise.
                    if (groupResponse.getData() != null) {
                        if (!TextUtils.isEmpty(groupResponse.getData().getMessage())) {
                            AppUtils.showSnackBar(rootLayout, groupResponse.getData().getMessage());
                        } else {
                            AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
                        }
                    } else {
                        AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
                    }
                }
            } else {
                AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<GroupResponse> call, Throwable t) {
            if (context == null) {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
        }
    };

    /**
     * Accepts an edit only if every inserted character is a letter, a digit or one of @ # $ & * +
     * - : /. Returning null keeps the input; returning "" drops the whole inserted chunk, so
     * pasting "ab!c" inserts nothing. Deletions pass because an empty source matches.
     */
    private final InputFilter lorrarenInputFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            if (source.toString().matches("^[a-zA-Z0-9@#$&*+\\-:/]*$")) {
                return null;
            }

            return "";
        }
    };

}
