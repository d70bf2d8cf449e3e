/*
 * Exposes a few methods to JavaScript running in a WebView; only the methods marked with
 * JavascriptInterface can be called from the page. The host given to the constructor is kept in
 * mText and handed back by getmText.
 */
package com.lorraren.myreward;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class JsBridge {
     Context context;
     String mText;

    public JsBridge(Context context, String host) {
        this.context = context;
         this.mText = host;
    }

    @JavascriptInterface
    public void showToast(String msg){
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public void showAndroidVersion(String version) {
        Toast.makeText(context,version,Toast.LENGTH_SHORT).show();
    }

     @JavascriptInterface
     public String getmText(){
         return mText;
     }
}
