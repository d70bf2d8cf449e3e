package com.lorraren.groups.corporatecard;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorraren.utils.AppUtils;

/**
 * Watches the six-digit pincode field in the address dialog and starts an address lookup.
 */
class ActivityAddEditCorporateCard$3 implements TextWatcher {
    boolean firstChange;
    final ActivityAddEditCorporateCard this$0;
    final EditText val$text;
    final ProgressBar val$bar;
    final RelativeLayout val$layout;
    final Dialog val$pincodeDialog;
    final ArrayAdapter val$adapter;
    
    ActivityAddEditCorporateCard$3(ActivityAddEditCorporateCard this$0, EditText val$text, ProgressBar val$bar, RelativeLayout val$layout, Dialog val$pincodeDialog, ArrayAdapter val$adapter)
    {
        super();
        this.this$0 = this$0;
        this.val$text = val$text;
        this.val$bar = val$bar;
        this.val$layout = val$layout;
        this.val$pincodeDialog = val$pincodeDialog;
        this.val$adapter = val$adapter;
        firstChange = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The lookup runs only at exactly six characters and never on the first change this
        // watcher sees.
        if (s.length() == 6 && firstChange) {
            if (this$0.app.isNetworkAvailable()) {
                // The field stays disabled while the request is in flight; the callback re-enables
                // it on both success and failure.
                val$text.setEnabled(false);
                val$bar.setVisibility(View.VISIBLE);
                String pinCode = s.toString();
                val$layout.setVisibility(View.GONE);
                AppUtils.fetchAddressByPincode(this$0, pinCode, new ActivityAddEditCorporateCard$3$1(this));
            } else {
                // Without a network the field stays enabled and only the no-connection dialog is
                // shown.
                this$0.app.showNoConnectionDialog((Context) this$0);
            }
        }
        // Set after the check, so the first change is always skipped.
        firstChange = true;
    }

}
