/*
 * Loads a group's reward point history from the API page by page and shows it in a growing list.
 * onCreate reads the group id from the "functionId" extra, sets up the list and toolbar, then
 * requests page 1. Scrolling to the end raises pageNumber and calls loadHistory again. The shared
 * callback appends each returned page to the one items list the adapter reads. Page 1 runs under a
 * blocking dialog whose Cancel button needs the call field, which loadHistory sets. Later pages
 * show only a small progress bar, which both callback paths hide.
 */
package com.lorraren.myreward;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.lorraren.pojo.RewardsResponse;
import com.lorraren.utils.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityPointHistory extends AppCompatActivity
{
	private MyApplication			application;
	private SharedPreferences		prefs;
	private RecyclerView			recyclerView;
	private ProgressDialog			progressDialog;
	private TextView				noRecordText;

	/**
	 * 1-based page requested next; the scroll listener raises it before each further request, so
	 * it always names the page being fetched.
	 */
	private int						pageNumber			= 1;
	/**
	 * Every page received so far, in arrival order; the adapter is built over this same list, so
	 * it is only ever appended to.
	 */
	private final List<RewardsResponse.RewardPoint>	items				= new ArrayList<>();

	/**
	 * Stays empty when the "functionId" extra is absent, and is then sent as an empty group id.
	 */
	private String					groupId				= "";

	/**
	 * Latest request; the page-1 Cancel button cancels it.
	 */
	private Call<RewardsResponse>	call				= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reward_break_up);
		application = (MyApplication) getApplicationContext();
		setupViews();
		setupToolbar();

		final Bundle bundle = getIntent().getExtras();

		//get group id for which to show details

		if (bundle != null && bundle.containsKey("functionId"))
		{
			groupId = bundle.getString("functionId");
		}
		loadHistory();
	}

	private void setupViews()
	{
		prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview_point_functionality);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_point_functionality);
        noRecordText = (TextView) findViewById(R.id.textview_no_record);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The listener works on the layout manager set just above, so it must be added after
        // setLayoutManager.
        recyclerView.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
			@Override
			public void onLoadMore(final int page, final int totalItemsCount)
			{ // Triggered only when new data needs to be appended to the list
				if (application.isNetworkAvailable())
				{
					// Raised only when the network is up, so a scroll while offline does not skip
					// a page.
					pageNumber = pageNumber + 1;
					findViewById(R.id.progress_bar_who_has_my_card).setVisibility(View.VISIBLE);
					loadHistory();
				}
			}
		});


	}



	/**
	 * Set up toolbar
	 */
	private void setupToolbar()
	{
		final Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_reward);
		toolbar.setTitle(getString(R.string.statistics));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		if (id == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Retrieve reward point history
	 */
	private void loadHistory()
	{
		if (application.isNetworkAvailable())
		{
			// Only the first page blocks the screen; later pages rely on the progress bar shown by
			// the scroll listener.
			if(pageNumber==1){
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);

				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface di, final int id)
					{
						// call is assigned right after show() on the same thread, so by the time
						// Cancel can be pressed it holds the pending page-1 request.
						if (call != null)
						{
							call.cancel();
							dismissProgress();
							finish();
						}
					}
				});

				progressDialog.show();
			}

			// Device id, app id and token come from preferences and default to empty when never
			// stored.
			call = application.getApiService().getRewardPointHistory(prefs.getString(getString(R.string.pref_device_id), ""),prefs.getString(getString(R.string.pref_device_app_id), ""), "getmyrewardpointhistory", buildRequestBody(), "1.0.6",prefs.getString(getString(R.string.pref_device_token),""));
			call.enqueue(callback);
		}
		else
		{
			application.showNoConnectionDialog(this);
			// Offline, already loaded pages stay visible; with none, the no-record view shows, and
			// an empty message leaves its text unchanged.
			showItemsOrEmpty("");
		}
	}

	/**
	 * Build request body for point history api
	 */
	private String buildRequestBody()
	{
		// For page 2 with group "g" this yields {"pagesize":"50","pagenumber":2,"groupid":"g"};
		// the page size is sent as a string, the page number as an int.
		final JSONObject json = new JSONObject();
		try
		{
			json.put("pagesize", "50");
			json.put("pagenumber", pageNumber);
			json.put("groupid", groupId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * api callback
	 */
	private final Callback<RewardsResponse> callback = new Callback<RewardsResponse>()
	{
		@Override
		public void onResponse(final Call<RewardsResponse> call, final Response<RewardsResponse> response)
		{
			// Hides the small progress bar used for later pages; it is hidden before the body is
			// checked, so every response clears it.
			findViewById(R.id.progress_bar_who_has_my_card).setVisibility(View.GONE);

			final RewardsResponse referrals = response.body();
			if (response.isSuccessful() && referrals != null)
			{
				if (!TextUtils.isEmpty(referrals.getResultFlag())&&referrals.getResultFlag().equals("1")){

					if(referrals.getMessageData()!=null&&referrals.getMessageData().getRewardPoints()!=null&&referrals.getMessageData().getRewardPoints().size()>0){
						showItems(referrals.getMessageData().getRewardPoints());
					}else{
						showItems(null);
					}



				}else{
					// When the flag is not "1", any points still present are shown; with no
					// message data, showItems gets null and shows the no-record view only if
					// nothing was loaded.
					showItems(referrals.getMessageData() != null ? referrals.getMessageData().getRewardPoints() : null);
				}

			}
			// Runs for every response, including unsuccessful ones and empty bodies, so the page-1
			// dialog never stays open after a reply.
			dismissProgress();
		}

		@Override
		public void onFailure(final Call<RewardsResponse> call, final Throwable t)
		{
			findViewById(R.id.progress_bar_who_has_my_card).setVisibility(View.GONE);
			dismissProgress();
		}
	};

	/**
	 * Dismiss progress dialog
	 */
	private void dismissProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	/**
	 * Append the given items and display them in UI
	 */
	private void showItems(final List<RewardsResponse.RewardPoint> result)
	{
		// A null or empty page switches to the no-record view only when no pages were loaded before.
		if (result != null && result.size() > 0)
		{

			// With 50 items held and a 50-item page, the new rows take positions 50 to 99, the
			// range reported to the adapter below.
			items.addAll(items.size(), result);

			noRecordText.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			// The first page builds the adapter over the accumulated list; later pages are only
			// announced to it, so the list keeps its scroll position.
			if (recyclerView.getAdapter() == null) recyclerView.setAdapter(new HistoryAdapter(this, items));
			else recyclerView.getAdapter().notifyItemRangeInserted(items.size() - result.size(), result.size());
		}
		else if (items.isEmpty())
		{
			noRecordText.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
	}
	/**
	 * Display loaded items in UI, or the given message when there are none
	 */
	private void showItemsOrEmpty(final String message)
	{
		// A new adapter is built over the shared list each time, unlike showItems, which reuses
		// the existing one.
		if (items.size() > 0)
		{
			noRecordText.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			recyclerView.setAdapter(new HistoryAdapter(this, items));
		}
		else
		{
			noRecordText.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);

			if (!TextUtils.isEmpty(message))
			{
				noRecordText.setText(message);
			}
		}
	}
}
