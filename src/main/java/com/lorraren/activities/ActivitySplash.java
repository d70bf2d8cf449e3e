/*
 * Runs the launch screen: emulators are sent to a separate screen, the device id and API level are
 * saved to shared preferences, then configuration is fetched from the backend. Once that succeeds
 * the configuration is saved and the user is either forwarded at once, when terms were agreed
 * earlier, or device details are posted and the screen waits for the agree button. The agree
 * button routes by the stored verification and profile flags to registration, the personal card
 * screen, ActivityNewChangeLorraren or MainActivity. When launched for updated terms it instead
 * records the new terms version and opens MainActivity directly; the note text opens the terms
 * screen.
 */
package com.lorraren.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorraren.DeviceInfoReporter;
import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.notifications.GetSystemNotification;
import com.lorraren.pojo.OtpResponse2;
import com.lorraren.pojo.PhoneNumbersResponse;
import com.lorraren.pojo.PojoConfigurations;
import com.lorraren.registration.ActivityAddPersonalCard;
import com.lorraren.registration.ActivityRegistration;
import com.lorraren.registrationnew.ActivityRegistrationNew;
import com.lorraren.settings.ActivityNewChangeLorraren;
import com.lorraren.settings.ActivityTermsConditions;
import com.lorraren.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitySplash extends AppCompatActivity {
	private SharedPreferences prefs;
	private TextView agreeButton, noteText;
	private MyApplication app;
	private boolean isNumberVerified;
	private boolean isProfileCreated;
	private boolean hasAgreed;
	private String referralBy;
	/**
	 * Set from the launch extras; when true, hasAgreed is forced false and the agree button stores
	 * termsVersion instead of routing through navigateNext.
	 */
	private boolean isUpdatedTerms;
	private String termsVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_new);
		// The early return leaves app, prefs and views unset, so nothing further may run for an
		// emulator.
		if (DeviceInfoReporter.isEmulator()) {
			startActivity(new Intent(this, ActivityEmulatorWorn.class));
			finish();
			return;
		}
		app = (MyApplication) getApplicationContext();
		initViews();
		bindClickListeners();
		initPlaceholder();
		fetchConfigurations();
	}

	private void initViews() {
		agreeButton = (TextView) findViewById(R.id.textview_splash_iagree);
		noteText = (TextView) findViewById(R.id.tvNote);
		prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
		prefs.edit().putBoolean(getString(R.string.isStartedHistoryService), false).apply();
		noteText.setText(Html.fromHtml("By pressing Get Started, you agree you're 18 years or above and you accept <br/><u>Terms & Services and Privacy Policy</u>"));
		isNumberVerified = prefs.getBoolean(getResources().getString(R.string.pref_isNumberVerified), false);
		isProfileCreated = prefs.getBoolean(getResources().getString(R.string.pref_profile_created), false);
		hasAgreed = prefs.getBoolean(getResources().getString(R.string.pref_i_agree), false);
		referralBy = prefs.getString(getString(R.string.pref_referral_by), "");
		storeDeviceInfo();
		Bundle extras = getIntent().getExtras();
		// The extra must equal "true" ignoring case; a missing extra, missing extras or any other
		// value keep isUpdatedTerms false and normal routing.
		if (extras != null) {
			String isFromUpdatedTerms = extras.getString("key_is_from_updated_terms_and_conditions");
			if (!TextUtils.isEmpty(isFromUpdatedTerms) && isFromUpdatedTerms.equalsIgnoreCase("true")) {
				isUpdatedTerms = true;
				termsVersion = extras.getString("key_t_and_c_version");
				hasAgreed = false;
			} else {
				isUpdatedTerms = false;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only a logged-in user with a created profile reports activity, on each start; the body
		// carries the value of AppUtils.getIpAddress(true), and both reply and failure are
		// ignored.
		if (prefs.getBoolean(getString(R.string.pref_profile_created), false) &&
				prefs.getBoolean(getString(R.string.pref_isloggedIn), false)) {
			app.getApiService().setLastActiveOn(prefs.getString(getString(R.string.pref_device_id), ""),
					prefs.getString(getString(R.string.pref_device_app_id), ""),
					"lastactiveon",
					"{\"ipaddress\":\"" + AppUtils.getIpAddress(true) + "\"}",
					prefs.getString(getString(R.string.pref_device_token), ""),
					"1.0.6").enqueue(new Callback<Object>() {
				@Override
				public void onResponse(Call<Object> call, Response<Object> response) {
				}

				@Override
				public void onFailure(Call<Object> call, Throwable t) {
				}
			});
		}
	}

	/**
	 * Runs inside initViews during onCreate, so the device id is stored before onStart and
	 * fetchConfigurations read it back; the API level is kept as a string, e.g. "23".
	 */
	private void storeDeviceInfo() {
		String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		int deviceApiVersion = Build.VERSION.SDK_INT;
		prefs.edit().putString(getString(R.string.pref_version), String.valueOf(deviceApiVersion)).apply();
		prefs.edit().putString(getString(R.string.pref_device_id), androidId).apply();
	}

	private void bindClickListeners() {
		agreeButton.setOnClickListener(clickListener);
		noteText.setOnClickListener(clickListener);
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == agreeButton) {
				prefs.edit().putBoolean(getString(R.string.pref_otp_over_call_enable),false).apply();
				// Normal flow routes through navigateNext; for updated terms the acceptance and
				// new version are saved and MainActivity opens without the verification checks.
				if (!isUpdatedTerms)
					navigateNext();
				else {
					prefs.edit().putBoolean(getString(R.string.pref_i_agree), true).apply();
					hasAgreed = true;
					prefs.edit().putString(getString(R.string.pref_terms_and_conditions_version), termsVersion).apply();
					Intent intent = new Intent(ActivitySplash.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			} else if (view == noteText)
				openTerms();
		}
	};

	private final Callback<OtpResponse2> otpOverCallCallback = new Callback<OtpResponse2>() {
		@Override
		public void onResponse(Call<OtpResponse2> call, Response<OtpResponse2> response) {
			OtpResponse2 otpResponse = response.body();
			// Only a 2xx reply with resultFlag exactly "1" and a data object updates the
			// preference; anything else leaves the previous value.
			if (response.isSuccessful() && otpResponse != null && !TextUtils.isEmpty(otpResponse.getResultFlag())
					&& otpResponse.getResultFlag().equals("1") && otpResponse.getData() != null) {
				prefs.edit().putBoolean(getString(R.string.pref_otp_over_call_enable), otpResponse.getData().isOtpOverCallEnabled()).apply();
			}
		}

		@Override
		public void onFailure(Call<OtpResponse2> call, Throwable t) {
		}
	};

	private final CompoundButton.OnCheckedChangeListener agreeCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked)
				agreeButton.setVisibility(View.VISIBLE);
			else
				agreeButton.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Reached only after configurations were saved. With prior agreement navigateNext runs on a
	 * new thread with no user action; otherwise device details are posted and the screen waits for
	 * the agree button.
	 */
	private void proceedToNext() {
		if (hasAgreed)
			new Thread(new Runnable() {
				@Override
				public void run() {
					navigateNext();
				}
			}).start();
		else
			sendDeviceInfo();
	}

	private void openTerms() {
		if (app.isNetworkAvailable()) {
			Intent intent = new Intent(this, ActivityTermsConditions.class);
			startActivity(intent);
		} else
			app.showNoConnectionDialog(this);
	}

	/**
	 * Verified with a profile: starts GetSystemNotification and opens MainActivity, or
	 * ActivityNewChangeLorraren when pref_my_shark_id is empty. Verified without a profile:
	 * ActivityAddPersonalCard with CLEAR_TOP. Not verified: ActivityRegistrationNew or
	 * ActivityRegistration, chosen by isNewRegistrationEnabled of the saved registration data.
	 */
	private void navigateNext() {
		Intent intent;
		if (isNumberVerified)
			if (isProfileCreated) {
				startService(new Intent(this, GetSystemNotification.class));
				String myDuckyId = prefs.getString(getString(R.string.pref_my_shark_id), "");
				if (TextUtils.isEmpty(myDuckyId))
					intent = new Intent(this, ActivityNewChangeLorraren.class);
				else
					intent = new Intent(this, MainActivity.class);
			} else {
				intent = new Intent(this, ActivityAddPersonalCard.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
		else {
			if (AppUtils.getUserRegistrationData(this).isNewRegistrationEnabled()) {
				intent = new Intent(this, ActivityRegistrationNew.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else
				intent = new Intent(this, ActivityRegistration.class);
		}

		// Agreement is stored on every route, so on the next launch hasAgreed is true and
		// proceedToNext forwards without the agree button.
		prefs.edit().putBoolean(getString(R.string.pref_i_agree), true).apply();
		startActivity(intent);
		finish();
	}

	private void sendDeviceInfo() {
		String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		app.getApiService().postDeviceInfo(androidId, "setdeviceinformation", buildDeviceInfoJson()).enqueue(new Callback<PhoneNumbersResponse>() {
			@Override
			public void onResponse(Call<PhoneNumbersResponse> call, Response<PhoneNumbersResponse> response) {
				// Drops the reply once the splash is closing.
				if (isFinishing())
					return;
				PhoneNumbersResponse numbersResponse = response.body();
				// Needs a 2xx reply with resultFlag "1" in any case; the numbers list is then
				// copied into a JSON array string, so a two-entry list is saved as a two-element
				// array, and a null list saves an empty string.
				if (!response.isSuccessful() || numbersResponse == null || !numbersResponse.getResultFlag().equalsIgnoreCase("1")) {
					return;
				}

				JSONArray numbersArray = new JSONArray();
				if (numbersResponse.getData().getNumbers() != null) {
					for (int i = 0; i < numbersResponse.getData().getNumbers().size(); i++) {
						numbersArray.put(numbersResponse.getData().getNumbers().get(i));
					}

					prefs.edit().putString(getString(R.string.pref_numbers_for_otp), numbersArray.toString()).apply();
				} else
					prefs.edit().putString(getString(R.string.pref_numbers_for_otp), "").apply();
			}

			@Override
			public void onFailure(Call<PhoneNumbersResponse> call, Throwable t) {
			}
		});
	}

	/**
	 * Each Build value is prefixed with "" so a null field is sent as the text "null" instead of
	 * put removing the key; referralby appears only when a referrer was stored.
	 */
	private String buildDeviceInfoJson() {
		JSONObject deviceInfo = new JSONObject();
		try {
			deviceInfo.put("api", "" + Build.VERSION.SDK_INT);
			deviceInfo.put("device", "" + Build.DEVICE);
			deviceInfo.put("brand", "" + Build.BRAND);
			deviceInfo.put("manufacturer", "" + Build.MANUFACTURER);
			deviceInfo.put("fingerprint", "" + Build.FINGERPRINT);
			deviceInfo.put("buildtype", "release");
			if (!TextUtils.isEmpty(referralBy))
				deviceInfo.put("referralby", referralBy);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return deviceInfo.toString();
	}

	/**
	 * With no network nothing is sent; a failed call, a non-2xx reply, a resultFlag other than "1"
	 * or missing message data also stop here, so proceedToNext runs only after a successful fetch.
	 */
	private void fetchConfigurations() {
		if (app.isNetworkAvailable())
			app.getApiService().getConfigurations(prefs.getString(getString(R.string.pref_device_id), ""), "getconfigurations",
					buildConfigJson(), "1.0.6").enqueue(new Callback<PojoConfigurations>() {
				@Override
				public void onResponse(Call<PojoConfigurations> call, Response<PojoConfigurations> response) {
					PojoConfigurations responseObject = response.body();
					if (!response.isSuccessful() || responseObject == null || TextUtils.isEmpty(responseObject.getResultFlag())
							|| !responseObject.getResultFlag().equals("1") || responseObject.getMessageData() == null) {
						return;
					}

					AppUtils.saveConfigurations(ActivitySplash.this, responseObject);
					proceedToNext();
				}

				@Override
				public void onFailure(Call<PojoConfigurations> call, Throwable t) {
				}
			});
	}

	/**
	 * Sends {"referralby": value}, where the value is an empty string when no referrer was stored,
	 * since that is the preference default.
	 */
	private String buildConfigJson() {
		JSONObject requestObject = new JSONObject();
		try {
			requestObject.put("referralby", referralBy);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return requestObject.toString();
	}

	private void initPlaceholder() {
	}
}
