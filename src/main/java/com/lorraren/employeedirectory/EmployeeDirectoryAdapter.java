/*
 * Binds employee rows from a cursor to swipeable list items showing a picture or letter avatar,
 * name, designation, extension, native name and mutual-connection count, and shows or hides the
 * swipe actions per row. The constructor reads the user's parent card id from shared preferences;
 * bind compares each row's "parentcardid" with it to decide whether the spam action appears.
 * swapCursor keeps the cursor for getSectionTitle, which takes the first letter of first or last
 * name. Taps on email, SMS and WhatsApp are handled here from the cursor row at the tapped
 * position; call, spam, mutual and plain row taps go to listeners set through the four setters.
 */
package com.lorraren.employeedirectory;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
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
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ContactInfoHelper;
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

public class EmployeeDirectoryAdapter extends CursorRecyclerAdapter implements ContactInfoHelper.SectionTitleProvider {
    /**
     * Kept separately from the base class context and used for the e-mail action.
     */
    private final Context adapterContext;
    private Cursor sectionCursor;
    /**
     * The current user's parent card id, loaded once in the constructor; later preference changes
     * are not seen by an existing adapter.
     */
    private String parentCardId = "";
    private OnItemClickListener itemClickListener;
    private OnCallClickListener callClickListener;
    private OnFavoriteClickListener favoriteClickListener;
    private OnMutualClickListener mutualClickListener;

    public EmployeeDirectoryAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.adapterContext = context;
        // Preferences file and key are both taken from string resources; a missing key leaves the
        // id empty.
        SharedPreferences sharedPref = this.context.getSharedPreferences(this.context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        parentCardId = sharedPref.getString(this.context.getString(R.string.prefParentCardId), "");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_employee_directory_swipemenu, parent, false);
        return new EmployeeViewHolder(view);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        EmployeeViewHolder holder = (EmployeeViewHolder) viewHolder;
        // Moves the cursor to the position it already reports, then binds every column of that
        // row.
        cursor.moveToPosition(cursor.getPosition());
        holder.bind(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Stored before passing to the base class so section titles read the same rows as the
        // list.
        this.sectionCursor = cursor;
        return super.swapCursor(cursor);
    }

    @Override
    public String getSectionTitle(int position) {
        String line1 = "";
        String line2 = "";
        String line3 = "";

        // Uses the first character of "name" if present, otherwise of "lastname"; name "" and
        // lastname "smith" give toTitleCase("s"), and both empty give toTitleCase("").
        sectionCursor.moveToPosition(position);
        if(!TextUtils.isEmpty(sectionCursor.getString(sectionCursor.getColumnIndex("name")))
                || !TextUtils.isEmpty(sectionCursor.getString(sectionCursor.getColumnIndex("lastname")))) {
            if (!TextUtils.isEmpty(sectionCursor.getString(sectionCursor.getColumnIndex("name")))) {
                line2 = sectionCursor.getString(sectionCursor.getColumnIndex("name")).substring(0, 1);
            } else if (!TextUtils.isEmpty(sectionCursor.getString(sectionCursor.getColumnIndex("lastname")))) {
                line3 = sectionCursor.getString(sectionCursor.getColumnIndex("lastname")).substring(0, 1);
            }

            if (!TextUtils.isEmpty(line2)) {
                line1 = line2.substring(0, 1);
            } else if (!TextUtils.isEmpty(line3)) {
                line1 = line3.substring(0, 1);
            }
        }
        return AppUtils.toTitleCase(line1);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Clears any running animation as the view leaves the window so a recycled holder starts
        // without it.
        holder.itemView.clearAnimation();
    }

    /**
     * Holds one swipeable row: the content view plus the swipe menu buttons for email, SMS,
     * WhatsApp, spam and call.
     */
    private class EmployeeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView pictureView;
        final TextView nameView;
        final TextView designationView;
        final TextView phoneView;
        final TextView emailView;
        final ImageView callButton, yellowButton, purpleButton, pinkButton;
        final LinearLayout emailLayout, smsLayout, whatsappLayout, spamLayout;
        final TextView mutualTextView;
        private final View contentView;
        private final LinearLayout mutualLayout;
        private final SwipeHorizontalMenuLayout swipeLayout;
        private final RelativeLayout favLayout;

        private EmployeeViewHolder(View view) {
            super(view);
            swipeLayout = (SwipeHorizontalMenuLayout) view.findViewById(R.id.swipehorizontal_employee);
            contentView = view.findViewById(R.id.smContentView);
            pictureView = (ImageView) view.findViewById(R.id.imageview_emp_picture);
            nameView = (TextView) view.findViewById(R.id.textview_emp_name);
            designationView = (TextView) view.findViewById(R.id.textview_emp_designation_department);
            phoneView = (TextView) view.findViewById(R.id.textview_emp_phone);
            emailView = (TextView) view.findViewById(R.id.textview_emp_email);

            callButton = (ImageView) view.findViewById(R.id.imageview_employee_contacts_call);
            yellowButton = (ImageView) view.findViewById(R.id.imageview_employee_contacts_yellow);
            purpleButton = (ImageView) view.findViewById(R.id.imageview_employee_contacts_purple);
            pinkButton = (ImageView) view.findViewById(R.id.imageview_employee_contacts_pink);
            emailLayout = (LinearLayout) view.findViewById(R.id.linear_email);
            smsLayout = (LinearLayout) view.findViewById(R.id.linear_sms);
            whatsappLayout = (LinearLayout) view.findViewById(R.id.linear_whatsapp);
            spamLayout = (LinearLayout) view.findViewById(R.id.linear_spam);
            favLayout = (RelativeLayout) view.findViewById(R.id.relative_employee_contacts_fav);
            mutualLayout = (LinearLayout) view.findViewById(R.id.linear_mutual);
            mutualTextView = (TextView) view.findViewById(R.id.textview_mutual);

            // The menu buttons, the content view and the root view all share the holder's onClick,
            // which tells them apart by identity; the content and root views fall through to the
            // plain item click.
            emailLayout.setOnClickListener(this);
            smsLayout.setOnClickListener(this);
            whatsappLayout.setOnClickListener(this);
            spamLayout.setOnClickListener(this);
            contentView.setOnClickListener(this);
            mutualLayout.setOnClickListener(this);
            view.setOnClickListener(this);

            // The call button has its own listener and calls callClickListener without a check, so
            // setCallClickListener must be called before a call button can be tapped.
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callClickListener.onCallClick(EmployeeViewHolder.this.getLayoutPosition());
                }
            });
        }

        public void bind(Cursor cursor) {
            if (cursor != null) {
                // Relative picture names are resolved against the thumbnail host
                String url = "";
                // An empty picture column leaves url empty; "http…" values are used directly and
                // other values are treated as names under the fixed thumbnail base address.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) {
                    if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")) {
                        url = cursor.getString(cursor.getColumnIndex("pictureurl"));
                    } else {
                        url = "https://media.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
                    }
                }

                // With a picture url, Glide loads it cropped to a circle, showing profile_photo
                // while loading and on failure.
                if (!TextUtils.isEmpty(url)) {
                    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo)
                            .centerCrop().circleCrop();
                    Glide.with(context).load(url).apply(options).into(pictureView);
                } else {
                    // No picture: show the person's initials instead
                    String initials = "";
                    String firstName = cursor.getString(cursor.getColumnIndex("name"));
                    String lastName = cursor.getString(cursor.getColumnIndex("lastname"));
                    if (!TextUtils.isEmpty(firstName)) {
                        initials = firstName.substring(0, 1);
                    }
                    if (!TextUtils.isEmpty(lastName)) {
                        initials = initials + lastName.substring(0, 1);
                    }

                    if (!TextUtils.isEmpty(initials)) {
                        LetterAvatarFactory drawable = LetterAvatarFactory.builder().build(initials,
                                Color.argb(100, 156, 156, 156));
                        // Clears the previous image before setting the avatar, since the holder
                        // may have shown another row's picture.
                        pictureView.setImageResource(0);
                        pictureView.setImageDrawable(drawable);
                    } else {
                        // Neither picture nor names: the empty url goes to Glide, so the
                        // profile_photo drawable is shown.
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo)
                                .centerCrop().circleCrop();
                        Glide.with(context).load(url).apply(options).into(pictureView);
                    }
                }

                // The name line is shown only when the first name exists; missing salutation or
                // last name become empty, so "John" alone builds " John " before title-casing and
                // HTML formatting.
                String firstName = cursor.getString(cursor.getColumnIndex("name"));
                if (!TextUtils.isEmpty(firstName)) {
                    String salutation = cursor.getString(cursor.getColumnIndex("salutation"));
                    if (TextUtils.isEmpty(salutation)) {
                        salutation = "";
                    }
                    String lastName = cursor.getString(cursor.getColumnIndex("lastname"));
                    if (TextUtils.isEmpty(lastName)) {
                        lastName = "";
                    }
                    String name = salutation + " " + firstName + " " + lastName;
                    nameView.setText(Html.fromHtml(AppUtils.formatDomainHtml(AppUtils.toTitleCase(name))));
                    nameView.setVisibility(View.VISIBLE);
                } else {
                    nameView.setVisibility(View.GONE);
                }

                String designation = cursor.getString(cursor.getColumnIndex("designation"));
                // The department is trimmed only to test for emptiness; the untrimmed value is
                // appended after " | ", giving for example "Engineer | Sales".
                String dep = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("department"))) ? "" : cursor.getString(cursor.getColumnIndex("department")).trim();
                if (!TextUtils.isEmpty(dep)) {
                    dep = " | " + cursor.getString(cursor.getColumnIndex("department"));
                } else {
                    dep = "";
                }
                designationView.setText(AppUtils.toTitleCase(designation + dep));

                boolean isVisible = false;
                // The extension is visible only when this column equals "true" ignoring case;
                // null, empty or any other text counts as hidden.
                String visible = cursor.getString(cursor.getColumnIndex("isnumbervisible"));
                if (!TextUtils.isEmpty(visible)) {
                    if (visible.equalsIgnoreCase("true")) {
                        isVisible = true;
                    }
                }

                String extension = cursor.getString(cursor.getColumnIndex("extension"));
                // An extension of "0" is treated like no extension, and a hidden number hides the
                // line even when an extension exists.
                if (!TextUtils.isEmpty(extension) && !extension.equalsIgnoreCase("0")) {
                    if (isVisible) {
                        phoneView.setText("Ext:- " + extension);
                        phoneView.setVisibility(View.VISIBLE);
                    } else {
                        phoneView.setVisibility(View.GONE);
                    }
                } else {
                    phoneView.setVisibility(View.GONE);
                }

                String number = cursor.getString(cursor.getColumnIndex("number"));
                String landlineNumber = cursor.getString(cursor.getColumnIndex("landlineNumber"));
                // Call, SMS and WhatsApp actions appear if either number exists, but the SMS and
                // WhatsApp taps read only "number", so a landline-only row shows them without
                // effect.
                if (TextUtils.isEmpty(number) && TextUtils.isEmpty(landlineNumber)) {
                    callButton.setVisibility(View.GONE);
                    smsLayout.setVisibility(View.GONE);
                    whatsappLayout.setVisibility(View.GONE);
                } else {
                    callButton.setVisibility(View.VISIBLE);
                    smsLayout.setVisibility(View.VISIBLE);
                    whatsappLayout.setVisibility(View.VISIBLE);

                }

                String email = cursor.getString(cursor.getColumnIndex("email"));
                if (!TextUtils.isEmpty(email)) {
                    emailLayout.setVisibility(View.VISIBLE);
                } else {
                    emailLayout.setVisibility(View.GONE);
                }

                // The "nativeName" column may be absent from the cursor (index -1), in which case
                // the line is hidden instead of read; a blank value after trimming also hides it.
                if (cursor.getColumnIndex("nativeName") != -1) {
                    String nativeName = cursor.getString(cursor.getColumnIndex("nativeName"));
                    if (!TextUtils.isEmpty(nativeName)) {
                        if (!nativeName.trim().equalsIgnoreCase("")) {
                            emailView.setText(nativeName.trim());
                            emailView.setVisibility(View.VISIBLE);
                        } else {
                            emailView.setVisibility(View.GONE);
                        }
                    } else {
                        emailView.setVisibility(View.GONE);
                    }
                } else {
                    emailView.setVisibility(View.GONE);
                }

                // Runs after the number check and overrides it: WhatsApp visibility ends up
                // depending only on whether that app is installed.
                if (AppUtils.isAppInstalled(context, "com.whatsapp")) {
                    whatsappLayout.setVisibility(View.VISIBLE);
                } else {
                    whatsappLayout.setVisibility(View.GONE);
                }

                String employeeCardId = cursor.getString(cursor.getColumnIndex("cardid"));
                String employeeParentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                // The spam action needs a card id that exists in the app database and a non-empty
                // parent card id different from the user's; it is hidden in every other case. This
                // queries the database on each bind.
                if (!TextUtils.isEmpty(employeeCardId) && MyApplication.getDatabase().cardExists(employeeCardId)) {
                        if (!TextUtils.isEmpty(employeeParentCardId) && !employeeParentCardId.equalsIgnoreCase(parentCardId)) {
                            spamLayout.setVisibility(View.VISIBLE);
                        } else {
                            spamLayout.setVisibility(View.GONE);
                        }
                } else {
                    spamLayout.setVisibility(View.GONE);
                }

                int commonConnections = 0;
                // The count column must hold an integer string when non-empty, as it is parsed
                // with Integer.parseInt; empty or null counts as zero.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))) {
                    commonConnections = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
                }

                // Zero or negative counts hide the mutual row; positive counts show the number
                // followed by the mutual_connections string.
                if (commonConnections > 0) {
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualTextView.setText(commonConnections + " " + context.getString(R.string.mutual_connections));
                } else {
                    mutualLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // The holder keeps no row data, so each action moves the adapter's current cursor to
            // the tapped layout position and reads the column it needs.
            if (view == emailLayout) {
                final Cursor cursor = EmployeeDirectoryAdapter.this.getCursor();
                cursor.moveToPosition(getLayoutPosition());
                // The swipe menu is closed before leaving for the mail app so the row is closed
                // when the user returns.
                swipeLayout.smoothCloseBeginMenu();
                String email = cursor.getString(cursor.getColumnIndex("email"));
                AppUtils.sendEmail(adapterContext, new String[]{email}, "", "");
            } else if (view == smsLayout) {
                final Cursor cursor = EmployeeDirectoryAdapter.this.getCursor();
                cursor.moveToPosition(getLayoutPosition());
                String number = cursor.getString(cursor.getColumnIndex("number"));
                // SMS and WhatsApp do nothing when the row has no mobile number.
                if (!TextUtils.isEmpty(number)) {
                    AppUtils.sendSms(context, number, "");
                }
            } else if (view == whatsappLayout) {
                final Cursor cursor = EmployeeDirectoryAdapter.this.getCursor();
                cursor.moveToPosition(getLayoutPosition());
                String number = cursor.getString(cursor.getColumnIndex("number"));
                if (!TextUtils.isEmpty(number)) {
                    AppUtils.messageViaWhatsApp(context, number, "com.whatsapp");
                }
            } else if (view == spamLayout) {
                // The spam action reports the row's "cardid" string rather than a position, and
                // does nothing when no favorite listener is set.
                if (favoriteClickListener != null) {
                    final Cursor cursor = EmployeeDirectoryAdapter.this.getCursor();
                    cursor.moveToPosition(getLayoutPosition());
                    String employeeCardId = cursor.getString(cursor.getColumnIndex("cardid"));
                    swipeLayout.smoothCloseBeginMenu();
                    favoriteClickListener.onFavoriteClick(employeeCardId);
                }
            } else if (view == mutualLayout) {
                if (mutualClickListener != null) {
                    mutualClickListener.onMutualClick(getLayoutPosition());
                }
            } else {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(getLayoutPosition());
                }
            }
        }
    }

    public void setItemClickListener(OnItemClickListener itemclickListener) {
        this.itemClickListener = itemclickListener;
    }

    public void setCallClickListener(OnCallClickListener itemclickListener) {
        this.callClickListener = itemclickListener;
    }

    public void setFavoriteClickListener(OnFavoriteClickListener itemclickListener) {
        this.favoriteClickListener = itemclickListener;
    }

    public void setMutualClickListener(OnMutualClickListener mutualClickListener) {
        this.mutualClickListener = mutualClickListener;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnCallClickListener {
        void onCallClick(int position);
    }

    /**
     * Receives the card id of the row whose spam action was tapped.
     */
    public interface OnFavoriteClickListener {
        void onFavoriteClick(String value);
    }

    public interface OnMutualClickListener {
        void onMutualClick(int position);
    }
}
