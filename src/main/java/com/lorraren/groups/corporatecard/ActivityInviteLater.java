package com.lorraren.groups.corporatecard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.utils.AppUtils;

/**
 * Shown once a professional card on a company email domain is made: the user may invite colleagues
 * of that company now, through {@link ActivityCorporateAddCollegues}, or later.
 */
public class ActivityInviteLater extends AppCompatActivity {

    public static void start(Activity activity, String companyName, String companyId) {
        activity.startActivity(new Intent(activity, ActivityInviteLater.class)
                .putExtra("companyname", companyName)
                .putExtra("companyid", companyId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_later);
        final String companyId = getIntent().getStringExtra("companyid");
        String companyName = getIntent().getStringExtra("companyname");

        TextView messageText = findViewById(R.id.textview_invite_later_message);
        messageText.setText(getString(R.string.message_invite_colleagues, AppUtils.toTitleCase("" + companyName)));
        findViewById(R.id.button_invite_later_invite_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityInviteLater.this, ActivityCorporateAddCollegues.class)
                        .putExtra("companyid", companyId));
                finish();
            }
        });
        findViewById(R.id.button_invite_later_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
