package com.lorraren.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A round drawable filled with one colour and showing a short text (the initials of a name) in its
 * centre. It has no size of its own, so it fills whatever view or placeholder it is set on.
 */
public class LetterAvatarFactory extends ShapeDrawable {

    private final String text;
    private final Paint textPaint;

    private LetterAvatarFactory(String text, int color, int textColor) {
        super(new OvalShape());
        this.text = text == null ? "" : text;
        getPaint().setColor(color);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // The text is half as high as the shorter side and centred on both axes.
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    public static class Builder {

        private int textColor = Color.WHITE;

        public Builder config() {
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public LetterAvatarFactory build(String text, int color) {
            return new LetterAvatarFactory(text, color, textColor);
        }
    }
}
