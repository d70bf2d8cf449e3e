/*
 * An EditText that tells a listener when the user presses backspace, whether the keyboard sends a
 * delete key event or deletes text directly. onCreateInputConnection wraps the keyboard's
 * connection in DeleteKeyInputConnection. That wrapper fires the listener on each delete key press
 * and turns single-character backward deletions into delete key presses so they take the same
 * path.
 */
package com.lorraren.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.lorraren.interfaces.OnDeleteKeyPressListener;

import java.util.Random;

public class CustomEditTextSingle extends android.support.v7.widget.AppCompatEditText {
    private final Random random;
    private OnDeleteKeyPressListener onDeleteKeyPressListener;

    private class DeleteKeyInputConnection extends InputConnectionWrapper {

        public DeleteKeyInputConnection(final InputConnection wrappedInputConnection, final boolean mutable) {
            super(wrappedInputConnection, mutable);
        }

        @Override
        public boolean sendKeyEvent(final KeyEvent event) {
            // Only the key-down half fires the listener, so one press gives one callback; the
            // event is always passed on to the wrapped connection afterward.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (onDeleteKeyPressListener != null) {
                    onDeleteKeyPressListener.onDeleteKeyPressed();
                    return super.sendKeyEvent(event);
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A single-character backward delete is reported as a backspace key press
            if (beforeLength == 1 && afterLength == 0) {
                // backspace
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            // Multi-character or forward deletions bypass the listener and go straight to the
            // wrapped connection.
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    public CustomEditTextSingle(final Context context) {
        super(context);
        this.random = new Random();
    }

    public CustomEditTextSingle(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.random = new Random();
    }

    public CustomEditTextSingle(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.random = new Random();
    }

    /**
     * Null clears the listener; delete events then pass through with no callback.
     */
    public void setOnDeleteKeyPressListener(final OnDeleteKeyPressListener listener) {
        this.onDeleteKeyPressListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
        // Wraps whatever connection the superclass builds, each time the keyboard asks for one.
        return new DeleteKeyInputConnection(super.onCreateInputConnection(outAttrs), true);
    }
}
