package com.lorraren.interfaces;

/**
 * Told when the delete (backspace) key is pressed in a CustomEditTextSingle.
 */
public interface OnDeleteKeyPressListener {
    void onDeleteKeyPressed();
}
