package com.lorraren.groups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.listeners.CardActionListener;
import com.lorraren.pojo.CardIdResponse;
import com.lorraren.pojo.GroupMember;
import com.lorraren.pojo.ListingDetails;
import com.lorraren.pojo.MessageResponse3;
import com.lorraren.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * {@link ActivityGroupDetail} shows one group: its picture, who made it and when, and its members,
 * admins first. Members picked in {@link ActivityAddMembers} are added to the group here. Opened
 * from the search (key_from_activity_to_group_detail), it shows a group the user is not in, from
 * tempGroups, and lets the user ask to join it.
 */
public class ActivityGroupDetail extends AppCompatActivity {

    private Context context;
    private MyApplication app;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private TextView noRecordText;
    private TextView createdText;
    private ImageView groupPicture;
    private Button joinButton;
    private GroupDetailAdapter adapter;

    private String groupId = "";
    private String createdBy = "";
    private String createDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        app = (MyApplication) getApplicationContext();
        context = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            groupId = bundle.getString("key_groupId", "");
            createdBy = bundle.getString("CreatedBy", "");
            createDate = bundle.getString("CreateDate", "");
        }

        toolbar = findViewById(R.id.appbar_group_detail);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        recyclerView = findViewById(R.id.recyclerview_group_detail);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        noRecordText = findViewById(R.id.textview_group_detail_no_record);
        createdText = findViewById(R.id.textview_group_detail_created);
        groupPicture = findViewById(R.id.imageview_group_detail_picture);
        FloatingActionButton addButton = findViewById(R.id.fab_group_detail_add_members);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ActivityAddMembers.class)
                        .putExtra("key_from_activity_to_add_members", "key_from_group_detail")
                        .putExtra("key_groupId", groupId)
                        .putExtra("TotalMembers", adapter != null ? adapter.getItemCount() : 0));
            }
        });

        app.getBroadcastManager().registerReceiver(membersSelectedReceiver,
                new IntentFilter(getString(R.string.broadcastNewMembersSelectedInExistingGroupForAdding)));
        app.getBroadcastManager().registerReceiver(membersChangedReceiver,
                new IntentFilter(getString(R.string.broadcastMemberAddedFromPendingRequest)));
        if (bundle != null && bundle.getBoolean("key_from_activity_to_group_detail", false)) {
            addButton.setVisibility(View.GONE);
            showTempGroup();
        } else {
            loadGroup();
        }
    }

    /**
     * Reads the group row for the header (the extras are used where the row has no creator or
     * date) and lists the members again.
     */
    private void loadGroup() {
        Cursor row = GroupRepository.getInstance().getGroupRow(groupId);
        if (row != null) {
            if (row.moveToFirst()) {
                setTitle(AppUtils.toTitleCase("" + row.getString(row.getColumnIndex("groupname"))));
                if (TextUtils.isEmpty(createdBy)) {
                    createdBy = row.getString(row.getColumnIndex("creatername"));
                }
                if (TextUtils.isEmpty(createDate)) {
                    createDate = row.getString(row.getColumnIndex("createddate"));
                }
                showPicture(row.getString(row.getColumnIndex("grouppicture")));
            }
            row.close();
        }
        if (!TextUtils.isEmpty(createdBy)) {
            createdText.setText("Created by " + AppUtils.toTitleCase(createdBy)
                    + (TextUtils.isEmpty(createDate) ? "" : " on " + createDate));
        }

        Cursor members = GroupRepository.getInstance().getGroupMembersCursor(groupId);
        adapter = new GroupDetailAdapter(context, members);
        adapter.setItemClickListener(new GroupDetailAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openMember(context, adapter.getCursor(), position);
            }
        });
        adapter.setCallListener(new GroupDetailAdapter.OnCallClickListener() {
            @Override
            public void onCallClick(int position) {
                // -1 means the row has no number to call.
                if (position < 0) {
                    AppUtils.showSnackBar(ActivityGroupDetail.this, getString(R.string.no_number_available_add_friend_to_access_card));
                    return;
                }
                AppUtils.dialNumber(context, memberNumber(adapter.getCursor(), position));
            }
        });
        adapter.setDeleteListener(new GroupDetailAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int position) {
                String parentCardId = memberColumn(position, "parentcardid");
                final String memberId = !TextUtils.isEmpty(parentCardId) ? parentCardId : memberColumn(position, "cardid");
                changeMembers("removememberfromgroup", "membercardid", memberId, new Runnable() {
                    @Override
                    public void run() {
                        GroupRepository.getInstance().removeGroupMember(groupId, memberId);
                        GroupRepository.getInstance().updateMemberCount(groupId);
                        app.getBroadcastManager().sendBroadcast(new Intent(getString(R.string.broadcastMemberRemovedFromGroup)));
                        loadGroup();
                    }
                });
            }
        });
        adapter.setBlockListener(new GroupDetailAdapter.OnBlockClickListener() {
            @Override
            public void onBlockClick(int position) {
                new AppUtils().toggleBlock(ActivityGroupDetail.this, memberColumn(position, "parentcardid"), blockListener, "blockcard", null, null);
            }
        });
        adapter.setSpamListener(new GroupDetailAdapter.OnSpamClickListener() {
            @Override
            public void onSpamClick(int position) {
                AppUtils.reportSpam(context, memberColumn(position, "cardid"));
            }
        });
        adapter.setInviteListener(new GroupDetailAdapter.OnInviteClickListener() {
            @Override
            public void onInviteClick(int position) {
                String email = memberColumn(position, "email");
                if (!TextUtils.isEmpty(email)) {
                    AppUtils.sendEmail(context, new String[]{email}, "", "");
                } else {
                    app.showPrivateEmailMessage(context);
                }
            }
        });
        adapter.setMessageListener(new GroupDetailAdapter.OnMessageClickListener() {
            @Override
            public void onMessageClick(int position) {
                // -1 means the row has no number to message.
                if (position < 0) {
                    app.showNumberPrivateMessage(context);
                } else {
                    AppUtils.sendSms(context, memberNumber(adapter.getCursor(), position), "");
                }
            }
        });
        adapter.setWhatsappListener(new GroupDetailAdapter.OnWhatsappClickListener() {
            @Override
            public void onWhatsappClick(int position) {
                // -1 means the row has no number, -2 that WhatsApp is not installed.
                if (position == -1) {
                    app.showNumberPrivateMessage(context);
                } else if (position == -2) {
                    app.showInstallWhatsAppMessage(context);
                } else {
                    AppUtils.messageViaWhatsApp(context, memberNumber(adapter.getCursor(), position), "com.whatsapp");
                }
            }
        });
        adapter.setRowClickListener(new GroupDetailAdapter.OnRowClickListener() {
            @Override
            public void onRowClick(int position) {
                openMember(context, adapter.getCursor(), position);
            }
        });
        adapter.setAddContactListener(new GroupDetailAdapter.OnAddContactListener() {
            @Override
            public void onAddContact(int position) {
                if (position < 0) {
                    app.showNumberPrivateMessage(context);
                } else {
                    AppUtils.addContactFromCursor(context, adapter.getCursor(), position);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        int count = members != null ? members.getCount() : 0;
        toolbar.setSubtitle(count + " " + getString(R.string.text_members));
        noRecordText.setText(count > 0 ? "" : getString(R.string.text_no_members));
        noRecordText.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
    }

    private void showPicture(String picture) {
        if (!TextUtils.isEmpty(picture)) {
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).circleCrop();
            Glide.with(context).load("https://groups.example/assets/dp/thumb/" + picture.replaceAll("\\s+", ""))
                    .apply(options).into(groupPicture);
        }
    }

    /**
     * The group found by the search (tempGroups): its name, member count, LorraRen id and picture,
     * and a button that asks its admins to let the user join, or tells that this was asked.
     */
    private void showTempGroup() {
        Cursor row = GroupRepository.getInstance().getTempGroupCursor(groupId);
        if (row.moveToFirst()) {
            setTitle(AppUtils.toTitleCase(row.getString(row.getColumnIndex("groupname"))));
            toolbar.setSubtitle(row.getString(row.getColumnIndex("grouptotalmembers")) + " " + getString(R.string.text_members));
            createdText.setText(getString(R.string.tilt_sign) + row.getString(row.getColumnIndex("groupsharkid")).toUpperCase());
            showPicture(row.getString(row.getColumnIndex("grouppicture")));
            joinButton = findViewById(R.id.button_group_detail_join);
            joinButton.setVisibility(View.VISIBLE);
            showRequestSent("true".equals(row.getString(row.getColumnIndex("isrequestsend"))));
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    joinButton.setEnabled(false);
                    requestToJoin();
                }
            });
        }
        row.close();
    }

    private void showRequestSent(boolean sent) {
        joinButton.setText(sent ? R.string.button_request_sent : R.string.send_request);
        joinButton.setEnabled(!sent);
    }

    /**
     * Sends the request ("requesttojoingroup"), which the server keeps for the group's admins, and
     * shows the server's message; the button tells it was sent, and the search that opened the
     * group hears it (RESULT_OK), only on the server's "1".
     */
    private void requestToJoin() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        app.getApiService().requestToJoinGroup(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""), "requesttojoingroup",
                AppUtils.serverJson("groupid", groupId), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""))
                .enqueue(new Callback<MessageResponse3>() {
                    @Override
                    public void onResponse(Call<MessageResponse3> call, Response<MessageResponse3> response) {
                        MessageResponse3 body = response.body();
                        boolean sent = response.isSuccessful() && body != null && "1".equals(body.getResultFlag());
                        showRequestSent(sent);
                        if (sent)
                            setResult(RESULT_OK);
                        AppUtils.showToast(context, body != null && body.getMessageData() != null
                                ? body.getMessageData().getMessage() : getString(R.string.message_something_wrong));
                    }

                    @Override
                    public void onFailure(Call<MessageResponse3> call, Throwable t) {
                        showRequestSent(false);
                        AppUtils.showToast(context, getString(R.string.message_something_wrong));
                    }
                });
    }

    private String memberColumn(int position, String column) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndex(column));
    }

    /**
     * A blocked member leaves the list, which lists no blocked card.
     */
    private final CardActionListener blockListener = new CardActionListener() {
        @Override
        public void onSuccess(String message) {
            AppUtils.showSnackBar(ActivityGroupDetail.this, message);
            loadGroup();
        }

        @Override
        public void onFailure(String message) {
            AppUtils.showSnackBar(ActivityGroupDetail.this, message);
        }
    };

    /**
     * The number a member row is called or messaged on: callingnumber, else number.
     */
    static String memberNumber(Cursor cursor, int position) {
        cursor.moveToPosition(position);
        String number = cursor.getString(cursor.getColumnIndex("callingnumber"));
        if (TextUtils.isEmpty(number)) {
            number = cursor.getString(cursor.getColumnIndex("number"));
        }
        return number;
    }

    /**
     * Opens the card of a member row: the user's own card, a contact's card by its parent card, or
     * a phone-only contact by its number.
     */
    static void openMember(Context context, Cursor cursor, int position) {
        cursor.moveToPosition(position);
        String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        String phone = cursor.getString(cursor.getColumnIndex("number"));
        String currentUserId = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.prefParentCardId), "");
        if (!TextUtils.isEmpty(parentCardId) && parentCardId.equalsIgnoreCase(currentUserId)) {
            context.startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyCards")
                    .putExtra("ParentCardId", parentCardId));
        } else if (!TextUtils.isEmpty(parentCardId)) {
            context.startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyContacts")
                    .putExtra("ParentCardId", parentCardId).putExtra("CardId", cardId));
        } else if (!TextUtils.isEmpty(cardId) && !TextUtils.isEmpty(phone)) {
            context.startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "NativeOnly")
                    .putExtra("BUNDLE_KEY_NATIVE_ONLY_NUMBER", phone).putExtra("CardId", cardId));
        }
    }

    /**
     * Asks the server for a change of the group's members: the action, with the group id and the
     * key's value. The device's rows change (onChanged) only once the server has made it;
     * otherwise its message is shown.
     */
    private void changeMembers(String action, String key, Object value, final Runnable onChanged) {
        if (!app.isNetworkAvailable()) {
            app.showNoConnectionDialog(context);
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("groupid", groupId);
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        app.getApiService().acceptRejectGroupRequest(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""), action, data.toString(), "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), "")).enqueue(new Callback<CardIdResponse>() {
            @Override
            public void onResponse(Call<CardIdResponse> call, Response<CardIdResponse> response) {
                CardIdResponse answer = response.body();
                if (answer != null && "1".equals(answer.getResultFlag())) {
                    onChanged.run();
                } else {
                    AppUtils.showSnackBar(ActivityGroupDetail.this, answer != null && answer.getData() != null
                            ? answer.getData().getMessage() : getString(R.string.message_something_wrong));
                }
            }

            @Override
            public void onFailure(Call<CardIdResponse> call, Throwable t) {
                AppUtils.showSnackBar(ActivityGroupDetail.this, getString(R.string.message_something_wrong));
            }
        });
    }

    /**
     * ActivityAddMembers leaves the picked contacts in the application's card list. The selected
     * ones are sent to the server as memberdata (card and parent card ids); once it has added
     * them, each one not yet in the group is stored as a member, by its parent card id, or its
     * card id for a phone-only contact.
     */
    private final BroadcastReceiver membersSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final ArrayList<GroupMember> added = new ArrayList<>();
            JSONArray memberData = new JSONArray();
            ArrayList<ListingDetails> picked = app.getCardList();
            if (picked != null) {
                for (ListingDetails item : picked) {
                    if (item.isSelected()) {
                        GroupMember member = new GroupMember();
                        member.setGroupId(groupId);
                        member.setCardId(!TextUtils.isEmpty(item.getParentCardId()) ? item.getParentCardId() : item.getCardId());
                        added.add(member);
                        try {
                            memberData.put(new JSONObject().put("cardid", item.getCardId()).put("parentcardid", item.getParentCardId()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            app.clearCardList();
            changeMembers("addmemberingroup", "memberdata", memberData, new Runnable() {
                @Override
                public void run() {
                    for (GroupMember member : added) {
                        GroupRepository.getInstance().saveMemberIfAbsent(member, groupId);
                    }
                    GroupRepository.getInstance().updateMemberCount(groupId);
                    app.getBroadcastManager().sendBroadcast(new Intent(getString(R.string.broadcastNewMembersAddedInExistingGroup)));
                    loadGroup();
                }
            });
        }
    };

    private final BroadcastReceiver membersChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadGroup();
        }
    };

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
        app.getBroadcastManager().unregisterReceiver(membersSelectedReceiver);
        app.getBroadcastManager().unregisterReceiver(membersChangedReceiver);
        super.onDestroy();
    }
}
