/*
 * Binds office rows from a cursor into RecyclerView items that show each office's name, employee
 * count and circular photo, and forwards taps to an OfficeActionListener. bindView fills the
 * holder and attaches a row click listener that reports the layout position through onRowClick.
 * The holder's own onClick handles the call button through onCallClick.
 */
package com.lorraren.groups.corporatecard;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;

public class OfficesAdapter extends CursorRecyclerAdapter {

    private final Context context;
    private OfficeActionListener listener;
    private boolean showHeader = false;
    /**
     * Photo name used for offices whose officePicture column is empty. It is appended to the same
     * thumbnail base as office pictures.
     */
    private String defaultPicture = "";

    public OfficesAdapter(Context context, String defaultPicture) {
        super(context, null);
        this.context = context;
        this.defaultPicture = defaultPicture;
        context.getSharedPreferences(context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    public OfficeViewHolder createOfficeViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_corporate_offices, parent, false);
        return new OfficeViewHolder(itemView, context);
    }

    @Override
    protected void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        cursor.moveToPosition(cursor.getPosition());
        OfficeViewHolder viewHolder = (OfficeViewHolder) holder;
        viewHolder.bind(cursor);
        // A new row listener is attached on each bind and calls the listener directly, so
        // setListener must be called before any row can be tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRowClick(holder.getLayoutPosition());
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        return super.swapCursor(cursor);
    }

    public void setListener(OfficeActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOfficeViewHolder(parent, viewType);
    }

    /**
     * Looks up the row's views once. bind fills the name, count and photo for the row the cursor
     * is on.
     */
    public class OfficeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView nameText, reportedNameText, employeeCountText;
        private final ImageView callButton, spamImage, profileImage;
        private final TableLayout table;
        private final RelativeLayout dataLayout, profileLayout;

        public OfficeViewHolder(View itemView, Context context) {
            super(itemView);

            dataLayout = (RelativeLayout) itemView.findViewById(R.id.relative_home_contact_data);
            profileLayout = (RelativeLayout) itemView.findViewById(R.id.relative_home_contacts_profile);
            profileImage = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_profile);
            spamImage = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_profile_spam);
            table = (TableLayout) itemView.findViewById(R.id.tlMain);
            nameText = (TextView) itemView.findViewById(R.id.textview_home_contacts_name);
            reportedNameText = (TextView) itemView.findViewById(R.id.textview_home_contacts_name_reported);
            employeeCountText = (TextView) itemView.findViewById(R.id.textview_employee_count);
            callButton = (ImageView) itemView.findViewById(R.id.imageview_home_contacts_call);
        }

        /**
         * The name and count are cleared when their columns are empty. A total of "12" shows
         * "12 " followed by the text_employees string.
         */
        public void bind(Cursor cursor) {

            String officeName = cursor.getString(cursor.getColumnIndex("officeName"));
            String totalEmployees = cursor.getString(cursor.getColumnIndex("totalemployee"));
            if (!TextUtils.isEmpty(officeName)) {
                nameText.setText(officeName + "");
            } else {
                nameText.setText("");
            }
            if (!TextUtils.isEmpty(totalEmployees)) {
                employeeCountText.setText(totalEmployees + " " + context.getString(R.string.text_employees));
            } else {
                employeeCountText.setText("");
            }
            String photoName = "";
            // Example: an empty officePicture with a defaultPicture of "hq.png" loads the
            // thumbnail base followed by "hq.png". A non-empty officePicture is appended to the
            // base in the same way.
            if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("officePicture")))) {
                photoName = "https://cards.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("officePicture"));
            } else {
                photoName = "https://cards.example/assets/dp/thumb/" + defaultPicture;
            }
            // The photo is loaded as a circle, with the default profile drawable shown while
            // loading and on failure.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.profile_photo)
                    .error(R.drawable.profile_photo)
                    .centerCrop()
                    .circleCrop();
            Glide
                    .with(context)
                    .load(photoName)
                    .apply(options)
                    .into(profileImage);
            // Only the call button is routed through onClick. Row clicks use the listener attached
            // in bindView.
            callButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Returns early when no listener is set. The call button passes the same layout
            // position that a row tap would.
            int pos = getLayoutPosition();

            if (listener == null) {
                return;
            }
            if (view == itemView) {
                listener.onRowClick(pos);
            } else if (view == callButton) {
                listener.onCallClick(pos);
            }
        }
    }

    /**
     * Both callbacks receive the row's layout position at the moment of the tap.
     */
    public interface OfficeActionListener {
        void onRowClick(int position);

        void onCallClick(int position);
    }
}
