package com.lorraren.registration;

import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the pages that create the personal card after the number is verified.
 */
public class ActivityAddPersonalCard extends AppCompatActivity {
}
