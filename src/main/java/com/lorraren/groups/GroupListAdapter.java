package com.lorraren.groups;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.pojo.TagItem;
import com.lorraren.utils.AppUtils;

import java.util.List;

/**
 * Provides the data of the group list
 */
public class GroupListAdapter extends RecyclerView.Adapter {
    /**
     * The list is held by reference, not copied. Changes made to it elsewhere show up on the next
     * bind and in getItemCount.
     */
    private final List<TagItem> groups;
    private final Context context;
    /**
     * Both typefaces are resolved once per adapter and reused for every row.
     */
    private final Typeface boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
    private final Typeface normalTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
    private OnGroupClickListener groupClickListener;

    /**
     * Initialize constructor
     *
     * @param context applications environment
     * @param groups  group object list
     */
    public GroupListAdapter(Context context, List<TagItem> groups) {
        this.context = context;
        this.groups = groups;
    }

    /**
     * Create a view holder with new view when recycler view needs a new {@link GroupViewHolder}
     *
     * @param parent   The ViewGroup into which the new view will be added after it is bound to
     *                 an adapter position
     * @param viewType The view type of the new view
     * @return The newly created GroupViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    /**
     * Called by RecyclerView to display the data at the specified position
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the item
     *                 at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGroupViewHolder((GroupViewHolder) holder, position);
    }

    /**
     * Create a view holder with new view when recycler view needs a new {@link GroupViewHolder}
     *
     * @param parent   The ViewGroup into which the new view will be added after it is bound to
     *                 an adapter position
     * @param viewType The view type of the new view
     * @return The newly created GroupViewHolder
     */
    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.fragment_db_group_list_row, parent, false);
        return new GroupViewHolder(view);
    }

    /**
     * Called by RecyclerView to display the data at the specified position
     *
     * @param holder   The {@link GroupViewHolder} which should be updated to represent the contents of the item
     *                 at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    public void bindGroupViewHolder(GroupViewHolder holder, int position) {
        // Rows whose getType() is 1 or 11 render bold at 18sp, with no picture and no
        // divider. All other rows go back to normal 16sp with both shown. Both branches must set
        // every property because holders are recycled.
        if (groups.get(position).getType() == 1 || groups.get(position).getType() == 11) {
            holder.pictureImage.setVisibility(View.GONE);
            holder.lineView.setVisibility(View.GONE);
            holder.nameText.setTypeface(boldTypeface);
            holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            holder.pictureImage.setVisibility(View.VISIBLE);
            holder.lineView.setVisibility(View.VISIBLE);
            holder.nameText.setTypeface(normalTypeface);
            holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // A nonzero getDrawableId() is used directly as a drawable resource id. Zero means the
            // picture is loaded from getImageUrl() through Glide.
            if (groups.get(position).getDrawableId() != 0) {
                Glide.with(context).clear(holder.pictureImage);
                holder.pictureImage.setImageResource(groups.get(position).getDrawableId());
            } else {
                RequestOptions requestOptions =
                        new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).
                                placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo)
                                .centerCrop().circleCrop();
                Glide.with(context)
                        .load(groups.get(position).getImageUrl())
                        .apply(requestOptions)
                        .into(holder.pictureImage);
            }
        }

        if (!TextUtils.isEmpty(groups.get(position).getName())) {
            // For the 1 or 11 rows, the title is shown exactly as stored. For other rows, runs of
            // whitespace collapse to one space before toTitleCase, and " (Add People)" is appended.
            // For example, "Team   A" becomes toTitleCase("Team A") + " (Add People)".
            String title = groups.get(position).getType() == 1 || groups.get(position).getType() == 11 ?
                    groups.get(position).getName() :
                    AppUtils.toTitleCase(groups.get(position).getName().replaceAll("\\s+", " ")) + " (Add People)";
            holder.nameText.setText(title);
        } else {
            // The text is cleared explicitly so a recycled holder does not keep the previous row's
            // name.
            holder.nameText.setText("");
        }
    }

    /**
     * Get the total number of items in the recycler view
     *
     * @return total number of items
     */
    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * {@link RecyclerView.ViewHolder} holding the views of a group row.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView pictureImage;
        private final TextView nameText;
        private final View lineView;

        /**
         * Initialize the view and holds the reference.
         *
         * @param itemView the root view of the xml layout
         */
        private GroupViewHolder(View itemView) {
            super(itemView);
            pictureImage = itemView.findViewById(R.id.imageview_group_picture);
            nameText = itemView.findViewById(R.id.textview_group_name);
            lineView = itemView.findViewById(R.id.view_line);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (groupClickListener != null) {
                // The same index is used both as the reported position and to pick the group from
                // the list.
                groupClickListener.onGroupClick(getLayoutPosition(), groups.get(getLayoutPosition()));
            }
        }
    }

    /**
     * Register a callback to be invoked when the Group is clicked
     *
     * @param groupClickListener interface to invoke the event.
     */
    public void setOnGroupClickListener(OnGroupClickListener groupClickListener) {
        this.groupClickListener = groupClickListener;
    }

    /**
     * interface definition for a callback to be invoked when the Group is clicked
     */
    public interface OnGroupClickListener {
        /**
         * position is the adapter index at the moment of the click, and group is the item at that
         * index in the list.
         */
        void onGroupClick(int position, TagItem group);
    }
}
