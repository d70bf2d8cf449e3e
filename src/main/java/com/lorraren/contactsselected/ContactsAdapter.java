/*
 * Binds a list of ContactInfo into swipeable RecyclerView rows, each with a left menu (remove,
 * block, spam), a right menu (invite or email, message, WhatsApp), a call button and a
 * mutual-connections strip. bindHolder installs a long press that starts a drag through
 * DragStartListener. onItemMove then reorders CardSelectedManager's copy and the shared contacts
 * list in place. How a row looks depends on whether the contact has a card id and whether that id
 * equals the parent card id saved in SharedPreferences. One click listener per bind sends taps to
 * optional callbacks, which receive the row's layout position or the sentinels -1 and -2.
 */
package com.lorraren.contactsselected;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.lorraren.contactsselected.touch.DragStartListener;
import com.lorraren.contactsselected.touch.ItemMoveListener;
import com.lorraren.contactsselected.touch.ItemStateListener;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.util.Collections;
import java.util.List;

/**
 * Extends the raw RecyclerView.Adapter, so onBindViewHolder must cast each holder. The cast holds
 * because onCreateViewHolder returns a ContactViewHolder for every viewType.
 */
public class ContactsAdapter extends RecyclerView.Adapter implements
        ItemMoveListener {

    private boolean enabled = false;

    /**
     * Each listener may be null. The click handler checks for null first, so tapping an action
     * with no registered listener does nothing.
     */
    private ContentClickListener contentListener;
    private DeleteListener deleteListener;
    private BlockListener blockListener;
    private SpamListener spamListener;
    private InviteListener inviteListener;
    private MessageListener messageListener;
    private WhatsAppListener whatsAppListener;
    private CallListener callListener;
    private MutualListener mutualListener;


    /**
     * Read on every bind to fetch the parent card id, so a change to that preference shows up as
     * rows are rebound.
     */
    private final SharedPreferences preferences;
    private final Context context;
    /**
     * Stored as passed in, not copied. onItemMove swaps its entries in place, and getItemCount
     * reads its size directly.
     */
    private final List<ContactInfo> contacts;
    private final DragStartListener longClickListener;

    /**
     * Looks up every child view once, when the holder is created, so binding only sets values.
     * Implements ItemStateListener so the touch helper can highlight the row while it is dragged.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder
            implements ItemStateListener {

        final SwipeHorizontalMenuLayout swipeLayout;
        final View contentView;

        //ContentView
        final ImageView profileImage;
        final ImageView spamImage;
        final ImageView callButton;
        final TextView nameText;
        final TextView reportedText;
        final TextView contactText;
        final TextView companyText;

        //Left Menu View
        final TextView deleteText;
        final LinearLayout leftDeleteLayout;
        final LinearLayout leftBlockLayout;
        final LinearLayout leftSpamLayout;

        //Right Menu View
        final LinearLayout rightInviteLayout;
        final LinearLayout rightMessageLayout;
        final LinearLayout rightWhatsAppLayout;
        final ImageView inviteImage;
        final TextView inviteText;
        final ImageView blockImage;
        final TextView blockText;

        //Mutual Connection
        final TextView mutualText;
        final LinearLayout mutualLayout;

        final RelativeLayout profileLayout;

        public ContactViewHolder(View view, Context context) {
            super(view);

            swipeLayout= (SwipeHorizontalMenuLayout) view.findViewById(R.id.swipehorizontal_home_contacts);
            contentView = view.findViewById(R.id.smContentView);

            profileImage = (ImageView) view.findViewById(R.id.imageview_home_contacts_profile);
            spamImage = (ImageView) view.findViewById(R.id.imageview_home_contacts_profile_spam);
            callButton = (ImageView) view.findViewById(R.id.imageview_home_contacts_call);
            nameText = (TextView) view.findViewById(R.id.textview_home_contacts_name);
            reportedText = (TextView) view.findViewById(R.id.textview_home_contacts_name_reported);
            contactText = (TextView) view.findViewById(R.id.textview_home_contacts_contact);
            companyText = (TextView) view.findViewById(R.id.textview_home_contacts_companyname);

            deleteText = (TextView)view.findViewById(R.id.textview_recent_delete);
            // The delete label is fixed here, once per holder, rather than on each bind.
            deleteText.setText(context.getString(R.string.text_remove));
            leftDeleteLayout = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_left_delete);
            leftBlockLayout = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_left_block);
            leftSpamLayout = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_left_spam);

            rightInviteLayout = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_right_invite);
            rightMessageLayout = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_right_message);
            rightWhatsAppLayout = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);

            inviteImage = (ImageView) view.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteText = (TextView) view.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            blockImage = (ImageView) view.findViewById(R.id.imageview_home_contact_swipe_left_block);
            blockText = (TextView) view.findViewById(R.id.textview_home_contact_swipe_left_block);
            mutualText = (TextView) view.findViewById(R.id.textview_mutual);
            mutualLayout = (LinearLayout) view.findViewById(R.id.linear_mutual);

            profileLayout = (RelativeLayout) view.findViewById(R.id.relative_home_contacts_profile);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Color 0 is fully transparent, which removes the light gray set in onItemSelected.
            itemView.setBackgroundColor(0);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ContactViewHolder)holder, position);
    }

    public ContactsAdapter(Context context, DragStartListener longClickListener, List<ContactInfo> contacts) {
        this.longClickListener = longClickListener;
        this.context = context;
        this.contacts = contacts;
        // The preferences file name comes from a string resource and is opened in MODE_PRIVATE. It
        // must name the same file that stores the parent card id read in bindContact.
        preferences = this.context.getSharedPreferences(context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    /**
     * viewType is ignored, so every row uses the same swipe-menu layout. attachToRoot is false
     * because RecyclerView attaches the view itself.
     */
    public ContactViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_home_contacts_swipemenu, parent, false);
        return new ContactViewHolder(view, context);
    }

    public void bindHolder(final ContactViewHolder holder, int position) {
        // A new listener replaces the previous one on each bind, so the drag always starts for the
        // holder now bound.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Start a drag on long press
                longClickListener.onStartDrag(holder);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
        bindContact(holder, position);
    }

    /**
     * A null list entry skips all binding, so the holder keeps whatever the last bind put there.
     */
    private void bindContact(final ContactViewHolder holder, int position) {
        final ContactInfo contact = contacts.get(position);
        if (contact != null) {
            String prefix, firstName, lastName, phoneHtml;
            final String phoneNumber, email, displayName;
            // Every text part starts as "" so the joins and initials below never work on null.
            String name = "";
            prefix = "";
            firstName = "";
            lastName = "";
            phoneNumber = contact.getPhoneNumber();
            email = contact.getEmail();
            displayName = contact.getDisplayName();
            phoneHtml = "";
            boolean isPrefixAvailable = false;

            // A first name is passed through toTitleCase only when the contact has a card id. A
            // last name and a prefix are always formatted.
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                if (!TextUtils.isEmpty(contact.getCardId()))
                    firstName = AppUtils.toTitleCase(contact.getFirstName());
                else
                    firstName = contact.getFirstName();
            }
            if (!TextUtils.isEmpty(contact.getLastName()))
                lastName = AppUtils.toTitleCase(contact.getLastName());
            if (!TextUtils.isEmpty(contact.getPrefix())) {
                prefix = AppUtils.toTitleCase(contact.getPrefix());
                isPrefixAvailable = true;
            }

            boolean isHtml = false;
            try {
                if (!TextUtils.isEmpty(contact.getPhoneHtml())) {
                    phoneHtml = contact.getPhoneHtml();
                    // Picks the first space-separated token containing both "+91" and "<b>". For
                    // "Home +9133 Work <b>+9198</b>" the tokens are "Home", "+9133", "Work" and
                    // "<b>+9198</b>", so the fourth one is chosen. isHtml turns true whenever
                    // phoneHtml was non-empty, even if no token matched.
                    String[] splitString = phoneHtml.split(" ");

                    // Keep only the highlighted phone number part when there is one
                    for(String innerString : splitString) {
                        if (innerString.contains("+91") && innerString.contains("<b>")) {
                            phoneHtml = innerString;
                            break;
                        }
                    }
                    isHtml = true;
                }
            } catch(Exception ex) {
                // Any failure resets both values, so the company line falls back to the company
                // name.
                phoneHtml = "";
                isHtml = false;
            }

            String imageUrl = "";
            if (!TextUtils.isEmpty(contact.getPhotoUrl())) {
                if (contact.getPhotoUrl().startsWith("content"))
                    imageUrl = contact.getPhotoUrl();
                else if (contact.getPhotoUrl().startsWith("http"))
                    imageUrl = contact.getPhotoUrl();
                else
                    imageUrl = "https://app.example/assets/dp/thumb/" + contact.getPhotoUrl();
            }

            // Content URIs skip the disk cache entirely. Remote images cache their original data.
            if (!TextUtils.isEmpty(imageUrl)) {
                if (!imageUrl.startsWith("content")) {
                    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();
                    Glide.with(context).load(imageUrl).apply(options).into(holder.profileImage);
                } else {
                    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();
                    Glide.with(context).load(imageUrl).apply(options).into(holder.profileImage);
                }
            } else {
                // Builds up to two initials from the formatted names. For first "Anna" and last
                // "Roy" the result is "AR"; with only "Roy" it is "R". With neither, it is the
                // first letter of the title-cased display name. The first name is title-cased only
                // when a card id exists, so its initial may stay lowercase otherwise.
                String initial = "";
                if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                    if (!TextUtils.isEmpty(contact.getDisplayName())) {
                        initial = AppUtils.toTitleCase(contact.getDisplayName()).substring(0, 1);
                    }
                } else {
                    if (!TextUtils.isEmpty(firstName)) {
                        initial = firstName.substring(0, 1);
                    }
                    if (!TextUtils.isEmpty(lastName)) {
                        if (!TextUtils.isEmpty(initial))
                            initial += lastName.substring(0, 1);
                        else
                            initial = lastName.substring(0, 1);
                    }
                }

                // The placeholder and the error drawable are both the letter tile, so the tile is
                // shown while Glide handles the empty model and after it fails.
                if (!TextUtils.isEmpty(initial)) {
                    LetterAvatarFactory letter = LetterAvatarFactory.builder().build(initial,
                            Color.argb(100, 156, 156, 156));

                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(letter)
                            .error(letter);

                    Glide.with(context)
                            .load("")
                            .apply(options)
                            .into(holder.profileImage);
                } else {
                    // imageUrl is always empty here, so this leaves the default profile drawable
                    // in the view.
                    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();
                    Glide.with(context).load(imageUrl).apply(options).into(holder.profileImage);

                }
            }

            // Joins prefix, first and last names with single spaces, skipping empty parts. Prefix
            // "Dr", no first name and last "Roy" give "Dr Roy".
            if (!TextUtils.isEmpty(prefix))
                name += prefix;
            if (!TextUtils.isEmpty(firstName)) {
                if (!TextUtils.isEmpty(name))
                    name += " " + firstName;
                else
                    name += firstName;
            }
            if (!TextUtils.isEmpty(lastName)) {
                if (!TextUtils.isEmpty(name))
                    name += " " + lastName;
                else
                    name += lastName;
            }

            // Any card id gives the green border. A case-insensitive match with the stored parent
            // card id hides every swipe action and the call button for that row.
            if (!TextUtils.isEmpty(contact.getCardId())) {
                holder.profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);
                if (contact.getCardId().equalsIgnoreCase(preferences.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                    holder.leftDeleteLayout.setVisibility(View.GONE);
                    holder.leftBlockLayout.setVisibility(View.GONE);
                    holder.leftSpamLayout.setVisibility(View.GONE);
                    holder.rightInviteLayout.setVisibility(View.GONE);
                    holder.rightMessageLayout.setVisibility(View.GONE);
                    holder.rightWhatsAppLayout.setVisibility(View.GONE);
                    holder.callButton.setVisibility(View.GONE);
                    holder.nameText.setText(Html.fromHtml(name));
                } else {
                    holder.leftDeleteLayout.setVisibility(View.VISIBLE);
                    holder.leftBlockLayout.setVisibility(View.VISIBLE);
                    holder.leftSpamLayout.setVisibility(View.VISIBLE);

                    holder.rightInviteLayout.setVisibility(View.VISIBLE);
                    holder.rightWhatsAppLayout.setVisibility(View.VISIBLE);
                    holder.rightMessageLayout.setVisibility(View.VISIBLE);

                    holder.callButton.setVisibility(View.VISIBLE);
                    holder.inviteImage.setImageResource(R.drawable.ic_vector_mail);
                    holder.inviteText.setText(context.getResources().getString(R.string.text_email));

                    // Only reached for a card id other than the parent's. Non-integer flag text
                    // makes parseInt throw, and nothing here catches it.
                    int flag1 = 0, flag2 = 0, flag3 = 0;
                    if (!TextUtils.isEmpty(contact.getFlagOne()))
                        flag1 = Integer.parseInt(contact.getFlagOne());
                    if (!TextUtils.isEmpty(contact.getFlagTwo()))
                        flag2 = Integer.parseInt(contact.getFlagTwo());
                    if (!TextUtils.isEmpty(contact.getFlagThree()))
                        flag3 = Integer.parseInt(contact.getFlagThree());

                    // Any flag equal to 1, or an empty display name, chooses between the unlocked
                    // call icon (when a phone number exists) and the lock icon. Otherwise a card
                    // id of "-1" keeps the call icon but tints it with the lock color, and any
                    // other id clears the tint.
                    if (flag1 == 1 || flag2 == 1 || flag3 == 1 || TextUtils.isEmpty(contact.getDisplayName())) {
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            holder.callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                            holder.callButton.setColorFilter(context.getResources().getColor(R.color.color_call_button));
                        } else {
                            holder.callButton.setImageResource(R.drawable.ic_vector_call_lock);
                            holder.callButton.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                        }
                    } else {
                        if ("-1".equalsIgnoreCase(contact.getCardId())) {
                            holder.callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                            holder.callButton.setColorFilter(context.getResources().getColor(R.color.colorLockCall));
                        } else {
                            holder.callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                            holder.callButton.clearColorFilter();
                        }
                    }
                }

                // This block runs for every card id, including the parent's, so it sets the name
                // text again after the branch above.
                if (!TextUtils.isEmpty(name)) {
                    // When a prefix is present, htmlLabelBlue builds the displayed name instead
                    // of the locally joined string.
                    if(isPrefixAvailable) {
                        holder.nameText.setText(Html.fromHtml(AppUtils.htmlLabelBlue(prefix, firstName, lastName)));
                    } else {
                        holder.nameText.setText(Html.fromHtml(name));
                    }

                    holder.nameText.setVisibility(View.VISIBLE);
                } else {
                    holder.nameText.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(contact.getDisplayName())) {
                    holder.contactText.setText(contact.getDisplayName());
                    holder.contactText.setVisibility(View.VISIBLE);
                } else
                    holder.contactText.setVisibility(View.GONE);

                // When phoneHtml was present, the company line shows the chosen phone token in
                // bold on a single line instead of the company name.
                if(isHtml) {
                    if (!TextUtils.isEmpty(phoneHtml)) {
                        holder.companyText.setSingleLine(true);
                        holder.companyText.setText(Html.fromHtml(AppUtils.highlightBold(phoneHtml)));
                        holder.companyText.setVisibility(View.VISIBLE);
                    } else {
                        holder.companyText.setVisibility(View.GONE);
                    }
                } else {
                    if (!TextUtils.isEmpty(contact.getCompanyName())) {
                        holder.companyText.setText(contact.getCompanyName());
                        holder.companyText.setVisibility(View.VISIBLE);
                    } else
                        holder.companyText.setVisibility(View.GONE);
                }
            } else {
                // Rows with no card id get the gray border and a call icon tinted with the lock
                // color. The spam action is hidden, and the name line shows the display name in
                // black instead of the joined name parts.
                holder.leftDeleteLayout.setVisibility(View.VISIBLE);
                holder.leftSpamLayout.setVisibility(View.GONE);
                holder.callButton.setVisibility(View.VISIBLE);
                holder.rightWhatsAppLayout.setVisibility(View.VISIBLE);
                holder.rightMessageLayout.setVisibility(View.VISIBLE);
                holder.profileLayout.setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);
                holder.callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
                holder.callButton.setColorFilter(context.getResources().getColor(R.color.colorLockCall));

                if (!TextUtils.isEmpty(contact.getDisplayName())) {
                    holder.nameText.setText(contact.getDisplayName());
                    holder.nameText.setVisibility(View.VISIBLE);
                } else
                    holder.nameText.setVisibility(View.GONE);
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.colorFontBlack));

                if (!TextUtils.isEmpty(contact.getEmail())) {
                    holder.contactText.setText(email);
                    holder.contactText.setVisibility(View.VISIBLE);
                } else {
                    holder.contactText.setVisibility(View.GONE);
                }

                if(isHtml) {
                    if (!TextUtils.isEmpty(phoneHtml)) {
                        holder.companyText.setSingleLine(true);
                        holder.companyText.setText(Html.fromHtml(AppUtils.highlightBold(phoneHtml)));
                        holder.companyText.setVisibility(View.VISIBLE);
                    } else {
                        holder.companyText.setVisibility(View.GONE);
                    }
                } else {
                    if (!TextUtils.isEmpty(contact.getCompanyName())) {
                        holder.companyText.setText(contact.getCompanyName());
                        holder.companyText.setVisibility(View.VISIBLE);
                    } else
                        holder.companyText.setVisibility(View.GONE);
                }


                // The right menu offers invite with its own icon, in place of the email icon used
                // for card rows.
                holder.rightInviteLayout.setVisibility(View.VISIBLE);
                holder.companyText.setVisibility(View.GONE);
                holder.inviteImage.setImageResource(R.drawable.ic_vector_invite);
                holder.inviteImage.setVisibility(View.VISIBLE);
                // "true" in any case shows the invited label, and any other non-empty value shows
                // invite. An empty value leaves the label as it was.
                if (!TextUtils.isEmpty(contact.getInvited())) {
                    if (contact.getInvited().equalsIgnoreCase("true")) {
                        holder.inviteText.setText(context.getResources().getString(R.string.text_invited));
                    } else {
                        holder.inviteText.setText(context.getResources().getString(R.string.text_invite));
                    }
                }
                holder.leftBlockLayout.setVisibility(View.VISIBLE);
            }

            // Non-integer text makes parseInt throw. A count of 3 shows "3 " followed by the
            // mutual-connections string, while zero or a negative count hides the strip.
            int mutualCountInt = 0;
            if (!TextUtils.isEmpty(contact.getMutualCount())) {
                mutualCountInt = Integer.parseInt(contact.getMutualCount());
            }

            if (mutualCountInt > 0) {
                holder.mutualLayout.setVisibility(View.VISIBLE);
                holder.mutualText.setText(mutualCountInt + " " + context.getString(R.string.mutual_connections));
            } else {
                holder.mutualLayout.setVisibility(View.GONE);
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than captured at bind time, so a row
                    // moved by dragging after binding still reports its current place.
                    final int position = holder.getLayoutPosition();
                    boolean hasContact = false;
                    // A row counts as reachable with a phone number, or with both an email and a
                    // display name. Only an email, without a display name, makes message, WhatsApp
                    // and call receive -1 instead of the position.
                    if (!TextUtils.isEmpty(phoneNumber) || (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(displayName)))
                        hasContact = true;

                    if (v == holder.contentView) {
                        if (contentListener != null)
                            contentListener.onContentClick(position);
                    } else if (v == holder.leftDeleteLayout) {
                        if (deleteListener != null) {
                            // The menu is closed only when a listener exists, and before the
                            // callback runs, so a callback that removes the row starts from a
                            // closed menu.
                            holder.swipeLayout.smoothCloseBeginMenu();
                            deleteListener.onDelete(holder.getLayoutPosition());
                        }
                    } else if (v == holder.leftBlockLayout) {
                        if (blockListener != null) {
                            holder.swipeLayout.smoothCloseBeginMenu();
                            blockListener.onBlock(position);
                        }
                    } else if (v == holder.leftSpamLayout) {
                        if (spamListener != null) {
                            holder.swipeLayout.smoothCloseBeginMenu();
                            spamListener.onSpam(position);
                        }
                    } else if (v == holder.rightInviteLayout) {
                        if (inviteListener != null) {
                            holder.swipeLayout.smoothCloseEndMenu();
                            inviteListener.onInvite(position);
                        }
                    } else if (v == holder.rightMessageLayout) {
                        if (messageListener != null) {
                            holder.swipeLayout.smoothCloseEndMenu();
                            if (hasContact) {
                                messageListener.onMessage(position);
                            } else {
                                messageListener.onMessage(-1);
                            }
                        }
                    } else if (v == holder.rightWhatsAppLayout) {
                        if (whatsAppListener != null) {
                            holder.swipeLayout.smoothCloseEndMenu();
                            // -2 means the WhatsApp package is not installed and takes precedence
                            // over -1, which means no usable contact details.
                            if (AppUtils.isAppInstalled(context, "com.whatsapp")) {
                                if (hasContact) {
                                    whatsAppListener.onWhatsApp(position);
                                } else {
                                    whatsAppListener.onWhatsApp(-1);
                                }
                            } else {
                                whatsAppListener.onWhatsApp(-2);
                            }
                        }
                    } else if (v == holder.callButton) {
                        if (callListener != null) {
                            if (hasContact) {
                                callListener.onCall(position);
                            } else {
                                callListener.onCall(-1);
                            }
                        }
                    } else if (v == holder.mutualLayout) {
                        if (mutualListener != null) {
                            mutualListener.onMutualClick(position);
                        }
                    }
                }
            };

            final String spamString = contact.getReported();
            // The null check comes first because reported can be unset. Only the exact text "1"
            // shows the spam badge and the reported label.
            if (spamString != null && spamString.equals("1")) {
                holder.spamImage.setVisibility(View.VISIBLE);
                holder.reportedText.setVisibility(View.VISIBLE);
            } else {
                holder.spamImage.setVisibility(View.GONE);
                holder.reportedText.setVisibility(View.GONE);
            }

            // The same listener is attached to all nine views, and onClick tells them apart by
            // identity.
            holder.contentView.setOnClickListener(listener);
            holder.leftDeleteLayout.setOnClickListener(listener);
            holder.leftBlockLayout.setOnClickListener(listener);
            holder.leftSpamLayout.setOnClickListener(listener);
            holder.rightInviteLayout.setOnClickListener(listener);
            holder.rightMessageLayout.setOnClickListener(listener);
            holder.rightWhatsAppLayout.setOnClickListener(listener);
            holder.callButton.setOnClickListener(listener);
            holder.mutualLayout.setOnClickListener(listener);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        CardSelectedManager.getInstance().swapPositions(contacts, fromPosition, toPosition);
        Collections.swap(contacts, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        // The count is read directly from the shared list, so any change made to it outside this
        // class needs a matching notify call.
        return contacts.size();
    }


    //Interfaces and its setListener method
    public interface ContentClickListener {
        void onContentClick(int position);
    }

    public void setContentListener(ContentClickListener listener) {
        contentListener = listener;
    }

    public interface DeleteListener {
        void onDelete(int position);
    }

    public void setDeleteListener(DeleteListener listener) {
        deleteListener = listener;
    }

    public interface BlockListener {
        void onBlock(int position);
    }

    public void setBlockListener(BlockListener listener) {
        blockListener = listener;
    }

    public interface SpamListener {
        void onSpam(int position);
    }

    public void setSpamListener(SpamListener listener) {
        spamListener = listener;
    }

    public interface InviteListener {
        void onInvite(int position);
    }

    public void setInviteListener(InviteListener listener) {
        inviteListener = listener;
    }

    public interface MessageListener {
        void onMessage(int position);
    }

    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    public interface WhatsAppListener {
        void onWhatsApp(int position);
    }

    public void setWhatsAppListener(WhatsAppListener listener) {
        this.whatsAppListener = listener;
    }

    public interface CallListener {
        void onCall(int position);
    }

    public void setCallListener(CallListener listener) {
        this.callListener = listener;
    }

    public interface MutualListener {
        void onMutualClick(int position);
    }

    public void setMutualListener(MutualListener listener) {
        this.mutualListener = listener;
    }

}
