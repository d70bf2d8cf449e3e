/*
 * Binds brand rows from a database cursor into RecyclerView cards that show office name, company,
 * a joined address, a circular picture and an optional call button. The CursorRecyclerAdapter base
 * supplies the context and calls bindView with the cursor for each row. onCreateViewHolder
 * inflates the row layout into a BrandViewHolder. That holder's bind reads named columns, and its
 * onClick reports the tapped row's layout position to the OnBrandActionListener given at
 * construction. Card taps and call-button taps go to separate listener methods, so the listener
 * decides what each position means for its own data.
 */
package com.lorraren.searchsharkid;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;

public class BrandCursorAdapter extends CursorRecyclerAdapter {
    /**
     * All holders share this one listener, and it receives only a position, never the cursor row
     * itself.
     */
    private final OnBrandActionListener listener;

    public BrandCursorAdapter(Context context, Cursor cursor, OnBrandActionListener listener) {
        super(context, cursor);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_search_lorraren_brand_row, parent, false);
        return new BrandViewHolder(view);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // The cast holds because onCreateViewHolder only ever creates BrandViewHolder instances.
        BrandViewHolder brandHolder = (BrandViewHolder) viewHolder;
        cursor.moveToPosition(cursor.getPosition());
        brandHolder.bind(cursor);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any animation still running on the row view as it leaves the screen, so the view
        // is not reused mid-animation when recycled.
        holder.itemView.clearAnimation();
    }

    /**
     * Positions passed here are RecyclerView layout positions; the implementer maps them back to
     * its own data, for example by moving its cursor to that position.
     */
    public interface OnBrandActionListener {
        void onItemClick(int position);

        void onCallClick(int position);
    }

    /**
     * Looks the row's views up once when the holder is created, so bind does not search the layout
     * on every scroll.
     */
    public class BrandViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameText;
        final TextView companyText;
        final TextView addressText;
        final ImageView pictureView;
        final CardView cardView;
        final ImageView callButton;

        public BrandViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.textview_name_brand);
            companyText = itemView.findViewById(R.id.textview_name_company);
            addressText = itemView.findViewById(R.id.textview_brand_address);
            pictureView = itemView.findViewById(R.id.imageview_profilepic_brand);
            cardView = itemView.findViewById(R.id.brand_relativemain);
            callButton = itemView.findViewById(R.id.imageview_brand_call);
        }

        /**
         * With a null cursor only the card click is attached. Otherwise the cursor must already
         * sit on the row to show, and every column named below must exist in it.
         */
        public void bind(Cursor cursor) {
            if (cursor != null) {
                nameText.setText(cursor.getString(cursor.getColumnIndex("officeName")));
                companyText.setText(cursor.getString(cursor.getColumnIndex("companyname")));
                // Join the non-empty address parts with " ,"
                String address = "";
                // The first field is taken as-is whenever it is non-null, even if empty. A later
                // field replaces the address if nothing non-empty came before, and is otherwise
                // appended only when non-empty. Example: building "12", landMark null, street "",
                // area "Park", city "Pune", rest null gives "12 ,Park ,Pune".
                if (cursor.getString(cursor.getColumnIndex("buildingNameNumber")) != null) {
                    if (TextUtils.isEmpty(address)) {
                        address += cursor.getString(cursor.getColumnIndex("buildingNameNumber"));
                    }
                }
                if (cursor.getString(cursor.getColumnIndex("landMark")) != null) {
                    if (TextUtils.isEmpty(address))
                        address = cursor.getString(cursor.getColumnIndex("landMark"));
                    else {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("landMark")))) {
                            address = address + " ," + cursor.getString(cursor.getColumnIndex("landMark"));
                        }

                    }
                }
                if (cursor.getString(cursor.getColumnIndex("street")) != null) {
                    if (TextUtils.isEmpty(address))
                        address = cursor.getString(cursor.getColumnIndex("street"));
                    else {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("street")))) {
                            address = address + " ," + cursor.getString(cursor.getColumnIndex("street"));
                        }

                    }
                }
                if (cursor.getString(cursor.getColumnIndex("area")) != null) {
                    if (TextUtils.isEmpty(address))
                        address = cursor.getString(cursor.getColumnIndex("area"));
                    else {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("area")))) {
                            address = address + " ," + cursor.getString(cursor.getColumnIndex("area"));
                        }
                    }
                }
                if (cursor.getString(cursor.getColumnIndex("city")) != null) {

                    if (TextUtils.isEmpty(address))
                        address = cursor.getString(cursor.getColumnIndex("city"));
                    else {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("city")))) {
                            address = address + " ," + cursor.getString(cursor.getColumnIndex("city"));
                        }
                    }
                }
                if (cursor.getString(cursor.getColumnIndex("pincode")) != null) {
                    if (TextUtils.isEmpty(address))
                        address = cursor.getString(cursor.getColumnIndex("pincode"));
                    else {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pincode")))) {
                            address = address + " ," + cursor.getString(cursor.getColumnIndex("pincode"));
                        }
                    }
                }
                if (cursor.getString(cursor.getColumnIndex("state")) != null) {
                    if (TextUtils.isEmpty(address))
                        address = cursor.getString(cursor.getColumnIndex("state"));
                    else {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("state")))) {
                            address = address + " ," + cursor.getString(cursor.getColumnIndex("state"));
                        }
                    }
                }
                if (cursor.getString(cursor.getColumnIndex("country")) != null) {
                    if (TextUtils.isEmpty(address))
                        address = cursor.getString(cursor.getColumnIndex("country"));
                    else {
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("country")))) {
                            address = address + " ," + cursor.getString(cursor.getColumnIndex("country"));
                        }
                    }
                }

                // Relative picture paths point at the thumbnail host
                String pictureUrl = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))
                        ? (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")
                        ? cursor.getString(cursor.getColumnIndex("pictureurl"))
                        : "https://cdn.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl")))
                        : "";

                // The profile drawable shows while loading and on error. DATA disk caching keeps
                // the fetched original data, and centerCrop followed by circleCrop fills the view
                // before clipping it to a circle.
                RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.profile_photo)
                        .error(R.drawable.profile_photo).centerCrop().circleCrop();

                // pictureUrl is the column value used whole when it starts with "http"; a value
                // such as "p.png" is appended to the thumbnail host, and an empty column gives "".
                // Loading into pictureView on each bind replaces whatever request a recycled
                // holder had.
                Glide.with(context)
                        .load(pictureUrl)
                        .apply(options)
                        .into(pictureView);

                // Set even when the result is "", so a recycled holder never keeps the previous
                // row's address.
                addressText.setText(address);

                // The call button is shown only for rows with a non-empty landline number. GONE removes
                // it from the layout instead of leaving blank space.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("landlineNumber")))) {
                    callButton.setVisibility(View.VISIBLE);
                } else
                    callButton.setVisibility(View.GONE);

                // The listener is attached whether or not the button is visible; a GONE button
                // receives no taps.
                callButton.setOnClickListener(this);
            }
            // Attached even when the cursor is null, so card taps still report a position.
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Read at tap time, so the position reflects the current layout rather than the one at
            // bind. The two checks are separate, and each tap matches at most one of the two
            // views.
            int position = getLayoutPosition();
            if (v == cardView) {
                listener.onItemClick(position);
            }
            if (v == callButton) {
                listener.onCallClick(position);
            }
        }
    }
}
