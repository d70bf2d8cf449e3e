/*
 * Backs a RecyclerView contact list read from a database Cursor, with a fixed "create new contact"
 * row at position 0 ahead of the contact rows. getItemViewType picks the row type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder sends contact rows through
 * the cursor base class to bindView and then ContactViewHolder.bindContact. bindContact fills the
 * name, photo or letter avatar, number and company from the cursor's current row. The cursor given
 * to swapCursor is also kept in currentCursor; getSectionTitle and row clicks move that cursor's
 * position as a side effect and leave it there. Taps reach the host through the optional
 * NewContactListener and ItemClickListener.
 */
package com.lorraren.nativecard;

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
import com.lorraren.utils.ContactInfoHelper;
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

public class ContactListAdapter extends CursorRecyclerAdapter implements ContactInfoHelper.SectionTitleProvider
{
    /**
     * Used to inflate both row layouts, to start the Glide requests and to look up colors, and it
     * is shared by every holder.
     */
    private final Context context;
    /**
     * Both listeners start null and stay optional; a tap that arrives while its listener is unset
     * does nothing.
     */
    private NewContactListener newContactListener;
    private ItemClickListener itemClickListener;
    /**
     * Only swapCursor sets this. The cursor passed to the constructor is not stored here, so
     * getSectionTitle returns an empty string until the first swap.
     */
    private Cursor currentCursor;

    public ContactListAdapter(Context context, Cursor cursor)
    {
        super(context, cursor);
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // getItemViewType returns 0 for every position except 0. Any other value, which here is 1
        // for position 0, gets the new-contact layout.
        if (viewType == 0)
            return new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_home_contacts_swipemenu, parent, false));
        else
            return new NewContactViewHolder(LayoutInflater.from(context).inflate(R.layout.dialer_create_new, parent, false));
    }

    @Override
    public Cursor swapCursor(Cursor cursor)
    {
        // Saved before delegating so that section titles and clicks can reposition the cursor now
        // being shown. Passing null clears it too, which makes getSectionTitle return an empty
        // string.
        currentCursor=cursor;
        return super.swapCursor(cursor);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        // The new-contact row has no cursor data. It is passed a null cursor, which
        // bindView ignores for anything but a ContactViewHolder.
        if (viewHolder instanceof ContactViewHolder)
            super.onBindViewHolder(viewHolder, position);
        else
            bindView(viewHolder, null);
    }

    @Override
    protected void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor)
    {
        if (viewHolder instanceof ContactViewHolder)
        {
            ContactViewHolder contactViewHolder = (ContactViewHolder) viewHolder;
            // Moving to the cursor's own current position keeps it on the row it already points
            // at. bindContact therefore reads whichever row the cursor was left on before this
            // call.
            cursor.moveToPosition(cursor.getPosition());
            contactViewHolder.bindContact(cursor);
        }
    }

    /**
     * Method to return name of header for given position.
     * @param sectionIndex position in the cursor
     * @return first letter of the first name, or else of the last name, in title case.
     */
    @Override
    public String getSectionTitle(int sectionIndex)
    {
        String firstName = "",lastName = "";
        String letter = "";

        // A null or empty cursor yields an empty title without moving to any row.
        if(null!=currentCursor && currentCursor.getCount()>0)
        {
            // The move is not undone, so the shared cursor stays on sectionIndex after the call.
            currentCursor.moveToPosition(sectionIndex);
            // A letter is taken only when at least one name column is non-empty. Otherwise letter
            // stays empty, and that empty value still goes through toTitleCase.
            if(!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("firstname")))
                    || !TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("lastname"))))
            {
                // The first name wins over the last name. With firstname empty and lastname
                // "smith", lastName becomes "s", letter becomes "s", and AppUtils.toTitleCase then
                // sets its case.
                if(!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("firstname"))))
                    firstName = currentCursor.getString(currentCursor.getColumnIndex("firstname")).substring(0, 1);
                else if(!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("lastname"))))
                    lastName = currentCursor.getString(currentCursor.getColumnIndex("lastname")).substring(0,1);

                if(!TextUtils.isEmpty(firstName))
                    letter = firstName.substring(0, 1);
                else if(!TextUtils.isEmpty(lastName))
                    letter = lastName.substring(0,1);
            }


            letter = AppUtils.toTitleCase(letter);
            return letter;
        }
        else
        {
            return "";
        }
    }

    /**
     * The holders read the listener fields at tap time, so setting a new listener takes effect for
     * all existing rows at once.
     */
    public void setNewContactListener(NewContactListener newContactListener){
        this.newContactListener = newContactListener;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder){
        super.onViewDetachedFromWindow(viewHolder);
        // Clears any animation still set on the row's view as it leaves the window, so a recycled
        // view does not bring it into its next binding.
        viewHolder.itemView.clearAnimation();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     *  @param position The position of the item within the adapter's data set
     * @return 1 for the new contact item at position 0, 0 for contact items
     */
    @Override
    public int getItemViewType(int position)
    {
        //0 for Contacts items
        //1 for new Contact
        return position == 0 ? 1 : 0;
    }

    /**
     * Holder for the row at position 0. It binds no data; its only job is to forward taps on its
     * container to newContactListener.
     */
    private class NewContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        NewContactViewHolder(View itemView) {
            super(itemView);

            itemView.findViewById(R.id.new_contact_container).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is registered only on the container, so taps from that registration
            // match this id. A null listener makes the tap a no-op.
            if(v.getId()==R.id.new_contact_container){
                if(newContactListener!=null){
                    newContactListener.onNewContactClick();
                }
            }
        }
    }

    /**
     * Holder for one cursor-backed contact row. Its views are looked up once in the constructor
     * and rewritten by bindContact on each bind.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final SwipeHorizontalMenuLayout swipeMenuLayout;
        private final View contentView;
        private final ImageView profileImage;
        private final ImageView callButton;
        private final TextView nameText;
        private final TextView contactText;
        private final TextView companyText;
        private final ImageView yellowDot,purpleDot,pinkDot;
        private final RelativeLayout favoriteLayout;
        private final LinearLayout swipeLeftDeleteLayout,swipeLeftBlockLayout,swipeLeftSpamLayout,swipeRightInviteLayout,
                swipeRightMessageLayout,swipeRightWhatsappLayout;
        private final ImageView swipeRightInviteIcon,swipeLeftBlockIcon;
        private final TextView swipeRightInviteText,swipeLeftBlockText;
        private final RelativeLayout profileLayout;

        public ContactViewHolder(View v)
        {
            super(v);
            swipeMenuLayout = (SwipeHorizontalMenuLayout)v.findViewById(R.id.swipehorizontal_home_contacts);
            // Swiping is disabled on the menu layout, although the left and right menu layouts
            // below still get click listeners.
            swipeMenuLayout.setSwipeEnable(false);
            contentView = v.findViewById(R.id.smContentView);
            profileImage = (ImageView) v.findViewById(R.id.imageview_home_contacts_profile);
            callButton = (ImageView) v.findViewById(R.id.imageview_home_contacts_call);
            nameText = (TextView)v.findViewById(R.id.textview_home_contacts_name);
            contactText = (TextView)v.findViewById(R.id.textview_home_contacts_contact);
            companyText = (TextView)v.findViewById(R.id.textview_home_contacts_companyname);
            yellowDot = (ImageView) v.findViewById(R.id.imageview_home_contacts_yellow);
            purpleDot = (ImageView) v.findViewById(R.id.imageview_home_contacts_purple);
            pinkDot = (ImageView) v.findViewById(R.id.imageview_home_contacts_pink);
            favoriteLayout = (RelativeLayout)v.findViewById(R.id.relative_home_contacts_fav);
            swipeLeftDeleteLayout = (LinearLayout)v.findViewById(R.id.linear_home_contact_swipe_left_delete);
            swipeLeftBlockLayout = (LinearLayout)v.findViewById(R.id.linear_home_contact_swipe_left_block);
            swipeLeftSpamLayout = (LinearLayout)v.findViewById(R.id.linear_home_contact_swipe_left_spam);
            swipeRightInviteLayout = (LinearLayout)v.findViewById(R.id.linear_home_contact_swipe_right_invite);
            swipeRightMessageLayout = (LinearLayout)v.findViewById(R.id.linear_home_contact_swipe_right_message);
            swipeRightWhatsappLayout = (LinearLayout)v.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            swipeRightInviteIcon = (ImageView)v.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            swipeRightInviteText= (TextView)v.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            swipeLeftBlockIcon= (ImageView)v.findViewById(R.id.imageview_home_contact_swipe_left_block);
            swipeLeftBlockText= (TextView)v.findViewById(R.id.textview_home_contact_swipe_left_block);
            profileLayout = (RelativeLayout)v.findViewById(R.id.relative_home_contacts_profile);

            // All menu layouts and the call button share this holder as their listener, but
            // onClick fires the item callback only for contentView.
            contentView.setOnClickListener(this);
            swipeLeftDeleteLayout.setOnClickListener(this);
            swipeLeftBlockLayout.setOnClickListener(this);
            swipeLeftSpamLayout.setOnClickListener(this);
            swipeRightInviteLayout.setOnClickListener(this);
            swipeRightMessageLayout.setOnClickListener(this);
            swipeRightWhatsappLayout.setOnClickListener(this);
            callButton.setOnClickListener(this);
        }

        public void bindContact(Cursor cursor)
        {
            // Every part starts empty, so a missing or empty column simply leaves that part out of
            // the name, the initials and the texts below.
            String salutation="",firstName="",lastName="",contactPic = "",name = "",snippet = "";
            // salutationDB marks that the salutation came from the row and selects the blue HTML
            // label. snippetDB marks that a search snippet was found and makes it take the place
            // of the company name.
            boolean salutationDB=false,snippetDB=false;

            // With a null cursor nothing is touched, and every view keeps what the previous
            // binding set.
            if(null!=cursor)
            {

                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("firstname"))))
                    firstName=AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("firstname")));
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("lastname"))))
                    lastName=AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("lastname")));

                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))) {
                    salutation = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("salutation")));
                    salutationDB=true;
                }

                try
                {
                    if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet"))))
                    {
                        snippet = cursor.getString(cursor.getColumnIndex("searchSnippet"));
                        // The snippet is split on single spaces, and the first token that holds
                        // both "+91" and a "<b>" tag replaces it. For example, "ab <b>+91xyz</b>
                        // cd" becomes "<b>+91xyz</b>". With no such token, the whole snippet is
                        // kept.
                        String snipArray[] = snippet.split(" ");
                        int i = 0;
                        for(i = 0; i < snipArray.length; i++)
                        {
                            if(snipArray[i].contains("+91") && snipArray[i].contains("<b>"))
                            {
                                snippet = snipArray[i];     // mobile number in bold, needs to be displayed
                                break;
                            }
                        }
                        snippetDB = true;
                    }
                }
                catch(Exception e)
                {
                    // Any exception while reading or splitting the snippet drops it, so the
                    // company column is used further down instead.
                    snippet = "";
                    snippetDB = false;
                }

                //region Profile photo

                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl"))))
                {
                    // A value starting with "http", which also covers "https", is used as a full
                    // URL. Any other value is appended to the fixed thumbnail base path.
                    if(cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http"))
                        contactPic = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    else
                        contactPic = "https://cards.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
                }

                // Each branch below starts a Glide request into profileImage. That replaces
                // whatever request a recycled holder still had on the view, so a previous
                // contact's photo is not left showing.
                if(!TextUtils.isEmpty(contactPic))
                {
                    // DATA caches the downloaded source on disk. The default profile drawable
                    // covers both loading and failure, and circleCrop rounds the image after
                    // centerCrop fills the square.
                    com.bumptech.glide.request.RequestOptions glideOptions = new com.bumptech.glide.request.RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();
                    Glide.with(context).load(contactPic).apply(glideOptions)
                            .into(profileImage);
                }
                else
                {
                    // initials of first and last name for the letter avatar
                    String initials = "";
                    // Initials take the first letter of each non-empty, already title-cased name.
                    // "Ada" and "Lovelace" give "AL", and an empty first name with "Lovelace"
                    // gives "L".
                    if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {

                        if (!TextUtils.isEmpty(firstName))
                            initials = firstName.substring(0, 1);
                        if (!TextUtils.isEmpty(lastName)) {
                            if (!TextUtils.isEmpty(initials))
                                initials += lastName.substring(0, 1);
                            else
                                initials = lastName.substring(0, 1);
                        }
                    }
                    if (!TextUtils.isEmpty(initials)) {

                        // The letter avatar is drawn on gray at alpha 100 of 255. It is set as
                        // both the placeholder and the error drawable, so it shows while the
                        // request runs and if the request fails.
                        LetterAvatarFactory placeholder = LetterAvatarFactory.builder().build(initials, Color.argb(100, 156, 156, 156));
                        com.bumptech.glide.request.RequestOptions glideOptions = new com.bumptech.glide.request.RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(placeholder)
                                .error(placeholder);
                        Glide.with(context).load("").apply(glideOptions)
                                .into(profileImage);
                    } else {
                        // This branch means no picture and no name. contactPic is empty here, so
                        // the view relies on the default profile drawable set as placeholder and
                        // error.
                        com.bumptech.glide.request.RequestOptions glideOptions = new com.bumptech.glide.request.RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();
                        Glide.with(context).load(contactPic).apply(glideOptions)
                                .into(profileImage);
                    }
                }

                // Name

                if(!TextUtils.isEmpty(salutation))
                    name = salutation ;
                // Name parts are joined with single spaces, skipping empty ones. Salutation "Dr",
                // first name "Ada" and no last name give "Dr Ada".
                if(!TextUtils.isEmpty(firstName))
                {
                    if(!TextUtils.isEmpty(name))
                        name+= " "+ firstName;
                    else
                        name=firstName;
                }
                if(!TextUtils.isEmpty(lastName))
                {
                    if(!TextUtils.isEmpty(name))
                        name+= " "+ lastName;
                    else
                        name=lastName;
                }


                // A non-empty cardid selects the green border with name and company. The else
                // branch shows only the phone number, with a gray border and the invite swipe
                // action.
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cardid"))))  // contact with a card
                {
                    //region Dots
                    yellowDot.setVisibility(View.GONE);
                    pinkDot.setVisibility(View.GONE);
                    purpleDot.setVisibility(View.GONE);

                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);

                    //endregion Dots

                    //region Name
                    if (!TextUtils.isEmpty(name))
                    {
                        // salutationDB implies a non-empty salutation and so a non-empty name,
                        // which means this branch is reached only when name is set. htmlLabelBlue
                        // receives the three parts separately rather than the joined name.
                        if(salutationDB)    // salutation from db
                            nameText.setText(Html.fromHtml(AppUtils.htmlLabelBlue(salutation,firstName,lastName)));
                        else
                            nameText.setText(Html.fromHtml(name));
                        nameText.setVisibility(View.VISIBLE);
                    }
                    else
                        nameText.setVisibility(View.GONE);
                    //endregion Name

                    //region Contact Number
                    contactText.setVisibility(View.GONE);
                    //endregion Contact Number

                    //region Company
                    if (snippetDB)
                    {
                        // The snippet goes through AppUtils.highlightBold and is rendered as HTML
                        // on a single line. The plain company name below is set as text without
                        // HTML parsing.
                        if(!TextUtils.isEmpty(snippet))
                        {
                            companyText.setSingleLine(true);
                            companyText.setText(Html.fromHtml(AppUtils.highlightBold(snippet)));
                            companyText.setVisibility(View.VISIBLE);
                        }
                        else
                            companyText.setVisibility(View.GONE);
                    }
                    else if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyname"))))
                    {
                        companyText.setText(cursor.getString(cursor.getColumnIndex("companyname")));
                        companyText.setVisibility(View.VISIBLE);
                    }
                    else
                        companyText.setVisibility(View.GONE);
                    //endregion Company

                }
                else    // contact without a card
                {
                    // Rows without a card hide both the name and the company views. Their name
                    // color is reset to black, and the phone number column is the only text shown.
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);
                    //region Name
                    nameText.setVisibility(View.GONE);
                    nameText.setTextColor(ContextCompat.getColor(context, R.color.colorFontBlack));
                    //endregion Name

                    //region Contact Number
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("number"))))
                    {
                        contactText.setText(cursor.getString(cursor.getColumnIndex("number")));
                        contactText.setVisibility(View.VISIBLE);

                    }
                    else
                        contactText.setVisibility(View.GONE);
                    //endregion Contact Number



                    swipeRightInviteLayout.setVisibility(View.VISIBLE);

                    //region Company
                    companyText.setVisibility(View.GONE);
                    //endregion Company
                }

                //region Phone call
                callButton.setVisibility(View.GONE);
                //endregion Phone call

                // region Fav
                favoriteLayout.setVisibility(View.GONE);
                // endregion Fav
            }
        }

        @Override
        public void onClick(View v)
        {
            // getLayoutPosition counts the new-contact row as 0, so the first contact row reports
            // 1. The shared cursor is moved to that same index and left there.
            int position = getLayoutPosition();
            currentCursor.moveToPosition(position);
            // Taps on the menu layouts and the call button also land here, but they only move the
            // cursor. Only contentView triggers the callback, and only when a listener is set.
            if(v == contentView)
            {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        }
    }


    /**
     * Package-private, so only code in this package can implement it and register an instance
     * through setNewContactListener.
     */
    interface NewContactListener{
        void onNewContactClick();
    }


    /**
     * position is the layout position taken in ContactViewHolder.onClick, which counts the
     * new-contact row as 0.
     */
    public interface ItemClickListener {
        /**
         * Callback for when an item has been selected.
         */
        void onItemClick(int position);
    }
}
