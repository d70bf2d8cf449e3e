/*
 * Shows a bottom sheet with a four-column grid of blood groups passed in through the "bloodgroup"
 * argument and lets the user pick at most one. setupDialog builds the sheet and hands the list to
 * the inner adapter, which reads and changes the selected flag on those same list objects. A tap
 * sends the chosen name to whichever of three host activity types the sheet is attached to, or
 * sends an empty string when the current choice is tapped again. Picking a new group also closes
 * the sheet.
 */
package com.lorraren.registration;

import android.app.Dialog;
import android.graphics.Color;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.mycards.ActivityEditPersonalCard;
import com.lorraren.nativecard.ActivityNativeCard;
import com.lorraren.pojo.PojoBloodGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Class {@link BloodGroupDialog} to inflate the BloodGroupDialog view
 */

public class BloodGroupDialog extends BottomSheetDialogFragment {

    /**
     * Starts empty, so the grid shows no items when no arguments are set; otherwise it is replaced
     * by the passed list, whose items hold the selection state.
     */
    private List<PojoBloodGroup> bloodGroups = new ArrayList<>();

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.dialog_fragment_bloodgroop, null);

        if (getArguments() != null) {
            // Unchecked cast: the value under "bloodgroup" must be a List of PojoBloodGroup, or
            // its later use fails with a ClassCastException.
            bloodGroups = (List<PojoBloodGroup>) getArguments().get("bloodgroup");
        }

        RecyclerView recyclerViewBloodGroups = (RecyclerView) contentView.findViewById(R.id.recyclerview_bloodgroup);

        contentView.findViewById(R.id.bottom_sheet_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //setting the grid layout manager and adapter to recycler view
        recyclerViewBloodGroups.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        recyclerViewBloodGroups.setHasFixedSize(false);
        // The adapter reads the field bloodGroups at bind time, so it sees the list assigned
        // above.
        recyclerViewBloodGroups.setAdapter(new BloodGroupAdapter());

        dialog.setContentView(contentView);

        //so that the background will become transparent
        View parent = (View) contentView.getParent();
        // The inflated view has no parent until setContentView attaches it, so this step must
        // follow that call; clearing the container's colour lets the layout's own background show.
        parent.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Binds each list entry to one TextView cell; every bind and click reads the outer bloodGroups
     * list, so its size and flags decide what is drawn.
     */
    class BloodGroupAdapter extends RecyclerView.Adapter<BloodGroupAdapter.BloodGroupViewHolder> {

        @Override
        public BloodGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BloodGroupViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_blood_group, null));
        }

        @Override
        public void onBindViewHolder(final BloodGroupViewHolder holder, final int position) {

            // Binding is skipped once the fragment is detached, since getActivity() is needed
            // below to load the drawables.
            if (getActivity() == null || !BloodGroupDialog.this.isAdded()) {
                return;
            }

            holder.label.setText(bloodGroups.get(position).getName());

            // Only the selected entry gets the highlighted drawable and every other entry gets the
            // normal one, so a redraw after a click clears old highlights.
            if (bloodGroups.get(position).isSelected()) {
                holder.label.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.blood_groop_bg_hover));
            } else {
                holder.label.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.blood_groop_bg_normal));
            }

            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's current adapter position, not the captured position, so
                    // the click acts on the entry the cell shows now.
                    if (bloodGroups.get(holder.getAdapterPosition()).isSelected()) {

                        // Tapping the current choice clears it and sends an empty string to the
                        // host, leaving nothing selected; the sheet stays open.
                        bloodGroups.get(holder.getAdapterPosition()).setSelected(false);
                        if (getActivity() != null) {
                            // Only these three host types receive the value; with any other host
                            // only the flags change.
                            if(getActivity() instanceof ActivityUserInformationRegistrationNew){
                                ((ActivityUserInformationRegistrationNew) getActivity()).setBloodGroupText("");
                            }else if(getActivity() instanceof ActivityNativeCard){
                                ((ActivityNativeCard) getActivity()).setBloodGroup("");
                            }else if (getActivity() instanceof ActivityEditPersonalCard) {
                                ((ActivityEditPersonalCard) getActivity()).setBloodGroup("");
                            }
                        }
                    } else {

                        // Clearing every flag first keeps at most one entry selected: with A+
                        // chosen, tapping O- leaves only O- flagged.
                        for (PojoBloodGroup bloodGroup : bloodGroups) {
                            bloodGroup.setSelected(false);
                        }

                        bloodGroups.get(holder.getAdapterPosition()).setSelected(true);
                        if (getActivity() != null) {
                            if(getActivity() instanceof ActivityUserInformationRegistrationNew){
                                ((ActivityUserInformationRegistrationNew) getActivity()).setBloodGroupText(bloodGroups.get(holder.getAdapterPosition()).getName());
                            }else if(getActivity() instanceof ActivityNativeCard){
                                ((ActivityNativeCard) getActivity()).setBloodGroup(bloodGroups.get(holder.getAdapterPosition()).getName());
                            }else if (getActivity() instanceof ActivityEditPersonalCard) {
                                ((ActivityEditPersonalCard) getActivity()).setBloodGroup(bloodGroups.get(holder.getAdapterPosition()).getName());
                            }
                        }

                        if (BloodGroupDialog.this.isAdded()) {
                            dismiss();
                        }
                    }
                    // Rebinds all cells so both the old and the new choice redraw their
                    // backgrounds.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // An empty list yields an empty grid.
            return bloodGroups.size();
        }

        class BloodGroupViewHolder extends RecyclerView.ViewHolder {
            public final TextView label;

            BloodGroupViewHolder(View view) {
                super(view);
                // The item layout must contain a TextView with id textview; bind and click work
                // only through this label.
                label = (TextView) view.findViewById(R.id.textview);
            }
        }
    }
}
