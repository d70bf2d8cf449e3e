package com.lorraren;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.lorraren.utils.AppUtils;

/**
 * The home screen that the start path leads to once the user is registered and logged in.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_CALL_PERMISSION = 111;
    private String pendingNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * Calls the number, asking for the call permission first where it is not granted yet.
     */
    public void startCall(String number) {
        pendingNumber = number;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PERMISSION);
        } else {
            AppUtils.callNumber(this, number);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CALL_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingNumber != null) {
            AppUtils.callNumber(this, pendingNumber);
        }
    }
}
