package com.lorraren.registration;

import android.support.v7.app.AppCompatActivity;

/**
 * Registration by mobile number and one-time password.
 */
public class ActivityRegistration extends AppCompatActivity {
}
