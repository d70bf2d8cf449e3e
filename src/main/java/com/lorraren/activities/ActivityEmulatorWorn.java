/*
 * Inflates the layout_emulator_worn layout when created and shows it; it keeps no state and
 * handles no input.
 */
package com.lorraren.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorraren.R;

public class ActivityEmulatorWorn extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_emulator_worn);
    }

}
