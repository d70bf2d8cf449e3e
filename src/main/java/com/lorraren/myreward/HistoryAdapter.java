/*
 * Binds a list of reward point entries to RecyclerView rows, one row per entry in the given list.
 * onCreateViewHolder inflates the row layout, and the view holder looks up its text and image
 * views once. onBindViewHolder then fills date, year, type, points, name and time from the entry,
 * and picks a colored background and a letter avatar by entry type. The list is used as passed, so
 * changes to it show only after the caller notifies the adapter.
 */
package com.lorraren.myreward;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.pojo.RewardsResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.LetterAvatarFactory;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private final List<RewardsResponse.RewardPoint> items;
    private final Context context;

    public HistoryAdapter(Context context, List<RewardsResponse.RewardPoint> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_point_history_row, parent, false);

        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, int position) {

        RewardsResponse.RewardPoint rewardPoint = items.get(position);

        // The same created date feeds three views in different formats through AppUtils.
        holder.dateText.setText(AppUtils.formatDayMonth(rewardPoint.getCreatedDate()));
        holder.yearText.setText(AppUtils.formatYear(rewardPoint.getCreatedDate()));
        holder.typeText.setText(AppUtils.toTitleCase(rewardPoint.getType()));
        // A reward of 25 shows as "25 SHARK $".
        holder.pointText.setText(rewardPoint.getRewardedPoint() + " SHARK $");
        holder.detailText.setText(rewardPoint.getDisplayName());
        holder.timeText.setText(AppUtils.formatDateTime(rewardPoint.getCreatedDate()));

        LetterAvatarFactory avatarFactory;
        String letter;
        LetterAvatarFactory.Builder builder;

        // Only the exact type "deal" gets the deal background, letter D and deal color; every
        // other type, including any unknown one, falls to the cash-back look with letter C.
        switch (rewardPoint.getType()) {
            case "deal":

                /* Set round background for type */
                holder.roundView.setBackgroundResource(R.drawable.drawable_rounded_deal);
                // toTitleCase on a single letter followed by toUpperCase leaves the avatar letter
                // upper case either way.
                letter = AppUtils.toTitleCase("D");
                builder = LetterAvatarFactory.builder();
                builder.config().textColor(Color.WHITE);
                avatarFactory = builder.build(letter.toUpperCase(), context.getResources().getColor(R.color.color_deal));
                break;

            default:

                /* Set round background for type */
                holder.roundView.setBackgroundResource(R.drawable.drawable_rounded_cashback);
                letter = AppUtils.toTitleCase("C");
                builder = LetterAvatarFactory.builder();
                builder.config().textColor(Color.WHITE);
                avatarFactory = builder.build(letter.toUpperCase(), context.getResources().getColor(R.color.color_cash_back));
                break;
        }

        /* Letter avatar as placeholder thumbnail */
        RequestOptions requestOptions = new RequestOptions();
        // The avatar is both the placeholder and the error drawable, so the letter circle is what
        // the image view shows whenever no picture arrives.
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(avatarFactory).error(avatarFactory);

        // Going through Glide rather than setting the drawable directly keeps each recycled row's
        // image view managed by Glide, which clears the earlier request for that view.
        Glide.with(context)
                .load("")
                .apply(requestOptions)
                .into(holder.indexerImage);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the row's views at creation so binding does no lookups; the round view and indexer
     * image are private but reachable from the outer adapter.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        public final TextView dateText;
        public final TextView yearText;
        public final TextView typeText;
        public final TextView pointText;
        public final TextView detailText;
        public final TextView timeText;
        private final View roundView;
        private final ImageView indexerImage;

        public HistoryViewHolder(View view) {
            super(view);

            dateText = (TextView) view.findViewById(R.id.textview_date);
            yearText = (TextView) view.findViewById(R.id.textview_year);
            typeText = (TextView) view.findViewById(R.id.textview_type);
            pointText = (TextView) view.findViewById(R.id.textview_point);
            detailText = (TextView) view.findViewById(R.id.textview_detail);
            timeText = (TextView) view.findViewById(R.id.textview_time);

            roundView = view.findViewById(R.id.view_round);
            indexerImage = (ImageView) view.findViewById(R.id.imageview_indexer);
        }
    }
}
