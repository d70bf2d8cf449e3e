/*
 * Shows a bottom sheet list of email types and returns the user's pick to a caller-supplied view.
 * setupDialog takes the current type from the "selectedEmailType" argument. It fills the options
 * from the email array, or from the business email array when setBizMode(true) was called, and
 * drops any "Custom" entry unless customAllowed is set. Tapping a row keeps that row as the only
 * selected option, copies its name into the target TextView, focuses the target EditText if one
 * was given, and dismisses the sheet. The setters are read during setupDialog and on click, so
 * they must be called before show.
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

public class EmailTypeDialog extends BottomSheetDialogFragment {

    private TextView targetText;
    private EditText targetEdit;
    /**
     * The options are filled once in setupDialog and read by EmailTypeAdapter for both its count
     * and its rows.
     */
    private final List<PojoBloodGroup> options = new ArrayList<>();
    private String selectedEmailType = "";
    /**
     * This selects the business email list instead of the normal one. It only takes effect if set
     * before setupDialog runs.
     */
    private boolean bizMode = false;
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

    public void setBizMode(boolean bizMode) {
        this.bizMode = bizMode;
    }

    /**
     * Nothing is built unless the fragment is attached, since getResources and getContext below
     * need an activity.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        if (getActivity() == null || !isAdded()) {
            return;
        }
        View contentView = View.inflate(getContext(), R.layout.dialog_fragment_email_type, null);
        if (getArguments() != null) {
            selectedEmailType = getArguments().getString("selectedEmailType");
        }
        String[] emailTypes = getResources().getStringArray(R.array.array_email);
        if (isBizMode()) {
            emailTypes = getResources().getStringArray(R.array.array_biz_emails);
        }
        for (String emailType : emailTypes) {
            // "Custom" is matched without regard to case and is skipped unless customAllowed was
            // set to true.
            if ("Custom".equalsIgnoreCase(emailType) && !customAllowed) {
                continue;
            }
            // The preselected entry is found by a trimmed, case-insensitive match. For example,
            // "WORK " selects "Work". With an empty or missing argument, no row starts selected.
            if (!TextUtils.isEmpty(selectedEmailType) &&
                    emailType.toLowerCase().equalsIgnoreCase(selectedEmailType.trim().toLowerCase())) {
                options.add(new PojoBloodGroup(emailType, true));
            } else {
                options.add(new PojoBloodGroup(emailType, false));
            }
        }
        TextView titleTextView = contentView.findViewById(R.id.tv_title);
        titleTextView.setText(getString(R.string.text_select_email_type));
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
        rvBloodGroup.setAdapter(new EmailTypeAdapter());
        dialog.setContentView(contentView);
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    class EmailTypeAdapter extends RecyclerView.Adapter<EmailTypeAdapter.EmailTypeViewHolder> {

        @Override
        public EmailTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_email_type, null);
            return new EmailTypeViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        /**
         * The selected row uses the accent color and shows the check icon. Every other row uses
         * gray and hides the icon.
         */
        @Override
        public void onBindViewHolder(EmailTypeViewHolder holder, final int position) {
            holder.labelText.setText(options.get(position).getName());
            if (options.get(position).isSelected()) {
                holder.labelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.labelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorHomeGray));
                holder.checkIcon.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deselecting every option before marking the tapped one means exactly one
                    // option is selected after a tap.
                    for (PojoBloodGroup pojoBloodGroup : options) {
                        pojoBloodGroup.setSelected(false);
                    }
                    options.get(position).setSelected(true);
                    // The target text is set before dismissing, so the caller's view has the
                    // chosen name even though the sheet closes right away.
                    if (getActivity() != null && targetText != null) {
                        targetText.setText(options.get(position).getName());
                    }
                    if (getActivity() != null && targetEdit != null) {
                        targetEdit.requestFocus();
                    }
                    // Dismissing is skipped if the fragment is no longer added.
                    // notifyDataSetChanged still refreshes the rows.
                    if (isAdded()) {
                        dismiss();
                    }
                    notifyDataSetChanged();
                }
            });
        }

        class EmailTypeViewHolder extends RecyclerView.ViewHolder {
            public final TextView labelText;
            public final ImageView checkIcon;

            EmailTypeViewHolder(View itemView) {
                super(itemView);
                labelText = itemView.findViewById(R.id.textview);
                checkIcon = itemView.findViewById(R.id.imageview_selected);
            }
        }
    }
}
