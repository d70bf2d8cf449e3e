/*
 * Lets the user delete their account by choosing a reason from a spinner filled from the local
 * database and adding an optional comment. The delete button checks that reasons are loaded, asks
 * for confirmation, and then deleteAccount sends the request with device identifiers from
 * preferences and a JSON body from buildDeleteJson. deleteCallback handles the reply. A result
 * flag of "1" with a message wipes the database tables, preferences and cookies, then restarts at
 * the splash screen with a cleared task; any other reply shows a snackbar on mainLayout.
 */
package com.lorraren.settings;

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
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivitySplash;
import com.lorraren.callbacks.ActionCallback3;
import com.lorraren.pojo.ResultMessageResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.DialogHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityDeleteAccount extends AppCompatActivity {

    private Context context;
    private MyApplication application;
    private EditText descriptionEdit;
    private Spinner reasonSpinner;
    private Button deleteButton;
    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    private LinearLayout mainLayout;
    /**
     * Fills the spinner from the stored delete reasons and enables the button, the same steps
     * setupViews performs directly.
     */
    private ActionCallback3 loadCallback = new ActionCallback3() {
        @Override
        public void onSuccess() {
            List reasons = MyApplication.getDatabase().getDeleteReasons();
            reasonSpinner.setAdapter(new ArrayAdapter<>(ActivityDeleteAccount.this,
                    R.layout.spinner_textview_delete_reason, reasons));
            deleteButton.setEnabled(true);
        }

        @Override
        public void onFailure() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        application = (MyApplication) getApplicationContext();
        context = this;
        prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

        setupToolbar();
        setupViews();
    }

    private void setupViews(){
        descriptionEdit = (EditText)findViewById(R.id.edittext_delete_desc);
        reasonSpinner = (Spinner)findViewById(R.id.spinner_delete_reason);
        deleteButton = (Button)findViewById(R.id.button_delete_account);
        mainLayout = (LinearLayout)findViewById(R.id.linearlayout_delete_main);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation only opens once at least one reason is loaded, because
                // buildDeleteJson reads the spinner's selected item.
                if(reasonSpinner.getAdapter() != null && reasonSpinner.getAdapter().getCount() > 0){
                    confirmDelete();
                } else{
                    AppUtils.showToast(ActivityDeleteAccount.this, getString(R.string.message_no_reason));
                }
            }
        });

        // Reasons are read synchronously from the local database. An empty list leaves an adapter
        // with a count of zero, which the click handler rejects with a toast.
        List reasons = MyApplication.getDatabase().getDeleteReasons();
        reasonSpinner.setAdapter(new ArrayAdapter<>(this,
                R.layout.spinner_textview_delete_reason, reasons));
        deleteButton.setEnabled(true);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_delete_account);
        toolbar.setTitle(getString(R.string.text_delete_account));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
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

    private void deleteAccount(){
        // Without a network the request is never built, and the application's no-connection dialog
        // is shown instead.
        if(application.isNetworkAvailable()){
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_removing_your_account));
            // The user cannot dismiss this dialog; only deleteCallback closes it. It is shown only
            // while the activity is not finishing.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            if(!isFinishing()){
                progressDialog.show();
            }
            // The arguments are the device id, the app id, a fixed action name, the JSON body, a
            // fixed literal and the device token. Each preference defaults to an empty string when
            // missing.
            Call<ResultMessageResponse> call = application.getApiService().deleteAccount(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "deleteaccount",
                    buildDeleteJson(),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""));
            call.enqueue(deleteCallback);
        } else{
            application.showNoConnectionDialog(context);
        }
    }

    private String buildDeleteJson(){
        // With no stored card id, the id is sent as an empty string.
        String cardId = prefs.getString(getString(R.string.prefParentCardId), "");

        String deleteJson = "";
        try {
            JSONObject object = new JSONObject();
            object.put("cardid", cardId);
            object.put("reason", reasonSpinner.getSelectedItem().toString());
            // The comment key is always present, so a blank field gives "comment":"" alongside
            // cardid and reason.
            if(!TextUtils.isEmpty(descriptionEdit.getText().toString())){
                object.put("comment",descriptionEdit.getText().toString());
            } else{
                object.put("comment", "");
            }
            // On a JSONException the method returns an empty string as the body.
            deleteJson = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deleteJson;
    }

    private void clearSession(){
        // Removes every stored cookie so no session outlives the deleted account.
        if(application.getCookieJar() != null){
            application.getCookieJar().getCookieStore().removeAll();
        }
    }

    private final Callback<ResultMessageResponse> deleteCallback = new Callback<ResultMessageResponse>() {
        @Override
        public void onResponse(Call<ResultMessageResponse> call, Response<ResultMessageResponse> response) {
            // A reply that arrives after the activity is finishing is ignored, so no dialog or
            // snackbar is touched on a closing screen.
            if (context == null || isFinishing()){
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            ResultMessageResponse responseFromServer = response.body();
            if (response.isSuccessful() && responseFromServer != null) {
                // Success needs an HTTP success, a non-null body, a result flag equal to "1"
                // ignoring case, and a message object. A flag of "1" with no message shows the
                // generic error and keeps local data.
                if (!TextUtils.isEmpty(responseFromServer.getResultFlag()) &&
                        responseFromServer.getResultFlag().equalsIgnoreCase("1")) {
                    if(responseFromServer.getMessageData() != null){
                        AppUtils.showToast(context, responseFromServer.getMessageData().getMessage());
                        // Wipe local data and restart from the splash screen
                        MyApplication.getDatabase().clearAllTables();
                        prefs.edit().clear().apply();
                        clearSession();
                        // CLEAR_TASK combined with NEW_TASK removes every activity in the task, so
                        // back cannot return to screens that used the wiped data.
                        Intent intent = new Intent(ActivityDeleteAccount.this, ActivitySplash.class);
                        finish();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else{
                        AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                    }
                } else if(responseFromServer.getMessageData() != null &&
                        !TextUtils.isEmpty(responseFromServer.getMessageData().getMessage())){
                    AppUtils.showSnackBar(mainLayout, responseFromServer.getMessageData().getMessage());
                } else{
                    AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                }
            } else{
                AppUtils.showSnackBar(mainLayout,getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<ResultMessageResponse> call, Throwable throwable) {
            // A network failure closes the progress dialog and shows the generic error, leaving
            // local data untouched.
            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            AppUtils.showSnackBar(mainLayout,getString(R.string.message_something_wrong));
        }
    };

    private void confirmDelete(){
        // The first callback only dismisses the dialog. The second starts deleteAccount before
        // dismissing, so the progress dialog is already shown when this dialog closes.
        AppUtils.showDialog(this, getString(R.string.text_delete_account),
                getString(R.string.text_delete_account_dialog_message),
                true, false,
                "No", "Yes",
                new DialogHelper.DialogCallback() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                },
                new DialogHelper.ButtonClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        deleteAccount();
                        dialog.dismiss();
                    }
                }, null, false);
    }
}
