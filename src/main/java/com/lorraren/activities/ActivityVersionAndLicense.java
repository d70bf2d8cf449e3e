package com.lorraren.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorraren.R;

/**
 *
 * <h>ActivityVersionAndLicense</h>
 * <p>Activity to display the version of the application.</p>
 *
 *
 */
public class ActivityVersionAndLicense extends AppCompatActivity {
    private Context context;

    /**
     * Called when the activity is starting. This is where most initialization should go: calling
     * setContentView(int)to inflate the activity's UI, using findViewById(int) to
     * programmatically interact with widgets in the UI, calling
     * managedQuery(android.net.Uri, String[], String, String[], String) to retrieve cursors
     * for data being displayed, etc.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being
     *                           shut down then this Bundle contains the data it most recently
     *                           supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_and_licences);
        // context must be assigned before setupToolbar, which passes it to ContextCompat.getColor.
        context = ActivityVersionAndLicense.this;
        setupViews();
        setupToolbar();

    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_version_licenses);
        toolbar.setTitle(getString(R.string.text_version_licences));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the system back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Method to setup views and set the references of views
     */
    private void setupViews() {

        TextView textView;
        Button buttonLicences;

        textView = (TextView) findViewById(R.id.txtversion);
        buttonLicences = (Button) findViewById(R.id.btnLicences);
        // The version number is a literal in code, not read from the package. The label "Version"
        // becomes "Version :   2.0.1", with three spaces before the number.
        String version = getString(R.string.text_version).
                concat(" : ").concat("").concat(" ").concat(" 2.0.1");

        textView.setText(version);


        buttonLicences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

}
