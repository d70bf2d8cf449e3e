package com.lorraren.myreward;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;

/**
 * Rows of the rewardfunctionality table: each group's name and the points earned out of the
 * points it offers.
 */
public class RewardHistoryAdapter extends CursorRecyclerAdapter {

    private final OnItemClickListener listener;

    public RewardHistoryAdapter(Context context, OnItemClickListener listener) {
        super(context, null);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FunctionalityViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_reward_functionality_row, parent, false));
    }

    @Override
    protected void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        FunctionalityViewHolder holder = (FunctionalityViewHolder) viewHolder;
        holder.nameText.setText(cursor.getString(cursor.getColumnIndex("functionalityname")));
        // For example, 20 of 50 points shows "20 / 50".
        holder.pointText.setText(cursor.getString(cursor.getColumnIndex("currentpoint")) + " / "
                + cursor.getString(cursor.getColumnIndex("outofpoint")));
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    class FunctionalityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameText;
        private final TextView pointText;

        FunctionalityViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.textview_functionality_name);
            pointText = (TextView) view.findViewById(R.id.textview_functionality_points);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(getAdapterPosition());
        }
    }
}
