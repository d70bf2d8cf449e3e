/*
 * Binds each cursor row describing a person or phone contact into a list row showing a photo or
 * letter avatar, a name, a contact line, a company or search-match line, a mutual-connections
 * count, a spam marker and a selection checkbox. The base adapter hands each cursor row to
 * bindView, which records the junk column index and passes the cursor to the holder's bind. The
 * checkbox state is derived from the members list the caller supplies, matched by card id and
 * parent card id. Taps on the row, the checkbox and the mutual-count area are forwarded to
 * caller-set listeners as layout positions.
 */
package com.lorraren.groups.corporatecard;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;
import com.lorraren.pojo.ListingDetails;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.util.ArrayList;

/**
 * Adapter state shared by every holder: the three listeners, the members list used for checkbox
 * state and the junk column index written by bindView and read in bind.
 */
public class AddMembersAdapter extends CursorRecyclerAdapter {

    private ItemClickListener itemClickListener;
    private CheckListener checkListener;
    private MutualClickListener mutualClickListener;
    /**
     * Must be set through setMembers before any row binds, because bind reads its size for every
     * row.
     */
    private ArrayList<ListingDetails> members;

    /**
     * Overwritten on every bindView call just before bind reads it, so it always refers to the
     * cursor now being bound.
     */
    private int displayJunkIndex;

    private boolean selectable = false;

    public AddMembersAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public void setMembers(ArrayList<ListingDetails> members) {
        this.members = members;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so one view type covers the whole list.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row is inflated against the parent for its layout params but not attached, as
        // RecyclerView attaches it itself.
        return new AddMembersAdapter.AddMemberViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_add_members_list_row, viewGroup, false));
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        AddMembersAdapter.AddMemberViewHolder memberViewHolder = (AddMembersAdapter.AddMemberViewHolder) holder;
        cursor.moveToPosition(cursor.getPosition());
        // This must run before bind, since bind reads the junk flag through this index instead of
        // looking the column up again.
        displayJunkIndex = cursor.getColumnIndex("isdisplayjunk");
        memberViewHolder.bind(cursor);
    }

    public void setCheckListener(CheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setMutualClickListener(MutualClickListener mutualClickListener) {
        this.mutualClickListener = mutualClickListener;
    }

    /**
     * Callbacks receive the holder's layout position, not a cursor id; the receiver maps it back
     * to a cursor row or member.
     */
    public interface CheckListener {
        void onItemChecked(int position);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface MutualClickListener {
        void onMutualClick(int position);
    }

    /**
     * Holds one row's views, looked up once per inflated layout and reused as RecyclerView
     * recycles rows. Because holders are reused, bind resets each view it touches, such as
     * checkbox state, border and name colour, before applying the new row's values.
     */
    public class AddMemberViewHolder extends RecyclerView.ViewHolder {

        private final SwipeHorizontalMenuLayout swipeLayout;

        private final View contentView;
        private final View menuView;

        private final ImageView photoView;
        private final ImageView spamView;
        private final CheckBox checkBox;
        private final TextView nameView;
        private final TextView reportedNameView;
        private final TextView contactView;
        private final TextView companyView;
        private final ImageView yellowView;
        private final ImageView purpleView;
        private final ImageView pinkView;
        private final RelativeLayout favoriteLayout;
        private final LinearLayout mutualLayout;
        private final TextView mutualCountView;

        private final RelativeLayout profileLayout;

        public AddMemberViewHolder(View itemView) {
            super(itemView);

            swipeLayout = (SwipeHorizontalMenuLayout) itemView.findViewById(R.id.swipehorizontal_home_contacts);
            contentView = itemView.findViewById(R.id.smContentView);
            menuView = itemView.findViewById(R.id.smMenuViewLeft);

            photoView = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_profile);
            spamView = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_profile_spam);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox_add_members);
            nameView = (TextView) itemView.findViewById(R.id.textview_home_contacts_name);
            reportedNameView = (TextView) itemView.findViewById(R.id.textview_home_contacts_name_reported);
            contactView = (TextView) itemView.findViewById(R.id.textview_home_contacts_contact);
            companyView = (TextView) itemView.findViewById(R.id.textview_home_contacts_companyname);
            yellowView = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_yellow);
            purpleView = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_purple);
            pinkView = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_pink);
            favoriteLayout = (RelativeLayout) itemView.findViewById(R.id.relative_home_contacts_fav);
            mutualLayout = (LinearLayout) itemView.findViewById(R.id.linear_mutual);
            mutualCountView = (TextView) itemView.findViewById(R.id.textview_mutual);

            profileLayout = (RelativeLayout) itemView.findViewById(R.id.relative_home_contacts_profile);

            // Each listener is attached once per holder and reads the adapter's listener field at
            // click time, so listeners set after holders exist still take effect.
            mutualLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mutualClickListener != null) {
                        mutualClickListener.onMutualClick(getLayoutPosition());
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(getLayoutPosition());
                    }
                }
            });

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox toggles itself on screen, but the adapter does not change
                    // members here; on the next bind the checked state comes only from members.
                    checkListener.onItemChecked(getLayoutPosition());
                }
            });
        }

        /**
         * Reads the current cursor row column by column and sets every view in a fixed order:
         * search snippet, photo, name, mutual count, checkbox, contact line, company or snippet
         * line, then a plain-contact override and the spam marker. Later steps can overwrite
         * earlier ones, so moving a block changes what a row shows.
         */
        public void bind(Cursor cursor) {
            if (cursor != null) {
                String salutation = "", firstName = "", lastName = "", name = "";
                String profilePictureUrl = "";
                String searchSnippet = "";

                boolean searchFlag = false;

                try {

                    // A cursor without this column makes getColumnIndex return -1 and the read
                    // throw; the catch then keeps the row in non-search mode.
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet")))) {

                        searchFlag = true;

                        searchSnippet = cursor.getString(cursor.getColumnIndex("searchSnippet"));

                        // The snippet is split on single spaces. For "Office +91<b>98</b> home",
                        // the word "+91<b>98</b>" contains both markers and replaces the whole
                        // snippet; if no word matches, the full snippet is kept.
                        String[] parts = searchSnippet.split(" ");

                        // Prefer the single word holding a highlighted phone number
                        for (String part : parts) {
                            if (part.contains("+91") && part.contains("<b>")) {
                                searchSnippet = part;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    searchFlag = false;
                }

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("firstname")))) {
                    firstName = cursor.getString(cursor.getColumnIndex("firstname"));
                    firstName = AppUtils.toTitleCase(firstName);
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))) {
                    salutation = cursor.getString(cursor.getColumnIndex("salutation"));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("lastname")))) {
                    lastName = cursor.getString(cursor.getColumnIndex("lastname"));
                    lastName = AppUtils.toTitleCase(lastName);
                }
                // Values starting with "content" or "http" are used unchanged. Any other value is
                // treated as a file name and appended to a fixed thumbnail base, so "abc.jpg"
                // becomes that base followed by "abc.jpg".
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) {
                    if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("content")) {
                        profilePictureUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")) {
                        profilePictureUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else {
                        profilePictureUrl = "https://cdn.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }
                }
                if (!TextUtils.isEmpty(profilePictureUrl)) {
                    if (photoView != null) {
                        RequestOptions requestOptions = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();
                        Glide.with(context).load(profilePictureUrl)
                                .apply(requestOptions)
                                .into(photoView);
                    }
                } else {
                    // No picture: fall back to the initials of the name
                    String initials = "";
                    // Initials are the first character of the first name followed by that of the
                    // last name. "Anil" and "Rao" give "AR"; a row with only a last name "Rao"
                    // gives "R".
                    if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                        if (!TextUtils.isEmpty(firstName)) {
                            initials = firstName.substring(0, 1);
                        }
                        if (!TextUtils.isEmpty(lastName)) {
                            if (!TextUtils.isEmpty(initials)) {
                                initials = initials + lastName.substring(0, 1);
                            } else {
                                initials = lastName.substring(0, 1);
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(initials)) {
                        // The avatar is given as both the placeholder and the error drawable, so
                        // it shows whether the request is pending or fails.
                        LetterAvatarFactory textDrawable = LetterAvatarFactory.builder().build(initials, Color.argb(100, 156, 156, 156));

                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(textDrawable)
                                .error(textDrawable);
                        Glide.with(context).load("")
                                .apply(options)
                                .into(photoView);
                    } else {
                        if (photoView != null) {
                            RequestOptions requestOptions = new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .placeholder(R.drawable.profile_photo)
                                    .error(R.drawable.profile_photo)
                                    .centerCrop()
                                    .circleCrop();
                            // With no picture and no name characters, profilePictureUrl is still
                            // empty here, so the generic profile drawable, set as placeholder and
                            // error, is what the row shows.
                            Glide.with(context).load(profilePictureUrl)
                                    .apply(requestOptions)
                                    .into(photoView);
                        }
                    }
                }
                // Parts are joined with single spaces and empty parts are skipped. "Dr", "" and
                // "Rao" give "Dr Rao". A salutation switches the display to htmlLabelBlue;
                // otherwise the joined name is shown. The text passes through Html.fromHtml, so
                // markup characters in names are interpreted.
                boolean isSalutationEmpty = true;
                if (!TextUtils.isEmpty(salutation)) {
                    name = salutation;

                    isSalutationEmpty = false;
                }
                if (!TextUtils.isEmpty(firstName)) {
                    if (!TextUtils.isEmpty(name)) {
                        name = name + " " + firstName;
                    } else {
                        name = firstName;
                    }
                }
                if (!TextUtils.isEmpty(lastName)) {
                    if (!TextUtils.isEmpty(name)) {
                        name = name + " " + lastName;
                    } else {
                        name = lastName;
                    }
                }
                if (!TextUtils.isEmpty(name)) {
                    if (!isSalutationEmpty) {
                        nameView.setText(Html.fromHtml(
                                AppUtils.htmlLabelBlue(
                                        AppUtils.toTitleCase(salutation), AppUtils.toTitleCase(firstName), AppUtils.toTitleCase(lastName)
                                )
                        ));
                    } else {
                        nameView.setText(Html.fromHtml(AppUtils.toTitleCase(name)));
                    }
                    nameView.setVisibility(View.VISIBLE);
                } else {
                    nameView.setVisibility(View.GONE);
                }
                int commonfriendCount = 0;
                // The count is stored as text and parsed. A null or empty value counts as 0 and
                // hides the mutual area; "3" shows 3 followed by the mutual-connections string.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))) {
                    commonfriendCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                }
                if (commonfriendCount > 0) {
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualCountView.setText(commonfriendCount + " " + context.getString(R.string.mutual_connections));
                } else {
                    mutualLayout.setVisibility(View.GONE);
                }
                String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                String cardId = cursor.getString(cursor.getColumnIndex("cardid"));

                // Reset first because a recycled holder may still show the previous row's tick.
                // Every member whose card id and parent card id both match, ignoring case, sets
                // the state, so if several match, the last one in the list decides.
                checkBox.setChecked(false);
                for (int i = 0, size = members.size(); i < size; i++) {
                    if (members.get(i).getCardId().equalsIgnoreCase(cardId) &&
                            members.get(i).getParentCardId().equalsIgnoreCase(parentCardId)) {
                        if (members.get(i).isSelected()) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }
                    }
                }
                // The contact line shows the native name only for rows that have a card id; rows
                // without one hide it.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cardid")))) {
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                        contactView.setText(cursor.getString(cursor.getColumnIndex("nativeName")));
                        contactView.setVisibility(View.VISIBLE);
                    } else {
                        contactView.setVisibility(View.GONE);
                    }
                } else {
                    contactView.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyname")))) {
                    companyView.setText(cursor.getString(cursor.getColumnIndex("companyname")));
                    companyView.setVisibility(View.VISIBLE);
                } else {
                    companyView.setVisibility(View.GONE);
                }
                // This block decides the final company line and overrides the one just set. In
                // search mode it shows the chosen snippet on one line with highlightBold applied;
                // otherwise it shows the company name again, or hides the line if that is empty.
                if (searchFlag) {
                    if (!TextUtils.isEmpty(searchSnippet)) {
                        companyView.setSingleLine(true);
                        companyView.setText(Html.fromHtml(AppUtils.highlightBold(searchSnippet)));
                        companyView.setVisibility(View.VISIBLE);
                    } else {
                        companyView.setVisibility(View.GONE);
                    }
                } else {
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyname")))) {
                        companyView.setText(cursor.getString(cursor.getColumnIndex("companyname")));
                        companyView.setVisibility(View.VISIBLE);
                    } else {
                        companyView.setVisibility(View.GONE);
                    }
                }

                // Green border and primary colour are applied to every row first, so a recycled
                // holder that last showed a plain contact in gray and black is restored before the
                // check below.
                profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);
                nameView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

                // Rows without a parent card are plain phone contacts
                if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid")))) {
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);

                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                        nameView.setText(AppUtils.toTitleCase((cursor.getString(cursor.getColumnIndex("nativeName")))));
                        nameView.setTextColor(ContextCompat.getColor(context, R.color.colorFontBlack));
                        nameView.setVisibility(View.VISIBLE);
                    } else {
                        nameView.setVisibility(View.GONE);
                    }
                    // The contact line switches from the native name to the number, but only when
                    // both card id and native name are present. Without a card id the earlier
                    // block has already hidden it.
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cardid")))) {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                            contactView.setText(cursor.getString(cursor.getColumnIndex("number")));
                            contactView.setVisibility(View.VISIBLE);
                        } else {
                            contactView.setVisibility(View.GONE);
                        }
                    }
                }

                String displayjunk = cursor.getString(displayJunkIndex);
                // Only the exact text "1" marks the row as junk and shows both the spam icon and
                // the reported label; null or any other value hides both.
                if (displayjunk != null && displayjunk.equals("1")) {
                    spamView.setVisibility(View.VISIBLE);
                    reportedNameView.setVisibility(View.VISIBLE);
                } else {
                    spamView.setVisibility(View.GONE);
                    reportedNameView.setVisibility(View.GONE);
                }
            }
        }
    }
}
