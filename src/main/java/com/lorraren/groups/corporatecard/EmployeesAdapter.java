/*
 * Binds employee rows from a cursor into swipeable RecyclerView items and forwards row and menu
 * taps to an EmployeeActionListener. EmployeeViewHolder.bind reads the name parts, card flags,
 * search snippet, mutual count and own-card state from the row, and loads the avatar from the
 * company photo URL built in the constructor. swapCursor keeps the new cursor in currentCursor,
 * which bind reads for the call button state. On a tap, onClick moves the adapter cursor to the
 * row's layout position and decides whether the row has a usable number. It then passes the
 * position, or a negative code, to the listener.
 */
package com.lorraren.groups.corporatecard;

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
import android.widget.TableLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

public class EmployeesAdapter extends CursorRecyclerAdapter {

    private final Context context;
    private EmployeeActionListener listener;
    /**
     * Last cursor handed to swapCursor. bind reads the nativeName and callingnumber columns for
     * the call button from it, not from its own cursor argument.
     */
    private Cursor currentCursor;
    private String companyName = "";
    private String photoUrl = "";
    private boolean selectionEnabled = false;
    /**
     * Set by the constructor and by setDataValid. When true, rows that are not the user's own card
     * show the delete action in their swipe menu.
     */
    private boolean canDelete = false;

    public EmployeesAdapter(Context context, boolean canDelete, String companyName, String photoUrl) {
        super(context, null);
        this.context = context;
        context.getSharedPreferences(context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        this.canDelete = canDelete;
        this.companyName = companyName;
        // Every row loads this one URL. It is built by appending the given photo name to a fixed
        // thumbnail base.
        this.photoUrl = "https://cards.example/assets/dp/thumb/" + photoUrl;
    }

    public EmployeeViewHolder createEmployeeViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_employees_swipemenu, parent, false);
        return new EmployeeViewHolder(itemView, context);
    }

    @Override
    protected void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        cursor.moveToPosition(cursor.getPosition());
        EmployeeViewHolder viewHolder = (EmployeeViewHolder) holder;
        viewHolder.bind(cursor);
    }

    /**
     * All rows use one layout, so every position reports view type 0.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Stored before delegating, so later binds read the call button columns from the new
        // cursor.
        currentCursor = cursor;
        return super.swapCursor(cursor);
    }

    public void setListener(EmployeeActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only updates canDelete. Rows already on screen keep their swipe menus until they are bound
     * again.
     */
    public void setDataValid(boolean dataValid) {
        this.canDelete = dataValid;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEmployeeViewHolder(parent, viewType);
    }

    /**
     * Looks up a row's views once in the constructor. bind sets each view's content and visibility
     * again on every call, because a holder is reused for different rows.
     */
    public class EmployeeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final View contentView;
        final RelativeLayout profileLayout, dataLayout;
        final SwipeHorizontalMenuLayout swipeLayout;
        final TextView nameText, reportedNameText, contactText, companyText;
        final ImageView callImage, inviteIcon, spamImage, profileImage, blockIcon;
        final LinearLayout deleteLeft, blockLeft, spamLeft, inviteRight, messageRight,
                whatsappRight, addContactLeft, mutualLayout;
        final TextView inviteText, blockText, mutualText;
        final Drawable defaultInviteDrawable;
        final CharSequence defaultInviteText;
        final TableLayout table;

        public EmployeeViewHolder(View view, Context context) {
            super(view);

            // The swipe layout is kept so that menu actions can close the end menu after a tap.
            swipeLayout = (SwipeHorizontalMenuLayout) view.findViewById(R.id.swipehorizontal_home_contacts);
            contentView = view.findViewById(R.id.smContentView);

            dataLayout = (RelativeLayout) view.findViewById(R.id.relative_home_contact_data);

            profileImage = (ImageView) view.findViewById(R.id.imageview_home_contacts_profile);
            table = (TableLayout) view.findViewById(R.id.tlMain);
            spamImage = (ImageView) view.findViewById(R.id.imageview_home_contacts_profile_spam);

            callImage = (ImageView) view.findViewById(R.id.imageview_home_contacts_call);

            nameText = (TextView) view.findViewById(R.id.textview_home_contacts_name);
            reportedNameText = (TextView) view.findViewById(R.id.textview_home_contacts_name_reported);

            contactText = (TextView) view.findViewById(R.id.textview_home_contacts_contact);
            companyText = (TextView) view.findViewById(R.id.textview_home_contacts_companyname);


            deleteLeft = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_left_delete);
            blockLeft = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_left_block);
            spamLeft = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_left_spam);

            inviteRight = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_right_invite);
            messageRight = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_right_message);
            whatsappRight = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            addContactLeft = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);

            inviteIcon = (ImageView) view.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteText = (TextView) view.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            // The layout's own invite icon and text are captured here. bind restores them on rows
            // without a cardid, after a recycled holder may have shown the email version.
            defaultInviteDrawable = inviteIcon.getDrawable();
            defaultInviteText = inviteText.getText();

            blockIcon = (ImageView) view.findViewById(R.id.imageview_home_contact_swipe_left_block);
            blockText = (TextView) view.findViewById(R.id.textview_home_contact_swipe_left_block);

            mutualText = (TextView) view.findViewById(R.id.textview_mutual);
            mutualLayout = (LinearLayout) view.findViewById(R.id.linear_mutual);

            profileLayout = (RelativeLayout) view.findViewById(R.id.relative_home_contacts_profile);
        }

        public void bind(Cursor cursor) {
            // With a null cursor, only the click listeners below are set, so the holder keeps
            // whatever content it showed before.
            if (cursor != null) {
                // Resets the left menu to its default. The own-card and canDelete checks further
                // down decide the final visibility.
                addContactLeft.setVisibility(View.VISIBLE);
                deleteLeft.setVisibility(View.GONE);
                blockLeft.setVisibility(View.GONE);
                spamLeft.setVisibility(View.GONE);

                String firstName = "", lastName = "", salutation = "", fullName = "";
                String highlight = "";
                // Each name part is kept only when its column is non-empty. First and last names
                // are title-cased; the salutation is kept as stored.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("firstname")))) {
                    firstName = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("firstname")));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))) {
                    salutation = cursor.getString(cursor.getColumnIndex("salutation"));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("lastname")))) {
                    lastName = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("lastname")));
                }

                // A search snippet is shown instead of the company; prefer its highlighted +91 number
                int matchType = 0;
                // Example: a snippet made of the words "name" and "<b>+91...</b>" is cut down to
                // the second word, while a snippet without such a word is kept whole. Any
                // non-empty snippet sets matchType 1, which replaces the company line below. An
                // exception resets both values, so the company name is shown instead.
                try {
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet")))) {
                        highlight = cursor.getString(cursor.getColumnIndex("searchSnippet"));
                        String[] words = highlight.split(" ");
                        for (String word : words) {
                            if (word.contains("+91") && word.contains("<b>")) {
                                highlight = word;
                                break;
                            }
                        }
                        matchType = 1;
                    }
                } catch (Exception ex) {
                    highlight = "";
                    matchType = 0;
                }

                // The photo is shown cropped to a circle, with the default profile drawable used
                // as placeholder and on error.
                if (!TextUtils.isEmpty(photoUrl)) {
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();
                    Glide
                            .with(context)
                            .load(photoUrl)
                            .apply(options)
                            .into(profileImage);
                } else {
                    // Initials are the first letter of each name part present: a first and a last
                    // name give two letters, and a single part gives one.
                    String label = "";
                    if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                        if (!TextUtils.isEmpty(firstName)) {
                            label = firstName.substring(0, 1);
                        }
                        if (!TextUtils.isEmpty(lastName)) {
                            if (!TextUtils.isEmpty(label)) {
                                label += lastName.substring(0, 1);
                            } else {
                                label = lastName.substring(0, 1);
                            }
                        }
                    }
                    // The letter avatar, on a translucent grey background, serves as both
                    // placeholder and error image for this load of an empty string.
                    if (!TextUtils.isEmpty(label)) {
                        LetterAvatarFactory letterAvatarFactory = LetterAvatarFactory.builder().build(label, Color.argb(100, 156, 156, 156));
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(letterAvatarFactory)
                                .error(letterAvatarFactory);
                        Glide
                                .with(context)
                                .load("")
                                .apply(options)
                                .into(profileImage);
                    } else {
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();
                        Glide
                                .with(context)
                                .load(photoUrl)
                                .apply(options)
                                .into(profileImage);
                    }
                }

                /* Name */
                boolean isTitle = !TextUtils.isEmpty(salutation);
                // fullName joins the salutation, first name and last name with single spaces and
                // skips empty parts. For example, a last name alone gives just that name, with no
                // leading space.
                if (isTitle) {
                    fullName = salutation;
                }
                if (!TextUtils.isEmpty(firstName)) {
                    if (!TextUtils.isEmpty(fullName)) {
                        fullName += " " + firstName;
                    } else {
                        fullName = firstName;
                    }
                }
                if (!TextUtils.isEmpty(lastName)) {
                    if (!TextUtils.isEmpty(fullName)) {
                        fullName += " " + lastName;
                    } else {
                        fullName = lastName;
                    }
                }
                if (!TextUtils.isEmpty(fullName)) {
                    // With a salutation, the three parts go to AppUtils.htmlLabelBlue separately,
                    // each title-cased. Otherwise the joined name is title-cased and parsed as
                    // HTML.
                    if (isTitle) {
                        nameText.setText(Html.fromHtml(AppUtils.htmlLabelBlue(AppUtils.toTitleCase(salutation), AppUtils.toTitleCase(firstName), AppUtils.toTitleCase(lastName))));
                    } else {
                        nameText.setText(Html.fromHtml(AppUtils.toTitleCase(fullName)));
                    }
                    nameText.setVisibility(View.VISIBLE);
                } else {
                    nameText.setVisibility(View.GONE);
                }

                int isPersonalCard = 0;
                int isBizCard = 0;
                int isVerifiedBizCard = 0;
                // Each flag is read as an int only when its column is non-empty, and is 0
                // otherwise. Below, only the value 1 counts as having that card.
                isPersonalCard = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("personalcard"))) ? cursor.getInt(cursor.getColumnIndex("personalcard")) : 0;
                isBizCard = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("bizcard"))) ? cursor.getInt(cursor.getColumnIndex("bizcard")) : 0;
                isVerifiedBizCard = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("verifiedbizcard"))) ? cursor.getInt(cursor.getColumnIndex("verifiedbizcard")) : 0;

                // Call button: plain for a local contact without a card, tinted with a calling number, locked otherwise
                if (isPersonalCard != 1 && isBizCard != 1 && isVerifiedBizCard != 1
                        && !TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("nativeName")))) {
                    callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    // The color filter is cleared because a recycled holder may still carry
                    // another row's tint.
                    callImage.clearColorFilter();
                } else if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("callingnumber")))) {
                    // This branch is also reached when any card flag is 1, even if the row has a
                    // nativeName. For example, bizcard 1 with an empty callingnumber falls through
                    // to the lock icon.
                    callImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                    callImage.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                } else {
                    callImage.setImageResource(R.drawable.ic_vector_call_lock);
                    callImage.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                }

                // A row with a cardid shows its nativeName as the contact line, and its invite
                // action becomes an email action. Other rows get the layout's default invite icon
                // and text back.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cardid")))) {
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                        contactText.setText(cursor.getString(cursor.getColumnIndex("nativeName")));
                        contactText.setVisibility(View.VISIBLE);
                    } else {
                        contactText.setVisibility(View.GONE);
                    }

                    inviteIcon.setImageResource(R.drawable.ic_vector_mail);
                    inviteText.setText(context.getResources().getString(R.string.text_email));
                } else {
                    contactText.setVisibility(View.GONE);
                    inviteIcon.setImageDrawable(defaultInviteDrawable);
                    inviteText.setText(defaultInviteText);
                }

                // The chosen snippet text is shown bold on one line in place of the company.
                // Without a snippet, every row shows the same companyName that was passed to the
                // constructor.
                if ((matchType == 1) && !TextUtils.isEmpty(highlight)) {
                    companyText.setSingleLine(true);
                    companyText.setText(Html.fromHtml(AppUtils.highlightBold(highlight)));
                    companyText.setVisibility(View.VISIBLE);
                } else {
                    if (matchType == 1) {
                        companyText.setVisibility(View.GONE);
                    } else {
                        companyText.setText(companyName + "");
                        companyText.setVisibility(View.VISIBLE);
                    }
                }

                int mutualCount = 0;
                // When non-empty, the count column must hold a plain integer, because
                // Integer.parseInt throws otherwise. For example, "3" shows "3 " followed by the
                // mutual_connections string.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))) {
                    mutualCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                }

                // swipe menu layout
                if (!"true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("ismycard")))) {
                    // Mutual connections appear only on rows that are not the user's own card and
                    // that have a positive count.
                    if (mutualCount > 0) {
                        mutualLayout.setVisibility(View.VISIBLE);
                        mutualText.setText(mutualCount + " " + context.getString(R.string.mutual_connections));
                    } else {
                        mutualLayout.setVisibility(View.GONE);
                    }
                } else {
                    mutualLayout.setVisibility(View.GONE);
                }
                // ismycard is compared with "true", ignoring case. The user's own card hides every
                // swipe action and the call button. Other rows show add-contact, the right-side
                // actions and the call button again, with delete only when canDelete is set. Block
                // and spam stay hidden in all three cases.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("ismycard"))) && cursor.getString(cursor.getColumnIndex("ismycard")).equalsIgnoreCase("true")) {
                    deleteLeft.setVisibility(View.GONE);
                    blockLeft.setVisibility(View.GONE);
                    spamLeft.setVisibility(View.GONE);
                    addContactLeft.setVisibility(View.GONE);

                    inviteRight.setVisibility(View.GONE);
                    messageRight.setVisibility(View.GONE);
                    whatsappRight.setVisibility(View.GONE);
                    callImage.setVisibility(View.GONE);
                } else if (canDelete) {
                    deleteLeft.setVisibility(View.VISIBLE);
                    blockLeft.setVisibility(View.GONE);
                    spamLeft.setVisibility(View.GONE);
                    addContactLeft.setVisibility(View.VISIBLE);

                    messageRight.setVisibility(View.VISIBLE);
                    whatsappRight.setVisibility(View.VISIBLE);
                    inviteRight.setVisibility(View.VISIBLE);
                    callImage.setVisibility(View.VISIBLE);
                } else {
                    deleteLeft.setVisibility(View.GONE);
                    blockLeft.setVisibility(View.GONE);
                    spamLeft.setVisibility(View.GONE);
                    addContactLeft.setVisibility(View.VISIBLE);

                    messageRight.setVisibility(View.VISIBLE);
                    whatsappRight.setVisibility(View.VISIBLE);
                    inviteRight.setVisibility(View.VISIBLE);
                    callImage.setVisibility(View.VISIBLE);
                }

                // Only the exact string "1" marks the row as reported, which shows the spam badge
                // and the reported-name label.
                String isdisplayjunk = cursor.getString(cursor.getColumnIndex("isdisplayjunk"));
                if (isdisplayjunk != null && isdisplayjunk.equals("1")) {
                    spamImage.setVisibility(View.VISIBLE);
                    reportedNameText.setVisibility(View.VISIBLE);
                } else {
                    spamImage.setVisibility(View.GONE);
                    reportedNameText.setVisibility(View.GONE);
                }
            }

            // One handler serves all these views. They are registered on every bind, including
            // when the cursor is null.
            dataLayout.setOnClickListener(this);
            callImage.setOnClickListener(this);
            inviteRight.setOnClickListener(this);
            addContactLeft.setOnClickListener(this);
            whatsappRight.setOnClickListener(this);
            messageRight.setOnClickListener(this);
            deleteLeft.setOnClickListener(this);
            mutualLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The layout position is used both to move the adapter cursor and as the value sent to
            // most callbacks.
            int pos = getLayoutPosition();
            if (listener == null) {
                return;
            }
            // Moving the adapter's cursor here changes its position for anything that reads
            // getCursor afterwards.
            Cursor cursor = getCursor();
            cursor.moveToPosition(pos);

            String calling = cursor.getString(cursor.getColumnIndex("callingnumber"));
            String number = cursor.getString(cursor.getColumnIndex("number"));
            String nativeName = cursor.getString(cursor.getColumnIndex("nativeName"));

            // A row counts as having a usable number when it has a callingnumber, or both a number
            // and a nativeName. A number with no nativeName and no callingnumber gives false.
            boolean likelyNumber = false;
            if (!TextUtils.isEmpty(calling) || (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(nativeName))) {
                likelyNumber = true;
            }
            if (view == dataLayout) {
                listener.onRowClick(pos);
            } else if (view == callImage) {
                // -1 tells the listener that the row has no usable number.
                if (likelyNumber) {
                    listener.onCallClick(getLayoutPosition());
                } else {
                    listener.onCallClick(-1);
                }
            } else if (view == addContactLeft) {
                if (listener != null) {
                    // Menu actions close the end swipe menu; row, call and mutual taps leave it as
                    // it is.
                    swipeLayout.smoothCloseEndMenu();
                    if (likelyNumber) {
                        listener.onAddContactClick(pos);
                    } else {
                        listener.onAddContactClick(-1);
                    }
                }
            } else if (view == inviteRight) {
                swipeLayout.smoothCloseEndMenu();
                listener.onInviteClick(getLayoutPosition());
            } else if (view == whatsappRight) {
                if (likelyNumber) {
                    // WhatsApp is detected by its package name. -2 means it is not installed and
                    // -1 means there is no usable number, so the listener must handle both codes
                    // before treating the value as a row.
                    if (AppUtils.isAppInstalled(context, "com.whatsapp")) {
                        listener.onWhatsappClick(getLayoutPosition());
                    } else {
                        listener.onWhatsappClick(-2);
                    }
                } else {
                    listener.onWhatsappClick(-1);
                }
                swipeLayout.smoothCloseEndMenu();
            } else if (view == messageRight) {
                if (likelyNumber) {
                    listener.onMessageClick(getLayoutPosition());
                } else {
                    listener.onMessageClick(-1);
                }
                swipeLayout.smoothCloseEndMenu();
            } else if (view == deleteLeft) {
                // Delete, like invite, passes the position without checking for a number.
                listener.onDeleteClick(getLayoutPosition());
                swipeLayout.smoothCloseEndMenu();
            } else if (view == mutualLayout) {
                if (listener != null) {
                    listener.onMutualClick(pos);
                }
            }
        }
    }

    /**
     * Callbacks receive the row's layout position. Call, message, WhatsApp and add-contact receive
     * -1 when the row has no usable number, and onWhatsappClick also receives -2 when WhatsApp is
     * not installed.
     */
    public interface EmployeeActionListener {
        void onRowClick(int position);

        void onCallClick(int position);

        void onMessageClick(int position);

        void onWhatsappClick(int position);

        void onInviteClick(int position);

        void onDeleteClick(int position);

        void onMutualClick(int position);

        void onAddContactClick(int position);

    }
}
