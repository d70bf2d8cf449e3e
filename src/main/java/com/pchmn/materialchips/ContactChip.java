package com.pchmn.materialchips;

import com.pchmn.materialchips.model.Chip;

/**
 * The chip made from text typed or edited in the input (ChipsAdapter) or added by label
 * (ChipsInput.addChip).
 */
public class ContactChip extends Chip {

    public ContactChip(String label) {
        super(label);
    }
}
