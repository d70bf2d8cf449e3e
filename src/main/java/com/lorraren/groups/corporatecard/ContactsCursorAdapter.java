/*
 * Binds rows of a contacts cursor to swipe-menu list items and tracks a multi-select state in
 * which a selected row's avatar card is flipped to its back icon. newView caches the column
 * indices and attaches a view holder. bindView fills the row through bindRow, then calls
 * applyFlipState to decide which side of the avatar card shows and whether it animates. swapCursor
 * recomputes the indices and rebuilds an AlphabetIndexer over the firstname column, so fast-scroll
 * sections follow the new data. Selection is keyed by adapter position in two SparseBooleanArrays
 * plus a static last-pressed position, and every change ends in notifyDataSetChanged so that
 * visible rows rebind.
 */
package com.lorraren.groups.corporatecard;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.lorraren.utils.CardFlipAnimator;
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the list's SectionIndexer; the section lookups delegate to an AlphabetIndexer
 * built on each cursor swap.
 */
class ContactsCursorAdapter extends CursorAdapter implements SectionIndexer {

    /**
     * Receives the cursor position of a row whose content or swipe action was pressed; bindRow
     * routes taps and long presses there.
     */
    public interface OnSelectionListener {
        void onItemSelected(int position);
    }

    /**
     * Column positions looked up once per cursor by cacheColumnIndices, so bindRow does not search
     * by name for each row; a column the cursor lacks is cached as -1.
     */
    private int firstNameIndex;
    private int lastNameIndex;
    private int salutationIndex;
    private int nativeNameIndex;
    private int pictureUrlIndex;
    private int parentCardIdIndex;
    private int personalCardIndex;
    private int bizCardIndex;
    private int verifiedBizCardIndex;
    private int callingNumberIndex;
    private int companyNameIndex;
    private int numberIndex;
    private int searchSnippetIndex;
    private int commonFriendsCountIndex;
    private int isInvitedIndex;
    private int isDisplayJunkIndex;

    private final Context context;
    /**
     * Opened from the name in R.string.pref_name; bindRow reads the stored parent card id from it
     * to recognise the user's own row.
     */
    private final SharedPreferences preferences;

    private boolean sectionsEnabled = false;
    /**
     * Null until the first non-null cursor is swapped in; rebuilt on every later non-null swap.
     */
    private AlphabetIndexer alphabetIndexer;

    // selection state
    private boolean selectionModeActive = false;
    /**
     * Positions of selected rows; entries are removed rather than set to false, so size() is
     * always the selected count.
     */
    private final SparseBooleanArray selectedPositions;
    /**
     * Rows marked for a flip; when selection mode is active, applyFlipState flips any unselected
     * row still marked here, e.g. after enterSelectionMode clears the selection but keeps these
     * marks.
     */
    private final SparseBooleanArray pendingFlipPositions;
    private OnSelectionListener selectionListener;
    /**
     * Static, so every instance of this adapter shares it; holds the most recently toggled
     * position so only that row animates on its next bind, after which it is reset to
     * INVALID_POSITION.
     */
    private static int lastPressedPosition = AdapterView.INVALID_POSITION;

    /**
     * Starts with no cursor; rows appear only after swapCursor supplies one.
     */
    public ContactsCursorAdapter(Context context) {
        super(context, null);
        this.context = context;
        this.preferences = this.context.getSharedPreferences(context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        this.selectedPositions = new SparseBooleanArray();
        this.pendingFlipPositions = new SparseBooleanArray();
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The indices are also refreshed here, so they match the cursor that is creating the row.
        cacheColumnIndices(cursor);

        View view = LayoutInflater.from(context).inflate(R.layout.fragment_colleagues_contacts_swipemenu, parent, false);
        // The holder rides on the view's tag; bindView, bindRow and applyFlipState read it back
        // instead of repeating the findViewById lookups.
        view.setTag(new ContactViewHolder(view));

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The position is passed on so the click listeners bound in bindRow capture the row they
        // belong to.
        bindRow(view, cursor, cursor.getPosition());

        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        // Runs after the content is bound on every rebind, so a recycled view is reset to the
        // avatar side that matches its new position's selection.
        applyFlipState(holder, cursor.getPosition());
    }

    @Override
    public int getPositionForSection(int section) {
        // Falls back to section 0's start when no cursor has been swapped in yet or the indexer's
        // cursor read goes out of bounds.
        if (alphabetIndexer != null) {
            try {
                return alphabetIndexer.getPositionForSection(section);
            } catch (CursorIndexOutOfBoundsException e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Same fallback as above: position lookups that cannot be answered report section 0.
        if (alphabetIndexer != null) {
            try {
                return alphabetIndexer.getSectionForPosition(position);
            } catch (CursorIndexOutOfBoundsException e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        // Returns the indexer's sections: one per character of the alphabet string, A to Z plus a
        // trailing space, 27 in all.
        return alphabetIndexer.getSections();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Done before super.swapCursor, which can trigger rebinds, so the indices already match
        // the new cursor when rows are bound.
        cacheColumnIndices(newCursor);

        if (newCursor != null) {
            // Sections come from the firstname column; the alphabet string's trailing space adds a
            // 27th section after Z.
            alphabetIndexer = new AlphabetIndexer(newCursor, newCursor.getColumnIndex("firstname"), "ABCDEFGHIJKLMNOPQRSTUVWXYZ ");
            alphabetIndexer.setCursor(newCursor);
        }

        return super.swapCursor(newCursor);
    }

    /**
     * With a null cursor the previous indices are left as they were.
     */
    private void cacheColumnIndices(Cursor cursor) {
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
            commonFriendsCountIndex = cursor.getColumnIndex("commonfrinedsCount");
            isDisplayJunkIndex = cursor.getColumnIndex("isdisplayjunk");
        }
    }

    /**
     * Fills one row. A non-empty parentcardid marks a card contact with a green border: if it
     * matches the stored own parent card id, the swipe actions and call icon are hidden; otherwise
     * the actions are shown and the call icon is styled from the card flags. An empty parentcardid
     * marks a phone contact with a gray border, shown with its native name, number and invite
     * state.
     */
    private void bindRow(View rowView, Cursor cursor, int position) {
        ContactViewHolder holder = (ContactViewHolder) rowView.getTag();

        if (cursor != null) {
            holder.addToCallListLayout.setVisibility(View.VISIBLE);

            String callingNumber = cursor.getString(callingNumberIndex);

            String number = cursor.getString(numberIndex);

            String nativeName = cursor.getString(nativeNameIndex);

            // Read from pre-cached column indices (fast)
            String firstname = "";
            // The first name is title-cased only for rows with a parent card id; phone contacts
            // keep it as stored.
            if (!TextUtils.isEmpty(cursor.getString(firstNameIndex)))
                if (!TextUtils.isEmpty(cursor.getString(parentCardIdIndex)))
                    firstname = AppUtils.toTitleCase(cursor.getString(firstNameIndex));
                else
                    firstname = cursor.getString(firstNameIndex);

            String lastname = "";
            if (!TextUtils.isEmpty(cursor.getString(lastNameIndex)))
                lastname = AppUtils.toTitleCase(cursor.getString(lastNameIndex));

            String salutation = "";
            boolean isValidSalutation = false;
            // Remembered separately, because a present salutation switches the name label to
            // AppUtils.htmlLabelBlue further down.
            if (!TextUtils.isEmpty(cursor.getString(salutationIndex))) {
                salutation = AppUtils.toTitleCase(cursor.getString(salutationIndex));
                isValidSalutation = true;
            }

            String searchSnippet = "";
            boolean validPhone = false;
            // The first space-separated token holding both "+91" and "<b>" replaces the snippet,
            // e.g. "Mobile <b>+9198</b> home" becomes "<b>+9198</b>"; any exception leaves the
            // snippet empty and validPhone false.
            try {
                if (!TextUtils.isEmpty(cursor.getString(searchSnippetIndex))) {
                    searchSnippet = cursor.getString(searchSnippetIndex);
                    String[] array = searchSnippet.split(" ");

                    for (String str : array) {
                        if (str.contains("+91") && str.contains("<b>")) {
                            searchSnippet = str;
                            break;
                        }
                    }
                    // a non-empty snippet is shown even when no highlighted number is found
                    validPhone = true;
                }
            } catch (Exception ignored) {
                searchSnippet = "";
            }

            String imageUrl = "";
            // Values starting with "content" or "http" are used as they are; any other value is
            // treated as a file name and appended to a fixed thumbnail base address.
            if (!TextUtils.isEmpty(cursor.getString(pictureUrlIndex))) {
                if (cursor.getString(pictureUrlIndex).startsWith("content")) {
                    imageUrl = cursor.getString(pictureUrlIndex);
                } else if (cursor.getString(pictureUrlIndex).startsWith("http")) {
                    imageUrl = cursor.getString(pictureUrlIndex);
                } else {
                    imageUrl = "https://cards.example/assets/dp/thumb/" + cursor.getString(pictureUrlIndex);
                }
            }

            if (!TextUtils.isEmpty(imageUrl)) {
                // Remote images keep their source data in Glide's disk cache; content URIs are
                // loaded with disk caching turned off.
                if (!imageUrl.startsWith("content")) {
                    RequestOptions myOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();
                    Glide.with(context)
                            .load(imageUrl)
                            .apply(myOptions)
                            .into(holder.profileImage);
                } else {
                    RequestOptions myOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();
                    Glide.with(context)
                            .load(imageUrl)
                            .apply(myOptions)
                            .into(holder.profileImage);
                }
            } else {
                // Initials are the first letters of the first and last names, e.g. "Asha" and
                // "Rao" give "AR"; with neither name, the first letter of the title-cased native
                // name is used.
                String initials = "";

                if (!(TextUtils.isEmpty(firstname) && TextUtils.isEmpty(lastname)))
                {
                    if (!TextUtils.isEmpty(firstname))
                        initials = firstname.substring(0,1);

                    if (!TextUtils.isEmpty(lastname)) {
                        if (!TextUtils.isEmpty(initials))
                            initials = initials + lastname.substring(0,1);
                        else
                            initials = lastname.substring(0,1);
                    }
                } else if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                    initials = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("nativeName"))).substring(0, 1);
                }

                if (!TextUtils.isEmpty(initials)) {
                    // The letter avatar is given as both placeholder and error drawable, so it is
                    // what the image view shows for this empty load, and it replaces any photo
                    // left on a recycled view.
                    LetterAvatarFactory avatar = LetterAvatarFactory.builder().build(initials, Color.argb(100, 156, 156, 156));

                    RequestOptions myOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(avatar)
                            .error(avatar);
                    Glide.with(context)
                            .load("")
                            .apply(myOptions)
                            .into(holder.profileImage);
                } else {
                    // No initials could be formed, so the default profile photo is shown through
                    // the same placeholder and error path.
                    RequestOptions myOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();
                    Glide.with(context)
                            .load(imageUrl)
                            .apply(myOptions)
                            .into(holder.profileImage);
                }
            }


            // Joins salutation, first and last name with single spaces and skips the empty parts,
            // e.g. "Dr", "", "Rao" gives "Dr Rao".
            String htmlName = "";
            if (!TextUtils.isEmpty(salutation))
                htmlName = salutation;

            if (!TextUtils.isEmpty(firstname)) {
                if (!TextUtils.isEmpty(htmlName))
                    htmlName = htmlName + " " + firstname;
                else
                    htmlName = firstname;
            }

            if (!TextUtils.isEmpty(lastname)) {
                if (!TextUtils.isEmpty(htmlName))
                    htmlName = htmlName + " " + lastname;
                else
                    htmlName = lastname;
            }

            // Card contact: green avatar border.
            if (!TextUtils.isEmpty(cursor.getString(parentCardIdIndex))) {
                holder.profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);

                // Case-insensitive match against the parent card id stored in preferences picks
                // out the user's own card.
                if (cursor.getString(parentCardIdIndex).equalsIgnoreCase(preferences.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                    // The user's own row offers no swipe actions and no call button.
                    holder.deleteLeftLayout.setVisibility(View.GONE);
                    holder.blockLeftLayout.setVisibility(View.GONE);
                    holder.spamLeftLayout.setVisibility(LinearLayout.GONE);
                    holder.inviteRightLayout.setVisibility(View.GONE);
                    holder.messageRightLayout.setVisibility(View.GONE);
                    holder.whatsappRightLayout.setVisibility(View.GONE);
                    holder.callImage.setVisibility(View.GONE);
                    holder.nameText.setText(Html.fromHtml(htmlName));
                } else {
                    holder.deleteLeftLayout.setVisibility(View.VISIBLE);
                    holder.blockLeftLayout.setVisibility(View.VISIBLE);
                    holder.spamLeftLayout.setVisibility(LinearLayout.VISIBLE);
                    holder.inviteRightLayout.setVisibility(View.VISIBLE);
                    holder.whatsappRightLayout.setVisibility(View.VISIBLE);
                    holder.messageRightLayout.setVisibility(View.VISIBLE);
                    holder.callImage.setVisibility(View.VISIBLE);
                    holder.callImage.setVisibility(View.GONE);
                    holder.inviteIcon.setImageResource(R.drawable.ic_vector_mail);
                    holder.inviteText.setText(context.getResources().getString(R.string.text_email));

                    // Each flag is read as an int only when its text is non-empty; a null or empty
                    // value counts as 0.
                    int personalCard = 0;
                    if (!TextUtils.isEmpty(cursor.getString(personalCardIndex)))
                        personalCard = cursor.getInt(personalCardIndex);

                    int bizCard = 0;
                    if (!TextUtils.isEmpty(cursor.getString(bizCardIndex)))
                        bizCard = cursor.getInt(bizCardIndex);

                    int verifiedBizCard = 0;
                    if (!TextUtils.isEmpty(cursor.getString(verifiedBizCardIndex)))
                        verifiedBizCard = cursor.getInt(verifiedBizCardIndex);

                    // If any card flag is 1 or there is no native name, the icon depends on the
                    // calling number: call icon in the call color when one is present, lock icon
                    // in the lock color when not. A parentcardid of "-1" gets the call icon in the
                    // lock color; any other card contact gets it untinted.
                    if (personalCard == 1 || bizCard == 1 || verifiedBizCard == 1 || TextUtils.isEmpty(cursor.getString(nativeNameIndex))) {
                        if(!TextUtils.isEmpty(callingNumber)) {
                            holder.callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                            holder.callImage.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                        } else {
                            holder.callImage.setImageResource(R.drawable.ic_vector_call_lock);
                            holder.callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                        }
                    } else if ("-1".equalsIgnoreCase(cursor.getString(parentCardIdIndex))){
                        holder.callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                        holder.callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                    } else {
                        holder.callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                        holder.callImage.clearColorFilter();
                    }
                }


                if (!TextUtils.isEmpty(htmlName)) {
                    String title = "";
                    // With a salutation the label comes from AppUtils.htmlLabelBlue over the three
                    // name parts; otherwise the joined name is shown as HTML.
                    if (isValidSalutation) {
                        title = AppUtils.htmlLabelBlue(salutation, firstname, lastname);
                        holder.nameText.setText(Html.fromHtml(title));
                    } else {
                        holder.nameText.setText(Html.fromHtml(htmlName));
                    }

                    holder.nameText.setVisibility(View.VISIBLE);
                } else {
                    holder.nameText.setVisibility(View.GONE);
                }

                // For card contacts the second line shows the native name when there is one.
                if (!TextUtils.isEmpty(cursor.getString(nativeNameIndex))) {
                    holder.contactText.setText(cursor.getString(nativeNameIndex));
                    holder.contactText.setVisibility(View.VISIBLE);
                } else {
                    holder.contactText.setVisibility(View.GONE);
                }

                // A snippet found by a search takes the company name's place on the third line,
                // kept to one line with its match emphasised by AppUtils.highlightBold.
                if (validPhone) {
                    if (!TextUtils.isEmpty(searchSnippet)) {
                        holder.companyText.setSingleLine(true);
                        holder.companyText.setText(Html.fromHtml(AppUtils.highlightBold(searchSnippet)));
                        holder.companyText.setVisibility(View.VISIBLE);
                    } else {
                        holder.companyText.setVisibility(View.GONE);
                    }
                } else {
                    if (!TextUtils.isEmpty(cursor.getString(companyNameIndex))) {
                        holder.companyText.setText(cursor.getString(companyNameIndex));
                        holder.companyText.setVisibility(View.VISIBLE);
                    } else {
                        holder.companyText.setVisibility(View.GONE);
                    }
                }
            } else {
                // Phone contact: gray avatar border, call icon in the lock color, and only delete,
                // message, WhatsApp and invite swipe actions.
                holder.deleteLeftLayout.setVisibility(View.VISIBLE);
                holder.spamLeftLayout.setVisibility(LinearLayout.GONE);
                holder.callImage.setVisibility(View.VISIBLE);
                holder.callImage.setVisibility(View.GONE);
                holder.whatsappRightLayout.setVisibility(View.VISIBLE);
                holder.messageRightLayout.setVisibility(View.VISIBLE);
                holder.profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);

                holder.callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                holder.callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));

                // The name line shows the native name; first and last name are used here only for
                // the avatar initials.
                if (nativeName != null && !nativeName.isEmpty()) {
                    holder.nameText.setText(nativeName);
                    holder.nameText.setVisibility(View.VISIBLE);
                } else {
                    holder.nameText.setVisibility(View.GONE);
                }

                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.colorFontBlack));

                // The second line shows the stored number when the column holds text.
                if (number != null && !TextUtils.isEmpty(cursor.getString(numberIndex))) {
                    holder.contactText.setText(number);
                    holder.contactText.setVisibility(View.VISIBLE);
                } else {
                    holder.contactText.setVisibility(View.GONE);
                }

                if (validPhone) {
                    if (!TextUtils.isEmpty(searchSnippet)) {
                        holder.companyText.setSingleLine(true);
                        holder.companyText.setText(Html.fromHtml(AppUtils.highlightBold(searchSnippet)));
                        holder.companyText.setVisibility(View.VISIBLE);
                    } else {
                        holder.companyText.setVisibility(View.GONE);
                    }
                } else {
                    if (!TextUtils.isEmpty(cursor.getString(companyNameIndex))) {
                        holder.companyText.setText(cursor.getString(companyNameIndex));
                        holder.companyText.setVisibility(View.VISIBLE);
                    } else {
                        holder.companyText.setVisibility(View.GONE);
                    }
                }


                holder.inviteRightLayout.setVisibility(View.VISIBLE);
                holder.companyText.setVisibility(View.GONE);
                holder.inviteIcon.setImageResource(R.drawable.ic_vector_invite);
                holder.inviteIcon.setVisibility(View.VISIBLE);

                // An isInvited of "true" in any case shows the invited label, any other non-empty
                // value shows the invite label, and an empty value leaves the label untouched.
                if (!TextUtils.isEmpty(cursor.getString(isInvitedIndex))) {
                    if (cursor.getString(isInvitedIndex).equalsIgnoreCase("true"))
                        holder.inviteText.setText(context.getResources().getString(R.string.text_invited));
                    else
                        holder.inviteText.setText(context.getResources().getString(R.string.text_invite));
                }

                holder.blockLeftLayout.setVisibility(View.GONE);
            }

            // Parsed with Integer.parseInt, so the column is expected to hold a plain integer;
            // e.g. "3" shows "3 " followed by the mutual connections string.
            int commonFrincounts = 0;
            if (!TextUtils.isEmpty(cursor.getString(commonFriendsCountIndex)))
                commonFrincounts = Integer.parseInt(cursor.getString(commonFriendsCountIndex));

            if (commonFrincounts > 0) {
                holder.mutualLayout.setVisibility(View.VISIBLE);
                holder.mutualText.setText(commonFrincounts + " " + context.getString(R.string.mutual_connections));
            } else {
                holder.mutualLayout.setVisibility(View.GONE);
            }

            // Reports the position captured when this row was bound to the selection listener and
            // gives long-press haptic feedback.
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    selectionListener.onItemSelected(position);

                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // Returning true reports the long press as consumed.
                    return true;
                }
            };

            // A tap is forwarded as a long click, so taps and long presses both end in the
            // selection listener.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.performLongClick();
                }
            };

            // Only the exact text "1" shows the spam badge and the reported label.
            String spamCount = cursor.getString(isDisplayJunkIndex);
            if (spamCount != null && spamCount.equals("1")) {
                holder.spamProfileImage.setVisibility(View.VISIBLE);
                holder.reportedNameText.setVisibility(View.VISIBLE);
            } else {
                holder.spamProfileImage.setVisibility(View.GONE);
                holder.reportedNameText.setVisibility(View.GONE);
            }

            // Listeners are replaced on every bind, so a recycled view always reports the position
            // it currently shows.
            holder.contentView.setOnClickListener(clickListener);
            holder.contentView.setOnLongClickListener(longClickListener);

            holder.deleteLeftLayout.setOnClickListener(clickListener);
            holder.blockLeftLayout.setOnClickListener(clickListener);
            holder.spamLeftLayout.setOnClickListener(clickListener);
            holder.inviteRightLayout.setOnClickListener(clickListener);
            holder.messageRightLayout.setOnClickListener(clickListener);
            holder.whatsappRightLayout.setOnClickListener(clickListener);
            holder.callImage.setOnClickListener(clickListener);
            holder.mutualLayout.setOnClickListener(clickListener);
            holder.addToCallListLayout.setOnClickListener(clickListener);

        }
    }

    /**
     * The listener is called from the row click handlers set in bindRow.
     */
    public void setOnSelectionListener(OnSelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * A selected row hides the profile layout and shows the back icon flat and opaque; an
     * unselected row does the reverse. CardFlipAnimator.flip runs only for the row that was just
     * toggled, or, for unselected rows while selection mode is active, rows still marked in
     * pendingFlipPositions. The flag passed to it is true for selected rows and false for
     * unselected ones.
     */
    private void applyFlipState(ContactViewHolder holder, int position) {
        if (selectedPositions.get(position, false)) {
            // SELECTED
            holder.profileLayout.setVisibility(View.GONE);

            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1.0f);

            // Clearing the last press after the flip keeps later scroll rebinds of this row from
            // running the flip again.
            if (lastPressedPosition == position) {
                CardFlipAnimator.flip(context, holder.iconBack, holder.profileLayout, true);
                clearLastPressed();
            }

        } else {
            // NOT SELECTED
            holder.iconBack.setVisibility(View.GONE);

            resetRotation(holder.profileLayout);
            holder.profileLayout.setVisibility(View.VISIBLE);
            holder.profileLayout.setAlpha(1.0f);

            // E.g. untoggling position 4 sets lastPressedPosition to 4 and removes its pending
            // mark, so the flip runs through the last-pressed check alone.
            if ((selectionModeActive && pendingFlipPositions.get(position, false))
                    || (lastPressedPosition == position)) {
                CardFlipAnimator.flip(context, holder.iconBack, holder.profileLayout, false);
                clearLastPressed();
            }

        }
    }

    /**
     * A recycled view may keep the Y rotation left by an earlier flip; it is zeroed so the side
     * shown without a flip is flat.
     */
    private void resetRotation(View view) {
        if (view.getRotationY() != 0f) {
            view.setRotationY(0f);
        }
    }


    // Leaves selection mode and forgets the pending flips
    public void exitSelectionMode() {
        // The selected positions are kept; only the mode flag and the pending marks are reset.
        selectionModeActive = false;
        pendingFlipPositions.clear();
    }

    public void toggleSelection(int position) {
        // True when nothing was selected before this toggle, i.e. this press starts a selection.
        boolean selectionStarted = selectedPositions.size() == 0;

        if (selectionStarted) {
            // Refresh current visible row to apply pending flip if needed
            notifyDataSetChanged();
        }

        // Set before the refresh below, so the rebind of this position is the one that runs the
        // flip.
        lastPressedPosition = position;

        // Toggling adds or removes the position in both sets together, so a newly selected row is
        // also marked for a flip.
        if (selectedPositions.get(position, false)) {
            selectedPositions.delete(position);
            pendingFlipPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
            pendingFlipPositions.put(position, true);
        }

        notifyDataSetChanged();

        if (selectedPositions.size() == 0) {
            // This triggers immediate back flip only if those rows are visible
            notifyDataSetChanged();
        }
    }

    /**
     * Covers positions 0 to getCount() minus 1; only rows not yet selected get a pending mark, and
     * the list is refreshed on each pass.
     */
    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            if (!selectedPositions.get(i)) {
                pendingFlipPositions.put(i, true);
            }
            selectedPositions.put(i, true);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes each selected position and its pending mark, refreshing the list on each pass.
     */
    public void deselectAll() {
        for (int i = 0; i < getCount(); i++) {
            if (selectedPositions.get(i)) {
                selectedPositions.delete(i);
                pendingFlipPositions.delete(i);
            }
            notifyDataSetChanged();
        }
    }

    public void enterSelectionMode() {
        // Turning the mode on lets applyFlipState flip back unselected rows that still carry a
        // pending mark, e.g. rows left marked once the selection below is cleared.
        selectionModeActive = true;
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Equals the number of selected rows because unselected positions are deleted, not stored as
     * false.
     */
    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Keys are read in index order, and SparseBooleanArray keeps its keys sorted, so positions
     * come out ascending.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            positions.add(selectedPositions.keyAt(i));
        }
        return positions;
    }

    private void clearLastPressed() {
        lastPressedPosition = AdapterView.INVALID_POSITION;
    }

    /**
     * Looks up every view of a row once when it is inflated; the fields are final and reused on
     * each rebind.
     */
    public static class ContactViewHolder {
        final SwipeHorizontalMenuLayout swipeLayout;
        final View contentView;
        final ImageView profileImage;
        final RelativeLayout iconBack;
        final TableLayout table;
        final ImageView spamProfileImage;
        final ImageView callImage;
        final LinearLayout deleteLeftLayout;
        final TextView nameText;
        final TextView reportedNameText;
        final TextView contactText;
        final TextView companyText;
        final LinearLayout blockLeftLayout;
        final LinearLayout spamLeftLayout;
        final LinearLayout inviteRightLayout;
        final LinearLayout messageRightLayout;
        final LinearLayout whatsappRightLayout;
        final ImageView inviteIcon;
        final TextView inviteText;
        final LinearLayout addToCallListLayout;
        final ImageView blockIcon;
        final TextView blockText;
        final TextView mutualText;
        final LinearLayout mutualLayout;
        final RelativeLayout profileLayout;

        public ContactViewHolder(View view) {
            swipeLayout = view.findViewById(R.id.swipehorizontal_home_contacts);
            contentView = view.findViewById(R.id.smContentView);
            profileImage = view.findViewById(R.id.imageview_home_contacts_profile);
            iconBack = view.findViewById(R.id.icon_back);
            table = view.findViewById(R.id.tlMain);
            spamProfileImage = view.findViewById(R.id.imageview_home_contacts_profile_spam);
            callImage = view.findViewById(R.id.imageview_home_contacts_call);
            nameText = view.findViewById(R.id.textview_home_contacts_name);
            reportedNameText = view.findViewById(R.id.textview_home_contacts_name_reported);
            contactText = view.findViewById(R.id.textview_home_contacts_contact);
            companyText = view.findViewById(R.id.textview_home_contacts_companyname);
            deleteLeftLayout = view.findViewById(R.id.linear_home_contact_swipe_left_delete);
            blockLeftLayout = view.findViewById(R.id.linear_home_contact_swipe_left_block);
            spamLeftLayout = view.findViewById(R.id.linear_home_contact_swipe_left_spam);
            inviteRightLayout = view.findViewById(R.id.linear_home_contact_swipe_right_invite);
            messageRightLayout = view.findViewById(R.id.linear_home_contact_swipe_right_message);
            whatsappRightLayout = view.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            addToCallListLayout = view.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);
            inviteIcon = view.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteText = view.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            blockIcon = view.findViewById(R.id.imageview_home_contact_swipe_left_block);
            blockText = view.findViewById(R.id.textview_home_contact_swipe_left_block);
            mutualText = view.findViewById(R.id.textview_mutual);
            mutualLayout = view.findViewById(R.id.linear_mutual);
            profileLayout = view.findViewById(R.id.relative_home_contacts_profile);
            // Horizontal swiping is turned off for every row, though the swipe menu's views are
            // still bound and given click listeners.
            swipeLayout.setSwipeEnable(false);
        }
    }
}
