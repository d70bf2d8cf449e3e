package com.lorraren.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

/**
 * A text view in Roboto Regular, loaded from the app's assets.
 */
public class RobotoRegular extends AppCompatTextView {

    /**
     * Each font file is read once per process; the views share the loaded typeface.
     */
    private static final Map<String, Typeface> fonts = new HashMap<>();

    public RobotoRegular(Context context) {
        super(context);
        applyFont(context);
    }

    public RobotoRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public RobotoRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

    protected String getFontPath() {
        return "fonts/Roboto-Regular.ttf";
    }

    private void applyFont(Context context) {
        String path = getFontPath();
        Typeface typeface = fonts.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            fonts.put(path, typeface);
        }
        setTypeface(typeface);
    }
}
