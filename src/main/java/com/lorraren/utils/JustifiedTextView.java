/*
 * A text view that draws its own text line by line, optionally stretching lines to the full width.
 * It keeps the line breaks the TextView layout already computed and draws each line at a baseline
 * that steps down by a line height taken from font metrics. When the justified attribute is set,
 * every line but the last goes to drawJustifiedLine, which widens the spaces using the width and
 * baseline fields drawJustified sets just before.
 */
package com.lorraren.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lorraren.R;

public class JustifiedTextView extends AppCompatTextView {
    private boolean justified;
    private float spaceWidth;
    private float availableWidth;
    private float currentY;

    public JustifiedTextView(Context context) {
        super(context);
    }

    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public JustifiedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JustifiedTextViewStylable, 0, 0);
        // Index 0 is the first attribute of the styleable; justification stays off by default, and
        // also when the view is created without attributes.
        justified = a.getBoolean(0, false);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass onDraw is not called, so this method alone paints the text.
        drawJustified(canvas);
    }

    private void drawJustified(Canvas canvas) {
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        // available width minus paddings
        availableWidth = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
        spaceWidth = textPaint.measureText(" ");

        String text = getText().toString();
        if (TextUtils.isEmpty(text))
            return;

        // The first baseline is placed one text size below the top.
        currentY = getTextSize();
        Layout textLayout = getLayout();
        if (textLayout == null)
            return;
        // Space between line y
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int height = (int)Math.ceil(fm.descent - fm.ascent);
        // Example: ascent -28 and descent 7 give height 35; with multiplier 1.2 and no extra
        // spacing each line sits 42 px below the previous one.
        int lineHeight = (int) (height * getLineSpacingMultiplier() + textLayout.getSpacingAdd());
        for (int i = 0; i < textLayout.getLineCount(); i++) {
            int lineStart = textLayout.getLineStart(i);
            int lineEnd = textLayout.getLineEnd(i);
            // width of textLayout
            float stringWidth = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, textPaint);
            String lineString = text.substring(lineStart, lineEnd);
            // A trailing space is dropped before drawing, but stringWidth was measured with it
            // included.
            if (lineString.charAt(lineString.length() - 1) == ' ')
                lineString = lineString.substring(0, lineString.length() - 1);
            // justify textLayout
            if (justified && i < textLayout.getLineCount() - 1) {
                drawJustifiedLine(canvas, lineString, stringWidth);
            } else {
                canvas.drawText(lineString, 0, currentY, textPaint);
            }
            currentY += lineHeight;
        }
    }

    private void drawJustifiedLine(Canvas canvas, String line, float lineWidth) {
        float currentTextX = 0;
        TextPaint textPaint = getPaint();
        float wordWidth;
        float additionalSpaceSize;
        float spaceSizeIncreased;
        // how many available space in line left
        additionalSpaceSize = availableWidth - lineWidth;
        String[] wordSet = line.split(" ");
        // Extra width is split over the gaps between words: 300 available, 260 used and 5 words
        // give 40 / 4 = 10 extra per space.
        spaceSizeIncreased = spaceWidth + additionalSpaceSize / (wordSet.length - 1);
        for (int i = 0; i < line.length(); i++) {
            String character = String.valueOf(line.charAt(i));

            wordWidth = StaticLayout.getDesiredWidth(character, textPaint);
            if (!character.equals(" ")) {
                canvas.drawText(character, currentTextX, currentY, textPaint);
            }

            // Characters are placed one at a time by their own widths; each space except a final
            // one advances by the widened space size instead.
            if (character.equals(" ") && i != line.length() - 1) {
                currentTextX += spaceSizeIncreased;
            }
            else {
                currentTextX += wordWidth;
            }
        }
    }
}
