package com.lorraren.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.OtpIdResponse;
import com.lorraren.pojo.ProfileResponse2;
import com.lorraren.recovery.ActivityRecoverYourAccount;
import com.lorraren.registrationnew.ActivitySampleCardRegistration;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registration by mobile number and one-time password. The number gets an OTP ("setotp"), the OTP
 * is checked ("verifyotp"); a verified number stores the app id and token the server gives and
 * leads on to the personal card (ActivityAddPersonalCard), or back to the screen that asked for
 * the verification with RESULT_OK. It also leads to the new registration's sample cards
 * (ActivitySampleCardRegistration) and to the recovery of an account (ActivityRecoverYourAccount).
 */
public class ActivityRegistration extends AppCompatActivity {

    private MyApplication app;
    private Context context;
    private SharedPreferences prefs;
    private ProgressDialog progressDialog;

    private LinearLayout mainLayout;
    private LinearLayout otpLayout;
    private EditText mobileInput;
    private EditText otpInput;
    private TextView waitingText;
    private Button sendOtpButton;
    private Button verifyButton;
    private TextView resendView;
    private TextView sampleCardView;
    private TextView recoverView;

    private String countryCode;
    private String fullNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        app = (MyApplication) getApplicationContext();
        context = this;
        prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

        setupToolbar();
        bindViews();
        setListeners();

        // An OTP arriving by SMS fills the field (ReceiverSMS sends it on).
        app.getBroadcastManager().registerReceiver(smsReceiver, new IntentFilter(getString(R.string.broadcastOtpSms)));
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_registration);
        toolbar.setTitle(getString(R.string.header_registration));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
    }

    private void bindViews() {
        mainLayout = (LinearLayout) findViewById(R.id.linear_registration_main);
        otpLayout = (LinearLayout) findViewById(R.id.linear_registration_otp);
        mobileInput = (EditText) findViewById(R.id.edittext_registration_mobile);
        otpInput = (EditText) findViewById(R.id.edittext_registration_otp);
        waitingText = (TextView) findViewById(R.id.textview_registration_waiting);
        sendOtpButton = (Button) findViewById(R.id.button_registration_sendotp);
        verifyButton = (Button) findViewById(R.id.button_registration_verify);
        resendView = (TextView) findViewById(R.id.textview_registration_resend);
        sampleCardView = (TextView) findViewById(R.id.textview_registration_sample_card);
        recoverView = (TextView) findViewById(R.id.textview_registration_recover);
        // The new registration verifies its number here too (for a result): it is not offered again.
        if (getCallingActivity() != null)
            sampleCardView.setVisibility(View.GONE);

        // Only the countries of ConstantCodes are offered; the first one is used.
        countryCode = ConstantCodes.countryCodes[0];
        ((TextView) findViewById(R.id.textview_registration_code)).setText(countryCode);
        mobileInput.setText(prefs.getString(getString(R.string.pref_device_mobile), ""));
    }

    private void setListeners() {
        sendOtpButton.setOnClickListener(clickListener);
        resendView.setOnClickListener(clickListener);
        verifyButton.setOnClickListener(clickListener);
        sampleCardView.setOnClickListener(clickListener);
        recoverView.setOnClickListener(clickListener);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == sendOtpButton || view == resendView) {
                AppUtils.hideKeyboard(ActivityRegistration.this);
                if (validateNumber())
                    requestOtp();
            } else if (view == verifyButton) {
                AppUtils.hideKeyboard(ActivityRegistration.this);
                if (TextUtils.isEmpty(otpInput.getText().toString().trim()))
                    AppUtils.showSnackBar(mainLayout, getString(R.string.error_blank_otp));
                else
                    submitOtp(otpInput.getText().toString().trim());
            } else if (view == sampleCardView) {
                startActivity(new Intent(ActivityRegistration.this, ActivitySampleCardRegistration.class));
            } else if (view == recoverView) {
                startActivity(new Intent(ActivityRegistration.this, ActivityRecoverYourAccount.class));
            }
        }
    };

    /**
     * Same rule as the recovery number: at least 10 characters once trimmed.
     */
    private boolean validateNumber() {
        if (TextUtils.isEmpty(mobileInput.getText().toString().trim())) {
            AppUtils.showToast(this, getString(R.string.error_provide_contact));
            return false;
        } else if (mobileInput.getText().toString().trim().length() < 10) {
            AppUtils.showToast(this, getString(R.string.error_invalid_contact));
            return false;
        }
        return true;
    }

    private void requestOtp() {
        if (app.isNetworkAvailable()) {
            fullNumber = countryCode + mobileInput.getText().toString().trim();
            showProgress(getString(R.string.message_sending_otp));
            app.getApiService().postResend(prefs.getString(getString(R.string.pref_device_id), ""),
                    "setotp", buildOtpRequestBody(), "1.0.6").enqueue(otpCallback);
        } else {
            app.showNoConnectionDialog(this);
        }
    }

    private String buildOtpRequestBody() {
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("number", fullNumber);
            postObject.put("purpose", "registration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postObject.toString();
    }

    private final Callback<OtpIdResponse> otpCallback = new Callback<OtpIdResponse>() {
        @Override
        public void onResponse(Call<OtpIdResponse> call, Response<OtpIdResponse> response) {
            if (isFinishing())
                return;
            hideProgress();
            OtpIdResponse otpResponse = response.body();
            if (response.isSuccessful() && otpResponse != null && "1".equals(otpResponse.getResultFlag())
                    && otpResponse.getData() != null) {
                // The number and the OTP id are kept for the verification and for later screens.
                prefs.edit().putString(getString(R.string.prefOtpId), otpResponse.getData().getOtpId()).apply();
                prefs.edit().putString(getString(R.string.pref_device_mobile), mobileInput.getText().toString().trim()).apply();
                prefs.edit().putString(getString(R.string.pref_device_country_code), countryCode).apply();
                otpInput.setText("");
                waitingText.setText(getString(R.string.message_otp_sent_to) + " " + fullNumber);
                otpLayout.setVisibility(View.VISIBLE);
                sendOtpButton.setVisibility(View.GONE);
            } else if (otpResponse != null && otpResponse.getData() != null && !TextUtils.isEmpty(otpResponse.getData().getMessage())) {
                AppUtils.showSnackBar(mainLayout, otpResponse.getData().getMessage());
            } else {
                AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<OtpIdResponse> call, Throwable t) {
            if (isFinishing())
                return;
            hideProgress();
            AppUtils.showSnackBar(mainLayout, getString(R.string.message_tryagain));
        }
    };

    private void submitOtp(String otp) {
        if (app.isNetworkAvailable()) {
            showProgress(getString(R.string.message_verifying_otp));
            app.getApiService().postVerify(prefs.getString(getString(R.string.pref_device_id), ""),
                    "verifyotp", buildVerifyBody(otp), "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")).enqueue(verifyCallback);
        } else {
            app.showNoConnectionDialog(this);
        }
    }

    /**
     * Same form as ActivityVerifyOTPNumber's: the OTP against the number and its id, plus the
     * device details.
     */
    private String buildVerifyBody(String otp) {
        JSONObject postObject = new JSONObject();
        JSONArray otps = new JSONArray();
        JSONObject object = new JSONObject();
        try {
            object.put("otpagainst", fullNumber);
            object.put("otp", otp);
            object.put("otpid", prefs.getString(getString(R.string.prefOtpId), ""));
            otps.put(object);

            postObject.put("purpose", "registration");
            postObject.put("otps", otps);
            postObject.put("devicetype", "Android");
            postObject.put("os", prefs.getString(getString(R.string.pref_version), ""));
            postObject.put("appalreadyexists", prefs.getBoolean(getString(R.string.pref_isOldUser), false));
            postObject.put("currentversioncode", 63);
            postObject.put("currentversionname", " 2.0.1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postObject.toString();
    }

    private final Callback<ProfileResponse2> verifyCallback = new Callback<ProfileResponse2>() {
        @Override
        public void onResponse(Call<ProfileResponse2> call, Response<ProfileResponse2> response) {
            if (isFinishing())
                return;
            hideProgress();
            ProfileResponse2 verifyResponse = response.body();
            if (response.isSuccessful() && verifyResponse != null && "1".equals(verifyResponse.getResultFlag())
                    && verifyResponse.getMessageData() != null) {
                ProfileResponse2.ProfileData data = verifyResponse.getMessageData();
                prefs.edit().putString(getString(R.string.pref_device_app_id), !TextUtils.isEmpty(data.getAppId()) ? data.getAppId() : "").apply();
                prefs.edit().putString(getString(R.string.pref_device_token), String.valueOf(data.getToken())).apply();
                prefs.edit().putBoolean(getString(R.string.pref_isOldUser), data.isAppAlreadyExists()).apply();
                prefs.edit().putBoolean(getString(R.string.pref_isNumberVerified), true).apply();
                onNumberVerified();
            } else if (verifyResponse != null && verifyResponse.getMessageData() != null
                    && !TextUtils.isEmpty(verifyResponse.getMessageData().getMessage())) {
                AppUtils.showSnackBar(mainLayout, verifyResponse.getMessageData().getMessage());
            } else {
                AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<ProfileResponse2> call, Throwable t) {
            if (isFinishing())
                return;
            hideProgress();
            AppUtils.showSnackBar(mainLayout, getString(R.string.message_tryagain));
        }
    };

    /**
     * A screen that asked for the verification gets RESULT_OK; otherwise the personal card comes
     * next, as ActivitySplash routes a verified number without a profile.
     */
    private void onNumberVerified() {
        if (getCallingActivity() != null) {
            setResult(Activity.RESULT_OK);
        } else {
            Intent intent = new Intent(this, ActivityAddPersonalCard.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.getString(getString(R.string.bundleOtpSms)) != null) {
                otpInput.setText(bundle.getString(getString(R.string.bundleOtpSms)));
            }
        }
    };

    private void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        app.getBroadcastManager().unregisterReceiver(smsReceiver);
        hideProgress();
        super.onDestroy();
    }
}
