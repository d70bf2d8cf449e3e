/*
 * Takes a new mobile number, shows it with the selected country code in a confirmation dialog, and
 * then requests an OTP for code plus number with purpose "changenumber". The country code reaches
 * selectedCode through the code spinner's selection listener and feeds both the dialog text and
 * the request body. On a successful reply, the new number, its code and the OTP id are saved to
 * preferences, and ActivityVerifyOTPNumber is started with the new number and the old stored
 * number. The "key_is_change_number" extra, read in onCreate before any view setup, picks the
 * toolbar title and label text, and decides whether this screen finishes after starting
 * verification. Callbacks skip all work once onDestroy has nulled context.
 */
package com.lorraren.recovery;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.CountryNameAdapter;
import com.lorraren.adapter.CountryCodeAdapter;
import com.lorraren.activities.ActivityVerifyOTPNumber;
import com.lorraren.pojo.OtpIdResponse;
import com.lorraren.pojo.ValuePair;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Recovery screen for entering a new number
 */

public class ActivityRecoveryNewNumber extends AppCompatActivity {

	private EditText mobileInput;
	private Button confirmButton;
	private Spinner codeSpinner, countrySpinner;
	private SharedPreferences prefs;
	private LinearLayout mainLayout;
	private MyApplication app;
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Written only by countrySelectedListener from the code spinner's current item. It starts
	 * empty, so a request sent before any selection event carries the number with no code prefix.
	 */
	private String selectedCode = "";
	private Dialog verifyDialog;
	private boolean isChangeNumber = false;  // check whether user is trying to update number or recover the account

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recovery_new_number);

		app = (MyApplication) getApplicationContext();
		context = ActivityRecoveryNewNumber.this;
		prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

		// The flag must be set before setupToolbar and bindViews, which both branch on it for
		// their title and label text; a missing extra leaves it false.
		if (getIntent() != null && getIntent().getBooleanExtra("key_is_change_number", false)) {
			isChangeNumber = true;
		}

		setupToolbar();
		bindViews();
		setListeners();
	}

	private void bindViews() {
		mobileInput = (EditText) findViewById(R.id.edittext_mobile_number_new);
		confirmButton = (Button) findViewById(R.id.button_confirm);
		countrySpinner = (Spinner) findViewById(R.id.spinner_recovery_countries);
		codeSpinner = (Spinner) findViewById(R.id.spinner_recovery_countries_code);
		mainLayout = (LinearLayout) findViewById(R.id.linear_recover_new_number_main);

		// Both spinners are disabled, so the user cannot change the country here; the code used is
		// whatever item the code spinner currently holds.
		codeSpinner.setEnabled(false);
		countrySpinner.setEnabled(false);

		TextView label = (TextView) findViewById(R.id.textview_recovery_mobile_number);
		if (isChangeNumber) {
			label.setText(R.string.text_enter_your_new_number);
		}
		setupSpinners();
	}

	private void setListeners() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.hideKeyboard(ActivityRecoveryNewNumber.this);
				showVerifyDialog();
			}
		});
		// Only the code spinner gets a listener; the country-name spinner never affects
		// selectedCode.
		codeSpinner.setOnItemSelectedListener(countrySelectedListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		context = null;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Shows the user his mobile number and gives him to edit the number also to confirm
	 * the displayed number for verification
	 */
	private void showVerifyDialog() {
		// Invalid input shows a toast from validateNumber and no dialog is created.
		if (validateNumber()) {
			verifyDialog = new Dialog(ActivityRecoveryNewNumber.this);
			verifyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			verifyDialog.setContentView(R.layout.dialog_verify_contact);
			verifyDialog.setCancelable(false);
			verifyDialog.setCanceledOnTouchOutside(false);

			TextView phoneTextView = (TextView) verifyDialog.findViewById(R.id.textview_verify_contact_phone);
			TextView editTextView = (TextView) verifyDialog.findViewById(R.id.textview_verify_contact_edit);
			TextView okTextView = (TextView) verifyDialog.findViewById(R.id.textview_verify_contact_ok);

			// The code and the trimmed number are joined with a space; for example, code "+44" and
			// number "7700900123" display as "+44 7700900123".
			phoneTextView.setText(selectedCode + " " + mobileInput.getText().toString().trim());

			editTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing the dialog and focusing the field lets the user correct the number
					// before confirming again.
					verifyDialog.cancel();
					mobileInput.requestFocus();
				}
			});

			okTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The raw field text, without the country code, is compared ignoring case with
					// the stored current number; a match means the user re-entered their existing
					// number and no OTP is requested.
					if (!prefs.getString(getString(R.string.pref_device_mobile), "").equalsIgnoreCase(mobileInput.getText().toString())) {
						// The number is validated again before the request; the untrimmed field
						// text is what gets passed on.
						if (validateNumber()) {  // validate the number
							requestOtp(mobileInput.getText().toString());
						}
					} else {
						AppUtils.showToast(ActivityRecoveryNewNumber.this, getString(R.string.error_enter_different_number));
					}
					// The dialog is closed after OK in every branch, whether or not a request was
					// sent.
					verifyDialog.cancel();
				}
			});

			verifyDialog.show();
		}
	}

	/**
	 * Setup country code and country spinners
	 */
	private void setupSpinners() {
		// Each adapter receives its own freshly built list in the same order, so position i refers
		// to the same country in both spinners.
		CountryCodeAdapter codeAdapter = new CountryCodeAdapter(getApplicationContext(), buildCountryList());
		CountryNameAdapter nameAdapter = new CountryNameAdapter(getApplicationContext(), buildCountryList());
		codeSpinner.setAdapter(codeAdapter);
		countrySpinner.setAdapter(nameAdapter);
	}

	/**
	 * Build the country data from the constants defined
	 */
	private ArrayList<ValuePair> buildCountryList() {
		ArrayList<ValuePair> list = new ArrayList<ValuePair>();
		// The loop is bounded by countryNames, so countryCodes must be at least as long for each
		// index to have a code.
		for (int i = 0; i < ConstantCodes.countryNames.length; i++) {
			ValuePair pair = new ValuePair();
			pair.setPrimary(ConstantCodes.countryCodes[i]);
			pair.setSecondary(ConstantCodes.countryNames[i]);
			list.add(pair);
		}
		return list;
	}

	/**
	 * Spinner selected listener listens if user selects a country
	 */
	private final AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			// The listener reads the spinner's selected item rather than using position, and takes
			// the ValuePair's primary value, which buildCountryList filled from countryCodes.
			ValuePair pair = (ValuePair) codeSpinner.getSelectedItem();
			selectedCode = pair.getPrimary();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_favourite);
		toolbar.setVisibility(View.VISIBLE);
		if (isChangeNumber) {
			toolbar.setTitle(getString(R.string.text_change_number));
		} else {
			toolbar.setTitle(getString(R.string.text_recover_your_account));
		}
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

	/**
	 * Request for otp from the server
	 */
	private void requestOtp(String mobile) {
		if (app.isNetworkAvailable()) {
			AppUtils.hideKeyboard(this);
			// The dialog is not cancellable and stays up until a callback dismisses it or
			// onDestroy runs.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.message_verifying_otp));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// An empty device id is sent if none was stored under pref_device_id.
			Call<OtpIdResponse> otpRequest = app.getApiService().postResend(prefs.getString(getString(R.string.pref_device_id), ""),
					"setotp", buildRequestBody(mobile), "1.0.6");
			otpRequest.enqueue(otpCallback);
		} else {
			app.showNoConnectionDialog(this);
		}
	}

	/**
	 * Callback for otp request
	 */
	private final Callback<OtpIdResponse> otpCallback = new Callback<OtpIdResponse>() {
		@Override
		public void onResponse(Call<OtpIdResponse> call, Response<OtpIdResponse> response) {
			if (context == null) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (response.isSuccessful() && response.body() != null) {
				OtpIdResponse r = response.body();
				// Here the flag must equal "1" exactly (case-sensitive); any other value goes to
				// the error branches.
				if (!TextUtils.isEmpty(r.getResultFlag()) && r.getResultFlag().equals("1")) {
					if (r.getData() != null) {
						// The server's message is shown before the verification screen is opened.
						AppUtils.showSnackBar(mainLayout, r.getData().getMessage());
						onOtpSent(r.getData());
					} else {
						AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
					}
				} else {
					if (r.getData() != null) {
						if (!TextUtils.isEmpty(r.getData().getMessage())) {
							// A rejection with a server message is shown in a dialog with a single
							// OK button; without a message, the generic snackbar is shown.
							AppUtils.showDialog(ActivityRecoveryNewNumber.this, "", r.getData().getMessage(), true, true, "OK", "", null, null, null);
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
		public void onFailure(Call<OtpIdResponse> call, Throwable t) {
			if (context == null) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Failures with no response show the try-again message rather than the generic error.
			AppUtils.showSnackBar(mainLayout, getString(R.string.message_tryagain));
		}
	};

	/**
	 * Create request body from user info for the otp request
	 */
	private String buildRequestBody(String mobile) {
		try {
			JSONObject jo = new JSONObject();
			// The code and number are joined with no separator; for example, "+44" and
			// "7700900123" become "+447700900123".
			jo.put("number", selectedCode + mobile);
			jo.put("purpose", "changenumber");

			return jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Validates the phone number
	 */
	private boolean validateNumber() {
		// The number is checked after trimming: empty input shows the provide-contact toast, and
		// fewer than 10 characters (for example "12345") shows the invalid-contact toast. No upper
		// length is enforced here.
		if (TextUtils.isEmpty(mobileInput.getText().toString().trim())) {
			AppUtils.showToast(ActivityRecoveryNewNumber.this, getString(R.string.error_provide_contact));
			return false;
		} else if (mobileInput.getText().toString().trim().length() < 10) {
			AppUtils.showToast(ActivityRecoveryNewNumber.this, getString(R.string.error_invalid_contact));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Proceed after sending otp
	 */
	private void onOtpSent(OtpIdResponse.OtpIdData otpIdResponse) {
		// The new number is verified as the primary one ("changenumber").
		Intent intent = new Intent(ActivityRecoveryNewNumber.this, ActivityVerifyOTPNumber.class)
				.putExtra(getString(R.string.bundleMobileCode), selectedCode)
				.putExtra(getString(R.string.bundleMobile), mobileInput.getText().toString().trim())
				.putExtra(getString(R.string.bundleIsPrimaryMobile), true);
		// The old number is the stored country code followed by the stored mobile number; it is an
		// empty string if neither is stored.
		String oldmobileno = prefs.getString(getString(R.string.pref_device_country_code), "") + prefs.getString(getString(R.string.pref_device_mobile), "");
		// The verified number takes the place of the old one, at the head of the numbers list.
		intent.putStringArrayListExtra(getString(R.string.bundlePhoneArray), new ArrayList<>(Collections.singletonList(oldmobileno)));

		// The new number and code are kept in separate _new keys, so the current
		// pref_device_mobile and pref_device_country_code are left untouched here.
		prefs.edit().putString(getResources().getString(R.string.pref_device_mobile_new), mobileInput.getText().toString().trim()).apply();
		prefs.edit().putString(getResources().getString(R.string.pref_device_country_code_new), selectedCode).apply();
		prefs.edit().putString(getResources().getString(R.string.prefOtpId), otpIdResponse.getOtpId()).apply();
		// The OTP id from the reply is stored alongside the new number, and pref_isOldUser is set
		// to true in both flows.
		prefs.edit().putBoolean(getResources().getString(R.string.pref_isOldUser), true).apply();

		// In the change-number flow, this screen finishes after launching verification, so going
		// back skips it. In the recovery flow it stays on the back stack, and only
		// "key_is_recovery" is added.
		if (isChangeNumber) {
			intent.putExtra("key_is_change_number", true);
			intent.putExtra("key_is_old_primary_number", oldmobileno);
			startActivity(intent);
			finish();
		} else {
			intent.putExtra("key_is_recovery", true);
			startActivity(intent);
		}

	}
}
