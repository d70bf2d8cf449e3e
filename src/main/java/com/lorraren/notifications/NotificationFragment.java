/*
 * Lists the app's non-request notifications from the local NotificationDao in a RecyclerView and
 * handles taps, deletes and share-request replies. Rows are read from the database, reversed and
 * handed to a NotificationAdapter whose click and action callbacks lead back into this fragment. A
 * pull-to-refresh or first display starts the GetSystemNotification service, and the list is
 * reloaded when a sync-done local broadcast arrives. Server calls carry the device id, app id and
 * token from shared preferences; the local table and list change only in their response callbacks.
 * Shared state is the notifications list, selectedPosition, idsToDelete and one progress bar used
 * by every request.
 */
package com.lorraren.notifications;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.blocklist.BlockListManager;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.groups.ActivityGroup;
import com.lorraren.groups.ActivityGroupDetail;
import com.lorraren.groups.ActivityPendingRequests;
import com.lorraren.groups.GroupRepository;
import com.lorraren.groups.corporatecard.ActivityCorporateCardView;
import com.lorraren.groups.corporatecard.CorporateGroupStore;
import com.lorraren.mycards.ActivityAddBizCard;
import com.lorraren.mycards.ActivityEditPersonalCard;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.pojo.ApiResponse;
import com.lorraren.pojo.CardShare;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.MessageDataResponse;
import com.lorraren.pojo.MessageResponse2;
import com.lorraren.pojo.AckResponse;
import com.lorraren.pojo.Notification2;
import com.lorraren.promotions.ActivityPromotinalOffer;
import com.lorraren.sharetomultiple.ActivityShareToMultiple;
import com.lorraren.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The hosting activity must be an ActivityNotificationPager, because getActivity() is cast to it
 * without a type check whenever counts or the overflow menu visibility are refreshed.
 */
public class NotificationFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Backing list given to every adapter built here; it is mutated in place and each mutation is
     * followed by a notify call or a new adapter.
     */
    private final List<Notification2> notifications = new ArrayList<>();
    private NotificationAdapter adapter;
    private AppCompatActivity activity;

    private MyApplication app;
    private SwipeRefreshLayout refreshLayout;

    private TextView emptyview;
    private LocalBroadcastManager broadcastManager;
    /**
     * Position of the row last opened through the click listener installed by loadNotifications;
     * -1 means no row has been recorded, and dismissReceiver checks it against the current list
     * size before use.
     */
    private int selectedPosition = -1;
    private SharedPreferences prefs;
    private RelativeLayout notificationLayout;
    private ProgressBar progressBar;
    private View rootView;

    /**
     * Rebuilds the whole list from the database and swaps in a fresh adapter, so any running item
     * animations and scroll state tied to the old adapter are dropped. It is called after a
     * sync-done broadcast and after DeleteAllTask, and it assumes initViews has already set
     * recyclerView, refreshLayout and emptyview.
     */
    private void loadNotifications() {
        notifications.clear();
        notifications.addAll(NotificationDao.getInstance().getOtherNotifications());
        // The DAO rows are reversed, so the list shows them in the opposite order to the one
        // getOtherNotifications returns.
        Collections.reverse(notifications);
        if (getActivity() != null) {
            ((ActivityNotificationPager) getActivity()).refreshCounts();
        }
        // A new adapter is created on each reload, so the listeners must be attached again below
        // before it is set on the RecyclerView.
        adapter = new NotificationAdapter(notifications, activity);
        adapter.setOnItemClickListener(new NotificationAdapter.OnNotificationClickListener() {
            @Override
            public void onItemClick(int position) {
                // The tapped position is stored before opening so a later block/unblock broadcast
                // can remove this same row.
                selectedPosition = position;
                openNotification(position);
            }
        });
        adapter.setOnActionListener(new NotificationAdapter.OnNotificationActionListener() {
            @Override
            public void onDelete(int position, boolean toast) {
                deleteNotification(position, toast);
            }

            @Override
            public void onAccept(int position) {
                acceptRequest(position);
            }

            @Override
            public void onReject(int position) {
                rejectRequest(position);
            }
        });
        recyclerView.setAdapter(adapter);
        // Ends the spinner that initViews or the refresh listener turned on, since this method is
        // the usual end point of a sync.
        refreshLayout.setRefreshing(false);
        // The empty label and the pager's "more" option follow the list size: with zero rows the
        // label shows and the option is hidden.
        if (notifications.size() > 0) {
            emptyview.setVisibility(View.GONE);
            ((ActivityNotificationPager) getActivity()).updateMoreVisibility(true);
        }
        else {
            emptyview.setVisibility(View.VISIBLE);
            ((ActivityNotificationPager) getActivity()).updateMoreVisibility(false);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflation and field capture happen here; the views inside rootView are looked up
        // later in initViews.
        rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        // The application object is needed for the network check, API service, broadcast manager
        // and dialogs used throughout.
        app = (MyApplication) getActivity().getApplicationContext();
        activity = (AppCompatActivity) getActivity();
        // Every request reads device id, app id and token from this preferences file, and the
        // pending viewed-ids queue is also kept in it.
        prefs = activity.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views, receivers and the first sync are set up here only when the fragment is visible to
        // the user at this moment.
        if (getUserVisibleHint()) {
            initViews();
            // Sends any notification ids queued as viewed while offline; see getPendingViewIds.
            if(app.isNetworkAvailable()){
                syncPendingNotifications();
            }
        }
    }

    /**
     * One-time setup of views, adapter, refresh handling and receivers, ending with a service
     * start and a visible spinner that loadNotifications later stops.
     */
    private void initViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_detail);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        emptyview = (TextView) rootView.findViewById(R.id.tv_no_record);
        notificationLayout = (RelativeLayout) rootView.findViewById(R.id.relative_notification);

        // Rows are appended without clearing the list first, so this relies on initViews running
        // once against an empty list.
        notifications.addAll(NotificationDao.getInstance().getOtherNotifications());
        Collections.reverse(notifications);
        if (getActivity() != null) {
            ((ActivityNotificationPager) getActivity()).refreshCounts();
        }
        adapter = new NotificationAdapter(notifications, activity);
        adapter.setOnItemClickListener(new NotificationAdapter.OnNotificationClickListener() {
            @Override
            public void onItemClick(int position) {
                // Unlike the listener in loadNotifications, this one does not record
                // selectedPosition, so dismissReceiver can only act on a row opened after the
                // first reload.
                openNotification(position);
            }
        });
        adapter.setOnActionListener(new NotificationAdapter.OnNotificationActionListener() {
            @Override
            public void onDelete(int position, boolean toast) {
                deleteNotification(position,toast);
            }

            @Override
            public void onAccept(int position) {
                acceptRequest(position);
            }

            @Override
            public void onReject(int position) {
                rejectRequest(position);
            }
        });

        // The layout manager and animator are attached only here; loadNotifications reuses them
        // and only replaces the adapter.
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(manager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(adapter);

        if (notifications.size() > 0) {
            emptyview.setVisibility(View.GONE);
            ((ActivityNotificationPager) getActivity()).updateMoreVisibility(true);
            }
        else {
            emptyview.setVisibility(View.VISIBLE);
            ((ActivityNotificationPager) getActivity()).updateMoreVisibility(false);
            }

        refreshLayout.setColorSchemeResources(R.color.swipe_one,
                R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);
        // A refresh with a network records feature usage, starts a server fetch and also flushes
        // queued viewed ids; the spinner stays on until the sync-done broadcast reloads the list.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (app.isNetworkAvailable()) {
                    FeatureUsageReporter.reportFeature(activity,"getupdatenotification");
                    // The service result is not returned here; it comes back as the
                    // ACTION_NOTIFICATION_SYNC_DONE broadcast handled by syncReceiver.
                    activity.startService(new Intent(activity, GetSystemNotification.class));
                    syncPendingNotifications();
                }
                else {
                    // Offline, the spinner is turned off at once because no sync-done broadcast
                    // will follow.
                    app.showNoConnectionDialog(activity);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // All three actions go to syncReceiver, but only the sync-done action leads to any work
        // inside it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NOTIFICATION_SYNC_DONE");
        filter.addAction("ACTION_ACCEPT_REQUEST");
        filter.addAction("ACTION_REJECT_REQUEST");
        // The application's shared LocalBroadcastManager is used, so broadcasts from the service
        // reach this fragment without leaving the process.
        broadcastManager = app.getBroadcastManager();
        broadcastManager.registerReceiver(syncReceiver, filter);
        // The block/unblock broadcast action is read from a string resource and goes to the
        // separate dismissReceiver.
        broadcastManager.registerReceiver(dismissReceiver, new IntentFilter(getString(R.string.broadcastBlockUnBlock)));
        // Starts a server fetch when the view is first shown; the spinner set right after stays on
        // until loadNotifications runs.
        activity.startService(new Intent(activity, GetSystemNotification.class));
        refreshLayout.setRefreshing(true);
    }

    /**
     * Reloads the list when the notification service reports a finished sync.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase("ACTION_NOTIFICATION_SYNC_DONE")) {
                    try {
                        // Only the presence of the isNeedToRefresh extra is tested, not its value;
                        // any intent carrying it skips the reload.
                        if(!intent.hasExtra("isNeedToRefresh")){
                            // Exceptions from the reload, such as a failed cast when the fragment
                            // is detached, are caught and printed so the receiver itself does not
                            // throw.
                            loadNotifications();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    };

    // Removes the last opened notification when its card gets blocked or unblocked
    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes a row only when selectedPosition still falls inside the list; for example
            // with 3 rows, a stored position of 3 or -1 leaves the list as it is.
            if (selectedPosition != -1 && !notifications.isEmpty() && selectedPosition < notifications.size()) {
                // The row is removed by position from the in-memory list only; the database row is
                // left unchanged, and selectedPosition is not reset afterwards.
                notifications.remove(selectedPosition);
                adapter.notifyDataSetChanged();
                if (getActivity() != null) {
                    ((ActivityNotificationPager) getActivity()).refreshCounts();
                }
            }
        }
    };

    /**
     * The server copy is deleted first; the local row and the list entry are removed only after a
     * successful HTTP response with a body. The notification id is captured when the request is sent.
     */
    private void deleteNotification(final int position, final boolean toast) {
        // Offline, no request is sent and the row stays in place; the user only sees the
        // no-connection dialog.
        if (app.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            // The id is read once, when the request is sent; position is not used after this line.
            final String notificationId = notifications.get(position).getNotificationId();
            // The body is a JSON object holding the single id under "notificationid".
            app.getApiService().deleteDisplayNotification
                    (prefs.getString(getResources().getString(R.string.pref_device_id), ""),
                     prefs.getString(getResources().getString(R.string.pref_device_app_id), ""),
                     "deletedisplaynotification", buildNotificationIdJson(notificationId),
                     "1.0.6",
                     prefs.getString(getResources().getString(R.string.pref_device_token), "")).
                    enqueue(new Callback<AckResponse>() {
                    @Override
                    public void onResponse(Call<AckResponse> call, final Response<AckResponse> response) {
                        // Only HTTP success and a non-null body are required here; the result flag
                        // inside AckResponse is not inspected before the local delete.
                        if (response.isSuccessful() && response.body() != null) {
                            final AckResponse ackResponse = response.body();
                            // The entry is looked up again by id because the list may have been
                            // reloaded while the request was in flight.
                            int index = -1;
                            for (int i = 0; i < notifications.size(); i++) {
                                if (TextUtils.equals(notifications.get(i).getNotificationId(), notificationId)) {
                                    index = i;
                                    break;
                                }
                            }
                            // If the id is no longer in the list (index stays -1), the local
                            // database row is also left in place and only the counts, empty view
                            // and message below are updated.
                            if (index != -1) {
                                NotificationDao.getInstance().deleteShowNotification(notificationId);
                                notifications.remove(index);
                                // notifyItemRemoved is used instead of a full refresh so the
                                // removal animates with the DefaultItemAnimator set in initViews.
                                adapter.notifyItemRemoved(index);
                            }
                            // When the fragment has been detached, the list and database are still
                            // updated but counts, empty view and the message are skipped.
                            if(getActivity()!=null) {
                                ((ActivityNotificationPager) getActivity()).refreshCounts();
                                if (notifications.size() == 0) {
                                    emptyview.setVisibility(View.VISIBLE);
                                    ((ActivityNotificationPager) getActivity()).updateMoreVisibility(false);
                                }
                                // Callers from acceptRequest and rejectRequest pass false, so only
                                // direct user deletes show the server's message.
                                if (toast) {
                                    AppUtils.showSnackBar(notificationLayout,ackResponse.getMessageData().getMessage());
                                }
                            }
                        }
                        // The progress bar is hidden after every response, whether or not the
                        // delete succeeded.
                        hideProgress();
                    }

                    @Override
                    public void onFailure(Call<AckResponse> call, Throwable t) {
                        hideProgress();
                    }
                });
        }
        else {
            app.showNoConnectionDialog(activity);
        }
    }

    @Override
    public void onDestroy() {
        // broadcastManager is assigned only in initViews, so it is null when the fragment was
        // never visible and nothing was registered.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(syncReceiver);
            broadcastManager.unregisterReceiver(dismissReceiver);
        }
        super.onDestroy();
    }

    /**
     * Sends an accept for the share-card request at this position. On a result flag of "1" with
     * data, it fetches and stores the requester's cards, records the share locally, deletes the
     * notification and syncs the contact; error code "900" shows a server dialog, and any other
     * result shows the server message and deletes the notification.
     */
    private void acceptRequest(final int position) {
        if (app.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            // The requester's parent card id and the requested card id from the row go in the
            // body; see buildRequestJson.
            app.getApiService().acceptRejectRequest
                    (prefs.getString(getString(R.string.pref_device_id), ""),
                     prefs.getString(getString(R.string.pref_device_app_id), ""),
                     "acceptsharecardrequest",
                     buildRequestJson(notifications.get(position).getRequesterParentCardId(), notifications.get(position).getRequestedCardId()),
                     "1.0.6",
                     prefs.getString(getString(R.string.pref_device_token), "")).
                    enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            // position is read again in this callback, so it refers to whichever
                            // row sits at that index when the response arrives.
                            if (response.isSuccessful() && response.body() != null) {
                                ApiResponse apiResponse = response.body();
                                // The flag is compared case-insensitively and an empty flag skips
                                // this branch.
                                if (!TextUtils.isEmpty(apiResponse.getResultFlag()) && apiResponse.getResultFlag().equalsIgnoreCase("1")) {
                                    if (apiResponse.getData() != null) {
                                        // Runs its own request and callback; cardDetailsCallback
                                        // saves the returned cards as contacts and then reports
                                        // them to the server.
                                        fetchCardDetails(notifications.get(position).getRequesterParentCardId());

                                        CardShare share = new CardShare();
                                        // The owner is this user's parent card id from prefs. The
                                        // shared card id and its parent card id are both set to the
                                        // requester's parent card id.
                                        share.setParentCardId(prefs.getString(getString(R.string.prefParentCardId), ""));
                                        // The CardShare row is stored locally right away and does
                                        // not wait for the card-details request to finish.
                                        share.setSharedCardParentCardId(notifications.get(position).getRequesterParentCardId());
                                        share.setSharedCardId(notifications.get(position).getRequesterParentCardId());
                                        NotificationDao.getInstance().storeCardShare(share);

                                        // deleteNotification only enqueues a request and removes
                                        // the row in its callback, so the row at this position is
                                        // still present for the lines that follow.
                                        deleteNotification(position, false);

                                        HashSet<String> hashSet = new HashSet<>();
                                        // A one-element set with the requester's parent card id is
                                        // passed, with the flag "true", to the contact sync
                                        // helper.
                                        hashSet.add(notifications.get(position).getRequesterParentCardId());
                                        AppUtils.syncMyContactCards(activity, hashSet, "true");
                                        // The progress bar is shared, so this hide can run while
                                        // the card-details and delete requests started above are
                                        // still in flight; each of them hides it again when it
                                        // finishes.
                                        hideProgress();
                                    }
                                    else {
                                        hideProgress();
                                        AppUtils.showSnackBar(notificationLayout,getString(R.string.message_something_wrong));
                                    }
                                }
                                else if (!TextUtils.isEmpty(apiResponse.getResultFlag()) && apiResponse.getErrorCode().equalsIgnoreCase("900")) {
                                    hideProgress();
                                    String message = apiResponse.getData().getMessage();
                                    AppUtils.showDialog(activity, "", message,
                                            true, true, "Ok",
                                            "", null, null, null,true,true);
                                }
                                else {
                                    // Any other result shows the server message and removes the
                                    // notification, so a failed accept for another reason still
                                    // clears the row.
                                    hideProgress();
                                    AppUtils.showSnackBar(notificationLayout,apiResponse.getData().getMessage());
                                    deleteNotification(position, false);
                                }
                            }
                            else {
                                // A non-2xx response or empty body keeps the notification and
                                // shows a generic error.
                                hideProgress();
                                AppUtils.showSnackBar(notificationLayout,getString(R.string.message_something_wrong));
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                            hideProgress();
                            AppUtils.showSnackBar(notificationLayout,getString(R.string.message_something_wrong));
                        }
                    });
        }
        else {
            app.showNoConnectionDialog(activity);
        }
    }

    /**
     * Sends a reject for the share-card request at this position using the same endpoint and body
     * as acceptRequest, with the "rejectsharecardrequest" action. The notification is removed on
     * flag "1" and on any result other than error code "900"; no cards are fetched or stored.
     */
    private void rejectRequest(final int position) {
        if (app.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            app.getApiService().acceptRejectRequest
                    (prefs.getString(getString(R.string.pref_device_id), ""),
                     prefs.getString(getString(R.string.pref_device_app_id), ""),
                     "rejectsharecardrequest",
                     buildRequestJson(notifications.get(position).getRequesterParentCardId(), notifications.get(position).getRequestedCardId()),
                     "1.0.6",
                     prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                ApiResponse apiResponse = response.body();
                                // The flag check matches acceptRequest; both the with-data and
                                // without-data cases remove the notification.
                                if (!TextUtils.isEmpty(apiResponse.getResultFlag()) && apiResponse.getResultFlag().equalsIgnoreCase("1")) {
                                    if (apiResponse.getData() != null) {
                                        deleteNotification(position, false);
                                        hideProgress();
                                    }
                                    else {
                                        // With flag "1" but no data, the notification is still
                                        // deleted, and a generic error is shown as well.
                                        deleteNotification(position, false);
                                        hideProgress();
                                        AppUtils.showSnackBar(notificationLayout,getString(R.string.message_something_wrong));
                                    }
                                }
                                else if (!TextUtils.isEmpty(apiResponse.getResultFlag()) && apiResponse.getErrorCode().equalsIgnoreCase("900")) {
                                    hideProgress();
                                    String message = apiResponse.getData().getMessage();
                                    AppUtils.showDialog(activity, "", message,
                                            true, true, "Ok",
                                            "", null, null,
                                            null, true, true);
                                }
                                else {
                                    // Other result flags show the server message and still delete
                                    // the notification.
                                    hideProgress();
                                    AppUtils.showSnackBar(notificationLayout,apiResponse.getData().getMessage());
                                    deleteNotification(position, false);
                                }
                            }
                            else {
                                // A failed HTTP call or empty body keeps the row and shows a
                                // generic error.
                                hideProgress();
                                AppUtils.showSnackBar(notificationLayout,getString(R.string.message_something_wrong));
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                            hideProgress();
                            AppUtils.showSnackBar(notificationLayout,getString(R.string.message_something_wrong));
                        }
                    });
        }
        else {
            app.showNoConnectionDialog(activity);
        }
    }

    /**
     * Public entry point that deletes every listed notification except share-card requests, first
     * on the server and then locally through DeleteAllTask, which reloads the list afterwards.
     */
    public void deleteAllNotifications() {
        if (app.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            // idsToDelete is a field read later by DeleteAllTask on a background thread, so it is
            // rebuilt here before the request and must stay unchanged until that task has run.
            idsToDelete.clear();
            for (int i = 0; i < notifications.size(); i++) {
                // Share-card requests are kept because they still need an accept or reject; for
                // example, rows of types newfollower, sharecardrequest and updateCard give two
                // ids.
                if (!notifications.get(i).getType().equalsIgnoreCase("sharecardrequest")) {
                    idsToDelete.add(notifications.get(i).getNotificationId());
                }
            }
            // The body holds all collected ids as a JSON array under "notificationid"; with no
            // eligible rows it is an empty array.
            app.getApiService().deleteAllDisplayNotification
                    (prefs.getString(getResources().getString(R.string.pref_device_id), ""),
                     prefs.getString(getResources().getString(R.string.pref_device_app_id), ""),
                     "deletealldisplaynotification",
                     buildDeleteIdsJson(idsToDelete), "1.0.6",
                     prefs.getString(getResources().getString(R.string.pref_device_token), ""))
                    .enqueue(new Callback<AckResponse>() {
                        @Override
                        public void onResponse(Call<AckResponse> call, Response<AckResponse> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                AckResponse ackResponse = response.body();
                                // Only an exact "1" starts the local delete; any other flag shows
                                // the server message and leaves the local rows in place.
                                if (!TextUtils.isEmpty(ackResponse.getResultFlag()) && ackResponse.getResultFlag().equals("1")) {
                                    // The local delete and reload run in DeleteAllTask, which also
                                    // hides the progress bar when it finishes.
                                    new DeleteAllTask(NotificationFragment.this).execute();
                                }
                                else {
                                    AppUtils.showSnackBar(notificationLayout,ackResponse.getMessageData().getMessage());
                                    hideProgress();
                                }
                            }
                            else {
                                hideProgress();
                            }
                        }

                        @Override
                        public void onFailure(Call<AckResponse> call, Throwable t) {
                            hideProgress();
                        }
                    });
        }
        else {
            app.showNoConnectionDialog(activity);
        }
    }

    /**
     * Opens the screen that matches the tapped notification's type and then marks the notification
     * as viewed on the server, in the database and in the list. A position below zero or an empty
     * list does nothing.
     */
    private void openNotification(int position) {
        // Only the lower bound and a non-empty list are checked; the position is expected to come
        // from the adapter and be within range.
        if (position >-1 && notifications.size()>0) {
            Notification2 notification = notifications.get(position);
            String message = "";
            boolean isValid = false;
            Intent intent;
            // Multi-share requests open the share-to-multiple screen and need a network; offline,
            // only the dialog is shown, but the notification is still marked viewed below.
            if (notification.getType().equalsIgnoreCase("multiplesharecardrequest")) {
                if(app.isNetworkAvailable()){
                 intent = new Intent(activity, ActivityShareToMultiple.class).putExtra("from","sendMultipleRequest");
                 startActivity(intent);
                }
                else{
                    app.showNoConnectionDialog(getActivity());
                }
            }
            else if (notification.getType().equalsIgnoreCase("markasjunkdisplay")) {
                // A rejectCardId of "true" (any case) only shows a toast; otherwise the user's own
                // card is opened for editing.
                if(!TextUtils.isEmpty(notification.getRejectCardId()) && notification.getRejectCardId().equalsIgnoreCase("true")) {
                    AppUtils.showToast(activity, "Sync contacts..");
                }
                else {

                    // The card's type is read from the first row of the DAO cursor; if there is no
                    // row, cardType stays empty and no screen opens.
                    Cursor cursor = NotificationDao.getInstance().getCardCursor(notification.getCardId());
                    String cardType="";
                    if(cursor!=null && cursor.moveToFirst()) {
                        cardType = cursor.getString(cursor.getColumnIndex("cardtype"));
                        cursor.close();
                    }

                    // "personal" opens the personal card editor and "personalbiz" the business
                    // card editor, both in edit mode with the card id; other types open nothing.
                    if(cardType.equalsIgnoreCase("personal")) {
                        intent = new Intent(activity, ActivityEditPersonalCard.class);
                        intent.putExtra("key_is_edit", true);
                        intent.putExtra("CardId", notification.getCardId());
                        startActivity(intent);
                    }
                    else if(cardType.equalsIgnoreCase("personalbiz")) {                              //edit bizcard
                        intent = new Intent(activity, ActivityAddBizCard.class);
                        intent.putExtra("key_is_edit", true);
                        intent.putExtra("CardId", notification.getCardId());
                        startActivity(intent);
                    }
                }
            }

           else if (notification.getType().equalsIgnoreCase("promotionaloffer") || notification.getType().equalsIgnoreCase("proschemerequestaccepted")) {
                // The offer screen opens only when an offer is active and the notification matches
                // it: the notification's card id must equal the stored scheme id and its parent
                // card id the stored scheme code, ignoring case. Otherwise the completed-offer
                // dialog is shown.
                boolean isOfferAccepted = prefs.getBoolean(getString(R.string.pref_offer_activated), false);
                String schemeId = prefs.getString(getString(R.string.pref_active_offer_schemeid), "");
                String schemeCode = prefs.getString(getString(R.string.pref_active_offer_schemecode), "");
                if (isOfferAccepted && !TextUtils.isEmpty(schemeId) && !TextUtils.isEmpty(schemeCode) && schemeId.equalsIgnoreCase(notifications.get(position).getCardId()) && schemeCode.equalsIgnoreCase(notifications.get(position).getParentCardId())) {
                    startActivity(new Intent(activity, ActivityPromotinalOffer.class)
                            .putExtra("proscheme_code", notifications.get(position).getParentCardId())
                            .putExtra("proscheme_id", notifications.get(position).getCardId())
                            .putExtra("offer_accepted", true)
                            .putExtra("offer_rejected", false)
                            .putExtra("offer_requested", true)
                            .putExtra("offer_acceptance_required", true)
                            .putExtra("required_offer_list", false)
                            .putExtra("offer_payment_done", prefs.getBoolean(getString(R.string.pref_offer_payment_success), false)));
                }
                else {
                    showMessageDialog(getString(R.string.offer_alreay_completed));
                }
            }
            else if (notification.getType().equalsIgnoreCase("proschemerequestrejected")) {
                // Rejected scheme requests always show the completed-offer dialog and open no
                // screen.
                showMessageDialog(getString(R.string.offer_alreay_completed));
            }
            else if(notification.getType().equalsIgnoreCase("sendcorporatecardjoinmembernotification")){
                // If the user's own parent card already belongs to the notification's company, the
                // groups screen opens; otherwise the corporate card view opens in invite mode.
                String parentCardId = prefs.getString(getString(R.string.prefParentCardId), "");
                if(CorporateGroupStore.getInstance().hasCardInCompany(notification.getParentCardId(), parentCardId)) {
                    startActivity(new Intent(activity, ActivityGroup.class));
                }
                else {
                    // Invite mode receives the company's parent card id and the notification's
                    // card id.
                    ActivityCorporateCardView.startForInvite(activity, notification.getParentCardId(), notification.getCardId());
                }
            }
            else if(notification.getType().equalsIgnoreCase("templatecreated")){
                // Same membership test as the join notification above; non-members get the
                // corporate card view in email mode with an empty third argument.
                String parentCardId = prefs.getString(getString(R.string.prefParentCardId), "");
                if(CorporateGroupStore.getInstance().hasCardInCompany(notification.getParentCardId(), parentCardId)) {
                    startActivity(new Intent(activity, ActivityGroup.class));
                }
                else {
                 ActivityCorporateCardView.startForEmail(activity , notification.getParentCardId() , "" , notification.getCardId() );
                }

            }
            else {
                // Temporary data in the app database is cleared before any of the card or group
                // detail screens below are prepared.
                MyApplication.getDatabase().clearTempData();
                intent = new Intent(activity, ActivityCardDetail.class);
                // from maps the type string to a branch; -1 is kept for unknown types and falls to
                // the default case, which opens ActivityCardDetail with no extras.
                int from = -1;
                // This switch is case-sensitive, unlike the equalsIgnoreCase checks above, so a
                // type such as "NewFollower" gets -1; "updateCard" must match with its capital C.
                switch (notification.getType()) {
                    case "addpersonalcard":
                        from = 0;
                        break;
                    case "addpersonalbizcard":
                        from = 1;
                        break;
                    case "acceptcardrequest":
                        from = 2;
                        break;
                    case "rejectcardrequest":
                        from = 3;
                        break;
                    case "newfollower":
                        from = 4;
                        break;
                    case "savecardinmycontact":
                        from = 5;
                        break;
                    case "employeehandover":
                        from = 6;
                        break;
                    case "sharecardrequest":
                        from = 7;
                        break;
                    case "updateCard":
                        from = 8;
                        break;
                    case "acceptgroup":
                        from = 9;
                        break;
                    case "yournewgroup":
                        from = 10;
                        break;
                    case "setmemberasgroupadmin":
                        from = 11;
                        break;
                    case "setmemberasmodrator":
                        from = 12;
                        break;
                    case "newmemberingroup":
                        from = 13;
                        break;
                    case "requesttojoingroup":
                        from = 14;
                        break;
                    case "sharecardthroughsharkidreceiver":
                        from = 15;
                        break;
                    case "referandearn":
                        from = 16;
                        break;
                    case "referralofreferralfriend":
                        from = 17;
                        break;
                    case "referralofreferralfriendaccept":
                        from = 18;
                        break;
                }
                // Each case fills the intent and sets isValid, or leaves a "not found" message;
                // for example "acceptcardrequest" gives 2, which checks the requested card id.
                switch (from) {
                    case 0:
                    case 1:
                        // Locally added cards open only when the card exists in the local database
                        // and is not a blocked contact; both failures give the same no-card
                        // message.
                        if (MyApplication.getDatabase().cardExists(notification.getCardId())) {
                            if(!BlockListManager.getInstance().isContactBlocked(notification.getCardId())) {
                                intent.putExtra("FromFragmentToDetail", "NotificationLocal");
                                intent.putExtra("CardId", notification.getCardId());
                                isValid = true;
                            }
                            else {
                                message = getResources().getString(R.string.notification_message_no_card_found);
                            }
                        }
                        else {
                            message = getResources().getString(R.string.notification_message_no_card_found);
                        }
                        break;
                    case 2:
                    case 3:
                        // Accepted and rejected card requests look up the requested card id rather
                        // than the card id.
                        if (MyApplication.getDatabase().cardExists(notification.getRequestedCardId())) {
                            if(!BlockListManager.getInstance().isContactBlocked(notification.getRequestedCardId())) {
                                intent.putExtra("FromFragmentToDetail", "NotificationLocal");
                                intent.putExtra("CardId", notification.getRequestedCardId());
                                isValid = true;
                            }
                            else {
                                message = getResources().getString(R.string.notification_message_no_card_found);
                            }
                        }
                        else {
                            message = getResources().getString(R.string.notification_message_no_card_found);
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                        // Follower, saved-in-contact and handover notifications open by parent
                        // card id as a live card and are checked against the blocked-card list,
                        // not the local card table.
                        if(!BlockListManager.getInstance().isCardBlocked(notification.getParentCardId())) {
                            intent.putExtra("FromFragmentToDetail", "NotificationLive");
                            intent.putExtra("ParentCardId", notification.getParentCardId());
                            isValid = true;
                        }
                        else {
                            message = getResources().getString(R.string.notification_message_no_card_found);
                        }
                        break;
                    case 7:
                        // Incoming share requests open the requester's parent card, unless that
                        // card is blocked.
                        if(!BlockListManager.getInstance().isCardBlocked(notification.getRequesterParentCardId())) {
                            intent.putExtra("FromFragmentToDetail", "NotificationRequest");
                            intent.putExtra("ParentCardId", notification.getRequesterParentCardId());
                            isValid = true;
                        }
                        else {
                            message = getResources().getString(R.string.notification_message_no_card_found);
                        }
                        break;
                    // Card updates use the same existence and block checks as added cards but mark
                    // the detail screen as an update.
                    case 8:
                        if (MyApplication.getDatabase().cardExists(notification.getCardId())) {
                            if(!BlockListManager.getInstance().isContactBlocked(notification.getCardId())) {
                                intent.putExtra("FromFragmentToDetail", "NotificationUpdateCard");
                                intent.putExtra("CardId", notification.getCardId());
                                isValid = true;
                            }
                            else {
                                message = getResources().getString(R.string.notification_message_no_card_found);
                            }
                        }
                        else {
                            message = getResources().getString(R.string.notification_message_no_card_found);
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        // Group notifications replace the intent with the group detail screen,
                        // opened only when the repository reports the group ready; otherwise a
                        // no-group message is shown.
                        if(GroupRepository.getInstance().isGroupReady(notification.getGroupId())) {
                            intent = new Intent(activity, ActivityGroupDetail.class);
                            intent.putExtra("key_groupId", notification.getGroupId());
                            intent.putExtra("key_from_activity_to_group_detail", false);
                            isValid = true;
                        }
                        else {
                            message = getResources().getString(R.string.notification_message_no_group_found);
                        }
                        break;
                    case 14:
                        // Join requests open the pending-requests screen for the group, under the
                        // same readiness check.
                        if(GroupRepository.getInstance().isGroupReady(notification.getGroupId())) {
                            intent = new Intent(activity, ActivityPendingRequests.class);
                            intent.putExtra("key_groupId", notification.getGroupId());
                            isValid = true;
                        }
                        else {
                            message = getResources().getString(R.string.notification_message_no_group_found);
                        }
                        break;
                    // These types open the live card by parent card id with no block or existence
                    // check.
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        intent.putExtra("FromFragmentToDetail", "NotificationLive");
                        intent.putExtra("ParentCardId", notification.getParentCardId());
                        isValid = true;
                        break;
                    // Unknown or unmapped types still open ActivityCardDetail, carrying no extras.
                    default:
                        isValid = true;
                        break;
                }

                // Exactly one of the two runs: the prepared screen starts, or the message set by
                // the failing case is shown in a snackbar.
                if (isValid) {
                    startActivity(intent);
                }
                else {
                    AppUtils.showSnackBar(notificationLayout,message);
                }
            }
            // Viewed marking runs for every type branch above, including ones where no screen
            // opened or the user was offline.
            if (notifications.get(position).getIsViewed().equalsIgnoreCase("false")) {
                if (app.isNetworkAvailable()) {
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(notifications.get(position).getNotificationId());
                    // Online, the single id is sent straight away as {"notificationid":[id]}.
                    markAsViewed(buildSyncIdsJson(ids));
                }
                else {
                    // Queue the id so it is marked as viewed once the network is back
                    String pendingIds = notifications.get(position).getNotificationId() + "," + prefs.getString("pendingNotificationViewSync", "");
                    // Offline, the id is put in front of the stored comma-separated queue; from an
                    // empty queue, opening "b" then "c" stores "c,b,", and getPendingViewIds drops
                    // the trailing empty piece.
                    prefs.edit().putString("pendingNotificationViewSync", pendingIds).apply();
                }
            }
            // The database row is marked viewed at once, whatever happens to the server call or
            // the queue.
            NotificationDao.getInstance().markNotificationViewed(notification.getNotificationId());
            if(getActivity()!=null){
                ((ActivityNotificationPager) getActivity()).refreshCounts();
            }
            // The in-memory row is updated as well, so the adapter redraws this item as viewed
            // without a reload.
            notifications.get(position).setIsViewed("true");
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Sends the offline queue of viewed ids in one request; nothing is sent when the queue is
     * empty.
     */
    private void syncPendingNotifications() {
        ArrayList<String> ids = new ArrayList<>();
        ids.addAll(getPendingViewIds());
        if (ids.size() > 0) {
            markAsViewed(buildSyncIdsJson(ids));
        }
    }

    /**
     * Reads and empties the offline viewed-ids queue, returning each id once.
     */
    private ArrayList<String> getPendingViewIds() {
        String pendingIds = prefs.getString("pendingNotificationViewSync", "");
        // Splitting "c,b,c," gives "c", "b", "c" and a trailing empty string; empty pieces are
        // skipped below.
        String[] array = pendingIds.split(",");
        ArrayList<String> list = new ArrayList<>();
        for (String anArray : array) {
            if (!TextUtils.isEmpty(anArray)) {
                list.add(anArray);
            }
        }
        // The HashSet removes duplicates, so "c,b,c," gives two ids, in the set's order rather
        // than queue order.
        HashSet<String> hashSet = new HashSet<>(list);
        list.clear();
        list.addAll(hashSet);
        // The queue is cleared as it is read, before the request using these ids is sent.
        prefs.edit().putString("pendingNotificationViewSync", "").apply();
        return list;
    }

    /**
     * Wraps the ids in a JSON array under "notificationid"; for ids "c" and "b" the result is
     * {"notificationid":["c","b"]}.
     */
    private String buildSyncIdsJson(ArrayList<String> ids) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            jsonArray.put(ids.get(i));
        }
        try {
            jsonObject.put("notificationid", jsonArray);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Posts the viewed ids through the API service's deletePhonebookBackup call with the
     * "setasviewnotification" action and the usual device credentials.
     */
    private void markAsViewed(String body) {
        app.getApiService()
                .deletePhonebookBackup(prefs.getString(getString(R.string.pref_device_id), ""),
                        prefs.getString(getString(R.string.pref_device_app_id), ""),
                        "setasviewnotification", body, "1.0.6",
                        prefs.getString(getString(R.string.pref_device_token), ""))
                .enqueue(viewCallback);
    }

    /**
     * Both outcomes are ignored, because the viewed state was already written locally before the
     * request was sent.
     */
    private final Callback<MessageDataResponse> viewCallback = new Callback<MessageDataResponse>() {
        @Override
        public void onResponse(Call<MessageDataResponse> call, Response<MessageDataResponse> response) {

        }

        @Override
        public void onFailure(Call<MessageDataResponse> call, Throwable t) {

        }
    };

    /**
     * Deletes the ids gathered by deleteAllNotifications from the local table in one transaction,
     * then reloads the list on the main thread.
     */
    private static class DeleteAllTask extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference lets a destroyed fragment be collected while the task is still running;
         * each step checks it before use.
         */
        private WeakReference<NotificationFragment> fragmentRef;

        DeleteAllTask(NotificationFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Work is skipped when the fragment was collected or is no longer attached to an
            // activity.
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                // The deletes share one database transaction, so they are committed together when
                // endTransaction runs after setTransactionSuccessful.
                MyApplication.getDatabase().db.beginTransaction();
                // idsToDelete is read from this background thread, so deleteAllNotifications must
                // not rebuild it while the task runs.
                for (int i = 0; i < fragmentRef.get().idsToDelete.size(); i++) {
                    NotificationDao.getInstance().deleteShowNotification(fragmentRef.get().idsToDelete.get(i));
                }
                MyApplication.getDatabase().db.setTransactionSuccessful();
                MyApplication.getDatabase().db.endTransaction();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The reload and hiding of the progress bar happen only while the fragment is still
            // attached; reload errors are printed but the progress bar is still hidden.
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                try {
                    fragmentRef.get().loadNotifications();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                fragmentRef.get().hideProgress();
            }
        }
    }

    /**
     * Ids chosen for the bulk delete, written by deleteAllNotifications and read by DeleteAllTask.
     */
    private final ArrayList<String> idsToDelete = new ArrayList<>();

    /**
     * Shows a message in the reused exit-app dialog layout, titled with the offer string and
     * showing a single OK button.
     */
    private void showMessageDialog(String message) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exitapp);
        // The dialog cannot be dismissed by back or outside taps, so the visible button is the
        // only way to close it.
        dialog.setCancelable(false);

        TextView heightText = (TextView) dialog.findViewById(R.id.textview_exitapp_exit);
        TextView btnMessage = (TextView) dialog.findViewById(R.id.textview_exitapp_confirm);
        Button btnOk = (Button) dialog.findViewById(R.id.button_exitapp_no);
        Button btnCancel = (Button) dialog.findViewById(R.id.button_exitapp_yes);
        // The "no" button is hidden, so only the button labelled OK is shown, and it just cancels
        // the dialog.
        btnOk.setVisibility(View.GONE);
        heightText.setText(R.string.offer);
        btnMessage.setText(message);
        btnOk.setText(getString(R.string.message_no));
        btnCancel.setText(getString(R.string.message_ok));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Requests the cards under the given parent card id; the result is handled by
     * cardDetailsCallback, which hides the shared progress bar on every path.
     */
    private void fetchCardDetails(String parentCardId) {
        progressBar.setVisibility(View.VISIBLE);
        app.getApiService().postAppData
                (prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""),
                "getcarddetailsbyparentcardid",
                buildParentCardJson(parentCardId), "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), "")).
                enqueue(cardDetailsCallback);
    }

    /**
     * On status "1" with data, saves each returned card locally as a contact and then reports
     * their card ids to the server; every other outcome only hides the progress bar.
     */
    private final Callback<MessageCardsResponse> cardDetailsCallback = new Callback<MessageCardsResponse>() {
        @Override
        public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
            if (response.isSuccessful() && response.body() != null) {
                MessageCardsResponse cardsResponse = response.body();
                // An empty status and a status other than "1" are handled the same way, by hiding
                // the progress bar.
                if (!TextUtils.isEmpty(cardsResponse.getStatus())) {
                    if (cardsResponse.getStatus().equalsIgnoreCase("1")) {
                        if (cardsResponse.getData() != null) {
                            ArrayList<String> ids = new ArrayList<>();
                            for (int i = 0; i < cardsResponse.getData().getCards().size(); i++) {
                                Card card = cardsResponse.getData().getCards().get(i);
                                // Each card is flagged as the user's contact before it is written
                                // to the local database.
                                card.setIsMyContact("true");
                                MyApplication.getDatabase().saveCard(card);
                                ids.add(card.getCardId());
                            }
                            // The server call is sent even when no cards came back, with the body
                            // {"cardids":[]}.
                            app.getApiService()
                                    .saveCard(prefs.getString(getString(R.string.pref_device_id), ""),
                                            prefs.getString(getString(R.string.pref_device_app_id), ""),
                                            "savecardinmycontact",
                                            buildCardIdsJson(ids),
                                            "1.0.6",
                                            prefs.getString(getString(R.string.pref_device_token), ""))
                                    .enqueue(new Callback<MessageResponse2>() {
                                        @Override
                                        public void onResponse(Call<MessageResponse2> call, Response<MessageResponse2> response) {
                                            // The reply to the save call is not inspected; success
                                            // and failure only hide the progress bar.
                                            hideProgress();
                                        }

                                        @Override
                                        public void onFailure(Call<MessageResponse2> call, Throwable t) {
                                            hideProgress();
                                        }
                                    });
                        }
                        else {
                            hideProgress();
                        }
                    }
                    else {
                        hideProgress();
                    }
                }
                else {
                    hideProgress();
                }
            }
            else {
                hideProgress();
            }
        }

        @Override
        public void onFailure(Call<MessageCardsResponse> call, Throwable t) {
            hideProgress();
        }
    };

    /**
     * Builds the share-request body, for example
     * {"requesterparentcardid":"p1","requestedmycardid":"c9"}; a null id leaves its key out, since
     * org.json's put removes the key for a null value.
     */
    private String buildRequestJson(String requesterCardId, String requestedCardId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("requesterparentcardid", requesterCardId);
            jsonObject.put("requestedmycardid", requestedCardId);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Builds {"parentcardid": id} for the card-details request.
     */
    private String buildParentCardJson(String parentCardId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("parentcardid", parentCardId);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Builds the bulk-delete body with every id in one array under "notificationid", the same
     * shape as buildSyncIdsJson.
     */
    private String buildDeleteIdsJson(ArrayList<String> ids) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < ids.size(); i++) {
                jsonArray.put(ids.get(i));
            }
            jsonObject.put("notificationid", jsonArray);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Unlike the bulk body, the single-delete body holds the id as a plain string under
     * "notificationid", not inside an array.
     */
    private String buildNotificationIdJson(String notificationId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("notificationid", notificationId);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Called from network callbacks; any exception, such as a null progressBar when initViews
     * never ran, is caught and printed.
     */
    private void hideProgress() {
        try {
            progressBar.setVisibility(View.GONE);

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Wraps the saved card ids in an array under "cardids" for the savecardinmycontact request.
     */
    private String buildCardIdsJson(ArrayList<String> ids) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < ids.size(); i++) {
                jsonArray.put(ids.get(i));
            }
            jsonObject.put("cardids", jsonArray);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

}
