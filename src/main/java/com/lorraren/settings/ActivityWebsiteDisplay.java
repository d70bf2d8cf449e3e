package com.lorraren.settings;

import android.os.Bundle;

import com.lorraren.help.ActivityHelp;

/**
 * Shows one page of the app's web site in the help viewer: the page is named by the "key_is_faq"
 * extra (faq, terms or upcoming_feature).
 */
public class ActivityWebsiteDisplay extends ActivityHelp {

    public static final String SITE_URL = "https://app.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("ActivityHelpURL", SITE_URL + getIntent().getStringExtra("key_is_faq"));
        super.onCreate(savedInstanceState);
    }
}
