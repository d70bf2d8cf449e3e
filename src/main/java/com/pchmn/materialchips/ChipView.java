package com.pchmn.materialchips;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pchmn.materialchips.model.Chip;

/**
 * One chip: its label and, when deletable, a delete button.
 */
public class ChipView extends LinearLayout {

    private final TextView labelView;
    private final ImageButton deleteButton;

    public ChipView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(ChipResources.drawable.background);
        LayoutInflater.from(context).inflate(ChipResources.layout.chip_view, this, true);
        labelView = (TextView) findViewById(ChipResources.id.label);
        deleteButton = (ImageButton) findViewById(ChipResources.id.delete);
    }

    public void bindChip(Chip chip) {
        labelView.setText(chip.getLabel());
    }

    public void setDeletable(boolean deletable) {
        deleteButton.setVisibility(deletable ? View.VISIBLE : View.GONE);
    }

    public void setOnDeleteClicked(OnClickListener listener) {
        deleteButton.setOnClickListener(listener);
    }

    public void setOnChipClicked(OnClickListener listener) {
        labelView.setOnClickListener(listener);
    }
}
