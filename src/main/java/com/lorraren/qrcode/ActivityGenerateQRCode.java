/*
 * Shows a QR code built from the user's stored id and lets the user save it as a JPEG. onCreate
 * reads preferences, sets up the views and toolbar, then builds the code once into qrBitmap, which
 * the save path later compresses. Below Android M, saving goes straight to saveQrCodeToFile. From
 * M on, checkPermissionAndSave either saves at once or requests storage permission, and
 * onRequestPermissionsResult completes the save once permission is granted.
 */
package com.lorraren.qrcode;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.DialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import net.glxn.qrgen.android.QRCode;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Activity to get/generate qr code.
 */
public class ActivityGenerateQRCode extends AppCompatActivity {
    private ActivityGenerateQRCode activity;
    private SharedPreferences prefs;
    private ImageView qrImageView;
    /**
     * Set by generateQrCode and read by saveQrCodeToFile. It stays null if generation fails, and
     * then saving does nothing.
     */
    private Bitmap qrBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_qrcode);
        activity = this;
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        initViews();
        setupToolbar();

        // Falls back to the literal default when no id is stored, so a code is always built for
        // some value.
        generateQrCode(prefs.getString(getString(R.string.pref_my_shark_id), "Sharko"));
        FeatureUsageReporter.reportFeature(this, "viewqrcode");
    }

    private void generateQrCode(String lorraRen) {
        int qrCodeDimension = getQrSize();

        // Each side is a random number from 0 to 9999 padded to four digits, so 42 becomes "0042".
        // The parent card id is wrapped as, for example, 0042 + id + 7315, and the value changes
        // on every visit.
        String preText = String.format("%04d", (new Random()).nextInt(10000));
        String postText = String.format("%04d", (new Random()).nextInt(10000));
        String encType = prefs.getString(getString(R.string.prefParentCardId), "");
        // The id is lowercased first, and both query values go through Uri.encode so that spaces
        // or ampersands cannot break the query string.
        String lorraRenEncoded = "http://qrcard.example/id//?id=" + Uri.encode(lorraRen.toLowerCase()) + "&cardid=" + Uri.encode(preText + encType + postText);
        qrBitmap = QRCode.from(lorraRenEncoded).withSize(qrCodeDimension, qrCodeDimension).bitmap();

        Log.e("QRCODE", lorraRenEncoded);

        if (qrBitmap != null) {
             qrImageView.setImageBitmap(qrBitmap);
        } else {
             AppUtils.showToast(this, getString(R.string.unable_generate_qrcode));
        }
    }

    private int getQrSize() {
        // Scales a base of 240 by horizontal dpi over the 160 baseline. An xdpi of 320 gives 240 ×
        // 2 = 480 px, and 480 gives 720 px. Math.round turns the float into whole pixels.
        return Math.round(240.0F * (getResources().getDisplayMetrics().xdpi / 160.0F));
    }

    private void initViews() {
        TextView tvSaveQRcode = findViewById(R.id.textview_save_qrcode);
        qrImageView = findViewById(R.id.qrcode_image);

        tvSaveQRcode.setOnClickListener(saveClickListener);
    }

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FeatureUsageReporter.reportFeature(ActivityGenerateQRCode.this, "savemyqrcode");

            // Runtime permissions exist only from M. On older versions storage access is granted
            // at install time, so the file is written directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissionAndSave();
            } else {
                saveQrCodeToFile();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow arrives as android.R.id.home and is handled as a back press.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkPermissionAndSave() {
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, and a grant is handled in onRequestPermissionsResult,
            // which then saves. Request code 3 must match the case there.
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 3);

            // The rationale check is also false before the very first request, so the stored flag
            // separates a first refusal from a later permanent one. The first pass only sets the
            // flag. Later passes show a dialog that leads to the app's settings screen.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                if (prefs.getBoolean(getString(R.string.pref_write_external), false)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.message_permission_not_granted);
                    alert.setMessage(R.string.message_permission_not_granted_message);
                    alert.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's details page so the user can grant storage access
                            // by hand.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            dialog.cancel();
                        }
                    });
                    alert.show();
                }
                prefs.edit().putBoolean(getString(R.string.pref_write_external), true).apply();
            }
        } else {
            saveQrCodeToFile();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.appbar_generate_qrcode);
        toolbar.setTitle(getResources().getString(R.string.menu_generate_qrcode));
        toolbar.setTitleTextColor(ContextCompat.getColor(activity, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void saveQrCodeToFile() {
        if (qrBitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality 100 is the maximum JPEG quality. The whole image is held in memory before it
            // is written.
            qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            // Both names default to empty. "Ann" and "Lee" give QrCard_QRCode_Ann_Lee.jpg, and
            // missing names give QrCard_QRCode__.jpg.
            String fileTitle = prefs.getString(getString(R.string.prefFirstName), "") + "_" + prefs.getString(getString(R.string.prefLastName), "");

            try {
                String filePath = Environment.getExternalStorageDirectory() + File.separator + "QrCard_QRCode_" + fileTitle + ".jpg";
                File f = new File(filePath);
                // createNewFile returns false when the file already exists. The stream below then
                // overwrites it, so repeated saves replace the same file.
                f.createNewFile();
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(bytes.toByteArray());
                fo.close();

                addToGallery(f);
                showSavedDialog(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void addToGallery(File file) {
        try {
            // insertImage copies the file into the media store and throws FileNotFoundException if
            // the path cannot be read. The broadcast then asks the media scanner to index the file
            // itself as well.
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showSavedDialog(String filePath) {
        // The positive button only dismisses the dialog.
        AppUtils.showDialog(this, getString(R.string.message_image_save),
                getString(R.string.message_qrcode_image_stored) + " " + filePath, true, true,
                getString(R.string.message_ok), getString(R.string.message_no),
                new DialogHelper.DialogCallback() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.cancel();
                    }
                }, null, null, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 3:
                // Only one permission was requested, so the first result decides. An empty array,
                // as after an interrupted request, counts as a refusal and nothing is saved.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveQrCodeToFile();
                }
                break;
        }
    }
}
