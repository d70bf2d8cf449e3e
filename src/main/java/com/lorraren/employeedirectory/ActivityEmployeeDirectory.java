/*
 * Shows one office's employee directory from a local store, fills that store from the server page
 * by page, and lets the user search, call, open and share employees. onCreate reads the office
 * from the intent extras and loads the stored rows on a background thread. loadLocalEmployees and
 * onResume both start paged getemployee requests; their callback saves each page in a transaction,
 * rebinds the list and asks for the next page until a page comes back empty. Search text is
 * normalised, then either sent as a searchemployee request, whose cards are saved before a silent
 * local query, or queried locally at once. Call, mutual-friend, card and favourite taps each read
 * the row at the tapped position from the adapter's cursor.
 */
package com.lorraren.employeedirectory;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.mutualfriend.MutualFriendDb;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.ParentCardResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.Logger;
import com.lorraren.utils.SwipeFastScrollRecyclerview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the adapter's call and mutual-friend listener for the list bound by loadLocalEmployees
 * and reloadLocalList. Search results get their own anonymous listeners from EmployeeSearchTask
 * instead.
 */
public class ActivityEmployeeDirectory extends AppCompatActivity implements EmployeeDirectoryAdapter.OnCallClickListener,
        EmployeeDirectoryAdapter.OnMutualClickListener {
    private SwipeFastScrollRecyclerview recyclerView;
    private TextView noRecordText;
    private Context context;
    private SharedPreferences prefs;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Both calls are held so they can be cancelled: searchCall before each new online search, and
     * employeeCall on resume, on destroy and on card taps. The field is volatile because
     * employeeCallback compares the finished call with employeeCall on a worker thread to decide
     * whether paging continues.
     */
    private volatile Call<MessageCardsResponse> employeeCall, searchCall;
    private MyApplication app;
    private EmployeeDirectoryAdapter adapter;
    private ProgressDialog progressDialog;
    private EditText searchEdit;
    /**
     * Filled from the intent extras in initViews. Bundle.getString returns null for a missing key,
     * so these can become null when extras exist but lack the key.
     */
    private String officeId = "", companyId = "", officeName = "";
    /**
     * True while a getemployee request is outstanding. fetchEmployees and shareContact set it, and
     * employeeCallback clears it when a response finishes or a failure other than a cancel
     * arrives. A pull-to-refresh skips its fetch while this is true.
     */
    private boolean loading = false;
    private LinearLayout container;
    /**
     * totalCount is the office's expected employee count as a decimal string. phoneNumber keeps
     * the last number handed to dialPhone so that number can be dialled after the permission
     * result.
     */
    private String totalCount = "", phoneNumber = "";
    /**
     * Static, so every instance of this activity shares it. initViews resets it to 1,
     * computePageCount and refreshEmployees set it, and employeeCallback increments it for each
     * saved page.
     */
    private static int pageNumber = 1;
    private ImageView clearSearchIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: initViews reads officeName and finds the views that setupToolbar and
        // setupListeners use. The stored-employee query then runs on a plain thread so the store
        // read stays off the main thread, and its view work is posted back with runOnUiThread.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employeedirectory);
        app = (MyApplication) getApplicationContext();
        context = this;
        initViews();
        setupToolbar();
        setupListeners();
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadLocalEmployees();
            }
        }).start();
    }

    private void initViews() {
        // Reset because pageNumber is static and may still hold the page reached for a previous
        // office.
        pageNumber = 1;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            officeId = bundle.getString("key_officeId");
            companyId = bundle.getString("key_companyId");
            officeName = bundle.getString("key_officeName");
            totalCount = bundle.getString("TotalCount");
        }

        prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        searchEdit = findViewById(R.id.edittext_employees_search);
        // Typed input passes through AppUtils.symbolTextFilterAlt before searchWatcher sees it.
        searchEdit.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});
        clearSearchIcon = findViewById(R.id.imageview_employees_clear_search);
        swipeRefresh = findViewById(R.id.swiperefresh_emp_directory);

        // Scheme colors for animation
        swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);
        noRecordText = findViewById(R.id.textview_emp_directory_no_record);
        container = findViewById(R.id.linear_employee_directory);
        recyclerView = findViewById(R.id.recyclerview_employee_directory);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setBubbleColor(ContextCompat.getColor(context, R.color.colorPrimary));
        recyclerView.setBubbleTextColor(ContextCompat.getColor(context, android.R.color.white));
        recyclerView.setHandleColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // fetchEmployees shows this dialog when showProgress is true. EmployeeSearchTask may
        // replace the field with a fresh dialog when none is showing.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.message_fetching_employees));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.appbar_employee_directory);
        toolbar.setTitle(AppUtils.toTitleCase(officeName));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void setupListeners() {
        recyclerView.addOnScrollListener(scrollListener);
        // After a one-second delay the refresh runs only if no employee request is loading;
        // otherwise the spinner is stopped and nothing is fetched. When offline, the spinner stops
        // at once and the no-connection dialog is shown.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (app.isNetworkAvailable()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!loading) {
                                refreshEmployees();
                            } else {
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                    }, 1000);
                } else {
                    app.showNoConnectionDialog(ActivityEmployeeDirectory.this);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        clearSearchIcon.setOnClickListener(clearClickListener);
        searchEdit.setOnEditorActionListener(editorActionListener);
        searchEdit.addTextChangedListener(searchWatcher);
    }

    /**
     * The online search is used only when the store reports a non-empty value for distinct company
     * ids. Otherwise, and whenever offline, the search runs locally with a visible progress dialog
     * (silent is false).
     */
    private void searchEmployees(final String searchText) {
        if (app.isNetworkAvailable()) { // Online
            if (!TextUtils.isEmpty(EmployeeStore.getInstance().getDistinctCompanyIds())) {
                searchOnline(searchText);
            } else {
                new EmployeeSearchTask(searchText, false).execute();
            }
        } else { // Offline
            new EmployeeSearchTask(searchText, false).execute();
        }
    }

    @Override
    public void onMutualClick(int pos) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(pos);
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        if (!TextUtils.isEmpty(parentCardId)) {
            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
            intent.putExtra("userparentcardid", parentCardId);
            startActivity(intent);
        }
    }

    private void searchOnline(final String searchText) {
        try {
            if (app.isNetworkAvailable()) {
                // Any earlier search is cancelled so that only the latest query's response updates
                // the list. The cancelled call reaches onFailure with the message Canceled, which
                // is ignored below.
                if (searchCall != null) {
                    searchCall.cancel();
                }
                // The device fields come from SharedPreferences and fall back to empty strings
                // when missing. The action name searchemployee selects the server operation.
                searchCall = app.getApiService().postAppData(prefs.getString(getString(R.string.pref_device_id), ""),
                        prefs.getString(getString(R.string.pref_device_app_id), ""), "searchemployee", buildSearchJson(searchText),
                        "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
                searchCall.enqueue(new Callback<MessageCardsResponse>() {
                    @Override
                    public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
                        handleSearchResponse(response, searchText);
                    }

                    @Override
                    public void onFailure(Call<MessageCardsResponse> call, Throwable t) {
                        t.printStackTrace();
                        if (!"Canceled".equalsIgnoreCase(t.getMessage())) {
                            // On a real failure, the no-results message for this text is shown and
                            // focus moves off the search box.
                            showNoResults(searchText);
                            noRecordText.requestFocus();
                            searchEdit.clearFocus();
                        }
                    }
                });
            } else {
                app.showNoConnectionDialog(context);
            }
        } catch (Exception ex) {
            // An exception while building or enqueuing the request ends in a try-again snackbar.
            ex.printStackTrace();
            AppUtils.showSnackBar(container, getString(R.string.message_tryagain));
        }
    }

    private String buildSearchJson(String searchText) {
        // The paging fields and companyids are sent as empty strings, so only officeid and
        // searchstring bound the search. Example: officeId 7 and the text ann send officeid 7,
        // searchstring ann and the three other keys empty.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("officeid", officeId);
            jsonObject.put("pagenumber", "");
            jsonObject.put("pagesize", "");
            jsonObject.put("searchstring", searchText);
            jsonObject.put("companyids", "");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonObject.toString();
    }

    private void showRecycler() {
        recyclerView.setVisibility(View.VISIBLE);
        noRecordText.setVisibility(View.GONE);
    }

    /**
     * A success needs the status to be the string 1. Returned cards are not bound directly: they
     * are saved to the store in one transaction on an AsyncTask, then a silent EmployeeSearchTask
     * re-runs the same query locally and binds that cursor. Every other outcome dismisses the
     * progress dialog and shows either the no-results text or a snackbar.
     */
    private void handleSearchResponse(Response<MessageCardsResponse> response, final String searchText) {
        if (response != null && response.isSuccessful()) {
            MessageCardsResponse messageResponse = response.body();
            if (messageResponse != null && !TextUtils.isEmpty(messageResponse.getStatus())
                    && messageResponse.getStatus().equals("1")) {
                if (messageResponse.getData() != null) {
                    final List<Card> cards = messageResponse.getData().getCards();
                    if (cards == null || cards.isEmpty()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showNoResults(searchText);
                        if (!TextUtils.isEmpty(messageResponse.getData().getMessage())) {
                            AppUtils.showSnackBar(container, messageResponse.getData().getMessage());
                        }
                    } else {
                        // The adapter is detached while the save runs, so the list shows nothing
                        // until the local search binds again.
                        recyclerView.setAdapter(null);
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // All saves go into a single transaction, and finishBulkInsert is
                                // called before it is marked successful. Calling
                                // setTransactionSuccessful before endTransaction commits every
                                // saved card together.
                                MyApplication.getDatabase().db.beginTransaction();
                                for (int i = 0; i < cards.size(); i++) {
                                    EmployeeStore.getInstance().saveEmployee(cards.get(i));
                                }
                                MyApplication.getDatabase().finishBulkInsert();
                                MyApplication.getDatabase().db.setTransactionSuccessful();
                                MyApplication.getDatabase().db.endTransaction();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // silent is true, so the follow-up local query shows no progress
                                // dialog.
                                new EmployeeSearchTask(searchText, true).execute();
                            }
                        }.execute();
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showNoResults(searchText);
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showNoResults(searchText);
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showSnackBar(container, getString(R.string.message_something_wrong));
        }

        // This runs synchronously after every branch, before any pending save finishes. With
        // non-empty text it shows the no-record view and hides the list. When a save is pending,
        // EmployeeSearchTask's onPostExecute later calls showRecycler to reverse this. Focus moves
        // to noRecordText so the search box loses it.
        if (!TextUtils.isEmpty(searchText)) {
            noRecordText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        noRecordText.requestFocus();
        searchEdit.clearFocus();
    }

    /**
     * The dialling rule: when isnumbervisible is true, ignoring case, the mobile number is
     * preferred and the landline is used only if the mobile is empty. When it is not true, only
     * the landline may be dialled. Example: visibility false, a mobile set and an empty landline
     * means nothing is dialled. The card ids are saved either way.
     */
    private void callEmployee(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String isNumberVisible = cursor.getString(cursor.getColumnIndex("isnumbervisible"));
        boolean isVisible = !TextUtils.isEmpty(isNumberVisible) && isNumberVisible.equalsIgnoreCase("true");
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String landLine = cursor.getString(cursor.getColumnIndex("landlineNumber"));
        String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        if (isVisible) {
            if (!TextUtils.isEmpty(number)) {
                dialPhone(number);
            } else if (!TextUtils.isEmpty(landLine)) {
                dialPhone(landLine);
            }
        } else if (!TextUtils.isEmpty(landLine)) {
            dialPhone(landLine);
        }
        AppUtils.saveCallCardIds(context, cardId, parentCardId);
    }

    private void showNoResults(String searchText) {
        // With text, the message is the start string, then the text, then the end string, and the
        // list is hidden. With empty text the message is hidden and the list is shown, and the
        // message text is reset to the generic no-record string.
        if (!TextUtils.isEmpty(searchText)) {
            noRecordText.setVisibility(View.VISIBLE);
            noRecordText.setText(context.getResources().getString(R.string.message_no_employee_found_start) + searchText +
                    context.getResources().getString(R.string.message_no_employee_found_end));
            recyclerView.setVisibility(View.GONE);
        } else {
            noRecordText.setVisibility(View.GONE);
            noRecordText.setText(context.getResources().getString(R.string.message_no_record_found));
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the background thread from onCreate and also on the main thread from the search
     * listeners, so all view work goes through runOnUiThread. Nothing is bound when totalCount is
     * null or empty, and totalCount must parse as a decimal integer or parseInt throws. There are
     * three cases. A stored count equal to totalCount binds with no request. A different non-zero
     * count binds and then computePageCount starts a silent fetch. No rows either fetch with a
     * dialog when online or show the no-record view.
     */
    private void loadLocalEmployees() {
        final Cursor cursor = EmployeeStore.getInstance().getEmployeesInOffice(officeId);
        // This is sent before the totalCount check, so mutual-friend counts are requested whenever
        // the device is online and stored rows carry parent card ids.
        fetchMutualFriendCount();
        if (totalCount != null && totalCount.length() > 0) {
            // Example: totalCount 120 with 120 stored rows takes this branch; 80 stored rows take
            // the next one.
            if (cursor.getCount() == Integer.parseInt(totalCount)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter = new EmployeeDirectoryAdapter(context, cursor);
                        adapter.swapCursor(cursor);
                        recyclerView.setAdapter(adapter);
                        adapter.setItemClickListener(cardClickListener);
                        adapter.setCallClickListener(ActivityEmployeeDirectory.this);
                        adapter.setMutualClickListener(ActivityEmployeeDirectory.this);
                        adapter.setFavoriteClickListener(shareListener);
                        showListWithHint();
                    }
                });
            } else if (cursor.getCount() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter = new EmployeeDirectoryAdapter(context, cursor);
                        adapter.swapCursor(cursor);
                        recyclerView.setAdapter(adapter);
                        adapter.setItemClickListener(cardClickListener);
                        adapter.setCallClickListener(ActivityEmployeeDirectory.this);
                        adapter.setMutualClickListener(ActivityEmployeeDirectory.this);
                        adapter.setFavoriteClickListener(shareListener);
                        showListWithHint();
                    }
                });
                // Example: 80 stored rows give pageNumber 1 in computePageCount, so page 1 is
                // requested again without a dialog.
                computePageCount();
            } else {
                if (app.isNetworkAvailable()) {
                    fetchEmployees(true);
                } else {
                    // Offline with no stored rows, only the no-record message is shown.
                    if (cursor.getCount() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNoRecord();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter = new EmployeeDirectoryAdapter(context, cursor);
                                adapter.swapCursor(cursor);
                                recyclerView.setAdapter(adapter);
                                adapter.setItemClickListener(cardClickListener);
                                adapter.setCallClickListener(ActivityEmployeeDirectory.this);
                                adapter.setMutualClickListener(ActivityEmployeeDirectory.this);
                                adapter.setFavoriteClickListener(shareListener);
                                showListWithHint();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Resumes paging from the stored row count with a page size of 50, using integer division.
     * Example: 120 rows give 120 / 50 = 2, so page 2 is requested, while 50 rows or fewer give
     * page 1. The fetch is always silent, and fetchEmployees does nothing offline.
     */
    private void computePageCount() {
        int count = EmployeeStore.getInstance().countEmployeesInOffice(officeId);
        if (count > 50) {
            pageNumber = count / 50;
        } else {
            pageNumber = 1;
        }
        fetchEmployees(false);
    }

    /**
     * Online, the office's stored employees are deleted first and paging restarts at page 1 with a
     * progress dialog; the callback's saves then rebuild the store. Offline, the store is left as
     * it is.
     */
    private void refreshEmployees() {
        if (app.isNetworkAvailable()) {
            EmployeeStore.getInstance().deleteEmployeesInOffice(officeId);
            pageNumber = 1;
            fetchEmployees(true);
        } else {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            app.showNoConnectionDialog(context);
        }
    }

    private void fetchEmployees(final boolean showProgress) {
        // Offline, this does nothing and leaves loading unchanged. The dialog is posted with
        // runOnUiThread because callers include the worker thread in employeeCallback. Each call
        // replaces employeeCall, which makes the new request the only one whose response continues
        // paging.
        if (app.isNetworkAvailable()) {
            AppUtils.hideKeyboard(ActivityEmployeeDirectory.this);
            if (!isFinishing() && showProgress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });
            }
            loading = true;
            // The request body carries the static pageNumber as it is when buildEmployeesJson
            // reads it.
            employeeCall = app.getApiService().postAppData(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""), "getemployee", buildEmployeesJson(),
                    "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
            employeeCall.enqueue(employeeCallback);
        }
    }

    private String buildEmployeesJson() {
        // The page number and page size are sent as strings. Example: pageNumber 3 sends
        // pagenumber "3" and pagesize "50" along with officeid and companyid.
        JSONObject jsonObject = new JSONObject();
        Logger.logError(getClass().getSimpleName(), "pageNo = " + pageNumber);
        try {
            jsonObject.put("officeid", officeId);
            jsonObject.put("companyid", companyId);
            jsonObject.put("pagenumber", String.valueOf(pageNumber));
            jsonObject.put("pagesize", String.valueOf(50));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonObject.toString();
    }

    private void showNoRecord() {
        noRecordText.setText(context.getResources().getString(R.string.message_no_record_found));
        noRecordText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Example: totalCount 120 sets the hint to 120, a space, then the search hint string. An empty
     * totalCount leaves the hint unchanged.
     */
    private void showListWithHint() {
        recyclerView.setVisibility(View.VISIBLE);
        noRecordText.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(totalCount))
            searchEdit.setHint(String.format("%s %s", totalCount, getString(R.string.hint_search_employee_directory)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow acts as back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The store is queried on a new thread and the result is bound on the main looper. A fresh
     * adapter with all listeners is built only when there is no adapter or it is empty; otherwise
     * the new cursor is swapped into the existing adapter, which keeps its listeners. An empty
     * result keeps an already populated list visible and shows the no-record view only when
     * nothing is bound.
     */
    private void reloadLocalList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Cursor cursor = EmployeeStore.getInstance().getEmployeesInOffice(officeId);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (cursor != null && cursor.getCount() > 0) {
                            if (adapter == null || adapter.getItemCount() <= 0) {
                                adapter = new EmployeeDirectoryAdapter(context, cursor);
                                adapter.swapCursor(cursor);
                                recyclerView.setAdapter(adapter);
                                adapter.setItemClickListener(cardClickListener);
                                adapter.setCallClickListener(ActivityEmployeeDirectory.this);
                                adapter.setMutualClickListener(ActivityEmployeeDirectory.this);
                                adapter.setFavoriteClickListener(shareListener);
                                showListWithHint();
                            } else {
                                adapter.swapCursor(cursor);
                            }
                        } else {
                            if (adapter != null && adapter.getItemCount() > 0) {
                                showListWithHint();
                            } else {
                                showNoRecord();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onCallClick(int pos) {
        // Uses the same dialling rule as callEmployee for the list bound by loadLocalEmployees and
        // reloadLocalList. dialPhone itself overwrites phoneNumber with the number it is given.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(pos);
        String isNumberVisible = cursor.getString(cursor.getColumnIndex("isnumbervisible"));
        boolean isVisible = !TextUtils.isEmpty(isNumberVisible) && isNumberVisible.equalsIgnoreCase("true");
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String landLine = cursor.getString(cursor.getColumnIndex("landlineNumber"));
        String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        if (isVisible) {
            if (!TextUtils.isEmpty(number)) {
                phoneNumber = number;
                dialPhone(number);
            } else if (!TextUtils.isEmpty(landLine)) {
                phoneNumber = landLine;
                dialPhone(landLine);
            }
        } else if (!TextUtils.isEmpty(landLine)) {
            phoneNumber = number;
            dialPhone(landLine);
        }
        AppUtils.saveCallCardIds(context, cardId, parentCardId);
    }

    private void dialPhone(String phoneNumber) {
        // Kept in the field so onRequestPermissionsResult can dial the same number. On API 23 and
        // above, calling needs the runtime permission, so the call goes through
        // requestCallPermission; below that the number is called directly.
        this.phoneNumber = phoneNumber;
        if (Build.VERSION.SDK_INT >= 23) {
            requestCallPermission();
        } else {
            AppUtils.callNumber(context, phoneNumber);
        }
    }

    private void requestCallPermission() {
        // The request is made whenever the call permission is missing. Once it is granted, the
        // number is called straight away.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            // Request code 111 is the one matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE,
                    Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE}, 111);
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user chose not to be asked again. The stored flag tells these apart. On
            // the first pass the flag is false and no dialog appears; the flag is then set, so
            // later passes show the not-granted dialog.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                if (prefs.getBoolean(getString(R.string.pref_permission_call), false)) {
                    //Show Information about why you need the permission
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
                prefs.edit().putBoolean(getString(R.string.pref_permission_call), true).apply();
            }
        } else {
            AppUtils.callNumber(context, phoneNumber);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] decides, which is the CALL_PHONE result because that permission
        // comes first in the request. On a grant, dialPhone runs again, now finds the permission
        // and calls phoneNumber; a denial does nothing.
        if (requestCode == 111 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialPhone(phoneNumber);
            }
        }
    }

    private void shareContact(String cardId) {
        // Sets loading, which makes pull-to-refresh skip its fetch while it stays true, and passes
        // the card id to AppUtils.reportSpam.
        if (app.isNetworkAvailable()) {
            loading = true;
            AppUtils.reportSpam(context, cardId);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed and the paging request cancelled before the activity goes away.
        // The cancel reaches onFailure as Canceled, which that callback ignores.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (employeeCall != null) {
            employeeCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Each resume cancels the running employee request and restarts silent paging from the
        // stored count through computePageCount. onResume follows onCreate, so this can overlap
        // the fetch that loadLocalEmployees starts. The callback keeps paging only for whichever
        // call is in employeeCall.
        if (employeeCall != null) {
            employeeCall.cancel();
        }
        computePageCount();
        super.onResume();
    }

    private String[] getParentCardIds() {
        // Walks every stored row for the office and collects the non-empty parentcardid values in
        // row order, duplicates included, then closes the cursor. An empty officeId gives an empty
        // array without a query.
        List<String> parentCardIds = new ArrayList<>();
        if (!TextUtils.isEmpty(officeId)) {
            Cursor cursor = EmployeeStore.getInstance().getEmployeesInOffice(officeId);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid")))) {
                        parentCardIds.add(cursor.getString(cursor.getColumnIndex("parentcardid")));
                    }
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return parentCardIds.toArray(new String[0]);
    }

    private void fetchMutualFriendCount() {
        // getParentCardIds runs here and again in buildParentCardIdsJson, so the store is read
        // twice. The request is sent only online and only when at least one id exists.
        if (app.isNetworkAvailable() && getParentCardIds().length > 0) {
            app.getApiService().getCommonFriendsCount(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""), "getmutualfriendscountbyids",
                    buildParentCardIdsJson(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(mutualFriendsCallback);
        }
    }

    private String buildParentCardIdsJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Example: the ids a and b send parentcardids as a JSON array holding those two
            // strings.
            jsonObject.put("parentcardids", new JSONArray(Arrays.asList(getParentCardIds())));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonObject.toString();
    }

    //====================== interface implementation ====================================================================//

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);
            // State 1 is RecyclerView.SCROLL_STATE_DRAGGING, so the keyboard is hidden as soon as
            // the user drags the list.
            if (newState == 1) {
                AppUtils.hideKeyboard(ActivityEmployeeDirectory.this);
            }
            // Pull-to-refresh is allowed only while row 0 is fully visible. When no row is fully
            // visible the position is -1, so refresh stays off.
            int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == 0) {
                swipeRefresh.setEnabled(true);
            } else {
                swipeRefresh.setEnabled(false);
            }
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            // Fast scroll turns on only once the first fully visible row is at position 2 or
            // beyond; -1 also counts as below 2.
            if (firstVisibleItem < 2) {
                recyclerView.setFastScrollEnabled(false);
            } else {
                recyclerView.setFastScrollEnabled(true);
            }
        }
    };

    private final View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageview_employees_clear_search:
                    // Clearing the text fires searchWatcher, which hides this icon. The list is
                    // then shown and reloaded from the store.
                    searchEdit.setText("");
                    searchEdit.requestFocus();
                    showRecycler();
                    loadLocalEmployees();
                    break;
            }
        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the IME search action is consumed: trimmed non-empty text is searched, and
            // blank text reloads the stored employees. Other actions return false so they get
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                    searchEmployees(v.getText().toString().trim());
                } else {
                    loadLocalEmployees();
                }
                return true;
            }
            return false;
        }
    };

    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Normalises the text: runs of whitespace become one space, double and single quotes
            // are removed, and the three-character sequence -:; is removed. Example: two spaces
            // then Ann, two spaces, 'Lee' becomes a space, Ann Lee, and is then trimmed to Ann
            // Lee.
            String searchText = searchEdit.getText().toString().replaceAll("\\s+", " ").replaceAll("\"", "").replaceAll("'", "").replaceAll("-:;", "");
            // The emptiness check comes before trimming. Input of only spaces leaves one space, so
            // the clear icon shows but no search runs.
            if (searchText.length() > 0) {
                searchText = searchText.trim();
                clearSearchIcon.setVisibility(View.VISIBLE);
                // Searches start at three characters after trimming. One or two characters do
                // nothing, so the list keeps its previous contents.
                if (searchText.trim().length() >= 3) {
                    searchEmployees(searchText);
                }
            } else {
                // Empty text hides the clear icon and reloads the full stored list.
                clearSearchIcon.setVisibility(View.GONE);
                loadLocalEmployees();
            }
        }
    };

    private final Callback<MessageCardsResponse> employeeCallback = new Callback<MessageCardsResponse>() {
        @Override
        public void onResponse(final Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
            // Retrofit delivers this on the main thread, and the status must be the string 1. An
            // empty page ends paging, and the stored rows are rebound or the no-record view shown.
            // A non-empty page is saved and triggers the next request. Every completed response
            // clears loading at the end.
            if (progressDialog != null && progressDialog.isShowing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.cancel();
                    }
                });
            }
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            MessageCardsResponse messageResponse = response.body();
            if (response.isSuccessful() && messageResponse != null) {
                if (!TextUtils.isEmpty(messageResponse.getStatus()) && messageResponse.getStatus().equals("1")) {
                    if (messageResponse.getData() != null) {
                        final List<Card> cards = messageResponse.getData().getCards();
                        if (cards == null || cards.isEmpty()) {
                            if (!TextUtils.isEmpty(messageResponse.getData().getMessage())) {
                                AppUtils.showSnackBar(container, messageResponse.getData().getMessage());
                            }
                            // With no new cards, the list is rebuilt from what is already stored,
                            // so earlier pages stay visible.
                            final Cursor cursor = EmployeeStore.getInstance().getEmployeesInOffice(officeId);
                            if (cursor != null && cursor.moveToFirst()) {
                                if (adapter == null || adapter.getItemCount() <= 0) {
                                    adapter = new EmployeeDirectoryAdapter(context, cursor);
                                    adapter.swapCursor(cursor);
                                    recyclerView.setAdapter(adapter);
                                    adapter.setItemClickListener(cardClickListener);
                                    showListWithHint();
                                } else {
                                    adapter.swapCursor(cursor);
                                }
                            } else if (adapter != null && adapter.getItemCount() > 0) {
                                showListWithHint();
                            } else {
                                showNoRecord();
                            }
                        } else {
                            // Saving runs on a plain thread inside one transaction.
                            // reloadLocalList then posts the rebinding to the main looper.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MyApplication.getDatabase().db.beginTransaction();
                                    for (int i = 0; i < cards.size(); i++) {
                                        EmployeeStore.getInstance().saveEmployee(cards.get(i));
                                    }
                                    MyApplication.getDatabase().finishBulkInsert();
                                    MyApplication.getDatabase().db.setTransactionSuccessful();
                                    MyApplication.getDatabase().db.endTransaction();
                                    reloadLocalList();
                                    if (cards.size() > 0 && call == employeeCall) {
                                        // Paging continues until the server returns a page with no
                                        // cards, and only for the latest employee call. Each saved
                                        // page increments pageNumber and requests the next page at
                                        // once, without a progress dialog.
                                        pageNumber++;
                                        fetchEmployees(false);
                                    }
                                }
                            }).start();
                        }
                    } else { // When data is null
                        // A success status with no data shows the generic error.
                        AppUtils.showSnackBar(container, getString(R.string.message_something_wrong));
                    }
                } else if (messageResponse.getData() != null) { // When status is not "1"
                    // For a status other than 1, the server's message is preferred over the
                    // generic one.
                    if (!TextUtils.isEmpty(messageResponse.getData().getMessage())) {
                        AppUtils.showSnackBar(container, messageResponse.getData().getMessage());
                    } else {
                        AppUtils.showSnackBar(container, getString(R.string.message_something_wrong));
                    }
                } else {
                    AppUtils.showSnackBar(container, getString(R.string.message_something_wrong));
                }
            } else {
                AppUtils.showSnackBar(container, getString(R.string.message_something_wrong));
            }
            loading = false;
        }

        @Override
        public void onFailure(Call<MessageCardsResponse> call, Throwable t) {
            t.printStackTrace();
            // A cancelled call, reported with the message Canceled, leaves the dialog, spinner,
            // loading and list untouched. Any other failure stops both indicators and keeps the
            // list if it has rows.
            if (!"Canceled".equalsIgnoreCase(t.getMessage())) {
                loading = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                        }
                    });
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (adapter == null || adapter.getItemCount() <= 0) {
                    showNoRecord();
                } else {
                    showListWithHint();
                }
            }
        }
    };

    private final EmployeeDirectoryAdapter.OnItemClickListener cardClickListener = new EmployeeDirectoryAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // Taps reuse the adapter's cursor at the tapped position; rows without a parentcardid
            // do nothing.
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            String linkCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
            if (!TextUtils.isEmpty(linkCardId)) {
                // The paging request is cancelled before leaving, so no further pages are fetched
                // until onResume restarts paging.
                if (employeeCall != null) {
                    employeeCall.cancel();
                }
                // A row whose parentcardid matches the user's own stored id opens the detail
                // screen in MyCards mode; every other row opens it as a directory card. Both pass
                // the parent card id and officeId.
                if (linkCardId.equalsIgnoreCase(prefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                    startActivity(new Intent(ActivityEmployeeDirectory.this, ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "MyCards")
                            .putExtra("ParentCardId", linkCardId)
                            .putExtra("officeId", officeId));
                } else { // Employee card
                    startActivity(new Intent(ActivityEmployeeDirectory.this, ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "EmpolyeeDirectory")
                            .putExtra("ParentCardId", linkCardId)
                            .putExtra("officeId", officeId));
                }
            }
        }
    };

    private final EmployeeDirectoryAdapter.OnFavoriteClickListener shareListener = new EmployeeDirectoryAdapter.OnFavoriteClickListener() {
        @Override
        public void onFavoriteClick(String parentCardId) {
            // The keyboard is hidden first, and an empty id is ignored.
            AppUtils.hideKeyboard(ActivityEmployeeDirectory.this);
            if (!TextUtils.isEmpty(parentCardId)) {
                shareContact(parentCardId);
            }
        }
    };

    private final Callback<ParentCardResponse> mutualFriendsCallback = new Callback<ParentCardResponse>() {
        @Override
        public void onResponse(Call<ParentCardResponse> call, Response<ParentCardResponse> response) {
            // Returns early when context is null; onCreate sets it.
            if (context == null)
                return;
            ParentCardResponse messageResponse = response.body();
            if (response.isSuccessful() && messageResponse != null && !TextUtils.isEmpty(messageResponse.getResultFlag()) &&
                    messageResponse.getResultFlag().equals("1")) {
                // Only a result flag of 1 with a non-empty common-friends list is saved, and the
                // save runs on a plain thread through MutualFriendDb.
                if (messageResponse.getData() != null && messageResponse.getData().getCommonFriends().size() > 0) {
                    final ArrayList cards = (ArrayList) messageResponse.getData().getCommonFriends();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MutualFriendDb.getInstance().saveCommonCountsByParent(cards);
                        }
                    }).start();
                }
            }
        }

        @Override
        public void onFailure(Call<ParentCardResponse> call, Throwable t) {
        }
    };

    /**
     * Looks up employees for the office in the local store and binds the results. Unless silent,
     * it shows progressDialog before the query, replacing it with a new dialog only when none is
     * showing. When done it dismisses whatever dialog is in the field.
     */
    private class EmployeeSearchTask extends AsyncTask<Void, Void, Cursor> {
        private final String searchText;
        /**
         * silent suppresses the progress dialog. It is true only for the follow-up query after an
         * online search has saved its cards.
         */
        private final boolean silent;

        public EmployeeSearchTask(String searchText, boolean silent) {
            this.searchText = searchText;
            this.silent = silent;
            if (!silent && (progressDialog == null || !progressDialog.isShowing())) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.message_fetching_employees));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!silent) {
                progressDialog.show();
            }
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // The store query runs off the main thread. A null or empty cursor leads to
            // showNoResults in onPostExecute.
            Cursor cursor = EmployeeStore.getInstance().searchEmployeesInOffice(searchText, officeId);
            return cursor;
        }

        @Override
        protected void onPostExecute(final Cursor cursor) {
            super.onPostExecute(cursor);
            if (cursor != null && cursor.moveToFirst()) {
                // adapter must already exist from an earlier list-loading path. The replaced
                // cursor is closed once swapped out. The adapter is then reattached because
                // handleSearchResponse may have set the recycler's adapter to null.
                Cursor old = adapter.swapCursor(cursor);
                if (old != null) {
                    old.close();
                }
                recyclerView.setAdapter(adapter);
                adapter.setItemClickListener(cardClickListener);
                // Search results get their own listeners: calls go through callEmployee, and
                // mutual taps repeat onMutualClick's lookup on the swapped cursor.
                adapter.setCallClickListener(new EmployeeDirectoryAdapter.OnCallClickListener() {
                    @Override
                    public void onCallClick(int position) {
                        callEmployee(position);
                    }
                });
                adapter.setMutualClickListener(new EmployeeDirectoryAdapter.OnMutualClickListener() {
                    @Override
                    public void onMutualClick(int pos) {
                        Cursor cursor = adapter.getCursor();
                        cursor.moveToPosition(pos);
                        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                        if (!TextUtils.isEmpty(parentCardId)) {
                            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                            intent.putExtra("userparentcardid", parentCardId);
                            startActivity(intent);
                        }
                    }
                });
                adapter.setFavoriteClickListener(shareListener);
                showRecycler();
            } else {
                showNoResults(searchText);
            }

            // The dialog is dismissed in every outcome, including the silent case, where a dialog
            // from the earlier search may still be showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
