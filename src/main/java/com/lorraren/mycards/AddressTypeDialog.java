/*
 * Shows a bottom sheet with a list of address types and lets the user pick one, with the current
 * choice marked. setupDialog reads the "selectedType" argument, builds the options from the
 * address-type string array, and leaves out "Custom" unless custom types were allowed. A tapped
 * row becomes the only selected option, its name is written into the target TextView, the target
 * EditText gets focus, and the sheet closes. The targets and the custom flag are set through
 * setters before showing, and customAllowed is read when the list is built.
 */
package com.lorraren.mycards;

import android.app.Dialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.pojo.PojoBloodGroup;

import java.util.ArrayList;
import java.util.List;

public class AddressTypeDialog extends BottomSheetDialogFragment {

    private TextView targetText;
    private EditText targetEdit;
    /**
     * This holds one entry per listed type, and at most one entry has selected set after a tap.
     * The adapter reads this same list for its rows.
     */
    private final List<PojoBloodGroup> options = new ArrayList<>();
    private String selectedType = "";
    private boolean bizMode = false;
    /**
     * The value is read only while setupDialog builds the options, so it must be set before the
     * dialog is shown.
     */
    private boolean customAllowed = false;

    public void setTargetEdit(EditText editText) {
        targetEdit = editText;
    }

    public void setCustomAllowed(boolean customAllowed) {
        this.customAllowed = customAllowed;
    }

    public void setTargetText(TextView textView) {
        targetText = textView;
    }

    private boolean isBizMode() {
        return bizMode;
    }

    /**
     * The method returns without content when the fragment has no activity or is not added,
     * because the resources and context used below need an attached fragment.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        if (getActivity() == null || !isAdded()) {
            return;
        }
        View contentView = View.inflate(getContext(), R.layout.dialog_fragment_email_type, null);
        if (getArguments() != null) {
            selectedType = getArguments().getString("selectedType");
        }
        String[] addressTypes = getResources().getStringArray(R.array.array_addresss);
        if (isBizMode()) {
            addressTypes = getResources().getStringArray(R.array.array_biz_addresss);
        }
        for (String addressType : addressTypes) {
            // The check is case-insensitive, so "custom" or "CUSTOM" in the array is also dropped
            // unless customAllowed is true.
            if ("Custom".equalsIgnoreCase(addressType) && !customAllowed) {
                continue;
            }
            // The match ignores case and trims the argument. For example, a selectedType of " home
            // " marks the array entry "Home" as selected. A null or empty argument leaves every
            // option unselected.
            if (!TextUtils.isEmpty(selectedType) &&
                    addressType.toLowerCase().equalsIgnoreCase(selectedType.trim().toLowerCase())) {
                options.add(new PojoBloodGroup(addressType, true));
            } else {
                options.add(new PojoBloodGroup(addressType, false));
            }
        }
        TextView titleTextView = contentView.findViewById(R.id.tv_title);
        titleTextView.setText(getString(R.string.text_select_address_type));
        RecyclerView rvBloodGroup = contentView.findViewById(R.id.recyclerview_bloodgroup);
        View closeButton = contentView.findViewById(R.id.bottom_sheet_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        rvBloodGroup.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvBloodGroup.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvBloodGroup.setHasFixedSize(false);
        rvBloodGroup.setAdapter(new TypeListAdapter());
        dialog.setContentView(contentView);
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    class TypeListAdapter extends RecyclerView.Adapter<TypeListAdapter.TypeViewHolder> {

        @Override
        public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_email_type, null);
            return new TypeViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        /**
         * Colors are resolved from the activity, so binding is skipped once the fragment is
         * detached.
         */
        @Override
        public void onBindViewHolder(TypeViewHolder holder, final int position) {
            if (getActivity() == null) {
                return;
            }
            holder.labelText.setText(options.get(position).getName());
            if (options.get(position).isSelected()) {
                holder.labelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.labelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorHomeGray));
                holder.checkIcon.setVisibility(View.GONE);
            }
            // The click handler captures the position from bind time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All options are cleared before one is set, which keeps a single selection.
                    // notifyDataSetChanged then redraws the colors and check marks.
                    for (PojoBloodGroup pojoBloodGroup : options) {
                        pojoBloodGroup.setSelected(false);
                    }
                    options.get(position).setSelected(true);
                    if (getActivity() != null && targetText != null) {
                        targetText.setText(options.get(position).getName());
                    }
                    if (getActivity() != null && targetEdit != null) {
                        targetEdit.requestFocus();
                    }
                    // The sheet is dismissed only while still added, which avoids dismissing a
                    // fragment that is no longer attached.
                    if (isAdded()) {
                        dismiss();
                    }
                    notifyDataSetChanged();
                }
            });
        }

        class TypeViewHolder extends RecyclerView.ViewHolder {
            public final TextView labelText;
            public final ImageView checkIcon;

            TypeViewHolder(View itemView) {
                super(itemView);
                labelText = itemView.findViewById(R.id.textview);
                checkIcon = itemView.findViewById(R.id.imageview_selected);
            }
        }
    }
}
