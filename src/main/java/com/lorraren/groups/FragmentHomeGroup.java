/*
 * Shows the user's groups and tag-based groups in one list, keeps them in step with the server,
 * and falls back to a list of predefined tags when there is nothing to show. On first use it
 * fetches the group list and saves each group locally with a placeholder member count. It then
 * walks the group ids one at a time, paging their members in blocks of 100, fetching missing
 * parent cards and updating each group's count before moving on. A separate chain stores the
 * user's companies and pages each company's cards until an empty page returns. Progress of both
 * chains lives in fields (page numbers, indexes, id lists) and in shared-preference flags, so a
 * recreated view can resume the member walk. Broadcasts from other screens, swipe-to-refresh and
 * the search box all rebuild the list from the local database.
 */
package com.lorraren.groups;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.groups.corporatecard.ActivityGroupCorporateDetailNew;
import com.lorraren.groups.corporatecard.CorporateGroupStore;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.CardsResponse;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.GroupInfo;
import com.lorraren.pojo.GroupInfoData;
import com.lorraren.pojo.GroupInfoResponse;
import com.lorraren.pojo.GroupListResponse;
import com.lorraren.pojo.GroupMember;
import com.lorraren.pojo.GroupsData;
import com.lorraren.pojo.PojoCorporateGroupData;
import com.lorraren.pojo.TagItem;
import com.lorraren.pojo.TagsWrapper;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host activity must be ActivityGroup, because showTags and showGroupList cast getActivity()
 * to it to toggle the floating button. The views, prefs, app and context fields are all set up in
 * onCreateView, and the receivers, callbacks and listeners below use them, so nothing here may run
 * before that.
 */
public class FragmentHomeGroup extends Fragment {
    private ImageView clearSearchIcon, voiceIcon;
    private TextView noRecordText;
    private EditText searchEdit;
    private ProgressBar progressBar;
    private RecyclerView homeRecyclerView, tagRecyclerView;
    private RelativeLayout searchLayout, groupContainer, rootLayout;
    private LinearLayout tagContainer;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;

    private SharedPreferences prefs;
    private MyApplication app;
    private LocalBroadcastManager broadcastManager;
    private Context context;
    private GroupListAdapter2 groupAdapter;
    /**
     * Holds the most recent member-page call made by loadGroupMembers, so that a swipe refresh can
     * cancel the page that is in flight.
     */
    private Call<GroupListResponse> groupMembersCall;

    /**
     * Ids of groups whose member counts still need syncing, filled from getGroupIdsNeedingCount.
     * groupIndex points at the one being processed, and finishGroupSync advances it after each
     * group's step is closed.
     */
    private final List<String> groupIds = new ArrayList<>();
    /**
     * Company ids from the latest corporate response, in response order. corporateIndex is the
     * next one syncNextCorporateGroup will load. The list is cleared and refilled on each
     * successful response that has companies.
     */
    private final List<String> corporateGroupIds = new ArrayList<>();

    /**
     * Starts at 0 and is set to -1 by the first response that reports no groups.
     * corporateGroupsCallback shows the no-group snackbar only when it is already -1, so that
     * message appears from the second such response onward, whichever callback set the flag.
     */
    private int noGroupsFlag = 0;
    /**
     * memberPage and corporatePage are 1-based page numbers that the payload builders read when a
     * request is made. They are reset to 1 before each new group or company. groupIndex and
     * corporateIndex are 0-based positions in groupIds and corporateGroupIds.
     */
    private int memberPage = 1, groupIndex = 0, corporatePage = 1, corporateIndex = 0;

    /**
     * Works out what kind of row was tapped from the columns its cursor row carries. Custom
     * directory rows have myCustomDirectoryFlag, and corporate rows have a non-empty
     * isgroupcorporate. The remaining rows are split by position into regular groups and tag
     * groups.
     */
    private final GroupListAdapter2.OnGroupClickListener groupItemClickListener =
            new GroupListAdapter2.OnGroupClickListener() {
                @Override
                public void onGroupClick(int position) {
                    final Cursor cursor = groupAdapter.getCursor();
                    // The cursor must be moved first. A MergeCursor answers getColumnIndex from
                    // whichever sub-cursor the position falls in, so the checks below test the
                    // tapped row's own source. getColumnIndex returns -1 for a column that source
                    // does not have.
                    cursor.moveToPosition(position);
                    if (cursor.getColumnIndex("myCustomDirectoryFlag") != -1) {
                        if (isSpecialGroupType(cursor.getInt(cursor.getColumnIndex("myCustomDirectoryFlag")))) {
                            // Only flag values accepted by isSpecialGroupType open the add-members
                            // screen; a row with any other flag value does nothing when tapped.
                            openAddMembers(cursor.getInt(cursor.getColumnIndex("myCustomDirectoryFlag")));
                        }
                    } else {

                        int index = cursor.getColumnIndex("isgroupcorporate");
                        if (index != -1 && !TextUtils.isEmpty(cursor.getString(index))) {
                            String companyId = cursor.getString(cursor.getColumnIndex("groupid"));
                            String companyName = cursor.getString(cursor.getColumnIndex("groupname"));
                            String createdDate = cursor.getString(cursor.getColumnIndex("createddate"));
                            String picturePath = cursor.getString(cursor.getColumnIndex("grouppicture"));
                            String totalEmployee = cursor.getString(cursor.getColumnIndex("membersCount"));
                            // The corporate detail screen opens only when the network is
                            // available; otherwise the app's no-connection dialog is shown and
                            // nothing else happens.
                            if (app.isNetworkAvailable()) {
                                startActivity(new Intent(context, ActivityGroupCorporateDetailNew.class)
                                        .putExtra("companyid", companyId)
                                        .putExtra("companyname", companyName)
                                        .putExtra("createddate", createdDate)
                                        .putExtra("companyPicture", picturePath)
                                        .putExtra("companyTotalEmployee", totalEmployee));
                            } else {
                                app.showNoConnectionDialog(context);
                            }
                        } else {
                            // Regular group rows come first in the merged cursor, and
                            // setGroupRowCount stores how many there are. Any position below that
                            // count is a group row, and any position at or past it is a tag group.
                            // For example, with 3 groups and 2 tag groups, positions 0 to 2 open
                            // group details and positions 3 and 4 open tag details.
                            if (position < groupAdapter.getGroupRowCount()) {
                                // Groups are saved by groupsCallback with Loading as their member
                                // count until their counts are synced. A tap on such a row only
                                // writes a log entry.
                                if (cursor.getString(cursor.getColumnIndex("membersCount")).equalsIgnoreCase("Loading")) {
                                    Log.e("TAG", "loading members...");
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // runOnUiThread runs the action at once when it is
                                            // called on the main thread, as a click handler is, so
                                            // the shared cursor is still at the tapped position
                                            // here. A row with an empty group id opens nothing.
                                            String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
                                            if (!TextUtils.isEmpty(groupId))
                                                startActivity(new Intent(getActivity(), ActivityGroupDetail.class)
                                                        .putExtra("key_groupId", groupId)
                                                        .putExtra("key_from_activity_to_group_detail", false)
                                                        .putExtra("CreatedBy", cursor.getString(cursor.getColumnIndex("creatername")))
                                                        .putExtra("CreateDate", cursor.getString(cursor.getColumnIndex("createddate"))));
                                        }
                                    });

                                }
                            } else {
                                // Tag group rows carry tagid, tagname and membercount columns,
                                // which are passed on to the tag group detail screen.
                                startActivity(new Intent(getActivity(), ActivityTagGroupDetails.class)
                                        .putExtra("key_tag_group_tagid", cursor.getInt(cursor.getColumnIndex("tagid")))
                                        .putExtra("key_tag_group_tagname", cursor.getString(cursor.getColumnIndex("tagname")))
                                        .putExtra("key_tag_group_member_count", cursor.getInt(cursor.getColumnIndex("membercount"))));
                            }
                        }
                    }
                }
            };

    /**
     * Rebuilds the list from the database. initViews registers this receiver for two actions:
     * leaving a group and removing oneself from a company.
     */
    private final BroadcastReceiver groupRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadGroupList();
        }
    };

    /**
     * Rebuilds the list from the database whenever a block or unblock broadcast arrives.
     */
    private final BroadcastReceiver blockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadGroupList();
        }
    };

    /**
     * Cleans the typed text and then chooses between a database search, a full reload, or leaving
     * the list as it is.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Collapses runs of whitespace into one space and drops double and single quotes
            // before the length checks below.
            String searchString = searchEdit.getText().toString()
                    .replaceAll("\\s+", " ")
                    .replaceAll("\"", "")
                    .replaceAll("'", "")
                    .replaceAll("-:;", "");
            // Worked cases: "ab" trims to length 2 and is searched. A single letter such as "a"
            // only shows the clear icon and leaves the list unchanged. Text made only of spaces
            // trims to empty and calls searchGroups with an empty query. An empty box hides the
            // clear icon and reloads the full list.
            if (searchString.length() > 0) {
                String searchQuery = searchString.replaceAll("\\s+", " ").trim();
                clearSearchIcon.setVisibility(View.VISIBLE);
                if (searchQuery.length() >= 2) {
                    searchGroups(searchQuery);
                } else if (searchQuery.length() == 0) {
                    searchGroups("");
                }
            } else {
                clearSearchIcon.setVisibility(View.GONE);
                reloadGroupList();
            }
        }
    };

    /**
     * Handles the keyboard's search key. Non-blank text is searched and blank text reloads the
     * full list. The listener returns true so the action is consumed; any other action returns
     * false and is left to default handling.
     */
    private final TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                    searchGroups(v.getText().toString().trim());
                } else {
                    reloadGroupList();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Receives the user's companies. On success it stores each company and every one of its
     * offices, rebuilds the list, and starts the card-sync chain at the first company.
     */
    private final Callback<PojoCorporateGroupData> corporateGroupsCallback = new Callback<PojoCorporateGroupData>() {
        @Override
        public void onResponse(Call<PojoCorporateGroupData> call, Response<PojoCorporateGroupData> response) {
            // A response can arrive after the fragment has left its activity. Returning here keeps
            // the code below from using views, resources or getString, which need an attached
            // fragment.
            if (getActivity() == null || context == null || !isAdded()) return;
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            if (response.isSuccessful() && response.body() != null) {
                PojoCorporateGroupData data = response.body();
                if (!TextUtils.isEmpty(data.getResultFlag()) && data.getResultFlag().equals("1")) {
                    if (data.getMessageData() != null) {
                        List<PojoCorporateGroupData.CompanyInfo> companies = data.getMessageData().getCompanies();
                        if (companies != null && !companies.isEmpty()) {
                            // The id list and index are reset before refilling, so the chain
                            // started below walks only this response's companies and begins at the
                            // first one.
                            corporateGroupIds.clear();
                            corporateIndex = 0;

                            for (int i = 0, corporateGroupsSize = companies.size(); i < corporateGroupsSize; i++) {
                                corporateGroupIds.add(data.getMessageData().getCompanies().get(i).getCompanyId());
                                // insertGroup and insertCompanyOffice receive the whole response
                                // together with indexes, and pick the company (and the office
                                // within it) themselves. The inner loop covers every office of
                                // each company.
                                CorporateGroupStore.getInstance().insertGroup(data, i);
                                for (int j = 0; j < data.getMessageData().getCompanies().get(i).getOffices().size(); j++) {
                                    CorporateGroupStore.getInstance().insertCompanyOffice(data, i, j);
                                }
                            }

                            // The list is rebuilt before the card chain starts, so the stored
                            // companies appear at once while their cards are fetched afterwards.
                            reloadGroupList();
                            syncNextCorporateGroup();
                        } else {
                            reloadGroupList();
                        }
                    } else {
                        AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
                    }
                } else {
                    // A result flag other than 1 is treated as having no companies. If tag groups
                    // with contacts exist locally, they are shown instead of any message.
                    Cursor cursor = TagManager.getInstance().getTagGroupsWithContacts();
                    if (cursor != null && cursor.getCount() > 0) {
                        reloadGroupList();
                    } else {
                        if (data.getMessageData() != null && !TextUtils.isEmpty(data.getMessageData().getMessage())) {
                            // The first no-group response only sets the flag to -1, without
                            // showing a message. A later one, whether here or after groupsCallback
                            // has already set the flag, shows the no-group snackbar.
                            if (noGroupsFlag == -1) {
                                AppUtils.showSnackBar(rootLayout, getString(R.string.message_you_have_no_group));
                            } else {
                                noGroupsFlag = -1;
                            }
                        } else {
                            AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
                        }
                    }

                }
            } else {
                AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<PojoCorporateGroupData> call, Throwable t) {
            if (getActivity() == null || context == null || !isAdded()) return;
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
        }
    };

    /**
     * Receives the user's groups. On success, the stored non-corporate groups are cleared and the
     * new groups are saved on a worker thread; then the member-count walk starts on the main
     * thread. Empty or failed results fall back to tag groups, to the tag list, or to an error
     * snackbar.
     */
    private final Callback<GroupInfoResponse> groupsCallback =  new Callback<GroupInfoResponse>() {
        @Override
        public void onResponse(Call<GroupInfoResponse> call, Response<GroupInfoResponse> response) {
            if (getActivity() == null || context == null || !isAdded()) return;
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            if (response.isSuccessful() && response.body() != null) {
                GroupInfoResponse dataResponse = response.body();
                if (!TextUtils.isEmpty(dataResponse.getResultFlag()) && dataResponse.getResultFlag().equals("1")) {

                    // Stored groups are cleared with deleteNonCorporateGroups before the new set
                    // is saved, so a group the server no longer returns does not stay in the list.
                    GroupRepository.getInstance().deleteNonCorporateGroups();
                    if (dataResponse.getMessageData() != null) {
                        final GroupInfoData groupInfoData = dataResponse.getMessageData();
                        final List<GroupInfo> groups = groupInfoData.getGroups();
                        if (groups != null && !groups.isEmpty()) {
                            // Saving runs off the main thread. Every view change is posted back to
                            // the main looper because Android views may only be touched from the
                            // main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final int total = groups.size();
                                    groupIds.clear();
                                    for (int i = 0; i < total; i++) {
                                        // Each group is saved with Loading as its member count.
                                        // The click listener ignores such rows until that count is
                                        // synced.
                                        groups.get(i).setMembers("Loading");
                                        GroupRepository.getInstance().saveGroup(groups.get(i));

                                        final int finalI = i;
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                swipeRefresh.setEnabled(false);
                                                searchEdit.setEnabled(false);
                                                // This is the integer percentage of groups saved
                                                // before this one. For total 8 and finalI 3, 3 * 100
                                                // / 8 gives 37. The last progress post shows (total
                                                // - 1) * 100 / total, which is 87 for 8 groups. The
                                                // final post then replaces this view.
                                                int percentage = finalI * 100 / total;
                                                searchEdit.setHint("Loaded " + finalI + " of " + total + " groups");
                                                noRecordText.setVisibility(View.VISIBLE);
                                                noRecordText.setText(context.getResources().getString(R.string.message_preparing_data, String.valueOf(percentage) + "%"));
                                                homeRecyclerView.setVisibility(View.GONE);
                                            }
                                        });

                                    }

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The save loop can outlast the fragment, so this
                                            // final step returns if the fragment is no longer
                                            // attached before it uses getString or the views.
                                            if (getActivity() == null || !isAdded()) return;
                                            // Marks the group list as stored. This lets
                                            // onCreateView resume the member-count walk from the
                                            // database instead of fetching the list again.
                                            prefs.edit().putBoolean(getString(R.string.prefIsMyGroupListSync), true).apply();

                                            // Restarts the walk at the first id. groupIndex is
                                            // left unchanged only when the first returned group
                                            // has an empty id.
                                            if (groups.size() > 0 && !TextUtils.isEmpty(groups.get(0).getGroupId())) {
                                                groupIndex = 0;
                                            }

                                            // The ids to walk come from the database rather than
                                            // from the response; column 0 of each row is read.
                                            // groupIds was already cleared on the worker thread
                                            // before saving.
                                            Cursor groupCursor = GroupRepository.getInstance().getGroupIdsNeedingCount();
                                            while (groupCursor.moveToNext()) {
                                                groupIds.add(groupCursor.getString(0));
                                            }
                                            Log.e("TAG", "mGroupIds " + groupIds.size());
                                            groupCursor.close();

                                            // Starts the chain with the first id. Each later id is
                                            // started by finishGroupSync once the previous group
                                            // is done. With no ids, no member sync begins and the
                                            // list is simply rebuilt below.
                                            if (groupIds.size() > groupIndex)
                                                loadGroupMembers(groupIds.get(groupIndex));

                                            reloadGroupList();

                                        }
                                    });
                                }
                            }).start();
                        } else {
                            if (getActivity() == null) return;
                            // No groups came back, so the details are marked synced at once, since
                            // there is no member walk to run.
                            prefs.edit().putBoolean(getString(R.string.prefIsMyGroupDetailsSynced), true).apply();
                            // The tag fallback and the messages run only while the fragment is
                            // marked visible to the user; refreshGroupView below runs either way.
                            if (getUserVisibleHint()) {
                                Cursor cursor = TagManager.getInstance().getTagGroupsWithContacts();
                                if (cursor != null && cursor.getCount() > 0) {
                                    reloadGroupList();
                                } else {
                                    // A server message here means the user has no groups. The flag
                                    // is set to -1 without a snackbar, so the corporate callback
                                    // shows the message on its next no-group response. Without a
                                    // server message, a generic error is shown.
                                    if (!TextUtils.isEmpty(groupInfoData.getMessage())) {
                                        if (noGroupsFlag != -1) {
                                            noGroupsFlag = -1;
                                        }
                                    } else {
                                        AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
                                    }
                                    clearGroupList();
                                }
                            }
                            refreshGroupView();
                        }
                    } else {
                        refreshGroupView();
                        AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
                    }
                } else {
                    // A result flag other than 1 shows the server's message, if there is one, and
                    // falls back to the tag list. Without a message, only a generic error appears.
                    refreshGroupView();
                    if (dataResponse.getMessageData() != null && !TextUtils.isEmpty(dataResponse.getMessageData().getMessage())) {
                        AppUtils.showSnackBar(rootLayout, dataResponse.getMessageData().getMessage());
                        clearGroupList();
                    } else {
                        AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
                    }
                }
            } else {
                refreshGroupView();
                AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<GroupInfoResponse> call, Throwable t) {
            // A failed request keeps an existing list on screen. It falls back to the tag list
            // only when the adapter is missing or empty.
            if (getActivity() == null || context == null || !isAdded()) return;
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
            if (groupAdapter != null && groupAdapter.getItemCount() > 0) {
                showGroupList();
            } else {
                clearGroupList();
            }
        }
    };

    /**
     * Shows the message sent with the broadcast, if any, then refreshes. It passes false, so an
     * empty local list is not refetched from the server.
     */
    private final BroadcastReceiver groupCreatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("key_group_created_message");
            if (!TextUtils.isEmpty(message)) {
                AppUtils.showSnackBar(rootLayout, message);
            }
            refreshGroups(false);
        }
    };

    private final BroadcastReceiver editGroupReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGroups(false);
        }
    };
    private final BroadcastReceiver newMembersReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGroups(false);
        }
    };
    private final BroadcastReceiver memberRemovedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGroups(false);
        }
    };

    /**
     * This is the only receiver that passes true, so an empty local list is refetched from the
     * server when the network is available.
     */
    private final BroadcastReceiver groupCallWebReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGroups(true);
        }
    };

    private final BroadcastReceiver pendingMemberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGroups(false);
        }
    };

    private final BroadcastReceiver groupUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGroups(false);
        }
    };

    /**
     * Builds the view and decides from the preference flags where syncing starts. context and app
     * must be set before initViews, which reads preferences through context and registers
     * receivers through app. prefs is usable only after initViews returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() == null) return null;
        rootView = inflater.inflate(R.layout.fragment_home_groups, container, false);
        app = (MyApplication) getActivity().getApplicationContext();
        context = getActivity();
        initViews();

        // Until the group details are synced, search and swipe are locked and a preparing message
        // replaces the list. Work starts here only once follower data has been fetched; otherwise
        // nothing is started in this branch.
        if (!prefs.getBoolean(getString(R.string.prefIsMyGroupDetailsSynced), false)) {
            searchEdit.setHint(getString(R.string.message_loading_groups));
            searchEdit.setEnabled(false);
            swipeRefresh.setEnabled(false);
            noRecordText.setVisibility(View.VISIBLE);
            noRecordText.setText(context.getResources().getString(R.string.message_preparing_data, ""));
            homeRecyclerView.setVisibility(View.GONE);
            if (prefs.getBoolean(getString(R.string.pref_follower_data_fetched), false)) {
                // If an earlier run already stored the group list, the walk resumes from the ids
                // that still need counts, starting at index 0, without refetching the list.
                if (prefs.getBoolean(getString(R.string.prefIsMyGroupListSync), false)) {
                    reloadGroupList();
                    Cursor groupCursor = GroupRepository.getInstance().getGroupIdsNeedingCount();
                    while (groupCursor.moveToNext()) {
                        groupIds.add(groupCursor.getString(0));
                    }
                    groupCursor.close();
                    groupIndex = 0;
                    if (groupIds.size() > groupIndex)
                        loadGroupMembers(groupIds.get(groupIndex));
                } else {
                    if (app.isNetworkAvailable()) syncMyGroups();
                }
            }
        } else {
            reloadGroupList();
        }

        // The corporate chain runs alongside the group sync. It is started here until
        // syncNextCorporateGroup sets prefIsMyCorporateGroupDetailsSynced after the last company.
        if (!prefs.getBoolean(getString(R.string.prefIsMyCorporateGroupDetailsSynced), false)) {
            loadCorporateGroups();
        } else {
            reloadGroupList();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListeners();
    }

    /**
     * Unregisters every receiver that initViews registered, so each new view registers them
     * exactly once. LocalBroadcastManager removes all filters of a receiver in a single call, so
     * receivers registered under two actions need only one call each.
     */
    @Override
    public void onDestroyView() {
        broadcastManager.unregisterReceiver(groupCreatedReceiver);
        broadcastManager.unregisterReceiver(groupRemovedReceiver);
        broadcastManager.unregisterReceiver(editGroupReceiver);
        broadcastManager.unregisterReceiver(newMembersReceiver);
        broadcastManager.unregisterReceiver(memberRemovedReceiver);
        broadcastManager.unregisterReceiver(groupCallWebReceiver);
        broadcastManager.unregisterReceiver(pendingMemberReceiver);
        broadcastManager.unregisterReceiver(groupUpdateReceiver);
        broadcastManager.unregisterReceiver(blockReceiver);
        super.onDestroyView();
    }

    /**
     * Reads preferences, finds the views and registers all broadcast receivers. It must run after
     * context and app are set in onCreateView.
     */
    private void initViews() {
        prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        rootLayout = rootView.findViewById(R.id.relative_home_groups);
        swipeRefresh = rootView.findViewById(R.id.swipe_home_groups);
        swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);
        noRecordText = rootView.findViewById(R.id.textview_home_group_no_record);
        homeRecyclerView = rootView.findViewById(R.id.recyclerview_home_groups);
        homeRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        homeRecyclerView.setHasFixedSize(true);
        progressBar = rootView.findViewById(R.id.progress_home_groups);
        searchEdit = rootView.findViewById(R.id.edittext_group_search);
        // Typed input passes through the app's symbol filter before the text watcher sees it.
        searchEdit.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});
        clearSearchIcon = rootView.findViewById(R.id.imageview_group_clear_search);
        voiceIcon = rootView.findViewById(R.id.imageview_group_voice);
        searchLayout = rootView.findViewById(R.id.relative_group_search);
        broadcastManager = app.getBroadcastManager();
        broadcastManager.registerReceiver(groupCreatedReceiver, new IntentFilter(getString(R.string.broadcastCreateGroupDone)));
        broadcastManager.registerReceiver(editGroupReceiver, new IntentFilter(getString(R.string.broadcastEditGroupDone)));
        broadcastManager.registerReceiver(groupRemovedReceiver, new IntentFilter(getString(R.string.broadcastExitGroup)));
        broadcastManager.registerReceiver(newMembersReceiver, new IntentFilter(getString(R.string.broadcastNewMembersAddedInExistingGroup)));
        broadcastManager.registerReceiver(memberRemovedReceiver, new IntentFilter(getString(R.string.broadcastMemberRemovedFromGroup)));
        broadcastManager.registerReceiver(groupCallWebReceiver, new IntentFilter(getString(R.string.broadcastGroupCallWeb)));
        broadcastManager.registerReceiver(pendingMemberReceiver, new IntentFilter(getString(R.string.broadcastMemberAddedFromPendingRequest)));
        broadcastManager.registerReceiver(groupUpdateReceiver, new IntentFilter(getString(R.string.broadcastGroupUpdate)));
        // groupUpdateReceiver and groupRemovedReceiver are each registered for a second action, so
        // one receiver serves two broadcasts.
        broadcastManager.registerReceiver(groupUpdateReceiver, new IntentFilter(getString(R.string.broadcastAddRemoveCorporateMember)));
        broadcastManager.registerReceiver(groupRemovedReceiver, new IntentFilter(getString(R.string.broadcastSelfRemoveCorporateMember)));
        broadcastManager.registerReceiver(blockReceiver, new IntentFilter(getString(R.string.broadcastBlockUnBlock)));

        groupContainer = rootView.findViewById(R.id.recycler_group_view);
        tagContainer = rootView.findViewById(R.id.linear_tag_detail);
        tagRecyclerView = rootView.findViewById(R.id.recyclerview_home_tags);
        tagRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        tagRecyclerView.setHasFixedSize(true);
    }

    /**
     * Called from onViewCreated, after onCreateView has returned, so every view referenced here
     * already exists.
     */
    private void setListeners() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When online, a refresh cancels the member page in flight and clears the search,
                // which also reloads through the text watcher. It then rebuilds the list from the
                // database without fetching from the server. Cancelling triggers that call's
                // onFailure, which clears the in-progress flag and re-enables search and swipe.
                if (app.isNetworkAvailable()) {
                    if (groupMembersCall != null) groupMembersCall.cancel();
                    searchEdit.setText("");
                    reloadGroupList();
                } else {
                    // When offline, the spinner is stopped at once, the dialog is shown and the
                    // stored list is reloaded.
                    if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
                    app.showNoConnectionDialog(context);
                    reloadGroupList();
                }
            }
        });

        clearSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text already reloads the list through the text watcher; the field
                // then takes focus for new input.
                searchEdit.setText("");
                searchEdit.requestFocus();
                reloadGroupList();
            }
        });

        voiceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceSearch();
            }
        });

        searchEdit.addTextChangedListener(searchWatcher);
        searchEdit.setOnEditorActionListener(searchEditorListener);
    }

    /**
     * Asks for a speech recognizer with request code 3211, which onActivityResult matches. When no
     * activity can handle the intent, only a log entry is written.
     */
    private void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        try {
            startActivityForResult(intent, 3211);
        } catch (ActivityNotFoundException e) {
            Log.e("MainActivity", "Not found excpetion onKeyDown: " + e);
        }
    }

    /**
     * Rebuilds the adapter from the stored groups followed by the tag groups with contacts,
     * records the combined count in preferences, and broadcasts so the menu item can update. When
     * neither source has rows, it clears the adapter, stores 0 and falls back to the tag list
     * through clearGroupList.
     */
    private void reloadGroupList() {
        Cursor cursor = GroupRepository.getInstance().getGroupsCursor();
        Cursor cursorTagGroupWithContacts = TagManager.getInstance().getTagGroupsWithContacts();

        if ((cursor != null && cursor.getCount() > 0)
                || (cursorTagGroupWithContacts != null && cursorTagGroupWithContacts.getCount() > 0)) {

            // Group rows must come first: setGroupRowCount records how many there are, and the
            // click listener uses that count to split positions. MergeCursor accepts a null
            // sub-cursor and simply contributes no rows for it.
            MergeCursor mergeCursor = new MergeCursor(new Cursor[]{cursor, cursorTagGroupWithContacts});
            if (mergeCursor.moveToFirst()) {
                groupAdapter = new GroupListAdapter2(context, mergeCursor);
                groupAdapter.setGroupRowCount(cursor != null ? cursor.getCount() : 0);
                homeRecyclerView.setAdapter(groupAdapter);
                groupAdapter.setListener(groupItemClickListener);
                // The hint shows the combined count; for example, 4 groups and 2 tag groups give
                // (6).
                searchEdit.setHint(getString(R.string.hint_search_all_groups) + " (" + mergeCursor.getCount() + ")");
                prefs.edit().putInt(getString(R.string.pref_my_group_counter), mergeCursor.getCount()).apply();
                app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateMenuItem)));
                showGroupList();
            } else {
                homeRecyclerView.setAdapter(null);
                prefs.edit().putInt(getString(R.string.pref_my_group_counter), 0).apply();
                app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateMenuItem)));
                clearGroupList();
            }

        } else {
            homeRecyclerView.setAdapter(null);
            prefs.edit().putInt(getString(R.string.pref_my_group_counter), 0).apply();
            app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateMenuItem)));
            clearGroupList();
        }
    }

    /**
     * Handles the group-change broadcasts. Before the details are synced, it starts a sync unless
     * one is already marked in progress. After that, it rebuilds the list from the database. With
     * nothing stored, it syncs from the server only when isSync is true and the network is
     * available.
     */
    private void refreshGroups(boolean isSync) {
        if (context == null || getActivity() == null) return;
        // prefs is loaded here if it has not been set yet, because the flags below depend on it.
        if (prefs == null) prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        if (!prefs.getBoolean(getActivity().getString(R.string.prefIsMyGroupDetailsSynced), false)) {
            if (!prefs.getBoolean(getString(R.string.prefIsMyGroupDetailsSyncingInProgress), false)) {
                syncMyGroups();
            }
        } else {
            Cursor cursor = GroupRepository.getInstance().getGroupsCursor();
            Cursor cursorTagGroupWithContacts = TagManager.getInstance().getTagGroupsWithContacts();

            if ((cursor != null && cursor.getCount() > 0)
                    || (cursorTagGroupWithContacts != null && cursorTagGroupWithContacts.getCount() > 0)) {

                MergeCursor mergeCursor = new MergeCursor(new Cursor[]{cursor, cursorTagGroupWithContacts});
                if (mergeCursor.moveToFirst()) {
                    groupAdapter = new GroupListAdapter2(context, mergeCursor);
                    groupAdapter.setGroupRowCount(cursor != null ? cursor.getCount() : 0);
                    homeRecyclerView.setAdapter(groupAdapter);
                    groupAdapter.setListener(groupItemClickListener);
                    // Unlike reloadGroupList, this hint counts only the regular groups, while the
                    // stored counter uses the merged count. For example, 4 groups and 2 tag groups
                    // show (4) here but store 6 in preferences.
                    searchEdit.setHint(getString(R.string.hint_search_all_groups) + " (" + (cursor != null ? cursor.getCount() : 0) + ")");
                    prefs.edit().putInt(getString(R.string.pref_my_group_counter), mergeCursor.getCount()).apply();
                    app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateMenuItem)));
                    showGroupList();
                }
            } else {
                if (!app.isNetworkAvailable() || !isSync) {
                    reloadGroupList();

                } else {
                    syncMyGroups();
                }
            }
            // Runs after either branch. A non-empty adapter is shown; otherwise search and swipe
            // are re-enabled and the tag list fallback is shown.
            refreshGroupView();
        }
    }

    /**
     * Fetches all of the user's companies and hands the result to corporateGroupsCallback. When
     * offline, it shows the no-connection dialog and an offline message, and displays whatever is
     * stored locally.
     */
    private void loadCorporateGroups() {
        if (app.isNetworkAvailable()) {
            AppUtils.hideKeyboard(getActivity());
            progressBar.setVisibility(View.VISIBLE);

            app.getApiService().getMyCorporateGroupData(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getallcorporatecards",
                    getFollowJson(),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(corporateGroupsCallback);

        } else {
            app.showNoConnectionDialog(context);
            searchEdit.setHint("");
            noRecordText.setText(getResources().getString(R.string.message_hint_no_internet));
            reloadGroupList();
        }
    }

    private void syncMyGroups() {
        if (app.isNetworkAvailable()) {
            AppUtils.hideKeyboard(getActivity());
            progressBar.setVisibility(View.VISIBLE);
            // The three flags are written before the request. The list and the details count as
            // not synced, and the in-progress flag stops refreshGroups from starting a second
            // sync. finishGroupSync clears the in-progress flag after the last group, and so does
            // the member call's onFailure.
            prefs.edit().putBoolean(getString(R.string.prefIsMyGroupListSync), false).apply();
            prefs.edit().putBoolean(getString(R.string.prefIsMyGroupDetailsSynced), false).apply();
            prefs.edit().putBoolean(getString(R.string.prefIsMyGroupDetailsSyncingInProgress), true).apply();

            app.getApiService().getMyGroupData(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getmygroupdetails",
                    getFollowJson(),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(groupsCallback);

        } else {
            app.showNoConnectionDialog(context);
            searchEdit.setHint("");
            noRecordText.setText(getResources().getString(R.string.message_hint_no_internet));
            reloadGroupList();
        }
    }

    /**
     * Builds the payload shared by the group and company list requests: a JSON object whose only
     * key is data.
     */
    private String getFollowJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Fetches one page of a company's cards, 100 per page, at page corporatePage. Each non-empty
     * page is saved on a worker thread and the next page is then requested. An empty page ends
     * this company and hands over to syncNextCorporateGroup.
     */
    private void loadCorporateCards(final String companyId) {
        if (app.isNetworkAvailable()) {
            AppUtils.hideKeyboard(getActivity());

            app.getApiService().getCorporateCardsByOfficeID(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getcorporatecardsbyofficesorcompanies",
                    buildCardsPayload(companyId),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(new Callback<CardListResponse2>() {
                        @Override
                        public void onResponse(Call<CardListResponse2> call, final Response<CardListResponse2> response) {

                            if (getActivity() == null || context == null || !isAdded()) return;

                            CardListResponse2 cardsResponse = response.body();
                            if (response.isSuccessful() && cardsResponse != null) {
                                if (cardsResponse.getMessageData() != null && cardsResponse.getMessageData().getCards() != null && cardsResponse.getMessageData().getCards().size() > 0) {
                                    // Only the first page clears the company's stored members, so
                                    // a re-sync replaces them while later pages add to them.
                                    if (corporatePage == 1) {
                                        CorporateGroupStore.getInstance().deleteCompanyGroupMembers(companyId);
                                    }

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each card is written twice: once as a group member
                                            // and once as a contact in the corporate store. The
                                            // company's counts are then recomputed after the whole
                                            // page is saved.
                                            for (int i = 0; i < response.body().getMessageData().getCards().size(); i++) {
                                                saveCorporateCard(response.body().getMessageData().getCards().get(i));
                                                updateCorporateCard(response.body().getMessageData().getCards().get(i));
                                            }
                                            CorporateGroupStore.getInstance().updateCompanyCounts(companyId);

                                            // The next page is requested only if the activity is
                                            // still alive. Returning here ends this company's
                                            // chain without starting the next company.
                                            if (getActivity() == null || getActivity().isFinishing())
                                                return;
                                            if (response.body().getMessageData().getCards().size() > 0) {
                                                // Fetch the next page until an empty one comes back
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        corporatePage += 1;
                                                        loadCorporateCards(companyId);
                                                    }
                                                });
                                            }
                                        }
                                    }).start();

                                } else {
                                    // A body with no cards is the only place this chain moves on
                                    // to the next company. An unsuccessful response or a failed
                                    // request only writes a log entry.
                                    Logger.logError("CardsLoad", "DONE " + companyId);
                                    syncNextCorporateGroup();
                                }

                            } else {
                                Logger.logError("ELSE Part", "DONEE");
                            }
                        }

                        @Override
                        public void onFailure(Call<CardListResponse2> call, Throwable t) {
                            Logger.logError("Error", t.getMessage());
                        }
                    });

        } else {
            app.showNoConnectionDialog(context);
            searchEdit.setHint("");
            noRecordText.setText(getResources().getString(R.string.message_hint_no_internet));
        }
    }

    /**
     * Reads corporatePage at the moment it is called, so the page number must already be set when
     * loadCorporateCards builds the request. For example, a company's third page sends pagenumber
     * 3 with pagesize 100.
     */
    private String buildCardsPayload(String companyId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("companyid", companyId);
            jsonObject.put("pagesize", 100);
            jsonObject.put("pagenumber", corporatePage);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Stores one card as a member of its company; a null card is skipped.
     */
    private void saveCorporateCard(CardListResponse2.CardSummary card) {
        if (card != null) {
            CorporateGroupStore.getInstance().saveGroupMember(card);
        }
    }

    /**
     * Fetches one 100-member page for a group. The members, and the cards they display, are saved
     * on a worker thread in two transactions. A full page requests the next page. A shorter page
     * rebuilds the list and moves on through refreshTagList, which ends in finishGroupSync.
     */
    private void loadGroupMembers(final String groupId) {
        if (getActivity() == null) return;
        if (app.isNetworkAvailable()) {
            groupMembersCall = app.getApiService().getGroupMembersPaging(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getgroupcontactlistbygroupid",
                    buildMembersPayload(groupId),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""));
            groupMembersCall.enqueue(new Callback<GroupListResponse>() {
                @Override
                public void onResponse(Call<GroupListResponse> call, final Response<GroupListResponse> response) {
                    if (getActivity() == null || context == null || !isAdded()) return;
                    GroupListResponse groupListResponse = response.body();
                    if (response.isSuccessful() && groupListResponse != null) {
                        GroupsData groupsData = groupListResponse.getMessageData();
                        if (groupsData != null && groupListResponse.getMessageData().getGroups() != null && groupListResponse.getMessageData().getGroups().size() > 0) {
                            // Only the first group in the response is read, and its member list
                            // size decides below whether another page is fetched. For example, 250
                            // members arrive in pages of 100, 100 and 50, and the page of 50 ends
                            // this group.
                            final int memberCount = groupListResponse.getMessageData().getGroups().get(0).getMembers().size();

                            // The first page clears the group's stored members, so the pages that
                            // follow rebuild the member list from scratch.
                            if (memberPage == 1) {
                                GroupRepository.getInstance().removeGroupMembers(groupId);
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each batch runs in its own transaction so its inserts are
                                    // committed together. setTransactionSuccessful must come
                                    // before endTransaction, or the inserts are rolled back.
                                    MyApplication.getDatabase().db.beginTransaction();
                                    saveMembers(response.body().getMessageData().getGroups().get(0).getMembers(), groupId);
                                    MyApplication.getDatabase().db.setTransactionSuccessful();
                                    MyApplication.getDatabase().db.endTransaction();

                                    MyApplication.getDatabase().db.beginTransaction();
                                    saveCorporateCards(response.body().getMessageData().getGroups().get(0).getMemberCardsDisplay());
                                    MyApplication.getDatabase().db.setTransactionSuccessful();
                                    MyApplication.getDatabase().db.endTransaction();

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A full page means more members may follow
                                            if (memberCount == 100) {
                                                memberPage += 1;
                                                loadGroupMembers(groupId);
                                            } else {
                                                // After the last page, the adapter is rebuilt with
                                                // the fresh data. refreshTagList then fetches
                                                // missing parent cards and closes this group's step.
                                                Cursor cursor = GroupRepository.getInstance().getGroupsCursor();
                                                Cursor cursorTagGroupWithContacts = TagManager.getInstance().getTagGroupsWithContacts();

                                                if ((cursor != null && cursor.getCount() > 0)
                                                        || (cursorTagGroupWithContacts != null && cursorTagGroupWithContacts.getCount() > 0)) {

                                                    MergeCursor mergeCursor = new MergeCursor(new Cursor[]{cursor, cursorTagGroupWithContacts});
                                                    if (mergeCursor.moveToFirst()) {
                                                        groupAdapter = new GroupListAdapter2(context, mergeCursor);
                                                        groupAdapter.setGroupRowCount(cursor != null ? cursor.getCount() : 0);
                                                        homeRecyclerView.setAdapter(groupAdapter);
                                                        groupAdapter.setListener(groupItemClickListener);
                                                    }
                                                }
                                                refreshTagList();
                                            }
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            // Even when the response has no groups, the list is rebuilt and
                            // refreshTagList is called, so the walk moves past this group instead
                            // of stopping.
                            Cursor cursor = GroupRepository.getInstance().getGroupsCursor();
                            Cursor cursorTagGroupWithContacts = TagManager.getInstance().getTagGroupsWithContacts();

                            if ((cursor != null && cursor.getCount() > 0)
                                    || (cursorTagGroupWithContacts != null && cursorTagGroupWithContacts.getCount() > 0)) {

                                MergeCursor mergeCursor = new MergeCursor(new Cursor[]{cursor, cursorTagGroupWithContacts});
                                if (mergeCursor.moveToFirst()) {

                                    groupAdapter = new GroupListAdapter2(context, mergeCursor);
                                    groupAdapter.setGroupRowCount(cursor != null ? cursor.getCount() : 0);
                                    homeRecyclerView.setAdapter(groupAdapter);
                                    groupAdapter.setListener(groupItemClickListener);
                                }
                            }
                            refreshTagList();
                        }
                    }
                }

                // A failed or cancelled page stops the member chain at this group. The in-progress
                // flag is cleared so a later refresh can start the sync again.
                @Override
                public void onFailure(Call<GroupListResponse> call, Throwable t) {
                    // Clearing the flag before the attach check means it is reset even when the
                    // fragment is already gone.
                    prefs.edit().putBoolean(app.getString(R.string.prefIsMyGroupDetailsSyncingInProgress), false).apply();
                    if (getActivity() == null || context == null || !isAdded()) return;
                    searchEdit.setEnabled(true);
                    swipeRefresh.setEnabled(true);
                }
            });
        }
    }

    /**
     * pagesize 100 matches the full-page check in loadGroupMembers. memberPage is read at the
     * moment this is called.
     */
    private String buildMembersPayload(String groupId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("groupid", groupId);
            jsonObject.put("pagesize", 100);
            jsonObject.put("pagenumber", memberPage);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Stores each member under the given group id; a null or empty list stores nothing.
     */
    private void saveMembers(List<GroupMember> members, String groupId) {
        if (members != null && members.size() > 0) {
            for (GroupMember member : members) {
                GroupRepository.getInstance().saveGroupMember(member, groupId);
            }
        }
    }

    /**
     * Stores each displayed card as a contact through GroupRepository; a null or empty list stores
     * nothing.
     */
    private void saveCorporateCards(List<CardListResponse2.CardSummary> cardList) {
        if (cardList != null && cardList.size() > 0) {
            for (CardListResponse2.CardSummary card : cardList) {
                GroupRepository.getInstance().saveContact(card);
            }
        }
    }

    private void updateCorporateCard(CardListResponse2.CardSummary corporateCard) {
        if (corporateCard != null) {
            CorporateGroupStore.getInstance().saveContact(corporateCard);
        }
    }

    /**
     * Adds only cards not already stored, and marks each new one as not being the user's own
     * contact. Cards already present are left untouched.
     */
    private void saveContacts(List<Card> contacts) {
        if (contacts != null && contacts.size() > 0) {
            for (Card contact : contacts) {
                if (!MyApplication.getDatabase().cardExists(contact.getCardId())) {
                    contact.setIsMyContact("false");
                    MyApplication.getDatabase().saveCard(contact);
                }
            }
        }
    }

    /**
     * Requests cards for the parent card ids the database reports. When cards come back, they are
     * saved on a worker thread and this method runs again. It ends through finishGroupSync once
     * the id array is empty, once a response carries no cards, or once a request is unsuccessful
     * or fails while attached. Callers rely on this to close the current group's step.
     */
    private void refreshTagList() {
        JSONArray jsonArray = MyApplication.getDatabase().getParentCardIds();
        if (jsonArray.length() > 0) {
            AppUtils.fetchCardsByParentIds(getActivity(), app, buildParentCardsPayload(jsonArray), new Callback<CardsResponse>() {
                @Override
                public void onResponse(Call<CardsResponse> call, final Response<CardsResponse> response) {
                    if (getActivity() == null || context == null || !isAdded()) return;
                    CardsResponse cardsResponse = response.body();
                    if (response.isSuccessful() && cardsResponse != null) {
                        if (!TextUtils.isEmpty(cardsResponse.getResultFlag()) && cardsResponse.getResultFlag().equals("1")) {

                            if (cardsResponse.getMessageData() != null && cardsResponse.getMessageData().getCards() != null && cardsResponse.getMessageData().getCards().size() > 0) {

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyApplication.getDatabase().db.beginTransaction();
                                        saveContacts(response.body().getMessageData().getCards());
                                        MyApplication.getDatabase().db.setTransactionSuccessful();
                                        MyApplication.getDatabase().db.endTransaction();

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshTagList();
                                            }
                                        });
                                    }
                                }).start();
                            } else {
                                finishGroupSync();
                            }
                        } else {
                            finishGroupSync();
                        }
                    } else {
                        finishGroupSync();
                    }
                }

                @Override
                public void onFailure(Call<CardsResponse> call, Throwable t) {
                    if (getActivity() == null || context == null || !isAdded()) return;
                    finishGroupSync();
                }
            });
        } else {
            finishGroupSync();
        }
    }

    /**
     * Starts the next company's card pages at page 1. After the last company, it marks corporate
     * details as synced and broadcasts a group update.
     */
    private void syncNextCorporateGroup() {
        if (getActivity() == null) return;
        corporatePage = 1;

        if (corporateGroupIds.size() > corporateIndex) {
            loadCorporateCards(corporateGroupIds.get(corporateIndex));
            // The index advances right after the request is queued, so when that company's last
            // page calls back here, the next company is loaded. With 3 companies, successive calls
            // load indexes 0, 1 and 2, and the fourth call finishes.
            corporateIndex += 1;
        } else {
            prefs.edit().putBoolean(getString(R.string.prefIsMyCorporateGroupDetailsSynced), true).apply();
            // While the groups' member counts are still being synced, their chain fetches these
            // cards too, and a finishGroupSync from here would close a step that is not its own.
            if (prefs.getBoolean(getString(R.string.prefIsMyGroupDetailsSynced), false)) refreshTagList();

            // groupUpdateReceiver in this fragment receives this broadcast and refreshes the list.
            app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastGroupUpdate)));
        }
    }

    /**
     * Closes the step for groupIds[groupIndex]: it updates that group's member count, replaces the
     * adapter's cursor and loads the next id. After the last id, it marks the details synced,
     * clears the in-progress flag and unlocks search and swipe.
     */
    private void finishGroupSync() {
        if (getActivity() == null) return;
        String groupId = "";
        // When groupIndex is already past the end, no count is updated and only the index moves
        // on.
        if (groupIds.size() > groupIndex) groupId = groupIds.get(groupIndex);
        if (!TextUtils.isEmpty(groupId)) {
            GroupRepository.getInstance().updateMemberCount(groupId);
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (groupAdapter != null) {
                    Cursor cursor = GroupRepository.getInstance().getGroupsCursor();
                    Cursor cursorTagGroupWithContacts = TagManager.getInstance().getTagGroupsWithContacts();

                    if ((cursor != null && cursor.getCount() > 0)
                            || (cursorTagGroupWithContacts != null && cursorTagGroupWithContacts.getCount() > 0)) {

                        MergeCursor mergeCursor = new MergeCursor(new Cursor[]{cursor, cursorTagGroupWithContacts});
                        // Replaces the data in the existing adapter instead of creating a new one.
                        // The step is skipped when there is no adapter.
                        groupAdapter.changeCursor(mergeCursor);
                        groupAdapter.setListener(groupItemClickListener);
                    }
                }
            }
        });

        // memberPage resets to 1 before the next group, whose first page then clears that group's
        // stored members.
        memberPage = 1;
        groupIndex += 1;
        if (groupIds.size() > groupIndex) {
            loadGroupMembers(groupIds.get(groupIndex));
        } else {
            prefs.edit().putBoolean(getString(R.string.prefIsMyGroupDetailsSynced), true).apply();
            prefs.edit().putBoolean(getString(R.string.prefIsMyGroupDetailsSyncingInProgress), false).apply();
            if (groupAdapter != null) {
                // The hint shows the adapter's item count, which covers both groups and tag
                // groups.
                searchEdit.setHint(getString(R.string.hint_search_all_groups) + " (" + groupAdapter.getItemCount() + ")");
            } else {
                searchEdit.setHint(getString(R.string.hint_search_all_groups) + " - 0");
            }
            searchEdit.setEnabled(true);
            swipeRefresh.setEnabled(true);
        }

    }

    /**
     * Wraps the id array under the key parentcardids for the parent card request.
     */
    private String buildParentCardsPayload(JSONArray parentIds) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("parentcardids", parentIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Drops the group adapter and shows the tag list instead, read from the database or, when none
     * is stored, fetched from the server. Code that later checks groupAdapter for null treats that
     * as having no list.
     */
    private void clearGroupList() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(true);
        }
        groupAdapter = null;
        homeRecyclerView.setAdapter(null);
        tagRecyclerView.setAdapter(null);
        // Tags stored in the database are used first; the server is contacted only when
        // loadTagsFromDb returns null or an empty list.
        List<TagItem> tags = loadTagsFromDb();
        if (tags != null && tags.size() > 0) {
            showTags(tags);
        } else {
            fetchTags();
        }
    }

    /**
     * Returns null when the cursor is null or empty. Otherwise it returns the tags with non-empty
     * names, and that list can still be empty if every name is empty. The cursor is closed in
     * every case. Each tag's image file name is its name with the whitespace removed, so Real
     * Estate becomes RealEstate.png.
     */
    private List<TagItem> loadTagsFromDb() {
        Cursor cursor = TagManager.getInstance().getPredefinedTagsCursor();
        List<TagItem> tags = null;
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                tags = new ArrayList<>();
                for (int i = 0; i < cursor.getCount(); i++) {
                    String tagName = cursor.getString(cursor.getColumnIndex("tags"));
                    if (!TextUtils.isEmpty(tagName)) {
                        TagItem tag = new TagItem();
                        tag.setImageUrl("http://cdn.example/assets/images/" + tagName.replaceAll("\\s+", "") + ".png");
                        tag.setName(tagName);
                        tags.add(tag);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tags;
    }

    /**
     * When online, the user's tags replace the predefined tags in the database and are reloaded
     * from there, so they display like stored tags. A failed or empty result, or no network, shows
     * the no-group state through showTags(null).
     */
    private void fetchTags() {
        if (app.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            AppUtils.fetchUserTags(getActivity(), new Callback<TagsWrapper>() {
                @Override
                public void onResponse(Call<TagsWrapper> call, Response<TagsWrapper> response) {
                    if (getActivity() == null || context == null || !isAdded()) return;
                    if (isAdded()) {
                        List<TagItem> tags = null;
                        if (response.isSuccessful() && response.body() != null) {
                            TagsWrapper tagsWrapper = response.body();
                            if (tagsWrapper != null && tagsWrapper.getMessageData() != null
                                    && tagsWrapper.getMessageData().getTags() != null
                                    && tagsWrapper.getMessageData().getTags().size() > 0) {
                                TagManager.getInstance().replacePredefinedTags(tagsWrapper.getMessageData().getTags());
                                tags = loadTagsFromDb();
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                        showTags(tags);
                    }
                }

                @Override
                public void onFailure(Call<TagsWrapper> call, Throwable t) {
                    if (getActivity() == null || context == null || !isAdded()) return;
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        showTags(null);
                    }
                }
            });
        } else {
            showTags(null);
        }
    }

    /**
     * Opens the add-members screen in create-group mode with the given type and a member total of
     * 0. When offline, it only shows the dialog.
     */
    private void openAddMembers(int groupFlag) {
        if (app.isNetworkAvailable()) {
            startActivity(new Intent(context, ActivityAddMembers.class)
                    .putExtra("key_from_create_group_flag", groupFlag)
                    .putExtra("key_from_activity_to_add_members", "key_from_create_group")
                    .putExtra("TotalMembers", "0"));
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * With tags, it hides the floating button and the group list and shows the tag list led by two
     * extra items. With no tags, it shows the empty group state with the button, search and swipe
     * available.
     */
    private void showTags(List<TagItem> tags) {
        if (tags != null && tags.size() > 0) {
            if (getActivity() != null) {
                ((ActivityGroup) getActivity()).setFabVisible(false);
            }
            tagContainer.setVisibility(View.VISIBLE);
            groupContainer.setVisibility(View.GONE);
            // The caller's own list gains the create item at index 0 and the header at index 1, so
            // the first real tag sits at index 2.
            TagItem createGroupItem = new TagItem();
            createGroupItem.setName("Create New Group");
            createGroupItem.setType(11);
            tags.add(0, createGroupItem);
            TagItem headerItem = new TagItem();
            headerItem.setName("Groups on Basis of Tags (Personal)");
            headerItem.setType(1);
            tags.add(1, headerItem);
            GroupListAdapter tagAdapter = new GroupListAdapter(context, tags);
            tagAdapter.setOnGroupClickListener(new GroupListAdapter.OnGroupClickListener() {
                @Override
                public void onGroupClick(int position, TagItem tag) {
                    // Type 1 is the section header
                    if (tag.getType() != 1) {
                        if (tag.getType() == 11) {
                            openAddMembers(tag.getType());
                        } else if (isSpecialGroupType(tag.getType())) {
                            openAddMembers(tag.getType());
                        } else if (!TextUtils.isEmpty(tag.getName())) {
                            // A tag opens the tag add-members screen only if a tag group with that
                            // trimmed name is stored. Otherwise tagId stays -1 and the tap does
                            // nothing.
                            Cursor cursor = TagManager.getInstance().getTagGroupByName(tag.getName().trim());
                            int tagId = -1;
                            int memberCount = 0;
                            try {
                                if (cursor != null && cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    tagId = cursor.getInt(cursor.getColumnIndex("tagid"));
                                    memberCount = cursor.getInt(cursor.getColumnIndex("membercount"));
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            if (tagId != -1) {
                                if (app.isNetworkAvailable()) {
                                    startActivity(new Intent(getActivity(), ActivityTagAddMembers.class)
                                            .putExtra("key_tag_group_tagid", tagId)
                                            .putExtra("key_tag_group_tagname", tag.getName().trim())
                                            .putExtra("TotalMembers", memberCount));
                                } else {
                                    app.showNoConnectionDialog(context);
                                }
                            }
                        }
                    }
                }
            });
            tagRecyclerView.setAdapter(tagAdapter);
        } else {
            if (getActivity() == null) return;
            ((ActivityGroup) getActivity()).setFabVisible(true);
            tagContainer.setVisibility(View.GONE);
            groupContainer.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(true);
            searchEdit.setHint(getString(R.string.hint_search_all_groups));
            noRecordText.setVisibility(View.VISIBLE);
            noRecordText.setText(context.getResources().getString(R.string.message_you_have_no_group));
            homeRecyclerView.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the group list in place of the tag list. groupAdapter must be non-null here, and each
     * caller sets or checks it first. Until the details are synced, search and swipe stay locked
     * with the loading hint.
     */
    private void showGroupList() {
        ((ActivityGroup) getActivity()).setFabVisible(true);
        tagContainer.setVisibility(View.GONE);
        groupContainer.setVisibility(View.VISIBLE);
        homeRecyclerView.setVisibility(View.VISIBLE);
        noRecordText.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        if (!prefs.getBoolean(getString(R.string.prefIsMyGroupDetailsSynced), false)) {
            searchEdit.setHint(getString(R.string.message_loading_groups));
            searchEdit.setEnabled(false);
            swipeRefresh.setEnabled(false);
            groupAdapter.setListener(groupItemClickListener);
        } else {
            if (groupAdapter != null && groupAdapter.getItemCount() > 0) {
                searchEdit.setHint(getString(R.string.hint_search_all_groups) + " (" + groupAdapter.getItemCount() + ")");
            } else {
                searchEdit.setHint(getString(R.string.hint_search_all_groups));
            }
            searchEdit.setEnabled(true);
            swipeRefresh.setEnabled(true);
            groupAdapter.setListener(groupItemClickListener);
        }
        // A running refresh spinner is stopped and swipe is re-enabled, even while the details are
        // still unsynced.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(true);
        }
    }

    /**
     * Shows the list when the adapter has rows. Otherwise it unlocks search and swipe and falls
     * back to the tag list.
     */
    private void refreshGroupView() {
        if (groupAdapter != null && groupAdapter.getItemCount() > 0) {
            showGroupList();
        } else {
            searchEdit.setHint(getString(R.string.hint_search_all_groups));
            searchEdit.setEnabled(true);
            swipeRefresh.setEnabled(true);
            clearGroupList();
        }
    }

    /**
     * Searches the stored groups and tag groups for the query and swaps the merged result into the
     * current adapter, closing the previous cursor. The row count is set first so the click
     * listener splits the new positions correctly. With no match in either source, a not-found
     * message replaces the list.
     */
    private void searchGroups(String query) {
        Cursor cursor = MyApplication.getDatabase().searchGroups(query);
        TagManager.getInstance();
        Cursor cursorTagGroups = TagManager.searchGroups(query);
        Log.e("loadGroups 3", "" + System.currentTimeMillis());
        if ((cursor != null && cursor.getCount() > 0)
                || (cursorTagGroups != null && cursorTagGroups.getCount() > 0)) {
            MergeCursor mergeCursor = new MergeCursor(new Cursor[]{cursor, cursorTagGroups});
            groupAdapter.setGroupRowCount(cursor != null ? cursor.getCount() : 0);
            groupAdapter.setListener(groupItemClickListener);
            Cursor old = groupAdapter.swapCursor(mergeCursor);
            if (old != null) {
                old.close();
            }
            searchEdit.setHint(getString(R.string.hint_search_all_groups) + " (" + mergeCursor.getCount() + ")");
            app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateMenuItem)));
        } else if (cursor != null && cursor.getCount() > 0) {
            groupAdapter.swapCursor(cursor);
            noRecordText.setVisibility(View.GONE);
            homeRecyclerView.setVisibility(View.VISIBLE);
        } else {
            noRecordText.setText("Oops! We didn't find \"" + query + "\" in any card. Try again.");
            noRecordText.setVisibility(View.VISIBLE);
            homeRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the voice search request is handled. The first recognized phrase fills the search
        // box, and setText fires the text watcher, which runs the search. The text cursor is then
        // placed after the last character.
        if (requestCode == 3211) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK && data != null) {
                String spokenText = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
                searchEdit.setText(spokenText);
                searchEdit.setSelection(spokenText.length());
                searchEdit.requestFocus();
            }
        }
    }

    // Custom directory types that open the add-members screen
    private boolean isSpecialGroupType(int type) {
        // Matches exactly the values 2, 3, 4 and 5. The tag list's create item uses 11, which is
        // handled before this check.
        return type == 3 || type == 4 || type == 5 || type == 2;
    }
}
