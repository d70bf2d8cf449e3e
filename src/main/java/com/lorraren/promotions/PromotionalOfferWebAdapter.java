/*
 * Shows each OfferScheme's summary page in a WebView row, using the same row layout as
 * OfferStatusAdapter but with the status label hidden. Each row's FrameLayout holds its position
 * as a tag and passes clicks to the caller's listener, which can use the tag to index the same
 * list.
 */
package com.lorraren.promotions;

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

public class PromotionalOfferWebAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, held by reference; row tags are indices into it.
     */
    private final List<OfferScheme> offers;
    private final View.OnClickListener clickListener;

    public PromotionalOfferWebAdapter(List<OfferScheme> offers, View.OnClickListener clickListener) {
        this.offers = offers;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    public OfferRowHolder createRowHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_promotional_offer_row, parent, false);

        return new OfferRowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOfferRow((OfferRowHolder) holder, position);
    }

    public void bindOfferRow(final OfferRowHolder holder, int position) {
        OfferScheme offer = offers.get(position);

        // Hidden on every bind, so a recycled row never shows a label; this adapter never sets the
        // label's text.
        holder.statusText.setVisibility(View.GONE);
        holder.webView.getSettings().setJavaScriptEnabled(true);
        holder.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        holder.webView.setWebViewClient(new WebViewClient() {
            // Followed links load in the same WebView, with the spinner shown until onPageFinished
            // hides it.
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                holder.progressBar.setVisibility(View.VISIBLE);
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                holder.progressBar.setVisibility(View.GONE);
            }
        });
        holder.webView.loadUrl(offer.getOfferSummaryHtml());
        // The position at bind time, read back by the click listener to find the offer.
        holder.rowLayout.setTag(position);
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    public class OfferRowHolder extends RecyclerView.ViewHolder {

        private final WebView webView;
        private final FrameLayout rowLayout;
        private final ProgressBar progressBar;
        private final TextView statusText;

        /**
         * The listener is attached once, when the holder is created, and serves every row this
         * holder later binds.
         */
        public OfferRowHolder(View view) {
            super(view);
            webView = (WebView) view.findViewById(R.id.wv_promotional_offer_row);
            rowLayout = (FrameLayout) view.findViewById(R.id.offerRowLayout);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            statusText = (TextView) view.findViewById(R.id.textview_request_status);
            rowLayout.setOnClickListener(clickListener);
        }
    }
}
