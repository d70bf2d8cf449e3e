/*
 * Shows the members of a group as swipeable contact rows, filled from one database cursor whose
 * columns hold names, picture, card counts, roles, numbers and search snippets. bindView passes
 * the cursor to ContactViewHolder.bind, which picks an avatar, fills the text views and decides
 * which swipe-menu actions to show. Taps go to the holder's onClick, which moves the shared cursor
 * to the tapped row, checks whether a number exists and calls the matching listener with the row
 * position or a negative code. getSectionTitle reads the same cursor, so every reader moves it to
 * a row before reading. Listeners are set one at a time by the caller, and any of them may be left
 * unset.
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
 * Uses one row layout for every item and also acts as a SectionTitleProvider, returning one letter
 * per row from the same cursor it binds.
 */
public class GroupDetailAdapter extends CursorRecyclerAdapter implements ContactInfoHelper.SectionTitleProvider {

    /**
     * Each listener field stays null until its setter runs; onClick checks for null before each
     * call, so an unset listener turns that tap into a no-op rather than a crash.
     */
    private OnItemClickListener itemClickListener;
    private OnDeleteClickListener deleteListener;
    private OnBlockClickListener blockListener;
    private OnSpamClickListener spamListener;
    private OnInviteClickListener inviteListener;
    private OnMessageClickListener messageListener;
    private OnWhatsappClickListener whatsappListener;
    private OnCallClickListener callListener;
    private OnRowClickListener rowClickListener;
    private OnAddContactListener addContactListener;
    /**
     * Same cursor as the one given to the constructor. getSectionTitle and onClick both move it to a
     * position before reading, so its current row is never assumed.
     */
    private final Cursor sharedCursor;


    /**
     * The cursor is kept twice: once by the base adapter for binding and once here as sharedCursor
     * for section titles and click handling. Both names refer to the same object, so moving one
     * moves the other.
     */
    public GroupDetailAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.sharedCursor = cursor;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       // Passing false for attachToRoot leaves attaching the row to the RecyclerView, which
       // requires it; the parent is still used to resolve the layout params.
       return new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_group_detail_swipemenu, parent, false));
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder,Cursor cursor) {
        ContactViewHolder contactViewHolder = (ContactViewHolder) viewHolder;
        cursor.moveToPosition(cursor.getPosition());
        contactViewHolder.bind(cursor);
    }

    @Override
    public String getSectionTitle(int p) {
        String txt_firstname = "";
        String txt_lastname = "";
        String letter = "";
        sharedCursor.moveToPosition(p);
        // TextUtils.isEmpty is true for null as well as "", so a NULL column value counts as empty
        // and never reaches substring.
        if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("firstname"))) || !TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("lastname")))) {
            if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("firstname")))) {
                txt_firstname = sharedCursor.getString(sharedCursor.getColumnIndex("firstname")).substring(0, 1);
            } else if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("lastname")))) {
                txt_lastname = sharedCursor.getString(sharedCursor.getColumnIndex("lastname")).substring(0, 1);
            }
            // txt_firstname and txt_lastname already hold a single character at this point, so
            // taking substring(0, 1) again leaves them unchanged.
            if (!TextUtils.isEmpty(txt_firstname)) {
                letter = txt_firstname.substring(0, 1);
            } else if (!TextUtils.isEmpty(txt_lastname)) {
                letter = txt_lastname.substring(0, 1);
            }
        }
        return letter;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder h) {
        super.onViewRecycled(h);
        h.itemView.clearAnimation();
    }

    /**
     * Holds the views for one row and handles every tap inside it. One instance registers itself
     * as the click listener for all clickable children, and onClick tells them apart by view id.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final SwipeHorizontalMenuLayout swipeLayout;
        private final View contentView;
        private final View menuViewLeft;
        private final ImageView profileImage;
        private final ImageView spamImage;
        private final ImageView callImage;
        private final TextView nameText;
        private final TextView roleText;
        private final TextView reportedNameText;
        private final TextView contactText;
        private final TextView companyText;
        private final ImageView yellowImage;
        private final ImageView purpleImage;
        private final ImageView pinkImage;
        private final RelativeLayout favLayout;
        private final LinearLayout deleteLayout;
        private final LinearLayout blockLayout;
        private final LinearLayout spamLayout;
        private final LinearLayout inviteLayout;
        private final LinearLayout messageLayout;
        private final LinearLayout whatsappLayout;
        private final LinearLayout addContactLayout;
        private final ImageView inviteImage;
        private final TextView inviteText;
        /**
         * The invite icon and label are captured from the layout at construction, so rows without
         * a cardid can put back the original entry after a previous row replaced it with the email
         * icon and text.
         */
        private final Drawable defaultInviteDrawable;
        private final CharSequence defaultInviteText;
        private final ImageView blockImage;
        private final TextView blockText;
        private final LinearLayout mutualLayout;
        private final TextView mutualText;
        private final RelativeLayout profileLayout;

        public ContactViewHolder(View v)
        {
            super(v);
            swipeLayout = (SwipeHorizontalMenuLayout)v.findViewById(R.id.swipehorizontal_home_contacts);
            contentView = v.findViewById(R.id.smContentView);
            menuViewLeft = v.findViewById(R.id.smMenuViewLeft);

            profileImage = (ImageView) v.findViewById(R.id.imageview_home_contacts_profile);
            spamImage = (ImageView) v.findViewById(R.id.imageview_home_contacts_profile_spam);
            callImage = (ImageView) v.findViewById(R.id.imageview_home_contacts_call);
            nameText = (TextView)v.findViewById(R.id.textview_home_contacts_name);
            roleText = (TextView)v.findViewById(R.id.textview_group_detail_row_position);
            reportedNameText = (TextView)v.findViewById(R.id.textview_home_contacts_name_reported);
            contactText = (TextView)v.findViewById(R.id.textview_home_contacts_contact);
            companyText = (TextView)v.findViewById(R.id.textview_home_contacts_companyname);
            yellowImage = (ImageView) v.findViewById(R.id.imageview_home_contacts_yellow);
            purpleImage = (ImageView) v.findViewById(R.id.imageview_home_contacts_purple);
            pinkImage = (ImageView) v.findViewById(R.id.imageview_home_contacts_pink);
            favLayout = (RelativeLayout)v.findViewById(R.id.relative_home_contacts_fav);

            deleteLayout = (LinearLayout)v.findViewById(R.id.linear_home_contact_swipe_left_delete);
            blockLayout = (LinearLayout)v.findViewById(R.id.linear_home_contact_swipe_left_block);
            spamLayout = (LinearLayout)v.findViewById(R.id.linear_home_contact_swipe_left_spam);
            inviteLayout = (LinearLayout)v.findViewById(R.id.linear_home_contact_swipe_right_invite);
            messageLayout = (LinearLayout)v.findViewById(R.id.linear_home_contact_swipe_right_message);
            whatsappLayout = (LinearLayout)v.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            addContactLayout = (LinearLayout)v.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);
            inviteImage = (ImageView)v.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteText = (TextView)v.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            defaultInviteDrawable = inviteImage.getDrawable();
            defaultInviteText = inviteText.getText();
            blockImage = (ImageView)v.findViewById(R.id.imageview_home_contact_swipe_left_block);
            blockText = (TextView)v.findViewById(R.id.textview_home_contact_swipe_left_block);
            mutualLayout = (LinearLayout)v.findViewById(R.id.linear_mutual);
            mutualText = (TextView)v.findViewById(R.id.textview_mutual);
            profileLayout = (RelativeLayout)v.findViewById(R.id.relative_home_contacts_profile);

            // Listeners are attached once per holder rather than in bind, since the holder stays
            // the same when it is reused for other rows and reads its position when the tap
            // happens.
            contentView.setOnClickListener(this);
            deleteLayout.setOnClickListener(this);
            blockLayout.setOnClickListener(this);
            spamLayout.setOnClickListener(this);
            inviteLayout.setOnClickListener(this);
            messageLayout.setOnClickListener(this);
            whatsappLayout.setOnClickListener(this);
            callImage.setOnClickListener(this);
            mutualLayout.setOnClickListener(this);
            addContactLayout.setOnClickListener(this);
        }

        /**
         * Fills every view from the cursor's current row. Each view is set explicitly in every
         * branch that touches it, because holders are reused and would otherwise show values left
         * over from the previous row. A null cursor leaves the views as they were.
         */
        public void bind(Cursor cursor) {
            if (cursor != null) {
                String name = "";
                String imagepath = "";
                String salutation = "";
                String firstname = "";
                String lastname = "";
                boolean isSalutation;
                int personalCardCount = 0;
                int bizCardCount = 0;
                int verifiedBizCardCount = 0;
                boolean isAdmin = false;
                boolean isSnippet = false;
                String snippetValue = "";

                // First and last names are title-cased once here and reused for the avatar
                // initials and the displayed name; salutation is kept as read and title-cased
                // later, only when it is shown.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("firstname")))) {
                    firstname = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("firstname")));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))) {
                    salutation = cursor.getString(cursor.getColumnIndex("salutation"));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("lastname")))) {
                    lastname = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("lastname")));
                }

                // Values starting with "content" or "http" are used as they are. Any other
                // non-empty value is taken as a file name and appended to a fixed base path, so
                // "abc.jpg" becomes the base path followed by "abc.jpg".
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) {
                    if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("content")) {
                        imagepath = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")) {
                        imagepath = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else {
                        imagepath = "https://cdn.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }
                }

                // Any exception while reading or splitting the snippet is swallowed, leaving
                // isSnippet false, so the company name is shown instead.
                try {
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet")))) {
                        String snippet = cursor.getString(cursor.getColumnIndex("searchSnippet"));
                        // Splits on single spaces and takes the first word that contains both
                        // "+91" and a bold tag. For "Call <b>+91</b>12345 now" the chosen word is
                        // "<b>+91</b>12345". If no word matches, the whole snippet is used.
                        String[] words = snippet.split(" ");
                        for (String value : words) {
                            if (value.contains("+91") && value.contains("<b>")) {
                                snippetValue = value;
                                isSnippet = true;
                                break;
                            }
                        }
                        if (!isSnippet) {
                            snippetValue = snippet;
                            isSnippet = true;
                        }
                    }
                } catch (Exception ignored) {

                }

                // Remote images use DiskCacheStrategy.DATA, which keeps the original downloaded
                // bytes on disk. Content URIs use NONE, so each load reads from the provider again
                // and nothing is cached on disk. Both crop to a circle and fall back to the
                // generic profile drawable.
                if (!TextUtils.isEmpty(imagepath)) {
                    if (!imagepath.startsWith("content")) {
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();
                        Glide.with(context).load(imagepath).apply(options).into(profileImage);
                    } else {
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();
                        Glide.with(context).load(imagepath).apply(options).into(profileImage);
                    }
                } else {
                    // Builds up to two initials: the first letter of firstname, then the first
                    // letter of lastname. "Asha" / "Mehta" gives "AM", "Asha" / "" gives "A", and
                    // "" / "Mehta" gives "M".
                    String letter = "";
                    if (!TextUtils.isEmpty(firstname) || !TextUtils.isEmpty(lastname)) {
                        if (!TextUtils.isEmpty(firstname)) {
                            letter = firstname.substring(0, 1);
                        }
                        if (!TextUtils.isEmpty(lastname)) {
                            if (!TextUtils.isEmpty(letter)) {
                                letter = letter + lastname.substring(0, 1);
                            } else {
                                letter = lastname.substring(0, 1);
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(letter)) {
                        // The letter avatar is drawn over a translucent grey background and is set
                        // as both placeholder and error drawable, so the initials show whichever
                        // drawable Glide settles on for this request. Running the request also
                        // replaces any image still loading into profileImage from a previous row.
                        LetterAvatarFactory letterAvatar = LetterAvatarFactory.builder().build(letter, Color.argb(100, 156, 156, 156));
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(letterAvatar).error(letterAvatar);
                        Glide.with(context).load("").apply(options).into(profileImage);
                    } else {
                        // With no picture and no name to take initials from, the request loads the
                        // empty path only so that the generic profile drawable is shown as its
                        // placeholder or error image.
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();
                        Glide.with(context).load(imagepath).apply(options).into(profileImage);
                    }
                }

                // Contact linked to a card
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid")))) {

                    // A green ring marks a contact linked to a card; the other branch sets a gray
                    // ring, so the border always matches the current row.
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);
                    // Joins salutation, first name and last name with single spaces and skips
                    // empty parts. For example, "", "Asha", "Mehta" becomes "Asha Mehta". The
                    // joined value only decides visibility when a salutation exists, because
                    // htmlLabelBlue builds the shown text in that case.
                    if (!TextUtils.isEmpty(salutation)) {
                        isSalutation = true;
                        name = salutation;
                    } else {
                        isSalutation = false;
                    }
                    if (!TextUtils.isEmpty(firstname)) {
                        if (!TextUtils.isEmpty(name)) {
                            name = name + " " + firstname;
                        } else {
                            name = firstname;
                        }
                    }
                    if (!TextUtils.isEmpty(lastname)) {
                        if (!TextUtils.isEmpty(name)) {
                            name = name + " " + lastname;
                        } else {
                            name = lastname;
                        }
                    }

                    if (!TextUtils.isEmpty(name)) {
                        if (isSalutation) {
                            // With a salutation, htmlLabelBlue builds the HTML label from the
                            // three title-cased parts. Otherwise the joined name is parsed with
                            // Html.fromHtml as well, so any markup in a name is rendered rather
                            // than shown as text.
                            nameText.setText(Html.fromHtml(AppUtils.htmlLabelBlue(AppUtils.toTitleCase(salutation), AppUtils.toTitleCase(firstname), AppUtils.toTitleCase(lastname))));
                        } else {
                            nameText.setText(Html.fromHtml(AppUtils.toTitleCase(name)));
                        }
                        nameText.setVisibility(View.VISIBLE);
                    } else {
                        nameText.setVisibility(View.GONE);
                    }

                    // Each count is read only when the column is non-empty, so NULL stays 0. Only
                    // the value 1 counts below; a count of 2 is treated like 0.
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("personalcard")))) {
                        personalCardCount = cursor.getInt(cursor.getColumnIndex("personalcard"));
                    }
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("bizcard")))) {
                        bizCardCount = cursor.getInt(cursor.getColumnIndex("bizcard"));
                    }
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("verifiedbizcard")))) {
                        verifiedBizCardCount = cursor.getInt(cursor.getColumnIndex("verifiedbizcard"));
                    }

                    // Call icon rules: if any card count is exactly 1, or nativeName is empty, a
                    // non-empty callingnumber gives the normal tinted icon and an empty one gives
                    // the lock icon. For example, personalcard 0, bizcard 0 and nativeName "Asha"
                    // skips both tests and shows the plain icon with its tint cleared.
                    if (personalCardCount == 1 || bizCardCount == 1 || verifiedBizCardCount == 1) {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("callingnumber")))) {
                            callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                            callImage.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                        } else {
                            callImage.setImageResource(R.drawable.ic_vector_call_lock);
                            callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                        }
                    } else if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("callingnumber")))) {
                            callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                            callImage.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                        } else {
                            callImage.setImageResource(R.drawable.ic_vector_call_lock);
                            callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                        }
                    } else {
                        callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                        callImage.clearColorFilter();
                    }

                    // A row with a cardid shows nativeName in the contact line and turns the
                    // invite action into email. Without a cardid the contact line is hidden and
                    // the invite entry goes back to the defaults captured in the constructor.
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cardid")))) {
                        // Email
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                            contactText.setText(cursor.getString(cursor.getColumnIndex("nativeName")));
                            contactText.setVisibility(View.VISIBLE);
                        } else {
                            contactText.setVisibility(View.GONE);
                        }
                        inviteImage.setImageResource(R.drawable.ic_vector_mail);
                        inviteText.setText(context.getResources().getString(R.string.text_email));
                    } else {
                        contactText.setVisibility(View.GONE);
                        inviteImage.setImageDrawable(defaultInviteDrawable);
                        inviteText.setText(defaultInviteText);
                    }

                    // A search snippet takes priority over the company name. The bold tags are
                    // turned into bold text through highlightBold and Html.fromHtml, and the line
                    // is kept to one line.
                    if (isSnippet) {
                        if (!TextUtils.isEmpty(snippetValue)) {
                            companyText.setSingleLine(true);
                            companyText.setText(Html.fromHtml(AppUtils.highlightBold(snippetValue)));
                            companyText.setVisibility(View.VISIBLE);
                        } else {
                            companyText.setVisibility(View.GONE);
                        }
                    } else if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyname")))) {
                        companyText.setText(cursor.getString(cursor.getColumnIndex("companyname")));
                        companyText.setVisibility(View.VISIBLE);
                    } else {
                        companyText.setVisibility(View.GONE);
                    }

                    // A row counts as admin or moderator when the column reads "1" or "true" in
                    // any letter case; admin is checked first, so a row marked as both shows as
                    // admin. The block action's label changes with the role: set admin, unset
                    // moderator, or set moderator.
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("isadmin"))) && (cursor.getString(cursor.getColumnIndex("isadmin")).equalsIgnoreCase("1") || cursor.getString(cursor.getColumnIndex("isadmin")).equalsIgnoreCase("true"))) {
                        isAdmin = true;
                        roleText.setText(context.getResources().getString(R.string.text_admin));
                        roleText.setVisibility(View.VISIBLE);
                        blockText.setText(context.getString(R.string.text_set_admin));
                    } else if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("ismoderatore"))) && (cursor.getString(cursor.getColumnIndex("ismoderatore")).equalsIgnoreCase("1") || cursor.getString(cursor.getColumnIndex("ismoderatore")).equalsIgnoreCase("true"))) {
                        roleText.setText(context.getResources().getString(R.string.text_moderatore));
                        roleText.setVisibility(View.VISIBLE);
                        blockText.setText(context.getString(R.string.text_unset_moderatore));
                    } else {
                        roleText.setVisibility(View.GONE);
                        blockText.setText(context.getString(R.string.text_set_moderatore));
                    }

                    // The three colour markers are hidden on every linked row.
                    yellowImage.setVisibility(View.GONE);
                    pinkImage.setVisibility(View.GONE);
                    purpleImage.setVisibility(View.GONE);

                    // When the column is non-empty it must hold a decimal integer, since
                    // Integer.parseInt throws on anything else and this call is not inside a try
                    // block.
                    int commonfrinedsCount = 0;
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))) {
                        commonfrinedsCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                    }
                    // The mutual connections line is hidden on the user's own card, and otherwise
                    // shown only when the count is above zero; 3 gives "3 " followed by the
                    // mutual_connections text.
                    if (!"true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("ismycard")))) {
                        if (commonfrinedsCount > 0) {
                            mutualLayout.setVisibility(View.VISIBLE);
                            mutualText.setText(commonfrinedsCount + " " + context.getString(R.string.mutual_connections));
                        } else {
                            mutualLayout.setVisibility(View.GONE);
                        }
                    } else {
                        mutualLayout.setVisibility(View.GONE);
                    }

                } else {
                    // For a row not linked to a card: gray ring, call icon always tinted with the
                    // lock colour, and no role label.
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);
                    callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                    roleText.setVisibility(View.GONE);

                    // Shows the name exactly as stored in nativeName, without title-casing or HTML
                    // parsing, and resets the text colour to black for this row.
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                        nameText.setText(cursor.getString(cursor.getColumnIndex("nativeName")));
                        nameText.setVisibility(View.VISIBLE);
                    } else {
                        nameText.setVisibility(View.GONE);
                    }
                    nameText.setTextColor(ContextCompat.getColor(context,R.color.colorFontBlack));

                    // The raw phone number fills the contact line when present.
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("number")))) {
                        contactText.setText(cursor.getString(cursor.getColumnIndex("number")));
                        contactText.setVisibility(View.VISIBLE);
                    } else {
                        contactText.setVisibility(View.GONE);
                    }

                    // Unlike the linked branch, this one does not check ismycard before showing
                    // mutual connections; the same parseInt rule applies.
                    int commonfrinedsCount = 0;
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))) {
                        commonfrinedsCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                    }
                    if (commonfrinedsCount > 0) {
                        mutualLayout.setVisibility(View.VISIBLE);
                        mutualText.setText(commonfrinedsCount + " " + context.getString(R.string.mutual_connections));
                    } else {
                        mutualLayout.setVisibility(View.GONE);
                    }

                    if (isSnippet) {
                        if (!TextUtils.isEmpty(snippetValue)) {
                            companyText.setSingleLine(true);
                            companyText.setText(Html.fromHtml(AppUtils.highlightBold(snippetValue)));
                            companyText.setVisibility(View.VISIBLE);
                        } else {
                            companyText.setVisibility(View.GONE);
                        }
                    } else if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyname")))) {
                        companyText.setText(cursor.getString(cursor.getColumnIndex("companyname")));
                        companyText.setVisibility(View.VISIBLE);
                    } else {
                        companyText.setVisibility(View.GONE);
                    }

                    companyText.setVisibility(View.GONE);

                }

                // The spam badge and reported-name line are hidden for every row bound by this
                // adapter.
                spamImage.setVisibility(View.GONE);
                reportedNameText.setVisibility(View.GONE);

                // SwipeMenu
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("ismycard"))) && cursor.getString(cursor.getColumnIndex("ismycard")).equalsIgnoreCase("true")) {
                    // On the user's own card, all swipe actions and the call icon are hidden.
                    // These branches are checked in order and only the first match applies.
                    deleteLayout.setVisibility(View.GONE);
                    blockLayout.setVisibility(View.GONE);
                    spamLayout.setVisibility(View.GONE);
                    inviteLayout.setVisibility(View.GONE);
                    addContactLayout.setVisibility(View.GONE);
                    messageLayout.setVisibility(View.GONE);
                    whatsappLayout.setVisibility(View.GONE);
                    callImage.setVisibility(View.GONE);
                } else if (isAdmin) {
                    // For an admin row, delete, block and spam are hidden, while add, message,
                    // WhatsApp, invite and call stay. isAdmin can only be true for linked rows,
                    // because it is set only in that branch.
                    deleteLayout.setVisibility(View.GONE);
                    blockLayout.setVisibility(View.GONE);
                    spamLayout.setVisibility(View.GONE);
                    addContactLayout.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.VISIBLE);
                    whatsappLayout.setVisibility(View.VISIBLE);
                    inviteLayout.setVisibility(View.VISIBLE);
                    callImage.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid")))) {
                    // For a row without a parentcardid, delete, add, message, WhatsApp and call
                    // are shown, while block, spam and invite are hidden.
                    deleteLayout.setVisibility(View.VISIBLE);
                    blockLayout.setVisibility(View.GONE);
                    spamLayout.setVisibility(View.GONE);
                    addContactLayout.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.VISIBLE);
                    whatsappLayout.setVisibility(View.VISIBLE);
                    inviteLayout.setVisibility(View.GONE);
                    callImage.setVisibility(View.VISIBLE);
                } else {
                    // For any other linked, non-admin row that is not the user's own, every action
                    // is shown.
                    deleteLayout.setVisibility(View.VISIBLE);
                    blockLayout.setVisibility(View.VISIBLE);
                    spamLayout.setVisibility(View.VISIBLE);
                    addContactLayout.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.VISIBLE);
                    whatsappLayout.setVisibility(View.VISIBLE);
                    inviteLayout.setVisibility(View.VISIBLE);
                    callImage.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onClick(View v)
        {
            // Moves the shared cursor to the row tapped in the current layout before reading from
            // it. Section title lookups may have left the cursor on another row.
            int position = getLayoutPosition();
            sharedCursor.moveToPosition(position);

            boolean hasCallingNumber = false;
            // A row is callable if callingnumber is set, or if both number and nativeName are set.
            // For example, number "98765" with an empty nativeName and no callingnumber is not
            // callable.
            if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("callingnumber"))) || (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("number"))) && !TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("nativeName"))))) {
                hasCallingNumber = true;
            }

            // Each case matches one view registered in the constructor. Ids not listed here do
            // nothing.
            switch (v.getId()){
                case R.id.smContentView:
                    // A tap on the main row content only reports the position and leaves the swipe
                    // menu as it is.
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(getLayoutPosition());
                    break;
                case R.id.linear_home_contact_swipe_left_delete:
                    if(deleteListener != null) {
                        // The left-side menu is closed before the listener runs, so the row is
                        // already closing when the caller reacts, for example by deleting it.
                        swipeLayout.smoothCloseBeginMenu();
                        deleteListener.onDeleteClick(getLayoutPosition());
                    }
                    break;
                case R.id.linear_home_contact_swipe_left_block:
                    if(blockListener != null) {
                        swipeLayout.smoothCloseBeginMenu();
                        blockListener.onBlockClick(getLayoutPosition());
                    }
                    break;
                case R.id.linear_home_contact_swipe_left_spam:
                    if(spamListener != null) {
                        swipeLayout.smoothCloseBeginMenu();
                        spamListener.onSpamClick(getLayoutPosition());
                    }
                    break;
                case R.id.linear_home_contact_swipe_right_invite:
                    if(inviteListener != null) {
                        // Actions on the right-side menu close the end menu; left-side actions
                        // close the begin menu.
                        swipeLayout.smoothCloseEndMenu();
                        inviteListener.onInviteClick(getLayoutPosition());
                    }
                    break;
                case R.id.linear_home_contact_swipe_right_message:
                    if(messageListener != null) {
                        // Message, call and add-contact pass -1 instead of the position when the
                        // row has no usable number, so the listener must treat negative values as
                        // codes and not as positions.
                        if(hasCallingNumber) {
                            messageListener.onMessageClick(getLayoutPosition());
                        } else {
                            messageListener.onMessageClick(-1);
                        }
                        swipeLayout.smoothCloseEndMenu();
                    }
                    break;
                case R.id.linear_home_contact_swipe_right_whatsapp:
                    if(whatsappListener != null) {
                        if(hasCallingNumber) {
                            // WhatsApp has a second code: -2 when the row has a number but the
                            // package is not installed, and -1 when there is no number.
                            if(AppUtils.isAppInstalled(context,"com.whatsapp")){
                                whatsappListener.onWhatsappClick(getLayoutPosition());
                            } else {
                                whatsappListener.onWhatsappClick(-2);
                            }
                        } else {
                            whatsappListener.onWhatsappClick(-1);
                        }
                        swipeLayout.smoothCloseEndMenu();
                    }
                    break;
                case R.id.imageview_home_contacts_call:
                    if(callListener != null) {
                        // The call icon sits in the row content, not in a swipe menu, so no menu
                        // is closed here.
                        if(hasCallingNumber) {
                            callListener.onCallClick(getLayoutPosition());
                        } else {
                            callListener.onCallClick(-1);
                        }
                    }
                    break;
                case R.id.linear_mutual:
                    // Uses the position captured at the top of onClick, which is the same layout
                    // position that the other cases read again.
                    if(rowClickListener != null) {
                        rowClickListener.onRowClick(position);
                    }
                    break;
                case R.id.linear_home_contact_swipe_left_add_contact_for_calllist:
                    // The end menu is closed before the null check, so this action closes it even
                    // when no listener is set.
                    swipeLayout.smoothCloseEndMenu();
                    if(addContactListener != null) {
                        if(hasCallingNumber) {
                            addContactListener.onAddContact(getLayoutPosition());
                        } else {
                            addContactListener.onAddContact(-1);
                        }
                    }
                    break;

            }
        }
    }

    /**
     * Replaces any listener set earlier; passing null turns off the row's tap handling.
     */
    public void setItemClickListener(OnItemClickListener itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }

    public void setDeleteListener(OnDeleteClickListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public void setBlockListener(OnBlockClickListener blockListener)
    {
        this.blockListener = blockListener;
    }

    public void setSpamListener(OnSpamClickListener spamListener)
    {
        this.spamListener = spamListener;
    }

    public void setInviteListener(OnInviteClickListener inviteListener)
    {
        this.inviteListener = inviteListener;
    }

    public void setMessageListener(OnMessageClickListener messageListener)
    {
        this.messageListener = messageListener;
    }

    public void setWhatsappListener(OnWhatsappClickListener whatsappListener)
    {
        this.whatsappListener = whatsappListener;
    }




    public void setCallListener(OnCallClickListener callListener)
    {
        this.callListener = callListener;
    }

    public void setRowClickListener(OnRowClickListener rowClickListener){
        this.rowClickListener = rowClickListener;
    }

    public void setAddContactListener(OnAddContactListener addContactListener){
        this.addContactListener = addContactListener;
    }

    /**
     * Every row uses the same layout, so all positions share one view type and any holder can be
     * reused for any row.
     */
    @Override
    public int getItemViewType(int position){
        return 0;
    }

    /**
     * Receives the tapped position, or -1 when the row has no usable number.
     */
    public interface OnAddContactListener {
        void onAddContact(int position);
    }

    /**
     * Receives the layout position of a tap on the row content.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called when the mutual connections line is tapped, with the tapped row's position.
     */
    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    /**
     * Called after the left menu starts closing, with the row's position.
     */
    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }

    public interface OnBlockClickListener {
        void onBlockClick(int position);
    }

    public interface OnSpamClickListener {
        void onSpamClick(int position);
    }

    /**
     * Called for the invite entry, which shows as email on rows that have a cardid, after the end
     * menu starts closing.
     */
    public interface OnInviteClickListener {
        void onInviteClick(int position);
    }

    /**
     * Receives the position, or -1 when the row has no number; the end menu closes after this
     * call.
     */
    public interface OnMessageClickListener {
        void onMessageClick(int position);
    }

    /**
     * Receives the position, -1 when there is no number, or -2 when the package is not installed.
     */
    public interface OnWhatsappClickListener {
        void onWhatsappClick(int position);
    }

    /**
     * Receives the position when the row has a number, otherwise -1.
     */
    public interface OnCallClickListener {
        void onCallClick(int position);
    }

}
