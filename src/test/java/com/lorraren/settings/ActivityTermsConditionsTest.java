package com.lorraren.settings;

import android.webkit.WebView;

import com.lorraren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityTermsConditionsTest {

    @Test
    public void termsScreenShowsTheTermsPage() {
        ActivityTermsConditions activity = Robolectric.buildActivity(ActivityTermsConditions.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview_help);
        assertEquals("https://app.example/terms", shadowOf(webView).getLastLoadedUrl());
    }
}
