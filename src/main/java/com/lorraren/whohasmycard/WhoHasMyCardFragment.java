/*
 * Lists cards returned by the server's whohasmynumber request. Pages of up to 250 entries are
 * written to the WhoHasMyNumberCache table on worker threads, then read back through
 * LoadCursorTask into the adapter's cursor. Typing a search queries only that cache.
 * Pull-to-refresh, endless scrolling and the host page's visibility callback start new server
 * requests, coordinated through the shared pageNumber, loading, refreshing, reloadPending and
 * noMoreRecords flags. Row actions read the clicked row from the current cursor, and saving and
 * blocking continue through chains of callbacks and background tasks that update the card, contact
 * and mutual-friend tables. bindViews and setListeners must run before any load, which happens
 * once the page becomes visible.
 */
package com.lorraren.whohasmycard;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityFriendRequestYouMayKnow;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.database.ContactDao;
import com.lorraren.listeners.CardActionListener;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.mutualfriend.MutualFriendDb;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.MessageResponse2;
import com.lorraren.pojo.NestedCardsResponse;
import com.lorraren.pojo.ParentCardResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.EndlessScrollListener;
import com.lorraren.utils.SwipeFastScrollRecyclerview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is itself the listener for every row action the adapter offers. Each handler reads
 * its row from the adapter's current cursor by position, so a position refers to whatever cursor
 * is shown at that moment, including a search result cursor.
 */
public class WhoHasMyCardFragment extends Fragment implements WhoHasMyCardAdapter.OnCallListener, WhoHasMyCardAdapter.OnContactClickListener, WhoHasMyCardAdapter.OnEmailListener, WhoHasMyCardAdapter.OnMessageListener, WhoHasMyCardAdapter.OnSaveListener, WhoHasMyCardAdapter.OnMutualListener, WhoHasMyCardAdapter.OnBlockListener {

    /**
     * Inflated once in onCreateView; setUserVisibleHint treats a non-null rootView as the sign
     * that widgets can be looked up.
     */
    private View rootView;
    private AppCompatActivity hostActivity;

    private MyApplication app;
    private SharedPreferences prefs;

    /**
     * Written by the global layout listener in setListeners and read by the clear button to decide
     * whether to toggle the soft keyboard.
     */
    private boolean keyboardClosed = true;
    /**
     * True from the start of a page request until onCursorLoaded or an error path clears it; while
     * it is set, the pull-to-refresh listener starts no new request.
     */
    private boolean loading = false;
    /**
     * Set only by pull-to-refresh. It suppresses the blocking progress dialog for page 1 and makes
     * onCursorLoaded clear the search box once the new rows are shown.
     */
    private boolean refreshing = false;
    /**
     * Set when a page comes back with no cards; while true, the endless scroll listener requests
     * no further pages.
     */
    private boolean noMoreRecords = false;

    /**
     * Holds the number between callPhoneNumber and the permission answer, because the grant
     * arrives later in onRequestPermissionsResult.
     */
    private String pendingPhoneNumber = "";

    private LinearLayoutManager layoutManager;
    private WhoHasMyCardAdapter adapter;

    /**
     * The adapter is created with this null cursor, so the list stays empty until LoadCursorTask
     * delivers rows from the cache.
     */
    private final Cursor emptyCursor = null;
    /**
     * One-based page index sent in each request. Pull-to-refresh resets it to 1, and both
     * automatic chaining and the endless scroll listener advance it by one.
     */
    private int pageNumber = 1;

    private ProgressDialog loadingDialog;
    /**
     * Every cached parent card id linked to the row chosen in onSave. It forms the save request
     * body and, after a successful save, the set of ids fetched as contact cards.
     */
    private List<String> selectedParentCardIds;
    /**
     * Parent card id of the row last passed to onBlock. blockCardListener, the blocked-card detail
     * request and UpdateBlockedCardTask all read it after the asynchronous block call returns.
     */
    private String selectedParentCardId = "";

    //WIDGETS
    private SwipeFastScrollRecyclerview recyclerView;
    /**
     * Its spinner is stopped on every response and failure path, and stopRefreshing also stops it.
     */
    private SwipeRefreshLayout swipeRefresh;

    private EditText searchEdit;
    private ImageView clearSearchButton, voiceSearchButton;
    private TextView noRecordText;
    public ProgressBar progressBar;
    private RelativeLayout recyclerContainer;

    //SERVER CALLS
    private Call<CardListResponse> cardCall;
    private Call<Object> objectCall;

    private LocalBroadcastManager broadcastManager;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set by visibilityListener. While true, a full page of 250 cards triggers an automatic
     * request for the next page, and onViewCreated starts a load when the flag is already set.
     */
    private boolean reloadPending = false;

    //LISTENERS
    public ResultCallback visibilityListener = new ResultCallback() {
        // Called by the host activity after setPageListener registers this object. Choice 0
        // empties the cache and starts a fresh load with page chaining enabled. Any other choice
        // only disables chaining, so a page still in flight will not request the next one.
        @Override
        public void onResult(int choice) {
            if (choice == 0) {
                reloadPending = true;
                WhoHasMyNumberCache.getInstance().clear();
                loadWhoHasMyCard();
            } else {
                reloadPending = false;
            }
        }
    };

    /**
     * Inflates the layout and keeps the application and host activity. Widget binding waits until
     * the page is visible, in onViewCreated or setUserVisibleHint.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_who_has_my_card, container, false);
        if (getActivity() != null) {
            app = (MyApplication) getActivity().getApplicationContext();
            // Get parent activity
            hostActivity = (AppCompatActivity) getActivity();
        }
        return rootView;
    }

    /**
     * Binding runs here only when the page is already visible as its view is created; otherwise
     * setUserVisibleHint does it later. The cache is emptied, the server is asked only when
     * reloadPending is set, and the host activity then receives visibilityListener.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getUserVisibleHint()) {

            bindViews();
            setListeners();
            FeatureUsageReporter.reportFeature(hostActivity, "whohasmycard");
            WhoHasMyNumberCache.getInstance().clear();
            if (reloadPending) {
                loadWhoHasMyCard();
            }
            if (getActivity() != null) {
                ((ActivityFriendRequestYouMayKnow) getActivity()).setPageListener(visibilityListener);
            }
        }
    }

    /**
     * A null adapter means the widgets are not bound yet, so the first visible call binds them and
     * wires the listeners. Later visible calls only press the clear button, which empties the
     * search box and reloads from the cache, so each return to this page shows the unfiltered
     * list.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (rootView != null) {
                if (adapter == null) {
                    bindViews();
                    setListeners();
                    // Pressed right after binding, this fills the list from whatever rows the
                    // cache already holds.
                    clearSearchButton.performClick();
                    FeatureUsageReporter.reportFeature(hostActivity, "whohasmycard");
                    WhoHasMyNumberCache.getInstance().clear();
                    if (getActivity() != null) {
                        ((ActivityFriendRequestYouMayKnow) getActivity()).setPageListener(visibilityListener);

                    }
                    if (reloadPending) {
                        loadWhoHasMyCard();
                    }
                } else {
                    // On later returns the bound views are reused and only the search is reset.
                    clearSearchButton.performClick();
                }
            }
        }
    }

    //CONNECT WIDGETS
    private void bindViews() {
        // Looks up the widgets, configures the list and its fast-scroll colours, reads preferences
        // and registers updateReceiver. It must run before setListeners and before any load, since
        // those use the fields set here. The adapter null check in setUserVisibleHint keeps it to
        // one run per view.
        coordinatorLayout = rootView.findViewById(R.id.coordinator_who_has_my_card);
        recyclerView = rootView.findViewById(R.id.recyclerview_who_has_my_card);
        swipeRefresh = rootView.findViewById(R.id.swipe_who_has_my_card);
        searchEdit = rootView.findViewById(R.id.edittext_who_has_my_card_search);
        // Typed text passes through the shared symbol filter before it reaches the search watcher.
        searchEdit.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});
        progressBar = rootView.findViewById(R.id.progress_who_has_my_card);
        noRecordText = rootView.findViewById(R.id.textview_who_has_my_card_no_record);
        noRecordText.setText("");
        clearSearchButton = rootView.findViewById(R.id.imageview_who_has_my_card_clear_search);

        recyclerContainer = rootView.findViewById(R.id.relative_recycler_who_has_my_card);
        layoutManager = new LinearLayoutManager(hostActivity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);
        recyclerView.setBubbleColor(ContextCompat.getColor(hostActivity, R.color.colorPrimary));
        recyclerView.setBubbleTextColor(ContextCompat.getColor(hostActivity, android.R.color.white));
        recyclerView.setHandleColor(ContextCompat.getColor(hostActivity, R.color.colorPrimary));
        prefs = hostActivity.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        broadcastManager = app.getBroadcastManager();
        // One receiver is registered for two actions, a list update and a block change. Both
        // reload the list from the cache in mode 1, and onDestroy unregisters the receiver.
        broadcastManager.registerReceiver(updateReceiver, new IntentFilter(getString(R.string.broadcastWhoHasMyCardupdate)));
        broadcastManager.registerReceiver(updateReceiver, new IntentFilter(getString(R.string.broadcastBlockUnBlock)));
        //Set adapter
        adapter = new WhoHasMyCardAdapter(hostActivity, emptyCursor);
        recyclerView.setAdapter(adapter);
        setAdapterListeners();

        voiceSearchButton = (ImageView) rootView.findViewById(R.id.imageview_who_save_card_voice);
        voiceSearchButton.setOnClickListener(voiceClickListener);
    }

    //SET LISTENERS
    private void setListeners() {
        // Attaches the pull-to-refresh, scroll, clear, editor-action and text listeners. The
        // recycler already has the endless scroll listener from bindViews, so both scroll
        // listeners run on every scroll.
        swipeRefresh.setOnRefreshListener(refreshListener);
        recyclerView.addOnScrollListener(scrollListener);
        clearSearchButton.setOnClickListener(clearClickListener);
        searchEdit.setOnEditorActionListener(searchActionListener);
        searchEdit.addTextChangedListener(searchTextWatcher);

        if (recyclerContainer != null) {
            // Fires on every global layout pass and compares the root view height with the visible
            // window frame to tell whether the soft keyboard takes space.
            recyclerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    recyclerContainer.getWindowVisibleDisplayFrame(r);
                    int screenHeight = recyclerContainer.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - (r.bottom - r.top);

                    // Example: a root height of 1920 with a visible frame from 0 to 1100 gives
                    // 1920 - 1100 = 820, above the 100 pixel threshold, so keyboardClosed becomes
                    // true. A frame from 0 to 1850 gives 70 and sets it false.
                    if (keypadHeight > 100) {
                        // keyboard is opened

                        keyboardClosed = true;

                    } else {
                        // keyboard is closed

                        keyboardClosed = false;

                    }
                }
            });
        }
    }

    //GET WHO HAS MY CARD
    private void loadWhoHasMyCard() {
        // Requests the current pageNumber. Online, it marks loading, shows a dialog only for page
        // 1 outside pull-to-refresh, and enqueues the call with whoHasMyCardCallback. Offline, it
        // hides the list, shows the empty message and stores a count of zero, then broadcasts the
        // menu update so that count is reread.
        if (app.isNetworkAvailable()) {
            loading = true;
            if (pageNumber == 1 && !refreshing) {
                loadingDialog = new ProgressDialog(hostActivity);
                loadingDialog.setMessage(getString(R.string.message_loading_who_has_my_card));
                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
                // Cancelling the call makes it end in onFailure. This button also shows the empty
                // message and stores a count of zero. Retrofit reports isExecuted as true once a
                // call has been enqueued, so the cancel applies whenever a request has started.
                loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (cardCall != null && cardCall.isExecuted()) {
                            cardCall.cancel();
                            noRecordText.setText(getString(R.string.message_no_records_who_has_my_card));
                            noRecordText.setVisibility(View.VISIBLE);
                            prefs.edit().putInt(hostActivity.getResources().getString(R.string.prefWhoHasMyCard), 0).apply();
                            app.getBroadcastManager().sendBroadcast(new Intent(hostActivity.getResources().getString(R.string.broadcastUpdateMenuItem)));
                        }
                    }
                });
                loadingDialog.show();
            }
            // The keyboard is hidden only when the search box is empty, so a user who is typing
            // keeps it.
            if (searchEdit.getText().length() == 0) {
                AppUtils.hideKeyboard(getActivity());
            }
            // The call is kept in cardCall so that the dialog's cancel button, a row click and
            // onDestroy can cancel it. The device id, app id and token are read from preferences
            // on every request.
            cardCall = app.getApiService().postWhoHasMyNumber(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "whohasmynumber",
                    buildPageRequestJson(), "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""));
            cardCall.enqueue(whoHasMyCardCallback);
        } else {
            recyclerView.setVisibility(View.GONE);
            recyclerContainer.setVisibility(View.GONE);
            noRecordText.setText(getString(R.string.message_no_who_has_my_card));
            noRecordText.setVisibility(View.VISIBLE);
            prefs.edit().putInt(hostActivity.getResources().getString(R.string.prefWhoHasMyCard), 0).apply();
            app.getBroadcastManager().sendBroadcast(new Intent(hostActivity.getResources().getString(R.string.broadcastUpdateMenuItem)));
        }
    }

    //BIND JSON FOR REQUEST
    private String buildPageRequestJson() {
        // Request body for one page, for example
        // {"pagesize":250,"pagenumber":2,"cardids":["a","b"]}. The card ids come from the local
        // cache. A JSONException is only logged, so a partly filled object may be sent.
        JSONObject holder = new JSONObject();
        try {
            holder.put("pagesize", 250);
            holder.put("pagenumber", pageNumber);
            holder.put("cardids", new JSONArray(Arrays.asList(getLocalParentCardIds())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return holder.toString();
    }

    //FILTER PARENT CARD IDS FROM LOCAL DB
    private String[] getLocalParentCardIds() {
        // Walks the cache cursor row by row and keeps non-empty parentcardid values, so rows "a",
        // "", "b" yield ["a","b"]. A null or empty cursor gives an empty array, and a cursor that
        // was returned is always closed.
        List<String> contactIds = new ArrayList<>();
        Cursor cursor = WhoHasMyNumberCache.getInstance().queryParentCardIds();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid")))) {
                    contactIds.add(cursor.getString(cursor.getColumnIndex("parentcardid")));
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return contactIds.toArray(new String[contactIds.size()]);
    }

    //Stop refreshing
    private void stopRefreshing() {
        // The swipe spinner is always stopped. Only page 1 also cancels the loading dialog, since
        // loadWhoHasMyCard opens one only for page 1.
        if (pageNumber == 1) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
            swipeRefresh.setRefreshing(false);
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    //Show mutual friends list on click
    @Override
    public void onMutual(int position) {
        // Joins first and last name with a space, title-cases the result and trims it, so an empty
        // last name leaves no trailing space. Nothing opens when the row has no parent card id.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        String userName = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getString(cursor.getColumnIndex("lastname")));
        userName = userName.trim();
        if (!TextUtils.isEmpty(parentCardId)) {
            Intent intent = new Intent(hostActivity, ActivityMutualFriendsList.class);
            intent.putExtra("userparentcardid", parentCardId);
            intent.putExtra("name", userName);
            startActivity(intent);
        }

    }

    //SERVER CALLBACKS

    //WHO HAS MY CARD
    private final Callback<CardListResponse> whoHasMyCardCallback = new Callback<CardListResponse>() {
        // Handles each page answer on the main thread. A flag of "1" with cards saves them on a
        // worker thread and reloads the list. A flag of "1" with an empty card list ends paging.
        // Any other flag, a missing body or a failed HTTP status shows an error message. Every
        // path ends by stopping the spinner and the dialog.
        @Override
        public void onResponse(Call<CardListResponse> call, Response<CardListResponse> response) {
            // The footer spinner that onLoadMore shows for later pages; it is hidden for every
            // response.
            rootView.findViewById(R.id.progress_bar_who_has_my_card).setVisibility(View.GONE);
            final CardListResponse cardList = response.body();
            if (response.isSuccessful() && cardList != null) {
                if (!TextUtils.isEmpty(cardList.getResultFlag()) && cardList.getResultFlag().equals("1")) {

                    // The first page dismisses the dialog as soon as a valid answer arrives,
                    // before its rows are saved.
                    if (pageNumber == 1) {
                        stopRefreshing();
                    }
                    if (cardList.getMessageData() != null) {
                        if (cardList.getMessageData().getCards().size() > 0) {
                            if (pageNumber == 1) {
                                // Page 1 replaces the cache and later pages are added to it, so
                                // after two full pages the cache holds 500 rows.
                                WhoHasMyNumberCache.getInstance().clear();
                            }
                            // The page is written off the main thread inside one transaction so it
                            // is stored together. loading stays true until the LoadCursorTask
                            // started here reaches onCursorLoaded.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MyApplication.getDatabase().db.beginTransaction();
                                    WhoHasMyNumberCache.getInstance().saveAll(cardList);
                                    MyApplication.getDatabase().db.setTransactionSuccessful();
                                    MyApplication.getDatabase().db.endTransaction();
                                    // The stored count is the total number of cached rows after
                                    // this page, not only the new ones; the broadcast that follows
                                    // lets listeners reread it.
                                    prefs.edit().putInt(hostActivity.getResources().getString(R.string.prefWhoHasMyCard), WhoHasMyNumberCache.getInstance().queryAll().getCount()).apply();
                                    app.getBroadcastManager().sendBroadcast(new Intent(hostActivity.getResources().getString(R.string.broadcastUpdateMenuItem)));
                                    new LoadCursorTask(WhoHasMyCardFragment.this).execute();

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Automatic chaining: with reloadPending set, a page
                                                // of exactly 250 cards requests the next one. Pages
                                                // of 250, 250 and 90 load three pages and stop, and
                                                // a first page of 90 makes no further request.
                                                if (reloadPending) {
                                                    if (cardList.getMessageData().getCards().size() == 250) {
                                                        pageNumber = pageNumber + 1;
                                                        loadWhoHasMyCard();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }).start();
                        } else {
                            // An empty page means there are no more cards for this index. On page
                            // 1 the cache is also emptied and the empty message is shown.
                            noMoreRecords = true;
                            if (pageNumber == 1) {
                                WhoHasMyNumberCache.getInstance().clear();
                                Log.e("Calling API", " Visible");
                                noRecordText.setText(getString(R.string.message_no_who_has_my_card));
                                noRecordText.setVisibility(View.VISIBLE);
                            }
                            app.getBroadcastManager().sendBroadcast(new Intent(hostActivity.getResources().getString(R.string.broadcastUpdateMenuItem)));
                            loading = false;
                            stopRefreshing();
                        }
                        // Mutual-friend counts are requested after both the non-empty and the
                        // empty branch, for whatever parent card ids the cache holds at that
                        // moment.
                        loadMutualFriendCounts();
                    } else {
                        AppUtils.showSnackBar(coordinatorLayout, getString(R.string.message_something_wrong));
                        stopRefreshing();
                    }
                } else {
                    // For a flag other than "1", the server's message is shown only for page 1,
                    // together with the empty state. On later pages the message is ignored and the
                    // rows already shown stay.
                    loading = false;
                    if (cardList.getMessageData() != null) {
                        if (!TextUtils.isEmpty(cardList.getMessageData().getMessage())) {
                            if (pageNumber == 1) {
                                noRecordText.setText(getString(R.string.message_no_who_has_my_card));
                                noRecordText.setVisibility(View.VISIBLE);
                                recyclerContainer.setVisibility(View.GONE);
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), cardList.getMessageData().getMessage());
                            }
                        } else {
                            AppUtils.showSnackBar(coordinatorLayout, getString(R.string.message_something_wrong));
                        }
                    } else {
                        AppUtils.showSnackBar(coordinatorLayout, getString(R.string.message_something_wrong));
                    }
                    stopRefreshing();
                }
            } else {
                loading = false;
                AppUtils.showSnackBar(coordinatorLayout, getString(R.string.message_something_wrong));
                stopRefreshing();
            }
            // These closing calls run after every branch, so the spinner stops even when a branch
            // above already stopped it.
            swipeRefresh.setRefreshing(false);
            stopRefreshing();
        }

        // Clears loading and hides the footer spinner. stopRefreshing, which can close the page 1
        // dialog, runs only when the failure carries a non-null message other than "Canceled",
        // compared without case. The swipe spinner is stopped in every case.
        @Override
        public void onFailure(Call<CardListResponse> call, Throwable t) {
            swipeRefresh.setRefreshing(false);
            loading = false;
            rootView.findViewById(R.id.progress_bar_who_has_my_card).setVisibility(View.GONE);
            t.printStackTrace();

            if (t.getMessage() != null && !t.getMessage().equalsIgnoreCase("Canceled")) {
                stopRefreshing();
            }
        }
    };

    //GET MUTUAL FRIENDS COUNT FOR ALL THE CARDS
    private void loadMutualFriendCounts() {
        // Sends one request covering all distinct cached parent card ids, and none when offline or
        // when the cache holds no ids. The answer goes to mutualCountCallback.
        if (app.isNetworkAvailable() && getSavedParentCardIds().length > 0) {
            app.getApiService().getCommonFriendsCount(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getmutualfriendscountbyids",
                    buildMutualCountJson(), "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(mutualCountCallback);
        }
    }

    //BUILD FOR MUTUAL GET COUNT
    private String buildMutualCountJson() {
        // Produces a body such as {"parentcardids":["a","b"]}. The id query runs again here,
        // separately from the check in loadMutualFriendCounts.
        JSONObject holder = new JSONObject();
        try {
            holder.put("parentcardids", new JSONArray(Arrays.asList(getSavedParentCardIds())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return holder.toString();
    }

    //GET PARENT CARD IDS BY SEARCHING LOCAL DATABASE
    private String[] getSavedParentCardIds() {
        // Same walk as getLocalParentCardIds, but over the distinct-id query, so each parent card
        // id appears once. Empty ids are skipped and the cursor is closed.
        List<String> contactIds = new ArrayList<>();
        Cursor cursor = WhoHasMyNumberCache.getInstance().queryDistinctParentCardIds();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid")))) {
                    contactIds.add(cursor.getString(cursor.getColumnIndex("parentcardid")));
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return contactIds.toArray(new String[contactIds.size()]);
    }

    //GET CALLBACK FOR MUTUAL FRIENDS
    private final Callback<ParentCardResponse> mutualCountCallback = new Callback<ParentCardResponse>() {
        @Override
        public void onResponse(Call<ParentCardResponse> call, final Response<ParentCardResponse> response) {
            // The answer can arrive after the fragment has lost its activity. A null host activity
            // ends the callback before any view is touched.
            if (hostActivity == null) {
                return;
            }
            final ParentCardResponse parentCardResponse = response.body();
            if (response.isSuccessful() && parentCardResponse != null) {
                if (!TextUtils.isEmpty(parentCardResponse.getResultFlag()) && parentCardResponse.getResultFlag().equals("1")) {
                    // Only a success flag with at least one count leads to a database write. Empty
                    // answers and failures change nothing.
                    if (parentCardResponse.getMessageData() != null && parentCardResponse.getMessageData().getCommonFriends().size() > 0) {
                        final ArrayList<ParentCardResponse.CardLinkData> cardLinkData = (ArrayList<ParentCardResponse.CardLinkData>) parentCardResponse.getMessageData().getCommonFriends();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Counts are saved by parent card id on a worker thread. The
                                // adapter then gets a fresh cursor on the main thread so the new
                                // counts appear in the rows.
                                MutualFriendDb.getInstance().saveCommonCountsByParent(cardLinkData);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (adapter != null) {
                                                adapter.changeCursor(WhoHasMyNumberCache.getInstance().queryAll());
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<ParentCardResponse> call, Throwable t) {

        }
    };

    //EVENT CLICK LISTENERS

    //SWIPE REFRESH LISTENER
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // Pull-to-refresh restarts paging at page 1 with an emptied cache and a stored count of
        // zero, but only when no request is in flight. Offline it shows the no-connection dialog
        // and stops the spinner, yet still empties the cache and zeroes the count.
        @Override
        public void onRefresh() {
            if (app.isNetworkAvailable()) {
                if (!loading) {
                    refreshing = true;
                    pageNumber = 1;
                    WhoHasMyNumberCache.getInstance().clear();
                    if (objectCall != null) {
                        objectCall.cancel();
                    }
                    prefs.edit().putInt(hostActivity.getResources().getString(R.string.prefWhoHasMyCard), 0).apply();
                    app.getBroadcastManager().sendBroadcast(new Intent(hostActivity.getResources().getString(R.string.broadcastUpdateMenuItem)));
                    loadWhoHasMyCard();
                }
            } else {
                app.showNoConnectionDialog(hostActivity);
                swipeRefresh.setRefreshing(false);
                WhoHasMyNumberCache.getInstance().clear();
                if (objectCall != null) {
                    objectCall.cancel();
                }
                prefs.edit().putInt(hostActivity.getResources().getString(R.string.prefWhoHasMyCard), 0).apply();
                app.getBroadcastManager().sendBroadcast(new Intent(hostActivity.getResources().getString(R.string.broadcastUpdateMenuItem)));
            }
            // Setting empty text runs the watcher's empty branch, which reloads the list from the
            // cache. When a refresh was started, onCursorLoaded clears the box again once the new
            // rows arrive.
            AppUtils.hideKeyboard(getActivity());
            searchEdit.setText("");
        }
    };

    //SCROLL LISTENERS
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);

            // Starting a drag on the list hides the keyboard.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                AppUtils.hideKeyboard(getActivity());
            }
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);

            // Fast scrolling is off while item 0 or 1 is the first fully visible row, and also
            // when no row is fully visible, because the layout manager then returns -1. From
            // position 2 onward it is on.
            if (layoutManager.findFirstCompletelyVisibleItemPosition() < 2) {
                recyclerView.setFastScrollEnabled(false);
            } else {
                recyclerView.setFastScrollEnabled(true);
            }

        }
    };

    //TEXT WATCHER
    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs of whitespace collapse to one space, and double and single quotes are dropped;
            // the last replace removes only the exact sequence "-:;". Example: "  Jo  hn" becomes
            // " Jo hn", which is trimmed to "Jo hn" and is long enough to search.
            String searchText = searchEdit.getText().toString().replaceAll("\\s+", " ").replaceAll("\"", "").replaceAll("'", "").replaceAll("-:;", "");
            if (searchText.length() > 0) {
                searchText = searchText.trim();
                clearSearchButton.setVisibility(View.VISIBLE);
                // Fewer than 3 characters after trimming leave the shown list unchanged. An empty
                // box reloads the full list from the cache instead.
                if (searchText.trim().length() >= 3) {
                    searchCards(searchText);
                }
            } else {
                clearSearchButton.setVisibility(View.GONE);
                new LoadCursorTask(WhoHasMyCardFragment.this).execute();
            }
        }
    };

    //VOICE CLICK LISTENER
    private final View.OnClickListener voiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is shared by identity, so only the voice button starts recognition.
            if (v == voiceSearchButton) {
                startVoiceSearch();
            }
        }
    };

    //KEY BOARD LISTENER
    private final TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            // The search key hides the keyboard and searches the trimmed text without the
            // 3-character minimum the watcher applies; blank text reloads the full list. Returning
            // true consumes the action.
            if (id == EditorInfo.IME_ACTION_SEARCH) {
                AppUtils.hideKeyboard(getActivity());
                if (!TextUtils.isEmpty(textView.getText().toString().trim())) {
                    searchCards(textView.getText().toString().trim());
                } else {
                    new LoadCursorTask(WhoHasMyCardFragment.this).execute();
                }
                return true;
            }


            return false;
        }
    };

    //CLEAR CLICK LISTENER
    private final View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Emptying the box also runs the watcher's empty branch, so the list is reloaded both
            // by that path and by the task below.
            if (v == clearSearchButton) {
                searchEdit.setText("");
                searchEdit.requestFocus();
                // The keyboard is toggled only when the layout listener last stored false in
                // keyboardClosed.
                if (!keyboardClosed) {

                    AppUtils.toggleKeyboard(getActivity());
                }
                new LoadCursorTask(WhoHasMyCardFragment.this).execute();
            }
        }
    };

    //SHOW CURSOR DATA
    private void showCursor(Cursor cursor) {
        // Shows the rows and appends the row count to the search hint, so 42 rows give the hint
        // text followed by " (42)". A null or empty cursor hides the list and shows the no-record
        // message with the plain hint.
        if (cursor != null && cursor.getCount() > 0) {
            adapter.swapCursor(cursor);
            noRecordText.setVisibility(View.GONE);
            recyclerContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            String hint = hostActivity.getResources().getString(R.string.hint_search_all_contacts) + " (" + cursor.getCount() + ")";
            searchEdit.setHint(hint);
        } else {
            recyclerView.setVisibility(View.GONE);
            recyclerContainer.setVisibility(View.GONE);
            noRecordText.setText(getString(R.string.message_no_who_has_my_card));
            noRecordText.setVisibility(View.VISIBLE);
            String hint = hostActivity.getResources().getString(R.string.hint_search_all_contacts);
            searchEdit.setHint(hint);
        }
    }

    //Adapter listeners
    private void setAdapterListeners() {
        // Registers this fragment as the listener for all seven row actions, then adds the
        // listener that fetches further pages as the list nears its end.
        adapter.setCallListener(this);
        adapter.setContactClickListener(this);
        adapter.setEmailListener(this);
        adapter.setMessageListener(this);
        adapter.setSaveListener(this);
        adapter.setMutualListener(this);
        adapter.setBlockListener(this);
        recyclerView.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int current_page, int totalcount) {
                if (app.isNetworkAvailable() && !noMoreRecords && TextUtils.isEmpty(searchEdit.getText().toString())) {
                    // The next page is requested only when online, while pages remain, when the
                    // search box is empty and when the cursor holds at least 250 rows. For
                    // example, 250 cached rows after page 1 lead to page 2, while 180 rows request
                    // nothing.
                    if (adapter.getCursor().getCount() >= 250) {
                        rootView.findViewById(R.id.progress_bar_who_has_my_card).setVisibility(View.VISIBLE);
                        pageNumber = pageNumber + 1;
                        loadWhoHasMyCard();
                    }
                }
            }
        });
    }

    //BLOCK CARD
    @Override
    public void onBlock(int position) {
        // The id is stored in selectedParentCardId before the request because blockCardListener
        // and the follow-up detail request read it afterwards. A row without an id only shows a
        // message.
        AppUtils.hideKeyboard(hostActivity);
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        selectedParentCardId = parentCardId;
        if (!TextUtils.isEmpty(parentCardId)) {
            if (app.isNetworkAvailable()) {
                // The progress bar is handed over here and is hidden again by
                // blockCardListener.onFailure or by UpdateBlockedCardTask.
                new AppUtils().toggleBlock(hostActivity, parentCardId, blockCardListener, "blockcard", null, progressBar);
            } else {
                app.showNoConnectionDialog(hostActivity);
            }
        } else {
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.notification_message_no_card_found));
        }
    }

    //CALL CARD
    @Override
    public void onCall(int position) {
        // Calls the row's number and records its parent card id through saveCallCardIds. Rows
        // without a number do nothing.
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String cardNumber = cursor.getString(cursor.getColumnIndex("number"));
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        if (!TextUtils.isEmpty(cardNumber)) {
            callPhoneNumber(cardNumber);
            AppUtils.saveCallCardIds(hostActivity, "", parentCardId);
        }
    }

    //OPEN CARD DETAIL
    @Override
    public void onContactClick(int position) {
        // Any page request still running is cancelled before the detail screen opens. That screen
        // gets the source tag and the parent card id as extras. Offline, only the no-connection
        // dialog appears.
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        if (!TextUtils.isEmpty(parentCardId)) {
            if (app.isNetworkAvailable()) {
                if (cardCall != null) {
                    cardCall.cancel();
                }
                startActivity(new Intent(hostActivity, ActivityCardDetail.class)
                        .putExtra("FromFragmentToDetail", "WhoHasMyCard").putExtra("ParentCardId", parentCardId));
            } else {
                app.showNoConnectionDialog(hostActivity);
            }
        }
    }

    //EMAIL CARD
    @Override
    public void onEmail(int position) {
        // An empty email column shows the private-email message instead of opening a mail app.
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String email = cursor.getString(cursor.getColumnIndex("email"));
        if (!TextUtils.isEmpty(email)) {
            AppUtils.sendEmail(hostActivity, new String[]{email}, "", "");
        } else {
            app.showPrivateEmailMessage(hostActivity);
        }
    }

    //MESSAGE CARD
    @Override
    public void onMessage(int position) {
        // Rows without a number do nothing.
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String cardNumber = cursor.getString(cursor.getColumnIndex("number"));
        if (!TextUtils.isEmpty(cardNumber)) {
            AppUtils.sendSms(hostActivity, cardNumber, "");
        }
    }

    //SAVE CARD
    @Override
    public void onSave(int position) {
        // All cached parent card ids linked to this row are collected first. The usage report and
        // the save request follow only when at least one id is found.
        AppUtils.hideKeyboard(getActivity());

        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);

        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));

        if (!TextUtils.isEmpty(parentCardId)) {
            selectedParentCardIds = WhoHasMyNumberCache.getInstance().findParentCardIds(parentCardId);
            if (selectedParentCardIds != null && selectedParentCardIds.size() > 0) {
                FeatureUsageReporter.reportFeature(hostActivity, "whohasmycardandsavecard");
                saveCardToContacts();
            }
        }
    }

    //CALL PHONE NUMBER
    private void callPhoneNumber(String phoneNumber) {
        // On Android 6.0 and later the call goes through the runtime permission check; older
        // versions call at once.
        pendingPhoneNumber = phoneNumber;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCallPermission();
        } else {
            AppUtils.callNumber(hostActivity, phoneNumber);
        }
    }

    //REQUEST CALL PERMISSION
    private void requestCallPermission() {
        // If CALL_PHONE is already granted, the stored number is called. Otherwise three
        // permissions are requested under code 111, and onRequestPermissionsResult finishes the
        // call. The explanatory dialog appears only when the system would not show a rationale and
        // an earlier pass already set the preference flag, so the first such pass only sets the
        // flag.
        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE}, 111);
            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, Manifest.permission.CALL_PHONE)) {
                if (prefs.getBoolean(getString(R.string.pref_permission_call), false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                    builder.setTitle(R.string.message_permission_not_granted);
                    builder.setMessage(R.string.message_permission_not_granted_message);
                    builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    builder.show();
                }
                prefs.edit().putBoolean(getString(R.string.pref_permission_call), true).apply();
            }

        } else {
            AppUtils.callNumber(hostActivity, pendingPhoneNumber);
        }
    }

    /**
     * Only the first result, CALL_PHONE, is checked. A grant calls the stored number; a denial or
     * an empty result array opens the dialer with it instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.callNumber(hostActivity, pendingPhoneNumber);
                } else {
                    AppUtils.dialNumber(hostActivity, pendingPhoneNumber);
                }
            }
        }
    }

    //SAVE CARD TO CONTACT SEVER CALL
    private void saveCardToContacts() {
        // Sends the ids in selectedParentCardIds and shows the progress bar until a response or
        // failure. On flag "1" those ids are loaded as contact cards, with duplicates removed by
        // the HashSet, and the server's message is shown. Any other flag also shows the server's
        // message.
        if (app.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            app.getApiService().saveCard(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "savecardinmycontact", buildSaveCardJson(), "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(new Callback<MessageResponse2>() {
                        @Override
                        public void onResponse(Call<MessageResponse2> call, Response<MessageResponse2> response) {

                            MessageResponse2 saveCardResponse = response.body();
                            if (response.isSuccessful() && saveCardResponse != null) {
                                if (!TextUtils.isEmpty(saveCardResponse.getResultFlag()) && saveCardResponse.getResultFlag().equals("1")) {
                                    if (selectedParentCardIds != null && selectedParentCardIds.size() > 0) {
                                        loadContactDetails(hostActivity, new HashSet<>(selectedParentCardIds));
                                    }
                                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), saveCardResponse.getMessageData().getMessage());
                                } else {
                                    AppUtils.showSnackBar(coordinatorLayout, saveCardResponse.getMessageData().getMessage());
                                }
                            } else {
                                AppUtils.showSnackBar(coordinatorLayout, getString(R.string.message_something_wrong));
                            }
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(Call<MessageResponse2> call, Throwable t) {
                            AppUtils.showSnackBar(coordinatorLayout, getString(R.string.message_something_wrong));
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        } else {
            app.showNoConnectionDialog(hostActivity);
        }
    }

    //SAVE CARD BUILD JSON
    private String buildSaveCardJson() {
        // Ids "a" and "b" give {"cardids":["a","b"]}, in list order.
        JSONObject holder = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            for (int i = 0; i < selectedParentCardIds.size(); i++) {
                ids.put(selectedParentCardIds.get(i));
            }
            holder.put("cardids", ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return holder.toString();
    }

    //RECEIVERS
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registered broadcasts reload the cache in mode 1, which makes onCursorLoaded
            // also send the menu-update broadcast when the search box is empty.
            new LoadCursorTask(WhoHasMyCardFragment.this, 1).execute();
        }
    };

    @Override
    public void onDestroy() {
        // Unregisters the receiver and cancels pending calls so their callbacks stop reaching this
        // fragment's views. broadcastManager stays null when the views were never bound, and then
        // nothing is unregistered.
        AppUtils.hideKeyboard(getActivity());
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(updateReceiver);
        }
        if (objectCall != null) {
            objectCall.cancel();
        }
        if (cardCall != null) {
            cardCall.cancel();
        }
        super.onDestroy();
    }

    //Search cards
    private void searchCards(final String text) {
        // The text watcher, the editor action and onCursorLoaded all route here. The search runs
        // synchronously against the local cache.
        querySearch(text);
    }

    //Query search
    private void querySearch(String searchText) {
        // Searches only the local cache, never the server. A hit swaps the new cursor in and
        // closes the one it replaced. No hit hides the list and shows the no-results message,
        // while the adapter keeps its previous cursor.
        Cursor cursor = WhoHasMyNumberCache.getInstance().search(searchText);
        if (cursor != null && cursor.getCount() > 0) {
            Cursor old = adapter.swapCursor(cursor);
            if (old != null) {
                old.close();
            }
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            noRecordText.setText(getString(R.string.message_no_results_who_has_my_card));
            noRecordText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    //SEARCH INTENT
    private void startVoiceSearch() {
        // Uses the web-search language model. Request code 3211 links the answer to
        // onActivityResult, and a device without a recognizer only logs the exception.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

        try {
            startActivityForResult(intent, 3211);
        } catch (ActivityNotFoundException e) {
            Log.e("FragmentFollowing", "Not found excpetion onKeyDown: " + e);
        }
    }

    //ON ACTIVIT RESULT
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first recognition result is put into the box, which runs the text watcher and
        // searches when the text has at least 3 characters. The caret is then moved to the end.
        if (requestCode == 3211) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK && data != null) {
                List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String spoken = results.get(0);
                searchEdit.setText(spoken);
                searchEdit.setSelection(spoken.length());
                searchEdit.requestFocus();
            }
        }
    }

    //CURSOR LOADED
    private void onCursorLoaded(Cursor cursor, int mode) {
        // Ends the loading state. After a refresh, the watcher is removed while the box is cleared
        // so that clearing starts no second cache reload, then it is added back.
        loading = false;
        if (refreshing) {
            searchEdit.removeTextChangedListener(searchTextWatcher);
            searchEdit.setText("");
            clearSearchButton.setVisibility(View.GONE);
            searchEdit.addTextChangedListener(searchTextWatcher);
            refreshing = false;
        }
        // With an empty box the full cursor is shown, and mode 1 also broadcasts the menu update.
        // With text in the box, the typed search runs again against the refreshed cache.
        if (searchEdit.getText().length() == 0) {
            if (mode == 1) {
                Intent intent = new Intent(hostActivity.getString(R.string.broadcastUpdateMenuItem));
                broadcastManager.sendBroadcast(intent);
            }
            showCursor(cursor);
        } else {
            searchCards(searchEdit.getText().toString());
        }
    }

    //LOAD SELECTED PARENT CARD IDS AS MY CONTACT CARDS
    private void loadContactDetails(final Context context, HashSet<String> ids) {
        // Fetches the given ids as contact cards. Each card is saved as a contact and its
        // common-friend count is collected, then the counts are stored on a worker thread. An
        // empty set sends nothing.
        final MyApplication myApplication = (MyApplication) context.getApplicationContext();
        final SharedPreferences pref = myApplication.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        if (ids.size() > 0) {
            myApplication.getApiService().getLatestCardView(
                    pref.getString(context.getString(R.string.pref_device_id), ""),
                    pref.getString(context.getString(R.string.pref_device_app_id), ""),
                    "getmycontactcarddetails", buildCardIdsJson(ids),
                    pref.getString(context.getString(R.string.pref_device_token), ""),
                    "1.0.6")
                    .enqueue(new Callback<NestedCardsResponse>() {
                        @Override
                        public void onResponse(Call<NestedCardsResponse> call, Response<NestedCardsResponse> response) {
                            NestedCardsResponse idsResponse = response.body();
                            if (response.isSuccessful() && idsResponse != null) {
                                if (!TextUtils.isEmpty(idsResponse.getResultFlag()) && idsResponse.getResultFlag().equals("1")) {
                                    final java.util.List<ParentCardResponse.CardLinkData> cardLinkData = new ArrayList<>();
                                    for (int i = 0; i < idsResponse.getMessageData().getCards().size(); i++) {
                                        CardListResponse2.CardSummary card = idsResponse.getMessageData().getCards().get(i);
                                        card.setIsMyContact("true");
                                        ContactDao.getInstance().saveContact(card);
                                        ParentCardResponse parentCardResponse = new ParentCardResponse();
                                        ParentCardResponse.CardLinkData linkData = parentCardResponse.new CardLinkData();
                                        // The count is stored as text, so a count of 3 becomes
                                        // "3".
                                        linkData.setCommonFriends(card.getCommonFriends() + "");
                                        linkData.setParentCardId(card.getParentCardId());
                                        cardLinkData.add(linkData);
                                    }
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MutualFriendDb.getInstance().saveCommonCountsByParent(cardLinkData);
                                        }
                                    }).start();
                                    if (idsResponse.getMessageData().getCards() != null && !idsResponse.getMessageData().getCards().isEmpty() && !TextUtils.isEmpty(idsResponse.getMessageData().getCards().get(0).getParentCardId())) {
                                        // Only the first returned card's details are requested,
                                        // and the chain continues in cardDetailCallback and
                                        // ProcessResponseTask.
                                        fetchCardDetails(idsResponse.getMessageData().getCards().get(0).getParentCardId());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<NestedCardsResponse> call, Throwable t) {

                        }
                    });
        }
    }

    //BUILD JSON FOR GET APP DATA
    private static String buildCardIdsJson(HashSet<String> ids) {
        // Gives a body such as {"cardid":["a","b"]}. The order follows the HashSet's iteration and
        // is not fixed.
        JSONObject holder = new JSONObject();
        try {
            JSONArray cardIds = new JSONArray();
            for (String id : ids) {
                cardIds.put(id);
            }
            holder.put("cardid", cardIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return holder.toString();
    }

    //FETCHING CARD DETAILS FOR UPDATE CARDS
    private void fetchCardDetails(String parentCardId) {
        // Requests full details for one parent card id; cardDetailCallback hands a successful
        // answer to ProcessResponseTask.
        app.getApiService().postAppData(
                prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""),
                "getcarddetailsbyparentcardid", buildParentCardJson(parentCardId), "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), "")).enqueue(cardDetailCallback);
    }

    //CARD DETAIL CALL BACK
    private final Callback<MessageCardsResponse> cardDetailCallback = new Callback<MessageCardsResponse>() {
        @Override
        public void onResponse(Call<MessageCardsResponse> call, final Response<MessageCardsResponse> response) {
            // Only a success flag of "1", compared without case, with message data is processed.
            // Other answers and failures are dropped silently.
            final MessageCardsResponse cardsResponse = response.body();
            if (response.isSuccessful() && cardsResponse != null) {
                if (!TextUtils.isEmpty(cardsResponse.getResultFlag()) && cardsResponse.getResultFlag().equalsIgnoreCase("1") && cardsResponse.getMessageData() != null) {
                    new ProcessResponseTask(WhoHasMyCardFragment.this, cardsResponse).execute();
                }
            }
        }

        @Override
        public void onFailure(Call<MessageCardsResponse> call, Throwable t) {
        }
    };

    //BLOCKED CARD DETAIL CALL BACK
    private final Callback<MessageCardsResponse> blockedCardDetailCallback = new Callback<MessageCardsResponse>() {
        @Override
        public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
            // The callback returns early once the host activity is gone. A successful answer is
            // passed with source "WhoHasMyCard" and the selected id to UpdateBlockedCardTask,
            // which decides whether the card is deleted locally.
            if (hostActivity == null) {
                return;
            }
            MessageCardsResponse cardsResponse = response.body();
            if (response.isSuccessful() && cardsResponse != null && !TextUtils.isEmpty(cardsResponse.getResultFlag()) && cardsResponse.getResultFlag().equalsIgnoreCase("1") && cardsResponse.getMessageData() != null) {
                new UpdateBlockedCardTask((ActivityFriendRequestYouMayKnow) getActivity(), cardsResponse, "WhoHasMyCard", selectedParentCardId, progressBar).execute();
            }
        }

        @Override
        public void onFailure(Call<MessageCardsResponse> call, Throwable t) {
        }
    };

    //BLOCK CARD LISTENER
    private final CardActionListener blockCardListener = new CardActionListener() {
        @Override
        public void onSuccess(String message) {
            // After a successful block, the single id is synced with contact flag "false" and the
            // server's message is shown. The card's details are then fetched again to update the
            // local tables.
            HashSet<String> ids = new HashSet<>();
            ids.add(selectedParentCardId);
            AppUtils.syncMyContactCards(hostActivity, ids, "false");
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
            fetchBlockedCardDetails();
        }

        @Override
        public void onFailure(String message) {
            // The progress bar and message are shown only while the host activity is still set.
            if (hostActivity != null) {
                progressBar.setVisibility(View.GONE);
                AppUtils.showSnackBar(recyclerContainer, message);
            }
        }
    };

    // JSON building for Parent Card Id for Card Detail
    private String buildParentCardJson(String parentCardId) {
        // Parent card id "p1" gives {"parentcardid":"p1"}.
        JSONObject holder = new JSONObject();
        try {
            holder.put("parentcardid", parentCardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return holder.toString();
    }

    //SAVING DATAS TO LOCAL DB
    private void saveWhoHasMyNumbers(MessageCardsResponse cardsResponse) {
        // Runs on ProcessResponseTask's background thread. Each returned card is stored as a
        // contact and its row is deleted from the whohasmynumber table, so it leaves this list.
        // One update-contacts broadcast is sent per card, all inside a single transaction.
        if (cardsResponse.getMessageData().getCards().size() > 0) {
            MyApplication.getDatabase().db.beginTransaction();
            for (int i = 0; i < cardsResponse.getMessageData().getCards().size(); i++) {
                Card card = cardsResponse.getMessageData().getCards().get(i);
                card.setIsMyContact("true");
                MyApplication.getDatabase().saveCard(card);
                MyApplication.getDatabase().db.delete("whohasmynumber", "parentcardid=?", new String[]{card.getParentCardId()});
                app.getBroadcastManager().sendBroadcast(new Intent(hostActivity.getResources().getString(R.string.broadcastUpdateContacts)));
            }
            MyApplication.getDatabase().db.setTransactionSuccessful();
            MyApplication.getDatabase().db.endTransaction();
        }
    }

    // JSON building for the selected Parent Card Id
    private String buildSelectedParentCardJson() {
        // Same shape as buildParentCardJson, but it reads selectedParentCardId at the moment of
        // the call.
        JSONObject holder = new JSONObject();
        try {
            holder.put("parentcardid", selectedParentCardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return holder.toString();
    }

    //FETCHING CARD DETAILS FOR THE BLOCKED CARD
    private void fetchBlockedCardDetails() {
        // Runs after a successful block, and its answer goes to blockedCardDetailCallback.
        app.getApiService().postAppData(
                prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""),
                "getcarddetailsbyparentcardid", buildSelectedParentCardJson(), "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), "")).enqueue(blockedCardDetailCallback);
    }

    /**
     * Applies the card details fetched after a block off the main thread, then hides the progress
     * bar on the main thread. The activity is held only through a weak reference.
     */
    static class UpdateBlockedCardTask extends AsyncTask<Void, Void, Void> {
        private String tableName;
        private WeakReference<ActivityFriendRequestYouMayKnow> activityRef;
        private MessageCardsResponse cardsResponse;
        private String source;
        private String parentCardId;
        private ProgressBar progressBar;

        /**
         * The parent card id passed here is the one whose presence in the response decides the
         * deletion in doInBackground.
         */
        UpdateBlockedCardTask(ActivityFriendRequestYouMayKnow activity, MessageCardsResponse cardsResponse, String source, String parentCardId, ProgressBar progressBar) {
            this.activityRef = new WeakReference<>(activity);
            this.cardsResponse = cardsResponse;
            this.source = source;
            this.parentCardId = parentCardId;
            this.progressBar = progressBar;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Example: blocked id "p1" and a response holding only "p2". Here "p1" is deleted from
            // the card table and, for the WhoHasMyCard source, from whohasmynumber, while "p2" is
            // saved as not a contact and not a favourite. If "p1" is in the response it is not
            // deleted and is saved with those flags.
            ArrayList<String> removedIds = new ArrayList<>();
            List<Card> cards = cardsResponse.getMessageData().getCards();
            // The blocked card is removed only when the response no longer contains it
            boolean found = false;
            for (int i = 0; i < cards.size(); i++) {
                if (parentCardId.equals(cards.get(i).getParentCardId())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                removedIds.add(parentCardId);
            }
            tableName = "card";
            for (int i = 0; i < cards.size(); i++) {
                Card card = cards.get(i);
                card.setIsMyContact("false");
                card.setFavourite(false);
                MyApplication.getDatabase().saveCard(card);
            }
            for (int i = 0; i < removedIds.size(); i++) {
                MyApplication.getDatabase().deleteByParentCardId(tableName, removedIds.get(i));
                if (source.equalsIgnoreCase("WhoHasMyCard")) {
                    MyApplication.getDatabase().deleteByParentCardId("whohasmynumber", removedIds.get(i));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.e("carddetail", "onpost execute");
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the card details in the background and then reloads the list. Both steps are skipped
     * once the fragment is collected or detached, and the weak reference lets the fragment be
     * collected while the task runs.
     */
    private static class ProcessResponseTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<WhoHasMyCardFragment> fragmentRef;
        private MessageCardsResponse cardsResponse;

        ProcessResponseTask(WhoHasMyCardFragment fragment, MessageCardsResponse cardsResponse) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.cardsResponse = cardsResponse;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                fragmentRef.get().saveWhoHasMyNumbers(this.cardsResponse);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                new LoadCursorTask(fragmentRef.get()).execute();
            }
        }
    }

    /**
     * Queries the whole cache off the main thread and hands the cursor to onCursorLoaded. A
     * detached or collected fragment, or a null cursor, means nothing is shown.
     */
    private static class LoadCursorTask extends AsyncTask<Void, Void, Cursor> {
        private WeakReference<WhoHasMyCardFragment> fragmentRef;
        /**
         * Defaults to -1. Only updateReceiver passes 1, which makes onCursorLoaded send the
         * menu-update broadcast.
         */
        int refreshMode = -1;

        LoadCursorTask(WhoHasMyCardFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        LoadCursorTask(WhoHasMyCardFragment fragment, int mode) {
            this.refreshMode = mode;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                return WhoHasMyNumberCache.getInstance().queryAll();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                if (cursor != null) {
                    fragmentRef.get().onCursorLoaded(cursor, refreshMode);
                }
            }
        }
    }
}
