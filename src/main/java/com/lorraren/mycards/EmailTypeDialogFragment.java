/*
 * Offers a bottom sheet for picking one phone type label from one of two string array resources
 * and writes the choice into a target text view. Callers configure the business-array switch, the
 * visibility of a "Custom" entry, the target view and the next field through setters. setupDialog
 * reads the first two of these when it builds the options list, so they must be set before the
 * dialog is shown. The list is built with a preselected entry: the one matching the argument
 * "selectedType", or else the first. A tap moves the single selection, updates the target, shifts
 * focus to the next field and dismisses the sheet.
 */
package com.lorraren.mycards;

import android.app.Dialog;
import android.support.annotation.NonNull;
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

public class EmailTypeDialogFragment extends BottomSheetDialogFragment {

   /**
    * Holds the options after filtering, in array order. The adapter's count and rows read this
    * list, and the selected flags drive each row's appearance.
    */
   private final List<PojoBloodGroup> options = new ArrayList<>();
   private TextView targetView;
   private EditText nextField;
   private String selectedType = "";
   /**
    * Both flags are read only while setupDialog builds the list. Changing them afterwards has no
    * effect on a dialog that is already set up.
    */
   private boolean bizMode = false, showCustom = false;

   public EmailTypeDialogFragment() {
   }

   public void setNextField(EditText nextField) {
      this.nextField = nextField;
   }

   /**
    * Controls whether an array entry equal to "Custom", ignoring case, is kept in the list.
    */
   public void setShowCustom(boolean showCustom) {
      this.showCustom = showCustom;
   }

   public void setTargetView(TextView targetView) {
      this.targetView = targetView;
   }

   private boolean isBizMode() {
      return bizMode;
   }

   /**
    * When true, setupDialog lists the business phone array instead of the default one.
    */
   public void setBizMode(boolean bizMode) {
      this.bizMode = bizMode;
   }

   @Override
   public void setupDialog(final Dialog dialog, int style) {
      super.setupDialog(dialog, style);

      // Returns before any content is inflated when the fragment has no host or manager.
      if (getActivity() == null || !isAdded() || getFragmentManager() == null) {
         return;
      }

      View contentView = View.inflate(getContext(), R.layout.dialog_fragment_email_type, null);
      if (getArguments() != null) {
         selectedType = getArguments().getString("selectedType");
      }
      // The default array is always loaded and is then replaced when business mode is on.
      String[] phones = getResources().getStringArray(R.array.array_phones_new);
      if (isBizMode()) {
         phones = getResources().getStringArray(R.array.array_biz_phones);
      }
      boolean selected = false;
      for (String phone : phones) {
         // Uses a case-insensitive check, so with showCustom false an entry spelled "CUSTOM" is
         // skipped as well.
         if ("Custom".equalsIgnoreCase(phone) && !showCustom) {
            continue;
         }
         // Trims and lowercases the argument before the case-insensitive compare. For example, "
         // Mobile" from the arguments matches an entry "mobile". A null or empty argument matches
         // nothing.
         if (!TextUtils.isEmpty(selectedType) && phone.toLowerCase().equalsIgnoreCase(selectedType.trim().toLowerCase())) {
            options.add(new PojoBloodGroup(phone, true));
            // Records that a match was found, so the first-entry fallback below is skipped.
            selected = true;
         } else options.add(new PojoBloodGroup(phone, false));
      }
      // Fall back to the first entry when nothing matched the preselected type
      if (!selected) {
         // This requires at least one entry to remain after the Custom filter; otherwise get(0)
         // throws.
         options.get(0).setSelected(true);
      }

      TextView tvTitle = contentView.findViewById(R.id.tv_title);
      tvTitle.setText(getString(R.string.text_select_phone_type));
      RecyclerView bloodGroupView = contentView.findViewById(R.id.recyclerview_bloodgroup);
      contentView.findViewById(R.id.bottom_sheet_close).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            dialog.cancel();
         }
      });

      bloodGroupView.setLayoutManager(new LinearLayoutManager(getActivity()));
      bloodGroupView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
      bloodGroupView.setHasFixedSize(false);
      bloodGroupView.setAdapter(new EmailTypeAdapter());

      // The sheet's container is reachable as the parent only after setContentView, so its
      // background can be made transparent only from this point on.
      dialog.setContentView(contentView);
      ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
   }

   class EmailTypeAdapter extends RecyclerView.Adapter<EmailTypeAdapter.EmailTypeViewHolder> {

      @NonNull
      @Override
      public EmailTypeViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
         return createItemView(parent, viewType);
      }

      @Override
      public void onBindViewHolder(@NonNull EmailTypeViewHolder holder, int position) {
         bindItem(holder, position);
      }

      @NonNull
      public EmailTypeViewHolder createItemView(@NonNull final ViewGroup parent, int viewType) {
         final View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_email_type, null);
         return new EmailTypeViewHolder(contentView);
      }

      @Override
      public int getItemCount() {
         return options.size();
      }

      public void bindItem(final EmailTypeViewHolder holder, final int position) {
         final PojoBloodGroup pojoi = options.get(position);
         holder.label.setText(pojoi.getName());

         if (pojoi.isSelected()) {
            holder.label.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            holder.selectedIcon.setVisibility(View.VISIBLE);
         } else {
            holder.label.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorHomeGray));
            holder.selectedIcon.setVisibility(View.GONE);
         }

         // The position is fixed at bind time. It stays valid because the adapter never resizes
         // options.
         holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Clears every flag before setting one, so at most one entry is selected.
               for (PojoBloodGroup bg : options) {
                  bg.setSelected(false);
               }
               options.get(position).setSelected(true);
               if (getActivity() != null && targetView != null) {
                  targetView.setText(options.get(position).getName());
               }
               // Focus moves only when a next field was supplied and the fragment still has a
               // host.
               if (getActivity() != null && nextField != null) {
                  nextField.requestFocus();
               }
               if (isAdded()) {
                  dismiss();
               }
               // Rebinds every row so that the check mark and accent colour follow the new
               // selection.
               notifyDataSetChanged();
            }
         });
      }

      class EmailTypeViewHolder extends RecyclerView.ViewHolder {

         public final TextView label;

         public final ImageView selectedIcon;

         EmailTypeViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.textview);
            selectedIcon = itemView.findViewById(R.id.imageview_selected);
         }
      }
   }

}
