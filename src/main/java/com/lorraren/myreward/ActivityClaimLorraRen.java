package com.lorraren.myreward;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.LorraRenAvailabilityResponse;
import com.lorraren.pojo.MessageStatusResponse;
import com.lorraren.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lets a registered user claim a LorraRen id: the typed id (6 to 10 characters) is checked with
 * "checkuniqueid", and an available one is taken with "setsharkid" and stored in pref_my_shark_id.
 * Opened with "from" = "Register" (no id yet: home follows) or with "isChange" (from the settings:
 * the screen just closes).
 */
public class ActivityClaimLorraRen extends AppCompatActivity {

    private MyApplication app;
    private SharedPreferences prefs;
    private EditText lorraRenInput;
    private TextView statusText;
    private Button claimButton;
    private ProgressDialog progressDialog;
    /** The id last found available; claim sends this one. */
    private String availableLorraRen = "";
    private String from = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_lorraren);
        app = (MyApplication) getApplicationContext();
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        if (getIntent().getStringExtra("from") != null) {
            from = getIntent().getStringExtra("from");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_claim_lorraren);
        toolbar.setTitle(getIntent().getBooleanExtra("isChange", false) ? getString(R.string.text_change_my_lorraren) : getString(R.string.text_claim_my_lorraren));
        setSupportActionBar(toolbar);
        // Registration has no screen to go back to.
        if (getSupportActionBar() != null && !from.equalsIgnoreCase("Register")) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        lorraRenInput = (EditText) findViewById(R.id.edittext_claim_lorraren);
        statusText = (TextView) findViewById(R.id.textview_claim_status);
        claimButton = (Button) findViewById(R.id.button_claim_lorraren);
        lorraRenInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A changed id has to be checked again before it can be claimed.
                availableLorraRen = "";
                claimButton.setEnabled(false);
                statusText.setText("");
            }
        });
        findViewById(R.id.button_check_lorraren).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAvailability();
            }
        });
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                claimLorraRen();
            }
        });
    }

    private void checkAvailability() {
        String typed = lorraRenInput.getText().toString().trim();
        if (typed.length() < 6 || typed.length() > 10) {
            AppUtils.showToast(this, getString(R.string.error_valid_lorraren));
            return;
        }
        if (!app.isNetworkAvailable()) {
            app.showNoConnectionDialog(this);
            return;
        }
        showProgress(getString(R.string.message_requesting_grabsharkid));
        app.getApiService().postClaim(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""),
                "checkuniqueid", buildBody(typed), "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), "")).enqueue(checkCallback);
    }

    private final Callback<LorraRenAvailabilityResponse> checkCallback = new Callback<LorraRenAvailabilityResponse>() {
        @Override
        public void onResponse(Call<LorraRenAvailabilityResponse> call, Response<LorraRenAvailabilityResponse> response) {
            hideProgress();
            LorraRenAvailabilityResponse body = response.body();
            if (response.isSuccessful() && body != null && "1".equals(body.getResultFlag()) && body.getMessageData() != null) {
                String typed = lorraRenInput.getText().toString().trim();
                if (body.getMessageData().isAvailable()) {
                    availableLorraRen = typed;
                    statusText.setText(getString(R.string.message_lorraren_available, typed));
                } else {
                    statusText.setText(getString(R.string.message_lorraren_taken, typed));
                }
                claimButton.setEnabled(body.getMessageData().isAvailable());
            } else {
                showError(body != null && body.getMessageData() != null ? body.getMessageData().getMessage() : "");
            }
        }

        @Override
        public void onFailure(Call<LorraRenAvailabilityResponse> call, Throwable t) {
            hideProgress();
            showError("");
        }
    };

    private void claimLorraRen() {
        if (TextUtils.isEmpty(availableLorraRen)) {
            return;
        }
        if (!app.isNetworkAvailable()) {
            app.showNoConnectionDialog(this);
            return;
        }
        showProgress(getString(R.string.message_changing_lorraren));
        app.getApiService().setLorraren(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""),
                "setsharkid", buildBody(availableLorraRen), "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), "")).enqueue(claimCallback);
    }

    private final Callback<MessageStatusResponse> claimCallback = new Callback<MessageStatusResponse>() {
        @Override
        public void onResponse(Call<MessageStatusResponse> call, Response<MessageStatusResponse> response) {
            hideProgress();
            MessageStatusResponse body = response.body();
            if (response.isSuccessful() && body != null && "1".equals(body.getResultFlag())) {
                prefs.edit().putString(getString(R.string.pref_my_shark_id), availableLorraRen)
                        .putBoolean(getString(R.string.pref_is_lorraren_claim), true).apply();
                app.getBroadcastManager().sendBroadcast(new Intent(getString(R.string.broadcastEditPersonalDone)));
                if (from.equalsIgnoreCase("Register")) {
                    Intent intent = new Intent(ActivityClaimLorraRen.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                finish();
            } else {
                showError(body != null && body.getMessageData() != null ? body.getMessageData().getMessage() : "");
            }
        }

        @Override
        public void onFailure(Call<MessageStatusResponse> call, Throwable t) {
            hideProgress();
            showError("");
        }
    };

    /**
     * For example {"lorraren":"abc123"}.
     */
    private String buildBody(String lorraRen) {
        JSONObject body = new JSONObject();
        try {
            body.put("lorraren", lorraRen);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    private void showError(String message) {
        AppUtils.showToast(this, !TextUtils.isEmpty(message) ? message : getString(R.string.message_something_wrong));
    }

    private void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
