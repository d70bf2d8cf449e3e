/*
 * Runs the registration step where the user supplies a profile photo, and shows friends who are
 * already registered. After the view is created it binds the views and builds a face detector. It
 * then picks a photo source: a Facebook picture, a URI from the device profile, or the bitmap
 * cached in ConstantCodes.userPhotoThumb, and a saved server picture name may then load over it.
 * Camera or gallery picks go through runtime permission requests and ActivityImageCropping. Every
 * accepted photo is face-checked, which only warns, written to profile.jpg and recorded in shared
 * preferences, and the upload service starts unless an upload is pending. The hasProfilePhoto flag
 * alone decides whether Next may advance.
 */
package com.lorraren.registrationnew;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.vision.face.Face;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityImageCropping;
import com.lorraren.pojo.FriendsResponse;
import com.lorraren.pojo.PojoConfigurations;
import com.lorraren.pojo.PojoUserDeviceProfile;
import com.lorraren.pojo.UserRegistrationData;
import com.lorraren.registration.IntentServiceUserImageUpload;
import com.lorraren.utils.AccountUtils;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registration process along with face detector
 */

public class AddPhotoRegistrationFragment extends Fragment implements View.OnClickListener {

    /**
     * Assigned in onCreateView only when an activity is attached. Glide and the permission checks
     * use it, and onClick casts it to ActivityRegistrationNew.
     */
    private Context context;
    /**
     * Application object cast to MyApplication, used here only to resolve snackbar message
     * strings.
     */
    private MyApplication app;
    /**
     * View that takes focus whenever this page becomes visible to the user, as handled in
     * setUserVisibleHint.
     */
    private EditText focusEditText;
    private View rootView;
    private TextView photoErrorText;
    private RelativeLayout profilePhotoLayout;
    private ImageView profileImage, editPhotoIcon;
    private Button nextButton;
    private TextView privateProfileLabel, photoLabel, friendCountLabel;
    private ProgressBar progressBar;
    private ScrollView scrollParent;
    /**
     * Stays null if the builder throws in bindViews. checkFaceCount and the Facebook callback test
     * for null before using it.
     */
    private com.google.android.gms.vision.face.FaceDetector faceDetector;
    /**
     * Request code for gallery picks. The ACTION_PICK intent and the GET_CONTENT chooser both
     * reuse it, so onActivityResult handles them in one branch.
     */
    private final int galleryRequestCode = 1;
    /**
     * Request code for the capture intent. Its result carries no data; the image is located
     * through pendingImageUri instead.
     */
    private final int cameraRequestCode = 2;
    private final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Storage is requested with the camera because the capture is written into a new external
     * MediaStore row.
     */
    private final String[] cameraPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Set by launchCamera to the MediaStore row the camera writes into, and read back when the
     * capture returns. The device-profile path also assigns it.
     */
    private Uri pendingImageUri;
    private SharedPreferences prefs;
    /**
     * hasProfilePhoto is the only condition validatePhotoSelected checks. Every path that shows a
     * photo sets it to true.
     */
    private boolean fbPhotoLoading = false, hasProfilePhoto = false;
    private String facebookId = "";
    /**
     * Counts Facebook picture requests for this fragment instance. Each call increments it first,
     * and onLoadFailed retries only while it is below 3. The counts go 1, 2, 3, so at most three
     * requests are made.
     */
    private int facebookLoadAttempts = 0;
    private LinearLayout friendOneLayout, friendTwoLayout, friendThreeLayout, moreFriendsLayout;
    private CardView friendsCard;
    private ImageView friendOneImage, friendTwoImage, friendThreeImage;
    private TextView friendOneName, friendTwoName, friendThreeName, moreFriendsText;
    /**
     * Last bitmap delivered by Glide from the Facebook picture request. It is also published as
     * ConstantCodes.userPhotoThumb.
     */
    Bitmap loadedBitmap;

    public AddPhotoRegistrationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, because the fragment manager adds the
        // returned view itself.
        rootView = inflater.inflate(R.layout.fragment_add_photo_registration, container, false);
        // Without an attached activity, context and app stay null. Later Glide loads and
        // permission checks depend on them.
        if (getActivity() != null) {
            app = (MyApplication) getActivity().getApplicationContext();
            context = getActivity();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setClickListeners();
        loadProfileAndFriends();
        loadProfileImage();
    }

    /**
     * This to the method that defines focus when the fragment become visible
     *
     * @param isVisibleToUser boolean
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The null check covers a pager calling this before onViewCreated has bound focusEditText.
        if (isVisibleToUser && focusEditText != null) {
            focusEditText.requestFocus();
        }
    }

    /**
     * Bind views with their respective instances
     */
    private void bindViews(View view) {
        // Private preferences file shared with the rest of registration. It holds image paths, the
        // Facebook flag, the personal token and the permission-asked flags.
        prefs = getActivity().getSharedPreferences(
                getString(R.string.pref_name), Context.MODE_PRIVATE);
        scrollParent = (ScrollView) view.findViewById(R.id.mScrollViewParentLayout);
        profilePhotoLayout = (RelativeLayout) view.findViewById(R.id.rlAddProfilePhoto);
        profileImage = (ImageView) view.findViewById(R.id.ivAddProfilePhoto);
        editPhotoIcon = view.findViewById(R.id.ivEditPhoto);
        photoLabel = (TextView) view.findViewById(R.id.tvLabel);
        photoErrorText = view.findViewById(R.id.tvErrorImage);
        nextButton = (Button) view.findViewById(R.id.btnNext);
        privateProfileLabel = (TextView) view.findViewById(R.id.tvLabelPrivateProfile);
        nextButton = (Button) view.findViewById(R.id.btnNext);
        progressBar = (ProgressBar) view.findViewById(R.id.pbPhoto);
        // Taking focus on this view when the page is shown keeps focus off the other fields.
        focusEditText = view.findViewById(R.id.etDummyForFocus);
        friendOneLayout = view.findViewById(R.id.llFriendOne);
        friendTwoLayout = view.findViewById(R.id.llFriendTwo);
        friendThreeLayout = view.findViewById(R.id.llFriendthree);
        moreFriendsLayout = view.findViewById(R.id.llMoreFriendsCount);
        friendsCard = view.findViewById(R.id.includeFriends);
        friendOneImage = view.findViewById(R.id.ivFriendOneProfile);
        friendOneName = view.findViewById(R.id.tvFriendOneText);
        friendTwoImage = view.findViewById(R.id.ivFriendTwoProfile);
        friendTwoName = view.findViewById(R.id.tvFriendTwoText);
        friendThreeImage = view.findViewById(R.id.ivFriendThreeProfile);
        friendThreeName = view.findViewById(R.id.tvFriendThreeText);
        moreFriendsText = view.findViewById(R.id.tvMoreFriendsCount);
        friendCountLabel = view.findViewById(R.id.tvLabelFriendCount);
        // A builder failure is only logged. faceDetector stays null and face checks are skipped
        // wherever it is null-checked.
        try {
            // Tracking is off because each detection runs on a single still bitmap rather than a
            // video stream.
            faceDetector = new com.google.android.gms.vision.face.FaceDetector.Builder(getActivity())
                    .setTrackingEnabled(false)
                    .setLandmarkType(1)
                    .setClassificationType(1)
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set click listeners
     */
    private void setClickListeners() {
        // The photo and the edit icon both open the source dialog. Next runs validation, and
        // onClick tells them apart by identity.
        profileImage.setOnClickListener(this);
        editPhotoIcon.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Shows a previously uploaded picture when its file name is stored. The load skips the disk
     * cache, so a replaced server image is fetched fresh, and it shows profile_photo on error.
     */
    private void loadProfileImage() {

        // An empty default means no saved picture, and the method then leaves the current image
        // and flag alone.
        String profileUrl = prefs.getString(getActivity().getString(R.string.prefTempProfilePictureUrl), "");
        if (!profileUrl.equalsIgnoreCase("")) {
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.profile_photo).centerCrop();
            // The stored name is appended to the server's picture base path. Glide loads
            // asynchronously into profileImage and replaces whatever the earlier loader placed
            // there.
            Glide.with(context).load("https://cardbox.example/assets/dp/" + profileUrl).apply(options).into(profileImage);
            // The flag is set as soon as the request is issued. It stays true even if the load
            // later fails and shows the error drawable.
            hasProfilePhoto = true;
        }
    }

    /**
     * Load facebook profile and friends
     */
    private void loadProfileAndFriends() {
        // The cast requires the host to be ActivityRegistrationNew. An empty id selects the
        // device-profile branch below.
        facebookId = ((ActivityRegistrationNew) getActivity()).getFacebookId();

        // Branches in priority order. Facebook is used only when no thumbnail is cached and an id
        // exists; otherwise the device profile is tried; otherwise the cached thumbnail is shown.
        if (ConstantCodes.userPhotoThumb == null && !TextUtils.isEmpty(facebookId)) {
            loadFacebookPhoto();
        } else if (ConstantCodes.userPhotoThumb == null) {
            // The device profile's getImei value is parsed as an image URI. When it is empty,
            // nothing is shown and the user must pick a photo.
            PojoUserDeviceProfile userDeviceProfile = AppUtils.getUserDeviceProfile(context);
            if (!TextUtils.isEmpty(userDeviceProfile.getImei())) {
                pendingImageUri = Uri.parse(userDeviceProfile.getImei());
                try {
                    // If loadPhoto throws FileNotFoundException, the catch skips the rest of the
                    // block, so no photo, preference or upload is set.
                    ConstantCodes.userPhotoThumb = AccountUtils.loadPhoto(getActivity(), pendingImageUri);
                    photoErrorText.setVisibility(View.INVISIBLE);
                    hasProfilePhoto = true;
                    profileImage.setImageBitmap(ConstantCodes.userPhotoThumb);
                    editPhotoIcon.setVisibility(View.VISIBLE);

                    // Warns about zero or several faces but never blocks. The photo is kept and
                    // saved either way.
                    checkFaceCount(ConstantCodes.userPhotoThumb);
                    // saveProfileImage returns the directory, so the file is rebuilt as
                    // directory/profile.jpg and kept in ConstantCodes.cacheFile.
                    String imagePath = saveProfileImage(ConstantCodes.userPhotoThumb);
                    ConstantCodes.cacheFile = new File(imagePath, "profile.jpg");
                    String pathToTheFile = ConstantCodes.cacheFile.getPath();

                    // Records a local, non-Facebook image. The Facebook path is cleared and the
                    // absolute temp path stored, mirroring the crop-result branch.
                    prefs.edit().putString(getActivity().getString(R.string.pref_user_image_path), pathToTheFile).apply();
                    prefs.edit().putBoolean(getActivity().getString(R.string.pref_is_from_fb_image), false).apply();
                    prefs.edit().putString(getActivity().getString(R.string.pref_user_fb_image_path), "").apply();
                    prefs.edit().putString(getActivity().getString(R.string.pref_reg_temp_image), ConstantCodes.cacheFile.getAbsolutePath()).apply();

                    // A fresh personal token is built as the stored device id, an underscore, then
                    // local time formatted yyyyMMdd_HHmmss, so each new photo gets a new token.
                    prefs.edit().remove(getActivity().getString(R.string.pref_user_image_personal_token)).apply();
                    String sPersonalToken = prefs.getString(getActivity().getString(R.string.pref_device_id), "") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                    prefs.edit().putString(getActivity().getString(R.string.pref_user_image_personal_token), sPersonalToken).apply();

                    // The upload service starts only when its static uploadPending flag is false.
                    if (!IntentServiceUserImageUpload.uploadPending) {
                        Intent intent = new Intent(getActivity(), IntentServiceUserImageUpload.class);
                        getActivity().startService(intent);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

        } else if (ConstantCodes.userPhotoThumb != null) {
            profileImage.setImageBitmap(ConstantCodes.userPhotoThumb);
            editPhotoIcon.setVisibility(View.VISIBLE);
            hasProfilePhoto = true;
            checkFaceCount(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
        }


        // Cached registration friends list. When it is null, empty or missing data, the friends
        // card keeps its layout default.
        FriendsResponse friendsResponse = AppUtils.getRegistrationFriendsList(context);

        // The whole null chain must hold and the list must be non-empty before any friend view is
        // touched.
        if (friendsResponse != null && friendsResponse.getMessageData() != null &&
                friendsResponse.getMessageData().getFriends() != null && friendsResponse.getMessageData().getFriends().size() > 0) {

            // circleCrop after centerCrop gives round thumbnails. With no disk cache, friend
            // pictures are fetched fresh.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.profile_photo).centerCrop().circleCrop();

            friendsCard.setVisibility(View.VISIBLE);
            friendCountLabel.setVisibility(View.VISIBLE);

            List<FriendsResponse.FriendInfo> friendInfoList = friendsResponse.getMessageData().getFriends();
            // Default label counts listed friends plus the extra count. For example, 3 listed and
            // 5 more gives "Your 8 Friends".
            friendCountLabel.setText("Your " + (friendInfoList.size() + friendsResponse.getMessageData().getMoreFriendsCount()) + " Friends are on Cardbox");

            PojoConfigurations pojoConfigurations = AppUtils.getConfigurations(context);
            // Uses screen entry 2 from the configuration only when at least three entries exist
            // and its description is non-empty; otherwise the default label stays.
            if (pojoConfigurations != null && pojoConfigurations.getMessageData() != null &&
                    pojoConfigurations.getMessageData().getScreensDetails().size() > 2 && pojoConfigurations.getMessageData().getScreensDetails().get(2) != null &&
                    !TextUtils.isEmpty(pojoConfigurations.getMessageData().getScreensDetails().get(2).getDescription())) {

                int friendCount = friendInfoList.size() + friendsResponse.getMessageData().getMoreFriendsCount();
                String frindsCountText = pojoConfigurations.getMessageData().getScreensDetails().get(2).getDescription();

                // Substitutes the same total. A description "[FRIENDS_COUNT] friends joined" with
                // 3 listed and 5 more becomes "8 friends joined".
                frindsCountText = frindsCountText.replace("[FRIENDS_COUNT]", "" + friendCount);
                friendCountLabel.setText(frindsCountText);

            }

            // Three fixed slots, each shown only if the list has that many entries. For example, a
            // list of 2 shows slots one and two and hides slot three.
            if (friendInfoList.size() > 0) {
                friendOneLayout.setVisibility(View.VISIBLE);
                friendOneName.setText(AppUtils.toTitleCase(friendInfoList.get(0).getName()));
                Glide.with(context).load("https://cardbox.example/assets/dp/thumb/" + friendInfoList.get(0).getPictureUrl()).
                        apply(options).into(friendOneImage);
            } else {
                friendOneLayout.setVisibility(View.GONE);
            }

            if (friendInfoList.size() > 1) {
                friendTwoLayout.setVisibility(View.VISIBLE);
                friendTwoName.setText(AppUtils.toTitleCase(friendInfoList.get(1).getName()));
                Glide.with(context).load("https://cardbox.example/assets/dp/thumb/" + friendInfoList.get(1).getPictureUrl()).
                        apply(options).into(friendTwoImage);
            } else {
                friendTwoLayout.setVisibility(View.GONE);
            }

            if (friendInfoList.size() > 2) {
                friendThreeLayout.setVisibility(View.VISIBLE);
                friendThreeName.setText(AppUtils.toTitleCase(friendInfoList.get(2).getName()));
                Glide.with(context).load("https://cardbox.example/assets/dp/thumb/" + friendInfoList.get(2).getPictureUrl()).
                        apply(options).into(friendThreeImage);
            } else {
                friendThreeLayout.setVisibility(View.GONE);
            }

            // The badge shows "+N" for friends beyond the listed ones and is hidden when N is zero
            // or negative.
            if (friendsResponse.getMessageData().getMoreFriendsCount() > 0) {
                moreFriendsLayout.setVisibility(View.VISIBLE);
                moreFriendsText.setText("+" + friendsResponse.getMessageData().getMoreFriendsCount());
            } else {
                moreFriendsLayout.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            // Advances only when a photo is flagged. Otherwise validatePhotoSelected shows the
            // error text and the page stays.
            if (validatePhotoSelected()) {
                UserRegistrationData userRegistrationData = AppUtils.getUserRegistrationData(context);
                // Stored registration data is updated and saved before the activity is flagged and
                // moved to the next page.
                userRegistrationData.setAge(1);
                AppUtils.saveUserRegistrationData(context, userRegistrationData);
                ((ActivityRegistrationNew) context).isSaved = true;
                ((ActivityRegistrationNew) context).goToNextPage();
            }
        } else if (v == profileImage || v == editPhotoIcon) {
            showImageSourceDialog();
        }
    }

    /**
     * Show dialog to choose either camera or gallery option
     */
    private void showImageSourceDialog() {
        // A dialog needs an attached activity, so clicks arriving after detach are ignored.
        if (getActivity() == null || !isAdded()) return;
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle(getString(R.string.text_select_image));

        // Insertion order fixes the item indexes the click listener checks: 0 is camera and 1 is
        // gallery.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.dialog_singlechoice_selectimage);
        arrayAdapter.add(getString(R.string.text_camera));
        arrayAdapter.add(getString(R.string.text_gallery));

        builderSingle.setNegativeButton(
                getString(R.string.message_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            //If there are missing permissions request it from user
                            if (hasMissingPermissions(cameraPermissions)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestCameraOrGalleryPermissions(true);
                                }
                            } else {
                                // Any exception from launching the camera is only logged, and the
                                // dialog closes with no feedback.
                                try {
                                    launchCamera();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (which == 1) {
                            if (hasMissingPermissions(storagePermissions)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestCameraOrGalleryPermissions(false);
                                }
                            } else {
                                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                PackageManager packageManager = getActivity().getPackageManager();
                                ActivityInfo activityInfo = galleryIntent.resolveActivityInfo(packageManager, 0);
                                if (activityInfo != null) {
                                    startActivityForResult(galleryIntent, galleryRequestCode);
                                } else {
                                    Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                    getContentIntent.setType("image/*");
                                    Intent chooserIntent = Intent.createChooser(getContentIntent, "Choose an image");
                                    startActivityForResult(chooserIntent, galleryRequestCode);
                                }
                            }
                        }
                    }
                });
        builderSingle.show();
    }

    /**
     * To get the result of camera gallery intent
     *
     * @param requestCode int
     * @param resultCode  int
     * @param data        intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results delivered after detach are ignored, because every branch needs the activity's
        // content resolver or preferences.
        if (getActivity() == null || !isAdded()) return;
        // The capture result carries no data. The row in pendingImageUri is queried for its file
        // path, which is stored in ConstantCodes.userEmail before the crop screen starts with code
        // 7894.
        if (requestCode == cameraRequestCode && resultCode == Activity.RESULT_OK) {
            try {
                String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
                Cursor cursor = getActivity().getContentResolver().query(pendingImageUri,
                        filePathColumn, null, null, null);
                // A null cursor means the row cannot be read. A snackbar reports it and cropping
                // does not start.
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    ConstantCodes.userEmail = cursor.getString(columnIndex);
                    cursor.close();
                    Intent intent = new Intent(getActivity(), ActivityImageCropping.class);
                    startActivityForResult(intent, 7894);
                } else {
                    AppUtils.showSnackBar(scrollParent, getString(R.string.error_unable_to_choose));
                }
            } catch (Exception e) {
                AppUtils.showSnackBar(scrollParent, getString(R.string.error_unable_to_choose));
            }
        } else if (requestCode == galleryRequestCode && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    Uri fileUri = data.getData();
                    // URIs whose text ends in "media" are rejected with a toast before any query.
                    if (fileUri != null && fileUri.toString().endsWith("media")) {
                        AppUtils.showToast(getActivity(), "Couldn't load this photo. Please try again");
                        return;
                    } else if (fileUri != null) {
                        // Queries with no projection. The path defaults to fileUri.getPath() and
                        // is replaced by the DATA column when a cursor comes back.
                        Cursor cursor = getActivity().getContentResolver().query(fileUri, null, null, null, null);
                        String imageUrl = fileUri.getPath();
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                            imageUrl = cursor.getString(idx);
                            cursor.close();
                        }
                        // The picked path goes into ConstantCodes.userEmail, then the crop screen
                        // opens with the same code as the camera route.
                        ConstantCodes.userEmail = imageUrl;
                        Intent intent = new Intent(getActivity(), ActivityImageCropping.class);
                        startActivityForResult(intent, 7894);
                    } else {
                        AppUtils.showToast(getActivity(), "Couldn't load this photo. Please try again");
                    }
                } catch (Exception e) {
                    AppUtils.showSnackBar(scrollParent, getString(R.string.error_unable_to_choose));
                }
            } else {
                AppUtils.showSnackBar(scrollParent, getString(R.string.error_unable_to_choose));
            }
        } else if (requestCode == 7894 && resultCode == Activity.RESULT_OK) {
            try {
                //Checking face count
                if (faceDetector.isOperational() && ConstantCodes.userPhotoThumb != null) {
                    com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder().setBitmap(ConstantCodes.userPhotoThumb).build();
                    SparseArray<Face> faces = faceDetector.detect(frame);
                    if (faces.size() == 0) {
                        //Face not found
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), app.getString
                                (R.string.message_no_face_detected), false);
                    } else if (faces.size() > 1) {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), app.getString
                                (R.string.message_more_than_one_face_detected), false);
                    }
                }
                // The error text is hidden and the flag set before saving, so a failure during
                // save still leaves Next enabled.
                photoErrorText.setVisibility(View.INVISIBLE);
                hasProfilePhoto = true;
                profileImage.setImageBitmap(ConstantCodes.userPhotoThumb);
                editPhotoIcon.setVisibility(View.VISIBLE);

                // Same persistence sequence as the device-profile branch: save profile.jpg, record
                // local paths, rotate the personal token, then start the upload if none is
                // pending.
                String imagePath = saveProfileImage(ConstantCodes.userPhotoThumb);
                ConstantCodes.cacheFile = new File(imagePath, "profile.jpg");
                String pathToTheFile = ConstantCodes.cacheFile.getPath();

                prefs.edit().putString(getActivity().getString(R.string.pref_user_image_path), pathToTheFile).apply();
                prefs.edit().putBoolean(getActivity().getString(R.string.pref_is_from_fb_image), false).apply();
                prefs.edit().putString(getActivity().getString(R.string.pref_user_fb_image_path), "").apply();
                prefs.edit().putString(getActivity().getString(R.string.pref_reg_temp_image), ConstantCodes.cacheFile.getAbsolutePath()).apply();

                prefs.edit().remove(getActivity().getString(R.string.pref_user_image_personal_token)).apply();
                String sPersonalToken = prefs.getString(getActivity().getString(R.string.pref_device_id), "") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                prefs.edit().putString(getActivity().getString(R.string.pref_user_image_personal_token), sPersonalToken).apply();

                if (!IntentServiceUserImageUpload.uploadPending) {
                    Intent intent = new Intent(getContext(), IntentServiceUserImageUpload.class);
                    getActivity().startService(intent);
                }
            } catch (Exception e) {
                // A failure here is only logged, and whatever steps ran before it keep their
                // effect.
                e.printStackTrace();
            }
        }
        // Every result, handled or not, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission request response
     *
     * @param requestCode  int
     * @param permissions  permissions
     * @param grantResults grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 3 and 4 match the requestPermissions calls in requestCameraOrGalleryPermissions.
        // Each case acts on grantResults[0] alone; for code 3 that entry is storage.
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // permission was granted
                        launchCamera();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            break;
            // Storage granted after a gallery request, so the same picker-or-chooser launch as the
            // dialog runs.
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (getActivity() == null || !isAdded()) return;
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    PackageManager packageManager = getActivity().getPackageManager();
                    ActivityInfo activityInfo = galleryIntent.resolveActivityInfo(packageManager, 0);
                    if (activityInfo != null) {
                        startActivityForResult(galleryIntent, galleryRequestCode);
                    } else {
                        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        getContentIntent.setType("image/*");
                        Intent chooserIntent = Intent.createChooser(getContentIntent, "Choose an image");
                        startActivityForResult(chooserIntent, galleryRequestCode);
                    }
                }
            }
            break;
        }
    }

    /**
     * To check whether a given app has "dangerous" runtime permissions in the
     * "denied" or "not yet granted" state.
     *
     * @param permissions -  The names of the runtime permissions to check.
     * @return - true if the app is missing a runtime permission
     */
    private boolean hasMissingPermissions(String... permissions) {
        // Returns true at the first permission not granted. Below Android M, with a null context,
        // or with a null array, it returns false; an empty array also returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String s : permissions) {
                if (ActivityCompat.checkSelfPermission(context, s)
                        != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requesting Runtime permissions
     * boolean - camera - true if camera / false if gallery
     *
     * @param camera Boolean - true / False
     */
    private void requestCameraOrGalleryPermissions(boolean camera) {
        // Both branches need the activity for permission checks and dialogs.
        if (getActivity() == null || !isAdded()) return;
        if (camera) {
            // If both permissions are already granted, the camera opens directly without a
            // request.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                // The request is asynchronous and its answer arrives in onRequestPermissionsResult
                // with code 3. The rationale check below runs right away, before the user answers.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.CAMERA}, 3);

                // Rationale is false both on the very first ask and after "never ask again". The
                // stored flag tells them apart: the first pass only sets it, and later passes with
                // it set show the settings dialog.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) && !ActivityCompat
                        .shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    //permission is disabled (never ask again)
                    if (prefs.getBoolean(getActivity().getString(R.string.pref_permission_camera_storage), false)) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.message_permission_not_granted);
                        builder.setMessage(R.string.message_permission_not_granted_message);
                        builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Open app settings so the user can manage permissions for the app
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // A package: URI opens this app's own details page in system
                                // settings, where permissions can be changed.
                                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                startActivity(intent);
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                    prefs.edit().putBoolean(getString(R.string.pref_permission_camera_storage), true).apply();
                }
            }
        } else {
            // Gallery branch: same request-then-dialog logic for storage alone. It uses code 4 and
            // a separate preference key.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // permission is not granted
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);

                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //permission is disabled (never ask again)
                    if (prefs.getBoolean(getString(R.string.pref_permission_storage), false)) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.message_permission_not_granted);
                        builder.setMessage(R.string.message_permission_not_granted_message);
                        builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Open app settings so the user can manage permissions for the app
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                startActivity(intent);
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                    prefs.edit().putBoolean(getString(R.string.pref_permission_storage), true).apply();
                }
            } else {
                // Storage already granted, so the picker opens directly, falling back to the
                // GET_CONTENT chooser.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (getActivity() != null) {
                    PackageManager packageManager = getActivity().getPackageManager();
                    ActivityInfo activityInfo = galleryIntent.resolveActivityInfo(packageManager, 0);
                    if (activityInfo != null) {
                        startActivityForResult(galleryIntent, galleryRequestCode);
                    } else {
                        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        getContentIntent.setType("image/*");
                        Intent chooserIntent = Intent.createChooser(getContentIntent, "Choose an image");
                        startActivityForResult(chooserIntent, galleryRequestCode);
                    }
                }
            }

        }
    }


    /**
     * Launching the camera to take the photo
     */
    private void launchCamera() {
        // Inserting into the media store and starting the camera both need an attached activity.
        if (getActivity() == null || !isAdded()) return;
        // this will create a new name everytime and prevent conflict
        ContentValues values = new ContentValues();
        // The title uses the current time in whole seconds, giving each capture a distinct name.
        values.put(MediaStore.Images.Media.TITLE, "cardbox_" + System.currentTimeMillis() / 1000L + ".jpg");
        // insert returns the URI of a new, empty image row. The camera writes the full-size photo
        // there through EXTRA_OUTPUT, and onActivityResult reads it back.
        pendingImageUri = getActivity().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // create new Intent

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getActivity().getPackageManager();
        // The capture starts only if some activity handles it. Otherwise the inserted row remains
        // and nothing else happens.
        boolean activityExists = cameraIntent.resolveActivityInfo(packageManager, 0) != null;
        if (activityExists) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingImageUri);
            startActivityForResult(cameraIntent, cameraRequestCode);
        }
    }


    /**
     * Save Bitmap as profile.jpg in the app's private imageDir
     *
     * @param bitmapImage image as Bitmap
     * @return absolute path of the directory
     */
    private String saveProfileImage(Bitmap bitmapImage) {
        // getDir with MODE_PRIVATE creates or opens a private app directory; Android prefixes the
        // name with "app_".
        ContextWrapper cw = new ContextWrapper(getActivity());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // The fixed file name with append set to false means each save overwrites the previous
        // profile photo.
        File mypath = new File(directory, "profile.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath, false);
            /*Scaling image size*/
            bitmapImage = Bitmap.createScaledBitmap(bitmapImage, 400, 400, true);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(ConstantCodes.jpegFormat, 80, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block flushes and closes even after a failed compress. A failure there
            // is only logged.
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Returns the directory, not the file; callers append "profile.jpg" themselves. It is
        // returned even when writing failed.
        return directory.getAbsolutePath();
    }

    /**
     * Fetches the user's large Facebook picture, face-checks it, saves it as the profile photo,
     * records it in preferences and starts an upload. On failure it retries through
     * facebookLoadAttempts.
     */
    private void loadFacebookPhoto() {
        final String endPoint = "https://graph.facebook.com/" + facebookId + "/picture?type=large";
        // The URL without a size parameter is what gets stored as the Facebook image path in
        // preferences.
        final String endPointWithoutType = "https://graph.facebook.com/" + facebookId + "/picture?";
        // The counter rises before the attachment check, so a call that returns early still uses
        // up an attempt.
        facebookLoadAttempts++;
        // DATA caching keeps the downloaded source on disk, so a retry or a later load can skip
        // the network.
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop();

        if (getActivity() == null || !isAdded()) return;

        // Loads as a bitmap into a custom target instead of an ImageView, so the callbacks control
        // display, saving and upload.
        Glide.with(getActivity()).
                asBitmap().load(endPoint).apply(options).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                // The callback may arrive after detach, and everything below needs the activity.
                if (getActivity() == null || !isAdded()) return;
                loadedBitmap = resource;
                // The detector runs on a fresh copy drawn onto a new bitmap of the same size and
                // config, and only warns about zero or several faces.
                if (faceDetector != null && faceDetector.isOperational()) {
                    //Draw the original image onto a new bitmap for face detection
                    Bitmap tempBitmap = Bitmap.createBitmap(loadedBitmap.getWidth(), loadedBitmap.getHeight(), loadedBitmap.getConfig());
                    Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    tempPaint.setColor(Color.rgb(255, 61, 61));
                    tempPaint.setShadowLayer(1, 0, 1, Color.WHITE);
                    tempPaint.setStyle(Paint.Style.STROKE);

                    Canvas tempCanvas = new Canvas(tempBitmap);
                    tempCanvas.drawBitmap(loadedBitmap, 0, 0, tempPaint);

                    com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder().setBitmap(tempBitmap).build();
                    SparseArray<Face> faces = faceDetector.detect(frame);

                    if (faces != null) {
                        if (faces.size() == 0) {
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), app.getString
                                    (R.string.message_no_face_detected), false);
                        } else if (faces.size() > 1) {
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), app.getString
                                    (R.string.message_more_than_one_face_detected), false);
                        }
                    }
                }
                // The flag, image and edit icon are set whether or not a face was found.
                hasProfilePhoto = true;
                profileImage.setImageBitmap(loadedBitmap);
                editPhotoIcon.setVisibility(View.VISIBLE);
                // Publishing the bitmap statically lets a later instance take the cached-thumbnail
                // branch instead of downloading again.
                ConstantCodes.userPhotoThumb = loadedBitmap;

                String imagePath = saveProfileImage(loadedBitmap);
                ConstantCodes.cacheFile = new File(imagePath, "profile.jpg");

                photoErrorText.setVisibility(View.INVISIBLE);
                hasProfilePhoto = true;
                progressBar.setVisibility(View.GONE);

                String pathToTheFile = ConstantCodes.cacheFile.getPath();

                prefs.edit().putString(getActivity().getString(R.string.pref_user_image_path), pathToTheFile).apply();
                // Marks the image as coming from Facebook and stores its URL, unlike the local
                // paths, which store false and an empty string.
                prefs.edit().putBoolean(getActivity().getString(R.string.pref_is_from_fb_image), true).apply();
                prefs.edit().putString(getActivity().getString(R.string.pref_user_fb_image_path), endPointWithoutType).apply();
                prefs.edit().putString(getActivity().getString(R.string.pref_reg_temp_image), ConstantCodes.cacheFile.getAbsolutePath()).apply();

                prefs.edit().remove(getActivity().getString(R.string.pref_user_image_personal_token)).apply();
                // Token is the device id, an underscore and local time as yyyyMMdd_HHmmss,
                // replacing any earlier token.
                String sPersonalToken = prefs.getString(getString(R.string.pref_device_id), "") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                prefs.edit().putString(getActivity().getString(R.string.pref_user_image_personal_token), sPersonalToken).apply();

                if (!IntentServiceUserImageUpload.uploadPending) {
                    Intent intent = new Intent(getContext(), IntentServiceUserImageUpload.class);
                    getActivity().startService(intent);
                }
            }


            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // Hides the spinner, then requests again while fewer than three attempts have been
                // made.
                super.onLoadFailed(errorDrawable);
                progressBar.setVisibility(View.GONE);
                // Retry loading up to three times
                if (facebookLoadAttempts < 3) {
                    loadFacebookPhoto();
                }
            }

            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                super.onLoadStarted(placeholder);
                // The spinner shows while Glide fetches, and both callbacks hide it again.
                progressBar.setVisibility(View.VISIBLE);
            }

        });

    }

    /**
     * Runs the detector on a bitmap and shows a snackbar for zero or several faces. It returns
     * nothing and blocks nothing, and it does nothing if the detector or bitmap is null or not
     * operational.
     */
    private void checkFaceCount(Bitmap userPhotoThumb) {
        try {
            if (faceDetector != null && faceDetector.isOperational() && userPhotoThumb != null) {
                com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder().setBitmap(userPhotoThumb).build();
                SparseArray<Face> faces = faceDetector.detect(frame);
                if (faces != null) {
                    if (faces.size() == 0) {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), app.getString
                                (R.string.message_no_face_detected), false);
                    } else if (faces.size() > 1) {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), app.getString
                                (R.string.message_more_than_one_face_detected), false);
                    }
                }
            }
        } catch (Exception e) {
            // Detection or snackbar errors are only logged, so a failed check never stops the
            // caller.
            e.printStackTrace();
        }
    }


    /**
     * Photo validation
     *
     * @return true if photo selected
     */
    private boolean validatePhotoSelected() {
        // Without a photo, the error text is shown with the select-picture message and Next is
        // refused.
        if (!hasProfilePhoto) {
            photoErrorText.setVisibility(View.VISIBLE);
            photoErrorText.setText(getString(R.string.error_select_profile_pic));
            return false;
        } else {
            return true;
        }
    }


}
