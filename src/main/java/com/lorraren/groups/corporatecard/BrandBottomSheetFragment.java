package com.lorraren.groups.corporatecard;

import android.app.Dialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorraren.R;

import java.util.ArrayList;

/**
 * Bottom sheet listing brand names. A tap reports the row position to the host activity and closes
 * the sheet.
 */
public class BrandBottomSheetFragment extends BottomSheetDialogFragment {

    private ArrayList<String> brands = new ArrayList<>();

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sheet_phone, null);
        ImageView closeImageView = (ImageView) contentView.findViewById(R.id.bottom_sheet_close);
        TextView textViewTitle = (TextView) contentView.findViewById(R.id.tv_title);
        textViewTitle.setText("Brands");
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ListView mobileListView = (ListView) contentView.findViewById(R.id.mobile_list);
        BrandAdapter mobileAdapter = new BrandAdapter();
        mobileListView.setAdapter(mobileAdapter);
        mobileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is passed on unchanged, so it indexes the list given to setBrands.
                // The host must keep that list in the same order. Under any other host activity, a
                // tap only dismisses the sheet.
                if (getActivity() != null && getActivity() instanceof ActivityAddEditCorporateCard) {
                    ((ActivityAddEditCorporateCard) getActivity()).onBrandSelected(position);
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(contentView);
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * Call before the sheet is shown. Only the reference is stored, and the adapter reads this
     * list on every getCount and getView.
     */
    public void setBrands(ArrayList<String> brands) {
        this.brands = brands;
    }

    private class BrandAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return brands.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_email_type, viewGroup, false);
            // The shared row layout has a selection tick. It is hidden because this list has no
            // selected state.
            itemView.findViewById(R.id.imageview_selected).setVisibility(View.GONE);
            TextView textView = (TextView) itemView.findViewById(R.id.textview);
            textView.setText(brands.get(position));
            return itemView;
        }
    }
}
