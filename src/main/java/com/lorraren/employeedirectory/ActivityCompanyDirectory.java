/*
 * Shows a company directory built from companies cached in EmployeeStore, with an employee search
 * box above it. onCreate ends with loadCompanies(true), which reads the cached companies. If the
 * cache is empty and the device is online, it posts a "getcompanies" request, and companyCallback
 * saves the reply and reloads from the cache with fetching turned off. Search text goes through
 * searchEmployees. When online and company ids are known, it asks the server, saves the returned
 * cards in one database transaction and then re-runs the search locally. Otherwise it searches the
 * local store directly. Every loading path shares the single progressDialog field, and the
 * broadcast receiver registered in initViews is unregistered in onDestroy.
 */
package com.lorraren.employeedirectory;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CompanyInfo;
import com.lorraren.pojo.CompanyListResponse;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.SwipeFastScrollRecyclerview;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityCompanyDirectory extends AppCompatActivity {
    private MyApplication app;
    private Context context;
    /**
     * Shared by the company fetch, the remote search and SearchEmployeesTask. Each path replaces
     * the field, and every handler dismisses whatever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    private android.content.SharedPreferences prefs;
    private SwipeFastScrollRecyclerview companyRecycler;
    private CompanyDirectoryAdapter companyAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout noRecordLayout;
    private LinearLayout employeeLayout;
    private ImageView notFoundImage;
    private LocalBroadcastManager broadcastManager;

    //region edit+text view
    private android.widget.EditText searchEdit;
    private android.widget.ImageView clearSearchButton;
    private android.widget.TextView noRecordText;
    private SwipeFastScrollRecyclerview searchRecycler;
    private EmployeeDirectoryAdapter searchAdapter;
    //endregion
    private Call<MessageCardsResponse> searchCall;
    /**
     * Sum of companyTotalEmployee over all cached companies. It is recomputed on every successful
     * loadCompanies and appears in the search hint only when it is above zero.
     */
    private int totalEmployees = 0;
    /**
     * Set only by pull-to-refresh. The next successful non-empty company response calls
     * deleteOrphanOffices before saving and then clears the flag. An empty or failed response
     * leaves it set.
     */
    private boolean refreshRequested = false;
    /**
     * Fixed to FROM_COMPANY_DIR_PAGE, so employeeClickListener always takes its last branch and
     * reads the office id from the clicked cursor row.
     */
    private final ConstantCodes.SEARCH_TYPE searchType = ConstantCodes.SEARCH_TYPE.FROM_COMPANY_DIR_PAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compnay_directory);
        app = (MyApplication) getApplicationContext();
        // context must be assigned before setupToolbar, because setupToolbar reads it for the
        // title colour.
        context = this;
        setupToolbar();
        // Views must exist before setupListeners attaches listeners to them and before
        // loadCompanies decides which of them to show.
        initViews();
        setupListeners();
        // true lets an empty cache trigger a network fetch. Every other caller passes false.
        loadCompanies(true);
    }

    private void initViews() {
        // Holds the device id, app id and device token sent with each API call, plus the user's
        // parent card id and the call-permission flag.
        prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        //region edit+text view
        searchEdit = (android.widget.EditText) findViewById(R.id.edittext_employees_search);
        searchEdit.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});
        clearSearchButton = (android.widget.ImageView) findViewById(R.id.imageview_employees_clear_search);
        noRecordText = (android.widget.TextView) findViewById(R.id.textview_emp_search_no_record);
        searchRecycler = (SwipeFastScrollRecyclerview) findViewById(R.id.recyclerview_employee_directory_search);
        searchRecycler.setHasFixedSize(true);
        searchRecycler.setBubbleColor(ContextCompat.getColor(context, R.color.colorPrimary));
        searchRecycler.setBubbleTextColor(ContextCompat.getColor(context, android.R.color.white));
        searchRecycler.setHandleColor(ContextCompat.getColor(context, R.color.colorPrimary));
        searchRecycler.setLayoutManager(new LinearLayoutManager(context));
        // Starts with no cursor. It is attached to searchRecycler only in
        // SearchEmployeesTask.onPostExecute, after a search returns at least one row.
        searchAdapter = new EmployeeDirectoryAdapter(context, null);
        //endregion

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh_emp_directory);
        swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);
        noRecordLayout = (LinearLayout) findViewById(R.id.linear_company_directory_no_record);
        ((TextView) findViewById(R.id.textview_emp_directory_no_record)).setText(getString(R.string.ask_company));
        companyRecycler = (SwipeFastScrollRecyclerview) findViewById(R.id.recyclerview_employee_directory);
        companyRecycler.setLayoutManager(new LinearLayoutManager(context));
        companyRecycler.setHasFixedSize(true);
        companyRecycler.setBubbleColor(ContextCompat.getColor(context, R.color.colorPrimary));
        companyRecycler.setBubbleTextColor(ContextCompat.getColor(context, android.R.color.white));
        companyRecycler.setHandleColor(ContextCompat.getColor(context, R.color.colorPrimary));
        employeeLayout = (LinearLayout) findViewById(R.id.linear_employee_directory);
        notFoundImage = (ImageView) findViewById(R.id.imageview_comany_not_found);
        broadcastManager = app.getBroadcastManager();
        // Whenever this broadcast arrives, the company list is reloaded from the cache without any
        // network fetch.
        broadcastManager.registerReceiver(cardDeletedReceiver, new IntentFilter(getString(R.string.broadcastDeleteMyProfessionalCard)));
    }

    private void setupToolbar() {
        Toolbar mActivityToolbar = (Toolbar) findViewById(R.id.appbar_employee_directory);
        mActivityToolbar.setTitle(getString(R.string.header_company_directory));
        mActivityToolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(mActivityToolbar);
        // getSupportActionBar can return null, so the up-button setup is guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void setupListeners() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRefreshCompanies();
            }
        });
        companyRecycler.addOnScrollListener(recyclerScrollListener);

        //region edit+text view
        clearSearchButton.setOnClickListener(clearSearchListener);
        searchEdit.setOnEditorActionListener(editorActionListener);
        searchEdit.addTextChangedListener(searchTextWatcher);
        //endregion
    }

    /**
     * Keeps pull-to-refresh enabled only while row 0 is fully visible, so a downward swipe in the
     * middle of the list scrolls instead of refreshing. The fast-scroll handle turns on once the
     * first fully visible position is 2 or more. Example: position 0 gives refresh on and fast
     * scroll off. Position 5 gives refresh off and fast scroll on. No fully visible row returns
     * -1, which gives refresh off and fast scroll off.
     */
    private final RecyclerView.OnScrollListener recyclerScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Starting a drag hides the soft keyboard so the list is not covered while scrolling.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                AppUtils.hideKeyboard(ActivityCompanyDirectory.this);
            LinearLayoutManager manager = (LinearLayoutManager) companyRecycler.getLayoutManager();
            if (manager.findFirstCompletelyVisibleItemPosition() == 0) {
                swipeRefresh.setEnabled(true);
            } else {
                swipeRefresh.setEnabled(false);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager manager = (LinearLayoutManager) companyRecycler.getLayoutManager();
            if (manager.findFirstCompletelyVisibleItemPosition() < 2) {
                companyRecycler.setFastScrollEnabled(false);
            } else {
                companyRecycler.setFastScrollEnabled(true);
            }
        }
    };

    //region edit+text view
    private final View.OnClickListener clearSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imageview_employees_clear_search:
                    // Setting empty text fires searchTextWatcher.afterTextChanged, which hides
                    // this button and already calls loadCompanies(false). The call below then
                    // reloads the list a second time.
                    searchEdit.setText("");
                    searchEdit.requestFocus();
                    loadCompanies(false);
                    break;
            }
        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // The keyboard's search action searches any non-empty trimmed text, even one or two
            // characters, which the text watcher would ignore. Empty text restores the company
            // list, and returning true consumes the action.
            if( i == EditorInfo.IME_ACTION_SEARCH) {
                if (!TextUtils.isEmpty(textView.getText().toString().trim()))
                    searchEmployees(textView.getText().toString().trim());
                else
                    loadCompanies(false);
                return true;
            }
            return false;
        }
    };

    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Collapses runs of whitespace to one space and removes double and single quotes.
            // Because replaceAll takes a regex, the last call removes only the exact
            // three-character sequence "-:;".
            String search = searchEdit.getText().toString().replaceAll("\\s+", " ").replaceAll("\"", "").replaceAll("'", "").replaceAll("-:;", "");
            // The length is checked before trimming. Input of only spaces, such as "  ", becomes "
            // " and passes this check, so the clear button shows. It then trims to "", which fails
            // the three-character test, so nothing is searched and the company list is not
            // restored.
            if (search.length() > 0) {
                search = search.trim();
                clearSearchButton.setVisibility(View.VISIBLE);
                // Example: "ab" does not search, while "abc" does. Every further keystroke starts
                // a new search.
                if (search.trim().length() >= 3)
                    searchEmployees(search);
            } else {
                clearSearchButton.setVisibility(View.GONE);
                findViewById(R.id.swiperefresh_emp_directory).setVisibility(View.VISIBLE);
                findViewById(R.id.search_employees_relative_layout).setVisibility(View.GONE);
                loadCompanies(false);
            }
        }
    };

    /**
     * Goes to the server only when online and EmployeeStore returns a non-empty comma-separated id
     * list. Otherwise it searches the local store, and the non-silent task shows its own progress
     * dialog.
     */
    private void searchEmployees(String searchString) {
        if (app.isNetworkAvailable()) {
            String companyIds = EmployeeStore.getInstance().getDistinctCompanyIds();
            if (!TextUtils.isEmpty(companyIds))
                fetchEmployeesRemote(searchString, companyIds);
            else
                new SearchEmployeesTask(searchString, false).execute();
        } else
            new SearchEmployeesTask(searchString, false).execute();
    }

    /**
     * Hides the company list container and shows the search panel with the results list.
     * showNoEmployeeFound does the reverse for the results list and the message.
     */
    private void showSearchResults() {
        findViewById(R.id.swiperefresh_emp_directory).setVisibility(View.GONE);
        findViewById(R.id.search_employees_relative_layout).setVisibility(View.VISIBLE);
        searchRecycler.setVisibility(View.VISIBLE);
        noRecordText.setVisibility(View.GONE);
    }
    //endregion

    //region fetch employees database
    private void fetchEmployeesRemote(@NonNull final String searchString, @NonNull String companyIds) {
        try {
            if (app.isNetworkAvailable()) {
                // Replaces the shared dialog. The handlers below dismiss it only if it is showing.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.message_fetching_employees));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                // A cancelled call still reaches onFailure, where the "Canceled" check stops it
                // from showing the no-employee message.
                if (searchCall != null) searchCall.cancel();
                // Device id, app id and token default to "" when they are absent from prefs. The
                // action name and JSON body select the employee search.
                searchCall = app.getApiService().postAppData(prefs.getString(getString(R.string.pref_device_id), ""),
                        prefs.getString(getString(R.string.pref_device_app_id), ""),
                        "searchemployee",
                        buildEmployeeSearchJson(searchString, companyIds),
                        "1.0.6",
                        prefs.getString(getString(R.string.pref_device_token), ""));
                searchCall.enqueue(new Callback<MessageCardsResponse>() {
                    @Override
                    public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
                        handleEmployeeSearchResponse(response, searchString);
                    }

                    @Override
                    public void onFailure(Call<MessageCardsResponse> call, Throwable t) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        // OkHttp reports a cancelled call with an IOException whose message is
                        // "Canceled". Skipping that case keeps a superseded search from
                        // overwriting the newer one's results.
                        if (!"Canceled".equalsIgnoreCase(t.getMessage())) {
                            showNoEmployeeFound(searchString);
                            noRecordText.requestFocus();
                            searchEdit.clearFocus();
                        }
                    }
                });
            } else
                app.showNoConnectionDialog(context);
        } catch (Exception ex) {
            // Any exception while building or enqueuing the request closes the dialog and shows a
            // retry message instead of crashing.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            ex.printStackTrace();
            AppUtils.showSnackBar(employeeLayout, getString(R.string.message_tryagain));
        }
    }

    /**
     * A successful response with resultFlag exactly "1" and at least one card saves the cards in
     * the background and then re-runs the search locally. The displayed rows therefore always come
     * from the store. Other success cases show the no-employee message. An HTTP failure or null
     * response shows only a generic snackbar.
     */
    private void handleEmployeeSearchResponse(Response<MessageCardsResponse> response, final String searchString) {
        if (response != null && response.isSuccessful()) {
            MessageCardsResponse employeeResponse = response.body();
            if (employeeResponse != null && !TextUtils.isEmpty(employeeResponse.getResultFlag()) && employeeResponse.getResultFlag().equals("1")) {

                if (employeeResponse.getMessageData() != null) {
                    final List<Card> employees = employeeResponse.getMessageData().getCards();
                    if (employees != null && !employees.isEmpty()) {
                        // Empties the results list while the cards are written.
                        // SearchEmployeesTask attaches searchAdapter again when the local query
                        // returns rows.
                        searchRecycler.setAdapter(null);
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // All cards are saved inside one transaction. finishBulkInsert
                                // runs before the transaction is marked successful, and
                                // endTransaction then commits it.
                                MyApplication.getDatabase().db.beginTransaction();
                                for (int i = 0; i < employees.size(); i++) {
                                    EmployeeStore.getInstance().saveEmployee(employees.get(i));
                                }
                                MyApplication.getDatabase().finishBulkInsert();
                                MyApplication.getDatabase().db.setTransactionSuccessful();
                                MyApplication.getDatabase().db.endTransaction();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // silent is true, so this task creates no dialog of its own. Its
                                // onPostExecute dismisses the shared dialog if it is still
                                // showing.
                                new SearchEmployeesTask(searchString, true).execute();
                            }
                        }.execute();
                    } else {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        showNoEmployeeFound(searchString);
                        if (!TextUtils.isEmpty(employeeResponse.getMessageData().getMessage()))
                            AppUtils.showSnackBar(employeeLayout, employeeResponse.getMessageData().getMessage());
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    showNoEmployeeFound(searchString);
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                showNoEmployeeFound(searchString);
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            AppUtils.showSnackBar(employeeLayout, getString(R.string.message_something_wrong));
        }

        // Runs after every branch above, so a non-empty search always leaves the search panel
        // visible in place of the company list.
        if (!TextUtils.isEmpty(searchString)) {
            findViewById(R.id.swiperefresh_emp_directory).setVisibility(View.GONE);
            findViewById(R.id.search_employees_relative_layout).setVisibility(View.VISIBLE);
        }
        // Moves focus off the search box, so the field stops holding focus after the response.
        noRecordText.requestFocus();
        searchEdit.clearFocus();
    }

    /**
     * Splits the ids on commas, allowing spaces on either side. Example: "12, 34 ,56" gives
     * ["12","34","56"] as companyids, alongside the search string and empty officeid, pagenumber
     * and pagesize values.
     */
    private String buildEmployeeSearchJson(String searchString, String companyIds) {
        List<String> companyIdsList = Arrays.asList(companyIds.split("\\s*,\\s*"));
        JSONArray idArray = new JSONArray();
        for (int i = 0; i < companyIdsList.size(); i++) {
            idArray.put(companyIdsList.get(i));
        }

        JSONObject searchObject = new JSONObject();
        try {
            searchObject.put("officeid", "");
            searchObject.put("pagenumber", "");
            searchObject.put("pagesize", "");
            searchObject.put("searchstring", searchString);
            searchObject.put("companyids", idArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return searchObject.toString();
    }

    /**
     * Reacts only when offline, by showing the no-connection dialog. When online it does nothing.
     */
    private void requestRegistration() {
        if (!app.isNetworkAvailable())
            app.showNoConnectionDialog(context);
    }
    //endregion

    private void showNoEmployeeFound(String searchString) {
        // A non-empty term is placed between the start and end message strings. An empty term uses
        // the generic no-record message.
        if (!TextUtils.isEmpty(searchString))
            noRecordText.setText(context.getResources().getString(R.string.message_no_employee_found_start) + searchString + context.getResources().getString(R.string.message_no_employee_found_end));
        else {
            noRecordText.setText(context.getResources().getString(R.string.message_no_record_found));
            findViewById(R.id.swiperefresh_emp_directory).setVisibility(View.VISIBLE);
            findViewById(R.id.swiperefresh_emp_directory).setVisibility(View.VISIBLE);
        }

        // Both branches end here: the message is shown, the company list and the results list are
        // hidden, and the search panel is shown. These lines decide the final visibility.
        noRecordText.setVisibility(View.VISIBLE);
        findViewById(R.id.swiperefresh_emp_directory).setVisibility(View.GONE);
        findViewById(R.id.recyclerview_employee_directory_search).setVisibility(View.GONE);
        findViewById(R.id.search_employees_relative_layout).setVisibility(View.VISIBLE);
    }

    /**
     * With cached rows, it totals the employees, builds a fresh adapter and shows the list. With
     * an empty cache and the device online, it fetches only when fetchIfRequired is true, so
     * companyCallback's reload with false cannot loop if the store still reads empty. Offline, it
     * shows any earlier adapter's rows or the empty view.
     */
    private void loadCompanies(boolean fetchIfRequired) {
        Cursor data = loadCachedCompanies();
        if (data != null && data.moveToFirst()) {
            // Reset before summing so repeated reloads do not add to the old total.
            totalEmployees = 0;
            for (int i = 0; i < data.getCount(); i++) {
                // Parses the stored string, so a null or non-numeric value throws
                // NumberFormatException. Example: counts "10", "25" and "5" give a total of 40,
                // and the hint then starts with "40".
                totalEmployees += Integer.parseInt(data.getString(data.getColumnIndex("companyTotalEmployee")));
                data.moveToNext();
            }
            companyAdapter = new CompanyDirectoryAdapter(context, data);
            companyAdapter.swapCursor(data);
            companyRecycler.setAdapter(companyAdapter);
            companyAdapter.setClickListener(companyClickListener);
            showListView();
        } else {
            // Online with an empty cache and fetching off, nothing on screen changes.
            if (app.isNetworkAvailable()) {
                if (fetchIfRequired)
                    fetchCompanies();
            } else {
                if (companyAdapter != null && companyAdapter.getItemCount() > 0)
                    showListView();
                else
                    showEmptyView();
            }
        }
    }

    private Cursor loadCachedCompanies() {
        return EmployeeStore.getInstance().getCompanyList();
    }

    /**
     * The flag is set before fetching so that companyCallback knows this reply comes from a
     * refresh. Offline, the spinner is stopped so it does not keep spinning.
     */
    private void onRefreshCompanies() {
        if (app.isNetworkAvailable()) {
            refreshRequested = true;
            fetchCompanies();
        } else {
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Hides the keyboard, shows a blocking dialog and posts the "getcompanies" request. The reply
     * is handled in companyCallback.
     */
    private void fetchCompanies() {
        try {
            if (app.isNetworkAvailable()) {
                AppUtils.hideKeyboard(ActivityCompanyDirectory.this);
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.message_fetching_companies));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                app.getApiService().postCompanies(prefs.getString(getString(R.string.pref_device_id), ""),
                        prefs.getString(getString(R.string.pref_device_app_id), ""),
                        "getcompanies",
                        buildCompanyRequestJson(),
                        "1.0.6",
                        prefs.getString(getString(R.string.pref_device_token), ""))
                        .enqueue(companyCallback);
            } else
                app.showNoConnectionDialog(context);
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            AppUtils.showSnackBar(employeeLayout, getString(R.string.message_tryagain));
        }
    }

    /**
     * Always dismisses the dialog and stops the refresh spinner first. resultFlag is compared
     * case-insensitively here, unlike the employee search. Only a non-empty company list is saved
     * and reloaded. Every other outcome shows the server's message when there is one, or a generic
     * error.
     */
    private final Callback<CompanyListResponse> companyCallback = new Callback<CompanyListResponse>() {
        @Override
        public void onResponse(@NonNull Call<CompanyListResponse> call, Response<CompanyListResponse> response) {
            progressDialog.dismiss();
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            CompanyListResponse companyListResponse = response.body();
            if (response.isSuccessful() && companyListResponse != null) {
                if (!TextUtils.isEmpty(companyListResponse.getResultFlag()) && companyListResponse.getResultFlag().equalsIgnoreCase("1")) {
                    if (companyListResponse.getMessageData() != null) {
                        List<CompanyInfo> companyList = companyListResponse.getMessageData().getCompanies();
                        if (companyList != null && companyList.size() > 0) {
                            // deleteOrphanOffices runs before saveCompanies, so a refresh clears
                            // old offices before the new list is stored.
                            if (refreshRequested) {
                                EmployeeStore.getInstance().deleteOrphanOffices();
                                refreshRequested = false;
                            }
                            EmployeeStore.getInstance().saveCompanies(companyList);
                            loadCompanies(false);
                        } else
                            AppUtils.showSnackBar(employeeLayout, getString(R.string.message_something_wrong));
                    } else
                        AppUtils.showSnackBar(employeeLayout, getString(R.string.message_something_wrong));
                } else {
                    if (companyListResponse.getMessageData() != null && !TextUtils.isEmpty(companyListResponse.getMessageData().getMessage()))
                        AppUtils.showSnackBar(employeeLayout, companyListResponse.getMessageData().getMessage());
                    else
                        AppUtils.showSnackBar(employeeLayout, getString(R.string.message_something_wrong));
                }
            } else
                AppUtils.showSnackBar(employeeLayout, getString(R.string.message_something_wrong));
            // Runs after every branch. After a successful save, companyAdapter is the adapter that
            // loadCompanies just built, so its count decides between the list and the empty view.
            if (companyAdapter != null && companyAdapter.getItemCount() > 0)
                showListView();
            else
                showEmptyView();
        }

        @Override
        public void onFailure(@NonNull Call<CompanyListResponse> call, Throwable t) {
            // Network failure: the dialog and spinner are stopped, and the last loaded list is
            // kept if it has rows.
            progressDialog.cancel();
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            AppUtils.showSnackBar(employeeLayout, getString(R.string.message_something_wrong));
            if (companyAdapter != null && companyAdapter.getItemCount() > 0)
                showListView();
            else
                showEmptyView();
        }
    };

    /**
     * The company request body carries only companyid set to "0".
     */
    private String buildCompanyRequestJson() {
        JSONObject searchObject = new JSONObject();
        try {
            searchObject.put("companyid", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return searchObject.toString();
    }

    /**
     * Moves the adapter's cursor to the tapped row and passes that row's companyid and companyname
     * to ActivityOfficeDirectory as extras.
     */
    private final CompanyDirectoryAdapter.OnItemClickListener companyClickListener = new CompanyDirectoryAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            Cursor data = companyAdapter.getCursor();
            data.moveToPosition(position);
            startActivity(new Intent(ActivityCompanyDirectory.this, ActivityOfficeDirectory.class)
                    .putExtra("key_companyId", data.getString(data.getColumnIndex("companyid")))
                    .putExtra("key_companyName", data.getString(data.getColumnIndex("companyname"))));
        }
    };

    //region onDone, item click, call
    private final EmployeeDirectoryAdapter.OnFavoriteClickListener searchDoneListener = new EmployeeDirectoryAdapter.OnFavoriteClickListener() {
        // Hides the keyboard. For a non-empty card id it calls requestRegistration, which acts
        // only when offline.
        @Override
        public void onFavoriteClick(String cardId) {
            AppUtils.hideKeyboard(ActivityCompanyDirectory.this);
            if (!TextUtils.isEmpty(cardId)) {
                requestRegistration();
            }
        }
    };

    /**
     * Does nothing when parentcardid is empty. A row matching the user's own parent card id
     * (case-insensitive) opens detail as "MyCards". A row already stored opens as
     * "EmpolyeeDirectory", and any other row opens as "EmpolyeeSearch", with these spellings
     * passed as written.
     */
    private final EmployeeDirectoryAdapter.OnItemClickListener employeeClickListener = new EmployeeDirectoryAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            Cursor data = searchAdapter.getCursor();
            data.moveToPosition(position);
            String parentCardID = data.getString(data.getColumnIndex("parentcardid"));
            String officeId;
            // With searchType fixed above, the first two branches are never taken here.
            if (searchType == ConstantCodes.SEARCH_TYPE.FROM_EMPLOYEE_DIR_PAGE)
                officeId = "";
            else if (searchType == ConstantCodes.SEARCH_TYPE.FROM_OFFICE_DIR_PAGE)
                officeId = MyApplication.getDatabase().getOfficeIdForCompany("", false);
            else
                officeId = data.getString(data.getColumnIndex("officeid"));

            if (!TextUtils.isEmpty(parentCardID)) {
                if (parentCardID.equalsIgnoreCase(prefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                    startActivity(new Intent(context, ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "MyCards")
                            .putExtra("ParentCardId", parentCardID)
                            .putExtra("officeId", officeId));
                } else if (EmployeeStore.getInstance().existsWithParentCardId(parentCardID)) {
                    startActivity(new Intent(context, ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "EmpolyeeDirectory")
                            .putExtra("ParentCardId", parentCardID)
                            .putExtra("officeId", officeId));
                } else {
                    startActivity(new Intent(context, ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "EmpolyeeSearch")
                            .putExtra("ParentCardId", parentCardID)
                            .putExtra("officeId", officeId));
                }
            }
        }
    };

    private EmployeeDirectoryAdapter.OnCallClickListener callClickListener = new EmployeeDirectoryAdapter.OnCallClickListener() {
        @Override
        public void onCallClick(int position) {
            dialEmployee(position);
        }
    };

    private EmployeeDirectoryAdapter.OnMutualClickListener mutualClickListener = new EmployeeDirectoryAdapter.OnMutualClickListener() {
        @Override
        public void onMutualClick(int position) {
            // Opens the mutual friends list for the tapped row's parent card id. Nothing happens
            // when that id is empty.
            Cursor data = searchAdapter.getCursor();
            data.moveToPosition(position);
            String parentCardID = data.getString(data.getColumnIndex("parentcardid"));
            if (!TextUtils.isEmpty(parentCardID)) {
                Intent mutualIntent = new Intent(context, ActivityMutualFriendsList.class);
                mutualIntent.putExtra("userparentcardid", parentCardID);
                startActivity(mutualIntent);
            }
        }
    };

    /**
     * When isnumbervisible is "true" (any case), the mobile number is dialled, falling back to the
     * landline if the mobile is empty. Otherwise only the landline is used. Example: hidden
     * numbers with a mobile but no landline result in no call.
     */
    private void dialEmployee(int position) {
        Cursor data = searchAdapter.getCursor();
        data.moveToPosition(position);
        String numberVisible = data.getString(data.getColumnIndex("isnumbervisible"));
        boolean isNumberVisible = false;
        if (!TextUtils.isEmpty(numberVisible) && numberVisible.equalsIgnoreCase("true"))
            isNumberVisible = true;
        String mobileNumber = data.getString(data.getColumnIndex("number"));
        String landlineNumber = data.getString(data.getColumnIndex("landlineNumber"));
        if (isNumberVisible) {
            if (!TextUtils.isEmpty(mobileNumber))
                callNumber(mobileNumber);
            else if (!TextUtils.isEmpty(landlineNumber))
                callNumber(landlineNumber);
        } else {
            if (!TextUtils.isEmpty(landlineNumber))
                callNumber(landlineNumber);
        }
    }

    /**
     * From API 23 the runtime CALL_PHONE permission must be checked first. Older versions dial
     * directly.
     */
    private void callNumber(String number) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestCallPermission(number);
        else {
            AppUtils.callNumber(context, number);
            AppUtils.saveCallCardIds(context, "", "");
        }
    }

    private void requestCallPermission(String number) {
        // If the permission is missing, three permissions are requested and the number is not
        // dialled on this path. A later tap, once the permission is granted, reaches the else
        // branch and dials.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE}, 111);
            // The rationale check is false both on the very first request and after "don't ask
            // again". The saved flag tells these apart: the first time it is false, so no dialog
            // appears and the flag is set. Later times show the not-granted dialog.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                if (prefs.getBoolean(getString(R.string.pref_permission_call), false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
            AppUtils.callNumber(context, number);
            AppUtils.saveCallCardIds(context, "", "");
        }
    }
    //endregion

    private void showEmptyView() {
        // Hides the company list and the search bar, and shows the no-record layout and image.
        noRecordLayout.setVisibility(View.VISIBLE);
        companyRecycler.setVisibility(View.GONE);
        findViewById(R.id.relative_employees_search).setVisibility(View.GONE);
        notFoundImage.setVisibility(View.VISIBLE);
    }

    /**
     * The reverse of showEmptyView. The hint is replaced only when the total is positive, so a
     * zero total keeps the previous hint. String.format with %d follows the default locale.
     */
    private void showListView() {
        companyRecycler.setVisibility(View.VISIBLE);
        noRecordLayout.setVisibility(View.GONE);
        findViewById(R.id.relative_employees_search).setVisibility(View.VISIBLE);
        notFoundImage.setVisibility(View.GONE);
        if (totalEmployees > 0)
            searchEdit.setHint(String.format("%d %s", totalEmployees, getString(R.string.hint_search_employee_directory)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow behaves like the back button. Other items are passed to the
        // superclass.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    //region async task
    private class SearchEmployeesTask extends AsyncTask<Void, Void, Cursor> {
        private final String searchText;
        /**
         * When true, no dialog is created or shown. onPostExecute still dismisses any dialog left
         * by the remote search path.
         */
        private final boolean silent;

        /**
         * Runs on the calling thread, so a non-silent task replaces the shared dialog before
         * onPreExecute shows it.
         */
        public SearchEmployeesTask(String searchString, boolean silently) {
            searchText = searchString;
            silent = silently;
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
            if (!silent)
                progressDialog.show();
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            // Runs the store query off the main thread and hands the cursor to onPostExecute.
            return EmployeeStore.getInstance().searchAllEmployees(searchText);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // An empty cursor fails moveToFirst and shows the no-employee message without being
            // swapped into the adapter. A non-empty one replaces the adapter's cursor, and the
            // replaced cursor is closed.
            if (cursor != null && cursor.moveToFirst()) {
                Cursor old = searchAdapter.swapCursor(cursor);
                if (old != null) {
                    old.close();
                }
                // The adapter and its listeners are set again after each successful search.
                searchRecycler.setAdapter(searchAdapter);
                searchAdapter.setItemClickListener(employeeClickListener);
                searchAdapter.setCallClickListener(callClickListener);
                searchAdapter.setMutualClickListener(mutualClickListener);
                searchAdapter.setFavoriteClickListener(searchDoneListener);
                showSearchResults();
            } else {
                showNoEmployeeFound(searchText);
            }
            // Dismissed last, so the dialog stays up until the results or the message are on
            // screen.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }
    //endregion

    //region my card refreshed and deleted
    private final BroadcastReceiver cardDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only from the cache with fetching turned off.
            loadCompanies(false);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViews so the receiver does not outlive the activity.
        broadcastManager.unregisterReceiver(cardDeletedReceiver);
    }
    //endregion
}
