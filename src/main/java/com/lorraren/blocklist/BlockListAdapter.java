/*
 * Binds rows of a blocked-contacts cursor to swipeable list rows and gives each position a
 * one-letter section title. swapCursor stores the new cursor in sharedCursor before passing it to
 * the base adapter. getSectionTitle repositions that same cursor, and bind reads parentcardid from
 * it, so section lookups and row binding share one cursor position. BlockViewHolder.bind builds
 * each row from the cursor's columns: a photo or letter avatar loaded through Glide, a display
 * name built from salutation and first and last name, a snippet or company line, a
 * mutual-connection count and spam markers. Taps on the unblock button and on the mutual area are
 * passed by layout position to listeners registered through setBlockListener and
 * setMutualListener.
 */
package com.lorraren.blocklist;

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
 * Acts as the list adapter and as the section-title source, so one cursor drives both the rows and
 * their index letters.
 */
public class BlockListAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> implements ContactInfoHelper.SectionTitleProvider {

    /**
     * Holds the cursor last given to swapCursor. It is null until the first swap.
     */
    private Cursor sharedCursor;

    /**
     * Both listeners stay null until their setters are called. While a listener is null, onClick
     * ignores taps on its view.
     */
    private OnBlockClickListener blockListener;
    private OnMutualClickListener mutualListener;

    /**
     * Starts with no cursor, so no rows show until swapCursor supplies one.
     */
    public BlockListAdapter(Context context) {
        super(context, null);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so onCreateViewHolder ignores viewType.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes parent so the inflated row gets its layout params, and false because RecyclerView
        // attaches the view itself.
        return new BlockViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_block_list_swipemenu, parent, false));
    }

    @Override
    public Cursor swapCursor(Cursor newCursor){
        // Stored before super is called, so getSectionTitle and bind already see the new cursor
        // when the base adapter refreshes.
        sharedCursor = newCursor;
        return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Moves to the position the cursor already holds, so bind reads the row the cursor is on
        // when bindView is called.
        cursor.moveToPosition(cursor.getPosition());
        ((BlockViewHolder)holder).bind(cursor);
    }

    /**
     * Returns one letter passed through AppUtils.toTitleCase. It takes the first character of
     * firstname, else of lastname, else of name. For example, firstname "" and lastname "rao" give
     * the result of toTitleCase("r"). Returns "" when there is no cursor or it has no rows. This
     * moves sharedCursor, which is the same object that bound rows read from.
     */
    @Override
    public String getSectionTitle(int position) {
        String lastName = "";
        String firstName = "";
        String letter = "";
        if(sharedCursor != null && sharedCursor.getCount() > 0){
            // Callers must pass a position within 0..getCount()-1, because the result of
            // moveToPosition is not checked before the columns are read.
            sharedCursor.moveToPosition(position);
            if(!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("firstname")))
                    || !TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("lastname")))){
                if(!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("firstname")))){
                    firstName = sharedCursor.getString(sharedCursor.getColumnIndex("firstname"));
                    firstName = firstName.substring(0, 1);
                }else if(!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("lastname")))){
                    lastName = sharedCursor.getString(sharedCursor.getColumnIndex("lastname"));
                    lastName = lastName.substring(0, 1);
                }
                if(!TextUtils.isEmpty(firstName)){
                    letter = firstName.substring(0, 1);
                }else if(!TextUtils.isEmpty(lastName)){
                    letter = lastName.substring(0, 1);
                }
            }
            // Falls back to the first character of name only when neither firstname nor lastname
            // gave a letter.
            if(TextUtils.isEmpty(letter) && !TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("name")))) {
                String name = sharedCursor.getString(sharedCursor.getColumnIndex("name"));
                letter = name.substring(0, 1);
            }
            letter = AppUtils.toTitleCase(letter);
            return letter;
        }
        return "";
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Stops any running animation so the view does not carry it into its next bind.
        holder.itemView.clearAnimation();
    }

    /**
     * Declared as an inner class so it can read the adapter's context, sharedCursor and listeners.
     */
    public class BlockViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final SwipeHorizontalMenuLayout swipeLayout;
        private final ImageView profileImage;
        private final ImageView spamImage;
        private final ImageView callImage;
        private final TextView nameView;
        private final TextView reportedNameView;
        private final TextView numberView;
        private final TextView companyView;
        private final LinearLayout unblockButton;
        private final TextView mutualCountView;
        private final LinearLayout mutualLayout;
        private final RelativeLayout profileContainer;

        public BlockViewHolder(View itemView) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipehorizontal_block_list);
            profileImage = itemView.findViewById(R.id.imageview_home_contacts_profile);
            spamImage = itemView.findViewById(R.id.imageview_home_contacts_profile_spam);
            callImage = itemView.findViewById(R.id.imageview_home_contacts_call);
            reportedNameView = itemView.findViewById(R.id.textview_home_contacts_name_reported);
            nameView = itemView.findViewById(R.id.textview_home_contacts_name);
            numberView = itemView.findViewById(R.id.textview_home_contacts_contact);
            companyView = itemView.findViewById(R.id.textview_home_contacts_companyname);
            unblockButton = itemView.findViewById(R.id.linear_block_list_swipe_right_block);
            mutualCountView = itemView.findViewById(R.id.textview_mutual);
            mutualLayout = itemView.findViewById(R.id.linear_mutual);
            profileContainer = itemView.findViewById(R.id.relative_home_contacts_profile);

            // Both clickable views report to this holder, and onClick tells them apart by view
            // identity.
            mutualLayout.setOnClickListener(this);
            unblockButton.setOnClickListener(this);
        }

        /**
         * If cursor is null, nothing is changed and the views keep whatever the last bind left in
         * them.
         */
        public void bind(Cursor cursor){
            if(cursor != null) {
                // The call icon is hidden for every row in this list.
                callImage.setVisibility(View.GONE);
                String firstName = "";
                String lastName = "";
                String salutation = "";
                String prefix = "";
                String numberSnip = "";
                String url = "";
                boolean hasPrefix = false;
                boolean unregistered = false;
                boolean hasSnippet = false;

                // Reads parentcardid through sharedCursor, not the cursor passed in. After swapCursor
                // these are the same object, so this reads the row being bound. An empty or null
                // parentcardid marks the row as unregistered: it gets a gray border, shows the raw
                // number instead of nativeName, and its name is set as plain text.
                if(TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("parentcardid")))){
                    unregistered = true;
                }
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("firstname")))){
                    firstName = cursor.getString(cursor.getColumnIndex("firstname"));
                    firstName = AppUtils.toTitleCase(firstName);
                }

                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("lastname")))){
                    lastName = cursor.getString(cursor.getColumnIndex("lastname"));
                    lastName = AppUtils.toTitleCase(lastName);
                }

                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))){
                    salutation = cursor.getString(cursor.getColumnIndex("salutation"));
                    salutation = AppUtils.toTitleCase(salutation);
                    // hasPrefix is true only when a salutation exists. It later decides whether
                    // the name goes through formatDomainHtml.
                    hasPrefix = true;
                }

                if(!unregistered){
                    profileContainer.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);
                }else{
                    profileContainer.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);
                }

                // Prefer the highlighted phone number out of the search snippet, if there is one
                try {
                    if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet")))){
                        numberSnip = cursor.getString(cursor.getColumnIndex("searchSnippet"));
                        // Splits on spaces and keeps the first token that holds both "+91" and
                        // "<b>". For example, "Ravi <b>+9198</b>" gives "<b>+9198</b>". If no
                        // token matches, the whole snippet is kept.
                        String searchStrings[] = numberSnip.split(" ");
                        for(String searchString : searchStrings){
                            if(searchString.contains("+91") && searchString.contains("<b>")){
                                numberSnip = searchString;
                                break;
                            }
                        }

                        hasSnippet = true;
                    }
                }catch (Exception e){
                    // Any exception while reading or splitting the snippet falls back to no
                    // snippet, so the company line is used instead.
                    numberSnip = "";
                    hasSnippet = false;
                }

                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) {
                    if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")) {
                        url = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("content")) {
                        url = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else {
                        // A value that starts with neither "http" nor "content" is treated as a
                        // file name and appended to a fixed base address.
                        url = "https://cdn.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }
                }
                // Registered rows show nativeName on the second line, and unregistered rows show
                // the raw number. In both cases an empty value hides the line.
                if(!unregistered) {
                    String nativeName = cursor.getString(cursor.getColumnIndex("nativeName"));

                    if (!TextUtils.isEmpty(nativeName)) {
                        numberView.setText(nativeName);
                        numberView.setVisibility(View.VISIBLE);
                    } else {
                        numberView.setText("");
                        numberView.setVisibility(View.GONE);
                    }
                }else{
                    String number = cursor.getString(cursor.getColumnIndex("number"));

                    if (!TextUtils.isEmpty(number)) {
                        numberView.setText(number);
                        numberView.setVisibility(View.VISIBLE);
                    } else {
                        numberView.setText("");
                        numberView.setVisibility(View.GONE);
                    }
                }

                if (!TextUtils.isEmpty(url)) {
                    // Remote images are loaded with DiskCacheStrategy.DATA so the fetched data is
                    // cached on disk. Content URIs use DiskCacheStrategy.NONE, so local images are
                    // read fresh each time.
                    if(!url.startsWith("content")) {
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo)
                                .centerCrop().circleCrop();
                        Glide.with(context).load(url).apply(options).into(profileImage);
                    }else {
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                                .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo)
                                .centerCrop().circleCrop();
                        Glide.with(context).load(url).apply(options).into(profileImage);
                    }
                }else{
                    // Builds up to two initials from the already title-cased names. For example,
                    // "Ravi" and "Rao" give "RR", and only "Rao" gives "R".
                    String letter = "";
                    if((!TextUtils.isEmpty(firstName)) || (!TextUtils.isEmpty(lastName))) {

                        if(!TextUtils.isEmpty(firstName)){
                            letter = firstName.substring(0, 1);
                        }
                        if(!TextUtils.isEmpty(lastName)){
                            if(!TextUtils.isEmpty(letter))
                                letter = letter + lastName.substring(0, 1);
                            else
                                letter = lastName.substring(0, 1);
                        }
                    }

                    if(TextUtils.isEmpty(letter)) {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("name")))) {
                            String name = cursor.getString(cursor.getColumnIndex("name"));
                            letter = name.substring(0, 1);
                        }
                    }

                    if (!TextUtils.isEmpty(letter)) {
                        // A gray with alpha 100 out of 255 is the avatar's background color.
                        int color = Color.argb(100, 156, 156, 156);
                        LetterAvatarFactory letterAvatarFactory = LetterAvatarFactory.builder().build(letter, color);

                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(letterAvatarFactory).error(letterAvatarFactory);
                        // The placeholder and the error drawable are both the letter avatar, so it
                        // shows whether the empty load is still pending or has failed.
                        Glide.with(context).load("").apply(options).into(profileImage);
                    }else{
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo)
                                .centerCrop().circleCrop();
                        // This branch runs only when url is empty and no letter could be found, so
                        // the profile_photo drawable is shown.
                        Glide.with(context).load(url).apply(options).into(profileImage);
                    }
                }

                if(!TextUtils.isEmpty(salutation)){
                    prefix = salutation;
                }

                // Builds the display name step by step until lastName holds the full name. For
                // example, "Dr", "Ravi" and "Rao" give "Dr Ravi Rao". With only "Dr" and "Ravi" it
                // is "Dr Ravi", and with only a salutation it is "Dr".
                if(!TextUtils.isEmpty(firstName)) {
                    if (!TextUtils.isEmpty(prefix)) firstName = prefix + " " + firstName;
                } else {
                    firstName = prefix;
                }

                if(!TextUtils.isEmpty(lastName)) {
                    if (!TextUtils.isEmpty(firstName)) lastName = firstName + " " + lastName;
                } else {
                    lastName = firstName;
                }

                // Registered names are set as HTML, and passed through AppUtils.formatDomainHtml
                // first when a salutation exists. Unregistered names are set as plain text in
                // colorFontBlack and are always visible, even when empty.
                if(!unregistered){
                    if (!TextUtils.isEmpty(lastName)) {
                        if(hasPrefix) {
                            nameView.setText(Html.fromHtml(AppUtils.formatDomainHtml(lastName)));
                        }else{
                            nameView.setText(Html.fromHtml(lastName));
                        }
                        nameView.setVisibility(View.VISIBLE);
                    } else {
                        nameView.setVisibility(View.GONE);
                    }

                }else{
                    nameView.setText(lastName);
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.colorFontBlack));
                    nameView.setVisibility(View.VISIBLE);
                }

                int mutualCount = 0;

                // The column must hold a decimal integer string, because it is parsed with
                // Integer.parseInt. For example, "3" shows "3 " plus the mutual_connections
                // string.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))) {
                    mutualCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                }

                if(mutualCount > 0){
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualCountView.setText(mutualCount + " " + context.getString(R.string.mutual_connections));
                }else {
                    mutualLayout.setVisibility(View.GONE);
                }

                // A snippet, when present, replaces the company name. The single-line setting is
                // applied only on the snippet path.
                if(hasSnippet){
                    if (!TextUtils.isEmpty(numberSnip)) {
                        companyView.setSingleLine(true);
                        companyView.setText(Html.fromHtml(AppUtils.highlightBold(numberSnip)));
                        companyView.setVisibility(View.VISIBLE);
                    } else {
                        companyView.setVisibility(View.GONE);
                    }
                }else{
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyname")))) {
                        companyView.setText(cursor.getString(cursor.getColumnIndex("companyname")));
                        companyView.setVisibility(View.VISIBLE);
                    } else {
                        companyView.setVisibility(View.GONE);
                    }
                }

                String spam = cursor.getString(cursor.getColumnIndex("isdisplayjunk"));

                // Only the exact value "1" shows the spam icon and the reported label. Null or any
                // other value hides both.
                if(spam != null && spam.equals("1")) {
                    spamImage.setVisibility(View.VISIBLE);
                    reportedNameView.setVisibility(View.VISIBLE);
                }else{
                    spamImage.setVisibility(View.GONE);
                    reportedNameView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The end menu is closed before the listener is called. With no listener set, the menu
            // stays open.
            if(v == unblockButton){
                if(blockListener != null) {
                    swipeLayout.smoothCloseEndMenu();
                    blockListener.onBlockClick(getLayoutPosition());
                }
            }else if(v == mutualLayout){
                if(mutualListener != null) {
                    mutualListener.onMutualClick(getLayoutPosition());
                }
            }
        }
    }

    /**
     * Replaces any earlier listener. Passing null turns off the unblock callback.
     */
    public void setBlockListener(OnBlockClickListener blockListener) {
        this.blockListener = blockListener;
    }

    public void setMutualListener(OnMutualClickListener mutualListener) {
        this.mutualListener = mutualListener;
    }

    /**
     * Receives the layout position of the row whose unblock button was tapped.
     */
    public interface OnBlockClickListener{

        public void onBlockClick(int position);

    }

    /**
     * Receives the layout position of the row whose mutual-connection area was tapped.
     */
    public interface OnMutualClickListener{

        public void onMutualClick(int position);

    }

}
