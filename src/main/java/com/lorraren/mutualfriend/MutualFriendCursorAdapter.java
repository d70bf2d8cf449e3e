/*
 * Binds a cursor of contacts to RecyclerView rows that have swipe menus. Each row is filled by
 * ContactViewHolder.bindCursor, which reads columns by name and sets the avatar, display name,
 * favourite, mutual and spam badges, call-button style and swipe actions. Rows that have a card id
 * and rows that do not get different layouts. swapCursor keeps the latest cursor in currentCursor.
 * onClick moves that cursor to the row's position, decides whether the contact can be called, and
 * passes the position to one of seven listeners: -1 means not callable and -2 means WhatsApp is
 * not installed. A listener that has not been set makes its click do nothing, and every row uses
 * view type 0.
 */
package com.lorraren.mutualfriend;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

public class MutualFriendCursorAdapter extends CursorRecyclerAdapter {
    private final Context context;
    private ItemClickListener itemClickListener;
    private InviteClickListener inviteClickListener;
    private MessageClickListener messageClickListener;
    private WhatsAppClickListener whatsAppClickListener;
    private CallClickListener callClickListener;
    private MutualClickListener mutualClickListener;
    private AddContactListener addContactListener;
    /**
     * The cursor last passed to swapCursor; onClick and the call-button choice in bindCursor read
     * from it rather than from the cursor handed to bindView.
     */
    private Cursor currentCursor;
    private final SharedPreferences prefs;
    /**
     * Index of the "isdisplayjunk" column; Cursor.getColumnIndex returns -1 when the column is
     * absent.
     */
    private int junkColumnIndex;

    public MutualFriendCursorAdapter(Context context) {
        // Starts with no cursor; rows appear only after swapCursor supplies one.
        super(context, null);
        this.context = context;
        // Prefs hold the user's own parent card id, which bindCursor compares with each row's
        // parentcardid.
        this.prefs = this.context.getSharedPreferences(context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(
                LayoutInflater.from(context).inflate(R.layout.fragment_mutual_friend_swipemenu, parent, false));
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        ContactViewHolder holder = (ContactViewHolder) viewHolder;

        cursor.moveToPosition(cursor.getPosition());
        // Recomputed on every bind so the index always matches the cursor being bound.
        junkColumnIndex = cursor.getColumnIndex("isdisplayjunk");
        holder.bindCursor(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Stored before delegating so that clicks and binds after the swap read the new cursor; a
        // null cursor keeps the previous junk index.
        currentCursor = cursor;
        if (currentCursor != null) {
            junkColumnIndex = currentCursor.getColumnIndex("isdisplayjunk");
        }
        return super.swapCursor(cursor);
    }

    /**
     * ViewHolder class for contact
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final RelativeLayout profileLayout;
        private final ImageView inviteIcon;
        private ImageView phoneIcon;
        private final TextView inviteText;
        private final LinearLayout inviteLayout;
        private final LinearLayout messageLayout;
        private final LinearLayout whatsAppLayout;
        private final LinearLayout addContactLayout;
        private final LinearLayout mutualLayout;
        private final ImageView callButton;
        private final ImageView profileImage;
        private final ImageView spamIcon;
        private final ImageView yellowIcon;
        private final ImageView purpleIcon;
        private final ImageView pinkIcon;
        private final TextView nameView;
        private final TextView contactView;
        private final TextView reportedNameView;
        private final TextView companyView;
        private final TextView mutualText;
        private final View contentView;
        private final RelativeLayout favLayout;
        private final SwipeHorizontalMenuLayout swipeLayout;

        public ContactViewHolder(View view) {
            super(view);

            swipeLayout = view.findViewById(R.id.swipehorizontal_home_contacts);
            contentView = view.findViewById(R.id.smContentView);
            profileImage = view.findViewById(R.id.imageview_home_contacts_profile);
            callButton = view.findViewById(R.id.imageview_home_contacts_call);
            spamIcon = view.findViewById(R.id.imageview_home_contacts_profile_spam);
            nameView = view.findViewById(R.id.textview_home_contacts_name);
            contactView = view.findViewById(R.id.textview_home_contacts_contact);
            reportedNameView = view.findViewById(R.id.textview_home_contacts_name_reported);
            companyView = view.findViewById(R.id.textview_home_contacts_companyname);
            yellowIcon = view.findViewById(R.id.imageview_home_contacts_yellow);
            purpleIcon = view.findViewById(R.id.imageview_home_contacts_purple);
            pinkIcon = view.findViewById(R.id.imageview_home_contacts_pink);
            favLayout = view.findViewById(R.id.relative_home_contacts_fav);

            inviteLayout = view.findViewById(R.id.linear_home_contact_swipe_right_invite);
            messageLayout = view.findViewById(R.id.linear_home_contact_swipe_right_message);
            whatsAppLayout = view.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            addContactLayout = view.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);
            inviteIcon = view.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteText = view.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            profileLayout = view.findViewById(R.id.relative_home_contacts_profile);
            mutualText = view.findViewById(R.id.textview_mutual);
            mutualLayout = view.findViewById(R.id.linear_mutual);

            // The holder is the click listener for all seven targets, and onClick tells them apart
            // by comparing view identity.
            contentView.setOnClickListener(this);
            inviteLayout.setOnClickListener(this);
            messageLayout.setOnClickListener(this);
            whatsAppLayout.setOnClickListener(this);
            addContactLayout.setOnClickListener(this);
            callButton.setOnClickListener(this);
            mutualLayout.setOnClickListener(this);
        }

        /**
         * A null cursor leaves every view as it was from the previous binding of this recycled
         * holder.
         */
        public void bindCursor(Cursor cursor) {

            String imageUrl, name, fName, lName;
            String mName = null;
            String addrstring;

            if (cursor != null) {
                imageUrl = "";
                name = "";
                mName = "";
                fName = "";
                lName = "";

                // The add-contact swipe action is shown for every bound row, with or without a
                // card.
                addContactLayout.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("firstname")))) {
                    fName = cursor.getString(cursor.getColumnIndex("firstname"));
                    fName = AppUtils.toTitleCase(fName);
                }

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("lastname")))) {
                    lName = cursor.getString(cursor.getColumnIndex("lastname"));
                    lName = AppUtils.toTitleCase(lName);
                }

                // isSalutation later selects the blue HTML label instead of the plain name.
                boolean isSalutation = false;
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))) {
                    mName = cursor.getString(cursor.getColumnIndex("salutation"));
                    mName = AppUtils.toTitleCase(mName);
                    isSalutation = true;
                }

                boolean containsBusinessTag;

                try {
                    // A non-empty search snippet replaces the company line. The snippet is split
                    // on spaces and the first word containing both "+91" and "<b>" is kept, for
                    // example "<b>+91</b>" out of "call <b>+91</b> now"; if no word matches, the
                    // whole snippet is kept.
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet")))) {
                        String addressString = cursor.getString(cursor.getColumnIndex("searchSnippet"));
                        containsBusinessTag = true;

                        // Prefer the highlighted phone number word, else the whole snippet
                        addrstring = addressString;
                        String[] addressArray = addressString.split(" ");
                        for (String word : addressArray) {
                            if (word.contains("+91") && word.contains("<b>")) {
                                addrstring = word;
                                break;
                            }
                        }
                    } else {
                        addrstring = "";
                        containsBusinessTag = false;
                    }
                } catch (Exception ignored) {
                    addrstring = "";
                    containsBusinessTag = false;
                }

                // Same rule as the profile picture: a value starting with "http" is used as it is,
                // and anything else is appended to a fixed thumbnail base path.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) {
                    if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")) {
                        imageUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else {
                        imageUrl = "https://profiles.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }
                }

                //-------------------------------------------------------------
                //  Gather the profile image info
                //-------------------------------------------------------------

                if (!TextUtils.isEmpty(imageUrl)) {
                    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();

                    Glide.with(context).load(imageUrl).apply(options).into(profileImage);
                } else {
                    // Avatar initials are the first letters of the first and last names, for
                    // example "Asha" and "Rao" give "AR" and a last name alone gives "R". With
                    // neither name, the title-cased first letter of nativeName is used; with
                    // nothing at all, the default photo is shown.
                    String letter;

                    if (TextUtils.isEmpty(fName) && TextUtils.isEmpty(lName)) {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                            String nativeName = cursor.getString(cursor.getColumnIndex("nativeName"));
                            letter = AppUtils.toTitleCase(nativeName).substring(0, 1);

                        } else {
                            letter = "";
                        }
                    } else {
                        letter = "";
                        if (!TextUtils.isEmpty(fName)) {
                            letter = fName.substring(0, 1);
                        }

                        if (!TextUtils.isEmpty(lName)) {
                            if (!TextUtils.isEmpty(letter)) {
                                letter += lName.substring(0, 1);
                            } else {
                                letter = lName.substring(0, 1);
                            }
                        }
                    }

                    LetterAvatarFactory letterAvatarFactory;

                    if (!TextUtils.isEmpty(letter)) {
                        letterAvatarFactory = LetterAvatarFactory.builder().build(letter, Color.argb(100, 156, 156, 156));
                        // The letter avatar is both the placeholder and the error drawable, so it
                        // is shown while the empty model loads and when that load fails.
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(letterAvatarFactory).error(letterAvatarFactory);

                        Glide.with(context).load("").apply(options).into(profileImage);
                    } else {
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();

                        // imageUrl is empty on this path, so the default photo is shown through
                        // the placeholder and error drawables.
                        Glide.with(context).load(imageUrl).apply(options).into(profileImage);
                    }
                }

                //-------------------------------------------------------------
                //  Gather the name info
                //-------------------------------------------------------------

                if (!TextUtils.isEmpty(mName))
                    name = mName;

                // The name joins salutation, first name and last name with single spaces and skips
                // empty parts, for example "", "Asha", "Rao" give "Asha Rao".
                if (!TextUtils.isEmpty(fName)) {
                    if (!TextUtils.isEmpty(name)) {
                        name += " " + fName;
                    } else {
                        name = fName;
                    }
                }

                if (!TextUtils.isEmpty(lName)) {
                    if (!TextUtils.isEmpty(name)) {
                        name += " " + lName;
                    } else {
                        name = lName;
                    }
                }

                //-------------------------------------------------------------
                //  Gather the favorites info
                //-------------------------------------------------------------

                int favoriteCount = 0;

                // isfriend is parsed as an integer; only the value 1 shows the favourite layout,
                // and empty text counts as 0.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("isfriend")))) {
                    favoriteCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("isfriend")));
                }

                if (1 == favoriteCount) {
                    favLayout.setVisibility(View.VISIBLE);
                } else {
                    favLayout.setVisibility(View.GONE);
                }

                //-------------------------------------------------------------
                //  Gather the mutual connection info
                //-------------------------------------------------------------

                int mutualCount = 0;

                // The column name is read exactly as it is spelled here; a count of 3 shows "3 "
                // followed by the mutual-connections label, and 0 or empty text hides the layout.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))) {
                    mutualCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                }

                if (mutualCount > 0) {
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualText.setText(mutualCount + " " + context.getString(R.string.mutual_connections));
                } else {
                    mutualLayout.setVisibility(View.GONE);
                }

                //-------------------------------------------------------------
                //  Gather the native name info
                //-------------------------------------------------------------

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                    contactView.setText(cursor.getString(cursor.getColumnIndex("nativeName")));
                    contactView.setVisibility(View.VISIBLE);
                } else {
                    contactView.setVisibility(View.GONE);
                }

                //-------------------------------------------------------------
                //  Gather the card info
                //-------------------------------------------------------------

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cardid")))) {
                    yellowIcon.setVisibility(View.GONE);
                    pinkIcon.setVisibility(View.GONE);
                    purpleIcon.setVisibility(View.GONE);
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);

                    // A contact under the same parent card as the user hides invite, message,
                    // WhatsApp and call; the name block below sets the name text again after this.
                    if (cursor.getString(cursor.getColumnIndex("parentcardid")).equalsIgnoreCase(prefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                        inviteLayout.setVisibility(View.GONE);
                        messageLayout.setVisibility(View.GONE);
                        whatsAppLayout.setVisibility(View.GONE);
                        callButton.setVisibility(View.GONE);
                        nameView.setText(Html.fromHtml(name));
                    } else {
                        inviteLayout.setVisibility(View.VISIBLE);
                        whatsAppLayout.setVisibility(View.VISIBLE);
                        messageLayout.setVisibility(View.VISIBLE);
                        callButton.setVisibility(View.VISIBLE);

                        // For card holders the invite action is relabelled as email.
                        inviteIcon.setImageResource(R.drawable.ic_vector_mail);
                        inviteText.setText(context.getResources().getString(R.string.text_email));
                        int personalCard = 0;
                        int businessCard = 0;
                        int verifiedBizCard = 0;
                        // Each card flag is read only when its text is non-empty and otherwise
                        // stays 0.
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("personalcard")))) {
                            personalCard = cursor.getInt(cursor.getColumnIndex("personalcard"));
                        }
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("bizcard")))) {
                            businessCard = cursor.getInt(cursor.getColumnIndex("bizcard"));
                        }
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("verifiedbizcard")))) {
                            verifiedBizCard = cursor.getInt(cursor.getColumnIndex("verifiedbizcard"));
                        }

                        // Call icon choice: no card flag but a native name gives the plain call
                        // icon; otherwise a calling number gives the tinted call icon; otherwise
                        // the lock icon is shown. These values are read from currentCursor.
                        if (personalCard != 1 && businessCard != 1 && verifiedBizCard != 1
                                && !TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("nativeName")))) {
                            callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                            callButton.clearColorFilter();
                        } else if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("callingnumber")))) {
                            callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                            callButton.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                        } else {
                            callButton.setImageResource(R.drawable.ic_vector_call_lock);
                            callButton.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                        }
                    }

                    if (!TextUtils.isEmpty(name)) {
                        // With a salutation, AppUtils.htmlLabelBlue builds the label from
                        // salutation, first name and last name; without one, the joined name is
                        // rendered as HTML.
                        if (isSalutation) {
                            String label = AppUtils.htmlLabelBlue(mName, fName, lName);
                            nameView.setText(Html.fromHtml(label));
                        } else {
                            nameView.setText(Html.fromHtml(name));
                        }
                        nameView.setVisibility(View.VISIBLE);
                    } else {
                        nameView.setVisibility(View.GONE);
                    }

                    // A snippet is shown on one line with bold highlighting from
                    // AppUtils.highlightBold; without a snippet, the company name is shown if
                    // present.
                    if (containsBusinessTag) {
                        if (!TextUtils.isEmpty(addrstring)) {
                            companyView.setSingleLine(true);
                            companyView.setText(Html.fromHtml(AppUtils.highlightBold(addrstring)));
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
                } else {
                    // Rows without a card show call, WhatsApp and message with the call icon
                    // tinted in the lock colour, and use nativeName, title-cased, as the name.
                    callButton.setVisibility(View.VISIBLE);
                    whatsAppLayout.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.VISIBLE);
                    purpleIcon.setVisibility(View.GONE);
                    yellowIcon.setVisibility(View.GONE);
                    pinkIcon.setVisibility(View.GONE);
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);
                    callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callButton.setColorFilter(context.getResources().getColor(R.color.colorLockCall));

                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                        nameView.setText(AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("nativeName"))));
                        nameView.setVisibility(View.VISIBLE);
                    } else {
                        nameView.setVisibility(View.GONE);
                    }
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.colorFontBlack));

                    inviteLayout.setVisibility(View.VISIBLE);
                    companyView.setVisibility(View.GONE);

                    inviteIcon.setImageResource(R.drawable.ic_vector_invite);
                    inviteIcon.setVisibility(View.VISIBLE);

                    // An isInvited value equal to "true", ignoring case, shows the invited text,
                    // and any other non-empty value shows invite; an empty value leaves whatever
                    // text this recycled holder had before.
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("isInvited")))) {
                        if (cursor.getString(cursor.getColumnIndex("isInvited")).equalsIgnoreCase("true")) {
                            inviteText.setText(context.getResources().getString(R.string.text_invited));
                        } else {
                            inviteText.setText(context.getResources().getString(R.string.text_invite));
                        }
                    }
                }

                //-------------------------------------------------------------
                //  Gather the junk info
                //-------------------------------------------------------------

                String junk = cursor.getString(junkColumnIndex);

                // Only the value "1" shows the spam icon and the reported label; null or any other
                // value hides both.
                if (junk != null && junk.equals("1")) {
                    spamIcon.setVisibility(View.VISIBLE);
                    reportedNameView.setVisibility(View.VISIBLE);
                } else {
                    spamIcon.setVisibility(View.GONE);
                    reportedNameView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // The layout position is used to move currentCursor onto this row's data before any
            // column is read.
            int adapterPosition = getLayoutPosition();
            currentCursor.moveToPosition(adapterPosition);

            boolean isCallable = false;

            // Java's && binds tighter than ||, so a contact is callable when it has a calling
            // number, or when it has both a number and a native name.
            if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("callingnumber"))) ||
                    (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("number")))) &&
                            !TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("nativeName")))) {
                isCallable = true;
            }

            if (view == contentView) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(adapterPosition);
                }
            } else if (view == inviteLayout) {
                if (inviteClickListener != null) {
                    // The swipe menu is closed before the listener runs; the call and mutual
                    // clicks do not close it.
                    swipeLayout.smoothCloseEndMenu();
                    inviteClickListener.onInvite(adapterPosition);
                }
            } else if (view == addContactLayout) {
                if (addContactListener != null) {
                    swipeLayout.smoothCloseEndMenu();
                    // The listener receives -1 instead of a position when the contact is not
                    // callable.
                    if (isCallable) {
                        addContactListener.onAddContact(adapterPosition);
                    } else {
                        addContactListener.onAddContact(-1);
                    }
                }
            } else if (view == messageLayout) {
                if (messageClickListener != null) {
                    swipeLayout.smoothCloseEndMenu();
                    if (isCallable) {
                        messageClickListener.onMessage(adapterPosition);
                    } else {
                        messageClickListener.onMessage(-1);
                    }
                }
            } else if (view == whatsAppLayout) {
                if (whatsAppClickListener != null) {
                    swipeLayout.smoothCloseEndMenu();
                    // Installation is checked before callability, so a device without WhatsApp
                    // always gets -2, whether or not the contact is callable.
                    if (AppUtils.isAppInstalled(context, "com.whatsapp")) {

                        if (isCallable) {
                            whatsAppClickListener.onWhatsApp(adapterPosition);
                        } else {
                            whatsAppClickListener.onWhatsApp(-1);
                        }
                    } else {
                        whatsAppClickListener.onWhatsApp(-2);
                    }
                }
            } else if (view == callButton) {
                if (callClickListener != null) {
                    if (isCallable) {
                        callClickListener.onCall(adapterPosition);
                    } else {
                        callClickListener.onCall(-1);
                    }
                }
            } else if (view == mutualLayout) {
                if (mutualClickListener != null) {
                    mutualClickListener.onMutualClick(adapterPosition);
                }
            }
        }
    }

    /**
     * Clears any running animation when a view is recycled
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any animation still running on the row so it does not carry over when the view is
        // reused.
        holder.itemView.clearAnimation();
    }

    /** Interface to send itemClick event to listener */
    public interface ItemClickListener {
        /**
         * Receives the row's layout position.
         */
        void onItemClick(int adapterPosition);
    }

    /** Interface to send invite click event to listener */
    public interface InviteClickListener {
        void onInvite(int adapterPosition);
    }

    /** Interface to send message click event to listener */
    public interface MessageClickListener {
        void onMessage(int adapterPosition);
    }

    /** Interface to send whatsApp click event to listener */
    public interface WhatsAppClickListener {
        void onWhatsApp(int adapterPosition);
    }

    /** Interface to send call click event to listener */
    public interface CallClickListener {
        void onCall(int adapterPosition);
    }

    /** Interface to send mutual click event to listener */
    public interface MutualClickListener {
        void onMutualClick(int adapterPosition);
    }

    /** Interface to send add contact click event to listener */
    public interface AddContactListener {
        void onAddContact(int adapterPosition);
    }

    /**
     * Each setter replaces the previous listener; passing null makes that click do nothing.
     */
    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnInviteClickListener(InviteClickListener listener) {
        inviteClickListener = listener;
    }

    public void setOnMessageClickListener(MessageClickListener listener) {
        messageClickListener = listener;
    }

    public void setOnWhatsAppClickListener(WhatsAppClickListener listener) {
        whatsAppClickListener = listener;
    }

    public void setOnCallClickListener(CallClickListener listener) {
        callClickListener = listener;
    }

    public void setOnMutualClickListener(MutualClickListener listener) {
        mutualClickListener = listener;
    }

    public void setOnAddContactClickListener(AddContactListener listener) {
        addContactListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same view type, so onCreateViewHolder always inflates the same
        // swipe-menu layout.
        return 0;
    }
}
