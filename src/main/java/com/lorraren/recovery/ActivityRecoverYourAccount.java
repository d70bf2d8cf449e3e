/*
 * Collects an account identifier, checks that it is 4 to 10 characters long, lowercases it, stores
 * it in preferences and posts a recovery request tagged with the stored device id. When the reply
 * carries result flag "1", the two returned contact options are sorted into mobile and email slots
 * in preferences, and the OTP verification screen is opened. saveDeviceInfo runs in onCreate, so
 * the device id read in requestRecovery is normally the value written there. Both callbacks treat
 * a null context, set by onDestroy, as a sign that the screen is gone and do no UI work.
 */
package com.lorraren.recovery;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.OtpResponse3;
import com.lorraren.utils.AppUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen to recover your account
 */

public class ActivityRecoverYourAccount extends AppCompatActivity {

	private EditText lorraRenInput;
	private Button recoverButton;
	private SharedPreferences prefs;
	private LinearLayout mainLayout;
	private MyApplication app;
	private ProgressDialog progressDialog;
	/**
	 * Assigned in onCreate and cleared in onDestroy; the network callbacks use null here to detect
	 * that the activity was destroyed while a request was in flight.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recover_your_account);

		app = (MyApplication) getApplicationContext();
		context = ActivityRecoverYourAccount.this;
		prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

		// setupToolbar reads context for the title colour, so context must be assigned first, and
		// saveDeviceInfo needs prefs, which is also set just above.
		setupToolbar();
		saveDeviceInfo();
		bindViews();
		setListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending recovery callbacks check for this null and return early instead of touching
		// views or starting activities from a destroyed screen.
		context = null;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_favourite);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle(getString(R.string.text_recover_your_account));
		toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void bindViews() {
		recoverButton = (Button) findViewById(R.id.button_recover);
		lorraRenInput = (EditText) findViewById(R.id.edittext_recovery_lorraren);

		InputFilter characterFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

				// The whole inserted chunk is kept (null) only if every character is in the
				// allowed set; otherwise "" drops all of it, so pasting "ab!c" inserts nothing
				// because of the "!".
				if (source.toString().matches("^[a-zA-Z0-9@#$&*+\\-:/]*$")) {
					return null;
				}

				return "";
			}
		};

		// The character filter runs before LengthFilter(10), so the field never holds more than 10
		// allowed characters.
		lorraRenInput.setFilters(new InputFilter[]{characterFilter, new InputFilter.LengthFilter(10)});

		mainLayout = (LinearLayout) findViewById(R.id.linear_recover_your_account_main);
	}

	private void setListeners() {
		recoverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptRecovery();
			}
		});
	}

	private void attemptRecovery() {

		String lorraRen = lorraRenInput.getText().toString().trim();
		// Valid input is 4 to 10 characters after trimming. For example, "" shows the
		// enter-identifier toast, "abc" (length 3) shows the invalid-identifier toast, and "abcd"
		// proceeds.
		if (lorraRen.isEmpty() || lorraRen.length() < 4 || lorraRen.length() >= 11) {
			AppUtils.hideKeyboard(ActivityRecoverYourAccount.this);
			if (!lorraRen.isEmpty()) {
				AppUtils.showToast(ActivityRecoverYourAccount.this, getString(R.string.error_valid_lorraren));
			} else {
				AppUtils.showToast(ActivityRecoverYourAccount.this, getString(R.string.error_enter_lorraren));
			}
		} else {
			// The value is normalised before it is both saved and sent, so "AbCd" is stored and
			// requested as "abcd".
			lorraRen = lorraRen.toLowerCase();
			prefs.edit().putString("recoverLorraRen", lorraRen).apply();
			requestRecovery(lorraRen);
		}

	}

	/**
	 * Request to recover account
	 */
	private void requestRecovery(String lorraRen) {
		if (app.isNetworkAvailable()) {

			AppUtils.hideKeyboard(ActivityRecoverYourAccount.this);

			// The dialog cannot be cancelled by the user and stays up until a callback dismisses
			// it or onDestroy runs.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getString(R.string.message_recovering_lorraren));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// An empty string is sent as the device id if saveDeviceInfo stored nothing under that
			// key.
			Call<OtpResponse3> call = app.getApiService().recoveryAccount(prefs.getString(getString(R.string.pref_device_id), ""),
					"recoveryaccount", buildRequestBody(lorraRen, "recovery"), "1.0.6");
			call.enqueue(recoveryCallback);
		} else {
			app.showNoConnectionDialog(context);
		}
	}

	private String buildRequestBody(String lorraRen, String purpose) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("lorraren", lorraRen);
			jo.put("purpose", purpose);

			return jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// On a JSON error the request body becomes null and is passed on as is.
			return null;
		}
	}

	/**
	 * Callback for recovering the account
	 */
	private final Callback<OtpResponse3> recoveryCallback = new Callback<OtpResponse3>() {
		@Override
		public void onResponse(Call<OtpResponse3> call, Response<OtpResponse3> response) {
			if (context == null) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			OtpResponse3 r = response.body();
			if (response.isSuccessful() && r != null) {
				// The result flag is compared with "1" ignoring case. Any other flag, including an
				// empty one, goes to the error branch below.
				if (!TextUtils.isEmpty(r.getResultFlag()) && r.getResultFlag().equalsIgnoreCase("1")) {
					if (r.getMessageData() != null) {
						// Indexes 0 and 1 are read, so the reply must hold at least two options.
						// Whichever one isPhoneNumber accepts at index 0 decides the mapping: if
						// the first option is a phone number, option 0 fills the mobile slots and
						// option 1 the email slots; otherwise the two are swapped.
						List<OtpResponse3.OtpOption> options = r.getMessageData().getOpts();
						if (AppUtils.isPhoneNumber(options.get(0).getValue())) {
							prefs.edit().putString(getString(R.string.pref_recovery_mobile_number), options.get(0).getValue()).apply();
							prefs.edit().putString(getString(R.string.pref_recovery_mobile_otp_id), options.get(0).getOtpId()).apply();
							prefs.edit().putString(getString(R.string.pref_recovery_email_address), options.get(1).getValue()).apply();
							prefs.edit().putString(getString(R.string.pref_recovery_email_otp_id), options.get(1).getOtpId()).apply();
						} else {
							prefs.edit().putString(getString(R.string.pref_recovery_mobile_number), options.get(1).getValue()).apply();
							prefs.edit().putString(getString(R.string.pref_recovery_mobile_otp_id), options.get(1).getOtpId()).apply();
							prefs.edit().putString(getString(R.string.pref_recovery_email_address), options.get(0).getValue()).apply();
							prefs.edit().putString(getString(R.string.pref_recovery_email_otp_id), options.get(0).getOtpId()).apply();
						}

						// No extras are attached; the next screen is started with only the values
						// saved to preferences above.
						startActivity(new Intent(ActivityRecoverYourAccount.this, ActivityRecoveryVerifyOTP.class));
					} else {
						AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
					}
				} else {
					// A rejected request shows the server's own message as a toast when it has
					// one, and otherwise shows the generic snackbar.
					if (r.getMessageData() != null && !TextUtils.isEmpty(r.getMessageData().getMessage())) {
						AppUtils.showToast(ActivityRecoverYourAccount.this, r.getMessageData().getMessage());
					} else {
						AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
					}
				}
			} else {
				AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
			}
		}

		@Override
		public void onFailure(Call<OtpResponse3> call, Throwable t) {
			if (context == null) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Transport failures, such as a timeout or no response, show only the generic
			// snackbar.
			AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
		}
	};

	/**
	 * Save device details like
	 * 1. OS version
	 * 2. device id
	 */
	private void saveDeviceInfo() {
		// ANDROID_ID is stored as the device id and later sent with each recovery request.
		String deviceId = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		int apiVersion = Build.VERSION.SDK_INT;

		// The SDK level is saved as a decimal string; for example, API 23 is stored as "23".
		prefs.edit().putString(getString(R.string.pref_version), String.valueOf(apiVersion)).apply();
		prefs.edit().putString(getString(R.string.pref_device_id), deviceId).apply();
	}

}
