/*
 * Shows one group's pending join requests in a list and lets the user open, accept or reject each
 * one. onCreate reads the group id from the intent, wires the views, toolbar and pull-to-refresh,
 * then fetches the requests, and loadCallback builds a fresh adapter whose row, accept and reject
 * listeners lead to openCardDetail and acceptOrRejectRequest. A decision is posted to the server,
 * then the row whose card id the server returns is removed and the new count is broadcast; the
 * screen closes when none remain. An accepted member is stored in the group through
 * GroupRepository, after its card is fetched and saved locally if the local database lacks it.
 */
package com.lorraren.groups;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.PendingRequestAdapter;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.pojo.CardIdResponse;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.MembersResponse;
import com.lorraren.pojo.GroupMember;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * {@link ActivityPendingRequests} is a {@link AppCompatActivity} subclass to manage group pending requests.
 */

public class ActivityPendingRequests extends AppCompatActivity {

    /**
     * Set to the activity itself in onCreate; each network callback checks it for null before
     * touching views.
     */
    private Context context;
    private MyApplication app;
    private SharedPreferences prefs;
    private RecyclerView recyclerView;
    private TextView noRecordView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Shared by the list fetch and by accept/reject: each request replaces it, and callbacks
     * cancel whichever dialog the field holds when they run.
     */
    private ProgressDialog progressDialog;
    private LinearLayout snackbarLayout;
    /**
     * Built anew on each non-empty load; removeAcceptedRequest only reaches notifyListChanged
     * after a load has filled pendingList, so the adapter exists by then.
     */
    private PendingRequestAdapter adapter;

    /**
     * Replaced in initViews by the key_groupId extra, which Bundle.getString returns as null when
     * absent; the value goes into every request body and each saved GroupMember.
     */
    private String groupId = "";
    /**
     * Replaced by the server's list on each load, and the adapter is built with this same
     * reference, so removeAcceptedRequest edits it in place and then notifies the adapter.
     */
    private List<Card> pendingList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_requests);
        // app and context must be set before initViews, which reads preferences through context,
        // and before the fetch, which needs prefs and views.
        app = (MyApplication) getApplicationContext();
        context = this;

        initViews();
        setupToolbar();
        setupSwipeRefresh();
        fetchPendingRequests();
    }

    private void initViews() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            groupId = bundle.getString("key_groupId");
        }
        // Holds the device id, app id and device token sent with every API call; a missing entry
        // is sent as an empty string.
        prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_pending_request);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);

        noRecordView = (TextView) findViewById(R.id.textview_pending_request_no_record);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_pending_request);
        snackbarLayout = (LinearLayout) findViewById(R.id.linear_pending_request);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_pending_request);
        toolbar.setTitle(getString(R.string.header_pending_request));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The up arrow arrives as android.R.id.home, which onOptionsItemSelected turns into a
            // back press.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * When offline the spinner is stopped here at once, because no request is made and so no
     * callback will stop it.
     */
    private void setupSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (app.isNetworkAvailable()) {
                    fetchPendingRequests();
                } else {
                    swipeRefresh.setRefreshing(false);
                    app.showNoConnectionDialog(context);
                }
            }
        });
    }

    /******************************
     * Fetch Pending Request.
     *******************************/
    private void fetchPendingRequests() {
        // Runs from onCreate and from pull-to-refresh; offline it only shows the no-connection
        // dialog and leaves the list as it was.
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_fetching_groups));
            // The dialog cannot be dismissed by the user; only loadCallback closes it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Arguments are device id, app id, action name, JSON body, version string and token.
            app.getApiService().getMyGroupJoinRequest(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getgroupjoinrequest",
                    buildGroupJson(),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")
            ).enqueue(loadCallback);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * For groupId "42" this yields {"groupid":"42"}; a null groupId makes JSONObject.put drop the
     * key, giving {}.
     */
    private String buildGroupJson() {
        JSONObject groupObject = new JSONObject();

        try {
            groupObject.put("groupid", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groupObject.toString();
    }

    /**
     * One instance handles every list fetch, the first load and each refresh alike.
     */
    private final Callback<MembersResponse> loadCallback = new Callback<MembersResponse>() {
        @Override
        public void onResponse(Call<MembersResponse> call, Response<MembersResponse> response) {
            if (context == null) return;
            // Both the modal dialog and the pull-to-refresh spinner are cleared before any branch,
            // so neither stays up whatever the outcome.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            // Retrofit gives a null body for an unsuccessful response, so both are checked
            // together.
            MembersResponse membersResponse = response.body();
            if (response.isSuccessful() && membersResponse != null) {
                // Only a result flag of exactly "1" counts as success; an empty or other flag
                // falls to the else branch.
                if (!TextUtils.isEmpty(membersResponse.getResultFlag()) && membersResponse.getResultFlag().equals("1")) {
                    MembersResponse.MembersData wrapper = membersResponse.getData();
                    // With flag "1" but no data object nothing is changed or shown, and the screen
                    // keeps its previous state.
                    if (wrapper != null) {
                        List<Card> accountsList = wrapper.getMembers();
                        if (accountsList != null && !accountsList.isEmpty()) {
                            pendingList = accountsList;
                            // Each load builds a new adapter, so the three listeners must be
                            // attached again here.
                            adapter = new PendingRequestAdapter(context, pendingList);
                            adapter.setRowClickListener(new PendingRequestAdapter.OnRowClickListener() {
                                public void onRowClick(Card model) {
                                    openCardDetail(model);
                                }
                            });
                            adapter.setAcceptListener(new PendingRequestAdapter.OnAcceptListener() {
                                @Override
                                public void onAccept(Card gm) {
                                    // The same method handles both choices; the boolean picks the
                                    // action name and the progress message.
                                    acceptOrRejectRequest(gm, true);
                                }
                            });
                            adapter.setRejectListener(new PendingRequestAdapter.OnRejectListener() {
                                @Override
                                public void onReject(Card gm) {
                                    acceptOrRejectRequest(gm, false);
                                }
                            });
                            recyclerView.setAdapter(adapter);
                            showListState();
                        } else {
                            // An empty or null member list shows the no-record view plus any
                            // message the server sent.
                            showEmptyState();
                            if (membersResponse.getData() != null && !TextUtils.isEmpty(membersResponse.getData().getMessage())) {
                                AppUtils.showToast(ActivityPendingRequests.this, membersResponse.getData().getMessage());
                            }
                        }
                    }
                } else {
                    // A failure flag shows the server's message as a toast when present, else a
                    // generic snackbar.
                    if (membersResponse.getData() != null && !TextUtils.isEmpty(membersResponse.getData().getMessage())) {
                        AppUtils.showToast(ActivityPendingRequests.this, membersResponse.getData().getMessage());
                    } else {
                        AppUtils.showSnackBar(snackbarLayout, getString(R.string.message_something_wrong));
                    }
                    showEmptyState();
                }
            } else {
                // HTTP error or empty body shows the generic snackbar.
                showEmptyState();
                AppUtils.showSnackBar(snackbarLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<MembersResponse> call, Throwable t) {
            // A network failure only stops the spinners: no message is shown and the list stays as
            // it was.
            if (context == null) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
    };

    /**
     * Exactly one of the list and the no-record text is visible at a time; these two methods keep
     * it so.
     */
    private void showEmptyState() {
        noRecordView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void showListState() {
        recyclerView.setVisibility(View.VISIBLE);
        noRecordView.setVisibility(View.GONE);
    }

    /******************************
     * Accept or Reject Request.
     *******************************/
    private void acceptOrRejectRequest(final Card card, final boolean isAccepted) {
        // Captured before the request because the response callback declares its own card
        // variable, and the accepted member is stored under this parent card id.
        final String parentCardId = card.getParentCardId();
        if (app.isNetworkAvailable()) {
            // Overwrites the shared field, so the callback below cancels this dialog.
            progressDialog = new ProgressDialog(ActivityPendingRequests.this.context);
            if (isAccepted) {
                progressDialog.setMessage(getString(R.string.message_accepting_group_request));
            } else {
                progressDialog.setMessage(getString(R.string.message_rejecting_group_request));
            }
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Arguments follow the same order as the list fetch, with this action name and the
            // accept/reject JSON body.
            app.getApiService().acceptRejectGroupRequest(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "acceptrejctjoingroup",
                    buildAcceptRejectJson(card, isAccepted),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")
            ).enqueue(new Callback<CardIdResponse>() {
                @Override
                public void onResponse(Call<CardIdResponse> call, Response<CardIdResponse> response) {
                    if (context == null) return;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    // A decision made during a pull-to-refresh also clears that spinner here.
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }

                    CardIdResponse cardIdResponse = response.body();
                    if (response.isSuccessful() && cardIdResponse != null) {
                        if (!TextUtils.isEmpty(cardIdResponse.getResultFlag()) && cardIdResponse.getResultFlag().equals("1")) {
                            // Here `card` is the response data, not the tapped card; the id the
                            // server returns, not the tapped one, decides what is removed. The
                            // member is kept by the tapped card's parent card id.
                            CardIdResponse.CardIdMessage card = cardIdResponse.getData();
                            if (card != null) {
                                String memberId = card.getCardId();
                                // Only an accept adds the member; both choices remove the row,
                                // which may close the screen after the member work has started.
                                if (isAccepted) handleAcceptedMember(parentCardId);
                                removeAcceptedRequest(memberId);
                            } else {
                                // A success flag without data removes nothing and shows the
                                // generic snackbar.
                                AppUtils.showSnackBar(snackbarLayout, getString(R.string.message_something_wrong));
                            }

                            if (cardIdResponse.getData() != null && !TextUtils.isEmpty(cardIdResponse.getData().getMessage())) {
                                AppUtils.showToast(ActivityPendingRequests.this, cardIdResponse.getData().getMessage());
                            }
                        } else {
                            if (cardIdResponse.getData() != null && !TextUtils.isEmpty(cardIdResponse.getData().getMessage())) {
                                AppUtils.showToast(ActivityPendingRequests.this, cardIdResponse.getData().getMessage());
                            } else {
                                AppUtils.showSnackBar(snackbarLayout, getString(R.string.message_something_wrong));
                            }
                        }
                    } else {
                        // HTTP error or empty body leaves the row in place and shows the generic
                        // snackbar.
                        AppUtils.showSnackBar(snackbarLayout, getString(R.string.message_something_wrong));
                    }
                }

                @Override
                public void onFailure(Call<CardIdResponse> call, Throwable t) {
                    // On failure the row stays in the list and no message is shown.
                    if (context == null) return;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            });
        } else {
            app.showNoConnectionDialog(ActivityPendingRequests.this.context);
        }
    }

    /**
     * The body carries the group id, the tapped card's id, the action and the member's name and
     * picture.
     */
    private String buildAcceptRejectJson(final Card card, boolean isAccepted) {
        JSONObject requestObject = new JSONObject();

        try {
            String salutation = card.getSalutation();
            String firstName = card.getName();
            String lastName = card.getLastName();
            String userSalutation = TextUtils.isEmpty(salutation) ? "" : salutation;
            String userFirstName = TextUtils.isEmpty(firstName) ? "" : firstName;
            // Empty or null name parts become empty strings so concatenation never yields "null".
            String userLastName = TextUtils.isEmpty(lastName) ? "" : lastName;

            requestObject.put("groupid", groupId);
            requestObject.put("cardid", card.getCardId());
            requestObject.put("actionname", isAccepted ? "accepted" : "rejected");
            // Parts are always joined with single spaces, so no salutation, first name "Ann" and
            // last name "Lee" give " Ann Lee".
            requestObject.put("membername", userSalutation + " " +
                    userFirstName + " " + userLastName);
            // A null picture URL makes JSONObject.put drop the memberpicture key.
            requestObject.put("memberpicture", card.getPictureUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestObject.toString();
    }

    /**
     * Matches card ids case-insensitively, removes only the first match and stops; with no match
     * nothing is removed or broadcast.
     */
    private void removeAcceptedRequest(String cardId) {
        for (int i = 0; i < pendingList.size(); i++) {
            if (pendingList.get(i).getCardId().equalsIgnoreCase(cardId)) {
                // The loop breaks right after removing, so the index shift caused by remove never
                // affects the scan.
                pendingList.remove(i);
                adapter.notifyListChanged();
                if (!pendingList.isEmpty()) {
                    showListState();
                    // The remaining count is sent as a string, so three rows left send "3".
                    Intent intent = new Intent(getString(R.string.broadcastUpdatePendingRequestCount));
                    LocalBroadcastManager broadcastManager = ((MyApplication) getApplicationContext()).getBroadcastManager();
                    intent.putExtra("key_pending_request_total_count", "" + pendingList.size());
                    broadcastManager.sendBroadcast(intent);
                } else {
                    // After the last row goes, "0" is broadcast and the screen closes, since
                    // nothing is left to handle.
                    Intent intent = new Intent(getString(R.string.broadcastUpdatePendingRequestCount));
                    LocalBroadcastManager broadcastManager = ((MyApplication) getApplicationContext()).getBroadcastManager();
                    intent.putExtra("key_pending_request_total_count", "" + 0);
                    broadcastManager.sendBroadcast(intent);
                    onBackPressed();
                }
                break;
            }
        }
    }

    /**
     * Clears the database's temp data before opening the detail screen, which gets the source tag
     * PendingRequest and the tapped card's parent card id.
     */
    private void openCardDetail(final Card card) {
        MyApplication.getDatabase().clearTempData();
        Intent intent = new Intent(ActivityPendingRequests.this, ActivityCardDetail.class);
        intent.putExtra("FromFragmentToDetail", "PendingRequest");
        intent.putExtra("ParentCardId", card.getParentCardId());
        startActivity(intent);
    }

    /**
     * cardId here is the parent card id captured from the tapped row, not the id the server
     * returned.
     */
    private void handleAcceptedMember(String cardId) {
        // Fetch the card from the server first when it is not stored locally yet.
        if (!MyApplication.getDatabase().cardExists(cardId)) {
            // Here the membership and the broadcast happen later, inside addMemberFromServer's
            // callback, and only if that request succeeds.
            addMemberFromServer(cardId);
        } else {
            GroupMember groupMember = new GroupMember();
            groupMember.setCardId(cardId);
            groupMember.setGroupId(groupId);

            // The member record pairs the parent card id with this group.
            GroupRepository groupRepository = GroupRepository.getInstance();
            groupRepository.saveMemberIfAbsent(groupMember, groupId);

            // Notify that a member was added from a pending request.
            Intent intent = new Intent(getString(R.string.broadcastMemberAddedFromPendingRequest));
            LocalBroadcastManager broadcastManager = ((MyApplication) getApplicationContext()).getBroadcastManager();
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Asks the server for the cards under a parent card id, saves each locally, queues a contact
     * sync, then stores the membership and broadcasts as the local branch does.
     */
    private void addMemberFromServer(final String cardId) {
        app.getApiService().postAppData(
                prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""),
                "getcarddetailsbyparentcardid",
                buildParentCardJson(cardId),
                "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), "")
        ).enqueue(new Callback<MessageCardsResponse>() {
            @Override
            public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
                if (context == null) return;
                // No progress dialog is shown or closed for this request; it runs quietly in the
                // background.
                MessageCardsResponse cardResponse = response.body();
                if (response.isSuccessful() && cardResponse != null) {
                    // Unlike the other checks, the flag is compared case-insensitively here; any
                    // failure leaves the member unsaved without a message.
                    if (!TextUtils.isEmpty(cardResponse.getResultFlag()) && cardResponse.getResultFlag().equalsIgnoreCase("1")) {
                        if (cardResponse.getData() != null) {
                            for (int i = 0; i < cardResponse.getData().getCards().size(); i++) {
                                Card cardIns = cardResponse.getData().getCards().get(i);
                                // Each card is saved marked as not synced before the contact sync
                                // is queued.
                                cardIns.setSyncStatus("false");
                                MyApplication.getDatabase().saveCard(cardIns);
                            }

                            // Only the first returned card's parent card id is passed to the
                            // contact sync.
                            if (cardResponse.getData().getCards().size() > 0) {
                                HashSet<String> cardIdList = new HashSet<>();
                                String id = cardResponse.getData().getCards().get(0).getParentCardId();
                                cardIdList.add(id);
                                AppUtils.syncMyContactCards(getApplicationContext(), cardIdList, "false");
                            }

                            // The membership is stored even when the server returned no cards, as
                            // long as data was present.
                            GroupMember groupMember = new GroupMember();
                            groupMember.setCardId(cardId);
                            groupMember.setGroupId(groupId);
                            GroupRepository groupRepository = GroupRepository.getInstance();
                            groupRepository.saveMemberIfAbsent(groupMember, groupId);

                            // Notify that a member was added from a pending request.
                            Intent intent = new Intent(getString(R.string.broadcastMemberAddedFromPendingRequest));
                            LocalBroadcastManager broadcastManager = ((MyApplication) getApplicationContext()).getBroadcastManager();
                            broadcastManager.sendBroadcast(intent);
                        }
                    }
                }
            }

            // A failed fetch is ignored: the member is not stored, though the accepted row has
            // already been removed from the list.
            @Override
            public void onFailure(Call<MessageCardsResponse> call, Throwable t) {
            }
        });
    }

    /**
     * For parent card id "abc" this yields {"parentcardid":"abc"}.
     */
    private String buildParentCardJson(final String cardId) {
        JSONObject parentCardObject = new JSONObject();

        try {
            parentCardObject.put("parentcardid", cardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parentCardObject.toString();
    }
}
