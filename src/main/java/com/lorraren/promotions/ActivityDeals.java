/*
 * Screen that fetches deals from the API and lists them. A fetch runs on create, on a
 * swipe-to-refresh and on each local broadcast of the offers-request action. A fetch not started
 * by a swipe shows a blocking progress dialog. The shared offersCallback dismisses that dialog,
 * restores the swipe control and shows either the list, a message in place of the list, or a
 * snackbar. Offers that require acceptance are filtered out, and tapping a row opens the deal
 * detail screen. Row positions index into the same offers list the adapter was built from.
 */
package com.lorraren.promotions;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.OfferScheme;
import com.lorraren.pojo.WrappedResponse;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityDeals extends AppCompatActivity {

    /**
     * Kept so the anonymous listeners and callbacks can pass this screen as a Context. onResponse
     * returns early if it is still null.
     */
    private ActivityDeals activity;
    private MyApplication app;
    /**
     * Supplies the device id, app id and token for each request; a missing key sends "".
     */
    private SharedPreferences preferences;
    private LinearLayout containerLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView noRecordText;
    private Call<WrappedResponse> offersCall;
    /**
     * Refilled in place by showOffers and read by itemClickListener by position. It must stay in
     * step with the adapter that was built from it.
     */
    private final List<OfferScheme> offers = new ArrayList<>();
    private LocalBroadcastManager localBroadcastManager;
    private ProgressDialog loadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotional_offers);
        app = (MyApplication) getApplicationContext();
        activity = this;
        preferences = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        setupToolbar();
        setupViews();
        setupRefresh();
        // setupViews must run before loadOffers, because loadOffers reads swipeRefresh to decide
        // whether to show the dialog.
        loadOffers();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.appbar_promotional_offers);
        toolbar.setTitle(getResources().getString(R.string.title_deals));
        toolbar.setTitleTextColor(ContextCompat.getColor(activity, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void setupViews() {
        containerLayout = findViewById(R.id.linear_promotional_offers);
        recyclerView = findViewById(R.id.recyclerview_promotional_offers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        swipeRefresh = findViewById(R.id.swipe_promotional_offers);
        containerLayout = findViewById(R.id.linear_promotional_offers);
        noRecordText = findViewById(R.id.textview_promotional_offers_no_record);
        localBroadcastManager = app.getBroadcastManager();
        // Registered here and unregistered in onDestroy. Each broadcast starts a new fetch through
        // loadOffers.
        localBroadcastManager.registerReceiver(refreshReceiver, new IntentFilter(getString(R.string.broadcastRequestedForProOffer)));
    }

    private void setupRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (app.isNetworkAvailable()) {
                    // Swiping is disabled while a request is in flight. showOffers, hideLoading
                    // and showMessage each turn it back on when a response or failure arrives.
                    swipeRefresh.setEnabled(false);
                    if (offersCall != null)
                        offersCall.cancel();
                    loadOffers();
                } else {
                    // With no network, no request is made, so the spinner is stopped and swiping
                    // is re-enabled here.
                    swipeRefresh.setEnabled(true);
                    if (swipeRefresh.isRefreshing())
                        swipeRefresh.setRefreshing(false);
                    app.showNoConnectionDialog(activity);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        if (offersCall != null)
            offersCall.cancel();
        // Pairs with the registration in setupViews, so that no broadcast reaches this screen
        // after it is gone.
        localBroadcastManager.unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadOffers();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void loadOffers() {
        if (app.isNetworkAvailable()) {
            // During a swipe refresh, the swipe spinner is the only progress shown. Otherwise a
            // non-cancelable dialog with its own Cancel button blocks the screen.
            if (!swipeRefresh.isRefreshing()) {
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel stops the pending call. When the dialog path was used (no swipe
                        // spinner), it also dismisses the dialog and closes the screen.
                        if (offersCall != null) {
                            offersCall.cancel();
                            if (!swipeRefresh.isRefreshing()) {
                                if (loadingDialog != null && loadingDialog.isShowing())
                                    loadingDialog.dismiss();
                                finish();
                            }
                        }
                    }
                });
                loadingDialog.show();
            }
            // The device credentials come from preferences, and the other arguments are fixed
            // literals. The call is stored so that refresh, Cancel and onDestroy can cancel it.
            offersCall = app.getApiService().getAllOffers(preferences.getString(getString(R.string.pref_device_id), ""),
                    preferences.getString(getString(R.string.pref_device_app_id), ""),
                    "getalloffers",
                    buildRequestBody(),
                    "1.0.6",
                    preferences.getString(getString(R.string.pref_device_token), ""));
            offersCall.enqueue(offersCallback);
        } else {
            app.showNoConnectionDialog(this);
        }
    }

    /**
     * Always produces {"data":""}. The put with a literal key and string value does not throw in
     * practice, so the catch only logs.
     */
    private String buildRequestBody() {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest.toString();
    }

    private final Callback<WrappedResponse> offersCallback = new Callback<WrappedResponse>() {
        @Override
        public void onResponse(Call<WrappedResponse> call, Response<WrappedResponse> response) {
            if (activity == null)
                return;
            WrappedResponse wrappedResponse = response.body();
            // An unsuccessful HTTP status or a null body falls through to the generic snackbar in
            // the outer else.
            if (response.isSuccessful() && wrappedResponse != null) {
                if (!TextUtils.isEmpty(wrappedResponse.getResultFlag()) && wrappedResponse.getResultFlag().equals("1")) {
                    // A result flag of "1" with a non-empty offer list shows the list. A flag of
                    // "1" with no offers shows the server's message in place of the list, or the
                    // default not-found text if that message is empty.
                    if (wrappedResponse.getMessageData() != null && wrappedResponse.getMessageData().getOfferDetails() != null && wrappedResponse.getMessageData().getOfferDetails().size() > 0) {
                        if (loadingDialog != null && loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        showOffers(wrappedResponse.getMessageData().getOfferDetails());
                    } else if(wrappedResponse.getMessageData() != null && !TextUtils.isEmpty(wrappedResponse.getMessageData().getMessage())){
                        showMessage(wrappedResponse.getMessageData().getMessage());
                    } else {
                        showMessage(getString(R.string.deals_not_found));
                    }
                } else {
                    // Any other flag keeps whatever list or message was already on screen. It only
                    // shows the server's message, or a generic one, as a snackbar.
                    hideLoading();
                    if(wrappedResponse.getMessageData() != null && !TextUtils.isEmpty(wrappedResponse.getMessageData().getMessage())){
                        AppUtils.showSnackBar(containerLayout, wrappedResponse.getMessageData().getMessage());
                    } else {
                        AppUtils.showSnackBar(containerLayout, getString(R.string.message_something_wrong));
                    }
                }
            } else {
                hideLoading();
                AppUtils.showSnackBar(containerLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<WrappedResponse> call, Throwable t) {
            hideLoading();
            AppUtils.showSnackBar(containerLayout, getString(R.string.message_something_wrong));
        }
    };

    private void showOffers(List<OfferScheme> records) {
        // For example, with 3 records of which 1 requires acceptance, 2 rows are listed. If every
        // record requires acceptance, offers ends up empty and the not-found message is shown
        // instead. A new adapter is created on each call rather than updating the old one.
        offers.clear();
        // Offers that need acceptance are not listed here
        for (OfferScheme offerScheme : records) {
            if (!offerScheme.isAcceptanceRequired())
                offers.add(offerScheme);
        }
        if (offers.size() > 0) {
            recyclerView.setAdapter(new PromotionalOfferWebAdapter(offers, itemClickListener));
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            showMessage(getString(R.string.deals_not_found));
        }
        // Runs on both branches. On the empty branch showMessage has already done this, so
        // repeating it is harmless.
        swipeRefresh.setEnabled(true);
        if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
    }

    /**
     * Used on error paths. It ends every progress indicator but leaves the list or message view
     * unchanged.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        swipeRefresh.setEnabled(true);
        if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
    }

    /**
     * Ends progress and swaps the list for a text message. This is the empty-state counterpart of
     * showOffers.
     */
    private void showMessage(String message) {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        swipeRefresh.setEnabled(true);
        if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
        noRecordText.setText(message);
        noRecordText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (app.isNetworkAvailable()) {
                // The view's tag is expected to hold the row position as an Integer. That position
                // indexes the offers list, which holds only the filtered offers.
                int position = (Integer) view.getTag();
                // Every flag the detail screen needs is passed as an extra, keyed by fixed strings
                // that the receiving activity must read with the same names.
                startActivity(new Intent(activity, ActivityDealsDetail.class)
                        .putExtra("proscheme_code", offers.get(position).getSchemeCode())
                        .putExtra("proscheme_id", offers.get(position).getSchemeId())
                        .putExtra("claim_required", offers.get(position).isClaimRequired())
                        .putExtra("counter_required", offers.get(position).isCounterNeeded())
                        .putExtra("auto_claim", offers.get(position).isAutoClaim())
                        .putExtra("ParentCardId", offers.get(position).getParentCardId())
                        .putExtra("CardId", offers.get(position).getCardId())
                        .putExtra("deal_count", offers.get(position).getDealCount())
                        .putExtra("rating_required", offers.get(position).isRatingRequired()));
            } else {
                app.showNoConnectionDialog(activity);
            }
        }
    };

}
