/*
 * Shows followed contacts from a cursor in a RecyclerView with swipe menus, and passes row actions
 * on to a FollowingActionListener. The base CursorRecyclerAdapter calls bindView for each row,
 * which hands the cursor to FollowingViewHolder.bind to fill in the name, company or search
 * snippet, call icon, avatar, mutual count and reported markers. getSectionTitle gives an index
 * letter for a position, and onClick turns the tapped view into one listener callback.
 * getSectionTitle, bind and onClick all read sharedCursor, and two of them move it, so each
 * changes the row the others read.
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
 * Implements SectionTitleProvider so that ContactInfoHelper can ask for a section letter by row
 * position through getSectionTitle.
 */
public class FollowingsAdapter extends CursorRecyclerAdapter implements ContactInfoHelper.SectionTitleProvider {

    /**
     * Receives every row action. Integer arguments are layout positions, or the flags -1 and -2
     * chosen in onClick.
     */
    private FollowingActionListener listener;
    /**
     * Holds the same cursor given to the constructor and swapCursor. getSectionTitle, bind and
     * onClick all read and move it, so its row position is shared state.
     */
    private Cursor sharedCursor;

    /**
     * Several onClick branches call the listener without checking for null, so it must be set
     * before rows can be tapped.
     */
    public void setListener(FollowingActionListener listener) {
        this.listener = listener;
    }

    public FollowingsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        // The base class and sharedCursor start out holding the same cursor object.
        sharedCursor = cursor;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same swipe-menu layout, and viewType is ignored.
        return new FollowingViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_favourite_swipemenu, parent, false));
    }

    /**
     * Refreshes sharedCursor before handing over to the base class, so section names and clicks never
     * read a replaced cursor.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        sharedCursor = cursor;
        return super.swapCursor(cursor);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        FollowingViewHolder viewHolder = (FollowingViewHolder) holder;
        int position = cursor.getPosition();
        // Moves the cursor to the position it already reports, so bind reads the row the base
        // class chose.
        cursor.moveToPosition(position);
        viewHolder.bind(cursor);
    }

    @Override
    public String getSectionTitle(int position) {
        String sectionName = "";
        String contactFirstName = "";
        String contactLastName = "";
        String contactNativeName = "";

        // After this call sharedCursor sits on this position, not on the row last bound or
        // clicked.
        sharedCursor.moveToPosition(position);
        // Only rows with a first or last name get a letter. Rows with neither pass an empty string
        // to toTitleCase. For example, an empty firstname with lastname "lee" gives "l", and
        // firstname "anna" wins over any lastname.
        if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("firstname"))) || !TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("lastname")))) {
            if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("firstname"))))
                contactFirstName = sharedCursor.getString(sharedCursor.getColumnIndex("firstname")).substring(0, 1);
            else if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("lastname"))))
                contactLastName = sharedCursor.getString(sharedCursor.getColumnIndex("lastname")).substring(0, 1);
            // The chosen letter is already one character, so this substring keeps it as it is; the
            // first name is preferred over the last name.
            if (!TextUtils.isEmpty(contactFirstName))
                contactNativeName = contactFirstName.substring(0, 1);
            else if (!TextUtils.isEmpty(contactLastName))
                contactNativeName = contactLastName.substring(0, 1);
        }
        // Title casing is applied only to the single letter, so the section key stays one
        // character when a name exists.
        sectionName = AppUtils.toTitleCase(contactNativeName);
        return sectionName;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears any animation still running on the recycled view, so it does not carry over to
        // the next row bound to that view.
        holder.itemView.clearAnimation();
    }

    /**
     * Holds the view lookups for one row and handles every click in it. As an inner class it reads
     * the adapter's context, listener and sharedCursor.
     */
    public class FollowingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameText;
        private final TextView companyText;
        private final TextView nativeNameText;
        private final TextView reportedNameText;
        private final TextView unfollowText;
        private final ImageView yellowIcon;
        private final ImageView pinkIcon;
        private final ImageView purpleIcon;
        private final ImageView profilePic;
        private final ImageView callIcon;
        private final ImageView deleteIcon;
        private final ImageView spamProfilePic;
        /**
         * onClick closes the begin menu after spam, delete and block, and the end menu after
         * message, invite, add-contact and the rightWhatsappButton action.
         */
        private final SwipeHorizontalMenuLayout swipeLayout;
        private final RelativeLayout favouriteLayout;
        private final LinearLayout leftDeleteButton;
        private final LinearLayout leftBlockButton;
        private final LinearLayout leftSpamButton;
        private final LinearLayout leftAddContactButton;
        private final LinearLayout rightInviteButton;
        private final LinearLayout rightMessageButton;
        private final LinearLayout rightWhatsappButton;
        private final ImageView inviteIcon;
        private final TextView inviteText;
        private final RelativeLayout itemLayout;
        private final TextView mutualText;
        private final LinearLayout mutualLayout;

        public FollowingViewHolder(View convertView) {
            super(convertView);
            nameText = convertView.findViewById(R.id.textview_name_lname_favourite);
            companyText = convertView.findViewById(R.id.textview_company_name_favourite);
            nativeNameText = convertView.findViewById(R.id.textview_native_name);
            reportedNameText = convertView.findViewById(R.id.textview_name_lname_favourite_reported);
            unfollowText = convertView.findViewById(R.id.textview_recent_delete);
            yellowIcon = convertView.findViewById(R.id.imageview_favourite_yellow);
            pinkIcon = convertView.findViewById(R.id.imageview_favourite_pink);
            purpleIcon = convertView.findViewById(R.id.imageview_favourite_purple);
            profilePic = convertView.findViewById(R.id.imageview_profilepic_favourite);
            callIcon = convertView.findViewById(R.id.imageview_favourite_call);
            deleteIcon = convertView.findViewById(R.id.imageview_swipe_delete);
            spamProfilePic = convertView.findViewById(R.id.imageview_profilepic_favourite_spam);
            swipeLayout = convertView.findViewById(R.id.swipehorizontal_favourite_recent);
            favouriteLayout = convertView.findViewById(R.id.relative_favourite_fav);
            leftDeleteButton = (LinearLayout) convertView.findViewById(R.id.linear_home_contact_swipe_left_delete);
            leftBlockButton = (LinearLayout) convertView.findViewById(R.id.linear_home_contact_swipe_left_block);
            leftSpamButton = (LinearLayout) convertView.findViewById(R.id.linear_home_contact_swipe_left_spam);
            leftAddContactButton = (LinearLayout) convertView.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);
            rightInviteButton = (LinearLayout) convertView.findViewById(R.id.linear_home_contact_swipe_right_invite);
            rightMessageButton = (LinearLayout) convertView.findViewById(R.id.linear_home_contact_swipe_right_message);
            rightWhatsappButton = (LinearLayout) convertView.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            inviteIcon = convertView.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteText = convertView.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            itemLayout = convertView.findViewById(R.id.relativelayout_favourite);
            mutualText = convertView.findViewById(R.id.textview_mutual);
            mutualLayout = convertView.findViewById(R.id.linear_mutual);

            // Row taps are wired once here, and bind sets this listener and the others again on
            // every bind.
            itemLayout.setOnClickListener(this);
        }

        /**
         * Fills every view of the row from a cursor already placed on the row; a null cursor
         * leaves all views unchanged.
         */
        public void bind(Cursor cursor) {
            String profilePicUrl;
            String contactNativeName;
            String contactFirstName;
            String contactUserName;
            String contactSalutation;
            String contactSearchSnippet = "";
            int company = 0;
            String contactFullName ="";

            if(cursor != null) {
                // Each bind sets these swipe buttons visible and resets their icons and labels,
                // whatever the row data.
                leftAddContactButton.setVisibility(View.VISIBLE);
                contactFirstName = cursor.getString(cursor.getColumnIndex("name"));
                contactNativeName = cursor.getString(cursor.getColumnIndex("nativeName"));
                contactSalutation = "";
                // Salutation stays empty unless the column has text, and it is title-cased before
                // being joined to the name.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))) {
                    contactSalutation = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("salutation")));
                }
                // Any exception while reading or splitting the snippet sets company back to 0 and
                // clears the snippet, so the company name is shown instead. One such case is a
                // missing searchSnippet column, where getColumnIndex returns -1.
                try{
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet")))) {
                        // company set to 1 means the search snippet takes the place of the company
                        // name in companyText.
                        company = 1;
                        contactSearchSnippet = cursor.getString(cursor.getColumnIndex("searchSnippet"));
                        // Show only the highlighted phone number token if the snippet has one
                        String[] tokenSearchSnippet = contactSearchSnippet.split(" ");
                        for (String s : tokenSearchSnippet) {
                            // The first token holding both markers is kept. If no token matches,
                            // the whole snippet stays as it was.
                            if (s.contains("+91") && s.contains("<b>")) {
                                contactSearchSnippet = s;
                                break;
                            }
                        }
                    }
                }catch(Exception exception){
                    company = 0;
                    contactSearchSnippet = "";
                }
                // Salutation and name are joined with one space even when the salutation is empty,
                // so the text then starts with a space before title casing.
                contactFullName = contactSalutation + " " + contactFirstName;
                nameText.setText(Html.fromHtml(AppUtils.formatDomainHtml(AppUtils.toTitleCase(contactFullName))));
                // Read here but shown only when no snippet took the company line.
                contactUserName = cursor.getString(cursor.getColumnIndex("companyname"));

                unfollowText.setText(context.getString(R.string.text_unfollow));
                leftBlockButton.setVisibility(View.VISIBLE);
                leftSpamButton.setVisibility(View.VISIBLE);
                rightWhatsappButton.setVisibility(View.VISIBLE);
                rightMessageButton.setVisibility(View.VISIBLE);
                rightInviteButton.setVisibility(View.VISIBLE);
                inviteIcon.setImageResource(R.drawable.ic_vector_mail);
                inviteText.setText(context.getResources().getString(R.string.text_email));
                deleteIcon.setImageResource(R.drawable.ic_vector_unfollow_all);

                // company is 1 only when searchSnippet had text and no exception was thrown. In
                // that case the bold-highlighted snippet fills the line; otherwise companyname
                // fills it, or the line is hidden when companyname is empty.
                if (company == 1) {
                    if (!TextUtils.isEmpty(contactSearchSnippet)) {
                        // Single-line mode keeps a long snippet from making the row taller.
                        companyText.setSingleLine(true);
                        companyText.setText(Html.fromHtml(AppUtils.highlightBold(contactSearchSnippet)));
                        companyText.setVisibility(View.VISIBLE);
                    }else {
                        companyText.setVisibility(View.GONE);
                    }
                }else{
                    if (contactUserName != null && !contactUserName.isEmpty()) {
                        companyText.setText(contactUserName);
                        companyText.setVisibility(View.VISIBLE);
                    } else {
                        companyText.setVisibility(View.GONE);
                    }
                }

                // nativeName gets its own line only when it is non-empty.
                if (contactNativeName != null && !contactNativeName.isEmpty()) {
                    nativeNameText.setText(contactNativeName);
                    nativeNameText.setVisibility(View.VISIBLE);
                } else {
                    nativeNameText.setVisibility(View.GONE);
                }

                int cardTypePersonal = 0;
                int cardTypeBusiness = 0;
                int cardTypeVerifiedBusiness = 0;
                // Each card flag defaults to 0 and is read as an int only when its text is
                // non-empty, so a null column counts as not set.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("personalcard")))) {
                    cardTypePersonal = cursor.getInt(cursor.getColumnIndex("personalcard"));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("bizcard")))) {
                    cardTypeBusiness = cursor.getInt(cursor.getColumnIndex("bizcard"));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("verifiedbizcard")))) {
                    cardTypeVerifiedBusiness = cursor.getInt(cursor.getColumnIndex("verifiedbizcard"));
                }

                // The plain untinted call icon appears only when no card flag is 1 and nativeName
                // is non-empty. Otherwise a non-empty callingnumber gives the call icon with the
                // call tint, and an empty one gives the lock icon with the lock tint. These reads
                // use sharedCursor, so they match only while it sits on the bound row.
                if (cardTypePersonal == 1 || cardTypeBusiness == 1 || cardTypeVerifiedBusiness == 1 || TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("nativeName")))) {
                    if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("callingnumber"))))
                    {callIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                        callIcon.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                    }
                    else
                    {
                        callIcon.setImageResource(R.drawable.ic_vector_call_lock);
                        callIcon.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                    }
                } else {
                    callIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callIcon.clearColorFilter();
                }

                // pictureurl chooses the avatar source. A value starting with http loads as it is,
                // any other non-empty value is added to a fixed thumbnail base address, and an
                // empty value falls through to initials.
                profilePicUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));

                if (!TextUtils.isEmpty(profilePicUrl)) {
                    if (profilePicUrl.startsWith("http")) {
                        profilePicUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else {
                        profilePicUrl = "https://cards.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }
                    // Caches both the source and the decoded image on disk, shows the default
                    // profile photo while loading and on error, and crops the picture to a circle.
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();

                    Glide.with(context)
                            .load(profilePicUrl)
                            .apply(options)
                            .into(profilePic);
                }
                else {
                    // Builds the initials from the first letters of firstname and lastname, for
                    // example "john" and "doe" give "JD", or "D" when only lastname is set. Only
                    // when both are empty does it use the title-cased first letter of nativeName.
                    // These reads use sharedCursor, so they are right only while sharedCursor sits on the
                    // row being bound.
                    String contactNameAbbrev = "";
                    if(TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("firstname"))) && TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("lastname")))) {
                        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                            contactNameAbbrev = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("nativeName")));
                            contactNameAbbrev = contactNameAbbrev.substring(0, 1);
                        }
                    } else {
                        if(!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("firstname")))) {
                            contactNameAbbrev = sharedCursor.getString(sharedCursor.getColumnIndex("firstname"));
                            contactNameAbbrev = contactNameAbbrev.substring(0, 1);
                        }

                        if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("lastname")))) {
                            if (!TextUtils.isEmpty(contactNameAbbrev))
                                contactNameAbbrev += sharedCursor.getString(sharedCursor.getColumnIndex("lastname")).substring(0, 1);
                            else
                                contactNameAbbrev = sharedCursor.getString(sharedCursor.getColumnIndex("lastname")).substring(0, 1);
                        }
                    }

                    // The initials are upper-cased and drawn by LetterAvatarFactory on a
                    // translucent grey with alpha 100 of 255. Both placeholder and error are that
                    // letter avatar, so it shows whether the empty load waits or fails.
                    if(!TextUtils.isEmpty(contactNameAbbrev)) {
                        contactNameAbbrev = contactNameAbbrev.toUpperCase();
                        LetterAvatarFactory letterAvatarFactory = LetterAvatarFactory.builder().build(contactNameAbbrev, Color.argb(100, 156, 156, 156));
                        RequestOptions profileOptions = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(letterAvatarFactory)
                                .error(letterAvatarFactory);
                        Glide.with(context)
                                .load("")
                                .apply(profileOptions)
                                .into(profilePic);
                    }
                    else {
                        // With no name letters at all, the empty profilePicUrl is loaded and the
                        // default profile photo serves as both placeholder and error.
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();

                        Glide.with(context)
                                .load(profilePicUrl)
                                .apply(options)
                                .into(profilePic);
                    }
                }
                // Sets the native name line again with the same rule as above, so its state after
                // bind depends only on nativeName.
                if (contactNativeName != null && !contactNativeName.isEmpty()) {
                    nativeNameText.setText(contactNativeName);
                    nativeNameText.setVisibility(View.VISIBLE);
                } else {
                    nativeNameText.setVisibility(View.GONE);
                }
                int mutualFriend = 0;
                // A null or empty commonfrinedsCount leaves the count at 0. Non-numeric text would
                // make parseInt throw.
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))){
                    mutualFriend = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                }
                // For a count of 3 the text becomes "3 " followed by the mutual_connections
                // string. A count of 0 or less hides the whole layout.
                if(mutualFriend > 0){
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualText.setText(mutualFriend +" "+ context.getString(R.string.mutual_connections));
                }
                else{
                    mutualLayout.setVisibility(View.GONE);
                }

                // All three colour icons are hidden on every row.
                yellowIcon.setVisibility(View.GONE);
                pinkIcon.setVisibility(View.GONE);
                purpleIcon.setVisibility(View.GONE);

                String junkType = cursor.getString(cursor.getColumnIndex("isdisplayjunk"));
                // Only the exact string "1" in isdisplayjunk marks the row as reported and shows
                // the spam picture and the reported label; null or any other value hides both.
                if(junkType != null && junkType.equals("1")){
                    spamProfilePic.setVisibility(View.VISIBLE);
                    reportedNameText.setVisibility(View.VISIBLE);
                }
                else{
                    spamProfilePic.setVisibility(View.GONE);
                    reportedNameText.setVisibility(View.GONE);
                }
                // Each listener points to this holder, and onClick tells the views apart by
                // reference.
                rightMessageButton.setOnClickListener(this);
                rightWhatsappButton.setOnClickListener(this);
                leftAddContactButton.setOnClickListener(this);
                leftSpamButton.setOnClickListener(this);
                rightInviteButton.setOnClickListener(this);
                callIcon.setOnClickListener(this);
                leftBlockButton.setOnClickListener(this);
                leftDeleteButton.setOnClickListener(this);
                itemLayout.setOnClickListener(this);
                mutualLayout.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // Spam, invite, delete and block take their values from this base-class cursor, while
            // the number checks below use sharedCursor.
            Cursor cursor = getCursor();
            int position = getLayoutPosition();
            // Moves sharedCursor to the tapped row, so the later getSectionTitle or bind reads
            // start from this position.
            sharedCursor.moveToPosition(position);
            int isContact;
            String recordId;
            // isContact is 0 only when callingnumber is empty and either number or nativeName is
            // empty. For example, an empty callingnumber with number set and nativeName empty
            // gives 0, while any non-empty callingnumber gives 1.
            if(TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("callingnumber"))) &&
                    (TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("number"))) ||
                            TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("nativeName"))))) {
                isContact = 0;
            }else{
                isContact = 1;
            }
            if(view == rightWhatsappButton){
                if(FollowingsAdapter.this.listener != null) {
                    swipeLayout.smoothCloseEndMenu();
                    // Sends -2 when the package named here is not installed, -1 when the row has
                    // no usable number, and the row position otherwise. The end menu closes before
                    // the callback.
                    if(AppUtils.isAppInstalled(context, "com.whatsapp")) {
                        if(isContact != 0)
                            FollowingsAdapter.this.listener.onWhatsAppClick(position);
                        else
                            FollowingsAdapter.this.listener.onWhatsAppClick(-1);
                    }else{
                        FollowingsAdapter.this.listener.onWhatsAppClick(-2);
                    }
                }
            }
            else if(view == rightMessageButton){
                // Sends the position, or -1 when the row has no usable number, after closing the
                // end menu.
                if(FollowingsAdapter.this.listener != null) {
                    swipeLayout.smoothCloseEndMenu();
                    if(isContact != 0)
                        FollowingsAdapter.this.listener.onMessageClick(position);
                    else
                        FollowingsAdapter.this.listener.onMessageClick(-1);
                }
            }
            else if(view == leftAddContactButton){
                swipeLayout.smoothCloseEndMenu();
                // Uses the same position or -1 rule as message, and closes the end menu first.
                if(isContact != 0)
                    FollowingsAdapter.this.listener.onAddContactClick(position);
                else
                    FollowingsAdapter.this.listener.onAddContactClick(-1);
            }
            else if(view == callIcon){
                // The call icon sits in the row itself, so no menu is closed; it sends the
                // position or -1.
                if(FollowingsAdapter.this.listener != null) {
                    if(isContact != 0)
                        FollowingsAdapter.this.listener.onCallClick(position);
                    else
                        FollowingsAdapter.this.listener.onCallClick(-1);
                }
            }
            else if (view == leftSpamButton) {
                swipeLayout.smoothCloseBeginMenu();
                // Passes the row's cardid to onSpamClick after closing the begin menu.
                recordId = cursor.getString(cursor.getColumnIndex("cardid"));
                FollowingsAdapter.this.listener.onSpamClick(recordId);
            }
            else if (view == rightInviteButton) {
                swipeLayout.smoothCloseEndMenu();
                // Passes the row's email column to onInviteClick.
                String cardId = cursor.getString(cursor.getColumnIndex("email"));
                FollowingsAdapter.this.listener.onInviteClick(cardId);
            }
            else if (view == leftDeleteButton) {
                swipeLayout.smoothCloseBeginMenu();
                recordId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                // Delete passes parentcardid and is skipped silently when that id is empty.
                if (!TextUtils.isEmpty(recordId))
                    FollowingsAdapter.this.listener.onDeleteClick(recordId);
            }
            else if(view == leftBlockButton){
                swipeLayout.smoothCloseBeginMenu();
                recordId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                // Block uses the same parentcardid rule as delete.
                if (!TextUtils.isEmpty(recordId))
                    FollowingsAdapter.this.listener.onBlockClick(recordId);
            }
            else if(view == mutualLayout) {
                // The mutual layout sends the position when a listener is set. The final else is
                // reached only by itemLayout, because every other view with this listener has its
                // own branch, and it sends the layout position to onItemClick.
                if (FollowingsAdapter.this.listener != null)
                    FollowingsAdapter.this.listener.onMutualClick(position);
            }
            else
                FollowingsAdapter.this.listener.onItemClick(getLayoutPosition());
        }
    }

    /**
     * onMutualClick and onItemClick always get a layout position. onCallClick, onMessageClick and
     * onAddContactClick can get -1, and onWhatsAppClick can also get -2. The String callbacks get
     * a cardid, email or parentcardid read from the row.
     */
    public interface FollowingActionListener{
        public void onWhatsAppClick(int position);
        public void onMessageClick(int position);
        public void onSpamClick(String cardId);
        public void onInviteClick(String cardId);
        public void onDeleteClick(String cardId);
        public void onBlockClick(String cardId);
        public void onAddContactClick(int position);
        public void onItemClick(int position);
        public void onCallClick(int position);
        public void onMutualClick(int position);
    }
}
