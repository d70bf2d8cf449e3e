/*
 * Binds a cursor of favourite contacts to swipeable rows in a RecyclerView list and forwards row
 * actions to one FavouriteActionListener. The view holder fills each row from the current cursor
 * row. That covers the name with its salutation, a highlighted phone match or the company, the
 * native name, a picture or letter avatar, the junk markers and the call and mutual-connection
 * state. Its click handler moves the adapter cursor to the clicked row and works out whether a
 * phone number is present. It then calls the listener method for the tapped view with a position,
 * a card id or an email. The adapter cursor field is kept pointing at the same cursor the base
 * class holds, through the constructor and swapCursor.
 */
package com.lorraren.promotions;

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
import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

public class FavouriteContactsAdapter extends CursorRecyclerAdapter {

    /**
     * Second reference to the bound cursor, read directly by the view holder in bind and onClick;
     * it must be reassigned whenever the cursor changes, or rows would read stale data.
     */
    private Cursor adapterCursor;
    /**
     * Receives every row action; stays null until setListener is called.
     */
    private FavouriteActionListener listener;

    /**
     * Stores the initial cursor in both the base class and adapterCursor so the holder can read it
     * before any swap.
     */
    public FavouriteContactsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.adapterCursor=cursor;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.fragment_favourite_swipemenu, parent, false);
        return new FavouriteViewHolder(itemView);
    }

    /**
     * Updates adapterCursor before delegating, so later binds and clicks read the new cursor; the
     * base class's return value is passed through unchanged.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        this.adapterCursor=cursor;
        return super.swapCursor(cursor);
    }

    /**
     * Every holder here is a FavouriteViewHolder, created in onCreateViewHolder, so the cast
     * holds.
     */
    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {

        FavouriteViewHolder favouriteViewHolder = (FavouriteViewHolder) viewHolder;
        // Re-positions the cursor on its own current row, so bind reads the row the base class has
        // selected.
        cursor.moveToPosition(cursor.getPosition());
        favouriteViewHolder.bind(cursor);

    }

    /**
     * Clears any running animation on a row leaving the screen, so a recycled view does not resume
     * it.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    public void setListener(FavouriteActionListener favouriteActionListener)
    {
        this.listener = favouriteActionListener;
    }

    /**
     * Row actions report either the adapter position or a string key from the row: a parent card
     * id for delete and block, a card id for spam, and an email for invite.
     */
    public interface FavouriteActionListener{
        void onItemClicked(int position);
        void onMessageClicked(int position);
        void onCallClicked(int position);
        void onDeleteClicked(String parentCardId);
        void onBlockClicked(String parentCardId);
        void onWhatsAppClicked(int position);
        void onSpamClicked(String cardId);
        void onInviteClicked(String email);
        void onMutualClicked(int position);
    }

    /**
     * One holder serves as click listener for every clickable child view and tells them apart by
     * identity in onClick.
     */
    public class FavouriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private final TextView nameText;
        private final TextView companyText;
        private final TextView nativeNameText;
        private final TextView reportedNameText;
        private final ImageView profileImage;
        private final ImageView yellowFavouriteIcon;
        private final ImageView pinkFavouriteIcon;
        private final ImageView purpleFavouriteIcon;
        private final ImageView spamImage;
        private final SwipeHorizontalMenuLayout swipeMenuLayout;
        private final ImageView callButton;
        private final LinearLayout deleteLeftLayout;
        private final LinearLayout blockLeftLayout;
        private final LinearLayout spamLeftLayout;
        private final LinearLayout inviteRightLayout;
        private final LinearLayout messageRightLayout;
        private final LinearLayout whatsappRightLayout;
        private final ImageView inviteImage;
        private final TextView inviteText;
        private final RelativeLayout profileFrame;
        private final RelativeLayout favouriteLayout;
        private final LinearLayout mutualLayout;
        private final TextView mutualText;

        public FavouriteViewHolder(View itemView) {

            super(itemView);
            nameText = itemView.findViewById(R.id.textview_name_lname_favourite);
            companyText = itemView.findViewById(R.id.textview_company_name_favourite);
            nativeNameText = itemView.findViewById(R.id.textview_native_name);
            reportedNameText = itemView.findViewById(R.id.textview_name_lname_favourite_reported);
            profileImage = itemView.findViewById(R.id.imageview_profilepic_favourite);
            yellowFavouriteIcon = itemView.findViewById(R.id.imageview_favourite_yellow);
            pinkFavouriteIcon = itemView.findViewById(R.id.imageview_favourite_pink);
            purpleFavouriteIcon = itemView.findViewById(R.id.imageview_favourite_purple);
            spamImage =  itemView.findViewById(R.id.imageview_profilepic_favourite_spam);
            swipeMenuLayout = itemView.findViewById(R.id.swipehorizontal_favourite_recent);
            callButton = itemView.findViewById(R.id.imageview_favourite_call);
            deleteLeftLayout = itemView.findViewById(R.id.linear_home_contact_swipe_left_delete);
            blockLeftLayout = itemView.findViewById(R.id.linear_home_contact_swipe_left_block);
            spamLeftLayout = itemView.findViewById(R.id.linear_home_contact_swipe_left_spam);
            inviteRightLayout = itemView.findViewById(R.id.linear_home_contact_swipe_right_invite);
            messageRightLayout = itemView.findViewById(R.id.linear_home_contact_swipe_right_message);
            whatsappRightLayout = itemView.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            inviteImage = itemView.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteText = itemView.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            profileFrame = itemView.findViewById(R.id.relative_fav_profile);
            favouriteLayout = itemView.findViewById(R.id.relativelayout_favourite);
            mutualLayout = itemView.findViewById(R.id.linear_mutual);
            mutualText = itemView.findViewById(R.id.textview_mutual);
        }

        /**
         * Reads columns from both the passed cursor and adapterCursor, so both must sit on the
         * same row; a null cursor leaves the row untouched.
         */
        public void bind(Cursor cursor){
            if(cursor!=null){

                String firstName=cursor.getString(cursor.getColumnIndex("name"));
                String nativeName = cursor.getString(cursor.getColumnIndex("nativeName"));
                // Salutation is title-cased and trimmed, with "Miss" rewritten as "Ms."; with no
                // salutation it stays empty.
                String salutation = "";
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))){
                    salutation = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("salutation"))).trim();
                    if (salutation.equalsIgnoreCase("Miss")) salutation = "Ms.";
                }
                // With no salutation the result starts with a single space, for example " Name";
                // with "miss" it becomes "Ms. Name".
                String combinedName=salutation+" "+firstName;
                String contactNo="";
                boolean isSnippetAvailable=false;

                // A search snippet replaces the company line. For the snippet "work
                // <b>+919800000000</b> mobile", the token "<b>+919800000000</b>" is picked because
                // it holds both "+91" and "<b>". If no token has both, the whole snippet is shown.
                // Any exception while reading the snippet resets to the company path.
                try {
                    if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet")))){
                        String searchSnippet=cursor.getString(cursor.getColumnIndex("searchSnippet"));
                        // Falls back to the whole snippet when no highlighted phone number is found
                        contactNo=searchSnippet;
                        for(String searchText:searchSnippet.split(" ")){
                            if(searchText.contains("+91") &&  searchText.contains("<b>")){
                                contactNo=searchText;
                                break;
                            }
                        }
                        isSnippetAvailable=true;
                    }} catch (Exception e) {
                    contactNo = "";
                    isSnippetAvailable = false;
                }
                String company = cursor.getString(cursor.getColumnIndex("companyname"));

                // Every swipe action is made visible first, because recycled holders may carry
                // visibility from a previous row; the contact-status branch below then hides some.
                deleteLeftLayout.setVisibility(View.VISIBLE);
                blockLeftLayout.setVisibility(View.VISIBLE);
                spamLeftLayout.setVisibility(View.VISIBLE);
                whatsappRightLayout.setVisibility(View.VISIBLE);
                messageRightLayout.setVisibility(View.VISIBLE);
                inviteRightLayout.setVisibility(View.VISIBLE);

                // Resets the invite action to its mail icon and email label on every bind.
                inviteImage.setImageResource(R.drawable.ic_vector_mail);
                inviteText.setText(context.getResources().getString(R.string.text_email));

                // A snippet takes priority over the company; an empty contactNo hides the line
                // instead of falling back to the company.
                if(isSnippetAvailable){
                    if(!TextUtils.isEmpty(contactNo)){
                        companyText.setSingleLine(true);
                        companyText.setText(Html.fromHtml(AppUtils.highlightBold(contactNo)));
                        companyText.setVisibility(View.VISIBLE);
                    }else{
                        companyText.setVisibility(View.GONE);
                    }
                }else{
                    if (company != null && !company.isEmpty()) {
                        companyText.setText(company);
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

                // A picture URL starting with "http" is loaded as it is; any other value is
                // treated as a file name and appended to a fixed thumbnail base URL.
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))){

                    String url;
                    if(cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")){
                        url=cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }else{
                        url= "https://cards.example/assets/dp/thumb/" +
                                cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }

                    // Loads a circular, centre-cropped image into the profile view, caching it on
                    // disk, with the default profile drawable used as placeholder and on error.
                    com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo).centerCrop().circleCrop();
                    Glide.with(context).load(url).apply(options).into(profileImage);
                }else {
                    // Builds up to two initials from adapterCursor. First name "anna" and last
                    // name "lee" give "al", shown as "AL". Only a last name gives its first
                    // letter. With neither, the title-cased first letter of the native name is
                    // used, and with nothing at all the default profile drawable is shown.
                    String name = "";
                    String firstname = adapterCursor.getString(adapterCursor.getColumnIndex("firstname"));
                    String lastname = adapterCursor.getString(adapterCursor.getColumnIndex("lastname"));
                    if (TextUtils.isEmpty(firstname) && TextUtils.isEmpty(lastname)) {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                            name = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("nativeName"))).substring(0, 1);
                        }
                    } else {
                        if (!TextUtils.isEmpty(firstname)) {
                            name = firstname.substring(0, 1);
                        }
                        if (!TextUtils.isEmpty(lastname)) {
                            if (!TextUtils.isEmpty(name)) {
                                name = name + lastname.substring(0, 1);
                            } else {
                                name = lastname.substring(0, 1);
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(name)) {
                        name = name.toUpperCase();
                        // The letter avatar is used as both placeholder and error drawable, with a
                        // translucent grey colour.
                        LetterAvatarFactory letterAvatarFactory = LetterAvatarFactory.builder().build(name, Color.argb(100, 156, 156, 156));
                        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(letterAvatarFactory)
                                .error(letterAvatarFactory);
                        // Loading an empty string means Glide shows the placeholder or error
                        // drawable, so the letter avatar appears and any request left over from a
                        // recycled row is replaced.
                        Glide.with(context).load("").apply(options).into(profileImage);
                    } else {
                        profileImage.setImageResource(R.drawable.profile_photo);
                    }
                }

                // Favourite icons are hidden on every row regardless of data.
                yellowFavouriteIcon.setVisibility(View.GONE);
                pinkFavouriteIcon.setVisibility(View.GONE);
                purpleFavouriteIcon.setVisibility(View.GONE);

                // Listeners are set on every bind; onClick reads the row position when tapped, so
                // the same holder listener serves whatever row is bound.
                messageRightLayout.setOnClickListener(this);
                whatsappRightLayout.setOnClickListener(this);
                spamLeftLayout.setOnClickListener(this);
                inviteRightLayout.setOnClickListener(this);
                callButton.setOnClickListener(this);
                deleteLeftLayout.setOnClickListener(this);
                blockLeftLayout.setOnClickListener(this);
                favouriteLayout.setOnClickListener(this);
                mutualLayout.setOnClickListener(this);

                // A positive isdisplayjunk value gives a red border around the picture frame; zero
                // or below gives green.
                if(adapterCursor.getInt(adapterCursor.getColumnIndex("isdisplayjunk"))>0) {
                    profileFrame.setBackgroundResource(R.drawable.drawable_home_contacts_circle_red_border);
                }else {
                    profileFrame.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);
                }
                // The contact counts as saved only when ismycontact equals "true", ignoring case.
                // Saved contacts get the spam, block and delete actions, and their WhatsApp slot
                // keeps its label. Unsaved ones lose those left actions, and the slot is
                // relabelled as Save.
                if(!TextUtils.isEmpty(adapterCursor.getString(adapterCursor.getColumnIndex("ismycontact"))) &&
                        adapterCursor.getString(adapterCursor.getColumnIndex("ismycontact")).equalsIgnoreCase("true")) {

                    spamLeftLayout.setVisibility(View.VISIBLE);
                    blockLeftLayout.setVisibility(View.VISIBLE);
                    deleteLeftLayout.setVisibility(View.VISIBLE);

                    nameText.setText(Html.fromHtml(AppUtils.formatSavedContactName(AppUtils.toTitleCase(combinedName))));

                    // Assumes the WhatsApp action layout holds an ImageView at child 0 and a
                    // TextView at child 1; a different layout order would throw
                    // ClassCastException.
                    ViewGroup viewGroup = ((ViewGroup) whatsappRightLayout);
                    ImageView imageView = (ImageView) viewGroup.getChildAt(0);
                    TextView textView = (TextView) viewGroup.getChildAt(1);
                    imageView.setImageResource(R.drawable.ic_vector_whatsapp);
                    textView.setText(FavouriteContactsAdapter.this.context.getString(R.string.text_whatsapp));

                }else {

                    spamLeftLayout.setVisibility(View.GONE);
                    blockLeftLayout.setVisibility(View.GONE);
                    deleteLeftLayout.setVisibility(View.GONE);

                    nameText.setText(Html.fromHtml(AppUtils.formatUnsavedContactName(AppUtils.toTitleCase(combinedName))));

                    ViewGroup viewGroup = ((ViewGroup) whatsappRightLayout);
                    ImageView imageView = (ImageView) viewGroup.getChildAt(0);
                    TextView textView = (TextView) viewGroup.getChildAt(1);
                    imageView.setImageResource(R.drawable.ic_vector_save);
                    textView.setText(FavouriteContactsAdapter.this.context.getString(R.string.text_save));

                }

                // Card flags stay 0 when their column is empty; only a value of exactly 1 counts
                // below.
                int isPersonalCard=0;
                int isBizCard=0;
                int isVerifiedBiz=0;
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("personalcard")))){
                    isPersonalCard=cursor.getInt(cursor.getColumnIndex("personalcard"));
                }
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("bizcard")))){
                    isBizCard=cursor.getInt(cursor.getColumnIndex("bizcard"));
                }
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("verifiedbizcard")))){
                    isVerifiedBiz=cursor.getInt(cursor.getColumnIndex("verifiedbizcard"));
                }
                // A row with any card flag set, or with no native name, gets the tinted call icon
                // when a calling number exists and a tinted lock icon otherwise. All other rows
                // get the plain call icon with its tint cleared.
                if((isPersonalCard==1 || isBizCard==1 || isVerifiedBiz==1) || TextUtils.isEmpty(adapterCursor.getString(adapterCursor.getColumnIndex("nativeName")))){
                    if(!TextUtils.isEmpty(adapterCursor.getString(adapterCursor.getColumnIndex("callingnumber")))){
                        callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                        callButton.setColorFilter(FavouriteContactsAdapter.this.context.getResources().getColor(R.color.color_call_button));
                    }else {
                        callButton.setImageResource(R.drawable.ic_vector_call_lock);
                        callButton.setColorFilter(FavouriteContactsAdapter.this.context.getResources().getColor(R.color.colorLockCall));
                    }
                }else{
                    callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callButton.clearColorFilter();
                }

                // An empty count column counts as zero; for "3" the row shows "3 " followed by the
                // mutual-connections string.
                int commonfrinedsCount=0;

                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))){
                    commonfrinedsCount=Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                }

                if(commonfrinedsCount>0){
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualText.setText(commonfrinedsCount+" "+FavouriteContactsAdapter.this.context.getString(R.string.mutual_connections));
                }else {
                    mutualLayout.setVisibility(View.GONE);
                }
                // Runs after the contact-status branch, so the delete action is hidden on every
                // bound row.
                deleteLeftLayout.setVisibility(View.GONE);

                // Unlike the border check above, this compares the string to exactly "1" to show
                // the spam overlay and the reported-name label.
                String display_junk = cursor.getString(cursor.getColumnIndex("isdisplayjunk"));
                if (display_junk != null && display_junk.equals("1")) {
                    spamImage.setVisibility(View.VISIBLE);
                    reportedNameText.setVisibility(View.VISIBLE);
                } else {
                    spamImage.setVisibility(View.GONE);
                    reportedNameText.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {

            // Both cursors are read here: adapterCursor is moved to the tapped row, and
            // readableCursor supplies ids and the email for the string-based callbacks.
            Cursor readableCursor = FavouriteContactsAdapter.this.getCursor();
            int position = this.getLayoutPosition();

            // phnNumPosition stays -1, so callbacks receive -1 instead of a position when no
            // usable number exists.
            boolean isPhnNumPresent = false;
            int phnNumPosition = -1;

            // Uses the layout position, so the cursor row matches what is on screen at tap time.
            adapterCursor.moveToPosition(position);

            // A number counts as present when callingnumber is set, or when number is set and the
            // row also has a native name.
            if(!TextUtils.isEmpty(adapterCursor.getString(adapterCursor.getColumnIndex("callingnumber")))){
                isPhnNumPresent=true;
            } else if (!TextUtils.isEmpty(adapterCursor.getString(adapterCursor.getColumnIndex("number")))){
                if(!TextUtils.isEmpty(adapterCursor.getString(adapterCursor.getColumnIndex("nativeName")))){
                    isPhnNumPresent=true;
                }
            }

            // Swipe-menu actions close their menu before the callback fires.
            if (v == whatsappRightLayout) {
                if(listener!=null){
                    swipeMenuLayout.smoothCloseEndMenu();

                    if(!TextUtils.isEmpty(readableCursor.getString(
                            readableCursor.getColumnIndex("ismycontact"))) &&
                            readableCursor.getString(readableCursor.getColumnIndex(
                                    "ismycontact")).equalsIgnoreCase("true")){

                        // For a saved contact the result depends on the messaging app's package
                        // being installed: position with a number, -1 without, and -2 when the app
                        // is missing.
                        if(AppUtils.isAppInstalled(context, "com.whatsapp")){
                            if(isPhnNumPresent){
                                listener.onWhatsAppClicked(position);
                            }else{
                                listener.onWhatsAppClicked(phnNumPosition);

                            }
                        }else{
                            listener.onWhatsAppClicked(-2);
                        }

                    }else{
                        // Unsaved contacts pass their position directly; in bind this slot is
                        // labelled Save for them.
                        listener.onWhatsAppClicked(position);
                    }

                }
            }else if(v==messageRightLayout) {
                if(listener!=null){
                    swipeMenuLayout.smoothCloseEndMenu();

                    // Message and call both send the position when a number is present and -1
                    // otherwise.
                    if(isPhnNumPresent)
                    {
                        listener.onMessageClicked(position);
                    }else{
                        listener.onMessageClicked(phnNumPosition);

                    }

                }
            }else if(v==callButton) {
                if(listener!=null){
                    if(isPhnNumPresent){
                        listener.onCallClicked(position);
                    }else{
                        listener.onCallClicked(phnNumPosition);
                    }
                }
            }else if(v == spamLeftLayout) {
                // Spam fires only for a non-empty card id; the begin (left) menu is closed first.
                String cardId = readableCursor.getString(readableCursor.getColumnIndex("cardid"));
                if(!TextUtils.isEmpty(cardId)){
                    swipeMenuLayout.smoothCloseBeginMenu();
                    listener.onSpamClicked(cardId);
                }
            }else if(v==inviteRightLayout) {
                // The email may be null or empty and is passed on as it is.
                String email = readableCursor.getString(readableCursor.getColumnIndex("email"));
                swipeMenuLayout.smoothCloseEndMenu();
                listener.onInviteClicked(email);
            }else if(v==deleteLeftLayout) {
                // Delete and block both need a non-empty parent card id and close the end menu,
                // not the begin menu.
                String parentCardId=readableCursor.getString(readableCursor.getColumnIndex("parentcardid"));
                if(!TextUtils.isEmpty(parentCardId)){
                    swipeMenuLayout.smoothCloseEndMenu();
                    listener.onDeleteClicked(parentCardId);
                }
            }else if(v==blockLeftLayout) {
                String parentCardId=readableCursor.getString(readableCursor.getColumnIndex("parentcardid"));
                if(!TextUtils.isEmpty(parentCardId)){
                    swipeMenuLayout.smoothCloseEndMenu();
                    listener.onBlockClicked(parentCardId);
                }
            }else if(v==mutualLayout) {
                // Mutual and the fallback branch call the listener without a null check, unlike
                // the whatsapp, message and call branches.
                listener.onMutualClicked(position);
            }else{
                // Any other registered view, in practice the favourite row layout, reports a plain
                // item click.
                listener.onItemClicked(this.getLayoutPosition());
            }

        }
    }

}
