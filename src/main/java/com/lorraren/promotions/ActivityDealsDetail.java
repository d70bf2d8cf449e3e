/*
 * Shows one promotional deal in a WebView and handles how the user claims it. onCreate reads the
 * scheme, card and flag extras, then asks the server for the offer page. When the page finishes
 * loading, the claim bar is shown or hidden, and a promo-code scan request may relabel and disable
 * the claim button. Tapping the button either posts a claim count or routes toward the QR scanner
 * or card detail screen. If the card is not in the local database, its cards are first fetched by
 * parent id, stored in a background task and saved to contacts on the server before that routing.
 * Each server call posts a JSON string built by a small helper, together with device identifiers
 * and a token read from shared preferences.
 */
package com.lorraren.promotions;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.followingsfollowers.FollowingDao;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.Following;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.MessageResponse2;
import com.lorraren.pojo.OfferDetailResponse;
import com.lorraren.pojo.ResultResponse;
import com.lorraren.pojo.ResultWithError;
import com.lorraren.pojo.SimpleMessageResponse;
import com.lorraren.qrcode.ActivityScanQRCode;
import com.lorraren.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityDealsDetail extends AppCompatActivity implements View.OnClickListener{

    private RelativeLayout parentLayout;
    private WebView webView;
    private MyApplication application;
    private SharedPreferences prefs;
    /**
     * Only covers the WebView page load. It is kept apart from progressDialog so a page load and a
     * pending API request each dismiss their own dialog.
     */
    private ProgressDialog loadingDialog;
    /**
     * The empty default holds only when the activity has no extras at all. With extras present, a
     * missing key makes Bundle.getString return null, and org.json then leaves that key out of the
     * request JSON.
     */
    private String schemeId = "";
    private String schemeCode = "";
    /**
     * Read by updateClaimButton after each page load to decide whether the bottom bar with the
     * claim button is visible.
     */
    private boolean claimRequired = false;
    /**
     * When true, a click posts the claim count and never reaches the scanner or card-detail
     * routing.
     */
    private boolean counterRequired;
    /**
     * Chooses between following the card and opening the scanner, or sending a not-yet-followed
     * card to the card detail screen.
     */
    private boolean autoClaim;
    private boolean ratingRequired;
    /**
     * Sent as "count" in the claim-count request. It is 0 when the extra is missing, because
     * Bundle.getInt defaults to 0.
     */
    private int dealCount = 0;
    /**
     * Shared by fetchOfferDetails and submitClaimCount. It is dismissed by the offer, claim-count
     * and promo-scan callbacks, whichever request showed it.
     */
    private ProgressDialog progressDialog;
    private String parentCardId = "";
    /**
     * Checked against the local database and the following list in onClick, and passed to
     * followCard and the card detail screen.
     */
    private String cardId = "";
    private TextView requestButton;
    private FrameLayout bottomLayout;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotinal_offer);
        application = (MyApplication) getApplicationContext();
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        // getExtras returns null when the intent carries no extras, so all fields then keep their
        // declared defaults.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            schemeId = bundle.getString("proscheme_id");
            schemeCode = bundle.getString("proscheme_code");
            claimRequired = bundle.getBoolean("claim_required");
            counterRequired = bundle.getBoolean("counter_required");
            autoClaim = bundle.getBoolean("auto_claim");
            parentCardId = bundle.getString("ParentCardId");
            cardId = bundle.getString("CardId");
            ratingRequired = bundle.getBoolean("rating_required");
            dealCount = bundle.getInt("deal_count");
        }

        // Views must be bound before the offer request is sent, because its callback writes to
        // parentLayout and the web view.
        bindViews();
        fetchOfferDetails();
        setupToolbar();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_notification);
        toolbar.setTitle(getString(R.string.title_deal_detail));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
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
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Only the claim button gets a click listener here; this activity's onClick ignores every
     * other view id.
     */
    private void bindViews() {
        parentLayout = (RelativeLayout) findViewById(R.id.promotionalOfferParentLayout);
        webView = (WebView) findViewById(R.id.wv_promotional_offer);
        requestButton = (TextView) findViewById(R.id.textview_request);
        bottomLayout = (FrameLayout) findViewById(R.id.ll_bottom);
        requestButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    /**
     * The url argument is the offer detail value from the server response, loaded as an address
     * rather than as inline HTML. Any earlier loading dialog is dismissed first so repeated calls
     * never stack two dialogs.
     */
    private void loadWebPage(String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled by back or outside touches, so this button is the only
        // way out during loading, and it closes the whole activity.
        loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        loadingDialog.show();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                // Every link is loaded inside this same WebView instead of being handed to another
                // app.
                webview.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                updateClaimButton();
                scanPromoCode();
            }
        });
        webView.loadUrl(url);
    }

    /**
     * With claimRequired true, the button text is reset to the claim string on each page load.
     * That text is what onResume and promoScanCallback test against.
     */
    private void updateClaimButton() {
        if (claimRequired) {
            bottomLayout.setVisibility(View.VISIBLE);
            requestButton.setText(getString(R.string.claim));
            requestButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (requestButton != null && !TextUtils.isEmpty(requestButton.getText().toString())) {
            if (requestButton.getText().toString().equalsIgnoreCase(getString(R.string.claim))) {
                scanPromoCode();
            }
        }
    }

    /**
     * Without network access, only the no-connection dialog is shown and no request is made. A
     * dialog that is already showing is reused instead of opening a second one.
     */
    private void fetchOfferDetails() {
        if (application.isNetworkAvailable()) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.message_loading_please_wait));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
            application.getApiService().getOfferDetails(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getofferdetailshtml", buildOfferDetailsJson(), "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")).enqueue(offerDetailsCallback);
        } else {
            application.showNoConnectionDialog(this);
        }
    }

    /**
     * For example, schemeCode "AB" and schemeId "7" give {"schemecode":"AB","schemeid":"7"}. A
     * JSONException is only printed, and whatever was added before it is still returned.
     */
    private String buildOfferDetailsJson() {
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
     * Every outcome dismisses the shared progress dialog. Only result flag "1" with a non-empty
     * offer value loads the page. Otherwise the server message is shown when present, and the
     * generic error in all other cases, including HTTP errors and a null body.
     */
    private final Callback<OfferDetailResponse> offerDetailsCallback = new Callback<OfferDetailResponse>() {
        @Override
        public void onResponse(Call<OfferDetailResponse> call, Response<OfferDetailResponse> response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            OfferDetailResponse offerDetailResponse = response.body();
            if (response.isSuccessful() && offerDetailResponse != null) {
                if (!TextUtils.isEmpty(offerDetailResponse.getResultFlag())
                        && offerDetailResponse.getResultFlag().equals("1")) {
                    if (offerDetailResponse.getData() != null
                            && !TextUtils.isEmpty(offerDetailResponse.getData().getOfferDetailHtml())) {
                        loadWebPage(offerDetailResponse.getData().getOfferDetailHtml());
                    } else if (offerDetailResponse.getData() != null
                            && !TextUtils.isEmpty(offerDetailResponse.getData().getMessage())) {
                        AppUtils.showSnackBar(parentLayout, offerDetailResponse.getData().getMessage());
                    } else {
                        AppUtils.showSnackBar(parentLayout,
                                getString(R.string.message_something_wrong));
                    }
                } else if (offerDetailResponse.getData() != null
                        && !TextUtils.isEmpty(offerDetailResponse.getData().getMessage())) {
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
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showSnackBar(parentLayout, getString(R.string.message_something_wrong));
        }
    };

    /**
     * The progress bar shown here is hidden again only by openQrScan or openCardDetail.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.textview_request) {
            if (counterRequired) {
                submitClaimCount();
            } else {
                progressBar.setVisibility(View.VISIBLE);
                // A card missing from the local database is first fetched by its parent id. The
                // routing then continues from saveCardsToContacts once the cards are stored and
                // saved on the server.
                if (!MyApplication.getDatabase().cardExists(cardId)) {
                    fetchCardDetailsByParent(parentCardId);
                }
                else {
                    // With auto-claim, a card not yet followed is followed and the QR scanner opens
                    // whatever the follow state. Without it,
                    // a card that is not followed goes to the card detail screen instead.
                    if (autoClaim) {
                        if (!FollowingDao.getInstance().isFollowing(cardId)) {
                            followCard(cardId);
                        }
                        // The scanner opens right after the follow request is queued, without
                        // waiting for its result.
                        openQrScan();
                    }
                    else {
                        if (FollowingDao.getInstance().isFollowing(cardId)) {
                            openQrScan();
                        }
                        else {
                            openCardDetail();
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same dialog and no-connection handling as fetchOfferDetails. The reply only
     * produces a snackbar and does not open the scanner.
     */
    private void submitClaimCount() {
        if (application.isNetworkAvailable()) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.message_loading_please_wait));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
            application.getApiService().addUpdateCalimCount(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "addupdatedealsclaimcount", buildClaimCountJson(), "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(claimCountCallback);
        } else {
            application.showNoConnectionDialog(this);
        }
    }

    /**
     * With dealCount 3, the body is {"schemecode":…,"schemeid":…,"count":3}. A count of 0 is still
     * sent as 0.
     */
    private String buildClaimCountJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("schemecode", schemeCode);
            jsonObject.put("schemeid", schemeId);
            jsonObject.put("count", dealCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Flag "1" shows the server message, or the generic error if there is none. A non-"1" flag
     * also shows the server message when present. Every path dismisses the shared progress dialog
     * first.
     */
    private final Callback<ResultResponse> claimCountCallback = new Callback<ResultResponse>() {
        @Override
        public void onResponse(Call<ResultResponse> call, Response<ResultResponse> response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            ResultResponse resultResponse = response.body();
            if (response.isSuccessful() && resultResponse != null) {
                if (!TextUtils.isEmpty(resultResponse.getResultFlag())
                        && resultResponse.getResultFlag().equals("1")) {
                    if (resultResponse.getData() != null
                            && !TextUtils.isEmpty(resultResponse.getData().getMessage())) {
                        AppUtils.showSnackBar(parentLayout, resultResponse.getData().getMessage());
                    } else {
                        AppUtils.showSnackBar(parentLayout, getString(R.string.message_something_wrong));
                    }
                } else if (resultResponse.getData() != null
                        && !TextUtils.isEmpty(resultResponse.getData().getMessage())) {
                    AppUtils.showSnackBar(parentLayout, resultResponse.getData().getMessage());
                } else {
                    AppUtils.showSnackBar(parentLayout, getString(R.string.message_something_wrong));
                }
            } else {
                AppUtils.showSnackBar(parentLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<ResultResponse> call, Throwable t) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showSnackBar(parentLayout, getString(R.string.message_something_wrong));
        }
    };

    /**
     * One list shared with SaveCardsTask, which fills it on a background thread. buildCardIdsJson
     * reads it afterwards on the main thread, once onPostExecute has run.
     */
    private final ArrayList<String> cardIds = new ArrayList<>();
    /**
     * Reached only from SaveCardsTask.onPostExecute when at least one card id was collected. A
     * successful reply continues the routing that onClick started for a card not in the database.
     */
    private void saveCardsToContacts() {
        application.getApiService().saveCard(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""),
                "savecardinmycontact", buildCardIdsJson(), "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), ""))
                .enqueue(new Callback<MessageResponse2>() {
                    @Override
                    public void onResponse(Call<MessageResponse2> call, Response<MessageResponse2> response) {
                        MessageResponse2 offerResponse = response.body();
                        if (response.isSuccessful() && offerResponse != null) {
                            if (!TextUtils.isEmpty(offerResponse.getResultFlag()) && offerResponse.getResultFlag().equals("1")) {
                                // Unlike onClick, this path follows the card without first
                                // checking whether it is already followed.
                                if (autoClaim) {
                                    followCard(cardId);
                                    openQrScan();
                                }
                                else {
                                    openCardDetail();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<MessageResponse2> call, Throwable t) {

                    }
                });
    }

    /**
     * With ids "a" and "b" in cardIds, this yields {"cardids":["a","b"]}. With an empty list, it
     * yields {"cardids":[]}.
     */
    private String buildCardIdsJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < cardIds.size(); i++) {
                jsonArray.put(cardIds.get(i));
            }
            jsonObject.put("cardids", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    // Stores the fetched cards locally as contacts, then saves them on the server.
    private static class SaveCardsTask extends AsyncTask<Void, Void, Void> {
        /**
         * The parsed card-list reply whose cards are written to the local database.
         */
        private MessageCardsResponse offerResponse;
        /**
         * The activity's own cardIds list, passed by reference, so the ids collected here are the
         * ones buildCardIdsJson later sends.
         */
        private ArrayList<String> cardIds;
        /**
         * A weak reference, so a pending task does not hold on to the activity. doInBackground and
         * onPostExecute both return early when the activity is gone.
         */
        private WeakReference<ActivityDealsDetail> activityRef;

        SaveCardsTask(ActivityDealsDetail activity, MessageCardsResponse offerResponse,
                        ArrayList<String> cardIds) {
            this.offerResponse = offerResponse;
            this.cardIds = cardIds;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (activityRef.get() == null) {
                return null;
            }
            // Only a non-empty card list clears and refills the ids. With no cards, the list is
            // left as it was.
            if (offerResponse.getData().getCards().size() > 0) {
                cardIds.clear();
                // The saves for all cards are grouped in one transaction and committed together
                // after the loop.
                MyApplication.getDatabase().db.beginTransaction();
                for (int i = 0; i < offerResponse.getData().getCards().size(); i++) {
                    Card card = offerResponse.getData().getCards().get(i);
                    card.setIsMyContact("true");
                    // Each card's parent id is passed alone in a one-element set, marking it as a
                    // contact.
                    HashSet<String> parentCardIds = new HashSet<>();
                    parentCardIds.add(card.getParentCardId());
                    AppUtils.syncMyContactCards(activityRef.get(),
                            parentCardIds, "true");
                    MyApplication.getDatabase().saveCard(card);
                    cardIds.add(card.getCardId());
                }
                MyApplication.getDatabase().db.setTransactionSuccessful();
                MyApplication.getDatabase().db.endTransaction();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, so the follow-up network request and the
            // screen routing start from there.
            if (activityRef.get() != null && cardIds.size() > 0) {
                activityRef.get().saveCardsToContacts();
            }
        }
    }

    /**
     * Only a successful reply with flag "1" and non-null data starts SaveCardsTask. Any other
     * outcome, including a failure, leaves the progress bar visible and does nothing else.
     */
    private final Callback<MessageCardsResponse> cardDetailsCallback = new Callback<MessageCardsResponse>() {
        @Override
        public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
            MessageCardsResponse messageCardsResponse = response.body();
            if (response.isSuccessful() && messageCardsResponse != null
                    && !TextUtils.isEmpty(messageCardsResponse.getResultFlag())
                    && messageCardsResponse.getResultFlag().equalsIgnoreCase("1")) {
                if (messageCardsResponse.getData() != null) {
                    new SaveCardsTask(ActivityDealsDetail.this, messageCardsResponse, cardIds)
                            .execute();
                }
            }
        }

        @Override
        public void onFailure(Call<MessageCardsResponse> call, Throwable t) {

        }
    };

    /**
     * The parameter is the parentCardId field passed in from onClick. Unlike the other requests,
     * this one is sent without checking network availability.
     */
    private void fetchCardDetailsByParent(String parentCardId) {
        application.getApiService().postAppData(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""),
                "getcarddetailsbyparentcardid", buildParentCardIdJson(parentCardId), "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), "")).enqueue(cardDetailsCallback);
    }

    private String buildParentCardIdJson(String parentCardId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("parentcardid", parentCardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Hides the progress bar that onClick showed, then passes only the scheme code and the rating
     * flag to the scanner screen.
     */
    private void openQrScan() {
        progressBar.setVisibility(View.GONE);
        Intent intent = new Intent(this, ActivityScanQRCode.class);
        intent.putExtra("proscheme_code", schemeCode).putExtra("rating_required", ratingRequired);
        startActivity(intent);
    }

    /**
     * Besides the card identifiers, this passes the scheme code, the rating flag and the show-QR
     * flag to the card detail screen.
     */
    private void openCardDetail() {
        progressBar.setVisibility(View.GONE);
        Intent intent = new Intent(this, ActivityCardDetail.class);
        intent.putExtra("FromFragmentToDetail", "MyContacts")
                .putExtra("ParentCardId", parentCardId).putExtra("CardId", cardId)
                .putExtra("proscheme_code", schemeCode)
                .putExtra("rating_required", ratingRequired)
                .putExtra("BUNDLE_KEY_SHOW_QR", true);
        startActivity(intent);
    }

    /**
     * The button is relabelled and disabled only when the reply carries a non-empty message, its
     * flag is anything but "1", and the button is currently shown. A flag of "1" leaves the button
     * unchanged.
     */
    private final Callback<SimpleMessageResponse> promoScanCallback = new Callback<SimpleMessageResponse>() {
        @Override
        public void onResponse(Call<SimpleMessageResponse> call, Response<SimpleMessageResponse> response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            SimpleMessageResponse offerResponse = response.body();
            if (response.isSuccessful() && offerResponse != null) {
                if (offerResponse.getMessageData() != null
                        && !TextUtils.isEmpty(offerResponse.getMessageData().getMessage())) {
                    if (!"1".equals(offerResponse.getResultFlag()) && requestButton != null && requestButton.isShown()) {
                        requestButton.setText(R.string.deal_claimed);
                        requestButton.setEnabled(false);
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<SimpleMessageResponse> call, Throwable t) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Sends nothing, and shows no dialog, when there is no network. This also makes the check
     * silently skipped on resume when offline.
     */
    private void scanPromoCode() {
        if (application.isNetworkAvailable()) {
            application.getApiService().promoCodeScan(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "promocodescan", buildPromoScanJson(schemeCode), "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")).enqueue(promoScanCallback);
        }
    }

    /**
     * The cardId parameter shadows the field, and the callback uses the parameter. On flag "1", a
     * following broadcast is sent and a Following row is stored with an empty card id and this
     * card as the followed id.
     */
    private void followCard(String cardId) {
        if (application.isNetworkAvailable()) {
            application.getApiService()
                    .setFavFollow(prefs.getString(getString(R.string.pref_device_id), ""),
                            prefs.getString(getString(R.string.pref_device_app_id), ""),
                            "setfollowing", buildCardIdJson(cardId), "1.0.6",
                            prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(new Callback<ResultWithError>() {
                        @Override
                        public void onResponse(Call<ResultWithError> call,
                                               Response<ResultWithError> response) {
                            ResultWithError resultWithError = response.body();
                            if (response.isSuccessful() && resultWithError != null) {
                                if (!TextUtils.isEmpty(resultWithError.getResultFlag())
                                        && resultWithError.getResultFlag().equals("1")) {
                                    AppUtils.sendFollowingBroadcast(ActivityDealsDetail.this);
                                    Following following = new Following();
                                    following.setCardId("");
                                    following.setFollowCardId(cardId);
                                    FollowingDao.getInstance().insertFollowing(following);
                                    // Increments the stored following counter. For example, a
                                    // stored 4 becomes 5, and an absent value counts as 0, so it
                                    // becomes 1.
                                    prefs.edit().putInt(getResources().getString(R.string.pref_following_counter),
                                            prefs.getInt(getString(R.string.pref_following_counter), 0) + 1).apply();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResultWithError> call, Throwable t) {

                        }
                    });
        }
    }

    /**
     * For example, card "c9" gives {"cardid":"c9"}.
     */
    private String buildCardIdJson(String cardId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cardid", cardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The scheme code is prefixed with "pro-". For example, code "X1" gives
     * {"data":"pro-X1","type":"scan"}. A null code becomes the text "pro-null" through string
     * concatenation.
     */
    private String buildPromoScanJson(String promoCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", "pro-" + promoCode);
            jsonObject.put("type", "scan");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
