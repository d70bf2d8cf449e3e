/*
 * Hosts ContactsSelectedFragment under a toolbar and places phone calls for it behind the runtime
 * CALL_PHONE permission. placeCall stores the number in pendingNumber, then either calls at once
 * or requests permissions. onRequestPermissionsResult later makes the call or falls back to
 * dialing with that same number. The result handler also serves request codes 2724, 101 and 112,
 * which this class does not request itself. For these it starts ActivityNativeCard's contact
 * intent, broadcasts the permission outcome, or opens DialerActivity.
 */
package com.lorraren.contactsselected;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.dialer.DialerActivity;
import com.lorraren.nativecard.ActivityNativeCard;
import com.lorraren.utils.AppUtils;

public class ActivityContactsSelected extends AppCompatActivity{

    private MyApplication app;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Kept across the asynchronous permission prompt so the result callback knows which number to
     * call or dial; each placeCall overwrites it.
     */
    private String pendingNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_selected);
        // Clears the window background so only the layout draws behind the content.
        getWindow().setBackgroundDrawable(null);
        app = (MyApplication) getApplicationContext();
        context = this;
        prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        setupToolbar();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ContactsSelectedFragment contactsSelectedFragment = new ContactsSelectedFragment();
        // Added under a tag from string resources so the fragment can be found by that tag later.
        fragmentTransaction.add(R.id.fragment_container, contactsSelectedFragment, getString(R.string.tagHomeContactsSelected));
        fragmentTransaction.commit();

    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.appbar_contacts_selected);
        toolbar.setTitle(context.getString(R.string.text_call_reminder));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    public void placeCall(String number) {

        pendingNumber = number;
        // Below Android M, permissions are granted at install, so the call goes straight through.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestCallPermissions();
        else
            AppUtils.callNumber(context, pendingNumber);
    }

    private void requestCallPermissions() {
        // A request is made whenever the call permission is missing. If it is granted, the call
        // goes ahead immediately.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(ActivityContactsSelected.this, Manifest.permission.CALL_PHONE)) {
            // All three permissions are requested under code 111, but the result handler checks
            // only the first one, CALL_PHONE.
            ActivityCompat.requestPermissions(ActivityContactsSelected.this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE}, 111);
            // The rationale check is false both before the first request and after the user chose
            // not to be asked again. On the first ask the flag is false, so no dialog appears and
            // the flag is saved. After a plain denial the rationale is true and this block is
            // skipped. After a permanent denial it is false with the flag set, so the settings
            // dialog appears.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(ActivityContactsSelected.this, Manifest.permission.CALL_PHONE)) {
                // Once the call permission has been asked before, point the user to the app settings
                boolean hasPermissionCallAsked = prefs.getBoolean(getString(R.string.pref_permission_call), false);
                if (hasPermissionCallAsked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityContactsSelected.this);
                    builder.setTitle(R.string.message_permission_not_granted);
                    builder.setMessage(R.string.message_permission_not_granted_message);
                    builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The package: URI opens this app's own details page in system
                            // settings.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            dialog.cancel();
                        }
                    });
                    builder.show();

                }
                prefs.edit().putBoolean(getString(R.string.pref_permission_call), true).apply();
            }
        } else {
            AppUtils.callNumber(context, pendingNumber);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 111:
                // An empty result array, as when the request is interrupted, is treated like a
                // denial and falls back to dialNumber.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.callNumber(context, pendingNumber);
                } else {
                    AppUtils.dialNumber(context, pendingNumber);
                }
                break;
            case 2724:
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Launches ActivityNativeCard's contact intent with request code 3211 only on
                    // grant; a denial does nothing.
                    startActivityForResult(ActivityNativeCard.createContactIntentSimple(this, false, null,""), 3211);
                }
                break;
            case 101:
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The outcome is broadcast in both branches, differing only in the "isgranted"
                    // extra, so listeners hear about denials too.
                    Intent mIntent = new Intent(context.getString(R.string.broadcastIsGrantedReadLog));
                    mIntent.putExtra("isgranted", true);
                    app.getBroadcastManager().sendBroadcast(mIntent);
                }
                else {
                    Intent mIntent = new Intent(context.getString(R.string.broadcastIsGrantedReadLog));
                    mIntent.putExtra("isgranted", false);
                    app.getBroadcastManager().sendBroadcast(mIntent);
                }
                break;
            case 112:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Opens DialerActivity only when granted; a denial leaves the user on this
                    // screen.
                    Intent intent = new Intent(ActivityContactsSelected.this, DialerActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
