/*
 * Shows the list of cards the user follows and lets the user search, refresh and act on each
 * entry. FollowingLoadTask reads the cursor off the main thread, and showCursor binds it to a new
 * FollowingsAdapter and updates the stored following count, the tab title and the search hint.
 * Broadcasts, the clear button, pull-to-refresh, emptied search text and card-action results all
 * rerun that task. Typed text of three or more characters swaps a database search cursor into the
 * existing adapter, so a non-empty load must have completed first. Unfollow requests go to the API
 * service, and the ids in flight wait in pendingCardIds until the callback removes them locally.
 */
package com.lorraren.followingsfollowers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.carddetails.CardDao;
import com.lorraren.listeners.CardActionListener;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.pojo.MessageOnlyResponse3;
import com.lorraren.search.ActivitySearch;
import com.lorraren.utils.SwipeFastScrollRecyclerview;
import com.lorraren.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * It's the following fragment to load following card details.
 * <p>
 * This fragment provides followings details in recyclerview
 * provides search of following
 */

public class FollowingFragment extends Fragment implements FollowingsAdapter.FollowingActionListener {

        /**
         * Empty string used to clear the search box, as the default for missing preference values,
         * and as the empty SMS body and email fields.
         */
        private static final String emptyText ="";
        private View rootView;
        /**
         * Cursor last produced by FollowingLoadTask; it is written on the background thread and
         * moved in step with the adapter's cursor in onItemClick.
         */
        private Cursor cursor;
        private SwipeFastScrollRecyclerview recyclerView;
        private SwipeRefreshLayout swipeRefreshLayout;
        private RelativeLayout searchLayout;
        private TextView searchEdit;
        private ImageView clearSearchButton;
        private TextView noRecordText;
        private ProgressBar progressBar;
        private SharedPreferences prefs;
        private Context context;
        /**
         * Created only when a load returns rows; searchCards swaps cursors into this same adapter
         * rather than replacing it.
         */
        private FollowingsAdapter adapter;
        private LinearLayoutManager layoutManager;
        private LocalBroadcastManager broadcastManager;
        private RelativeLayout recyclerLayout;
        /**
         * Shared by the unfollow and block flows; each flow creates a new dialog, and the
         * callbacks dismiss whichever one is current.
         */
        private ProgressDialog progressDialog;
        private RelativeLayout mainLayout;
        private MyApplication app;
        /**
         * Parent card ids of the unfollow request in flight. unfollowCards sets them before the
         * call, and unfollowCallback reads them on success to delete the matching local rows, so
         * it holds only the most recent request's ids.
         */
        private String[] pendingCardIds;
        private ImageView voiceButton;

        /**
         * Reloads the list when the following or block/unblock broadcast registered in initViews
         * arrives. The guard drops broadcasts that land while the fragment is detached, because
         * the load task and showCursor need the activity.
         */
        private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                        if (getActivity() == null || !isAdded())
                                return;

                        new FollowingLoadTask(FollowingFragment.this).execute();
                }
        };

        /**
         * Only inflates the layout and captures the application and activity contexts. View lookup
         * waits for onViewCreated, so initViews can rely on rootView, app and context already
         * being set.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                rootView = inflater.inflate(R.layout.fragment_common_following_follower, container, false);
                app = (MyApplication) getActivity().getApplicationContext();
                context = getActivity();

                return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

                super.onViewCreated(view, savedInstanceState);

                initViews();
        }

        @Override
        public void onDestroyView() {

                super.onDestroyView();

                // Pairs with the registration in initViews, so each created view has one matching
                // removal and no broadcast reaches a fragment whose views are gone.
                broadcastManager.unregisterReceiver(updateReceiver);
        }

        /**
         * Binds views, styles the fast-scroll bubble and handle, registers updateReceiver for two
         * actions, attaches listeners, then starts the first load. The voice button is bound after
         * the load task has been started.
         */
        private void initViews() {

                recyclerView = rootView.findViewById(R.id.recyclerview_follow);
                swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_favourite);
                noRecordText = rootView.findViewById(R.id.textview_no_record_followings);
                searchEdit = rootView.findViewById(R.id.edittext_following_search);
                searchLayout = rootView.findViewById(R.id.relative_following_search);
                clearSearchButton = rootView.findViewById(R.id.imageview_following_clear_search);
                progressBar = rootView.findViewById(R.id.progress_bar_followings);
                // These preferences hold the following counter written by showCursor, plus the
                // device ids and token sent with unfollow requests.
                prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
                mainLayout = rootView.findViewById(R.id.linear_following_follower_main);

                swipeRefreshLayout.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);

                layoutManager = new LinearLayoutManager(getActivity());

                recyclerView.setBubbleColor(ContextCompat.getColor(context, R.color.colorPrimary));
                recyclerView.setBubbleTextColor(ContextCompat.getColor(context, android.R.color.white));
                recyclerView.setHandleColor(ContextCompat.getColor(context, R.color.colorPrimary));

                recyclerLayout = rootView.findViewById(R.id.relative_following_recycler);
                recyclerView.setLayoutManager(layoutManager);
                // Tells the RecyclerView that adapter changes do not change its own size, so it
                // need not re-measure itself on each change.
                recyclerView.setHasFixedSize(true);

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(getString(R.string.broadcastFollowing));
                intentFilter.addAction(getString(R.string.broadcastBlockUnBlock));
                broadcastManager = app.getBroadcastManager();
                // Registered on the app-wide LocalBroadcastManager, so broadcasts sent anywhere in
                // the app for these two actions reach this fragment.
                broadcastManager.registerReceiver(updateReceiver, intentFilter);

                setListeners();
                // First load; its result arrives in showCursor on the main thread through
                // onPostExecute.
                new FollowingLoadTask(FollowingFragment.this).execute();

                voiceButton = rootView.findViewById(R.id.imageview_following_follower_voice);
                voiceButton.setOnClickListener(voiceClickListener);
        }

        /**
         * The view identity check means this listener reacts only when attached to voiceButton.
         */
        private final View.OnClickListener voiceClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        if (view == voiceButton) {
                                startVoiceSearch();
                        }

                }
        };

        /**
         * Holds the fragment weakly so a pending query does not keep a destroyed fragment alive.
         * Every trigger starts a new task, so several can run at once, and each one that finishes
         * calls showCursor; the last to finish sets the list.
         */
        private static class FollowingLoadTask extends AsyncTask<Void, Void, Cursor> {
                private WeakReference<FollowingFragment> fragmentRef = null;

                FollowingLoadTask(FollowingFragment fragment) {
                        fragmentRef = new WeakReference<>(fragment);
                }

                @Override
                protected Cursor doInBackground(Void... params) {
                        // Returns null when the fragment or its activity is gone; onPostExecute
                        // then returns early through its own check.
                        if (fragmentRef.get() == null || fragmentRef.get().getActivity() == null)
                                return null;

                        // Stores the cursor on the fragment as well as returning it, so
                        // onItemClick can move this cursor together with the adapter's.
                        fragmentRef.get().cursor = FollowingDao.getInstance().getFollowingCursor();
                        return fragmentRef.get().cursor;
                }

                @Override
                protected void onPostExecute(Cursor cursor) {
                        super.onPostExecute(cursor);

                        // Re-checks attachment on the main thread because the fragment may have
                        // been removed while the query ran, and showCursor touches views,
                        // resources and getActivity().
                        if (fragmentRef.get() == null || fragmentRef.get().getActivity() == null || !fragmentRef.get().isAdded())
                                return;

                        fragmentRef.get().showCursor(cursor);
                }
        }

        /**
         * Chooses between the list and the empty state by row count. With 12 rows it stores 12 as
         * the following counter, sets the tab count to 12, and sets the hint to the following hint
         * plus " (12)". With a null or empty cursor it stores 0, hides the list and shows the
         * no-following message. Both paths broadcast the menu-update action and stop the refresh
         * spinner and the progress bar.
         */
        private void showCursor(Cursor cursor) {

                if (cursor != null && cursor.getCount() > 0) {

                        recyclerView.setVisibility(View.VISIBLE);
                        noRecordText.setVisibility(View.GONE);
                        searchLayout.setVisibility(View.VISIBLE);

                        adapter = new FollowingsAdapter(context, cursor);
                        recyclerView.setAdapter(adapter);
                        // Routes row clicks and action buttons back to this fragment's
                        // FollowingActionListener methods.
                        adapter.setListener(this);
                        // The count is stored first because updateTabTitle reads it back from the
                        // preferences on the next line.
                        prefs.edit().putInt(getString(R.string.pref_following_counter), cursor.getCount()).apply();

                        // Tab index 0 is updated only when the host is ActivityFollowerFollowing;
                        // other hosts learn of the change only through the menu-update broadcast.
                        if(getActivity() instanceof ActivityFollowerFollowing)
                                ((ActivityFollowerFollowing)getActivity()).updateTabTitle(0,prefs.getInt(getString(R.string.pref_following_counter), 0));

                        app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateMenuItem)));
                        searchEdit.setHint(getString(R.string.hint_search_iam_following) + " (" + cursor.getCount() + ")");
                        searchEdit.setEnabled(true);
                        recyclerLayout.setVisibility(View.VISIBLE);
                } else {

                        // The existing adapter is left attached here; only the recycler container
                        // is hidden and the message shown.
                        prefs.edit().putInt(getString(R.string.pref_following_counter), 0).apply();

                        if(getActivity() instanceof ActivityFollowerFollowing)
                                ((ActivityFollowerFollowing)getActivity()).updateTabTitle(0,prefs.getInt(getString(R.string.pref_following_counter), 0));

                        app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateMenuItem)));
                        searchEdit.setHint(getString(R.string.hint_search_iam_following));
                        recyclerLayout.setVisibility(View.GONE);
                        noRecordText.setText(getString(R.string.message_no_following));
                        noRecordText.setVisibility(View.VISIBLE);
                }

                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
        }

        /**
         * Ties pull-to-refresh and fast scroll to the first fully visible row reported by
         * layoutManager. When no row is fully visible that method returns -1
         * (RecyclerView.NO_POSITION), which also disables refresh.
         */
        private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Pull-to-refresh is allowed only while findFirstCompletelyVisibleItemPosition() returns 0.
                        swipeRefreshLayout.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                        super.onScrolled(recyclerView, dx, dy);

                        // Fast scrolling turns on once findFirstCompletelyVisibleItemPosition() reaches 2.
                        if (layoutManager.findFirstCompletelyVisibleItemPosition() < 2) {
                                // A result of 0 or 1 keeps fast scroll off, as does -1 when no row
                                // is fully visible; from 2 onward it is on.
                                FollowingFragment.this.recyclerView.setFastScrollEnabled(false);
                        } else {
                                FollowingFragment.this.recyclerView.setFastScrollEnabled(true);
                        }
                }
        };


        /**
         * Detaching the watcher before setText keeps afterTextChanged from firing on the emptied
         * text. Exactly one reload therefore runs: the one started explicitly after the keyboard
         * and clear button are hidden.
         */
        private final View.OnClickListener clearClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        if (v == clearSearchButton) {
                                searchEdit.removeTextChangedListener(searchTextWatcher);
                                searchEdit.setText(emptyText);
                                searchEdit.addTextChangedListener(searchTextWatcher);
                                AppUtils.hideKeyboard(getActivity());
                                clearSearchButton.setVisibility(View.GONE);
                                new FollowingLoadTask(FollowingFragment.this).execute();
                        }
                }
        };

        private void setListeners() {
                recyclerView.addOnScrollListener(scrollListener);
                clearSearchButton.setOnClickListener(clearClickListener);
                searchEdit.addTextChangedListener(searchTextWatcher);

                // The watcher is removed around the clear for the same reason as in
                // clearClickListener, so a pull starts a single load.
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {

                                // The spinner stays on until showCursor calls setRefreshing(false)
                                // when the load finishes.
                                swipeRefreshLayout.setRefreshing(true);

                                searchEdit.removeTextChangedListener(searchTextWatcher);
                                searchEdit.setText(emptyText);
                                searchEdit.addTextChangedListener(searchTextWatcher);

                                new FollowingLoadTask(FollowingFragment.this).execute();
                        }
                });

                // Tapping the search box opens ActivitySearch and passes it the tapped view.
                searchEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                ActivitySearch.launch(getActivity(), view);
                        }
                });
        }

        /**
         * Only afterTextChanged acts; the other two callbacks are empty.
         */
        private final TextWatcher searchTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                        // Collapses each whitespace run to one space and strips double and single
                        // quotes. For example, "  ab  c " becomes " ab c ", which is non-empty and
                        // trims to "ab c" (4 characters), so a search runs.
                        String cleanString = searchEdit.getText().toString().replaceAll("\\s+", " ").replaceAll("\"", emptyText).replaceAll("'", emptyText).replaceAll("-:;", emptyText);
                        // Text of only spaces becomes " ", which is still non-empty. The clear
                        // button shows, but trimming leaves nothing, so no search runs.
                        if (cleanString.length() > 0) {
                                String searchString = cleanString.trim();
                                clearSearchButton.setVisibility(View.VISIBLE);
                                // Fewer than three characters after trimming leave the current
                                // list unchanged; "ab" shows the clear button but runs no search.
                                if (searchString.trim().length() >= 3) {
                                        searchCards(searchString);
                                }
                        } else {

                                clearSearchButton.setVisibility(View.GONE);
                                // Emptying the box restores the full list with a fresh load rather
                                // than swapping back a stored cursor.
                                new FollowingLoadTask(FollowingFragment.this).execute();
                        }
                }
        };
        private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                AppUtils.hideKeyboard(getActivity());
                                if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                                        searchCards(v.getText().toString().trim());
                                } else {
                                        new FollowingLoadTask(FollowingFragment.this).execute();
                                }
                                return true;
                        }
                        return false;
                }
        };


        /**
         * Reads the parent card id from the adapter's current cursor, which may be a search
         * result, and opens ActivityCardDetail with a source tag and that id. The fragment's own
         * cursor is moved to the same position too.
         */
        @Override
        public void onItemClick(int position) {
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                this.cursor.moveToPosition(position);

                String cardId = cursor.getString(cursor.getColumnIndex("parentcardid"));

                Intent intent = new Intent(getActivity(), ActivityCardDetail.class);
                intent.putExtra("FromFragmentToDetail", "Following");
                intent.putExtra("ParentCardId", cardId);
                startActivity(intent);
        }

        /**
         * Passed to toggleBlock. Both outcomes dismiss the dialog and reload; they differ only in
         * where the snackbar appears: the activity on success, mainLayout on failure.
         */
        private final CardActionListener cardActionListener = new CardActionListener() {
                @Override
                public void onSuccess(String message) {
                        progressDialog.dismiss();
                        new FollowingLoadTask(FollowingFragment.this).execute();
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
                }

                @Override
                public void onFailure(String error) {
                        progressDialog.dismiss();
                        new FollowingLoadTask(FollowingFragment.this).execute();
                        AppUtils.showSnackBar(mainLayout, error);
                }
        };

        /**
         * Checks connectivity before either route. With ActivityFollowerFollowing as host, that
         * activity's sendMessage takes the id; otherwise startContact reports it.
         */
        @Override
        public void onSpamClick(String parentId) {
                if (app.isNetworkAvailable()) {

                        if (getActivity() instanceof ActivityFollowerFollowing) {
                                ((ActivityFollowerFollowing) getActivity()).sendMessage(parentId);
                        } else {
                                startContact(parentId);
                        }
                } else {
                        app.showNoConnectionDialog(context);
                }
        }

        /**
         * Reports the id through AppUtils.reportSpam when a network is available, and shows the
         * no-connection dialog otherwise.
         */
        private void startContact(String contactId) {

                if (app.isNetworkAvailable()) {

                        AppUtils.reportSpam(context, contactId);
                } else {
                        app.showNoConnectionDialog(context);
                }
        }

        /**
         * Position -1 shows the private-number message and -2 the app's install message. Any other
         * position reads that row and prefers callingnumber over number, falling back to the
         * private-number message when both are empty.
         */
        @Override
        public void onWhatsAppClick(int position) {
                AppUtils.hideKeyboard(getActivity());

                Cursor cursor = adapter.getCursor();

                if (position == -1) {
                        app.showNumberPrivateMessage(context);
                         } else if (position == -2) {
        app.showInstallWhatsAppMessage(context);
        } else {
        cursor.moveToPosition(position);

        String callingNumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
        if (!TextUtils.isEmpty(callingNumber)) {
        AppUtils.messageViaWhatsApp(context, callingNumber, "com.whatsapp");
        } else {
        String number = cursor.getString(cursor.getColumnIndex("number"));
        if (!TextUtils.isEmpty(number)) {
        AppUtils.messageViaWhatsApp(context, number, "com.whatsapp");
        } else {
        app.showNumberPrivateMessage(context);
        }
        }
        }
        }

        /**
         * Uses the same number lookup as onWhatsAppClick but has no -2 case; the SMS opens with an
         * empty body.
         */
        @Override
        public void onMessageClick(int position) {

        AppUtils.hideKeyboard(getActivity());

        Cursor cursor = adapter.getCursor();
        if (position == -1) {
        app.showNumberPrivateMessage(context);
        } else {
        cursor.moveToPosition(position);

        String callingNumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
        if (!TextUtils.isEmpty(callingNumber)) {
        AppUtils.sendSms(context, callingNumber, emptyText);
        } else {
        String number = cursor.getString(cursor.getColumnIndex("number"));

        if (!TextUtils.isEmpty(number)) {
        AppUtils.sendSms(context, number, emptyText);
        } else {
        app.showNumberPrivateMessage(context);
        }
        }
        }
        }

        /**
         * A non-empty nativeName means only number is tried; otherwise callingnumber is preferred
         * and number is the fallback. Each successful dial reports the feature, dials through the
         * host activity and records the card and parent ids.
         */
        @Override
        public void onCallClick(int position) {

        AppUtils.hideKeyboard(getActivity());

        Cursor cursor = adapter.getCursor();
        if (position == -1) {

        app.showNumberPrivateMessage(context);

        } else {

        cursor.moveToPosition(position);
        String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));

        String cardType = cursor.getString(cursor.getColumnIndex("nativeName"));
        if (!TextUtils.isEmpty(cardType)) {
        String number = cursor.getString(cursor.getColumnIndex("number"));
        if (!TextUtils.isEmpty(number)) {
        FeatureUsageReporter.reportFeature(getActivity(), "followbymeandcall");

        // Any host other than ActivityFollowerFollowing is cast to MainActivity, so the fragment
        // must be hosted by one of those two.
        if (getActivity() instanceof ActivityFollowerFollowing) {
        (((ActivityFollowerFollowing) getActivity())).dial(number);
        } else {
        (((MainActivity) getActivity())).startCall(number);
        }

        // Records which card and parent were called, after the dial has been requested.
        AppUtils.saveCallCardIds(context, cardId, parentCardId);
        } else {
        app.showNumberPrivateMessage(context);
        }
        } else {

        String callingNumber = cursor.getString(cursor.getColumnIndex("callingnumber"));

        if (!TextUtils.isEmpty(callingNumber)) {
        FeatureUsageReporter.reportFeature(getActivity(), "followbymeandcall");
        if (getActivity() instanceof ActivityFollowerFollowing) {
        (((ActivityFollowerFollowing) getActivity())).dial(callingNumber);
        } else {
        (((MainActivity) getActivity())).startCall(callingNumber);
        }

        AppUtils.saveCallCardIds(context, cardId, parentCardId);
        } else {

        String number = cursor.getString(cursor.getColumnIndex("number"));

        if (!TextUtils.isEmpty(number)) {

        FeatureUsageReporter.reportFeature(getActivity(), "followbymeandcall");

        if (getActivity() instanceof ActivityFollowerFollowing) {
        (((ActivityFollowerFollowing) getActivity())).dial(number);
        } else {
        (((MainActivity) getActivity())).startCall(number);
        }

        AppUtils.saveCallCardIds(context, cardId, parentCardId);
        } else {
        app.showNumberPrivateMessage(context);
        }
        }
        }
        }
        }

/**
 * Opens an email to the given address with an empty subject and body; an empty address shows the
 * private-email message instead.
 */
@Override
public void onInviteClick(String email) {

        if (!TextUtils.isEmpty(email)) {
        AppUtils.sendEmail(context, new String[]{email}, emptyText, emptyText);
        } else {
        app.showPrivateEmailMessage(context);
        }
        }

/**
 * Wraps the single id in an array because unfollowCards and the request body work on a list of
 * ids.
 */
@Override
public void onDeleteClick(final String parentCardId) {

        if (!TextUtils.isEmpty(parentCardId)) {
        unfollowCards(new String[]{parentCardId});
        } else {
        AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.notification_message_no_card_found));
        }
        }

/**
 * Checks for a detached fragment first because the response can arrive after the view is gone,
 * then dismisses the dialog. Only a successful response with a non-empty message deletes the
 * pendingCardIds rows and reloads; an error response with a body just shows its message.
 */
private final Callback<MessageOnlyResponse3> unfollowCallback = new Callback<MessageOnlyResponse3>() {
@Override
public void onResponse(Call<MessageOnlyResponse3> call, Response<MessageOnlyResponse3> response) {

        if (getActivity() == null || context == null || !isAdded())
        return;

        if(progressDialog != null && progressDialog.isShowing())
        progressDialog.dismiss();

        if (response.isSuccessful() && response.body() != null) {

        MessageOnlyResponse3 body = response.body();

        // A successful response with an empty message is treated as a failure, and nothing is
        // removed locally.
        if (!TextUtils.isEmpty(body.getMessageData().getMessage())) {

        AppUtils.showSnackBar((AppCompatActivity) getActivity(), body.getMessageData().getMessage());

        // Local rows are removed only after the server confirms, so the reload that follows
        // matches the server's state.
        for (String cardId : pendingCardIds) {
        FollowingDao.getInstance().removeFollowingByParent(cardId);
        }

        new FollowingLoadTask(FollowingFragment.this).execute();

        } else {

        AppUtils.showToast(context, getString(R.string.message_something_wrong));
        }

        } else if (response.body() != null) {

        MessageOnlyResponse3 body = response.body();

        if (!TextUtils.isEmpty(body.getMessageData().getMessage())) {

        AppUtils.showSnackBar((AppCompatActivity) getActivity(), body.getMessageData().getMessage());

        } else {

        AppUtils.showToast(context, getString(R.string.message_something_wrong));
        }
        }
        }

// A network or parsing failure dismisses the dialog and shows a generic toast; pendingCardIds and
// the local rows stay untouched.
@Override
public void onFailure(Call<MessageOnlyResponse3> call, Throwable t) {

        if (getActivity() == null || context == null || !isAdded())
        return;

        if(progressDialog != null && progressDialog.isShowing())
        progressDialog.dismiss();

        AppUtils.showToast(context, getString(R.string.message_something_wrong));
        }
        };

/**
 * With a network, shows a non-cancelable dialog and sends the ids as JSON with the device id, app
 * id and token from preferences; unfollowCallback handles the outcome. Offline, it updates local
 * cards directly and reloads. An empty array only shows the no-card snackbar.
 */
private void unfollowCards(String[] parentCardIds) {

        if (parentCardIds.length > 0) {

        // Saved before the network check so the callback can find the ids.
        pendingCardIds = parentCardIds;
        if (app.isNetworkAvailable()) {

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.message_unfollowing_card));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        app.getApiService().unfollowAllCard(prefs.getString(getString(R.string.pref_device_id), emptyText),
        prefs.getString(getString(R.string.pref_device_app_id), emptyText),
        "unsetfollowingallcards",
        buildUnfollowJson(parentCardIds),
        "1.0.6",
        prefs.getString(getString(R.string.pref_device_token),emptyText)).enqueue(unfollowCallback);

        } else {

        // Offline: clear the follow flag of every local card of this parent
        ArrayList<String> cardIds = CardDao.getInstance().getFollowingCardIds(parentCardIds[0]);
        // Only the first parent id is used on this path; onDeleteClick, the caller here, always
        // passes exactly one.
        for (int i = 0; i < cardIds.size(); i++) {
        CardDao.getInstance().updateFavouriteOrFollow(2, cardIds.get(i), parentCardIds[0], 0);
        }

        new FollowingLoadTask(FollowingFragment.this).execute();
        }
        } else {
        AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.notification_message_no_card_found));
        }
        }

/**
 * For ids {"a","b"} the result is {"parentcardid":["a","b"]}. If put throws, the stack trace is
 * printed and "{}" is returned.
 */
private String buildUnfollowJson(String[] parentCardIds) {

        JSONObject json = new JSONObject();
        JSONArray jsonElements = new JSONArray();

        for (String parentCardId : parentCardIds) {
        jsonElements.put(parentCardId);
        }

        try {
        json.put("parentcardid", jsonElements);
        } catch (JSONException e) {
        e.printStackTrace();
        }

        return json.toString();
        }

/**
 * Builds and configures the dialog but does not show it here. It goes to toggleBlock with
 * cardActionListener, whose callbacks dismiss it and reload.
 */
@Override
public void onBlockClick(String parentCardId) {

        if (!TextUtils.isEmpty(parentCardId)) {

        if (app.isNetworkAvailable()) {

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.message_blocking_card));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        new AppUtils().toggleBlock(getActivity(), parentCardId, cardActionListener, "blockcard", progressDialog, null);
        } else {
        app.showNoConnectionDialog(context);
        }
        } else {
        AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.notification_message_no_card_found));
        }
        }

/**
 * Opens the mutual-friends list for the row's parent card id; an empty id does nothing.
 */
@Override
public void onMutualClick(int position) {

        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);

        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        if (!TextUtils.isEmpty(parentCardId)) {

        Intent intent = new Intent(context, ActivityMutualFriendsList.class);
        intent.putExtra("userparentcardid", parentCardId);
        startActivity(intent);
        }
        }

/**
 * -1 shows the private-number message. Otherwise the adapter's cursor is read inside the runnable
 * 300 ms later, so whichever cursor is attached at that moment is used with the original position.
 */
@Override
public void onAddContactClick(final int position) {

        if (position == -1) {
        app.showNumberPrivateMessage(context);
        } else {

        new Handler().postDelayed(new Runnable() {
@Override
public void run() {
        AppUtils.addContactFromCursor(context, adapter.getCursor(), position);
        }
        }, 300);
        }
        }

/**
 * Queries the database on the calling thread, which is the main thread when called from the
 * watcher, and swaps the result into the existing adapter.
 */
private void searchCards(String searchText) {

        Cursor cursor = MyApplication.getDatabase().searchFollowings(searchText);

        if (cursor != null && cursor.getCount() > 0) {
        adapter.swapCursor(cursor);
        noRecordText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        } else {
        // For "bob" the message reads the first part, then "bob" in quotes, then the second part.
        noRecordText.setText(getString(R.string.message_no_search_found_1) + " \"" + searchText + "\" " + getString(R.string.message_no_search_found_2));
        noRecordText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        }
        }

/**
 * searchEdit is null until the view is created, hence the check. Clearing the text with the
 * watcher attached runs afterTextChanged, which reloads the full list, so a search does not
 * persist when the page becomes visible again.
 */
@Override
public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        if ((isVisibleToUser) && (searchEdit != null) && (searchEdit.getText().toString().length() > 0)) {
        searchEdit.setText(emptyText);
        }
        }

/**
 * Fire an intent to start the voice recognition activity.
 */


private void startVoiceSearch() {
        // The result comes back to onActivityResult under the same request code. Without a
        // recognizer, startActivityForResult throws ActivityNotFoundException, which is only
        // logged.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

        try {
        startActivityForResult(intent, 3211);
        } catch (ActivityNotFoundException e) {
        Log.e("FragmentFollowing", "Not found excpetion onKeyDown: " + e);
        }
        }

/**
 * Other request codes are passed to the superclass only.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3211) {
        // The first recognition result becomes the search text
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && null != data) {

        ArrayList<String> result = data
        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

        String voiceData = result.get(0);
        // The text goes through searchTextWatcher, so a result that cleans to three or more
        // characters runs a search at once.
        searchEdit.setText(voiceData);

        }

        }
        }

        }
