/*
 * Shows the user's referral code as text and as a QR image, along with referral counts and the
 * state of the active promotional offer, and lets the user invite, redeem, copy or save the code.
 * onCreate renders from cached SharedPreferences first, then starts two Retrofit calls whose
 * callbacks write fresh values back to prefs and re-render from them. SharedPreferences is the
 * shared state between those callbacks, the two local broadcast receivers and the UI, and
 * refreshOfferState always reads from prefs rather than from a response. An options-menu item
 * switches to a QR-only view that back or up reverts, and saving the QR goes through a runtime
 * storage-permission check on API 23 and above. A successful redeem clears the cached offer, shows
 * a dialog, sends a refresh broadcast and finishes the screen.
 */
package com.lorraren.promotions;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.CountResponse;
import com.lorraren.pojo.MessageResponse;
import com.lorraren.pojo.OfferDetailsResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.DialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also serves as the click listener for every tappable view, dispatching on view id in onClick.
 */
public class ActivityMyReferralCode extends AppCompatActivity implements View.OnClickListener {
    /**
     * Stays null until loadQrCode builds a bitmap, and saveQrCodeImage does nothing while it is
     * null.
     */
    private Bitmap qrBitmap = null;
    private ImageView qrCodeImage;
    private MyApplication app;
    /**
     * Set in onCreate and cleared in onDestroy, so each Retrofit callback can check it and skip UI
     * work once the screen is gone.
     */
    private ActivityMyReferralCode activity;
    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    /**
     * offerSchemeId and offerSchemeCode are read from prefs only in onCreate, and only the
     * MyOfferFrameLayout click uses them. The callbacks update the prefs, not these fields.
     */
    private String referralCode, offerSchemeId = "", offerSchemeCode = "";
    private TextView referralCodeText, redeemOfferText, inviteText, validCountText, invalidCountText, deletedAccountCountText, totalCountText;
    private WebView webView;
    private LocalBroadcastManager broadcastManager;
    /**
     * Re-renders the offer controls from prefs when the approval broadcast arrives. Registered in
     * initViews and unregistered in onDestroy.
     */
    private final BroadcastReceiver offerApprovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshOfferState();
        }
    };

    /**
     * Same re-render as the approval receiver, for the offer-achieved broadcast.
     */
    private final BroadcastReceiver offerAchievedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshOfferState();
        }
    };

    /**
     * Container for the QR-only view, also used as the anchor view for every snackbar on this
     * screen.
     */
    private RelativeLayout referralLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_referral_code);
        getWindow().setBackgroundDrawable(null);
        // The cast requires the manifest's application class to be MyApplication; any other class
        // throws ClassCastException here.
        app = (MyApplication) getApplicationContext();
        activity = ActivityMyReferralCode.this;
        // prefs and app must both be set before initViews, because initViews registers receivers
        // through app and ends with refreshOfferState, which reads prefs.
        prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        initViews();
        // setupToolbar uses the activity field for its colour lookup, so it must run after
        // activity is assigned.
        setupToolbar();
        // The code is read after initViews, because loadQrCode writes into referralCodeText, which
        // initViews looks up.
        referralCode = prefs.getString(getString(R.string.pref_my_referral_code_url), "");
        offerSchemeId = prefs.getString(getString(R.string.pref_active_offer_schemeid), "");
        offerSchemeCode = prefs.getString(getString(R.string.pref_active_offer_schemecode), "");
        // The cached state is drawn first; the two fetches below only update it if the device is
        // online and the server answers.
        loadQrCode();
        fetchReferralCount();
        fetchMyOffers();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a showing dialog from outliving its window.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Matches the two registerReceiver calls in initViews, so each onCreate and onDestroy pair
        // registers and unregisters exactly once.
        broadcastManager.unregisterReceiver(offerAchievedReceiver);
        broadcastManager.unregisterReceiver(offerApprovedReceiver);
        // Any Retrofit response arriving after this point sees null and returns without touching
        // views or prefs.
        activity = null;
        super.onDestroy();
    }

    private void loadQrCode() {
        // With an empty code, nothing is drawn and qrBitmap stays null. Saving then does nothing,
        // and onCreateOptionsMenu clears the menu.
        if (!TextUtils.isEmpty(referralCode)) {
            referralCodeText.setText(referralCode.trim());
            int smallerDimension = getQrCodeSize();
            // The QR encodes the untrimmed code while the label shows the trimmed one, so
            // surrounding whitespace ends up only in the image.
            qrBitmap = QRCode.from(referralCode).withSize(smallerDimension, smallerDimension).bitmap();
            if (qrBitmap != null)
                qrCodeImage.setImageBitmap(qrBitmap);
            else
                AppUtils.showToast(ActivityMyReferralCode.this, getString(R.string.unable_generate_qrcode));
        }
    }

    /**
     * Converts 240 density-independent units to pixels using the horizontal physical dpi instead
     * of the density bucket. For example, xdpi 320 gives 240 × 2 = 480 px, and xdpi 480 gives 720
     * px.
     */
    private int getQrCodeSize() {
        float screenDpi = getResources().getDisplayMetrics().xdpi;
        return Math.round(240 * (screenDpi / 160f));
    }

    private void initViews() {
        referralLayout = (RelativeLayout) findViewById(R.id.relative_referral_code);
        // Registration lives here, so initViews must run once per onCreate to stay paired with the
        // unregister calls in onDestroy.
        broadcastManager = app.getBroadcastManager();
        broadcastManager.registerReceiver(offerApprovedReceiver, new IntentFilter(getString(R.string.broadcastOfferRequestApproved)));
        broadcastManager.registerReceiver(offerAchievedReceiver, new IntentFilter(getString(R.string.broadcastOfferAchieved)));
        redeemOfferText = (TextView) findViewById(R.id.tv_view_redeem_offer);
        TextView viewMyOffers = (TextView) findViewById(R.id.tv_view_my_offers);
        inviteText = (TextView) findViewById(R.id.tv_view_invite);
        webView = (WebView) findViewById(R.id.web_view_promotional_content);
        // The summary page is loaded as a URL, and JavaScript is enabled so scripts in that page
        // can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The spinner becomes visible before any page loads, and only onPageFinished hides it.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
        referralCodeText = (TextView) findViewById(R.id.your_referral_code);
        TextView saveQrCode = (TextView) findViewById(R.id.textview_save_qrcode);
        qrCodeImage = (ImageView) findViewById(R.id.qrcode_image);
        saveQrCode.setOnClickListener(this);
        // Each view wired here is dispatched by id in onClick.
        findViewById(R.id.referralUsersCountLayout).setOnClickListener(this);
        redeemOfferText.setOnClickListener(this);
        viewMyOffers.setOnClickListener(this);
        referralCodeText.setOnClickListener(this);
        inviteText.setOnClickListener(this);
        validCountText = (TextView) findViewById(R.id.validCount);
        invalidCountText = (TextView) findViewById(R.id.invalidCount);
        deletedAccountCountText = (TextView) findViewById(R.id.deletedAccountCount);
        totalCountText = (TextView) findViewById(R.id.totalCount);
        findViewById(R.id.MyOfferFrameLayout).setOnClickListener(this);
        validCountText.setOnClickListener(this);
        invalidCountText.setOnClickListener(this);
        deletedAccountCountText.setOnClickListener(this);
        totalCountText.setOnClickListener(this);
        // This must come last: refreshOfferState uses webView, inviteText and redeemOfferText, all
        // assigned above.
        refreshOfferState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu appears only in the main view and only when a referral code exists.
        // invalidateOptionsMenu calls re-run this check after each view switch.
        if (findViewById(R.id.scrollViewMyReferralCode).getVisibility() == View.VISIBLE &&
                !TextUtils.isEmpty(referralCode))
            getMenuInflater().inflate(R.menu.menu_my_referral_code, menu);
        else
            menu.clear();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Hides the main content and bottom bar and shows the QR-only layout with its save
            // link. onBackPressed reverses each of these visibility changes.
            case R.id.menu_generate_qr_code:
                findViewById(R.id.scrollViewMyReferralCode).setVisibility(View.GONE);
                findViewById(R.id.bottom_linear_layout).setVisibility(View.GONE);
                referralLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.textview_save_qrcode).setVisibility(View.VISIBLE);
                // With the scroll view now gone, the rebuilt menu is cleared, so the item cannot
                // be picked again while in QR-only view.
                invalidateOptionsMenu();
                return true;
            // Up is routed through onBackPressed, so in QR-only view it returns to the main view
            // instead of leaving the screen.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the invite and redeem buttons from prefs alone. Invite is enabled only when the
     * offer is activated and redeem is not enabled. The redeem text is visible only when redeem is
     * enabled, payment is not done and at least one referral is counted.
     */
    private void refreshOfferState() {
        // The cached summary is a URL string loaded straight into the WebView. An empty value
        // leaves whatever page is already shown.
        String activeOfferHtml = prefs.getString(getString(R.string.pref_active_offer_summary_html), "");
        if (!TextUtils.isEmpty(activeOfferHtml))
            webView.loadUrl(activeOfferHtml);
        boolean isOfferActivated = prefs.getBoolean(getString(R.string.pref_offer_activated), false);
        // The invite button's colour and enabled state start from the activated flag. The redeem
        // branches below may then turn invite off again.
        if (isOfferActivated)
            inviteText.setBackgroundColor(ContextCompat.getColor(ActivityMyReferralCode.this, R.color.colorPrimary));
        else
            inviteText.setBackgroundColor(ContextCompat.getColor(ActivityMyReferralCode.this, R.color.colorHomeGray));
        inviteText.setEnabled(isOfferActivated);
        boolean isPaymentDone = prefs.getBoolean(getString(R.string.pref_offer_payment_success), false);
        boolean isRedeemOfferEnabled = prefs.getBoolean(getString(R.string.pref_redeem_offer_enabled), false);
        // Paid and redeem-enabled: redeem is hidden and invite is greyed out and disabled.
        if (isPaymentDone && isRedeemOfferEnabled) {
            redeemOfferText.setVisibility(View.GONE);
            inviteText.setBackgroundColor(ContextCompat.getColor(ActivityMyReferralCode.this, R.color.colorHomeGray));
            inviteText.setEnabled(false);
        } else if (!isPaymentDone && isRedeemOfferEnabled) {
            redeemOfferText.setVisibility(View.VISIBLE);
            inviteText.setBackgroundColor(ContextCompat.getColor(ActivityMyReferralCode.this, R.color.colorHomeGray));
            inviteText.setEnabled(false);
        } else
            redeemOfferText.setVisibility(View.GONE);
        // This runs last and overrides the branches above. For example, activated, redeem-enabled,
        // unpaid and a count of 0 ends with invite disabled and redeem hidden.
        int totalInvitations = prefs.getInt(getString(R.string.pref_total_referred_count), 0);
        if (totalInvitations <= 0)
            redeemOfferText.setVisibility(View.GONE);
    }

    private void fetchReferralCount() {
        // When offline this returns silently: no dialog, no message, and the cached counts are not
        // redrawn.
        if (!app.isNetworkAvailable())
            return;
        // progressDialog is shared with redeemOffer; a new dialog replaces the reference, so the
        // callbacks and onDestroy dismiss only the latest one.
        progressDialog = new ProgressDialog(ActivityMyReferralCode.this);
        progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // The action name, fixed version string, and device id, app id and token from prefs travel
        // as separate call parameters alongside the JSON body.
        String action = "getreferralcount";
        String version = "1.0.6";
        String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
        String deviceAppId = prefs.getString(getString(R.string.pref_device_app_id), "");
        String deviceToken = prefs.getString(getString(R.string.pref_device_token), "");
        // The call is asynchronous. Retrofit on Android delivers the callback on the main thread,
        // which is why it can update views directly.
        app.getApiService().getTotalReferredCount(deviceId, deviceAppId, action, buildReferralCountRequest(),
                version, deviceToken).enqueue(referralCountCallback);
    }

    private final Callback<CountResponse> referralCountCallback = new Callback<CountResponse>() {
        @Override
        public void onResponse(Call<CountResponse> call, retrofit2.Response<CountResponse> response) {
            // A late response after onDestroy is dropped here, before the dialog or views are
            // touched.
            if (activity == null)
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            CountResponse countResponse = response.body();
            // There are no braces, so the else-if below pairs with the result-flag check. An
            // unsuccessful response or null body only dismisses the dialog, with no message shown.
            if (response.isSuccessful() && countResponse != null)
                if (!TextUtils.isEmpty(countResponse.getResultFlag()) && countResponse.getResultFlag().equals("1")) {
                    // With success but no message data, nothing is stored or redrawn.
                    if (countResponse.getMessageData() != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(getString(R.string.pref_total_referred_count), countResponse.getMessageData().getTotalReferredCount());
                        editor.putInt(getString(R.string.pref_junk_referred_count), countResponse.getMessageData().getJunkReferredCount());
                        editor.putInt(getString(R.string.pref_deleted_account_referred_count), countResponse.getMessageData().getDeletedAccountReferredCount());
                        editor.putString(getString(R.string.pref_out_of_count), countResponse.getMessageData().getOutOfCount());
                        editor.putString(getString(R.string.pref_active_offer_schemename), countResponse.getMessageData().getSchemeName());
                        editor.putString(getString(R.string.pref_active_offer_schemeid), countResponse.getMessageData().getSchemeId());
                        editor.putString(getString(R.string.pref_active_offer_schemecode), countResponse.getMessageData().getSchemeCode());
                        // The offer counts as activated only when the server returns both a
                        // non-empty scheme id and a non-empty scheme code.
                        if (!TextUtils.isEmpty(countResponse.getMessageData().getSchemeId()) &&
                                !TextUtils.isEmpty(countResponse.getMessageData().getSchemeCode())) // offer activated
                            editor.putBoolean(getString(R.string.pref_offer_activated), true);
                        else // offer deactivated
                            editor.putBoolean(getString(R.string.pref_offer_activated), false);
                        editor.putBoolean(getString(R.string.pref_redeem_offer_enabled), countResponse.getMessageData().isRedeemOfferEnabled());
                        editor.putBoolean(getString(R.string.pref_offer_payment_success), countResponse.getMessageData().isPaymentDone());
                        // apply updates the in-memory prefs immediately, so refreshOfferState and
                        // displayReferralCounts on the next lines already read the new values.
                        editor.apply();
                        refreshOfferState();
                        // This is the only caller of displayReferralCounts, so the count views
                        // keep their layout text until a successful count response arrives.
                        displayReferralCounts();
                    }
                } else if (countResponse.getMessageData() != null && !TextUtils.isEmpty(countResponse.getMessageData().getMessage()))
                    AppUtils.showSnackBar(referralLayout, countResponse.getMessageData().getMessage());
                else
                    AppUtils.showSnackBar(referralLayout, getString(R.string.message_something_wrong));
        }

        @Override
        public void onFailure(Call<CountResponse> call, Throwable t) {
            // A failure only dismisses the dialog; no message is shown to the user.
            if (activity == null)
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };

    /**
     * The valid view shows the stored total count, and the fourth view shows the sum of all three
     * values. For example, 5 + 2 + 1 gives 8.
     */
    private void displayReferralCounts() {
        int totalCount = prefs.getInt(getString(R.string.pref_total_referred_count), 0);
        int junkCount = prefs.getInt(getString(R.string.pref_junk_referred_count), 0);
        int deleteCount = prefs.getInt(getString(R.string.pref_deleted_account_referred_count), 0);
        validCountText.setText(String.valueOf(totalCount));
        invalidCountText.setText(String.valueOf(junkCount));
        deletedAccountCountText.setText(String.valueOf(deleteCount));
        int overallCount = totalCount + junkCount + deleteCount;
        totalCountText.setText(String.valueOf(overallCount));
    }

    /**
     * Builds the body {"data":""}. With a non-null literal key, put does not throw here in
     * practice.
     */
    private String buildReferralCountRequest() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String payload = jsonObject.toString();
        return payload;
    }

    private void fetchMyOffers() {
        // Unlike the count fetch, this call shows no progress dialog, and it is skipped silently
        // when offline.
        if (!app.isNetworkAvailable())
            return;
        String action = "getmyoffers";
        String version = "1.0.6";
        String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
        String deviceAppId = prefs.getString(getString(R.string.pref_device_app_id), "");
        String deviceToken = prefs.getString(getString(R.string.pref_device_token), "");
        app.getApiService().getMyOffer(deviceId, deviceAppId, action,
                buildMyOffersRequest(), version, deviceToken).enqueue(myOfferCallback);
    }

    private final Callback<OfferDetailsResponse> myOfferCallback = new Callback<OfferDetailsResponse>() {
        @Override
        public void onResponse(Call<OfferDetailsResponse> call, retrofit2.Response<OfferDetailsResponse> response) {
            if (activity == null)
                return;
            OfferDetailsResponse offerDetailsResponse = response.body();
            // Same dangling-else shape as the count callback: an unsuccessful response or null
            // body leaves prefs and views untouched.
            if (response.isSuccessful() && offerDetailsResponse != null)
                if (!TextUtils.isEmpty(offerDetailsResponse.getResultFlag()) && offerDetailsResponse.getResultFlag().equals("1")) {
                    // Success without message data or an active offer also changes nothing.
                    if (offerDetailsResponse.getMessageData() != null && offerDetailsResponse.getMessageData().getActiveOffer() != null) {
                        if (!TextUtils.isEmpty(offerDetailsResponse.getMessageData().getActiveOffer().getSummaryHtml())) {
                            // The summary is loaded at once and cached, so later refreshOfferState
                            // calls, such as from the broadcasts, reload it.
                            webView.loadUrl(offerDetailsResponse.getMessageData().getActiveOffer().getSummaryHtml());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.pref_active_offer_schemename), offerDetailsResponse.getMessageData().getActiveOffer().getSchemeName());
                            editor.putString(getString(R.string.pref_active_offer_schemeid), offerDetailsResponse.getMessageData().getActiveOffer().getSchemeId());
                            editor.putString(getString(R.string.pref_active_offer_schemecode), offerDetailsResponse.getMessageData().getActiveOffer().getSchemeCode());
                            editor.putString(getString(R.string.pref_active_offer_summary_html), offerDetailsResponse.getMessageData().getActiveOffer().getSummaryHtml());
                            // Here activation is set from a non-empty summary alone, whereas the
                            // count callback sets it from the scheme id and code.
                            editor.putBoolean(getString(R.string.pref_offer_activated), true);
                            editor.apply();
                            // refreshOfferState re-reads the just-applied prefs and loads the
                            // cached summary into the WebView again.
                            refreshOfferState();
                        } else {
                            // An active offer with an empty summary clears all cached offer
                            // fields. No refresh follows, so the views keep their current state
                            // until the next refresh.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.pref_active_offer_schemename), "");
                            editor.putString(getString(R.string.pref_active_offer_schemeid), "");
                            editor.putString(getString(R.string.pref_active_offer_schemecode), "");
                            editor.putString(getString(R.string.pref_active_offer_summary_html), "");
                            editor.putBoolean(getString(R.string.pref_offer_activated), false);
                            editor.apply();
                        }
                    }
                } else {
                    // A non-success result flag clears the cached offer the same way.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getString(R.string.pref_active_offer_schemename), "");
                    editor.putString(getString(R.string.pref_active_offer_schemeid), "");
                    editor.putString(getString(R.string.pref_active_offer_schemecode), "");
                    editor.putString(getString(R.string.pref_active_offer_summary_html), "");
                    editor.putBoolean(getString(R.string.pref_offer_activated), false);
                    editor.apply();
                }
        }

        @Override
        public void onFailure(Call<OfferDetailsResponse> call, Throwable t) {

        }
    };

    /**
     * Same {"data":""} body as the referral count request.
     */
    private String buildMyOffersRequest() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String payload = jsonObject.toString();
        return payload;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_referral_code);
        toolbar.setTitle(getResources().getString(R.string.menu_referral_code));
        // Uses the activity field, which onCreate sets before calling this method.
        toolbar.setTitleTextColor(ContextCompat.getColor(activity, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Only called on API 23 and above. When the permission is already granted, it saves
     * immediately.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // request code 3 is checked in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            // This runs right after the asynchronous request, not after the user answers. The
            // first time, the rationale is false and the flag is false, so the flag is just set.
            // After a normal denial the rationale is true, so this is skipped. After "don't ask
            // again" the rationale is false and the flag is true, so the settings dialog is shown.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (prefs.getBoolean(getString(R.string.pref_write_external), false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.message_permission_not_granted);
                    builder.setMessage(R.string.message_permission_not_granted_message);
                    builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // A package: URI with this app's package name opens this app's own
                            // details page in system settings.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                prefs.edit().putBoolean(getString(R.string.pref_write_external), true).apply();
            }
        } else
            saveQrCodeImage();
    }

    private void saveQrCodeImage() {
        // With no bitmap, for example when the referral code is empty, the tap does nothing.
        if (qrBitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // JPEG at quality 100, encoded in memory first so the file gets one write.
            qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            // The name is built as first name, underscore, last name from prefs. Empty names give
            // ReferralCode__.jpg.
            String fileName = prefs.getString(getString(R.string.prefFirstName), "");
            fileName += "_" + prefs.getString(getString(R.string.prefLastName), "");
            try {
                String imageLocation = Environment.getExternalStorageDirectory() + File.separator + "ReferralCode_" + fileName + ".jpg";
                File file = new File(imageLocation);
                // createNewFile returns false if the file exists, but FileOutputStream truncates
                // it anyway, so each save replaces the previous image of the same name.
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(byteArrayOutputStream.toByteArray());
                fileOutputStream.close();
                insertImageToGallery(file);
                showImageSavedDialog(imageLocation);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void insertImageToGallery(File imageFile) {
        try {
            // Adds the saved file to MediaStore and then broadcasts a media scan for the same file
            // path.
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), imageFile.getAbsolutePath(), imageFile.getName(), null);
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showImageSavedDialog(String imageLocation) {
        // Shows the full storage path in the message. The OK callback only cancels the dialog.
        AppUtils.showDialog(ActivityMyReferralCode.this, getString(R.string.message_image_save),
                getString(R.string.message_referral_code_image_stored) + " " + imageLocation,
                true, true, getString(R.string.message_ok), getString(R.string.message_no), new DialogHelper.DialogCallback() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.cancel();
                    }
                }, null, null, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 3 matches checkStoragePermission. A denial or empty result does nothing
        // here; the rationale and settings handling happens in checkStoragePermission.
        if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            saveQrCodeImage();
    }

    @Override
    public void onBackPressed() {
        // In the main view, back leaves the screen. In QR-only view, it restores the main view
        // instead.
        if (findViewById(R.id.scrollViewMyReferralCode).getVisibility() == View.VISIBLE)
            super.onBackPressed();
        else {
            // Rebuilding the menu lets onCreateOptionsMenu see the restored main view and inflate
            // the generate item again when a code exists.
            invalidateOptionsMenu();
            findViewById(R.id.scrollViewMyReferralCode).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_linear_layout).setVisibility(View.VISIBLE);
            referralLayout.setVisibility(View.GONE);
            findViewById(R.id.textview_save_qrcode).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textview_save_qrcode:
                // Below API 23 the storage permission is granted at install time, so no runtime
                // check is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    checkStoragePermission();
                else
                    saveQrCodeImage();
                break;
            case R.id.validCount:
                // The valid view opens the user list with filter 1, the invalid view with filter
                // 2, and the cases below with filter 0.
                startActivity(new Intent(ActivityMyReferralCode.this, ActivityTotalReferralUsers.class).putExtra("filter", 1));
                break;
            case R.id.invalidCount:
                startActivity(new Intent(ActivityMyReferralCode.this, ActivityTotalReferralUsers.class).putExtra("filter", 2));
                break;
            case R.id.deletedAccountCount:
            // The deleted, total and layout cases fall through and share one handler.
            case R.id.totalCount:
            case R.id.referralUsersCountLayout:
                startActivity(new Intent(ActivityMyReferralCode.this, ActivityTotalReferralUsers.class).putExtra("filter", 0));
                break;
            case R.id.tv_view_redeem_offer:
                // Redeeming requires at least one verified email for the stored parent card id. It
                // reads the scheme id and code fresh from prefs, unlike the MyOfferFrameLayout
                // case, which uses the fields read in onCreate.
                if (MyApplication.getDatabase().getVerifiedEmails(prefs.getString(getString(R.string.prefParentCardId), "")).size() > 0)
                    redeemOffer(prefs.getString(getString(R.string.pref_active_offer_schemeid), ""),
                            prefs.getString(getString(R.string.pref_active_offer_schemecode), ""));
                else
                    AppUtils.showEmailSentDialog(ActivityMyReferralCode.this, getString(R.string.email_not_verify_kindly_verify));
                break;
            case R.id.tv_view_invite:
                // Shares the invitation message cached in prefs. An empty string is passed as is
                // when none is stored.
                AppUtils.shareReferralCode(ActivityMyReferralCode.this, prefs.getString(getString(R.string.pref_invitation_message), ""));
                break;
            case R.id.tv_view_my_offers:
                if (app.isNetworkAvailable())
                    startActivity(new Intent(ActivityMyReferralCode.this, ActivityPromotionalOfferList.class));
                else
                    app.showNoConnectionDialog(ActivityMyReferralCode.this);
                break;
            case R.id.your_referral_code:
                // Copies the untrimmed referral code, the same string the QR encodes.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Referral Code", referralCode));
                    Toast.makeText(ActivityMyReferralCode.this, "Copied to clipboard : " + referralCode, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(ActivityMyReferralCode.this, "Try Again...", Toast.LENGTH_SHORT).show();
                break;
            case R.id.MyOfferFrameLayout:
                if (app.isNetworkAvailable()) {
                    // With either scheme field empty, the tap does nothing, even when online.
                    if (!TextUtils.isEmpty(offerSchemeId) && !TextUtils.isEmpty(offerSchemeCode)) {
                        startActivity(new Intent(ActivityMyReferralCode.this, ActivityPromotinalOffer.class)
                                .putExtra("proscheme_code", offerSchemeCode).putExtra("proscheme_id", offerSchemeId)
                                .putExtra("offer_accepted", true).putExtra("offer_rejected", false)
                                .putExtra("offer_requested", true).putExtra("offer_acceptance_required", true)
                                .putExtra("required_offer_list", false)
                                .putExtra("offer_payment_done", prefs.getBoolean(getString(R.string.pref_offer_payment_success), false)));
                    }
                } else
                    app.showNoConnectionDialog(ActivityMyReferralCode.this);
                break;
        }
    }

    private void redeemOffer(String proscheme_id, String schemecode) {
        if (!app.isNetworkAvailable()) {
            app.showNoConnectionDialog(ActivityMyReferralCode.this);
            return;
        }
        // Replaces the shared progressDialog reference, as the existing note on fetchReferralCount
        // describes.
        progressDialog = new ProgressDialog(ActivityMyReferralCode.this);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        String action = "claimpromotionoffer";
        String version = "1.0.6";
        String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
        String deviceAppId = prefs.getString(getString(R.string.pref_device_app_id), "");
        String deviceToken = prefs.getString(getString(R.string.pref_device_token), "");
        app.getApiService().redeemOffer(deviceId, deviceAppId, action, buildRedeemRequest(proscheme_id, schemecode),
                version, deviceToken).enqueue(redeemOfferCallback);
    }

    /**
     * Sends the scheme id and code under the keys proschemeid and schemecode.
     */
    private String buildRedeemRequest(String proscheme_id, String schemecode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("proschemeid", proscheme_id);
            jsonObject.put("schemecode", schemecode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String payload = jsonObject.toString();
        return payload;
    }

    private final Callback<MessageResponse> redeemOfferCallback = new Callback<MessageResponse>() {
        @Override
        public void onResponse(Call<MessageResponse> call, retrofit2.Response<MessageResponse> response) {
            if (activity == null)
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            MessageResponse redeemResponse = response.body();
            // Here the final else pairs with this outer check, so an unsuccessful response or null
            // body still shows the generic snackbar.
            if (response.isSuccessful() && redeemResponse != null)
                if (!TextUtils.isEmpty(redeemResponse.getResultFlag()) && redeemResponse.getResultFlag().equals("1")) {
                    // On success the cached offer is cleared before the dialog appears.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getString(R.string.pref_active_offer_schemename), "");
                    editor.putString(getString(R.string.pref_active_offer_schemeid), "");
                    editor.putString(getString(R.string.pref_active_offer_schemecode), "");
                    editor.putString(getString(R.string.pref_active_offer_summary_html), "");
                    editor.putBoolean(getString(R.string.pref_offer_activated), false);
                    editor.apply();
                    if (redeemResponse.getMessageData() != null && !TextUtils.isEmpty(redeemResponse.getMessageData().getMessage()))
                        showRedeemResultDialog(redeemResponse.getMessageData().getMessage());
                    else
                        showRedeemResultDialog(getString(R.string.redeemed));
                } else if (redeemResponse.getMessageData() != null && !TextUtils.isEmpty(redeemResponse.getMessageData().getMessage()))
                    AppUtils.showSnackBar(referralLayout, redeemResponse.getMessageData().getMessage());
                else
                    AppUtils.showSnackBar(referralLayout, getString(R.string.message_something_wrong));
            else
                AppUtils.showSnackBar(referralLayout, getString(R.string.message_something_wrong));
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t) {
            if (activity == null)
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Unlike the count callback, a failed redeem call is reported to the user.
            AppUtils.showSnackBar(referralLayout, getString(R.string.message_something_wrong));
        }
    };

    private void showRedeemResultDialog(String message) {
        // Reuses the exit-app layout with its no button hidden. The dialog is not cancelable, so
        // OK is the only way out.
        final Dialog dialog = new Dialog(ActivityMyReferralCode.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exitapp);
        dialog.setCancelable(false);
        TextView good_bye_mssgTxtView = (TextView) dialog.findViewById(R.id.textview_exitapp_exit);
        TextView exit_alertTxtView = (TextView) dialog.findViewById(R.id.textview_exitapp_confirm);
        Button btn_no = (Button) dialog.findViewById(R.id.button_exitapp_no);
        Button btn_yes = (Button) dialog.findViewById(R.id.button_exitapp_yes);
        btn_no.setVisibility(View.GONE);
        good_bye_mssgTxtView.setText(getString(R.string.greetings));
        exit_alertTxtView.setText(message);
        btn_no.setText(getString(R.string.message_no));
        btn_yes.setText(getString(R.string.message_ok));
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK sends the refresh-my-offer broadcast, then closes the dialog and finishes
                // this screen.
                app.getBroadcastManager().sendBroadcast(new Intent(activity.getResources().getString(R.string.broadcastRefreshMyOffer)));
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }
}
