/*
 * Shows the details of one deal passed in as a JSON extra. The screen has a promo web page, an
 * HTML description that opens a statistics page, and a bottom bar of action buttons built from the
 * deal's ids, labels and flags. onCreate binds the views, parses the deal, fills buttonMap and
 * buttonTextKeys through loadDealFields, and then addButtonViews loads the page and turns each map
 * entry into a bar item. Server replies arrive through Retrofit callbacks: a successful invite
 * rebuilds the bar without the participate button, a redeem reply shows a message, and a card list
 * is stored locally and in the phone contacts before the card ids are posted and the QR scanner
 * opens. When the deal changed, leaving returns RESULT_OK with the deal's proscheme code.
 */
package com.lorraren.myreward;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.MessageResponse2;
import com.lorraren.pojo.OffersResponse.Deal;
import com.lorraren.pojo.SimpleMessageResponse;
import com.lorraren.pojo.SimpleResponse;
import com.lorraren.pojo.StatusRecord;
import com.lorraren.pojo.Card;
import com.lorraren.qrcode.ActivityScanQRCode;
import com.lorraren.services.SaveLorrarenContactsToNative;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.DialogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityNewDealsDetail extends AppCompatActivity {

    /**
     * Button records keyed by the server's button id. As a TreeMap it iterates in ascending id
     * order, which is the order addButtonViews adds items to the bar, so the ids decide button
     * placement, not the order of the code. Ids double as keys, so two buttons sharing an id
     * collapse into one and the later put wins.
     */
    private Map<Integer, StatusRecord> buttonMap;
    /**
     * Text key per button id, passed to AppUtils.createBottomBarItem with each record. Every put
     * or remove on buttonMap is mirrored here, so both maps hold the same ids.
     */
    private Map<Integer, String> buttonTextKeys;
    private SharedPreferences prefs;
    private LinearLayout bottomBar;
    private Context context;
    private WebView webView;
    private TextView messageView;
    private ProgressDialog progressDialog;
    private RelativeLayout offerLayout;
    private ImageView triangleView;
    /**
     * These defaults stand until loadDealFields copies the deal's values. validFlag starts as
     * "false", so redeem and donate are drawn in the disabled colour unless the deal says
     * otherwise.
     */
    private String proschemeCode = "", validFlag = "false", titleText = "", subtitleText = "", promoUrl, secondaryUrl,
            footerText = "", description = "", blogUrl = "";
    private boolean hideMessage = false, donateEnabled = false, showFlag = false, inviteEnabled = false, showMore = true;
    private boolean participateOnly = true;
    private String statisticsHtml = "", tertiaryText = "", fourthText = "", junkMessage = "";
    /**
     * An id of 0 means the deal has no such button; loadDealFields and updateButtons skip ids
     * equal to 0 when adding buttons.
     */
    private int primaryColor, disabledColor, participateId, donateId, redeemId, inviteId, statisticId;
    private String participateLabel, donateLabel, redeemLabel, inviteLabel, statisticLabel;
    private long lastActionTime = 0;
    private ProgressBar progressBar;
    private MyApplication app;
    Deal deal;
    /**
     * Filled by buildContactsCursor on the background thread, then read on the main thread by
     * saveContactsToNative and buildCardIdsJson.
     */
    private final ArrayList<String> cardIds = new ArrayList<>();
    /**
     * Handles the card list reply. Only a result flag of "1" (any case) with a non-null pojo
     * starts CardCursorTask. Any other flag hides the progress bar, while a "1" with no pojo, or
     * an unsuccessful HTTP reply, leaves the bar as it is.
     */
    private final Callback<MessageCardsResponse> dealCallback = new Callback<MessageCardsResponse>() {
        @Override
        public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
            MessageCardsResponse responseObject = response.body();
            if (response.isSuccessful() && responseObject != null) {
                if (!TextUtils.isEmpty(responseObject.getResultFlag()) && responseObject.getResultFlag().equalsIgnoreCase("1")) {
                    if (responseObject.getPojo() != null) {
                        new CardCursorTask(ActivityNewDealsDetail.this, responseObject).execute();
                    }
                } else {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<MessageCardsResponse> call, Throwable t) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The progress dialog is dismissed first on every outcome. A flag of "1" shows the
     * congratulations dialog; any other flag shows the server's message in a dialog whose OK
     * closes the screen. A reply with no message shows a generic snackbar, and an unsuccessful
     * HTTP reply shows nothing.
     */
    private final Callback<SimpleMessageResponse> redeemCallback = new Callback<SimpleMessageResponse>() {
        @Override
        public void onResponse(Call<SimpleMessageResponse> call, Response<SimpleMessageResponse> response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            SimpleMessageResponse responseObject = response.body();
            if (response.isSuccessful() && responseObject != null) {
                if (responseObject.getMessageData() != null && !TextUtils.isEmpty(responseObject.getMessageData().getMessage())) {
                    if (responseObject.getResultFlag().equals("1")) {
                        showCongratsDialog(responseObject.getMessageData().getMessage());
                    } else {
                        AppUtils.showDialog(ActivityNewDealsDetail.this, "",
                                responseObject.getMessageData().getMessage(), true, true,
                                getString(R.string.message_ok), getString(R.string.text_cancel),
                                new DialogHelper.DialogCallback() {
                                    @Override
                                    public void onClick(Dialog dialog) {
                                        finish();
                                    }
                                }, null, null);
                    }
                } else {
                    AppUtils.showSnackBar(offerLayout, getString(R.string.message_something_wrong));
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
     * Set once an invite succeeds; onBackPressed then returns RESULT_OK so the caller learns this
     * deal changed.
     */
    private boolean dealChanged = false;
    /**
     * On a "1" result the deal leaves participate-only mode. The participate button is dropped
     * from both maps, and the bar's old views are removed so they are not duplicated;
     * updateButtons and addButtonViews then rebuild it. addButtonViews also reloads the promo page
     * when promoUrl is set. Failures leave the screen unchanged.
     */
    private final Callback<SimpleResponse> inviteCallback = new Callback<SimpleResponse>() {
        @Override
        public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
            if (response.isSuccessful()) {
                SimpleResponse responseObject = response.body();
                if (responseObject != null && responseObject.getResultFlag().equalsIgnoreCase("1")) {
                    participateOnly = false;
                    dealChanged = true;
                    buttonMap.remove(deal.getParticipateId());
                    buttonTextKeys.remove(deal.getParticipateId());
                    if (bottomBar != null && bottomBar.getChildCount() > 0) {
                        bottomBar.removeAllViews();
                    }
                    updateButtons();
                    addButtonViews();
                }
            }
        }

        @Override
        public void onFailure(Call<SimpleResponse> call, Throwable t) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_detail);
        context = this;
        disabledColor = getResources().getColor(R.color.color_redeem_disable_button);
        primaryColor = getResources().getColor(R.color.colorPrimary);
        app = (MyApplication) getApplicationContext();
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        // Views are bound before the deal is parsed, because loadDealFields writes the description
        // into messageView and updateButtons may hide it.
        bindViews();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            blogUrl = bundle.getString("validUserBlog");
            junkMessage = bundle.getString("junkmsg", "");
            // The deal arrives as a JSON string in the "pojo" extra and Gson turns it back into a
            // Deal.
            String dealString = getIntent().getStringExtra("pojo");
            Gson gson = new Gson();
            deal = gson.fromJson(dealString, Deal.class);
            loadDealFields();
        } else {
            // Without extras the screen finishes at once through onBackPressed.
            onBackPressed();
        }
        setupToolbar();
        // Runs after loadDealFields so the button maps are filled. prefs must already be set,
        // since loadPromoPage reads the parent card id from them.
        addButtonViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Copies the deal's fields, builds a record for each button whose id is non-zero, then narrows
     * the set. Participate-only mode keeps just the participate button, but only when its id is
     * non-zero; with participateId 0 every built button stays and updateButtons is not called.
     * Example: participateOnly false with redeemId 4 and inviteId 2 gives the bar order invite,
     * then redeem, from the ascending keys.
     */
    private void loadDealFields() {
        proschemeCode = deal.getProschemeCode();
        validFlag = deal.getValidFlag();
        titleText = deal.getTitle();
        subtitleText = deal.getSubtitle();
        promoUrl = deal.getPromoUrl();
        secondaryUrl = deal.getSecondaryUrl();
        footerText = deal.getFooterText();
        description = deal.getDescription();
        fourthText = deal.getFourthText();
        hideMessage = deal.isHideMessage();
        donateEnabled = deal.isDonateEnabled();
        showFlag = deal.isShowFlag();
        inviteEnabled = deal.isInviteEnabled();
        showMore = deal.isShowMore();
        statisticsHtml = deal.getStatisticsHtml();
        participateOnly = deal.isParticipateOnly();
        tertiaryText = deal.getTertiaryText();

        participateId = deal.getParticipateId();
        donateId = deal.getDonateId();
        redeemId = deal.getRedeemId();
        inviteId = deal.getInviteId();
        statisticId = deal.getStatisticId();

        participateLabel = deal.getParticipateLabel();
        donateLabel = deal.getDonateLabel();
        redeemLabel = deal.getRedeemLabel();
        inviteLabel = deal.getInviteLabel();
        statisticLabel = deal.getStatisticLabel();

        buttonMap = new TreeMap<>();
        buttonTextKeys = new TreeMap<>();

        if (participateId != 0) {
            buttonTextKeys.put(participateId, "participatebuttontext");
            StatusRecord buttonItem = createButton(participateId, true, participateLabel, primaryColor);
            buttonMap.put(participateId, buttonItem);
        }

        if (donateId != 0) {
            StatusRecord buttonItem = createButton(donateId, true, donateLabel, primaryColor);
            buttonMap.put(donateId, buttonItem);
            buttonTextKeys.put(donateId, "donatebuttontext");
        }

        if (redeemId != 0) {
            StatusRecord buttonItem = createButton(redeemId, true, redeemLabel, primaryColor);
            buttonMap.put(redeemId, buttonItem);
            buttonTextKeys.put(redeemId, "redeembuttontext");
        }


        if (inviteId != 0) {
            // The invite button's enabled state follows inviteEnabled, while the other buttons are
            // always created enabled.
            StatusRecord buttonItem = createButton(inviteId, inviteEnabled, inviteLabel, primaryColor);
            buttonMap.put(inviteId, buttonItem);
            buttonTextKeys.put(inviteId, "invitebuttontext");
        }

        if (statisticId != 0) {
            StatusRecord buttonItem = createButton(statisticId, true, statisticLabel, primaryColor);
            buttonMap.put(statisticId, buttonItem);
            buttonTextKeys.put(statisticId, "statisticbuttontext");
        }
        if (participateOnly) {
            showParticipateOnly();
        } else {
            updateButtons();
        }

        // When showMore is set, a bold underlined "Click for more" is appended as HTML before
        // Html.fromHtml renders it, so any markup in the description is rendered too. An empty
        // description leaves the view's layout text in place.
        if (!TextUtils.isEmpty(description)) {
            if (showMore) {
                description += " <font color=#000035><b><u>Click for more</b></u></font>";
            }
            messageView.setText(Html.fromHtml(description));
        }
    }

    /**
     * Rebuilds the non-participate buttons from the flags. The participate button is removed;
     * redeem is added whenever its id is non-zero, donate only with donateEnabled, invite only
     * with inviteEnabled, and statistic only with showMore. Each disabled case removes any earlier
     * entry. Calling it twice gives the same maps, because puts replace existing records.
     */
    private void updateButtons() {
        if (buttonMap.get(participateId) != null) {
            buttonMap.remove(participateId);
            buttonTextKeys.remove(participateId);
        }

        if (redeemId != 0) {
            buttonTextKeys.put(redeemId, "redeembuttontext");
            buttonMap.put(redeemId, createButton(redeemId, true, redeemLabel, primaryColor));
        } else {
            if (buttonMap.get(redeemId) != null) {
                buttonMap.remove(redeemId);
                buttonTextKeys.remove(redeemId);
            }
        }

        if (donateEnabled) {
            if (donateId != 0) {
                buttonTextKeys.put(donateId, "donatebuttontext");
                buttonMap.put(donateId, createButton(donateId, true, donateLabel, primaryColor));
            } else {
                if (buttonMap.get(donateId) != null) {
                    buttonTextKeys.remove(donateId);
                    buttonMap.remove(donateId);
                }
            }
        } else {
            if (buttonMap.get(donateId) != null) {
                buttonTextKeys.remove(donateId);
                buttonMap.remove(donateId);
            }
        }

        if (inviteEnabled) {
            if (inviteId != 0) {
                buttonTextKeys.put(inviteId, "invitebuttontext");
                buttonMap.put(inviteId, createButton(inviteId, inviteEnabled, inviteLabel, primaryColor));
            } else {
                if (buttonMap.get(inviteId) != null) {
                    buttonMap.remove(inviteId);
                    buttonTextKeys.remove(inviteId);
                }
            }

        } else {
            if (buttonMap.get(inviteId) != null) {
                buttonMap.remove(inviteId);
                buttonTextKeys.remove(inviteId);
            }
        }
        if (showMore) {
            if (statisticId != 0) {
                buttonTextKeys.put(statisticId, "statisticbuttontext");
                buttonMap.put(statisticId, createButton(statisticId, showMore, statisticLabel, primaryColor));
            } else {
                if (buttonMap.get(statisticId) != null) {
                    buttonTextKeys.remove(statisticId);
                    buttonMap.remove(statisticId);
                }
            }

        } else {
            if (buttonMap.get(statisticId) != null) {
                buttonTextKeys.remove(statisticId);
                buttonMap.remove(statisticId);
            }
        }

        // Redeem and donate buttons are coloured as active only for a valid deal
        if (!TextUtils.isEmpty(validFlag) && validFlag.equalsIgnoreCase("true") && hideMessage) {
            // Example: validFlag "TRUE" with hideMessage true gives the primary colour, while
            // validFlag "true" with hideMessage false falls to the disabled colour below.
            if (buttonMap.get(redeemId) != null && redeemId != 0) {
                StatusRecord value = buttonMap.get(redeemId);
                value.setColor(primaryColor);
                buttonMap.put(redeemId, value);
                buttonTextKeys.put(redeemId, "redeembuttontext");
            }
            if (buttonMap.get(donateId) != null && donateId != 0) {
                StatusRecord value = buttonMap.get(donateId);
                value.setColor(primaryColor);
                buttonMap.put(donateId, value);
                buttonTextKeys.put(donateId, "donatebuttontext");
            }
            // Only in this branch are the description and its pointer triangle hidden; otherwise
            // they keep their current visibility.
            messageView.setVisibility(View.GONE);
            triangleView.setVisibility(View.GONE);

        } else {
            // Only the colour changes here. The records keep enabled set to true, so a greyed
            // redeem or donate button is still created enabled.
            if (buttonMap.get(redeemId) != null && redeemId != 0) {
                StatusRecord value = buttonMap.get(redeemId);
                value.setColor(disabledColor);
                buttonMap.put(redeemId, value);
                buttonTextKeys.put(redeemId, "redeembuttontext");
            }
            if (buttonMap.get(donateId) != null && donateId != 0) {
                StatusRecord value = buttonMap.get(donateId);
                value.setColor(disabledColor);
                buttonMap.put(donateId, value);
                buttonTextKeys.put(donateId, "donatebuttontext");
            }
        }
    }

    /**
     * Clears both maps and leaves the participate button alone. Does nothing when participateId is
     * 0, so the full set built earlier stays.
     */
    private void showParticipateOnly() {
        if (participateId != 0) {
            buttonMap.clear();
            StatusRecord buttonItem = createButton(participateId, true, participateLabel, primaryColor);
            buttonMap.put(participateId, buttonItem);
            buttonTextKeys.clear();
            buttonTextKeys.put(participateId, "participatebuttontext");
        }
    }

    /**
     * Builds one bar record. The color given is only the initial value, since updateButtons
     * recolours redeem and donate afterwards.
     */
    private StatusRecord createButton(int id, boolean state, String text, int color) {
        StatusRecord buttonItem = new StatusRecord();
        buttonItem.setId(id);
        buttonItem.setText(text);
        buttonItem.setColor(color);
        buttonItem.setEnabled(state);
        return buttonItem;
    }

    /**
     * Appends items rather than replacing them, so callers that rebuild the bar must remove the
     * old views first, as inviteCallback does. The promo page is loaded again on each call when
     * promoUrl is non-empty.
     */
    private void addButtonViews() {
        if (!TextUtils.isEmpty(promoUrl)) {
            loadPromoPage(promoUrl);
        }
        for (Map.Entry<Integer, StatusRecord> entry : buttonMap.entrySet()) {
            StatusRecord value = entry.getValue();
            if (bottomBar != null) {
                bottomBar.addView(AppUtils.createBottomBarItem(this, value, buttonTextKeys));
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_deal_detail);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void bindViews() {
        bottomBar = (LinearLayout) findViewById(R.id.linear_deals_bottombar);
        offerLayout = (RelativeLayout) findViewById(R.id.promotionalOfferParentLayout);
        webView = (WebView) findViewById(R.id.wv_promotional_offer);
        messageView = (TextView) findViewById(R.id.textview_message);
        triangleView = (ImageView) findViewById(R.id.imageview_triangle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Tapping the description opens OfferStatisticsHtml with the deal's statistics HTML, which
        // may be empty.
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityNewDealsDetail.this, OfferStatisticsHtml.class)
                        .putExtra("statisticshtml", statisticsHtml));
            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog while the page loads, and its own Cancel button
     * closes the whole screen. Any dialog from an earlier call is dismissed first, so only one is
     * ever showing.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadPromoPage(String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        finish();
                    }
                });

        // The show is skipped for a finishing activity, but the page still loads.
        if (context != null && !isFinishing()) {
            progressDialog.show();
        }
        webView.setWebChromeClient(new WebChromeClient());
        // Host of the first page, compared case-insensitively with every link the page follows. A
        // link on the same host loads inside the WebView; a link to another host goes to
        // ACTION_VIEW, and when no app handles it the exception is only logged. Returning true in
        // both cases stops the WebView from also loading the link itself. When promoHost is null,
        // every link leaves the WebView.
        final String promoHost = Uri.parse(url).getHost();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (promoHost != null && promoHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The dialog closes on the first finished page; later pages load without it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        webView.loadUrl(url);
        // The parent card id from preferences, or "" when none is stored, is handed to JsBridge,
        // which is registered as "AndroidInterface" for the page's scripts.
        String cardId = prefs.getString(getString(R.string.prefParentCardId), "");
        webView.addJavascriptInterface(new JsBridge(this, cardId), "AndroidInterface");
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and only leaves the screen once there is no page to
        // go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request 5001 closes this screen through onBackPressed, so a
        // changed deal still reports RESULT_OK.
        if (resultCode == RESULT_OK && requestCode == 5001) {
            onBackPressed();
        }
    }

    /**
     * Wraps cardIds as {"cardids":[...]}. For ids "a" and "b" it yields {"cardids":["a","b"]}, and
     * an empty list gives {"cardids":[]}. A JSONException is only logged, and whatever was built
     * is returned.
     */
    private String buildCardIdsJson() {
        JSONObject cardsJson = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            for (int i = 0; i < cardIds.size(); i++) {
                ids.put(cardIds.get(i));
            }
            cardsJson.put("cardids", ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cardsJson.toString();
    }

    /**
     * Posts the saved card ids along with device values from preferences, each "" when missing.
     * Only a "1" result opens the QR scanner; an error reply or failure does nothing and leaves
     * the progress bar as it was.
     */
    private void saveCardsToContacts() {
        app.getApiService().saveCard(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""),
                "savecardinmycontact",
                buildCardIdsJson(),
                "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), ""))
                .enqueue(new Callback<MessageResponse2>() {
                    @Override
                    public void onResponse(Call<MessageResponse2> call, Response<MessageResponse2> response) {
                        MessageResponse2 responseObject = response.body();
                        if (response.isSuccessful() && responseObject != null) {
                            if (!TextUtils.isEmpty(responseObject.getResultFlag()) && responseObject.getResultFlag().equals("1")) {
                                openScanQr();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<MessageResponse2> call, Throwable t) {
                    }
                });
    }

    /**
     * Runs on the main thread after CardCursorTask. The contact name is the first card's name and
     * last name in title case. Any exception from the import is caught and logged, so the card ids
     * are still posted; posting is skipped when cardIds is empty.
     */
    private void saveContactsToNative(MatrixCursor contactsCursor, MessageCardsResponse responseObject) {
        try {
            SaveLorrarenContactsToNative.importContacts(getApplicationContext(),
                    AppUtils.toTitleCase(responseObject.getPojo().getCards().get(0).getName() + " "
                            + responseObject.getPojo().getCards().get(0).getLastName()), contactsCursor, "LorraRen");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cardIds.size() > 0) {
            saveCardsToContacts();
        }
    }

    /**
     * Hides the progress bar and opens the scanner with the deal's proscheme code and a rating
     * request.
     */
    private void openScanQr() {
        progressBar.setVisibility(View.GONE);
        Intent intent = new Intent(ActivityNewDealsDetail.this, ActivityScanQRCode.class);
        intent.putExtra("proscheme_code", proschemeCode).putExtra("rating_required", true);
        startActivity(intent);
    }

    /**
     * Runs on CardCursorTask's background thread, and all cards are saved inside one database
     * transaction. Each card is marked as a contact, its parent card id is synced through
     * AppUtils.syncMyContactCards, and its card id is added to both the cursor and cardIds. An
     * empty card list returns an empty one-column cursor and leaves cardIds unchanged.
     */
    private MatrixCursor buildContactsCursor(MessageCardsResponse responseObject) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"cardid"});
        if (responseObject.getPojo().getCards().size() > 0) {
            cardIds.clear();
            (MyApplication.getDatabase().db).beginTransaction();
            for (int i = 0; i < responseObject.getPojo().getCards().size(); i++) {
                Card card = responseObject.getPojo().getCards().get(i);
                card.setIsMyContact("true");
                HashSet<String> emails = new HashSet<>();
                emails.add(card.getParentCardId());
                AppUtils.syncMyContactCards(getApplicationContext(), emails, "true");
                MyApplication.getDatabase().saveCard(card);
                cursor.addRow(new Object[]{card.getCardId()});
                cardIds.add(card.getCardId());
            }
            (MyApplication.getDatabase().db).setTransactionSuccessful();
            (MyApplication.getDatabase().db).endTransaction();
        }
        return cursor;
    }

    /**
     * Non-cancelable, so only OK leaves it; OK finishes the activity and then dismisses the
     * dialog.
     */
    private void showCongratsDialog(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_email_sent);
        dialog.setCancelable(false);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textview_title);
        textViewTitle.setText(getString(R.string.message_congratulations));
        TextView textViewSent = (TextView) dialog.findViewById(R.id.textview_email_message);
        textViewSent.setText(message);
        View okButton = dialog.findViewById(R.id.button_dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNewDealsDetail.this.finish();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // When dealChanged is set, the caller gets RESULT_OK with proscheme_code; otherwise the
        // screen just finishes with no result set.
        if (dealChanged) {
            Intent intent = new Intent();
            intent.putExtra("proscheme_code", proschemeCode);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    // Stores the received cards off the main thread, then exports them to the phone contacts
    private static class CardCursorTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute. It stays null when the activity was
         * gone before the background step.
         */
        MatrixCursor cursor;
        /**
         * Held weakly so a pending task does not keep a closed activity alive. Each step skips its
         * work once the activity has been collected.
         */
        private WeakReference<ActivityNewDealsDetail> activityRef;
        private MessageCardsResponse responseObject;

        CardCursorTask(ActivityNewDealsDetail context, MessageCardsResponse responseObject) {
            super();
            this.activityRef = new WeakReference<>(context);
            this.responseObject = responseObject;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (activityRef.get() != null) {
                cursor = activityRef.get().buildContactsCursor(responseObject);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (activityRef.get() != null) {
                activityRef.get().saveContactsToNative(cursor, responseObject);
            }
        }
    }
}
