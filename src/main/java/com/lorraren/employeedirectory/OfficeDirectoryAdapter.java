/*
 * Binds office rows from a cursor to swipeable list items showing a round picture, office name,
 * employee count and address, with call and email actions in the swipe menu. swapCursor keeps the
 * cursor so getSectionTitle can take the first letter of "officeName" at any position. The email
 * action reads the tapped row from the adapter's cursor; the call button and content taps are
 * reported by layout position to listeners set through setCallClickListener and
 * setItemClickListener.
 */
package com.lorraren.employeedirectory;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ContactInfoHelper;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

public class OfficeDirectoryAdapter extends CursorRecyclerAdapter implements ContactInfoHelper.SectionTitleProvider {
    /**
     * Kept from the constructor and used as the context for the e-mail action.
     */
    private final Context adapterContext;
    private Cursor sectionCursor;
    /**
     * Overwritten by every bind with that row's "email", so it reflects whichever row was bound
     * last, not any particular tapped row.
     */
    private String email = "";
    private OnItemClickListener itemClickListener;
    private OnCallClickListener callClickListener;

    public OfficeDirectoryAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.adapterContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.office_directory_list_swipemenu, parent, false);
        return new OfficeViewHolder(view);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        OfficeViewHolder holder = (OfficeViewHolder) viewHolder;
        // Moves the cursor to the position it already reports and binds that row.
        cursor.moveToPosition(cursor.getPosition());
        holder.bind(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Stored before passing to the base class so section titles read the same rows the list
        // shows.
        this.sectionCursor = cursor;
        return super.swapCursor(cursor);
    }

    @Override
    public String getSectionTitle(int position) {
        String line1 = "";
        String line2 = "";

        // Repositions the shared cursor and returns the first character of "officeName",
        // title-cased; "north office" gives toTitleCase("n"), an empty name gives toTitleCase("").
        sectionCursor.moveToPosition(position);
        if (!TextUtils.isEmpty(sectionCursor.getString(sectionCursor.getColumnIndex("officeName")))) {
            if (!TextUtils.isEmpty(sectionCursor.getString(sectionCursor.getColumnIndex("officeName")))) {
                line1 = sectionCursor.getString(sectionCursor.getColumnIndex("officeName")).substring(0, 1);
            }

            if (!TextUtils.isEmpty(line1)) {
                line2 = line1.substring(0, 1);
            }
        }

        return AppUtils.toTitleCase(line2);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Stops any animation as the view is detached so a recycled holder does not carry it into
        // another row.
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    /**
     * Holds one swipeable office row with its picture, texts and the call and email menu entries.
     */
    private class OfficeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView pictureView, callButton;
        private final TextView nameView;
        private final TextView totalEmployeesView;
        private final TextView addressView;
        private final LinearLayout callLayout, emailLayout;
        private final SwipeHorizontalMenuLayout swipeLayout;
        private final View contentView;

        private OfficeViewHolder(View view) {
            super(view);
            swipeLayout = (SwipeHorizontalMenuLayout) view.findViewById(R.id.swipehorizontal_office);
            contentView = view.findViewById(R.id.smContentView);

            pictureView = (ImageView) view.findViewById(R.id.imageview_office_picture);
            nameView = (TextView) view.findViewById(R.id.textview_office_name);
            totalEmployeesView = (TextView) view.findViewById(R.id.textview_total_employees);
            addressView = (TextView) view.findViewById(R.id.textview_address);

            callButton = (ImageView) view.findViewById(R.id.imageview_office_contacts_call);
            callLayout = (LinearLayout) view.findViewById(R.id.linear_office_contacts_call);
            emailLayout = (LinearLayout) view.findViewById(R.id.linear_email);
            // Only the email entry and the content view use the holder's onClick; the call button
            // gets its listener in bind.
            emailLayout.setOnClickListener(this);
            contentView.setOnClickListener(this);
        }

        public void bind(Cursor cursor) {
            if (cursor != null) {
                // Relative picture names are resolved against the thumbnail host
                String url = "";
                // Empty picture column leaves url empty; "http…" values are used directly, others
                // are appended to the fixed thumbnail base address.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("officePicture")))) {
                    if (cursor.getString(cursor.getColumnIndex("officePicture")).startsWith("http")) {
                        url = cursor.getString(cursor.getColumnIndex("officePicture"));
                    } else {
                        url = "https://media.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("officePicture"));
                    }
                }

                String landLine = cursor.getString(cursor.getColumnIndex("landlineNumber"));

                // The call entry appears only for offices with a landline number.
                if (!TextUtils.isEmpty(landLine)) {
                    callLayout.setVisibility(View.VISIBLE);
                } else {
                    callLayout.setVisibility(View.GONE);
                }

                // A new listener is attached on each bind; it reads the layout position when
                // tapped and calls callClickListener without a check, so that listener must be set
                // before a call is tapped.
                callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callClickListener.onCallClick(OfficeViewHolder.this.getLayoutPosition());
                    }
                });

                // Glide receives the url even when empty, in which case the profile_photo drawable
                // is shown; the image is cropped to a circle.
                RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();
                Glide.with(context).load(url).apply(options).into(pictureView);

                String company = cursor.getString(cursor.getColumnIndex("officeName"));
                nameView.setText(AppUtils.primaryHtml(context, AppUtils.toTitleCase(company)));

                // The raw employee count is joined directly to the text_total_employee string and
                // styled gray.
                String connection = String.valueOf(cursor.getString(cursor.getColumnIndex("totalemployee")) + context.getString(R.string.text_total_employee));
                totalEmployeesView.setText(AppUtils.grayHtml(context, connection));

                // AppUtils.readAddress is given the whole cursor, already positioned on this row.
                String address = AppUtils.readAddress(cursor);
                addressView.setText(AppUtils.toTitleCase(address));

                OfficeDirectoryAdapter.this.email = cursor.getString(cursor.getColumnIndex("email"));
            }
        }

        @Override
        public void onClick(View view) {
            if (view == emailLayout) {
                // Read the e-mail of the tapped row, not of the last bound one
                final Cursor cursor = OfficeDirectoryAdapter.this.getCursor();
                cursor.moveToPosition(getLayoutPosition());
                swipeLayout.smoothCloseBeginMenu();
                AppUtils.sendEmail(adapterContext, new String[]{"" + cursor.getString(cursor.getColumnIndex("email"))}, "", "");
            } else {
                // Any other tap on the content view reports the layout position if an item
                // listener is set.
                if (OfficeDirectoryAdapter.this.itemClickListener != null) {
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

    @Override
    public int getItemViewType(int i) {
        // All rows share one layout, so a single view type covers the list.
        return 0;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnCallClickListener {
        void onCallClick(int position);
    }
}
