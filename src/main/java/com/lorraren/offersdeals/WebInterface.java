/*
 * Bridge object whose @JavascriptInterface methods page JavaScript can call once it is added to a
 * WebView. Two methods show a short toast with the given text, one returns the device API level,
 * and one returns the text passed in at construction.
 */
package com.lorraren.offersdeals;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebInterface {
    Context context;
    String text;
    public WebInterface(Context ctx, String mText) {
        this.context = ctx;
        this.text = mText;
    }

    @JavascriptInterface
    public void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }


    @JavascriptInterface
    public void showAndroidVersion(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public String getmText() {
        return text;
    }

}
