package com.pchmn.materialchips.util;

import android.content.res.Resources;

public class DimenUtils {

    /**
     * Converts dp to pixels with the screen density, e.g. 8dp is 24px at density 3.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
