package com.lorraren.settings;

import android.os.Bundle;

/**
 * Shows the user guide: the site's user_guide page.
 */
public class ActivityUserGuide extends ActivityWebsiteDisplay {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("key_is_faq", "user_guide");
        super.onCreate(savedInstanceState);
    }
}
