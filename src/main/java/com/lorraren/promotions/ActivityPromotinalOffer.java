/*
 * Shows one promotional offer in a WebView and lets the user request, enroll in or accept it
 * through server calls. onCreate reads the scheme and its state flags from the intent. It then
 * either loads the offer detail page directly, or first fetches the offer list, refreshes those
 * flags from the matching entry and then loads the page. The detail response decides what
 * enrolling does: it either opens a second offer page, whose loading of a fixed resource triggers
 * the accept call, or marks the offer requested. State flags, one shared wait dialog and local
 * broadcasts tie the callbacks together, and the receivers registered in bindViews are removed in
 * onDestroy.
 */
package com.lorraren.promotions;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.OfferScheme;
import com.lorraren.pojo.OfferDetailResponse;
import com.lorraren.pojo.MessageResponse;
import com.lorraren.pojo.WrappedResponse;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.AppUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityPromotinalOffer extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout parentLayout;
    private WebView webView;
    /**
     * Acts as the bottom action. Only loadOfferPage sets it to GONE, and onBackPressed reads that
     * visibility to decide whether to ask before leaving.
     */
    private TextView requestButton;
    private SharedPreferences prefs;
    private FrameLayout bottomLayout;
    private TextView noRecordText;
    /**
     * Covers web page loads. It is kept apart from waitDialog, which covers API calls, so each
     * flow dismisses only its own dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared by the API calls. fetchOfferDetails reuses it while it is showing, so the dialog from
     * the list request stays up through the chained detail request.
     */
    private ProgressDialog waitDialog;
    private MyApplication app;
    /**
     * Scheme identity from the intent. It is sent in the detail and enroll requests (only schemeId
     * in the accept request) and compared ignoring case in matchScheme. Extras that lack the key
     * make these null rather than empty.
     */
    private String schemeId = "";
    private String schemeCode = "";
    private String offerUrl = "";
    /**
     * Offer state from the intent, which matchScheme may replace. updateRequestButton reads the
     * accepted, payment and acceptance-required flags to pick the button state.
     */
    private boolean offerAccepted = false;
    private boolean offerRejected = false;
    private boolean offerRequested = false;
    private boolean acceptanceRequired = false;
    private boolean paymentDone = false;
    /**
     * Set from the detail response's button visibility. It lets an offer that is neither paid nor
     * accepted show an enabled request button instead of the locked one.
     */
    private boolean requestable = false;
    private boolean requiredOfferList = false;
    /**
     * True only when the detail response marks auto approval. In that case both a successful and a
     * failed enroll open offerUrl instead of showing the thank-you layout.
     */
    private boolean hasOfferUrl = false;
    /**
     * Kept so that onStop and the wait dialog's Cancel button can cancel the list request. The
     * other calls are enqueued without a handle.
     */
    private Call<WrappedResponse> allOffersCall;
    private LocalBroadcastManager broadcastManager;
    /**
     * Read together with the stored activated preference. When it is set and the offer is not yet
     * activated, the request button is enabled before any other state is checked.
     */
    private boolean fromPos;

    /**
     * Both load paths end in fetchOfferDetails. The toolbar is set up after the request is
     * enqueued, but Retrofit delivers the response later on the main thread, so the title uses
     * acceptanceRequired as read from the extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotinal_offer);
        app =  (MyApplication) getApplicationContext();
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        // Without extras every flag stays false and the scheme strings stay empty, so the detail
        // request is sent with an empty code and id.
        if(getIntent().getExtras() != null) {
            schemeId = getIntent().getExtras().getString("proscheme_id");
            schemeCode = getIntent().getExtras().getString("proscheme_code");
            offerAccepted = getIntent().getExtras().getBoolean("offer_accepted");
            offerRejected = getIntent().getExtras().getBoolean("offer_rejected");
            offerRequested = getIntent().getExtras().getBoolean("offer_requested");
            acceptanceRequired = getIntent().getExtras().getBoolean("offer_acceptance_required");
            paymentDone = getIntent().getExtras().getBoolean("offer_payment_done");
            requiredOfferList = getIntent().getExtras().getBoolean("required_offer_list");
            fromPos = getIntent().getExtras().getBoolean("offer_pos");
        }
        // bindViews must run first: it assigns the views the callbacks write to and registers the
        // receivers that onDestroy unregisters.
        bindViews();
        if(requiredOfferList) {
            fetchAllOffers();
        } else {
            fetchOfferDetails();
        }
        setupToolbar();
    }

    /**
     * This function sets up toolbar. No arguments needed, no value returned.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_notification);
        // Offers that need acceptance get the promotional-offer title; all others get the
        // deal-detail title.
        if(acceptanceRequired) {
            toolbar.setTitle(getString(R.string.header_promotional_offer));
        } else {
            toolbar.setTitle(getString(R.string.title_deal_detail));
        }
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * On clicking of toolbar back button.
     * @param item item.
     * @return whether the click was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through onBackPressed, so the exit confirmation and the result logic
        // apply to it as well.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * There are three cases. If the offer page is open (request button GONE) and the thank-you
     * layout is not shown, the user is asked to confirm. If the thank-you layout is visible,
     * RESULT_OK tells the caller the request went through. Otherwise the activity closes without
     * setting a result.
     */
    @Override
    public void onBackPressed() {
        if(requestButton.getVisibility() == View.GONE && findViewById(R.id.thankYouLayout).getVisibility() != View.VISIBLE) {
            showExitDialog();
        } else if(findViewById(R.id.thankYouLayout).getVisibility() == View.VISIBLE) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            finish();
        }
    }

    /**
     * Reuses the shared exit dialog layout with quiz wording. Cancel and outside touch are both
     * off, so only one of its two buttons can close it.
     */
    private void showExitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exitapp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Button exitButton = (Button) dialog.findViewById(R.id.button_exitapp_yes);
        Button continueButton = (Button) dialog.findViewById(R.id.button_exitapp_no);
        exitButton.setText(getString(R.string.text_exit));
        continueButton.setText(getString(R.string.text_continue_quiz));
        dialog.findViewById(R.id.textview_exitapp_exit).setVisibility(View.GONE);
        TextView heading = (TextView)dialog.findViewById(R.id.textview_exitapp_confirm);
        heading.setText(R.string.text_exit_quiz);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the shared static before finishing means later readers of
                // ConstantCodes.currentQuiz see null.
                ConstantCodes.currentQuiz = null;
                dialog.cancel();
                finish();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * This function binds views. No argument needed, no value returned.
     */
    private void bindViews() {
        parentLayout = (RelativeLayout) findViewById(R.id.promotionalOfferParentLayout);
        webView = (WebView) findViewById(R.id.wv_promotional_offer);
        requestButton = (TextView) findViewById(R.id.textview_request);
        TextView submitButton = (TextView) findViewById(R.id.textview_submit);
        bottomLayout = (FrameLayout) findViewById(R.id.ll_bottom);
        noRecordText = (TextView) findViewById(R.id.textview_promotional_offers_no_record);
        // The try-again, request and submit views all report to this activity's onClick, which
        // switches on the view id.
        findViewById(R.id.textview_try_again).setOnClickListener(this);
        requestButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        broadcastManager = app.getBroadcastManager();
        // The receivers are added to the application's local broadcast manager. This includes the
        // approval action that acceptCallback itself sends after a successful accept.
        broadcastManager.registerReceiver(approvedReceiver, new IntentFilter(getString(R.string.broadcastOfferRequestApproved)));
        broadcastManager.registerReceiver(achievedReceiver, new IntentFilter(getString(R.string.broadcastOfferAchieved)));
    }

    /**
     * This function updates button text based on the offer state. No arguments needed, no value returned.
     */
    private void updateRequestButton() {
        // Branches are checked in order, so earlier states win. Example: fromPos true, activated
        // preference false and paymentDone true give an enabled Request button, not Completed.
        // With fromPos false, the same flags give a disabled Completed button. Only offers that
        // need acceptance show the bottom bar at all.
        boolean offerActivated = prefs.getBoolean(getString(R.string.pref_offer_activated), false);
        if(acceptanceRequired) {
            bottomLayout.setVisibility(View.VISIBLE);
            if(fromPos && !offerActivated) {
                requestButton.setText(getString(R.string.request_offer));
                requestButton.setEnabled(true);
                requestButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            } else if(paymentDone) {
                requestButton.setText(getString(R.string.offer_completed));
                requestButton.setEnabled(false);
                requestButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            } else if(offerAccepted) {
                requestButton.setText(getString(R.string.activated_offer));
                requestButton.setEnabled(false);
                requestButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGreen));
            } else if(requestable) {
                requestButton.setText(getString(R.string.request_offer));
                requestButton.setEnabled(true);
                requestButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            } else {
                requestButton.setText(getString(R.string.offer_locked));
                requestButton.setEnabled(false);
                requestButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorHomeGray));
            }
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Listener for getting notified on getting response for fetching offer details.
     */
    private final Callback<OfferDetailResponse> offerDetailsCallback = new Callback<OfferDetailResponse>() {
        // Dismisses the wait dialog on every outcome, including the dialog kept up from the list
        // request.
        @Override
        public void onResponse(Call<OfferDetailResponse> call, Response<OfferDetailResponse> response) {
            if(waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            OfferDetailResponse offerDetailResponse = response.body();
            if(response.isSuccessful() && offerDetailResponse != null) {
                // Only a result flag of exactly "1" counts as success. Any other value, or an
                // empty one, goes to the message branch.
                if(!TextUtils.isEmpty(offerDetailResponse.getResultFlag()) && offerDetailResponse.getResultFlag().equals("1")) {
                    if(offerDetailResponse.getData() != null && !TextUtils.isEmpty(offerDetailResponse.getData().getOfferDetailHtml())) {
                        // Auto-approval offers take their later page from the quiz link. Other
                        // offers clear offerUrl, so a link from an earlier response is not reused.
                        if(offerDetailResponse.getData().isAutoApproval()) {
                            hasOfferUrl = true;
                            offerUrl = offerDetailResponse.getData().getQuizLink();
                        } else {
                            hasOfferUrl = false;
                            offerUrl = "";
                        }
                        // requestable must be set before loading, because updateRequestButton runs
                        // only when the page finishes.
                        requestable = offerDetailResponse.getData().isButtonVisible();
                        // The value from getOfferDetailHtml is passed to loadWebPage and from
                        // there to loadUrl, so it is treated as an address rather than inline
                        // markup.
                        loadWebPage(offerDetailResponse.getData().getOfferDetailHtml());
                    } else if(offerDetailResponse.getData() != null && !TextUtils.isEmpty(offerDetailResponse.getData().getMessage())){
                        AppUtils.showSnackBar(parentLayout, offerDetailResponse.getData().getMessage());
                    } else {
                        AppUtils.showSnackBar(parentLayout, getString(R.string.message_something_wrong));
                    }
                } else if(offerDetailResponse.getData() != null && !TextUtils.isEmpty(offerDetailResponse.getData().getMessage())){
                    AppUtils.showSnackBar(parentLayout, offerDetailResponse.getData().getMessage());
                } else {
                    AppUtils.showSnackBar(parentLayout, getString(R.string.message_something_wrong));
                }
            } else {
                AppUtils.showSnackBar(parentLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<OfferDetailResponse> call, Throwable t) {
            if(waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            AppUtils.showSnackBar(parentLayout, getString(R.string.message_something_wrong));
        }
    };

    /**
     * This function loads the offer detail page into the web view.
     * @param url page to load.
     */
    private void loadWebPage(String url) {
        // JavaScript is enabled here on the single WebView. loadOfferPage does not set it again,
        // so the offer page runs with the setting left from this call.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // An earlier loading dialog is dismissed before the reference is replaced, so only one
        // stays on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancel closes the whole activity rather than just stopping the load.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        progressDialog.show();
        webView.setWebViewClient(new WebViewClient() {
            // Every link is loaded inside this WebView instead of being handed to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // When the activity is finishing, the method returns before touching the dialog or
                // the button.
                if (isFinishing()) {
                    if (Build.VERSION.SDK_INT >= 17 && isDestroyed()) {
                        return;
                    } else {
                        return;
                    }
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The button is updated only after the page has loaded, so it appears together
                // with the content and uses the requestable value set before the load.
                updateRequestButton();
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textview_request:
                // Requesting needs at least one verified email for the stored parent card id. If
                // no id is stored, the lookup uses an empty one.
                if(MyApplication.getDatabase().getVerifiedEmails(prefs.getString(getString(R.string.prefParentCardId), "")).size() > 0) {
                    requestEnroll();
                } else {
                    AppUtils.showEmailSentDialog(this, getString(R.string.email_not_verify_kindly_verify));
                }
                break;
            case R.id.textview_try_again:
                // Try again repeats only the accept call, reusing schemeId and the stored parent
                // card id.
                acceptAutoApproval();
                break;
        }
    }

    /**
     * This function fetches offer details. No argument needed, no value returned.
     */
    private void fetchOfferDetails() {
        if(app.isNetworkAvailable()) {
            // A new dialog is created only if none is showing. When this runs from the list
            // callback, the list's dialog with its Cancel button stays up.
            if(waitDialog == null || !waitDialog.isShowing()) {
                waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.message_loading_please_wait));
                waitDialog.setCancelable(false);
                waitDialog.setCanceledOnTouchOutside(false);
                waitDialog.show();
            }
            // Device id, app id and token come from preferences with empty defaults. The action
            // name, the JSON body and a fixed version string are passed alongside them.
            app.getApiService().getOfferDetails(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""), "getofferdetailshtml", buildOfferDetailsJson(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), "")).enqueue(offerDetailsCallback);
        } else {
            app.showNoConnectionDialog(this);
        }
    }

    /**
     * This function returns json string for fetch offer details. No argument needed.
     * @return returns json string.
     */
    private String buildOfferDetailsJson() {
        // Produces {"schemecode":…, "schemeid":…}. With Android's JSONObject a null value removes
        // the key, so a missing extra gives an object without that field.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("schemecode", schemeCode);
            jsonObject.put("schemeid", schemeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * This function get triggered when the offer request is approved.
     */
    private final BroadcastReceiver approvedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks the offer accepted locally, forwards a requested-offer broadcast to other
            // listeners and redraws the button. The button then shows Activated, unless the
            // fromPos or payment branch is chosen first.
            offerAccepted = true;
            Intent i = new Intent(getString(R.string.broadcastRequestedForProOffer));
            ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(i);
            updateRequestButton();
        }
    };

    /**
     * This function get triggered on offer request is achieved.
     */
    private final BroadcastReceiver achievedReceiver = new BroadcastReceiver() {
        // Registered and unregistered like the approval receiver, but takes no action when a
        // broadcast arrives.
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Listener for getting notified on getting response for getting offer list to match offer detail.
     */
    private final Callback<WrappedResponse> allOffersCallback = new Callback<WrappedResponse>() {
        @Override
        public void onResponse(Call<WrappedResponse> call, Response<WrappedResponse> response) {
            // On a match this callback leaves the wait dialog up, because fetchOfferDetails reuses
            // it. Every other path closes it, either directly or through showError.
            WrappedResponse wrappedResponse = response.body();
            if(response.isSuccessful() && wrappedResponse != null) {
                if(!TextUtils.isEmpty(wrappedResponse.getResultFlag()) && wrappedResponse.getResultFlag().equals("1")) {
                    if(wrappedResponse.getData() != null && wrappedResponse.getData().getOfferDetails() != null && wrappedResponse.getData().getOfferDetails().size() > 0) {
                        // A match copies the state flags from the list entry before the detail
                        // request, so the button reflects the server's state rather than the
                        // intent extras.
                        if(matchScheme(wrappedResponse.getData().getOfferDetails())) {
                            fetchOfferDetails();
                        } else {
                            showError(getString(R.string.offer_detail_not_found));
                        }
                    } else if(wrappedResponse.getData() != null && !TextUtils.isEmpty(wrappedResponse.getData().getMessage())) {
                        showError(wrappedResponse.getData().getMessage());
                    } else {
                        showError(getString(R.string.offers_not_found));
                    }
                } else {
                    if(waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    if(wrappedResponse.getData() != null && !TextUtils.isEmpty(wrappedResponse.getData().getMessage())) {
                        showError(wrappedResponse.getData().getMessage());
                    } else {
                        showError(getString(R.string.offers_not_found));
                    }
                }
            } else {
                // An unsuccessful HTTP response or an empty body only closes the dialog and shows
                // no message.
                if(waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
        }

        @Override
        public void onFailure(Call<WrappedResponse> call, Throwable t) {
            if(waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            AppUtils.showSnackBar(parentLayout, getString(R.string.message_something_wrong));
        }
    };

    /**
     * This function fetches all offers. No argument needed, no value returned.
     */
    private void fetchAllOffers() {
        if(app.isNetworkAvailable()) {
            // Always creates a fresh dialog, since this is the first request of the list path.
            waitDialog = new ProgressDialog(this);
            waitDialog.setMessage(getString(R.string.message_loading_please_wait));
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            // Cancel stops the list request and closes the activity. It acts only once
            // allOffersCall has been assigned below.
            waitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (allOffersCall != null) {
                        allOffersCall.cancel();
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        finish();
                    }
                }
            });
            waitDialog.show();
            // Holding on to the Call lets onStop cancel it if the activity stops mid-request.
            allOffersCall = app.getApiService().getAllOffers(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""), "getalloffers", buildAllOffersJson(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
            allOffersCall.enqueue(allOffersCallback);
        } else {
            app.showNoConnectionDialog(this);
        }
    }

    /**
     * This function returns json string for fetch offers list. No argument needed.
     * @return returns json string.
     */
    private String buildAllOffersJson() {
        // Produces {"data":{"isnew":"true"}}, with the flag as a string rather than a JSON
        // boolean.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("isnew", "true");
            jsonObject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * This function matches list of offers parsed from json.
     * @param offerSchemeList parsed object.
     * @return match or non match of offer with offer detail.
     */
    private boolean matchScheme(List<OfferScheme> offerSchemeList) {
        // Returns at the first entry whose code and id both match ignoring case, and copies that
        // entry's state flags. Example: schemeCode "ab" matches an entry "AB" only if the ids also
        // match. With no match, the flags keep their intent values.
        for(OfferScheme scheme: offerSchemeList) {
            if(scheme.getSchemeCode().equalsIgnoreCase(schemeCode) && scheme.getSchemeId().equalsIgnoreCase(schemeId)) {
                offerAccepted = scheme.getIsAccepted();
                offerRejected = scheme.getIsRejected();
                offerRequested = scheme.getIsRequested();
                paymentDone = scheme.isPaymentDone();
                acceptanceRequired = scheme.isAcceptanceRequired();
                return true;
            }
        }
        return false;
    }

    /**
     * This function shows error.
     * @param message error message to show.
     */
    private void showError(String message) {
        // Errors on the list path go to the no-record text view instead of a snackbar, and the
        // detail page is not loaded.
        if(waitDialog != null && waitDialog.isShowing())
            waitDialog.dismiss();
        noRecordText.setText(message);
        noRecordText.setVisibility(View.VISIBLE);
    }

    /**
     * This function make connection with make enroll api. No arguments needed, no value returned.
     */
    private void requestEnroll() {
        if(app.isNetworkAvailable()) {
            // enrollCallback dismisses this dialog on every outcome.
            waitDialog = new ProgressDialog(this);
            waitDialog.setMessage(getString(R.string.requesting_offer));
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.show();
            // Sends the same scheme code and id as the detail request, under the enroll action
            // name.
            app.getApiService().requestToEnrollProScheme(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""), "requesttoenrollproscheme", buildEnrollJson(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), "")).enqueue(enrollCallback);
        } else {
            app.showNoConnectionDialog(this);
        }
    }

    /**
     * Listener for getting notified on getting response for make enroll request.
     */
    private final Callback<MessageResponse> enrollCallback = new Callback<MessageResponse>() {
        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
            if(waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            MessageResponse enrollResponse = response.body();
            if(response.isSuccessful() && enrollResponse != null) {
                if(!TextUtils.isEmpty(enrollResponse.getResultFlag()) && enrollResponse.getResultFlag().equals("1")) {
                    // For auto-approval offers a successful enroll opens the offer page at
                    // offerUrl. Otherwise the screen switches to the requested state and the
                    // thank-you layout, which makes onBackPressed return RESULT_OK.
                    if(hasOfferUrl) {
                        loadOfferPage();
                    } else {
                        requestButton.setText(getString(R.string.requested_offer));
                        requestButton.setEnabled(false);
                        requestButton.setBackgroundColor(ContextCompat.getColor(ActivityPromotinalOffer.this, R.color.colorHomeGray));
                        // Tells other listeners in the process that the offer was requested.
                        Intent intent = new Intent(getString(R.string.broadcastRequestedForProOffer));
                        ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
                        ((Toolbar)findViewById(R.id.appbar_notification)).setTitle(getString(R.string.header_promotional_offer_requested));
                        findViewById(R.id.thankYouLayout).setVisibility(View.VISIBLE);

                    }
                } else {
                    // Auto-approval offers open the offer page even when the flag is not "1". The
                    // page's own resource loads then lead to the accept call.
                    if(hasOfferUrl) {
                        loadOfferPage();
                    } else if(enrollResponse.getMessageData() != null && !TextUtils.isEmpty(enrollResponse.getMessageData().getMessage())) {
                        AppUtils.showSnackBar(parentLayout, enrollResponse.getMessageData().getMessage());
                    } else {
                        AppUtils.showSnackBar(parentLayout, getString(R.string.message_something_wrong));
                    }
                }
            } else {
                AppUtils.showSnackBar(parentLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t) {
            if(waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            AppUtils.showSnackBar(parentLayout, getString(R.string.message_something_wrong));
        }
    };

    /**
     * This function builds json string for make enroll request. No arguments needed.
     * @return returns json string for make enroll request.
     */
    private String buildEnrollJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("schemecode", schemeCode);
            jsonObject.put("schemeid", schemeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * This function loads offer page. No arguments needed, no value returned.
     */
    private void loadOfferPage() {
        // Hiding the request button marks the offer page as open, so onBackPressed asks for
        // confirmation before leaving.
        requestButton.setVisibility(View.GONE);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Long presses are consumed and long click is disabled, so holding on the page triggers
        // nothing.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        progressDialog.show();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            // Every resource the page loads is checked against the fixed address, ignoring case.
            // Each matching load starts the accept call, and a repeat match starts it again.
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                if(url.equalsIgnoreCase("https://promo.example/sq/s")) {
                    acceptAutoApproval();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Hides any soft keyboard once the page has finished loading.
                AppUtils.hideKeyboard(ActivityPromotinalOffer.this);
            }
        });
        // offerDetailsCallback sets offerUrl together with hasOfferUrl, and only hasOfferUrl being
        // true leads here.
        webView.loadUrl(offerUrl);
    }

    @Override
    protected void onStop() {
        // Only the list request is cancelled. The detail, enroll and accept calls keep running,
        // and their callbacks may still update views.
        super.onStop();
        if(allOffersCall != null) {
            allOffersCall.cancel();
        }
        if(waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        if(waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        // Unregisters both receivers added in bindViews, so they stop firing once the activity is
        // gone.
        broadcastManager.unregisterReceiver(achievedReceiver);
        broadcastManager.unregisterReceiver(approvedReceiver);
        super.onDestroy();
    }

    /**
     * Success needs a flag of "1" and a non-empty message. The message is then shown in the
     * thank-you layout, which also makes onBackPressed return RESULT_OK. Any other outcome,
     * including a network failure, shows the error layout.
     */
    private final Callback<MessageResponse> acceptCallback = new Callback<MessageResponse>() {
        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
            if(waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

            MessageResponse baseResponse = response.body();
            if (response.isSuccessful() && baseResponse != null) {
                if (!TextUtils.isEmpty(baseResponse.getResultFlag()) && baseResponse.getResultFlag().equals("1")) {
                    if(baseResponse.getMessageData() != null && !TextUtils.isEmpty(baseResponse.getMessageData().getMessage())) {
                        findViewById(R.id.thankYouLayout).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.requestStatusTextView)).setText(baseResponse.getMessageData().getMessage());
                        // Sends a refresh broadcast for offer lists, then the approval action that
                        // approvedReceiver is registered for, so this screen also marks the offer
                        // accepted.
                        app.getBroadcastManager().sendBroadcast(new Intent(getResources().getString(R.string.broadcastRefreshMyOffer)));
                        app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext().getResources().getString(R.string.broadcastOfferRequestApproved)));
                    }
                    else {
                        showErrorLayout();
                    }
                } else {
                    showErrorLayout();
                }
            } else {
                showErrorLayout();
            }
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t) {
            if(waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            showErrorLayout();
        }
    };

    /**
     * This function make connection with accept offer request API. No arguments needed, no value returned.
     */
    private void acceptAutoApproval() {
        if(app.isNetworkAvailable()) {
            // Each call builds a new wait dialog. A showing one is dismissed first, so repeated
            // triggers from the offer page leave only one on screen.
            if(waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            waitDialog = new ProgressDialog(this);
            waitDialog.setMessage(getString(R.string.submitting_request));
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.show();
            // Sends the parent card id and scheme id under the accept action name, and
            // acceptCallback handles the outcome.
            app.getApiService().acceptAutoApprovalScheme(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""), "acceptprooffers", buildAcceptJson(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), "")).enqueue(acceptCallback);
        } else {
            app.showNoConnectionDialog(this);
        }
    }

    /**
     * This function generates json data for sending.
     * @return json data as string.
     */
    private String buildAcceptJson() {
        // Produces {"parentcardid":…, "schemeid":…}. Unlike the other request bodies it carries no
        // scheme code, and the card id defaults to empty when none is stored.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("parentcardid", prefs.getString(getString(R.string.prefParentCardId), ""));
            jsonObject.put("schemeid", schemeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * This function shows failure page.
     */
    private void showErrorLayout() {
        // Only makes the error layout visible. Nothing here hides it again, and a retry goes
        // through the try-again view.
        findViewById(R.id.errorLayout).setVisibility(View.VISIBLE);
    }
}
