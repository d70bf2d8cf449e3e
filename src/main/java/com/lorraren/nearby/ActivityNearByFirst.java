/*
 * Shows four images that each open ActivityNFC_GPS with a different mode number from 0 to 3. A
 * toolbar's up arrow returns to the previous screen.
 */
package com.lorraren.nearby;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.lorraren.R;

public class ActivityNearByFirst extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds this same instance and is used as the Context when resolving the toolbar title color.
     */
    private ActivityNearByFirst activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_near_by_first);
        // A null window background drops the theme's default drawable behind the layout.
        getWindow().setBackgroundDrawable(null);

        findViewById(R.id.imageView_all).setOnClickListener(this);
        findViewById(R.id.imageView_nfc).setOnClickListener(this);
        findViewById(R.id.imageView_gps).setOnClickListener(this);
        findViewById(R.id.imageView_connnection).setOnClickListener(this);

        setupToolbar();
    }

    @Override
    public void onClick(View view) {
        // Each image id maps to the number passed to newIntent: imageView_all gives 0,
        // imageView_nfc 1, imageView_gps 2 and imageView_connnection 3. Other ids do nothing.
        switch (view.getId()){
            case R.id.imageView_all:{
                startActivity(ActivityNFC_GPS.newIntent(ActivityNearByFirst.this, 0));
            }break;
            case R.id.imageView_nfc:{
                startActivity(ActivityNFC_GPS.newIntent(ActivityNearByFirst.this, 1));
            }break;
            case R.id.imageView_gps:{
                startActivity(ActivityNFC_GPS.newIntent(ActivityNearByFirst.this, 2));
            }break;
            case R.id.imageView_connnection:{
                startActivity(ActivityNFC_GPS.newIntent(ActivityNearByFirst.this, 3));
            }break;
            default:
                break;
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_nfc_gps);
        toolbar.setTitle("Find Nearby");
        toolbar.setTitleTextColor(ContextCompat.getColor(activity, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId()==android.R.id.home) {
            onBackPressed();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }
}
