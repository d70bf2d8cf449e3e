/*
 * Shows the locally stored share-request notifications in a swipe-refreshable list, and handles
 * taps, deletes, accepts and rejects on them. Views are built once, by initViews, when the
 * fragment is visible and its root view exists; that call also registers two local broadcast
 * receivers and starts the GetSystemNotification service, whose sync-done broadcast makes
 * loadNotifications rebuild the list from NotificationDao. Accept, reject and delete go to the
 * server through the application's API service, using the device id, app id and token read from
 * SharedPreferences, and change local state only inside the Retrofit callbacks. Opening a
 * notification routes by its type to another screen and marks it viewed; while offline the id is
 * queued in preferences, and syncPendingViews sends the queue later.
 */
package com.lorraren.notifications;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import com.lorraren.pojo.AckResponse;
import com.lorraren.pojo.ApiResponse;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardShare;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.MessageDataResponse;
import com.lorraren.pojo.MessageResponse2;
import com.lorraren.pojo.Notification2;
import com.lorraren.promotions.ActivityPromotinalOffer;
import com.lorraren.sharetomultiple.ActivityShareToMultiple;
import com.lorraren.utils.AppUtils;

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
 * The host must be ActivityNotificationPager, because several paths cast getActivity() to it to
 * call refreshCounts. The notification list and the two position fields are shared by the adapter
 * listeners, the broadcast receivers and the network callbacks, all of which read or change them
 * by index.
 */
public class NotificationFragment2 extends Fragment {

    /**
     * Holds rows in reverse of the order NotificationDao returns them. The same list instance is
     * passed to every NotificationAdapter built here, so each change made to it is followed by an
     * adapter notify call.
     */
    private final List<Notification2> notifications = new ArrayList<>();
    /**
     * Set only by openNotification. The ACTION_ACCEPT_REQUEST and ACTION_REJECT_REQUEST broadcasts
     * act on this index, so they apply to the row whose screen was opened last. It is 0 until the
     * first tap.
     */
    private int selectedPosition = 0;
    /**
     * -1 means no row has been clicked. Only the click listener installed by loadNotifications
     * sets it; the one installed by initViews does not. blockUnblockReceiver uses it to decide
     * which row to drop.
     */
    private int clickedPosition = -1;
    /**
     * Guards initViews so it runs once per fragment instance. A second run would append the DAO
     * rows to the list again, because initViews does not clear it, and would register both
     * receivers again.
     */
    private boolean loaded;
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    /**
     * Source of the device id, app id and device token sent with every request, and of the offline
     * queue of viewed ids under "pendingNotificationViewSync".
     */
    private SharedPreferences preferences;

    private AppCompatActivity activity;
    private MyApplication app;
    private LocalBroadcastManager localBroadcastManager;
    private RelativeLayout notificationLayout;
    private TextView noRecordText;
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;

    /**
     * Registered in initViews for three actions. Sync-done reloads the list from the local
     * database, and the accept and reject actions re-run the server request for selectedPosition.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is compared case-insensitively, and an intent with a null action matches
            // no branch, so it is ignored.
            if ((intent.getAction() != null) && intent.getAction().equalsIgnoreCase("ACTION_NOTIFICATION_SYNC_DONE")) {
                try {
                    // Only the presence of the "isNeedToRefresh" extra is tested, so any value,
                    // including false, skips the reload.
                    if (!intent.hasExtra("isNeedToRefresh")) {
                        // Any exception from the reload, for example from a detached host
                        // activity, is printed and does not reach the broadcast manager.
                        loadNotifications();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else if ((intent.getAction() != null) && intent.getAction().equalsIgnoreCase("ACTION_ACCEPT_REQUEST")) {
                acceptRequest(selectedPosition);
            } else if ((intent.getAction() != null) && intent.getAction().equalsIgnoreCase("ACTION_REJECT_REQUEST")) {
                rejectRequest(selectedPosition);
            }
        }
    };

    /**
     * Drops the row at clickedPosition when the block/unblock broadcast arrives, then refreshes
     * the pager counts. The bounds check skips the removal when no row was clicked or the list has
     * since shrunk; for example, with clickedPosition 4 and 3 rows nothing happens.
     */
    private final BroadcastReceiver blockUnblockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && clickedPosition != -1 && clickedPosition < notifications.size()) {
                if (!notifications.isEmpty()) {
                    notifications.remove(clickedPosition);
                    adapter.notifyDataSetChanged();
                    ((ActivityNotificationPager) getActivity()).refreshCounts();
                }
            }
        }
    };

    /**
     * Runs on each sync-done broadcast. It clears the list first, so repeated syncs do not
     * duplicate rows, then builds a new adapter with fresh listeners. Unlike initViews, its click
     * listener also records clickedPosition. It relies on the views initViews looked up, which
     * holds because the receiver that calls it is only registered there.
     */
    private void loadNotifications() {
        notifications.clear();
        notifications.addAll(NotificationDao.getInstance().getShareRequestNotifications());
        // Example: if the DAO returns A, B, C, the list shows C at the top, then B, then A.
        Collections.reverse(notifications);
        ((ActivityNotificationPager) getActivity()).refreshCounts();
        adapter = new NotificationAdapter(notifications, activity);
        adapter.setOnItemClickListener(new NotificationAdapter.OnNotificationClickListener() {
            @Override
            public void onItemClick(int position) {
                clickedPosition = position;
                openNotification(position);
            }
        });
        adapter.setOnActionListener(new NotificationAdapter.OnNotificationActionListener() {
            @Override
            public void onDelete(int position, boolean isNeedToShowToast) {
                deleteNotification(position, isNeedToShowToast);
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
        // Stops the spinner that initViews or a pull-to-refresh started, since this reload is what
        // follows the sync service's completion broadcast.
        swipeRefreshLayout.setRefreshing(false);
        if (notifications.size() > 0) {
            noRecordText.setVisibility(View.GONE);
        } else {
            noRecordText.setText(R.string.no_new_request);
            noRecordText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public NotificationFragment2() {
        // Required empty public constructor
    }

    /**
     * Only inflates the layout and caches the application, activity and preferences. View lookups,
     * list loading and receiver registration wait for initViews, so they happen only once the page
     * is visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        // The application object must be MyApplication; the network check, API service, broadcast
        // manager and no-connection dialog all come from it.
        app = (MyApplication) getActivity().getApplicationContext();
        activity = (AppCompatActivity) getActivity();
        preferences = activity.getSharedPreferences(activity.getString(R.string.pref_name), Context.MODE_PRIVATE);
        return rootView;
    }

    /**
     * Handles a fragment that is already visible when its view is created. The offline queue of
     * viewed ids is flushed on this path, and on a pull-to-refresh, but not when initViews is
     * triggered from setUserVisibleHint.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getUserVisibleHint()) {
            initViews();
            loaded = true;
            if (app.isNetworkAvailable()) {
                syncPendingViews();
            }
        }
    }

    /**
     * Handles pages that become visible after their view exists. If this is called before
     * onCreateView, rootView is still null, and onViewCreated does the setup instead through
     * getUserVisibleHint.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && rootView != null) {
            if (!loaded) {
                initViews();
                loaded = true;
            }
        }
    }

    /**
     * One-time setup, guarded by loaded. It shows the locally stored rows at once, wires the
     * adapter and the pull-to-refresh, registers both receivers, then starts the sync service with
     * the spinner on. The spinner keeps turning until the sync-done broadcast runs
     * loadNotifications.
     */
    private void initViews() {
        progressBar = rootView.findViewById(R.id.progress_detail);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        noRecordText = rootView.findViewById(R.id.tv_no_record);
        noRecordText.setText(R.string.no_new_request);
        notificationLayout = rootView.findViewById(R.id.relative_notification);

        // Appends without clearing. This is correct only because the list is still empty on the
        // single guarded call.
        notifications.addAll(NotificationDao.getInstance().getShareRequestNotifications());
        Collections.reverse(notifications);
        ((ActivityNotificationPager) getActivity()).refreshCounts();
        adapter = new NotificationAdapter(notifications, activity);
        // This listener does not set clickedPosition, so block/unblock broadcasts remove nothing
        // until the first loadNotifications replaces this adapter.
        adapter.setOnItemClickListener(new NotificationAdapter.OnNotificationClickListener() {
            @Override
            public void onItemClick(int position) {
                openNotification(position);
            }
        });
        adapter.setOnActionListener(new NotificationAdapter.OnNotificationActionListener() {
            @Override
            public void onDelete(int position, boolean isNeedToShowToast) {
                deleteNotification(position, isNeedToShowToast);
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
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        recyclerView.setAdapter(adapter);

        // The same empty-state toggle as in loadNotifications: the "no new request" text shows
        // only when the list is empty.
        if (notifications.size() > 0) {
            noRecordText.setVisibility(View.GONE);
        } else {
            noRecordText.setText(R.string.no_new_request);
            noRecordText.setVisibility(View.VISIBLE);
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When online, records the feature use, restarts the sync service and flushes
                // queued viewed ids; the spinner stops later, in loadNotifications. When offline,
                // it shows the no-connection dialog and stops the spinner at once, because no
                // broadcast will come.
                if (app.isNetworkAvailable()) {
                    FeatureUsageReporter.reportFeature(activity, "getupdatenotification");
                    Intent intentService = new Intent(activity, GetSystemNotification.class);
                    activity.startService(intentService);
                    syncPendingViews();
                } else {
                    app.showNoConnectionDialog(activity);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        // One receiver serves all three actions. The block/unblock receiver is registered
        // separately, on an action name read from string resources. onDestroy unregisters both.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NOTIFICATION_SYNC_DONE");
        filter.addAction("ACTION_ACCEPT_REQUEST");
        filter.addAction("ACTION_REJECT_REQUEST");
        localBroadcastManager = app.getBroadcastManager();
        localBroadcastManager.registerReceiver(actionReceiver, filter);
        localBroadcastManager.registerReceiver(blockUnblockReceiver, new IntentFilter(activity.getString(R.string.broadcastBlockUnBlock)));
        Intent intentService = new Intent(activity, GetSystemNotification.class);
        activity.startService(intentService);
        // Set after starting the service so the user sees the sync in progress; loadNotifications
        // turns it off.
        swipeRefreshLayout.setRefreshing(true);
        FeatureUsageReporter.reportFeature(activity, "viewnotification");
    }

    /**
     * The server is asked first; the local row and list entry are removed only after a successful
     * response. The notification id is captured now and used to find the entry in the callback.
     */
    private void deleteNotification(final int position, final boolean isNeedToShowToast) {
        // Returns quietly when the position is past the end, for example position 3 with 3 rows,
        // which can happen when an adapter callback arrives after a reload.
        if (this.notifications == null || position >= this.notifications.size()) {
            return;
        }
        final String notificationId = notifications.get(position).getNotificationId();
        // Offline, nothing is deleted locally or on the server; only the no-connection dialog
        // appears, and the progress bar stays hidden.
        if (app.isNetworkAvailable()) {
            this.progressBar.setVisibility(View.VISIBLE);
            // Request body is {"notificationid": id}, built by buildNotificationJson. A missing
            // credential in preferences is sent as an empty string.
            app.getApiService().
                    deleteDisplayNotification(preferences.getString(activity.getResources().getString(R.string.pref_device_id), ""),
                            preferences.getString(activity.getResources().getString(R.string.pref_device_app_id), ""),
                            "deletedisplaynotification", buildNotificationJson(notifications.get(position).getNotificationId())
                            , "1.0.6", preferences.getString(
                                    activity.getResources().getString(R.string.pref_device_token), ""))
                    .enqueue(new Callback<AckResponse>() {
                        @Override
                        public void onResponse(Call<AckResponse> call, Response<AckResponse> response) {
                            // Any successful HTTP response with a body counts as a deletion; no
                            // result flag in the AckResponse is checked here.
                            if (response.isSuccessful() && response.body() != null) {
                                AckResponse ackResponse = response.body();
                                try {
                                    // The id was captured when the request was sent, so the list
                                    // entry is found again by id.
                                    NotificationDao.getInstance().deleteShowNotification(notificationId);
                                    // -1 when a reload has already dropped this id; the database
                                    // row is still deleted above, and the list is left as is.
                                    int index = indexOfNotification(notificationId);
                                    if (index != -1) {
                                        notifications.remove(index);
                                        adapter.notifyItemRemoved(index);
                                    }
                                    // A full refresh follows the item-removal notice, so row
                                    // positions and bindings are redrawn to match the shrunk list.
                                    adapter.notifyDataSetChanged();
                                    ((ActivityNotificationPager) getActivity()).refreshCounts();
                                    if (notifications.size() == 0) {
                                        noRecordText.setText(R.string.no_new_request);
                                        noRecordText.setVisibility(View.VISIBLE);
                                    }
                                    // Only user-started deletes show the server message; accept
                                    // and reject pass false and show their own messages.
                                    if (isNeedToShowToast) {
                                        AppUtils.showSnackBar(notificationLayout, ackResponse.getMessageData().getMessage());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs after every response, successful or not, so the spinner never
                            // stays on after a reply.
                            hideProgress();
                        }

                        @Override
                        public void onFailure(Call<AckResponse> call, Throwable t) {
                            hideProgress();
                        }
                    });
        } else {
            app.showNoConnectionDialog(activity);
        }
    }

    /**
     * Linear scan that returns the first row whose id matches, or -1. TextUtils.equals treats two
     * null ids as equal.
     */
    private int indexOfNotification(String notificationId) {
        for (int i = 0; i < notifications.size(); i++) {
            if (TextUtils.equals(notifications.get(i).getNotificationId(), notificationId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * localBroadcastManager is null only if initViews never ran, and in that case no receiver was
     * registered.
     */
    @Override
    public void onDestroy() {
        if (this.localBroadcastManager != null) {
            this.localBroadcastManager.unregisterReceiver(actionReceiver);
            this.localBroadcastManager.unregisterReceiver(blockUnblockReceiver);
        }
        super.onDestroy();
    }

    /**
     * Sends the requester's parent card id and my requested card id with the action
     * "acceptsharecardrequest". A result flag of "1" counts as success: it fetches the requester's
     * cards, stores a CardShare row, deletes the notification and syncs contact cards. Error code
     * "900" shows a modal dialog and keeps the notification. Any other failure shows the server
     * message and deletes the notification.
     */
    private void acceptRequest(final int position) {
        if (this.notifications == null || position >= this.notifications.size()) {
            return;
        }
        if (app.isNetworkAvailable()) {
            this.progressBar.setVisibility(View.VISIBLE);
            app.getApiService().
                    acceptRejectRequest(preferences.getString(activity.getString(R.string.pref_device_id), ""),
                            preferences.getString(activity.getString(R.string.pref_device_app_id), ""),
                            "acceptsharecardrequest", buildAcceptRejectJson(
                                    notifications.get(position).getRequesterParentCardId(),
                                    notifications.get(position).getRequestedMyCardId()),
                            "1.0.6", preferences.getString(
                                    activity.getString(R.string.pref_device_token), ""))
                    .enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            ApiResponse apiResponse = response.body();
                            if (response.isSuccessful() && apiResponse != null) {
                                // Anything other than a result flag of "1" (compared
                                // case-insensitively), including an empty or missing flag, is
                                // treated as a failure.
                                if (TextUtils.isEmpty(apiResponse.getResultFlag())
                                        || !apiResponse.getResultFlag().equalsIgnoreCase("1")) {
                                    // The error code is checked only when a flag is present. An
                                    // empty flag therefore takes the snackbar-and-delete branch
                                    // below, never the dialog.
                                    if (!TextUtils.isEmpty(apiResponse.getResultFlag())
                                            && apiResponse.getErrorCode().equalsIgnoreCase("900")) {
                                        hideProgress();
                                        AppUtils.showDialog(activity, "", apiResponse.getMessageData().getMessage(),
                                                true, true, "Ok",
                                                "", null, null, null, true, true);
                                    } else {
                                        hideProgress();
                                        AppUtils.showSnackBar(notificationLayout, apiResponse.getMessageData().getMessage());
                                        deleteNotification(position, false);
                                    }
                                } else {
                                    // Success still requires message data; without it only a
                                    // generic error snackbar appears, and the notification stays.
                                    if (apiResponse.getMessageData() != null) {
                                        CardShare cardShare;
                                        try {
                                            // Asynchronous: card details arrive later in
                                            // cardDetailsCallback, which saves them and shares
                                            // this same progress bar.
                                            fetchCardByParentId(notifications.get(position).getRequesterParentCardId());
                                            cardShare = new CardShare();
                                            // Links my own parent card id, read from preferences,
                                            // to the requester's parent card. The same requester
                                            // id fills both shared fields.
                                            cardShare.setParentCardId(preferences.getString(activity.getString(R.string.prefParentCardId), ""));
                                            cardShare.setSharedCardId(notifications.get(position).getRequesterParentCardId());
                                            cardShare.setSharedCardParentCardId(notifications.get(position).getRequesterParentCardId());
                                            NotificationDao.getInstance().storeCardShare(cardShare);
                                            // deleteNotification removes the row only in its own
                                            // callback, which cannot run before this callback
                                            // returns. So notifications.get(position) on the next
                                            // lines still reads the accepted row.
                                            deleteNotification(position, false);
                                            HashSet<String> parentCardIds = new HashSet<>();
                                            parentCardIds.add(notifications.get(position).getRequesterParentCardId());
                                            // Syncs contact cards for just the requester's parent
                                            // card id.
                                            AppUtils.syncMyContactCards(activity, parentCardIds, "true");
                                            // Runs right after the requests are enqueued, not when
                                            // they finish; the card fetch's callback hides the bar
                                            // again when it completes.
                                            hideProgress();
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                    } else {
                                        hideProgress();
                                        AppUtils.showSnackBar(notificationLayout, activity.getString(R.string.message_something_wrong));
                                    }
                                }
                            } else {
                                // Covers non-2xx replies and replies without a body; the
                                // notification is kept, so the user can retry.
                                hideProgress();
                                AppUtils.showSnackBar(notificationLayout, activity.getString(R.string.message_something_wrong));
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                            hideProgress();
                            AppUtils.showSnackBar(notificationLayout, activity.getString(R.string.message_something_wrong));
                        }
                    });
        } else {
            app.showNoConnectionDialog(activity);
        }
    }

    /**
     * Same request shape as acceptRequest, with the action "rejectsharecardrequest". A "1" result
     * always deletes the notification; nothing is fetched or stored locally. The "900" and
     * other-failure handling matches acceptRequest.
     */
    private void rejectRequest(final int position) {
        if (this.notifications == null || position >= this.notifications.size()) {
            return;
        }
        if (app.isNetworkAvailable()) {
            this.progressBar.setVisibility(View.VISIBLE);
            app.getApiService().
                    acceptRejectRequest(preferences.getString(activity.getString(R.string.pref_device_id), ""),
                            preferences.getString(activity.getString(R.string.pref_device_app_id), ""),
                            "rejectsharecardrequest", buildAcceptRejectJson(
                                    notifications.get(position).getRequesterParentCardId(),
                                    notifications.get(position).getRequestedMyCardId()),
                            "1.0.6", preferences.getString(
                                    activity.getString(R.string.pref_device_token), ""))
                    .enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                ApiResponse apiResponse = response.body();
                                if (TextUtils.isEmpty(apiResponse.getResultFlag())
                                        || !apiResponse.getResultFlag().equalsIgnoreCase("1")) {
                                    // As in acceptRequest, an empty flag skips the "900" dialog
                                    // and goes to the snackbar-and-delete branch.
                                    if (!TextUtils.isEmpty(apiResponse.getResultFlag())
                                            && apiResponse.getErrorCode().equalsIgnoreCase("900")) {
                                        hideProgress();
                                        AppUtils.showDialog(activity, "", apiResponse.getMessageData().getMessage(),
                                                true, true, "Ok",
                                                "", null, null, null, true, true);
                                    } else {
                                        hideProgress();
                                        AppUtils.showSnackBar(notificationLayout, apiResponse.getMessageData().getMessage());
                                        deleteNotification(position, false);
                                    }
                                } else {
                                    try {
                                        // On a "1" result the row is deleted whether or not
                                        // message data came back; missing data only adds the
                                        // generic error snackbar.
                                        if (apiResponse.getMessageData() != null) {
                                            deleteNotification(position, false);
                                            hideProgress();
                                        } else {
                                            deleteNotification(position, false);
                                            hideProgress();
                                            AppUtils.showSnackBar(notificationLayout, getString(R.string.message_something_wrong));
                                        }
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            } else {
                                hideProgress();
                                AppUtils.showSnackBar(notificationLayout, activity.getString(R.string.message_something_wrong));
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                            hideProgress();
                            AppUtils.showSnackBar(notificationLayout, activity.getString(R.string.message_something_wrong));
                        }
                    });
        } else {
            app.showNoConnectionDialog(activity);
        }
    }

    /**
     * Holds the message picked by openNotification's switch. Every switch branch that leaves
     * isValidId false sets it first, so the snackbar never shows a message left over from an
     * earlier tap.
     */
    private String errorMessage = "";

    /**
     * Ignores positions outside the list. It routes by notification type to a screen, a toast or a
     * dialog. Then, for every type, it marks the row viewed in the local DAO, in memory and on the
     * server, or in the offline queue. It also sets selectedPosition, so accept and reject
     * broadcasts sent from the opened screen act on this row.
     */
    private void openNotification(int position) {
        if (position > -1 && notifications.size() > 0 && notifications.size() > position) {
            selectedPosition = position;
            Intent intent;
            Notification2 notification = notifications.get(position);
            // These branches compare the type case-insensitively, while the switch further down
            // matches case-sensitively.
            if (notification.getNotificationType().equalsIgnoreCase("multiplesharecardrequest")) {
                intent = new Intent(activity, ActivityShareToMultiple.class);
                intent.putExtra("from", "sendMultipleRequest");
                startActivity(intent);
            } else if (notification.getNotificationType().equalsIgnoreCase("markasjunkdisplay")) {
                // A reject-card-id of "true" only shows a toast, and no screen opens.
                if (!TextUtils.isEmpty(notification.getRejectCardId()) && notification.getRejectCardId().equalsIgnoreCase("true")) {
                    AppUtils.showToast(activity, "Sync contacts..");
                } else {
                    String cardType = "";
                    // If the card has no local row, cardType stays "" and neither edit screen
                    // opens.
                    Cursor cardCursor = NotificationDao.getInstance().getCardCursor(notification.getCardId());
                    if (cardCursor != null && cardCursor.moveToFirst()) {
                        cardType = cardCursor.getString(cardCursor.getColumnIndex("cardtype"));
                        cardCursor.close();
                    }
                    // "personal" cards open the personal editor and "personalbiz" cards open the
                    // business-card editor, both in edit mode for this card id.
                    if (cardType.equalsIgnoreCase("personal")) {
                        intent = new Intent(activity, ActivityEditPersonalCard.class);
                        intent.putExtra("key_is_edit", true);
                        intent.putExtra("CardId",notification.getCardId());
                        startActivity(intent);
                    } else if (cardType.equalsIgnoreCase("personalbiz")) {
                        intent = new Intent(activity, ActivityAddBizCard.class);
                        intent.putExtra("key_is_edit", true);
                        intent.putExtra("CardId",notification.getCardId());
                        startActivity(intent);
                    }
                }
            } else if (notification.getNotificationType().equalsIgnoreCase("promotionaloffer") || notification.getNotificationType().equalsIgnoreCase("proschemerequestaccepted")) {
                // The offer screen opens only when the offer activated in preferences matches this
                // notification. The notification's cardId is compared with the stored scheme id
                // and its parentCardId with the stored scheme code, both case-insensitively.
                // Example: stored "7" and "ab" match a cardId of "7" and a parentCardId of "AB".
                boolean isOfferActivated = preferences.getBoolean(activity.getString(R.string.pref_offer_activated), false);
                String offerSchemeId = preferences.getString(activity.getString(R.string.pref_active_offer_schemeid), "");
                String offerSchemeCode = preferences.getString(activity.getString(R.string.pref_active_offer_schemecode), "");
                boolean isOfferPaymentDone = preferences.getBoolean(activity.getString(R.string.pref_offer_payment_success), false);
                if (isOfferActivated && !TextUtils.isEmpty(offerSchemeId) && !TextUtils.isEmpty(offerSchemeCode)
                        && offerSchemeId.equalsIgnoreCase(notifications.get(position).getCardId())
                        && offerSchemeCode.equalsIgnoreCase(notifications.get(position).getParentCardId())) {
                    intent = new Intent(activity, ActivityPromotinalOffer.class);
                    intent.putExtra("proscheme_code", notifications.get(position).getParentCardId());
                    intent.putExtra("proscheme_id", notifications.get(position).getCardId());
                    intent.putExtra("offer_accepted", true);
                    intent.putExtra("offer_rejected", false);
                    intent.putExtra("offer_requested", true);
                    intent.putExtra("offer_acceptance_required", true);
                    intent.putExtra("required_offer_list", false);
                    intent.putExtra("offer_payment_done", isOfferPaymentDone);
                    startActivity(intent);
                } else {
                    // An inactive or non-matching offer shows the info dialog instead of the offer
                    // screen.
                    showInfoDialog(activity.getString(R.string.offer_alreay_completed));
                }
            } else if (notification.getNotificationType().equalsIgnoreCase("proschemerequestrejected")) {
                showInfoDialog(activity.getString(R.string.offer_alreay_completed));
            } else if (notification.getNotificationType().equalsIgnoreCase("templatecreated")
                    || notification.getNotificationType().equalsIgnoreCase("sendcorporatecardjoinmembernotification")) {
                // If my parent card is already in that company, per CorporateGroupStore, the
                // groups screen opens; otherwise the corporate card view opens in invite mode for
                // the notification's parent card and card ids.
                String myCardParentCardId = preferences.getString(activity.getString(R.string.prefParentCardId), "");
                if (CorporateGroupStore.getInstance().hasCardInCompany(notification.getParentCardId(), myCardParentCardId)) {
                    startActivity(new Intent(activity, ActivityGroup.class));
                } else {
                    ActivityCorporateCardView.startForInvite(activity, notification.getParentCardId(), notification.getCardId());
                }
            } else {
                boolean isValidId = false;
                // Temporary data is cleared before every card-detail route, even when the switch
                // below ends with an error snackbar.
                MyApplication.getDatabase().clearTempData();
                intent = new Intent(activity, ActivityCardDetail.class);
                // Case-sensitive, so for example "UpdateCard" misses the "updateCard" case and
                // takes the default branch.
                switch (notification.getNotificationType()) {
                    // Card additions need the card to exist in the local database and not be a
                    // blocked contact. The detail screen then loads it locally by CardId.
                    case "addpersonalcard":
                    case "addpersonalbizcard":
                        if (MyApplication.getDatabase().cardExists(notification.getCardId())) {
                            if (!BlockListManager.getInstance().isContactBlocked(notification.getCardId())) {
                                intent.putExtra("FromFragmentToDetail", "NotificationLocal");
                                intent.putExtra("CardId", notification.getCardId());
                                isValidId = true;
                            } else {
                                errorMessage = activity.getResources().getString(R.string.notification_message_no_card_found);
                            }
                        } else {
                            errorMessage = activity.getResources().getString(R.string.notification_message_no_card_found);
                        }
                        break;
                    // Uses my requested card id, not the notification's card id, for both the
                    // existence check and the block check.
                    case "acceptcardrequest":
                    case "rejectcardrequest":
                        if (MyApplication.getDatabase().cardExists(notification.getRequestedMyCardId())) {
                            if (!BlockListManager.getInstance().isContactBlocked(notification.getRequestedMyCardId())) {
                                intent.putExtra("FromFragmentToDetail", "NotificationLocal");
                                intent.putExtra("CardId", notification.getRequestedMyCardId());
                                isValidId = true;
                            } else {
                                errorMessage = activity.getResources().getString(R.string.notification_message_no_card_found);
                            }
                        } else {
                            errorMessage = activity.getResources().getString(R.string.notification_message_no_card_found);
                        }
                        break;
                    // These open by parent card id in "NotificationLive" mode, so no local
                    // existence check is made; only isCardBlocked is consulted.
                    case "newfollower":
                    case "savecardinmycontact":
                    case "employeehandover":
                        if (!BlockListManager.getInstance().isCardBlocked(notification.getParentCardId())) {
                            intent.putExtra("FromFragmentToDetail", "NotificationLive");
                            intent.putExtra("ParentCardId", notification.getParentCardId());
                            isValidId = true;
                        }else {
                            errorMessage = activity.getResources().getString(R.string.notification_message_no_card_found);
                        }
                        break;
                    // Opens the requester's parent card in "NotificationRequest" mode unless that
                    // card is blocked.
                    case "sharecardrequest":
                        if (!BlockListManager.getInstance().isCardBlocked(notification.getRequesterParentCardId())) {
                            intent.putExtra("FromFragmentToDetail", "NotificationRequest");
                            intent.putExtra("ParentCardId", notification.getRequesterParentCardId());
                            isValidId = true;
                        }else {
                            errorMessage = activity.getResources().getString(R.string.notification_message_no_card_found);
                        }
                        break;
                    case "updateCard":
                        if (MyApplication.getDatabase().cardExists(notification.getCardId())) {
                            if (!BlockListManager.getInstance().isContactBlocked(notification.getCardId())) {
                                intent.putExtra("FromFragmentToDetail", "NotificationUpdateCard");
                                intent.putExtra("CardId", notification.getCardId());
                                isValidId = true;
                            } else {
                                errorMessage = activity.getResources().getString(R.string.notification_message_no_card_found);
                            }
                        } else {
                            errorMessage = activity.getResources().getString(R.string.notification_message_no_card_found);
                        }
                        break;
                    // Group types replace the card-detail intent with the group detail screen, but
                    // only once GroupRepository reports the group as ready.
                    case "acceptgroup":
                    case "yournewgroup":
                    case "setmemberasgroupadmin":
                    case "setmemberasmodrator":
                    case "newmemberingroup":
                        if (GroupRepository.getInstance().isGroupReady(notification.getGroupId())) {
                            intent = new Intent(activity, ActivityGroupDetail.class);
                            intent.putExtra("key_groupId", notification.getGroupId());
                            intent.putExtra("key_from_activity_to_group_detail", false);
                            isValidId = true;
                        } else {
                            errorMessage = activity.getResources().getString(R.string.notification_message_no_group_found);
                        }
                        break;
                    // Pending join requests open the group's request list, under the same
                    // readiness check.
                    case "requesttojoingroup":
                        if (GroupRepository.getInstance().isGroupReady(notification.getGroupId())) {
                            intent = new Intent(activity, ActivityPendingRequests.class);
                            intent.putExtra("key_groupId", notification.getGroupId());
                            isValidId = true;
                        } else {
                            errorMessage = activity.getResources().getString(R.string.notification_message_no_group_found);
                        }
                        break;
                    // These types open the parent card live with no block or existence check.
                    case "sharecardthroughsharkidreceiver":
                    case "referandearn":
                    case "referralofreferralfriend":
                    case "referralofreferralfriendaccept":
                        intent.putExtra("FromFragmentToDetail", "NotificationLive");
                        intent.putExtra("ParentCardId", notification.getParentCardId());
                        isValidId = true;
                        break;
                    default:
                        // Unknown types still open the card detail screen
                        isValidId = true;
                        break;
                }
                if (!isValidId) {
                    AppUtils.showSnackBar(notificationLayout, errorMessage);
                } else {
                    startActivity(intent);
                }
            }
            // Viewed state is synced only for rows still marked "false". Offline, the id is put in
            // front of the stored comma list: a first tap on id 5 stores "5,", then a tap on id 9
            // stores "9,5,".
            if (notification.getIsViewed().equalsIgnoreCase("false")) {
                if (app.isNetworkAvailable()) {
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(notification.getNotificationId());
                    markAsViewed(buildNotificationIdsJson(ids));
                } else {
                    String pendingIds = notification.getNotificationId() + "," + preferences.getString("pendingNotificationViewSync", "");
                    preferences.edit().putString("pendingNotificationViewSync", pendingIds).apply();
                }
            }
            // The local row is marked viewed whether or not the server call was made or succeeds.
            NotificationDao.getInstance().markNotificationViewed(notification.getNotificationId());
            if (getActivity() != null) {
                ((ActivityNotificationPager) getActivity()).refreshCounts();
            }
            // Updates the in-memory copy too, so only this row is redrawn and the list does not
            // have to be reloaded.
            this.notifications.get(position).setIsViewed("true");
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Sends the queued ids in one request, and only when the queue is not empty. The queue is
     * cleared while it is read, before the request is sent.
     */
    private void syncPendingViews() {
        ArrayList<String> notificationIds = new ArrayList<>();
        notificationIds.addAll(takePendingIds());
        if (notificationIds.size() > 0) {
            markAsViewed(buildNotificationIdsJson(notificationIds));
        }
    }

    // Returns the ids of notifications viewed while offline and clears the stored list
    private ArrayList<String> takePendingIds() {
        // Example: "9,5,9," splits into "9", "5", "9". Empty pieces are skipped, and the HashSet
        // removes the duplicate, leaving 9 and 5 in no set order.
        String ids = preferences.getString("pendingNotificationViewSync", "");
        String[] idArray = ids.split(",");
        ArrayList<String> idList = new ArrayList<>();
        for (String id : idArray) {
            if (!TextUtils.isEmpty(id)) {
                idList.add(id);
            }
        }
        HashSet<String> stringSet = new HashSet<>(idList);
        idList.clear();
        idList.addAll(stringSet);
        // The stored queue is emptied as soon as it is read.
        preferences.edit().putString("pendingNotificationViewSync", "").apply();
        return idList;
    }

    /**
     * Produces {"notificationid": ["9", "5"]}, which matches the array form sent by markAsViewed,
     * unlike the single string built by buildNotificationJson.
     */
    private String buildNotificationIdsJson(ArrayList<String> notificationIds) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < notificationIds.size(); i++) {
            jsonArray.put(notificationIds.get(i));
        }
        try {
            jsonObject.put("notificationid", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private final ArrayList<String> pendingIds = new ArrayList<>();

    /**
     * Sends the "setasviewnotification" action through the API service's deletePhonebookBackup
     * method, with the same device credentials as the other calls. The result goes to
     * viewNotificationCallback.
     */
    private void markAsViewed(String notificationIds) {
        app.getApiService().deletePhonebookBackup(preferences.getString(activity.getString(R.string.pref_device_id), ""),
                preferences.getString(activity.getString(R.string.pref_device_app_id), ""), "setasviewnotification",
                notificationIds, "1.0.6", preferences.getString(activity.
                        getString(R.string.pref_device_token), "")).enqueue(viewNotificationCallback);
    }

    /**
     * Both outcomes are ignored. The local database and the list were already marked viewed before
     * this request was sent.
     */
    private final Callback<MessageDataResponse> viewNotificationCallback = new Callback<MessageDataResponse>() {
        @Override
        public void onResponse(Call<MessageDataResponse> call, Response<MessageDataResponse> response) {
        }

        @Override
        public void onFailure(Call<MessageDataResponse> call, Throwable t) {
        }
    };

    /**
     * Reuses the dialog_exitapp layout as a one-button info dialog: the cancel button is hidden,
     * the title is set to the offer string, and the body is the given message. Because the dialog
     * is not cancelable, only OK closes it.
     */
    private void showInfoDialog(String messageStr) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exitapp);
        dialog.setCancelable(false);
        TextView exitTextView = dialog.findViewById(R.id.textview_exitapp_exit);
        TextView confirmTextView = dialog.findViewById(R.id.textview_exitapp_confirm);
        Button cancelButton = dialog.findViewById(R.id.button_exitapp_no);
        Button okButton = dialog.findViewById(R.id.button_exitapp_yes);
        cancelButton.setVisibility(android.view.View.GONE);
        exitTextView.setText(R.string.offer);
        confirmTextView.setText(messageStr);
        cancelButton.setText(activity.getString(R.string.message_no));
        okButton.setText(activity.getString(R.string.message_ok));
        okButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Shows the progress bar and requests "getcarddetailsbyparentcardid" for the given parent
     * card; cardDetailsCallback handles the reply.
     */
    private void fetchCardByParentId(String parentId) {
        progressBar.setVisibility(android.view.View.VISIBLE);
        app.getApiService().postAppData(preferences.getString(activity.getString(R.string.pref_device_id), ""),
                preferences.getString(activity.getString(R.string.pref_device_app_id), ""),
                "getcarddetailsbyparentcardid", buildParentCardJson(parentId), "1.0.6",
                preferences.getString(activity.getString(R.string.pref_device_token), ""))
                .enqueue(cardDetailsCallback);
    }

    /**
     * On a "1" result with message data, every returned card is marked as my contact and saved
     * locally. Their card ids are then sent as "savecardinmycontact". Each path ends by hiding the
     * progress bar, and the nested save's result is otherwise ignored.
     */
    private final Callback<MessageCardsResponse> cardDetailsCallback = new Callback<MessageCardsResponse>() {
        @Override
        public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
            if (response.isSuccessful() && response.body() != null) {
                MessageCardsResponse apiResponse = response.body();
                if (!TextUtils.isEmpty(apiResponse.getResultFlag()) && apiResponse.getResultFlag().equalsIgnoreCase("1")) {
                    if (apiResponse.getMessageData() != null) {
                        Card card;
                        ArrayList<String> cardIds = new ArrayList<>();
                        for (int i = 0; i < apiResponse.getMessageData().getCards().size(); i++) {
                            card = apiResponse.getMessageData().getCards().get(i);
                            // Saved with the contact flag set, so accepted requesters appear as my
                            // contacts locally before the server confirms.
                            card.setIsMyContact("true");
                            MyApplication.getDatabase().saveCard(card);
                            cardIds.add(card.getCardId());
                        }
                        app.getApiService().saveCard(preferences.getString(activity.getString(R.string.pref_device_id), ""),
                                preferences.getString(activity.getString(R.string.pref_device_app_id), ""),
                                "savecardinmycontact", buildCardIdsJson(cardIds), "1.0.6",
                                preferences.getString(activity.getString(R.string.pref_device_token), ""))
                                .enqueue(new Callback<MessageResponse2>() {
                                    @Override
                                    public void onResponse(Call<MessageResponse2> call, Response<MessageResponse2> response) {
                                        hideProgress();
                                    }

                                    @Override
                                    public void onFailure(Call<MessageResponse2> call, Throwable t) {
                                        hideProgress();
                                    }
                                });
                    } else {
                        hideProgress();
                    }
                } else {
                    hideProgress();
                }
            } else {
                hideProgress();
            }
        }

        @Override
        public void onFailure(Call<MessageCardsResponse> call, Throwable t) {
            hideProgress();
        }
    };

    /**
     * Produces {"requesterparentcardid": ..., "requestedmycardid": ...}. With org.json, putting a
     * null value leaves that key out instead of writing null.
     */
    private String buildAcceptRejectJson(String parentCardId, String cardId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("requesterparentcardid", parentCardId);
            jsonObject.put("requestedmycardid", cardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Wraps the given ids in a JSON array under "cardids"; cardDetailsCallback passes card ids
     * here.
     */
    private String buildCardIdsJson(ArrayList<String> notificationIds) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < notificationIds.size(); i++) {
                jsonArray.put(notificationIds.get(i));
            }
            jsonObject.put("cardids", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Produces {"parentcardid": id} for the card-details request.
     */
    private String buildParentCardJson(String parentCardId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("parentcardid", parentCardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Produces {"notificationid": id} with a single string, which is the form the delete request
     * sends.
     */
    private String buildNotificationJson(String notificationId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("notificationid", notificationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Called from network callbacks and accept paths. Any exception while hiding the bar is
     * printed, not thrown, so the caller's remaining steps still run.
     */
    private void hideProgress() {
        try {
            progressBar.setVisibility(android.view.View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
