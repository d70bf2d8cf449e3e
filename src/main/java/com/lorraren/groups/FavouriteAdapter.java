/*
 * Binds the rows of a contacts Cursor to RecyclerView items that have swipe menus, and turns taps
 * on those items into ItemActionListener callbacks. It also gives each position a one-letter
 * section title. The rows come from two handles on one cursor. The cursor passed to bindView feeds
 * most columns. sharedCursor feeds the call icon, the initials and every click, and
 * getSectionTitle and onClick move it to a given position. Each holder's bind resets the views it
 * toggles, because holders are reused across rows. Clicks on spam, invite, delete, block and the
 * item root call the listener without a null check, so setListener must be called before those
 * views can be tapped.
 */
package com.lorraren.groups;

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
 * Adapter over a contacts cursor. getSectionTitle fulfils SectionTitleProvider by returning the
 * title-cased first letter of the row's first or last name.
 */
public class FavouriteAdapter extends CursorRecyclerAdapter implements ContactInfoHelper.SectionTitleProvider{

    /**
     * Receives every click callback from the holders. It is null until setListener is called. Only
     * the whatsapp, message, call, mutual and add-contact branches check it for null.
     */
    private ItemActionListener listener;
    /**
     * Set in bind just before Glide loads it, and only for rows whose pictureurl is non-empty. A
     * value left over from an earlier bind is never read.
     */
    private String pictureUrl;
    /**
     * Holds the same Cursor object that was handed to the superclass. The constructor and
     * swapCursor keep it in sync, and getSectionTitle, bind and onClick read rows from it
     * directly.
     */
    private Cursor sharedCursor;

    /**
     * The same cursor goes to the superclass and to sharedCursor. swapCursor keeps the two
     * pointing at one object from then on.
     */
    public FavouriteAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        sharedCursor = cursor;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type. attachToRoot is false because RecyclerView adds the item
        // view to the parent itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_favourite_swipemenu, parent, false));
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Must be updated before delegating, or sharedCursor would keep pointing at the old cursor
        // once the superclass releases it.
        sharedCursor=newCursor;
        return super.swapCursor(newCursor);
    }

    @Override
    public String getSectionTitle(int position) {
        String currentIndex = "";
        String firstName = "";
        String lastName = "";
        // This repositions the shared sharedCursor as a side effect. The letter is the first character
        // of firstname, or of lastname when firstname is empty, passed through toTitleCase. It is
        // empty when both are empty. For example, firstname "" and lastname "smith" give
        // toTitleCase("s").
        sharedCursor.moveToPosition(position);
        if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("firstname"))) || !TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("lastname")))) {
            if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("firstname")))) {
                // substring(0, 1) cannot fail here because the isEmpty check above guarantees at
                // least one character.
                firstName = sharedCursor.getString(sharedCursor.getColumnIndex("firstname")).substring(0, 1);
            } else if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("lastname")))) {
                lastName = sharedCursor.getString(sharedCursor.getColumnIndex("lastname")).substring(0, 1);
            }

            // firstName and lastName already hold at most one character each, so this picks
            // whichever was set; at most one of them is set.
            if (!TextUtils.isEmpty(firstName)) {
                currentIndex = firstName.substring(0, 1);
            } else if (!TextUtils.isEmpty(lastName)) {
                currentIndex = lastName.substring(0, 1);
            }
        }

        // Receives a single character or an empty string.
        return AppUtils.toTitleCase(currentIndex);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder genericHolder, Cursor cursor) {
        ViewHolder holder = (ViewHolder) genericHolder;
        // Moves the cursor to the position it already reports, so bind reads whichever row the
        // caller left the cursor on.
        cursor.moveToPosition(cursor.getPosition());
        // bind takes most columns from this cursor, but reads nativeName, callingnumber, firstname
        // and lastname from sharedCursor.
        holder.bind(cursor);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Stops any running animation so it does not carry over into the holder's next binding.
        holder.itemView.clearAnimation();
    }

    /**
     * Looks up every child view once in the constructor. bind sets the visibility of each view it
     * toggles on every call, because a reused holder still shows the previous row's state.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameText, companyText, nativeNameText, reportedNameText,deleteText;
        private final ImageView yellowFavouriteImage, pinkFavouriteImage, purpleFavouriteImage
                , profileImage, callImage,spamImage,inviteImage;
        private final SwipeHorizontalMenuLayout swipeMenu;
        private final LinearLayout deleteLayout, spamLayout, whatsappLayout, inviteLayout,
                messageLayout,blockLayout,mutualLayout,addContactLayout;
        private final RelativeLayout favouriteLayout,favouriteRootLayout,profileLayout;
        private final TextView inviteText,mutualText;

        public ViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.textview_name_lname_favourite);
            companyText = view.findViewById(R.id.textview_company_name_favourite);
            nativeNameText = view.findViewById(R.id.textview_native_name);
            reportedNameText = view.findViewById(R.id.textview_name_lname_favourite_reported);
            deleteText = view.findViewById(R.id.textview_recent_delete);

            spamImage = view.findViewById(R.id.imageview_profilepic_favourite_spam);
            profileImage = view.findViewById(R.id.imageview_profilepic_favourite);
            yellowFavouriteImage = view.findViewById(R.id.imageview_favourite_yellow);
            pinkFavouriteImage = view.findViewById(R.id.imageview_favourite_pink);
            purpleFavouriteImage = view.findViewById(R.id.imageview_favourite_purple);
            swipeMenu = view.findViewById(R.id.swipehorizontal_favourite_recent);
            callImage = view.findViewById(R.id.imageview_favourite_call);

            deleteLayout = view.findViewById(R.id.linear_home_contact_swipe_left_delete);
            blockLayout=view.findViewById(R.id.linear_home_contact_swipe_left_block);
            spamLayout = view.findViewById(R.id.linear_home_contact_swipe_left_spam);
            inviteLayout = view.findViewById(R.id.linear_home_contact_swipe_right_invite);
            messageLayout = view.findViewById(R.id.linear_home_contact_swipe_right_message);
            whatsappLayout = view.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            inviteImage = view.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteText = view.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            favouriteLayout= view.findViewById(R.id.relative_favourite_fav);
            favouriteRootLayout=view.findViewById(R.id.relativelayout_favourite);
            mutualLayout=view.findViewById(R.id.linear_mutual);
            addContactLayout=view.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);
            mutualText =  view.findViewById(R.id.textview_mutual);
            profileLayout = view.findViewById(R.id.relative_fav_profile);
        }

        /**
         * A null cursor leaves the holder untouched. After the common fields are filled, the
         * presence of parentcardid chooses between two layouts. That column changes the border,
         * the call icon tint, the name lines and the invite action.
         */
        public void bind(Cursor cursor) {
            if (cursor != null) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String nativeName = cursor.getString(cursor.getColumnIndex("nativeName"));
                String salution = "";
                // For example, "miss" in any casing matches equalsIgnoreCase after title-casing
                // and becomes "Ms.", giving "Ms. john".
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))) {
                    salution = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("salutation"))).trim();
                    if (salution.equalsIgnoreCase("Miss")) {
                        salution = "Ms.";
                    }
                }
                // The space is added even when there is no salutation, so name then starts with a
                // space, such as " john".
                name = salution + " " + name;

                boolean isSearchResult = false;
                String searchSnippet = "";
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet")))) {
                    isSearchResult = true;
                    searchSnippet = cursor.getString(cursor.getColumnIndex("searchSnippet"));
                    // Keeps the first space-separated token that contains both "+91" and "<b>".
                    // For "Call <b>+91</b>98 now" the token "<b>+91</b>98" is kept. When no token
                    // matches, the whole snippet stays.
                    String[] split = searchSnippet.split(" ");
                    for(String s: split){
                        if(s.contains("+91") && s.contains("<b>")){
                            searchSnippet = s;
                            break;
                        }
                    }
                }

                // Each flag stays 0 when its column is null or empty, and getInt is used only once
                // the string form is known to be non-empty.
                int isPersonalCard = 0, isBizCard = 0, isVerifiedBizCard = 0;
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("personalcard")))) {
                    isPersonalCard = cursor.getInt(cursor.getColumnIndex("personalcard"));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("bizcard")))) {
                    isBizCard = cursor.getInt(cursor.getColumnIndex("bizcard"));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("verifiedbizcard")))) {
                    isVerifiedBizCard = cursor.getInt(cursor.getColumnIndex("verifiedbizcard"));
                }
                // This check reads sharedCursor, not the bind argument, and bind never moves sharedCursor,
                // so sharedCursor must already sit on the row being bound. Whatever icon and tint this
                // picks is overwritten further down for rows with no parentcardid.
                if (isPersonalCard != 1 && isBizCard != 1 && isVerifiedBizCard != 1
                        && !TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("nativeName")))) {
                    // Three cases. With no card flag set to 1 and a native name, the plain call
                    // icon shows with no tint. Otherwise a callingnumber gives the call icon in
                    // the call-button color, and without one the lock icon appears. For example,
                    // personalcard 1 with an empty callingnumber gives the lock icon.
                    callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callImage.clearColorFilter();
                } else if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("callingnumber")))) {
                    callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callImage.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                } else {
                    callImage.setImageResource(R.drawable.ic_vector_call_lock);
                    callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                }

                // The name goes through formatDomainHtml and is then parsed as HTML, so any tags
                // it holds are rendered rather than shown.
                nameText.setText(Html.fromHtml(AppUtils.formatDomainHtml(AppUtils.toTitleCase(name))));
                nameText.setVisibility(View.VISIBLE);
                String companyName = cursor.getString(cursor.getColumnIndex("companyname"));


                // All swipe actions are made visible and the invite action is set back to the
                // email icon and label. The no-parentcardid branch below changes them, and a
                // recycled holder would otherwise keep those changes.
                blockLayout.setVisibility(View.VISIBLE);
                spamLayout.setVisibility(View.VISIBLE);
                whatsappLayout.setVisibility(View.VISIBLE);
                messageLayout.setVisibility(View.VISIBLE);
                inviteLayout.setVisibility(View.VISIBLE);
                addContactLayout.setVisibility(View.VISIBLE);
                inviteImage.setImageResource(R.drawable.ic_vector_mail);
                inviteText.setText(context.getResources().getString(R.string.text_email));

                // In search results the company line shows the chosen snippet on one line, with
                // its matches bolded by highlightBold. The company line is hidden when the snippet
                // is empty.
                if (isSearchResult) {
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
                    nativeNameText.setText(AppUtils.toTitleCase(nativeName));
                    nativeNameText.setVisibility(View.VISIBLE);
                } else {
                    nativeNameText.setVisibility(View.GONE);
                }

                // Values starting with "content" or "http" are used as they are ("http" also
                // covers "https"). Any other value is treated as a file name and appended to a
                // fixed base address.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) {
                    if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("content")) {
                        pictureUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")) {
                        pictureUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else {
                        pictureUrl = "https://cdn.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }
                    // Caches both the source and the resized image, shows the default photo while
                    // loading and on failure, and crops the image to a circle.
                    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo)
                            .centerCrop().circleCrop();
                    Glide.with(context).load(pictureUrl).apply(options).into(profileImage);
                } else {
                    String profileShortName = "";
                    // Initials come from sharedCursor. For example, "anna" and "lee" give "al",
                    // which is upper-cased below to "AL". Only "lee" gives "l". With both names
                    // empty, the first character of the title-cased nativeName is used.
                    String firstName = sharedCursor.getString(sharedCursor.getColumnIndex("firstname"));
                    String lastName = sharedCursor.getString(sharedCursor.getColumnIndex("lastname"));
                    if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                            profileShortName = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("nativeName"))).substring(0, 1);
                        }
                    } else {
                        if (!TextUtils.isEmpty(firstName)) {
                            profileShortName = firstName.substring(0, 1);
                        }
                        if (!TextUtils.isEmpty(lastName)) {
                            if (!TextUtils.isEmpty(profileShortName)) {
                                profileShortName = profileShortName + lastName.substring(0, 1);
                            } else {
                                profileShortName = lastName.substring(0, 1);
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(profileShortName)) {
                        String profileShortName1 = profileShortName.toUpperCase();
                        // The letter avatar is drawn on a partly transparent gray, argb(100, 156,
                        // 156, 156).
                        LetterAvatarFactory letterAvatar = LetterAvatarFactory.builder().
                                build(profileShortName1, Color.argb(100, 156, 156, 156));
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(letterAvatar)
                                .error(letterAvatar);
                        // The avatar is set as both the placeholder and the error drawable of this
                        // request.
                        Glide.with(context).load("").apply(options).into(profileImage);
                    } else {
                        // With no picture and no initials, the default photo is set directly,
                        // without Glide.
                        profileImage.setImageResource(R.drawable.profile_photo);

                    }
                }

                int commonFriendsCount = 0;
                // The count is parsed only when the column is non-empty. A non-numeric value makes
                // parseInt throw NumberFormatException.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))) {
                    commonFriendsCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                }
                if (commonFriendsCount > 0) {
                    mutualLayout.setVisibility(View.VISIBLE);
                    // For example, 3 gives "3 " followed by the mutual_connections string.
                    mutualText.setText(commonFriendsCount +" "+context.getString(R.string.mutual_connections));
                } else {
                    mutualLayout.setVisibility(View.GONE);
                }


                // All three coloured images are hidden before the branch below, so no row shows
                // them whatever it had before.
                yellowFavouriteImage.setVisibility(View.GONE);
                pinkFavouriteImage.setVisibility(View.GONE);
                purpleFavouriteImage.setVisibility(View.GONE);

                // With a parentcardid, the row gets a green border and keeps the call icon, spam
                // action and text chosen above.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid")))) {
                    purpleFavouriteImage.setVisibility(View.GONE);
                    pinkFavouriteImage.setVisibility(View.GONE);
                    yellowFavouriteImage.setVisibility(View.GONE);
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);
                } else {
                    // Without a parentcardid the spam action is hidden and the border turns gray.
                    // The call icon is replaced with the unlocked icon in the lock color, which
                    // overrides the choice made earlier. The name line shows nativeName instead of
                    // the formatted name.
                    spamLayout.setVisibility(View.GONE);

                    callImage.setVisibility(View.VISIBLE);
                    whatsappLayout.setVisibility(View.VISIBLE);
                    purpleFavouriteImage.setVisibility(View.GONE);
                    yellowFavouriteImage.setVisibility(View.GONE);
                    pinkFavouriteImage.setVisibility(View.GONE);
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);
                    callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                        nameText.setText(cursor.getString(cursor.getColumnIndex("nativeName")));
                        nameText.setVisibility(View.VISIBLE);
                    } else {
                        nameText.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("number")))) {
                        // The number takes the second line, which otherwise holds the native name.
                        nativeNameText.setText(cursor.getString(cursor.getColumnIndex("number")));
                        nativeNameText.setVisibility(View.VISIBLE);
                    } else {
                        nativeNameText.setVisibility(View.GONE);
                    }

                    nameText.setTextColor(ContextCompat.getColor(context, R.color.colorFontBlack));

                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("number")))) {
                        companyText.setText(cursor.getString(cursor.getColumnIndex("number")));
                        companyText.setVisibility(View.VISIBLE);
                    } else {
                        companyText.setVisibility(View.GONE);
                    }
                    inviteLayout.setVisibility(View.VISIBLE);
                    companyText.setVisibility(View.GONE);
                    // The invite action switches from the email icon set above to the invite icon.
                    inviteImage.setImageResource(R.drawable.ic_vector_invite);
                    inviteImage.setVisibility(View.VISIBLE);
                    // A value of "true" in any casing shows the invited label, and any other
                    // non-empty value shows the invite label. An empty value keeps the email label
                    // set earlier in bind.
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("isInvited")))) {
                        if (cursor.getString(cursor.getColumnIndex("isInvited")).equalsIgnoreCase("true")) {
                            inviteText.setText(context.getResources().getString(R.string.text_invited));
                        } else {
                            inviteText.setText(context.getResources().getString(R.string.text_invite));
                        }
                    }
                    blockLayout.setVisibility(View.VISIBLE);
                }

                // Only the exact string "1" shows the spam marker and the reported-name text.
                // Null, empty or any other value hides them.
                String isDisplayJunk= cursor.getString(cursor.getColumnIndex("isdisplayjunk"));
    // The delete label is set on every bind.
    deleteText.setText("Remove");

                if(isDisplayJunk!=null && isDisplayJunk.equals("1")) {
                    spamImage.setVisibility(View.VISIBLE);
                    reportedNameText.setVisibility(View.VISIBLE);

                }else {
                    spamImage.setVisibility(View.GONE);
                    reportedNameText.setVisibility(View.GONE);
                }


                // Ten views route their taps to this holder's onClick. The listeners are set again
                // on each bind, and the swipe menu itself gets none.
                messageLayout.setOnClickListener(this);
                whatsappLayout.setOnClickListener(this);
                spamLayout.setOnClickListener(this);
                inviteLayout.setOnClickListener(this);
                callImage.setOnClickListener(this);
                deleteLayout.setOnClickListener(this);
                blockLayout.setOnClickListener(this);
                favouriteRootLayout.setOnClickListener(this);
                mutualLayout.setOnClickListener(this);
                addContactLayout.setOnClickListener(this);
            }
        }

        /**
         * Sends each tapped view to its own callback. whatsapp, message and call pass the
         * position, or a negative code when no number is usable. Spam and block pass card ids read
         * from the cursor. Any other view, which among the registered ones is favouriteRootLayout,
         * goes to onItemClicked with the layout position.
         */
        @Override
        public void onClick(View view) {
            // This cursor is read without being moved. When it is the same object as sharedCursor,
            // the move below puts it on the tapped row too.
            Cursor cursor = getCursor();
            // The layout position is the index RecyclerView currently shows for this holder. It is
            // passed on as the position in most callbacks.
            int pos = getLayoutPosition();
            // The row is re-read from sharedCursor at the holder's current position at click time, so
            // the result follows later cursor swaps. Moving sharedCursor here also changes the row
            // that getSectionTitle and bind read from it.
            sharedCursor.moveToPosition(pos);
            // The row counts as having no usable number only when callingnumber is empty and
            // either number or nativeName is empty. For example, an empty callingnumber with
            // number "123" and an empty nativeName gives false. The same row with nativeName set
            // gives true.
            boolean callingNumber = true;
            if (TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("callingnumber")))
                    && (TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("number"))) ||
                    TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("nativeName"))))) {
                callingNumber = false;
            }
            // -1: no usable number, -2: WhatsApp not installed
            if (view == whatsappLayout) {
                if (listener != null) {
                    swipeMenu.smoothCloseEndMenu();

                    // isAppInstalled receives the package name "com.whatsapp".
                    if (AppUtils.isAppInstalled(context, "com.whatsapp")) {
                        //send only when user has whatsapp
                        if (callingNumber) {
                            listener.onWhatsappClicked(pos);
                        } else {
                            listener.onWhatsappClicked(-1);
                        }
                    } else {
                        listener.onWhatsappClicked(-2);
                    }
                }
            } else if (view == messageLayout) {
                if (listener != null) {
                    swipeMenu.smoothCloseEndMenu();
                    if (callingNumber) {
                        listener.onMessageClicked(pos);
                    } else {
                        listener.onMessageClicked(-1);
                    }
                }
            } else if (view == callImage) {

                if (listener != null) {
                    if (callingNumber) {
                        listener.onCallClicked(pos);
                    } else {
                        listener.onCallClicked(-1);
                    }
                }
            }  else if (view == spamLayout) {
                // The spam callback fires only for a non-empty cardid. Spam is the only action
                // that closes the begin menu, while the others close the end menu.
                String pid = cursor.getString(cursor.getColumnIndex("cardid"));
                if (!TextUtils.isEmpty(pid)) {
                    swipeMenu.smoothCloseBeginMenu();
                    listener.onSpamMarked(pid);
                }
            } else if (view == inviteLayout) {
                swipeMenu.smoothCloseEndMenu();
                listener.onInviteClicked(pos);
            } else if (view == deleteLayout) {
                swipeMenu.smoothCloseEndMenu();
                listener.onDeleteClicked(pos);
            } else if (view == blockLayout) {
                // Both ids are passed as read, so parentCardId may be null or empty for rows that
                // lack one.
                String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                String cardid = cursor.getString(cursor.getColumnIndex("cardid"));
                swipeMenu.smoothCloseEndMenu();
                listener.onBlockContact(parentCardId, cardid);
            } else if (view == mutualLayout) {
                // Unlike the other swipe actions, this reports the tap without closing the menu.
                if (listener != null)
                    listener.onMutualClicked(pos);
            }else if(view==addContactLayout){
                // Closes the end menu before reporting, like the whatsapp and message actions.
                if (listener != null) {
                    swipeMenu.smoothCloseEndMenu();
                    listener.onAddContactClicked(pos);
                }
            }else
                listener.onItemClicked(getLayoutPosition());
        }

    }

    /**
     * Replaces any earlier listener. Passing null disables only the click branches that check for
     * it.
     */
    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Positions are layout positions from the holder. onWhatsappClicked, onMessageClicked and
     * onCallClicked may receive -1 instead, and onWhatsappClicked may also receive -2.
     */
    public interface ItemActionListener {
        void onItemClicked(int position);

        /**
         * Always gets a non-empty cardid, because the caller checks it first.
         */
        void onSpamMarked(String cardId);

        /**
         * pCardId is the raw parentcardid column and may be null or empty, while cardId is the
         * row's cardid column.
         */
        void onBlockContact(String pCardId,String cardId);

        void onWhatsappClicked(int position);

        void onMessageClicked(int position);

        /**
         * Fired from the call icon, which has no swipe menu to close.
         */
        void onCallClicked(int position);

        /**
         * Fired after the end menu starts closing. The adapter does not change its cursor itself.
         */
        void onDeleteClicked(int position);
        void onAddContactClicked(int position);

        void onInviteClicked(int position);

        void onMutualClicked(int position);



    }
}
