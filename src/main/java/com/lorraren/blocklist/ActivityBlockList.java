/*
 * Shows the user's blocked contacts in a searchable, pull-to-refresh list and lets the user
 * unblock an entry or open its mutual friends. Full lists are read off the main thread by
 * CursorLoadTask from BlockListManager and handed to onCursorLoaded, and a local contacts-update
 * broadcast starts the same load. Typed or spoken search text is cleaned by a TextWatcher and
 * queried against the database once it reaches three characters, while an empty box reloads the
 * whole list. Unblocking a card calls the API, then a background thread updates local block data
 * and the UI thread refreshes the list, the stored counters and the app broadcasts. The shared
 * flags requestInFlight and pullRefreshing decide which loading indicator hideLoading clears and
 * whether a pull refresh may start.
 */
package com.lorraren.blocklist;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.listeners.BlockResultCallback;
import com.lorraren.followingsfollowers.FollowingDao;
import com.lorraren.groups.corporatecard.CorporateGroupStore;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.pojo.MessageResponse3;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.Logger;
import com.lorraren.utils.SwipeFastScrollRecyclerview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own app bar offset listener, which toggles the swipe refresh, and as the adapter's
 * unblock and mutual-friends click handler.
 */
public class ActivityBlockList extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener, BlockListAdapter.OnBlockClickListener, BlockListAdapter.OnMutualClickListener {

    private Context context;
    private MyApplication app;
    private SharedPreferences prefs;

    private CoordinatorLayout coordinatorLayout;
    private ProgressBar progressBar;
    private SwipeFastScrollRecyclerview recyclerView;
    private RelativeLayout blockedLayout;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayoutManager layoutManager;

    private EditText searchEdit;
    private BlockListAdapter adapter;
    private TextView noRecordText;
    private ImageView clearSearchButton;
    private RelativeLayout recyclerContainer;
    private AppBarLayout appBarLayout;
    private ImageView voiceButton;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written by the global layout listener on every layout pass and read by the clear-search
     * handler to decide whether the keyboard must be toggled open.
     */
    private boolean keyboardVisible = true;
    /**
     * Set only by unblockCard and cleared only by hideLoading; while true, a second unblock
     * request and a pull refresh are both refused.
     */
    private boolean requestInFlight = false;
    /**
     * True when the current load came from the swipe gesture: hideLoading then stops the swipe
     * spinner instead of hiding the progress bar, and onCursorLoaded clears the search box.
     */
    private boolean pullRefreshing = false;
    /**
     * Set in onResume and cleared in onPause and onDestroy; onCursorLoaded drops any cursor that
     * arrives while it is false.
     */
    private boolean resumed = true; // true if the activity is in foreground

    /**
     * Static task holding the activity only through a WeakReference, so a pending load does not
     * keep the activity reachable; if the reference has been cleared, the cursor is not delivered.
     */
    private final static class CursorLoadTask extends android.os.AsyncTask<Void, Void, Cursor> {

        private WeakReference<ActivityBlockList> activityRef;

        CursorLoadTask(ActivityBlockList activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            // Runs on the AsyncTask background thread, so the block list query stays off the UI
            // thread.
            return BlockListManager.getInstance().getBlockedCursor();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            deliverResult(cursor);
        }

        /**
         * Runs on the main thread from onPostExecute, so onCursorLoaded may touch views directly.
         */
        protected void deliverResult(Cursor cursor) {
            if (activityRef.get() != null) {
                activityRef.get().onCursorLoaded(cursor);
            }
        }

    }

    /**
     * Reloads the whole list whenever the contacts-update broadcast arrives; it is registered in
     * onCreate and unregistered in onDestroy, so it covers the activity's full lifetime, including
     * paused periods.
     */
    private final BroadcastReceiver contactsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update contacts cursor
            new CursorLoadTask(ActivityBlockList.this).execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_list);
        // Clears the window background so only the layout's own backgrounds are drawn.
        getWindow().setBackgroundDrawable(null);

        app = (MyApplication)getApplicationContext();
        context = this;

        // Order matters: setupToolbar and setupListeners use views and the context assigned before
        // this point, and the receiver needs app, which is set above.
        initViews();
        setupToolbar();
        setupListeners();
        registerContactsReceiver();
        // First load of the block list; its result reaches the screen through onCursorLoaded.
        new CursorLoadTask(this).execute();
    }

    private void registerContactsReceiver() {
        // Keeps the application-wide broadcast manager in a field so unregisterContactsReceiver
        // removes the receiver from the same instance.
        localBroadcastManager = app.getBroadcastManager();
        localBroadcastManager.registerReceiver(contactsUpdateReceiver,
                new IntentFilter(getString(R.string.broadcastUpdateContacts)));
    }

    private void unregisterContactsReceiver() {
        // The null check covers an activity destroyed before registerContactsReceiver ran.
        if(localBroadcastManager != null) localBroadcastManager.unregisterReceiver(contactsUpdateReceiver);
    }

    private void initViews() {
        coordinatorLayout = findViewById(R.id.coordinator_block_list);
        blockedLayout = findViewById(R.id.relative_main_blocked);
        recyclerView = findViewById(R.id.recyclerview_block_list);
        swipeRefresh = findViewById(R.id.swipe_block_list);
        appBarLayout = findViewById(R.id.app_bar_layout_block_list);

        searchEdit = findViewById(R.id.edittext_block_list_search);
        // Applies an AppUtils input filter that limits which characters can be typed into the
        // search box.
        searchEdit.setFilters(new InputFilter[] {AppUtils.symbolTextFilterAlt});
        progressBar = findViewById(R.id.progress_block_list);
        noRecordText = findViewById(R.id.textview_block_list_no_record);
        clearSearchButton = findViewById(R.id.imageview_block_list_clear_search);
        recyclerContainer = findViewById(R.id.relative_recycler_view);

        // Recycler view
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two,
                R.color.swipe_three, R.color.swipe_four);

        recyclerView.setBubbleColor(ContextCompat.getColor(context, R.color.colorPrimary));
        recyclerView.setBubbleTextColor(ContextCompat.getColor(context, android.R.color.white));
        recyclerView.setHandleColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // These preferences hold the blocked and following counters written here and the device
        // credentials sent with the unblock request.
        prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        adapter = new BlockListAdapter(context);
        recyclerView.setAdapter(adapter);
        // Routes the adapter's row taps back to onBlockClick and onMutualClick.
        registerAdapterListeners();

        voiceButton = findViewById(R.id.imageview_block_voice);
        voiceButton.setOnClickListener(voiceClickListener);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.appbar_block_list);
        toolbar.setTitle(getString(R.string.menu_block_list));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the up arrow is only enabled when an action bar
        // exists.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home arrow behaves exactly like the system back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupListeners() {
        swipeRefresh.setOnRefreshListener(refreshListener);
        recyclerView.addOnScrollListener(scrollListener);
        clearSearchButton.setOnClickListener(clearSearchListener);
        searchEdit.setOnEditorActionListener(searchActionListener);
        searchEdit.addTextChangedListener(searchTextWatcher);

        // Compares the root view height with the visible window frame, so any large gap is read as
        // the soft keyboard; for example, a root height of 1920 with a visible frame of 1100 gives
        // a difference of 820, which exceeds 100 and sets keyboardVisible.
        blockedLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                blockedLayout.getWindowVisibleDisplayFrame(r);
                int heightDiff = blockedLayout.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }
            }
        });
    }

    private void hideLoading() {
        // Always releases the unblock guard; only the indicator matching the current load type is
        // hidden.
        requestInFlight = false;
        if(!pullRefreshing) {
            progressBar.setVisibility(View.GONE);
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // A vertical offset of 0 means the app bar is fully expanded, so a downward drag is only
        // taken as a refresh when the bar is not collapsed.
        swipeRefresh.setEnabled(verticalOffset == 0);
    }

    @Override
    public void onMutualClick(int position) {
        // Reads the tapped row from the adapter cursor. The parent card id takes priority;
        // otherwise the phone number and name are passed with isNumber set. A row with neither
        // value does nothing.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        String countryCode_number = cursor.getString(cursor.getColumnIndex("number"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        if(!TextUtils.isEmpty(parentCardId)) {
            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
            intent.putExtra("userparentcardid", parentCardId);
            startActivity(intent);
        } else if(!TextUtils.isEmpty(countryCode_number)) {
            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
            intent.putExtra("number", countryCode_number);
            intent.putExtra("isNumber", true);
            intent.putExtra("name", name);
            startActivity(intent);
        }
    }

    /**
     * After a pull refresh the search box is emptied, because the fresh cursor holds the full list
     * and not the filtered one.
     */
    private void onCursorLoaded(Cursor cursor) {
        if(pullRefreshing) {
            // The watcher is detached while the text is cleared so that clearing does not run
            // afterTextChanged and start yet another load.
            searchEdit.removeTextChangedListener(searchTextWatcher);
            searchEdit.setText("");
            clearSearchButton.setVisibility(View.GONE);
            searchEdit.addTextChangedListener(searchTextWatcher);
        }
        if(resumed) {
            // Activity is in foreground
            showCursorResults(cursor);
        }
    }

    private void showCursorResults(Cursor cursor) {
        // A null cursor and an empty cursor both lead to the empty-state branch, which also stores
        // a blocked counter of 0.
        if(cursor != null && cursor.getCount() > 0) {
            adapter.swapCursor(cursor);
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerContainer.setVisibility(View.VISIBLE);
            // The hint shows the total count; for example, five blocked rows give the menu_contact
            // text followed by " (5)".
            String txt = context.getResources().getString(R.string.menu_contact)
                    + " (" + cursor.getCount() + ")";
            searchEdit.setHint(txt);
            // Persists the row count under prefBlockedCounter so it matches what the list shows.
            prefs.edit().putInt(context.getResources().getString(R.string.prefBlockedCounter),
                    cursor.getCount()).apply();
        } else {
            // No blocked contacts
            recyclerView.setVisibility(View.GONE);
            recyclerContainer.setVisibility(View.GONE);
            noRecordText.setText(getString(R.string.message_no_block_contacts));
            searchEdit.setHint(context.getResources().getString(R.string.menu_contact));
            noRecordText.setVisibility(View.VISIBLE);
            prefs.edit().putInt(context.getResources().getString(R.string.prefBlockedCounter), 0).apply();
        }
        // Runs after either branch so the spinner or progress bar is always cleared once results
        // are shown.
        hideLoading();
    }

    private final View.OnClickListener clearSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is only ever attached to clearSearchButton; the identity check keeps it
            // tied to that view.
            if(v == clearSearchButton) {
                searchEdit.setText("");
                searchEdit.requestFocus();
                // Show the keyboard if it is not visible yet
                if(!keyboardVisible) {
                    AppUtils.toggleKeyboard(ActivityBlockList.this);
                }
                // Reloads the full, unfiltered list after the search text is cleared.
                new CursorLoadTask(ActivityBlockList.this).execute();
            }
        }
    };

    /**
     * Register on block/unblock listener
     */
    private void registerAdapterListeners() {
        adapter.setBlockListener(this);
        adapter.setMutualListener(this);
    }

    /**
     * Hides the keyboard, then reads the tapped row. Rows with a parent card id are unblocked
     * through unblockCard in this class; others go to AppUtils.blockOrUnblockContact with the card
     * id when present, or else with the phone number, and report back through blockCallback.
     */
    @Override
    public void onBlockClick(int position) {
        AppUtils.hideKeyboard(this);
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        if(!TextUtils.isEmpty(parentCardId)) {
            unblockCard(parentCardId);
        } else {
            String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
            String countryCode_number = cursor.getString(cursor.getColumnIndex("number"));
            AppUtils appUtils = new AppUtils();
            if (!TextUtils.isEmpty(cardId)) {
                appUtils.blockOrUnblockContact(ActivityBlockList.this, "",
                        cardId, blockCallback, null, progressBar,
                        "", false);
            } else {
                appUtils.blockOrUnblockContact(ActivityBlockList.this, countryCode_number,
                        "", blockCallback, null, progressBar,
                        "", false);
            }
        }
    }

    /**
     * Builds a one-field JSON body such as {"cardid":"42"}; on a JSONException it logs the error
     * and returns an empty string, which is then sent as the parameter.
     */
    private String buildCardIdParams(String cardId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cardid", cardId);
            return jsonObject.toString();
        } catch (JSONException e) {
            Logger.logError(getClass().getSimpleName() + " getParentCardIdParams", e.toString());
            return "";
        }
    }

    /**
     * Proceeds only when the network is available and no request is in flight; when either check
     * fails, the no-connection dialog is shown. It shows the progress bar instead of the swipe
     * spinner.
     */
    private void unblockCard(final String cardId) {
        if(app.isNetworkAvailable() && !requestInFlight) {
            requestInFlight = true;
            progressBar.setVisibility(View.VISIBLE);
            // Forces hideLoading to target the progress bar, even if a pull refresh had set the
            // flag earlier.
            pullRefreshing = false;

            // Device id, app id and token come from preferences and default to empty strings when
            // they were never stored.
            Call<MessageResponse3> call = app.getApiService().setBlock(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "unblockcard", buildCardIdParams(cardId),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")
            );

            call.enqueue(new Callback<MessageResponse3>() {
                @Override
                public void onResponse(Call<MessageResponse3> call, Response<MessageResponse3> response) {

                    // Skips all UI work if the context reference is gone by the time the callback
                    // runs.
                    if (context == null) {
                        return;
                    }

                    MessageResponse3 messageResponse = response.body();
                    if (response.isSuccessful() && messageResponse != null) {
                        // Successfully retrieved data
                        if (!TextUtils.isEmpty(messageResponse.getResultFlag()) && messageResponse.getResultFlag().equals("1")) {
                            if(messageResponse.getMessageData() != null && !TextUtils.isEmpty(messageResponse.getMessageData().getMessage())) {
                                AppUtils.showToast(ActivityBlockList.this, messageResponse.getMessageData().getMessage());
                            }
                            // Local block data is changed on a plain background thread, and the
                            // view updates are then posted back with runOnUiThread, because views
                            // may only be touched on the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Every phone number stored for the card is removed from the
                                    // block list first, then the card id itself, so no
                                    // number-based entry for that card is left.
                                    List<String> phones = MyApplication.getDatabase().getNumbersForCard(cardId);
                                    for (int i = 0; i < phones.size(); i++) {
                                        BlockListManager.getInstance().removeBlocked(phones.get(i));
                                    }
                                    BlockListManager.getInstance().removeBlocked(cardId);
                                    // Refreshes the stored company data for this member now that
                                    // the card is unblocked.
                                    CorporateGroupStore.getInstance().updateCompaniesOfMember(cardId);
                                    final Cursor cursor = BlockListManager.getInstance().getBlockedCursor();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Follows the same rules as showCursorResults: show
                                            // and count the rows, or show the empty message and
                                            // store 0. It also clears the search box, so the list
                                            // shown is the full one.
                                            if (cursor != null && cursor.getCount() > 0) {
                                                noRecordText.setVisibility(View.GONE);
                                                recyclerView.setVisibility(View.VISIBLE);
                                                adapter.swapCursor(cursor);
                                                searchEdit.setText("");
                                                String txt = context.getResources().getString(R.string.menu_contact) + " (" + cursor.getCount() + ")";
                                                searchEdit.setHint(txt);
                                                prefs.edit().putInt(context.getResources().getString(R.string.prefBlockedCounter), cursor.getCount()).apply();
                                            } else {
                                                // No more blocked contacts
                                                searchEdit.setHint(context.getResources().getString(R.string.menu_contact));
                                                recyclerView.setVisibility(View.GONE);
                                                noRecordText.setText(getString(R.string.message_no_block_contacts));
                                                noRecordText.setVisibility(View.VISIBLE);
                                                prefs.edit().putInt(context.getResources().getString(R.string.prefBlockedCounter), 0).apply();
                                            }
                                            // These broadcasts, along with the AppUtils helpers
                                            // below, let other screens react to the unblock and
                                            // refresh their menus and lists.
                                            app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUnBlocked)));
                                            app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateMenuItem)));
                                            updateFollowingCounter();
                                            AppUtils.sendBlockUnblockBroadcast(ActivityBlockList.this);
                                            AppUtils.sendRefreshBroadcasts(ActivityBlockList.this);
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            if(messageResponse.getMessageData() != null && !TextUtils.isEmpty(messageResponse.getMessageData().getMessage())) {
                                AppUtils.showToast(ActivityBlockList.this, messageResponse.getMessageData().getMessage());
                            } else {
                                AppUtils.showSnackBar(coordinatorLayout, getString(R.string.message_something_wrong));
                            }
                        }
                        // Runs as soon as the background thread is started, so the progress bar is
                        // hidden and the guard released before the local update has finished.
                        hideLoading();
                    } else {
                        AppUtils.showSnackBar(coordinatorLayout, getString(R.string.message_something_wrong));
                        hideLoading();
                    }
                }

                @Override
                public void onFailure(Call<MessageResponse3> call, Throwable t) {
                    if (context == null) {
                        return;
                    }
                    hideLoading();
                    AppUtils.showSnackBar(coordinatorLayout, getString(R.string.message_something_wrong));
                }
            });
        } else {
            app.showNoConnectionDialog(context);
        }
    }


    /**
     * Queries block list with provided query string
     *
     * @param query string to return matching contact list
     */
    private void searchContacts(String query) {
        // Queries the blocked contacts in the local database directly on the calling thread, the
        // UI thread here.
        Cursor matchedCursor = MyApplication.getDatabase().searchBlockedContacts(query);
        if(matchedCursor != null && matchedCursor.getCount() > 0) {
            // The cursor replaced by the swap is closed here, since the adapter no longer uses it.
            Cursor old = adapter.swapCursor(matchedCursor);
            if (old != null) {
                old.close();
            }
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            // The empty-result message embeds the query in quotes between two string resources.
            noRecordText.setText(getString(R.string.message_no_search_found_1) + " \"" +
                    query + "\" " + getString(R.string.message_no_search_found_2));
            noRecordText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Recounts the followed contacts, stores the count, or 0 when the cursor is null or empty, and
     * broadcasts a menu update so the shown counter follows.
     */
    private void updateFollowingCounter() {
        Cursor cursor = FollowingDao.getInstance().getFollowingCursor();
        if(cursor != null && cursor.getCount() > 0) {
            prefs.edit().putInt(context.getResources().getString(R.string.pref_following_counter),
                    cursor.getCount()).apply();
        } else {
            prefs.edit().putInt(context.getResources().getString(R.string.pref_following_counter), 0).apply();
        }
        app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateMenuItem)));
    }

    /**
     * Unregisters the contacts receiver and marks the activity as not in foreground.
     */
    @Override
    protected void onDestroy() {
        unregisterContactsReceiver();
        // Marks the activity as not in the foreground so that a load finishing after destruction
        // is not shown.
        resumed = false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The offset listener is attached only while the activity is resumed and removed again in
        // onPause.
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A pull refresh is ignored while an unblock request is in flight, so the two loads
            // never overlap.
            if(!requestInFlight) {
                // Not a block/unblock refresh
                pullRefreshing = true;
                new CursorLoadTask(ActivityBlockList.this).execute();
            }
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Starting a drag hides the keyboard.
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                AppUtils.hideKeyboard(ActivityBlockList.this);
            }

            // Pull to refresh is allowed only when the first row is fully visible, that is, when
            // the list is at its top.
            if(layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                swipeRefresh.setEnabled(true);
            } else {
                swipeRefresh.setEnabled(false);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Fast scroll stays off while row 0 or 1 is the first fully visible row, so the
            // fast-scroll handle only appears once the list has scrolled past its first rows.
            if(layoutManager.findFirstCompletelyVisibleItemPosition() < 2) {
                ActivityBlockList.this.recyclerView.setFastScrollEnabled(false);
            } else {
                ActivityBlockList.this.recyclerView.setFastScrollEnabled(true);
            }
        }
    };

    private final TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // Handles only the keyboard search action: non-blank text is searched at once,
            // whatever its length, and blank text reloads the full list. Any other action is left
            // to the system by returning false.
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                if(!TextUtils.isEmpty(textView.getText().toString().trim())) {
                    searchContacts(textView.getText().toString().trim());
                } else {
                    new CursorLoadTask(ActivityBlockList.this).execute();
                }
                return true;
            }
            return false;
        }
    };

    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Collapses runs of whitespace to single spaces and removes quote characters before
            // matching. For example, "  o'brien " becomes "obrien" after trimming, six characters,
            // and is searched; "ab" only shows the clear button; a box of spaces becomes " ",
            // shows the clear button, and searches nothing after trimming.
            String searchString = searchEdit.getText().toString().replaceAll("\\s+"," ");
            searchString = searchString.replaceAll("\"", "");
            searchString = searchString.replaceAll("'", "");
            searchString = searchString.replaceAll("-:;", "");
            if(searchString.length() > 0) {
                searchString = searchString.trim();
                clearSearchButton.setVisibility(View.VISIBLE);
                if(searchString.trim().length() >= 3) {
                    searchContacts(searchString);
                }
            } else {
                clearSearchButton.setVisibility(View.GONE);
                // An empty box reloads the full list, so deleting the search text restores all
                // rows.
                new CursorLoadTask(ActivityBlockList.this).execute();
            }
        }
    };

    private final View.OnClickListener voiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == voiceButton) {
                startVoiceSearch();
            }
        }
    };

    /**
     * Result handler for AppUtils block and unblock requests; it hides the progress bar and shows
     * the message unless the activity is finishing.
     */
    private BlockResultCallback blockCallback = new BlockResultCallback() {
        @Override
        public void onSuccess(String message) {
            if (!ActivityBlockList.this.isFinishing()) {
                progressBar.setVisibility(View.GONE);
                AppUtils.showToast(ActivityBlockList.this, message);
            }
        }

        @Override
        public void onFailure(String message) {
            if (!ActivityBlockList.this.isFinishing()) {
                progressBar.setVisibility(View.GONE);
                AppUtils.showToast(ActivityBlockList.this, message);
            }
        }
    };


    private void startVoiceSearch() {
        // Asks the system speech recognizer for free-form text using the web-search language
        // model.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        try {
            // The same request code is matched in onActivityResult. When no recognizer app is
            // installed, the exception is only logged and nothing else happens.
            startActivityForResult(intent, 3211);
        } catch (ActivityNotFoundException e) {
            Log.e("FragmentFollowing", "Not found excpetion onKeyDown: " + e);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3211) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                ArrayList<String> voiceRecognitionResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // The first entry of the result list is used. Setting it into the search box
                // triggers the TextWatcher, which searches when the text has three or more
                // characters; the cursor is placed at the end of the text.
                String recognizedText = voiceRecognitionResults.get(0);
                searchEdit.setText(recognizedText);
                searchEdit.setSelection(recognizedText.length());
                searchEdit.requestFocus();
            }
        }
    }
}
