package com.lorraren.utils;

import android.app.Dialog;

/**
 * Listener types of the two-button dialogs that AppUtils shows: the first listener answers the
 * first button, the second listener the second one. Closing the dialog is left to the listener.
 */
public class DialogHelper {

    public interface DialogCallback {
        void onClick(Dialog dialog);
    }

    public interface ButtonClickListener {
        void onClick(Dialog dialog);
    }
}
