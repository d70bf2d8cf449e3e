/*
 * Binds rows of a contact-style cursor into swipeable list items and turns taps on those items
 * into ItemActionListener callbacks. The base CursorRecyclerAdapter drives bindView for each row,
 * and FavouriteViewHolder.bind fills the name, the company or search snippet, the avatar, the call
 * icon, the mutual-connection count and the spam markers from that row's columns. onClick moves
 * the shared cursor to the tapped row, works out whether the row has a usable number, and forwards
 * either the row position, a sentinel value or a column value to the listener. getSectionTitle
 * reads the same cursor to give each row's first-name or last-name initial for section headers,
 * and moves that cursor as a side effect.
 */
package com.lorraren.followingsfollowers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ContactInfoHelper;
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

/**
 * Also serves section titles through ContactInfoHelper.SectionTitleProvider, so the shared cursor
 * is moved by header lookups, by binding and by clicks alike.
 */
public class FavouriteCursorAdapter extends CursorRecyclerAdapter implements ContactInfoHelper.SectionTitleProvider {

    /**
     * Receives every row action; while it is null, onClick does nothing at all.
     */
    private ItemActionListener mListener;
    /**
     * Second reference to the bound cursor. getSectionTitle, bind and onClick read it directly, so
     * it must always point at the cursor the base adapter holds.
     */
    private Cursor mCursor;

    /**
     * Callbacks that take a position get the tapped layout position, or -1 when the row has
     * neither a calling number nor a number paired with a native name; onWhatsAppClick also gets
     * -2 when WhatsApp is not installed.
     */
    public interface ItemActionListener {
        void onRowClick(int position);
        void onWhatsAppClick(int position);
        void onEmailClick(String email);
        void onMessageClick(int position);
        void onAddContactClick(int position);
        void onCallClick(int position);
        /**
         * Gets the row's cardid column, which may be null.
         */
        void onSpamClick(String cardId);
        /**
         * Only called with a non-empty parentcardid.
         */
        void onDeleteClick(String parentCardId);
        void onBlockClick(String parentCardId);
        void onMutualClick(int position);
    }

    /**
     * Keeps the initial cursor in mCursor as well, so the holder's reads work before any swap.
     */
    public FavouriteCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mCursor = cursor;
    }

    /**
     * Updates mCursor in the same call as the base swap so both references stay on the same cursor
     * object.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        mCursor = cursor;
        return super.swapCursor(cursor);
    }

    /**
     * Returns the first letter of firstname, or of lastname when firstname is empty, after
     * AppUtils.toTitleCase; with both empty it passes "" through. For example firstname "" and
     * lastname "smith" gives "s" before title casing. The cursor is left on this position, so
     * callers must not rely on its earlier row.
     */
    @Override
    public String getSectionTitle(int position) {
        String sectionName = "";
        String mFName = "";
        String mLName = "";

        mCursor.moveToPosition(position);

        // The last-name initial is only taken when firstname is empty, so a full name still yields
        // just one letter here.
        if (!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndex("firstname"))) || !TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndex("lastname")))) {
            if (!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndex("firstname")))) {
                mFName = mCursor.getString(mCursor.getColumnIndex("firstname")).substring(0, 1);
            } else if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndex("lastname")))) {
                mLName = mCursor.getString(mCursor.getColumnIndex("lastname")).substring(0, 1);
            }
            if (!TextUtils.isEmpty(mFName)) {
                sectionName = mFName.substring(0, 1);
            } else if(!TextUtils.isEmpty(mLName)) {
                sectionName = mLName.substring(0, 1);
            }
        }
        return AppUtils.toTitleCase(sectionName);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row inflates the swipe-menu layout, whose views FavouriteViewHolder looks up once.
        return new FavouriteViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_favourite_swipemenu, parent, false));
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        FavouriteViewHolder favouriteViewHolder = (FavouriteViewHolder) holder;
        // Re-selects the cursor's current row, leaving the position unchanged before the holder
        // reads it.
        cursor.moveToPosition(cursor.getPosition());
        favouriteViewHolder.bind(cursor);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    /**
     * Handles every tappable view in the row itself, telling them apart by reference in onClick.
     */
    public class FavouriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameText;
        private final TextView companyText;
        private final TextView nativeNameText;
        private final TextView reportedNameText;
        /**
         * Closed before a swipe action is dispatched: the begin menu for spam, delete and block,
         * the end menu for WhatsApp, message, add-contact and the email action.
         */
        private final SwipeHorizontalMenuLayout swipeLayout;
        private final ImageView profileImage;
        private final ImageView spamProfileImage;
        private final ImageView yellowIcon;
        private final ImageView pinkIcon;
        private final ImageView purpleIcon;
        private final ImageView callIcon;
        private final LinearLayout deleteLayout;
        private final LinearLayout blockLayout;
        private final LinearLayout spamLayout;
        private final LinearLayout inviteLayout;
        private final LinearLayout messageLayout;
        private final LinearLayout whatsappLayout;
        private final LinearLayout addContactLayout;
        private final RelativeLayout favouriteLayout;
        private final ImageView inviteIcon;
        private final TextView inviteText;
        private final RelativeLayout itemLayout;
        private final TextView mutualText;
        private final LinearLayout mutualLayout;

        public FavouriteViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.textview_name_lname_favourite);
            companyText = itemView.findViewById(R.id.textview_company_name_favourite);
            nativeNameText = itemView.findViewById(R.id.textview_native_name);
            reportedNameText = itemView.findViewById(R.id.textview_name_lname_favourite_reported);
            swipeLayout = itemView.findViewById(R.id.swipehorizontal_favourite_recent);
            profileImage = itemView.findViewById(R.id.imageview_profilepic_favourite);
            spamProfileImage = itemView.findViewById(R.id.imageview_profilepic_favourite_spam);
            yellowIcon = itemView.findViewById(R.id.imageview_favourite_yellow);
            pinkIcon = itemView.findViewById(R.id.imageview_favourite_pink);
            purpleIcon = itemView.findViewById(R.id.imageview_favourite_purple);
            callIcon = itemView.findViewById(R.id.imageview_favourite_call);
            deleteLayout = itemView.findViewById(R.id.linear_home_contact_swipe_left_delete);
            blockLayout = itemView.findViewById(R.id.linear_home_contact_swipe_left_block);
            spamLayout = itemView.findViewById(R.id.linear_home_contact_swipe_left_spam);
            inviteLayout = itemView.findViewById(R.id.linear_home_contact_swipe_right_invite);
            messageLayout = itemView.findViewById(R.id.linear_home_contact_swipe_right_message);
            whatsappLayout = itemView.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            addContactLayout = itemView.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);
            favouriteLayout = itemView.findViewById(R.id.relative_favourite_fav);
            inviteIcon = itemView.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteText = itemView.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            itemLayout = itemView.findViewById(R.id.relativelayout_favourite);
            mutualText = itemView.findViewById(R.id.textview_mutual);
            mutualLayout = itemView.findViewById(R.id.linear_mutual);
            // The row tap works before the first bind; bind sets it again together with the other
            // listeners.
            itemLayout.setOnClickListener(this);
        }

        /**
         * Holders are recycled, so every view whose visibility or content varies is set on each
         * call to avoid showing the previous row's state. A null cursor leaves the holder
         * untouched.
         */
        public void bind(Cursor cursor) {

            if (cursor != null) {

                addContactLayout.setVisibility(View.VISIBLE);

                String nativeName = "";
                String name = "";
                String searchSnippet = "";
                String companyName = "";
                String salutation = "";
                boolean isSearchSnippet = false;

                // May be null; it is only shown when non-empty.
                nativeName = cursor.getString(cursor.getColumnIndex("nativeName"));

                // The salutation is title-cased and joined with a space, so salutation "dr" and
                // name "jane doe" become "dr jane doe" before the whole string is title-cased, run
                // through formatDomainHtml and rendered as HTML. With no salutation the name
                // starts with a space.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))) {
                    salutation = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("salutation")));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("name")))) {
                    name = salutation + " " + cursor.getString(cursor.getColumnIndex("name"));
                    nameText.setText(Html.fromHtml(AppUtils.formatDomainHtml(AppUtils.toTitleCase(name))));
                } else {
                    nameText.setText("");
                }

                // If reading or splitting the snippet throws, isSearchSnippet stays false and the
                // company name is used in its place.
                try {
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet")))) {
                        searchSnippet = cursor.getString(cursor.getColumnIndex("searchSnippet"));
                        // Keeps only the first space-separated token that holds both "+91" and a
                        // "<b>" tag, for example "+919800<b>12</b>" out of a longer snippet; when
                        // no token matches, the whole snippet stays.
                        String string[] = searchSnippet.split(" ");
                        for (String snippet : string) {
                            if (snippet.contains("+91")) {
                                if (snippet.contains("<b>")) {
                                    searchSnippet = snippet;
                                    break;
                                }
                            }
                        }
                        isSearchSnippet = true;
                    }
                } catch (Exception e) {
                    // the company name is shown instead of the snippet
                }

                // Each flag defaults to 0 and is read as an int only when its column string is
                // non-empty, so null or empty columns count as not set.
                int personalCard = 0;
                int bizcard = 0;
                int verifiedBizcard = 0;

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("personalcard")))) {
                    personalCard = cursor.getInt(cursor.getColumnIndex("personalcard"));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("bizcard")))) {
                    bizcard = cursor.getInt(cursor.getColumnIndex("bizcard"));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("verifiedbizcard")))) {
                    verifiedBizcard = cursor.getInt(cursor.getColumnIndex("verifiedbizcard"));
                }

                // Rows with no card flag but a native name get the normal call icon, tinted with
                // the lock colour when parentcardid is "-1" and untinted otherwise. Flagged or
                // nameless rows get the call-button tint when a calling number exists, and the
                // lock icon otherwise.
                if (personalCard != 1 && bizcard != 1 && verifiedBizcard != 1 && !TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndex("nativeName")))) {

                    String parentCardId = mCursor.getString(mCursor.getColumnIndex("parentcardid"));
                    if ("-1".equalsIgnoreCase(parentCardId)) {
                        callIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                        callIcon.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                    } else {
                        callIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                        callIcon.clearColorFilter();
                    }

                } else if (!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndex("callingnumber")))) {
                    callIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callIcon.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                } else {
                    callIcon.setImageResource(R.drawable.ic_vector_call_lock);
                    callIcon.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                }


                companyName = cursor.getString(cursor.getColumnIndex("companyname"));


                // Sets the whole swipe menu each time: delete hidden, block, spam, WhatsApp,
                // message and invite shown.
                deleteLayout.setVisibility(View.GONE);
                blockLayout.setVisibility(View.VISIBLE);
                spamLayout.setVisibility(View.VISIBLE);
                whatsappLayout.setVisibility(View.VISIBLE);
                messageLayout.setVisibility(View.VISIBLE);
                inviteLayout.setVisibility(View.VISIBLE);


                // The invite slot is relabelled as an email action; tapping it sends the row's
                // email column to onEmailClick.
                inviteIcon.setImageResource(R.drawable.ic_vector_mail);
                inviteText.setText(context.getResources().getString(R.string.text_email));


                // When a search snippet exists it replaces the company name, shown on one line
                // with bold highlighting; an empty snippet after the split hides the line instead
                // of falling back to the company.
                if (isSearchSnippet) {
                    if (!TextUtils.isEmpty(searchSnippet)) {
                        companyText.setSingleLine(true);
                        companyText.setText(Html.fromHtml(AppUtils.highlightBold(searchSnippet)));
                        companyText.setVisibility(View.VISIBLE);
                    } else {
                        companyText.setVisibility(View.GONE);
                    }

                } else {
                    if (companyName != null && !companyName.isEmpty()) {
                        companyText.setText(companyName);
                        companyText.setVisibility(View.VISIBLE);
                    } else {
                        companyText.setVisibility(View.GONE);
                    }
                }

                if (nativeName != null && !nativeName.isEmpty()) {
                    nativeNameText.setText(nativeName);
                    nativeNameText.setVisibility(View.VISIBLE);
                } else {
                    nativeNameText.setVisibility(View.GONE);
                }

                // The favourite marker is hidden on every row.
                favouriteLayout.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) {
                    String pictureUrl = "";
                    // Values starting with "http" are used as full URLs; anything else is treated
                    // as a file name and appended to a fixed thumbnail path.
                    if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")) {
                        pictureUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else {
                        pictureUrl = "https://images.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }

                    // The placeholder and error drawable is the generic profile photo; centerCrop
                    // then circleCrop gives a round thumbnail.
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();
                    Glide.with(context).load(pictureUrl).apply(options).into(profileImage);

                } else {

                    // Builds up to two initials from firstname and lastname, e.g. "anna" and "lee"
                    // give "al", shown as "AL"; only a last name gives its one letter. With
                    // neither, the first letter of the title-cased native name is used.
                    String mFName = "";
                    String mLName = "";

                    if (!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndex("firstname"))) || !TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndex("lastname")))) {
                        if (!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndex("firstname")))) {
                            mFName = mCursor.getString(mCursor.getColumnIndex("firstname")).substring(0, 1);
                        }
                        if (!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndex("lastname")))) {
                            if (!TextUtils.isEmpty(mFName)) {
                                mLName = mCursor.getString(mCursor.getColumnIndex("lastname")).substring(0, 1);
                                mFName += mLName;
                            } else {
                                mFName = mCursor.getString(mCursor.getColumnIndex("lastname")).substring(0, 1);
                            }
                        }
                    } else if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                        mFName = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("nativeName"))).substring(0, 1);
                    }

                    if (!TextUtils.isEmpty(mFName)) {
                        String finalmFName = mFName.toUpperCase();
                        int color = Color.argb(100, 156, 156, 156);
                        // The letter avatar is drawn on a translucent grey background (alpha 100
                        // of 255).
                        LetterAvatarFactory drawableBuilder = LetterAvatarFactory.builder().build(finalmFName, color);

                        // The request carries no real image; the letter drawable is given as both
                        // placeholder and error, and issuing the request for profileImage replaces
                        // any load left over from the view's previous row.
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(drawableBuilder)
                                .error(drawableBuilder);

                        Glide.with(context).load("").apply(options).into(profileImage);
                    } else {
                        // No initials are available, so the generic profile photo is used the same
                        // way.
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();
                        Glide.with(context).load("").apply(options).into(profileImage);
                    }

                }


                int commonCount = 0;

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))) {
                    // A non-empty value must hold a plain integer for parseInt to accept it.
                    commonCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                }

                // Zero or negative counts hide the mutual row; e.g. 3 shows "3 " followed by the
                // mutual_connections string.
                if (commonCount > 0) {
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualText.setText(commonCount + " " + context.getString(R.string.mutual_connections));
                } else {
                    mutualLayout.setVisibility(View.GONE);
                }

                // The three coloured markers are hidden on every row.
                yellowIcon.setVisibility(View.GONE);
                pinkIcon.setVisibility(View.GONE);
                purpleIcon.setVisibility(View.GONE);

                String isdisplayjunk = cursor.getString(cursor.getColumnIndex("isdisplayjunk"));
                // Only the exact string "1" marks the row as reported, showing the spam overlay
                // and reported name; null or any other value hides them.
                if (isdisplayjunk != null && isdisplayjunk.equals("1")) {
                    spamProfileImage.setVisibility(View.VISIBLE);
                    reportedNameText.setVisibility(View.VISIBLE);
                } else {
                    spamProfileImage.setVisibility(View.GONE);
                    reportedNameText.setVisibility(View.GONE);
                }

                // Listeners are attached on every bind, all pointing at this holder, so onClick
                // decides by which view was tapped.
                messageLayout.setOnClickListener(this);
                whatsappLayout.setOnClickListener(this);
                addContactLayout.setOnClickListener(this);
                callIcon.setOnClickListener(this);
                spamLayout.setOnClickListener(this);
                inviteLayout.setOnClickListener(this);
                deleteLayout.setOnClickListener(this);
                blockLayout.setOnClickListener(this);
                itemLayout.setOnClickListener(this);
                mutualLayout.setOnClickListener(this);

            }
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                // Spam, email, delete and block read from this cursor without moving it; they rely
                // on the move of mCursor below, which holds while both refer to the same cursor.
                Cursor cursor = getCursor();
                // The layout position is used as the cursor row, so it must line up with the
                // cursor's row order.
                int position = getLayoutPosition();
                boolean contactable = false;
                mCursor.moveToPosition(position);
                // A row counts as contactable with a calling number, or with both a number and a
                // native name; a number alone is not enough.
                if (!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndex("callingnumber")))) {
                    contactable = true;
                } else if (!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndex("number"))) && !TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndex("nativeName")))) {
                    contactable = true;
                }

                if (view == itemLayout) {
                    // Row taps skip the contactable check and always pass the real position.
                    mListener.onRowClick(getLayoutPosition());
                } else if (view == whatsappLayout) {
                    if (mListener != null) {
                        swipeLayout.smoothCloseEndMenu();
                        // Checks for the WhatsApp package before the contactable check, so a
                        // missing app reports -2 even for a contactable row.
                        if (AppUtils.isAppInstalled(context, "com.whatsapp")) {
                            if (contactable) {
                                mListener.onWhatsAppClick(position);
                            } else {
                                mListener.onWhatsAppClick(-1);
                            }
                        } else {
                            mListener.onWhatsAppClick(-2);
                        }
                    }
                } else if (view == messageLayout) {
                    if (mListener != null) {
                        swipeLayout.smoothCloseEndMenu();
                        if (contactable) {
                            mListener.onMessageClick(position);
                        } else {
                            mListener.onMessageClick(-1);
                        }
                    }
                } else if (view == addContactLayout) {
                    swipeLayout.smoothCloseEndMenu();
                    if (contactable) {
                        mListener.onAddContactClick(position);
                    } else {
                        mListener.onAddContactClick(-1);
                    }
                } else if (view == callIcon) {
                    if (mListener != null) {
                        if (contactable) {
                            mListener.onCallClick(position);
                        } else {
                            mListener.onCallClick(-1);
                        }
                    }
                } else if (view == spamLayout) {
                    // Passes cardid as read, without an empty check, unlike delete and block.
                    swipeLayout.smoothCloseBeginMenu();
                    String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
                    mListener.onSpamClick(cardId);
                } else if (view == inviteLayout) {
                    swipeLayout.smoothCloseEndMenu();
                    String email = cursor.getString(cursor.getColumnIndex("email"));
                    mListener.onEmailClick(email);
                } else if (view == deleteLayout) {
                    swipeLayout.smoothCloseBeginMenu();
                    String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                    // An empty or null parentcardid drops the delete tap silently; block below
                    // follows the same rule.
                    if (!TextUtils.isEmpty(parentCardId)) {
                        mListener.onDeleteClick(parentCardId);
                    }
                } else if (view == blockLayout) {
                    swipeLayout.smoothCloseBeginMenu();
                    String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                    if (!TextUtils.isEmpty(parentCardId)) {
                        mListener.onBlockClick(parentCardId);
                    }
                } else if (view == mutualLayout) {
                    if (mListener != null) {
                        // Passes the position whatever the contactable result.
                        mListener.onMutualClick(position);
                    }
                }
            }
        }
    }

    /**
     * Can be called at any time; clicks read the field when they happen, so a new listener applies
     * to rows already bound.
     */
    public void setItemActionListener(ItemActionListener listener) {
        this.mListener = listener;
    }
}
