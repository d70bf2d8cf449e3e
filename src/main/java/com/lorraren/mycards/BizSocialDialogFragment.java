/*
 * Shows a bottom sheet that offers the entries of a string array resource as single-choice options
 * and writes the chosen label into a caller-supplied text view. setupDialog reads an optional
 * preselected label from the arguments and builds the options list from the array, marking the row
 * whose text matches. Only after the list is built does it attach the inner adapter, which reads
 * that same list. Tapping a row moves the selection flag to that row, copies its label to the
 * target view and dismisses the sheet.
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

public class BizSocialDialogFragment extends BottomSheetDialogFragment {

   /**
    * Holds one entry per array item, in array order. The adapter reads this list directly, so it
    * must be filled before the adapter is attached, and each entry's selected flag decides how its
    * row is drawn.
    */
   private final List<PojoBloodGroup> options = new ArrayList<>();
   /**
    * Receives the tapped label. If it is left null, a tap only updates the list and closes the
    * sheet.
    */
   private TextView targetView;
   private EditText nextField;
   /**
    * Holds the label to preselect and is replaced by the argument value, which is null when the
    * key is absent. TextUtils.isEmpty treats null and empty alike, so in either case no row is
    * marked.
    */
   private String selectedType = "";

   public BizSocialDialogFragment() {
   }

   public void setTargetView(TextView targetView) {
      this.targetView = targetView;
   }

   public void setNextField(EditText nextField) {
      this.nextField = nextField;
   }

   @Override
   public void setupDialog(final Dialog dialog, int style) {
      super.setupDialog(dialog, style);

      // Returns before inflating anything when the fragment has no host or manager, so the dialog
      // is left without content.
      if (getActivity() == null || !isAdded() || getFragmentManager() == null) {
         return;
      }

      View contentView = View.inflate(getContext(), R.layout.dialog_fragment_email_type, null);
      if (getArguments() != null) {
         selectedType = getArguments().getString("selectedType");
      }
      String[] social = getResources().getStringArray(R.array.array_bizcard_social);
      for (String link : social) {
         // The match ignores case and any spaces around the argument. For example, an argument of
         // " Abc " marks an array entry "ABC".
         if (!TextUtils.isEmpty(selectedType) && link.toLowerCase().equalsIgnoreCase(selectedType.trim().toLowerCase())) {
            options.add(new PojoBloodGroup(link, true));
         } else options.add(new PojoBloodGroup(link, false));
      }

      TextView tvTitle = contentView.findViewById(R.id.tv_title);
      tvTitle.setText(getString(R.string.text_select_social_links_type));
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
      bloodGroupView.setAdapter(new BizSocialAdapter());

      // The bottom sheet's container becomes the content's parent only once setContentView has
      // run, so its background can be cleared only after this call. Clearing it lets the layout's
      // own background show through.
      dialog.setContentView(contentView);
      ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
   }

   class BizSocialAdapter extends RecyclerView.Adapter<BizSocialAdapter.BizSocialViewHolder> {

      @NonNull
      @Override
      public BizSocialViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
         return createItemView(parent, viewType);
      }

      @Override
      public void onBindViewHolder(@NonNull BizSocialViewHolder holder, int position) {
         bindItem(holder, position);
      }

      @NonNull
      public BizSocialViewHolder createItemView(@NonNull final ViewGroup parent, int viewType) {
         // The row is inflated without a parent, so the layout params on the item XML's root are
         // not applied.
         final View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_email_type, null);
         return new BizSocialViewHolder(contentView);
      }

      @Override
      public int getItemCount() {
         return options.size();
      }

      public void bindItem(final BizSocialViewHolder holder, final int position) {
         final PojoBloodGroup pojoi = options.get(position);
         holder.label.setText(pojoi.getName());

         if (pojoi.isSelected()) {
            holder.label.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            holder.selectedIcon.setVisibility(View.VISIBLE);
         } else {
            holder.label.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorHomeGray));
            holder.selectedIcon.setVisibility(View.GONE);
         }

         // The position is captured at bind time. This adapter never adds or removes entries, so
         // the captured value stays a valid index into options.
         holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Every flag is cleared before one is set, which keeps at most one row selected.
               for (PojoBloodGroup bg : options) {
                  bg.setSelected(false);
               }
               options.get(position).setSelected(true);
               if (getActivity() != null && targetView != null) {
                  targetView.setText(options.get(position).getName());
               }
               if (isAdded()) {
                  dismiss();
               }
               // Rebinds every row so that the check mark and accent colour move from the old row
               // to the tapped one.
               notifyDataSetChanged();
            }
         });
      }

      class BizSocialViewHolder extends RecyclerView.ViewHolder {

         public final TextView label;

         public final ImageView selectedIcon;

         BizSocialViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.textview);
            selectedIcon = itemView.findViewById(R.id.imageview_selected);
         }
      }
   }

}
