package com.lorraren.registration;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.lorraren.R;

/**
 * Hosts the pages that create the personal card after the number is verified: the sample card
 * (FacebookLoginFragment) first, then PersonalDetailsFragment and PreviewCardFragment, which each
 * put themselves into container_framelayout and set the header views they need.
 */
public class ActivityAddPersonalCard extends AppCompatActivity {

    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_personal_card);

        titleText = (TextView) findViewById(R.id.textview_title);
        findViewById(R.id.imageview_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container_framelayout, new FacebookLoginFragment());
            transaction.commit();
        }
    }

    /**
     * Sets the header title; the fragments call it as they come and go.
     */
    public void showTitle(String title) {
        titleText.setText(title);
    }
}
