package com.lorraren.groups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.utils.AppUtils;

/**
 * {@link ActivityTagGroupDetails} lists the contacts carrying one tag and opens
 * {@link ActivityTagAddMembers} to tag more of them.
 */
public class ActivityTagGroupDetails extends AppCompatActivity implements FavouriteAdapter.ItemActionListener {

    private Context context;
    private MyApplication app;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private TextView noRecordText;
    private FavouriteAdapter adapter;

    private int tagId = -1;
    private String tagName = "";
    private int memberCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_group_details);
        app = (MyApplication) getApplicationContext();
        context = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            tagId = bundle.getInt("key_tag_group_tagid", -1);
            tagName = bundle.getString("key_tag_group_tagname", "");
            memberCount = bundle.getInt("key_tag_group_member_count", 0);
        }

        toolbar = findViewById(R.id.appbar_tag_group_details);
        toolbar.setTitle(AppUtils.toTitleCase(tagName));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        noRecordText = findViewById(R.id.textview_tag_group_details_no_record);
        recyclerView = findViewById(R.id.recyclerview_tag_group_details);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        FloatingActionButton addButton = findViewById(R.id.fab_tag_group_details_add_members);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ActivityTagAddMembers.class)
                        .putExtra("key_tag_group_tagid", tagId)
                        .putExtra("key_tag_group_tagname", tagName)
                        .putExtra("TotalMembers", memberCount));
            }
        });

        app.getBroadcastManager().registerReceiver(tagMembersReceiver,
                new IntentFilter(getString(R.string.broadcastTagAddMemberDone)));
        loadMembers();
    }

    private void loadMembers() {
        // The member query has no rowid column, which swapCursor requires; the constructor takes
        // it as it is, so each load gets a new adapter.
        Cursor cursor = TagManager.getInstance().getGroupMembers(tagId);
        adapter = new FavouriteAdapter(context, cursor);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        memberCount = cursor != null ? cursor.getCount() : 0;
        toolbar.setSubtitle(memberCount + " " + getString(R.string.text_members));
        noRecordText.setText(memberCount > 0 ? "" : getString(R.string.text_no_members));
        noRecordText.setVisibility(memberCount > 0 ? View.GONE : View.VISIBLE);
    }

    private final BroadcastReceiver tagMembersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMembers();
        }
    };

    @Override
    public void onItemClicked(int position) {
        ActivityGroupDetail.openMember(context, adapter.getCursor(), position);
    }

    @Override
    public void onCallClicked(int position) {
        // Negative positions mean the row has no number.
        if (position >= 0) {
            AppUtils.dialNumber(context, ActivityGroupDetail.memberNumber(adapter.getCursor(), position));
        } else {
            AppUtils.showSnackBar(this, getString(R.string.no_number_available_add_friend_to_access_card));
        }
    }

    @Override
    public void onMessageClicked(int position) {
        if (position >= 0) {
            AppUtils.sendSms(context, ActivityGroupDetail.memberNumber(adapter.getCursor(), position), "");
        } else {
            AppUtils.showSnackBar(this, getString(R.string.no_number_available_add_friend_to_access_card));
        }
    }

    @Override
    public void onWhatsappClicked(int position) {
        if (position >= 0) {
            AppUtils.messageViaWhatsApp(context, ActivityGroupDetail.memberNumber(adapter.getCursor(), position), "com.whatsapp");
        } else {
            AppUtils.showSnackBar(this, getString(R.string.no_number_available_add_friend_to_access_card));
        }
    }

    @Override
    public void onMutualClicked(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        if (!TextUtils.isEmpty(parentCardId)) {
            startActivity(new Intent(context, ActivityMutualFriendsList.class).putExtra("userparentcardid", parentCardId));
        } else {
            String phone = cursor.getString(cursor.getColumnIndex("number"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            startActivity(new Intent(context, ActivityMutualFriendsList.class).putExtra("number", phone)
                    .putExtra("isNumber", true).putExtra("name", TextUtils.isEmpty(name) ? phone : name));
        }
    }

    // The swipe actions below change a contact itself, not its tag; this screen offers none of them.
    @Override
    public void onSpamMarked(String cardId) {
    }

    @Override
    public void onBlockContact(String pCardId, String cardId) {
    }

    @Override
    public void onDeleteClicked(int position) {
    }

    @Override
    public void onAddContactClicked(int position) {
    }

    @Override
    public void onInviteClicked(int position) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        app.getBroadcastManager().unregisterReceiver(tagMembersReceiver);
        super.onDestroy();
    }
}
