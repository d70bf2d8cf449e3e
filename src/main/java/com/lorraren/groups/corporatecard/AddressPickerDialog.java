/*
 * Shows a bottom sheet that lists addresses other than the current one, and reports the tapped
 * address to ActivityAddEditCorporateCard when that is the host activity. The caller stores the
 * list, the selected index and the keepLast flag through the setters before the sheet is set up.
 * setupDialog then trims the list and fills the ListView through AddressAdapter. A tapped row is
 * turned back into an index of the untrimmed list before selectAddress is called and the sheet is
 * dismissed.
 */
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

public class AddressPickerDialog extends BottomSheetDialogFragment {

    private ArrayList<String> addresses = new ArrayList<>();
    /**
     * Index of the current address in the list given to setAddresses. It must be a valid index
     * before the sheet is set up, because setupDialog removes that entry.
     */
    private int selectedIndex = -1;
    private boolean keepLast = false;

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sheet_phone, null);

        ImageView close = (ImageView) contentView.findViewById(R.id.bottom_sheet_close);
        TextView title = (TextView) contentView.findViewById(R.id.tv_title);

        title.setText("Select Address");

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The order of removal matters: the selected entry goes first, then the last of what
        // remains. With [A, B, C] and keepLast false, selectedIndex 0 leaves [B] and selectedIndex
        // 2 leaves [A]. The list is the same object stored by setAddresses, so the caller's list
        // shrinks too.
        addresses.remove(selectedIndex);
        if (!isKeepLast()) {
            addresses.remove(addresses.size() - 1);
        }

        ListView mobileList = (ListView) contentView.findViewById(R.id.mobile_list);
        mobileList.setAdapter(new AddressAdapter());
        // Example: original [A, B, C, D] with selectedIndex 1 and keepLast false shows [A, C].
        // Tapping row 1 gives 1 + 1 = 2, the original index of C, while row 0 stays 0.
        mobileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Map back to the original list index, skipping the removed selected entry
                position = selectedIndex <= position ? (position + 1) : position;
                if (getActivity() != null && (getActivity() instanceof ActivityAddEditCorporateCard)) {
                    ((ActivityAddEditCorporateCard) getActivity()).selectAddress(position);
                }
                dialog.dismiss();
            }
        });

        // The inflated view has no parent until setContentView places it in the sheet container,
        // so the transparent background can only be set after this call.
        dialog.setContentView(contentView);
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    public void setAddresses(ArrayList<String> addresses) {
        this.addresses = addresses;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public boolean isKeepLast() {
        return keepLast;
    }

    public void setKeepLast(boolean keepLast) {
        this.keepLast = keepLast;
    }

    private class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return addresses != null ? addresses.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row instead of reusing convertView, and hides the selection
            // image so the row shows only the address text.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_email_type, parent, false);
            View imageView = view.findViewById(R.id.imageview_selected);
            imageView.setVisibility(View.GONE);
            TextView textView = (TextView) view.findViewById(R.id.textview);
            textView.setText(addresses.get(position));
            return view;
        }
    }
}
