package com.lorraren.settings;

import android.os.Bundle;

/**
 * Shows the terms and conditions: the site's terms page, the one the settings list opens.
 */
public class ActivityTermsConditions extends ActivityWebsiteDisplay {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("key_is_faq", "terms");
        super.onCreate(savedInstanceState);
    }
}
