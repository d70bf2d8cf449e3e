/*
 * Shows the user why their personal card was marked as junk. When created, it reads the junk card
 * id and closes right away if there is none. Otherwise, if the device is online, it shows a
 * progress dialog and requests the details with a JSON body holding that id. The callback then
 * fills the screen or closes it. The title, image and buttons become visible only after the HTML
 * description finishes loading in the WebView. The edit button opens the editor that matches the
 * card's type in the local database. Both buttons close this screen.
 */
package com.lorraren.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.mycards.ActivityAddBizCard;
import com.lorraren.mycards.ActivityEditPersonalCard;
import com.lorraren.notifications.NotificationDao;
import com.lorraren.pojo.ReminderResponse;
import com.lorraren.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityMarkedAsJunk extends AppCompatActivity {

    private AppCompatButton editButton;
    private TextView titleView, remindLaterView;
    private ImageView cardImage;
    private WebView descriptionView;
    private ProgressDialog progressDialog;
    /**
     * Stays empty unless AppUtils returns a junk card id, and an empty id closes the screen before
     * any request.
     */
    private String cardId = "";

    private MyApplication app;
    private Context context;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marked_as_junk);
        // initViews must run first because it sets app, context and prefs, which loadJunkDetails
        // uses.
        initViews();
        cardId = AppUtils.getPersonalJunkCardId(this);
        if (!TextUtils.isEmpty(cardId)) {
            loadJunkDetails();
        } else {
            finish();
        }
    }

    private void initViews() {
        app = (MyApplication) getApplicationContext();
        context = this;
        prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        cardImage = (ImageView) findViewById(R.id.ivJunk);
        descriptionView = (WebView) findViewById(R.id.wvDescription);
        editButton = (AppCompatButton) findViewById(R.id.btnEditCard);
        remindLaterView = (TextView) findViewById(R.id.tvRemindLater);
        titleView = (TextView) findViewById(R.id.tvTitle);
    }

    private void loadJunkDetails() {
        // When offline, the no-connection dialog is shown and this screen stays open with nothing
        // loaded.
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
            // Neither the back key nor an outside touch closes the dialog. Only the callback or
            // onDestroy dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Sends the device id, app id, the "getjunkdetail" action, the JSON body, the literal
            // "1.0.6" and the device token. Any missing preference is sent as an empty string.
            app.getApiService().getJunkActivityMessage(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""), "getjunkdetail", buildRequestBody(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), "")).enqueue(junkCallback);
        } else {
            app.showNoConnectionDialog(this);
        }
    }

    private String buildRequestBody() {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("cardid", cardId + "");
        } catch (JSONException e) {
            // If the put fails, the body is sent as "{}" without the card id.
            e.printStackTrace();
        }
        return requestJson.toString();
    }

    private final Callback<ReminderResponse> junkCallback = new Callback<ReminderResponse>() {

        @Override
        public void onResponse(Call<ReminderResponse> call, Response<ReminderResponse> response) {

            if (context == null)
                return;
            // The dialog is dismissed before the result is checked, so it closes on every
            // response.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            final ReminderResponse reminderResponse = response.body();
            if (response.isSuccessful() && reminderResponse != null) {
                // Only a result flag of "1", in any case, shows the details. Any other flag
                // removes the stored junk card id and closes the screen. An HTTP error, a null
                // body or a network failure closes the screen and keeps the id.
                if (!TextUtils.isEmpty(reminderResponse.getResultFlag()) && reminderResponse.getResultFlag().equalsIgnoreCase("1")) {
                    updateJunkView(reminderResponse);
                } else {
                    AppUtils.removeJunkCard(ActivityMarkedAsJunk.this, cardId);
                    finish();
                }
            } else {
                finish();
            }
        }

        @Override
        public void onFailure(Call<ReminderResponse> call, Throwable t) {
            finish();
        }
    };

    private void updateJunkView(final ReminderResponse junkResponse) {
        // The description is given as HTML text and loaded straight into the WebView.
        descriptionView.loadData(junkResponse.getMessageData().getDescription(), "text/html", "UTF-8");
        descriptionView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Skips the update when the screen is already closing by the time the page
                // finishes loading.
                if (isFinishing() || context == null)
                    return;

                cardImage.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                remindLaterView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);

                // DATA caches the downloaded source image on disk, so a later load can reuse it.
                RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);
                Glide.with(context).load(junkResponse.getMessageData().getImageUrl()).apply(options).into(cardImage);
            }
        });
        editButton.setText(junkResponse.getMessageData().getEditButtonText());
        remindLaterView.setText(junkResponse.getMessageData().getRemindLaterText());
        titleView.setText(junkResponse.getMessageData().getTitle());
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cardtype = "";
                // If the cursor is null or empty, cardtype stays "", no editor opens and the
                // screen just closes.
                final Cursor cur = NotificationDao.getInstance().getCardCursor(cardId);
                if (cur != null && cur.moveToFirst()) {
                    cardtype = cur.getString(cur.getColumnIndex("cardtype"));
                    cur.close();
                }
                // "personal" opens the personal-card editor and "personalbiz" opens the
                // business-card editor. Each gets the edit flag and this card id; any other type
                // opens nothing.
                if (cardtype.equalsIgnoreCase("personal")) {
                    startActivity(new Intent(ActivityMarkedAsJunk.this, ActivityEditPersonalCard.class)
                            .putExtra("key_is_edit", true)
                            .putExtra("CardId", cardId));
                } else if (cardtype.equalsIgnoreCase("personalbiz")) {
                    startActivity(new Intent(ActivityMarkedAsJunk.this, ActivityAddBizCard.class)
                            .putExtra("key_is_edit", true)
                            .putExtra("CardId", cardId));
                }
                // The screen closes whether or not an editor was started.
                finish();
            }
        });
        remindLaterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remind later only closes the screen; nothing is saved, so the id from AppUtils
                // is kept.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still on screen, for example when the screen is destroyed before the
        // response arrives, so it does not outlive its window.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

}
