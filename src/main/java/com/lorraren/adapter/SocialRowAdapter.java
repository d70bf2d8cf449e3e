package com.lorraren.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorraren.pojo.ContactGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per social network of a card: the network's icon and name (the group's subtitle names
 * the icon drawable, its title the network) over the links added for it (the group's members).
 * The context is the screen, which is also told which row was tapped.
 */
public class SocialRowAdapter extends RecyclerView.Adapter<SocialRowAdapter.SocialViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final List<ContactGroup> networks;
    private final OnItemClickListener listener;

    public SocialRowAdapter(Context context, List<ContactGroup> networks) {
        this.context = context;
        this.networks = networks;
        this.listener = (OnItemClickListener) context;
    }

    @Override
    public SocialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SocialViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(final SocialViewHolder holder, int position) {
        ContactGroup network = networks.get(position);
        int icon = context.getResources().getIdentifier(network.getSubtitle(), "drawable", context.getPackageName());
        holder.nameView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        holder.nameView.setText(network.getTitle());

        List<String> links = new ArrayList<>();
        for (ContactGroup.GroupMember member : network.getMembers()) {
            links.add(member.getLabel());
        }
        holder.linksView.setText(TextUtils.join("\n", links));
        holder.linksView.setVisibility(links.isEmpty() ? View.GONE : View.VISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return networks.size();
    }

    static class SocialViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView linksView;

        SocialViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(android.R.id.text1);
            linksView = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
