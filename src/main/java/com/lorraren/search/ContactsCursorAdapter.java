/*
 * Binds rows of a contacts cursor into swipeable list items and reports taps on those items to a
 * listener by row position. Column indexes are resolved once per cursor, in the constructor and in
 * swapCursor, and the view holder reads each row through them in bind. A row with a parent card id
 * gets a green border and a call state based on its card flags. A row without one gets a gray
 * border, its native name, its number and an invite action. The profile-id mode then overrides the
 * swipe actions. getSectionTitle and the click handler both move the shared currentCursor to a
 * position before reading from it.
 */
package com.lorraren.search;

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
import com.lorraren.utils.ContactInfoHelper;
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

/**
 * Recyclerview cursor adapter to show contacts database
 */
public class ContactsCursorAdapter extends CursorRecyclerAdapter implements ContactInfoHelper.SectionTitleProvider {

    /**
     * Cursor last given to the constructor or to swapCursor. It is kept here so that
     * getSectionTitle and the click handler can seek to any row outside bindView.
     */
    private Cursor currentCursor;

    /**
     * Private preferences file named by R.string.pref_name. bind reads the stored parent card id
     * from it to pick out the row whose card matches that id.
     */
    private final SharedPreferences prefs;

    /**
     * Receives row actions. It stays null until setListener is called, and until then the guarded
     * click branches do nothing.
     */
    private ContactActionListener listener;

    /**
     * All index fields are filled by Cursor.getColumnIndex, so a column the current cursor lacks
     * is stored as -1.
     */
    private int parentCardIdIndex;

    private int firstNameIndex, lastNameIndex, salutationIndex, nativeNameIndex;

    /**
     * Card flags. bind reads them with getInt only when the column text is non-empty, and only the
     * value 1 counts as set.
     */
    private int personalCardIndex, bizCardIndex, verifiedBizCardIndex;

    private int companyNameIndex, callingNumberIndex, numberIndex;

    private int pictureUrlIndex;
    private int commonFriendsCountIndex;
    private int isInvitedIndex, isDisplayJunkIndex;

    private int isMyContactIndex;
    /**
     * When true, every row loads its picture from the thumbnail prefix plus profileId. The delete,
     * block and spam actions are hidden, and delete comes back as Remove only if showRemove is
     * set.
     */
    private boolean useProfileId = false;
    private boolean showRemove = false;

    private int searchSnippetIndex;
    private String profileId = "";

    /**
     * Resolves column indexes for the initial cursor the same way swapCursor does for later ones.
     * profileId is read only when useProfileId is true.
     */
    public ContactsCursorAdapter(Context context, Cursor cursor, boolean useProfileId, boolean showRemove, String profileId) {
        super(context, cursor);
        bindColumnIndexes(cursor);
        currentCursor = cursor;
        // Uses the context field set by the superclass constructor, so super(context, cursor) must
        // run first.
        prefs = this.context.getSharedPreferences(context.getResources().getString(R.string.pref_name), android.content.Context.MODE_PRIVATE);

        this.useProfileId = useProfileId;
        this.showRemove = showRemove;
        this.profileId = profileId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same swipe-menu layout whatever the viewType. It is inflated against
        // parent without attaching, as RecyclerView requires.
        return new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_home_contacts_swipemenu, parent, false));
    }

    /**
     * Swaps a new Cursor into this adapter.
     *
     * @param newCursor The new Cursor to swap in.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Column indexes are resolved here before the base class receives the cursor, so rows
        // bound afterwards read columns of the new cursor's layout. A null cursor leaves the
        // previous indexes unchanged. The constructor resolves them the same way for its cursor.
        bindColumnIndexes(newCursor);
        // Keeping this reference in step with the base class lets getSectionTitle and onClick read
        // the new rows. A null cursor makes getSectionTitle return the title of an empty string.
        currentCursor = newCursor;
        return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        // All drawing is delegated to the holder, which reads whichever row the cursor is on when
        // bind is called.
        ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
        cursor.moveToPosition(cursor.getPosition());
        contactViewHolder.bind(cursor);
    }

    /**
     * Takes the first character of the first name, or of the last name when the first name is
     * empty, and passes it through AppUtils.toTitleCase. For firstname "anna" the result is
     * toTitleCase("a"). When both names are empty or there is no cursor, an empty string is passed
     * instead.
     */
    @Override
    public String getSectionTitle(int position) {
        String firstLetter = "", f = "", l = "";
        if (currentCursor != null) {
            // This moves the shared cursor, so any later read of currentCursor that has no move of
            // its own sees this row.
            currentCursor.moveToPosition(position);

            // Columns are looked up by name on each call here rather than through the cached
            // indexes.
            if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("firstname"))) || !TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("lastname")))) {

                if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("firstname")))) {
                    f = currentCursor.getString(currentCursor.getColumnIndex("firstname")).substring(0, 1);
                } else if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("lastname")))) {
                    l = currentCursor.getString(currentCursor.getColumnIndex("lastname")).substring(0, 1);
                }

                if (!TextUtils.isEmpty(f)) {
                    firstLetter = f.substring(0, 1);
                } else if (!TextUtils.isEmpty(l)) {
                    firstLetter = l.substring(0, 1);
                }
            }
        }
        return AppUtils.toTitleCase(firstLetter);
    }

    /**
     * Resolves every column that bind and onClick read by index, so binding a row does no name
     * lookups except for nativeName in the letter-avatar path. Names are matched exactly as
     * written, including commonfrinedsCount, and an absent column becomes -1.
     */
    private void bindColumnIndexes(Cursor cursor) {
        if (cursor != null) {
            firstNameIndex = cursor.getColumnIndex("firstname");
            lastNameIndex = cursor.getColumnIndex("lastname");
            salutationIndex = cursor.getColumnIndex("salutation");
            nativeNameIndex = cursor.getColumnIndex("nativeName");
            pictureUrlIndex = cursor.getColumnIndex("pictureurl");

            searchSnippetIndex = cursor.getColumnIndex("searchSnippet");

            parentCardIdIndex = cursor.getColumnIndex("parentcardid");

            personalCardIndex = cursor.getColumnIndex("personalcard");
            bizCardIndex = cursor.getColumnIndex("bizcard");
            verifiedBizCardIndex = cursor.getColumnIndex("verifiedbizcard");

            callingNumberIndex = cursor.getColumnIndex("callingnumber");
            companyNameIndex = cursor.getColumnIndex("companyname");
            numberIndex = cursor.getColumnIndex("number");

            isInvitedIndex = cursor.getColumnIndex("isInvited");
            isMyContactIndex = cursor.getColumnIndex("ismycontact");

            commonFriendsCountIndex = cursor.getColumnIndex("commonfrinedsCount");
            isDisplayJunkIndex = cursor.getColumnIndex("isdisplayjunk");
        }
    }

    /**
     * Stops any animation still running on a row that leaves the screen, so it does not carry on
     * after the holder is reused for another row.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        viewHolder.itemView.clearAnimation();
    }

    /**
     * onClick reads the field at the moment of each click, so rows already bound also use a
     * listener set later.
     */
    public void setListener(ContactActionListener listener) {
        this.listener = listener;
    }

    /**
     * Each callback receives the holder's layout position. onWhatsAppClick, onMessageClick,
     * onCallClick and onAddContactClick receive -1 instead when the row has no usable number.
     * onWhatsAppClick receives -2 when AppUtils.isAppInstalled reports its target package missing.
     */
    public interface ContactActionListener {

        void onItemClick(int position);

        void onSpamClick(int position);

        void onWhatsAppClick(int position);

        void onMessageClick(int position);

        void onCallClick(int position);

        void onInviteClick(int position);

        void onDeleteClick(int position);

        void onBlockClick(int position);

        void onMutualClick(int position);

        void onAddContactClick(int position);
    }

    /**
     * Holds one row's views and refills them from the cursor in bind. It also serves as the single
     * click listener for the content area and each swipe action.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final RelativeLayout profileLayout;
        final TextView nameText;
        final TextView contactText;
        final TextView companyText;
        final ImageView profileImage, callButton, spamImage;
        final View contentView;
        final LinearLayout deleteLeftLayout;
        final LinearLayout blockLeftLayout;
        final LinearLayout spamLeftLayout;
        final LinearLayout messageRightLayout;
        final LinearLayout inviteRightLayout;
        final LinearLayout whatsAppRightLayout;
        final LinearLayout addContactLeftLayout;
        final ImageView inviteImage;
        final TextView inviteText;
        final ImageView blockImage;
        final TextView blockText;
        final TextView reportedNameText;

        final TextView mutualText;
        final TextView deleteText;
        final LinearLayout mutualLayout;

        final SwipeHorizontalMenuLayout swipeMenuLayout;


        /**
         * Looks up each view once per holder. Each cast assumes the inflated layout holds that id
         * with that view type, and a mismatch throws ClassCastException here.
         */
        public ContactViewHolder(View rootView) {

            super(rootView);

            swipeMenuLayout = (SwipeHorizontalMenuLayout) rootView.findViewById(R.id.swipehorizontal_home_contacts);
            contentView = rootView.findViewById(R.id.smContentView);
            profileImage = (ImageView) rootView.findViewById(R.id.imageview_home_contacts_profile);
            callButton = (ImageView) rootView.findViewById(R.id.imageview_home_contacts_call);
            nameText = (TextView) rootView.findViewById(R.id.textview_home_contacts_name);
            spamImage = (ImageView) rootView.findViewById(R.id.imageview_home_contacts_profile_spam);
            contactText = (TextView) rootView.findViewById(R.id.textview_home_contacts_contact);
            companyText = (TextView) rootView.findViewById(R.id.textview_home_contacts_companyname);
            reportedNameText = (TextView) rootView.findViewById(R.id.textview_home_contacts_name_reported);
            deleteLeftLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_left_delete);
            blockLeftLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_left_block);
            spamLeftLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_left_spam);
            inviteRightLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_right_invite);
            messageRightLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_right_message);
            whatsAppRightLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);

            addContactLeftLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);

            inviteImage = (ImageView) rootView.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteText = (TextView) rootView.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            blockImage = (ImageView) rootView.findViewById(R.id.imageview_home_contact_swipe_left_block);
            blockText = (TextView) rootView.findViewById(R.id.textview_home_contact_swipe_left_block);

            mutualText = (TextView) rootView.findViewById(R.id.textview_mutual);
            deleteText = (TextView) rootView.findViewById(R.id.textview_recent_delete);
            mutualLayout = (LinearLayout) rootView.findViewById(R.id.linear_mutual);
            profileLayout = (RelativeLayout) rootView.findViewById(R.id.relative_home_contacts_profile);
        }

        /**
         * Fills the row in a fixed order: text values, then the picture or letter avatar, then the
         * joined name, then the parent-card or non-card branch, then the mutual count, reported
         * flag and profile-id overrides, and last the click listeners. Later steps override
         * visibility set by earlier ones, so the profile-id block must stay after the branches.
         */
        public void bind(Cursor cursor) {

            if (cursor != null) {
                String name = "", firstName = "", lastName = "", salutation = "", profileImageUrl = "";
                String matchedText = "";
                String nativeName = "";
                String callingNumber = "";

                boolean salutationPresent = false, matchedTextPresent = false;
                String number = "";
                int count = 0;

                addContactLeftLayout.setVisibility(View.VISIBLE);


                callingNumber = cursor.getString(callingNumberIndex);
                number = cursor.getString(numberIndex);

                // First names are title-cased only on rows with a parent card id, and other rows
                // keep the stored spelling. Last name and salutation are always title-cased.
                if (!TextUtils.isEmpty(cursor.getString(firstNameIndex))) {
                    if (!TextUtils.isEmpty(cursor.getString(parentCardIdIndex))) {
                        firstName = AppUtils.toTitleCase(cursor.getString(firstNameIndex));
                    } else {
                        firstName = cursor.getString(firstNameIndex);
                    }
                }

                if (!TextUtils.isEmpty(cursor.getString(lastNameIndex))) {
                    lastName = AppUtils.toTitleCase(cursor.getString(lastNameIndex));
                }

                if (!TextUtils.isEmpty(cursor.getString(salutationIndex))) {
                    salutation = AppUtils.toTitleCase(cursor.getString(salutationIndex));
                    salutationPresent = true;
                }

                // When a space-separated word of the snippet contains both "+91" and "<b>", the
                // first such word replaces the whole snippet; otherwise the full snippet is kept.
                // For example, "Anna <b>+9198</b>" becomes "<b>+9198</b>". If anything here
                // throws, matchedText is emptied and matchedTextPresent stays false, because that
                // flag is set only after the loop.
                try {
                    if (!TextUtils.isEmpty(cursor.getString(searchSnippetIndex))) {
                        matchedText = cursor.getString(searchSnippetIndex);
                        for (String ele : matchedText.split(" ")) {
                            if(ele.contains("+91") && ele.contains("<b>")){
                                matchedText = ele;
                                break;
                            }
                        }
                        matchedTextPresent = true;
                    }
                }catch (Exception ex){
                    matchedText = "";
                }

                // In profile-id mode, pictureurl is ignored. Otherwise a value starting with
                // content or http is used as given, and any other non-empty value is appended to
                // the fixed thumbnail prefix.
                if(useProfileId){
                    profileImageUrl = "https://media.example/assets/dp/thumb/" + profileId;
                }else if (!TextUtils.isEmpty(cursor.getString(pictureUrlIndex))) {
                    if (cursor.getString(pictureUrlIndex).startsWith("content")) {
                        profileImageUrl = cursor.getString(pictureUrlIndex);
                    } else if (cursor.getString(pictureUrlIndex).startsWith("http")) {
                        profileImageUrl = cursor.getString(pictureUrlIndex);
                    } else {
                        profileImageUrl = "https://media.example/assets/dp/thumb/" + cursor.getString(pictureUrlIndex);
                    }
                }

                if (!TextUtils.isEmpty(profileImageUrl)) {

                    // Remote URLs keep the fetched data in Glide's disk cache, while content URIs
                    // skip the disk cache. Both load circle-cropped, with the default photo as
                    // placeholder and error image.
                    if (!profileImageUrl.startsWith("content")) {
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();

                        Glide.with(context).load(profileImageUrl).apply(options).into(profileImage);
                    } else {
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();

                        Glide.with(context).load(profileImageUrl).apply(options).into(profileImage);
                    }
                } else {
                    // Without a picture the avatar gets up to two initials: the first-name initial
                    // plus the last-name initial, or the last-name initial alone. For "Anna" and
                    // "Smith" that gives "AS". When both names are empty, the first character of
                    // the title-cased native name is used, and the local nativeName holds the
                    // initials from here on.
                    String firstNameAlphabet = "", lastNameAlphabet = "";
                    if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                        // Looks up the column by name here instead of using nativeNameIndex.
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                            nativeName = cursor.getString(cursor.getColumnIndex("nativeName"));
                            nativeName = AppUtils.toTitleCase(nativeName);
                            nativeName = nativeName.substring(0, 1);
                        }
                    } else {
                        if (!TextUtils.isEmpty(firstName)) {
                            firstNameAlphabet = firstName.substring(0, 1);
                        }

                        if (!TextUtils.isEmpty(lastName)) {
                            if (!TextUtils.isEmpty(firstNameAlphabet)) {
                                lastNameAlphabet = lastName.substring(0, 1);
                            } else {
                                firstNameAlphabet = lastName.substring(0, 1);
                            }
                        }
                        nativeName = firstNameAlphabet + lastNameAlphabet;
                    }

                    if (!TextUtils.isEmpty(nativeName)) {

                        LetterAvatarFactory letterDrawable = LetterAvatarFactory.builder().build(nativeName, Color.argb(100, 156, 156, 156));

                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(letterDrawable).error(letterDrawable);

                        // Going through Glide instead of setting the drawable directly also clears
                        // any earlier request on this reused ImageView, so an old picture cannot
                        // land on the letter avatar.
                        Glide.with(context).load("").apply(options).into(profileImage);
                    } else {
                        // profileImageUrl is empty on this path, so the request carries only the
                        // default photo options.
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();

                        Glide.with(context).load(profileImageUrl).apply(options).into(profileImage);
                    }
                }

                // Joins salutation, first name and last name with single spaces and skips any
                // empty part, so "Dr", "" and "Smith" give "Dr Smith".
                if (!TextUtils.isEmpty(salutation)) {
                    name = salutation;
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


                // A non-empty parent card id marks a row linked to a card. Rows without one go to
                // the gray-border branch further down.
                if (!TextUtils.isEmpty(cursor.getString(parentCardIdIndex))) {

                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);
                    // The stored parent card id is compared case-insensitively. On a match, every
                    // swipe action except add contact is hidden along with the call button. The
                    // name, native name and company lines below still run for this row.
                    if (cursor.getString(parentCardIdIndex).equalsIgnoreCase(prefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                        deleteLeftLayout.setVisibility(View.GONE);
                        blockLeftLayout.setVisibility(View.GONE);
                        spamLeftLayout.setVisibility(View.GONE);
                        inviteRightLayout.setVisibility(View.GONE);
                        messageRightLayout.setVisibility(View.GONE);
                        whatsAppRightLayout.setVisibility(View.GONE);
                        callButton.setVisibility(View.GONE);
                        nameText.setText(Html.fromHtml(name));
                    } else {
                        // Delete is offered only when ismycontact is "true", ignoring case.
                        if ("true".equalsIgnoreCase(cursor.getString(isMyContactIndex))) {
                            deleteLeftLayout.setVisibility(View.VISIBLE);
                        } else {
                            deleteLeftLayout.setVisibility(View.GONE);
                        }
                        blockLeftLayout.setVisibility(View.VISIBLE);
                        spamLeftLayout.setVisibility(View.VISIBLE);
                        inviteRightLayout.setVisibility(View.VISIBLE);
                        whatsAppRightLayout.setVisibility(View.VISIBLE);
                        messageRightLayout.setVisibility(View.VISIBLE);
                        callButton.setVisibility(View.VISIBLE);
                        inviteImage.setImageResource(R.drawable.ic_vector_mail);
                        inviteText.setText(context.getResources().getString(R.string.text_email));

                        // Each flag stays 0 when its column text is empty, so a missing value
                        // never enables calling.
                        int personal = 0, biz = 0, verifiedBiz = 0;

                        if (!TextUtils.isEmpty(cursor.getString(personalCardIndex))) {
                            personal = cursor.getInt(personalCardIndex);
                        }

                        if (!TextUtils.isEmpty(cursor.getString(bizCardIndex))) {
                            biz = cursor.getInt(bizCardIndex);
                        }

                        if (!TextUtils.isEmpty(cursor.getString(verifiedBizCardIndex))) {
                            verifiedBiz = cursor.getInt(verifiedBizCardIndex);
                        }

                        // If any card flag is 1 or the native name is empty, the icon depends on
                        // callingNumber: the plain icon with no tint when one is present, and the
                        // lock icon tinted colorLockCall when it is empty. Otherwise, a parent
                        // card id of "-1" gets the plain icon tinted, and any other id gets it
                        // untinted. clearColorFilter removes a tint left by an earlier row on this
                        // reused holder.
                        if ((personal == 1) || (biz == 1) || (verifiedBiz == 1) || (TextUtils.isEmpty(cursor.getString(nativeNameIndex)))) {

                            if (!TextUtils.isEmpty(callingNumber)) {
                                callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                                callButton.clearColorFilter();
                            } else {
                                callButton.setImageResource(R.drawable.ic_vector_call_lock);
                                callButton.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                            }
                        } else {
                            if ("-1".equalsIgnoreCase(cursor.getString(parentCardIdIndex))) {
                                callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                                callButton.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                            } else {
                                callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                                callButton.clearColorFilter();
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(name)) {
                        // With a salutation, the label is rebuilt from its parts by
                        // AppUtils.htmlLabelBlue. Either way the text goes through Html.fromHtml,
                        // so markup in stored names is interpreted.
                        if (salutationPresent) {
                            nameText.setText(Html.fromHtml(AppUtils.htmlLabelBlue(salutation, firstName, lastName)));
                        } else {
                            nameText.setText(Html.fromHtml(name));
                        }
                        nameText.setVisibility(View.VISIBLE);
                    } else {
                        nameText.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(cursor.getString(nativeNameIndex))) {
                        contactText.setText(cursor.getString(nativeNameIndex));
                        contactText.setVisibility(View.VISIBLE);
                    } else {
                        contactText.setVisibility(View.GONE);
                    }

                    // A search snippet takes precedence over the company name and is shown on one
                    // line with its match highlighted. If a snippet existed but ended up empty,
                    // the company line is hidden.
                    if (matchedTextPresent) {
                        if(!TextUtils.isEmpty(matchedText)) {
                            companyText.setSingleLine(true);
                            companyText.setText(Html.fromHtml(AppUtils.highlightBold(matchedText)));
                            companyText.setVisibility(View.VISIBLE);
                        }else{
                            companyText.setVisibility(View.GONE);
                        }
                    } else {
                        if (!TextUtils.isEmpty(cursor.getString(companyNameIndex))) {
                            companyText.setText(cursor.getString(companyNameIndex));
                            companyText.setVisibility(View.VISIBLE);
                        } else {
                            companyText.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Rows without a parent card get a gray border and a call icon always tinted
                    // colorLockCall. Spam is hidden, while delete, block and invite are shown.
                    deleteLeftLayout.setVisibility(View.VISIBLE);
                    spamLeftLayout.setVisibility(View.GONE);
                    callButton.setVisibility(View.VISIBLE);
                    whatsAppRightLayout.setVisibility(View.VISIBLE);
                    messageRightLayout.setVisibility(View.VISIBLE);
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);
                    callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callButton.setColorFilter(context.getResources().getColor(R.color.colorLockCall));

                    if (!TextUtils.isEmpty(cursor.getString(nativeNameIndex))) {
                        nameText.setText(cursor.getString(nativeNameIndex));
                        nameText.setVisibility(View.VISIBLE);
                    } else {
                        nameText.setVisibility(View.GONE);
                    }

                    // The snippet without its bold tags, used as plain text to test whether the
                    // name or the number holds the match.
                    String matchedPattern = matchedText.replace("<b>", "").replace("</b>", "");

                    // With a snippet whose plain text appears in the joined name, the name is
                    // shown highlighted; otherwise the plain joined name replaces the native name
                    // set above. Without a snippet, a non-empty joined name also replaces it.
                    // Visibility is changed only in that last case.
                    if (matchedTextPresent) {
                        if(!TextUtils.isEmpty(matchedText)) {
                            if(name.contains(matchedPattern)) {
                                nameText.setText(Html.fromHtml(AppUtils.highlightBold(matchedText)));
                            }else{
                                nameText.setText(name);
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(name)) {
                            nameText.setText(name);
                            nameText.setVisibility(View.VISIBLE);
                        }
                    }

                    // The number line shows the highlighted snippet when the number holds its
                    // plain text, and the raw number otherwise.
                    if (!TextUtils.isEmpty(cursor.getString(numberIndex))) {
                        if(number.contains(matchedPattern)) {
                            contactText.setText(Html.fromHtml(AppUtils.highlightBold(matchedText)));
                        }else{
                            contactText.setText(number);
                        }
                        contactText.setVisibility(View.VISIBLE);
                    } else {
                        contactText.setVisibility(View.GONE);
                    }
                    inviteRightLayout.setVisibility(View.VISIBLE);
                    companyText.setVisibility(View.GONE);
                    inviteImage.setImageResource(R.drawable.ic_vector_invite);
                    inviteImage.setVisibility(View.VISIBLE);
                    // The label reads invited or invite depending on whether isInvited equals
                    // "true", ignoring case. An empty value leaves the label's current text in
                    // place.
                    if (!TextUtils.isEmpty(cursor.getString(isInvitedIndex))) {
                        if (cursor.getString(isInvitedIndex).equalsIgnoreCase("true")) {
                            inviteText.setText(context.getResources().getString(R.string.text_invited));
                        } else {
                            inviteText.setText(context.getResources().getString(R.string.text_invite));
                        }
                    }
                    blockLeftLayout.setVisibility(View.VISIBLE);
                }

                // The count is parsed from the column text. For example, "3" shows 3 followed by
                // the mutual_connections string, while an empty value, 0 or any negative number
                // hides the layout.
                if (!TextUtils.isEmpty(cursor.getString(commonFriendsCountIndex))) {
                    count = Integer.parseInt(cursor.getString(commonFriendsCountIndex));
                } else {
                    count = 0;
                }

                if (count > 0) {
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualText.setText(count + " " + context.getString(R.string.mutual_connections));
                } else {
                    mutualLayout.setVisibility(View.GONE);
                }

                String isDisplayJunk = cursor.getString(isDisplayJunkIndex);

                // Only the exact text "1" shows the spam icon and the reported label. Null or any
                // other value hides both.
                if (isDisplayJunk != null && isDisplayJunk.equals("1")) {
                    spamImage.setVisibility(View.VISIBLE);
                    reportedNameText.setVisibility(View.VISIBLE);

                } else {
                    spamImage.setVisibility(View.GONE);
                    reportedNameText.setVisibility(View.GONE);
                }


                // The label is reset to Delete on every bind before the profile-id block can
                // change it to Remove.
                deleteText.setText("Delete");


                // Runs after both branches so that it overrides the delete, block and spam
                // visibility chosen above.
                if(useProfileId){
                    deleteLeftLayout.setVisibility(View.GONE);
                    blockLeftLayout.setVisibility(View.GONE);
                    spamLeftLayout.setVisibility(View.GONE);
                    if(showRemove){
                        deleteLeftLayout.setVisibility(View.VISIBLE);
                        deleteText.setText("Remove");
                    }else{
                        deleteLeftLayout.setVisibility(View.GONE);
                    }
                }

                // The holder is the single listener for all of these views, and onClick tells them
                // apart by view identity.
                contentView.setOnClickListener(this);
                deleteLeftLayout.setOnClickListener(ContactViewHolder.this);
                blockLeftLayout.setOnClickListener(ContactViewHolder.this);
                spamLeftLayout.setOnClickListener(ContactViewHolder.this);
                inviteRightLayout.setOnClickListener(ContactViewHolder.this);
                messageRightLayout.setOnClickListener(ContactViewHolder.this);
                whatsAppRightLayout.setOnClickListener(ContactViewHolder.this);
                callButton.setOnClickListener(ContactViewHolder.this);
                mutualLayout.setOnClickListener(ContactViewHolder.this);
                addContactLeftLayout.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // callStatus decides whether the number-based actions receive the position or -1. With
            // an empty calling number, a number and a native name give true, while a number with
            // an empty native name gives false.
            boolean callStatus = false;

            // getLayoutPosition gives the row as it is currently laid out, and that position is
            // also the one passed to the listener.
            final int position = getLayoutPosition();
            // currentCursor is the same object read by getSectionTitle, so its position is whatever
            // was set last. Every read must be preceded by a move to the clicked row.
            currentCursor.moveToPosition(position);

            // A contact is reachable with a calling number, or with both a number and a native name
            if (!(TextUtils.isEmpty(currentCursor.getString(callingNumberIndex))) ||
                    !((TextUtils.isEmpty(currentCursor.getString(numberIndex))) || (TextUtils.isEmpty(currentCursor.getString(nativeNameIndex))))) {
                callStatus = true;
            } else {
                callStatus = false;
            }


            // -2 takes precedence here: when the package check fails, -2 is sent whatever
            // callStatus is. Like invite, message and add contact, this action closes the end
            // menu.
            if (v == whatsAppRightLayout) {
                if (listener != null) {
                    swipeMenuLayout.smoothCloseEndMenu();
                    if (AppUtils.isAppInstalled(context, "com.whatsapp")) {
                        if (callStatus) {
                            listener.onWhatsAppClick(position);
                        } else {
                            listener.onWhatsAppClick(-1);
                        }
                    } else {
                        listener.onWhatsAppClick(-2);
                    }
                }
            } else if (v == inviteRightLayout) {
                if (listener != null) {
                    swipeMenuLayout.smoothCloseEndMenu();
                    listener.onInviteClick(position);
                }
            } else if (v == deleteLeftLayout) {
                // Delete, spam and block close the begin menu before notifying the listener.
                if (listener != null) {
                    swipeMenuLayout.smoothCloseBeginMenu();
                    listener.onDeleteClick(position);
                }
            } else if (v == messageRightLayout) {
                if (listener != null) {
                    swipeMenuLayout.smoothCloseEndMenu();
                    if (callStatus) {
                        listener.onMessageClick(position);
                    } else {
                        listener.onMessageClick(-1);
                    }
                }
            } else if (v == addContactLeftLayout) {
                if (listener != null) {
                    swipeMenuLayout.smoothCloseEndMenu();
                    if (callStatus) {
                        listener.onAddContactClick(position);
                    } else {
                        listener.onAddContactClick(-1);
                    }
                }
            } else if (v == callButton) {
                // The call button and the mutual layout notify the listener without closing either
                // menu.
                if (listener != null) {
                    if (callStatus) {
                        listener.onCallClick(position);
                    } else {
                        listener.onCallClick(-1);
                    }
                }
            } else if (v == spamLeftLayout) {
                if (listener != null) {
                    swipeMenuLayout.smoothCloseBeginMenu();
                    listener.onSpamClick(position);
                }
            } else if (v == blockLeftLayout) {
                if (listener != null) {
                    swipeMenuLayout.smoothCloseBeginMenu();
                    listener.onBlockClick(position);
                }
            } else if (v == mutualLayout) {
                if (listener != null) {
                    listener.onMutualClick(position);
                }
            } else {
                // contentView is the only registered view without its own branch, so a tap on it
                // arrives here as a plain item click.
                listener.onItemClick(getLayoutPosition());
            }
        }
    }

}
