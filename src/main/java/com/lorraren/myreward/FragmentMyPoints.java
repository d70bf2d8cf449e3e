/*
 * Shows the user's deal and cash point totals and the list of new offers. The point totals first
 * come from preferences, and the offers request then refreshes both the totals and the list.
 * onCreateView sets context, application and prefs, which onViewCreated then needs to build the
 * views, show points and request offers in that order. A successful response stores any non-empty
 * point values back in preferences, replaces the offers list and rebuilds the adapter. It also
 * keeps the blog URL and a message, which are passed to the detail screen when an offer is tapped.
 * When that screen returns OK with a product code, the matching offer is marked unavailable.
 */
package com.lorraren.myreward;

import android.app.Activity;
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

import com.google.gson.Gson;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.OffersResponse;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The cash, deal and total point values are shared with other screens through preferences.
 */
public class FragmentMyPoints extends Fragment
{
    private RecyclerView offersRecycler;

    private View rootView;

    private LinearLayout referralsLayout;

    private SharedPreferences prefs;

    private Context context;

    private MyApplication application;

    private TextView cashPointsText, dealPointsText;

    private Call<OffersResponse> call;

    private ProgressDialog progressDialog;

    /**
     * Shared by the adapter and by the click and result handlers, which address offers by
     * position.
     */
    private final List<OffersResponse.OfferItem> offers = new ArrayList<>();

    /**
     * Tags the detail-screen request so onActivityResult acts only on its own result.
     */
    private final int requestCode = 5896;

    /**
     * Filled from the offers response and passed with each tapped offer; they remain empty until a
     * response arrives.
     */
    private String blogUrl="",junkMessage="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shark_point, container, false);
        context = getActivity();
        application = (MyApplication) context.getApplicationContext();
        prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // setupViews must run first because showPoints writes into the text views it finds.
        setupViews();
        showPoints();
        loadOffers();
    }

    private void setupViews()
    {
        referralsLayout = (LinearLayout) rootView.findViewById(R.id.linear_user_referrals);
        LinearLayout dealPointsLayout = (LinearLayout) rootView.findViewById(R.id.linear_deal);
        LinearLayout cashPointsLayout = (LinearLayout) rootView.findViewById(R.id.linear_cash);
        offersRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerview_deal_offers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        offersRecycler.setLayoutManager(layoutManager);
        offersRecycler.setHasFixedSize(true);
        dealPointsText = (TextView) rootView.findViewById(R.id.textview_deal);
        cashPointsText = (TextView) rootView.findViewById(R.id.textview_cashback);
        // The deal and cash rows open the same list screen, told apart only by the "type" extra,
        // "deal" or "cash".
        dealPointsLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Intent intent = new Intent(context, ActivityFunctionalityList.class);
                intent.putExtra("type", "deal");
                startActivity(intent);
            }
        });
        cashPointsLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Intent intent = new Intent(context, ActivityFunctionalityList.class);
                intent.putExtra("type", "cash");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // A cancelled call reports through onFailure with isCanceled() true, which skips the error
        // snackbar there.
        if (call != null)
        {
            call.cancel();
        }
        super.onDestroy();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        if (id == android.R.id.home)
        {
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Show points
     */
    private void showPoints()
    {
        // Falls back to "0" when no value was stored, so "120" would read "120 " followed by the
        // label text.
        String dealPoints = prefs.getString(getString(R.string.pref_deal_point), "0");
        dealPointsText.setText(dealPoints + " " + getString(R.string.label_sharks));

        String cashPoints = prefs.getString(getString(R.string.pref_cash_point), "0");
        cashPointsText.setText(cashPoints + " " + getString(R.string.label_sharks));
    }

    /**
     * Retrieve available offers
     */
    private void loadOffers()
    {
        if (application.isNetworkAvailable())
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface di, final int id)
                {
                    if (call != null)
                    {
                        call.cancel();

                        if (progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }

                    // The hosting activity is closed even when no call is pending.
                    getActivity().finish();
                }
            });

            progressDialog.show();

            // Each call to loadOffers replaces the stored call, which is what onDestroy and Cancel
            // then cancel.
            call = application.getApiService().getNewOffers(prefs.getString(getString(R.string.pref_device_id), ""),prefs.getString(getString(R.string.pref_device_app_id), ""), "getnewoffers", buildRequestBody(), "1.0.6",prefs.getString(getString(R.string.pref_device_token),""));
            call.enqueue(callback);
        }
        else
        {
            application.showNoConnectionDialog(context);
        }
    }

    private String buildRequestBody()
    {
        final JSONObject json = new JSONObject();
        try
        {
            // The request carries only an empty "data" field; the action name is passed as its own
            // argument.
            json.put("data", "");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json.toString();
    }

    private final Callback<OffersResponse> callback = new Callback<OffersResponse>()
    {
        @Override
        public void onResponse(final Call<OffersResponse> call, final Response<OffersResponse> response)
        {
            // Once the fragment is detached, the reply is ignored entirely, including dismissing
            // the dialog, because getString and views would no longer be usable.
            if (getActivity() == null || context == null || !isAdded())
            {
                return;
            }

            if (response.isSuccessful() && response.body() != null)
            {
                final OffersResponse result = response.body();
                if (!TextUtils.isEmpty(result.getResultFlag())&&result.getResultFlag().equals("1")){
                    if(result.getData() !=null&&result.getData().getOffers() != null&&result.getData().getOffers().size() > 0)
                    {
                        // An empty blog URL keeps the previous one, while the message below is
                        // overwritten even when missing.
                        if(!TextUtils.isEmpty(result.getData().getBlogUrl())){
                            blogUrl = result.getData().getBlogUrl();
                        }
                        junkMessage = result.getData().getJunkMessage();
                        String points = result.getData().getCashPoint();
                        String dealPoints = result.getData().getDealPoint();
                        String totalPoints = result.getData().getTotalPoint();
                        // Each point value is stored only when non-empty, so a missing field
                        // leaves the earlier stored value in place.
                        if (!TextUtils.isEmpty(points))
                        {
                            prefs.edit().putString(getString(R.string.pref_cash_point), points).apply();
                        }
                        if (!TextUtils.isEmpty(dealPoints))
                        {
                            prefs.edit().putString(getString(R.string.pref_deal_point), dealPoints).apply();
                        }
                        if (!TextUtils.isEmpty(totalPoints))
                        {
                            prefs.edit().putString(getString(R.string.pref_total_point), totalPoints).apply();
                        }

                        //Show points
                        showPoints();

                        // Clearing before adding makes each successful response replace the list,
                        // never extend it.
                        offers.clear();
                        offers.addAll(result.getData().getOffers());
                        showOffers();
                    }
                    else
                    {
                        // Either way the offers section is hidden, and hideOffers also closes the
                        // dialog.
                        if(result.getData()!=null&&!TextUtils.isEmpty(result.getData().getMessage())){
                            hideOffers();
                        }else{
                            hideOffers();
                        }

                    }
                }else{
                    // A failure flag shows the server's own message when present, or the generic
                    // one otherwise.
                    if(result.getData()!=null&&!TextUtils.isEmpty(result.getData().getMessage())){
                        AppUtils.showSnackBar(referralsLayout, result.getData().getMessage());
                    }else{
                        AppUtils.showSnackBar(referralsLayout, getString(R.string.message_something_wrong));
                    }
                }
            }
            else
            {
                AppUtils.showSnackBar(referralsLayout, getString(R.string.message_something_wrong));
            }

            // Reached by every response while the fragment is attached, so the dialog closes
            // whatever the outcome.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onFailure(final Call<OffersResponse> call, final Throwable t)
        {
            if (getActivity() == null || context == null || !isAdded())
            {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            // Avoids an error snackbar when the request was cancelled by the Cancel button or
            // onDestroy.
            if (!call.isCanceled())
            {
                AppUtils.showSnackBar(referralsLayout, getString(R.string.message_something_wrong));
            }
        }
    };

    private final OfferAdapter.OnOfferClickListener offerClickListener = new OfferAdapter.OnOfferClickListener()
    {
        @Override
        public void onOfferClick(final int position)
        {
            if (application.isNetworkAvailable())
            {
                // The tapped offer is serialized with Gson and passed as a JSON string under
                // "pojo".
                final String jsonString = new Gson().toJson(offers.get(position));
                Intent intent = new Intent(context, ActivityNewDealsDetail.class).putExtra("pojo", jsonString).putExtra("validUserBlog",blogUrl).putExtra("junkmsg",junkMessage);
                startActivityForResult(intent, requestCode);
            }
            else
            {
                application.showNoConnectionDialog(context);
            }
        }
    };

    /**
     * Display offers
     */
    private void showOffers()
    {
        if (offers.size() > 0)
        {
            // A new adapter is built on every call, over the shared offers list and with the
            // shared click listener.
            offersRecycler.setAdapter(new OfferAdapter(getActivity(), offers, offerClickListener));
        }
        else
        {
            hideOffers();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK)
        {
            // The returned code is compared with each offer's code ignoring case, so "ABC" matches
            // "abc".
            final String productCode = data.getStringExtra("proscheme_code");
            if (!TextUtils.isEmpty(productCode))
            {
                for (int i = 0; i < offers.size(); i++)
                {
                    OffersResponse.OfferItem offerItem = offers.get(i);
                    if (offerItem.getOfferCode().equalsIgnoreCase(productCode))
                    {
                        offerItem.setAvailable(Boolean.valueOf(false));
                        offers.set(i, offerItem);
                        // Stops at the first match, so only one offer is changed per result.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Hide offers section
     */
    private void hideOffers()
    {
        // Also closes the progress dialog, since this runs in place of showOffers on empty
        // results.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        offersRecycler.setVisibility(View.GONE);
    }
}
