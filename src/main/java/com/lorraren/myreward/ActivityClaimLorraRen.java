package com.lorraren.myreward;

import android.support.v7.app.AppCompatActivity;

/**
 * Lets a registered user claim a LorraRen id.
 */
public class ActivityClaimLorraRen extends AppCompatActivity {
}
