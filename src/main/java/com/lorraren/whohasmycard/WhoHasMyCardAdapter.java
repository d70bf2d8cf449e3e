/*
 * Shows a list of people who hold the user's card, with each row built from one database cursor
 * row inside a swipeable layout. The base cursor adapter calls bindView, which hands the row to
 * ContactViewHolder.bind to fill in the photo, name, date, mutual count and reported marker. The
 * adapter also acts as a section title provider: it reads the first letter of a row through the
 * cursor most recently passed to swapCursor. Clicks on a row, its call button, its mutual label
 * and its swipe menu items are each sent to a separate optional listener as the row's adapter
 * position.
 */
package com.lorraren.whohasmycard;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ContactInfoHelper;
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

public class WhoHasMyCardAdapter extends CursorRecyclerAdapter implements ContactInfoHelper.SectionTitleProvider {

    /**
     * Used for inflating rows, loading images with Glide and reading string resources.
     */
    private final Context context;
    /**
     * Loaded once in the constructor and shared by every row as the placeholder and error image
     * while a remote picture loads.
     */
    private Drawable placeholderDrawable;
    /**
     * Each listener is null until its setter is called, and a click on the matching view does
     * nothing while it is null.
     */
    private OnContactClickListener contactListener;
    private OnEmailListener emailListener;
    private OnMessageListener messageListener;
    private OnSaveListener saveListener;
    private OnCallListener callListener;
    private OnMutualListener mutualListener;
    private OnBlockListener blockListener;
    /**
     * Set only by swapCursor, not by the constructor, so getSectionTitle returns "" until
     * swapCursor has been called at least once.
     */
    private Cursor currentCursor;

    public WhoHasMyCardAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        // AppCompatResources is used so the vector drawable can be inflated by the support
        // library.
        placeholderDrawable = android.support.v7.content.res.AppCompatResources.getDrawable(this.context, R.drawable.ic_vector_default_profile_pic);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false because RecyclerView attaches it to the
        // parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_who_has_my_card_swipemenu, parent, false);
        ContactViewHolder contactViewHolder = new ContactViewHolder(view);
        return contactViewHolder;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The cursor is stored before the base class swaps it, so getSectionTitle reads the same
        // data the rows are bound from.
        this.currentCursor = cursor;
        return super.swapCursor(cursor);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
        cursor.moveToPosition(cursor.getPosition());
        // All field reading and view setup for the row happens in the holder, which reads from the
        // cursor's current row.
        contactViewHolder.bind(cursor);
    }

    @Override
    public String getSectionTitle(int position) {
        if (currentCursor != null && currentCursor.getCount() > 0) {
            // This moves the cursor that is stored in currentCursor, so callers should not expect
            // the cursor to keep its earlier position after this call.
            currentCursor.moveToPosition(position);
            String TitleLabel = "";
            String nameFirstLetter = "";
            String lastNameFirstLetter = "";
            if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("name")))
                    || !TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("lastname")))) {
                if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("name")))) {
                    nameFirstLetter = currentCursor.getString(currentCursor.getColumnIndex("name")).substring(0, 1);

                } else if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("lastname")))) {
                    lastNameFirstLetter = currentCursor.getString(currentCursor.getColumnIndex("lastname")).substring(0, 1);
                }
                if (!TextUtils.isEmpty(nameFirstLetter)) {
                    TitleLabel = nameFirstLetter.substring(0, 1);
                } else if (!TextUtils.isEmpty(lastNameFirstLetter)) {
                    TitleLabel = lastNameFirstLetter.substring(0, 1);
                }
            }
            return AppUtils.toTitleCase(TitleLabel);
        } else {
            return "";
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Any animation still running on a recycled row is stopped so it does not carry over to
        // the item bound into that view next.
        holder.itemView.clearAnimation();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so the view type is always 0.
        return 0;
    }

    /**
     * Looks up the row's views once, then fills them per row in bind. It is its own click
     * listener, so onClick tells the sources apart by comparing view identity.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View contentView;
        private final ImageView profileImage;
        private final ImageView callButton;
        private final ImageView spamImage;
        private final TextView reportedNameView;
        private final TextView nameView;
        private final TextView companyView;
        private final TextView contactView;
        private final ImageView yellowTag;
        private final ImageView purpleTag;
        private final ImageView pinkTag;
        private final LinearLayout emailLayout;
        private final LinearLayout messageLayout;
        private final LinearLayout saveLayout;
        private final LinearLayout mutualLayout;
        /**
         * Holds the swipe menus: the email, message and save items close through the end menu, and
         * block closes through the begin menu.
         */
        private final SwipeHorizontalMenuLayout swipeLayout;
        private final LinearLayout blockLayout;
        private final TextView mutualCountView;

        public ContactViewHolder(View itemView) {
            super(itemView);

            swipeLayout = (SwipeHorizontalMenuLayout) itemView.findViewById(R.id.swipehorizontal_home_contacts);
            contentView = itemView.findViewById(R.id.smContentView);
            profileImage = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_profile);
            callButton = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_call);
            spamImage = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_profile_spam);
            reportedNameView = (TextView) itemView.findViewById(R.id.textview_home_contacts_name_reported);
            nameView = (TextView) itemView.findViewById(R.id.textview_home_contacts_name);
            companyView = (TextView) itemView.findViewById(R.id.textview_home_contacts_companyname);
            contactView = (TextView) itemView.findViewById(R.id.textview_home_contacts_contact);
            yellowTag = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_yellow);
            purpleTag = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_purple);
            pinkTag = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_pink);
            emailLayout = (LinearLayout) itemView.findViewById(R.id.linear_who_has_my_card_swipe_right_email);
            messageLayout = (LinearLayout) itemView.findViewById(R.id.linear_who_has_my_card_swipe_right_message);
            saveLayout = (LinearLayout) itemView.findViewById(R.id.linear_who_has_my_card_swipe_right_save);
            blockLayout = (LinearLayout) itemView.findViewById(R.id.linear_home_contact_swipe_left_block);
            mutualCountView = (TextView) itemView.findViewById(R.id.textview_mutual);
            mutualLayout = (LinearLayout) itemView.findViewById(R.id.linear_mutual);

            // All seven clickable views share this holder as their listener, and onClick
            // dispatches on which one was clicked.
            contentView.setOnClickListener(this);
            emailLayout.setOnClickListener(this);
            messageLayout.setOnClickListener(this);
            saveLayout.setOnClickListener(this);
            callButton.setOnClickListener(this);
            mutualLayout.setOnClickListener(this);
            blockLayout.setOnClickListener(this);
        }

        /**
         * Name parts and salutation are title-cased before use, so both the initials and the
         * displayed name come from the title-cased values.
         */
        public void bind(Cursor cursor) {
            if (cursor != null) {
                String pictureUrl = "";
                String name, salutation = "", firstname = "", lastname = "";
                boolean isSalutation = false;

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("name")))) {
                    firstname = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("name")));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("lastname")))) {
                    lastname = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("lastname")));
                }

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))) {
                    isSalutation = true;
                    salutation = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("salutation")));
                }

                // Relative picture paths are resolved against the thumbnail base URL
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) {
                    // The prefix test also matches "https" addresses, so any value starting with
                    // "http" is used as is. Any other non-empty value, for example "abc.jpg", is
                    // appended to the thumbnail base path.
                    if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")) {
                        pictureUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else {
                        String url = "https://app.example/assets/dp/thumb/";
                        pictureUrl = url + cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }
                }

                if (!TextUtils.isEmpty(pictureUrl)) {
                    // Glide caches the original downloaded data on disk. The same placeholder
                    // serves while loading and on error, and the image is center-cropped and then
                    // circle-cropped.
                    com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions()
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                            .placeholder(placeholderDrawable)
                            .error(placeholderDrawable)
                            .centerCrop()
                            .circleCrop();
                    Glide.with(context)
                            .load(pictureUrl)
                            .apply(requestOptions)
                            .into(profileImage);
                } else {
                    // No picture: show the initials, or the default photo when there is no name
                    String initials = "";
                    // Builds up to two letters from the title-cased names. For example, "Jane" and
                    // "Doe" give "JD", and an empty first name with "Doe" gives just "D".
                    if (!TextUtils.isEmpty(firstname) || !TextUtils.isEmpty(lastname)) {
                        if (!TextUtils.isEmpty(firstname)) {
                            initials = firstname.substring(0, 1);
                        }

                        if (!TextUtils.isEmpty(lastname)) {
                            if (!TextUtils.isEmpty(initials)) {
                                initials = initials + lastname.substring(0, 1);
                            } else {
                                initials = lastname.substring(0, 1);
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(initials)) {
                        // The letter avatar is drawn in a translucent grey: alpha 100 with RGB
                        // 156, 156, 156.
                        LetterAvatarFactory placeHolder = LetterAvatarFactory.builder().build(initials, Color.argb(100, 156, 156, 156));
                        com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions()
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                                .placeholder(placeHolder)
                                .error(placeHolder);
                        // Loading an empty model makes Glide fall back to the placeholder or error
                        // drawable, which is how the letter avatar ends up in profileImage. Going
                        // through Glide also replaces any earlier request on this recycled view.
                        Glide.with(context)
                                .load("")
                                .apply(requestOptions)
                                .into(profileImage);

                    } else {
                        com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions()
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();
                        // Here pictureUrl is empty, so the default profile photo is shown through
                        // the same fallback.
                        Glide.with(context)
                                .load(pictureUrl)
                                .apply(requestOptions)
                                .into(profileImage);
                    }
                }

                // Joins the non-empty parts with single spaces. For example, salutation "Dr",
                // firstname "Ann" and lastname "Lee" give "Dr Ann Lee", and firstname "Ann" alone
                // gives "Ann".
                if (!TextUtils.isEmpty(salutation)) {
                    name = salutation;
                } else {
                    name = "";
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

                saveLayout.setVisibility(View.VISIBLE);

                // The company text view is reused to show when the entry was created, as a
                // formatted date followed by a relative time in parentheses.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("createddate")))) {
                    String callId = cursor.getString(cursor.getColumnIndex("createddate"));
                    String callIdR = AppUtils.formatDateDMY(callId);
                    String callIdRS = AppUtils.prettyTimeAgo(callId);
                    companyView.setText(callIdR + " (" + callIdRS + ")");
                    companyView.setVisibility(View.VISIBLE);
                } else {
                    companyView.setVisibility(View.GONE);
                }


                if (!TextUtils.isEmpty(name)) {
                    // With a salutation, the text shown comes from htmlLabelBlue, and name is used
                    // only to decide visibility. Without one, the joined name is itself parsed as
                    // HTML.
                    if (isSalutation) {
                        nameView.setText(Html.fromHtml(AppUtils.htmlLabelBlue(salutation, firstname, lastname)));
                    } else {
                        nameView.setText(Html.fromHtml(name));
                    }
                    nameView.setVisibility(View.VISIBLE);
                } else {
                    nameView.setVisibility(View.GONE);
                }

                // The contact line is hidden on every row in this list.
                contactView.setVisibility(View.GONE);

                int isCommonFriends = 0;
                // The column value must be a decimal integer string, or parseInt throws
                // NumberFormatException. An empty or null value counts as 0, which hides the
                // mutual label.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))) {
                    isCommonFriends = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                }
                if (isCommonFriends > 0) {
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualCountView.setText(isCommonFriends + " " + context.getString(R.string.mutual_connections));
                } else {
                    mutualLayout.setVisibility(View.GONE);
                }

                String isSpammed = cursor.getString(cursor.getColumnIndex("isdisplayjunk"));
                // The row is marked as reported only when the column holds exactly "1". Null or
                // any other value hides both the spam icon and the reported label.
                if (isSpammed != null && isSpammed.equals("1")) {
                    spamImage.setVisibility(View.VISIBLE);
                    reportedNameView.setVisibility(View.VISIBLE);
                } else {
                    spamImage.setVisibility(View.GONE);
                    reportedNameView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (v == contentView) {
                if (contactListener != null) {
                    contactListener.onContactClick(getAdapterPosition());
                }
            } else if (v == emailLayout) {
                if (emailListener != null) {
                    swipeLayout.smoothCloseEndMenu();
                    emailListener.onEmail(getAdapterPosition());
                }
            } else if (v == messageLayout) {
                if (messageListener != null) {
                    swipeLayout.smoothCloseEndMenu();
                    messageListener.onMessage(getAdapterPosition());
                }
            } else if (v == saveLayout) {
                if (saveListener != null) {
                    swipeLayout.smoothCloseEndMenu();
                    saveListener.onSave(getAdapterPosition());
                }
            } else if (v == callButton) {
                if (callListener != null) {
                    callListener.onCall(getAdapterPosition());
                }
            } else if (v == mutualLayout) {
                if (mutualListener != null) {
                    mutualListener.onMutual(getAdapterPosition());
                }
            } else if (v == blockLayout) {
                if (blockListener != null) {
                    swipeLayout.smoothCloseBeginMenu();
                    blockListener.onBlock(getAdapterPosition());
                }
            }
        }
    }

    /**
     * Each setter replaces any earlier listener of its kind, and passing null turns that click
     * off.
     */
    public void setContactClickListener(OnContactClickListener listener) {
        contactListener = listener;
    }

    public void setEmailListener(OnEmailListener listener) {
        emailListener = listener;
    }

    public void setMessageListener(OnMessageListener listener) {
        messageListener = listener;
    }

    public void setSaveListener(OnSaveListener listener) {
        saveListener = listener;
    }

    public void setCallListener(OnCallListener listener) {
        callListener = listener;
    }

    public void setMutualListener(OnMutualListener listener) {
        mutualListener = listener;
    }

    public void setBlockListener(OnBlockListener listener) {
        blockListener = listener;
    }

    /**
     * In each of these callbacks, position is the row's adapter position at click time and can be
     * used to move the adapter's cursor to that row.
     */
    public interface OnContactClickListener {
        void onContactClick(int position);
    }

    public interface OnEmailListener {
        void onEmail(int position);
    }

    public interface OnMessageListener {
        void onMessage(int position);
    }

    public interface OnSaveListener {
        void onSave(int position);
    }

    public interface OnCallListener {
        void onCall(int position);
    }

    public interface OnMutualListener {
        void onMutual(int position);
    }

    public interface OnBlockListener {
        void onBlock(int position);
    }
}
