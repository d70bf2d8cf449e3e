package com.lorraren.settings;

import android.support.v7.app.AppCompatActivity;

/**
 * Shows the terms and conditions.
 */
public class ActivityTermsConditions extends AppCompatActivity {
}
