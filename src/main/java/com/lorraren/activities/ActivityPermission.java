/*
 * Asks for the phone permissions CALL_PHONE, PROCESS_OUTGOING_CALLS and READ_PHONE_STATE when the
 * user taps OK, then opens the dialer screen or the main screen, depending on the "Dialer" launch
 * extra. A tap calls requestCallPermissions, which either goes on at once or starts the system
 * request. The answer comes back in onRequestPermissionsResult under request code 3211. A
 * preference flag records that the request code ran before, so a later tap where no rationale is
 * due also shows a dialog that links to this app's settings page.
 */
package com.lorraren.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lorraren.MainActivity;
import com.lorraren.R;
import com.lorraren.dialer.DialerActivity;

public class ActivityPermission extends AppCompatActivity implements View.OnClickListener {

    /**
     * Stays false when the launch intent has no extras, which sends the user to the main screen.
     */
    private boolean fromDialer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        findViewById(R.id.permission_ok).setOnClickListener(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromDialer = extras.getBoolean("Dialer");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.permission_ok) {
            requestCallPermissions();
        }
    }

    private void requestCallPermissions() {

        // The request is made only when none of the three permissions is granted. If any one of
        // them is already granted, the next screen opens at once.
        if (ContextCompat.checkSelfPermission(ActivityPermission.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ActivityPermission.this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ActivityPermission.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {

            ActivityCompat.requestPermissions(ActivityPermission.this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE}, 3211);

            // No rationale is due both on the very first request and after the user chose not to
            // be asked again. The stored flag tells these cases apart: the dialog appears only
            // once the flag was set by an earlier pass.
            if ((!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE))) {

                final SharedPreferences pref = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
                // The flag is false until the line at the end of this block stores true on the
                // first pass.
                boolean firstLaunch = pref.getBoolean(getString(R.string.pref_permission_call), false);

                if (firstLaunch) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityPermission.this);
                    alertDialog.setTitle(R.string.message_permission_not_granted);
                    alertDialog.setMessage(R.string.message_permission_not_granted_message);
                    alertDialog.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's system details page, where the permissions can be
                            // granted by hand.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            dialog.cancel();
                        }
                    });
                    alertDialog.show();
                }
                pref.edit().putBoolean(getString(R.string.pref_permission_call), true).apply();
            }
        } else {
            openNextScreen();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, for CALL_PHONE, decides. For example, CALL_PHONE granted with
        // READ_PHONE_STATE denied still moves on, while a denied CALL_PHONE leaves the user on
        // this screen.
        if (requestCode == 3211 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openNextScreen();
            }
        }
    }

    private void openNextScreen() {
        // Each branch finishes, so going back from the next screen does not return here.
        if (fromDialer) {
            startActivity(new Intent(this, DialerActivity.class));
            finish();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
