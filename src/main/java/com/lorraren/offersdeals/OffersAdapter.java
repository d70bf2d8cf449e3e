/*
 * Binds a list of offers to RecyclerView rows, all built from one layout. The constructor copies
 * the given list, so later changes to the caller's list do not reach the adapter. A bound row
 * shows a status label only when the offer has a footer title, and colors that label by whether
 * the offer is active. It loads the thumbnail with Glide and reports taps to the ItemClickListener
 * by adapter position.
 */
package com.lorraren.offersdeals;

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
import com.lorraren.pojo.OffersResponse2;

import java.util.ArrayList;
import java.util.List;

public class OffersAdapter extends RecyclerView.Adapter {

    /**
     * This is the adapter's own copy of the list; getItemCount and binding read only from it.
     */
    private final List<OffersResponse2.OfferItem> items = new ArrayList<>();
    private final Context context;

    private final ItemClickListener listener;

    /**
     * The list must be non-null, because ArrayList.addAll throws NullPointerException on null.
     */
    OffersAdapter(Context context, List<OffersResponse2.OfferItem> list, ItemClickListener listener) {
        this.context = context;
        items.addAll(list);
        this.listener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOfferViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on createOfferViewHolder, which builds only OfferViewHolder.
        bindOfferViewHolder((OfferViewHolder) holder, position);
    }

    /**
     * The three child views are looked up once per inflated row, so binding can skip findViewById.
     */
    class OfferViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout rowLayout;
        private final ImageView imageView;
        private final TextView statusView;

        OfferViewHolder(View itemView) {
            super(itemView);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.offerRowLayout);
            imageView = (ImageView) itemView.findViewById(R.id.imageview_deal);
            statusView = (TextView) itemView.findViewById(R.id.textview_request_status);
        }
    }

    public OfferViewHolder createOfferViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, but attachToRoot is false because RecyclerView adds
        // the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_point_row_new, parent, false);
        return new OfferViewHolder(view);
    }


    public void bindOfferViewHolder(final OfferViewHolder holder, int position) {
        // The item is looked up by the holder's adapter position, not by the position argument.
        final OffersResponse2.OfferItem item = items.get(holder.getAdapterPosition());
        // TextUtils.isEmpty treats null as empty, so a null or "" footer title hides the label
        // with GONE and takes up no space.
        if (!TextUtils.isEmpty(item.getFooterTitle())) {
            if (item.getIsActive()) {
                // Holders are recycled, so each bind sets the color on both branches. Otherwise a
                // row could keep the green of a previous active offer.
                holder.statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGreen));
            } else {
                holder.statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHomeGray));
            }
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setText(item.getFooterTitle());
        } else {
            holder.statusView.setVisibility(View.GONE);
        }
        // DATA caches the downloaded source data on disk. The same drawable is used as placeholder
        // and error image, so a failed load or null URL looks like loading.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.drawable.ic_deal_placeholder)
                .error(R.drawable.ic_deal_placeholder);
        // Glide.with(context) ties this request to the lifecycle of that context.
        Glide.with(context).load(item.getDealThumb()).apply(options).into(holder.imageView);
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, so it reflects any move since the row
                // was bound.
                listener.onOfferClick(holder.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * The fragment implements this and maps the position back into its own offers list.
     */
    public interface ItemClickListener {

        void onOfferClick(int position);

    }

}
