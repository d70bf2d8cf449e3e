package com.lorraren.youmayknow;

import android.content.Context;
import android.graphics.Color;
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
import com.lorraren.pojo.PeopleResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.LetterAvatarFactory;

import java.util.List;

/**
 * Rows of people the user may know: picture, name, company or city and the mutual connections
 * count, with add-friend and ignore buttons. The adapter works on the caller's list, so rows the
 * caller removes itself are followed by its own notify calls.
 */
public class YouMayKnowAdapter extends RecyclerView.Adapter<YouMayKnowAdapter.PersonViewHolder> {

    private final Context context;
    private final List<PeopleResponse.PersonSuggestion> people;
    private YouMayKnowListener listener;

    public YouMayKnowAdapter(Context context, List<PeopleResponse.PersonSuggestion> people) {
        this.context = context;
        this.people = people;
    }

    public void setListener(YouMayKnowListener listener) {
        this.listener = listener;
    }

    public PeopleResponse.PersonSuggestion getItem(int position) {
        return people.get(position);
    }

    public void removeItem(int position) {
        if (position >= 0 && position < people.size()) {
            people.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, people.size());
        }
    }

    /**
     * Parent card ids are compared ignoring case. Nothing happens when no row has the id.
     */
    public void removeItemByParentCardId(String parentCardId) {
        for (int i = 0; i < people.size(); i++) {
            if (parentCardId.equalsIgnoreCase(people.get(i).getParentCardId())) {
                removeItem(i);
                return;
            }
        }
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PersonViewHolder(LayoutInflater.from(context).inflate(R.layout.you_may_know_row, parent, false));
    }

    @Override
    public void onBindViewHolder(PersonViewHolder holder, int position) {
        PeopleResponse.PersonSuggestion person = people.get(position);

        // Salutation, first, middle and last name, leaving out the empty parts.
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{person.getSalutation(), person.getName(), person.getMiddleName(), person.getLastName()}) {
            if (!TextUtils.isEmpty(part)) {
                name.append(name.length() > 0 ? " " : "").append(part.trim());
            }
        }
        holder.nameView.setText(AppUtils.toTitleCase(name.toString()));

        // The company name is shown, else the city, else nothing.
        String place = !TextUtils.isEmpty(person.getCompanyName()) ? person.getCompanyName() : person.getCity();
        if (!TextUtils.isEmpty(place)) {
            holder.companyView.setText(place);
            holder.companyView.setVisibility(View.VISIBLE);
        } else {
            holder.companyView.setVisibility(View.GONE);
        }

        if (person.getCommonFriends() > 0) {
            holder.mutualView.setText(person.getCommonFriends() + " " + context.getString(R.string.mutual_connections));
            holder.mutualView.setVisibility(View.VISIBLE);
        } else {
            holder.mutualView.setVisibility(View.GONE);
        }

        holder.ignoreButton.setEnabled(true);

        // An http picture is used as it is; any other value is a file name under the thumbnail
        // path. Without a picture the initials of the first and last name are drawn.
        String picture = person.getPictureUrl();
        if (!TextUtils.isEmpty(picture)) {
            String url = picture.startsWith("http") ? picture : "https://profiles.example/assets/dp/thumb/" + picture;
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).circleCrop();
            Glide.with(context).load(url).apply(options).into(holder.pictureView);
        } else {
            String letters = "";
            if (!TextUtils.isEmpty(person.getName())) {
                letters = person.getName().substring(0, 1).toUpperCase();
            }
            if (!TextUtils.isEmpty(person.getLastName())) {
                letters = letters + person.getLastName().substring(0, 1).toUpperCase();
            }
            if (!TextUtils.isEmpty(letters)) {
                holder.pictureView.setImageDrawable(LetterAvatarFactory.builder().build(letters, Color.argb(100, 156, 156, 156)));
            } else {
                holder.pictureView.setImageResource(R.drawable.profile_photo);
            }
        }
    }

    @Override
    public int getItemCount() {
        return people.size();
    }

    class PersonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView pictureView;
        final TextView nameView;
        final TextView companyView;
        final TextView mutualView;
        final View addFriendButton;
        final View ignoreButton;

        PersonViewHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.imageview_you_may_know_profile);
            nameView = (TextView) itemView.findViewById(R.id.textview_you_may_know_name);
            companyView = (TextView) itemView.findViewById(R.id.textview_you_may_know_company);
            mutualView = (TextView) itemView.findViewById(R.id.textview_you_may_know_mutual);
            addFriendButton = itemView.findViewById(R.id.button_you_may_know_add_friend);
            ignoreButton = itemView.findViewById(R.id.button_you_may_know_ignore);

            itemView.setOnClickListener(this);
            pictureView.setOnClickListener(this);
            mutualView.setOnClickListener(this);
            addFriendButton.setOnClickListener(this);
            ignoreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (v == pictureView) {
                listener.onImageClick(position, pictureView);
            } else if (v == mutualView) {
                listener.onMutualFriendsClick(position);
            } else if (v == addFriendButton) {
                listener.onAddFriendClick(position, itemView, addFriendButton);
            } else if (v == ignoreButton) {
                // Disabled until the ignore call fails; the listener enables it again then.
                ignoreButton.setEnabled(false);
                listener.onIgnoreClick(position, ignoreButton);
            } else {
                listener.onItemClick(position);
            }
        }
    }

    public interface YouMayKnowListener {
        void onItemClick(int position);

        void onImageClick(int position, View view);

        void onAddFriendClick(int position, View mainView, View anchorView);

        void onIgnoreClick(int position, View view);

        void onMutualFriendsClick(int position);
    }
}
