/*
 * Shows the user's deal and cashback point totals, read from shared preferences, and fetches a
 * list of offers from the API into a RecyclerView. onViewCreated runs three steps in order:
 * initViews binds the views, showPoints fills the totals, and loadOffers opens a blocking progress
 * dialog and enqueues the request. While the fragment is still attached, each outcome of the
 * request dismisses the dialog. A good response either refills the shared offers list and builds a
 * fresh OffersAdapter from it, or hides the list; an error shows a snackbar. Tapping an offer
 * looks up its code in that same list and hands it to the host ActivityOffersDeals.
 */
package com.lorraren.offersdeals;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.myreward.ActivityFunctionalityList;
import com.lorraren.pojo.OffersResponse2;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentOffersDeals extends Fragment {

    private View rootView;
    private Context context;
    private SharedPreferences preferences;
    private MyApplication app;
    private TextView dealPointsView;
    private TextView cashbackView;
    private LinearLayout referralsLayout;
    private RecyclerView dealsRecycler;
    /**
     * Kept so that onDestroy and the dialog's Cancel button can cancel the request in flight; it
     * stays null until loadOffers runs with a network available.
     */
    private Call<OffersResponse2> offersCall;
    /**
     * A new dialog is made on each loadOffers call. Several paths may dismiss it, so each one
     * checks for null and isShowing first.
     */
    private ProgressDialog progressDialog;
    /**
     * The click listener indexes into this list by adapter position. That lines up because
     * showOffers builds each adapter from this same list right after it is refilled.
     */
    private final List<OffersResponse2.OfferItem> offers = new ArrayList<>();
    private String searchText = "";
    private String filterText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_shark_point, container, false);
        context = getActivity();
        // The cast assumes the application class is MyApplication; any other class throws
        // ClassCastException here.
        app = (MyApplication) context.getApplicationContext();
        preferences = context.getSharedPreferences(
                getString(R.string.pref_name), Context.MODE_PRIVATE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initViews must run first, because showPoints and the response callback write to the
        // views it looks up.
        initViews();
        showPoints();
        loadOffers();
    }


    private void initViews() {
        referralsLayout = (LinearLayout) rootView.findViewById(R.id.linear_user_referrals);
        LinearLayout dealLayout = (LinearLayout) rootView.findViewById(R.id.linear_deal);
        LinearLayout cashLayout = (LinearLayout) rootView.findViewById(R.id.linear_cash);
        dealsRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerview_deal_offers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        dealsRecycler.setLayoutManager(layoutManager);
        dealsRecycler.setHasFixedSize(true);
        dealPointsView = (TextView) rootView.findViewById(R.id.textview_deal);
        cashbackView = (TextView) rootView.findViewById(R.id.textview_cashback);
        dealLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityFunctionalityList.class);
                intent.putExtra("type", "deal");
                startActivity(intent);
            }
        });
        cashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityFunctionalityList.class);
                // Both tiles open the same activity; only the "type" extra, "deal" or "cash",
                // differs.
                intent.putExtra("type", "cash");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the callback from reaching a destroyed fragment's views. Retrofit
        // reports a cancelled call through onFailure, which then shows no snackbar.
        if (offersCall != null)
            offersCall.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow in the action bar is handled as a back press on the host activity.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showPoints() {
        // A missing preference reads as "0". For example, a stored "25" is shown as "25 " followed
        // by the label.
        String dealPoints = preferences.getString(getString(R.string.pref_deal_point), "0");
        dealPointsView.setText(dealPoints + " " + getString(R.string.label_sharks));
        String cashPoints = preferences.getString(getString(R.string.pref_cash_point), "0");
        cashbackView.setText(cashPoints + " " + getString(R.string.label_sharks));
    }

    private void loadOffers() {
        // When offline, no dialog is shown and no request is sent, so the list stays empty.
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
            progressDialog.setCancelable(false);
            // Back presses and outside taps cannot close the dialog, so only the Cancel button or
            // the end of the request removes it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (offersCall != null) {
                        offersCall.cancel();
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                    // This finishes the host activity, not just the dialog, and it does so even
                    // when no call exists.
                    getActivity().finish();
                }
            });
            progressDialog.show();
            // The device id, app id and token fall back to an empty string when not stored. The
            // other three arguments are fixed literals.
            offersCall = app.getApiService().getOffersList(
                    preferences.getString(getString(R.string.pref_device_id), ""),
                    preferences.getString(getString(R.string.pref_device_app_id), ""),
                    "getofferlist",
                    buildRequestJson(),
                    "1.0.6",
                    preferences.getString(getString(R.string.pref_device_token), ""));
            offersCall.enqueue(offersCallback);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    private final Callback<OffersResponse2> offersCallback = new Callback<OffersResponse2>() {
        @Override
        public void onResponse(Call<OffersResponse2> call, Response<OffersResponse2> response) {
            // The response can arrive after the fragment has left its activity. At that point
            // getString and the views are unusable, so the callback returns early.
            if (getActivity() == null || context == null || !isAdded())
                return;
            if (response.isSuccessful() && response.body() != null) {
                OffersResponse2 offersResponse = response.body();
                // Only a result flag of exactly "1" counts as success; any other value, including
                // null or empty, goes to the error snackbar.
                if (!TextUtils.isEmpty(offersResponse.getResultFlag()) && offersResponse.getResultFlag().equals("1")) {
                    // Only a non-empty list replaces the offers and rebuilds the adapter. An empty
                    // list, or a missing messageData or list, hides the recycler instead.
                    if (offersResponse.getMessageData() != null && offersResponse.getMessageData().getOffers() != null && offersResponse.getMessageData().getOffers().size() > 0){
                        offers.clear();
                        offers.addAll(offersResponse.getMessageData().getOffers());
                        showOffers();
                    } else if (offersResponse.getMessageData() != null && offersResponse.getMessageData().getOffers() != null && offersResponse.getMessageData().getOffers().size() <= 0) {
                        hideOffers();
                    } else {

                        hideOffers();
                    }
                } else {
                    // A message from the server is shown if present; otherwise a generic error
                    // text is shown.
                    if (offersResponse.getMessageData() != null && !TextUtils.isEmpty(offersResponse.getMessageData().getMessage())) {
                        AppUtils.showSnackBar(referralsLayout, offersResponse.getMessageData().getMessage());
                    } else {
                        AppUtils.showSnackBar(referralsLayout, getString(R.string.message_something_wrong));
                    }
                }
                // hideOffers may have dismissed the dialog already, so isShowing guards against a
                // second dismiss.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                AppUtils.showSnackBar(referralsLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<OffersResponse2> call, Throwable t) {
            if (getActivity() == null || context == null || !isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Cancellation, from the Cancel button or onDestroy, only closes the dialog. Other
            // failures, such as network or parsing errors, also show a snackbar.
            if (!call.isCanceled()) {
                AppUtils.showSnackBar(referralsLayout, getString(R.string.message_something_wrong));
            }
        }
    };

    /**
     * The object is given no entries, so this always returns "{}".
     */
    private String buildRequestJson() {
        JSONObject jsonObject = new JSONObject();
        return jsonObject.toString();
    }

    private final OffersAdapter.ItemClickListener offerClickListener = new OffersAdapter.ItemClickListener() {
        @Override
        public void onOfferClick(int position) {
            // The cast requires the host to be ActivityOffersDeals. An empty first argument and
            // the tapped offer's code are passed on.
            if (app.isNetworkAvailable()) {
                ((ActivityOffersDeals) getActivity()).openOffer("", offers.get(position).getOfferCode());
            } else {
                app.showNoConnectionDialog(context);
            }
        }
    };

    private void showOffers() {
        // onResponse calls this only with a non-empty list, but an empty one still falls back to
        // hiding the recycler.
        if (offers.size() > 0) {
            // A new adapter is set on each call, because the adapter copies the list and does not
            // see later changes to offers.
            OffersAdapter adapter = new OffersAdapter(context, offers, offerClickListener);
            dealsRecycler.setAdapter(adapter);
        } else {
            hideOffers();
        }
    }

    /**
     * Dismissing the dialog here lets the no-offers branches close it too, before the recycler is
     * set to GONE.
     */
    private void hideOffers() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        dealsRecycler.setVisibility(View.GONE);
    }
}
