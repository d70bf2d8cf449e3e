/*
 * Collects the first step of a corporate card: company name, brand tags entered as chips, and a
 * logo taken with the camera or picked from the gallery and then cropped. onCreate binds views and
 * reads the launch extras. In edit mode it also fetches the company's card data, and the callback
 * fills the chips before it loads the name and logo. The logo moves through static ConstantCodes
 * fields: a file path goes to the cropping screen under request code 7894, the cropped thumbnail
 * comes back, and saveBitmap writes it to a private file whose path is passed on. Next validates
 * the form and starts the second step; previous or up closes this screen.
 */
package com.lorraren.groups.corporatecard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.pchmn.materialchips.ChipsInput;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityImageCropping;
import com.lorraren.carddetails.ActivityEmailVerificationCards;
import com.lorraren.pojo.PojoCorporateCardData;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This is the first step of creating a corporate card.
 * It stores basic details about the company:
 * business name of the card, card logo and brands
 */
public class ActivityCreateCorporateCardOffice extends AppCompatActivity implements View.OnClickListener {
    // Views
    private Context context;
    private EditText companyNameInput;
    private ChipsInput brandChipsInput;
    private TextView nextText, previousText, predefinedHashtagsText, brandsText;
    private AppCompatButton cameraButton, galleryButton;
    private ImageView logoImage;
    private MyApplication app;
    private SharedPreferences prefs;

    // Data
    private final String[] cameraPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Checked before opening the gallery. The camera path checks cameraPermissions, which holds
     * both storage and camera.
     */
    private final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Request codes for startActivityForResult. This class also uses 653 and 7894 as literal
     * request codes and 3 and 4 as permission codes, so these values must stay different from all
     * of them.
     */
    private final int pickImageRequest = 1, cameraRequest = 2;
    private String email, companyName, designation;
    /**
     * logoSet gates validateForm and becomes true either when a remote logo URL is loaded or when
     * a crop returns. photoTaken becomes true only after a crop and reaches the second step only
     * in edit mode.
     */
    private boolean logoSet = false, photoTaken = false;
    /**
     * Holds the path of the saved 400 by 400 logo file. It stays null until a crop result is
     * saved, so in edit mode with an unchanged remote logo the second step receives null here.
     */
    private String profileImagePath;
    /**
     * Set by openCamera and read back in onActivityResult for cameraRequest. The camera result is
     * looked up through this uri, not through the returned intent.
     */
    private Uri photoUri;
    /**
     * Rebuilt by validateForm on each next press. In edit mode it is first seeded with the server
     * brands, and onChipAdded rejects any label already in it, ignoring case.
     */
    private final ArrayList<String> brandNames = new ArrayList<>();
    /**
     * Filled only from the server response in edit mode, one id per server brand appended to
     * brandNames at that time. validateForm clears brandNames but leaves this list as it is.
     */
    private final ArrayList<String> brandIds = new ArrayList<>();
    /**
     * officeIdValue starts as "" but bindViews overwrites it with the "officeid" extra, which is
     * null when the caller did not put one.
     */
    private String officeIdValue = "", companyId, landlineNumber, cardId, cardLogoUrl, pictureUrl;
    private String website;
    private boolean isEdit = false;
    /**
     * Set by the chip listener whenever a duplicate is seen and reset at the start of
     * validateForm. A duplicate raised while validateForm adds pending text therefore makes that
     * same call return false.
     */
    private boolean duplicateTagFound = false;

    /**
     * Starts this screen for a result with request code 653. The extra keys must match the ones
     * bindViews reads. cardLogoUrl is stored under "pictureurl", which loadCompanyDetails later
     * turns into a full address.
     */
    public static void start(AppCompatActivity context, String email, boolean isEdit, String brandName,
                             String cardLogoUrl, String companyName, String companyId, String officeId, String landlineNumber,
                             String cardId, String designation) {
        Intent intent = new Intent(context, ActivityCreateCorporateCardOffice.class);
        intent.putExtra("email", email);
        intent.putExtra("isedit", isEdit);
        intent.putExtra("brandname", brandName);
        intent.putExtra("companyname", companyName);
        intent.putExtra("companyid", companyId);
        intent.putExtra("officeid", officeId);
        intent.putExtra("pictureurl", cardLogoUrl);
        intent.putExtra("landlinenumber", landlineNumber);
        intent.putExtra("cardid", cardId);
        intent.putExtra("designation", designation);
        context.startActivityForResult(intent, 653);
    }

    /**
     * The order of steps matters. context must be assigned before setupToolbar, which uses it for
     * the title colour, and prefs before bindViews, which may start the fetch that reads prefs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_corporate_office_1);
        app = (MyApplication) getApplicationContext();
        context = this;
        prefs = context.getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        setupToolbar();
        bindViews();
        // The Handler is created on the main thread, so the runnable already runs there after 200
        // ms. The delay lets the company field take focus after bindViews has hidden the keyboard.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        companyNameInput.requestFocus();
                        // Placing the selection at the text length puts the caret after any
                        // filled-in name. In edit mode the server name arrives only with the
                        // network response, which may come after this runs.
                        if (companyNameInput.getText() != null)
                            companyNameInput.setSelection(companyNameInput.getText().length());
                    }
                });
            }
        }, 200);
    }

    /**
     * Bind views from xml to Java
     */
    @SuppressLint("RestrictedApi")
    private void bindViews() {
        // Views must be bound before any use below. Next, previous, camera and gallery all route
        // to this activity's onClick.
        companyNameInput = (EditText) findViewById(R.id.edittext_corporate_company);
        brandChipsInput = (ChipsInput) findViewById(R.id.hashtagCompletionView);
        nextText = (TextView) findViewById(R.id.textview_corporate_next);
        previousText = (TextView) findViewById(R.id.textview_corporate_previous);
        cameraButton = (AppCompatButton) findViewById(R.id.btn_upload_from_camera);
        galleryButton = (AppCompatButton) findViewById(R.id.btn_upload_from_gallery);
        logoImage = (ImageView) findViewById(R.id.imageview_company_logo);
        predefinedHashtagsText = (TextView) findViewById(R.id.textview_predefined_hashtags);
        brandsText = (TextView) findViewById(R.id.textview_corporate_brands);

        nextText.setOnClickListener(this);
        previousText.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);

        // Absent string extras come back as null, and isEdit defaults to false when the extra is
        // missing.
        Intent intent = getIntent();
        email = intent.getStringExtra("email");
        companyName = intent.getStringExtra("companyname");
        companyId = intent.getStringExtra("companyid");
        officeIdValue = intent.getStringExtra("officeid");
        pictureUrl = intent.getStringExtra("pictureurl");
        isEdit = intent.getBooleanExtra("isedit", false);
        landlineNumber = intent.getStringExtra("landlinenumber");
        cardId = intent.getStringExtra("cardid");
        designation = intent.getStringExtra("designation");


        // The hint, the text and the underline tint of the chip editor are all set to white.
        brandChipsInput.getChipsAdapter().getEditText().setHintTextColor(ContextCompat.getColor(context, android.R.color.white));
        brandChipsInput.getChipsAdapter().getEditText().setTextColor(ContextCompat.getColor(context, android.R.color.white));
        ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorWhite));
        brandChipsInput.getChipsAdapter().getEditText().setSupportBackgroundTintList(colorStateList);

        // Company names pass AppUtils.companyNameFilter and are cut at 75 characters. Brand chip
        // text passes AppUtils.hashtagFilter and is cut at 50 characters.
        companyNameInput.setFilters(new InputFilter[]{AppUtils.companyNameFilter, new InputFilter.LengthFilter(75)});
        brandChipsInput.getChipsAdapter().getEditText().setFilters(new InputFilter[]{AppUtils.hashtagFilter, new InputFilter.LengthFilter(50)});

        brandChipsInput.getChipsAdapter().setMultiWord(true);
        // Reflection sets the private TextView field mCursorDrawableRes so the chip editor uses a
        // custom cursor. If the field is missing or inaccessible on a platform, the exception is
        // printed and the default cursor stays.
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(brandChipsInput.getChipsAdapter().getEditText(), R.drawable.cursor_drawable_corporate_card);
        } catch (Exception e) {
            e.printStackTrace();
        }

        brandChipsInput.getChipsAdapter().getEditText().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        brandChipsInput.setEnabled(true);
        brandChipsInput.getChipsAdapter().getEditText().setEnabled(true);
        setupChips();

        // Only edit mode loads existing data. In create mode the name and logo start empty, and
        // logoSet stays false until a crop returns.
        if (isEdit) {
            fetchCorporateCardData();
        }
        AppUtils.hideKeyboard(this);
    }

    /**
     * This method is used to setup the chips for entering the hashtags
     */
    private void setupChips() {
        // Chips cannot be deleted by the user. The listener below enforces uniqueness against
        // brandNames and a limit of 30 chips.
        brandChipsInput.setChipDeletable(false);
        brandChipsInput.addChipsListener(new ChipsInput.ChipsListener() {
            @Override
            public void onTextChanged(CharSequence text) {

            }

            // Compares the new label with brandNames, ignoring case. On a match it shows a
            // snackbar, sets duplicateTagFound and removes the chip again, skipping the limit
            // check.
            @Override
            public void onChipAdded(com.pchmn.materialchips.model.Chip chip, int size) {
                if (brandNames.size() > 0) {
                    for (String tag : brandNames) {
                        if (tag.equalsIgnoreCase(chip.getLabel())) {
                            AppUtils.showSnackBar(ActivityCreateCorporateCardOffice.this, getString(R.string.message_duplicate_tags, chip.getLabel()), false);
                            duplicateTagFound = true;
                            brandChipsInput.getChipsAdapter().removeChip(chip);
                            return;
                        }
                    }
                }

                // size is the chip count after the add. Example: with 29 chips, adding one gives
                // 30 and disables typing, so no 31st chip can be entered; removing one gives 29
                // and onChipRemoved enables typing again.
                if (size == 30) {
                    brandChipsInput.getChipsAdapter().getEditText().setEnabled(false);
                    AppUtils.showSnackBar(ActivityCreateCorporateCardOffice.this, getString(R.string.invalid_max_hashtag), false);
                }
            }

            @Override
            public void onChipRemoved(com.pchmn.materialchips.model.Chip chip, int size) {
                if (size < 30)
                    brandChipsInput.getChipsAdapter().getEditText().setEnabled(true);
            }

            // The chips library reports a label already present among its chips. The typed text is
            // cleared so validateForm does not try to add it again.
            @Override
            public void onDuplicateChip(CharSequence text) {
                duplicateTagFound = true;
                AppUtils.showSnackBar(ActivityCreateCorporateCardOffice.this, getString(R.string.message_duplicate_tags, text), false);
                brandChipsInput.getChipsAdapter().getEditText().setText("");
            }
        });
    }

    /**
     * context is set to null so the network callback and loadCompanyDetails return early once the
     * screen is destroyed; their null checks rely on this line.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        context = null;
    }

    /**
     * Called only from the fetch callback, after companyName has been taken from the server. The
     * logo comes from the launch extra pictureUrl, not from the server's cardLogoUrl.
     */
    private void loadCompanyDetails() {
        if (context == null) return;

        if (!TextUtils.isEmpty(companyName))
            companyNameInput.setText(companyName);

        if (!TextUtils.isEmpty(pictureUrl)) {
            // A non-empty value is taken as a file name and prefixed with the fixed assets base
            // path to form the download address.
            pictureUrl = "https://cardapp.example/assets/dp/" + pictureUrl;
        }

        if (!TextUtils.isEmpty(pictureUrl)) {
            RequestOptions option = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA);
            // DiskCacheStrategy.DATA caches the original downloaded bytes on disk. A loaded remote
            // logo counts as set for validation even though profileImagePath stays null.
            Glide.with(context).load(pictureUrl).apply(option).into(logoImage);
            logoSet = true;
        }
    }

    /**
     * Setup toolbar
     */
    private void setupToolbar() {
        // Uses context for the title colour, so it must run after onCreate assigns context.
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_create_corporate_card);
        toolbar.setTitle(getString(R.string.text_business_details));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reuses the previous button's click path, so both behave the same.
        if (item.getItemId() == android.R.id.home) {
            previousText.performClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In create mode the email verification screen is started before this one finishes, so back
     * leads there; in edit mode back simply finishes.
     */
    @Override
    public void onBackPressed() {
        if (!isEdit) {
            startActivity(new Intent(this, ActivityEmailVerificationCards.class));
        }
        super.onBackPressed();
    }

    /**
     * validateForm both checks the form and fills companyName and brandNames, so it must run
     * before either start call reads them. Edit mode also passes the ids, the website from the
     * server and photoTaken.
     */
    @Override
    public void onClick(View view) {
        if (view == nextText) {
            if (validateForm()) {
                if (isEdit)
                    ActivityCreateCorporateCardOfficeSecond.startWithDetails(ActivityCreateCorporateCardOffice.this, companyName,
                            companyId, officeIdValue, brandNames, brandIds, profileImagePath, email, true,
                            landlineNumber, website, cardId, photoTaken, designation);
                else
                    ActivityCreateCorporateCardOfficeSecond.start(ActivityCreateCorporateCardOffice.this, companyName, brandNames, profileImagePath,
                            email);
            }
        } else if (view == previousText) {
            if (!isEdit) {
                startActivity(new Intent(this, ActivityEmailVerificationCards.class));
            }
            finish();
        } else if (view == cameraButton) {
            // If the storage or camera permission is missing, requestImagePermission asks for
            // both. Otherwise the camera opens directly, and any exception from it is only
            // printed.
            if (hasMissingPermission(cameraPermissions)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestImagePermission(true);
                } else {
                    openCamera();
                }
            } else {
                try {
                    openCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (view == galleryButton) {
            if (hasMissingPermission(storagePermissions)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestImagePermission(false);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                        startActivityForResult(intent, pickImageRequest);
                    } else {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, "Choose an image"), pickImageRequest);
                    }
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                    startActivityForResult(intent, pickImageRequest);
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Choose an image"), pickImageRequest);
                }
            }
        }
    }

    /**
     * Checks the name, then the brands, then the logo, stopping at the first failure with a
     * snackbar. After that it turns any pending text into a chip and rebuilds brandNames from the
     * predefined line and the chips.
     */
    private boolean validateForm() {
        duplicateTagFound = false;
        companyName = companyNameInput.getText().toString();
        // The emptiness check does not trim, so a name made only of spaces passes if the input
        // filter lets spaces through.
        if (TextUtils.isEmpty(companyName)) {
            AppUtils.showSnackBar(this, getString(R.string.error_blank_company_name));
            companyNameInput.requestFocus();
            return false;
        }

        // With no chips, pending typed text becomes a chip. Otherwise a brand is required unless
        // the predefined hashtags line is visible, because that line supplies brand names below.
        if (brandChipsInput.getChipsAdapter().getChips().size() == 0) {
            if (!TextUtils.isEmpty(brandChipsInput.getChipsAdapter().getEditText().getText().toString().trim()))
                brandChipsInput.addChip(brandChipsInput.getChipsAdapter().getEditText().getText().toString());
            else if (predefinedHashtagsText.getVisibility() != View.VISIBLE) {
                AppUtils.showSnackBar(this, getString(R.string.error_blank_brand_name));
                brandChipsInput.requestFocus();
                return false;
            }
        }

        if (!logoSet) {
            AppUtils.showSnackBar(this, getString(R.string.error_select_logo_image));
            return false;
        }

        // Text typed but not yet confirmed becomes a chip even when other chips exist. This
        // addChip can fire onChipAdded, which may set duplicateTagFound and make the final return
        // false.
        if (!TextUtils.isEmpty(brandChipsInput.getChipsAdapter().getEditText().getText().toString().trim()))
            brandChipsInput.addChip(brandChipsInput.getChipsAdapter().getEditText().getText().toString());

        // Predefined names go in first, then the chip labels. In edit mode this replaces the
        // server-seeded list, so later duplicate checks in onChipAdded use the rebuilt list.
        brandNames.clear();

        if (predefinedHashtagsText.getVisibility() == View.VISIBLE) {
            // Pipes are turned into "@" so one split handles both separators. Example: "Alpha |
            // Beta@Gamma" gives Alpha, Beta and Gamma after trimming, while "A||B" gives A, an
            // empty entry, and B.
            String temp = predefinedHashtagsText.getText().toString().replace("|", "@");
            String[] tempArray = temp.split("@");
            for (int i = 0; i < tempArray.length; i++)
                tempArray[i] = tempArray[i].trim();
            Collections.addAll(brandNames, tempArray);
        }

        // Labels are appended without a duplicate check here, since duplicates were already
        // rejected when each chip was added.
        for (int i = 0; i < brandChipsInput.getSelectedChipList().size(); i++) {
            com.pchmn.materialchips.model.Chip chip = brandChipsInput.getSelectedChipList().get(i);
            brandNames.add(chip.getLabel());
        }

        // Reaching this line means the name, brand and logo checks passed, so only a duplicate
        // seen during this call can fail it.
        return !duplicateTagFound;
    }

    /**
     * Code 3 comes from the camera request and code 4 from the gallery request. In both cases only
     * the first result decides, and that result is storage because storage is listed first in each
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    try {
                        openCamera();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                break;
            }
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                        startActivityForResult(intent, pickImageRequest);
                    } else {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, "Choose an image"), pickImageRequest);
                    }
                }
                break;
            }
        }
    }

    /**
     * Routes four results: the camera photo and the gallery pick both go on to cropping, the crop
     * result sets the logo, and 653 comes back from a screen started with that code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == cameraRequest && resultCode == RESULT_OK) {
            try {
                // The DATA column of the row inserted by openCamera gives the file path where the
                // camera wrote the photo.
                String[] filePathColumn = {MediaStore.Images.Media.DATA
                        , MediaStore.Images.Media.DISPLAY_NAME};

                Cursor cursor = context.getContentResolver().query(photoUri
                        , filePathColumn, null, null, null);

                if (cursor != null) {
                    // The result of moveToFirst is not checked. An empty cursor makes getString
                    // throw, and the catch below shows the unable-to-choose message.
                    cursor.moveToFirst();
                    // The path is handed to ActivityImageCropping through the static
                    // ConstantCodes.userEmail. The crop result returns with code 7894.
                    ConstantCodes.userEmail =
                            cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    cursor.close();
                    startActivityForResult(new Intent(context, ActivityImageCropping.class)
                            , 7894);
                } else {
                    AppUtils.showSnackBar(this, getString(R.string.error_unable_to_choose)
                            , false);
                }
            } catch (Exception e) {
                AppUtils.showSnackBar(this, getString(R.string.error_unable_to_choose)
                        , false);
            }
        } else if (requestCode == pickImageRequest && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    Uri uri = data.getData();
                    // A uri whose text ends in "media" is turned away with a toast before any
                    // query runs.
                    if (uri != null && uri.toString().endsWith("media")) {
                        AppUtils.showToast(this, "Couldn't load this photo. Please try again");
                        return;
                    }
                    if (uri != null) {
                        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            // getColumnIndex returns -1 when there is no DATA column, and
                            // getString then throws into the catch below. When the query itself
                            // returns null, the uri path is used as the file path instead.
                            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                            String fileName = cursor.getString(idx);
                            ConstantCodes.userEmail = fileName;
                            cursor.close();
                        } else
                            ConstantCodes.userEmail = uri.getPath();
                        startActivityForResult(new Intent(context, ActivityImageCropping.class)
                                , 7894);
                    } else {
                        AppUtils.showSnackBar(this
                                , getString(R.string.error_unable_to_choose)
                                , false);
                    }
                } catch (Exception e) {
                    AppUtils.showSnackBar(this
                            , getString(R.string.error_unable_to_choose)
                            , false);
                }
            } else {
                AppUtils.showSnackBar(this, getString(R.string.error_unable_to_choose)
                        , false);
            }
        } else if (requestCode == 7894) {
            // Only RESULT_OK from cropping changes the logo. A cancel leaves the previous logo and
            // flags as they were.
            if (resultCode == RESULT_OK) {
                if (ConstantCodes.userPhotoThumb != null) {
                    Bitmap bmOverlay = Bitmap.createBitmap(ConstantCodes.userPhotoThumb.getWidth(),
                            ConstantCodes.userPhotoThumb.getHeight(), ConstantCodes.userPhotoThumb.getConfig());
                    Canvas canvas = new Canvas(bmOverlay);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Color.rgb(255, 61, 61));
                    paint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.WHITE);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawBitmap(ConstantCodes.userPhotoThumb, 0f, 0f, paint);
                }
                // The logo shown and saved is ConstantCodes.userPhotoThumb as left by the cropping
                // screen.
                photoTaken = true;
                logoSet = true;
                logoImage.setImageBitmap(null);
                logoImage.setImageBitmap(ConstantCodes.userPhotoThumb);
                // saveBitmap returns the directory, not the file, so the name "profile.jpg"
                // appended here must match the name it writes. Every crop overwrites that same
                // file.
                String path = saveBitmap(ConstantCodes.userPhotoThumb);
                ConstantCodes.cacheFile = new File(path, "profile.jpg");
                profileImagePath = ConstantCodes.cacheFile.getPath();
            }
        } else if (requestCode == 653) {
            // Any result code other than 9999 from the screen started with request code 653
            // finishes this screen too, while 9999 keeps it open.
            if (resultCode != 9999)
                finish();
        }
    }

    /**
     * This method is used to check if the desires permission was granted or not
     *
     * @param permissions array of permissions to be checked
     * @return true if permission not grant yet else false
     */
    private boolean hasMissingPermission(String... permissions) {
        // Returns true at the first permission not granted. Below API 23 permissions are granted
        // at install, so it returns false there, and also when context or permissions is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    return true;
            }
        }
        return false;
    }

    /**
     * Opens the camera or gallery at once if the needed permissions are already granted; otherwise
     * it requests them, and onRequestPermissionsResult continues the flow.
     */
    private void requestImagePermission(boolean isCamera) {
        if (isCamera) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                // Permission is not granted
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        3);

                // After a request, shouldShowRequestPermissionRationale is false both on the very
                // first ask and after "don't ask again", so a pref flag tells the two apart.
                // Example: the first tap only sets the flag; a later tap after a permanent denial
                // shows the dialog that leads to settings.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.CAMERA)) {
                    if (prefs.getBoolean(getString(R.string.pref_permission_camera_storage), false)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.message_permission_not_granted);
                        builder.setMessage(R.string.message_permission_not_granted_message);
                        builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's details page in system settings through a
                                // package: uri so the user can grant the permission there.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                    prefs.edit().putBoolean(getString(R.string.pref_permission_camera_storage),
                            true).apply();
                }
            }
        } else {
            // Same pattern as the camera branch, with its own pref key so the first-ask tracking
            // for camera and storage stays separate.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , 4);

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (prefs.getBoolean(getString(R.string.pref_permission_storage), false)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
                    prefs.edit().putBoolean(getString(R.string.pref_permission_storage),
                            true).apply();
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                    startActivityForResult(intent, pickImageRequest);
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image");
                    startActivityForResult(Intent.createChooser(intent,
                            "Choose an image"), pickImageRequest);
                }
            }
        }
    }

    /**
     * Inserts an empty MediaStore image row titled with the current time in seconds and passes its
     * uri as EXTRA_OUTPUT, so the camera writes the full photo there. The uri is kept in photoUri
     * for onActivityResult.
     */
    private void openCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "cardapp_" + (System.currentTimeMillis() / 1000) + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, cameraRequest);
    }

    /**
     * Writes the logo into the app-private directory from getDir("imageDir"), overwriting
     * profile.jpg each time. Errors are only printed, and the directory path is returned either
     * way, so after a failed write the caller may point at an old or missing file.
     */
    private String saveBitmap(Bitmap bitmapImage) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File path = new File(directory, "profile.jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            // Scales to exactly 400 by 400, so non-square crops are stretched, then compresses at
            // quality 80 in ConstantCodes.jpegFormat.
            Bitmap.createScaledBitmap(bitmapImage, 400, 400, true)
                    .compress(ConstantCodes.jpegFormat, 80, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file handle even when scaling or compression throws.
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }

    /**
     * Device id, app id and token come from prefs and default to "" when missing. While offline
     * only a snackbar appears, so the form stays empty and logoSet stays false.
     */
    private void fetchCorporateCardData() {
        if (app.isNetworkAvailable()) {
            app.getApiService().getCorporateCardData(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""), "getcorporatecardtemplatedatabycompanyid", buildCompanyJson(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), "")).enqueue(corporateCardCallback);
        } else {
            AppUtils.showSnackBar((AppCompatActivity) context, getString(R.string.message_no_connection));
        }
    }

    /**
     * Produces an object with the single key "companyid". Android's JSONObject.put drops the key
     * when the value is null, so a missing companyId yields "{}".
     */
    private String buildCompanyJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("companyid", companyId);

            return object.toString();

        } catch (JSONException e) {
            Logger.logError(getClass().getSimpleName() + " getCorporateCardData", e.toString());
            return "";
        }
    }

    private final Callback<PojoCorporateCardData> corporateCardCallback = new Callback<PojoCorporateCardData>() {
        // Retrofit on Android delivers this callback on the main thread. The check on context
        // skips all work once the screen is destroyed.
        @Override
        public void onResponse(Call<PojoCorporateCardData> call, Response<PojoCorporateCardData> response) {
            if (context == null)
                return;

            PojoCorporateCardData corporateCardData = response.body();

            if (response.isSuccessful() && corporateCardData != null) {
                // A result flag of "1", ignoring case, means success. Any other flag shows the
                // server's message if one is present, or a generic error otherwise.
                if (!TextUtils.isEmpty(corporateCardData.getResultFlag()) && corporateCardData.getResultFlag().equalsIgnoreCase("1")) {
                    if (corporateCardData.getData() != null) {
                        if (corporateCardData.getData() != null) {
                            if (corporateCardData.getData().getCompanyDetails() != null) {
                                companyName = corporateCardData.getData().getCompanyDetails().getCompanyName();
                                cardLogoUrl = corporateCardData.getData().getCompanyDetails().getCardLogo();
                                website = corporateCardData.getData().getCompanyInfo().getWebsite();
                            }

                            // Each chip is added before its name goes into brandNames, because
                            // onChipAdded checks brandNames and would remove a chip whose name was
                            // already listed. The contains check skips names that are already
                            // there.
                            if (corporateCardData.getData().getBrandInfo().size() > 0) {
                                for (int i = 0; i < corporateCardData.getData().getBrandInfo().size(); i++) {
                                    if (!brandNames.contains(corporateCardData.getData().getBrandInfo().get(i).getBrandName())) {
                                        brandChipsInput.addChip(corporateCardData.getData().getBrandInfo().get(i).getBrandName());
                                        brandNames.add(corporateCardData.getData().getBrandInfo().get(i).getBrandName());
                                        brandIds.add(corporateCardData.getData().getBrandInfo().get(i).getBrandId());
                                    }
                                }

                                // Set to the number of brands now listed; with three server brands
                                // and none before, it becomes 3.
                                brandChipsInput.getChipsAdapter().minDeletableIndex = brandNames.size();
                            }

                            // Runs after companyName has been updated from the server, so the name
                            // field shows the server value.
                            loadCompanyDetails();
                        }
                    } else {
                        AppUtils.showSnackBar((AppCompatActivity) context, getString(R.string.message_something_wrong));
                    }
                } else {
                    if (corporateCardData.getData() != null && !TextUtils.isEmpty(corporateCardData.getData().getMessage())) {
                        AppUtils.showSnackBar((AppCompatActivity) context, corporateCardData.getData().getMessage());
                    } else {
                        AppUtils.showSnackBar((AppCompatActivity) context, getString(R.string.message_something_wrong));
                    }
                }
            } else
                AppUtils.showSnackBar((AppCompatActivity) context, getString(R.string.message_something_wrong));
        }

        // Any network or conversion failure shows the same generic error as a bad response.
        @Override
        public void onFailure(Call<PojoCorporateCardData> call, Throwable t) {
            if (context == null)
                return;

            AppUtils.showSnackBar((AppCompatActivity) context, getString(R.string.message_something_wrong));
        }
    };

}
