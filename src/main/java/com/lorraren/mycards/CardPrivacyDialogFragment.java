/*
 * Presents a bottom sheet listing the card visibility choices from a string array resource and
 * lets the user pick exactly one. setupDialog takes a preselected label from the arguments under
 * "selectedEmailType" and fills the options list, flagging a matching entry. It then attaches the
 * inner adapter, which draws rows from that list. A tap marks the tapped entry alone as selected,
 * writes its text to the target view, moves focus to the next field if one is held, and dismisses
 * the sheet.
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

public class CardPrivacyDialogFragment extends BottomSheetDialogFragment {

   /**
    * Built once in setupDialog from the resource array, in the same order. The adapter's count and
    * rows come straight from this list, and the selected flags decide each row's colour and icon.
    */
   private final List<PojoBloodGroup> options = new ArrayList<>();
   /**
    * The text view that shows the chosen label. If it is null, a tap still updates the selection
    * and closes the sheet.
    */
   private TextView targetView;
   private EditText nextField;
   /**
    * Overwritten from the arguments when there are any. A missing key yields null, and
    * TextUtils.isEmpty then skips preselection just as it does for an empty value.
    */
   private String selectedType = "";
   private boolean ready = false;

   public CardPrivacyDialogFragment() {
   }

   public void setTargetView(TextView targetView) {
      this.targetView = targetView;
   }

   @Override
   public void setupDialog(final Dialog dialog, int style) {
      super.setupDialog(dialog, style);

      // If the fragment is not attached, the method returns before setting any content, and the
      // dialog stays empty.
      if (getActivity() == null || !isAdded() || getFragmentManager() == null) {
         return;
      }

      View contentView = View.inflate(getContext(), R.layout.dialog_fragment_email_type, null);
      if (getArguments() != null) {
         selectedType = getArguments().getString("selectedEmailType");
      }
      String[] emails = getResources().getStringArray(R.array.card_visibility);
      for (String email : emails) {
         // The comparison is case-insensitive and trims only the argument. For example, "public "
         // from the arguments would flag an entry "Public".
         if (!TextUtils.isEmpty(selectedType) && email.toLowerCase().equalsIgnoreCase(selectedType.trim().toLowerCase())) {
            options.add(new PojoBloodGroup(email, true));
         } else options.add(new PojoBloodGroup(email, false));
      }

      TextView tvTitle = contentView.findViewById(R.id.tv_title);
      tvTitle.setText(getString(R.string.card_privacy));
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
      bloodGroupView.setAdapter(new CardPrivacyAdapter());

      // The parent view exists only after setContentView, so clearing the sheet container's
      // background must come after this line.
      dialog.setContentView(contentView);
      ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
   }

   class CardPrivacyAdapter extends RecyclerView.Adapter<CardPrivacyAdapter.CardPrivacyViewHolder> {

      @NonNull
      @Override
      public CardPrivacyViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
         return createItemView(parent, viewType);
      }

      @Override
      public void onBindViewHolder(@NonNull CardPrivacyViewHolder holder, int position) {
         bindItem(holder, position);
      }

      @NonNull
      public CardPrivacyViewHolder createItemView(@NonNull final ViewGroup parent, int viewType) {
         final View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_email_type, null);
         return new CardPrivacyViewHolder(contentView);
      }

      @Override
      public int getItemCount() {
         return options.size();
      }

      public void bindItem(final CardPrivacyViewHolder holder, final int position) {
         final PojoBloodGroup pojoi = options.get(position);
         holder.label.setText(pojoi.getName());

         if (pojoi.isSelected()) {
            holder.label.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            holder.selectedIcon.setVisibility(View.VISIBLE);
         } else {
            holder.label.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorHomeGray));
            holder.selectedIcon.setVisibility(View.GONE);
         }

         // The listener keeps the position from this bind. Because the adapter never changes the
         // list's size, that index remains in range.
         holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Resets every entry first, so only the tapped entry ends up flagged.
               for (PojoBloodGroup bg : options) {
                  bg.setSelected(false);
               }
               options.get(position).setSelected(true);
               if (getActivity() != null && targetView != null) {
                  targetView.setText(options.get(position).getName());
               }
               // Focus moves only when a next field is held and the fragment still has a host.
               if (getActivity() != null && nextField != null) {
                  nextField.requestFocus();
               }
               if (isAdded()) {
                  dismiss();
               }
               // Refreshes all rows so that the previous selection loses its accent colour and
               // icon.
               notifyDataSetChanged();
            }
         });
      }

      class CardPrivacyViewHolder extends RecyclerView.ViewHolder {

         public final TextView label;

         public final ImageView selectedIcon;

         CardPrivacyViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.textview);
            selectedIcon = itemView.findViewById(R.id.imageview_selected);
         }
      }
   }

}
