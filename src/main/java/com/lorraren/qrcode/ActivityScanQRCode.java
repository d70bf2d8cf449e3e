package com.lorraren.qrcode;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.SimpleMessageResponse;
import com.lorraren.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Scans a deal's QR code with the camera and reports it with the deal's scheme code
 * ("proscheme_code"); when "rating_required" is set the user rates the deal first. Without a
 * connection the scan is queued (OfflineQrSync) and sent the next time the scanner opens online.
 */
public class ActivityScanQRCode extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int REQUEST_CAMERA = 301;

    private MyApplication app;
    private SharedPreferences prefs;
    private String proschemeCode = "";
    private boolean ratingRequired;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private final QRCodeReader reader = new QRCodeReader();
    // Set once a frame decodes, so later frames are ignored while the code is handled.
    private boolean scanned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);
        app = (MyApplication) getApplication();
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        if (getIntent().getExtras() != null) {
            proschemeCode = getIntent().getStringExtra("proscheme_code");
            ratingRequired = getIntent().getBooleanExtra("rating_required", false);
        }
        surfaceHolder = ((SurfaceView) findViewById(R.id.surfaceview_scan_qrcode)).getHolder();
        surfaceHolder.addCallback(this);

        if (app.isNetworkAvailable()) {
            OfflineQrSync.syncOfflineScans(this);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                AppUtils.showToast(this, getString(R.string.message_camera_permission_scan));
                finish();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    @Override
    protected void onPause() {
        stopCamera();
        super.onPause();
    }

    private void startCamera() {
        if (camera != null || surfaceHolder.getSurface() == null || !surfaceHolder.getSurface().isValid()
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (scanned) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            String code = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            scanned = true;
            onCodeScanned(code);
        } catch (ReaderException e) {
            // No QR code in this frame.
        } finally {
            reader.reset();
        }
    }

    /**
     * A deal that asks for a rating is rated before the scan is sent.
     */
    void onCodeScanned(String code) {
        if (ratingRequired) {
            showRatingDialog(code);
        } else {
            sendScan(code, 0);
        }
    }

    private void showRatingDialog(final String code) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_deal);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.textview_exitapp_exit)).setText(getString(R.string.title_rate_deal));
        ((TextView) dialog.findViewById(R.id.textview_exitapp_confirm)).setText(getString(R.string.message_rate_deal));
        final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);
        dialog.findViewById(R.id.button_exitapp_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratingBar.getRating() == 0) {
                    AppUtils.showToast(ActivityScanQRCode.this, getString(R.string.message_rate_deal));
                    return;
                }
                dialog.dismiss();
                sendScan(code, Math.round(ratingBar.getRating()));
            }
        });
        // Declining the rating drops this scan and goes back to scanning.
        dialog.findViewById(R.id.button_exitapp_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                scanned = false;
            }
        });
        dialog.show();
    }

    /**
     * Sends {"data":code,"schemecode":..,"rating":..}; offline, the code is queued instead.
     */
    private void sendScan(String code, int rating) {
        if (!app.isNetworkAvailable()) {
            OfflineQrSync.queueScan(this, code);
            AppUtils.showToast(this, getString(R.string.message_scan_saved_offline));
            finish();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", code);
            jsonObject.put("schemecode", proschemeCode);
            jsonObject.put("rating", rating);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        app.getApiService().promoCodeScan(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""), "promocodescan", jsonObject.toString(),
                "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""))
                .enqueue(new Callback<SimpleMessageResponse>() {
                    @Override
                    public void onResponse(Call<SimpleMessageResponse> call, Response<SimpleMessageResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().getMessageData() != null) {
                            AppUtils.showToast(ActivityScanQRCode.this, response.body().getMessageData().getMessage());
                            if (response.body().getResultFlag().equals("1")) {
                                finish();
                                return;
                            }
                        }
                        // A rejected code: scan again.
                        scanned = false;
                    }

                    @Override
                    public void onFailure(Call<SimpleMessageResponse> call, Throwable t) {
                        AppUtils.showToast(ActivityScanQRCode.this, getString(R.string.message_scan_failed));
                        scanned = false;
                    }
                });
    }
}
