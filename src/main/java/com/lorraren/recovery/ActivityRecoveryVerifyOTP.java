/*
 * Collects two four-digit one-time codes, one for a recovery mobile number and one for a recovery
 * e-mail address, and submits them together in one verify request. onCreate reads the number, the
 * address, their OTP ids and an account value from shared preferences; initViews then registers a
 * local broadcast receiver and masks the contact details, and setupListeners wires the eight
 * single-digit fields. Typing moves focus field by field, and filling the last e-mail digit or
 * pressing verify calls collectOtp, which joins the digits and hands them to requestVerifyOtp.
 * When the reply's result flag is "1" and it carries data, the callback stores the returned app id
 * and token and opens the next recovery screen.
 */
package com.lorraren.recovery;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.interfaces.OnDeleteKeyPressListener;
import com.lorraren.pojo.TokenResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.CustomEditTextSingle;
import com.lorraren.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each code field holds one character; the four mobile fields and the four e-mail fields are read
 * in order to rebuild the two codes.
 */
public class ActivityRecoveryVerifyOTP extends AppCompatActivity {

    private MyApplication application;
    private SharedPreferences prefs;
    /**
     * Created anew for every request; dismissed by the callback and again in onDestroy if it is
     * still showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept as a field so onDestroy unregisters the receiver from the same manager it was
     * registered with.
     */
    private LocalBroadcastManager mBroadcastManager;

    private Button verifyButton;
    private CustomEditTextSingle mobileOtpOne, mobileOtpTwo, mobileOtpThree, mobileOtpFour,
            emailOtpOne, emailOtpTwo, emailOtpThree, emailOtpFour;
    private LinearLayout mainLayout;

    /**
     * Loaded once in onCreate; each defaults to an empty string when its preference is missing.
     */
    private String recoveryMobileNumber, recoveryMobileOtpId, recoveryEmailAddress, recoveryEmailOtpId,
            recoveringLorraRen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery_verify_otp);

        setupToolbar();

        // The cast requires the application object to be a MyApplication.
        application = (MyApplication) getApplicationContext();
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        recoveryMobileNumber = prefs.getString(getString(R.string.pref_recovery_mobile_number), "");
        recoveryMobileOtpId = prefs.getString(getString(R.string.pref_recovery_mobile_otp_id), "");
        recoveryEmailAddress = prefs.getString(getString(R.string.pref_recovery_email_address), "");
        recoveryEmailOtpId = prefs.getString(getString(R.string.pref_recovery_email_otp_id), "");
        // Read with a literal key, unlike the other values, which use string resources.
        recoveringLorraRen = prefs.getString("recoverLorraRen", "");

        // Must run after the preferences are read, because the masking in initViews uses the
        // stored number and address; setupListeners must run after this, since it uses the bound
        // fields.
        initViews();

        setupListeners();

    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.appbar_favourite);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(getString(R.string.text_recover_your_account));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow just closes this screen.
                finish();
            }
        });
    }

    private void initViews() {

        mBroadcastManager = application.getBroadcastManager();
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        mBroadcastManager.registerReceiver(smsReceiver, new IntentFilter(getString(R.string.broadcastOtpSms)));

        verifyButton = findViewById(R.id.button_verify);
        mobileOtpOne = findViewById(R.id.edittext_mobile_otp_one);
        mobileOtpTwo = findViewById(R.id.edittext_mobile_otp_two);
        mobileOtpThree = findViewById(R.id.edittext_mobile_otp_three);
        mobileOtpFour = findViewById(R.id.edittext_mobile_otp_four);
        emailOtpOne = findViewById(R.id.edittext_email_otp_one);
        emailOtpTwo = findViewById(R.id.edittext_email_otp_two);
        emailOtpThree = findViewById(R.id.edittext_email_otp_three);
        emailOtpFour = findViewById(R.id.edittext_email_otp_four);

        TextView recoveryMobileTV = findViewById(R.id.textview_recovery_mobile_number);
        TextView recoveryEmailTV = findViewById(R.id.textview_recovery_email_address);
        mainLayout = findViewById(R.id.linear_recovery_verify_main);

        // Show only the last three digits of the mobile number
        String mobileTrailingNumber = recoveryMobileNumber.substring(
                recoveryMobileNumber.length() - 3, recoveryMobileNumber.length());
        // For a stored number "9876543210" the trailing part is "210" and the label becomes its
        // resource text plus "\nXXXXXXX210"; the number must have at least three characters, or
        // substring throws.
        String mobileNumber = recoveryMobileTV.getText().toString()
                + "\nXXXXXXX" + mobileTrailingNumber;
        recoveryMobileTV.setText(mobileNumber);

        // Show only the first two characters and the domain of the e-mail address
        String emailAddress = recoveryEmailTV.getText().toString() + "\n" +
                recoveryEmailAddress.substring(0, 2) + "XXXXXXX"
                + recoveryEmailAddress.substring(
                        recoveryEmailAddress.indexOf("@"), recoveryEmailAddress.length());
        recoveryEmailTV.setText(emailAddress);

    }

    private void setupListeners() {
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing verify and filling the last e-mail digit lead to the same collectOtp
                // path.
                collectOtp();
            }
        });

        mobileOtpOne.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                // Each delete listener clears only its own field; focus is not moved back to the
                // previous digit.
                ActivityRecoveryVerifyOTP.this.mobileOtpOne.setText("");
            }
        });

        mobileOtpTwo.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                ActivityRecoveryVerifyOTP.this.mobileOtpTwo.setText("");
            }
        });

        mobileOtpThree.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                ActivityRecoveryVerifyOTP.this.mobileOtpThree.setText("");
            }
        });

        mobileOtpFour.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                ActivityRecoveryVerifyOTP.this.mobileOtpFour.setText("");
            }
        });

        emailOtpOne.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                ActivityRecoveryVerifyOTP.this.emailOtpOne.setText("");
            }
        });

        emailOtpTwo.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                ActivityRecoveryVerifyOTP.this.emailOtpTwo.setText("");
            }
        });

        emailOtpThree.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                ActivityRecoveryVerifyOTP.this.emailOtpThree.setText("");
            }
        });

        emailOtpFour.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                ActivityRecoveryVerifyOTP.this.emailOtpFour.setText("");
            }
        });

        // Move focus to the next digit once a digit is entered; the last one submits
        mobileOtpOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher checks the field's own length, so a field holding one character
                // passes focus on, while clearing it to empty leaves focus where it is.
                if (mobileOtpOne.getText().toString().length() == 1) {
                    mobileOtpTwo.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mobileOtpTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mobileOtpTwo.getText().toString().length() == 1) {
                    mobileOtpThree.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mobileOtpThree.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mobileOtpThree.getText().toString().length() == 1) {
                    mobileOtpFour.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mobileOtpFour.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mobileOtpFour.getText().toString().length() == 1) {
                    // The last mobile digit hands focus to the first e-mail digit, so both codes
                    // are typed as one continuous sequence.
                    emailOtpOne.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        emailOtpOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (emailOtpOne.getText().toString().length() == 1) {
                    emailOtpTwo.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        emailOtpTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (emailOtpTwo.getText().toString().length() == 1) {
                    emailOtpThree.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        emailOtpThree.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (emailOtpThree.getText().toString().length() == 1) {
                    emailOtpFour.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        emailOtpFour.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (emailOtpFour.getText().toString().length() == 1) {
                    // Filling the final e-mail digit submits at once; collectOtp still checks
                    // every field, so a blank earlier field gives the blank-code toast instead of
                    // a request.
                    collectOtp();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    private void collectOtp() {
        String mobileOtp1 = mobileOtpOne.getText().toString();
        String mobileOtp2 = mobileOtpTwo.getText().toString();
        String mobileOtp3 = mobileOtpThree.getText().toString();
        String mobileOtp4 = mobileOtpFour.getText().toString();
        String emailOtp1 = emailOtpOne.getText().toString();
        String emailOtp2 = emailOtpTwo.getText().toString();
        String emailOtp3 = emailOtpThree.getText().toString();
        String emailOtp4 = emailOtpFour.getText().toString();

        // All eight fields must be non-empty; any blank one shows an error toast and sends
        // nothing.
        if (!mobileOtp1.isEmpty() && !mobileOtp2.isEmpty() && !mobileOtp3.isEmpty()
                && !mobileOtp4.isEmpty() && !emailOtp1.isEmpty() && !emailOtp2.isEmpty() && !emailOtp3.isEmpty()
                && !emailOtp4.isEmpty()) {
            // Digits are joined in field order, so fields holding 4, 7, 0 and 2 give the code
            // "4702".
            String mobileOtp = mobileOtp1 + mobileOtp2 + mobileOtp3 + mobileOtp4;
            String emailOtp = emailOtp1 + emailOtp2 + emailOtp3 + emailOtp4;
            requestVerifyOtp(mobileOtp, emailOtp);
        } else {
            AppUtils.showToast(this, getString(R.string.error_blank_otp));
        }
    }


    private void requestVerifyOtp(String mobileOtp, String emailOtp) {
        // Without a network the no-connection dialog is shown and no request or progress dialog is
        // created.
        if (application.isNetworkAvailable()) {
            AppUtils.hideKeyboard(this);
            // The dialog cannot be cancelled by the back key or by touching outside it, so it
            // blocks the screen until the callback or onDestroy dismisses it.
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(getString(R.string.message_verifying_otp));
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();

            // Sends the stored device id (empty when missing), the literal action "verifyotp", the
            // JSON body and a fixed version string; enqueue runs the call asynchronously and
            // reports to verifyCallback.
            application.getApiService().recoveryVerifyOTP(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    "verifyotp",
                    buildVerifyBody(mobileOtp, emailOtp),
                    "1.0.6")
                    .enqueue(verifyCallback);

        } else {
            application.showNoConnectionDialog(this);
        }
    }

    /**
     * otp1 is the mobile code and otp2 the e-mail code; the array lists the mobile entry first,
     * each entry pairing the target, the entered code and the id stored for that code.
     */
    private String buildVerifyBody(String otp1, String otp2) {

        JSONObject mainObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject object1 = new JSONObject();
        try {
            object1.put("otpagainst", recoveryMobileNumber);
            object1.put("otp", otp1);
            object1.put("otpid", recoveryMobileOtpId);
        } catch (JSONException e) {
            // Each put block has its own catch, so a JSONException leaves that object partly
            // filled but it is still added to the body.
            e.printStackTrace();
        }
        jsonArray.put(object1);

        JSONObject object2 = new JSONObject();
        try {
            object2.put("otpagainst", recoveryEmailAddress);
            object2.put("otp", otp2);
            object2.put("otpid", recoveryEmailOtpId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonArray.put(object2);

        try {
            // The top-level object adds fixed purpose and device fields, the stored OS version,
            // the returning-user flag, the code array and the account value read in onCreate.
            mainObject.put("purpose", "recovery");
            mainObject.put("devicetype", "Android");
            mainObject.put("currentversioncode", 63);
            mainObject.put("currentversionname", " 2.0.1");
            mainObject.put("os", prefs.getString(getString(R.string.pref_version), ""));
            mainObject.put("appalreadyexists", prefs.getBoolean(getString(R.string.pref_isOldUser), false));
            mainObject.put("otps", jsonArray);
            mainObject.put("lorraren", recoveringLorraRen);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result has the shape {"purpose":"recovery", ..., "otps":[{mobile entry},{e-mail
        // entry}], "lorraren":...}, returned as a string for the request body.
        return mainObject.toString();
    }


    /**
     * Handles the verify reply; both callbacks dismiss the progress dialog before showing anything
     * else.
     */
    private final Callback<TokenResponse> verifyCallback = new Callback<TokenResponse>() {
        @Override
        public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            TokenResponse verifyResponse = response.body();
            // A non-2xx status or an empty body falls through to the generic error snackbar.
            if (response.isSuccessful() && verifyResponse != null) {
                // Only a result flag of exactly "1" counts as success; a null or empty flag takes
                // the failure branch.
                if (!TextUtils.isEmpty(verifyResponse.getResultFlag())
                        && verifyResponse.getResultFlag().equals("1")) {
                    if (verifyResponse.getData() != null) {
                        AppUtils.showToast(ActivityRecoveryVerifyOTP.this, verifyResponse.getData().getMessage());

                        // The app id and token are written as two separate edits, both applied
                        // before the next screen is started; this activity is not finished, so
                        // back returns to it.
                        prefs.edit().putString(getString(R.string.pref_device_app_id), verifyResponse.getData().getAppId()).apply();
                        prefs.edit().putString(getString(R.string.pref_device_token), verifyResponse.getData().getToken()).apply();

                        startActivity(new Intent(ActivityRecoveryVerifyOTP.this, ActivityRecoveryNewNumber.class));
                    } else {
                        AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                    }
                } else {
                    // On a non-success flag the server's own message is shown when present;
                    // otherwise the generic snackbar appears.
                    if (verifyResponse.getData() != null) {
                        if (!TextUtils.isEmpty(verifyResponse.getData().getMessage())) {
                            AppUtils.showToast(ActivityRecoveryVerifyOTP.this, verifyResponse.getData().getMessage());
                        } else {
                            AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                        }
                    } else {
                        AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                    }
                }
            } else {
                AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<TokenResponse> call, Throwable t) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Called for transport failures or an unreadable reply, and shows a try-again message
            // rather than the generic error.
            AppUtils.showSnackBar(mainLayout, getString(R.string.message_tryagain));
        }
    };


    // Fills the mobile OTP fields from an OTP read out of an incoming SMS
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The code is read from the extras under a resource-defined key; when it is
                    // missing nothing happens.
                    String otp = bundle.getString(getString(R.string.bundleOtpSms));
                    if (otp != null) {
                        // Only the first four characters are used and any extra are ignored; a
                        // code shorter than four throws ArrayIndexOutOfBoundsException, which the
                        // catch below logs.
                        char[] otpDigits = otp.toCharArray();
                        String digit1 = String.valueOf(otpDigits[0]);
                        String digit2 = String.valueOf(otpDigits[1]);
                        String digit3 = String.valueOf(otpDigits[2]);
                        String digit4 = String.valueOf(otpDigits[3]);

                        // Each setText fires the field's text watcher, so focus hops across the
                        // mobile fields and ends on the first e-mail digit; the e-mail fields are
                        // never filled from here.
                        mobileOtpOne.setText(digit1);
                        mobileOtpTwo.setText(digit2);
                        mobileOtpThree.setText(digit3);
                        mobileOtpFour.setText(digit4);
                    }
                }
            } catch (Exception e) {
                // Any failure while reading or applying the code is only logged, leaving the
                // fields as they were.
                Logger.logError(getClass().getSimpleName() + " mReceiverSMS",  e.toString());
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a still-open dialog from outliving the destroyed activity's
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Pairs with the registration in initViews so the receiver stops touching this activity's
        // fields after it is gone.
        mBroadcastManager.unregisterReceiver(smsReceiver);
    }

}
