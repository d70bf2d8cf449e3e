/*
 * Shows the user's referrals as a scrolling list, with valid, invalid, deleted and total counts, a
 * search box and a filter menu. Pages come from the server 50 at a time. Each page is written to
 * local repositories on a worker thread. syncParentCards then keeps fetching cards for pending
 * parent ids, and the list is finally drawn from a local cursor chosen by filterType. Typing three
 * or more characters runs a server search whose results are cached the same way before local
 * matches are shown, and offline paths fall straight back to local data. Row actions arrive
 * through the FavouriteActionListener callbacks, which read the adapter's current cursor at the
 * tapped position.
 */
package com.lorraren.promotions;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.listeners.CardActionListener;
import com.lorraren.listeners.DeleteCardListener;
import com.lorraren.groups.GroupRepository;
import com.lorraren.homelisting.ContactListQuery;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.CardsEnvelopeResponse;
import com.lorraren.pojo.CardsResponse;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.ContactResponse;
import com.lorraren.pojo.MessageResponse2;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.EndlessScrollListener;
import com.lorraren.utils.RecyclerViewHeader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityTotalReferralUsers extends AppCompatActivity implements View.OnClickListener, FavouriteContactsAdapter.FavouriteActionListener {

    /**
     * Application object that supplies the network check, the API service, the shared broadcast
     * manager and the standard no-connection and private-number dialogs.
     */
    private MyApplication app;
    /**
     * Self reference used as the Context for dialogs and intents; every network callback returns
     * early when it is null before touching any view.
     */
    private ActivityTotalReferralUsers activity;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout messageLayout;
    private TextView noRecordText;
    private RecyclerView recyclerView;
    private FavouriteContactsAdapter adapter;
    private SharedPreferences prefs;
    /**
     * The in-flight page request, kept so pull-to-refresh, the progress dialog's Cancel button and
     * onDestroy can cancel it.
     */
    private Call<CardsEnvelopeResponse> referralsCall;
    /**
     * Set when a page comes back with no cards, so onLoadMore stops asking for more pages; only
     * pull-to-refresh resets it to false.
     */
    private boolean reachedEnd = false;
    private LocalBroadcastManager localBroadcastManager;
    private EditText searchEditText;
    private ImageView clearSearchButton;
    private ImageView filterButton;
    /**
     * One-based page index sent to the server. Page 1 also clears the cached referral users and is
     * the only page that shows the blocking progress dialog.
     */
    private int pageNumber = 1;
    /**
     * The latest search request; searchReferrals cancels it before starting a new one, and
     * onDestroy cancels it too.
     */
    private Call<CardsEnvelopeResponse> searchCall;
    /**
     * Which local list is shown: 0 is all referrals, 1 valid and 2 invalid, matching the hints set
     * in showEmptyMessage and updateSearchHint. It is also passed to getReferralContacts.
     */
    private int filterType = 0;
    private ProgressDialog progressDialog;
    /**
     * Card id remembered by onDeleteClicked so deleteCallback.onSuccess knows which row to remove
     * from the local database.
     */
    private String pendingCardId = "";
    /**
     * Number remembered by callNumber so it can still be called or dialled after the asynchronous
     * permission result comes back.
     */
    private String pendingPhoneNumber = "";
    /**
     * Dialog that shows the server's invalid-referral message; kept so a newer message or the
     * progress dialog's Cancel button can close it.
     */
    private Dialog referralDialog;
    private TextView validCountView, invalidCountView, deletedCountView, totalCountView;
    /**
     * Counts read from preferences in loadReferralCounts and reused by updateSearchHint to append
     * a count to the search hint.
     */
    private int totalCount = 0, validCount = 0, invalidCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: views must be bound before listeners and pagination are attached,
        // and counts are loaded before the first list so the hint can include them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_total_referral_users);

        app = (MyApplication) getApplicationContext();
        activity = this;
        prefs = getSharedPreferences(getString(R.string.pref_name),
                Context.MODE_PRIVATE);

        // The "filter" extra picks the starting list (0, 1 or 2). Without extras the field keeps
        // its default of 0, which shows all referrals.
        if (getIntent().getExtras() != null) {
            setFilterType(getIntent().getIntExtra("filter", 0));
        }

        setupToolbar();
        bindViews();
        setListeners();
        setupPagination();
        // Counts come first because loadReferrals may finish offline at once, and
        // showReferralCursor reads them for the hint.
        loadReferralCounts();
        loadReferrals();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_user_referrals);
        toolbar.setTitle(getResources().getString(R.string.title_total_referral_users));
        toolbar.setTitleTextColor(ContextCompat.getColor(activity, android.R.color.white));
        setSupportActionBar(toolbar);
        // Enables the up arrow, which onOptionsItemSelected maps to back navigation.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_user_referrals);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_user_referrals);
        messageLayout = (LinearLayout) findViewById(R.id.linear_user_referrals);
        noRecordText = (TextView) findViewById(R.id.textview_user_referrals_no_record);
        // The adapter starts without a cursor and is filled later through swapCursor by
        // showReferralCursor or showSearchResults.
        adapter = new FavouriteContactsAdapter(this, null);
        recyclerView.setAdapter(adapter);
        searchEditText = (EditText) findViewById(R.id.edittext_user_referrals_search);
        clearSearchButton = (ImageView) findViewById(R.id.imageview_user_referrals_clear_search);
        filterButton = (ImageView) findViewById(R.id.imageview_user_referrals_filter);

        validCountView = (TextView) findViewById(R.id.validCount);
        invalidCountView = (TextView) findViewById(R.id.invalidCount);
        deletedCountView = (TextView) findViewById(R.id.deletedAccountCount);
        totalCountView = (TextView) findViewById(R.id.totalCount);
        // The referred-text label is hidden on this screen.
        findViewById(R.id.tv_view_referred_text).setVisibility(View.GONE);
    }

    /**
     * Reads the three counts from preferences, each defaulting to 0, and derives the total as
     * their sum. For example, 5 valid, 2 invalid and 1 deleted give a total of 8. The deleted
     * count is only displayed and is not kept in a field.
     */
    private void loadReferralCounts() {
        validCount = prefs.getInt(getString(R.string.pref_total_referred_count), 0);
        invalidCount = prefs.getInt(getString(R.string.pref_junk_referred_count), 0);
        int deletedCount = prefs.getInt(getString(R.string.pref_deleted_account_referred_count), 0);
        totalCount = validCount + invalidCount + deletedCount;

        validCountView.setText(String.valueOf(validCount));
        invalidCountView.setText(String.valueOf(invalidCount));
        deletedCountView.setText(String.valueOf(deletedCount));
        totalCountView.setText(String.valueOf(totalCount));
    }

    /**
     * Wires the count labels, the clear and filter buttons, pull-to-refresh, the search box and
     * the save-contact broadcast. The receiver registered here must stay paired with the
     * unregister call in onDestroy.
     */
    private void setListeners() {
        validCountView.setOnClickListener(this);
        invalidCountView.setOnClickListener(this);
        deletedCountView.setOnClickListener(this);
        totalCountView.setOnClickListener(this);
        clearSearchButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        // Pull-to-refresh restarts paging from page 1 when online.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (app.isNetworkAvailable()) {
                    // Swiping is disabled so a second pull cannot start while the first is
                    // loading; hideLoadingIndicators and showEmptyMessage turn it back on.
                    swipeRefresh.setEnabled(false);
                    // Cancels any page still loading so its late response cannot mix with the
                    // fresh page 1.
                    if (referralsCall != null) {
                        referralsCall.cancel();
                    }
                    pageNumber = 1;
                    reachedEnd = false;
                    loadReferrals();
                } else {
                    swipeRefresh.setEnabled(true);
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    app.showNoConnectionDialog(activity);
                }
                // Clearing the text runs on both paths. searchWatcher sees empty text and reloads
                // the local filtered list, so any search results on screen are replaced.
                searchEditText.setText("");
                AppUtils.hideKeyboard(ActivityTotalReferralUsers.this);
            }
        });
        searchEditText.setOnEditorActionListener(editorActionListener);
        searchEditText.addTextChangedListener(searchWatcher);
        localBroadcastManager = app.getBroadcastManager();
        // The same broadcast is sent by blockCallback, so blocking a card from this screen
        // refreshes the list through searchReceiver.
        localBroadcastManager.registerReceiver(searchReceiver, new IntentFilter(getString(R.string.broadcastReferralSaveContact)));

    }

    /**
     * Cancels both outstanding calls and unregisters the receiver before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (referralsCall != null) {
            referralsCall.cancel();
        }
        if (searchCall != null) {
            searchCall.cancel();
        }
        localBroadcastManager.unregisterReceiver(searchReceiver);
        super.onDestroy();
    }

    /**
     * Refreshes the list from local data based on the current search text. Three or more trimmed
     * characters rerun the local search and empty text reloads the filtered list; one or two
     * characters leave the list as it is.
     */
    private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String searchValue = searchEditText.getText().toString().trim();
            if (searchValue.length() >= 3) {
                showSearchResults(searchValue);
            } else if (searchValue.length() == 0) {
                AppUtils.hideKeyboard(ActivityTotalReferralUsers.this);
                loadLocalReferrals();
            }
        }
    };


    /**
     * The toolbar's up arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Makes this activity the adapter's action listener, attaches the header, and adds endless
     * scrolling for further pages.
     */
    private void setupPagination() {
        adapter.setListener(this);
        RecyclerViewHeader header = (RecyclerViewHeader) findViewById(R.id.header);
        header.attachTo(recyclerView);
        recyclerView.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Only loads more when the end has not been reached and the search box is empty,
                // so paging never appends server pages under search results. For example, after
                // page 1 a scroll to the bottom sets pageNumber to 2 and requests
                // {"pagesize":50,"pagenumber":2}.
                if (!reachedEnd && TextUtils.isEmpty(searchEditText.getText().toString())) {
                    // Shows the bottom progress bar; the page callback or showReferralCursor hides
                    // it again.
                    findViewById(R.id.progress_bar_user_referrals).setVisibility(View.VISIBLE);
                    pageNumber += 1;
                    loadReferrals();
                }
            }
        });
    }

    /**
     * Requests the current page from the server when online, otherwise shows the cached local list
     * for the current filter.
     */
    private void loadReferrals() {
        if (app.isNetworkAvailable()) {
            // The modal dialog is only for the first page of a non-swipe load; later pages use the
            // bottom progress bar and refreshes use the swipe spinner.
            if (pageNumber == 1 && !swipeRefresh.isRefreshing()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                // Cancel stops the request and, when no swipe refresh is running, closes both
                // dialogs and finishes the activity. If no request exists yet, the button does
                // nothing.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (referralsCall != null) {
                            referralsCall.cancel();
                            if (!swipeRefresh.isRefreshing()) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                if (referralDialog != null && referralDialog.isShowing()) {
                                    referralDialog.dismiss();
                                }
                                finish();
                            }
                        }
                    }
                });
                progressDialog.show();
            }
            // Device id, app id and token come from preferences, each defaulting to an empty
            // string, and are sent together with the action name and body.
            referralsCall = app.getApiService().getMyReferrals(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getmyreferrals", buildReferralRequestBody(),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""));
            // Asynchronous; the result arrives in referralsCallback on the main thread.
            referralsCall.enqueue(referralsCallback);
        } else {
            loadLocalReferrals();
        }
    }

    /**
     * Builds the page request body, for example {"pagesize":50,"pagenumber":1}. A JSONException is
     * only printed, and whatever was put so far is still returned.
     */
    private String buildReferralRequestBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pagesize", 50);
            jsonObject.put("pagenumber", pageNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Handles one page of referrals and decides whether to cache and sync, mark the end of the
     * list, or report an error.
     */
    private final Callback<CardsEnvelopeResponse> referralsCallback = new Callback<CardsEnvelopeResponse>() {
        @Override
        public void onResponse(Call<CardsEnvelopeResponse> call, Response<CardsEnvelopeResponse> response) {
            if (activity == null) {
                return;
            }
            final CardsEnvelopeResponse envelopeResponse = response.body();
            if (response.isSuccessful() && envelopeResponse != null) {
                // A result flag of "1" is treated as success; any other or empty flag goes to the
                // error branch below.
                if (!TextUtils.isEmpty(envelopeResponse.getResultFlag()) && envelopeResponse.getResultFlag().equals("1")) {
                    if (envelopeResponse.getData() != null) {
                        if (envelopeResponse.getData().getCards() != null && envelopeResponse.getData().getCards().size() > 0) {
                            // On the invalid filter, a non-empty page also fetches the
                            // invalid-referral message, which may pop up a dialog.
                            switch (getFilterType()) {
                                case 2:
                                    fetchInvalidMessages();
                                    break;
                            }
                            final List<CardListResponse2.CardSummary> cards = envelopeResponse.getData().getCards();
                            // Clearing and saving run on a plain worker thread. The follow-up is
                            // posted back to the main looper because syncParentCards updates views
                            // and starts network calls.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the first page wipes the cached referral users, so
                                    // later pages add to what earlier pages saved.
                                    if (pageNumber == 1) {
                                        ReferralUserRepository.getInstance().deleteAllReferralUsers();
                                    }
                                    cacheReferralUsers(cards);
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Passes 1, not the field, so once syncing finishes
                                            // showLocalReferrals loads the filtered list instead
                                            // of search results.
                                            syncParentCards(1);
                                        }
                                    });
                                }
                            });
                            thread.start();
                        } else {
                            // An empty page ends paging. The empty message appears only when page
                            // 1 is empty, so rows already shown from earlier pages stay visible.
                            reachedEnd = true;
                            findViewById(R.id.progress_bar_user_referrals).setVisibility(View.GONE);
                            if (pageNumber == 1) {
                                showEmptyMessage(envelopeResponse.getData().getMessage());
                            }
                        }
                    } else {
                        // Success flag but no data: only the loading indicators are reset and
                        // nothing else changes.
                        hideLoadingIndicators();
                    }
                } else {
                    // Server-reported failure: shows the server's message when there is one,
                    // otherwise a generic error.
                    hideLoadingIndicators();
                    if (envelopeResponse.getData() != null && !TextUtils.isEmpty(envelopeResponse.getData().getMessage())) {
                        AppUtils.showSnackBar(messageLayout, envelopeResponse.getData().getMessage());
                    } else if (envelopeResponse.getData() != null && !TextUtils.isEmpty(envelopeResponse.getData().getMessage())) {
                        AppUtils.showSnackBar(messageLayout, envelopeResponse.getData().getMessage());
                    } else {
                        AppUtils.showSnackBar(messageLayout, getString(R.string.message_something_wrong));
                    }
                }
            } else {
                // HTTP error or empty body. The snackbar appears only for page 1, so a failed
                // later page fails silently.
                hideLoadingIndicators();
                if (pageNumber == 1) {
                    AppUtils.showSnackBar(messageLayout, getString(R.string.message_something_wrong));
                }
            }
        }

        @Override
        public void onFailure(Call<CardsEnvelopeResponse> call, Throwable t) {
            if (activity == null) {
                return;
            }
            findViewById(R.id.progress_bar_user_referrals).setVisibility(View.GONE);
            hideLoadingIndicators();
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Each summary is saved as a contact; only summaries with a non-empty parent card id are also
     * recorded as referral users. Callers run this off the main thread.
     */
    private void cacheReferralUsers(List<CardListResponse2.CardSummary> cards) {
        // A null or empty list saves nothing.
        if (cards != null && cards.size() > 0) {
            for (CardListResponse2.CardSummary card : cards) {
                if (!TextUtils.isEmpty(card.getParentCardId())) {
                    ReferralUserRepository.getInstance().addReferralUser(card.getParentCardId());
                }
                GroupRepository.getInstance().saveContact(card);
            }
        }
    }

    // Fetches pending parent cards page by page, then shows search results (0) or the filtered list (otherwise)
    private void syncParentCards(final int filterType) {
        // The pending parent ids are read from the database on each round, so each round posts
        // whatever is still listed at that time.
        JSONArray parentCardIdsArray = MyApplication.getDatabase().getParentCardIds();
        if (parentCardIdsArray.length() > 0) {
            String postData = buildParentCardIdsBody(parentCardIdsArray);
            // AppUtils sends the request; this callback decides whether to save and go round again
            // or to show the list.
            AppUtils.fetchCardsByParentIds(this, app, postData, new Callback<CardsResponse>() {
                @Override
                public void onResponse(Call<CardsResponse> call, Response<CardsResponse> response) {
                    if (activity == null) {
                        return;
                    }
                    final CardsResponse cardsResponse = response.body();
                    if (response.isSuccessful() && cardsResponse != null) {
                        if (!TextUtils.isEmpty(cardsResponse.getResultFlag()) && cardsResponse.getResultFlag().equals("1")) {
                            if (cardsResponse.getMessageData() != null && cardsResponse.getMessageData().getCards() != null && cardsResponse.getMessageData().getCards().size() > 0) {
                                // Cards are saved on a worker thread, then the next round is
                                // posted back to the main thread with the same filterType. For
                                // example, three ids might return three cards, which are saved
                                // before the database is asked again for pending ids.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cacheContacts(cardsResponse.getMessageData().getCards());
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                syncParentCards(filterType);
                                            }
                                        });
                                    }
                                });
                                thread.start();
                            } else {
                                showLocalReferrals(filterType);
                            }
                        } else {
                            showLocalReferrals(filterType);
                        }
                    } else {
                        showLocalReferrals(filterType);
                    }
                }

                @Override
                public void onFailure(Call<CardsResponse> call, Throwable t) {
                    if (activity == null) {
                        return;
                    }
                    showLocalReferrals(filterType);
                }
            });
        } else {
            showLocalReferrals(filterType);
        }
    }

    /**
     * filterType 0 shows local search matches for the current text, which is how a finished search
     * reaches the screen. Any other value reloads the filtered list in the background.
     */
    private void showLocalReferrals(int filterType) {
        if (filterType == 0) {
            showSearchResults(searchEditText.getText().toString());
        } else {
            loadLocalReferrals();
        }
    }

    /**
     * Wraps the ids as {"parentcardids":[...]}; a JSONException is only printed.
     */
    private String buildParentCardIdsBody(JSONArray parentCardIdsArray) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("parentcardids", parentCardIdsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Saves only cards the database does not already hold, marking them as not the user's contact.
     * Cards already stored are left untouched, so an existing contact keeps its flag.
     */
    private void cacheContacts(List<Card> cards) {
        if (cards != null && cards.size() > 0) {
            for (Card card : cards) {
                if (!MyApplication.getDatabase().cardExists(card.getCardId())) {
                    card.setIsMyContact("false");
                    MyApplication.getDatabase().saveCard(card);
                }
            }
        }
    }

    private void loadLocalReferrals() {
        // The query runs in LoadReferralCursorTask; its result comes back to showReferralCursor on
        // the main thread.
        new LoadReferralCursorTask(this).execute();
    }

    /**
     * Shows a cursor loaded for the current filter. The hint gets its count first, then either the
     * list or the empty message is shown.
     */
    private void showReferralCursor(Cursor referralCursor) {
        int cursorCount = referralCursor.getCount();
        updateSearchHint();
        if (cursorCount > 0) {
            // Replaces the adapter's data with the new cursor.
            adapter.swapCursor(referralCursor);
            findViewById(R.id.progress_bar_user_referrals).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
            // The modal dialog belongs to page-1 loads only; hideLoadingIndicators below then
            // resets the swipe state in every case.
            if (pageNumber == 1) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            hideLoadingIndicators();
        } else {
            showEmptyMessage(getString(R.string.message_no_record_found));
        }
    }

    /**
     * Dismisses the modal dialog if shown, re-enables swiping (onRefresh disabled it) and stops
     * the refresh spinner.
     */
    private void hideLoadingIndicators() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        swipeRefresh.setEnabled(true);
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Does the same reset as hideLoadingIndicators, then swaps the list for the message. The hint
     * is set without a count.
     */
    private void showEmptyMessage(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        swipeRefresh.setEnabled(true);
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        noRecordText.setText(message);
        recyclerView.setVisibility(View.GONE);
        noRecordText.setVisibility(View.VISIBLE);
        switch (getFilterType()) {
            case 0:
                searchEditText.setHint(getString(R.string.hint_search_all_referral_users));
                break;
            case 1:
                searchEditText.setHint(getString(R.string.hint_search_valid_referral_users));
                break;
            case 2:
                searchEditText.setHint(getString(R.string.hint_search_invalid_referral_users));
                break;
        }
    }

    /**
     * Reacts to every edit of the search box; listeners are paused in showFilterMenu so
     * programmatic clearing there does not trigger it.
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
            // Non-blank text shows the clear button. The server search starts only from three
            // trimmed characters, so "ab" shows the button and "abc" searches. The untrimmed text
            // is what gets sent.
            if (s.toString().trim().length() > 0) {
                clearSearchButton.setVisibility(View.VISIBLE);
                if (s.toString().trim().length() >= 3) {
                    searchReferrals(s.toString());
                }
            } else if (s.toString().trim().length() == 0) {
                clearSearchButton.setVisibility(View.GONE);
                AppUtils.hideKeyboard(ActivityTotalReferralUsers.this);
                loadLocalReferrals();
            }
        }
    };

    /**
     * Handles the keyboard's search action; returning true consumes only that action and lets
     * others pass through.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Unlike the watcher, this searches any non-blank trimmed text, even one or two
                // characters.
                if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
                    searchReferrals(searchEditText.getText().toString().trim());
                    AppUtils.hideKeyboard(ActivityTotalReferralUsers.this);
                } else {
                    loadLocalReferrals();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Opens the card detail screen for the tapped row, identified by its parent card id.
     */
    @Override
    public void onItemClicked(int position) {
        AppUtils.hideKeyboard(activity);
        Cursor cursor = adapter.getCursor();
        // Every row action reads columns from the adapter's cursor after moving it to the tapped
        // position.
        cursor.moveToPosition(position);

        StringBuilder cardIds = new StringBuilder();
        Cursor childCardIdsCursor = ReferralUserRepository.getInstance().getCardIdsForParent(cursor.getString(cursor.getColumnIndex("parentcardid")));
        if (cursor.getString(cursor.getColumnIndex("parentcardid")) != null
                && childCardIdsCursor != null && childCardIdsCursor.getCount() > 0) {
            childCardIdsCursor.moveToFirst();
            for (int i = 0; i < childCardIdsCursor.getCount(); i++) {
                if (i == 0) {
                    cardIds = new StringBuilder(childCardIdsCursor.getString(childCardIdsCursor.getColumnIndex("cardid")));
                } else {
                    cardIds.append(",");
                    cardIds.append(childCardIdsCursor.getString(childCardIdsCursor.getColumnIndex("cardid")));
                }
                childCardIdsCursor.moveToNext();
            }
        }

        // The detail screen receives the row's parent card id and the "MyContacts" source tag.
        startActivity(new Intent(activity,
                ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyContacts")
                .putExtra("ParentCardId", cursor.getString(cursor.getColumnIndex("parentcardid"))));
    }


    /**
     * The spam action reports the card through shareCard.
     */
    @Override
    public void onSpamClicked(String cardId) {
        shareCard(cardId);
    }

    /**
     * Reports the card as spam when online; offline it shows the no-connection dialog.
     */
    private void shareCard(String cardId) {
        if (app.isNetworkAvailable()) {
            AppUtils.reportSpam(activity, cardId);
        } else {
            app.showNoConnectionDialog(activity);
        }
    }

    /**
     * Position -1 and -2 are sentinels from the adapter; -1 leads to the private-number message
     * and -2 to the install-WhatsApp message. Real positions move the cursor first.
     */
    @Override
    public void onWhatsAppClicked(int position) {
        AppUtils.hideKeyboard(activity);
        Cursor cursor = adapter.getCursor();
        if (position >= 0) {
            cursor.moveToPosition(position);
        }
        // Rows flagged as the user's contact ("true", any case) open a WhatsApp chat with the
        // stored number, and an empty number does nothing.
        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("ismycontact")))
                && cursor.getString(cursor.getColumnIndex("ismycontact")).equalsIgnoreCase("true")) {
            if (position == -1) {
                app.showNumberPrivateMessage(activity);
            } else {
                if (position == -2) {
                    app.showInstallWhatsAppMessage(activity);
                } else {
                    cursor.moveToPosition(position);
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    if (!TextUtils.isEmpty(number)) {
                        String packageName = "com.whatsapp";
                        AppUtils.messageViaWhatsApp(activity, number, packageName);
                    }
                }
            }
        } else {
            // Rows not yet in the user's contacts are saved instead: all child card ids of the
            // row's parent are collected and sent to saveCardToMyContacts.
            cursor.moveToPosition(position);
            String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
            if (!TextUtils.isEmpty(parentCardId)) {
                List<String> cardIds = new ArrayList<>();
                Cursor cardIdCursor = ReferralUserRepository.getInstance().getCardIdsForParent(parentCardId);
                // Column 0 of this cursor is read as the card id, and the cursor is closed once
                // all rows are collected.
                while (cardIdCursor.moveToNext()) {
                    cardIds.add(cardIdCursor.getString(0));
                }
                cardIdCursor.close();
                // With no child ids, nothing is sent.
                if (cardIds.size() > 0) {
                    saveCardToMyContacts(cardIds);
                }
            }
        }
    }


    /**
     * Online, shows a modal dialog and asks the server to save the given cards as the user's
     * contacts. The dialog is dismissed on every response and failure path.
     */
    private void saveCardToMyContacts(final List<String> cardIds) {
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            app.getApiService()
                    .saveCard(prefs.getString(getString(R.string.pref_device_id), ""),
                            prefs.getString(getString(R.string.pref_device_app_id), ""),
                            "savecardinmycontact",
                            buildCardIdsBody(cardIds),
                            "1.0.6",
                            prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(new Callback<MessageResponse2>() {
                        @Override
                        public void onResponse(Call<MessageResponse2> call, Response<MessageResponse2> response) {
                            if (activity == null) {
                                return;
                            }
                            MessageResponse2 messageResponse = response.body();
                            if (response.isSuccessful() && messageResponse != null) {
                                if (!TextUtils.isEmpty(messageResponse.getResultFlag()) && messageResponse.getResultFlag().equals("1")) {
                                    // On success the local rows are marked as contacts first, then
                                    // the parent card is synced and other screens are told to
                                    // refresh.
                                    markContactsAsMine(cardIds);
                                    if (cardIds != null && cardIds.size() > 0) {
                                        // The parent is looked up from the first id only;
                                        // onWhatsAppClicked collects all ids from a single parent.
                                        String parentCardId = MyApplication.getDatabase().getParentCardId(cardIds.get(0));
                                        if (!TextUtils.isEmpty(parentCardId)) {
                                            final HashSet<String> parentCardIds = new HashSet<>();
                                            parentCardIds.add(parentCardId);
                                            AppUtils.syncMyContactCards(activity, parentCardIds, "true");
                                        }
                                    }
                                    app.getBroadcastManager().sendBroadcast(new Intent(activity.getResources().getString(R.string.broadcastUpdateContacts)));
                                    AppUtils.showSnackBar(messageLayout, messageResponse.getMessageData().getMessage());
                                } else {
                                    AppUtils.showSnackBar(messageLayout, messageResponse.getMessageData().getMessage());
                                }
                            } else {
                                AppUtils.showSnackBar(messageLayout, getString(R.string.message_something_wrong));
                            }
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onFailure(Call<MessageResponse2> call, Throwable t) {
                            if (activity == null) {
                                return;
                            }
                            AppUtils.showSnackBar(messageLayout, getString(R.string.message_something_wrong));
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
        } else {
            app.showNoConnectionDialog(activity);
        }
    }

    /**
     * Builds {"cardids":["id1","id2"]} in list order; a JSONException is only printed.
     */
    private String buildCardIdsBody(List<String> cardIds) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray cardIdsArray = new JSONArray();
            for (int i = 0; i < cardIds.size(); i++) {
                cardIdsArray.put(cardIds.get(i));
            }
            jsonObject.put("cardids", cardIdsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Marks each card as "MyContacts" in the local database, one update per id.
     */
    private void markContactsAsMine(List<String> cardIds) {
        for (int i = 0; i < cardIds.size(); i++) {
            MyApplication.getDatabase().updateCardType(cardIds.get(i), "MyContacts");
        }
    }

    /**
     * Opens an SMS with an empty body to the row's number. The -1 sentinel and rows without a
     * number both show the private-number message.
     */
    @Override
    public void onMessageClicked(int position) {
        AppUtils.hideKeyboard(activity);
        Cursor cursor = adapter.getCursor();
        if (position == -1) {
            app.showNumberPrivateMessage(activity);
        } else {
            cursor.moveToPosition(position);
            String number = cursor.getString(cursor.getColumnIndex("number"));
            if (!TextUtils.isEmpty(number)) {
                AppUtils.sendSms(activity, number, "");
            } else {
                app.showNumberPrivateMessage(activity);
            }
        }
    }

    /**
     * Starts a call to the row's number and records the card and parent card ids via
     * saveCallCardIds. Rows without a number do nothing, and -1 shows the private-number message.
     */
    @Override
    public void onCallClicked(int position) {
        AppUtils.hideKeyboard(activity);
        Cursor cursor = adapter.getCursor();
        if (position == -1) {
            app.showNumberPrivateMessage(activity);
        } else {
            cursor.moveToPosition(position);
            String number = cursor.getString(cursor.getColumnIndex("number"));
            String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
            String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
            if (!TextUtils.isEmpty(number)) {
                callNumber(number);
                AppUtils.saveCallCardIds(activity, cardId, parentCardId);
            }
        }
    }

    /**
     * The number is stored before any permission request. From Android M, CALL_PHONE must be
     * granted at runtime, so those versions go through requestCallPermission; older ones call at
     * once.
     */
    private void callNumber(String phoneNumber) {
        pendingPhoneNumber = phoneNumber;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCallPermission();
        } else {
            AppUtils.callNumber(activity, phoneNumber);
        }
    }

    /**
     * Calls at once only when all three phone permissions are already granted. Otherwise it
     * requests them with code 111, which onRequestPermissionsResult checks.
     */
    private void requestCallPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE,
                    Manifest.permission.PROCESS_OUTGOING_CALLS,
                    Manifest.permission.READ_PHONE_STATE}, 111);

            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user chose not to be asked again. The preference flag separates the two,
            // so the not-granted dialog appears only after an earlier request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                if (prefs.getBoolean(getString(R.string.pref_permission_call), false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.message_permission_not_granted);
                    builder.setMessage(R.string.message_permission_not_granted_message);
                    builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                // Records that the call permission has been requested at least once.
                prefs.edit().putBoolean(getString(R.string.pref_permission_call), true).apply();
            }
        } else {
            AppUtils.callNumber(activity, pendingPhoneNumber);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 111) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                AppUtils.callNumber(activity, pendingPhoneNumber);
            } else {
                AppUtils.dialNumber(activity, pendingPhoneNumber);
            }
        }
    }

    /**
     * Remembers the card id and builds a non-cancellable progress dialog. Deletion is handed to
     * AppUtils.deleteContact, with a flag telling whether a native contact exists for the card.
     */
    @Override
    public void onDeleteClicked(String cardId) {
        if (!TextUtils.isEmpty(cardId)) {
            pendingCardId = cardId;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.message_deleting_card));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            AppUtils appUtils = new AppUtils();
            if (ContactListQuery.getInstance().hasNativeContact(pendingCardId)) {
                appUtils.deleteContact(this, pendingCardId, deleteCallback,
                        progressDialog, true);
            } else {
                appUtils.deleteContact(this, pendingCardId, deleteCallback,
                        progressDialog, false);
            }
        } else {
            AppUtils.showSnackBar(messageLayout,
                    getString(R.string.notification_message_no_card_found));
        }
    }

    /**
     * Success removes pendingCardId from the local database and broadcasts so other screens
     * refresh; both outcomes dismiss the dialog and show the message passed in.
     */
    private final DeleteCardListener deleteCallback = new DeleteCardListener() {
        @Override
        public void onSuccess(String message) {
            progressDialog.dismiss();
            MyApplication.getDatabase().deleteCard(pendingCardId);
            app.getBroadcastManager().sendBroadcast(new Intent(activity.getResources()
                    .getString(R.string.broadcastUpdateContacts)));
            AppUtils.sendRefreshBroadcasts(activity);
            AppUtils.showSnackBar(messageLayout, message);
        }

        @Override
        public void onFailure(String message) {
            progressDialog.dismiss();
            AppUtils.showSnackBar(messageLayout, message);
        }
    };

    /**
     * The value passed in is used as the only recipient of an email with empty subject and body;
     * an empty value shows the email-unavailable message.
     */
    @Override
    public void onInviteClicked(String number) {
        if (!TextUtils.isEmpty(number)) {
            String[] to = new String[1];
            to[0] = number;
            AppUtils.sendEmail(activity, to, "", "");
        } else {
            app.showEmailUnavailableMessage(activity);
        }
    }

    /**
     * Asks AppUtils.toggleBlock to block the card using the "blockcard" action; an empty id shows
     * the no-card message.
     */
    @Override
    public void onBlockClicked(String cardId) {
        if (!TextUtils.isEmpty(cardId)) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.message_blocking_card));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            AppUtils appUtils = new AppUtils();
            appUtils.toggleBlock(this, cardId, blockCallback, "blockcard",
                    progressDialog, null);
        } else {
            AppUtils.showSnackBar(messageLayout,
                    getString(R.string.notification_message_no_card_found));
        }
    }

    /**
     * Success sends the referral save-contact broadcast, which this activity's own searchReceiver
     * picks up to refresh the list.
     */
    private final CardActionListener blockCallback = new CardActionListener() {
        @Override
        public void onSuccess(String message) {
            app.getBroadcastManager().sendBroadcast(new Intent(getString(R.string.broadcastReferralSaveContact)));
            progressDialog.dismiss();
            AppUtils.showSnackBar(messageLayout, message);
        }

        @Override
        public void onFailure(String message) {
            progressDialog.dismiss();
            AppUtils.showSnackBar(messageLayout, message);
        }
    };

    /**
     * Opens the mutual friends list for the row's parent card id; rows without one do nothing.
     */
    @Override
    public void onMutualClicked(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);

        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        if (!TextUtils.isEmpty(parentCardId)) {
            Intent intent = new Intent(activity, ActivityMutualFriendsList.class);
            intent.putExtra("userparentcardid", parentCardId);
            startActivity(intent);
        }
    }

    /**
     * The valid, invalid and total count labels switch the filter and reload the local list;
     * clearing the text lets searchWatcher reload it.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.validCount:
                searchEditText.setHint(getString(R.string.hint_search_valid_referral_users));
                setFilterType(1);
                loadLocalReferrals();
                break;
            case R.id.invalidCount:
                searchEditText.setHint(getString(R.string.hint_search_invalid_referral_users));
                setFilterType(2);
                loadLocalReferrals();
                break;
            case R.id.totalCount:
                searchEditText.setHint(getString(R.string.hint_search_all_referral_users));
                setFilterType(0);
                loadLocalReferrals();
                break;
            case R.id.imageview_user_referrals_clear_search:
                searchEditText.setText("");
                break;
            case R.id.imageview_user_referrals_filter:
                showFilterMenu(view);
                break;

        }
    }

    /**
     * The popup marks the active filter by tinting its title with colorPrimaryDark.
     */
    private void showFilterMenu(View view) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.inflate(R.menu.menu_referral_users_filter);
        switch (getFilterType()) {
            case 0:
                MenuItem itemAll = popup.getMenu().findItem(R.id.menu_all_referral_users);
                SpannableString s = new SpannableString(itemAll.getTitle());
                s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimaryDark)), 0, s.length(), 0);
                itemAll.setTitle(s);
                break;
            case 1:
                MenuItem itemValid = popup.getMenu().findItem(R.id.menu_valid_referral_users);
                s = new SpannableString(itemValid.getTitle());
                s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimaryDark)), 0, s.length(), 0);
                itemValid.setTitle(s);
                break;
            case 2:
                MenuItem itemInvalid = popup.getMenu().findItem(R.id.menu_invalid_referral_users);
                s = new SpannableString(itemInvalid.getTitle());
                s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimaryDark)), 0, s.length(), 0);
                itemInvalid.setTitle(s);
                break;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // The watcher is detached while the text is cleared so clearing does not trigger a
                // reload of its own; the single loadLocalReferrals below then uses the new filter.
                searchEditText.removeTextChangedListener(searchWatcher);
                searchEditText.setText("");
                clearSearchButton.setVisibility(View.GONE);
                searchEditText.addTextChangedListener(searchWatcher);
                switch (id) {
                    case R.id.menu_all_referral_users:
                        searchEditText.setHint(getString(R.string.hint_search_all_referral_users));
                        setFilterType(0);
                        break;
                    case R.id.menu_invalid_referral_users:
                        searchEditText.setHint(getString(R.string.hint_search_invalid_referral_users));
                        setFilterType(2);
                        break;
                    case R.id.menu_valid_referral_users:
                        searchEditText.setHint(getString(R.string.hint_search_valid_referral_users));
                        setFilterType(1);
                        break;
                }
                loadLocalReferrals();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Appends the matching count to the hint, for example "(8)" for all referrals when the total
     * is 8. Any other filter value leaves the hint unchanged.
     */
    private void updateSearchHint() {
        switch (getFilterType()) {
            case 0:
                searchEditText.setHint(getString(R.string.hint_search_all_referral_users) + " (" + totalCount + ")");
                break;
            case 1:
                searchEditText.setHint(getString(R.string.hint_search_valid_referral_users) + " (" + validCount + ")");
                break;
            case 2:
                searchEditText.setHint(getString(R.string.hint_search_invalid_referral_users) + " (" + invalidCount + ")");
        }
    }

    /**
     * Any earlier search is cancelled first. A non-empty server result is cached through
     * AddReferralUsersTask, which ends in a local search. Every other outcome, including offline,
     * shows local matches right away.
     */
    private void searchReferrals(final String searchValue) {
        if (app.isNetworkAvailable()) {
            if (searchCall != null) {
                searchCall.cancel();
            }
            searchCall = app.getApiService().getMyReferralsSearch(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getmyreferralslistsearch",
                    buildSearchBody(searchValue),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""));
            searchCall.enqueue(new Callback<CardsEnvelopeResponse>() {
                @Override
                public void onResponse(Call<CardsEnvelopeResponse> call, Response<CardsEnvelopeResponse> response) {
                    if (activity == null) {
                        return;
                    }

                    CardsEnvelopeResponse envelopeResponse = response.body();
                    if (response.isSuccessful() && envelopeResponse != null) {
                        if (!TextUtils.isEmpty(envelopeResponse.getResultFlag()) && envelopeResponse.getResultFlag().equals("1")) {
                            if (envelopeResponse.getData() != null) {
                                if (envelopeResponse.getData().getCards() != null && envelopeResponse.getData().getCards().size() > 0) {
                                    // Caching runs in the background, then syncParentCards(0) ends
                                    // in showSearchResults with the text in the box at that time.
                                    new AddReferralUsersTask(ActivityTotalReferralUsers.this, envelopeResponse.getData().getCards()).execute();
                                } else {
                                    showSearchResults(searchValue);
                                }
                            } else {
                                showSearchResults(searchValue);
                            }
                        } else {
                            showSearchResults(searchValue);
                        }
                    } else {
                        showSearchResults(searchValue);
                    }
                }

                @Override
                public void onFailure(Call<CardsEnvelopeResponse> call, Throwable t) {
                    if (activity == null) {
                        return;
                    }
                    showSearchResults(searchValue);
                }
            });
        } else {
            showSearchResults(searchValue);
        }
    }

    /**
     * Builds {"searchstring":"abc"} for the query "abc"; a JSONException is only printed.
     */
    private String buildSearchBody(String searchValue) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("searchstring", searchValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Queries the local repository for the search value. On a match the new cursor replaces the
     * old one, which is closed here.
     */
    private void showSearchResults(String searchValue) {
        Cursor cursor = ReferralUserRepository.getInstance().getContactCards(searchValue);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.getCount() > 0) {
                Cursor old = adapter.swapCursor(cursor);
                if (old != null) {
                    old.close();
                }
            }
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            // No match shows a message with the query in quotes, for example the first string,
            // then "abc", then the second string.
            noRecordText.setVisibility(View.VISIBLE);
            noRecordText.setText(getString(R.string.message_no_search_found_1) + " \""
                    + searchValue + "\" " + getString(R.string.message_no_search_found_2));
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the filtered cursor off the main thread. The weak reference lets a destroyed activity
     * be collected; a missing activity or a null cursor means nothing is shown.
     */
    private static class LoadReferralCursorTask extends AsyncTask<Void, Void, Cursor> {
        private WeakReference<ActivityTotalReferralUsers> activityRef;

        LoadReferralCursorTask(ActivityTotalReferralUsers activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            Cursor cursor = null;
            if (activityRef.get() != null) {
                cursor = ReferralUserRepository.getInstance().getReferralContacts(activityRef.get().getFilterType());
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            if (activityRef.get() != null && cursor != null) {
                activityRef.get().showReferralCursor(cursor);
            }
        }
    }

    /**
     * Saves search results off the main thread, then, if the activity is still alive, runs
     * syncParentCards(0) on the main thread so the sync ends in search results.
     */
    private static class AddReferralUsersTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<ActivityTotalReferralUsers> activityRef;
        private List<CardListResponse2.CardSummary> cards;

        AddReferralUsersTask(ActivityTotalReferralUsers activity, List<CardListResponse2.CardSummary> myCards) {
            activityRef = new WeakReference<>(activity);
            cards = myCards;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (activityRef.get() != null) {
                activityRef.get().cacheReferralUsers(cards);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (activityRef.get() != null) {
                activityRef.get().syncParentCards(0);
            }
        }
    }

    private int getFilterType() {
        return filterType;
    }

    private void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    /**
     * Requests the invalid-referral message when online; offline nothing is requested and no
     * dialog appears.
     */
    private void fetchInvalidMessages() {
        if (app.isNetworkAvailable()) {
            Call<ContactResponse> messagesCall = app.getApiService().getMessages(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getmessages",
                    buildMessageBody(),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""));
            messagesCall.enqueue(messagesCallback);
        }
    }

    /**
     * Builds {"type":"Invalidmessage"}; a JSONException is only printed.
     */
    private String buildMessageBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "Invalidmessage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Shows the dialog only for a successful response with flag "1" and a non-empty message;
     * failures are ignored.
     */
    private final Callback<ContactResponse> messagesCallback = new Callback<ContactResponse>() {
        @Override
        public void onResponse(Call<ContactResponse> call, Response<ContactResponse> response) {
            if (activity == null) {
                return;
            }
            ContactResponse contactResponse = response.body();
            if (response.isSuccessful() && contactResponse != null) {
                if (contactResponse.getMessageData() != null && !TextUtils.isEmpty(contactResponse.getMessageData().getMessage()) && contactResponse.getResultFlag().equals("1")) {
                    showInvalidReferralDialog(contactResponse.getMessageData().getMessage());
                }
            }
        }

        @Override
        public void onFailure(Call<ContactResponse> call, Throwable t) {
        }
    };

    /**
     * Skips a finishing activity so no dialog window is added while it closes. Any earlier dialog
     * is closed before this one is built.
     */
    private void showInvalidReferralDialog(String message) {
        if (isFinishing()) {
            return;
        }
        if (referralDialog != null && referralDialog.isShowing()) {
            referralDialog.dismiss();
        }
        referralDialog = new Dialog(this);
        referralDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the rating dialog layout with the yes button and rating bar hidden, leaving one
        // OK button. The dialog is not cancellable, so OK is the only way to close it.
        referralDialog.setContentView(R.layout.dialog_rate_deal);
        referralDialog.setCancelable(false);
        TextView txtExit = (TextView) referralDialog.findViewById(R.id.textview_exitapp_exit);
        TextView txtConfirm = (TextView) referralDialog.findViewById(R.id.textview_exitapp_confirm);
        Button btnNo = (Button) referralDialog.findViewById(R.id.button_exitapp_no);
        referralDialog.findViewById(R.id.button_exitapp_yes).setVisibility(View.GONE);
        referralDialog.findViewById(R.id.button_exitapp_no).setVisibility(View.VISIBLE);
        referralDialog.findViewById(R.id.ratingBar).setVisibility(View.GONE);
        txtExit.setText(getString(R.string.invalid_referral_users));
        txtConfirm.setText(message);
        btnNo.setText(getString(R.string.message_ok));
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                referralDialog.dismiss();
            }
        });
        referralDialog.show();
    }
}
