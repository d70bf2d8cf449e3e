/*
 * Binds rows of a contact cursor to swipeable list items and maps the firstname column to A–Z
 * sections for fast scrolling. swapCursor brings in data: it refreshes the cached column indexes
 * and rebuilds the AlphabetIndexer before handing the cursor to CursorAdapter. newView then
 * inflates a row and attaches a ViewHolder, and bindView fills it through bindContact. bindContact
 * picks one of two action layouts by whether the row has a parentcardid, loads a photo or letter
 * avatar with Glide, and wires one click listener. That listener forwards the row position, or the
 * sentinels -1 and -2, to the listeners stored by the setters.
 */
package com.lorraren.homelisting;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

public class ContactCursorAdapter extends CursorAdapter implements SectionIndexer
{
    /**
     * Kept for Glide requests, resource lookups and the installed-app check made inside click
     * handlers, which run long after the bind call that captured them.
     */
    private final Context context;
    /**
     * Read on every bind with a parentcardid, to compare that id against the one stored under
     * prefParentCardId.
     */
    private final SharedPreferences preferences;
    /**
     * Built in swapCursor over the firstname column and replaced on every swap; null until a
     * non-null cursor arrives, which the three SectionIndexer methods check before delegating.
     */
    private AlphabetIndexer sectionIndexer;

    /**
     * Column positions in the current cursor, filled by cacheColumnIndexes so bindContact avoids a
     * name lookup per row; a column the cursor lacks gets -1 from getColumnIndex.
     */
    private int firstNameColumn;
    private int lastNameColumn;
    private int salutationColumn;
    private int nativeNameColumn;
    private int pictureUrlColumn;
    private int parentCardIdColumn;
    private int personalCardColumn;
    private int bizCardColumn;
    private int verifiedBizCardColumn;
    private int callingNumberColumn;
    private int companyNameColumn;
    private int numberColumn;
    private int searchSnippetColumn;

    private int commonConnectionsCountColumn;

    private int isInvitedColumn;
    private int isDisplayJunkColumn;

    private boolean isInitialized = false;

    /**
     * One optional callback per row action; a null listener makes the matching tap do nothing, and
     * for swipe-menu actions the menu also stays open.
     */
    private ContentClickListener contentClickListener;
    private DeleteClickListener deleteListener;
    private AddToCallListClickListener addToCallListListener;
    private BlockClickListener blockListener;
    private SpamClickListener spamListener;
    private InviteClickListener inviteListener;
    private MessageClickListener messageListener;
    private WhatsappClickListener whatsappListener;
    private CallClickListener callListener;
    private MutualClickListener mutualListener;

    /**
     * Each callback receives the cursor position of the tapped row; the call, message, add-to-call
     * and chat callbacks may instead get -1 when the row has no usable number, and the chat
     * callback gets -2 when the app check fails.
     */
    public interface ContentClickListener {
        void onContentClick(int position);
    }

    public interface DeleteClickListener {
        void onDeleteClick(int position);
    }

    public interface AddToCallListClickListener {
        void onAddToCallClick(int position);
    }

    public interface BlockClickListener {
        void onBlockClick(int position);
    }

    public interface SpamClickListener {
        void onSpamClick(int position);
    }

    public interface InviteClickListener {
        void onInviteClick(int position);
    }

    public interface MessageClickListener {
        void onMessageClick(int position);
    }

    public interface WhatsappClickListener {
        void onWhatsappClick(int position);
    }

    public interface CallClickListener {
        void onCallClick(int position);
    }

    public interface MutualClickListener {
        void onMutualClick(int position);
    }

    /**
     * Holds every child view of one inflated row so the findViewById lookups run once per view, in
     * newView, instead of on each rebind.
     */
    public static class ViewHolder
    {
        final SwipeHorizontalMenuLayout swipeLayout;
        final View contentView;
        final ImageView profileImage;
        final TableLayout tableMain;
        final ImageView profileSpamImage;
        final ImageView callImage;
        final TextView nameText;
        final TextView reportedNameText;
        final TextView contactText;
        final TextView companyNameText;

        final LinearLayout deleteLayout;
        final LinearLayout blockLayout;
        final LinearLayout spamLayout;

        final LinearLayout inviteLayout;
        final LinearLayout messageLayout;
        final LinearLayout whatsappLayout;

        final LinearLayout addToCallListLayout;

        final ImageView inviteImage;
        final TextView inviteText;

        final ImageView blockImage;
        final TextView blockText;

        final TextView mutualText;
        final LinearLayout mutualLayout;

        final RelativeLayout profileContainer;

        /**
         * Expects the view inflated from fragment_home_contacts_swipemenu; an id missing from that
         * layout leaves its field null and the first use of it in bindContact throws.
         */
        public ViewHolder(View view)
        {
            swipeLayout = view.findViewById(R.id.swipehorizontal_home_contacts);

            contentView = view.findViewById(R.id.smContentView);
            profileImage = view.findViewById(R.id.imageview_home_contacts_profile);
            tableMain = view.findViewById(R.id.tlMain);

            profileSpamImage = view.findViewById(R.id.imageview_home_contacts_profile_spam);
            callImage = view.findViewById(R.id.imageview_home_contacts_call);
            nameText = view.findViewById(R.id.textview_home_contacts_name);
            reportedNameText = view.findViewById(R.id.textview_home_contacts_name_reported);
            contactText = view.findViewById(R.id.textview_home_contacts_contact);
            companyNameText = view.findViewById(R.id.textview_home_contacts_companyname);

            deleteLayout = view.findViewById(R.id.linear_home_contact_swipe_left_delete);
            blockLayout = view.findViewById(R.id.linear_home_contact_swipe_left_block);
            spamLayout = view.findViewById(R.id.linear_home_contact_swipe_left_spam);

            inviteLayout = view.findViewById(R.id.linear_home_contact_swipe_right_invite);
            messageLayout = view.findViewById(R.id.linear_home_contact_swipe_right_message);
            whatsappLayout = view.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);

            addToCallListLayout = view.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);

            inviteImage = view.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteText = view.findViewById(R.id.textview_home_contacts_swipe_right_invite);

            blockImage = view.findViewById(R.id.imageview_home_contact_swipe_left_block);
            blockText = view.findViewById(R.id.textview_home_contact_swipe_left_block);

            mutualText = view.findViewById(R.id.textview_mutual);
            mutualLayout = view.findViewById(R.id.linear_mutual);

            profileContainer = view.findViewById(R.id.relative_home_contacts_profile);
        }
    }

    public ContactCursorAdapter(Context context)
    {
        // Starts with no cursor; rows only appear once swapCursor supplies one.
        super(context, null);

        this.context = context;
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
    {
        // Refreshes the cached indexes from the cursor CursorAdapter hands in, so they match it
        // even if that cursor did not arrive through swapCursor.
        cacheColumnIndexes(cursor);
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_home_contacts_swipemenu, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The tag is the only link from a recycled row view back to its holder; bindContact casts
        // it back on every bind.
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // The position is read here, at bind time, and captured by the click listener, so
        // callbacks report the row as it was when last bound.
        bindContact(view, cursor, cursor.getPosition());
    }

    @Override
    public int getPositionForSection(int sectionIndex)
    {
        // Before any cursor, or after a null swap, every section maps to position 0.
        if(sectionIndexer != null)
        {
            try
            {
                return sectionIndexer.getPositionForSection(sectionIndex);
            }
            catch (CursorIndexOutOfBoundsException ciobe)
            {
                // The indexer walks the cursor while searching; if that walk goes past its rows
                // the exception is swallowed and the top of the list is used.
                return 0;  // Recover by returning something reasonable
            }
        }

        return 0;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        if(sectionIndexer != null)
        {
            try
            {
                // Maps a row to its section by the first letter of its firstname, within the
                // 27-entry alphabet set up in swapCursor.
                return sectionIndexer.getSectionForPosition(position);
            }
            catch(CursorIndexOutOfBoundsException ciobe)
            {
                return 0; // Recover by returning something reasonable
            }
        }

        return 0;
    }

    @Override
    public Object[] getSections()
    {
        // Returns null when no indexer exists, so a fast-scroll caller sees no sections until a
        // non-null cursor is swapped in.
        if(sectionIndexer != null)
        {
            return sectionIndexer.getSections();
        }

        return null;
    }

    /*
     * Overriden method to swap cursor
     *
     * @param cursor    database cursor
     */
    @Override
    public Cursor swapCursor(Cursor cursor)
    {
        /*
         * cache column indexes of the new cursor
         */
        cacheColumnIndexes(cursor);

        /*
         * implementing section indexer
         */
        sectionIndexer = cursor != null ? new AlphabetIndexer(cursor, cursor.getColumnIndex("firstname"), "ABCDEFGHIJKLMNOPQRSTUVWXYZ ") : null;
        // Indexes are cached before super.swapCursor because that call can trigger rebinding of
        // visible rows, which must already read the new cursor's columns. The alphabet has 27
        // sections, A to Z plus a space.
        if(sectionIndexer != null)
            sectionIndexer.setCursor(cursor);

        return super.swapCursor(cursor);
    }

    /*
     * Method to set cursor columns index
     *
     * @param cursor    databse cursor
     */
    private void cacheColumnIndexes(Cursor cursor)
    {
        if(cursor != null)
        {
            // Any name below that the cursor lacks becomes -1; a null cursor skips the block and
            // leaves the previous indexes in place.
            firstNameColumn = cursor.getColumnIndex("firstname");
            lastNameColumn = cursor.getColumnIndex("lastname");
            salutationColumn = cursor.getColumnIndex("salutation");
            nativeNameColumn = cursor.getColumnIndex("nativeName");
            pictureUrlColumn = cursor.getColumnIndex("pictureurl");
            searchSnippetColumn = cursor.getColumnIndex("searchSnippet");
            parentCardIdColumn = cursor.getColumnIndex("parentcardid");
            personalCardColumn = cursor.getColumnIndex("personalcard");
            bizCardColumn = cursor.getColumnIndex("bizcard");
            verifiedBizCardColumn = cursor.getColumnIndex("verifiedbizcard");
            callingNumberColumn = cursor.getColumnIndex("callingnumber");
            companyNameColumn = cursor.getColumnIndex("companyname");
            numberColumn = cursor.getColumnIndex("number");
            isInvitedColumn = cursor.getColumnIndex("isInvited");
            commonConnectionsCountColumn = cursor.getColumnIndex("commonfrinedsCount");
            // Every cached index is refreshed together so that none points into a cursor that has
            // since been swapped out.
            isDisplayJunkColumn=cursor.getColumnIndex("isdisplayjunk");
        }
    }

    /*
     * Method to bind contacts
     *
     * @param view      UI view
     * @param cursor    database cursor
     * @param position  position of ui view
     */
    private void bindContact(View view, Cursor cursor, int position)
    {
        // Works from a holder set in newView; every visibility is set explicitly on both branches
        // because a recycled row still carries whatever the previous contact showed.
        final ViewHolder holder = (ViewHolder) view.getTag();

        if (cursor != null)
        {
            // Shown for every row; whether the tap reports a position or -1 is decided at click
            // time from the number fields.
            holder.addToCallListLayout.setVisibility(View.VISIBLE);

            boolean searchSnippetExists = false;
            boolean salutationExists = false;

            String salutation = "";
            String firstName = "";
            String lastName = "";
            String snippet = "";

            // These three are final because the click listener below captures them to decide, at
            // tap time, whether a usable number exists.
            final String callingNumber = cursor.getString(callingNumberColumn);
            final String number = cursor.getString(numberColumn);
            final String nativeName = cursor.getString(nativeNameColumn);

            // firstname goes through toTitleCase only for rows with a parentcardid; other rows show
            // it as stored. lastname and salutation are always formatted.
            if(!TextUtils.isEmpty(cursor.getString(firstNameColumn)))
            {
                if(!TextUtils.isEmpty(cursor.getString(parentCardIdColumn)))
                {
                    firstName = AppUtils.toTitleCase(cursor.getString(firstNameColumn));
                }
                else
                {
                    firstName = cursor.getString(firstNameColumn);
                }
            }

            // Empty or null parts stay "", so the name join below can skip them without adding
            // stray spaces.
            if(!TextUtils.isEmpty(cursor.getString(lastNameColumn)))
            {
                lastName = AppUtils.toTitleCase(cursor.getString(lastNameColumn));
            }

            if(!TextUtils.isEmpty(cursor.getString(salutationColumn)))
            {
                salutation = AppUtils.toTitleCase(cursor.getString(salutationColumn));
                salutationExists = true;
            }

            try
            {
                // Keeps the first space-separated token holding both "+91" and "<b>"; for "Call
                // <b>+9198</b> now" the snippet becomes "<b>+9198</b>". With no such token the
                // whole snippet stays.
                if(!TextUtils.isEmpty(cursor.getString(searchSnippetColumn)))
                {
                    snippet = cursor.getString(searchSnippetColumn);

                    String snippetArr[] = snippet.split(" ");

                    for (String aSnippetArr : snippetArr) {
                        if (aSnippetArr.contains("+91") && aSnippetArr.contains("<b>")) {
                            snippet = aSnippetArr;
                            break;
                        }
                    }

                    // The flag is set last, so an exception anywhere above leaves it false and the
                    // row falls back to showing the company name.
                    searchSnippetExists = true;
                }
            }
            catch(Exception e)
            {
                snippet = "";
            }

            String imageUrl = "";

            // Values starting with "content" or "http" are used as they are; anything else is
            // treated as a file name and appended to a fixed remote base path.
            if(!TextUtils.isEmpty(cursor.getString(pictureUrlColumn)))
            {
                if(cursor.getString(pictureUrlColumn).startsWith("content"))
                    imageUrl = cursor.getString(pictureUrlColumn);
                else if(cursor.getString(pictureUrlColumn).startsWith("http"))
                    imageUrl = cursor.getString(pictureUrlColumn);
                else
                    imageUrl = "https://cards.example/assets/dp/thumb/" + cursor.getString(pictureUrlColumn);
            }

            if(!TextUtils.isEmpty(imageUrl))
            {
                // Content URIs are loaded with no disk cache, while remote images cache their
                // source data; both show profile_photo until loaded or on error, cropped to a
                // circle.
                if(imageUrl.startsWith("content"))
                {
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();

                    Glide.with(context).load(imageUrl).apply(options).into(holder.profileImage);
                }
                else
                {
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();

                    Glide.with(context).load(imageUrl).apply(options).into(holder.profileImage);
                }
            }
            else
            {
                String nameString = "";

                // Initials come from the first letters of the formatted names: "Anita" and "Rao"
                // give "AR", a last name alone gives "R".
                if(!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName))
                {
                    if(!TextUtils.isEmpty(firstName))
                        nameString = firstName.substring(0, 1);

                    if(!TextUtils.isEmpty(lastName))
                    {
                        if(!TextUtils.isEmpty(nameString))
                            nameString = nameString + lastName.substring(0, 1);
                        else
                            nameString = lastName.substring(0, 1);
                    }
                }
                else if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName"))) && cursor.getString(cursor.getColumnIndex("nativeName")).length() > 1)
                {
                    nameString = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("nativeName"))).substring(0, 1);
                }

                if (!TextUtils.isEmpty(nameString))
                {
                    // The letter drawable is set as both placeholder and error image, so the
                    // avatar is what the ImageView shows.
                    LetterAvatarFactory avatar = LetterAvatarFactory.builder().build(nameString, Color.argb(100, 156, 156, 156));

                    RequestOptions requestOptions = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(avatar).error(avatar);

                    Glide.with(context).load("").apply(requestOptions).into(holder.profileImage);
                }
                else
                {
                    // No initials could be built, so the generic profile_photo drawable is used.
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();

                    Glide.with(context).load(imageUrl).apply(options).into(holder.profileImage);
                }
            }

            // Joins salutation, first and last name with single spaces, skipping empty parts:
            // "Dr", "" and "Rao" give "Dr Rao".
            String name = "";

            if(!TextUtils.isEmpty(salutation))
                name += salutation;

            if(!TextUtils.isEmpty(firstName))
            {
                if(!TextUtils.isEmpty(name))
                    name += " " + firstName;
                else
                    name += firstName;
            }


            if(!TextUtils.isEmpty(lastName))
            {
                if(!TextUtils.isEmpty(name))
                    name += " " + lastName;
                else
                    name += lastName;
            }

            // A parentcardid selects the green-bordered layout with name, nativeName and company
            // or snippet; rows without one get the gray layout in the else branch.
            if(!TextUtils.isEmpty(cursor.getString(parentCardIdColumn)))
            {
                holder.profileContainer.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);

                // Compared case-insensitively with the id stored under prefParentCardId; a match
                // hides every swipe action and the call icon.
                if(cursor.getString(parentCardIdColumn).equalsIgnoreCase(preferences.getString(context.getResources().getString(R.string.prefParentCardId),"")))
                {
                    holder.deleteLayout.setVisibility(View.GONE);
                    holder.blockLayout.setVisibility(View.GONE);
                    holder.spamLayout.setVisibility(View.GONE);

                    holder.inviteLayout.setVisibility(View.GONE);

                    holder.messageLayout.setVisibility(View.GONE);
                    holder.whatsappLayout.setVisibility(View.GONE);

                    holder.callImage.setVisibility(View.GONE);

                    // The name set here is set again by the name block further down, which runs
                    // for every row with a parentcardid.
                    holder.nameText.setText(Html.fromHtml(name));
                }
                else
                {
                    holder.deleteLayout.setVisibility(View.VISIBLE);
                    holder.blockLayout.setVisibility(View.VISIBLE);
                    holder.spamLayout.setVisibility(View.VISIBLE);

                    holder.inviteLayout.setVisibility(View.VISIBLE);
                    holder.whatsappLayout.setVisibility(View.VISIBLE);

                    holder.messageLayout.setVisibility(View.VISIBLE);
                    holder.callImage.setVisibility(View.VISIBLE);

                    // On this branch the invite slot is relabelled as an email action; only the
                    // gray branch shows the invite icon and text.
                    holder.inviteImage.setImageResource(R.drawable.ic_vector_mail);
                    holder.inviteText.setText(context.getResources().getString(R.string.text_email));

                    int personCard = 0;
                    int bizCard = 0;
                    int verifiedCard = 0;

                    // A flag is read only when its text is non-empty; a null or empty column
                    // counts as 0.
                    if(!TextUtils.isEmpty(cursor.getString(personalCardColumn)))
                        personCard = cursor.getInt(personalCardColumn);

                    if(!TextUtils.isEmpty(cursor.getString(bizCardColumn)))
                        bizCard = cursor.getInt(bizCardColumn);

                    if(!TextUtils.isEmpty(cursor.getString(verifiedBizCardColumn)))
                        verifiedCard = cursor.getInt(verifiedBizCardColumn);

                    // Any card flag equal to 1, or an empty nativeName, makes the icon depend on
                    // callingnumber: present gives the normal call colour, absent gives the locked
                    // call icon.
                    if(personCard == 1 || bizCard == 1 || verifiedCard == 1 || TextUtils.isEmpty(cursor.getString(nativeNameColumn)))
                    {
                        if(!TextUtils.isEmpty(callingNumber))
                        {
                            holder.callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                            holder.callImage.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                        }
                        else
                        {
                            holder.callImage.setImageResource(R.drawable.ic_vector_call_lock);
                            holder.callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                        }
                    }
                    else if("-1".equalsIgnoreCase(cursor.getString(parentCardIdColumn)))
                    {
                        holder.callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                        holder.callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                    }
                    else
                    {
                        holder.callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                        holder.callImage.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                    }
                }

                if(!TextUtils.isEmpty(name))
                {
                    // When a salutation exists, htmlLabelBlue builds the text instead of the
                    // plain join above.
                    if(salutationExists)
                        holder.nameText.setText(Html.fromHtml(AppUtils.htmlLabelBlue(salutation, firstName, lastName)));
                    else
                        holder.nameText.setText(Html.fromHtml(name));

                    holder.nameText.setVisibility(View.VISIBLE);
                }
                else
                    holder.nameText.setVisibility(View.GONE);

                // nativeName appears under the name on this branch; the gray branch shows the
                // phone number there instead.
                if(!TextUtils.isEmpty(cursor.getString(nativeNameColumn)))
                {
                    holder.contactText.setText(cursor.getString(nativeNameColumn));
                    holder.contactText.setVisibility(View.VISIBLE);
                }
                else
                    holder.contactText.setVisibility(View.GONE);

                // A search snippet takes priority over the company name; it is forced to one line
                // and run through highlightBold before HTML parsing.
                if(searchSnippetExists)
                {
                    if(!TextUtils.isEmpty(snippet))
                    {
                        holder.companyNameText.setSingleLine(true);
                        holder.companyNameText.setText(Html.fromHtml(AppUtils.highlightBold(snippet)));
                        holder.companyNameText.setVisibility(View.VISIBLE);
                    }
                    else
                        holder.companyNameText.setVisibility(View.GONE);
                }
                else
                {
                    if(!TextUtils.isEmpty(cursor.getString(companyNameColumn)))
                    {
                        holder.companyNameText.setText(cursor.getString(companyNameColumn));
                        holder.companyNameText.setVisibility(View.VISIBLE);
                    }
                    else
                        holder.companyNameText.setVisibility(View.GONE);
                }
            }
            else
            {
                // Gray layout for rows without a parentcardid: the call icon always carries the
                // lock tint and the spam action is hidden.
                holder.deleteLayout.setVisibility(View.VISIBLE);
                holder.spamLayout.setVisibility(View.GONE);
                holder.messageLayout.setVisibility(View.VISIBLE);
                holder.callImage.setVisibility(View.VISIBLE);

                holder.whatsappLayout.setVisibility(View.VISIBLE);

                holder.profileContainer.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);
                holder.callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                holder.callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));

                if(!TextUtils.isEmpty(cursor.getString(nativeNameColumn)))
                {
                    // nativeName is the only name source here; the formatted name built above is
                    // not used on this branch.
                    holder.nameText.setText(cursor.getString(nativeNameColumn));
                    holder.nameText.setVisibility(View.VISIBLE);
                }
                else
                    holder.nameText.setVisibility(View.GONE);

                // The text colour is reset on this branch only, and the green branch never sets
                // it, so its rows keep whatever colour nameText last had.
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.colorFontBlack));

                if(!TextUtils.isEmpty(cursor.getString(numberColumn)))
                {
                    holder.contactText.setText(number);
                    holder.contactText.setVisibility(View.VISIBLE);
                }
                else
                    holder.contactText.setVisibility(View.GONE);

                if(searchSnippetExists)
                {
                    if(!TextUtils.isEmpty(snippet))
                    {
                        holder.companyNameText.setSingleLine(true);
                        holder.companyNameText.setText(Html.fromHtml(AppUtils.highlightBold(snippet)));
                        holder.companyNameText.setVisibility(View.VISIBLE);
                    }
                    else
                        holder.companyNameText.setVisibility(View.GONE);
                }
                else
                {
                    if(!TextUtils.isEmpty(cursor.getString(companyNameColumn)))
                    {
                        holder.companyNameText.setText(cursor.getString(companyNameColumn));
                        holder.companyNameText.setVisibility(View.VISIBLE);
                    }
                    else
                        holder.companyNameText.setVisibility(View.GONE);
                }

                // Whatever the branches above chose, companyNameText ends hidden on this layout.
                holder.inviteLayout.setVisibility(View.VISIBLE);
                holder.companyNameText.setVisibility(View.GONE);
                holder.inviteImage.setImageResource(R.drawable.ic_vector_invite);

                // "true" in any letter case shows the invited label; other non-empty values show
                // invite, and an empty value leaves the text from the previous bind.
                if(!TextUtils.isEmpty(cursor.getString(isInvitedColumn)))
                {
                    if(cursor.getString(isInvitedColumn).equalsIgnoreCase("true"))
                        holder.inviteText.setText(context.getResources().getString(R.string.text_invited));
                    else
                        holder.inviteText.setText(context.getResources().getString(R.string.text_invite));
                }
                holder.inviteImage.setVisibility(View.VISIBLE);

                holder.blockLayout.setVisibility(View.VISIBLE);
            }

            int mutualCount = 0;

            // Applied to both layouts; the stored value must parse as a decimal integer, and a
            // zero or negative count hides the mutual row.
            if(!TextUtils.isEmpty(cursor.getString(commonConnectionsCountColumn)))
                mutualCount = Integer.parseInt(cursor.getString(commonConnectionsCountColumn));

            if(mutualCount > 0)
            {
                holder.mutualLayout.setVisibility(View.VISIBLE);
                // A count of 3 produces "3 " followed by the mutual_connections string.
                holder.mutualText.setText(mutualCount + " " + context.getString(R.string.mutual_connections));
            }
            else
                holder.mutualLayout.setVisibility(View.GONE);

            // One listener serves all ten tappable views of the row and tells them apart by
            // identity, so the same instance is attached to each below.
            View.OnClickListener onClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A number is usable when callingnumber is set, or when both number and
                    // nativeName are set: "98..." with an empty nativeName and no callingnumber
                    // counts as none.
                    boolean callingNumberExists = !TextUtils.isEmpty(callingNumber) || (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(nativeName));

                    if(v == holder.contentView)
                    {
                        if(contentClickListener != null)
                            contentClickListener.onContentClick(position);
                    }
                    else if(v == holder.deleteLayout)
                    {
                        if(deleteListener != null)
                        {
                            // Delete, block and spam sit in the begin menu and close it before the
                            // callback; the end-menu actions close the end menu instead.
                            holder.swipeLayout.smoothCloseBeginMenu();
                            deleteListener.onDeleteClick(position);
                        }
                    }
                    else if(v == holder.addToCallListLayout)
                    {
                        if(addToCallListListener != null)
                        {
                            holder.swipeLayout.smoothCloseEndMenu();
                            if(callingNumberExists)
                                addToCallListListener.onAddToCallClick(position);
                            else
                                addToCallListListener.onAddToCallClick(-1);
                        }
                    }
                    else if(v == holder.blockLayout)
                    {
                        if(blockListener != null)
                        {
                            holder.swipeLayout.smoothCloseBeginMenu();
                            blockListener.onBlockClick(position);
                        }
                    }
                    else if(v == holder.spamLayout)
                    {
                        if(spamListener != null)
                        {
                            holder.swipeLayout.smoothCloseBeginMenu();
                            spamListener.onSpamClick(position);
                        }
                    }
                    else if(v == holder.inviteLayout)
                    {
                        if(inviteListener != null)
                        {
                            holder.swipeLayout.smoothCloseEndMenu();
                            inviteListener.onInviteClick(position);
                        }
                    }
                    else if(v == holder.messageLayout)
                    {
                        if(messageListener != null)
                        {
                            holder.swipeLayout.smoothCloseEndMenu();
                            if(callingNumberExists)
                                messageListener.onMessageClick(position);
                            else
                                messageListener.onMessageClick(-1);
                        }
                    }
                    else if(v == holder.whatsappLayout)
                    {
                        if(whatsappListener != null)
                        {
                            holder.swipeLayout.smoothCloseEndMenu();
                            // Checks whether the package "com.whatsapp" is installed; if it is
                            // not, the callback gets -2, checked before the number so a missing
                            // app wins over a missing number.
                            if(AppUtils.isAppInstalled(context, "com.whatsapp"))
                            {
                                if(callingNumberExists)
                                    whatsappListener.onWhatsappClick(position);
                                else
                                    whatsappListener.onWhatsappClick(-1);
                            }
                            else
                                whatsappListener.onWhatsappClick(-2);
                        }
                    }
                    else if(v == holder.callImage)
                    {
                        // Tapping the call icon does not touch the swipe menu.
                        if(callListener != null)
                        {
                            if(callingNumberExists)
                                callListener.onCallClick(position);
                            else
                                callListener.onCallClick(-1);
                        }
                    }
                    else if(v == holder.mutualLayout)
                    {
                        if(mutualListener != null)
                            mutualListener.onMutualClick(position);
                    }
                }
            };

            String isDisplayJunkSt= cursor.getString(isDisplayJunkColumn);

            // Only the exact string "1" marks the row as reported; null or any other value hides
            // the reported label and the spam image.
            if(isDisplayJunkSt!= null && isDisplayJunkSt.equals("1"))
            {
                holder.reportedNameText.setVisibility(View.VISIBLE);
                holder.profileSpamImage.setVisibility(View.VISIBLE);

            }else{

                holder.reportedNameText.setVisibility(View.GONE);
                holder.profileSpamImage.setVisibility(View.GONE);
            }

            // Listeners are attached on every bind, replacing the ones from the row's previous
            // contact, so a recycled view reports its new position.
            holder.contentView.setOnClickListener(onClickListener);
            holder.deleteLayout.setOnClickListener(onClickListener);
            holder.blockLayout.setOnClickListener(onClickListener);
            holder.spamLayout.setOnClickListener(onClickListener);
            holder.inviteLayout.setOnClickListener(onClickListener);
            holder.messageLayout.setOnClickListener(onClickListener);
            holder.whatsappLayout.setOnClickListener(onClickListener);
            holder.callImage.setOnClickListener(onClickListener);
            holder.mutualLayout.setOnClickListener(onClickListener);
            holder.addToCallListLayout.setOnClickListener(onClickListener);
        }
    }

    /**
     * Each setter stores a single listener and replaces any earlier one; passing null turns that
     * action into a no-op at click time.
     */
    public void setContentClickListener(ContentClickListener listener)
    {
        contentClickListener = listener;
    }

    public void setDeleteListener(DeleteClickListener listener)
    {
        deleteListener = listener;
    }

    public void setBlockListener(BlockClickListener listener)
    {
        blockListener = listener;
    }

    public void setSpamListener(SpamClickListener listener)
    {
        spamListener = listener;
    }

    public void setInviteListener(InviteClickListener listener)
    {
        inviteListener = listener;
    }

    public void setMessageListener(MessageClickListener listener)
    {
        messageListener = listener;
    }

    public void setWhatsappListener(WhatsappClickListener listener)
    {
        whatsappListener = listener;
    }

    /**
     * The call listener is checked only when the call icon is tapped, so setting it after rows are
     * bound still takes effect.
     */
    public void setCallListener(CallClickListener listener)
    {
        callListener = listener;
    }

    public void setMutualListener(MutualClickListener listener)
    {
        mutualListener = listener;
    }

    /**
     * Add-to-call taps close the end menu and report -1 instead of the position when the row has
     * no usable number.
     */
    public void setAddToCallListListener(AddToCallListClickListener listener) {
        this.addToCallListListener = listener;
    }
}
