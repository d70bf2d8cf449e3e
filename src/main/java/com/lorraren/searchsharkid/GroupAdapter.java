/*
 * Shows a list of CompanyData.GroupItem objects as RecyclerView cards with the group name, a
 * prefixed uppercase getLorraRen value, a member count and a circular picture. onCreateViewHolder
 * and onBindViewHolder delegate to createGroupViewHolder and bindGroup. bindGroup reads the item
 * at the bound position from the list passed to the constructor. Card taps travel through
 * GroupViewHolder.onClick to the OnGroupClickListener as a layout position.
 */
package com.lorraren.searchsharkid;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.pojo.CompanyData;

import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter {

    /**
     * The adapter keeps this reference and reads it on every bind and count, so changes to the
     * list appear only after the caller notifies the adapter.
     */
    private final List<CompanyData.GroupItem> groups;
    private final OnGroupClickListener listener;
    private final Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createGroupViewHolder only returns GroupViewHolder.
        bindGroup((GroupViewHolder) holder, position);
    }

    public GroupAdapter(Context context, List<CompanyData.GroupItem> groups, OnGroupClickListener listener) {

        this.listener = listener;
        this.groups = groups;
        this.context = context;

    }

    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.fragment_search_lorraren_group_row, parent, false);
        return new GroupViewHolder(view);

    }

    public void bindGroup(final GroupViewHolder holder, int position) {

        final CompanyData.GroupItem group = groups.get(position);

        // Runs of whitespace, including tabs and newlines, collapse to a single space: "Blue
        // Line\nGroup" shows as "Blue Line Group".
        holder.nameText.setText(group.getGroupDetails().getGroupName().replaceAll("\\s+", " "));

        // The tilt_sign string resource is placed before the uppercased value, so "ab12" shows as
        // the sign followed by "AB12".
        String lorrarenText = context.getString(R.string.tilt_sign) + group.getGroupDetails().getLorraRen().toUpperCase();
        holder.lorrarenText.setText(lorrarenText);

        // String.valueOf is needed because setText with an int would be read as a string resource
        // id.
        holder.membersText.setText(String.valueOf(group.getGroupDetails().getMemberCount()));

        // Relative picture paths point at the thumbnail host
        String pictureUrl = null;
        if (!TextUtils.isEmpty(group.getGroupDetails().getGroupPicture())) {
            if (group.getGroupDetails().getGroupPicture().startsWith("http"))
                pictureUrl = group.getGroupDetails().getGroupPicture();
            else
                pictureUrl = "https://cdn.example/assets/dp/thumb/" + group.getGroupDetails().getGroupPicture();
        }

        // pictureUrl stays null when the group picture is empty, which sends control to the
        // default-drawable branch.
        if (!TextUtils.isEmpty(pictureUrl)) {
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.profile_photo)
                    .error(R.drawable.profile_photo).centerCrop().circleCrop();

            Glide.with(context)
                    .load(pictureUrl)
                    .apply(options)
                    .into(holder.imageView);
        } else {
            // Clearing cancels any load still pending on this recycled view, so a previous group's
            // picture cannot arrive after the default drawable is set.
            Glide.with(context).clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.profile_photo);
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final CardView cardView;
        final ImageView imageView;
        final TextView nameText;
        final TextView lorrarenText;
        final TextView membersText;

        public GroupViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imageview_search_group_profile);
            nameText = itemView.findViewById(R.id.textview_search_group_name);
            lorrarenText = itemView.findViewById(R.id.textview_search_group_lorraren);
            membersText = itemView.findViewById(R.id.textview_search_group_total_members);
            cardView = itemView.findViewById(R.id.group_cardmain);

            // Set once per holder rather than in bindGroup, because onClick looks the position up
            // at tap time.
            cardView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            int position = getLayoutPosition();
            if (v == cardView) {
                listener.onGroupClick(position);
            }
        }
    }

    public interface OnGroupClickListener {
        void onGroupClick(int position);
    }
}
