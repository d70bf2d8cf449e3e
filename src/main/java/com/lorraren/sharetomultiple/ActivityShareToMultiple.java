package com.lorraren.sharetomultiple;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lorraren.R;

/**
 * Hosts ShareToMultipleFragment with the starter's "from" ("sendMultipleRequest",
 * "inviteMultiple", or none to share the card named by "mParentCardId").
 */
public class ActivityShareToMultiple extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_to_multiple);
        String from = getIntent().getStringExtra("from") != null ? getIntent().getStringExtra("from") : "";
        String parentCardId = getIntent().getStringExtra("mParentCardId") != null ? getIntent().getStringExtra("mParentCardId") : "";

        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_share_to_multiple);
        if (from.equalsIgnoreCase("sendMultipleRequest")) {
            toolbar.setTitle(getString(R.string.text_send_friend_request));
        } else if (from.equalsIgnoreCase("inviteMultiple")) {
            toolbar.setTitle(getString(R.string.text_invite));
        } else {
            toolbar.setTitle(getString(R.string.menu_title_share_lorraren));
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_share_to_multiple, ShareToMultipleFragment.newInstance(from, parentCardId))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
