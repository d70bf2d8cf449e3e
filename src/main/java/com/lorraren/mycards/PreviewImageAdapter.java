/*
 * Shows attachment previews, each with a thumbnail, a name and a remove button. Each ItemState's
 * flags decide its thumbnail: active items show a PDF icon, unselected items load a local file,
 * and selected items load a remote image named by the title. Local and remote images are loaded
 * through Glide, circle-cropped, with a default profile drawable shown while loading and on error.
 * Tapping the remove button passes the row's position to the listener, which handles the removal.
 */
package com.lorraren.mycards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.lorraren.R;
import com.lorraren.pojo.ItemState;

import java.io.File;
import java.util.ArrayList;

public class PreviewImageAdapter extends RecyclerView.Adapter<PreviewImageAdapter.PreviewViewHolder> {

    private final ArrayList<ItemState> items;
    private final Context context;
    /**
     * One drawable, loaded once in the constructor, is used as both the loading placeholder and
     * the error image for every Glide request.
     */
    private Drawable placeholder;
    /**
     * The listener is called without a null check, so it must be non-null.
     */
    private final ActivityAddBizCard.AttachmentRemoveListener listener;

    public PreviewImageAdapter(ArrayList<ItemState> items, Context context, ActivityAddBizCard.AttachmentRemoveListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        placeholder = AppCompatResources.getDrawable(context,R.drawable.ic_vector_default_profile_pic);
    }

    @Override
    public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_edit_per_biz_preview_img_doc_row, parent, false);
        return new PreviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PreviewViewHolder holder, final int position) {

        ItemState itemState = items.get(position);
        // Active means a PDF, which always gets the fixed PDF icon and never goes through Glide.
        if (itemState.isActive()) { //Pdf
            holder.previewImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_pdf_new));
        } else if (!itemState.isSelected()) { //New Selection
            // For a new selection the title holds a local file path. It is turned into a path
            // through a File URI before being given to Glide.
            String filePath = new File(itemState.getTitle()).toURI().getPath();
            RequestOptions options = new RequestOptions()
                    .circleCrop()
                    .error(placeholder)
                    .placeholder(placeholder);
            Glide.with(context)
                    .load(filePath)
                    .apply(options)
                    .into(new DrawableImageViewTarget(holder.previewImage));
        } else { //Loading from API
            // For server items the title is a file name added to a fixed remote base path. Titles
            // of one character or less make no request.
            if (itemState.getTitle().length() > 1) {
                String url = "https://app.example/assets/dp/" + itemState.getTitle();
                RequestOptions options = new RequestOptions()
                        .circleCrop()
                        .error(placeholder)
                        .placeholder(placeholder);
                Glide.with(context)
                        .load(url)
                        .apply(options)
                        .into(new DrawableImageViewTarget(holder.previewImage));
            }
        }
        // A missing or empty detail shows an empty name, so a recycled row never keeps the
        // previous item's text.
        holder.nameText.setText(!TextUtils.isEmpty(itemState.getDetail()) ? itemState.getDetail() : "");
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from bind time. It is correct only while no other rows have
                // moved since this row was last bound.
                listener.onPositionSelected(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class PreviewViewHolder extends RecyclerView.ViewHolder {
        final ImageView previewImage;
        final ImageView cancelButton;
        final TextView nameText;

        public PreviewViewHolder(View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(R.id.imageview_preview);
            cancelButton = itemView.findViewById(R.id.imageview_image_cancel);
            nameText = itemView.findViewById(R.id.textview_image_name);
        }
    }
}
