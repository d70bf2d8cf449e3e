/*
 * Shows one company's offices as a list backed by a local store, and lets the user search that
 * company's employees, call them or open their cards. onCreate reads the company id and name from
 * the launching intent, builds the views and listeners, then calls loadOffices, which reads
 * offices from EmployeeStore and fetches them from the server only when none are stored or on
 * pull-to-refresh. Each fetched list is saved and the screen reloaded from the store. A search
 * queries the server when online and company ids are stored, saves the returned cards, then
 * queries locally. Otherwise it queries the local store directly. The office list and search
 * results share the screen by toggling the swipe-refresh panel against the search panel, and one
 * progressDialog field is reused by office fetches and non-silent searches.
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
import com.lorraren.pojo.Card;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.Office;
import com.lorraren.pojo.OfficeResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.SwipeFastScrollRecyclerview;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityOfficeDirectory extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and used wherever a Context is needed for dialogs,
     * resources and intents.
     */
    private Context context;
    /**
     * Supplies network checks, the no-connection dialog and the API service used for both server
     * calls.
     */
    private MyApplication application;
    private SharedPreferences preferences;
    /**
     * Shared by fetchOffices and EmployeeSearchTask. Each creates a new dialog into this field, so
     * dismiss calls always act on the most recently created one.
     */
    private ProgressDialog progressDialog;

    private TextView noRecordText;
    private EditText searchInput;
    private ImageView clearSearchIcon;
    private TextView noSearchRecordText;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout directoryLayout;
    private OfficeDirectoryAdapter officeAdapter;
    private EmployeeDirectoryAdapter employeeAdapter;
    private SwipeFastScrollRecyclerview searchRecyclerView;
    private SwipeFastScrollRecyclerview directoryRecyclerView;
    /**
     * Holds the latest remote employee search so the next one can cancel it before starting.
     * Typing sends a request per keystroke once three characters are reached, and only the newest
     * should reach the UI.
     */
    private Call<MessageCardsResponse> searchCall;

    /**
     * Sum of the totalemployee column over every stored office, recomputed in loadOffices and
     * shown in the search hint.
     */
    private int totalEmployees = 0;
    /**
     * Both company fields stay empty when the launching intent has no extras. companyId scopes
     * every office fetch, store lookup and search.
     */
    private String companyId = "";
    private String companyName = "";
    /**
     * Number waiting for the CALL_PHONE permission result, so onRequestPermissionsResult can dial
     * it after the user grants access.
     */
    private String pendingPhoneNumber = "";
    /**
     * Set only by pull-to-refresh, and cleared only once a non-empty office list arrives. It stays
     * set after a failed or empty response, so the next successful fetch still wipes the company's
     * old offices before saving.
     */
    private boolean refreshRequested = false;
    /**
     * Final, so card clicks always resolve the office id from the database for companyId rather
     * than from the clicked row.
     */
    private final ConstantCodes.SEARCH_TYPE searchType = ConstantCodes.SEARCH_TYPE.FROM_OFFICE_DIR_PAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employeedirectory);

        application = (MyApplication) getApplicationContext();
        context = ActivityOfficeDirectory.this;

        // Order matters: initViews reads companyName from the intent before setupToolbar uses it
        // as the title, and the listeners need the views to exist. loadOffices(true) may start a
        // network fetch when nothing is stored.
        initViews();
        setupToolbar();
        setupListeners();
        loadOffices(true);
    }

    /**
     * Reads the company extras, loads preferences and binds both recycler views. The employee
     * adapter starts with a null cursor and is attached to the search list only once a search
     * returns rows.
     */
    private void initViews() {

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            companyId = bundle.getString("key_companyId");
            companyName = bundle.getString("key_companyName");
        }

        preferences = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        searchInput = findViewById(R.id.edittext_employees_search);
        // Input is restricted by AppUtils.symbolTextFilterAlt before it reaches the text watcher's
        // own cleanup.
        searchInput.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});

        clearSearchIcon = findViewById(R.id.imageview_employees_clear_search);
        noSearchRecordText = findViewById(R.id.textview_emp_search_no_record);

        searchRecyclerView = findViewById(R.id.recyclerview_employee_directory_search);
        searchRecyclerView.setHasFixedSize(true);
        searchRecyclerView.setBubbleColor(ContextCompat.getColor(context, R.color.colorPrimary));
        searchRecyclerView.setBubbleTextColor(ContextCompat.getColor(context, android.R.color.white));
        searchRecyclerView.setHandleColor(ContextCompat.getColor(context, R.color.colorPrimary));
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        employeeAdapter = new EmployeeDirectoryAdapter(context, null);

        swipeRefresh = findViewById(R.id.swiperefresh_emp_directory);
        swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two,
                R.color.swipe_three, R.color.swipe_four);

        noRecordText = findViewById(R.id.textview_emp_directory_no_record);

        directoryRecyclerView = findViewById(R.id.recyclerview_employee_directory);
        searchRecyclerView.setHasFixedSize(true);
        directoryRecyclerView.setBubbleColor(ContextCompat.getColor(context, R.color.colorPrimary));
        directoryRecyclerView.setBubbleTextColor(ContextCompat.getColor(context, android.R.color.white));
        directoryRecyclerView.setHandleColor(ContextCompat.getColor(context, R.color.colorPrimary));
        directoryRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Used as the anchor view for every snackbar this screen shows.
        directoryLayout = findViewById(R.id.linear_employee_directory);
    }

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.appbar_employee_directory);
        toolbar.setTitle(companyName);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);

        // Enables the up arrow, which onOptionsItemSelected maps to back navigation.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * The text watcher and the editor action listener can both start searches. The clear icon and
     * an empty query restore the office list without a network fetch.
     */
    private void setupListeners() {

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshOffices();
            }
        });

        directoryRecyclerView.addOnScrollListener(scrollListener);
        clearSearchIcon.setOnClickListener(clearClickListener);
        searchInput.setOnEditorActionListener(editorActionListener);
        searchInput.addTextChangedListener(searchTextWatcher);
    }

    /**
     * Ties two behaviours to the office list's position: the keyboard hides when a drag starts,
     * and pull-to-refresh is allowed only at the top.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                AppUtils.hideKeyboard(ActivityOfficeDirectory.this);

            // Pull-to-refresh is enabled only when the layout manager's findFirstCompletelyVisibleItemPosition() returns 0.
            if (((LinearLayoutManager) directoryRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0)
                swipeRefresh.setEnabled(true);
            else
                swipeRefresh.setEnabled(false);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Despite its name, the value is the adapter position of the first fully visible row,
            // or -1 when no row is fully visible. Fast scroll turns on only past the first two
            // rows: position 1 keeps it off, position 5 turns it on.
            int visibleItemCount = ((LinearLayoutManager) directoryRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            if (visibleItemCount < 2) {
                directoryRecyclerView.setFastScrollEnabled(false);
            } else {
                directoryRecyclerView.setFastScrollEnabled(true);
            }
        }
    };

    /**
     * Clears the query, keeps focus in the box for retyping and reloads stored offices with
     * fetching disabled. Clearing the text also fires the text watcher, which restores the office
     * panel.
     */
    private final View.OnClickListener clearClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.imageview_employees_clear_search) {

                searchInput.setText("");
                searchInput.requestFocus();
                loadOffices(false);
            }
        }
    };

    /**
     * The IME search key searches any non-empty trimmed text, even shorter than the three
     * characters the text watcher needs. Returning true consumes only the search action.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Identifier of the action. This will be either the identifier you supplied,
            // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                    searchEmployees(v.getText().toString().trim());
                } else {
                    loadOffices(false);
                }
                return true;
            }

            return false;
        }
    };

    /**
     * Runs a search on every edit once the cleaned, trimmed query has three or more characters. An
     * emptied box switches back to the office panel and reloads stored offices.
     */
    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {

            String search = searchInput.getText().toString();
            // Runs of whitespace collapse to one space, then double and single quotes are removed
            // before the length check. For example, "o'   ne" becomes "o ne", which trims to 4
            // characters and searches.
            search = search.replaceAll("\\s+", " ");
            search = search.replaceAll("\"", "");
            search = search.replaceAll("'", "");

            String pattern = "-:;";
            search = search.replaceAll(pattern, "");

            if (search.length() > 0) {

                String query = search.trim();
                clearSearchIcon.setVisibility(View.VISIBLE);
                // "ab" shows the clear icon but does not search, while "abc" searches. A query
                // made only of spaces is non-empty before trimming, so it shows the clear icon yet
                // never reaches three characters.
                if (query.trim().length() >= 3) {
                    searchEmployees(query);
                }

            } else {

                clearSearchIcon.setVisibility(View.GONE);

                findViewById(R.id.swiperefresh_emp_directory).setVisibility(View.VISIBLE);
                findViewById(R.id.search_employees_relative_layout).setVisibility(View.GONE);

                loadOffices(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }
    };

    /**
     * Goes to the server only when the network is up and the store already holds at least one
     * company id. Every other case runs a local, non-silent search with a blocking progress
     * dialog.
     */
    private void searchEmployees(String query) {

        if (application.isNetworkAvailable()) {

            String companyIds = EmployeeStore.getInstance().getDistinctCompanyIds();
            if (!TextUtils.isEmpty(companyIds)) {
                searchEmployeesRemote(query);
            } else {
                new EmployeeSearchTask(query, false).execute();
            }

        } else {
            new EmployeeSearchTask(query, false).execute();
        }
    }

    /**
     * Cancels any call still in flight, then posts a searchemployee request with the stored device
     * id, app id and token. handleSearchResponse receives the response on the callback. Any
     * exception while building or sending only produces a try-again snackbar.
     */
    private void searchEmployeesRemote(final String searchQuery) {

        try {

            if (application.isNetworkAvailable()) {

                if (searchCall != null)
                    searchCall.cancel();

                searchCall = application.getApiService().postAppData(preferences.getString(getString(R.string.pref_device_id), ""),
                        preferences.getString(getString(R.string.pref_device_app_id), ""), "searchemployee",
                        buildSearchRequest(searchQuery), "1.0.6", preferences.getString(getString(R.string.pref_device_token), ""));

                searchCall.enqueue(new Callback<MessageCardsResponse>() {
                    @Override
                    public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
                        handleSearchResponse(response, searchQuery);
                    }

                    @Override
                    public void onFailure(Call<MessageCardsResponse> call, Throwable t) {

                        t.printStackTrace();

                        // A call cancelled because a newer search replaced it fails with the
                        // message "Canceled". That failure is ignored, so a superseded query never
                        // shows a no-results message over the newer one.
                        if (!"Canceled".equalsIgnoreCase(t.getMessage())) {

                            showNoSearchResults(searchQuery);
                            noSearchRecordText.requestFocus();
                            searchInput.clearFocus();
                        }
                    }
                });

            } else {
                application.showNoConnectionDialog(context);
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showSnackBar(directoryLayout, getString(R.string.message_tryagain));
        }
    }

    /**
     * Only searchstring and companyids carry values: the office id and paging fields are sent as
     * empty strings. companyids is this screen's single companyId, not the list returned by
     * getDistinctCompanyIds.
     */
    private String buildSearchRequest(String searchString) {

        JSONObject searchData = new JSONObject();
        try {
            searchData.put("officeid", "");
            searchData.put("pagenumber", "");
            searchData.put("pagesize", "");
            searchData.put("searchstring", searchString);
            searchData.put("companyids", companyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return searchData.toString();
    }

    /**
     * Switches from the office panel to the search panel and shows the result list in place of the
     * no-record text.
     */
    private void showSearchResults() {

        findViewById(R.id.swiperefresh_emp_directory).setVisibility(View.GONE);
        findViewById(R.id.search_employees_relative_layout).setVisibility(View.VISIBLE);
        searchRecyclerView.setVisibility(View.VISIBLE);
        noSearchRecordText.setVisibility(View.GONE);
    }

    /**
     * Only a successful HTTP response whose resultFlag is exactly "1" and that carries a non-empty
     * card list leads to storing cards. Each other branch dismisses any open progress dialog and
     * shows the no-results state, or a generic error snackbar for an unsuccessful HTTP response.
     * The trailing lines run on every path.
     */
    private void handleSearchResponse(Response<MessageCardsResponse> response, final String query) {

        if ((response != null) && response.isSuccessful()) {

            final MessageCardsResponse messageResponse = response.body();

            if ((messageResponse != null) && !TextUtils.isEmpty(messageResponse.getResultFlag()) &&
                    messageResponse.getResultFlag().equals("1")) {

                if (messageResponse.getMessageData() != null) {

                    final List<Card> cards = messageResponse.getMessageData().getCards();
                    if (cards != null && !cards.isEmpty()) {

                        // Detaches the current results so the list cannot read the old cursor
                        // while cards are written in the background.
                        searchRecyclerView.setAdapter(null);
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... voids) {

                                // All cards are saved inside one transaction that is marked
                                // successful and ended in that order; finishBulkInsert runs before
                                // the commit. Afterwards a silent EmployeeSearchTask reads the
                                // search back from the local store, so the results shown always
                                // come from the database, not from the response.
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
                                new EmployeeSearchTask(query, true).execute();
                            }
                        }.execute();

                    } else {

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showNoSearchResults(query);
                        if (!TextUtils.isEmpty(messageResponse.getMessageData().getMessage()))
                            AppUtils.showSnackBar(directoryLayout, messageResponse.getMessageData().getMessage());
                    }

                } else {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showNoSearchResults(query);
                }

            } else {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showNoSearchResults(query);
            }

        } else {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showSnackBar(directoryLayout, getString(R.string.message_something_wrong));
        }

        // Any non-empty query keeps the search panel in front whatever the outcome. Moving focus
        // to the no-record text takes it away from the search box.
        if (!TextUtils.isEmpty(query)) {
            findViewById(R.id.swiperefresh_emp_directory).setVisibility(View.GONE);
            findViewById(R.id.search_employees_relative_layout).setVisibility(View.VISIBLE);
        }

        noSearchRecordText.requestFocus();
        searchInput.clearFocus();
    }

    /**
     * Passes the tapped number to AppUtils.reportSpam when online. The keyboard is hidden first
     * and empty numbers are ignored.
     */
    private final EmployeeDirectoryAdapter.OnFavoriteClickListener numberClickListener = new EmployeeDirectoryAdapter.OnFavoriteClickListener() {

        @Override
        public void onFavoriteClick(String number) {

            AppUtils.hideKeyboard(ActivityOfficeDirectory.this);
            if (!TextUtils.isEmpty(number))
                openSearchedNumber(number);
        }
    };

    private void openSearchedNumber(String number) {

        if (application.isNetworkAvailable()) {
            AppUtils.reportSpam(context, number);
        } else {
            application.showNoConnectionDialog(context);
        }
    }

    /**
     * Reads parentcardid from the tapped row and opens the card detail screen, labelled by whose
     * card it is. The user's own card (a case-insensitive match with the stored preference) is
     * labelled "MyCards", a card already in EmployeeStore "EmpolyeeDirectory", and any other
     * "EmpolyeeSearch". Rows without a parent card id do nothing.
     */
    private final EmployeeDirectoryAdapter.OnItemClickListener cardClickListener = new EmployeeDirectoryAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(int position) {

            Cursor cursor = employeeAdapter.getCursor();
            cursor.moveToPosition(position);
            String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
            String officeId = "";
            if (searchType == ConstantCodes.SEARCH_TYPE.FROM_EMPLOYEE_DIR_PAGE)
                officeId = "";
            else if (searchType == ConstantCodes.SEARCH_TYPE.FROM_OFFICE_DIR_PAGE)
                officeId = MyApplication.getDatabase().getOfficeIdForCompany(companyId, false);
            else
                officeId = cursor.getString(cursor.getColumnIndex("officeid"));

            if (!TextUtils.isEmpty(parentCardId)) {

                if (parentCardId.equalsIgnoreCase(preferences.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {

                    startActivity(new Intent(context, ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "MyCards")
                            .putExtra("ParentCardId", parentCardId).putExtra("officeId", officeId));

                } else if (EmployeeStore.getInstance().existsWithParentCardId(parentCardId)) {

                    startActivity(new Intent(context, ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "EmpolyeeDirectory")
                            .putExtra("ParentCardId", parentCardId).putExtra("officeId", officeId));

                } else {

                    startActivity(new Intent(context, ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "EmpolyeeSearch")
                            .putExtra("ParentCardId", parentCardId).putExtra("officeId", officeId));
                }
            }
        }
    };

    /**
     * With a query, the message is the start text, the query and the end text joined together. An
     * empty query uses the generic no-record text. Either way the search panel ends up visible
     * with the result list and the office panel hidden.
     */
    private void showNoSearchResults(String query) {

        if (!TextUtils.isEmpty(query)) {

            noSearchRecordText.setText(context.getResources().getString(R.string.message_no_employee_found_start)
                    + query + context.getResources().getString(R.string.message_no_employee_found_end));

        } else {

            noSearchRecordText.setText(context.getResources().getString(R.string.message_no_record_found));
            findViewById(R.id.swiperefresh_emp_directory).setVisibility(View.VISIBLE);
        }

        noSearchRecordText.setVisibility(View.VISIBLE);
        findViewById(R.id.swiperefresh_emp_directory).setVisibility(View.GONE);
        findViewById(R.id.recyclerview_employee_directory_search).setVisibility(View.GONE);
        findViewById(R.id.search_employees_relative_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Queries employees of companyId that match the query, off the main thread, then shows the
     * rows or the no-results state. The silent flag skips creating and showing the progress
     * dialog; it is used after remote cards are stored. Any dialog that is still showing is
     * dismissed at the end either way.
     */
    private class EmployeeSearchTask extends AsyncTask<Void, Void, Cursor> {

        private final String query;
        private final boolean silent;

        public EmployeeSearchTask(String searchQuery, boolean isSilent) {
            query = searchQuery;
            silent = isSilent;
            // The dialog is built in the constructor, on the calling thread, and shown in
            // onPreExecute. Because it replaces the shared field, a later dismiss targets this
            // dialog.
            if (!silent) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.message_fetching_employees));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!silent) progressDialog.show();
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            return queryEmployees();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            showEmployees(cursor);
        }

        protected Cursor queryEmployees() {
            return EmployeeStore.getInstance().searchEmployeesInCompany(query, companyId);
        }

        protected void showEmployees(Cursor cursor) {

            super.onPostExecute(cursor);

            // moveToFirst fails on an empty cursor, so zero matches go to the no-results state.
            // With rows, the cursor is swapped into the adapter and every click listener is
            // attached before the panel switches.
            if ((cursor != null) && cursor.moveToFirst()) {

                employeeAdapter.changeCursor(cursor);
                searchRecyclerView.setAdapter(employeeAdapter);
                employeeAdapter.setItemClickListener(cardClickListener);
                employeeAdapter.setCallClickListener(new EmployeeDirectoryAdapter.OnCallClickListener() {

                    @Override
                    public void onCallClick(int position) {
                        dialEmployee(position);
                    }
                });

                employeeAdapter.setMutualClickListener(new EmployeeDirectoryAdapter.OnMutualClickListener() {

                    @Override
                    public void onMutualClick(int position) {

                        // Opens the mutual-friends list for the tapped employee's parent card id
                        // and skips rows that have none.
                        Cursor cursor = employeeAdapter.getCursor();
                        cursor.moveToPosition(position);
                        String parentcardid = cursor.getString(cursor.getColumnIndex("parentcardid"));
                        if (!TextUtils.isEmpty(parentcardid)) {
                            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                            intent.putExtra("userparentcardid", parentcardid);
                            startActivity(intent);
                        }
                    }
                });

                employeeAdapter.setFavoriteClickListener(numberClickListener);
                showSearchResults();

            } else {

                showNoSearchResults(query);
            }

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Each outcome first dismisses the fetch's progress dialog and stops the refresh spinner. Only
     * a flag of "1" (any case) with a non-empty office list changes stored data. A non-"1" flag
     * shows the server's message when one is given, and everything else shows a generic error.
     */
    private final Callback<OfficeResponse> officesCallback = new Callback<OfficeResponse>() {

        @Override
        public void onResponse(Call<OfficeResponse> call, Response<OfficeResponse> response) {

            progressDialog.dismiss();
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);

            OfficeResponse officeResponse = response.body();

            if (response.isSuccessful() && officeResponse != null) {

                if (!TextUtils.isEmpty(officeResponse.getResultFlag())
                        && officeResponse.getResultFlag().equalsIgnoreCase("1")) {

                    if (officeResponse.getMessageData() != null) {

                        final List<Office> offices = officeResponse.getMessageData().getOfficeList();
                        if (offices != null && !offices.isEmpty()) {

                            // On pull-to-refresh, the company's stored offices are deleted before
                            // the new list is saved. Otherwise the new offices are saved alongside
                            // those already stored.
                            if (refreshRequested) {
                                EmployeeStore.getInstance().deleteOfficesOfCompany(companyId);
                                refreshRequested = false;
                            }

                            EmployeeStore.getInstance().saveOffices(offices, companyId);
                            // false stops a repeat fetch: if the saved rows still cannot be read
                            // back, the screen does not loop into another request.
                            loadOffices(false);

                        } else {
                            AppUtils.showSnackBar(directoryLayout, getString(R.string.message_something_wrong));
                        }

                    } else {
                        AppUtils.showSnackBar(directoryLayout, getString(R.string.message_something_wrong));
                    }

                } else if (officeResponse.getMessageData() != null &&
                        !TextUtils.isEmpty(officeResponse.getMessageData().getMessage())) {
                    AppUtils.showSnackBar(directoryLayout, officeResponse.getMessageData().getMessage());
                } else {
                    AppUtils.showSnackBar(directoryLayout, getString(R.string.message_something_wrong));
                }

            } else {
                AppUtils.showSnackBar(directoryLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<OfficeResponse> call, Throwable t) {
            progressDialog.dismiss();
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            AppUtils.showSnackBar(directoryLayout, getString(R.string.message_something_wrong));
        }
    };

    /**
     * Opens the employee directory for an office only when its totalemployee text is non-empty and
     * not "0", passing the office id, company id, count and office name. Otherwise a no-employees
     * snackbar is shown.
     */
    private final OfficeDirectoryAdapter.OnItemClickListener officeClickListener = new OfficeDirectoryAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(int position) {

            Cursor cursor = officeAdapter.getCursor();
            cursor.moveToPosition(position);

            String employeeCount = cursor.getString(cursor.getColumnIndex("totalemployee"));
            if (!TextUtils.isEmpty(employeeCount) && !employeeCount.equalsIgnoreCase("0")) {

                startActivity(new Intent(ActivityOfficeDirectory.this, ActivityEmployeeDirectory.class)
                        .putExtra("key_officeId",
                                cursor.getString(cursor.getColumnIndex("officeid")))
                        .putExtra("key_companyId",
                                cursor.getString(cursor.getColumnIndex("companyid")))
                        .putExtra("TotalCount", cursor.getString(cursor.getColumnIndex("totalemployee")))
                        .putExtra("key_officeName", cursor.getString(cursor.getColumnIndex("officeName"))));

            } else {
                AppUtils.showSnackBar(directoryLayout, context.getString(R.string.message_no_employees));
            }
        }
    };

    /**
     * When isnumbervisible is "true" (any case), the mobile number is dialled, or the landline if
     * the mobile is empty. Otherwise only the landline is dialled. For example, "TRUE" with an
     * empty mobile and a landline dials the landline. The office and company ids are saved even
     * when nothing is dialled.
     */
    private void dialEmployee(int position) {

        Cursor cursor = employeeAdapter.getCursor();
        cursor.moveToPosition(position);
        String isnumbervisible = cursor.getString(cursor.getColumnIndex("isnumbervisible"));
        boolean isVisible = false;
        if (!TextUtils.isEmpty(isnumbervisible) && isnumbervisible.equalsIgnoreCase("true"))
            isVisible = true;

        String number = cursor.getString(cursor.getColumnIndex("number"));
        String landLineNumber = cursor.getString(cursor.getColumnIndex("landlineNumber"));
        String officeId = cursor.getString(cursor.getColumnIndex("officeid"));
        String cCompanyId = cursor.getString(cursor.getColumnIndex("companyid"));

        if (isVisible) {

            if (!TextUtils.isEmpty(number)) {
                callNumber(number);
            } else if (!TextUtils.isEmpty(landLineNumber)) {
                callNumber(landLineNumber);
            }

        } else if (!TextUtils.isEmpty(landLineNumber)) {
            callNumber(landLineNumber);
        }

        AppUtils.saveCallOfficeIds(context, officeId, cCompanyId);
    }

    /**
     * Stored offices are always shown first. When none are stored, the method fetches only if
     * online and fetchIfLocalNull is set. Offline, it keeps an adapter that still holds rows, or
     * shows the empty message. Online with fetching off, it leaves the screen unchanged.
     */
    private void loadOffices(boolean fetchIfLocalNull) {

        Cursor cursor = EmployeeStore.getInstance().getOfficeList(companyId);
        if (cursor != null && cursor.moveToFirst()) {

            // Each row's totalemployee must parse as an integer. Rows of "12" and "5" give 17,
            // which showOffices puts in the search hint. After the loop the cursor sits past the
            // last row before it goes to the adapter.
            totalEmployees = 0;
            for (int i = 0; i < cursor.getCount(); i++) {
                totalEmployees = totalEmployees + Integer.parseInt(cursor.getString(cursor.getColumnIndex("totalemployee")));
                cursor.moveToNext();
            }

            // A fresh adapter is built on every load, so its listeners are attached again each
            // time. The office call button dials only a non-empty landline and records the ids
            // only when it dials.
            officeAdapter = new OfficeDirectoryAdapter(context, cursor);
            directoryRecyclerView.setAdapter(officeAdapter);
            officeAdapter.swapCursor(cursor);
            officeAdapter.setItemClickListener(officeClickListener);
            officeAdapter.setCallClickListener(new OfficeDirectoryAdapter.OnCallClickListener() {
                @Override
                public void onCallClick(int position) {
                    Cursor cursor = officeAdapter.getCursor();
                    cursor.moveToPosition(position);
                    String landLineNumber = cursor.getString(cursor.getColumnIndex("landlineNumber"));
                    String officeId = cursor.getString(cursor.getColumnIndex("officeid"));
                    String cCompanyId = cursor.getString(cursor.getColumnIndex("companyid"));
                    if (!TextUtils.isEmpty(landLineNumber)) {
                        callNumber(landLineNumber);
                        AppUtils.saveCallOfficeIds(context, officeId, cCompanyId);
                    }
                }
            });

            showOffices();

        } else {

            if (application.isNetworkAvailable()) {

                if (fetchIfLocalNull)
                    fetchOffices();

            } else if (officeAdapter != null && officeAdapter.getItemCount() > 0) {

                showOffices();

            } else {

                showNoOffices();
            }
        }
    }

    /**
     * From Android 6.0 (API 23), CALL_PHONE is a runtime permission, so dialling goes through the
     * permission check. Older versions dial directly.
     */
    private void callNumber(String phoneNumber) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCallPermission(phoneNumber);
        } else {
            AppUtils.callNumber(context, phoneNumber);
        }
    }

    /**
     * When the permission is missing, the three phone permissions are requested under code 111 and
     * the number is parked for the result. shouldShowRequestPermissionRationale is false both
     * before the first request and after a permanent denial. The stored flag tells these apart:
     * the first time it only records that an ask happened, and later asks also show a
     * permission-not-granted dialog.
     */
    private void requestCallPermission(String phoneNumber) {

        pendingPhoneNumber = phoneNumber;
        // The request is made whenever the call permission is not granted. Otherwise the
        // number is dialled directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE,
                            Manifest.permission.PROCESS_OUTGOING_CALLS,
                            Manifest.permission.READ_PHONE_STATE}, 111);

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {

                if (preferences.getBoolean(getString(R.string.pref_permission_call), false)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.message_permission_not_granted);
                    builder.setMessage(R.string.message_permission_not_granted_message);
                    builder.setNeutralButton(R.string.message_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });
                    builder.show();
                }

                preferences.edit().putBoolean(getString(R.string.pref_permission_call), true).apply();
            }

        } else {
            AppUtils.callNumber(context, phoneNumber);
        }
    }

    /**
     * Only grantResults[0] is checked, and it is CALL_PHONE, the first entry in the request. A
     * grant calls callNumber again, which checks the permission and dials the parked number.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case 111: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callNumber(pendingPhoneNumber);
                }
            }
        }
    }

    /**
     * Offline, the spinner is stopped at once so it does not spin forever, and the no-connection
     * dialog is shown. Online, the flag makes the callback replace stored offices rather than add
     * to them.
     */
    private void refreshOffices() {

        if (application.isNetworkAvailable()) {
            refreshRequested = true;
            fetchOffices();
        } else {
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            application.showNoConnectionDialog(context);
        }
    }

    /**
     * Hides the keyboard and shows a non-cancelable progress dialog, which officesCallback
     * dismisses. The request is a getoffices post carrying only companyId. If building or sending
     * throws, the dialog and spinner are cleared here and a try-again snackbar is shown.
     */
    private void fetchOffices() {

        try {

            if (application.isNetworkAvailable()) {

                AppUtils.hideKeyboard(ActivityOfficeDirectory.this);

                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.message_fetching_offices));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                application.getApiService().postOffices(preferences.getString(getString(R.string.pref_device_id), ""),
                        preferences.getString(getString(R.string.pref_device_app_id), ""), "getoffices",
                        buildOfficesRequest(), "1.0.6", preferences.getString(getString(R.string.pref_device_token), ""))
                        .enqueue(officesCallback);

            } else {
                application.showNoConnectionDialog(context);
            }

        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            AppUtils.showSnackBar(directoryLayout, getString(R.string.message_tryagain));
        }
    }

    /**
     * Produces a JSON object with the single key companyid. An empty companyId is sent as an empty
     * string.
     */
    private String buildOfficesRequest() {

        JSONObject officeData = new JSONObject();
        try {
            officeData.put("companyid", companyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return officeData.toString();
    }

    private void showNoOffices() {

        noRecordText.setVisibility(View.VISIBLE);
        directoryRecyclerView.setVisibility(View.GONE);
    }

    /**
     * The hint is updated only when the total is positive, so a zero total keeps the previous
     * hint. A total of 17 gives a hint of "17 " followed by the hint text.
     */
    private void showOffices() {

        directoryRecyclerView.setVisibility(View.VISIBLE);
        noRecordText.setVisibility(View.GONE);

        if (totalEmployees > 0)
            searchInput.setHint(String.format("%d %s", totalEmployees,
                    getString(R.string.hint_search_employee_directory)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in setupToolbar behaves like the back key, and other items go to
        // the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
