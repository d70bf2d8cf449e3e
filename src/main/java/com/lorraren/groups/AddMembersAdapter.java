/*
 * Binds the rows of a cursor-backed RecyclerView list in which each contact shows an avatar, a
 * name, a mutual-connection count, a company or search snippet, a spam marker and a checkbox for
 * picking group members. bindView stores the junk column index in the adapter, then
 * ContactViewHolder.bind reads the current cursor row and sets the state of each view it manages,
 * so a recycled holder keeps no stale text, border or check state. The checkbox state comes from
 * the list passed to setContacts, matched against the row's card id or number. searchMode (set
 * through setDataValid) and childMode choose which cursor columns are compared. Clicks on the row,
 * the checkbox and the mutual area are reported by layout position to listeners registered through
 * the setters.
 */
package com.lorraren.groups;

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
import com.lorraren.utils.LetterAvatarFactory;
import com.lorraren.utils.AppUtils;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.util.ArrayList;

/**
 * Uses one row layout for every position; the cursor handling comes from CursorRecyclerAdapter,
 * which hands each row's cursor to bindView.
 */
public class AddMembersAdapter extends CursorRecyclerAdapter {
    /**
     * Row and mutual listeners are optional and are null-checked when a click arrives, so they may
     * be set before or after rows are bound.
     */
    private OnRowClickListener rowClickListener;
    private OnCheckClickListener checkClickListener;
    private OnMutualClickListener mutualClickListener;
    /**
     * Read at bind time, so changing it only affects rows bound afterwards; visible rows keep
     * their old check state until rebound.
     */
    private boolean searchMode = false;
    private boolean childMode = false;
    /**
     * Shared by all holders: written by bindView just before each bind call and read at the end of
     * bind, so bind relies on bindView having run first for the same cursor.
     */
    private int junkColumnIndex;
    /**
     * Selection state. An entry's title is compared with a card id and its description with a
     * phone number, and isEnabled decides whether a matching row shows as checked. It is iterated
     * with no null check, so setContacts must be called before rows bind.
     */
    private ArrayList<ListingDetails> contacts;

    public void setContacts(ArrayList<ListingDetails> contacts) {
        this.contacts = contacts;
    }

    public AddMembersAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type, so every holder can be cast to ContactViewHolder in bindView.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_add_members_list_row,
                parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
        cursor.moveToPosition(cursor.getPosition());
        // The index is looked up again on each bind and kept in the adapter field, because bind
        // reads the junk flag through it rather than by column name.
        junkColumnIndex = cursor.getColumnIndex("isdisplayjunk");
        contactViewHolder.bind(cursor);
    }

    /**
     * Caches the row's views once. bind then rewrites the visibility, text, color and check state
     * of the views it sets, so a reused holder shows only the new row.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        private final SwipeHorizontalMenuLayout swipeLayout;
        private final View contentView;
        private final View menuView;
        private final ImageView profileImage;
        private final ImageView spamImage;
        private final CheckBox checkBox;
        private final TextView nameText;
        private final TextView reportedNameText;
        private final TextView contactText;
        private final TextView companyText;
        private final ImageView yellowImage;
        private final ImageView purpleImage;
        private final ImageView pinkImage;
        private final RelativeLayout favLayout;
        private final LinearLayout mutualLayout;
        private final TextView mutualText;
        private final RelativeLayout profileLayout;
        /**
         * The Glide target of the last picture load started by this holder, kept so the next bind
         * can clear it before starting another.
         */
        private SimpleTarget<Drawable> profileTarget;

        public ContactViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipehorizontal_home_contacts);
            contentView = itemView.findViewById(R.id.smContentView);
            menuView = itemView.findViewById(R.id.smMenuViewLeft);
            profileImage = itemView.findViewById(R.id.imageview_home_contacts_profile);
            spamImage = itemView.findViewById(R.id.imageview_home_contacts_profile_spam);
            checkBox = itemView.findViewById(R.id.checkbox_add_members);
            nameText = itemView.findViewById(R.id.textview_home_contacts_name);
            reportedNameText = itemView.findViewById(R.id.textview_home_contacts_name_reported);
            contactText = itemView.findViewById(R.id.textview_home_contacts_contact);
            companyText = itemView.findViewById(R.id.textview_home_contacts_companyname);
            yellowImage = itemView.findViewById(R.id.imageview_home_contacts_yellow);
            purpleImage = itemView.findViewById(R.id.imageview_home_contacts_purple);
            pinkImage = itemView.findViewById(R.id.imageview_home_contacts_pink);
            favLayout = itemView.findViewById(R.id.relative_home_contacts_fav);
            mutualLayout = itemView.findViewById(R.id.linear_mutual);
            mutualText = itemView.findViewById(R.id.textview_mutual);
            profileLayout = itemView.findViewById(R.id.relative_home_contacts_profile);

            // Listeners are read when the click happens, not when the holder is built, so setters
            // called later still take effect.
            mutualLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mutualClickListener != null) {
                        mutualClickListener.onMutualClick(getLayoutPosition());
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rowClickListener != null) {
                        rowClickListener.onRowClick(getLayoutPosition());
                    }
                }
            });
            // Unlike the other two, this listener is called without a null check, so
            // setOnCheckClickListener must be called before any checkbox can be tapped.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkClickListener.onCheckClick(getLayoutPosition());
                }
            });
        }

        /**
         * With a null cursor nothing is changed, and the holder keeps whatever the previous row
         * left in it.
         */
        public void bind(Cursor cursor) {
            if (cursor != null) {
                String picUrl = "";
                String salutationName = "";
                String firstName = "";
                String lastName = "";
                String fullName = "";
                boolean hasSalutation;
                int mutualCount = 0;
                String snippet = "";
                boolean hasSnippet = false;

                // Any exception while reading the snippet is swallowed, leaving snippet empty and
                // hasSnippet false, so the company-name rule below applies instead.
                try {
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet")))) {
                        snippet = cursor.getString(cursor.getColumnIndex("searchSnippet"));
                        // Split on single spaces. A snippet of three words where only the second
                        // contains both "+91" and "<b>" reduces to that second word. With no such
                        // word the whole snippet is kept.
                        String[] str = snippet.split(" ");

                        // Prefer the highlighted phone number token, else keep the whole snippet
                        for (String s : str) {
                            if (s.contains("+91") && s.contains("<b>")) {
                                snippet = s;
                                break;
                            }
                        }
                        hasSnippet = true;
                    }
                } catch (Exception e) {
                    // Do nothing
                }

                // First and last names are title-cased as they are read, while the salutation is
                // kept raw until it is formatted for display.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("firstname")))) {
                    firstName = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("firstname")));
                }

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))) {
                    salutationName = cursor.getString(cursor.getColumnIndex("salutation"));
                }

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("lastname")))) {
                    lastName = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("lastname")));
                }

                // Values starting with "content" or "http" are used as they are. Any other value
                // is treated as a file name and appended to a fixed thumbnail base address.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) {
                    if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("content")) {
                        picUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")) {
                        picUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else {
                        picUrl = "https://cdn.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }
                }

                // Clears the previous load of this holder so a late result for the row it showed
                // before cannot land in profileImage after recycling.
                Glide.with(context).clear(profileTarget);
                if (!TextUtils.isEmpty(picUrl)) {
                    if (profileImage != null) {
                        RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).
                                placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).
                                centerCrop().circleCrop();
                        // The image is set by hand in onResourceReady, and the returned target is
                        // kept in profileTarget for the clear on the next bind.
                        profileTarget = Glide.with(context).load(picUrl).apply(requestOptions).into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                profileImage.setImageDrawable(resource);
                            }
                        });
                    }
                } else {
                    // Initials take the first character of each non-empty name part. First "Ab"
                    // and last "Cd" give "AC", while only last "Cd" gives "C". With both empty, no
                    // avatar is loaded.
                    String initials = "";
                    int backgroundColor;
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
                        backgroundColor = Color.argb(100, 156, 156, 156);
                        LetterAvatarFactory letterAvatar = LetterAvatarFactory.builder().
                                build(initials, backgroundColor);
                        RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).
                                placeholder(letterAvatar).error(letterAvatar);
                        Glide.with(context).load("").apply(requestOptions).into(profileImage);
                    }
                }

                // Parts are joined with single spaces, skipping empty ones. Salutation "Dr", first
                // "Ab" and last "Cd" give "Dr Ab Cd", while a missing first name gives "Dr Cd".
                boolean isSalutationNameEmpty = TextUtils.isEmpty(salutationName);
                if (!isSalutationNameEmpty) {
                    fullName = salutationName;
                    hasSalutation = true;
                } else {
                    hasSalutation = false;
                }
                if (!TextUtils.isEmpty(firstName)) {
                    if (!TextUtils.isEmpty(fullName)) {
                        fullName = fullName + " " + firstName;
                    } else {
                        fullName = firstName;
                    }
                }
                if (!TextUtils.isEmpty(lastName)) {
                    if (!TextUtils.isEmpty(fullName)) {
                        fullName = fullName + " " + lastName;
                    } else {
                        fullName = lastName;
                    }
                }
                if (!TextUtils.isEmpty(fullName)) {
                    // With a salutation, the three parts are formatted separately and combined by
                    // htmlLabelBlue. Otherwise the joined name is formatted as one string.
                    if (hasSalutation) {
                        nameText.setText(Html.fromHtml(AppUtils.htmlLabelBlue(AppUtils.
                                toTitleCase(salutationName), AppUtils.toTitleCase(firstName), AppUtils.
                                toTitleCase(lastName))));
                    } else {
                        nameText.setText(Html.fromHtml(AppUtils.toTitleCase(fullName)));
                    }
                    nameText.setVisibility(View.VISIBLE);
                } else {
                    nameText.setVisibility(View.GONE);
                }

                // Parsed outside the try block, so a non-numeric count throws out of bind. An
                // empty value counts as zero and hides the mutual area.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))) {
                    mutualCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                }
                if (mutualCount > 0) {
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualText.setText(mutualCount + " " + context.getString(R.string.mutual_connections));
                } else {
                    mutualLayout.setVisibility(View.GONE);
                }

                // Reset first so that a row no entry matches shows unchecked even if its holder
                // was checked for a previous row.
                checkBox.setChecked(false);
                if (!isSearchMode()) {
                    if (!isChildMode()) {
                        String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
                        String phNo = cursor.getString(cursor.getColumnIndex("number"));
                        // The loop does not stop at a match, so the last matching entry decides.
                        // If one enabled entry matches the card id and a later disabled entry
                        // matches the number, the box ends unchecked. A title match is tried
                        // first, and the number is compared only for entries whose title does not
                        // match.
                        for (int i = 0; i < contacts.size(); i++) {
                            if (contacts.get(i).getTitle().equalsIgnoreCase(cardId)) {
                                if (contacts.get(i).isEnabled()) {
                                    checkBox.setChecked(true);
                                } else {
                                    checkBox.setChecked(false);
                                }
                            } else if (contacts.get(i).getDescription().equalsIgnoreCase(phNo)) {
                                if (contacts.get(i).isEnabled()) {
                                    checkBox.setChecked(true);
                                } else {
                                    checkBox.setChecked(false);
                                }
                            }
                        }
                    } else {
                        // Child mode compares titles against the parent card id. When that id is
                        // empty, the title test is skipped and only the number can match.
                        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                        String phNo = cursor.getString(cursor.getColumnIndex("number"));
                        for (int i = 0; i < contacts.size(); i++) {
                            if (!TextUtils.isEmpty(parentCardId) && contacts.get(i).getTitle().equalsIgnoreCase(parentCardId)) {
                                if (contacts.get(i).isEnabled()) {
                                    checkBox.setChecked(true);
                                } else {
                                    checkBox.setChecked(false);
                                }
                            } else if (contacts.get(i).getDescription().equalsIgnoreCase(phNo)) {
                                if (contacts.get(i).isEnabled()) {
                                    checkBox.setChecked(true);
                                } else {
                                    checkBox.setChecked(false);
                                }
                            }
                        }
                    }
                } else {
                    // Search mode skips the title comparison for entries whose title is empty, so
                    // those entries can only match by number.
                    String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
                    String phNo = cursor.getString(cursor.getColumnIndex("number"));
                    for (int i = 0; i < contacts.size(); i++) {
                        if (!TextUtils.isEmpty(contacts.get(i).getTitle())
                                && contacts.get(i).getTitle().equalsIgnoreCase(cardId)) {
                            if (contacts.get(i).isEnabled()) {
                                checkBox.setChecked(true);
                            } else {
                                checkBox.setChecked(false);
                            }
                        } else if (contacts.get(i).getDescription().equalsIgnoreCase(phNo)) {
                            if (contacts.get(i).isEnabled()) {
                                checkBox.setChecked(true);
                            } else {
                                checkBox.setChecked(false);
                            }
                        }
                    }
                }

                // The native name appears on the second line only for rows that have a card id.
                // All other rows hide that line.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cardid")))) {
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                        contactText.setText(cursor.getString(cursor.getColumnIndex("nativeName")));
                        contactText.setVisibility(View.VISIBLE);
                    } else {
                        contactText.setVisibility(View.GONE);
                    }
                } else {
                    contactText.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyname")))) {
                    companyText.setText(cursor.getString(cursor.getColumnIndex("companyname")));
                    companyText.setVisibility(View.VISIBLE);
                } else {
                    companyText.setVisibility(View.GONE);
                }

                // The snippet takes precedence over the company name and is forced onto one line.
                // This block sets the final company-line state, whatever the block just above did.
                if (hasSnippet) {
                    if (!TextUtils.isEmpty(snippet)) {
                        companyText.setSingleLine(true);
                        companyText.setText(Html.fromHtml(AppUtils.highlightBold(snippet)));
                        companyText.setVisibility(View.VISIBLE);
                    } else {
                        companyText.setVisibility(View.GONE);
                    }
                } else {
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyname")))) {
                        companyText.setText(cursor.getString(cursor.getColumnIndex("companyname")));
                        companyText.setVisibility(View.VISIBLE);
                    } else {
                        companyText.setVisibility(View.GONE);
                    }
                }

                // Defaults are set on every bind so that rows with a parent card id get the green
                // border and primary color back after a holder was used for a gray row.
                profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);
                nameText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

                // Rows without a parent card id get a gray border and show the native name in
                // black in place of the name built above, or no name at all. When they also have a
                // card id, the second line switches from the native name to the number.
                if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid")))) {
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);

                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                        nameText.setText(cursor.getString(cursor.getColumnIndex("nativeName")));
                        nameText.setTextColor(ContextCompat.getColor(context, R.color.colorFontBlack));
                        nameText.setVisibility(View.VISIBLE);
                    } else {
                        nameText.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cardid")))) {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                            contactText.setText(cursor.getString(cursor.getColumnIndex("number")));
                            contactText.setVisibility(View.VISIBLE);
                        } else {
                            contactText.setVisibility(View.GONE);
                        }
                    }
                }

                // Only the exact string "1" marks the row as junk and shows the spam icon and
                // reported label. A null or any other value hides both.
                String junkFlag = cursor.getString(junkColumnIndex);
                if (junkFlag != null && junkFlag.equals("1")) {
                    spamImage.setVisibility(View.VISIBLE);
                    reportedNameText.setVisibility(View.VISIBLE);
                } else {
                    spamImage.setVisibility(View.GONE);
                    reportedNameText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Receives the layout position of a tapped row.
     */
    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    /**
     * Must be set before the checkbox can be tapped, since the checkbox click handler does not
     * check for null.
     */
    public void setOnCheckClickListener(OnCheckClickListener checkClickListener) {
        this.checkClickListener = checkClickListener;
    }

    /**
     * Receives the layout position of the row whose checkbox was tapped. The adapter does not
     * change contacts itself.
     */
    public interface OnCheckClickListener {
        void onCheckClick(int position);
    }

    public void setOnRowClickListener(OnRowClickListener rowClickListener) {
        this.rowClickListener = rowClickListener;
    }

    public void setOnMutualClickListener(OnMutualClickListener mutualClickListener) {
        this.mutualClickListener = mutualClickListener;
    }

    private boolean isSearchMode() {
        return searchMode;
    }

    /**
     * Sets searchMode, which makes bind use the search-mode matching rules with the card id and
     * number columns.
     */
    public void setDataValid(boolean searchMode) {
        this.searchMode = searchMode;
    }

    public boolean isChildMode() {
        return childMode;
    }

    /**
     * Only consulted when searchMode is false. It switches the title comparison from the card id
     * column to the parentcardid column.
     */
    public void setChildMode(boolean childMode) {
        this.childMode = childMode;
    }

    /**
     * Receives the layout position of the row whose mutual-connections area was tapped.
     */
    public interface OnMutualClickListener {
        void onMutualClick(int position);
    }

}
