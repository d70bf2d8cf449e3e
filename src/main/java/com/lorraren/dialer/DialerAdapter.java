/*
 * Feeds a RecyclerView of dialer rows from a Cursor and adds one extra row at the end that offers
 * to create a new contact or add the number to an existing one. swapCursor records the column
 * indices once and keeps the cursor for click handling. bindView hands each cursor row to
 * DialerViewHolder.bindRow, which fills in the name, number, company, avatar, mutual count and
 * junk marker. bindRow also shows or hides the swipe actions, depending on whether the row has a
 * parent card id and whether that id matches the one saved in preferences. Taps are sent to
 * whichever listener the host registered through the setters, with the row position, or with -1 or
 * -2 in its place for some actions. The adapter also remembers the last bound holder so that
 * resetSwipeMenus can close its menus.
 */
package com.lorraren.dialer;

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
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;
import com.lorraren.homelisting.ContactCursorAdapter;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

/**
 * Positions below getItemCount() - 1 are cursor rows bound through DialerViewHolder, and the last
 * position is the unknown-number row, which never reads the cursor.
 */
public class DialerAdapter extends CursorRecyclerAdapter {

    /**
     * Opened from the file named by R.string.pref_name; bindRow reads the card id stored under
     * R.string.prefParentCardId from it to decide which swipe actions a row offers.
     */
    private final SharedPreferences preferences;
    /**
     * Cast from the application context, so construction throws ClassCastException if the
     * application object is not a MyApplication.
     */
    public MyApplication app;

    /**
     * Each listener field may stay null; every click path checks for null first and then does
     * nothing, not even closing the swipe menu.
     */
    private ItemClickListener itemClickListener;
    private CallListener callListener;
    private MutualClickListener mutualClickListener;
    private DeleteListener deleteListener;
    private AddContactListener addContactListener;
    private BlockListener blockListener;
    private NewContactListener newContactListener;
    private SpamListener spamListener;
    /**
     * Set by swapCursor and read only by DialerViewHolder.onClick, which moves it to the clicked
     * layout position and reads columns by name.
     */
    private Cursor boundCursor;
    private InviteListener inviteListener;
    private MessageClickListener messageListener;
    private WhatsAppClickListener whatsAppListener;
    /**
     * Overwritten on every bindView call, so it refers only to the most recently bound row, not to
     * every row on screen.
     */
    DialerViewHolder activeHolder;

    /**
     * The inherited context field is used throughout for inflating layouts, reading resources and
     * loading images.
     */
    public DialerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        app = (MyApplication) context.getApplicationContext();

    }


    // One extra row at the end for the unknown-number actions
    @Override
    public int getItemCount() {
        // With no cursor rows the list still has one item, the unknown-number row at position 0.
        return super.getItemCount() + 1;
    }

    /**
     * The cursor's current position becomes the row position that bindRow's click listener
     * captures. Holders of any other type, including the unknown-number row passed here with a
     * null cursor, are left untouched.
     */
    @Override
    protected void bindView(final RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof DialerViewHolder) {
            activeHolder = (DialerViewHolder) holder;
            cursor.moveToPosition(cursor.getPosition());
            activeHolder.bindRow(holder.itemView, cursor, cursor.getPosition());
        }
    }

    /**
     * Closes both menus of activeHolder only; other rows keep any open menu. Does nothing before
     * the first row is bound.
     */
    public void resetSwipeMenus() {
        if (null != activeHolder) {
            activeHolder.resetSwipeMenu();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Must agree with getItemViewType(int). Type 0 is a cursor row, and every other value gets the
        // unknown-number layout.
        if (viewType == 0) {
            // The row layout must contain every id that DialerViewHolder looks up, since its
            // constructor calls setOnClickListener on them without null checks.
            return new DialerViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_dialer_row, parent, false));
        } else {
            return new UnknownNumberViewHolder(LayoutInflater.from(context).inflate(R.layout.dialer_unknown_number, parent, false));
        }
    }

    /**
     * Only cursor rows go through the base adapter's binding. The unknown-number row has no cursor
     * row behind it, so it is sent to bindView with null, which leaves it as inflated.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        if (h instanceof DialerViewHolder) {
            super.onBindViewHolder(h, position);
        } else {
            bindView(h, null);
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Indices are cached only from the first non-null cursor, and later cursors reuse them, so
        // every cursor swapped in must keep the same column order.
        cacheColumnIndices(cursor); // cache column indices
        // Stored before the base swap, so a later click reads whichever cursor was swapped in
        // last.
        boundCursor = cursor;

        return super.swapCursor(cursor);
    }

    /**
     * Holder for the trailing row; both of its containers report to newContactListener, and
     * nothing happens while that listener is unset.
     */
    private class UnknownNumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        UnknownNumberViewHolder(View v) {
            super(v);
            v.findViewById(R.id.new_contact_container).setOnClickListener(this);
            v.findViewById(R.id.add_to_contact_container).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks from views other than the two containers registered in the constructor match
            // no case and are ignored.
            switch (view.getId()) {
                case R.id.new_contact_container:
                    if (newContactListener != null) {
                        newContactListener.onNewContact();
                    }
                    break;
                case R.id.add_to_contact_container:
                    if (newContactListener != null) {
                        newContactListener.onAddToContact();
                    }
                    break;
            }
        }
    }

    // The last position is the unknown-number row
    @Override
    public int getItemViewType(int position) {
        // For example, if getItemCount() returns 6, positions 0 to 4 get type 0 and only position 5 gets type
        // 1.
        return position + 1 != getItemCount() ? 0 : 1;
    }


    /**
     * The constructor wires every clickable view to this holder's onClick. bindRow then replaces
     * those same listeners with one created for each bind that captures the row data, so after a
     * bind with a cursor, clicks go through that listener instead.
     */
    public class DialerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The click handlers close the begin menu after delete, block and spam, and the end menu
         * after add contact, invite, message and WhatsApp.
         */
        final SwipeHorizontalMenuLayout swipeMenuLayout;
        final LinearLayout messageLayout, whatsAppLayout, deleteLayout, blockLayout, spamLayout;
        private final View contentView;
        final ImageView inviteImage;
        private final ImageView profileImage, spamImage;
        private final ImageView callImage;
        final LinearLayout inviteLayout;
        final LinearLayout addContactLayout;
        private final TextView reportedNameText;
        private final TextView nameText;
        private final TextView contactText;
        private final TextView companyNameText;
        final TextView inviteText;
        private final RelativeLayout profileLayout;
        private final TextView mutualText;
        private final LinearLayout mutualLayout;

        /**
         * Both menus are closed because the holder does not track which side is open.
         */
        public void resetSwipeMenu() {
            if (swipeMenuLayout != null) {
                swipeMenuLayout.smoothCloseBeginMenu();
                swipeMenuLayout.smoothCloseEndMenu();
            }
        }

        /**
         * Looks up each row view once so that bindRow and both click handlers can tell the clicked
         * view apart by identity.
         */
        public DialerViewHolder(View v) {
            super(v);

            contentView = v.findViewById(R.id.smContentView);
            profileImage = v.findViewById(R.id.imageview_home_contacts_profile);
            spamImage = v.findViewById(R.id.imageview_home_contacts_profile_spam);
            callImage = v.findViewById(R.id.imageview_home_contacts_call);
            reportedNameText = v.findViewById(R.id.textview_home_contacts_name_reported);
            nameText = v.findViewById(R.id.textview_home_contacts_name);
            contactText = v.findViewById(R.id.textview_home_contacts_contact);
            companyNameText = v.findViewById(R.id.textview_home_contacts_companyname);
            profileLayout = v.findViewById(R.id.relative_home_contacts_profile);
            mutualText = v.findViewById(R.id.textview_mutual);
            mutualLayout = v.findViewById(R.id.linear_mutual);
            swipeMenuLayout = v.findViewById(R.id.swipehorizontal_home_recent);
            messageLayout = v.findViewById(R.id.linear_home_contact_swipe_right_message);
            whatsAppLayout = v.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            deleteLayout = v.findViewById(R.id.linear_home_contact_swipe_left_delete);
            blockLayout = v.findViewById(R.id.linear_home_contact_swipe_left_block);
            spamLayout = v.findViewById(R.id.linear_home_contact_swipe_left_spam);
            inviteLayout = v.findViewById(R.id.linear_home_contact_swipe_right_invite);
            addContactLayout = v.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);
            inviteImage = v.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteText = v.findViewById(R.id.textview_home_contacts_swipe_right_invite);

            // Each of these registrations is replaced in bindRow whenever it binds a non-null
            // cursor.
            contentView.setOnClickListener(this);
            callImage.setOnClickListener(this);
            mutualLayout.setOnClickListener(this);
            messageLayout.setOnClickListener(this);
            whatsAppLayout.setOnClickListener(this);
            deleteLayout.setOnClickListener(this);
            blockLayout.setOnClickListener(this);
            spamLayout.setOnClickListener(this);
            inviteLayout.setOnClickListener(this);
            addContactLayout.setOnClickListener(this);
        }

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            // The row is re-read from boundCursor at pos, and every listener below receives this same
            // pos, or -1 or -2 in its place.
            int pos = getLayoutPosition();
            // Uses the layout position, which is the row as currently drawn. The three columns
            // below are looked up by name on each click, not taken from the cached indices.
            boundCursor.moveToPosition(pos);
            int callingNumberColumn2 = boundCursor.getColumnIndex("callingnumber");
            int nativeNameColumn2 = boundCursor.getColumnIndex("nativeName");
            int numberColumn2 = boundCursor.getColumnIndex("number");


            // A row can be acted on if it has a calling number, or both a number and a native name
            boolean hasContact;
            // For example, an empty calling number with number 555 and native name Ann gives true,
            // while number 555 with an empty native name gives false.
            if (!TextUtils.isEmpty(boundCursor.getString(callingNumberColumn2))) {
                hasContact = true;
            } else {
                if (!TextUtils.isEmpty(boundCursor.getString(numberColumn2)) && !TextUtils.isEmpty(boundCursor.getString(nativeNameColumn2))) {
                    hasContact = true;
                } else {
                    hasContact = false;
                }
            }

            // Each branch compares the clicked view by identity with this holder's views, so at
            // most one branch runs per click.
            if (v == contentView) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(pos);
                }
            } else if (v == callImage) {
                // The call listener receives -1 instead of the position whenever hasContact is
                // false.
                if (callListener != null) {
                    if (hasContact) {
                        callListener.onCall(pos);
                    } else {
                        callListener.onCall(-1);
                    }
                }
            } else if (v == mutualLayout) {
                if (mutualClickListener != null) {
                    mutualClickListener.onMutualClick(pos);
                }
            } else if (v == deleteLayout) {
                if (deleteListener != null) {
                    swipeMenuLayout.smoothCloseBeginMenu();
                    deleteListener.onDelete(pos);
                }
            } else if (v == addContactLayout) {
                if (addContactListener != null) {
                    swipeMenuLayout.smoothCloseEndMenu();
                    // The end menu is closed before the listener runs; the listener gets -1 when
                    // hasContact is false.
                    if (hasContact) addContactListener.onAddContact(pos);
                    else addContactListener.onAddContact(-1);
                }
            } else if (v == blockLayout) {
                if (blockListener != null) {
                    // Here the block listener is called before the begin menu closes, the reverse
                    // of the order in the delete and spam branches.
                    blockListener.onBlock(pos);
                    swipeMenuLayout.smoothCloseBeginMenu();
                }
            } else if (v == spamLayout) {
                if (spamListener != null) {
                    swipeMenuLayout.smoothCloseBeginMenu();
                    spamListener.onSpam(pos);
                }
            } else if (v == inviteLayout) {
                if (inviteListener != null) {
                    swipeMenuLayout.smoothCloseEndMenu();
                    inviteListener.onInvite(pos);
                }
            } else if (v == messageLayout) {
                if (messageListener != null) {
                    swipeMenuLayout.smoothCloseEndMenu();
                    if (hasContact) messageListener.onMessageClick(pos);
                    else messageListener.onMessageClick(-1);
                }
            } else if (v == whatsAppLayout) {
                if (whatsAppListener != null) {
                    swipeMenuLayout.smoothCloseEndMenu();

                    // The installed check comes first, so a missing WhatsApp gives -2 even for a
                    // row with a number; -1 is passed only when WhatsApp is installed and
                    // hasContact is false.
                    if (AppUtils.isAppInstalled(context, "com.whatsapp")) {
                        if (hasContact) whatsAppListener.onWhatsAppClick(pos);
                        else whatsAppListener.onWhatsAppClick(-1);
                    } else {
                        whatsAppListener.onWhatsAppClick(-2);
                    }


                }
            }
        }


        /**
         * Fills one row from the cursor's current row and sets the visibility of every swipe
         * action, since holders are recycled and a previous bind may have changed them. With a
         * null cursor nothing at all is updated.
         */
        private void bindRow(View row, Cursor cursor, final int position) {
            ContactCursorAdapter.ViewHolder holder = (ContactCursorAdapter.ViewHolder) row.getTag();

            if (cursor != null) {
                // Shown for every bound row; neither branch below hides it.
                addContactLayout.setVisibility(View.VISIBLE);

                // These start as empty strings so the checks below can use TextUtils.isEmpty on
                // them and join them without null handling.
                String profilePictureUrl = "", displayName = "", prefix = "", firstName = "", lastName = "";
                boolean hasSalutation = false;
                final String callingNumber = cursor.getString(callingNumberColumn);
                final String number = cursor.getString(numberColumn);
                final String nativeName = cursor.getString(nativeNameColumn);
                // The first name is title-cased only when the row has a parent card id and is
                // otherwise used as stored; the last name and salutation are always title-cased.
                if (!TextUtils.isEmpty(cursor.getString(firstNameColumn))) {
                    if (!TextUtils.isEmpty(cursor.getString(parentCardIdColumn))) {
                        firstName = AppUtils.toTitleCase(cursor.getString(firstNameColumn));
                    } else {
                        firstName = cursor.getString(firstNameColumn);
                    }
                }

                if (!TextUtils.isEmpty(cursor.getString(lastNameColumn))) {
                    lastName = AppUtils.toTitleCase(cursor.getString(lastNameColumn));
                }

                if (!TextUtils.isEmpty(cursor.getString(salutationColumn))) {
                    prefix = AppUtils.toTitleCase(cursor.getString(salutationColumn));
                    hasSalutation = true;
                }

                // Values beginning with content or http, which also covers https, are used as they
                // are. Any other non-empty value is treated as a file name under a fixed thumbnail
                // base address, so abc.jpg becomes that base followed by abc.jpg.
                if (!TextUtils.isEmpty(cursor.getString(pictureUrlColumn))) {
                    if (cursor.getString(pictureUrlColumn).startsWith("content")) {
                        profilePictureUrl = cursor.getString(pictureUrlColumn);
                    } else if (cursor.getString(pictureUrlColumn).startsWith("http")) {
                        profilePictureUrl = cursor.getString(pictureUrlColumn);
                    } else {
                        profilePictureUrl = "https://cdn.example/assets/dp/thumb/" + cursor.getString(pictureUrlColumn);
                    }
                }

                if (!TextUtils.isEmpty(profilePictureUrl)) {
                    // Content URIs are loaded with no disk cache, while remote addresses cache the
                    // fetched source data (DiskCacheStrategy.DATA); both use the default photo as
                    // placeholder and error image and are cropped to a circle.
                    if (!profilePictureUrl.startsWith("content")) {
                        RequestOptions requestOptions = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();
                        Glide.with(context)
                                .load(profilePictureUrl)
                                .apply(requestOptions)
                                .into(profileImage);
                    } else {
                        RequestOptions requestOptions = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .placeholder(R.drawable.profile_photo)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();
                        Glide.with(context)
                                .load(profilePictureUrl)
                                .apply(requestOptions)
                                .into(profileImage);
                    }
                } else {
                    // Initials come from the first letters of the first and last names, so Ann and
                    // Lee give AL, and Ann alone gives A.
                    String letters = "";
                    if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                        // The native name is used only when both name parts are empty, and only if
                        // it is longer than one character. For example, jo gives J, while a
                        // one-character name gives no letters and falls through to the default
                        // photo.
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))
                                && cursor.getString(cursor.getColumnIndex("nativeName")).length() > 1) {
                            letters = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("nativeName"))).substring(0, 1);
                        }
                    } else {
                        if (!TextUtils.isEmpty(firstName))
                            letters = firstName.substring(0, 1);
                        if (!TextUtils.isEmpty(lastName)) {
                            if (!TextUtils.isEmpty(letters)) {
                                letters = letters + lastName.substring(0, 1);
                            } else {
                                letters = lastName.substring(0, 1);
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(letters)) {
                        // A gray letter drawable with alpha 100 out of 255, built from the
                        // initials.
                        LetterAvatarFactory letterAvatar = LetterAvatarFactory
                                .builder()
                                .build(letters, Color.argb(100, 156, 156, 156));
                        RequestOptions requestOptions = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(letterAvatar)
                                .error(letterAvatar);
                        // The empty model cannot load an image, and the letter avatar is set as
                        // both placeholder and error drawable.
                        Glide.with(context)
                                .load("")
                                .apply(requestOptions)
                                .into(profileImage);
                    } else {
                        // profilePictureUrl is empty in this branch, so the request is an empty
                        // load whose placeholder and error image is the default photo.
                        RequestOptions requestOptions = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();
                        Glide.with(context)
                                .load(profilePictureUrl)
                                .apply(requestOptions)
                                .into(profileImage);
                    }
                }

                // The salutation, first name and last name are joined with single spaces and empty
                // parts are skipped. For example, Dr, Ann and Lee give Dr Ann Lee, while Lee alone
                // gives Lee.
                if (!TextUtils.isEmpty(prefix)) {
                    displayName = prefix;
                }

                if (!TextUtils.isEmpty(firstName)) {
                    if (!TextUtils.isEmpty(displayName)) {
                        displayName = displayName + " " + firstName;
                    } else {
                        displayName = firstName;
                    }
                }

                if (!TextUtils.isEmpty(lastName)) {
                    if (!TextUtils.isEmpty(displayName)) {
                        displayName = displayName + " " + lastName;
                    } else {
                        displayName = lastName;
                    }
                }

                // A non-empty parent card id gets the green border; rows without one take the
                // gray-border branch further down.
                if (!TextUtils.isEmpty(cursor.getString(parentCardIdColumn))) {
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);

                    // When the row's card id equals, ignoring case, the id stored in preferences,
                    // every swipe action except add contact is hidden, along with the call button.
                    // The invite image, invite text and call icon are then not updated and keep
                    // whatever a previous bind set.
                    if (cursor.getString(parentCardIdColumn).equalsIgnoreCase(preferences.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                        deleteLayout.setVisibility(View.GONE);
                        blockLayout.setVisibility(View.GONE);
                        spamLayout.setVisibility(View.GONE);
                        inviteLayout.setVisibility(View.GONE);
                        messageLayout.setVisibility(View.GONE);
                        whatsAppLayout.setVisibility(View.GONE);
                        callImage.setVisibility(View.GONE);
                        // This text is replaced by the name block below, which runs for both
                        // outcomes of this check.
                        nameText.setText(Html.fromHtml(displayName));
                    } else {
                        deleteLayout.setVisibility(View.VISIBLE);
                        blockLayout.setVisibility(View.VISIBLE);
                        spamLayout.setVisibility(View.VISIBLE);
                        inviteLayout.setVisibility(View.VISIBLE);
                        whatsAppLayout.setVisibility(View.VISIBLE);
                        messageLayout.setVisibility(View.VISIBLE);


                        callImage.setVisibility(View.VISIBLE);
                        inviteImage.setImageResource(R.drawable.ic_vector_mail);
                        inviteText.setText(context.getResources().getString(R.string.text_email));

                        // The locked call icon is shown only when both the calling number and the
                        // native name are empty; otherwise the normal icon is used with the call
                        // button color.
                        if (TextUtils.isEmpty(callingNumber) && TextUtils.isEmpty(cursor.getString(nativeNameColumn))) {
                            callImage.setImageResource(R.drawable.ic_vector_call_lock);
                            callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                        } else {
                            callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                            callImage.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                        }
                    }

                    // With a salutation, AppUtils.htmlLabelBlue builds the label from the three
                    // parts. Either way the text passes through Html.fromHtml, so markup
                    // characters in a name are read as HTML.
                    if (!TextUtils.isEmpty(displayName)) {
                        if (hasSalutation) {
                            nameText.setText(Html.fromHtml(AppUtils.htmlLabelBlue(prefix, firstName, lastName)));
                        } else {
                            nameText.setText(Html.fromHtml(displayName));
                        }
                        nameText.setVisibility(View.VISIBLE);
                    } else {
                        nameText.setVisibility(View.GONE);
                    }

                    // In card rows the second line shows the native name, while rows without a
                    // card show the number there.
                    if (!TextUtils.isEmpty(cursor.getString(nativeNameColumn))) {
                        contactText.setText(cursor.getString(nativeNameColumn));
                        contactText.setVisibility(View.VISIBLE);
                    } else {
                        contactText.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(cursor.getString(companyNameColumn))) {
                        companyNameText.setText(cursor.getString(companyNameColumn));
                        companyNameText.setVisibility(View.VISIBLE);
                    } else {
                        companyNameText.setVisibility(View.GONE);
                    }

                } else {

                    // messageLayout is shown again here, since a previous bind may have hidden it
                    // on this recycled view.
                    deleteLayout.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.VISIBLE);
                    // Rows without a parent card id never offer the spam action.
                    spamLayout.setVisibility(View.GONE);
                    callImage.setVisibility(View.VISIBLE);
                    whatsAppLayout.setVisibility(View.VISIBLE);

                    // The normal call icon is used but tinted with colorLockCall, the same color
                    // as the locked icon in card rows.
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);
                    callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));

                    if (!TextUtils.isEmpty(cursor.getString(nativeNameColumn))) {
                        nameText.setText(cursor.getString(nativeNameColumn));
                        nameText.setVisibility(View.VISIBLE);
                    } else {
                        nameText.setVisibility(View.GONE);
                    }
                    // The name color is reset to black only in this branch; card rows keep the
                    // color the view already has.
                    nameText.setTextColor(ContextCompat.getColor(context, R.color.colorFontBlack));

                    if (!TextUtils.isEmpty(cursor.getString(numberColumn))) {
                        contactText.setText(number);
                        contactText.setVisibility(View.VISIBLE);
                    } else {
                        contactText.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(cursor.getString(companyNameColumn))) {
                        companyNameText.setText(cursor.getString(companyNameColumn));
                        companyNameText.setVisibility(View.VISIBLE);
                    } else {
                        companyNameText.setVisibility(View.GONE);
                    }

                    inviteLayout.setVisibility(View.VISIBLE);
                    // The company name is hidden here whatever the check above found, so rows
                    // without a parent card never show it.
                    companyNameText.setVisibility(View.GONE);
                    inviteImage.setImageResource(R.drawable.ic_vector_invite);
                    inviteImage.setVisibility(View.VISIBLE);


                    // An isInvited value of true, in any case, shows the invited label, and any
                    // other non-empty value shows the invite label. An empty value leaves
                    // inviteText as a previous bind set it.
                    if (!TextUtils.isEmpty(cursor.getString(isInvitedColumn))) {
                        if (cursor.getString(isInvitedColumn).equalsIgnoreCase("true")) {
                            inviteText.setText(context.getResources().getString(R.string.text_invited));
                        } else {
                            inviteText.setText(context.getResources().getString(R.string.text_invite));
                        }
                    }

                    blockLayout.setVisibility(View.VISIBLE);
                }

                // The mutual count is parsed from text, so a value that is not a whole number
                // throws NumberFormatException. For example, 3 shows 3 followed by the
                // mutual_connections string, while 0 or an empty value hides the layout.
                int mutualCount = 0;
                if (!TextUtils.isEmpty(cursor.getString(mutualCountColumn))) {
                    mutualCount = Integer.parseInt(cursor.getString(mutualCountColumn));
                }
                if (mutualCount > 0) {
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualText.setText(mutualCount + " " + context.getString(R.string.mutual_connections));
                } else {
                    mutualLayout.setVisibility(View.GONE);
                }

                // Captures the position and the three number and name strings at bind time, so a
                // click uses those values and never touches the cursor. Unlike
                // DialerViewHolder.onClick, it reports the adapter position that was bound, not
                // the layout position at the moment of the click.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This is the same rule DialerViewHolder.onClick uses: a calling number
                        // alone is enough, otherwise both a number and a native name are needed.
                        boolean hasContact;
                        if (!TextUtils.isEmpty(callingNumber)) {
                            hasContact = true;
                        } else {
                            if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(nativeName)) {
                                hasContact = true;
                            } else {
                                hasContact = false;
                            }
                        }

                        if (v == contentView) {
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(position);
                            }
                        } else if (v == deleteLayout) {
                            if (deleteListener != null) {
                                swipeMenuLayout.smoothCloseBeginMenu();
                                deleteListener.onDelete(position);
                            }
                        } else if (v == addContactLayout) {
                            if (addContactListener != null) {
                                swipeMenuLayout.smoothCloseEndMenu();
                                if (hasContact) addContactListener.onAddContact(position);
                                else addContactListener.onAddContact(-1);
                            }
                        } else if (v == blockLayout) {
                            if (blockListener != null) {
                                // In this listener the begin menu closes before the block listener
                                // runs.
                                swipeMenuLayout.smoothCloseBeginMenu();
                                blockListener.onBlock(position);
                            }
                        } else if (v == spamLayout) {
                            if (spamListener != null) {
                                swipeMenuLayout.smoothCloseBeginMenu();
                                spamListener.onSpam(position);
                            }
                        } else if (v == inviteLayout) {
                            if (inviteListener != null) {
                                swipeMenuLayout.smoothCloseEndMenu();
                                inviteListener.onInvite(position);
                            }
                        } else if (v == messageLayout) {
                            if (messageListener != null) {
                                swipeMenuLayout.smoothCloseEndMenu();
                                if (hasContact) messageListener.onMessageClick(position);
                                else messageListener.onMessageClick(-1);
                            }
                        } else if (v == whatsAppLayout) {
                            if (whatsAppListener != null) {
                                swipeMenuLayout.smoothCloseEndMenu();

                                // As in the holder's onClick, a missing WhatsApp gives -2 before
                                // hasContact is checked.
                                if (AppUtils.isAppInstalled(context, "com.whatsapp")) {
                                    if (hasContact) whatsAppListener.onWhatsAppClick(position);
                                    else whatsAppListener.onWhatsAppClick(-1);
                                } else {
                                    whatsAppListener.onWhatsAppClick(-2);
                                }

                            }
                        } else if (v == callImage) {
                            if (callListener != null) {
                                if (hasContact) callListener.onCall(position);
                                else callListener.onCall(-1);
                            }
                        } else if (v == mutualLayout) {
                            if (mutualClickListener != null) {
                                mutualClickListener.onMutualClick(position);
                            }
                        }
                    }
                };
                // Only the exact string 1 counts as junk; null, 0 or any other value hides the
                // spam image and the reported-name text.
                String isDisplayJunk = cursor.getString(isDisplayJunkColumn);
                if (isDisplayJunk != null && isDisplayJunk.equals("1")) {
                    spamImage.setVisibility(View.VISIBLE);
                    reportedNameText.setVisibility(View.VISIBLE);
                } else {
                    spamImage.setVisibility(View.GONE);
                    reportedNameText.setVisibility(View.GONE);
                }


                // These registrations replace the ones made in the constructor, so from now on
                // this row's clicks reach the listener created above rather than
                // DialerViewHolder.onClick.
                contentView.setOnClickListener(listener);
                deleteLayout.setOnClickListener(listener);
                blockLayout.setOnClickListener(listener);
                spamLayout.setOnClickListener(listener);
                inviteLayout.setOnClickListener(listener);
                messageLayout.setOnClickListener(listener);
                whatsAppLayout.setOnClickListener(listener);
                callImage.setOnClickListener(listener);
                mutualLayout.setOnClickListener(listener);
                addContactLayout.setOnClickListener(listener);
            }
        }
    }

    /**
     * Pass null to make taps on the unknown-number row do nothing.
     */
    public void setNewContactListener(NewContactListener newContactListener) {
        this.newContactListener = newContactListener;
    }

    /**
     * onNewContact comes from new_contact_container and onAddToContact from
     * add_to_contact_container. Unlike the other listener interfaces, this one is package-private.
     */
    interface NewContactListener {
        void onNewContact();

        void onAddToContact();
    }

    /**
     * Every setter replaces any earlier listener, and since the click handlers read the field when
     * a click happens, a new listener takes effect on the next tap without rebinding.
     */
    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setCallListener(CallListener listener) {
        this.callListener = listener;
    }

    public void setMutualClickListener(MutualClickListener listener) {
        mutualClickListener = listener;
    }

    public void setAddContactListener(AddContactListener listener) {
        this.addContactListener = listener;
    }

    public void setDeleteListener(DeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setBlockListener(BlockListener listener) {
        this.blockListener = listener;
    }

    public void setSpamListener(SpamListener listener) {
        this.spamListener = listener;
    }

    public void setInviteListener(InviteListener listener) {
        this.inviteListener = listener;
    }

    public void setMessageListener(MessageClickListener listener) {
        this.messageListener = listener;
    }

    public void setWhatsAppListener(WhatsAppClickListener listener) {
        this.whatsAppListener = listener;
    }


    /**
     * Clears any animation still attached to the row view when it leaves the window, so that a
     * recycled view does not carry it into its next bind.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    /**
     * Set once and never cleared, so the indices below always describe the first non-null cursor
     * passed to swapCursor.
     */
    private boolean columnsCached = false;

    /**
     * Each of these holds what getColumnIndex returned, which is -1 for a column the cursor lacks.
     */
    private int callingNumberColumn;
    private int firstNameColumn;
    private int lastNameColumn;
    private int salutationColumn;
    private int pictureUrlColumn;
    private int parentCardIdColumn;
    private int numberColumn;
    private int companyNameColumn;
    private int personalCardColumn;
    private int bizCardColumn;
    private int verifiedBizCardColumn;
    private int mutualCountColumn;
    private int isInvitedColumn;
    private int isDisplayJunkColumn;
    private int nativeNameColumn;


    /**
     * Skips a null cursor without setting the flag, so the first non-null cursor still gets
     * cached.
     */
    private void cacheColumnIndices(Cursor cursor) {
        if (!columnsCached && cursor != null) {
            firstNameColumn = cursor.getColumnIndex("firstname");
            lastNameColumn = cursor.getColumnIndex("lastname");
            salutationColumn = cursor.getColumnIndex("salutation");
            nativeNameColumn = cursor.getColumnIndex("nativeName");
            pictureUrlColumn = cursor.getColumnIndex("pictureurl");
            parentCardIdColumn = cursor.getColumnIndex("parentcardid");
            personalCardColumn = cursor.getColumnIndex("personalcard");
            bizCardColumn = cursor.getColumnIndex("bizcard");
            verifiedBizCardColumn = cursor.getColumnIndex("verifiedbizcard");
            callingNumberColumn = cursor.getColumnIndex("callingnumber");
            companyNameColumn = cursor.getColumnIndex("companyname");
            numberColumn = cursor.getColumnIndex("number");
            isInvitedColumn = cursor.getColumnIndex("isInvited");
            // The column is looked up under exactly the name commonfrinedsCount, so the cursor's
            // column must use that spelling or the index will be -1.
            mutualCountColumn = cursor.getColumnIndex("commonfrinedsCount");
            isDisplayJunkColumn = cursor.getColumnIndex("isdisplayjunk");
            columnsCached = true;
        }
    }

    /**
     * Receives the position on taps on the row body; it is never replaced by -1 or -2.
     */
    public interface ItemClickListener {

        void onItemClick(int position);
    }

    /**
     * Receives the position, or -1 when the row has neither a calling number nor both a number and
     * a native name.
     */
    public interface CallListener {

        void onCall(int position);
    }

    public interface MutualClickListener {

        void onMutualClick(int position);
    }

    /**
     * Called after the begin menu starts closing; always receives the row position.
     */
    public interface DeleteListener {

        void onDelete(int position);
    }

    /**
     * Receives -1 instead of the position when the row fails the hasContact rule.
     */
    public interface AddContactListener {

        void onAddContact(int position);
    }


    /**
     * Always receives the row position; the order of this call and the menu close depends on which
     * click handler runs.
     */
    public interface BlockListener {

        void onBlock(int position);
    }


    /**
     * Reached only from rows that have a parent card id that differs from the stored one, since
     * other rows hide the spam action.
     */
    public interface SpamListener {

        void onSpam(int position);
    }

    /**
     * The same action is labeled as email in card rows and as invite in rows without a card, but
     * it always receives the row position.
     */
    public interface InviteListener {

        void onInvite(int position);
    }

    /**
     * Receives -1 instead of the position when the row fails the hasContact rule.
     */
    public interface MessageClickListener {

        void onMessageClick(int position);
    }

    /**
     * Receives -2 when the com.whatsapp package is not installed, -1 when it is installed but the
     * row fails the hasContact rule, and the position otherwise.
     */
    public interface WhatsAppClickListener {

        void onWhatsAppClick(int position);
    }
}
