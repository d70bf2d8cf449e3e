/*
 * Lets the user choose a business-card background, either one of the background names the server
 * returns or an image from the device camera or gallery. onCreate reads any "url" extra as the
 * current choice, and loadBackgrounds sends a Retrofit request whose callback fills the shared
 * backgrounds list, flags the entry matching that choice, appends a trailing "device" entry and
 * hands the list to BackgroundAdapter. Tapping a server background returns its name in the "url"
 * extra and clears the static ConstantCodes image fields. Tapping the last entry leads through a
 * source dialog, runtime permission checks and camera or gallery intents, and onActivityResult
 * stores the picked file path in ConstantCodes before returning an empty "url", so an empty "url"
 * tells the caller that a device image was chosen.
 */
package com.lorraren.mycards;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.BackgroundsResponse;
import com.lorraren.pojo.FlaggedValue;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitySelectBackgroundBizCard extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult, which onActivityResult uses to tell camera results
     * from gallery results; the permission requests use the separate literal codes 3 and 4.
     */
    private final int requestGalleryCode = 1;
    private final int requestCameraCode = 2;
    private Context context;
    private MyApplication app;
    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    private RelativeLayout rootLayout;
    private RecyclerView backgroundsList;
    /**
     * Content Uri of the MediaStore row created in launchCamera, where the camera app writes the
     * photo and which onActivityResult queries; it is saved and restored across recreation because
     * the activity can be destroyed while the camera is in front, and a null Uri here would make
     * the query fail.
     */
    private Uri imageUri;

    /**
     * Permission sets passed to hasPermissions: the gallery needs storage only, the camera needs
     * storage and camera.
     */
    private final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final String[] cameraPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    /**
     * The same list instance is handed to BackgroundAdapter; after a successful load its last
     * element is always the "device" entry, which the item click listener detects by index ==
     * size() - 1.
     */
    private final List<FlaggedValue> backgrounds = new ArrayList<>();
    /**
     * Background name the caller marked as current; empty or null means no row gets the check
     * flag, since the callback tests it with TextUtils.isEmpty.
     */
    private String initialUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_bg_biz_card);
        context = this;
        if (savedInstanceState != null) {
            // Restores the camera output Uri saved in onSaveInstanceState so a photo result can
            // still be read after recreation.
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
        app = (MyApplication) getApplicationContext();
        prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

        if (getIntent().getExtras() != null) {
            initialUrl = getIntent().getStringExtra("url");
        }

        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void onDestroy() {
        // Cleared so that Retrofit callbacks arriving after destruction see null and return
        // without touching views or dialogs.
        context = null;
        super.onDestroy();
    }

    /**
     * This method is used to initialize views
     */
    private void initViews() {
        rootLayout = findViewById(R.id.relative_select_background);
        backgroundsList = findViewById(R.id.recyclerview_backgrounds);
        // Two-column grid; items come only once the network callback sets an adapter, so if
        // loading fails, not even the device entry is shown.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        backgroundsList.setLayoutManager(gridLayoutManager);

        initBackButton();

        loadBackgrounds();
    }

    /**
     * This method is used to initialize back button
     */
    private void initBackButton() {
        findViewById(R.id.imageview_back).setOnClickListener(this);
    }

    /**
     * Shows a non-cancelable progress dialog and queues the request; both callback paths dismiss
     * the dialog, and without a network only the no-connection dialog is shown and the list stays
     * empty.
     */
    private void loadBackgrounds() {
        //Check for Network availability
        if (app.isNetworkAvailable()) {
            //Display Progress dialog
            progressDialog = new ProgressDialog(ActivitySelectBackgroundBizCard.this);
            progressDialog.setMessage(getString(R.string.message_loading_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            //Call web service to get the available backgrounds
            Call<BackgroundsResponse> values = app.getApiService().getBackgroundMaster(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    "getbackgroundmaster", buildRequestBody(),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    prefs.getString(getString(R.string.pref_device_token), ""), "1.0.6");
            // enqueue returns at once and the response arrives later on the main thread through
            // backgroundCallback.
            values.enqueue(backgroundCallback);

        } else {
            //Show No Connection Dialog
            app.showNoConnectionDialog(this);
        }
    }

    /**
     * Builds the body {"data":""}; if put ever threw, the catch only logs and the body would be
     * {}.
     */
    private String buildRequestBody() {
        JSONObject inputJson = new JSONObject();

        try {
            inputJson.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return inputJson.toString();
    }

    /**
     * Show a dialog asking whether the user wants to take an image
     * with the camera or select one from the gallery.
     */
    private void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.text_select_image));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.dialog_singlechoice_selectimage);
        arrayAdapter.add(getString(R.string.text_camera));
        arrayAdapter.add(getString(R.string.text_gallery));

        builder.setNegativeButton(getString(R.string.message_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indexes follow the order the items were added to the adapter: 0 is camera, 1 is
                // gallery.
                if (which == 0) {
                    // hasPermissions returns true when something is still missing, and below API
                    // 23 it always returns false, so this branch only runs on API 23 and up and
                    // asks for permissions instead of launching.
                    if (hasPermissions(cameraPermissions)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestImagePermissions(true);
                        }
                    } else {
                        try {
                            launchCamera();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (which == 1) {
                    if (hasPermissions(storagePermissions)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestImagePermissions(false);
                        }
                    } else {
                        // Prefers ACTION_PICK on the MediaStore images; when no activity resolves
                        // it, falls back to a GET_CONTENT chooser for any image type; both results
                        // arrive under requestGalleryCode.
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Verify that the intent will resolve to an activity
                        if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                            startActivityForResult(intent, requestGalleryCode);
                        } else {
                            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                            startActivityForResult(
                                    Intent.createChooser(intent, "Choose an image"),
                                    requestGalleryCode);
                        }
                    }
                }
            }
        });

        builder.show();
    }

    /**
     * This method is used to check whether all the required permissions are given or not.
     *
     * @return true if any of the permissions is not granted yet
     */
    private boolean hasPermissions(String... permissions) {
        // Returns true as soon as one listed permission is not granted, and false below API 23,
        // for a null array or when all are granted. Example: cameraPermissions with storage
        // granted and camera denied returns true on the second check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    private void launchCamera() {
        ContentValues values = new ContentValues();
        // The title uses whole seconds: 1700000000123 ms becomes "cardbg_1700000000.jpg".
        values.put(android.provider.MediaStore.Images.Media.TITLE, "cardbg_" + System.currentTimeMillis() / 1000 + ".jpg");
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Stores the Uri in the field before launching, because onActivityResult has no other way
        // to find the photo: the camera result intent is not read.
        imageUri =
                getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, requestCameraCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 3 and 4 are the ones requestImagePermissions sends; only the first result is
        // checked, which for code 3 is WRITE_EXTERNAL_STORAGE, the first permission requested.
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
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Verify that the intent will resolve to an activity
                    if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                        startActivityForResult(intent, requestGalleryCode);
                    } else {
                        intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                        startActivityForResult(
                                Intent.createChooser(intent, "Choose an image"),
                                requestGalleryCode);
                    }
                }

                break;
        }
    }

    /**
     * When an image is captured or picked successfully we store its path
     * and return to the calling screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera result: the file path is read from the DATA column of the row at imageUri.
        if (requestCode == requestCameraCode && resultCode == RESULT_OK) {
            try {
                String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
                Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);

                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // The path travels back only through static ConstantCodes fields, since the
                    // result intent carries an empty "url".
                    ConstantCodes.userName = cursor.getString(columnIndex);
                    cursor.close();
                    String suffix;

                    //Check for photo extension
                    suffix = ConstantCodes.userName.substring(ConstantCodes.userName.lastIndexOf("."));
                    if (!TextUtils.isEmpty(suffix) && suffix.toLowerCase().equalsIgnoreCase(".gif")) {
                        ConstantCodes.logFile = new File(ConstantCodes.userName);
                    } else {
                        ConstantCodes.logFile = new File(ConstantCodes.userName);
                    }
                    Log.e("TAG", "imageUrl - " + ConstantCodes.logFile.toURI().toString());

                    // Returns the launching intent with "url" overwritten, so any other extras it
                    // carried go back to the caller.
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra("url", "");
                    setResult(RESULT_OK, returnIntent);
                    finish();

                    Log.e("TAG", "ConstantCodes.cropImagePath - " + ConstantCodes.userEmail);
                } else {
                    //Unable to read the captured photo
                    AppUtils.showDialog(this, "", getString(R.string.error_unable_to_choose),
                            true, true, getString(R.string.message_ok),
                            null, null, null, null);
                }
            } catch (Exception ex) {
                //Unable to read the captured photo
                AppUtils.showDialog(this, "", getString(R.string.error_unable_to_choose),
                        true, true, getString(R.string.message_ok),
                        null, null, null, null);
            }
        } else if ((requestCode == requestGalleryCode) && (resultCode == RESULT_OK)) {
            // Gallery result: a null intent or null data Uri shows the error dialog instead of
            // returning.
            if (data != null) {
                try {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
                        String imagePath;
                        // Without a cursor the Uri's own path is used, for example the file path
                        // of a file Uri.
                        if (cursor == null) {
                            imagePath = selectedImage.getPath();
                        } else {
                            cursor.moveToFirst();
                            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                            imagePath = cursor.getString(idx);
                            cursor.close();
                        }

                        // The same static fields are set as in the camera branch, so the caller
                        // handles both sources alike.
                        ConstantCodes.userName = imagePath;
                        String suffix;

                        //Check for photo extension
                        suffix = ConstantCodes.userName.substring(ConstantCodes.userName.lastIndexOf("."));
                        if (!TextUtils.isEmpty(suffix) && suffix.toLowerCase().equalsIgnoreCase(".gif")) {
                            ConstantCodes.logFile = new File(ConstantCodes.userName);
                        } else {
                            ConstantCodes.logFile = new File(ConstantCodes.userName);
                        }
                        Log.e("TAG", "imageUrl - " + ConstantCodes.logFile.toURI().toString());

                        Intent returnIntent = getIntent();
                        returnIntent.putExtra("url", "");
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } else {
                        AppUtils.showDialog(this, "", getString(R.string.error_unable_to_choose),
                                true, true, getString(R.string.message_ok),
                                null, null, null, null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppUtils.showDialog(this, "", getString(R.string.error_unable_to_choose),
                            true, true, getString(R.string.message_ok),
                            null, null, null, null);
                }
            } else {
                AppUtils.showDialog(this, "", getString(R.string.error_unable_to_choose),
                        true, true, getString(R.string.message_ok),
                        null, null, null, null);
            }
        }
        // Called for every request code so results not handled above still reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This method is used to check all required permissions with user.
     */
    private void requestImagePermissions(boolean isCapture) {
        // Checks again and acts directly if the permissions are held; otherwise it requests them
        // under code 3 (camera) or 4 (gallery), and onRequestPermissionsResult continues once the
        // user answers.
        if (isCapture) {
            //Check for Runtime permissions
            if ((ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(
                            this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                //We have permissions
                launchCamera();
            } else {
                //We don't have permissions
                ActivityCompat.requestPermissions(ActivitySelectBackgroundBizCard.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        3);

                // This check runs right after requestPermissions returns, before the user answers.
                // The rationale is false both on the first request and after "never ask again", so
                // the stored flag tells them apart: the first time, the flag is false and only
                // gets set; on a later tap with the rationale still false, the flag is true and
                // the settings dialog appears.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.CAMERA)) {
                    //No rationale to show: first request, or never ask again selected

                    if (prefs.getBoolean(getString(R.string.pref_permission_camera_storage), false)) {
                        //Navigate user to app settings if all the required permissions are not given.
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                        builder.setTitle(R.string.message_permission_not_granted);
                        builder.setMessage(R.string.message_permission_not_granted_message);
                        builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's details page in system settings, where the user
                                // can grant the permissions by hand.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }

                    // Set on every pass through this branch, so only the very first denied request
                    // skips the settings dialog.
                    prefs.edit().putBoolean(getString(R.string.pref_permission_camera_storage), true).apply();
                }
            }

        } else {
            //Check for Runtime permissions
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //We have permissions
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Verify that the intent will resolve to an activity
                if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                    startActivityForResult(intent, requestGalleryCode);
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Choose an image"),
                            requestGalleryCode);
                }
            } else {
                //We don't have permissions
                ActivityCompat.requestPermissions(ActivitySelectBackgroundBizCard.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        4);

                // Same first-request and never-ask-again handling as the camera branch, with its
                // own preference flag for storage alone.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //No rationale to show: first request, or never ask again selected

                    if (prefs.getBoolean(getString(R.string.pref_permission_storage), false)) {
                        //Navigate user to app settings if all the required permissions are not given.
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                        builder.setTitle(R.string.message_permission_not_granted);
                        builder.setMessage(R.string.message_permission_not_granted_message);
                        builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }

                    // Recorded separately from the camera flag, so denying one flow does not open
                    // settings in the other.
                    prefs.edit().putBoolean(getString(R.string.pref_permission_storage), true).apply();
                }
            }

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageview_back:
                finish();
                break;
        }
    }

    /**
     * Row click handler that BackgroundAdapter attaches to each row; the row's tag holds its
     * adapter position.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag was set with an int position, which is boxed to Integer and unboxed here.
            int index = (int) view.getTag();

            // The last position is always the appended "device" entry, so it opens the image
            // source dialog instead of returning.
            if (index == backgrounds.size() - 1) {
                //User choose from device
                showImageSourceDialog();
            } else {
                // Clears any device image chosen earlier, so the caller sees only the server
                // background name.
                ConstantCodes.logFile = null;
                ConstantCodes.userName = null;
                ConstantCodes.userPhoto = null;

                Intent returnIntent = getIntent();
                returnIntent.putExtra("url", backgrounds.get(index).getValue());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    };

    private final Callback<BackgroundsResponse> backgroundCallback = new Callback<BackgroundsResponse>() {
        @Override
        public void onResponse(Call<BackgroundsResponse> call, Response<BackgroundsResponse> response) {
            // A null context means onDestroy has run, so the response is dropped.
            if (context == null) {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The list is built only when the call succeeded and resultFlag is "1"; any other
            // response just closes the progress dialog with no message and no items.
            BackgroundsResponse backgroundsResponse = response.body();

            //Check for valid response
            if (response.isSuccessful() && backgroundsResponse != null && !TextUtils.isEmpty(backgroundsResponse.getResultFlag()) && backgroundsResponse.getResultFlag().equals("1")) {

                if (backgroundsResponse.getMessageData() != null && backgroundsResponse.getMessageData().getBackgrounds() != null &&
                        backgroundsResponse.getMessageData().getBackgrounds().size() > 0) {//Check for valid data

                    for (String url : backgroundsResponse.getMessageData().getBackgrounds()) {

                        // An entry is flagged when it equals the caller's current background
                        // ignoring case; each matching entry is flagged, duplicates included.
                        if (!TextUtils.isEmpty(initialUrl) && initialUrl.toLowerCase().equalsIgnoreCase(url)) {
                            backgrounds.add(new FlaggedValue(url, true));
                        } else {
                            backgrounds.add(new FlaggedValue(url, false));
                        }
                    }
                }

                //Last entry lets the user pick an image from the device
                backgrounds.add(new FlaggedValue("device", false));
                // loadBackgrounds runs once from onCreate, so the list is filled and the adapter
                // set once per activity instance.
                BackgroundAdapter adapter = new BackgroundAdapter(ActivitySelectBackgroundBizCard.this, backgrounds, itemClickListener);
                backgroundsList.setAdapter(adapter);
            }
        }

        @Override
        public void onFailure(Call<BackgroundsResponse> call, Throwable t) {
            if (context == null) {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // On a network or parsing failure only a snackbar is shown; no adapter is set, so the
            // grid stays empty.
            AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
        }
    };
}
