/*
 * Verifies a phone number for this user, either through a four-digit code typed in or filled from
 * an SMS broadcast, or through a missed call placed from the device. initViews reads the number
 * from the launching intent, registers the SMS, missed-call and connectivity receivers, and starts
 * a 30 second countdown; when it ends, resend is enabled and the missed-call option may appear.
 * Typed codes go to postVerify and missed calls to checkCallVerifyOtp, and both share
 * verifyCallback. On success that callback stores the new number, returns the updated phone list
 * through setResult, and finishes. The progressDialog field, fullNumber and the isDialogPending
 * retry flag are shared by the requests and callbacks.
 */
package com.lorraren.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.interfaces.OnDeleteKeyPressListener;
import com.lorraren.pojo.OtpIdResponse;
import com.lorraren.pojo.ProfileResponse2;
import com.lorraren.receiver.NetworkChangeReceiver;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.CustomEditTextSingle;
import com.lorraren.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the connectivity listener so that NetworkChangeReceiver can call onConnected, which
 * retries a missed-call check that was put off while offline.
 */
public class ActivityVerifyOTPNumber extends AppCompatActivity implements NetworkChangeReceiver.ConnectivityListener{

    /**
     * Request code passed with the three call-related permissions; onRequestPermissionsResult
     * matches on it before opening the SIM chooser.
     */
    private static final int REQ_CALL_PHONE = 111;

    /**
     * Assigned in onCreate and used for colors, toasts and dialogs; every network callback returns
     * at once when it is null.
     */
    private Context context;
    private MyApplication app;
    private LocalBroadcastManager localBroadcastManager;

    private TextView waitingText;
    private TextView wrongNumberView;
    private TextView resendOtpView;
    private TextView timerView;
    private TextView missCallView;
    private Button verifyButton;
    private CustomEditTextSingle otpDigitOne;
    private CustomEditTextSingle otpDigitTwo;
    private CustomEditTextSingle otpDigitThree;
    private CustomEditTextSingle otpDigitFour;
    private RelativeLayout mainLayout;
    private LinearLayout missCallLayout;

    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    private CountDownTimer waitTimer;
    private NetworkChangeReceiver networkChangeReceiver;

    private String mobileCode;
    private String mobileNumber;
    /**
     * Country code and number joined with no separator, e.g. "+1" and "5550100" give "+15550100".
     * It is the value sent to the server, shown in the waiting text, and added to the returned
     * list.
     */
    private String fullNumber = "";
    /**
     * Number chosen for the missed call. It is kept here because the permission request and the
     * SIM chooser finish asynchronously and read it later.
     */
    private String pendingNumber;
    /**
     * Set true when the screen opens. When the countdown ends, it lets the missed-call layout
     * appear; if no verification number is available then, it is cleared, so later countdowns
     * after a resend do not show the layout.
     */
    private boolean isWaitingForCall = false;
    /**
     * Set at the start of checkCallVerify and cleared once the request is sent. It stays true when
     * the network is down, so onConnected knows to retry.
     */
    private boolean isDialogPending = false;
    /**
     * Chooses the "changenumber" or "secondarynumber" purpose. It also decides whether the device
     * token is sent and whether the stored number and database are updated on success.
     */
    private boolean isPrimaryNumber;
    /**
     * Phone list received from the caller. On success it is changed in place and put back into the
     * result intent.
     */
    private ArrayList<String> phoneNumbers;

    /**
     * Overridden method for {@link Activity#onCreate(Bundle)}.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verifyotp);

        app = (MyApplication) getApplicationContext();
        context = this;

        // context must already be set at this point, because setupToolbar passes it to
        // ContextCompat.getColor. initViews must run before setupListeners, since the listeners
        // are attached to the views it looks up.
        setupToolbar();
        initViews();
        setupListeners();

    }

    /**
     * Initializes the views of the layout.
     */
    private void initViews() {

        waitingText = findViewById(R.id.textview_verifyotp_waiting);
        wrongNumberView = findViewById(R.id.textview_verifyotp_wrongnumber);
        otpDigitOne = findViewById(R.id.edittext_verifyotp_one);
        otpDigitTwo = findViewById(R.id.edittext_verifyotp_two);
        otpDigitThree = findViewById(R.id.edittext_verifyotp_three);
        otpDigitFour = findViewById(R.id.edittext_verifyotp_four);
        resendOtpView = findViewById(R.id.textview_verifyotp_resendotp);
        timerView = findViewById(R.id.textview_verifyotp_time);
        mainLayout = findViewById(R.id.relative_verifyotp_main);
        missCallView = findViewById(R.id.textview_verify_by_misscall);
        missCallLayout = findViewById(R.id.linearlayout_misscall);
        verifyButton = findViewById(R.id.buttonVerifyOtp);

        // Stored device id, app id, OTP id and token are all read from this private preference
        // file by the request builders below.
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        mobileCode = getIntent().getStringExtra(getString(R.string.bundleMobileCode));
        mobileNumber = getIntent().getStringExtra(getString(R.string.bundleMobile));
        phoneNumbers = getIntent().getStringArrayListExtra(getString(R.string.bundlePhoneArray));
        isPrimaryNumber = getIntent().getBooleanExtra(getString(R.string.bundleIsPrimaryMobile), false);

        localBroadcastManager = app.getBroadcastManager();
        // Both local receivers, for the OTP from SMS and for the completed missed call, are
        // unregistered in onDestroy. Registration and teardown must stay paired.
        localBroadcastManager.registerReceiver(smsReceiver,
                new IntentFilter(getString(R.string.broadcastOtpSms)));
        localBroadcastManager.registerReceiver(missCallReceiver,
                new IntentFilter(getString(R.string.broadcastMissCallDone)));

        // The listener is added before the receiver is registered, so the first connectivity
        // broadcast already reaches onConnected.
        networkChangeReceiver = new NetworkChangeReceiver();
        networkChangeReceiver.addListener(this);
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Set to true here and back to false in onDestroy, so the flag is true only while this
        // screen exists.
        prefs.edit().putBoolean(getString(R.string.pref_is_verifyingotp), true).apply();

        AppUtils.hideKeyboard(this);

        // The timer is created once and kept in waitTimer. resendOtp restarts this same instance
        // and onDestroy cancels it.
        isWaitingForCall = true;
        createCountdownTimer();
        waitTimer.start();

        fullNumber = mobileCode + mobileNumber;
        // Html.fromHtml renders the number in bold black after the waiting message. resendOtp
        // rebuilds the same markup.
        String textToDo = getString(R.string.message_waiting_to_autodetext) + " " +
                "<b> <font color='#000000'>" + fullNumber + "</font></b>";

        waitingText.setText(Html.fromHtml(textToDo));

    }

    /**
     * Sets up the toolbar.
     */
    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.appbar_verifyotp);

        toolbar.setTitle(getString(R.string.header_verify_number));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));

        setSupportActionBar(toolbar);

        // setSupportActionBar can replace the toolbar title with the activity label, so the title
        // is set again after it.
        toolbar.setTitle(getString(R.string.header_verify_number));

        if(getSupportActionBar() != null) {
            // The up arrow comes back to onOptionsItemSelected as android.R.id.home and is treated
            // as back.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
    }

    /**
     * Sets up the listeners.
     */
    private void setupListeners() {

        // All four clickable views share one listener, which tells them apart by reference.
        resendOtpView.setOnClickListener(clickListener);
        wrongNumberView.setOnClickListener(clickListener);
        missCallView.setOnClickListener(clickListener);
        verifyButton.setOnClickListener(clickListener);

        // The custom box reports the delete key here. Each box clears only itself, and focus stays
        // where it is.
        otpDigitOne.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                otpDigitOne.setText("");
            }
        });
        otpDigitTwo.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                otpDigitTwo.setText("");
            }
        });
        otpDigitThree.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                otpDigitThree.setText("");
            }
        });
        otpDigitFour.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                otpDigitFour.setText("");
            }
        });

        // Focus advances as soon as box one holds exactly one character. Typing 4, 7, 0, 2 in a
        // row therefore fills the four boxes in order.
        otpDigitOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (otpDigitOne.getText().toString().length() == 1) {
                    otpDigitTwo.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        otpDigitTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (otpDigitTwo.getText().toString().length() == 1) {
                    otpDigitThree.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        otpDigitThree.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (otpDigitThree.getText().toString().length() == 1) {
                    otpDigitFour.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The last box has no auto-advance and does not auto-submit; the user still taps the
        // verify button.
        otpDigitFour.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Resend starts disabled; the countdown's onFinish is what first makes it clickable.
        resendOtpView.setClickable(false);
    }

    /**
     * Click listener for views with onClick events.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(view == resendOtpView) {

                resendOtp();

                // Hides the missed-call option on resend. The timer's onFinish shows it again only
                // while isWaitingForCall is still true.
                missCallLayout.setVisibility(View.GONE);

            } else if(view == wrongNumberView) {

                onBackPressed();

            } else if (view == missCallView) {
                // An empty result means no number is available to call, so the tap does nothing.
                String phoneNumber = AppUtils.getRandomOtpNumber(context);
                if(!TextUtils.isEmpty(phoneNumber)) {

                    // Resend stays disabled while the missed call is in progress. missCallReceiver
                    // and verifyCallback's onResponse enable it again.
                    resendOtpView.setClickable(false);

                    startMissCallVerify(phoneNumber);

                }

            } else if (view == verifyButton) {

                // Sends nothing unless all four boxes are filled.
                verifyEnteredOtp();
            }

        }
    };

    /**
     * Overridden method for {@link android.support.v7.app.AppCompatActivity#onOptionsItemSelected(MenuItem)}
     *
     * @param item the menu item selected
     * @return the boolean value based on action performed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){

            onBackPressed();

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Overridden method for {@link android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback}
     *
     * @param requestCode requestCode provided
     * @param permissions permissions required
     * @param grantResults grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case REQ_CALL_PHONE:
                // Permissions were requested in the order CALL_PHONE, PROCESS_OUTGOING_CALLS,
                // READ_PHONE_STATE, and all three must be granted. Otherwise nothing happens and
                // the user must tap the missed-call option again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] ==
                        PackageManager.PERMISSION_GRANTED) {

                    loadActiveSubscriptions();

                }
                break;
        }

    }

    /**
     * Overridden method for {@link Activity#onDestroy()}
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Dismissing a dialog that is still showing before the window goes away avoids a leaked
        // window.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Undoes each registration made in initViews and clears the verifying flag.
        localBroadcastManager.unregisterReceiver(smsReceiver);
        localBroadcastManager.unregisterReceiver(missCallReceiver);
        networkChangeReceiver.removeListener(this);
        unregisterReceiver(networkChangeReceiver);
        prefs.edit().putBoolean(getString(R.string.pref_is_verifyingotp), false).apply();

        // Cancelling stops further onTick and onFinish calls from touching views after the
        // activity is destroyed.
        waitTimer.cancel();
    }

    /**
     * Overridden method for {@link NetworkChangeReceiver.ConnectivityListener#onDisconnected()}
     */
    @Override
    public void onDisconnected() {

    }

    /**
     * Overridden method for {@link NetworkChangeReceiver.ConnectivityListener#onConnected()}
     */
    @Override
    public void onConnected() {

        // Acts only when checkCallVerify put off its request for lack of network. The dialog is
        // shown again because that path dismissed it.
        if(isDialogPending) {

            isDialogPending = false;

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.message_verifying_otp));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            checkCallVerify();

        }
    }

    /**
     * Starts the missed call verification by calling the given number.
     *
     * @param phoneNumber phone number to be called to
     */
    private void startMissCallVerify(String phoneNumber) {

        // Kept for showSimChooser and placeCallFromSim, which run after the permission request or
        // the chooser completes.
        pendingNumber = phoneNumber;

        // From API 23, calling needs runtime permission and may go through SIM choice. Below that,
        // permissions are granted at install and the number is dialled directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            checkCallPermissions();

        } else {

            AppUtils.callNumber(context, phoneNumber);

        }


    }

    /**
     * Checks for required permissions to call the given number.
     */
    @TargetApi(23)
    private void checkCallPermissions() {

        // Only CALL_PHONE and READ_PHONE_STATE are checked here. When both are held, it goes
        // straight to the SIM lookup.
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED)){

            // The request is asynchronous and its outcome arrives in onRequestPermissionsResult.
            // The rationale check below therefore runs before the user answers.
            ActivityCompat.requestPermissions(this, new
                            String[] {Manifest.permission.CALL_PHONE,
                            Manifest.permission.PROCESS_OUTGOING_CALLS,
                            Manifest.permission.READ_PHONE_STATE},
                    REQ_CALL_PHONE);

            // shouldShowRequestPermissionRationale is false both on the very first request and
            // after "don't ask again". The stored pref_permission_call flag tells the two apart:
            // false means the first request, so it only records true; true means a later request,
            // so the settings dialog is shown.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {

                if (prefs.getBoolean(getString(R.string.pref_permission_call), false)) {

                    //The second time the permission is asked

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle(R.string.message_permission_not_granted);

                    builder.setMessage(R.string.message_permission_not_granted_message);

                    builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Opens this app's details page in system settings, where the user can
                            // grant the permission by hand.
                            Intent uninstallIntent = new
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            uninstallIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            uninstallIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(uninstallIntent);
                            dialogInterface.cancel();
                        }
                    });

                    builder.show();

                }
                prefs.edit().putBoolean(getString(R.string.pref_permission_call), true).apply();
            }

        } else {

            loadActiveSubscriptions();
        }

    }

    /**
     * Loads the active subscriptions
     */
    @TargetApi(23)
    private void loadActiveSubscriptions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(getApplicationContext());
            // getActiveSubscriptionInfoList returns null when there are no active subscriptions;
            // showSimChooser handles that case by calling directly.
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            showSimChooser(subscriptionInfoList);
        }
    }

    /**
     * Shows the simcard chooser
     *
     * @param subscriptionInfoList list of active subscription info
     */
    @TargetApi(23)
    private void showSimChooser(List<SubscriptionInfo> subscriptionInfoList){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The chooser appears only with more than one active SIM. A null list, zero or one SIM
            // falls through to a direct call on the default line.
            if(subscriptionInfoList != null && subscriptionInfoList.size() > 1) {

                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Reuses an existing list dialog layout: its report button is hidden and its
                // cancel button relabelled.
                dialog.setContentView(R.layout.dialog_junk);
                dialog.setCancelable(false);

                TextView subHeading = dialog.findViewById(R.id.textview_junk_title);
                ListView listView = dialog.findViewById(R.id.list_junk);
                Button cancel = dialog.findViewById(R.id.button_junk_cancel);
                View report = dialog.findViewById(R.id.button_junk_report);

                report.setVisibility(View.GONE);

                subHeading.setTextSize(14);
                subHeading.setText(String.format("%s%s", getString(R.string.text_give_a_missed_call_from)
                        , " " + fullNumber));
                cancel.setText(getString(R.string.text_cancel));

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout
                        .utils_show_simcard);

                // Only the first two subscriptions are offered. Carrier names are shown in the
                // list, and display names are kept in strings for placeCallFromSim. Concatenating
                // with "" turns each CharSequence into a String.
                arrayAdapter.add("" + subscriptionInfoList.get(0).getCarrierName());
                arrayAdapter.add("" + subscriptionInfoList.get(1).getCarrierName());

                final List<String> strings = new ArrayList<>();

                strings.add("" + subscriptionInfoList.get(0).getDisplayName());
                strings.add("" + subscriptionInfoList.get(1).getDisplayName());

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();

                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int
                            position, long id) {

                        // The list position is used directly as the SIM slot, 0 or 1. The dialog
                        // is dismissed after either choice.
                        if(position == 0) {

                            placeCallFromSim(0, pendingNumber, strings);

                        } else if(position == 1) {

                            placeCallFromSim(1, pendingNumber, strings);

                        }

                        dialog.dismiss();
                    }

                });

                listView.setAdapter(arrayAdapter);

                dialog.show();

            } else {

                AppUtils.callNumber(context, pendingNumber);

            }

        }

    }

    /**
     * Creates a countdown timer to wait for resending OTPs
     */
    private void createCountdownTimer(){

        // Counts down 30 seconds, ticking once per second.
        waitTimer = new CountDownTimer(30 * 1000, 1000) {

            @Override
            public void onTick(long l) {

                // Example: l = 29500 gives seconds = 29 % 60 = 29 and minutes = 0, shown as "00:
                // 29". The minutes part stays 0 for a 30 second timer.
                int seconds = (int) (l / 1000) % 60;
                int minutes = (int) ((l / (1000 * 60)) % 60);

                // Resend is locked again on every tick, because the timer can be restarted by
                // resendOtp.
                resendOtpView.setClickable(false);
                resendOtpView.setTextColor(ContextCompat.getColor(context, R.color.colorPrivateGray));

                timerView.setVisibility(View.VISIBLE);

                String result = String.format("%1$02d", minutes) + ": " + String.format("%1$02d", seconds);

                timerView.setText(result);
            }

            @Override
            public void onFinish() {

                timerView.setText("");
                timerView.setVisibility(View.INVISIBLE);

                // When the countdown ends, resend becomes tappable and accent-colored.
                resendOtpView.setClickable(true);
                resendOtpView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                String phoneNumber = AppUtils.getRandomOtpNumber(context);

                // The missed-call option appears only on the first countdown and only when a
                // verification number exists. Otherwise isWaitingForCall is cleared, so it never
                // appears later.
                if(isWaitingForCall && !TextUtils.isEmpty(phoneNumber)) {

                    missCallLayout.setVisibility(View.VISIBLE);
                    missCallView.setClickable(true);
                    AppUtils.hideKeyboard(ActivityVerifyOTPNumber.this);

                } else {

                    isWaitingForCall = false;

                }
            }
        };

    }

    /**
     * Verfies the entered OTP
     */
    private void verifyEnteredOtp(){

        String digitOne = otpDigitOne.getText().toString();
        String digitTwo = otpDigitTwo.getText().toString();
        String digitThree = otpDigitThree.getText().toString();
        String digitFour = otpDigitFour.getText().toString();

        // If any box is empty, a snackbar is shown and no request is made.
        if (digitOne.isEmpty() || digitTwo.isEmpty() || digitThree.isEmpty() ||
                digitFour.isEmpty()) {

            AppUtils.showSnackBar(this, getString(R.string.error_blank_otp));

            return;

        }

        // Digits are joined in box order, e.g. "4", "7", "0", "2" give "4702".
        String pin = digitOne + digitTwo + digitThree + digitFour;
        submitOtp(pin);

    }

    /**
     * Submits OTP to the server for verification
     *
     * @param otp entered OTP
     */
    private void submitOtp(String otp){
        // The stored device token is sent only when verifying the primary number; otherwise an
        // empty string goes.
        String fcmToken = "";
        if(isPrimaryNumber){
            fcmToken = prefs.getString(getString(R.string.pref_device_token), "");
        }
        // Literal version string passed as the version argument of postVerify.
        String version = "1.0.6";
        if(app.isNetworkAvailable()) {

            AppUtils.hideKeyboard(ActivityVerifyOTPNumber.this);

            // Replaces the shared progressDialog field; whichever callback runs next dismisses the
            // current one.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.message_verifying_otp));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Sends the stored device id, the action "verifyotp" and the JSON from
            // buildVerifyBody. The reply is handled by verifyCallback, the same callback that
            // checkCallVerify uses.
            Call<ProfileResponse2> call = app.getApiService().postVerify(prefs.getString(getString
                            (R.string.pref_device_id), ""), "verifyotp",
                    buildVerifyBody(otp), version, fcmToken);

            call.enqueue(verifyCallback);

        } else {

            app.showNoConnectionDialog(this);
        }
    }

    /**
     * Asks the server to resend the OTP.
     */
    private void resendOtp(){

        String textToDo = getString(R.string.message_waiting_to_autodetext) + " " +
                "<b> <font color='#000000'>" + fullNumber + "</font></b>";

        // Restores the waiting text before the connectivity check, so it is shown even when
        // offline.
        waitingText.setText(Html.fromHtml(textToDo));

        if (app.isNetworkAvailable()) {

            // Restarts the countdown so resend stays locked while a new code is sent.
            waitTimer.start();
            resendOtpView.setTextColor(ContextCompat.getColor(context, R.color.colorPrivateGray));

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.message_resending_otp));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Clears the old code so the new one can be typed or filled in from SMS.
            otpDigitOne.setText("");
            otpDigitTwo.setText("");
            otpDigitThree.setText("");
            otpDigitFour.setText("");

            // Action "setotpforsecondarynumber" with the number and purpose from buildResendBody.
            // resendCallback stores the returned OTP id for later verify and check requests.
            Call<OtpIdResponse> call = app.getApiService().postResend(prefs.getString
                            (getString(R.string.pref_device_id), ""), "setotpforsecondarynumber",
                            buildResendBody(),
                    "1.0.6");

            call.enqueue(resendCallback);
        } else {

            app.showNoConnectionDialog(this);
        }
    }

    /**
     * Asks the server whether the missed call verified the number; retried on reconnect
     * when there is no network.
     */
    private void checkCallVerify() {

        // Marked pending before any check. The flag is cleared only once a request is actually
        // sent.
        isDialogPending = true;
        if(!isFinishing()) {
            if (app.isNetworkAvailable()) {

                isDialogPending = false;

                // Offline path: the dialog is dismissed and resend re-enabled, while
                // isDialogPending stays true so onConnected retries.
                AppUtils.hideKeyboard(ActivityVerifyOTPNumber.this);

                String deviceid = prefs.getString(getString(R.string.pref_device_id), "");
                String appId = prefs.getString(getString(R.string.pref_device_app_id), "");
                String body;

                // The purpose string follows isPrimaryNumber, as in buildVerifyBody.
                if (isPrimaryNumber) {
                    body = buildChangeBody("changenumber");
                } else {
                    body = buildChangeBody("secondarynumber");
                }

                // Sends the stored device id and app id, the literal version and the action
                // "checkcall". The same verifyCallback processes the reply.
                Call<ProfileResponse2> call = app.getApiService()
                        .checkCallVerifyOtp(deviceid, appId, "1.0.6",
                                "checkcall", body);

                call.enqueue(verifyCallback);

            } else {

                if (progressDialog != null && progressDialog.isShowing()) {

                    progressDialog.dismiss();
                }

                resendOtpView.setClickable(true);
            }

        }

    }

    /**
     * Callback for the OTP and missed call verification requests.
     */
    private final Callback<ProfileResponse2> verifyCallback = new Callback<ProfileResponse2>() {
        @Override
        public void onResponse(Call<ProfileResponse2> call, Response<ProfileResponse2> response) {


            if(context == null) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Only onResponse re-enables resend; onFailure leaves its state unchanged.
            resendOtpView.setClickable(true);

            ProfileResponse2 resendResponse = response.body();

            if (response.isSuccessful() && resendResponse != null) {

                // A result flag of exactly "1" counts as success. A null, empty or other value
                // takes the error branch.
                if (!TextUtils.isEmpty(resendResponse.getResultFlag())
                        && resendResponse.getResultFlag().equals("1")) {


                    // Even with success, the message data must be present before the number is
                    // accepted.
                    if (resendResponse.getMessageData() != null) {

                        if (!TextUtils.isEmpty(resendResponse.getMessageData().getMessage())) {
                            AppUtils.showToast(context,
                                    resendResponse.getMessageData().getMessage());
                        }

                        Intent intent = new Intent();

                        if(isPrimaryNumber) {

                            String cardId = prefs.getString(getString(R.string.prefParentCardId), "");

                            // The old number must be read before the two puts below overwrite the
                            // same preference keys.
                            String oldMobile = prefs.getString(getString(R.string
                                    .pref_device_country_code), "") + prefs
                                    .getString(getString(R.string.pref_device_mobile), "");

                            String newMobile = fullNumber;

                            prefs.edit().putString(getString(R.string.pref_device_country_code),
                                    mobileCode).apply();
                            prefs.edit().putString(getString(R.string.pref_device_mobile),
                                    mobileNumber).apply();

                            intent.putExtra(getString(R.string.bundleIsPrimaryMobile), true);

                            // Updates the stored record for the saved parent card id from the old
                            // full number to the new one.
                            MyApplication.getDatabase().updateMobileNumber(cardId, newMobile, oldMobile);

                            // The primary number is kept at index 0; the entry there is replaced
                            // by the new full number.
                            phoneNumbers.remove(0);
                            phoneNumbers.add(0, fullNumber);

                        } else {

                            // A verified secondary number is appended after the existing entries.
                            phoneNumbers.add(fullNumber);

                        }

                        intent.putExtra(getString(R.string.bundlePhoneArray), phoneNumbers);

                        // Returns RESULT_OK with the updated list under bundlePhoneArray; for a
                        // primary change, bundleIsPrimaryMobile is also set to true.
                        setResult(RESULT_OK, intent);

                        finish();

                    } else {
                        //something wrong with the return response
                        AppUtils.showSnackBar(ActivityVerifyOTPNumber.this, getString(R.string
                                .message_something_wrong));
                    }
                } else {

                    if (resendResponse.getMessageData() != null) {

                        // The server's message is shown only when it is non-empty and the activity
                        // is not finishing; otherwise the generic error text is shown.
                        if (!TextUtils.isEmpty(resendResponse.getMessageData().getMessage()) && !isFinishing()){

                            AppUtils.showSnackBar(ActivityVerifyOTPNumber.this, resendResponse
                                    .getMessageData().getMessage());

                        } else {
                            //something went wrong at the server.
                            AppUtils.showSnackBar(ActivityVerifyOTPNumber.this, getString(R
                                    .string.message_something_wrong));

                        }
                    } else {

                        AppUtils.showSnackBar(ActivityVerifyOTPNumber.this, getString(R
                                .string.message_something_wrong));

                    }
                }

            } else {
                //something went wrong @ the server.
                AppUtils.showSnackBar(ActivityVerifyOTPNumber.this, getString(R
                        .string.message_something_wrong));

            }
        }

        @Override
        public void onFailure(Call<ProfileResponse2> call, Throwable t) {

            if(context == null) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // A network or conversion failure shows the try-again text, with no retry.
            AppUtils.showSnackBar(ActivityVerifyOTPNumber.this, getString(R
                    .string.message_tryagain));

        }
    };

    /**
     * To receive OTPs from SMS
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Takes the first four characters of the OTP extra as the four digits, e.g.
                    // "5831" gives 5, 8, 3, 1. Later characters are ignored. Each setText fires
                    // the box's watcher and moves focus forward. A shorter string throws inside
                    // the try and is only logged. The code is not submitted automatically.
                    String otp = bundle.getString(getString(R.string.bundleOtpSms));
                    if (otp != null) {

                        char[] chars = otp.toCharArray();

                        String digitOne = String.valueOf(chars[0]);
                        String digitTwo = String.valueOf(chars[1]);
                        String digitThree = String.valueOf(chars[2]);
                        String digitFour = String.valueOf(chars[3]);

                        otpDigitOne.setText(digitOne);
                        otpDigitTwo.setText(digitTwo);
                        otpDigitThree.setText(digitThree);
                        otpDigitFour.setText(digitFour);

                    }
                }
            } catch (Exception e) {
                Logger.logError(getClass().getSimpleName() + " mReceiverSMS", e.toString());
            }

        }
    };

    /**
     * Broadcast receiver notified when the missed call is done; checks the verification.
     */
    private final BroadcastReceiver missCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The missed call is done, so resend is enabled again and the server is asked whether
            // the call verified the number.
            resendOtpView.setClickable(true);

            progressDialog = new ProgressDialog(ActivityVerifyOTPNumber.this);
            progressDialog.setMessage(getString(R.string.message_verifying_otp));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            checkCallVerify();
        }
    };

    /**
     * Central callback for resend OTP network operation.
     */
    private final Callback<OtpIdResponse> resendCallback = new Callback<OtpIdResponse>() {
        @Override
        public void onResponse(Call<OtpIdResponse> call, Response<OtpIdResponse> response) {

            if(context == null) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            OtpIdResponse resendResponse = response.body();

            // Same success rule as verifyCallback: the response must succeed, have a body, and
            // carry a result flag of "1".
            if (response.isSuccessful() && resendResponse != null) {

                if (!TextUtils.isEmpty(resendResponse.getResultFlag())
                        && resendResponse.getResultFlag().equals("1")) {

                    if (resendResponse.getMessageData() != null) {

                        // Stores the new OTP id under prefOtpId, which buildVerifyBody and
                        // buildChangeBody read for the next request.
                        prefs.edit().putString(getResources().getString(R.string.prefOtpId),
                                resendResponse.getMessageData().getOtpId()).apply();

                        if (!TextUtils.isEmpty(resendResponse.getMessageData().getMessage())) {
                            // The server message is shown on mainLayout, not through the activity
                            // snackbar used elsewhere.
                            AppUtils.showSnackBar(mainLayout, resendResponse.getMessageData().getMessage());
                        }


                    } else {
                        //something wrong with the return response
                        AppUtils.showSnackBar(ActivityVerifyOTPNumber.this, getString(R
                                .string.message_tryagain));
                    }
                } else {

                    if (resendResponse.getMessageData() != null) {

                        if (!TextUtils.isEmpty(resendResponse.getMessageData().getMessage())) {
                            AppUtils.showSnackBar(mainLayout, resendResponse
                                    .getMessageData().getMessage());
                        } else {
                            //something went wrong at the server.
                            AppUtils.showSnackBar(ActivityVerifyOTPNumber.this, getString(R
                                    .string.message_something_wrong));
                        }
                    } else {
                        AppUtils.showSnackBar(ActivityVerifyOTPNumber.this, getString(R
                                .string.message_something_wrong));
                    }

                }

            } else {
                //something went wrong @ the server.
                AppUtils.showSnackBar(ActivityVerifyOTPNumber.this, getString(R
                        .string.message_tryagain));
            }
        }

        @Override
        public void onFailure(Call<OtpIdResponse> call, Throwable t) {

            if(context == null) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Failure only dismisses the dialog and shows the try-again text; the restarted
            // countdown keeps running.
            AppUtils.showSnackBar(ActivityVerifyOTPNumber.this, getString(R
                    .string.message_tryagain));
        }
    };

    /**
     * Builds the JSON object as string to verify the OTP.
     *
     * @param otp entered OTP
     * @return JSON object as string
     */
    private String buildVerifyBody(String otp) {

        // Produces a body of the form
        // {"purpose":…,"otps":[{"otpagainst":fullNumber,"otp":"4702","otpid":stored id}],…}. The
        // primary case adds appid, devicetype, os and appalreadyexists.
        JSONObject postObject = new JSONObject();
        JSONArray otpsObject = new JSONArray();

        JSONObject object = new JSONObject();

        try {
            object.put("otpagainst", fullNumber);
            object.put("otp", otp);
            object.put("otpid", prefs.getString(getString(R.string.prefOtpId), ""));


        } catch (JSONException e) {
            // JSONObject.put throws only for a null key or a non-finite number; keys here are
            // literals and values are strings, booleans and ints.
            e.printStackTrace();
        }

        otpsObject.put(object);

        try {
            if(isPrimaryNumber) {

                postObject.put("purpose", "changenumber");
                postObject.put("appid", prefs.getString(getString(R.string
                        .pref_device_app_id), ""));
                postObject.put("otps", otpsObject);
                postObject.put("devicetype", "Android");
                postObject.put("os", prefs.getString(getString(R.string
                        .pref_version), ""));
                postObject.put("appalreadyexists", prefs.getBoolean(getString(R.string
                        .pref_isOldUser), false));
                postObject.put("otps", otpsObject);

            } else {

                postObject.put("purpose", "secondarynumber");
                postObject.put("otps", otpsObject);

            }
            // Both purposes carry the same literal version code and name.
            postObject.put("currentversioncode", 63);
            postObject.put("currentversionname", " 2.0.1");


        } catch (JSONException e) {
            e.printStackTrace();
        }


        return postObject.toString();
    }

    /**
     * Builds the JSON object as string to resend the OTP
     *
     * @return JSON object as string
     */
    private String buildResendBody() {

        JSONObject postObject = new JSONObject();

        try {
            // Resend asks the server for a new code for the full number, always with purpose
            // "secondary".
            postObject.put("number", fullNumber);
            postObject.put("purpose", "secondary");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return postObject.toString();
    }

    /**
     * Builds the JSON object as string to check the missed call verification.
     *
     * @param purpose purpose of the verification
     * @return JSON object as string
     */
    private String buildChangeBody(String purpose) {

        JSONObject postObject = new JSONObject();

        try {
            // Check body example: {"number":"+15550100","otpid":…,"purpose":"changenumber",…},
            // plus SIM details from AppUtils, device type and OS version. The otpid comes from the
            // last resend response stored in prefs.
            postObject.put("number", fullNumber);
            postObject.put("otpid", prefs.getString(getString(R.string.prefOtpId), ""));
            postObject.put("purpose", purpose);
            postObject.put("appalreadyexists", prefs.getBoolean(getString(R.string
                    .pref_isOldUser), false));
            postObject.put("currentversioncode", 63);
            postObject.put("currentversionname", " 2.0.1");
            postObject.put("simdetails", AppUtils.getSimDetailsJson(context));
            postObject.put("devicetype", "Android");
            postObject.put("os", prefs.getString(getString(R.string
                    .pref_version), ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return postObject.toString();
    }

    /**
     * Places calls from the given Sim
     *
     * @param simSlot sim number
     * @param number number to be called to
     * @param displayNames list of display names
     */
    private void placeCallFromSim(int simSlot, String number, List<String> displayNames) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            // READ_PHONE_STATE is needed for getCallCapablePhoneAccounts; without it the method
            // returns and no call is placed.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (telecomManager != null) {

                List<PhoneAccountHandle> phoneAccountHandleList = telecomManager
                        .getCallCapablePhoneAccounts();

                // ACTION_CALL dials without user confirmation; the NEW_TASK flag is added to the
                // intent.
                Intent intent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.setData(Uri.parse("tel:" + number));

                intent.putExtra("com.android.phone.force.slot", true);
                intent.putExtra("Cdma_Supp", true);

                if (simSlot == 0) {

                    // Each stored display name is also put as an extra key whose value is the
                    // chosen slot index.
                    for (String s : displayNames) {
                        intent.putExtra(s, 0);
                    }

                    // The telecom phone account extra is set only when an account exists at that
                    // index. For slot 1 with two accounts it is the second handle; with fewer
                    // accounts the extra is left out.
                    if (phoneAccountHandleList != null && phoneAccountHandleList.size() > 0)
                        intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE",
                                phoneAccountHandleList.get(0));
                } else {

                    for (String s : displayNames) {
                        intent.putExtra(s, 1);
                    }

                    if (phoneAccountHandleList != null && phoneAccountHandleList.size() > 1)
                        intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE",
                                phoneAccountHandleList.get(1));
                }

                startActivity(intent);
            }

        }
    }

}
