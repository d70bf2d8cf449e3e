package com.lorraren.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.pojo.Card;

import java.util.List;

/**
 * Rows of the people asking to join a group: picture and name, with accept and reject buttons.
 * The adapter works on the caller's list, so a caller that removes a request calls
 * notifyListChanged. The three listeners are set before the adapter is shown.
 */
public class PendingRequestAdapter extends RecyclerView.Adapter<PendingRequestAdapter.RequestViewHolder> {

    public interface OnRowClickListener {
        void onRowClick(Card card);
    }

    public interface OnAcceptListener {
        void onAccept(Card card);
    }

    public interface OnRejectListener {
        void onReject(Card card);
    }

    private final Context context;
    private final List<Card> requests;
    private OnRowClickListener rowClickListener;
    private OnAcceptListener acceptListener;
    private OnRejectListener rejectListener;

    public PendingRequestAdapter(Context context, List<Card> requests) {
        this.context = context;
        this.requests = requests;
    }

    public void setRowClickListener(OnRowClickListener listener) {
        rowClickListener = listener;
    }

    public void setAcceptListener(OnAcceptListener listener) {
        acceptListener = listener;
    }

    public void setRejectListener(OnRejectListener listener) {
        rejectListener = listener;
    }

    public void notifyListChanged() {
        notifyDataSetChanged();
    }

    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RequestViewHolder(LayoutInflater.from(context).inflate(R.layout.row_pending_request, parent, false));
    }

    @Override
    public void onBindViewHolder(RequestViewHolder holder, int position) {
        final Card card = requests.get(position);

        // Salutation, first and last name, leaving out the empty parts.
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{card.getSalutation(), card.getName(), card.getLastName()}) {
            if (!TextUtils.isEmpty(part)) {
                name.append(name.length() > 0 ? " " : "").append(part.trim());
            }
        }
        holder.nameView.setText(name.toString());

        RequestOptions options = new RequestOptions().placeholder(R.drawable.profile_photo)
                .error(R.drawable.profile_photo).circleCrop();
        String picture = TextUtils.isEmpty(card.getPictureUrl()) ? ""
                : "https://cdn.example/assets/dp/thumb/" + card.getPictureUrl();
        Glide.with(context).load(picture).apply(options).into(holder.pictureView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rowClickListener.onRowClick(card);
            }
        });
        holder.acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptListener.onAccept(card);
            }
        });
        holder.rejectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectListener.onReject(card);
            }
        });
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    static class RequestViewHolder extends RecyclerView.ViewHolder {

        final ImageView pictureView;
        final TextView nameView;
        final View acceptView;
        final View rejectView;

        RequestViewHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.imageview_pending_request_picture);
            nameView = (TextView) itemView.findViewById(R.id.textview_pending_request_name);
            acceptView = itemView.findViewById(R.id.button_pending_request_accept);
            rejectView = itemView.findViewById(R.id.button_pending_request_reject);
        }
    }
}
