/*
 * Runs the settings screen, which has four preference switches, a nearby-location switch and three
 * expandable lists of links and actions. A change to notification, sound, people-you-may-know or
 * caller ID posts all four current values to the API service. The shared preferences are written
 * only when the server answers with flag "1"; otherwise per-switch changed flags let
 * revertSwitches flip the touched switch back. Turning nearby on goes through runtime permissions,
 * a location-settings check and a fused-location client, then posts the first fix. Turning it off
 * posts zero coordinates. One progressDialog field is shared by the backup, settings, GPS and
 * offers flows, and cached latitude and longitude let a later enable reuse the first fix.
 */
package com.lorraren.settings;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityVersionAndLicense;
import com.lorraren.interfaces.SettingsChangeListener;
import com.lorraren.employeedirectory.ActivityCompanyDirectory;
import com.lorraren.myreward.ActivityClaimLorraRen;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.pojo.EmptyResponse;
import com.lorraren.pojo.OffersResponse;
import com.lorraren.pojo.ResultFlagHolder;
import com.lorraren.recovery.ActivityRecoveryNewNumber;
import com.lorraren.services.VCFIntentService;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.DialogHelper;
import com.lorraren.utils.LocationTracker;
import com.lorraren.utils.NestedExpandableListView;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own GoogleApiClient connection and failure callback and its own fused
 * LocationListener. It also passes itself to each SettingsAdapter through setSettingsListener,
 * which stores it in the settingsListener field.
 */
public class ActivitySettings extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, SettingsChangeListener {
    /**
     * Request code for the location permission request made in requestLocationPermission, matched
     * in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_GPS = 222;
    /**
     * Request code for the phone-state permission request made in setCallerIdEnabled.
     * onRequestPermissionsResult answers it by storing the caller ID preference and setting the
     * switch.
     */
    private static final int REQUEST_CODE_CALL = 2002;
    /**
     * Passed to startResolutionForResult for the location-settings prompt. onActivityResult does
     * not compare requestCode, so it re-checks the GPS provider after any returned result.
     */
    private static final int REQUEST_LOCATION = 199;

    private Switch notificationSwitch;
    private Switch mayKnowSwitch;
    private Switch notificationSoundSwitch;
    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    private RelativeLayout mainLayout;
    private NestedExpandableListView accountList;
    private Switch callerIdSwitch;
    private Context context;
    private MyApplication app;
    /**
     * These changed flags mark which switch the user just touched. Each change listener sets its
     * own flag. The flags are cleared together, either in settingsCallback when the server stores
     * the change or in revertSwitches.
     */
    private boolean notificationChanged = false;
    private boolean soundChanged = false;
    private boolean callerIdChanged = false;
    private boolean mayKnowChanged = false;
    private LocalBroadcastManager broadcastManager;
    private SettingsChangeListener settingsListener;
    /**
     * Handler on which stopLocationTask may be queued. Every GPS toggle path removes that runnable
     * and nulls the field before toggling, so a queued reconnect cannot run after the user's
     * latest choice.
     */
    private Handler handler;
    private Switch gpsSwitch;
    private GoogleApiClient googleClient;
    private LocationRequest locationRequest;
    /**
     * Once this holds a location, onConnected skips the last-location lookup entirely.
     */
    private Location currentLocation;
    private String lastUpdateTime;
    /**
     * The latest setGPS request, kept so the Cancel button on the GPS progress dialog can cancel
     * it.
     */
    Call<EmptyResponse> gpsCall;
    /**
     * Built once by buildNearbyClient. Because of the null check there, the location-settings
     * prompt can be raised at most once per activity instance.
     */
    private GoogleApiClient settingsClient;
    /**
     * Child positions follow the order of the about list built in setupViews: 0 contact us, 1 FAQ,
     * 2 grievances, 3 terms, 4 upcoming features, 5 user guide, 6 version and licences. The eighth
     * entry, position 7, falls to default and does nothing. Positions 0 to 4 need a network
     * connection; the guide and licence screens open offline. Returning false reports the click as
     * not consumed.
     */
    private final ExpandableListView.OnChildClickListener aboutListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            switch (childPosition) {
                case 0:
                    if (app.isNetworkAvailable()) {
                        startActivity(new Intent(ActivitySettings.this, ActivityContactUs.class));
                    } else {
                        app.showNoConnectionDialog(ActivitySettings.this);
                    }
                    break;
                case 1:
                    if (app.isNetworkAvailable()) {
                        // The same key_is_faq extra carries a different value ("faq", "terms",
                        // "upcoming_feature") for the one website display screen.
                        startActivity(new Intent(ActivitySettings.this, ActivityWebsiteDisplay.class).putExtra("key_is_faq", "faq"));
                    } else {
                        app.showNoConnectionDialog(ActivitySettings.this);
                    }
                    break;
                case 2:
                    if (app.isNetworkAvailable()) {
                        // The confirm button opens an email compose to a single grievance address,
                        // with an empty subject and body. Cancel only dismisses the dialog.
                        AppUtils.showDialog(ActivitySettings.this, getString(R.string.text_grievances), getString(R.string.message_grievances),
                                true, false, getString(R.string.text_grievances), getString(R.string.text_cancel), new DialogHelper.DialogCallback() {
                                    @Override
                                    public void onClick(Dialog dialog) {
                                        String[] toReceipient = {"grievance@helpdesk.example"};
                                        AppUtils.sendEmail(context, toReceipient, "", "");
                                    }
                                }, new DialogHelper.ButtonClickListener() {
                                    @Override
                                    public void onClick(Dialog dialog) {
                                        dialog.dismiss();
                                    }
                                }, null);
                    } else {
                        app.showNoConnectionDialog(ActivitySettings.this);
                    }
                    break;
                case 3:
                    if (app.isNetworkAvailable()) {
                        startActivity(new Intent(ActivitySettings.this, ActivityWebsiteDisplay.class).putExtra("key_is_faq", "terms"));
                    } else {
                        app.showNoConnectionDialog(ActivitySettings.this);
                    }
                    break;
                case 4:
                    if (app.isNetworkAvailable()) {
                        startActivity(new Intent(ActivitySettings.this, ActivityWebsiteDisplay.class).putExtra("key_is_faq", "upcoming_feature"));
                    } else {
                        app.showNoConnectionDialog(ActivitySettings.this);
                    }
                    break;
                case 5:
                    startActivity(new Intent(ActivitySettings.this, ActivityUserGuide.class));
                    break;
                case 6:
                    startActivity(new Intent(ActivitySettings.this, ActivityVersionAndLicense.class));
                    break;
                default:
                    break;
            }
            return false;
        }
    };
    /**
     * Positions follow the account list order: 0 change number, 1 delete account, 2 the third
     * entry. setupViews adds that third entry only when pref_my_shark_id is non-empty, so case 2
     * can only be reached in that state.
     */
    private final ExpandableListView.OnChildClickListener accountListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            switch (childPosition) {
                case 0:
                    if (app.isNetworkAvailable()) {
                        startActivity(new Intent(ActivitySettings.this, ActivityRecoveryNewNumber.class).putExtra("key_is_change_number", true));
                    } else {
                        app.showNoConnectionDialog(ActivitySettings.this);
                    }
                    break;
                case 1:
                    if (app.isNetworkAvailable()) {
                        startActivity(new Intent(ActivitySettings.this, ActivityDeleteAccount.class));
                    } else {
                        app.showNoConnectionDialog(ActivitySettings.this);
                    }
                    break;
                case 2:
                    // The list stays disabled until offersCallback finishes or fetchNewOffers
                    // finds no network. This blocks a second tap from starting a parallel offers
                    // request.
                    accountList.setEnabled(false);
                    fetchNewOffers();

                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Position 0 asks for confirmation, then starts the phonebook backup service. Position 1 opens
     * the list of stored backups. The feature report for position 1 is sent before the network
     * check, so it is recorded even when offline.
     */
    private final ExpandableListView.OnChildClickListener backupListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            switch (childPosition) {

                case 0:
                    // Only this case guards against a null app. The other listeners call app
                    // directly.
                    if (app != null && app.isNetworkAvailable()) {
                        AppUtils.showDialog(ActivitySettings.this, context
                                        .getString(R.string.message_backup_link_title),
                                getString(R.string.message_backup_phonebook_message), true,
                                false, "Yes", "No", new DialogHelper.DialogCallback() {
                                    @Override
                                    public void onClick(final Dialog dialog) {
                                        FeatureUsageReporter.reportFeature(ActivitySettings.this, "backupcontact");
                                        // The network is checked again on confirm because the
                                        // connection can drop while the confirmation dialog is
                                        // open.
                                        if (app.isNetworkAvailable()) {
                                            progressDialog = new ProgressDialog(context);
                                            progressDialog.setMessage(getString(R.string.message_backup_database));
                                            progressDialog.setCancelable(false);
                                            progressDialog.setCanceledOnTouchOutside(false);
                                            // Only showing the dialog depends on the activity
                                            // being alive. The backup service below starts either
                                            // way.
                                            if (context != null && !isFinishing()) {
                                                progressDialog.show();
                                            }
                                            // backupReceiver, registered in setupViews, dismisses
                                            // this progress dialog when the done broadcast
                                            // arrives.
                                            Intent intent = new Intent(context, VCFIntentService.class);
                                            intent.putExtra("key_isFromSetting", true);
                                            startService(intent);
                                        } else {
                                            app.showNoConnectionDialog(ActivitySettings.this);
                                        }
                                        dialog.dismiss();
                                    }
                                }, new DialogHelper.ButtonClickListener() {
                                    @Override
                                    public void onClick(final Dialog dialog) {
                                        dialog.dismiss();
                                    }
                                }, null);

                    } else {
                        if (app != null) {
                            app.showNoConnectionDialog(ActivitySettings.this);
                        }
                    }
                    break;

                case 1:
                    FeatureUsageReporter.reportFeature(ActivitySettings.this, "downloadbackup");
                    if (app.isNetworkAvailable()) {
                        startActivity(new Intent(ActivitySettings.this, ActivityBackupPhonebookList.class));
                    } else {
                        app.showNoConnectionDialog(ActivitySettings.this);
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    };
    /**
     * Dismisses any showing progress dialog, then shows the broadcast's message extra in a
     * snackbar. If the extra is absent the message is null and is passed on as is.
     */
    private final BroadcastReceiver backupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            String message = intent.getStringExtra("key_broadcast_backup_message");
            AppUtils.showSnackBar(ActivitySettings.this, message);
        }
    };
    /**
     * One callback serves all four switch posts. On flag "1" it saves the notification, sound and
     * may-know switch states and clears the changed flags. The caller ID preference is not written
     * here; setCallerIdEnabled and the permission result own it. A missing body, HTTP error,
     * network failure or any other flag makes revertSwitches undo the touched switch and shows a
     * generic error.
     */
    private final Callback<ResultFlagHolder> settingsCallback = new Callback<ResultFlagHolder>() {
        @Override
        public void onResponse(Call<ResultFlagHolder> call, Response<ResultFlagHolder> response) {
            if (context == null)
                return;
            ResultFlagHolder resultFlagHolder = response.body();
            if (response.isSuccessful() && resultFlagHolder != null) {

                // The flag is compared case-insensitively, so "1" is the only accepted value. An
                // empty or missing flag goes to the revert branch.
                if (!TextUtils.isEmpty(resultFlagHolder.getResultFlag()) && resultFlagHolder.getResultFlag().equalsIgnoreCase("1")) {
                    if (notificationSwitch.isChecked()) {
                        prefs.edit().putBoolean(getString(R.string.pref_notification), true).apply();
                    } else {
                        prefs.edit().putBoolean(getString(R.string.pref_notification), false).apply();
                    }
                    if (notificationSoundSwitch.isChecked()) {
                        prefs.edit().putBoolean(getString(R.string.pref_notification_sound), true).apply();
                    } else {
                        prefs.edit().putBoolean(getString(R.string.pref_notification_sound), false).apply();
                    }
                    if (mayKnowSwitch.isChecked()) {
                        prefs.edit().putBoolean(getString(R.string.pref_mayknow), true).apply();
                    } else {
                        prefs.edit().putBoolean(getString(R.string.pref_mayknow), false).apply();
                    }
                    notificationChanged = false;
                    callerIdChanged = false;
                    soundChanged = false;
                    mayKnowChanged = false;

                } else {
                    revertSwitches();
                    AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                }
            } else {
                revertSwitches();
                AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<ResultFlagHolder> call, Throwable t) {
            revertSwitches();
            AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
        }
    };
    /**
     * Runs connectLocationClient when posted. Each GPS path removes it from handler before acting.
     */
    private final Runnable stopLocationTask = new Runnable() {
        @Override
        public void run() {
            connectLocationClient();
        }
    };
    /**
     * Set in onConnected when there is no last known location, so that onResume restarts fused
     * updates. Cleared each time connectLocationClient builds a new client.
     */
    private Boolean reconnectOnResume = false;
    /**
     * 0,0 is read in connectLocationClient as "no fix yet". After the first fix, for example 12.97
     * and 77.59, turning nearby off and on again posts those cached values without a new location
     * lookup.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Lets only the first non-null update post a location. Later updates only refresh
     * currentLocation and lastUpdateTime.
     */
    private boolean locationReceived = false;
    /**
     * A message is taken only when the flag is "1" and the offers list is non-empty. A non-empty
     * message goes to showClaimResult(false, message), which shows it in a dialog. An empty
     * message, including one left empty by a non-"1" flag, an empty offers list or an HTTP error,
     * calls showClaimResult(true, ""), which opens the claim screen. For example, a response with
     * flag "1" and zero offers opens the claim screen.
     */
    private final Callback<OffersResponse> offersCallback = new Callback<OffersResponse>() {
        @Override
        public void onResponse(Call<OffersResponse> call, Response<OffersResponse> response) {
            if (context == null) {
                return;
            }
            // Re-enables the list that accountListener disabled before the request.
            accountList.setEnabled(true);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String message = "";

            OffersResponse offersResponse = response.body();
            if (response.isSuccessful() && offersResponse != null && !TextUtils.isEmpty(offersResponse.getResultFlag()) && offersResponse.getResultFlag().equals("1")) {

                if (offersResponse.getData() != null &&
                        offersResponse.getData().getOffers() != null &&
                        offersResponse.getData().getOffers().size() > 0) {

                    message = offersResponse.getData().getMessage();

                    for (OffersResponse.OfferItem item : offersResponse.getData().getOffers()) {
                        if (item.getOfferCode().equalsIgnoreCase("claimsharkid") &&
                                String.valueOf(item.isActive()).equalsIgnoreCase("true")) {
                            break;
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(message)) {
                showClaimResult(false, message);
            } else {
                showClaimResult(true, message);
            }
        }

        @Override
        public void onFailure(Call<OffersResponse> call, Throwable t) {
            accountList.setEnabled(true);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            showClaimResult(false, null);
        }
    };
    private Call<OffersResponse> offersCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Clears the window background so that only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);

        app = (MyApplication) getApplicationContext();
        context = this;
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        setupToolbar();
        setupViews();
        showVersion();
    }

    /**
     * Finds the views, builds the three expandable lists, and loads switch states from preferences
     * before attaching the change listeners. It also wires the row taps and registers the backup
     * broadcast receiver.
     */
    private void setupViews() {

        findViewById(R.id.exportDatabase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.showNoConnectionDialog(context);
            }
        });

        notificationSwitch = (Switch) findViewById(R.id.switchNotification);
        mayKnowSwitch = (Switch) findViewById(R.id.switchMayKnow);
        notificationSoundSwitch = (Switch) findViewById(R.id.switchNotificationSound);
        callerIdSwitch = (Switch) findViewById(R.id.switch_caller);
        // The caller ID and GPS switches ignore direct taps; their row layouts handle the taps and
        // run permission checks first. Calls to setChecked from code still fire any attached
        // change listener.
        callerIdSwitch.setClickable(false);
        gpsSwitch = (Switch) findViewById(R.id.switch_gps);
        gpsSwitch.setClickable(false);
        RelativeLayout notificationLayout = (RelativeLayout) findViewById(R.id.relativeLayoutNotification);
        RelativeLayout mayKnowLayout = (RelativeLayout) findViewById(R.id.relativeLayoutMayKnow);
        RelativeLayout notificationSoundLayout = (RelativeLayout) findViewById(R.id.relativeLayoutNotificationSound);
        RelativeLayout callerIdLayout = (RelativeLayout) findViewById(R.id.relativeLayout_caller);
        RelativeLayout gpsLayout = (RelativeLayout) findViewById(R.id.relativeLayout_gps);
        RelativeLayout employeeDirectoryLayout = (RelativeLayout) findViewById(R.id.relative_employee_dir);
        employeeDirectoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivitySettings.this, ActivityCompanyDirectory.class));
            }
        });
        mainLayout = (RelativeLayout) findViewById(R.id.relative_setting_main);

        accountList = (NestedExpandableListView) findViewById(R.id.fragment_explst_my_account);
        HashMap<String, List<String>> moreLists = new HashMap<>();
        // The third account entry exists only when the stored id is non-empty. This decides
        // whether accountListener's case 2 is reachable.
        if (!TextUtils.isEmpty(prefs.getString(getString(R.string.pref_my_shark_id), ""))) {
            moreLists.put(getString(R.string.text_my_account), Arrays.asList(getString(R.string.text_change_number),
                    getString(R.string.text_delete_account), getString(R.string.text_change_my_lorraren)));
        } else {
            moreLists.put(getString(R.string.text_my_account), Arrays.asList(getString(R.string.text_change_number),
                    getString(R.string.text_delete_account)));
        }
        // Each list has a single group whose title is also its key in the children map. The
        // adapter looks up children by that title, so the key and the group string must match
        // exactly.
        BaseExpandableListAdapter myAccountAdapter
                = new SettingsAdapter(this, Collections.singletonList(getString(R.string.text_my_account)), moreLists);

        ((SettingsAdapter)myAccountAdapter).setSettingsListener(this);
        accountList.setAdapter(myAccountAdapter);

        NestedExpandableListView aboutList = (NestedExpandableListView) findViewById(R.id.fragment_explst_about_the_help);
        HashMap<String, List<String>> aboutLists = new HashMap<>();
        // This list has eight children, but aboutListener handles only positions 0 to 6.
        aboutLists.put(getString(R.string.text_about_and_help), Arrays.asList(getString(R.string.text_complaints),
                getString(R.string.text_faq), getString(R.string.text_grievances),
                getString(R.string.header_termsconditions), getString(R.string.text_upcoming_feature),
                getString(R.string.text_user_guide), getString(R.string.text_version_licences),
                getString(R.string.visit_us_at)));

        BaseExpandableListAdapter aboutAdapter
                = new SettingsAdapter(this, Collections.singletonList(getString(R.string.text_about_and_help)), aboutLists);

        ((SettingsAdapter) aboutAdapter).setSettingsListener(this);
        aboutList.setAdapter(aboutAdapter);
        aboutList.setOnChildClickListener(aboutListener);

        accountList.setOnChildClickListener(accountListener);


        // Defaults when nothing is stored: notifications off, may-know on, sound on, GPS off.
        // These states are applied before the listeners below are attached, so loading them does
        // not post anything to the server.
        boolean notificationEnabled = prefs.getBoolean(getString(R.string.pref_notification), false);
        notificationSwitch.setChecked(notificationEnabled);
        boolean mayKnow = prefs.getBoolean(getString(R.string.pref_mayknow), true);
        mayKnowSwitch.setChecked(mayKnow);
        boolean notificationSoundEnabled = prefs.getBoolean(getString(R.string.pref_notification_sound), true);
        notificationSoundSwitch.setChecked(notificationSoundEnabled);
        // isCallerIdEnabled may also rewrite the stored caller ID preference to match the
        // permissions currently held.
        callerIdSwitch.setChecked(isCallerIdEnabled());
        boolean gpsEnabled = prefs.getBoolean(getString(R.string.pref_set_gps_location), false);
        gpsSwitch.setChecked(gpsEnabled);

        // Each listener marks only its own flag but sends all four current switch values, so every
        // post carries the full setting set. The switch being changed contributes isChecked,
        // because the listener receives its new state directly.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notificationChanged = true;
                updateNotificationSettings(isChecked, notificationSoundSwitch.isChecked(), callerIdSwitch.isChecked(), mayKnowSwitch.isChecked());

            }
        });

        mayKnowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mayKnowChanged = true;
                updateNotificationSettings(notificationSwitch.isChecked(), notificationSoundSwitch.isChecked(), callerIdSwitch.isChecked(), isChecked);

            }
        });

        notificationSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                soundChanged = true;
                updateNotificationSettings(notificationSwitch.isChecked(), isChecked, callerIdSwitch.isChecked(), mayKnowSwitch.isChecked());
            }
        });

        callerIdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                callerIdChanged = true;
                updateNotificationSettings(notificationSwitch.isChecked(), notificationSoundSwitch.isChecked(), isChecked, mayKnowSwitch.isChecked());
            }
        });

        // A row tap toggles the switch, which fires that switch's change listener and posts to the
        // server.
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notificationSwitch.isChecked()) {
                    notificationSwitch.setChecked(false);
                } else {
                    notificationSwitch.setChecked(true);
                }
            }
        });

        mayKnowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mayKnowSwitch.isChecked()) {
                    mayKnowSwitch.setChecked(false);
                } else {
                    mayKnowSwitch.setChecked(true);
                }
            }
        });

        notificationSoundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notificationSoundSwitch.isChecked()) {
                    notificationSoundSwitch.setChecked(false);
                } else {
                    notificationSoundSwitch.setChecked(true);
                }
            }
        });

        // The caller ID row goes through setCallerIdEnabled instead of toggling the switch. This
        // way permissions are checked before the switch moves. Turning it on sends two feature
        // reports.
        callerIdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerIdSwitch.isChecked()) {
                    setCallerIdEnabled(false);
                } else {
                    FeatureUsageReporter.reportFeature(ActivitySettings.this, "switchoncallerid");
                    FeatureUsageReporter.reportFeature(ActivitySettings.this, "activatecallerid");
                    setCallerIdEnabled(true);
                }
            }
        });

        // Both branches drop any queued stopLocationTask before toggling, so a pending reconnect
        // cannot undo this choice.
        gpsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gpsSwitch.isChecked()) {
                    FeatureUsageReporter.reportFeature(context, "inactivatenearby");
                    if (handler != null) {
                        handler.removeCallbacks(stopLocationTask);
                        handler = null;
                    }
                    toggleGps(false);
                } else {
                    FeatureUsageReporter.reportFeature(ActivitySettings.this, "activatenearby");
                    if (handler != null) {
                        handler.removeCallbacks(stopLocationTask);
                        handler = null;
                    }
                    toggleGps(true);
                }
            }
        });

        // The receiver is registered on the application's local broadcast manager here and
        // unregistered in onDestroy. Both calls must use the same manager.
        broadcastManager = app.getBroadcastManager();
        broadcastManager.registerReceiver(backupReceiver, new IntentFilter(getString(R.string.broadcastBackupContactsServiceDone)));

        // The backup list has two children, matching backupListener's positions 0 (create backup)
        // and 1 (download backup).
        NestedExpandableListView backupLists = (NestedExpandableListView) findViewById(R.id.fragment_explst_backup);
        HashMap<String, List<String>> backupList = new HashMap<>();
        backupList.put(getString(R.string.text_backup), Arrays.asList(getString(R.string.text_backup_phonebook),
                getString(R.string.text_backup_download)));

        BaseExpandableListAdapter backupsAdapter
                = new SettingsAdapter(this, Collections.singletonList(getString(R.string.text_backup)), backupList);

        ((SettingsAdapter) aboutAdapter).setSettingsListener(this);
        backupLists.setAdapter(backupsAdapter);
        backupLists.setOnChildClickListener(backupListener);
    }

    /**
     * Returns true only when the stored preference (default true) is on and the permission test
     * passes. The preference is turned off only when both phone permissions are missing. Example:
     * the preference is on, outgoing-call permission is granted and phone-state is denied; the &&
     * test is false, so the preference is rewritten as true and the method returns true.
     */
    private boolean isCallerIdEnabled() {
        if (prefs.getBoolean(getString(R.string.pref_set_caller_id), true)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {

                prefs.edit().putBoolean(getString(R.string.pref_set_caller_id), false).apply();
                return false;
            } else {
                prefs.edit().putBoolean(getString(R.string.pref_set_caller_id), true).apply();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Uses the same both-missing test as isCallerIdEnabled. When permissions are missing it
     * requests both under REQUEST_CODE_CALL; the answer arrives in onRequestPermissionsResult.
     * When no rationale should be shown, the preference is cleared and the switch unchecked at
     * once, after an alert if the preference was on. In the other missing-permission case the
     * switch is left as it is until the permission result arrives.
     */
    private void setCallerIdEnabled(boolean enabled) {
        if (enabled) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS,
                                Manifest.permission.READ_PHONE_STATE},
                        REQUEST_CODE_CALL);

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    if (prefs.getBoolean(getString(R.string.pref_set_caller_id), false)) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setTitle(R.string.message_permission_not_granted);
                        alertDialog.setMessage(R.string.message_permission_not_granted_message);
                        alertDialog.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        if (context != null && !isFinishing()) {
                            alertDialog.show();
                        }
                    }
                    prefs.edit().putBoolean(getString(R.string.pref_set_caller_id), false).apply();
                    callerIdSwitch.setChecked(false);
                }
            } else {
                // With permissions held, it checks the overlay permission before storing the
                // preference and checking the switch. setChecked fires the caller ID listener,
                // which posts the settings.
                AppUtils.checkOverlayPermission(this);
                prefs.edit().putBoolean(getString(R.string.pref_set_caller_id), true).apply();
                callerIdSwitch.setChecked(true);
            }
        } else {
            prefs.edit().putBoolean(getString(R.string.pref_set_caller_id), false).apply();
            callerIdSwitch.setChecked(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacks(stopLocationTask);
            handler = null;
        }
        broadcastManager.unregisterReceiver(backupReceiver);
    }

    private void setupToolbar() {
        // Reads the context field for the title color, so this must run after onCreate assigns
        // context.
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_setting);
        toolbar.setTitle(getString(R.string.menu_settings));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts the four flags as JSON through setMobileSetting, with device id, app id and token
     * taken from prefs ("" when absent). The result arrives in settingsCallback. Without a network
     * connection it reverts the touched switch and shows the no-connection dialog.
     */
    private void updateNotificationSettings(boolean pNotification, boolean sNotification,
                                            boolean cNotification, boolean mayknow) {
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_setting_notification));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            app.getApiService().setMobileSetting(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "setmobilesetting",
                    buildNotificationJson(pNotification, sNotification,
                            cNotification, mayknow),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")).enqueue(settingsCallback);

        } else {
            revertSwitches();
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Example: (true, false, true, true) gives an object where pushnotificationallow,
     * calleridallow and peopleyoumayknowallow are true and notificationsoundallow is false. If put
     * throws, the error is printed and the JSON built so far is returned.
     */
    private String buildNotificationJson(boolean pNotification, boolean sNotification,
                                         boolean cNotification, boolean mayknow) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pushnotificationallow", pNotification);
            jsonObject.put("notificationsoundallow", sNotification);
            jsonObject.put("calleridallow", cNotification);
            jsonObject.put("peopleyoumayknowallow", mayknow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Flips back every switch whose changed flag is set, then clears all four flags. The flags are
     * set only by the change listeners and cleared here or when the server stores the change. Each
     * setChecked below runs that switch's change listener again.
     */
    private void revertSwitches() {
        if (notificationChanged) {
            if (notificationSwitch.isChecked()) {
                notificationSwitch.setChecked(false);
            } else {
                notificationSwitch.setChecked(true);
            }
        }
        if (soundChanged) {
            if (notificationSoundSwitch.isChecked()) {
                notificationSoundSwitch.setChecked(false);
            } else {
                notificationSoundSwitch.setChecked(true);
            }
        }
        if (callerIdChanged) {
            if (callerIdSwitch.isChecked()) {
                callerIdSwitch.setChecked(false);
            } else {
                callerIdSwitch.setChecked(true);
            }
        }
        if (mayKnowChanged) {
            if (mayKnowSwitch.isChecked()) {
                mayKnowSwitch.setChecked(false);
            } else {
                mayKnowSwitch.setChecked(true);
            }
        }
        notificationChanged = false;
        callerIdChanged = false;
        soundChanged = false;
        mayKnowChanged = false;
    }

    /**
     * Asks for both location permissions unless both are held. Otherwise it hands back to
     * toggleGps(true).
     */
    private void requestLocationPermission() {
        // Uses ||, so missing either location permission triggers a request for both. The answer
        // returns to onRequestPermissionsResult under REQUEST_CODE_GPS.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_GPS);
        } else {
            if (handler != null) {
                handler.removeCallbacks(stopLocationTask);
                handler = null;
            }
            toggleGps(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Both location permissions must be granted to continue. A result array of
            // any length other than two is ignored.
            case REQUEST_CODE_GPS:
                if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    toggleGps(true);
                }
                break;

            case REQUEST_CODE_CALL:
                // Only grantResults[0] is read. That is PROCESS_OUTGOING_CALLS, the first entry in
                // the array setCallerIdEnabled requests.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.checkOverlayPermission(this);
                    prefs.edit().putBoolean(getString(R.string.pref_set_caller_id), true).apply();
                    callerIdSwitch.setChecked(true);
                } else {
                    prefs.edit().putBoolean(getString(R.string.pref_set_caller_id), false).apply();
                    callerIdSwitch.setChecked(false);
                }
        }
    }

    /**
     * Turning off posts isset false with "0","0" and unchecks the switch right away. Turning on
     * never checks the switch itself; the switch is checked only once a location is posted from
     * onConnected, onLocationChanged or connectLocationClient.
     */
    private void toggleGps(boolean enabled) {
        if (!enabled) {
            if (handler != null) {
                handler.removeCallbacks(stopLocationTask);
                handler = null;
            }
            updateGpsSetting(false, "0", "0");
            gpsSwitch.setChecked(false);
        } else {
            // Runtime location permissions apply only above LOLLIPOP_MR1 (API 22). On API 23 and
            // later the permissions are checked first; on API 22 and earlier this goes straight to
            // connecting.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                    requestLocationPermission();
                } else {
                    connectLocationClient();
                }

            } else {
                connectLocationClient();
            }
        }
    }

    /**
     * connect() in connectLocationClient returns before onConnected runs, so this request is set
     * by the time startLocationUpdates uses it.
     */
    private void createLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        // Use high accuracy
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    private void startLocationUpdates() {
        // Requests updates only when both location permissions are held; otherwise it does
        // nothing.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, locationRequest, this);
        }
    }

    private void stopLocationUpdates() {
        // Its only caller, onPause, checks that the client is connected before calling it.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleClient, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location updates are paused in onPause() while the client stays connected;
        // resume them here if a location fix is still pending.

        if (googleClient != null) {
            if (googleClient.isConnected()) {
                if (reconnectOnResume) {
                    startLocationUpdates();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop location updates, but don't disconnect the GoogleApiClient object.
        if (googleClient != null) {
            if (googleClient.isConnected()) {
                stopLocationUpdates();
            }
        }
    }

    @Override
    protected void onStop() {
        if (googleClient != null)
            googleClient.disconnect();
        super.onStop();

    }

    @Override
    public void onConnected(Bundle bundle) {
        if (currentLocation == null) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleClient);
                // Stores the time of day in the default locale's format. The value is only kept,
                // never read, in this file.
                lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                if (currentLocation != null) {
                    latitude = currentLocation.getLatitude();
                    longitude = currentLocation.getLongitude();
                    updateGpsSetting(true, currentLocation.getLatitude() + "", currentLocation.getLongitude() + "");
                    gpsSwitch.setChecked(true);
                } else {
                    reconnectOnResume = true;
                    startLocationUpdates();
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        if (currentLocation != null && !locationReceived) {
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();
            locationReceived = true;
            updateGpsSetting(true, currentLocation.getLatitude() + "", currentLocation.getLongitude() + "");
            gpsSwitch.setChecked(true);

        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        googleClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * When the tracker reports location as available and no fix is cached, it builds and connects
     * a new fused client. When a fix is cached, it posts that fix. When the tracker reports
     * location as unavailable, it raises the location-settings prompt instead.
     */
    private void connectLocationClient() {
        LocationTracker gpsTracker = new LocationTracker(this);
        if (gpsTracker.isAvailable()) {
            if (latitude == 0 && longitude == 0) {
                googleClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
                googleClient.connect();
                reconnectOnResume = false;
                lastUpdateTime = "";
                createLocationRequest();
            } else {
                gpsSwitch.setChecked(true);
                updateGpsSetting(true, latitude + "", longitude + "");
            }
        } else {
            buildNearbyClient();
        }
    }

    /**
     * Uses a second client only for the location-settings check. Only RESOLUTION_REQUIRED leads to
     * action: it starts the system prompt. Any other status ends silently, as does a failure to
     * send the resolution intent.
     */
    private void buildNearbyClient() {
        if (settingsClient == null) {
            settingsClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            Log.d("Location error", "onConnected");
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            settingsClient.connect();
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            Log.d("Location error", "Location error " + result.getErrorCode());
                        }
                    })
                    .build();
            settingsClient.connect();
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(30000L);
            mLocationRequest.setFastestInterval(5000L);
            // setAlwaysShow asks for the prompt to be shown even when location would otherwise
            // need only a minor change. The 30 s interval here is used only for this check, not
            // for updates.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            builder.setAlwaysShow(true);

            // Ask the user to turn on location when the settings check needs a resolution
            LocationServices.SettingsApi.checkLocationSettings(settingsClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                status.startResolutionForResult(ActivitySettings.this, REQUEST_LOCATION);
                            } catch (IntentSender.SendIntentException e) {

                            }
                            break;
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Toast.makeText(this, "GPS not enabled", Toast.LENGTH_SHORT).show();
            } else {
                if (handler != null) {
                    handler.removeCallbacks(stopLocationTask);
                    handler = null;
                }
                toggleGps(true);
            }
        } else {
            toggleGps(false);
        }
    }

    /**
     * Shows a progress dialog and posts the flag with coordinates. The stored GPS preference
     * changes only on result "1" with non-null data. The switch itself is set by the callers and
     * turned back if the request fails or is cancelled.
     */
    private void updateGpsSetting(final boolean pgps, String latitude, String longitude) {
        // The stored GPS preference changes only when the response has flag "1" and non-null
        // message data. Otherwise the preference keeps its old value while the switch shows what
        // the caller set; setupViews reads the preference on the next start.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.message_setting_nearby));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancel cancels the call, dismisses the dialog and sets the switch to the opposite of the
        // requested state, for example unchecked after a failed attempt to turn it on.
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (gpsCall != null) {
                    gpsCall.cancel();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        if (gpsCall != null) {
                            gpsCall.cancel();
                        }
                        if (pgps) {
                            gpsSwitch.setChecked(false);
                        } else {
                            gpsSwitch.setChecked(true);
                        }
                    }
                }
            }
        });
        progressDialog.show();
        // Assigned to the field so the Cancel button above can reach this exact call.
        gpsCall = app.getApiService().setGPS(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""),
                "setlocation",
                buildGpsJson(pgps, latitude, longitude),
                "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), ""));
        gpsCall.enqueue(new Callback<EmptyResponse>() {
            @Override
            public void onResponse(Call<EmptyResponse> call, Response<EmptyResponse> response) {
                if (context == null) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.cancel();
                EmptyResponse emptyResponse = response.body();
                if (response.isSuccessful() && emptyResponse != null && !TextUtils.isEmpty(emptyResponse.getResultFlag())
                        && emptyResponse.getResultFlag().equals("1") && emptyResponse.getMessageData() != null) {
                    if (pgps) {
                        prefs.edit().putBoolean(getString(R.string.pref_set_gps_location), true).apply();
                    } else {
                        prefs.edit().putBoolean(getString(R.string.pref_set_gps_location), false).apply();
                    }
                }
            }

            @Override
            public void onFailure(Call<EmptyResponse> call, Throwable t) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.cancel();
                gpsSwitch.setChecked(!pgps);
            }
        });
    }

    /**
     * Example: (true, "12.97", "77.59") gives isset true, latitude "12.97" and longitude "77.59".
     * The coordinates are strings because callers build them by joining a double with "".
     */
    private String buildGpsJson(boolean gpsEnabled, String latitude, String longitude) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isset", gpsEnabled);
            jsonObject.put("longitude", longitude + "");
            jsonObject.put("latitude", latitude + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Shows a fixed label instead of reading the version from the installed package.
     */
    private void showVersion() {

        TextView versionTextView = (TextView) findViewById(R.id.settings_version_text);
        versionTextView.setText("" + " 2.0.1");
    }

    /**
     * Without a network connection it re-enables the account list and shows the no-connection
     * dialog. With one, it sends getnewoffers and the result goes to offersCallback. Cancel
     * cancels the call, which makes Retrofit run offersCallback.onFailure.
     */
    private void fetchNewOffers() {
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (offersCall != null) {
                        offersCall.cancel();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            });

            if (context != null && !isFinishing()) {
                progressDialog.show();
            }

            offersCall = app.getApiService().getNewOffers(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getnewoffers",
                    buildOffersJson(),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")
            );
            offersCall.enqueue(offersCallback);
        } else {
            accountList.setEnabled(true);
            app.showNoConnectionDialog(this);
        }
    }

    /**
     * Builds the request body {"data":""}. The request carries no other parameters.
     */
    private String buildOffersJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * If eligible, opens the claim screen with isChange set. Otherwise shows the message, or the
     * insufficient-balance text when the message is null or empty, in a dialog with OK on both
     * buttons and no callbacks.
     */
    private void showClaimResult(boolean eligible, String message) {
        if (eligible) {
            Intent intent = new Intent(this, ActivityClaimLorraRen.class);
            intent.putExtra("isChange", true);
            startActivity(intent);
        } else {
            String messageToShow = !TextUtils.isEmpty(message) ? message : getString(R.string.insufficient_shark);
            AppUtils.showDialog(this, "", messageToShow, true, true, getString(R.string.message_ok),
                    getString(R.string.message_ok), null, null, null);
        }
    }

    /**
     * An inner, non-static class, so setSettingsListener writes the activity's field rather than
     * adapter state. Every title in groups must be a key in childrenMap; otherwise getChild and
     * getChildrenCount fail on the null lookup.
     */
    private class SettingsAdapter extends BaseExpandableListAdapter {
        private final Context context;
        private final List<String> groups;
        private final HashMap<String, List<String>> childrenMap;

        public SettingsAdapter(Context context, List<String> groups, HashMap<String, List<String>> childrenMap) {
            super();
            this.context = context;
            this.groups = groups;
            this.childrenMap = childrenMap;
        }

        public void setSettingsListener(SettingsChangeListener listener) {
            settingsListener = listener;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childrenMap.get(groups.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View view, ViewGroup parent) {
            String childText = (String) getChild(groupPosition, childPosition);
            if (view == null) {
                LayoutInflater infalInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (infalInflater != null)
                    view = infalInflater.inflate(R.layout.activity_setting_list_item, null);
            }

            if (view != null) {
                TextView item = (TextView) view.findViewById(R.id.textview_setting_list_item);

                item.setText(childText);
            }
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childrenMap.get(groups.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view,
                                 ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            if (view == null) {
                LayoutInflater infalInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = infalInflater.inflate(R.layout.activity_setting_group_more_row, null);
            }
            ImageView rightArrow
                    = (ImageView) view.findViewById(R.id.imageview_setting_right_arrow);
            TextView item = (TextView) view.findViewById(R.id.textview_setting_header_more);

            item.setText(headerTitle);
            if (getChildrenCount(groupPosition) == 0) {
                rightArrow.setVisibility(View.INVISIBLE);
            } else {
                rightArrow.setVisibility(View.VISIBLE);
                if (isExpanded) {
                    rightArrow.setImageResource(R.drawable.ic_vector_arrow_down);
                }
                if (!isExpanded) {
                    rightArrow.setImageResource(R.drawable.ic_vector_arrow_right);
                }
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
