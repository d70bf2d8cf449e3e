package com.pchmn.materialchips;

import com.lorraren.R;

/**
 * The resources of the chip input, named as the chip code uses them.
 */
public final class ChipResources {

    public static final class layout {
        public static final int chip_view = R.layout.chip_view;
        public static final int detailed_chip_view = R.layout.chip_detailed_view;
    }

    public static final class id {
        public static final int label = R.id.chip_label;
        public static final int delete = R.id.chip_delete;
        public static final int edittext_tag = R.id.chip_edittext_tag;
        public static final int delete_button = R.id.chip_delete_button;
    }

    public static final class drawable {
        public static final int background = R.drawable.chips_background;
    }
}
