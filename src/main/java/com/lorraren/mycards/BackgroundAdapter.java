/*
 * Shows the background list as grid rows: the "device" entry shows the personal-photo layout, any
 * other entry loads a remote image named by its value through Glide, and flagged entries show a
 * check icon. Each row stores its position as a tag and shares one click listener, which reads
 * that tag to find the chosen entry.
 */
package com.lorraren.mycards;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.lorraren.R;
import com.lorraren.pojo.FlaggedValue;

import java.util.List;

public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.BackgroundViewHolder> {
    private final List<FlaggedValue> backgrounds;
    private final View.OnClickListener clickListener;
    private final Context context;

    public BackgroundAdapter(Context context, List<FlaggedValue> backgrounds,
                             View.OnClickListener clickListener) {
        this.context = context;
        this.backgrounds = backgrounds;
        this.clickListener = clickListener;
    }

    @Override
    public BackgroundViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_biz_card_background, viewGroup, false);
        return new BackgroundViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BackgroundViewHolder viewHolder, int i) {
        // Visibility is set in both branches because recycled views keep whatever state they had
        // from an earlier row.
        if (backgrounds.get(i).isEnabled()) {
            viewHolder.checkedIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkedIcon.setVisibility(View.GONE);
        }

        String value = backgrounds.get(i).getValue();

        // Rows with an empty or null value get neither an image nor a tag or listener in this
        // bind.
        if (!TextUtils.isEmpty(value)) {
            if (value.equalsIgnoreCase("device")) {
                viewHolder.backgroundImage.setVisibility(View.GONE);
                viewHolder.personalPhotoLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.backgroundImage.setVisibility(View.VISIBLE);
                viewHolder.personalPhotoLayout.setVisibility(View.GONE);

                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(android.R.color.white);
                // The value is appended to a fixed base path; a white placeholder shows while
                // loading, and DiskCacheStrategy.ALL keeps both the source and the resized image
                // on disk.
                Glide.with(context).load("http://cards.example/assets/bg/" + value)
                        .apply(requestOptions).into(new DrawableImageViewTarget(viewHolder.backgroundImage));
            }

            // The position stored here is what the activity's click listener casts back to int to
            // index the list.
            viewHolder.parentLayout.setTag(i);
            viewHolder.parentLayout.setOnClickListener(clickListener);
        }
    }

    @Override
    public int getItemCount() {
        return backgrounds.size();
    }

    public class BackgroundViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout personalPhotoLayout;
        private final ConstraintLayout parentLayout;
        private final ImageView backgroundImage;
        private final ImageView checkedIcon;

        public BackgroundViewHolder(View itemView) {
            super(itemView);

            personalPhotoLayout = itemView.findViewById(R.id.personal_photo_cardview);
            parentLayout = itemView.findViewById(R.id.parent);
            backgroundImage = itemView.findViewById(R.id.imageview_bg);
            checkedIcon = itemView.findViewById(R.id.imageview_checked);
        }
    }
}
