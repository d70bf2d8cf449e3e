/*
 * Hosts the favourites screen and places phone calls for it. onCreate sets the layout, a toolbar
 * with an up button, and the preferences that remember earlier call-permission requests. startCall
 * stores the number in pendingNumber. Before M it calls at once; from M on it goes through
 * requestCallPermission. When that request returns, onRequestPermissionsResult calls pendingNumber
 * if CALL_PHONE was granted and otherwise only opens it in the dialer. The number has to be stored
 * before the request starts, because the result arrives later in a separate callback that gets no
 * number.
 */
package com.lorraren.favourite;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lorraren.R;
import com.lorraren.utils.AppUtils;

public class ActivityFavourite extends AppCompatActivity {

    /**
     * Same object as this, assigned first in onCreate; setupToolbar and the call helpers pass it
     * as the context.
     */
    private ActivityFavourite activity;
    private SharedPreferences prefs;
    /**
     * Number from the latest startCall, kept until the permission result arrives; empty before any
     * call.
     */
    private String pendingNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setupToolbar, which reads activity when picking the title colour.
        activity = this;
        setContentView(R.layout.activity_favourite);

        setupToolbar();
        // Read by requestCallPermission, so it has to be set before any call to startCall.
        prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

    }

    //<editor-fold defaultstate="collapsed" desc="setupToolbar">
    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_favourite);
        toolbar.setTitle(getString(R.string.menu_favourite));
        toolbar.setTitleTextColor(ContextCompat.getColor(activity, android.R.color.white));
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="onOptionsItemSelected">
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupToolbar arrives as android.R.id.home; the keyboard is
        // hidden before the screen is left.
        if(item.getItemId() == android.R.id.home) {
            AppUtils.hideKeyboard(this);
            onBackPressed();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="startCall">
    public void startCall(String number) {
        // Saved first because on M and later the call may only happen in
        // onRequestPermissionsResult.
        pendingNumber = number;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCallPermission();
        } else {
            AppUtils.callNumber(activity, number);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="requestCallPermission">
    private void requestCallPermission() {
        // The request is made when the call permission is missing. Once it is granted, the call
        // is placed immediately.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // onRequestPermissionsResult matches request code 111. CALL_PHONE is first in the
            // array, so its outcome is grantResults[0].
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                    Manifest.permission.READ_PHONE_STATE}, 111);
            // The rationale check is false both on the very first request and after a permanent
            // refusal. The stored flag tells these apart, so the dialog appears only when an
            // earlier pass already set the flag.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                if (prefs.getBoolean(getString(R.string.pref_permission_call), false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.message_permission_not_granted);
                    builder.setMessage(R.string.message_permission_not_granted_message);
                    builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                // Save a boolean value so that the dialog will be displayed in future.
                prefs.edit().putBoolean(getString(R.string.pref_permission_call), true).apply();
            }
        } else {
            // Permission already held: no request is made and the saved number is called directly.
            AppUtils.callNumber(activity, pendingNumber);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="onRequestPermissionsResult">
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 111: {
                // An empty grantResults or a refused CALL_PHONE falls back to dialNumber with the
                // same saved number.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.callNumber(activity, pendingNumber);
                } else {
                    AppUtils.dialNumber(activity, pendingNumber);
                }
            }
        }
    }
    //</editor-fold>
}
