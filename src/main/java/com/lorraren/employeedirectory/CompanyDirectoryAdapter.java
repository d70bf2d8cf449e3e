/*
 * Binds each company row of a cursor to a list item showing a round picture, the company name and
 * an employee count, and gives one-letter section titles for an index. swapCursor stores the new
 * cursor in sectionCursor before handing it to the base adapter, and getSectionTitle later moves
 * that cursor to the asked position and reads the same "companyname" column that binding shows. A
 * tap anywhere on a row reaches the listener set through setClickListener as the row's layout
 * position.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ContactInfoHelper;

public class CompanyDirectoryAdapter extends CursorRecyclerAdapter implements ContactInfoHelper.SectionTitleProvider {
    /**
     * Same cursor object the base adapter holds, kept here so getSectionTitle can reach it; it is
     * only assigned in swapCursor, so section titles need a swap to have happened first.
     */
    private Cursor sectionCursor;
    private OnItemClickListener clickListener;

    public CompanyDirectoryAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.compnay_directory_list_row, parent, false);
            return new CompanyViewHolder(view);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
            CompanyViewHolder holder = (CompanyViewHolder) viewHolder;
            // Moves the cursor to the position it already reports, then lets the holder read all
            // columns from that row.
            cursor.moveToPosition(cursor.getPosition());
            holder.bind(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Stored before calling the base class so the section lookup and the list always read the
        // same cursor, including when a null cursor is swapped in.
        this.sectionCursor = cursor;
        return super.swapCursor(cursor);
    }

    @Override
    public String getSectionTitle(int position) {
        String line1 = "";
        String line2 = "";

        // Repositions the shared cursor, takes the first character of "companyname" and
        // title-cases it; for "acme" the result is AppUtils.toTitleCase("a"), and an empty or null
        // name yields toTitleCase("").
        sectionCursor.moveToPosition(position);
        if (!TextUtils.isEmpty(sectionCursor.getString(sectionCursor.getColumnIndex("companyname")))) {
            if (!TextUtils.isEmpty(sectionCursor.getString(sectionCursor.getColumnIndex("companyname")))) {
                line1 = sectionCursor.getString(sectionCursor.getColumnIndex("companyname")).substring(0, 1);
            }

            if (!TextUtils.isEmpty(line1)) {
                line2 = line1.substring(0, 1);
            }
        }

        return AppUtils.toTitleCase(line2);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any running animation on a view leaving the screen so it is not still playing when
        // the holder is recycled for another row.
        holder.itemView.clearAnimation();
    }

    /**
     * Holds the three views of one row and listens for taps on the whole row view.
     */
    private class CompanyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView pictureView;
        final TextView nameView;
        final TextView totalEmployeesView;

        private CompanyViewHolder(View view) {
            super(view);
            pictureView = (ImageView) view.findViewById(R.id.imageview_company_picture);
            nameView = (TextView) view.findViewById(R.id.textview_company_name);
            totalEmployeesView = (TextView) view.findViewById(R.id.textview_total_employees);
            view.setOnClickListener(this);
        }

        public void bind(Cursor cursor) {
            if(cursor != null) {
                // Relative picture names are resolved against the thumbnail host
                String url = "";
                // url stays empty when the column is empty; values starting with "http" are used
                // as is, any other value is appended to the fixed thumbnail base address.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyPicture")))) {
                    if (cursor.getString(cursor.getColumnIndex("companyPicture")).startsWith("http")) {
                        url = cursor.getString(cursor.getColumnIndex("companyPicture"));
                    } else {
                        url = "https://media.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("companyPicture"));
                    }
                }

                // An empty url still goes to Glide, so the profile_photo drawable stands in as
                // placeholder and on load failure; the image is cropped to a circle.
                RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).centerCrop().circleCrop();
                Glide.with(context).load(url).apply(options).into(pictureView);

                String company = cursor.getString(cursor.getColumnIndex("companyname"));
                nameView.setText(AppUtils.primaryHtml(context, company));

                // The raw count string is joined directly to the text_total_employee string before
                // gray styling, so any spacing must come from that string resource.
                String connection = String.valueOf(cursor.getString(cursor.getColumnIndex("companyTotalEmployee")) + context.getString(R.string.text_total_employee));
                totalEmployeesView.setText(AppUtils.grayHtml(context, connection));
            }
        }

        @Override
        public void onClick(View v) {
            if (CompanyDirectoryAdapter.this.clickListener != null) {
                // Layout position is read at tap time, so it matches the row as currently laid out
                // rather than when the holder was bound.
                clickListener.onItemClick(getLayoutPosition());
            }
        }
    }

    public void setClickListener(OnItemClickListener itemclickListener) {
        this.clickListener = itemclickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    @Override
    public int getItemViewType(int i) {
        // Every row uses the same layout, so one view type covers the whole list.
        return 0;
    }
}
