/*
 * Shows favourite contacts from a database cursor as swipeable rows and reports row actions to a
 * FavouriteActionListener. The adapter keeps its own cursor field in step with the base class
 * through the constructor and swapCursor; getSectionTitle, bind and onClick move or read that
 * field by position and look columns up by name. bindView hands each row to
 * FavouriteViewHolder.bind. bind fills the names, the photo or letter avatar, the search
 * highlight, the mutual count and the swipe menu items, then registers the holder as click
 * listener on its views. onClick turns a tap into a listener call, passing the row position or a
 * negative code when a number or app is missing. setListener has to be called before rows are
 * tapped, since several click branches use the listener without a null check.
 */
package com.lorraren.favourite;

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
 * Adapter to show list of favourite contacts
 */
public class FavouriteAdapter extends CursorRecyclerAdapter implements ContactInfoHelper.SectionTitleProvider {

    /**
     * Own reference to the current cursor, kept equal to the base class cursor by swapCursor.
     * getSectionTitle, bind and onClick read it by position.
     */
    private Cursor cursor;
    /**
     * Photo address built in bind; one field shared by all holders and overwritten on each bind
     * that has a pictureurl.
     */
    private String photoUrl;
    /**
     * Receives every tap from FavouriteViewHolder.onClick; null until setListener is called.
     */
    private FavouriteActionListener listener;

    //<editor-fold defaultstate="collapsed" desc="FavouriteAdapter">
    public FavouriteAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.cursor = cursor;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="onCreateViewHolder">
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Every row inflates the same swipe-menu layout, so the view type argument is not read.
        View photoLV =  LayoutInflater.from(context).inflate(R.layout.fragment_favourite_swipemenu, viewGroup, false);
        return new FavouriteViewHolder(photoLV);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="swapCursor">
    public Cursor swapCursor(Cursor cursor) {
        // Stored before delegating so that the field and the base class hold the same cursor when
        // the next bind or click reads it.
        this.cursor = cursor;
        return super.swapCursor(cursor);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="getSectionTitle">
    @Override
    public String getSectionTitle(int position) {

        String initials = "";
        String firstIntial = "";
        String lastInital = "";

        // Moves the shared field cursor, so any later reader that depends on its position has to
        // move it again.
        cursor.moveToPosition(position);
        // Only one initial is kept: the first letter of firstname, or of lastname when firstname
        // is empty. For firstname "anna" and lastname "smith" the result is toTitleCase("a"); when
        // both are empty it is toTitleCase("").
        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("firstname"))) || !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("lastname")))) {
            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("firstname"))))
                firstIntial = cursor.getString(cursor.getColumnIndex("firstname")).substring(0, 1);
            else if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("lastname"))))
                lastInital = cursor.getString(cursor.getColumnIndex("lastname")).substring(0, 1);

            if(!TextUtils.isEmpty(firstIntial))
                initials += firstIntial.substring(0,1);
            else if(!TextUtils.isEmpty(lastInital))
                initials += lastInital.substring(0,1);
        }

        return AppUtils.toTitleCase(initials);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="bindView">
    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {

        FavouriteViewHolder favouriteViewHolder = (FavouriteViewHolder) viewHolder;
        // Re-positions the passed cursor at its own current row before bind reads it in place.
        int position = cursor.getPosition();
        cursor.moveToPosition(position);

        favouriteViewHolder.bind(cursor);
    }
    //</editor-fold>

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any running animation on a row that leaves the window, so a recycled view starts
        // without it.
        holder.itemView.clearAnimation();
    }

    //<editor-fold defaultstate="collapsed" desc="setListener">
    public void setListener(FavouriteActionListener listener) {
        // Replaces any earlier listener; one listener serves every row.
        this.listener = listener;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="class FavouriteViewHolder implements View.OnClickListener">
    public class FavouriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Views are looked up once per inflated row in the constructor and then reused on every
         * bind of this holder.
         */
        private final TextView nameView, companyView, nativeNameView, reportedNameView, deleteTextView, mutualTextView, inviteTextView;
        private final ImageView photoView, spamPhotoView, yellowFlagView, pinkFlagView, purpleFlagView, callButton, deleteButton, inviteIcon;
        private final LinearLayout leftDeleteLayout, leftBlockLayout, leftSpamLayout, rightInviteLayout, rightMessageLayout, rightWhatsappLayout, leftAddContactLayout,
                mutualLayout;
        private final RelativeLayout favouriteLayout, rootLayout, profileLayout;
        private final SwipeHorizontalMenuLayout swipeLayout;

        public FavouriteViewHolder(final View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.textview_name_lname_favourite);
            companyView = (TextView) view.findViewById(R.id.textview_company_name_favourite);
            nativeNameView = (TextView) view.findViewById(R.id.textview_native_name);
            reportedNameView = (TextView) view.findViewById(R.id.textview_name_lname_favourite_reported);
            deleteTextView = (TextView) view.findViewById(R.id.textview_recent_delete);
            photoView = (ImageView) view.findViewById(R.id.imageview_profilepic_favourite);
            spamPhotoView = (ImageView) view.findViewById(R.id.imageview_profilepic_favourite_spam);
            yellowFlagView = (ImageView) view.findViewById(R.id.imageview_favourite_yellow);
            pinkFlagView = (ImageView) view.findViewById(R.id.imageview_favourite_pink);
            purpleFlagView = (ImageView) view.findViewById(R.id.imageview_favourite_purple);
            swipeLayout = (SwipeHorizontalMenuLayout) view.findViewById(R.id.swipehorizontal_favourite_recent);
            callButton = (ImageView) view.findViewById(R.id.imageview_favourite_call);
            deleteButton = (ImageView) view.findViewById(R.id.imageview_swipe_delete);
            leftDeleteLayout = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_left_delete);
            leftBlockLayout = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_left_block);
            leftSpamLayout = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_left_spam);
            rightInviteLayout = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_right_invite);
            rightMessageLayout = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_right_message);
            rightWhatsappLayout = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            leftAddContactLayout = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);
            inviteIcon = (ImageView) view.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteTextView = (TextView) view.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            favouriteLayout = (RelativeLayout) view.findViewById(R.id.relative_favourite_fav);
            rootLayout = (RelativeLayout) view.findViewById(R.id.relativelayout_favourite);
            mutualLayout = (LinearLayout) view.findViewById(R.id.linear_mutual);
            mutualTextView = (TextView) view.findViewById(R.id.textview_mutual);
            profileLayout = (RelativeLayout) view.findViewById(R.id.relative_fav_profile);
        }

        //<editor-fold defaultstate="collapsed" desc="bind">
        public void bind(final Cursor cursor) {

            // With a null cursor nothing is changed, and the row keeps what its last bind set.
            if(cursor != null) {

                leftAddContactLayout.setVisibility(View.VISIBLE);
                String name = "";
                String nativeName = "";
                String salutation = "";
                String bigHighLightText = "";
                int commonFriends = 0;
                boolean isHighLightPresent = false;
                int isPersonalCard = 0;
                int isBusinessCard = 0;
                int isVerifiedBusinessCard = 0;

                name = cursor.getString(cursor.getColumnIndex("name"));
                nativeName = cursor.getString(cursor.getColumnIndex("nativeName"));

                // The salutation is title-cased and trimmed, and "Miss" in any letter case becomes
                // "Ms.". The result is put in front of the name with one space.
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation"))))
                    salutation = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("salutation"))).trim();
                if(salutation.equalsIgnoreCase("Miss"))
                    salutation = "Ms.";
                name = salutation+ " "+name;

                // A search snippet takes the place of the company line. The first word containing
                // both "+91" and "<b>" is used; otherwise the whole snippet is used. For "Ravi
                // <b>+91</b>" the second word is chosen.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet")))) {
                    String highlightedText = cursor.getString(cursor.getColumnIndex("searchSnippet"));
                    bigHighLightText = highlightedText;
                    // Prefer the highlighted phone number term from the snippet
                    String[] term = highlightedText.split(" ");
                    for (String word : term) {
                        if (word.contains("+91") && word.contains("<b>")) {
                            bigHighLightText = word;
                            break;
                        }
                    }
                    isHighLightPresent = true;
                }

                // Each card flag stays 0 unless its column holds text; only the value 1 matters in
                // the icon choice below.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("personalcard"))))
                    isPersonalCard = cursor.getInt(cursor.getColumnIndex("personalcard"));

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("bizcard"))))
                    isBusinessCard = cursor.getInt(cursor.getColumnIndex("bizcard"));

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("verifiedbizcard"))))
                    isVerifiedBusinessCard = cursor.getInt(cursor.getColumnIndex("verifiedbizcard"));

                // The call icon is untinted when none of the three flags is 1 and the row has a
                // nativeName. Otherwise it is a tinted call icon when callingnumber is set, or a
                // locked icon when it is not. These checks read the adapter field cursor, not the
                // parameter, and the branch for rows without parentcardid later overrides the
                // tint.
                if (isPersonalCard != 1 && isBusinessCard != 1 && isVerifiedBusinessCard != 1 &&
                        !TextUtils.isEmpty(FavouriteAdapter.this.cursor.getString(FavouriteAdapter.this.cursor.getColumnIndex("nativeName")))) {
                    callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callButton.clearColorFilter();
                } else {
                    if (!TextUtils.isEmpty(FavouriteAdapter.this.cursor.getString(FavouriteAdapter.this.cursor.getColumnIndex("callingnumber")))) {
                        callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                        callButton.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                    } else {
                        callButton.setImageResource(R.drawable.ic_vector_call_lock);
                        callButton.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                    }
                }

                nameView.setText(Html.fromHtml(AppUtils.formatDomainHtml(AppUtils.toTitleCase(name))));
                final String companyName = cursor.getString(cursor.getColumnIndex("companyname"));

                // These swipe items are reset to visible on every bind because the branch below
                // hides some of them and holders are reused.
                deleteButton.setImageResource(R.drawable.ic_vector_unfavorite_all);
                leftBlockLayout.setVisibility(View.VISIBLE);
                leftSpamLayout.setVisibility(View.VISIBLE);
                rightWhatsappLayout.setVisibility(View.VISIBLE);
                rightMessageLayout.setVisibility(View.VISIBLE);
                rightInviteLayout.setVisibility(View.VISIBLE);
                inviteIcon.setImageResource(R.drawable.ic_vector_mail);
                inviteTextView.setText(context.getResources().getString(R.string.text_email));

                // Company line priority: search highlight first, then companyname, else hidden.
                if(isHighLightPresent) {
                    if(!TextUtils.isEmpty(bigHighLightText)) {
                        companyView.setSingleLine(true);
                        companyView.setText(Html.fromHtml(AppUtils.highlightBold(bigHighLightText)));
                        companyView.setVisibility(View.VISIBLE);
                    } else {
                        companyView.setVisibility(View.GONE);
                    }
                } else if(companyName != null && !companyName.isEmpty()) {
                    companyView.setText(companyName);
                    companyView.setVisibility(View.VISIBLE);
                } else {
                    companyView.setVisibility(View.GONE);
                }

                if(nativeName != null && !nativeName.isEmpty()) {
                    nativeNameView.setText(nativeName);
                    nativeNameView.setVisibility(View.VISIBLE);
                } else {
                    nativeNameView.setVisibility(View.GONE);
                }

                // A pictureurl that starts with neither "http" nor "content" is treated as a file
                // name and appended to a fixed thumbnail base address.
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) {

                    if(!cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")
                            && !cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("content")) {
                        photoUrl = "https://app.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else {
                        photoUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }

                    // Content URIs load with no disk cache and no placeholder. Other addresses
                    // keep the fetched data in the disk cache and show the default photo while
                    // loading. Both kinds are cropped to a circle.
                    if(photoUrl.startsWith("content")) {
                        RequestOptions options = new RequestOptions();
                        options = options.diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.profile_photo).centerCrop().circleCrop();
                        Glide.with(context).load(photoUrl).apply(options).into(photoView);
                    } else {
                        RequestOptions options = new RequestOptions();
                        options = options.diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();
                        Glide.with(context).load(photoUrl).apply(options).into(photoView);
                    }
                } else {
                    // Without a picture, the avatar shows initials. Firstname "ravi" and lastname
                    // "kumar" give "RK"; when both names are empty it uses the first letter of the
                    // title-cased nativeName; with no letter at all it shows the default photo.
                    String letter = "";

                    String firstName = FavouriteAdapter.this.cursor.getString(FavouriteAdapter.this.cursor.getColumnIndex("firstname"));
                    String lName = FavouriteAdapter.this.cursor.getString(FavouriteAdapter.this.cursor.getColumnIndex("lastname"));
                    if(TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lName)) {
                        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName"))))
                            letter = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("nativeName"))).substring(0,1);
                    } else {
                        if(!TextUtils.isEmpty(firstName))
                            letter = firstName.substring(0,1);
                        if(!TextUtils.isEmpty(lName)) {
                            if(!TextUtils.isEmpty(letter))
                                letter += lName.substring(0,1);
                            else
                                letter = lName.substring(0,1);
                        }
                    }
                    if(!TextUtils.isEmpty(letter)) {
                        String letters = letter.toUpperCase();
                        // The grey letter drawable serves as both placeholder and error for the
                        // load below.
                        LetterAvatarFactory letterAvatarFactory = LetterAvatarFactory.builder().build(letters, Color.argb(100, 156, 156, 156));
                        RequestOptions options = new RequestOptions();
                        options = options.diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(letterAvatarFactory).error(letterAvatarFactory);
                        Glide.with(context).load("").apply(options).into(photoView);
                    } else
                        photoView.setImageResource(R.drawable.profile_photo);
                }

                // A commonfrinedsCount that is not a whole number makes parseInt throw out of
                // bind; an empty value or zero hides the mutual line.
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))) {
                    commonFriends = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                }
                if(commonFriends > 0) {
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualTextView.setText(commonFriends + " " + context.getString(R.string.mutual_connections));
                } else {
                    mutualLayout.setVisibility(View.GONE);
                }

                // All three flags end hidden on every path through the code below.
                yellowFlagView.setVisibility(View.GONE);
                pinkFlagView.setVisibility(View.GONE);
                purpleFlagView.setVisibility(View.GONE);

                // A row with parentcardid gets the green border. A row without one is redrawn: the
                // spam item is hidden, nativeName becomes its only name, number goes in the
                // company line, and the invite item is shown with its invited state.
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid")))) {
                    purpleFlagView.setVisibility(View.GONE);
                    pinkFlagView.setVisibility(View.GONE);
                    yellowFlagView.setVisibility(View.GONE);
                    nameView.setVisibility(View.VISIBLE);
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);
                } else {
                    leftSpamLayout.setVisibility(View.GONE);
                    callButton.setVisibility(View.VISIBLE);
                    rightWhatsappLayout.setVisibility(View.VISIBLE);
                    purpleFlagView.setVisibility(View.GONE);
                    yellowFlagView.setVisibility(View.GONE);
                    pinkFlagView.setVisibility(View.GONE);
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);
                    callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callButton.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                    if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                        nameView.setText(cursor.getString(cursor.getColumnIndex("nativeName")));
                        nameView.setVisibility(View.VISIBLE);
                    } else {
                        nameView.setVisibility(View.GONE);
                    }

                    nameView.setTextColor(ContextCompat.getColor(context, R.color.colorFontBlack));
                    if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("number")))) {
                        companyView.setText(cursor.getString(cursor.getColumnIndex("number")));
                        companyView.setVisibility(View.VISIBLE);
                    } else {
                        companyView.setVisibility(View.GONE);
                    }
                    rightInviteLayout.setVisibility(View.VISIBLE);
                    nativeNameView.setVisibility(View.GONE);
                    inviteIcon.setImageResource(R.drawable.ic_vector_invite);
                    inviteIcon.setVisibility(View.VISIBLE);

                    // An empty isInvited leaves the label set earlier in this bind; only "true",
                    // in any letter case, shows the invited text.
                    if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("isInvited")))) {
                        if (cursor.getString(cursor.getColumnIndex("isInvited")).equalsIgnoreCase("true"))
                            inviteTextView.setText(context.getResources().getString(R.string.text_invited));
                        else
                            inviteTextView.setText(context.getResources().getString(R.string.text_invite));
                    }
                    leftBlockLayout.setVisibility(View.VISIBLE);
                }

                // Only the exact string "1" marks the row as reported; null or any other value
                // hides both markers.
                String isDisplayJunk = cursor.getString(cursor.getColumnIndex("isdisplayjunk"));
                if(isDisplayJunk != null && isDisplayJunk.equals("1")) {
                    spamPhotoView.setVisibility(View.VISIBLE);
                    reportedNameView.setVisibility(View.VISIBLE);
                } else {
                    spamPhotoView.setVisibility(View.GONE);
                    reportedNameView.setVisibility(View.GONE);
                }

                deleteTextView.setText(context.getString(R.string.text_unfavourite));
                // The holder handles all of these clicks itself, and onClick tells them apart by
                // view identity.
                rightMessageLayout.setOnClickListener(this);
                rightWhatsappLayout.setOnClickListener(this);
                leftAddContactLayout.setOnClickListener(this);
                leftSpamLayout.setOnClickListener(this);

                rightInviteLayout.setOnClickListener(this);
                callButton.setOnClickListener(this);
                leftDeleteLayout.setOnClickListener(this);
                leftBlockLayout.setOnClickListener(this);
                rootLayout.setOnClickListener(this);
                mutualLayout.setOnClickListener(this);

            }
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="onClick">
        @Override
        public void onClick(View view) {

            // Two cursors are used here: the one from getCursor(), and the adapter field, which is
            // moved to the tapped row before the number check.
            Cursor cursor = getCursor();
            final int position = getLayoutPosition();
            boolean hasNumber = false;

            FavouriteAdapter.this.cursor.moveToPosition(position);

            // A row counts as having a number when callingnumber is set, or when both number and
            // nativeName are set.
            if(!TextUtils.isEmpty(FavouriteAdapter.this.cursor.getString(FavouriteAdapter.this.cursor.getColumnIndex("callingnumber"))) || (
                    !TextUtils.isEmpty(FavouriteAdapter.this.cursor.getString(FavouriteAdapter.this.cursor.getColumnIndex("number")))
                            && !TextUtils.isEmpty(FavouriteAdapter.this.cursor.getString(FavouriteAdapter.this.cursor.getColumnIndex("nativeName"))))) {
                hasNumber = true;
            }

            // The listener gets -2 when isAppInstalled reports the package missing, -1 when the
            // row has no number, and otherwise the position. The menu is closed only when a
            // listener exists.
            if(view == rightWhatsappLayout) {

                if(listener != null) {
                    swipeLayout.smoothCloseEndMenu();
                    if(AppUtils.isAppInstalled(context, "com.whatsapp")) {
                        if(hasNumber) {
                            listener.onWhatsappClick(position);
                        } else {
                            listener.onWhatsappClick(-1);
                        }
                    } else {
                        listener.onWhatsappClick(-2);
                    }

                }
            } else if(view == rightMessageLayout) {

                if(listener != null) {
                    swipeLayout.smoothCloseEndMenu();
                    // Same code as above: -1 stands for a row with no number.
                    if(hasNumber) {
                        listener.onMessageClick(position);
                    } else {
                        listener.onMessageClick(-1);
                    }
                }
            } else if(view == callButton) {

                if(listener != null) {
                    if(hasNumber) {
                        listener.onCallClick(position);
                    } else {
                        listener.onCallClick(-1);
                    }
                }

            } else if(view == leftSpamLayout) {
                // Spam needs a non-empty cardid from getCursor(); without one nothing happens and
                // the menu stays open.
                String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
                if(!TextUtils.isEmpty(cardId)) {
                    swipeLayout.smoothCloseBeginMenu();
                    listener.onSpamClick(cardId);
                }
            } else if(view == leftAddContactLayout) {

                // The add-contact, invite, delete, spam and block branches call the listener
                // without checking it for null.
                swipeLayout.smoothCloseEndMenu();
                if(hasNumber) {
                    listener.onAddContactClick(position);
                } else {
                    listener.onAddContactClick(-1);
                }
            } else if(view == rightInviteLayout) {

                swipeLayout.smoothCloseEndMenu();
                listener.onInviteClick(position);
            } else if(view == leftDeleteLayout) {
                swipeLayout.smoothCloseEndMenu();
                listener.onDeleteClick(position);
            } else if(view == leftBlockLayout) {
                // Block passes both ids as they are read, null included.
                String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
                swipeLayout.smoothCloseEndMenu();
                listener.onBlockClick(parentCardId, cardId);
            } else if(view == mutualLayout) {
                if(listener != null)
                    listener.onMutualClick(position);
            } else {
                // Any other registered view, which leaves rootLayout, opens the row at its current
                // layout position.
                listener.onRowClick(getLayoutPosition());
            }
        }
        //</editor-fold>
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="interface FavouriteActionListener">
    public interface FavouriteActionListener {
        /**
         * Position arguments are layout positions. The number-based actions may get -1 for a row
         * with no number, and onWhatsappClick may also get -2 for a missing app.
         */
        void onRowClick(int position);
        void onSpamClick(String spamCardId);
        void onBlockClick(String parentCardId, String cardId);
        void onWhatsappClick(int position);
        void onMessageClick(int position);
        void onCallClick(int position);
        void onDeleteClick(int position);
        void onInviteClick(int position);
        void onMutualClick(int position);
        void onAddContactClick(int position);
    }
    //</editor-fold>
}
