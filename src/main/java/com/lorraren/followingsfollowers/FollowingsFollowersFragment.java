/*
 * Shows the user's followers from the local database in a swipe-refreshable, fast-scrolling list,
 * with typed, voice and tap-to-open search, and per-row actions for calling, messaging, email,
 * mutual friends, adding as a contact, spam, delete and block. The list is loaded by
 * FollowersLoadTask off the main thread and handed to showFollowers, which builds a new adapter
 * and publishes the follower count to preferences, the activity's tab title and a menu-update
 * broadcast. Follower-data and block/unblock broadcasts rerun that task through updateReceiver,
 * which is registered while the view exists. Search swaps cursors inside the current adapter, and
 * every row handler reads columns from whatever cursor the adapter holds at that moment.
 * progressDialog and pendingCardId are set by the delete and block click handlers and read by
 * their callbacks.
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

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.carddetails.CardDao;
import com.lorraren.homelisting.ContactListQuery;
import com.lorraren.listeners.CardActionListener;
import com.lorraren.listeners.DeleteCardListener;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.search.ActivitySearch;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.SwipeFastScrollRecyclerview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FollowingsFollowersFragment extends Fragment implements FavouriteCursorAdapter.ItemActionListener {

    /**
     * Inflated in onCreateView. initViews finds every child view through it, so initViews must run
     * only after onCreateView.
     */
    private View rootView;
    private SwipeFastScrollRecyclerview recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayoutManager layoutManager;
    /**
     * Replaced by a new instance on every showFollowers call that has rows. searchFollowers and
     * the row handlers use whichever instance is current.
     */
    private FavouriteCursorAdapter adapter;
    private TextView noRecordText, searchInput;
    private RelativeLayout searchContainer, recyclerContainer, mainContainer;
    private ImageView clearSearchButton, voiceSearchButton;
    private ProgressBar progressBar;
    /**
     * Holds the flag saying followers were already fetched, and the stored follower count.
     */
    private SharedPreferences prefs;
    private LocalBroadcastManager broadcastManager;
    private MyApplication app;
    private Context context;
    /**
     * Set in onDeleteClick just before the delete starts and read in deleteCallback.onSuccess to
     * remove the local card. Only one id is held, so a second delete started before the first
     * finishes overwrites it.
     */
    private String pendingCardId = "";
    /**
     * Built anew for each delete or block and dismissed by whichever callback fires.
     */
    private ProgressDialog progressDialog;

    /* Lifecycle Methods */

    public FollowingsFollowersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_common_following_follower, container, false);
        // The application object must be MyApplication, or this cast throws.
        app = (MyApplication) getActivity().getApplicationContext();
        context = getActivity();
        // Both actions lead to the same thing in updateReceiver: a full reload of the list.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.broadcastFollowerData));
        filter.addAction(getString(R.string.broadcastBlockUnBlock));
        broadcastManager = app.getBroadcastManager();
        // Paired with the unregister in onDestroyView, so the receiver is live only while this
        // fragment has a view.
        broadcastManager.registerReceiver(updateReceiver, filter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews depends on rootView, app and context, which onCreateView has already assigned.
        initViews();
        if (context != null) {
            FeatureUsageReporter.reportFeature(context, "viewmyfollower");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the single registration made in onCreateView.
        broadcastManager.unregisterReceiver(updateReceiver);
    }

    /* Initialise Variables */

    private void initViews() {
        recyclerView = (SwipeFastScrollRecyclerview) rootView.findViewById(R.id.recyclerview_follow);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_favourite);
        noRecordText = (TextView) rootView.findViewById(R.id.textview_no_record_followings);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_followings);
        searchInput = (TextView) rootView.findViewById(R.id.edittext_following_search);
        searchContainer = (RelativeLayout) rootView.findViewById(R.id.relative_following_search);
        clearSearchButton = (ImageView) rootView.findViewById(R.id.imageview_following_clear_search);
        prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two,
                R.color.swipe_three, R.color.swipe_four);
        mainContainer = (RelativeLayout) rootView.findViewById(R.id.linear_following_follower_main);
        // Colours the fast-scroll bubble, its text and its handle.
        recyclerView.setBubbleColor(ContextCompat.getColor(context, R.color.colorPrimary));
        recyclerView.setBubbleTextColor(ContextCompat.getColor(context, android.R.color.white));
        recyclerView.setHandleColor(ContextCompat.getColor(context, R.color.colorPrimary));
        recyclerContainer = (RelativeLayout) rootView.findViewById(R.id.relative_following_recycler);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // On the first visit the flag is false. The app is asked to fetch followers, and the
        // progress bar stays up until showFollowers hides it. That happens when a follower-data
        // broadcast reaches updateReceiver and its load completes.
        if (!prefs.getBoolean(context.getResources().getString(R.string.pref_follower_data_fetched), false)) {
            // If Followers not loaded.
            app.fetchFollowers();
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // If Followers already loaded in DB, run  AsyncTask to show data.
            new FollowersLoadTask(FollowingsFollowersFragment.this).execute();
        }
        // Listeners are attached after the first load has started. The search field has no watcher
        // until this line runs.
        setListeners();
        voiceSearchButton = (ImageView) rootView.findViewById(R.id.imageview_following_follower_voice);
        voiceSearchButton.setOnClickListener(voiceClickListener);
    }


    /* Show Follower Data */

    private void showFollowers(Cursor cursor) {
        // The scroll listener gates pull-to-refresh and fast scroll by the current scroll
        // position.
        recyclerView.addOnScrollListener(scrollListener);
        // A null cursor and an empty cursor both take the no-data branch.
        if (cursor != null && cursor.getCount() > 0) {
            // If data exists.
            noRecordText.setVisibility(View.GONE);
            searchContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            // A new adapter wraps the fresh cursor, and this fragment receives its row callbacks.
            // Later searches swap cursors inside this adapter.
            adapter = new FavouriteCursorAdapter(context, cursor);
            recyclerView.setAdapter(adapter);
            adapter.setItemActionListener(this);
            // Update followers counter preferences and tab title.
            prefs.edit().putInt(getString(R.string.pref_followers_counter), cursor.getCount()).apply();
            ((ActivityFollowerFollowing) getActivity()).updateTabTitle(1, prefs.getInt(getString(R.string.pref_followers_counter), 0));
            // Tells other listeners that the follower count may have changed, right after the
            // count is stored.
            app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateMenuItem)));
            // The hint carries the row count. With 12 followers it reads as the search hint
            // followed by " (12)".
            searchInput.setHint(getString(R.string.hint_search_all_followers) + " (" + cursor.getCount() + ")");
            searchInput.setEnabled(true);
            recyclerContainer.setVisibility(View.VISIBLE);

        } else {
            // If no data.
            searchInput.setHint(getString(R.string.hint_search_all_followers));
            // Stores 0 so the tab title and menu show an empty count. The list container is then
            // hidden in favour of the no-followers text.
            prefs.edit().putInt(getString(R.string.pref_followers_counter), 0).apply();
            ((ActivityFollowerFollowing) getActivity()).updateTabTitle(1, prefs.getInt(getString(R.string.pref_followers_counter), 0));
            app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateMenuItem)));
            recyclerContainer.setVisibility(View.GONE);
            noRecordText.setText(getString(R.string.message_no_followers));
            noRecordText.setVisibility(View.VISIBLE);
        }
        // Set false to refreshing animation drawable.
        swipeRefresh.setRefreshing(false);
        // Hide ProgressBar.
        progressBar.setVisibility(View.GONE);
    }

    /* Set Onclick and Other Listeners */

    private void setListeners() {
        clearSearchButton.setOnClickListener(clearClickListener);
        searchInput.addTextChangedListener(searchTextWatcher);
        searchInput.setOnEditorActionListener(editorActionListener);

        // A pull reruns the same background load. showFollowers turns the spinner off when the
        // load finishes with a cursor.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                new FollowersLoadTask(FollowingsFollowersFragment.this).execute();
            }
        });

        // Tapping the field opens the separate search screen and passes the tapped view along.
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySearch.launch(getActivity(), v);
            }
        });

    }


    // BroadcastReceiver to get broadcast to update data.
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive while the fragment is detaching. Without this check the task
            // would start with no activity to draw into.
            if (getActivity() == null || !isAdded()) {
                return;
            }
            // On receiving broadcast, run AsyncTask to get data and show them in RecyclerView.
            new FollowersLoadTask(FollowingsFollowersFragment.this).execute();
        }
    };

    // SearchOnEditorActionListener.
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the keyboard's search action is handled and consumed. Any other action returns
            // false, so the default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                AppUtils.hideKeyboard(getActivity());
                // Trimmed text that is not empty is searched directly, with no 3-character
                // minimum. Blank input restores the full list.
                if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                    searchFollowers(v.getText().toString().trim());
                } else {
                    new FollowersLoadTask(FollowingsFollowersFragment.this).execute();
                }
                return true;
            }
            return false;
        }
    };

    // SearchOnTextChangeListener.
    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Normalises the query. Runs of whitespace collapse to one space, and double and
            // single quotes are removed. For example "  o'neil  " becomes " oneil ", which is then
            // trimmed to "oneil".
            String searchStr = searchInput.getText().toString()
                    .replaceAll("\\s+", " ")
                    .replaceAll("\"", "")
                    .replaceAll("\'", "")
                    .replaceAll("-:;", "");

            if (searchStr.length() > 0) {
                String afterTrimmed = searchStr.trim();
                clearSearchButton.setVisibility(View.VISIBLE);
                // Searching needs at least 3 characters after trimming. "ab" shows the clear
                // button but leaves the list as it was.
                if (afterTrimmed.trim().length() >= 3) {
                    searchFollowers(afterTrimmed);
                }
            } else {
                // Empty text hides the clear button and reloads the full list. This also happens
                // when setUserVisibleHint clears the field.
                clearSearchButton.setVisibility(View.GONE);
                new FollowersLoadTask(FollowingsFollowersFragment.this).execute();
            }
        }
    };

    // Listener for RecyclerView's onScrolled and onScrollStateChanged.
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);
            // Set Enabled to SwipeRefrshLayout if Scroll is on top otherwise disable.
            if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                swipeRefresh.setEnabled(true);
            } else {
                swipeRefresh.setEnabled(false);
            }
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            // Fast scroll is off while the first fully visible row is index 0 or 1, and on once
            // the list has moved past that.
            if (layoutManager.findFirstCompletelyVisibleItemPosition() < 2) {
                recyclerView.setFastScrollEnabled(false);
            } else {
                recyclerView.setFastScrollEnabled(true);
            }
        }

    };


    // Click listener for search clear.
    private final View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On clear clicked.
            if (v == clearSearchButton) {
                // The watcher is detached around setText so clearing does not trigger its own
                // reload. The single reload is then started explicitly below.
                searchInput.removeTextChangedListener(searchTextWatcher);
                searchInput.setText("");
                searchInput.addTextChangedListener(searchTextWatcher);
                AppUtils.hideKeyboard(getActivity());
                clearSearchButton.setVisibility(View.GONE);
                new FollowersLoadTask(FollowingsFollowersFragment.this).execute();
            }
        }
    };

    // AsyncTask to load follower data from database.
    private static class FollowersLoadTask extends AsyncTask<Void, Void, Cursor> {

        /**
         * A weak reference keeps a running task from holding a fragment that has already been
         * discarded.
         */
        WeakReference<FollowingsFollowersFragment> fragmentRef;

        FollowersLoadTask(FollowingsFollowersFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            Cursor cursor = null;
            // The query is skipped if the fragment or its activity is gone by the time the
            // background work starts.
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                cursor = FollowersDao.getInstance().getFollowersCursor();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // A missing fragment, activity or cursor ends here with no UI change. The progress bar
            // and refresh spinner stay in whatever state they were in.
            if (fragmentRef.get() == null || fragmentRef.get().getActivity() == null || cursor == null) {
                return;
            }
            // A fragment that is no longer added must not touch its views, so the result is
            // dropped.
            if (!fragmentRef.get().isAdded()) {
                return;
            }
            fragmentRef.get().showFollowers(cursor);
        }
    }

    // Click listeners for ItemAdapter.
    @Override
    public void onRowClick(int position) {
        // The adapter's cursor is moved to the tapped row, and its parentcardid goes to the detail
        // screen.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        Intent intent = new Intent(getActivity(), ActivityCardDetail.class)
                .putExtra("FromFragmentToDetail", "Followers")
                .putExtra("ParentCardId", cursor.getString(cursor.getColumnIndex("parentcardid")));
        startActivity(intent);
    }

    @Override
    public void onSpamClick(String cardId) {
        // Reporting needs a connection. Without one, the no-connection dialog is shown instead.
        if (app.isNetworkAvailable()) {
            ((ActivityFollowerFollowing) getActivity()).sendMessage(cardId);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    @Override
    public void onEmailClick(String email) {
        // An empty address means the email is private, so a message is shown instead of opening a
        // mail app.
        if (!TextUtils.isEmpty(email)) {
            AppUtils.sendEmail(context, new String[]{email}, "", "");
        } else {
            app.showPrivateEmailMessage(context);
        }
    }

    @Override
    public void onWhatsAppClick(int position) {
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();
        // -1 and -2 are not row positions: -1 shows the private-number message and -2 the
        // install-app message. Any other value is a row in the adapter's cursor.
        if (position == -1) {
            app.showNumberPrivateMessage(context);
        } else if (position == -2) {
            app.showInstallWhatsAppMessage(context);
        } else {
            cursor.moveToPosition(position);
            // callingnumber is tried first and number is the fallback. If both are empty, the
            // number is treated as private.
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

    @Override
    public void onMessageClick(int position) {
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();
        // Same rules as the messaging-app handler, except that -1 is the only special value here.
        if (position == -1) {
            app.showNumberPrivateMessage(context);
        } else {
            cursor.moveToPosition(position);
            String callingNumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
            if (!TextUtils.isEmpty(callingNumber)) {
                AppUtils.sendSms(context, callingNumber, "");
            } else {
                String number = cursor.getString(cursor.getColumnIndex("number"));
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
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();
        if (position == -1) {
            app.showNumberPrivateMessage(context);
        } else {
            cursor.moveToPosition(position);
            String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
            String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
            String nativeName = cursor.getString(cursor.getColumnIndex("nativeName"));
            // Rows with a nativeName dial only number. Other rows try callingnumber, then number.
            // Each successful dial reports the feature and then saves both card ids.
            if (!TextUtils.isEmpty(nativeName)) {
                String number = cursor.getString(cursor.getColumnIndex("number"));
                if (!TextUtils.isEmpty(number)) {
                    FeatureUsageReporter.reportFeature(getActivity(), "getmyfollowersandcall");
                    ((ActivityFollowerFollowing) getActivity()).dial(number);
                    AppUtils.saveCallCardIds(context, cardId, parentCardId);
                } else {
                    app.showNumberPrivateMessage(context);
                }
            } else {
                String callingNumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
                if (!TextUtils.isEmpty(callingNumber)) {
                    FeatureUsageReporter.reportFeature(getActivity(), "getmyfollowersandcall");
                    ((ActivityFollowerFollowing) getActivity()).dial(callingNumber);
                    AppUtils.saveCallCardIds(context, cardId, parentCardId);
                } else {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    if (!TextUtils.isEmpty(number)) {
                        FeatureUsageReporter.reportFeature(getActivity(), "getmyfollowersandcall");
                        ((ActivityFollowerFollowing) getActivity()).dial(number);
                        AppUtils.saveCallCardIds(context, cardId, parentCardId);
                    } else {
                        app.showNumberPrivateMessage(context);
                    }
                }
            }
        }
    }

    @Override
    public void onDeleteClick(String myCardId) {
        // An empty id shows a no-card snackbar. Otherwise a connection is needed before the delete
        // starts.
        if (!TextUtils.isEmpty(myCardId)) {
            if (app.isNetworkAvailable()) {
                pendingCardId = myCardId;
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.message_deleting_card));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                // deleteContact is an instance method, so a fresh AppUtils is created for this
                // call.
                AppUtils appUtils = new AppUtils();
                // The last argument tells deleteContact whether a native contact also exists for
                // this card.
                if (ContactListQuery.getInstance().hasNativeContact(myCardId)) {
                    appUtils.deleteContact(getActivity(), myCardId, deleteCallback, progressDialog, true);
                } else {
                    appUtils.deleteContact(getActivity(), myCardId, deleteCallback, progressDialog, false);
                }
            } else {
                app.showNoConnectionDialog(context);
            }
        } else {
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.notification_message_no_card_found));
        }
    }

    // DeleteCallback interface listener.
    private final DeleteCardListener deleteCallback = new DeleteCardListener() {

        @Override
        public void onSuccess(String message) {
            // The dialog built in onDeleteClick is passed to deleteContact. Both outcomes dismiss
            // it here.
            progressDialog.dismiss();
            // Removes the card recorded in pendingCardId from the local database, then broadcasts
            // contact and refresh updates so other screens reload.
            MyApplication.getDatabase().deleteCard(pendingCardId);
            app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateContacts)));
            AppUtils.sendRefreshBroadcasts(context);
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
        }

        @Override
        public void onFailure(String error) {
            progressDialog.dismiss();
            // Failures are shown against mainContainer, while successes use the activity.
            AppUtils.showSnackBar(mainContainer, error);
        }
    };

    @Override
    public void onBlockClick(String myCardId) {
        if (!TextUtils.isEmpty(myCardId)) {
            // Blocking is offered only for cards the DAO reports as the user's own contacts. Other
            // followers get a cannot-block message.
            if (CardDao.getInstance().hasMyContact(myCardId)) {
                if (app.isNetworkAvailable()) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(getString(R.string.message_blocking_card));
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    AppUtils appUtils = new AppUtils();
                    // Passes the "blockcard" action, the shared dialog and a null last argument.
                    appUtils.toggleBlock(getActivity(), myCardId, blockCallback, "blockcard", progressDialog, null);
                } else {
                    app.showNoConnectionDialog(context);
                }
            } else {
                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_cannot_block_follower));
            }
        } else {
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.notification_message_no_card_found));
        }
    }

    // BlockCallback interface listener.
    private final CardActionListener blockCallback = new CardActionListener() {

        @Override
        public void onSuccess(String message) {
            // No local reload happens here. The list changes only if a block/unblock broadcast
            // reaches updateReceiver.
            progressDialog.dismiss();
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
        }

        @Override
        public void onFailure(String error) {
            progressDialog.dismiss();
            AppUtils.showSnackBar(mainContainer, error);
        }
    };

    @Override
    public void onMutualClick(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        // Rows without a parentcardid do nothing when tapped.
        if (!TextUtils.isEmpty(parentCardId)) {
            Intent mutualIntent = new Intent(context, ActivityMutualFriendsList.class);
            mutualIntent.putExtra("userparentcardid", parentCardId);
            startActivity(mutualIntent);
        }
    }


    // onClick for adding to contact
    @Override
    public void onAddContactClick(final int position) {
        if (position == -1) {
            app.showNumberPrivateMessage(context);
        } else {
            // Adding the contact is delayed by 300 ms. The cursor is read when the runnable runs,
            // so the adapter's current cursor at that moment is the one used.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.addContactFromCursor(context, adapter.getCursor(), position);
                }
            }, 300);
        }
    }

    /* Search Followers */

    private void searchFollowers(String searchStr) {
        // Runs the database search synchronously on the calling thread, unlike the full load,
        // which goes through FollowersLoadTask.
        Cursor cursor = MyApplication.getDatabase().getFollowersBySearch(searchStr);
        if (cursor != null && cursor.getCount() > 0) {
            // swapCursor returns the previous cursor, which is closed here so each search releases
            // the last one.
            Cursor old = adapter.swapCursor(cursor);
            if (old != null) {
                old.close();
            }
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            // With "abc" the text reads as the first message, then "abc" in quotes, then the
            // second message.
            noRecordText.setText(getString(R.string.message_no_search_found_1) + " " + "\"" + searchStr + "\""
                    + " " + getString(R.string.message_no_search_found_2));
            noRecordText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);

        // Clear the search text when the fragment becomes visible.
        if (isFragmentVisible && searchInput != null && searchInput.getText().toString().length() > 0) {
            searchInput.setText("");
        }
    }

    private final View.OnClickListener voiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == voiceSearchButton) {
                startVoiceSearch();
            }
        }
    };


    /**
     * Starts speech recognition using the web-search language model.
     */
    private void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        try {
            // 3211 is the request code that onActivityResult checks to recognise this result.
            startActivityForResult(intent, 3211);
        } catch (ActivityNotFoundException exception) {
            // A device with no speech recogniser only gets a log entry, and the user sees no
            // message.
            Log.e("FragmentFollowing", "Not found excpetion onKeyDown: " + exception);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent noteIntent) {
        super.onActivityResult(requestCode, resultCode, noteIntent);
        if (requestCode == 3211) {
            super.onActivityResult(requestCode, resultCode, noteIntent);
            // Only a successful result that carries data is used.
            if (resultCode == Activity.RESULT_OK && null != noteIntent) {
                ArrayList<String> result = noteIntent
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // The first entry in the results list is used. Setting it into the field runs the
                // text watcher, which searches if 3 or more characters remain.
                String text = result.get(0);
                searchInput.setText(text);
            }
        }
    }

}
