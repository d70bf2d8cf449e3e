/*
 * Shows a bottom sheet listing the choices from a string array resource and hands the tapped label
 * to the hosting activity instead of to a view. setupDialog reads two arguments: "selectedType",
 * which marks the matching row, and "linkType", which decides which host callback runs. A tap
 * first dismisses the sheet and then calls the host. The call goes to the Facebook-specific method
 * when linkType is "facebook" in any letter case, and to the general social method otherwise.
 * Three host activity types are recognised, and a tap inside any other host only closes the sheet.
 * Tapping does not change the selected flags.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.pojo.PojoBloodGroup;
import com.lorraren.registrationnew.ActivityRegistrationNew;

import java.util.ArrayList;
import java.util.List;

public class SocialTypeDialogFragment extends BottomSheetDialogFragment {

   /**
    * Built in setupDialog in array order. The adapter reads it for the row count and labels, and
    * the selected flags decide only the initial look of each row.
    */
   private final List<PojoBloodGroup> options = new ArrayList<>();
   /**
    * Both values are overwritten from the arguments whenever arguments exist. selectedType decides
    * the marked row, and linkType decides which callback a tap triggers.
    */
   private String selectedType = "", linkType = "";

   public SocialTypeDialogFragment() {
   }

   @Override
   public void setupDialog(final Dialog dialog, int style) {
      super.setupDialog(dialog, style);

      // Leaves the dialog empty by returning early when the fragment is not attached to a host.
      if (getActivity() == null || !isAdded() || getFragmentManager() == null) {
         return;
      }

      View contentView = View.inflate(getContext(), R.layout.dialog_fragment_email_type, null);
      if (getArguments() != null) {
         selectedType = getArguments().getString("selectedType");
         linkType = getArguments().getString("linkType");
      }
      String[] phones = getResources().getStringArray(R.array.array_social_auto_manual);
      for (String phone : phones) {
         // Case is ignored and the argument is trimmed. For example, " Auto" from the arguments
         // marks an entry "auto". A null or empty value marks no row.
         if (!TextUtils.isEmpty(selectedType) && phone.toLowerCase().equalsIgnoreCase(selectedType.trim().toLowerCase())) {
            options.add(new PojoBloodGroup(phone, true));
         } else options.add(new PojoBloodGroup(phone, false));
      }

      TextView tvTitle = contentView.findViewById(R.id.tv_title);
      tvTitle.setText(getString(R.string.select_type_social));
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
      bloodGroupView.setAdapter(new SocialTypeAdapter());

      // The sheet container becomes the content's parent only after setContentView, so its
      // background can be made transparent only after this call.
      dialog.setContentView(contentView);
      ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
   }

   class SocialTypeAdapter extends RecyclerView.Adapter<SocialTypeAdapter.SocialTypeViewHolder> {

      @NonNull
      @Override
      public SocialTypeViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
         return createItemView(parent, viewType);
      }

      @Override
      public void onBindViewHolder(@NonNull SocialTypeViewHolder holder, int position) {
         bindItem(holder, position);
      }

      @NonNull
      public SocialTypeViewHolder createItemView(@NonNull final ViewGroup parent, int viewType) {
         final View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_email_type, null);
         return new SocialTypeViewHolder(contentView);
      }

      @Override
      public int getItemCount() {
         return options.size();
      }

      public void bindItem(final SocialTypeViewHolder holder, final int position) {
         final PojoBloodGroup pojoi = options.get(position);
         holder.label.setText(pojoi.getName());

         if (pojoi.isSelected()) {
            holder.label.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            holder.selectedIcon.setVisibility(View.VISIBLE);
         } else {
            holder.label.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorHomeGray));
            holder.selectedIcon.setVisibility(View.GONE);
         }

         // The listener keeps the bind-time position. The adapter never changes options, so the
         // index stays valid when the tap arrives.
         holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Dismisses first. The host callback below still runs in the same click, provided
               // getActivity is not null.
               if (isAdded()) {
                  dismiss();
               }
               if (getActivity() != null) {
                  // Any linkType other than "facebook" in some letter case, including an empty
                  // one, takes the else branch.
                  if (linkType.equalsIgnoreCase("facebook")) {
                     // Each host type has its own method name for the same choice.
                     // ActivityAddBizCard receives a request method rather than a selection
                     // callback.
                     if (getActivity() instanceof ActivityEditPersonalCard) {
                        ((ActivityEditPersonalCard) getActivity()).onFacebookLinkTypeSelected(options.get(position).getName());
                     } else if (getActivity() instanceof ActivityAddBizCard) {
                        ((ActivityAddBizCard) getActivity()).requestFacebookLink(options.get(position).getName());
                     } else if (getActivity() instanceof ActivityRegistrationNew) {
                        ((ActivityRegistrationNew) getActivity()).onFacebookLinkTypeSelected(options.get(position).getName());
                     }

                  } else {
                     // This branch passes the same label, but to the general social-link handlers.
                     // For ActivityAddBizCard the call goes to requestTwitterLink.
                     if (getActivity() instanceof ActivityEditPersonalCard) {
                        ((ActivityEditPersonalCard) getActivity()).onSocialLinkTypeSelected(options.get(position).getName());
                     } else if (getActivity() instanceof ActivityAddBizCard) {
                        ((ActivityAddBizCard) getActivity()).requestTwitterLink(options.get(position).getName());
                     } else if (getActivity() instanceof ActivityRegistrationNew) {
                        ((ActivityRegistrationNew) getActivity()).onSocialLinkTypeSelected(options.get(position).getName());
                     }
                  }
               }
            }
         });
      }

      class SocialTypeViewHolder extends RecyclerView.ViewHolder {

         public final TextView label;

         public final ImageView selectedIcon;

         /**
          * Looks up the label and the check-mark icon once per row, so that binding does not
          * repeat findViewById.
          */
         SocialTypeViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.textview);
            selectedIcon = itemView.findViewById(R.id.imageview_selected);
         }
      }
   }

}
