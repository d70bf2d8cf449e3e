/*
 * Fills a RecyclerView with tag names, one row per string in the caller's list. Each row shows the
 * tag title-cased. For seven fixed tag names it also loads a remote icon with Glide into the row's
 * image view, which is shown only when that load succeeds and hidden otherwise.
 */
package com.lorraren.carddetails;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lorraren.R;
import com.lorraren.utils.AppUtils;

import java.util.List;

public class TagAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied, so binding reads whatever the caller's list holds at that
     * moment.
     */
    private final List<String> tags;
    private final Context context;

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Creation and binding are routed to public helpers; every holder comes from
        // createTagViewHolder, which is what lets onBindViewHolder cast to TagViewHolder.
        return createTagViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindTag((TagViewHolder) holder, position);
    }

    public TagAdapter(Context context, List<String> tags) {
        this.context = context;
        this.tags = tags;
    }

    public TagViewHolder createTagViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_bottom_sheet_tags_row, parent, false);
        return new TagViewHolder(view);
    }

    public void bindTag(final TagViewHolder holder, final int position) {
        holder.tagText.setText(AppUtils.toTitleCase(tags.get(position)));

        // DATA keeps the downloaded image data in Glide's disk cache, and fitCenter scales the
        // icon to fit inside the view.
        final RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).fitCenter();
        // Shows the tag icon only once it has loaded
        RequestListener requestListener = new RequestListener() {

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                // Both callbacks return false, which leaves Glide's normal handling in place, so
                // the image is still set or the failure still processed.
                holder.deleteButton.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                holder.deleteButton.setVisibility(View.VISIBLE);
                return false;
            }
        };

        // The name check ignores case, but the URL uses the tag exactly as stored. So "Family"
        // requests Family.png, and "society members" puts its space into the path.
        if(tags.get(position).equalsIgnoreCase("family")||tags.get(position).equalsIgnoreCase("friends")
                ||tags.get(position).equalsIgnoreCase("colleagues")||tags.get(position).equalsIgnoreCase("relatives")
                ||tags.get(position).equalsIgnoreCase("society members")||tags.get(position).equalsIgnoreCase("suppliers")
                ||tags.get(position).equalsIgnoreCase("buyers"))
           Glide.with(context)
                    .load("http://images.example/assets/images/" + tags.get(position) + ".png")
                    .apply(options)
                    .listener(requestListener).into(holder.deleteButton);
        else {
            // Rows are recycled, so clearing cancels any load started for a tag previously bound
            // to this holder, which could otherwise finish and show a wrong icon.
            Glide.with(context).clear(holder.deleteButton);
            holder.deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    class TagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView tagText;
        final LinearLayout tagLayout;
        /**
         * The image view that receives the tag icon from Glide.
         */
        final ImageView deleteButton;


        public TagViewHolder(View itemView) {
            super(itemView);
            tagText = (TextView) itemView.findViewById(R.id.bottom_sheet_tags_textview);
            tagLayout = (LinearLayout) itemView.findViewById(R.id.bottom_sheet_tag_linear);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete_button);

            tagText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

}
