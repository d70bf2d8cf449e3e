package com.lorraren.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A text view in Roboto Bold, loaded from the app's assets.
 */
public class RobotoBold extends RobotoRegular {

    public RobotoBold(Context context) {
        super(context);
    }

    public RobotoBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RobotoBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String getFontPath() {
        return "fonts/Roboto-Bold.ttf";
    }
}
