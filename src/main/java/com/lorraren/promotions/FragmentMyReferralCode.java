/*
 * A Fragment screen that shows the user's referral code as text and as a QR image, referral
 * counts, and promotional offer content in a WebView. Offer and count data come from two
 * background API calls. Their results are written into SharedPreferences, and the UI is redrawn
 * from those preferences by updateOfferButtons and updateCounts, so the preferences are the shared
 * state between callbacks, broadcast receivers and click handlers. onCreateView must run before
 * onViewCreated, because initViews and the preference reads need the context, application and
 * prefs set there. Users can save the QR code to external storage, copy the code, share an
 * invitation, redeem the active offer, and follow mail or phone links from the WebView.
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.lorraren.pojo.OfferDetailsResponse;
import com.lorraren.pojo.MessageResponse;
import com.lorraren.pojo.CountResponse;
import com.lorraren.utils.DialogHelper;
import com.lorraren.utils.AppUtils;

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
 * Implements View.OnClickListener so that every clickable view on this screen routes through the
 * single onClick method, which dispatches on the view id.
 */
public class FragmentMyReferralCode extends Fragment implements View.OnClickListener {

    /**
     * Set from getActivity() in onCreateView and used afterwards for dialogs, colors, system
     * services and intents.
     */
    private Context context;
    /**
     * Shared by the referral-count and redeem calls; each call replaces it with a new dialog, and
     * whichever callback runs dismisses the one currently stored.
     */
    private ProgressDialog progressDialog;
    private MyApplication app;
    /**
     * Private preference file that acts as the cache for every value this screen displays and for
     * the request headers sent to the API.
     */
    private SharedPreferences prefs;
    /**
     * Read once in onViewCreated and empty when the preference is missing; an empty value skips QR
     * generation and clears the options menu.
     */
    private String referralCode;
    private TextView referralCodeView, validCountView, invalidCountView, deletedCountView, totalCountView, redeemOfferView, inviteView;
    private ImageView qrCodeImage;
    private RelativeLayout referralLayout;
    private View rootView;
    private LocalBroadcastManager broadcastManager;
    private WebView promoWebView;
    /**
     * Holds the last mailto: or tel: URL intercepted in the WebView, so that makeCall can still
     * use it after the asynchronous permission result arrives.
     */
    private String contactUri = "";
    /**
     * Stays null until generateQrCode succeeds; saveQrImage does nothing while it is null.
     */
    private Bitmap qrBitmap = null;
    /**
     * Copied from preferences in onViewCreated only; later preference writes by the network
     * callbacks do not change this field or offerSchemeCode, and the MyOfferFrameLayout click uses
     * these copies.
     */
    private String offerSchemeId = "";
    private String offerSchemeCode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.activity_my_referral_code, container, false);
        // The context, application and prefs have to be ready here, because onViewCreated calls
        // initViews, and initViews uses app for the broadcast manager and prefs for
        // updateOfferButtons.
        context = getActivity();
        app = (MyApplication) context.getApplicationContext();
        prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views must be looked up first, because generateQrCode writes into referralCodeView and
        // qrCodeImage, and initViews also paints the cached offer state.
        initViews();
        referralCode = prefs.getString(getString(R.string.pref_my_referral_code_url), "");
        offerSchemeId = prefs.getString(getString(R.string.pref_active_offer_schemeid), "");
        offerSchemeCode = prefs.getString(getString(R.string.pref_active_offer_schemecode), "");
        // The QR code is built synchronously from the cached code, so it appears even when the
        // device is offline.
        generateQrCode();
        // Both fetches are enqueued together and their responses can arrive in either order. Both
        // write the scheme id and code preferences, so whichever response is handled last decides
        // the stored values.
        fetchReferralCount();
        fetchMyOffers();
    }

    /**
     * BroadcastReceiver for refreshing the offer state when an offer request is approved.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent content is not read; the redraw depends only on the preference values
            // current at the time the broadcast arrives.
            updateOfferButtons();
        }
    };

    /**
     * BroadcastReceiver for refreshing the offer state when an offer is achieved.
     */
    private final BroadcastReceiver offerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same handling as refreshReceiver; the two receivers differ only in the action they
            // are registered for in initViews.
            updateOfferButtons();
        }
    };

    @Override
    public void onDestroy() {
        // Removes the two registrations made in initViews, so that the receivers stop referencing
        // this fragment after it is gone.
        broadcastManager.unregisterReceiver(offerReceiver);
        broadcastManager.unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * Generates the qr code for the referral code.
     */
    private void generateQrCode() {
        // When the code is empty or missing, the text view and image keep their layout defaults
        // and no error is shown.
        if (!TextUtils.isEmpty(referralCode)) {
            // The displayed text is trimmed, but the QR payload and the copied clipboard text use
            // the untrimmed value.
            referralCodeView.setText(referralCode.trim());
            int qrCodeSize = computeQrSize();
            // Builds a square bitmap whose side is the pixel size from computeQrSize.
            qrBitmap = QRCode.from(referralCode).withSize(qrCodeSize, qrCodeSize).bitmap();
            if (qrBitmap != null) {
                qrCodeImage.setImageBitmap(qrBitmap);
            } else {
                // Only a null bitmap from the QR library leads to this message.
                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.unable_generate_qrcode));
            }
        }
    }

    /**
     * Calculates the dimension to be used to generate the qr code image on this device.
     *
     * @return An integer value which will be used for both the width and the height of the generated qr code bitmap.
     */
    private int computeQrSize() {
        // The size is derived from the screen's physical horizontal pixel density rather than from
        // a fixed pixel count, so the printed code keeps about the same physical size across
        // devices.
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        //We will use XDPI as the size will be a comparatively used dimension
        float xdpi = metrics.xdpi;
        // 160 is Android's baseline density, so this ratio is the scale factor; for example, an
        // xdpi of 320 gives 2.0.
        float density = xdpi / 160.0F;

        // 240 baseline units are scaled by the factor. With an xdpi of 320 this gives 2.0 × 240 =
        // 480 px, and an xdpi of 480 gives 720 px.
        float pixels = density * 240.0F;
        return Math.round(pixels); //Round it to get an integer which will be used for both the width and the height of the bitmap.
    }

    private void initViews() {
        // This layout is both the container of the QR view and the anchor view for every snackbar
        // shown by the network callbacks.
        referralLayout = (RelativeLayout) rootView.findViewById(R.id.relative_referral_code);
        // The receivers are registered each time the view is created and unregistered only in
        // onDestroy.
        broadcastManager = app.getBroadcastManager();
        broadcastManager.registerReceiver(refreshReceiver, new IntentFilter(getString(R.string.broadcastOfferRequestApproved)));
        broadcastManager.registerReceiver(offerReceiver, new IntentFilter(getString(R.string.broadcastOfferAchieved)));
        redeemOfferView = (TextView) rootView.findViewById(R.id.tv_view_redeem_offer);
        TextView promotionalOffersView = (TextView) rootView.findViewById(R.id.tv_view_my_offers);
        inviteView = (TextView) rootView.findViewById(R.id.tv_view_invite);
        promoWebView = (WebView) rootView.findViewById(R.id.web_view_promotional_content);
        // JavaScript is turned on so that the offer summary content loaded into the WebView can
        // run its scripts.
        promoWebView.getSettings().setJavaScriptEnabled(true);
        //Draw the scrollbars outside the content
        promoWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The spinner stays visible until the WebView reports onPageFinished; if no summary is
        // ever loaded, it stays visible.
        rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        promoWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Mail links are handed to an email app through sendEmail instead of being loaded,
                // and returning true stops the WebView from handling them itself.
                if (url.startsWith("mailto:")) {
                    contactUri = url;
                    sendEmail();
                    return true;

                }
                else if (url.startsWith("tel:")) {
                    // The URL is stored before the permission check, because when permission is
                    // missing the call is placed later from onRequestPermissionsResult.
                    contactUri = url;
                    checkCallPermission();
                    return true;
                }

                // Any other link reloads the current page and returns true, so the WebView never
                // navigates away from the offer content.
                view.reload();
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs after every page load, including the reloads triggered above, and only
                // ever hides the spinner.
                rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });

        referralCodeView = (TextView) rootView.findViewById(R.id.your_referral_code);
        TextView saveAsImageView = (TextView) rootView.findViewById(R.id.textview_save_qrcode);
        qrCodeImage = (ImageView) rootView.findViewById(R.id.qrcode_image);
        // The save button, count views, offer views and referral code text all share this fragment
        // as their listener; onClick tells them apart by id.
        saveAsImageView.setOnClickListener(this);
        rootView.findViewById(R.id.referralUsersCountLayout).setOnClickListener(this);
        redeemOfferView.setOnClickListener(this);
        promotionalOffersView.setOnClickListener(this);
        referralCodeView.setOnClickListener(this);
        inviteView.setOnClickListener(this);

        validCountView = (TextView) rootView.findViewById(R.id.validCount);
        invalidCountView = (TextView) rootView.findViewById(R.id.invalidCount);
        deletedCountView = (TextView) rootView.findViewById(R.id.deletedAccountCount);
        totalCountView = (TextView) rootView.findViewById(R.id.totalCount);

        rootView.findViewById(R.id.MyOfferFrameLayout).setOnClickListener(this);
        validCountView.setOnClickListener(this);
        invalidCountView.setOnClickListener(this);
        deletedCountView.setOnClickListener(this);
        totalCountView.setOnClickListener(this);
        // Paints the cached offer state right away, before either network response arrives.
        updateOfferButtons();
    }

    /**
     * send a message to the recipient specified in "to".
     */
    private void sendEmail() {
        // MailTo.parse breaks the mailto URL into recipient, subject, body and cc headers; any
        // header that is absent comes back as null.
        MailTo mTo = MailTo.parse(contactUri);
        Intent i = newEmailIntent(mTo.getTo(), mTo.getSubject(), mTo.getBody(), mTo.getCc());
        startActivity(i);
    }

    /**
     * make phone call to the recipient specified in "to".
     */
    private void makeCall() {
        // ACTION_CALL dials directly without going through the dialer screen, which is why
        // CALL_PHONE has to be granted first.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(contactUri));
        startActivity(intent);
    }

    /**
     * Check permission for make call.
     */
    private void checkCallPermission() {
        // Checks CALL_PHONE at runtime; despite the variable name, the permission checked is the
        // call permission.
        int hasWriteContactsPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
        if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
            // The fragment's own requestPermissions is used, so the result comes to this
            // fragment's onRequestPermissionsResult under request code 876.
            requestPermissions(
                    new String[]{Manifest.permission.CALL_PHONE},
                    876);
        } else  {
            makeCall();
        }
    }

    /**
     * Create an e-mail Intent with the given address, subject, body and cc.
     */
    private Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL expects an array of addresses, so the single recipient is wrapped in a
        // one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        return intent;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is emptied while the QR view is showing (the scroll view is hidden) or when no
        // referral code exists; otherwise the menu with the generate-QR item is inflated. Calls to
        // invalidateOptionsMenu elsewhere re-run this check.
        if (rootView.findViewById(R.id.scrollViewMyReferralCode).getVisibility() != View.VISIBLE
                || TextUtils.isEmpty(referralCode)) {
            menu.clear();
        } else {
            inflater.inflate(R.menu.menu_my_referral_code, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                // The toolbar home button behaves the same as the system back button.
                getActivity().onBackPressed();
                return true;
            }

            case R.id.menu_generate_qr_code: {
                // Switches to the QR view: it hides the main scroll view and bottom bar and shows
                // the QR layout and save button. toggleQrView reverses these four visibility
                // changes.
                rootView.findViewById(R.id.scrollViewMyReferralCode).setVisibility(View.GONE);
                rootView.findViewById(R.id.bottom_linear_layout).setVisibility(View.GONE);
                referralLayout.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.textview_save_qrcode).setVisibility(View.VISIBLE);
                // Rebuilding the menu makes onCreateOptionsMenu see the hidden scroll view and
                // clear the menu.
                getActivity().invalidateOptionsMenu();
                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Update the offer buttons
     */
    private void updateOfferButtons() {
        // The stored summary value is passed to loadUrl as it is; an empty value leaves the
        // WebView showing whatever it already has.
        String offerSummary = prefs.getString(getString(R.string.pref_active_offer_summary_html), "");
        if (!TextUtils.isEmpty(offerSummary)) {
            promoWebView.loadUrl(offerSummary);
        }
        // The invite button is first enabled and colored from the activated flag; the payment and
        // redeem checks below can then override it.
        boolean offerActivated = prefs.getBoolean(getString(R.string.pref_offer_activated), false);
        if (offerActivated) {
            inviteView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            inviteView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHomeGray));
        }
        inviteView.setEnabled(offerActivated);


        boolean paymentDone = prefs.getBoolean(getString(R.string.pref_offer_payment_success), false);
        boolean pref_redeem_offer_enabled = prefs.getBoolean(getString(R.string.pref_redeem_offer_enabled), false);
        // When redeem is enabled and payment is done, the redeem button is hidden and invite is
        // disabled. When redeem is enabled and payment is not done, the redeem button is shown and
        // invite is disabled. When redeem is disabled, the redeem button is hidden and invite
        // keeps its activated-flag state.
        if (paymentDone && pref_redeem_offer_enabled) {
            redeemOfferView.setVisibility(View.GONE);
            inviteView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHomeGray));
            inviteView.setEnabled(false);
        } else if (!paymentDone && pref_redeem_offer_enabled) {
            redeemOfferView.setVisibility(View.VISIBLE);
            inviteView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHomeGray));
            inviteView.setEnabled(false);
        } else {
            redeemOfferView.setVisibility(View.GONE);
        }

        // A stored count of zero or less hides the redeem button even in the unpaid case. For
        // example, unpaid with redeem enabled and a count of 0 ends with redeem hidden and invite
        // disabled.
        int referredCount = prefs.getInt(getString(R.string.pref_total_referred_count), 0);
        if (referredCount <= 0) {
            redeemOfferView.setVisibility(View.GONE);
        }
    }

    /**
     * This method fetches the referral details count by making a network call.
     */
    private void fetchReferralCount() {
        // When offline, nothing is requested and no message appears; the count views keep whatever
        // they showed before, because updateCounts runs only from the response.
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
            // The dialog cannot be dismissed by the user, so it stays up until one of the callback
            // methods dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // The arguments are, in order: device id, device app id, the action name, the JSON
            // body, a fixed "1.0.6" string, and the device token. Each preference falls back to an
            // empty string.
            Call<CountResponse> responseCall = app.getApiService().getTotalReferredCount(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),"getreferralcount", createReferralCountJson(),
                    "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
            responseCall.enqueue(referralCountCallback);
        }
    }

    /**
     * Callback to handle the server response for getting referral count
     */
    private final Callback<CountResponse> referralCountCallback = new Callback<CountResponse>() {
        @Override
        public void onResponse(Call<CountResponse> call, Response<CountResponse> response) {
            // The response can arrive after the fragment has been detached, when getString and
            // view access would fail, so such responses are dropped. In that case the dialog is
            // not dismissed here.
            if (!isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A non-2xx response or an empty body only dismisses the dialog; no message is shown.
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    CountResponse countResponse = response.body();
                    // Only the result flag "1" counts as success; any other value, including null
                    // or empty, goes to the message branch.
                    if (!TextUtils.isEmpty(countResponse.getResultFlag()) && countResponse
                            .getResultFlag().equals("1")) {
                        if (countResponse.getMessageData() != null) {
                            // All counts and scheme fields go into one edit. apply() updates the
                            // in-memory values at once, so updateOfferButtons and updateCounts
                            // right after it read the new data.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt(getString(R.string.pref_total_referred_count),
                                    countResponse.getMessageData().getTotalReferredCount());
                            editor.putInt(getString(R.string.pref_junk_referred_count),
                                    countResponse.getMessageData().getJunkReferredCount());
                            editor.putInt(getString(R.string.pref_deleted_account_referred_count),
                                    countResponse.getMessageData().getDeletedAccountReferredCount());
                            editor.putString(getString(R.string.pref_out_of_count),
                                    countResponse.getMessageData().getOutOfCount());
                            editor.putString(getString(R.string.pref_active_offer_schemename),
                                    countResponse.getMessageData().getSchemeName());
                            editor.putString(getString(R.string.pref_active_offer_schemeid),
                                    countResponse.getMessageData().getSchemeId());
                            editor.putString(getString(R.string.pref_active_offer_schemecode),
                                    countResponse.getMessageData().getSchemeCode());

                            // The offer counts as activated only when both the scheme id and the
                            // scheme code are non-empty; for example, an id with an empty code
                            // stores false.
                            if (TextUtils.isEmpty(countResponse.getMessageData().getSchemeId()) || TextUtils
                                    .isEmpty(countResponse.getMessageData().getSchemeCode())) {
                                editor.putBoolean(getString(R.string.pref_offer_activated), false);
                            } else {
                                editor.putBoolean(getString(R.string.pref_offer_activated), true);
                            }
                            editor.putBoolean(getString(R.string.pref_redeem_offer_enabled),
                                    countResponse.getMessageData().isRedeemOfferEnabled());
                            editor.putBoolean(getString(R.string.pref_offer_payment_success),
                                    countResponse.getMessageData().isPaymentDone());
                            editor.apply();
                            updateOfferButtons();
                            // Runs after apply(), so the count views reflect the values just
                            // stored.
                            updateCounts();
                        }
                    } else {
                        // The server's message is shown when one is present; otherwise a generic
                        // error is shown.
                        if (countResponse.getMessageData() != null && !TextUtils.isEmpty(countResponse
                                .getMessageData().getMessage())) {
                            AppUtils.showSnackBar(referralLayout, countResponse
                                    .getMessageData().getMessage());
                        } else {
                            AppUtils.showSnackBar(referralLayout, getString(R.string
                                    .message_something_wrong));
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<CountResponse> call, Throwable t) {
            // A network failure only closes the dialog and shows no message to the user.
            if (!isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * This method updates the referral details count UI
     */
    private void updateCounts() {
        // The "valid" figure is the total-referred preference, and the total shown is the sum of
        // the three stored counts; for example, 5 valid, 2 junk and 1 deleted display 8.
        int validCount = prefs.getInt(getString(R.string.pref_total_referred_count), 0);
        int invalidCount = prefs.getInt(getString(R.string.pref_junk_referred_count), 0);
        int deletedCount = prefs.getInt(getString(R.string.pref_deleted_account_referred_count), 0);
        int totalCount = validCount + invalidCount + deletedCount;
        validCountView.setText(String.valueOf(validCount));
        invalidCountView.setText(String.valueOf(invalidCount));
        deletedCountView.setText(String.valueOf(deletedCount));
        totalCountView.setText(String.valueOf(totalCount));
    }

    /**
     * This method returns a json for the referral details count
     *
     * @return : String json
     */
    private String createReferralCountJson() {
        // The request body is always {"data":""}. JSONException is a checked exception, so the
        // catch is required even though putting a string under a fixed key does not fail.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * This method fetches the active offer details by making a network call.
     */
    private void fetchMyOffers() {
        // This request shows no progress dialog and runs at the same time as the referral-count
        // call.
        if (app.isNetworkAvailable()) {
            Call<OfferDetailsResponse> responseCall = app.getApiService().getMyOffer(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),"getmyoffers", createMyOffersJson(),
                    "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
            responseCall.enqueue(myOffersCallback);
        }
    }

    /**
     * This method returns a json for the my offers request
     *
     * @return : String json
     */
    private String createMyOffersJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Callback to handle the server response for getting my offers
     */
    private final Callback<OfferDetailsResponse> myOffersCallback = new Callback<OfferDetailsResponse>() {
        @Override
        public void onResponse(Call<OfferDetailsResponse> call, Response<OfferDetailsResponse> response) {
            // Late responses after the fragment is detached are ignored, for the same reason as in
            // the count callback.
            if (!isAdded())
                return;
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    OfferDetailsResponse offerDetailsResponse = response.body();
                    // When the flag is "1" but the message data or active offer is null, nothing
                    // in preferences changes and the UI is left as it is.
                    if (!TextUtils.isEmpty(offerDetailsResponse.getResultFlag()) && offerDetailsResponse
                            .getResultFlag().equals("1")) {
                        if (offerDetailsResponse.getMessageData() != null
                                && offerDetailsResponse.getMessageData().getActiveOffer() != null) {
                            // A non-empty summary marks an active offer: the summary is loaded,
                            // the scheme fields and summary are stored, activated is set to true,
                            // and the buttons are redrawn.
                            if (!TextUtils.isEmpty(offerDetailsResponse.getMessageData().getActiveOffer().getSummaryHtml())) {
                                promoWebView.loadUrl(offerDetailsResponse.getMessageData().getActiveOffer().getSummaryHtml());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(getString(R.string.pref_active_offer_schemename), offerDetailsResponse
                                        .getMessageData().getActiveOffer().getSchemeName());
                                editor.putString(getString(R.string.pref_active_offer_schemeid),
                                        offerDetailsResponse.getMessageData().getActiveOffer().getSchemeId());
                                editor.putString(getString(R.string.pref_active_offer_schemecode),
                                        offerDetailsResponse.getMessageData().getActiveOffer().getSchemeCode());
                                editor.putString(getString(R.string.pref_active_offer_summary_html),
                                        offerDetailsResponse.getMessageData().getActiveOffer().getSummaryHtml());
                                editor.putBoolean(getString(R.string.pref_offer_activated), true);
                                editor.apply();
                                updateOfferButtons();
                            } else {
                                // An empty summary clears all stored offer fields and sets
                                // activated to false. No redraw is called here, so the buttons
                                // keep their current state until the next updateOfferButtons call.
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
                        // Any result flag other than "1" clears the stored offer in the same way,
                        // also without a redraw.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.pref_active_offer_schemename), "");
                        editor.putString(getString(R.string.pref_active_offer_schemeid), "");
                        editor.putString(getString(R.string.pref_active_offer_schemecode), "");
                        editor.putString(getString(R.string.pref_active_offer_summary_html), "");
                        editor.putBoolean(getString(R.string.pref_offer_activated), false);
                        editor.apply();
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<OfferDetailsResponse> call, Throwable t) {}
    };

    /**
     * This method checks for the storage permission if not enabled already, and saves the qr code as image.
     */
    private void requestStoragePermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionGranted = ContextCompat.checkSelfPermission(context, permission);
        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            // The request is started asynchronously, and the rationale check below runs right
            // away, before the user answers. If already granted, nothing is requested and the save
            // happens directly.
            requestPermissions(new String[]{permission}, 3);
            // shouldShowRequestPermissionRationale is false both on the very first request and
            // after the user chose not to be asked again. The pref_write_external flag tells these
            // cases apart: it is false the first time, so no dialog appears, and it is then set to
            // true.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                if (prefs.getBoolean(getString(R.string.pref_write_external), false)) {
                    // This is reached on a later request when the rationale is still false. The
                    // dialog offers to open this app's settings screen, where the permission can
                    // be granted by hand.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.message_permission_not_granted);
                    builder.setMessage(R.string.message_permission_not_granted_message);
                    builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The "package:" scheme with this app's package name opens the details
                            // page for this app in particular.
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            startActivity(intent);
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                prefs.edit().putBoolean(getString(R.string.pref_write_external), true).apply();
            }
        } else {
            // When permission is already granted, the image is written right away. When it is not,
            // saving continues from onRequestPermissionsResult under request code 3.
            saveQrImage();
        }
    }

    /**
     * Writes the generated qr code image to a file and scans the media so that the image is shown in gallery.
     */
    private void saveQrImage() {
        if (qrBitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The bitmap is encoded in memory as JPEG at quality 100 before any file is opened.
            qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // The file name is built as first name, underscore, last name from preferences; when
            // both are empty the file becomes "ReferralCode__.jpg".
            String fileName = prefs.getString(getString(R.string.prefFirstName), "") + "_" + prefs.getString(getString(R.string
                    .prefLastName), "");
            try {
                // The file goes in the root of the primary external storage directory.
                String path = Environment.getExternalStorageDirectory() + File.separator + "ReferralCode_" + fileName + ".jpg";
                File file = new File(path);
                // createNewFile returns false when the file already exists, and the stream below
                // then overwrites it, so saving again replaces the earlier image.
                file.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(file);
                outputStream.write(bytes.toByteArray());
                outputStream.close();
                // Media scanning and the confirmation dialog happen only after the write succeeds;
                // an IOException skips both and shows nothing.
                scanMediaFile(file);
                showImageSavedDialog(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans for the newly added qr code image file to show it in media gallery.
     *
     * @param file : The generated qr code image file we have written to storage.
     */
    private void scanMediaFile(File file) {
        try {
            // insertImage adds a MediaStore entry from the file path. The broadcast also asks the
            // media scanner to index the file itself, so it shows up in gallery apps.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method shows the dialog with the file path where the qr code image has been stored.
     *
     * @param filePath : Path of the image file generated.
     */
    private void showImageSavedDialog(String filePath) {
        // The message is the localized prefix followed by the full file path; the OK callback just
        // closes the dialog.
        AppUtils.showDialog((AppCompatActivity) getActivity(), getString(R.string.message_image_save), getString(R
                .string.message_referral_code_image_stored) + " " + filePath, true, true, getString(R.string.message_ok),
                getString(R.string.message_no), new DialogHelper.DialogCallback() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.cancel();
                    }
                }, null, null, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes match the calls in requestStoragePermission (3) and
        // checkCallPermission (876). grantResults can be empty if the request was interrupted, so
        // its length is checked first.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the save that was waiting for the storage permission, using the
                    // current qrBitmap.
                    saveQrImage();
                }
                break;
            case 876:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Places the call to the contactUri stored when the tel: link was intercepted.
                    makeCall();
                }
                break;
            default:
                break;
        }
    }

    /**
     * If the qr code Layout is visible, we will hide it and display the referral code scrollview layout.
     * If the scrollview layout is visible and this method is called, we will just return from activity.
     * @return : true in case user wants to return from activity, false otherwise.
     */
    public boolean toggleQrView() {
        // True means the main view is already showing and there is nothing to undo. Otherwise the
        // QR view is closed, the main view restored, and false returned.
        if (rootView.findViewById(R.id.scrollViewMyReferralCode).getVisibility() == View.VISIBLE) {
            return true;
        } else {
            // Rebuilds the menu so that the generate-QR item comes back once the scroll view is
            // visible again.
            getActivity().invalidateOptionsMenu();
            rootView.findViewById(R.id.scrollViewMyReferralCode).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.bottom_linear_layout).setVisibility(View.VISIBLE);
            referralLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.textview_save_qrcode).setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_view_invite: {
                // Shares the invitation text stored in preferences; when it is missing, an empty
                // string is passed.
                AppUtils.shareReferralCode(context, prefs.getString(getString(R.string.pref_invitation_message), ""));
                break;
            }
            case R.id.tv_view_my_offers: {
                // The offer list opens only when the network is available; otherwise the shared
                // no-connection dialog is shown.
                if (app.isNetworkAvailable()) {
                    startActivity(new Intent(context, ActivityPromotionalOfferList.class));
                } else {
                    app.showNoConnectionDialog(context);
                }
                break;
            }
            case R.id.tv_view_redeem_offer: {
                // Redeeming needs at least one verified email stored in the local database for the
                // parent card id saved in preferences; otherwise the user is asked to verify.
                if (MyApplication.getDatabase().getVerifiedEmails(prefs.getString(getString(R.string
                        .prefParentCardId), "")).size() > 0) {
                    startRedeemOffer(prefs.getString(getString(R.string.pref_active_offer_schemeid), ""),
                            prefs.getString(getString(R.string.pref_active_offer_schemecode), ""));
                } else {
                    AppUtils.showEmailSentDialog(context, getString(R.string.email_not_verify_kindly_verify));
                }
                break;
            }
            case R.id.MyOfferFrameLayout: {
                if (app.isNetworkAvailable()) {
                    // Uses the scheme id and code copied in onViewCreated. If either is empty, the
                    // tap does nothing and shows no message.
                    if (!TextUtils.isEmpty(offerSchemeId) && !TextUtils.isEmpty(offerSchemeCode)) {
                        // All flags except payment status are fixed values; payment status is read
                        // from preferences at the moment of the tap.
                        startActivity(new Intent(context, ActivityPromotinalOffer.class)
                                .putExtra("proscheme_code", offerSchemeCode)
                                .putExtra("proscheme_id", offerSchemeId)
                                .putExtra("offer_accepted", true)
                                .putExtra("offer_rejected", false)
                                .putExtra("offer_requested", true)
                                .putExtra("offer_acceptance_required", true)
                                .putExtra("required_offer_list", false)
                                .putExtra("offer_payment_done", prefs.getBoolean(getString(R.string
                                        .pref_offer_payment_success), false))
                        );
                    }

                } else {
                    app.showNoConnectionDialog(context);
                }
                break;
            }
            case R.id.textview_save_qrcode:
                // Runtime permission requests exist only from API 23; on older versions the
                // storage permission is granted at install time, so saving goes ahead directly.
                if (Build.VERSION.SDK_INT >= 23)  {
                    requestStoragePermission();
                } else {
                    saveQrImage();
                }
                break;
            // The "filter" extra is 0 for the layout, the total and the deleted-account count, 1
            // for the valid count, and 2 for the invalid count.
            case R.id.referralUsersCountLayout: {
                startActivity(new Intent(context, ActivityTotalReferralUsers.class).putExtra("filter", 0));
                break;
            }
            case R.id.totalCount: {
                startActivity(new Intent(context, ActivityTotalReferralUsers.class).putExtra("filter", 0));
                break;
            }
            case R.id.validCount: {
                startActivity(new Intent(context, ActivityTotalReferralUsers.class).putExtra("filter", 1));
                break;
            }
            case R.id.invalidCount: {
                startActivity(new Intent(context, ActivityTotalReferralUsers.class).putExtra("filter", 2));
                break;
            }
            case R.id.deletedAccountCount: {
                startActivity(new Intent(context, ActivityTotalReferralUsers.class).putExtra("filter", 0));
                break;
            }
            case R.id.your_referral_code:
                // Copies the untrimmed referral code as plain text and confirms with a short toast
                // that shows the copied value.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Referral Code", referralCode);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied to clipboard : " + referralCode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method initiates the redeem offer call.
     * @param promoSchemeID : ID of the active offer.
     * @param promoSchemeCode : Code of the active offer.
     */
    private void startRedeemOffer(String promoSchemeID, String promoSchemeCode) {
        // Unlike the two fetch methods, this call shows the no-connection dialog when offline,
        // because it is a direct user action.
        if (app.isNetworkAvailable()) {
            // Replaces the shared progressDialog field; redeemCallback dismisses whichever dialog
            // is stored there when it runs.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.processing));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            Call<MessageResponse> responseCall = app.getApiService().redeemOffer(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""), "claimpromotionoffer",
                    createRedeemJson(promoSchemeID, promoSchemeCode), "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""));
            responseCall.enqueue(redeemCallback);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * This method returns a json for redeeming the given offer
     *
     * @return : String json
     */
    private String createRedeemJson(String promoSchemeID, String promoSchemeCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The body has the form {"proschemeid": id, "schemecode": code}; empty preference
            // values are sent as empty strings.
            jsonObject.put("proschemeid", promoSchemeID);
            jsonObject.put("schemecode", promoSchemeCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Callback to handle the server response for redeeming an offer
     */
    private final Callback<MessageResponse> redeemCallback = new Callback<MessageResponse>() {
        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
            // Late responses are dropped after detach, and the progress dialog is left for the
            // framework to clean up.
            if (!isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (response.isSuccessful()) {
                if (response.body() != null) {
                    MessageResponse messageResponse = response.body();
                    // On success the stored active offer is cleared and activated is set to false
                    // before the dialog is shown. The buttons are not redrawn here, because
                    // closing the dialog finishes the activity.
                    if (!TextUtils.isEmpty(messageResponse.getResultFlag()) && messageResponse
                            .getResultFlag().equals("1")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.pref_active_offer_schemename), "");
                        editor.putString(getString(R.string.pref_active_offer_schemeid), "");
                        editor.putString(getString(R.string.pref_active_offer_schemecode), "");
                        editor.putString(getString(R.string.pref_active_offer_summary_html), "");
                        editor.putBoolean(getString(R.string.pref_offer_activated), false);
                        editor.apply();

                        if (messageResponse.getMessageData() != null && !TextUtils.isEmpty(messageResponse
                                .getMessageData().getMessage())) {
                            showRedeemedDialog(messageResponse.getMessageData().getMessage());
                        } else {
                            showRedeemedDialog(getString(R.string.redeemed));
                        }
                    } else {
                        // A rejected redeem shows the server's message when there is one, and the
                        // generic error otherwise.
                        if (messageResponse.getMessageData() != null && !TextUtils.isEmpty(messageResponse
                                .getMessageData().getMessage())) {
                            AppUtils.showSnackBar(referralLayout, messageResponse.getMessageData().getMessage());
                        } else {
                            AppUtils.showSnackBar(referralLayout, getString(R.string.message_something_wrong));
                        }
                    }
                } else {
                    // An empty body and a non-2xx status both show the same generic error.
                    AppUtils.showSnackBar(referralLayout, getString(R.string.message_something_wrong));
                }
            } else {
                AppUtils.showSnackBar(referralLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t) {
            if (!isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Unlike the count request, a redeem network failure is reported to the user.
            AppUtils.showSnackBar(referralLayout, getString(R.string.message_something_wrong));
        }
    };

    /**
     * This method initiates the light box.
     * @param redeemMessage : Message to be shown in the lightbox
     */
    private void showRedeemedDialog(String redeemMessage) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the exit-app dialog layout; its yes/no buttons are relabeled so that it acts as a
        // one-button notice.
        dialog.setContentView(R.layout.dialog_exitapp);
        // The dialog cannot be cancelled, so the visible OK button is the only way to close it.
        dialog.setCancelable(false);

        TextView textView_greeting = (TextView) dialog.findViewById(R.id.textview_exitapp_exit);
        TextView textView_message = (TextView) dialog.findViewById(R.id.textview_exitapp_confirm);
        Button okButton = (Button) dialog.findViewById(R.id.button_exitapp_no);
        Button cancelButton = (Button) dialog.findViewById(R.id.button_exitapp_yes);

        // The button with the exitapp "no" id is hidden, and its label set below never appears;
        // only the "yes" button, labeled OK, remains.
        okButton.setVisibility(View.GONE);
        textView_greeting.setText(getString(R.string.greetings));
        textView_message.setText(redeemMessage);
        okButton.setText(getString(R.string.message_no));
        cancelButton.setText(getString(R.string.message_ok));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the refresh broadcast first, then closes the dialog and finishes the host
                // activity, so that listeners can update the offer list after the redeem.
                app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastRefreshMyOffer)));
                dialog.cancel();
                getActivity().finish();
            }
        });
        dialog.show();
    }

    /**
     * Intentionally skips saving the fragment's state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {}

}
