package com.lorraren.mycards;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorraren.utils.AppUtils;

/**
 * Watches the pincode field of the personal card's address dialog and starts a lookup once exactly
 * six characters are present.
 */
class ActivityEditPersonalCard$47 implements TextWatcher {
    final ActivityEditPersonalCard activity;
    final EditText pincodeField;
    final ProgressBar progressBar;
    final RelativeLayout layout;
    final int index;
    final Dialog dialog;
    final ArrayAdapter adapter;
    boolean primed;

    ActivityEditPersonalCard$47(final ActivityEditPersonalCard activity, final EditText pincodeField, final ProgressBar progressBar, final RelativeLayout layout, final int index, final Dialog dialog, final ArrayAdapter adapter) {
        this.activity = activity;
        this.pincodeField = pincodeField;
        this.progressBar = progressBar;
        this.layout = layout;
        this.index = index;
        this.dialog = dialog;
        this.adapter = adapter;
        this.primed = false;
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
    }

    @Override
    public void afterTextChanged(final Editable text) {
        // The first change only primes the watcher; later 6-digit entries trigger the lookup
        if (text.length() == 6 && this.primed) {
            if (this.activity.app.isNetworkAvailable()) {
                // The field stays disabled until the callback re-enables it, so no second lookup
                // starts while one is pending.
                this.pincodeField.setEnabled(false);
                this.progressBar.setVisibility(0);
                final String pincode = text.toString();
                // Hides the previous suggestion list (8 is View.GONE) before the new request.
                this.layout.setVisibility(8);
                AppUtils.fetchAddressByPincode(this.activity, pincode, new ActivityEditPersonalCard$47$1(this, pincode));
            } else {
                this.activity.app.showNoConnectionDialog((Context) this.activity);
            }
        }
        this.primed = true;
    }
}
