package com.lorraren.listeners;

import com.lorraren.pojo.OptionItem;

/**
 * Told which suggested LorraRen the user picked.
 */
public interface LorraRenSelectListener {
    void onOptionSelected(OptionItem option);
}
