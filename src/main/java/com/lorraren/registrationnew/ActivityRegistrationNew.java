package com.lorraren.registrationnew;

import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the pages of the new registration flow (photo, personal info, tags, contact details, address).
 */
public class ActivityRegistrationNew extends AppCompatActivity {
}
