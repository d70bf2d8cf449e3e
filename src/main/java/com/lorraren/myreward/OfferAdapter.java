/*
 * Shows offer items in a RecyclerView as clickable rows with a thumbnail and an optional status
 * label. The constructor copies the given offers into the adapter's own list, so later changes to
 * the caller's list do not reach the rows. Each bind loads the thumbnail through Glide with a
 * placeholder, and routes row clicks to the OnOfferClickListener as the row's current adapter
 * position.
 */
package com.lorraren.myreward;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.pojo.OffersResponse;

import java.util.ArrayList;
import java.util.List;

public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.OfferViewHolder> {

    private final List<OffersResponse.OfferItem> offers = new ArrayList<>();

    private final Context context;

    private final OnOfferClickListener clickListener;

    /**
     * Receives the adapter position of the tapped row; because the adapter copied the list in
     * order, that index matches the list passed to the constructor.
     */
    public interface OnOfferClickListener {

        void onOfferClick(int position);
    }

    OfferAdapter(Context context, List<OffersResponse.OfferItem> offers, OnOfferClickListener clickListener) {
        this.context = context;
        this.offers.addAll(offers);
        this.clickListener = clickListener;
    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_point_row_new, parent, false);

        return new OfferViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OfferViewHolder holder, int position) {

        OffersResponse.OfferItem item = offers.get(holder.getAdapterPosition());

        // An empty or null footer title hides the label; otherwise the label is shown green for an
        // active offer and gray for an inactive one.
        if (!TextUtils.isEmpty(item.getFooterTitle())) {

            if (item.isActive()) {
                holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGreen));
            } else {
                holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHomeGray));
            }

            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText(item.getFooterTitle());

        } else {
            // GONE is set explicitly because a recycled holder may still show the label from a
            // previous offer.
            holder.statusText.setVisibility(View.GONE);
        }

        RequestOptions requestOptions = new RequestOptions();
        // The same placeholder covers the loading time and a failed or missing thumbnail.
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.drawable.ic_deal_placeholder)
                .error(R.drawable.ic_deal_placeholder);

        Glide.with(context)
                .load(item.getDealThumb())
                .apply(requestOptions)
                .into(holder.dealImage);

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position is read at click time, not captured at bind time, so it reflects
                // where the row sits when tapped.
                clickListener.onOfferClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    class OfferViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout rowLayout;
        private final ImageView dealImage;
        private final TextView statusText;

        OfferViewHolder(View view) {
            super(view);

            rowLayout = (LinearLayout) view.findViewById(R.id.offerRowLayout);
            dealImage = (ImageView) view.findViewById(R.id.imageview_deal);
            statusText = (TextView) view.findViewById(R.id.textview_request_status);
        }
    }
}
