/*
 * Shows a contact search screen whose results come from the app database and are displayed through
 * a ContactsCursorAdapter. Typing (after cleanup), the keyboard search key, pull-to-refresh, the
 * clear and voice buttons and data-change broadcasts all lead to runSearch, which cancels the
 * running SearchTask and starts a new one off the main thread. Each finished task hands its cursor
 * to onResultsLoaded and showResults, which fill the list or show a hint or no-result text.
 * Launched through launchCorporate, the screen searches one company and office, for current or
 * former staff; otherwise it merges name, number and field matches. Row taps return through
 * adapterListener, which reads the adapter's cursor at the tapped position to open details, call,
 * message, invite, block, report or delete, with network replies closing the shared loading
 * indicator in hideLoading.
 */
package com.lorraren.search;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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
import android.database.MergeCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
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
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.contactsselected.CardSelectedManager;
import com.lorraren.groups.corporatecard.CorporateGroupStore;
import com.lorraren.homelisting.ContactListQuery;
import com.lorraren.listeners.BlockResultCallback;
import com.lorraren.listeners.CardActionListener;
import com.lorraren.listeners.DeleteCardListener;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.nativecard.NativeCardStore;
import com.lorraren.pojo.WhatsAppResponse;
import com.lorraren.syncadapter.InvitedContactStore;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.BottomDeleteDialog;
import com.lorraren.utils.Logger;
import com.lorraren.utils.SwipeFastScrollRecyclerview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles clicks for the clear and voice buttons itself through onClick; every other listener is a
 * field created with the instance and attached in setListeners. The two local broadcast receivers
 * are registered while the views are built in onCreate and removed in onDestroy, so refreshes
 * triggered elsewhere rerun the current search only while this screen exists.
 */
public class ActivitySearch extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to this activity in onCreate; getHostActivity casts it back, so both refer to the same
     * object.
     */
    private Context context;
    private MyApplication app;
    private SwipeFastScrollRecyclerview recyclerView;
    private RelativeLayout recyclerLayout;
    private LinearLayoutManager layoutManager;
    /**
     * Built with no cursor; showResults hands it each non-empty result through changeCursor, and
     * every row action in adapterListener reads back the cursor it currently holds.
     */
    private ContactsCursorAdapter searchAdapter;
    private TextView noRecordText;
    private RelativeLayout mainLayout;
    private SwipeRefreshLayout swipeRefresh;
    private EditText searchEdit;
    /**
     * onClick tells these apart by comparing the clicked view with each field, so both must be
     * assigned before setListeners attaches the listener.
     */
    private ImageView clearButton, voiceButton;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One dialog is shared by the delete, block and toggle helpers; deleteCard replaces the
     * instance from onCreate with a fresh one, and hideLoading and onDestroy dismiss whichever
     * instance the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    /**
     * The latest task started by runSearch; runSearch cancels it before replacing it, and a task
     * cancelled before it finishes reports through onCancelled instead of onPostExecute, so its
     * cursor is closed rather than shown.
     */
    private SearchTask searchTask;

    /**
     * At 0 the runnable is queued for the next turn of the main message loop; onTextChanged
     * removes it while it is still queued, so several edits in the same turn start a single
     * search.
     */
    private final long searchDelay = 0; // milliseconds delay search
    private long lastTypedTime = 0;
    private final Handler handler = new Handler();

    private boolean isInviting = false;
    /**
     * When true, hideLoading stops the swipe spinner instead of dismissing progressDialog, and
     * onResultsLoaded hides the clear button; sendInvitation sets it back to false before its
     * request.
     */
    private boolean isRefreshing = false;

    /**
     * Set by onInviteClick just before sendInvitation and read afterwards by the payload builder,
     * the SMS fallback and invitationCallback, so it must hold the number of the invitation in
     * flight.
     */
    private String invitedNumber = "";
    /**
     * Saved by deleteCard so cardDeleteCallback.onSuccess can remove the matching local rows once
     * the server reports success.
     */
    private String deletingParentCardId = "";
    private String deletingCardId = "";
    /**
     * Kept across the runtime permission request so onRequestPermissionsResult can call or dial
     * the number chosen before the prompt appeared.
     */
    private String pendingCallNumber = "";

    /**
     * Filled in onCreate from the extras set by launchCorporate and read by SearchTask on its
     * background thread to pick the company, the office and the current or former staff query.
     */
    private String companyId = "";
    private String officeId = "";
    private boolean isExEmployeeSearch = false;
    private boolean isCorporateSearch = false;
    private boolean isAdmin = false;
    /**
     * Updated by the global layout listener in setListeners; onClick uses it to decide whether
     * clearing the field must also bring the keyboard back.
     */
    private boolean isKeyboardVisible = true;
    /**
     * Cleaned text written by afterTextChanged and read by searchRunnable when it runs, so a
     * queued search uses the text as it is at run time.
     */
    private String searchText = "";
    /**
     * Looked up from CorporateGroupStore for the company and office and handed to the adapter
     * constructor in initViews.
     */
    private String corporateFilter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        context = this;
        app = (MyApplication) getApplicationContext();
        // These preferences supply the user's own parent card id, the device identifiers for the
        // invitation request, the SMS invitation text and the flag that remembers an earlier call
        // permission request.
        prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

        // Made non-cancelable so it cannot be dismissed by the user while a request runs;
        // hideLoading or onDestroy close it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.message_deleting_card));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Get previous context data
        final Intent data = getIntent();
        // Extras are read only when the corporate flag is set; a plain launch leaves companyId and
        // officeId empty and searches all contacts.
        if (data != null) {
            if (data.getBooleanExtra("iscorporatesearch", false)) {
                isCorporateSearch = true;
                isAdmin = data.getBooleanExtra("isadmin", false);
                companyId = data.getStringExtra("companyid");
                officeId = data.getStringExtra("officeid");
                isExEmployeeSearch = data.getBooleanExtra("isexemployeesearch", false);
                // Resolved before initViews because the adapter is created there with
                // isCorporateSearch, isAdmin and this filter, and it receives them nowhere else.
                corporateFilter = CorporateGroupStore.getInstance().getCompanyPicture(companyId, officeId);
            } else {
                isCorporateSearch = false;
            }
        }
        // Order matters: initViews needs the intent fields read above, and setListeners attaches
        // to views that initViews looks up, so reversing them would attach listeners to null
        // fields.
        initViews();
        setupToolbar();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so it is closed
        // before teardown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AppUtils.hideKeyboard(this);
        // Removes both receivers registered in initViews, so a broadcast after destruction does
        // not reach refreshSearchResults and its views.
        unregisterReceivers();
        super.onDestroy();
    }

    /**
     * Opens the plain search; the intent is returned only after startActivity has used it, so
     * extras added to the returned value do not reach the new screen. The view argument is not
     * read.
     */
    public static Intent launch(Activity activity, View view) {
        Intent i = new Intent(activity, ActivitySearch.class);
        activity.startActivity(i);
        return i;
    }

    /**
     * The extra keys must match the strings onCreate reads; iscorporatesearch is set to true so
     * onCreate honours the remaining extras, and isExSearch selects former staff.
     */
    public static Intent launchCorporate(Activity activity, View view, String companyId, String officeId, boolean isAdmin, boolean isExSearch) {
        Intent i = new Intent(activity, ActivitySearch.class);
        i.putExtra("companyid", companyId);
        i.putExtra("officeid", officeId);
        i.putExtra("isadmin", isAdmin);
        i.putExtra("iscorporatesearch", true);
        i.putExtra("isexemployeesearch", isExSearch);
        activity.startActivity(i);
        return i;
    }

    /**
     * Static and holding the activity only through a WeakReference, so a query still running after
     * the screen closes does not keep the activity alive; once the reference is cleared the task
     * neither queries nor delivers anything.
     */
    private static class SearchTask extends AsyncTask {

        String query = "";
        /**
         * Built as quoted, comma-separated card ids such as 'a1','b2' from the name matches and,
         * for numeric queries, the number matches, then passed to the later database queries.
         */
        String cardIds = "";

        private WeakReference<ActivitySearch> activityRef;

        /**
         * With no query the field stays empty, so queryCursor returns null and showResults shows
         * the initial search hint.
         */
        SearchTask(ActivitySearch myActivity) {
            activityRef = new WeakReference<>(myActivity);
        }

        SearchTask(ActivitySearch myActivity, String query) {
            this.query = query;
            activityRef = new WeakReference<>(myActivity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on the background thread; queryCursor does not use the raw AsyncTask params.
            return queryCursor((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Called on the main thread, so onResult may touch the views.
            onResult((Cursor) o);
        }

        @Override
        protected void onCancelled(Object o) {
            // A cancelled task's cursor never reaches the adapter, so it is closed here to release
            // its database resources.
            if (o != null) {
                ((Cursor) o).close();
            }
        }

        /**
         * Returns null for an empty query or a collected activity. A corporate search returns one
         * cursor, and a global search returns a MergeCursor whose rows come in the order name
         * matches, number matches (for digit-only queries), then other field matches.
         */
        protected Cursor queryCursor(Void... voids) {
            // Check for null weak ref
            if (activityRef.get() == null) {
                return null;
            }

            // Held in a local strong reference so the activity cannot be collected partway through
            // the rest of this call.
            final ActivitySearch activity = activityRef.get();

            if (!TextUtils.isEmpty(query)) {
                if (activityRef.get().isCorporateSearch) {
                    if (!activity.isExEmployeeSearch) {
                        // The last argument selects current staff here and former staff in the
                        // other branch; both use the same company and office.
                        return MyApplication.getDatabase().searchCorporateContacts(query, activity.companyId,
                                activity.officeId, false);
                    } else {
                        return MyApplication.getDatabase().searchCorporateContacts(query, activity.companyId,
                                activity.officeId, true);
                    }
                } else {
                    Cursor cursorMatchingName = MyApplication.getDatabase()
                            .searchGlobalNames(query, false, activity.getString(R.string.globalsearch));
                    // Each matching card id is appended to cardIds so the following queries
                    // receive the ids already found by name.
                    if (cursorMatchingName != null && cursorMatchingName.getCount() > 0) {
                        if (cursorMatchingName.moveToFirst()) {
                            do {
                                String cardId = cursorMatchingName.getString(cursorMatchingName
                                        .getColumnIndex("cardid"));
                                if (TextUtils.isEmpty(cardIds)) {
                                    cardIds = "'" + cardId + "'";
                                } else {
                                    cardIds = cardIds + ",'" + cardId + "'";
                                }
                            } while (cursorMatchingName.moveToNext());
                        }
                    }
                    Log.e("notInText", "names => " + cardIds);

                    // The plus sign is removed only for the digit test below; searchGlobalNumbers
                    // still receives the original query. For example '+4412' becomes '4412' and
                    // counts as a number, while '44 12' keeps its space and does not.
                    String queryTemp = query.trim();
                    if (queryTemp.contains("+")) {
                        queryTemp = query.trim().replace("+", "");
                    }
                    // Only a string made entirely of digits takes this branch; letters, spaces or
                    // other symbols fall through to the name-and-fields merge.
                    if (queryTemp.matches("[0-9]+")) { // QUERY IS A NUMBER
                        String notIncludingIds = "";
                        // Receives the ids found by name, so the number query is given the name
                        // matches before its own rows are collected.
                        Cursor cursorMatchingNumber = MyApplication.getDatabase()
                                .searchGlobalNumbers(query, false, activity.getString(R.string.globalsearch)
                                        , cardIds);
                        if (cursorMatchingNumber != null && cursorMatchingNumber.getCount() > 0) {
                            if (cursorMatchingNumber.moveToFirst()) {
                                do {
                                    String cardId = cursorMatchingNumber.getString(cursorMatchingNumber
                                            .getColumnIndex("cardid"));
                                    if (TextUtils.isEmpty(notIncludingIds)) {
                                        notIncludingIds = "'" + cardId + "'";
                                    } else {
                                        notIncludingIds = notIncludingIds + ",'" + cardId + "'";
                                    }
                                } while (cursorMatchingNumber.moveToNext());
                            }
                        }
                        Log.e("notInText", "numbers => " + notIncludingIds);

                        // Joins the number matches onto the name matches so the field query
                        // receives both sets; for example 'a1' and 'b2','c3' become
                        // 'a1','b2','c3'.
                        if (!TextUtils.isEmpty(notIncludingIds)) {
                            if (!TextUtils.isEmpty(cardIds)) {
                                cardIds = cardIds + "," + notIncludingIds;
                            } else {
                                // cardIds is empty here, so this takes the number ids as they are.
                                cardIds = cardIds + "" + notIncludingIds;
                            }
                        }
                        // MergeCursor presents its cursors one after another, so name matches
                        // appear first, then number matches, then field matches.
                        MergeCursor cursor = new MergeCursor(new Cursor[]{cursorMatchingName,
                                cursorMatchingNumber, MyApplication.getDatabase().
                                searchGlobalFields(query, false, activity.getString(R.string.globalsearch),
                                        cardIds)});
                        return cursor;
                    } else { // QUERY IS NOT A NUMBER
                        // Without the number step the field query receives only the ids of the
                        // name matches.
                        MergeCursor cursor = new MergeCursor(new Cursor[]{cursorMatchingName,
                                MyApplication.getDatabase().
                                        searchGlobalFields(query, false, activity.getString(R.string.globalsearch),
                                                cardIds)});
                        return cursor;
                    }
                }
            }
            // Reached for an empty query; showResults turns the null into the initial hint rather
            // than a no-result message.
            return null;
        }

        /**
         * Delivers the cursor together with the query text so the no-result message can quote what
         * was searched; if the activity is gone nothing is shown.
         */
        protected void onResult(Cursor result) {
            super.onPostExecute(result);
            if (activityRef.get() != null) {
                activityRef.get().onResultsLoaded(result, query);
            }
        }
    }

    private final TextWatcher searchTextWatcher = new TextWatcher() {

        Pattern pattern = Pattern.compile("[^A-Za-z0-9]");

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Removes a search still queued from an earlier edit, so only the runnable posted by
            // the latest afterTextChanged survives.
            handler.removeCallbacks(searchRunnable);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Rebuilds searchText from the whole field on every change: whitespace runs become one
            // space and both kinds of quote marks are dropped before the length checks.
            searchText = searchEdit.getText().toString();
            searchText = searchText.replaceAll("\\s+", " ");
            searchText = searchText.replaceAll("\"", "");
            searchText = searchText.replaceAll("'", "");
            searchText = searchText.replaceAll("-:;", "");

            // Example: '  a' trims to 'a', shows the clear button but starts no search, leaving
            // the previous results; '   ' trims to an empty string and searchFor('') shows the
            // hint; 'ab' schedules a search.
            if (searchText.length() > 0) {
                searchText = searchText.replaceAll("\\s+", " ");
                searchText = searchText.trim();

                clearButton.setVisibility(View.VISIBLE);
                // Two characters is the minimum for a typed search; a one-character query runs
                // only from the keyboard search action or a refresh.
                if (searchText.length() >= 2) {
                    lastTypedTime = System.currentTimeMillis();
                    handler.postDelayed(searchRunnable, searchDelay);
                } else if (searchText.length() == 0) {
                    // Reached when the text held only whitespace, since the trim above can shorten
                    // it to nothing.
                    searchFor("");
                }
            } else {
                // Empty text shows the search hint
                clearButton.setVisibility(View.GONE);
                // runSearch with an empty string also cancels any task still running for the old
                // text.
                runSearch("");
            }
        }
    };

    /**
     * Reads searchText when it runs rather than when it is posted, so it searches the latest
     * cleaned text.
     */
    private final Runnable searchRunnable = new Runnable() {
        public void run() {
            runSearch("" + searchText);
        }
    };

    /**
     * Every search path ends here: typing, the keyboard action, the clear button, pull-to-refresh
     * and broadcasts. Cancelling the running task first means only the newest query can reach
     * showResults.
     */
    private void runSearch(String query) {
        if (searchTask != null && !searchTask.isCancelled()) {
            // cancel(true) also interrupts the worker thread; the task's onCancelled then closes
            // any cursor it produced.
            searchTask.cancel(true);
        }

        // An empty query yields no cursor
        if (TextUtils.isEmpty(query)) {
            searchTask = new SearchTask(this);
        } else {
            searchTask = new SearchTask(this, query);
        }

        // AsyncTask.execute runs tasks one after another on a shared background executor, so the
        // new task starts after the cancelled one has left its query.
        searchTask.execute(new Void[0]);
    }

    /**
     * Setting the text fires searchTextWatcher, which starts the search; the caret is moved to the
     * end so further typing appends.
     */
    private void setSearchText(String text) {
        searchEdit.setText(text);
        searchEdit.setSelection(text.length());
    }

    /**
     * Pull-to-refresh reruns whatever the field currently holds through refreshSearchResults.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshSearchResults();
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Starting to drag the list hides the keyboard, uncovering more rows.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                AppUtils.hideKeyboard(ActivitySearch.this);
            }

            // Pull-to-refresh is allowed only while the first row is fully visible, so an upward
            // swipe in the middle of the list scrolls instead of refreshing.
            if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                swipeRefresh.setEnabled(true);
            } else {
                swipeRefresh.setEnabled(false);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Fast scroll stays off while the first fully visible row is position 0 or 1 and turns
            // on once the list has scrolled further.
            if (layoutManager.findFirstCompletelyVisibleItemPosition() < 2) {
                ActivitySearch.this.recyclerView.setFastScrollEnabled(false);
            } else {
                ActivitySearch.this.recyclerView.setFastScrollEnabled(true);
            }
        }
    };

    /**
     * The keyboard search key searches the trimmed text at once, without the two-character minimum
     * and without the quote stripping done in afterTextChanged; for example 'a' runs a one-letter
     * search here.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                    searchFor(v.getText().toString().trim());
                } else {
                    runSearch("");
                }
                // Returning true consumes the search action; other actions return false and are
                // handled by the system.
                return true;
            }
            return false;
        }
    };

    /**
     * Receives the result of toggleBlock for rows with a parent card id; both paths close the
     * loading indicator and show the message in a snackbar.
     */
    private final CardActionListener cardActionListener = new CardActionListener() {
        @Override
        public void onSuccess(String message) {
            hideLoading();
            AppUtils.showSnackBar((AppCompatActivity) getHostActivity(), message);
        }

        @Override
        public void onFailure(String message) {
            // The reply can arrive after the screen has started finishing; then no UI is touched.
            if (isFinishing() || getHostActivity() == null) {
                return;
            }
            hideLoading();
            AppUtils.showSnackBar((AppCompatActivity) getHostActivity(), message);
        }
    };

    /**
     * Each handler moves the adapter's current cursor to the reported position before reading
     * columns, so positions must come from the cursor set by the latest showResults. Negative
     * positions are values the adapter uses instead of a row, and are handled before any cursor
     * move.
     */
    private final ContactsCursorAdapter.ContactActionListener adapterListener = new ContactsCursorAdapter.ContactActionListener() {

        @Override
        public void onItemClick(int position) {
            AppUtils.hideKeyboard(getHostActivity());
            Cursor adapterCursor = searchAdapter.getCursor();
            adapterCursor.moveToPosition(position);
            String cardId = adapterCursor.getString(adapterCursor.getColumnIndex("cardid"));
            String parentCardId = adapterCursor.getString(adapterCursor.getColumnIndex("parentcardid"));
            String number = adapterCursor.getString(adapterCursor.getColumnIndex("number"));
            // The isBlocked column must hold an integer string; rows with a value above zero are
            // ignored, so blocked contacts do not open.
            int blockStatus = Integer.parseInt(adapterCursor.getString(adapterCursor.getColumnIndex("isBlocked")));
            if (!TextUtils.isEmpty(cardId) && blockStatus <= 0) {
                // Three cases: the user's own parent card opens as MyCards, another parent card
                // opens as MyContacts with both ids, and a row with only a card id and a number
                // opens as NativeOnly; any other row does nothing.
                String myParentCardId = prefs.getString(context.getResources().getString(R.string.prefParentCardId), "");
                if (parentCardId.equalsIgnoreCase(myParentCardId)) {
                    startActivity(new Intent(getHostActivity(), ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "MyCards")
                            .putExtra("ParentCardId", parentCardId));
                } else if (!TextUtils.isEmpty(parentCardId)) {
                    startActivity(new Intent(getHostActivity(), ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "MyContacts")
                            .putExtra("ParentCardId", parentCardId)
                            .putExtra("CardId", cardId));
                } else if (TextUtils.isEmpty(parentCardId) && !TextUtils.isEmpty(cardId)
                        && !TextUtils.isEmpty(number)) {
                    startActivity(new Intent(getHostActivity(), ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "NativeOnly")
                            .putExtra("BUNDLE_KEY_NATIVE_ONLY_NUMBER", number)
                            .putExtra("CardId", cardId));
                }
            }
        }

        @Override
        public void onSpamClick(int position) {
            // Rows without a card id are ignored; the network is checked here and again in
            // handleCardAction before reportSpam runs.
            AppUtils.hideKeyboard(getHostActivity());
            Cursor adapterCursor = searchAdapter.getCursor();
            adapterCursor.moveToPosition(position);
            String cardId = adapterCursor.getString(adapterCursor.getColumnIndex("cardid"));
            if (!TextUtils.isEmpty(cardId)) {
                if (app.isNetworkAvailable()) {
                    handleCardAction(cardId);
                } else {
                    app.showNoConnectionDialog(context);
                }
            }
        }

        @Override
        public void onWhatsAppClick(int postion) {
            AppUtils.hideKeyboard(getHostActivity());
            Cursor adapterCursor = searchAdapter.getCursor();
            // -1 means the number is private and -2 that the messaging app is missing; any other
            // value is a row position.
            if (postion == -1) {
                app.showNumberPrivateMessage(context);
            } else if (postion == -2) { // Whatsapp not installed
                app.showInstallWhatsAppMessage(context);
            } else {
                adapterCursor.moveToPosition(postion);
                // callingnumber is preferred and number is the fallback; with neither, the
                // private-number message appears.
                String callingNumber = adapterCursor.getString(adapterCursor.getColumnIndex("callingnumber"));
                if (!TextUtils.isEmpty(callingNumber)) {
                    AppUtils.messageViaWhatsApp(context, callingNumber, "com.whatsapp");
                } else {
                    String am2bhNumber = adapterCursor.getString(adapterCursor.getColumnIndex("number"));
                    if (!TextUtils.isEmpty(am2bhNumber)) {
                        AppUtils.messageViaWhatsApp(context, am2bhNumber, "com.whatsapp");
                    } else {
                        app.showNumberPrivateMessage(context);
                    }
                }
            }
        }

        @Override
        public void onMessageClick(int postion) {
            AppUtils.hideKeyboard(getHostActivity());
            Cursor adapterCursor = searchAdapter.getCursor();
            // Same number choice as onWhatsAppClick, callingnumber first and then number, with an
            // empty message body.
            if (postion == -1) {
                app.showNumberPrivateMessage(context);
            } else {
                adapterCursor.moveToPosition(postion);
                String callingNumber = adapterCursor.getString(adapterCursor.getColumnIndex("callingnumber"));
                if (!TextUtils.isEmpty(callingNumber)) {
                    AppUtils.sendSms(context, callingNumber, "");
                } else {
                    String number = adapterCursor.getString(adapterCursor.getColumnIndex("number"));
                    if (!TextUtils.isEmpty(number)) {
                        AppUtils.sendSms(context, number, "");
                    } else {
                        app.showNumberPrivateMessage(context);
                    }
                }
            }
        }

        @Override
        public void onCallClick(int position) {
            AppUtils.hideKeyboard(getHostActivity());
            Cursor adapterCursor = searchAdapter.getCursor();
            if (position == -1) {
                app.showNumberPrivateMessage(context);
            } else {
                adapterCursor.moveToPosition(position);
                String cardId = adapterCursor.getString(adapterCursor.getColumnIndex("cardid"));
                String parentCardId = adapterCursor.getString(adapterCursor.getColumnIndex("parentcardid"));
                // nativeName is true when the nativeName column is empty. Rows with a native name
                // call number directly; the others prefer callingnumber and fall back to number.
                boolean nativeName = TextUtils.isEmpty(adapterCursor.getString(adapterCursor.getColumnIndex("nativeName")));
                if (!nativeName) {
                    String myfullnumber = adapterCursor.getString(adapterCursor.getColumnIndex("number"));
                    if (!TextUtils.isEmpty(myfullnumber)) {
                        callNumberWithPermission(myfullnumber);
                        // The card ids are saved right after callNumberWithPermission returns,
                        // whether it placed the call or only started the permission request.
                        AppUtils.saveCallCardIds(context, cardId, parentCardId);
                    } else {
                        app.showNumberPrivateMessage(context);
                    }
                } else {
                    String callingNumber = adapterCursor.getString(adapterCursor.getColumnIndex("callingnumber"));
                    if (!TextUtils.isEmpty(callingNumber)) {
                        callNumberWithPermission(callingNumber);
                        AppUtils.saveCallCardIds(context, cardId, parentCardId);
                    } else {
                        String number = adapterCursor.getString(adapterCursor.getColumnIndex("number"));
                        if (!TextUtils.isEmpty(number)) {
                            callNumberWithPermission(number);
                            AppUtils.saveCallCardIds(context, cardId, parentCardId);
                        } else {
                            app.showNumberPrivateMessage(context);
                        }
                    }
                }
            }
        }

        @Override
        public void onInviteClick(int position) {
            AppUtils.hideKeyboard(getHostActivity());
            // Here -1 means the contact's email is private.
            if (position == -1) {
                app.showPrivateEmailMessage(context);
            } else {
                Cursor adapterCursor = searchAdapter.getCursor();
                adapterCursor.moveToPosition(position);
                String parentCardId = adapterCursor.getString(adapterCursor
                        .getColumnIndex("parentcardid"));
                // Rows with a parent card are invited by email; rows without one are invited by
                // phone number through sendInvitation.
                if (!TextUtils.isEmpty(parentCardId)) {
                    String myEmail = adapterCursor.getString(adapterCursor.getColumnIndex("email"));
                    if (!TextUtils.isEmpty(myEmail)) {
                        AppUtils.sendEmail(context, new String[]{myEmail}, "", "");
                    } else {
                        app.showPrivateEmailMessage(context);
                    }
                } else {
                    final String number = adapterCursor.getString(adapterCursor.getColumnIndex("number"));

                    final String isInviteSent = adapterCursor.getString(adapterCursor.getColumnIndex("isInvited"));
                    // An empty isInvited value does nothing; 'true' in any case shows the
                    // already-invited message, and anything else sends an invitation if the row
                    // has a number.
                    if (!TextUtils.isEmpty(isInviteSent)) {
                        if (isInviteSent.equalsIgnoreCase("true")) {
                            AppUtils.showSnackBar((AppCompatActivity) getHostActivity(),
                                    getString(R.string.message_already_invited_contact));
                        } else {
                            if (!TextUtils.isEmpty(number)) {
                                invitedNumber = number;
                                sendInvitation();
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onDeleteClick(int position) {
            AppUtils.hideKeyboard(getHostActivity());
            // The card id is read here, at tap time, and the confirm listener uses that value.
            final Cursor adapterCursor = searchAdapter.getCursor();
            adapterCursor.moveToPosition(position);
            String parentCardId = adapterCursor.getString(adapterCursor.getColumnIndex("parentcardid"));
            final String cardId = adapterCursor.getString(adapterCursor.getColumnIndex("cardid"));
            // Rows with a parent card are deleted on the server and need a connection; rows
            // without one are local device entries removed after the confirmation dialog.
            if (!TextUtils.isEmpty(parentCardId)) {
                if (app.isNetworkAvailable()) {
                    deleteCard(parentCardId, cardId);
                } else {
                    app.showNoConnectionDialog(context);
                }
            } else {
                // The deletion runs from the NoButtonListener callback, which also receives the
                // dialog's checkbox; the YesButtonListener only dismisses.
                AppUtils.showDialog((AppCompatActivity)
                        getHostActivity(), getHostActivity().getString(R.string
                        .text_delete_account_are_you_sure), getHostActivity()
                        .getString(R.string.text_delete_contact), true, false, "No", "Yes", true,
                        new BottomDeleteDialog.YesButtonListener() {
                            @Override
                            public void onYesClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        }, new BottomDeleteDialog.NoButtonListener() {
                            @Override
                            public void onNoClick(Dialog dialog, CheckBox checkBox) {
                                if (!TextUtils.isEmpty(cardId)) {
                                    // A checked box also removes the contact from the device
                                    // through deleteNativeContacts.
                                    if (checkBox.isChecked()) {
                                        AppUtils.deleteNativeContacts(getHostActivity(),
                                                false, cardId);
                                    }
                                    // The local card store entry and the selection are removed
                                    // whether or not the box was checked; then the header count is
                                    // broadcast and refreshSearchResults reruns this search so the
                                    // deleted row leaves the list.
                                    NativeCardStore.getInstance().deleteByNativeCardId(getHostActivity(), cardId);
                                    CardSelectedManager.getInstance().removeCard("", cardId);
                                    ((MyApplication) context.getApplicationContext())
                                            .getBroadcastManager().sendBroadcast(new Intent(context.getString(R
                                            .string.broadcastRefreshHeaderListCount)));
                                    refreshSearchResults();
                                }
                                dialog.dismiss();
                            }
                        }, null, true, false);
            }
        }

        @Override
        public void onBlockClick(int postion) {
            AppUtils.hideKeyboard(getHostActivity());
            Cursor adapterCursor = searchAdapter.getCursor();
            adapterCursor.moveToPosition(postion);
            String parentCardId = adapterCursor.getString(adapterCursor
                    .getColumnIndex("parentcardid"));
            String cardId = adapterCursor.getString(adapterCursor.getColumnIndex("cardid"));
            // Cards with a parent id are blocked through the server and need a connection. Rows
            // with only a card id use blockOrUnblockContact, which has no network check here. Rows
            // with neither get a message.
            if (!TextUtils.isEmpty(parentCardId)) {
                if (app.isNetworkAvailable()) {
                    // toggleBlock gets the action string blockcard and the shared progressDialog;
                    // its result arrives in cardActionListener.
                    new AppUtils().toggleBlock(getHostActivity(), parentCardId, cardActionListener,
                            "blockcard", progressDialog, null);
                } else {
                    app.showNoConnectionDialog(context);
                }
            } else if (!TextUtils.isEmpty(cardId)) {
                // The local block or unblock reports to blockCallback rather than
                // cardActionListener.
                new AppUtils().blockOrUnblockContact(getHostActivity(), "", cardId, blockCallback,
                        progressDialog, null, "", true);
            } else {
                AppUtils.showSnackBar((AppCompatActivity) getHostActivity(),
                        context.getString(R.string.notification_message_no_card_found));
            }
        }

        @Override
        public void onMutualClick(int position) {
            Cursor adapterCursor = searchAdapter.getCursor();
            adapterCursor.moveToPosition(position);
            String parentCardId = adapterCursor.getString(adapterCursor
                    .getColumnIndex("parentcardid"));
            String number = adapterCursor.getString(adapterCursor.getColumnIndex("number"));
            String name = adapterCursor.getString(adapterCursor.getColumnIndex("name"));
            // A parent card id takes priority; otherwise the mutual list is opened by number
            // together with the row's name. With neither, nothing opens.
            if (!TextUtils.isEmpty(parentCardId)) {
                Intent intentMutualFriendsContacts = new Intent(context, ActivityMutualFriendsList.class);
                intentMutualFriendsContacts.putExtra("userparentcardid", parentCardId);
                startActivity(intentMutualFriendsContacts);
            } else if (!TextUtils.isEmpty(number)) {
                Intent intentMutualFriendsContacts = new Intent(context, ActivityMutualFriendsList.class);
                intentMutualFriendsContacts.putExtra("number", number);
                intentMutualFriendsContacts.putExtra("isNumber", true);
                intentMutualFriendsContacts.putExtra("name", name);
                startActivity(intentMutualFriendsContacts);
            }
        }

        @Override
        public void onAddContactClick(final int position) {
            if (position == -1) {
                app.showNumberPrivateMessage(context);
            } else {
                // The cursor is read when the runnable fires 300 ms later, not at tap time, so a
                // result change in between makes position refer to the new cursor.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.addContactFromCursor(context, searchAdapter.getCursor(), position);
                    }
                }, 300);
            }
        }
    };

    /**
     * Result of deleteContact started in deleteCard. Success removes local rows for
     * deletingParentCardId and broadcasts broadcastUpdateContacts, which this activity's
     * dataChangeReceiver also receives, so the search reruns without the deleted card.
     */
    private final DeleteCardListener cardDeleteCallback = new DeleteCardListener() {

        @Override
        public void onSuccess(String s) {
            hideLoading();
            MyApplication.getDatabase().deleteCardByParentId(deletingParentCardId);

            app.getBroadcastManager().sendBroadcast(new Intent(context
                    .getResources().getString(R.string.broadcastUpdateContacts)));
            AppUtils.sendRefreshBroadcasts(context);
            AppUtils.showSnackBar((AppCompatActivity) getHostActivity(), s);
        }

        @Override
        public void onFailure(String s) {
            if (isFinishing() || getHostActivity() == null) {
                return;
            }
            hideLoading();
            AppUtils.showSnackBar((AppCompatActivity) getHostActivity(), s);
        }
    };

    /**
     * Requires a parent card id; otherwise only a snackbar appears. The ids are stored for
     * cardDeleteCallback before the request starts.
     */
    private void deleteCard(String parentCardId, String cardId) {
        if (!TextUtils.isEmpty(parentCardId)) {
            deletingParentCardId = parentCardId;
            deletingCardId = cardId;
            // A fresh dialog replaces the field, so hideLoading and onDestroy dismiss the one
            // handed to deleteContact.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_deleting_card));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            AppUtils appUtils = new AppUtils();
            // The final flag tells deleteContact whether ContactListQuery holds a device contact
            // for this parent card.
            if (ContactListQuery.getInstance().hasNativeContact(parentCardId)) {
                appUtils.deleteContact(getHostActivity(), deletingParentCardId,
                        cardDeleteCallback, progressDialog, true);
            } else {
                appUtils.deleteContact(getHostActivity(), deletingParentCardId,
                        cardDeleteCallback, progressDialog, false);
            }

        } else {
            AppUtils.showSnackBar((AppCompatActivity) getHostActivity(),
                    getString(R.string.notification_message_no_card_found));
        }
    }

    /**
     * Chooses one of three displays: the list for a non-empty cursor, a no-result message quoting
     * the query for an empty one, and the initial hint for null. The refresh spinner stops in all
     * three.
     */
    private void showResults(final Cursor cursor, String query) {
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                searchAdapter.changeCursor(cursor);
                noRecordText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerLayout.setVisibility(View.VISIBLE);
            } else { // Empty cursor
                // An empty cursor is not given to the adapter, so it is closed here; the adapter
                // keeps its previous cursor while the list is hidden.
                cursor.close();
                recyclerView.setVisibility(View.GONE);
                recyclerLayout.setVisibility(View.GONE);
                // For the query 'zz' the text reads the first message, then zz in double quotes,
                // then the second message.
                noRecordText.setText(getString(R.string.message_no_search_found_1) + " \"" + query
                        + "\" " + getString(R.string.message_no_search_found_2));
                noRecordText.setVisibility(View.VISIBLE);
            }
        } else { // Cursor null
            recyclerView.setVisibility(View.GONE);
            recyclerLayout.setVisibility(View.GONE);
            noRecordText.setText(getString(R.string.message_seach_msg));
            noRecordText.setVisibility(View.VISIBLE);
        }
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Result of blockOrUnblockContact for rows that have only a card id.
     */
    private final BlockResultCallback blockCallback = new BlockResultCallback() {
        @Override
        public void onSuccess(String s) {
            hideLoading();
            AppUtils.showSnackBar((AppCompatActivity) getHostActivity(), s);
        }

        @Override
        public void onFailure(String s) {
            if (isFinishing() || getHostActivity() == null) {
                return;
            }
            hideLoading();
            AppUtils.showSnackBar((AppCompatActivity) getHostActivity(), s);
        }
    };

    /**
     * context is assigned this activity in onCreate, so the cast succeeds and returns this same
     * instance.
     */
    private Activity getHostActivity() {
        return (ActivitySearch) context;
    }

    /**
     * Entry point for task results on the main thread. While refreshing, the clear button is
     * hidden with searchTextWatcher detached and then reattached.
     */
    private void onResultsLoaded(Cursor cursor, String query) {
        if (isRefreshing) {
            searchEdit.removeTextChangedListener(searchTextWatcher);
            clearButton.setVisibility(View.GONE);
            searchEdit.addTextChangedListener(searchTextWatcher);
        }
        showResults(cursor, query);
    }

    /**
     * 3211 is the request code startVoiceSearch uses; the first recognition result becomes the
     * search text, and the text change in setSearchText starts the search.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3211) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 3211: {
                    if (resultCode == RESULT_OK && null != data) {
                        ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        String text = result.get(0);
                        setSearchText(text);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 111 is the request code requestCallPermission uses. Only the first grant result, for
        // CALL_PHONE, decides: granted calls pendingCallNumber directly, otherwise the number is
        // opened in the dialer for the user to place.
        if (requestCode == 111) {
            // Received result for the call permission request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Phone Call permission has been granted, Call number.
                AppUtils.callNumber(context, pendingCallNumber);
            } else {
                // Phone Call permission request was denied.
                AppUtils.dialNumber(context, pendingCallNumber);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clearing the field also fires searchTextWatcher, and runSearch('') is called here as
        // well; the keyboard is reopened only if the layout listener last saw it hidden.
        if (v == clearButton) {
            searchEdit.setText("");
            searchEdit.requestFocus();
            runSearch("");
            if (!isKeyboardVisible) {
                AppUtils.toggleKeyboard(ActivitySearch.this);
            }
        } else if (v == voiceButton) {
            startVoiceSearch();
        }
    }

    /**
     * Runtime permission checks apply from Android 6.0 (API 23); older versions call directly
     * because the permission is granted at install.
     */
    private void callNumberWithPermission(String number) {
        pendingCallNumber = number;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestCallPermission();
        } else {
            AppUtils.callNumber(context, number);
        }
    }

    /**
     * Requests the permissions when the call permission is missing; otherwise the number is
     * called at once.
     */
    private void requestCallPermission() {
        // Calling a number requires the phone permissions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // All three permissions are asked for together under code 111; the answer comes back
            // in onRequestPermissionsResult, which then calls or dials pendingCallNumber.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                            Manifest.permission.READ_PHONE_STATE}, 111);

            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {
                // Check if we are in a state where the user has denied the permission and
                // selected Don't ask again
                if (prefs.getBoolean(getString(R.string.pref_permission_call), false)) {
                    // Shown only from the second request on, because the flag is written after the
                    // first; the OK button opens this app's details page in system settings, where
                    // the permission can be granted by hand.
                    android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.message_permission_not_granted);
                    builder.setMessage(R.string.message_permission_not_granted_message);
                    builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings
                                    .ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                // Remember that the permission has been requested
                prefs.edit().putBoolean(getString(R.string.pref_permission_call), true).apply();
            }
        } else {
            // The permission is already held, so the number is called without a prompt.
            AppUtils.callNumber(context, pendingCallNumber);
        }
    }

    /**
     * Uses request code 3211, matched in onActivityResult; on a device without a speech recognizer
     * the exception is only logged and nothing else happens.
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
     * Reruns the raw field text, without the cleaning or two-character minimum of
     * afterTextChanged: 'a' is searched, while text of only spaces has length above zero but trims
     * to nothing, so no search starts and the old results stay.
     */
    private void refreshSearchResults() {
        if (searchEdit.getText().toString().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
            if (searchEdit.getText().toString().trim().length() >= 1) {
                searchFor(searchEdit.getText().toString());
            }
        } else {
            clearButton.setVisibility(View.GONE);
            runSearch("");
        }
    }

    /**
     * Clears the inviting flag, then closes whichever indicator the current mode uses: the
     * progress dialog normally, the swipe spinner when refreshing.
     */
    private void hideLoading() {
        isInviting = false;
        if (!isRefreshing) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    private void sendInvitation() {
        // Online, the invitation goes to the server and invitationCallback handles the reply;
        // offline, AppUtils.sendSms gets invitedNumber and the invitation text stored in
        // preferences.
        if (app.isNetworkAvailable()) {
            isInviting = true;
            isRefreshing = false;
            // Arguments in order: device id, device app id, the sendinvitation action, the JSON
            // payload, a fixed string and the device token, with empty strings for any missing
            // preference.
            app.getApiService().sendInvitation(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "sendinvitation",
                    buildInvitationPayload(),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")
            ).enqueue(invitationCallback);
        } else {
            AppUtils.sendSms(getHostActivity(), invitedNumber, prefs
                    .getString(getString(R.string.pref_invitation_message), ""));
        }
    }

    /**
     * A reply counts as success only when it is HTTP-successful, has a body, has result flag '1'
     * and carries message data. Every other case shows the server message or a generic error, and
     * hideLoading runs at the end of onResponse.
     */
    private final Callback<WhatsAppResponse> invitationCallback = new Callback<WhatsAppResponse>() {

        @Override
        public void onResponse(Call<WhatsAppResponse> call, Response<WhatsAppResponse> response) {
            if (getHostActivity() == null || isFinishing()) {
                return;
            }

            WhatsAppResponse result = response.body();
            if (response.isSuccessful() && result != null) {
                if (!TextUtils.isEmpty(result.getResultFlag()) && result
                        .getResultFlag().equalsIgnoreCase("1")) {
                    if (result.getMessageData() != null) {
                        // The number is marked invited before refreshSearchResults reruns the
                        // search; the messaging-app invite follows only if that app is installed
                        // and the reply asks for it.
                        InvitedContactStore.getInstance().markInvited(invitedNumber, "true");
                        refreshSearchResults();
                        AppUtils.showSnackBar((AppCompatActivity) getHostActivity(), result.getMessageData().getMessage());
                        if (AppUtils.isAppInstalled(context, "com.whatsapp") && result.getMessageData().isWhatsAppInvite()) {
                            AppUtils.inviteViaWhatsApp(context, invitedNumber, result.getMessageData().getWhatsAppMessage());
                        }
                    } else {
                        AppUtils.showSnackBar((AppCompatActivity) getHostActivity(),
                                getString(R.string.message_something_wrong));
                    }
                } else {
                    if (result.getMessageData() != null && !TextUtils.isEmpty(result.getMessageData().getMessage())) {
                        AppUtils.showSnackBar((AppCompatActivity) getHostActivity(), result.getMessageData().getMessage());
                    } else {
                        AppUtils.showSnackBar((AppCompatActivity) getHostActivity(),
                                getString(R.string.message_something_wrong));
                    }
                }
            } else {
                AppUtils.showSnackBar((AppCompatActivity) getHostActivity(), getString(R.string.message_something_wrong));
            }
            hideLoading();
        }

        @Override
        public void onFailure(Call<WhatsAppResponse> call, Throwable t) {
            if (isFinishing() || getHostActivity() == null) {
                return;
            }
            hideLoading();
            AppUtils.showSnackBar((AppCompatActivity) getHostActivity(), getString(R.string.message_something_wrong));
        }
    };

    /**
     * Builds a JSON object with one array; for the number 5551234 the result is
     * {"numbers":["5551234"]}. On a JSONException the error is logged and an empty string is
     * returned.
     */
    private String buildInvitationPayload() {
        String invitations = "";
        try {
            JSONObject data = new JSONObject();
            JSONArray numbers = new JSONArray();
            numbers.put(invitedNumber);
            data.put("numbers", numbers);
            invitations = data.toString();
        } catch (JSONException e) {
            Logger.logError(getClass().getSimpleName() + " getInvitationNumbers", e.toString());
        }
        return invitations;
    }

    /**
     * Repeats the connectivity check made in onSpamClick before reporting the card.
     */
    private void handleCardAction(String cardId) {
        if (app.isNetworkAvailable()) {
            AppUtils.reportSpam(context, cardId);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Must run after the intent fields are read, since the adapter is constructed with them here.
     * It also registers blockUnblockReceiver and, through registerReceivers, dataChangeReceiver;
     * unregisterReceivers removes both.
     */
    private void initViews() {
        // Views
        recyclerView = (SwipeFastScrollRecyclerview) findViewById(R.id.recyclerview_search);
        recyclerLayout = (RelativeLayout) findViewById(R.id.relative_recycler_view);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        noRecordText = (TextView) findViewById(R.id.textview_search_no_record);
        // The search hint is shown until the first result arrives.
        noRecordText.setText(getString(R.string.message_seach_msg));
        noRecordText.setVisibility(View.VISIBLE);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_search);
        swipeRefresh.setColorSchemeResources(R.color.swipe_one,
                R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);

        mainLayout = (RelativeLayout) findViewById(R.id.relative_search_main);
        RelativeLayout searchView = (RelativeLayout) findViewById(R.id.relative_search);
        searchEdit = (EditText) findViewById(R.id.edittext_search);
        // Focus is requested so typing can start at once.
        searchEdit.requestFocus();
        searchEdit.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});
        clearButton = (ImageView) findViewById(R.id.imageview_clear_search);
        voiceButton = (ImageView) findViewById(R.id.imageview_search_voice);
        // The adapter starts with a null cursor; the corporate values are passed only here, so
        // they are fixed for the life of this screen.
        searchAdapter = new ContactsCursorAdapter(context, null, isCorporateSearch, isAdmin, corporateFilter);
        recyclerView.setAdapter(searchAdapter);
        // Broadcasts
        localBroadcastManager = app.getBroadcastManager();
        localBroadcastManager.registerReceiver(blockUnblockReceiver, new IntentFilter(
                getString(R.string.broadcastBlockUnBlock)));
        registerReceivers();
    }

    private void setListeners() {
        swipeRefresh.setOnRefreshListener(refreshListener);
        recyclerView.addOnScrollListener(scrollListener);
        clearButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        searchEdit.setOnEditorActionListener(editorActionListener);
        // The text watcher is attached here; from then on every change schedules or clears a
        // search.
        searchEdit.addTextChangedListener(searchTextWatcher);
        searchAdapter.setListener(adapterListener);
        // Compares the window's visible frame with the root view height; a difference above 100
        // pixels counts as an open keyboard. For example, a 1920-pixel root with a visible frame
        // from 0 to 1100 gives 820, so isKeyboardVisible becomes true.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mainLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = mainLayout.getRootView().getHeight();
                int keypadHeight = screenHeight - (r.bottom - r.top);
                if (keypadHeight > 100) {
                    isKeyboardVisible = true;
                } else {
                    isKeyboardVisible = false;
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_search);
        // The title is emptied before the toolbar becomes the action bar; the home button becomes
        // an up arrow handled in onOptionsItemSelected.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Respond to menu item option selections
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Hides the keyboard before leaving so it does not stay open over the previous
                // screen.
                AppUtils.hideKeyboard(this);
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * All seven actions lead to the same refresh of the current search, so edits, deletions,
     * unblocks and contact syncs elsewhere show up here.
     */
    private void registerReceivers() {
        localBroadcastManager = app.getBroadcastManager();
        IntentFilter intentFilterProfile = new IntentFilter();
        intentFilterProfile.addAction(getString(R.string.broadcastEditPersonalDone));
        intentFilterProfile.addAction(getString(R.string.broadcastEditPersonalBizDone));
        intentFilterProfile.addAction(getString(R.string.broadcastDeleteMyProfessionalCard));
        intentFilterProfile.addAction(getString(R.string.broadcastUpdateContacts));
        intentFilterProfile.addAction(getString(R.string.broadcastUnBlocked));
        intentFilterProfile.addAction(getString(R.string.broadcastContactsSynced));
        intentFilterProfile.addAction(getString(R.string.broadcastContactsSyncAdapterSynced));
        localBroadcastManager.registerReceiver(dataChangeReceiver, intentFilterProfile);
    }

    private void unregisterReceivers() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(dataChangeReceiver);
            localBroadcastManager.unregisterReceiver(blockUnblockReceiver);
        }
    }

    /**
     * A plain pass-through to runSearch, used by the typed, keyboard and refresh paths.
     */
    private void searchFor(final String query) {
        runSearch(query);
    }

    private final BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while the activity is finishing are ignored.
            if (getHostActivity() == null || isFinishing()) {
                return;
            }
            refreshSearchResults();
        }
    };

    private final BroadcastReceiver blockUnblockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered separately in initViews for the block and unblock action, and reruns the
            // current search on each broadcast.
            refreshSearchResults();
        }
    };
}
