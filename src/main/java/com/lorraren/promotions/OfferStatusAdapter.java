/*
 * Binds each OfferScheme to a row whose WebView loads the offer's summary field as a URL and, once
 * that page finishes, fills a status label. The label depends on payment, acceptance, row
 * position, level and an activated flag read once from preferences in the constructor. Each row's
 * FrameLayout carries its position as a tag and passes clicks to the listener the caller supplies.
 */
package com.lorraren.promotions;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.pojo.OfferScheme;

import java.util.List;

public class OfferStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so changes the caller makes to this list show after a notify.
     */
    private final List<OfferScheme> offers;
    private final View.OnClickListener clickListener;
    private final Context context;
    /**
     * A snapshot of the activated preference taken at construction; later changes need a new
     * adapter, which ActivityPromotionalOfferList builds on every list response.
     */
    private final boolean offerActivated;

    public OfferStatusAdapter(Context context, List<OfferScheme> offers, View.OnClickListener clickListener) {
        this.context = context;
        this.offers = offers;
        this.clickListener = clickListener;
        SharedPreferences prefs = this.context.getSharedPreferences(this.context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        offerActivated = prefs.getBoolean(this.context.getString(R.string.pref_offer_activated), false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    public StatusRowHolder createRowHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_promotional_offer_row, parent, false);

        return new StatusRowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOfferRow((StatusRowHolder) holder, position);
    }

    /**
     * The label is only set in onPageFinished, so it appears once the row's page has loaded.
     */
    public void bindOfferRow(final StatusRowHolder holder, final int position) {
        final OfferScheme offer = offers.get(position);
        holder.webView.getSettings().setJavaScriptEnabled(true);
        holder.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        holder.webView.setWebViewClient(new WebViewClient() {
            // Followed links load inside the row's WebView with the spinner shown; returning true
            // tells the WebView that the load was handled here.
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                holder.progressBar.setVisibility(View.VISIBLE);
                view.loadUrl(url);
                return true;
            }
            public void onPageFinished(WebView view, String url) {
                holder.progressBar.setVisibility(View.GONE);

                // Precedence: payment done, then accepted, then row 0 or level 1 or below while no
                // offer is activated, else locked.
                if (offer.isPaymentDone()) {
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(context.getString(R.string.offer_completed));
                    holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                } else if (offer.getIsAccepted()) {
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(context.getString(R.string.activated_offer));
                    holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGreen));
                } else if (position == 0 && !offerActivated) {
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(context.getString(R.string.request_offer));
                    holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                } else {
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(context.getString(R.string.offer_locked));
                    holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHomeGray));
                }

                // While no offer is activated, an offer at level 1 or below that is neither paid
                // nor accepted shows the request label in place of the locked one.
                if (!offerActivated && offer.getLevel() <= 1 && !offer.isPaymentDone() && !offer.getIsAccepted()) {
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(context.getString(R.string.request_offer));
                    holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                }
            }
        });
        // The summary field is passed straight to loadUrl, so it is used as a URL, not as inline
        // HTML.
        holder.webView.loadUrl(offer.getOfferSummaryHtml());
        // The position at bind time; rowClickListener in ActivityPromotionalOfferList casts it
        // back to int.
        holder.rowLayout.setTag(position);
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    /**
     * An inner class so its constructor can reach the adapter's clickListener; the listener is
     * attached once per holder, not on each bind.
     */
    public class StatusRowHolder extends RecyclerView.ViewHolder {

        private final WebView webView;
        private final FrameLayout rowLayout;
        private final ProgressBar progressBar;
        private final TextView statusText;

        public StatusRowHolder(View view) {
            super(view);
            webView = (WebView) view.findViewById(R.id.wv_promotional_offer_row);
            rowLayout = (FrameLayout) view.findViewById(R.id.offerRowLayout);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            statusText = (TextView) view.findViewById(R.id.textview_request_status);
            rowLayout.setOnClickListener(clickListener);
        }
    }
}
