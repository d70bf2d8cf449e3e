/*
 * Shows a bottom-sheet confirmation dialog whose title, message, button labels and behaviour come
 * from the fragment's argument Bundle, which setupDialog reads once. setupDialog inflates the
 * layout, shows or hides the title row, checkbox and buttons from those flags, and in auto-close
 * mode posts a delayed dismissal instead of showing buttons. Both buttons go through onClick,
 * which passes the dialog (and, for no, the checkbox) to the listeners set by setYesListener and
 * setNoListener, then dismisses when the dismiss flag is set. A listener must be set before the
 * click to be called; a null listener is skipped.
 */
package com.lorraren.utils;

import android.app.Dialog;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorraren.R;

public class BottomDeleteDialog extends android.support.design.widget.BottomSheetDialogFragment implements View.OnClickListener {
    private YesButtonListener yesListener;
    private NoButtonListener noListener;
    private String yesText;
    private String noText;
    private String title;
    private String message;
    private boolean showButtons;
    private boolean autoClose;
    private boolean twoButtons;
    private boolean cancelable = true;
    private boolean dismissable = true;
    private boolean showCheckBox = false;

    private CheckBox deleteCheckBox;

    public BottomDeleteDialog() {
    }

    public interface YesButtonListener {
        void onYesClick(Dialog dialog);
    }

    public interface NoButtonListener {
        /**
         * The checkbox is passed so the listener can read whether the user ticked it.
         */
        void onNoClick(Dialog dialog, CheckBox deleteCheckbox);
    }

    public interface DialogDismissListener {
    }

    public void setYesListener(YesButtonListener listener) {
        this.yesListener = listener;
    }

    public void setNoListener(NoButtonListener listener) {
        this.noListener = listener;
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        if (getArguments() != null) {
            yesText = getArguments().getString("yesString");
            noText = getArguments().getString("noString");
            title = getArguments().getString("title");
            message = getArguments().getString("message");
            showButtons = getArguments().getBoolean("isButton");
            autoClose = getArguments().getBoolean("autoClose");
            twoButtons = getArguments().getBoolean("isTwo");
            // Unlike the field default of true, a Bundle without "isCancelable" yields false here;
            // "isDismissed" and "isCheckBox" give explicit defaults and so keep true and false.
            cancelable = getArguments().getBoolean("isCancelable");
            dismissable = getArguments().getBoolean("isDismissed", true);
            showCheckBox = getArguments().getBoolean("isCheckBox", false);

        }

        View view = View.inflate(getContext(), R.layout.dialog_bottom_native_delete, null);
        // Applied before the mode checks below, because auto-close mode later overrides it with
        // setCancelable(true).
        setCancelable(cancelable);

        TextView messageTextView = view.findViewById(R.id.textview_message);
        TextView dialogTitle = view.findViewById(R.id.textview_title);
        if (!TextUtils.isEmpty(title)) {
            view.findViewById(R.id.relative_title_close).setVisibility(View.VISIBLE);
            dialogTitle.setText(title);
        } else {
            view.findViewById(R.id.relative_title_close).setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(message)) {
            // The message is parsed as HTML, so tags in it render as styling; a null or empty
            // message leaves the layout's own text.
            messageTextView.setText(Html.fromHtml(message));
        }
        deleteCheckBox = view.findViewById(R.id.checkbox_delete_native);
        Button yes = view.findViewById(R.id.button_yes);
        Button no = view.findViewById(R.id.button_no);
        LinearLayout buttons = view.findViewById(R.id.linear_buttons);
        View divider = view.findViewById(R.id.divider_button);
        if (!TextUtils.isEmpty(yesText)) {
            yes.setText(yesText);
        }

        if (!TextUtils.isEmpty(noText)) {
            no.setText(noText);
        }

        if (!showCheckBox) {
            deleteCheckBox.setVisibility(View.GONE);
        }

        if (!showButtons) {
            yes.setVisibility(View.GONE);
            no.setVisibility(View.GONE);
        }

        // Visibility is only adjusted here in single-button mode; with twoButtons true, the
        // showButtons result above stands.
        if (!twoButtons) {
            if (autoClose) {
                //dialog appears and then it disappears on its own
                setCancelable(true);
                // Display time scales with message length beyond 40 characters, e.g. a
                // 60-character message gives 60 * 2000 / 40 = 3000 ms, while 40 or fewer stays at
                // 2000 ms.
                int duration = 2000;
                if (message.length() > 40) {
                    duration = (message.length() * 2000) / 40;
                }

                buttons.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);

                //handler to auto close
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cancelable is forced on in this mode, so the user may already have
                            // closed the dialog; the isShowing check and the caught exception keep
                            // the delayed dismiss from failing then.
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, duration);
            } else {
                // Single-button mode shows the row, divider and yes button even when showButtons
                // hid them above, and keeps no hidden.
                if (!cancelable) {
                    buttons.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    yes.setVisibility(View.VISIBLE);
                    no.setVisibility(View.GONE);
                } else {
                    //cancelable, with 1 yes button
                    buttons.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    yes.setVisibility(View.VISIBLE);
                    no.setVisibility(View.GONE);
                }
            }
        }

        yes.setOnClickListener(this);
        no.setOnClickListener(this);

        // set the content to the dialog
        dialog.setContentView(view);

        // set the background of the content view parent to be transparent
        View parent = (View) view.getParent();
        // The layout's parent is the bottom-sheet container; clearing its colour lets the inflated
        // layout's own background define the sheet's look.
        parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id, since this fragment is the click listener for both.
        switch (view.getId()) {
            case R.id.button_yes:
                if (yesListener != null) {
                    yesListener.onYesClick(getDialog());
                }
                break;
            case R.id.button_no:
                if (noListener != null) {
                    noListener.onNoClick(getDialog(), deleteCheckBox);
                } else {
                    if (dismissable) {
                        getDialog().dismiss();
                    }
                }
                break;
        }
        // Runs after either button's handling, so with dismissable true the dialog closes even
        // when a listener was called.
        if (dismissable) {
            getDialog().dismiss();
        }
    }
}
