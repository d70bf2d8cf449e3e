/*
 * Binds a cursor of contact rows into a RecyclerView list where the user picks several contacts,
 * and keeps each row's picked state in a map keyed by the row's rowid column. swapCursor stores
 * the cursor both in the superclass and in sharedCursor. bindView then fills a ContactViewHolder
 * from the row, shows the picked or unpicked face of the avatar from selectionStates, and wires
 * taps to the InviteListener. The host fills the selection and label maps with setSelections,
 * setFirstLabels and setSecondLabels, changes picks through toggleSelection, selectFirst and
 * deselectAll, and reads the picked rows' labels back with getSelectedFirstLabels and
 * getSelectedSecondLabels. getSectionTitle, getRowId, bindView and the holder's onClick all move
 * the one shared cursor, so each positions it before reading.
 */
package com.lorraren.sharetomultiple;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import com.lorraren.utils.CardFlipAnimator;
import com.lorraren.utils.ContactInfoHelper;
import com.lorraren.utils.LetterAvatarFactory;
import com.lorraren.utils.Logger;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class manages the displaying of the card list
 */
public class ContactSelectAdapter extends CursorRecyclerAdapter implements
        ContactInfoHelper.SectionTitleProvider {
    /**
     * Receives every tap, long press and swipe-menu action from the rows. The adapter passes it
     * positions, card ids or the codes -1 and -2, and leaves the handling to it.
     */
    private final InviteListener listener;
    private Cursor sharedCursor;
    /**
     * Opened in the constructor from the preference file named by R.string.pref_name. bind
     * compares each card's parentcardid with the value stored under R.string.prefParentCardId.
     */
    private final SharedPreferences prefs;
    /**
     * Column index of isdisplayjunk, set in swapCursor and again in bindView. bind reads the junk
     * flag through this index rather than by column name.
     */
    private int junkColumnIndex;
    /**
     * Mode string from the constructor. When it equals sendMultipleRequest, ignoring case, bind
     * hides both the call and the share buttons; otherwise only the call button is hidden.
     */
    private String action = "";
    /**
     * Set to true by deselectAll and back to false by endClearing; none of the other shown methods
     * change it.
     */
    private boolean isClearing = false;
    /**
     * Maps a row's rowid to 1 when it is picked and 0 when not. Its key set is the set of pickable
     * rows, because toggleSelection ignores rowids without an entry. LinkedHashMap keeps insertion
     * order, and selectFirst uses that order to decide which rows come first.
     */
    private Map<Integer, Integer> selectionStates = null;
    /**
     * Label per rowid, handed out by getSelectedFirstLabels for picked rows. Its keys need not
     * match selectionStates; a picked rowid with no label maps to null in the result.
     */
    private Map<Integer, String> firstLabels = null;
    /**
     * Second label per rowid, read by getSelectedSecondLabels in the same way as firstLabels.
     */
    private Map<Integer, String> secondLabels = null;

    /**
     * Starts with no cursor, so the list is empty and getSectionTitle returns an empty string
     * until swapCursor hands one in. The three maps are created empty here and are only refilled,
     * never replaced.
     */
    protected ContactSelectAdapter(Context context, String action, InviteListener listener) {
        super(context, null);
        this.action = action;
        selectionStates = new LinkedHashMap<>();
        firstLabels = new LinkedHashMap<>();
        secondLabels = new LinkedHashMap<>();
        // These preferences are read again on every bind of a row that has a cardid, so a changed
        // stored parent card id shows on the next redraw.
        prefs = this.context.getSharedPreferences(context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        this.listener = listener;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        junkColumnIndex = cursor.getColumnIndex("isdisplayjunk");
        // sharedCursor keeps the same cursor the superclass binds from. getSectionTitle and the view
        // holder's onClick move it, so they also move the position the adapter reads. The cursor
        // must be non-null and should contain "isdisplayjunk", because bind reads that column
        // through junkColumnIndex.
        sharedCursor = cursor;
        return super.swapCursor(cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same swipe-menu layout. The holder looks up all of its child views
        // once, and they are reused across binds.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_share_to_multiple_swipemenu, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    protected void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        ContactViewHolder holder = (ContactViewHolder) viewHolder;
        // The cursor's current position is taken as the row index. getRowId and the click
        // listeners rely on this position matching the row's adapter position.
        int position = cursor.getPosition();

        // Puts the cursor back on this row before any reads, because the shared cursor is also
        // moved by getSectionTitle and by the holder's onClick.
        cursor.moveToPosition(position);
        // Re-reads the junk column index from the cursor being bound, so bind uses an index that
        // belongs to that cursor.
        junkColumnIndex = cursor.getColumnIndex("isdisplayjunk");
        holder.bind(cursor);
        // Swipe menus stay off on this screen, so rows respond to taps and long presses through
        // the listeners set in bindClickListeners.
        holder.setSwipeEnabled(false);

        // Runs after bind, so the picked or unpicked avatar face chosen from selectionStates is
        // applied last and is not overwritten by bind.
        updateSelectionView(holder, position);
        bindClickListeners(holder, position);
    }

    @Override
    public String getSectionTitle(int position) {
        String initial = "";
        String firstName = "";
        String lastName = "";

        // Returns "" until a cursor has been swapped in. This call moves sharedCursor, which is the
        // adapter's shared cursor.
        if (null == sharedCursor) {
            return initial;
        }

        // A row with a cardid takes the first letter of firstname, or of lastname when firstname
        // is empty. A row without a cardid takes the first letter of nativeName. Example: cardid
        // set, firstname empty and lastname lee gives l, which is then passed through
        // AppUtils.toTitleCase.
        sharedCursor.moveToPosition(position);

        if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("cardid")))) {
            if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("firstname"))) ||
                    !TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("lastname")))) {
                // Only one of the two names feeds the initial, with the first name preferred, so
                // the title is a single character.
                if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("firstname")))) {
                    firstName = sharedCursor.getString(sharedCursor.getColumnIndex("firstname")).substring(0, 1);
                } else if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("lastname")))) {
                    lastName = sharedCursor.getString(sharedCursor.getColumnIndex("lastname")).substring(0, 1);
                }

                if (!TextUtils.isEmpty(firstName)) {
                    initial = firstName.substring(0, 1);
                } else if (!TextUtils.isEmpty(lastName)) {
                    initial = lastName.substring(0, 1);
                }
            }
        } else {
            // Rows without a cardid have only the phone-book name, so nativeName decides their
            // section. An empty nativeName leaves the title empty.
            if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("nativeName")))) {
                initial = sharedCursor.getString(sharedCursor.getColumnIndex("nativeName")).substring(0, 1);
            }
        }

        return AppUtils.toTitleCase(initial);
    }

    /**
     * Get contact id from current cursor
     *
     * @param position cursor position
     * @return id_row
     */
    public int getRowId(int position) {
        // Returns -1 when there is no cursor or it has no rows, so callers can treat -1 as no row.
        // Reading the id moves the shared cursor to the given position.
        int rowid = -1;
        Cursor cursor = getCursor();

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(position);
            // Reads the rowid column, which is the key used by the selection map and both label
            // maps.
            rowid = cursor.getInt(cursor.getColumnIndex("rowid"));
        }

        return rowid;
    }

    /**
     * Replaces the picked state as a whole. Clearing first drops rowids missing from the new map,
     * and putAll copies the entries, so later edits to the caller's map do not reach the adapter.
     * No notify call is made here, so visible rows keep their old faces until their next bind.
     */
    public void setSelections(Map map) {
        selectionStates.clear();
        selectionStates.putAll(map);
    }

    /**
     * Replaces all first labels with the same clear-then-copy steps as setSelections;
     * setSecondLabels below does the same for the second labels.
     */
    public void setFirstLabels(Map<Integer, String> map) {
        firstLabels.clear();
        firstLabels.putAll(map);
    }

    public void setSecondLabels(Map<Integer, String> map) {
        secondLabels.clear();
        secondLabels.putAll(map);
    }

    /**
     * Walks selectionStates in insertion order and keeps rowids whose state is 1. Example: states
     * {7=1, 9=0, 12=1} and labels {7=a, 12=b} give {7=a, 12=b}. A picked rowid missing from
     * firstLabels is kept with a null value.
     */
    public Map<Integer, String> getSelectedFirstLabels() {
        Map<Integer, String> selectedLabels = new LinkedHashMap<>();

        for (int mapKey : selectionStates.keySet()) {
            if (selectionStates.get(mapKey) == 1) {
                selectedLabels.put(mapKey, firstLabels.get(mapKey));
            }
        }

        return selectedLabels;
    }

    /**
     * Same walk as getSelectedFirstLabels, taking the values from secondLabels instead.
     */
    public Map<Integer, String> getSelectedSecondLabels() {
        Map<Integer, String> selectedLabels = new LinkedHashMap<>();

        for (int mapKey : selectionStates.keySet()) {
            if (selectionStates.get(mapKey) == 1) {
                selectedLabels.put(mapKey, secondLabels.get(mapKey));
            }
        }

        return selectedLabels;
    }

    /**
     * Get selected count
     *
     * @return selected_count
     */
    public int getSelectedCount() {
        // Counts entries equal to 1. Unpicked rows add nothing, so an empty map yields 0.
        int selectedCount = 0;

        for (int key : selectionStates.keySet()) {
            if (selectionStates.get(key) == 1) {
                selectedCount++;
            }
        }

        return selectedCount;
    }

    /**
     * This method gets the row id
     * and checks to the list
     * takes action based on
     * the row id selected state
     *
     * @param holder   adapter view holder
     * @param position current position
     */
    private void updateSelectionView(ContactViewHolder holder, int position) {
        // Rows whose rowid has no entry in selectionStates, and an empty map, leave both avatar
        // faces as they were.
        int rowid = -1;

        if (position > -1) {
            rowid = getRowId(position);

            if (selectionStates != null && selectionStates.size() > 0 && selectionStates.get(rowid) != null) {
                // Picked: the profile face is hidden, and the back face is reset to 0 degrees,
                // made visible and made fully opaque before CardFlipAnimator.flip runs. Each bind
                // therefore starts the flip from the same state.
                if (selectionStates.get(rowid) == 1) {
                    holder.profileLayout.setVisibility(View.GONE);
                    resetRotation(holder.iconBackLayout);
                    holder.iconBackLayout.setVisibility(View.VISIBLE);

                    holder.iconBackLayout.setAlpha(1);
                    CardFlipAnimator.flip(context, holder.iconBackLayout, holder.profileLayout, true);
                } else {
                    // Unpicked: the back face is hidden and the profile face is restored upright
                    // and opaque with no animation. This also undoes a flip left on a recycled
                    // holder.
                    holder.iconBackLayout.setVisibility(View.GONE);
                    resetRotation(holder.profileLayout);
                    holder.profileLayout.setVisibility(View.VISIBLE);
                    holder.profileLayout.setAlpha(1);
                }
            }
        }
    }

    /**
     * This method is used to select n contacts from the selection states
     *
     * @param count select count
     */
    public void selectFirst(int count) {
        // A count of -1 means every row. Example with five keys: count 2 sets the first two keys
        // in insertion order to 1 and the other three to 0. Count -1, or any count of 5 or more,
        // sets all five to 1, and count 0 sets all five to 0.
        if (count == -1) {
            count = selectionStates.size();
        }

        if (count < selectionStates.size()) {
            int iterator = 0;

            // put on an existing key only changes its value, so updating while iterating the key
            // set leaves the map's structure, and the iteration, intact.
            for (int key : selectionStates.keySet()) {
                if (iterator < count) {
                    selectionStates.put(key, 1);
                } else {
                    selectionStates.put(key, 0);
                }

                iterator++;
            }
        } else {
            for (int key : selectionStates.keySet()) {
                selectionStates.put(key, 1);
            }
        }

        // Redraws all rows because any number of states may have changed.
        notifyDataSetChanged();
    }

    /**
     * This method is used to deselect all contacts from the selection states
     */
    public void deselectAll() {
        isClearing = true;

        // Keeps every key and sets it to 0, so the rows stay pickable afterwards.
        for (int key : selectionStates.keySet()) {
            selectionStates.put(key, 0);
        }

        // Redraws all rows so that each picked back face turns back to the profile face.
        notifyDataSetChanged();
    }

    /**
     * This method is used to toggle select items
     *
     * @param position taped location
     */
    public void toggleSelection(int position, MarkerListener host, int max, String action) {
        // Uses the action argument rather than the field. In sendMultipleRequest mode an unpicked
        // row becomes picked only while fewer than max rows are picked, and unpicking is always
        // allowed. Example: with max 3 and 3 rows picked, a tap on an unpicked row changes nothing
        // but still redraws that row. In other modes a tap simply flips the state between 0 and 1.
        int rowid = -1;

        if (selectionStates != null) {
            rowid = getRowId(position);
            // Counted before the change, so the limit check uses the count as it was before this
            // tap.
            int anyContactSelected = getSelectedCount();
            Logger.logError("row-id", "rowid-- >> " + rowid);

            // Rows without an entry, and positions with no row (rowid -1), are ignored and no
            // redraw is issued.
            if (rowid > -1 && selectionStates.containsKey(rowid)) {
                int state = selectionStates.get(rowid);

                if (action.equalsIgnoreCase("sendMultipleRequest")) {
                    if (state == 1) {
                        selectionStates.put(rowid, 0);
                    } else {
                        if (anyContactSelected < max) {
                            selectionStates.put(rowid, 1);
                        }
                    }
                } else {
                    if (selectionStates != null && selectionStates.size() > 0 && rowid >= 0) {
                        if (state == 1) {
                            selectionStates.put(rowid, 0);
                        } else {
                            selectionStates.put(rowid, 1);
                        }
                    }
                }

                // Rebinding just this row runs updateSelectionView, which shows the row's new
                // face.
                notifyItemChanged(position);

                // When the shared cursor is empty, a full refresh is issued as well.
                if (sharedCursor != null && sharedCursor.getCount() == 0) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    public void endClearing() {
        isClearing = false;
    }

    /**
     * Sets every row back to unselected once the selected rows were sent; the rows are redrawn by
     * the refresh that follows.
     */
    public void clearCheckedItems() {
        for (int key : selectionStates.keySet()) {
            selectionStates.put(key, 0);
        }
    }

    /**
     * This method resets the rotation to default
     * 0 degrees
     *
     * @param view flipped view
     */
    public void resetRotation(View view) {
        // Only writes when the view is rotated, so an upright view is left untouched.
        if (view.getRotationY() != 0) {
            view.setRotationY(0);
        }
    }

    /**
     * Checks if list has all items selected
     *
     * @param max max_select_count
     * @return all or not
     */
    public boolean isAllSelected(int max) {
        // With max -1 the target is every row, so an empty map counts as all picked, since 0 >= 0.
        // Otherwise the target is max: with max 4, four or more picked rows return true and three
        // return false.
        int selectedCount = 0;
        boolean isAllSelected = false;

        for (int key : selectionStates.keySet()) {
            if (selectionStates.get(key) == 1) {
                selectedCount++;
            }
        }

        if (max == -1) {
            if (selectedCount >= selectionStates.size()) {
                isAllSelected = true;
            }
        } else {
            if (selectedCount >= max) {
                isAllSelected = true;
            }
        }

        return isAllSelected;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any view animation still attached to the row when it leaves the window, so that
        // animation does not run on when the holder is reused.
        holder.itemView.clearAnimation();
    }

    /**
     * position is captured when the row is bound, so these callbacks report the bind-time
     * position. A rebind installs new listeners carrying the new value.
     */
    private void bindClickListeners(final ContactViewHolder holder, final int position) {
        holder.inviteProfileFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar frame reports the row position through onIndexChanged.
                listener.onIndexChanged(position);
            }
        });

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row body reports the row position through onSelectedChanged.
                listener.onSelectedChanged(position);
            }
        });

        holder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press reports onFlagChanged and gives haptic feedback. Returning true
                // consumes the press, so no click fires after it.
                listener.onFlagChanged(position);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return true;
            }
        });
    }

    /**
     * Holds one row's views and fills them from the cursor in bind. It handles the swipe-menu and
     * button taps that its constructor routes to onClick.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        private final SwipeHorizontalMenuLayout swipeLayout;
        private final RelativeLayout mainLayout;
        private final View contentView;
        private final ImageView profileImage;
        private final ImageView callButton;
        private final ImageView shareButton;
        private final TextView nameText;
        private final TextView contactText;
        private final TextView reportedNameText;
        private final TextView companyText;
        private final ImageView yellowIcon;
        private final ImageView purpleIcon;
        private final ImageView pinkIcon;
        private final ImageView spamIcon;
        private final RelativeLayout favLayout;
        private final LinearLayout deleteLeftLayout;
        private final LinearLayout blockLeftLayout;
        private final LinearLayout spamLeftLayout;
        private final LinearLayout inviteRightLayout;
        private final LinearLayout messageRightLayout;
        private final LinearLayout whatsappRightLayout;
        private final ImageView inviteRightIcon;
        private final TextView inviteRightText;
        private final ImageView blockLeftIcon;
        private final TextView blockLeftText;
        private final RelativeLayout profileLayout;
        private final RelativeLayout iconBackLayout;
        private final TextView mutualText;
        private final LinearLayout mutualLayout;
        private final FrameLayout inviteProfileFrame;

        /**
         * Each view is looked up once and used later without checks, so every id must exist in the
         * inflated row layout.
         */
        public ContactViewHolder(View view) {
            super(view);

            swipeLayout = view.findViewById(R.id.swipehorizontal_home_contacts);
            mainLayout = view.findViewById(R.id.mainlayout);
            contentView = view.findViewById(R.id.smContentView);
            profileImage = view.findViewById(R.id.imageview_home_contacts_profile);
            callButton = view.findViewById(R.id.imageview_invite_contacts_call);
            shareButton = view.findViewById(R.id.imageview_invite_contacts_share);
            nameText = view.findViewById(R.id.textview_home_contacts_name);
            contactText = view.findViewById(R.id.textview_home_contacts_contact);
            reportedNameText = view.findViewById(R.id.textview_home_contacts_name_reported);
            companyText = view.findViewById(R.id.textview_home_contacts_companyname);
            yellowIcon = view.findViewById(R.id.imageview_invite_ccontacts_yellow);
            purpleIcon = view.findViewById(R.id.imageview_invite_ccontacts_purple);
            pinkIcon = view.findViewById(R.id.imageview_invite_ccontacts_pink);
            spamIcon = view.findViewById(R.id.imageview_home_contacts_profile_spam);
            favLayout = view.findViewById(R.id.relative_home_contacts_fav);
            deleteLeftLayout = view.findViewById(R.id.linear_home_contact_swipe_left_delete);
            blockLeftLayout = view.findViewById(R.id.linear_home_contact_swipe_left_block);
            spamLeftLayout = view.findViewById(R.id.linear_home_contact_swipe_left_spam);
            inviteRightLayout = view.findViewById(R.id.linear_home_contact_swipe_right_invite);
            messageRightLayout = view.findViewById(R.id.linear_home_contact_swipe_right_message);
            whatsappRightLayout = view.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            inviteRightIcon = view.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteRightText = view.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            blockLeftIcon = view.findViewById(R.id.imageview_home_contact_swipe_left_block);
            blockLeftText = view.findViewById(R.id.textview_home_contact_swipe_left_block);
            profileLayout = view.findViewById(R.id.relative_home_contacts_profile);
            iconBackLayout = view.findViewById(R.id.icon_back);
            mutualText = view.findViewById(R.id.textview_mutual);
            mutualLayout = view.findViewById(R.id.linear_mutual);
            inviteProfileFrame = view.findViewById(R.id.frame_invite_to_multiple_profile);

            // The one onClick receives all nine of these taps and tells them apart by comparing
            // the clicked view with each field.
            contentView.setOnClickListener(this);
            deleteLeftLayout.setOnClickListener(this);
            blockLeftLayout.setOnClickListener(this);
            spamLeftLayout.setOnClickListener(this);
            inviteRightLayout.setOnClickListener(this);
            messageRightLayout.setOnClickListener(this);
            whatsappRightLayout.setOnClickListener(this);
            callButton.setOnClickListener(this);
            mutualLayout.setOnClickListener(this);
        }

        public void setSwipeEnabled(boolean enabled) {
            // Forwards to the swipe layout; bindView passes false on every bind.
            swipeLayout.setSwipeEnable(enabled);
        }

        @Override
        public void onClick(View v) {
            String parentCardId = "", cardId = "";
            Cursor cursor = getCursor();
            boolean isCallable = false;

            // Moves the cursor to the row's layout position before card fields are read.
            cursor.moveToPosition(getLayoutPosition());
            // A row counts as callable when it has a callingnumber, or when it has both a number
            // and a nativeName. The fields are read from sharedCursor after getCursor() was moved, so
            // the two must be the same cursor.
            if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("callingnumber"))) ||
                    (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("number"))) &&
                            !TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("nativeName"))))) {
                isCallable = true;
            }

            // The swipe-menu actions close their menu before notifying the listener; the call and
            // mutual buttons do not close any menu.
            if (v == inviteRightLayout) {
                swipeLayout.smoothCloseBeginMenu();
                listener.onLevelChanged(getLayoutPosition());
            } else if (v == spamLeftLayout) {
                swipeLayout.smoothCloseBeginMenu();
                // Spam reports the row's cardid string rather than its position.
                cardId = cursor.getString(cursor.getColumnIndex("cardid"));

                listener.onTextChanged(cardId);
            } else if (v == messageRightLayout) {
                swipeLayout.smoothCloseEndMenu();

                // A row that is not callable reports -1 instead of a position, so the listener can
                // tell the two cases apart.
                if (isCallable) {
                    listener.onCountChanged(getLayoutPosition());
                } else {
                    listener.onCountChanged(-1);
                }
            } else if (v == whatsappRightLayout) {
                swipeLayout.smoothCloseEndMenu();

                // Codes for this action: the position when the package checked by
                // AppUtils.isAppInstalled is present and the row is callable, -1 when the package
                // is present but the row is not callable, and -2 when the package is absent.
                if (AppUtils.isAppInstalled(context, "com.whatsapp")) {
                    if (isCallable) {
                        listener.onPositionChanged(getLayoutPosition());
                    } else {
                        listener.onPositionChanged(-1);
                    }
                } else {
                    listener.onPositionChanged(-2);
                }
            } else if (v == callButton) {
                if (isCallable) {
                    listener.onStateChanged(getLayoutPosition());
                } else {
                    listener.onStateChanged(-1);
                }
            } else if (v == deleteLeftLayout) {
                swipeLayout.smoothCloseBeginMenu();
                // Delete reports the parentcardid, and reports nothing when that value is empty.
                parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));

                if (!TextUtils.isEmpty(parentCardId)) {
                    listener.onLabelChanged(parentCardId);
                }
            } else if (v == blockLeftLayout) {
                swipeLayout.smoothCloseBeginMenu();
                listener.onOffsetChanged(getLayoutPosition());
            } else if (v == mutualLayout) {
                listener.onModeChanged(getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Reports the adapter position rather than the layout position that onClick uses.
            // Returning false leaves the long press unconsumed.
            listener.onFlagChanged(getAdapterPosition());
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return false;
        }

        /**
         * Fills every view from the row at the cursor's current position; a null cursor leaves the
         * views untouched. Each branch sets visibility on both sides because holders are recycled
         * and still show the previous row's state.
         */
        public void bind(final Cursor cursor) {
            if (cursor != null) {
                String searchResultLower = "", firstName = "", lastName = "", salutation = "", displayName = "";
                String url = "";
                String searchSnippet = "";
                boolean isSearch = false;
                boolean isSalutation = false;
                int mutualCount = 0;

                // Name parts are passed through AppUtils.toTitleCase. Empty or null columns stay
                // as empty strings.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("firstname")))) {
                    firstName = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("firstname")));
                }

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("lastname")))) {
                    lastName = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("lastname")));
                }

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))) {
                    salutation = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("salutation")));
                    isSalutation = true;
                }

                try {
                    // A search row keeps only the first space-separated token that contains both
                    // +91 and <b>, or keeps the whole snippet when no token does. Example: Anna
                    // <b>+9198</b> keeps <b>+9198</b>. Any exception while reading turns the
                    // search display off.
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet")))) {
                        searchSnippet = cursor.getString(cursor.getColumnIndex("searchSnippet"));
                        String[] searchSnippetkeyword = searchSnippet.split(" ");
                        for (String keyword : searchSnippetkeyword) {
                            if (keyword.contains("+91") && keyword.contains("<b>")) {
                                searchSnippet = keyword;
                                break;
                            }
                        }
                        isSearch = true;
                    }
                } catch (Exception e) {
                    searchSnippet = "";
                    isSearch = false;
                }

                //Setting Image url.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) {
                    // A pictureurl starting with http is used as given. Any other value is
                    // appended to a fixed thumbnail path.
                    if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")) {
                        url = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else {
                        url = "https://app.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }
                }

                if (!TextUtils.isEmpty(url)) {
                    // DiskCacheStrategy.DATA caches the fetched original image. The default
                    // profile drawable shows while loading and on failure, and the image is
                    // cropped to a circle.
                    RequestOptions options = new RequestOptions().
                            diskCacheStrategy(DiskCacheStrategy.DATA).
                            placeholder(R.drawable.profile_photo).
                            error(R.drawable.profile_photo).
                            centerCrop().
                            circleCrop();

                    Glide.with(context).load(url).apply(options).into(profileImage);
                } else {
                    String initials = "";

                    // Initials are the first letters of the first and last name: Anna Lee gives
                    // AL, and Lee alone gives L. With no name parts, the first letter of the
                    // title-cased nativeName is used, and there are no initials when that is empty
                    // too.
                    if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                            initials = cursor.getString(cursor.getColumnIndex("nativeName"));
                            initials = AppUtils.toTitleCase(initials);
                            initials = initials.substring(0, 1);
                        }
                    } else {
                        if (!TextUtils.isEmpty(firstName)) {
                            initials = firstName.substring(0, 1);
                        }

                        if (!TextUtils.isEmpty(lastName)) {
                            if (!TextUtils.isEmpty(initials)) {
                                initials = initials + lastName.substring(0, 1);
                            } else {
                                initials = lastName.substring(0, 1);
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(initials)) {
                        LetterAvatarFactory letterAvatarFactory = null;
                        // Builds a letter avatar from the initials on a translucent grey with
                        // alpha 100 of 255.
                        letterAvatarFactory = LetterAvatarFactory.builder().build(initials, Color.argb(100, 156, 156, 156));

                        RequestOptions options = new RequestOptions().
                                diskCacheStrategy(DiskCacheStrategy.DATA).
                                placeholder(letterAvatarFactory).
                                error(letterAvatarFactory);

                        // The avatar is set as both the placeholder and the error drawable, so it
                        // is what the image view shows for this request.
                        Glide.with(context).
                                load("").
                                apply(options).
                                into(profileImage);
                    } else {
                        // With neither a picture nor initials, the default profile drawable is
                        // shown.
                        RequestOptions options = new RequestOptions().
                                diskCacheStrategy(DiskCacheStrategy.DATA).
                                placeholder(R.drawable.profile_photo).
                                error(R.drawable.profile_photo).
                                centerCrop().
                                circleCrop();

                        Glide.with(context).load(url).apply(options).into(profileImage);
                    }
                }

                // The display name joins salutation, first name and last name with single spaces
                // and skips empty parts. Dr, Anna and Lee give Dr Anna Lee; Anna and Lee alone
                // give Anna Lee.
                if (!TextUtils.isEmpty(salutation)) {
                    displayName = salutation;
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

                // Rows with a cardid get the green border and the card handling below. Rows
                // without one are phone-book entries, handled in the else branch.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cardid")))) {
                    //Header View Handling.
                    yellowIcon.setVisibility(View.GONE);
                    pinkIcon.setVisibility(View.GONE);
                    purpleIcon.setVisibility(View.GONE);
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);

                    // A card whose parentcardid equals the stored one has every swipe action and
                    // both buttons hidden. equalsIgnoreCase is called on the column value, so rows
                    // with a cardid need a non-null parentcardid.
                    if (cursor.getString(cursor.getColumnIndex("parentcardid")).
                            equalsIgnoreCase(prefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                        deleteLeftLayout.setVisibility(View.GONE);
                        blockLeftLayout.setVisibility(View.GONE);
                        spamLeftLayout.setVisibility(View.GONE);
                        inviteRightLayout.setVisibility(View.GONE);
                        messageRightLayout.setVisibility(View.GONE);
                        whatsappRightLayout.setVisibility(View.GONE);
                        callButton.setVisibility(View.GONE);
                        shareButton.setVisibility(View.GONE);
                        nameText.setText(Html.fromHtml(displayName));
                    } else {
                        deleteLeftLayout.setVisibility(View.VISIBLE);
                        blockLeftLayout.setVisibility(View.VISIBLE);
                        spamLeftLayout.setVisibility(View.VISIBLE);
                        inviteRightLayout.setVisibility(View.VISIBLE);
                        whatsappRightLayout.setVisibility(View.VISIBLE);
                        messageRightLayout.setVisibility(View.VISIBLE);

                        if (action.equalsIgnoreCase("sendMultipleRequest")) {
                            callButton.setVisibility(View.GONE);
                            shareButton.setVisibility(View.GONE);
                        } else {
                            callButton.setVisibility(View.GONE);
                            shareButton.setVisibility(View.VISIBLE);
                        }

                        inviteRightIcon.setImageResource(R.drawable.ic_vector_mail);
                        inviteRightText.setText(context.getResources().getString(R.string.text_email));
                        // The three card flags read as 0 when their column is empty or null, and
                        // as integers otherwise.
                        int personalCard = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("personalcard"))) ?
                                cursor.getInt(cursor.getColumnIndex("personalcard")) : 0;
                        int bizCard = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("bizcard"))) ?
                                cursor.getInt(cursor.getColumnIndex("bizcard")) : 0;
                        int verifiedBizCard = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("verifiedbizcard"))) ?
                                cursor.getInt(cursor.getColumnIndex("verifiedbizcard")) : 0;

                        // With any card flag set to 1 or an empty nativeName, the call icon shows
                        // when callingnumber is set and the lock icon shows when it is not.
                        // Otherwise the call icon is tinted with colorLockCall for parentcardid -1
                        // and left untinted for any other value.
                        if (personalCard == 1 || bizCard == 1 || verifiedBizCard == 1 ||
                                TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("nativeName")))) {
                            if (!TextUtils.isEmpty(sharedCursor.getString(sharedCursor.getColumnIndex("callingnumber")))) {
                                callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                                callButton.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                            } else {
                                callButton.setImageResource(R.drawable.ic_vector_call_lock);
                                callButton.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                            }
                        } else {
                            if ("-1".equalsIgnoreCase(sharedCursor.getString(sharedCursor.getColumnIndex("parentcardid")))) {
                                callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                                callButton.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                            } else {
                                callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                                callButton.clearColorFilter();
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(displayName)) {
                        // With a salutation, the name comes from AppUtils.htmlLabelBlue and is
                        // parsed as HTML. Without one, the joined name is parsed as HTML.
                        if (isSalutation) {
                            nameText.setText(Html.fromHtml(AppUtils.htmlLabelBlue(salutation,
                                    firstName, lastName)));
                        } else {
                            nameText.setText(Html.fromHtml(displayName));
                        }

                        nameText.setVisibility(View.VISIBLE);
                    } else {
                        nameText.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                        contactText.setText(cursor.getString(cursor.getColumnIndex("nativeName")));
                        contactText.setVisibility(View.VISIBLE);
                    } else {
                        contactText.setVisibility(View.GONE);
                    }

                    // In search results, the third line shows the chosen snippet on a single line,
                    // bolded through AppUtils.highlightBold. Outside search it shows companyname
                    // when that column is present.
                    if (isSearch) {
                        if (!TextUtils.isEmpty(searchSnippet)) {
                            companyText.setSingleLine(true);
                            companyText.setText(Html.fromHtml(AppUtils.highlightBold(searchSnippet)));
                            companyText.setVisibility(View.VISIBLE);
                        } else {
                            companyText.setVisibility(View.GONE);
                        }
                    } else {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyname")))) {
                            companyText.setText(cursor.getString(cursor.getColumnIndex("companyname")));
                            companyText.setVisibility(View.VISIBLE);
                        } else {
                            companyText.setVisibility(View.GONE);
                        }
                    }
                } else {
                    //Header View Handling.
                    deleteLeftLayout.setVisibility(View.VISIBLE);
                    // Phone-book rows show no spam or block action and get a gray border. Their
                    // call icon is always tinted with colorLockCall, the title-cased nativeName is
                    // the name, and the raw number is the contact line.
                    spamLeftLayout.setVisibility(View.GONE);

                    if (action.equalsIgnoreCase("sendMultipleRequest")) {
                        callButton.setVisibility(View.GONE);
                        shareButton.setVisibility(View.GONE);
                    } else {
                        callButton.setVisibility(View.GONE);
                        shareButton.setVisibility(View.VISIBLE);
                    }

                    whatsappRightLayout.setVisibility(View.VISIBLE);
                    messageRightLayout.setVisibility(View.VISIBLE);
                    purpleIcon.setVisibility(View.GONE);
                    yellowIcon.setVisibility(View.GONE);
                    pinkIcon.setVisibility(View.GONE);
                    profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);
                    callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callButton.setColorFilter(context.getResources().getColor(R.color.colorLockCall));

                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                        nameText.setText(AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("nativeName"))));
                        nameText.setVisibility(View.VISIBLE);
                    } else {
                        nameText.setVisibility(View.GONE);
                    }

                    // Sets the name color to colorFontBlack for phone-book rows.
                    nameText.setTextColor(ContextCompat.getColor(context, R.color.colorFontBlack));

                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("number")))) {
                        contactText.setText(cursor.getString(cursor.getColumnIndex("number")));
                        contactText.setVisibility(View.VISIBLE);
                    } else {
                        contactText.setVisibility(View.GONE);
                    }

                    inviteRightLayout.setVisibility(View.VISIBLE);
                    companyText.setVisibility(View.GONE);
                    inviteRightIcon.setImageResource(R.drawable.ic_vector_invite);
                    inviteRightIcon.setVisibility(View.VISIBLE);

                    // An isInvited value of true, ignoring case, selects the invited text, and any
                    // other non-empty value selects the invite text. An empty value leaves the
                    // label as it was.
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("isInvited")))) {
                        if (cursor.getString(cursor.getColumnIndex("isInvited")).equalsIgnoreCase("true")) {
                            inviteRightText.setText(context.getResources().getString(R.string.text_invited));
                        } else {
                            inviteRightText.setText(context.getResources().getString(R.string.text_invite));
                        }
                    }

                    blockLeftLayout.setVisibility(View.GONE);
                }

                // The favourite badge is hidden on every row.
                favLayout.setVisibility(View.GONE);
                // A non-empty commonfrinedsCount must hold a decimal integer; an empty or null
                // value gives 0. Example: 3 shows 3 followed by the mutual_connections string, and
                // 0 hides the mutual row.
                mutualCount = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount"))) ? Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount"))) : 0;

                if (mutualCount > 0) {
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualText.setText(mutualCount + " " + context.getString(R.string.mutual_connections));
                } else {
                    mutualLayout.setVisibility(View.GONE);
                }

                // Read through the stored index. A value of exactly 1 shows the spam badge and the
                // reported label; any other value, or null, hides them.
                String isJunk = cursor.getString(junkColumnIndex);

                if (isJunk != null && isJunk.equals("1")) {
                    spamIcon.setVisibility(View.VISIBLE);
                    reportedNameText.setVisibility(View.VISIBLE);
                } else {
                    spamIcon.setVisibility(View.GONE);
                    reportedNameText.setVisibility(View.GONE);
                }
            }
        }
    }
}
