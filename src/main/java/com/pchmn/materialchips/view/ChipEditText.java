package com.pchmn.materialchips.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;

/**
 * The text field that follows the chips in the input; ChipsAdapter sets it up.
 */
public class ChipEditText extends AppCompatEditText {

    public ChipEditText(Context context) {
        super(context);
    }
}
