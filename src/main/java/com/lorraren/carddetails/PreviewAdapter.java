/*
 * Lists image and document previews in a RecyclerView, one row per ItemState, with a circular
 * thumbnail and a name. Active items show a PDF icon. Other items load either a local file path
 * or, when selected, a file name appended to a remote base path. Only selected items open a
 * full-size dialog on tap. Because holders are recycled, each bind resets both the image and the
 * click listener for its item.
 */
package com.lorraren.carddetails;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorraren.R;
import com.lorraren.pojo.ItemState;
import com.lorraren.utils.ImageDialogFragment;

import java.io.File;
import java.util.ArrayList;

public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewHolder> {

    private final Context context;
    private final ArrayList<ItemState> items;
    /**
     * Built once in the constructor and shared by every row as the loading and error image.
     */
    private Drawable placeholder;

    PreviewAdapter(ArrayList<ItemState> items, Context context) {

        this.items = items;
        this.context = context;

        // Loaded through AppCompatResources, so a vector drawable resolves on older platform
        // versions.
        placeholder = android.support.v7.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_vector_default_profile_pic);
    }

    @Override
    public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PreviewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public PreviewHolder createHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_edit_per_biz_preview_img_doc_row_detail, parent, false);
        return new PreviewHolder(view);
    }

    public void bindHolder(final PreviewHolder holder, int position) {

        final ItemState item = items.get(position);

        if (item.isActive()) {
            //Display pdf icon
            Glide.with(context).clear(holder.previewImage);
            holder.previewImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_pdf_new));
        } else {

            com.bumptech.glide.request.RequestOptions options;

            if (!item.isSelected()) {
                // For an unselected item, the title is treated as a local file path, and its URI
                // path is passed to Glide.
                File imageFile = new File(item.getTitle());
                options = new com.bumptech.glide.request.RequestOptions()
                        .circleCrop()
                        .error(placeholder)
                        .placeholder(placeholder);

                Glide.with(context)
                        .load(imageFile.toURI().getPath())
                        .apply(options)
                        .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.previewImage));
            } else {
                String urlString = "https://media.example/assets/dp/" + item.getTitle();

                options = new com.bumptech.glide.request.RequestOptions()
                        .circleCrop()
                        .error(placeholder)
                        .placeholder(placeholder);

                Glide.with(context)
                        .load(urlString)
                        .apply(options)
                        .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.previewImage));
            }
        }

        //Display file name
        holder.nameText.setText(!TextUtils.isEmpty(item.getDetail()) ? item.getDetail() : "");

        //Click listener for  preview image
        if (item.isSelected()) {
            holder.previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String imageUrl = "https://media.example/assets/dp/" + item.getTitle();

                    // Requires the adapter's context to be a FragmentActivity; any other context
                    // fails this cast on tap.
                    FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                    ViewCompat.setTransitionName(holder.previewImage, "ImageDialog");
                    // The thumbnail is tagged "ImageDialog" as the shared element, so the dialog
                    // can animate from it.
                    transaction.addSharedElement(holder.previewImage, "ImageDialog");

                    ImageDialogFragment.newInstance(imageUrl, imageUrl, false).show(transaction, "ImageFragment");
                }
            });
        } else {
            // Cleared so a recycled row that held a selected item does not keep opening that
            // item's dialog.
            holder.previewImage.setOnClickListener(null);
        }
    }

    protected class PreviewHolder extends RecyclerView.ViewHolder {

        final ImageView previewImage;
        final TextView nameText;

        public PreviewHolder(View itemView) {
            super(itemView);

            previewImage = (ImageView) itemView.findViewById(R.id.imageview_preview);
            nameText = (TextView) itemView.findViewById(R.id.textview_image_name);
        }
    }

    //Size of array list
    @Override
    public int getItemCount() {
        return items.size();
    }
}
