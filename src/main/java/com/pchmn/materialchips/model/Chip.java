package com.pchmn.materialchips.model;

/**
 * A chip of the input: its label is the text shown and compared (ChipsAdapter.containsChip).
 */
public class Chip {

    private String label;

    public Chip(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
