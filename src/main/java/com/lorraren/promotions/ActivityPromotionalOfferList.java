/*
 * Shows the promotional offers that need acceptance and sends the user on from there. On creation
 * it asks the server for the user's current offer. If that offer has summary HTML, it stores the
 * offer's fields in SharedPreferences and jumps to ActivityMyReferralCode; otherwise it clears
 * those fields and requests the full list. showOffers filters the list response into
 * selectedOffers, which backs the OfferStatusAdapter and which the row click handler indexes to
 * open an offer screen for a result. Swipe refresh and two local broadcasts reload the list, and
 * an approval broadcast also makes leaving the screen open ActivityMyReferralCode.
 */
package com.lorraren.promotions;

import android.app.Activity;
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
import com.lorraren.pojo.OfferDetailsResponse;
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

public class ActivityPromotionalOfferList extends AppCompatActivity {

    /**
     * Set to this in onCreate; the network callbacks check it before they touch any views.
     */
    private ActivityPromotionalOfferList activity;
    private SharedPreferences prefs;
    private MyApplication app;
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayout messageLayout;
    private TextView noRecordText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds only the latest all-offers request, so the refresh listener and onDestroy can cancel
     * it; the getMyOffer request is not stored here.
     */
    private Call<WrappedResponse> offersCall;
    /**
     * Shared by reference with the adapter built at the end of showOffers and read by
     * rowClickListener, so a row position is an index into this list; it is cleared and refilled
     * on each list response.
     */
    private final List<OfferScheme> selectedOffers = new ArrayList<>();
    /**
     * Created only on the first non-empty list; after that showOffers only notifies it.
     */
    private OfferStatusAdapter offerAdapter;
    /**
     * Set only by approvedReceiver and read in onBackPressed to send the user to
     * ActivityMyReferralCode.
     */
    private boolean offerApproved = false;

    /**
     * The order of steps matters: app, activity and prefs must be set before setupToolbar uses
     * activity, before setupViews registers receivers through app, and before fetchMyOffer reads
     * device values. setupViews must run before setupRefresh, which uses swipeRefresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotional_offers);
        app = (MyApplication) getApplicationContext();
        activity = this;
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        setupToolbar();
        setupViews();
        setupRefresh();
        fetchMyOffer();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_promotional_offers);
        toolbar.setTitle(getResources().getString(R.string.title_promotional_offers));
        toolbar.setTitleTextColor(ContextCompat.getColor(activity, android.R.color.white));
        setSupportActionBar(toolbar);

        // getSupportActionBar can be null; the up arrow it enables reaches onOptionsItemSelected
        // as android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }


    /**
     * Binds the list views and registers three receivers on the application's
     * LocalBroadcastManager; onDestroy unregisters each of them.
     */
    private void setupViews() {

        messageLayout = (LinearLayout) findViewById(R.id.linear_promotional_offers);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_promotional_offers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_promotional_offers);
        messageLayout = (LinearLayout) findViewById(R.id.linear_promotional_offers);
        noRecordText = (TextView) findViewById(R.id.textview_promotional_offers_no_record);

        broadcastManager = app.getBroadcastManager();
        broadcastManager.registerReceiver(requestedReceiver, new IntentFilter(getString(R.string.broadcastRequestedForProOffer)));
        broadcastManager.registerReceiver(approvedReceiver, new IntentFilter(getString(R.string.broadcastOfferRequestApproved)));
        broadcastManager.registerReceiver(achievedReceiver, new IntentFilter(getString(R.string.broadcastOfferAchieved)));
    }

    private void setupRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With a network, swipe is disabled so a second pull cannot start another load
                // while this one runs; showOffers, showMessage or resetLoadingState turn it back
                // on.
                if (app.isNetworkAvailable()) {
                    swipeRefresh.setEnabled(false);
                    // Only one list request is kept in offersCall, so the earlier one is cancelled
                    // before a new one is started.
                    if (offersCall != null) {
                        offersCall.cancel();
                    }
                    // false because the swipe spinner already shows progress, so no dialog is
                    // needed.
                    loadOffers(false);
                } else {
                    // Without a network no request will stop the spinner, so it is stopped here at
                    // once.
                    swipeRefresh.setEnabled(true);
                    if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
                    app.showNoConnectionDialog(activity);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering mirrors the three registrations made in setupViews.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        if (offersCall != null) offersCall.cancel();
        broadcastManager.unregisterReceiver(achievedReceiver);
        broadcastManager.unregisterReceiver(approvedReceiver);
        broadcastManager.unregisterReceiver(requestedReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // This is the toolbar up arrow enabled in setupToolbar; it takes the same path as the
            // back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // ActivityMyReferralCode is started, and this screen still closes through super.
        if (offerApproved) {
            startActivity(new Intent(this, ActivityMyReferralCode.class));
        }
        super.onBackPressed();
    }

    /**
     * Runs once, from onCreate. Without a network nothing happens at all: no dialog, no request
     * and no list. The response goes to activationCallback, which may go on to call
     * loadOffers(true).
     */
    private void fetchMyOffer() {
        if (app.isNetworkAvailable()) {

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            // This dialog cannot be cancelled by touch or back, so this button is the only way
            // out; it closes the screen, and activationCallback then returns early on isFinishing.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    finish();
                }
            });
            progressDialog.show();
            // Device id, app id and token come from preferences and default to empty strings.
            app.getApiService().getMyOffer(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getmyoffers",
                    buildMyOfferJson(),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")
            ).enqueue(activationCallback);
        }
    }

    /**
     * Yields {"data":""}; on a JSONException the trace is printed and the object as built so far
     * is returned.
     */
    private String buildMyOfferJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    /**
     * showProgress is true only when activationCallback calls this; refresh and the broadcast
     * receivers pass false. Without a network it shows the no-connection dialog and leaves
     * offersCall as it was.
     */
    private void loadOffers(boolean showProgress) {
        if (app.isNetworkAvailable()) {

            if (showProgress) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is always cancelled, but the screen closes only when no
                        // swipe refresh is running; during a refresh the screen stays open.
                        if (offersCall != null) {
                            offersCall.cancel();
                            if (!swipeRefresh.isRefreshing()) {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                finish();
                            }
                        }
                    }
                });
                progressDialog.show();
            }

            // Each call replaces offersCall without cancelling any earlier request; the refresh
            // listener does that cancelling itself.
            offersCall = app.getApiService().getAllOffers(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getalloffers",
                    buildAllOffersJson(),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")
            );
            offersCall.enqueue(offersCallback);
        } else {
            app.showNoConnectionDialog(this);
        }
    }


    /**
     * Yields {"data":{"isnew":"true"}}, with "true" sent as a string, not as a JSON boolean.
     */
    private String buildAllOffersJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("isnew", "true");
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    /**
     * Example: offers [A required, B not, C required] give selectedOffers [A, C], so a tap on row
     * 1 opens C. An empty result shows the not-found text. Swipe is re-enabled in every case.
     */
    private void showOffers(List<OfferScheme> offers) {

        // Only offers that require acceptance are listed
        selectedOffers.clear();
        for (OfferScheme scheme : offers) {
            if (scheme.isAcceptanceRequired()) {
                selectedOffers.add(scheme);
            }
        }

        if (selectedOffers.size() > 0) {
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (offerAdapter != null) {
                offerAdapter.notifyDataSetChanged();
            } else {
                offerAdapter = new OfferStatusAdapter(this, offers, rowClickListener);
                recyclerView.setAdapter(offerAdapter);
            }
        } else {
            showMessage(getString(R.string.offers_not_found));
        }

        swipeRefresh.setEnabled(true);
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        // This adapter over selectedOffers is the one the rows use, so row tags index
        // selectedOffers. It is rebuilt on every call and so rereads the activated flag from
        // preferences.
        recyclerView.setAdapter(new OfferStatusAdapter(this, selectedOffers, rowClickListener));
    }

    /**
     * Request code 510 matches the offer screen started by rowClickListener. RESULT_OK closes this
     * screen through onBackPressed, which also opens ActivityMyReferralCode if an approval
     * arrived. Other codes and results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 510:
                if (resultCode == Activity.RESULT_OK) {
                    onBackPressed();
                }
                break;
        }
    }

    /**
     * Used on the error paths: stops the dialog and the swipe spinner but leaves the list as it is
     * shown.
     */
    private void resetLoadingState() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        swipeRefresh.setEnabled(true);
        if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
    }

    /**
     * Does the same reset as resetLoadingState, then hides the list and shows the text in its
     * place.
     */
    private void showMessage(String message) {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        swipeRefresh.setEnabled(true);
        if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
        noRecordText.setText(message);
        noRecordText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private final BroadcastReceiver requestedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads without a dialog; any list request already running is not cancelled.
            loadOffers(false);
        }
    };

    private final BroadcastReceiver approvedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before the reload, so the flag holds even if the reload fails.
            offerApproved = true;
            loadOffers(false);
        }
    };

    // Registered, but takes no action on the broadcast
    private final BroadcastReceiver achievedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };


    /**
     * Status "1" with an active offer whose summary HTML is non-empty: store that offer's fields,
     * mark it activated and switch to ActivityMyReferralCode. Status "1" with empty summary HTML,
     * or any status other than "1": clear the stored fields and load all offers with a dialog.
     * Status "1" with no data or no active offer, an unsuccessful response or a null body: nothing
     * follows once the dialog is closed. Nothing follows either once Cancel has finished the screen.
     */
    private final Callback<OfferDetailsResponse> activationCallback = new Callback<OfferDetailsResponse>() {
        @Override
        public void onResponse(Call<OfferDetailsResponse> call, Response<OfferDetailsResponse> response) {
            // isFinishing is true after Cancel has closed the screen; returning early avoids
            // starting another screen or a list load for a closing activity.
            if (activity == null || isFinishing()) return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            final OfferDetailsResponse wrappedResponse = response.body();
            if (response.isSuccessful() && wrappedResponse != null) {

                // TextUtils.isEmpty also covers null, so a missing flag takes the else branch
                // below.
                if (!TextUtils.isEmpty(wrappedResponse.getResultFlag()) && wrappedResponse.getResultFlag().equals("1")) {

                    if (wrappedResponse.getData() != null && wrappedResponse.getData().getActiveOffer() != null) {

                        if (!TextUtils.isEmpty(wrappedResponse.getData().getActiveOffer().getOfferSummaryHtml())) {
                            // These values are read later by ActivityMyReferralCode, and the
                            // activated flag by OfferStatusAdapter's constructor.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.pref_active_offer_schemename), wrappedResponse.getData().getActiveOffer().getSchemeName());
                            editor.putString(getString(R.string.pref_active_offer_schemeid), wrappedResponse.getData().getActiveOffer().getSchemeId());
                            editor.putString(getString(R.string.pref_active_offer_schemecode), wrappedResponse.getData().getActiveOffer().getSchemeCode());
                            editor.putString(getString(R.string.pref_active_offer_summary_html), wrappedResponse.getData().getActiveOffer().getOfferSummaryHtml());
                            editor.putBoolean(getString(R.string.pref_offer_activated), true);
                            editor.apply();
                            startActivity(new Intent(ActivityPromotionalOfferList.this, ActivityMyReferralCode.class));
                            // Finishing means that going back from ActivityMyReferralCode does not
                            // return to this screen.
                            finish();
                        } else {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.pref_active_offer_schemename), "");
                            editor.putString(getString(R.string.pref_active_offer_schemeid), "");
                            editor.putString(getString(R.string.pref_active_offer_schemecode), "");
                            editor.putString(getString(R.string.pref_active_offer_summary_html), "");
                            editor.putBoolean(getString(R.string.pref_offer_activated), false);
                            editor.apply();

                            // apply updates the in-memory preferences at once, so this read sees
                            // the false just written, and loadOffers(true) runs.
                            if (!prefs.getBoolean(getString(R.string.pref_offer_activated), false)) {
                                loadOffers(true);
                            }
                        }
                    }
                } else {

                    // Any flag other than "1", including an empty one, gets the same reset and
                    // list load as above.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getString(R.string.pref_active_offer_schemename), "");
                    editor.putString(getString(R.string.pref_active_offer_schemeid), "");
                    editor.putString(getString(R.string.pref_active_offer_schemecode), "");
                    editor.putString(getString(R.string.pref_active_offer_summary_html), "");
                    editor.putBoolean(getString(R.string.pref_offer_activated), false);
                    editor.apply();

                    if (!prefs.getBoolean(getString(R.string.pref_offer_activated), false)) {
                        loadOffers(true);
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<OfferDetailsResponse> call, Throwable t) {
            // Only the dialog is closed; no list load or message follows, so the screen stays
            // empty.
            if (activity == null) return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };


    /**
     * Status "1" with at least one scheme shows the list. With no schemes, it shows the server
     * message, or the default text when there is none. Any other status, an HTTP error or an empty
     * body keeps the current list and shows a snackbar.
     */
    private final Callback<WrappedResponse> offersCallback = new Callback<WrappedResponse>() {
        @Override
        public void onResponse(Call<WrappedResponse> call, Response<WrappedResponse> response) {
            if (activity == null) return;
            final WrappedResponse wrappedResponse = response.body();
            if (response.isSuccessful() && wrappedResponse != null) {

                if (!TextUtils.isEmpty(wrappedResponse.getResultFlag()) && wrappedResponse.getResultFlag().equals("1")) {

                    // Data, a list and a positive size are all needed before the list is shown.
                    if (wrappedResponse.getData() != null &&
                            wrappedResponse.getData().getOfferDetails() != null &&
                            wrappedResponse.getData().getOfferDetails().size() > 0) {

                        // Dismissed here because showOffers does not close the dialog itself;
                        // showMessage does.
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        showOffers(wrappedResponse.getData().getOfferDetails());
                    } else if (wrappedResponse.getData() != null &&
                            !TextUtils.isEmpty(wrappedResponse.getData().getMessage())) {

                        showMessage(wrappedResponse.getData().getMessage());
                    } else {
                        showMessage(getString(R.string.offers_not_found));
                    }
                } else {
                    // The current list stays visible; only the indicators are reset.
                    resetLoadingState();
                    if (wrappedResponse.getData() != null && !TextUtils.isEmpty(wrappedResponse.getData().getMessage())) {
                        AppUtils.showSnackBar(messageLayout, wrappedResponse.getData().getMessage());
                    } else {
                        AppUtils.showSnackBar(messageLayout, getString(R.string.message_something_wrong));
                    }
                }
            } else {
                resetLoadingState();
                AppUtils.showSnackBar(messageLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<WrappedResponse> call, Throwable t) {
            if (activity == null) return;
            // A network error leaves the list as it was and only resets the indicators.
            resetLoadingState();
            AppUtils.showSnackBar(messageLayout, getString(R.string.message_something_wrong));
        }
    };


    /**
     * view is the row's FrameLayout, whose tag OfferStatusAdapter sets to the bound position; that
     * position indexes selectedOffers because the adapter in use wraps that list.
     */
    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (app.isNetworkAvailable()) {

                // Example: a tap on the third row gives tag 2, so selectedOffers.get(2) fills the
                // extras and offer_pos is false; only row 0 sends true.
                int recyclerViewPos = (int) view.getTag();
                boolean isOfferFirst = false;

                if (recyclerViewPos == 0)
                    isOfferFirst = true;

                // onActivityResult checks for request code 510; required_offer_list is always
                // false from this screen.
                startActivityForResult(new Intent(ActivityPromotionalOfferList.this, ActivityPromotinalOffer.class)
                        .putExtra("proscheme_code", selectedOffers.get(recyclerViewPos).getSchemeCode())
                        .putExtra("proscheme_id", selectedOffers.get(recyclerViewPos).getSchemeId())
                        .putExtra("offer_accepted", selectedOffers.get(recyclerViewPos).getIsAccepted())
                        .putExtra("offer_rejected", selectedOffers.get(recyclerViewPos).getIsRejected())
                        .putExtra("offer_requested", selectedOffers.get(recyclerViewPos).getIsRequested())
                        .putExtra("offer_acceptance_required", selectedOffers.get(recyclerViewPos).isAcceptanceRequired())
                        .putExtra("required_offer_list", false)
                        .putExtra("offer_pos", isOfferFirst)
                        .putExtra("offer_payment_done", selectedOffers.get(recyclerViewPos).isPaymentDone())

                    , 510);
            } else {
                // Without a network no offer screen opens.
                app.showNoConnectionDialog(ActivityPromotionalOfferList.this);
            }
        }
    };
}
