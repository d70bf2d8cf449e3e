/*
 * Binds each row of a recent-calls list from a database cursor and sends the row's taps to a
 * RecentCallsView listener. The adapter runs in one of two modes. Recent mode reads one set of
 * columns and call-log mode reads another, and each mode has its own bind method.
 * updateColumnIndices resolves column positions only for the mode that is active when it runs,
 * from newView or swapCursor. So setCallLogMode must be called before the matching cursor is
 * swapped in or rows are inflated. Each bind sets the visibility of every swipe action and label
 * it uses on a recycled view, then attaches one shared click listener. That listener moves the
 * cursor back to the row's position before it reads values.
 */
package com.lorraren.recentcalls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.AppCompatButton;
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
import com.lorraren.utils.LetterAvatarFactory;
import com.lorraren.utils.AppUtils;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

/**
 * Because this extends the support-library CursorAdapter, getView calls newView only for views
 * that cannot be recycled, and it calls bindView for every visible row. All per-row state
 * therefore has to be set again in the bind methods.
 */
public class RecentCallsAdapter extends CursorAdapter {

    /**
     * Receives every row action. Each tap on a swipe item, the call icon, the profile area or a
     * button becomes one call on this listener.
     */
    private final RecentCallsView actionListener;
    /**
     * Column positions for the current cursor are set only by updateColumnIndices, and only for
     * the mode active at that time. isDisplayJunkColumn is set in both modes. The other fields
     * keep whatever value they last had.
     */
    private int displayNameColumn;
    private int contactNameColumn;
    private int contactNumberColumn;
    private int contactNumberAltColumn;
    private int callFirstNameColumn;
    private int callSalutationColumn;
    private int callLastNameColumn;
    private int callNativeNameColumn;
    private int phoneAccountIdColumn;
    private int callPictureUrlColumn;
    private int recentDateColumn;
    private int recentTypeColumn;
    private int searchSnippetColumn;
    private int callSearchSnippetColumn;
    private int callWebIdColumn;
    private int callIdColumn;
    private int salutationColumn;
    private int pictureUrlColumn;
    private int parentCardIdColumn;
    private int callParentCardIdColumn;
    private int companyNameColumn;
    private int callCompanyNameColumn;
    private int isInvitedColumn;
    private int callIsInvitedColumn;
    private int isFromLorrarenColumn;
    private int isBlockedColumn;
    private int personalCardColumn;
    private int callPersonalCardColumn;
    private int callVerifiedBizCardColumn;
    private int verifiedBizCardColumn;
    private int callBizCardColumn;
    private int bizCardColumn;
    private int emailColumn;
    private int cardIdColumn;
    private int callEmailColumn;
    private int callCardIdColumn;
    private int callingNumberColumn;
    private int callNumberColumn;
    private int commonFriendsCountColumn;
    private int callCommonFriendsCountColumn;
    private int isMyContactColumn;
    private int isDisplayJunkColumn;
    private int nonLorrarenDisplayNameColumn;
    private int prefixTextColumn;
    /**
     * Parent card id read from shared preferences at construction. A row whose parent card id
     * matches it, ignoring case, has most of its actions hidden.
     */
    private String currentParentCardId;
    /**
     * Read by bindRecentRow on each bind, so a change made through setShowSimCard applies to rows
     * bound after it.
     */
    private boolean showSimCard  = false;
    /**
     * Chooses between bindRecentRow and bindCallLogRow, and it also chooses which column set
     * updateColumnIndices fills.
     */
    private boolean callLogMode = false;

    /**
     * The cursor passed here goes straight to the superclass, and no column indices are resolved
     * yet. They are filled in newView before the first bindView, or in swapCursor.
     */
    RecentCallsAdapter(Context context, Cursor cursor, RecentCallsView actionListener, boolean showSimCard) {
        super(context, cursor);
        this.actionListener = actionListener;
        // The superclass constructor has already set mContext, so it can be used on the next line.
        // The stored id is read once and is not refreshed later.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.pref_name),Context.MODE_PRIVATE);
        currentParentCardId = sharedPref.getString(mContext.getString(R.string.prefParentCardId), "");
        this.showSimCard = showSimCard;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Column indices are recomputed on each inflation, so the first row bound after
        // construction uses positions from the cursor it is handed.
        updateColumnIndices(cursor);
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_home_recent_swipemenu, parent, false);
        // The holder caches all child lookups once per inflated view. Both bind methods read it
        // back with getTag.
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // The mode is checked on every bind rather than once, so rows bound after setCallLogMode
        // use the other layout logic. They still depend on indices for that mode having been
        // resolved.
        if (!callLogMode)
            bindRecentRow(view, cursor, cursor.getPosition());
        else
            bindCallLogRow(view, cursor, cursor.getPosition());
    }

    /**
     * Fills a recent-mode row in a fixed order: name, date, snippet, SIM icon, call-type styling,
     * avatar, mutual count, then the action layout. The action layout takes one of three branches:
     * the user's own card, another card, or no card. Last, it builds a click listener that reads
     * its values back from the cursor at this position.
     */
    private void bindRecentRow(View view, Cursor cursor, int position) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // A view without a holder tag is left untouched.
        if(holder == null){
            return;
        }
        // This is made visible before the branches below, because only the own-card and blocked
        // branches hide it. Every other row needs it shown again after recycling.
        holder.addContactLayout.setVisibility(View.VISIBLE);
        if (cursor != null) {
            String callingName = "";
            String salutation = "";
            String searchSnippets = "";
            int hasSnippet = 0;

            // The name comes from the first available of: name, nName, nonLorrarenDisplayName, then
            // the number. The first three are trimmed.
            if (!TextUtils.isEmpty(cursor.getString(displayNameColumn))) {
                callingName = cursor.getString(displayNameColumn).trim();
            } else if (!TextUtils.isEmpty(cursor.getString(contactNameColumn))) {
                callingName = cursor.getString(contactNameColumn).trim();
            } else if (!TextUtils.isEmpty(cursor.getString(nonLorrarenDisplayNameColumn))) {
                callingName = cursor.getString(nonLorrarenDisplayNameColumn).trim();
            } else {
                // The number is used only when it is not blank after trimming. Otherwise the
                // contactNumberAltColumn value is used as it is, and it may be null or empty. An
                // empty result skips the letter avatar below.
                if (!TextUtils.isEmpty(cursor.getString(contactNumberColumn)) && !TextUtils.isEmpty(cursor.getString(contactNumberColumn).trim()))
                    callingName = cursor.getString(contactNumberColumn);
                else
                    callingName = cursor.getString(contactNumberAltColumn);
            }

            // The recent-mode label for the delete item. bindCallLogRow sets its own label on the
            // same shared view.
            holder.deleteText.setText("Remove");
            holder.callDateText.setVisibility(View.VISIBLE);
            holder.callDateIcon.setVisibility(View.VISIBLE);
            // AppUtils.formatCallDate turns the stored date string into display text. An empty or
            // null value clears the text, so a recycled row never shows an old date.
            String paddedDate = cursor.getString(recentDateColumn);
            if (!TextUtils.isEmpty(paddedDate)) {
                String callDate = AppUtils.formatCallDate(paddedDate);
                holder.callDateText.setText(callDate);
            } else {
                holder.callDateText.setText("");
            }
            // A non-empty snippet replaces the company name line further down, in both the card
            // and no-card branches.
            if (!TextUtils.isEmpty(cursor.getString(searchSnippetColumn))) {
                searchSnippets = cursor.getString(searchSnippetColumn);
                // The snippet is split on single spaces. The first token that contains both "+91"
                // and "<b>" becomes the whole snippet, and if no token qualifies the full snippet
                // is kept. For example, "Name <b>+91x</b>" splits into "Name" and "<b>+91x</b>",
                // and the second token is kept.
                String[] strArr = searchSnippets.split(" ");
                for (String str : strArr) {
                    if (str.contains("+91") && str.contains("<b>")) {
                        searchSnippets = str;
                        break;
                    }
                }
                // Set whenever the column is non-empty, even if no token was picked.
                hasSnippet = 1;
            }
            // The SIM icon shows only when the flag is on and the phone account id is exactly "1"
            // or "2", ignoring case. Any other value, including an empty one or the literal text
            // "null", hides it.
            if (showSimCard) {
                if (!TextUtils.isEmpty(cursor.getString(phoneAccountIdColumn)) && !cursor.getString(phoneAccountIdColumn).equalsIgnoreCase("null")) {
                    holder.simIcon.setVisibility(View.VISIBLE);
                    if (cursor.getString(phoneAccountIdColumn).equalsIgnoreCase("1")) {
                        holder.simIcon.setImageResource(R.drawable.ic_vector_sim1);
                    } else if (cursor.getString(phoneAccountIdColumn).equalsIgnoreCase("2")) {
                        holder.simIcon.setImageResource(R.drawable.ic_vector_sim2);
                    } else {
                        holder.simIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.simIcon.setVisibility(View.GONE);
                }
            } else {
                holder.simIcon.setVisibility(View.GONE);
            }
            // Compared with getInt. A null or non-numeric value that the cursor reads as 0 hides
            // the layout.
            if (cursor.getInt(isFromLorrarenColumn) == 1) {
                holder.fromLorrarenLayout.setVisibility(View.VISIBLE);
            } else {
                holder.fromLorrarenLayout.setVisibility(View.GONE);
            }


            // The type is read once here and used again later to colour the name and pick the
            // missed-call name format when it equals 3.
            int recentType = cursor.getInt(recentTypeColumn);
            // Types 1 and 5 share the incoming icon and green date colour. Types 2 and 4 share the
            // outgoing icon and colour. Types 4 and 5 also show rejectedText with their own
            // string. Any other value leaves the icon, date colour and rejectedText as the
            // recycled view had them.
            switch (recentType) {
                case 1: {
                    holder.callDateIcon.setImageResource(R.drawable.ic_vector_incoming_compound);
                    holder.callDateText.setTextColor(ContextCompat.getColor(mContext, R.color.color_incoming_green));
                    holder.rejectedText.setVisibility(View.GONE);
                }
                break;

                case 2: {
                    holder.callDateIcon.setImageResource(R.drawable.ic_vector_outgoing_compound);
                    holder.callDateText.setTextColor(ContextCompat.getColor(mContext, R.color.color_outgoing));
                    holder.rejectedText.setVisibility(View.GONE);
                }
                break;

                case 3: {
                    holder.callDateIcon.setImageResource(R.drawable.ic_vector_misscall_compound);
                    holder.callDateText.setTextColor(ContextCompat.getColor(mContext, R.color.color_missedcall));
                    holder.rejectedText.setVisibility(View.GONE);
                }
                break;

                case 4: {
                    holder.callDateIcon.setImageResource(R.drawable.ic_vector_outgoing_compound);
                    holder.callDateText.setTextColor(ContextCompat.getColor(mContext, R.color.color_outgoing));
                    holder.rejectedText.setText(mContext.getString(R.string.text_didnt_connect));
                    holder.rejectedText.setVisibility(View.VISIBLE);
                }
                break;

                case 5: {
                    holder.callDateIcon.setImageResource(R.drawable.ic_vector_incoming_compound);
                    holder.callDateText.setTextColor(ContextCompat.getColor(mContext, R.color.color_incoming_green));
                    holder.rejectedText.setText(mContext.getString(R.string.text_rejected));
                    holder.rejectedText.setVisibility(View.VISIBLE);
                }break;
            }

            // Chooses the avatar source in this order: a picture URL, then letter initials from
            // callingName, then the default profile drawable.
            String pictureUrl = cursor.getString(pictureUrlColumn);
            if (!TextUtils.isEmpty(pictureUrl)) {
                // Content URIs load with DiskCacheStrategy.NONE and an error drawable, and have no
                // placeholder. Other picture values are cached as source data and use the profile
                // photo for both placeholder and error.
                if (pictureUrl.startsWith("content")) {
                    RequestOptions recentOptions = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();
                    Glide.with(mContext)
                            .load(pictureUrl)
                            .apply(recentOptions)
                            .into(holder.profilePicView);

                } else {
                    // A value that starts with neither "content" nor "http" is a bare path, so a
                    // fixed thumbnail base URL is placed in front of it before loading.
                    if (!pictureUrl.startsWith("http"))
                        pictureUrl = "https://images.example/assets/dp/thumb/" + pictureUrl;
                    RequestOptions recentOptions = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();
                    Glide.with(mContext)
                            .load(pictureUrl)
                            .apply(recentOptions)
                            .into(holder.profilePicView);
                }
            } else if (!TextUtils.isEmpty(callingName)) {
                // Initials come from the first letter of the first two space-separated words,
                // upper-cased. For example, "alpha beta gamma" gives "AB" and "delta" gives "D".
                // An empty first or second word adds nothing.
                String initials = "";
                String[] strArray = callingName.split(" ");
                if (strArray.length >= 2) {
                    if (strArray[0].length() > 0)
                        initials = strArray[0].substring(0, 1);
                    if (strArray[1].length() > 0)
                        initials += strArray[1].substring(0, 1);
                } else {
                    initials = strArray[0].substring(0, 1);
                }
                // Upper-casing runs after both letters are joined, so lower-case names still give
                // capital initials.
                initials = initials.toUpperCase();
                // Builds a drawable of the initials on a fixed translucent grey background.
                LetterAvatarFactory avatar = LetterAvatarFactory.builder().build(initials, Color.argb(100, 156, 156, 156));
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(avatar)
                        .error(avatar);
                // The empty string is loaded through Glide rather than setting the drawable
                // directly, so any earlier request on this recycled ImageView is replaced. Because
                // the placeholder and error are both the avatar, the avatar shows whether the
                // empty load is pending or fails.
                Glide.with(mContext)
                        .load("")
                        .apply(requestOptions)
                        .into(holder.profilePicView);
            } else {
                // Used when there is neither a picture nor a name. It shows the default profile
                // drawable, again through Glide so that an earlier request on the view is
                // replaced.
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(R.drawable.profile_photo)
                        .error(R.drawable.profile_photo)
                        .centerCrop()
                        .circleCrop();
                Glide.with(mContext)
                        .load("")
                        .apply(requestOptions)
                        .into(holder.profilePicView);
            }

            // The count column is stored as text. It is parsed only when it is non-empty, and a
            // non-numeric value makes Integer.parseInt throw. Zero or a negative count hides the
            // mutual text.
            int commonFriendsCount = 0;
            // Read through getString, so an empty value stays at 0 instead of being parsed.
            if (!TextUtils.isEmpty(cursor.getString(commonFriendsCountColumn)))
                commonFriendsCount = Integer.parseInt(cursor.getString(commonFriendsCountColumn));
            if (commonFriendsCount > 0) {
                holder.mutualText.setVisibility(View.VISIBLE);
                holder.mutualText.setText(commonFriendsCount + " " + mContext.getString(R.string.mutual_connections));
            } else {
                holder.mutualText.setVisibility(View.GONE);
            }

            // A non-empty parent card id means the row belongs to a card. That gives it a green
            // ring and the card action layout. Rows without one take the gray-ring branch further
            // down.
            String parentCardId = cursor.getString(parentCardIdColumn);
            if (!TextUtils.isEmpty(parentCardId)) {
                holder.profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);
                // For the own-card case, the mutual text is hidden again here, which overrides the
                // count check above.
                if (parentCardId.equalsIgnoreCase(currentParentCardId)) {
                    // row belongs to the user's own card
                    holder.spamLayout.setVisibility(View.GONE);
                    holder.messageLayout.setVisibility(View.GONE);
                    holder.whatsappLayout.setVisibility(View.GONE);
                    holder.inviteLayout.setVisibility(View.GONE);
                    holder.deleteLayout.setVisibility(View.GONE);
                    holder.blockLayout.setVisibility(View.GONE);
                    holder.mutualText.setVisibility(View.GONE);
                    holder.addContactLayout.setVisibility(View.GONE);
                } else {
                    // Another user's card. Message and delete are shown, and the invite item is
                    // relabelled as an email action with a mail icon. That label later makes the
                    // click listener pass the email instead of the number.
                    holder.messageLayout.setVisibility(View.VISIBLE);
                    holder.deleteLayout.setVisibility(View.VISIBLE);
                    holder.inviteIcon.setImageResource(R.drawable.ic_vector_mail);
                    holder.inviteText.setText(mContext.getResources().getString(R.string.text_email));
                    // A blocked card, marked by the string "1", offers unblock and hides spam,
                    // invite and add-contact. An unblocked card shows all of them with the block
                    // label.
                    if ("1".equalsIgnoreCase(cursor.getString(isBlockedColumn))) {
                        holder.spamLayout.setVisibility(View.GONE);
                        holder.blockLayout.setVisibility(View.VISIBLE);
                        holder.blockText.setText(mContext.getString(R.string.text_unblock));
                        holder.inviteLayout.setVisibility(View.GONE);
                        holder.addContactLayout.setVisibility(View.GONE);
                    } else {
                        holder.spamLayout.setVisibility(View.VISIBLE);
                        holder.blockLayout.setVisibility(View.VISIBLE);
                        holder.blockText.setText(mContext.getString(R.string.text_block));
                        holder.inviteLayout.setVisibility(View.VISIBLE);
                        holder.addContactLayout.setVisibility(View.VISIBLE);
                    }
                }
                // The save button is hidden first and shown again below only for a non-contact
                // that is not blocked.
                holder.saveContactButton.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(cursor.getString(salutationColumn)))
                    salutation = AppUtils.toTitleCase(cursor.getString(salutationColumn));
                // Missed calls, type 3, use the missed-call name HTML. Every other type uses the
                // blue label HTML. Both get the title-cased salutation and name, with an empty
                // third part.
                if (recentType == 3) {
                    holder.nameText.setText(Html.fromHtml(AppUtils.buildMissedCallNameHtml(AppUtils.toTitleCase(salutation), AppUtils.toTitleCase(callingName), "")));
                } else {
                    holder.nameText.setText(Html.fromHtml(AppUtils.htmlLabelBlue(AppUtils.toTitleCase(salutation), AppUtils.toTitleCase(callingName), "")));
                }
                // The second line shows the nName column trimmed, even when that column already
                // supplied callingName above.
                String nativeNameText = cursor.getString(contactNameColumn);
                if (!TextUtils.isEmpty(nativeNameText)) {
                    holder.nativeNameText.setText(nativeNameText.trim());
                    holder.nativeNameText.setVisibility(View.VISIBLE);
                } else {
                    holder.nativeNameText.setVisibility(View.GONE);
                }


                // Only the literal text "false", ignoring case, marks a non-contact. Such a row
                // gets either the blocked button or the save button, depending on isBlocked. An
                // empty or other value hides save and shows the blocked button only when blocked.
                if (!TextUtils.isEmpty(cursor.getString(isMyContactColumn)) && cursor.getString(isMyContactColumn).equalsIgnoreCase("false")) {
                    if ("1".equalsIgnoreCase(cursor.getString(isBlockedColumn))) {
                        holder.blockedContactButton.setVisibility(View.VISIBLE);
                        holder.saveContactButton.setVisibility(View.GONE);
                    } else {
                        holder.blockedContactButton.setVisibility(View.GONE);
                        holder.saveContactButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.saveContactButton.setVisibility(View.GONE);
                    if ("1".equalsIgnoreCase(cursor.getString(isBlockedColumn)))
                        holder.blockedContactButton.setVisibility(View.VISIBLE);
                    else
                        holder.blockedContactButton.setVisibility(View.GONE);
                }
                // A snippet takes the company line, shown on one line with bold highlighting. With
                // no snippet, the trimmed company name is shown, or the line is hidden.
                if (hasSnippet != 0) {
                    if (!TextUtils.isEmpty(searchSnippets)) {
                        holder.companyNameText.setSingleLine(true);
                        holder.companyNameText.setText(Html.fromHtml(AppUtils.highlightBold(searchSnippets)));
                        holder.companyNameText.setVisibility(View.VISIBLE);
                    } else {
                        holder.companyNameText.setVisibility(View.GONE);
                    }
                } else {
                    String lorrarenCompanyName = cursor.getString(companyNameColumn);
                    if (!TextUtils.isEmpty(lorrarenCompanyName)) {
                        holder.companyNameText.setText(lorrarenCompanyName.trim());
                        holder.companyNameText.setVisibility(View.VISIBLE);
                    } else {
                        holder.companyNameText.setVisibility(View.GONE);
                    }
                }

                // Each card flag is read with getInt only when its text is non-empty, so a null or
                // empty column counts as 0.
                int isPersonalCard = 0;
                int isBizCard = 0;
                int isVerifiedBizCard = 0;
                if (!TextUtils.isEmpty(cursor.getString(personalCardColumn)))
                    isPersonalCard = cursor.getInt(personalCardColumn);
                if (!TextUtils.isEmpty(cursor.getString(bizCardColumn)))
                    isBizCard = cursor.getInt(bizCardColumn);
                if (!TextUtils.isEmpty(cursor.getString(verifiedBizCardColumn)))
                    isVerifiedBizCard = cursor.getInt(verifiedBizCardColumn);

                // If any card flag is 1, or the alt number is empty, the call icon gets the
                // call-button tint. Both inner branches set the same icon and tint. Otherwise a
                // parent card id of "-1" gets the lock tint, and every other id has its tint
                // cleared.
                if (isPersonalCard == 1 || isBizCard == 1 || isVerifiedBizCard == 1 || TextUtils.isEmpty(cursor.getString(contactNumberAltColumn))) {
                    if (!TextUtils.isEmpty(cursor.getString(contactNumberColumn))) {
                        holder.callIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_vector_call));
                        holder.callIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.color_call_button));
                    } else {
                        holder.callIcon.setImageResource(R.drawable.ic_vector_call);
                        holder.callIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.color_call_button));
                    }
                } else {
                    if ("-1".equalsIgnoreCase(cursor.getString(parentCardIdColumn))) {
                        holder.callIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_vector_call));
                        holder.callIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.colorLockCall));
                    } else {
                        holder.callIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_vector_call));
                        holder.callIcon.clearColorFilter();
                    }
                }
                // Card rows never show the prefix label. It is hidden here because a recycled
                // no-card row may have shown it.
                holder.maybeNameText.setVisibility(View.GONE);
            } else {
                // A row with no parent card shows a gray ring, the standard call tint, and no spam
                // item, company line or blocked button by default. The name and second-line text
                // depend on whether callingName and cardId are present.
                holder.deleteLayout.setVisibility(View.VISIBLE);
                holder.spamLayout.setVisibility(View.GONE);
                holder.companyNameText.setVisibility(View.GONE);
                holder.blockedContactButton.setVisibility(View.GONE);
                holder.callIcon.setImageResource(R.drawable.ic_vector_call);
                holder.callIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.color_call_button));
                holder.maybeNameText.setVisibility(View.GONE);
                // With a card id, the name is shown plain and the number goes on the second line.
                // Without one, the save button is offered and the title can be selected.
                String cardId = cursor.getString(cardIdColumn);
                // callingName can be empty only when all the name columns and the number fallback
                // are empty. That case uses the next branch, which reads the number column
                // directly.
                if (!TextUtils.isEmpty(callingName)) {
                    holder.nameText.setText(callingName);
                    if (!TextUtils.isEmpty(cardId)) {
                        holder.nativeNameText.setText(cursor.getString(contactNumberColumn));
                        holder.nativeNameText.setVisibility(View.VISIBLE);
                        holder.saveContactButton.setVisibility(View.GONE);
                        holder.nameText.setTextIsSelectable(false);
                    } else {
                        // When there is no card id, the save button is shown and the title becomes
                        // selectable, so the text can be copied.
                        holder.saveContactButton.setVisibility(View.VISIBLE);
                        // When present, nonLorrarenDisplayName replaces callingName as the title
                        // and moves the number to the second line. prefixtext then labels that
                        // name.
                        if (!TextUtils.isEmpty(mCursor.getString(nonLorrarenDisplayNameColumn))) {
                            holder.nameText.setText(AppUtils.toTitleCase(cursor.getString(nonLorrarenDisplayNameColumn)));
                            holder.nativeNameText.setVisibility(View.VISIBLE);
                            holder.nativeNameText.setText(cursor.getString(contactNumberColumn));
                            if (!TextUtils.isEmpty(cursor.getString(prefixTextColumn))) {
                                holder.maybeNameText.setText(cursor.getString(prefixTextColumn));
                                holder.maybeNameText.setVisibility(View.VISIBLE);
                            } else
                                holder.maybeNameText.setVisibility(View.GONE);
                        } else {
                            holder.nameText.setText(callingName);
                            holder.nativeNameText.setVisibility(View.GONE);
                            holder.maybeNameText.setVisibility(View.GONE);
                        }
                        // Set on every branch so that a recycled row never keeps the selectable
                        // state from a different case.
                        holder.nameText.setTextIsSelectable(true);
                    }
                } else {
                    // With no callingName at all, the title is the non-LorraRen name if present,
                    // shown without title-casing. Otherwise it is the raw number column.
                    holder.saveContactButton.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(mCursor.getString(nonLorrarenDisplayNameColumn))) {
                        holder.nameText.setText(cursor.getString(nonLorrarenDisplayNameColumn));
                        holder.nativeNameText.setVisibility(View.VISIBLE);
                        holder.nativeNameText.setText(cursor.getString(contactNumberColumn));
                        if (!TextUtils.isEmpty(cursor.getString(prefixTextColumn))) {
                            holder.maybeNameText.setText(cursor.getString(prefixTextColumn));
                            holder.maybeNameText.setVisibility(View.VISIBLE);
                        } else
                            holder.maybeNameText.setVisibility(View.GONE);
                    } else {
                        holder.nameText.setText(cursor.getString(contactNumberColumn));
                        holder.nativeNameText.setVisibility(View.GONE);
                        holder.maybeNameText.setVisibility(View.GONE);
                    }
                    holder.nameText.setTextIsSelectable(true);
                }
                // Only no-card rows recolour the name here. Card rows carry their colour in the
                // HTML built above.
                if (recentType == 3)
                    holder.nameText.setTextColor(ContextCompat.getColor(mContext, R.color.color_missedcall));
                else
                    holder.nameText.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_grey));
                // The gray ring replaces the green one a recycled card row may have set.
                holder.profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);

                // Message and invite are shown for every no-card row. The blocked checks below may
                // hide invite again.
                holder.inviteLayout.setVisibility(View.VISIBLE);
                holder.messageLayout.setVisibility(View.VISIBLE);
                holder.inviteIcon.setImageResource(R.drawable.ic_vector_invite);
                // Only the text "true", ignoring case, shows the invited label. This label makes a
                // tap on invite send the email instead of the number.
                if (!TextUtils.isEmpty(cursor.getString(isInvitedColumn)) && cursor.getString(isInvitedColumn).equalsIgnoreCase("true")) {
                    holder.inviteText.setText(R.string.text_invited);
                } else {
                    holder.inviteText.setText(R.string.text_invite);
                }
                // The isBlocked column is checked first, then an "isunknownblocked" column whose
                // index is looked up by name on every bind. Either one set to "1" shows unblock
                // and the blocked button and hides spam, invite and add-contact. Only the second
                // case also hides the save button.
                if ("1".equalsIgnoreCase(cursor.getString(isBlockedColumn))) {
                    holder.spamLayout.setVisibility(View.GONE);
                    holder.blockLayout.setVisibility(View.VISIBLE);
                    holder.blockText.setText(mContext.getString(R.string.text_unblock));
                    holder.inviteLayout.setVisibility(View.GONE);
                    holder.addContactLayout.setVisibility(View.GONE);
                    holder.blockedContactButton.setVisibility(View.VISIBLE);
                } else if("1".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("isunknownblocked")))){
                    holder.spamLayout.setVisibility(View.GONE);
                    holder.blockLayout.setVisibility(View.VISIBLE);
                    holder.blockText.setText(mContext.getString(R.string.text_unblock));
                    holder.inviteLayout.setVisibility(View.GONE);
                    holder.addContactLayout.setVisibility(View.GONE);
                    holder.blockedContactButton.setVisibility(View.VISIBLE);
                    holder.saveContactButton.setVisibility(View.GONE);
                } else {
                    holder.blockedContactButton.setVisibility(View.GONE);
                    holder.blockLayout.setVisibility(View.VISIBLE);
                    holder.blockText.setText(mContext.getString(R.string.text_block));
                    holder.inviteLayout.setVisibility(View.VISIBLE);
                    holder.addContactLayout.setVisibility(View.VISIBLE);
                }
            }
            // The row position is captured so the listener can move the shared cursor back to this
            // row when tapped. By then later binds will have moved the cursor elsewhere.
            final int finalPosition = position;
            // One listener instance serves all the row's clickable views. It tells them apart by
            // comparing identity against the holder's fields.
            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context is cast to Activity, so this adapter needs an Activity context
                    // for taps to work.
                    AppUtils.hideKeyboard((Activity) mContext);
                    // Must run before any getString below. Without it the values would come from
                    // whichever row was bound last.
                    cursor.moveToPosition(finalPosition);
                    String number = cursor.getString(contactNumberColumn);
                    String email = cursor.getString(emailColumn);
                    String suggestName = cursor.getString(displayNameColumn);
                    String cardId = cursor.getString(cardIdColumn);
                    String altNumber = cursor.getString(contactNumberAltColumn);
                    String parentCardId = cursor.getString(parentCardIdColumn);
                    String callWebId = cursor.getString(callWebIdColumn);
                    String callId = cursor.getString(callIdColumn);
                    // The index of "callingnumber" is looked up by name at click time, because the
                    // recent-mode column set does not resolve it.
                    String callingNumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
                    String nativeName = cursor.getString(contactNameColumn);
                    String nonLorrarenDisplayName = cursor.getString(nonLorrarenDisplayNameColumn);
                    String isBlocked = cursor.getString(isBlockedColumn);
                    boolean hasCallingNumber = false;
                    // True when callingnumber is non-empty, or when both the alt number and nName
                    // are non-empty. It decides whether removeItem gets this position or -1.
                    if (!TextUtils.isEmpty(callingNumber) || (!TextUtils.isEmpty(altNumber) && !TextUtils.isEmpty(nativeName))) {
                        hasCallingNumber = true;
                    }
                    // The invite item passes the email unless its label equals the plain invite
                    // string, ignoring case. For example, the email label on card rows and the
                    // invited label both send the email, while the invite label sends the number.
                    if (v == holder.inviteLayout) {
                        holder.swipeMenuLayout.smoothCloseEndMenu();
                        actionListener.setLabelText(!holder.inviteText.getText().toString().equalsIgnoreCase(mContext.getString(R.string.text_invite)) ? email : number, holder.inviteText);
                    } else if (v == holder.spamLayout) {
                        holder.swipeMenuLayout.smoothCloseBeginMenu();
                        actionListener.showMessage(parentCardId);
                    } else if (v == holder.messageLayout) {
                        holder.swipeMenuLayout.smoothCloseEndMenu();
                        actionListener.showNumber(number);
                    } else if (v == holder.whatsappLayout) {
                        holder.swipeMenuLayout.smoothCloseEndMenu();
                        actionListener.removeByNumber(altNumber);
                    } else if (v == holder.addContactLayout) {
                        holder.swipeMenuLayout.smoothCloseEndMenu();
                        // -1 is passed in place of the position when the row has no calling number
                        // by the rule above.
                        if (hasCallingNumber)
                            actionListener.removeItem(finalPosition);
                        else
                            actionListener.removeItem(-1);
                    } else if (v == holder.callIcon) {
                        // The listener gets the cursor itself, positioned at this row by the move
                        // at the start of the click.
                        actionListener.bindCursor(cursor, finalPosition);
                    } else if (v == holder.profileLayout) {
                        // Blocked rows, marked "1", ignore taps on the profile, the mutual text
                        // and the content area. The other actions still work.
                        if (!"1".equalsIgnoreCase(isBlocked))
                            actionListener.showNumberDetails(parentCardId, cardId, number);
                    } else if (v == holder.deleteLayout) {
                        holder.swipeMenuLayout.smoothCloseBeginMenu();
                        // The parent card id, web call id and call id are passed together. Any of
                        // them may be null or empty for a given row.
                        actionListener.updateItem(parentCardId, callWebId, callId);
                    } else if (v == holder.blockLayout){
                        holder.swipeMenuLayout.smoothCloseBeginMenu();
                        actionListener.showCountFor(parentCardId, finalPosition);
                    } else if (v == holder.mutualText){
                        if (!"1".equalsIgnoreCase(isBlocked))
                            actionListener.scrollToPosition(finalPosition);
                    } else if (v == holder.contentView){
                        if (!"1".equalsIgnoreCase(isBlocked))
                            actionListener.showNumberDetails(parentCardId, cardId, number);
                    } else if (v == holder.saveContactButton){
                        // Without a parent card, the contact is saved only when a number exists,
                        // using the non-LorraRen name or an empty name. With a parent card, the
                        // display name and parent card id are passed and the number is not
                        // checked.
                        if (TextUtils.isEmpty(parentCardId)){
                            if (!TextUtils.isEmpty(nonLorrarenDisplayName)){
                                if (!TextUtils.isEmpty(number)){
                                    actionListener.showCallDetails(number,nonLorrarenDisplayName,false,"");
                                }
                            } else {
                                if (!TextUtils.isEmpty(number)){
                                    actionListener.showCallDetails(number,"",false,"");
                                }
                            }
                        } else {
                            // With a parent card, the name column and the card id go with the flag
                            // true, even when the number is empty.
                            actionListener.showCallDetails(number,suggestName,true,parentCardId);
                        }
                    } else if (v == holder.blockedContactButton){
                        actionListener.refresh();
                    }
                }
            };
            // Checked after the action layout, and independent of card state. Only the exact text
            // "1" shows the spam icon and the reported label.
            String isDisplayJunk = cursor.getString(isDisplayJunkColumn);
            if (isDisplayJunk != null && isDisplayJunk.equals("1")) {
                holder.spamIcon.setVisibility(View.VISIBLE);
                holder.reportedNameText.setVisibility(View.VISIBLE);
            } else {
                holder.spamIcon.setVisibility(View.GONE);
                holder.reportedNameText.setVisibility(View.GONE);
            }
            // Listeners are attached again on every bind, replacing the previous row's listener on
            // a recycled view so that taps carry this row's position.
            holder.contentView.setOnClickListener(clickListener);
            holder.whatsappLayout.setOnClickListener(clickListener);
            holder.messageLayout.setOnClickListener(clickListener);
            holder.addContactLayout.setOnClickListener(clickListener);
            holder.callIcon.setOnClickListener(clickListener);
            holder.spamLayout.setOnClickListener(clickListener);
            holder.profileLayout.setOnClickListener(clickListener);
            holder.inviteLayout.setOnClickListener(clickListener);
            holder.deleteLayout.setOnClickListener(clickListener);
            holder.blockLayout.setOnClickListener(clickListener);
            holder.mutualText.setOnClickListener(clickListener);
            holder.saveContactButton.setOnClickListener(clickListener);
            holder.blockedContactButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Fills a call-log row. It hides the recent-only widgets, builds the display name from
     * salutation, first and last name, picks an avatar, then sets the card or no-card actions and
     * the mutual count. Unlike bindRecentRow it does not check for a missing holder. The listener
     * is built even when the cursor is null and returns early on tap.
     */
    private void bindCallLogRow(View view, Cursor cursor, final int position) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        if (cursor != null) {
            String callFirstName = "";
            String callSalutation = "";
            String callLastName = "";
            String displayName = "";
            String callSearchSnippets = "";
            int hasCallSnippet = 0;
            String pictureUrl = "";
            // The "callingnumber" and "number" columns are read once here. The no-card branch
            // shows the second, and the listener reads both again at click time.
            String callingNumber = cursor.getString(callingNumberColumn);
            String number = cursor.getString(callNumberColumn);
            cursor.getString(callNativeNameColumn);
            // The date, SIM, from-LorraRen, save, blocked and rejected widgets are hidden for
            // every call-log row. They are set only by bindRecentRow, so a recycled recent row
            // must not keep them.
            holder.callDateText.setVisibility(View.GONE);
            holder.callDateIcon.setVisibility(View.GONE);
            holder.simIcon.setVisibility(View.GONE);
            holder.fromLorrarenLayout.setVisibility(View.GONE);
            holder.saveContactButton.setVisibility(View.GONE);
            holder.blockedContactButton.setVisibility(View.GONE);
            holder.rejectedText.setVisibility(View.GONE);
            holder.addContactLayout.setVisibility(View.VISIBLE);
            // This label replaces the one bindRecentRow sets on the same view.
            holder.deleteText.setText("Delete");

            // The first name is title-cased only when the row has a parent card id, while the last
            // name and salutation are always title-cased. For example, "alpha" stays "alpha" on a
            // no-card row but becomes "Alpha" on a card row.
            if (!TextUtils.isEmpty(cursor.getString(callFirstNameColumn))) {
                if (!TextUtils.isEmpty(cursor.getString(callParentCardIdColumn))) {
                    callFirstName = AppUtils.toTitleCase(cursor.getString(callFirstNameColumn));
                } else {
                    callFirstName = cursor.getString(callFirstNameColumn);
                }
            }
            if (!TextUtils.isEmpty(cursor.getString(callLastNameColumn))) {
                callLastName = AppUtils.toTitleCase(cursor.getString(callLastNameColumn));
            }
            // Chooses between the blue label HTML and plain HTML of the joined name further down.
            boolean hasSalutation = false;
            if (!TextUtils.isEmpty(cursor.getString(callSalutationColumn))) {
                callSalutation = AppUtils.toTitleCase(cursor.getString(callSalutationColumn));
                hasSalutation = true;
            }
            // Uses the same token rule as recent mode. Any exception while reading or splitting
            // resets to no snippet, so the company name is used instead.
            try {
                if (!TextUtils.isEmpty(cursor.getString(callSearchSnippetColumn))) {
                    callSearchSnippets = cursor.getString(callSearchSnippetColumn);
                    String[] callSearchSnippetArr = callSearchSnippets.split(" ");
                    for (String str : callSearchSnippetArr) {
                        if (str.contains("+91") && str.contains("<b>")) {
                            callSearchSnippets = str;
                            break;
                        }
                    }
                    hasCallSnippet = 1;
                }
            } catch (Exception ex) {
                hasCallSnippet = 0;
                callSearchSnippets = "";
            }
            // The picture value is normalised into pictureUrl. Content and http values are kept as
            // they are, and anything else gets the thumbnail base URL in front. An empty column
            // leaves pictureUrl empty, which selects the initials path.
            if (!TextUtils.isEmpty(cursor.getString(callPictureUrlColumn))) {
                if (cursor.getString(callPictureUrlColumn).startsWith("content")) {
                    pictureUrl = cursor.getString(callPictureUrlColumn);
                } else if (cursor.getString(callPictureUrlColumn).startsWith("http")) {
                    pictureUrl = cursor.getString(callPictureUrlColumn);
                } else {
                    pictureUrl = "https://images.example/assets/dp/thumb/" + cursor.getString(callPictureUrlColumn);
                }
            }

            // Non-content URLs cache source data on disk, while content URIs skip the disk cache.
            // Both use the profile photo for placeholder and error.
            if (!TextUtils.isEmpty(pictureUrl)) {
                if (!pictureUrl.startsWith("content")) {
                    RequestOptions callOptions = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();
                    Glide.with(mContext)
                            .load(pictureUrl)
                            .apply(callOptions)
                            .into(holder.profilePicView);
                } else {
                    RequestOptions callOptions = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();
                    Glide.with(mContext)
                            .load(pictureUrl)
                            .apply(callOptions)
                            .into(holder.profilePicView);
                }
            } else {
                // Initials are the first letters of the first and last names as prepared above.
                // For example, first "Alpha" and last "Beta" give "AB", and only "beta" gives "b".
                // They are not upper-cased, so a lower-case first name gives a lower-case letter.
                String initials = "";
                if (!TextUtils.isEmpty(callFirstName) || !TextUtils.isEmpty(callLastName)) {
                    if (!TextUtils.isEmpty(callFirstName)) {
                        initials = callFirstName.substring(0, 1);
                    }
                    if (!TextUtils.isEmpty(callLastName)) {
                        if (!TextUtils.isEmpty(initials))
                            initials += callLastName.substring(0, 1);
                        else
                            initials = callLastName.substring(0, 1);
                    }
                } else if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                    // Falls back to the first letter of the title-cased nativeName, looked up by
                    // name, when both name parts are empty.
                    initials = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("nativeName"))).substring(0, 1);
                }

                // Both branches load through Glide, so an earlier request on the recycled view is
                // replaced. pictureUrl is empty in both cases here.
                if (!TextUtils.isEmpty(initials)) {
                    LetterAvatarFactory avatar = LetterAvatarFactory.builder().build(initials, Color.argb(100, 156, 156, 156));
                    RequestOptions requestOptions = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(avatar)
                            .error(avatar);
                    Glide.with(mContext)
                            .load("")
                            .apply(requestOptions)
                            .into(holder.profilePicView);
                } else {
                    RequestOptions requestOptions = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();
                    Glide.with(mContext)
                            .load(pictureUrl)
                            .apply(requestOptions)
                            .into(holder.profilePicView);
                }
            }

            // The name parts are joined with single spaces, skipping empty ones. For example,
            // "Dr", "Alpha" and "Beta" give "Dr Alpha Beta", and "Alpha" with "Beta" gives "Alpha
            // Beta".
            if (!TextUtils.isEmpty(callSalutation))
                displayName = callSalutation;

            if (!TextUtils.isEmpty(callFirstName)) {
                if (!TextUtils.isEmpty(displayName)) {
                    displayName = displayName + " " + callFirstName;
                } else {
                    displayName = callFirstName;
                }
            }

            if (!TextUtils.isEmpty(callLastName)) {
                if (!TextUtils.isEmpty(displayName)) {
                    displayName = displayName + " " + callLastName;
                } else {
                    displayName = callLastName;
                }
            }

            // A row with a parent card id gets the green ring and card actions. Without one, it
            // takes the gray no-card branch, which shows the native name and number.
            if (!TextUtils.isEmpty(cursor.getString(callParentCardIdColumn))) {
                holder.profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);
                // The own-card case hides every swipe action and the call icon. The name set here
                // is replaced again by the display-name block below, which runs for all card rows.
                if (cursor.getString(callParentCardIdColumn).equalsIgnoreCase(currentParentCardId)) {
                    // row belongs to the user's own card
                    holder.spamLayout.setVisibility(View.GONE);
                    holder.blockLayout.setVisibility(View.GONE);
                    holder.messageLayout.setVisibility(View.GONE);
                    holder.inviteLayout.setVisibility(View.GONE);
                    holder.whatsappLayout.setVisibility(View.GONE);
                    holder.deleteLayout.setVisibility(View.GONE);
                    holder.callIcon.setVisibility(View.GONE);
                    holder.nameText.setText(Html.fromHtml(displayName));
                } else {
                    holder.spamLayout.setVisibility(View.VISIBLE);
                    holder.blockLayout.setVisibility(View.VISIBLE);
                    holder.inviteLayout.setVisibility(View.VISIBLE);
                    holder.messageLayout.setVisibility(View.VISIBLE);
                    holder.whatsappLayout.setVisibility(View.VISIBLE);
                    holder.deleteLayout.setVisibility(View.VISIBLE);
                    holder.callIcon.setVisibility(View.VISIBLE);
                    holder.inviteIcon.setImageResource(R.drawable.ic_vector_mail);
                    holder.inviteText.setText(mContext.getResources().getString(R.string.text_email));
                    // The card flags are read with getInt only when their text is non-empty, so
                    // null or empty counts as 0.
                    int isPersonalCard = 0;
                    int isBizCard = 0;
                    int isVerifiedBizCard = 0;
                    if (!TextUtils.isEmpty(cursor.getString(callPersonalCardColumn)))
                        isPersonalCard = cursor.getInt(callPersonalCardColumn);
                    if (!TextUtils.isEmpty(cursor.getString(callBizCardColumn)))
                        isBizCard = cursor.getInt(callBizCardColumn);
                    if (!TextUtils.isEmpty(cursor.getString(callVerifiedBizCardColumn)))
                        isVerifiedBizCard = cursor.getInt(callVerifiedBizCardColumn);

                    // If any card flag is 1, or nativeName is empty, the icon depends on
                    // callingNumber: a normal call icon with the call tint, or the lock icon with
                    // the lock tint. Otherwise a parent card id of "-1" gets the lock tint and any
                    // other id has its tint cleared.
                    if (isPersonalCard == 1 || isBizCard == 1 || isVerifiedBizCard == 1 || TextUtils.isEmpty(cursor.getString(callNativeNameColumn))) {
                        if (!TextUtils.isEmpty(callingNumber)) {
                            holder.callIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_vector_call));
                            holder.callIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.color_call_button));
                        } else {
                            holder.callIcon.setImageResource(R.drawable.ic_vector_call_lock);
                            holder.callIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.colorLockCall));
                        }
                    } else {
                        if ("-1".equalsIgnoreCase(cursor.getString(callParentCardIdColumn))) {
                            holder.callIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_vector_call));
                            holder.callIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.colorLockCall));
                        } else {
                            holder.callIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_vector_call));
                            holder.callIcon.clearColorFilter();
                        }
                    }
                }
                // With a salutation, the name uses the blue label HTML built from the three parts.
                // Without one, the joined name is parsed as HTML. An empty name hides the view,
                // which the no-card branch may show again on a later bind.
                if (!TextUtils.isEmpty(displayName)) {
                    if(hasSalutation){
                        holder.nameText.setText(Html.fromHtml(AppUtils.htmlLabelBlue(callSalutation,callFirstName,callLastName)));
                    }
                    else {
                        holder.nameText.setText(Html.fromHtml(displayName));
                    }
                    holder.nameText.setVisibility(View.VISIBLE);
                } else {
                    holder.nameText.setVisibility(View.GONE);
                }

                // The native name goes on the second line, and the line is hidden when it is
                // empty.
                if (!TextUtils.isEmpty(cursor.getString(callNativeNameColumn))) {
                    holder.nativeNameText.setText(cursor.getString(callNativeNameColumn));
                    holder.nativeNameText.setVisibility(View.VISIBLE);
                } else {
                    holder.nativeNameText.setVisibility(View.GONE);
                }

                // The snippet has priority over the company name, as in recent mode.
                if (hasCallSnippet != 0) {
                    if (!TextUtils.isEmpty(callSearchSnippets)) {
                        holder.companyNameText.setSingleLine(true);
                        holder.companyNameText.setText(Html.fromHtml(AppUtils.highlightBold(callSearchSnippets)));
                        holder.companyNameText.setVisibility(View.VISIBLE);
                    } else {
                        holder.companyNameText.setVisibility(View.GONE);
                    }
                } else if (!TextUtils.isEmpty(cursor.getString(callCompanyNameColumn))) {
                    holder.companyNameText.setText(cursor.getString(callCompanyNameColumn));
                    holder.companyNameText.setVisibility(View.VISIBLE);
                } else {
                    holder.companyNameText.setVisibility(View.GONE);
                }


            } else {
                // No-card rows show delete, call, the WhatsApp item, block and invite, and hide
                // spam. The call icon always carries the lock tint.
                holder.deleteLayout.setVisibility(View.VISIBLE);
                holder.spamLayout.setVisibility(View.GONE);
                holder.callIcon.setVisibility(View.VISIBLE);
                holder.whatsappLayout.setVisibility(View.VISIBLE);
                holder.profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);
                holder.callIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_vector_call));
                // Uses Resources.getColor directly, unlike the ContextCompat calls elsewhere, so
                // the colour comes from the context's resources.
                holder.callIcon.setColorFilter(mContext.getResources().getColor(R.color.colorLockCall));
                // The title is the native name in black, or hidden when it is empty. The number
                // goes on the second line.
                if (!TextUtils.isEmpty(cursor.getString(callNativeNameColumn))) {
                    holder.nameText.setText(cursor.getString(callNativeNameColumn));
                    holder.nameText.setVisibility(View.VISIBLE);
                } else {
                    holder.nameText.setVisibility(View.GONE);
                }
                holder.nameText.setTextColor(ContextCompat.getColor(mContext, R.color.colorFontBlack));
                if (!TextUtils.isEmpty(cursor.getString(callNumberColumn))) {
                    holder.nativeNameText.setText(number);
                    holder.nativeNameText.setVisibility(View.VISIBLE);
                } else {
                    holder.nativeNameText.setVisibility(View.GONE);
                }

                if (hasCallSnippet != 0) {
                    if (!TextUtils.isEmpty(callSearchSnippets)) {
                        holder.companyNameText.setSingleLine(true);
                        holder.companyNameText.setText(Html.fromHtml(AppUtils.highlightBold(callSearchSnippets)));
                        holder.companyNameText.setVisibility(View.VISIBLE);
                    } else {
                        holder.companyNameText.setVisibility(View.GONE);
                    }
                } else if (!TextUtils.isEmpty(cursor.getString(callCompanyNameColumn))) {
                    holder.companyNameText.setText(cursor.getString(callCompanyNameColumn));
                    holder.companyNameText.setVisibility(View.VISIBLE);
                } else {
                    holder.companyNameText.setVisibility(View.GONE);
                }
                holder.inviteLayout.setVisibility(View.VISIBLE);
                holder.companyNameText.setVisibility(View.GONE);
                holder.inviteIcon.setImageResource(R.drawable.ic_vector_invite);
                holder.inviteIcon.setVisibility(View.VISIBLE);
                // Only "true", ignoring case, shows the invited label. Empty or any other text
                // shows invite.
                if (!TextUtils.isEmpty(cursor.getString(callIsInvitedColumn))) {
                    if (cursor.getString(callIsInvitedColumn).equalsIgnoreCase("true")) {
                        holder.inviteText.setText(mContext.getResources().getString(R.string.text_invited));
                    } else {
                        holder.inviteText.setText(mContext.getResources().getString(R.string.text_invite));
                    }
                } else {
                    holder.inviteText.setText(mContext.getResources().getString(R.string.text_invite));
                }
                // The block label is reset because a recycled card row may have shown a different
                // label.
                holder.blockText.setText(mContext.getString(R.string.text_block));
                holder.blockLayout.setVisibility(View.VISIBLE);
            }
            // Same parsing as recent mode. Empty gives 0, non-numeric text throws, and only a
            // positive count shows the label.
            int commonFriendsCount = 0;
            if (!TextUtils.isEmpty(cursor.getString(callCommonFriendsCountColumn)))
                commonFriendsCount = Integer.parseInt(cursor.getString(callCommonFriendsCountColumn));
            if (commonFriendsCount > 0) {
                holder.mutualText.setText(commonFriendsCount + " " + mContext.getString(R.string.mutual_connections));
                holder.mutualText.setVisibility(View.VISIBLE);
            } else {
                holder.mutualText.setVisibility(View.GONE);
            }
        }

        // Captured for the listener, which moves the cursor back to this row before reading.
        final int finalPosition = position;
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the tap, because the listener is attached even when bind had a null
                // cursor.
                if (cursor == null)
                    return;
                // Must precede the reads below, or they would come from the row bound last.
                cursor.moveToPosition(finalPosition);
                String callingNumber = cursor.getString(callingNumberColumn);
                String number = cursor.getString(callNumberColumn);
                String email = cursor.getString(callEmailColumn);
                String cardId = cursor.getString(callCardIdColumn);
                String parentCardId = cursor.getString(callParentCardIdColumn);
                // altNumber reads the same "callingnumber" column as callingNumber, so
                // hasCallingNumber is true whenever callingnumber is set, or when both number and
                // nativeName are set.
                String altNumber = cursor.getString(callingNumberColumn);
                String nativeName = cursor.getString(callNativeNameColumn);
                boolean hasCallingNumber = false;
                // Decides whether removeItem receives this position or -1.
                if (!TextUtils.isEmpty(altNumber) || (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(nativeName))) {
                    hasCallingNumber = true;
                }
                if (v == holder.inviteLayout) {
                    holder.swipeMenuLayout.smoothCloseEndMenu();
                    // The number is passed when the label equals the invite string, ignoring case.
                    // Otherwise, for the email or invited label, the email is passed.
                    actionListener.setLabelText(holder.inviteText.getText().toString().equalsIgnoreCase(mContext.getString(R.string.text_invite)) ? number : email, holder.inviteText);
                } else if (v == holder.spamLayout) {
                    holder.swipeMenuLayout.smoothCloseBeginMenu();
                    actionListener.showMessage(cardId);
                } else if(v == holder.messageLayout){
                    holder.swipeMenuLayout.smoothCloseEndMenu();
                    actionListener.showNumber(callingNumber);
                } else if (v == holder.whatsappLayout) {
                    holder.swipeMenuLayout.smoothCloseEndMenu();
                    actionListener.removeByNumber(number);
                } else if (v == holder.callIcon) {
                    actionListener.bindCursor(cursor, finalPosition);
                } else if (v == holder.profileLayout) {
                    // callingnumber is preferred, and the number column is used when callingnumber
                    // is empty.
                    actionListener.showNumberDetails(parentCardId, cardId, TextUtils.isEmpty(callingNumber) ? number : callingNumber);
                } else if (v == holder.deleteLayout) {
                    holder.swipeMenuLayout.smoothCloseBeginMenu();
                    // Delete fires only when the row has a parent card id or a card id. It passes
                    // an empty second argument and the card id third.
                    if (!TextUtils.isEmpty(parentCardId) || !TextUtils.isEmpty(cardId))
                        actionListener.updateItem(parentCardId, "", cardId);
                } else if (v == holder.addContactLayout) {
                    holder.swipeMenuLayout.smoothCloseEndMenu();
                    if (hasCallingNumber) {
                        actionListener.removeItem(finalPosition);
                    } else {
                        actionListener.removeItem(-1);
                    }
                } else if (v == holder.blockLayout){
                    holder.swipeMenuLayout.smoothCloseBeginMenu();
                    actionListener.showCountFor(parentCardId, finalPosition);
                } else if (v == holder.mutualText){
                    actionListener.scrollToPosition(finalPosition);
                } else if (v == holder.contentView){
                    actionListener.showNumberDetails(parentCardId,cardId,TextUtils.isEmpty(callingNumber) ? number : callingNumber);
                } else if (v == holder.saveContactButton){
                    // With a parent card, the calling number and card id go with the flag true.
                    // Without one, only a non-empty calling number triggers the call, with the
                    // flag false.
                    if (!TextUtils.isEmpty(parentCardId)){
                        actionListener.showCallDetails(callingNumber,"",true,parentCardId);
                    } else if(!TextUtils.isEmpty(callingNumber)) {
                        actionListener.showCallDetails(callingNumber,"",false,"");
                    }
                }
            }
        };
        // Starts as "" so that a null cursor leaves the spam icon and reported label hidden.
        String isDisplayJunk = "";
        if (cursor != null)
            isDisplayJunk = cursor.getString(isDisplayJunkColumn);
        if (isDisplayJunk != null && isDisplayJunk.equals("1")) {
            holder.spamIcon.setVisibility(View.VISIBLE);
            holder.reportedNameText.setVisibility(View.VISIBLE);
        } else {
            holder.spamIcon.setVisibility(View.GONE);
            holder.reportedNameText.setVisibility(View.GONE);
        }
        // The blocked button gets no listener in call-log mode, so a listener left by an earlier
        // recent-mode bind stays on that view.
        holder.contentView.setOnClickListener(clickListener);
        holder.messageLayout.setOnClickListener(clickListener);
        holder.whatsappLayout.setOnClickListener(clickListener);
        holder.addContactLayout.setOnClickListener(clickListener);
        holder.callIcon.setOnClickListener(clickListener);
        holder.spamLayout.setOnClickListener(clickListener);
        holder.profileLayout.setOnClickListener(clickListener);
        holder.inviteLayout.setOnClickListener(clickListener);
        holder.deleteLayout.setOnClickListener(clickListener);
        holder.blockLayout.setOnClickListener(clickListener);
        holder.mutualText.setOnClickListener(clickListener);
        holder.saveContactButton.setOnClickListener(clickListener);
    }

    /**
     * The indices are refreshed before the superclass swaps and notifies, so rows bound for the
     * new cursor use its column positions.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // A null cursor leaves the old indices in place.
        updateColumnIndices(newCursor);
        return super.swapCursor(newCursor);
    }

    /**
     * Resolves column positions by name for the active mode only, and changes nothing when the
     * cursor is null. getColumnIndex returns -1 for a name the cursor lacks. The names must match
     * the query's columns exactly, including "commonfrinedsCount" and "isfromsharkid" as written.
     */
    private void updateColumnIndices(Cursor cursor) {
        if (cursor != null) {
            if (!callLogMode) {
                displayNameColumn = cursor.getColumnIndex("name");
                callIdColumn = cursor.getColumnIndex("callid");
                contactNameColumn = cursor.getColumnIndex("nName");
                contactNumberColumn = cursor.getColumnIndex("nNumber");
                // Both number fields take the "nNumber" position, so the two fallbacks in
                // bindRecentRow read the same column.
                contactNumberAltColumn = cursor.getColumnIndex("nNumber");
                recentDateColumn = cursor.getColumnIndex("recentDate");
                recentTypeColumn = cursor.getColumnIndex("recentType");
                searchSnippetColumn = cursor.getColumnIndex("searchSnippet");
                callWebIdColumn = cursor.getColumnIndex("callwebid");
                salutationColumn = cursor.getColumnIndex("salutation");
                pictureUrlColumn = cursor.getColumnIndex("pictureurl");
                parentCardIdColumn = cursor.getColumnIndex("parentcardid");
                companyNameColumn = cursor.getColumnIndex("companyname");
                isInvitedColumn = cursor.getColumnIndex("isInvited");
                isFromLorrarenColumn = cursor.getColumnIndex("isfromsharkid");
                isBlockedColumn = cursor.getColumnIndex("isBlocked");
                phoneAccountIdColumn = cursor.getColumnIndex("phoneaccountid");
                personalCardColumn = cursor.getColumnIndex("personalcard");
                bizCardColumn = cursor.getColumnIndex("bizcard");
                verifiedBizCardColumn = cursor.getColumnIndex("verifiedbizcard");
                commonFriendsCountColumn = cursor.getColumnIndex("commonfrinedsCount");
                emailColumn = cursor.getColumnIndex("email");
                cardIdColumn = cursor.getColumnIndex("cardid");
                isMyContactColumn = cursor.getColumnIndex("ismycontact");
                isDisplayJunkColumn = cursor.getColumnIndex("isdisplayjunk");
                nonLorrarenDisplayNameColumn = cursor.getColumnIndex("nonLorrarenDisplayName");
                prefixTextColumn = cursor.getColumnIndex("prefixtext");
            } else {
                // Call-log mode fills only the call-prefixed fields plus isDisplayJunkColumn. The
                // recent-mode fields keep their earlier values.
                callFirstNameColumn = cursor.getColumnIndex("firstname");
                callLastNameColumn = cursor.getColumnIndex("lastname");
                callSalutationColumn = cursor.getColumnIndex("salutation");
                callNativeNameColumn = cursor.getColumnIndex("nativeName");
                callPictureUrlColumn = cursor.getColumnIndex("pictureurl");
                callSearchSnippetColumn = cursor.getColumnIndex("searchSnippet");
                callParentCardIdColumn = cursor.getColumnIndex("parentcardid");
                callPersonalCardColumn = cursor.getColumnIndex("personalcard");
                callEmailColumn = cursor.getColumnIndex("email");
                callCardIdColumn = cursor.getColumnIndex("cardid");
                callBizCardColumn = cursor.getColumnIndex("bizcard");
                callVerifiedBizCardColumn = cursor.getColumnIndex("verifiedbizcard");
                callingNumberColumn = cursor.getColumnIndex("callingnumber");
                callCompanyNameColumn = cursor.getColumnIndex("companyname");
                callNumberColumn = cursor.getColumnIndex("number");
                callIsInvitedColumn = cursor.getColumnIndex("isInvited");
                callCommonFriendsCountColumn = cursor.getColumnIndex("commonfrinedsCount");
                isDisplayJunkColumn = cursor.getColumnIndex("isdisplayjunk");
            }
        }
    }

    /**
     * Holds the row's child views, found once in newView and reused on every bind of that view
     * through its tag.
     */
    public static class ViewHolder {
        final TextView nameText;
        final ImageView callDateIcon;
        final TextView callDateText;
        final TextView companyNameText;
        final TextView nativeNameText;
        final TextView deleteText;
        final TextView reportedNameText;
        final TextView blockText;
        final ConstraintLayout contentView;
        final TextView inviteText;
        final SwipeHorizontalMenuLayout swipeMenuLayout;
        final LinearLayout deleteLayout;
        final LinearLayout blockLayout;
        final LinearLayout spamLayout;
        final LinearLayout inviteLayout;
        final LinearLayout messageLayout;
        final LinearLayout whatsappLayout;
        final ImageView inviteIcon;
        final ImageView spamIcon;
        final LinearLayout addContactLayout;
        final RelativeLayout profileLayout;
        final RelativeLayout fromLorrarenLayout;
        final ImageView callIcon;
        final ImageView profilePicView;
        final TextView mutualText;
        final TextView maybeNameText;
        final AppCompatButton saveContactButton;
        final AppCompatButton blockedContactButton;
        final ImageView simIcon;
        final TextView rejectedText;

        /**
         * Each lookup finds its view by ID in the inflated row layout. A missing ID leaves that
         * field null.
         */
        public ViewHolder(View view) {
            nameText = view.findViewById(R.id.textview_name_recent);
            callDateIcon = view.findViewById(R.id.imageview_call_date);
            callDateText = view.findViewById(R.id.textview_call_date);
            companyNameText = view.findViewById(R.id.textview_recent_company_name);
            nativeNameText = view.findViewById(R.id.textview_recent_native_name);
            deleteText = view.findViewById(R.id.textview_recent_delete);
            reportedNameText = view.findViewById(R.id.textview_home_contacts_name_reported);
            blockText = view.findViewById(R.id.textview_home_contact_swipe_left_block);
            contentView = view.findViewById(R.id.smContentView);
            inviteText = view.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            swipeMenuLayout=view.findViewById(R.id.swipehorizontal_home_recent);
            deleteLayout=view.findViewById(R.id.linear_home_contact_swipe_left_delete);
            blockLayout=view.findViewById(R.id.linear_home_contact_swipe_left_block);
            spamLayout=view.findViewById(R.id.linear_home_contact_swipe_left_spam);
            inviteLayout=view.findViewById(R.id.linear_home_contact_swipe_right_invite);
            messageLayout=view.findViewById(R.id.linear_home_contact_swipe_right_message);
            whatsappLayout=view.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            inviteIcon=view.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            spamIcon=view.findViewById(R.id.imageview_home_contacts_profile_spam);
            addContactLayout = view.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);
            profileLayout = view.findViewById(R.id.relative_recent_fragment_profile);
            fromLorrarenLayout = view.findViewById(R.id.relative_from_lorraren_recent);
            callIcon = view.findViewById(R.id.imageview_home_recent_call);
            profilePicView = view.findViewById(R.id.imageview_profilepic_recent);
            mutualText = view.findViewById(R.id.textview_mutual);
            maybeNameText = view.findViewById(R.id.textview_name_maybe);
            saveContactButton  = view.findViewById(R.id.button_recent_save_contact);
            blockedContactButton = view.findViewById(R.id.button_recent_blocked_contact);
            simIcon = view.findViewById(R.id.imageview_simcard_used);
            rejectedText = view.findViewById(R.id.textview_rejected_not_connected);
        }
    }

    /**
     * Affects rows bound after the call. Rows already on screen keep their SIM icon until they are
     * bound again.
     */
    public void setShowSimCard(boolean showSimCard) {
        this.showSimCard = showSimCard;
    }

    /**
     * Reports the mode that bindView and updateColumnIndices check.
     */
    public boolean isCallLogMode() {
        return callLogMode;
    }

    /**
     * Changing the mode does not resolve the new column set. A later swapCursor or newView must
     * run before rows are bound in the new mode.
     */
    public void setCallLogMode(boolean callLogMode) {
        this.callLogMode = callLogMode;
    }
}
