package com.lorraren.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * An edit text that shows its tag (a String, such as the country code "+91 ") as a fixed prefix
 * before the typed text. The prefix is only drawn: getText() returns the typed text alone.
 */
public class PrefixEditText extends AppCompatEditText {

    /**
     * The left padding the view had before the first prefix was set; -1 until then.
     */
    private int basePaddingLeft = -1;

    public PrefixEditText(Context context) {
        super(context);
    }

    public PrefixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefixEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        if (basePaddingLeft < 0) {
            basePaddingLeft = getPaddingLeft();
        }
        // The text starts after the prefix.
        int prefixWidth = (int) Math.ceil(getPaint().measureText(getPrefix()));
        setPadding(basePaddingLeft + prefixWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    private String getPrefix() {
        Object tag = getTag();
        return tag instanceof String ? (String) tag : "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String prefix = getPrefix();
        if (prefix.length() > 0) {
            // Drawn on the first line's baseline; the scroll offset keeps it in place while the
            // text scrolls.
            canvas.drawText(prefix, basePaddingLeft + getScrollX(), getLineBounds(0, null), getPaint());
        }
    }
}
