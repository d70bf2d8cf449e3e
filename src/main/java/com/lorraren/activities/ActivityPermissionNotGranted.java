/*
 * Keeps the user on this screen until both READ_CONTACTS and WRITE_CONTACTS are granted, then
 * hands RESULT_OK back to the caller. On creation it wires the allow button and fetches a title
 * and description from the backend, behind a non-cancelable progress dialog that the callback or
 * onDestroy dismisses. The allow button requests both permissions under code 1241 and, after the
 * first such request (remembered in shared preferences), also offers the app's system settings
 * page. The grant is detected either in onRequestPermissionsResult or, after a pause such as a
 * trip to settings, in onResume, which depends on onPause clearing isActive.
 */
package com.lorraren.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.TitleDescriptionResponse;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityPermissionNotGranted extends AppCompatActivity {
	private TextView titleText, messageText;
	private MyApplication app;
	private SharedPreferences prefs;
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Starts true and is set false only in onPause, so the first onResume after onCreate does
	 * nothing and only later resumes check the permissions.
	 */
	private boolean isActive = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission_not_granted);
		setupViews();
	}

	private void setupViews() {
		app = (MyApplication) getApplicationContext();
		context = this;
		prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		titleText = (TextView) findViewById(R.id.textview_permission_title_text);
		messageText = (TextView) findViewById(R.id.textview_permission_message_text);
		AppCompatButton allowButton = (AppCompatButton) findViewById(R.id.button_permission_allow);
		allowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing to do when both permissions are already held, or below API 23, where
				// these permissions are granted at install time.
				if ((((ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
						&& (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED))
						|| (Build.VERSION.SDK_INT < 23)))
					return;

				// The code 1241 is the one onRequestPermissionsResult matches; the API check above
				// guarantees this API-23 Activity method exists.
				requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 1241);
				// When the system would show a rationale for both permissions, the request just
				// made is left to run alone: no settings dialog and no preference update.
				if (ActivityCompat.shouldShowRequestPermissionRationale(ActivityPermissionNotGranted.this, Manifest.permission.READ_CONTACTS) && ActivityCompat.shouldShowRequestPermissionRationale(ActivityPermissionNotGranted.this, Manifest.permission.WRITE_CONTACTS)) {
					return;
				}

				// Already asked before: point the user to the app settings screen
				if (prefs.getBoolean(getString(R.string.pref_permission_read_contacts), false)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPermissionNotGranted.this);
					builder.setTitle(R.string.message_permission_not_granted);
					builder.setMessage(R.string.message_permission_not_granted_message);
					builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens this app's details page in system settings; the "package:" URI
							// selects the app by its package name, so the user can grant the
							// permissions there by hand.
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivity(intent);
							dialog.cancel();
						}
					});
					builder.show();
				}

				// Set on every click that passes the early returns, so the first such click only
				// requests and later ones also show the settings dialog.
				prefs.edit().putBoolean(getString(R.string.pref_permission_read_contacts), true).apply();
			}
		});

		loadPermissionMessage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
	}

	/**
	 * With no network it shows the shared no-connection dialog and keeps the layout's default
	 * texts. Otherwise the dialog cannot be cancelled by the user, so only messageCallback or
	 * onDestroy closes it; device id, app id and token default to empty strings when absent from
	 * preferences.
	 */
	private void loadPermissionMessage() {
		if (app.isNetworkAvailable()) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			app.getApiService().getPermissionMessage(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""),
					"singletimecall", buildRequestJson(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), "")).enqueue(messageCallback);
		} else {
			app.showNoConnectionDialog(this);
		}

	}

	/**
	 * Produces the body {"data":""}; the catch exists only because JSONObject.put declares
	 * JSONException.
	 */
	private String buildRequestJson() {
		JSONObject requestObject = new JSONObject();
		try {
			requestObject.put("data", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return requestObject.toString();
	}

	private final Callback<TitleDescriptionResponse> messageCallback = new Callback<TitleDescriptionResponse>() {
		@Override
		public void onResponse(Call<TitleDescriptionResponse> call, Response<TitleDescriptionResponse> response) {
			if (context == null)
				return;

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			TitleDescriptionResponse responseObject = response.body();
			// A non-2xx reply, an empty body or a resultFlag other than "1" (any case) leaves the
			// default texts; the progress dialog is already dismissed so the screen stays usable.
			if (!response.isSuccessful() || responseObject == null || TextUtils.isEmpty(responseObject.getResultFlag())
					|| !responseObject.getResultFlag().equalsIgnoreCase("1")) {
				return;
			}

			titleText.setText(responseObject.getMessageData().getTitle());
			messageText.setText(responseObject.getMessageData().getDescription());
		}

		@Override
		public void onFailure(Call<TitleDescriptionResponse> call, Throwable t) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
	};

	@Override
	public void onBackPressed() {
		// Back is ignored until both contact permissions are granted, so the user cannot leave
		// without them.
		if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
				&& (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause and with both permissions held, this reports RESULT_OK and closes through
		// super.onBackPressed, bypassing the permission gate in the overridden onBackPressed.
		if (!isActive && (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
				&& (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
			setResult(Activity.RESULT_OK);
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first result is checked, which belongs to READ_CONTACTS, first in the requested
		// array; an empty array from a cancelled request or a denial leaves the screen open.
		if (requestCode == 1241 && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
