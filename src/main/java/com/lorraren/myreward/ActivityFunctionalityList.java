/*
 * Shows the grouped reward functionality entries for one type, fetched from the server and cached
 * locally through RewardFunctionalityDao. On create it reads an optional "type" extra, defaulting
 * to "deal". Online, it shows a cancellable progress dialog and enqueues a Retrofit request. A
 * response with items clears the DAO, stores the items and reloads them through a background
 * query. Offline, it shows the no-connection dialog and loads whatever rows are already stored.
 * Empty or failed results hide the list and show the empty-view text, and tapping a row opens
 * ActivityPointHistory with that row's functionalityId.
 */
package com.lorraren.myreward;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.GroupPointsResponse;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityFunctionalityList extends AppCompatActivity {
    private RecyclerView recyclerView;
    private TextView emptyView;
    private RewardHistoryAdapter adapter;

    private MyApplication application;

    private SharedPreferences preferences;
    private Context context;
    /**
     * Besides filtering the request, this field tags rows passed to insertAll and is read by
     * LoadCursorTask for the cursor query, so it must stay in sync with the type that was
     * requested.
     */
    private String type = "deal";
    /**
     * Kept so the dialog's Cancel button can cancel the request still in flight.
     */
    private Call<GroupPointsResponse> call = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reward_break_up);

        application = (MyApplication) getApplicationContext();
        context = this;

        initViews();
        setupToolbar();
        // The type must be settled before loadFunctionGroups runs, because both the request body
        // and the later cached-row query depend on it.
        Bundle b = getIntent().getExtras();
        if(b != null && b.containsKey("type")){
            type = b.getString("type");
        }
        loadFunctionGroups(type);
    }

    private void initViews() {
        preferences = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_point_functionality);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_point_functionality);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new RewardHistoryAdapter(this, new RewardHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Adapter positions map directly onto cursor rows, so moving the cursor to the
                // tapped position reads that row's functionalityId column.
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                startActivity(new Intent(context, ActivityPointHistory.class).putExtra("functionId", cursor.getString(cursor.getColumnIndex("functionalityId"))));
            }
        });

        emptyView = (TextView) findViewById(R.id.textview_no_record);
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_reward);
        toolbar.setTitle(getString(R.string.earn_sharks));
        toolbar.setTitleTextColor(ContextCompat.getColor(ActivityFunctionalityList.this, android.R.color.white));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void loadFunctionGroups(String type) {
        if (application.isNetworkAvailable()) {
            // Back and outside touches cannot close the dialog, so it closes only through Cancel
            // or hideProgress.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling an enqueued Retrofit call makes the callback's onFailure run,
                    // which then shows the empty view.
                    if(call != null){
                        call.cancel();
                        hideProgress();
                    }
                }
            });
            progressDialog.show();

            // Device id, app id and token come from preferences and fall back to an empty string
            // when absent; the action name and version are fixed literals.
            call = application.getApiService()
                    .getFunctionGroup(preferences.getString(context.getString(R.string.pref_device_id), ""),
                            preferences.getString(context.getString(R.string.pref_device_app_id), ""),
                            "getmysharksgroupwise",
                            buildTypeJson(type),
                            "1.0.6", preferences.getString(context.getString(R.string.pref_device_token), ""));
            call.enqueue(callback);

        } else {
            // Offline: show the connection notice and fall back to the locally stored entries
            application.showNoConnectionDialog(ActivityFunctionalityList.this);
            new LoadCursorTask(ActivityFunctionalityList.this).execute();
        }
    }

    /**
     * For type "deal" this returns {"type":"deal"}; if put throws, the object stays empty and "{}"
     * is returned.
     */
    private String buildTypeJson(String type) {
        JSONObject object = new JSONObject();

        try {
            object.put("type",type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    private final Callback<GroupPointsResponse> callback = new Callback<GroupPointsResponse>() {
        @Override
        public void onResponse(Call<GroupPointsResponse> call, Response<GroupPointsResponse> response) {
            if(context == null){
                return;
            }

            GroupPointsResponse result = response.body();

            // A success flag of "1" with at least one item refreshes the cache. A flag of "1" with
            // no items, or any other flag, shows the server's message, e.g. flag "0" with message
            // "No records" puts "No records" in the empty view. An HTTP error or null body shows
            // no new text.
            if (response.isSuccessful() && result != null) {
                if (!TextUtils.isEmpty(result.getResultFlag()) && result.getResultFlag().equals("1")) {

                    if(result.getMessageData() != null && result.getMessageData().getItems() != null && result.getMessageData().getItems().size() > 0){
                        // Deleting before inserting keeps rows from an earlier response out of the
                        // reloaded list.
                        RewardFunctionalityDao.getInstance().deleteAll();
                        RewardFunctionalityDao.getInstance().insertAll(result.getMessageData().getItems(), type);
                        // The list is read back from the DAO rather than from the response, so the
                        // online and offline paths both end in showCursor.
                        new LoadCursorTask(ActivityFunctionalityList.this).execute();
                    }else {
                        showEmptyMessage(result.getMessageData() != null ? result.getMessageData().getMessage() : "");
                    }

                }  else {
                    showEmptyMessage(result.getMessageData() != null ? result.getMessageData().getMessage() : "");
                }
            } else {
                showEmptyMessage("");
            }
        }

        @Override
        public void onFailure(Call<GroupPointsResponse> call, Throwable t) {
            if(context == null){
                return;
            }

            showEmptyMessage("");
        }
    };


    /**
     * Only a non-empty cursor is swapped into the adapter; a null cursor or zero rows leads to the
     * empty view. The progress dialog is hidden in either case.
     */
    private void showCursor (Cursor cursor) {
        if(cursor != null && cursor.getCount() > 0){
            adapter.swapCursor(cursor);
        }else {
            showEmptyMessage("");
        }

        hideProgress();
    }

    /**
     * Static with a weak reference so a pending query does not keep a closed activity alive; if
     * the activity is gone, the query returns null and delivery is skipped.
     */
    private static class LoadCursorTask extends AsyncTask<Void, Void, Cursor> {
        WeakReference<ActivityFunctionalityList> activityRef;

        LoadCursorTask(ActivityFunctionalityList activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            return loadCursor(voids);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            deliverCursor(cursor);
        }

        protected Cursor loadCursor(Void... voids) {
           if(activityRef.get() != null){
               // Runs on the background thread and uses the activity's current type field, not a
               // value captured when the task was created.
               return RewardFunctionalityDao.getInstance().queryByType(activityRef.get().type);
           }
           return null;
        }


        protected void deliverCursor (Cursor cursor) {
            super.onPostExecute(cursor);
            if(activityRef.get() != null){
                activityRef.get().showCursor(cursor);
            }
        }
    }

    private ProgressDialog progressDialog;

    /**
     * The null check covers the offline path, where no dialog was ever created.
     */
    private void hideProgress() {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Empty text leaves the layout's existing text in place. Once shown, the list stays hidden,
     * because no shown code makes it visible again.
     */
    private void showEmptyMessage(String message) {
        hideProgress();
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(message)) {
            emptyView.setText(message);
        }
    }
}
