/*
 * Shows the user's favourite contacts in a pull-to-refresh list and handles the row actions the
 * adapter reports back. FavouriteLoadTask reads the favourites off the main thread and passes the
 * cursor to showCursor, which builds a new FavouriteAdapter with this fragment as its listener.
 * Typed, spoken or submitted search text either runs a database search that swaps the adapter's
 * cursor or reloads the full list, and local broadcasts also trigger reloads. Unfavouriting,
 * blocking and inviting use network calls whose callbacks read shared fields (progressDialog,
 * pendingCardIds, pendingNumber), and unfavouriting falls back to local database updates when
 * offline. Search and refresh listeners are attached only once the contacts-synced preference is
 * set, either during view setup or when a later broadcast finds it set.
 */
package com.lorraren.favourite;

import android.Manifest.permission;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import com.lorraren.listeners.BlockResultCallback;
import com.lorraren.listeners.CardActionListener;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.nativecard.NativeCardListener;
import com.lorraren.nativecard.NativeCardStore;
import com.lorraren.nativecard.NativeCardSync;
import com.lorraren.pojo.MessageDataHolder;
import com.lorraren.pojo.MessageOnlyResponse;
import com.lorraren.pojo.WhatsAppResponse;
import com.lorraren.search.ActivitySearch;
import com.lorraren.syncadapter.InvitedContactStore;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.Logger;
import com.lorraren.utils.SwipeFastScrollRecyclerview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The adapter reports row actions by cursor position, which these handlers re-read from
 * adapter.getCursor(). A position of -1 is treated as a row with a private number, and the
 * messaging action also uses -2 for a missing app.
 */
public class FragmentFavourite extends Fragment implements FavouriteAdapter.FavouriteActionListener {
    /**
     * Replaced with a new instance on every completed load in showCursor, while searchFavourites
     * swaps the cursor inside whichever instance is current.
     */
    private FavouriteAdapter adapter;
    private SwipeFastScrollRecyclerview recyclerView;
    private TextView noRecordText, permissionDeniedText;

    private SharedPreferences prefs;

    private LinearLayoutManager layoutManager;

    private Context context;

    private RelativeLayout mainLayout, scrollLayout;

    private MyApplication app;

    private SwipeRefreshLayout swipeRefresh;

    private LocalBroadcastManager broadcastManager;

    private TextView searchEdit;
    private ImageView clearSearch;
    private ProgressBar progressBar;
    /**
     * Each operation creates a fresh dialog here, so a callback dismisses whichever dialog the
     * field holds when that callback runs.
     */
    private ProgressDialog progressDialog;

    /**
     * A second invite started before the first response arrives overwrites this, so
     * invitationCallback then marks and messages the later number.
     */
    private String pendingNumber;
    /**
     * Filled by unfavouriteCards before the request is sent. unfavouriteCallback then removes the
     * local favourites for each parent id in it once the server confirms.
     */
    private String[] pendingCardIds;

    /**
     * Kept so that initViews, showToolbar and showCursor can look up views after onCreateView has
     * returned.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_favourite, container, false);

        if (getActivity() != null) {
            app = (MyApplication) getActivity().getApplicationContext();
            context = getActivity();
        }

        Bundle bundle = getArguments();
        // The toolbar is shown only when the caller passed isFavFromDrawer as true. With no
        // arguments at all, the layout's default toolbar visibility stays.
        if(bundle != null && bundle.getBoolean("isFavFromDrawer")) {
            showToolbar();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews relies on rootView already being set by onCreateView, which runs just before
        // this.
        initViews();
    }

    private void initViews() {
        recyclerView = rootView.findViewById(R.id.recyclerview_favourite);
        noRecordText = rootView.findViewById(R.id.textview_no_record_favourite);
        permissionDeniedText = rootView.findViewById(R.id.textview_permission_denied_frequent_calls);
        progressBar = rootView.findViewById(R.id.progress_bar_favourite);
        searchEdit = rootView.findViewById(R.id.edittext_favourite_search);
        clearSearch = rootView.findViewById(R.id.imageview_favourite_clear_search);
        mainLayout = rootView.findViewById(R.id.linear_favourite_main_layout);
        scrollLayout = rootView.findViewById(R.id.relative_favourite_scroll);

        // Preferences, the broadcast receiver, the adapter and the initial load are set up only
        // while an activity is attached. Without one, only the view lookups above take place.
        if (getActivity() != null) {
            prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.pref_name), Context.MODE_PRIVATE);

            swipeRefresh = rootView.findViewById(R.id.swipe_refresh_favourite);
            swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);

            recyclerView.setBubbleColor(ContextCompat.getColor(context, R.color.colorPrimary));
            recyclerView.setHandleColor(ContextCompat.getColor(context, R.color.colorPrimary));

            IntentFilter filter = new IntentFilter();
            filter.addAction(getString(R.string.broadcastLoadFavourite));
            filter.addAction(getString(R.string.broadcastBlockUnBlock));
            filter.addAction(getString(R.string.broadcastUpdateContacts));
            // Registered on the application's shared local broadcast manager and unregistered in
            // onDestroyView, so each view creation adds exactly one registration. Any of the three
            // actions triggers a reload in syncReceiver.
            broadcastManager = app.getBroadcastManager();
            broadcastManager.registerReceiver(syncReceiver, filter);

            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
            layoutManager = new LinearLayoutManager(getActivity());

            // The field is reused by scrollListener to read the first completely visible row, and
            // by showCursor, which reattaches it after swapping adapters.
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);

            // Starts with no cursor and no listener, so the list is empty and row actions do
            // nothing until the first load reaches showCursor.
            adapter = new FavouriteAdapter(context, null);
            recyclerView.setAdapter(adapter);

            rootView.findViewById(R.id.imageview_home_contacts_voice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startVoiceSearch();
                }
            });

            // Before the first contact sync, search stays disabled with a loading hint and nothing
            // is loaded. syncReceiver repeats this same check when a broadcast arrives, which
            // enables search and attaches the listeners later.
            if (prefs.getBoolean(getString(R.string.prefIsMyContactsSynced), false)) {
                searchEdit.setEnabled(true);
                swipeRefresh.setRefreshing(false);
                new FavouriteLoadTask(this).execute();
                registerListeners();
            } else {
                searchEdit.setEnabled(false);
                searchEdit.setHint("Loading data...");
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Used only when the fragment was opened with the drawer flag. Otherwise the toolbar in the
     * layout keeps its default visibility.
     */
    private void showToolbar(){
        Toolbar toolbar = rootView.findViewById(R.id.appbar_favourite);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(getString(R.string.menu_favourite));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
    }

    /**
     * Called only from FavouriteLoadTask.onPostExecute, and only with a non-null cursor. For a
     * cursor with rows, it builds a new adapter, stores the row count in preferences and shows it
     * in the hint. With 5 rows, for example, the hint becomes the search hint followed by " - 5"
     * and the counter is 5. Both branches send broadcastUpdateMenuItem after updating the counter.
     */
    private void showCursor(Cursor cursor) {
        rootView.findViewById(R.id.linear_multiple_records).setVisibility(View.VISIBLE);
        if (cursor != null && cursor.getCount() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
            scrollLayout.setVisibility(View.VISIBLE);
            // A new adapter is created instead of swapping the cursor, so the listener has to be
            // set again on each load.
            adapter = new FavouriteAdapter(context, cursor);
            recyclerView.setAdapter(adapter);
            adapter.setListener(this);
            prefs.edit().putInt(getString(R.string.pref_my_favourite_counter), cursor.getCount()).apply();
            searchEdit.setHint(getString(R.string.hint_search_all_favourites) + " - " + cursor.getCount());
            app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateMenuItem)));
        } else {
            prefs.edit().putInt(getString(R.string.pref_my_favourite_counter), 0).apply();
            app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateMenuItem)));
            searchEdit.setHint(getString(R.string.hint_search_all_favourites));
            scrollLayout.setVisibility(View.GONE);
            noRecordText.setText(getString(R.string.message_no_favourite_found));
            noRecordText.setVisibility(View.VISIBLE);
        }
        // Swipe refresh is re-enabled here because onRefresh disables it when a reload starts.
        // This finishes the refresh cycle for both the empty and the non-empty case.
        recyclerView.setLayoutManager(layoutManager);
        rootView.findViewById(R.id.progress_bar_favourite).setVisibility(View.GONE);
        swipeRefresh.setEnabled(true);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Asks for speech recognition with the web-search language model and receives the text in
     * onActivityResult under the same request code. If no recognizer activity exists, the
     * exception is logged and nothing else happens.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code used by startVoiceSearch. Only the first recognition result is
        // put into the search field.
        if (requestCode == 3211) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Setting the text fires searchWatcher, if it has been registered, which searches
                // once the text reaches three characters after cleanup.
                String searchStr = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
                searchEdit.setText(searchStr);
            }
        }
    }

    /**
     * May run more than once: from initViews and again on every broadcast received after sync. The
     * text watcher is removed before being added, so repeated calls leave exactly one watcher on
     * the field.
     */
    private void registerListeners() {
        recyclerView.addOnScrollListener(scrollListener);
        clearSearch.setOnClickListener(clearClickListener);
        searchEdit.removeTextChangedListener(searchWatcher);
        searchEdit.addTextChangedListener(searchWatcher);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A reload is started only while the network is available. Swipe is disabled until
                // showCursor re-enables it, so a second pull cannot start another load in the
                // meantime.
                if (app.isNetworkAvailable()) {
                    swipeRefresh.setEnabled(false);
                    new FavouriteLoadTask(FragmentFavourite.this).execute();
                } else {
                    swipeRefresh.setRefreshing(false);
                    app.showNoConnectionDialog(getActivity());
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent keyEvent) {
                // The keyboard's search action runs a database search for non-empty trimmed text
                // and reloads the full list for blank text. Returning true consumes only the
                // search action, and other actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(view.getText().toString().trim())) {
                        searchFavourites(view.getText().toString().trim());
                    } else {
                        new FavouriteLoadTask(FragmentFavourite.this).execute();
                    }
                    return true;
                }

                return false;
            }
        });
        // Tapping the field opens ActivitySearch, and the tapped view is passed along with the
        // activity.
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySearch.launch(getActivity(), v);
            }
        });
    }

    /**
     * Rows without a card id, or with isBlocked above zero, ignore the tap. isBlocked is read as a
     * string and parsed, so the column must hold a number.
     */
    @Override
    public void onRowClick(int position) {
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);

        String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        String number = cursor.getString(cursor.getColumnIndex("number"));

        int isBlocked = Integer.parseInt(cursor.getString(cursor.getColumnIndex("isBlocked")));

        if (TextUtils.isEmpty(cardId) || isBlocked > 0)
            return;

        // The detail screen mode depends on the row. If the parent card id equals the one saved in
        // preferences, the row is the user's own card ("MyCards"). Any other non-empty parent id
        // opens "MyContacts" with both ids. A row with no parent but with both a card id and a
        // number opens "NativeOnly". A row that fits none of these does nothing.
        if (parentCardId.equalsIgnoreCase(prefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
            startActivity(new Intent(getActivity(), ActivityCardDetail.class)
                    .putExtra("FromFragmentToDetail", "MyCards")
                    .putExtra("ParentCardId", parentCardId));
        } else if (!TextUtils.isEmpty(parentCardId)) {
            startActivity(new Intent(getActivity(), ActivityCardDetail.class)
                    .putExtra("FromFragmentToDetail", "MyContacts")
                    .putExtra("ParentCardId", parentCardId)
                    .putExtra("CardId", cardId));
        } else if (TextUtils.isEmpty(parentCardId) && !TextUtils.isEmpty(cardId) && !TextUtils.isEmpty(number)) {
            startActivity(new Intent(getActivity(), ActivityCardDetail.class)
                    .putExtra("FromFragmentToDetail", "NativeOnly")
                    .putExtra("BUNDLE_KEY_NATIVE_ONLY_NUMBER", number)
                    .putExtra("CardId", cardId));
        }
    }

    /**
     * reportSpam repeats the same network check before reporting.
     */
    @Override
    public void onSpamClick(String cardId) {

        if (app.isNetworkAvailable()) {
            reportSpam(cardId);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * A card id takes priority, and blocking by number is used only when there is no card id. With
     * neither, a snackbar says no card was found. The dialog is built here and handed to AppUtils
     * together with the callback that later dismisses it.
     */
    @Override
    public void onBlockClick(String cardId, String number) {
        if (!TextUtils.isEmpty(cardId)) {
            if (app.isNetworkAvailable()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.message_blocking_card));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                new AppUtils().toggleBlock(getActivity(), cardId, cardBlockCallback,
                        "blockcard", progressDialog, null);
            } else {
                app.showNoConnectionDialog(context);
            }
        } else if(!TextUtils.isEmpty(number)){
            if (app.isNetworkAvailable()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.message_blocking_card));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                new AppUtils().blockOrUnblockContact(getActivity(), "", number, numberBlockCallback,
                        progressDialog, null, "", true);
            } else {
                app.showNoConnectionDialog(context);
            }
        } else {
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), context.getString(R.string.notification_message_no_card_found));
        }
    }


    /**
     * -1 and -2 are handled before the cursor is touched. Otherwise callingnumber is tried first
     * and then number, and a private-number message appears if both are empty.
     */
    @Override
    public void onWhatsappClick(int clickPosition) {
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();

        if (clickPosition == -1) {
            app.showNumberPrivateMessage(context);
            return;
        } else if (clickPosition == -2) {
            // Whatsapp not installed
            app.showInstallWhatsAppMessage(context);
            return;
        }

        // Moves the shared adapter cursor, so the columns below are read from the tapped row.
        cursor.moveToPosition(clickPosition);
        String number = cursor.getString(cursor.getColumnIndex("callingnumber"));

        if (!TextUtils.isEmpty(number)) {
            AppUtils.messageViaWhatsApp(context, number, "com.whatsapp");

        } else {
            number = cursor.getString(cursor.getColumnIndex("number"));

            if (!TextUtils.isEmpty(number)) {
                AppUtils.messageViaWhatsApp(context, number, "com.whatsapp");

            } else {
                app.showNumberPrivateMessage(context);
            }
        }
    }

    /**
     * Opens the SMS composer with an empty body. It uses the same fallback as the messaging
     * action: callingnumber first, then number.
     */
    @Override
    public void onMessageClick(int clickPosition) {
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();

        if (clickPosition == -1) {
            app.showNumberPrivateMessage(context);
            return;
        }

        cursor.moveToPosition(clickPosition);
        String number = cursor.getString(cursor.getColumnIndex("callingnumber"));

        if (!TextUtils.isEmpty(number)) {
            AppUtils.sendSms(context, number, "");
        } else {
            number = cursor.getString(cursor.getColumnIndex("number"));
            if (!TextUtils.isEmpty(number)) {
                AppUtils.sendSms(context, number, "");
            } else {
                app.showNumberPrivateMessage(context);
            }
        }
    }

    /**
     * Rows with a non-empty nativeName dial only the number column. Other rows try callingnumber
     * first and then number. Every successful dial reports the feature, passes the number to the
     * host activity's startCall and saves the card and parent ids. The cast assumes the host is
     * either ActivityFavourite or MainActivity.
     */
    @Override
    public void onCallClick(int clickPosition) {
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();

        if (clickPosition == -1) {
            app.showNumberPrivateMessage(context);
            return;
        }

        cursor.moveToPosition(clickPosition);

        String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        String nativeName = cursor.getString(cursor.getColumnIndex("nativeName"));

        // nativeName decides which phone column is trusted first, so changing this check changes
        // which number gets dialled.
        if (!TextUtils.isEmpty(nativeName)) {
            String number = cursor.getString(cursor.getColumnIndex("number"));
            if (!TextUtils.isEmpty(number)) {
                // Report call button feature
                FeatureUsageReporter.reportFeature(getActivity(), "dialfromfavourite");

                if (getActivity() instanceof ActivityFavourite)
                    ((ActivityFavourite) getActivity()).startCall(number);
                else if (getActivity() != null)
                    ((MainActivity) getActivity()).startCall(number);

                AppUtils.saveCallCardIds(context, cardId, parentCardId);
            } else {
                app.showNumberPrivateMessage(context);
            }
        } else {
            String number = cursor.getString(cursor.getColumnIndex("callingnumber"));

            if (!TextUtils.isEmpty(number)) {
                // Report call button feature
                FeatureUsageReporter.reportFeature(getActivity(), "dialfromfavourite");

                if (getActivity() instanceof ActivityFavourite)
                    ((ActivityFavourite) getActivity()).startCall(number);
                else if (getActivity() != null)
                    ((MainActivity) getActivity()).startCall(number);

                AppUtils.saveCallCardIds(context, cardId, parentCardId);
            } else {
                number = cursor.getString(cursor.getColumnIndex("number"));
                if (!TextUtils.isEmpty(number)) {
                    // Report call button feature
                    FeatureUsageReporter.reportFeature(getActivity(), "dialfromfavourite");

                    if (getActivity() instanceof ActivityFavourite)
                        ((ActivityFavourite) getActivity()).startCall(number);
                    else if (getActivity() != null)
                        ((MainActivity) getActivity()).startCall(number);

                    AppUtils.saveCallCardIds(context, cardId, parentCardId);
                } else {
                    app.showNumberPrivateMessage(context);
                }
            }
        }
    }

    /**
     * Rows with a parent card id go through the bulk server call as a one-element array. Rows
     * without one unfavourite the single card id.
     */
    @Override
    public void onDeleteClick(int clickPosition) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(clickPosition);

        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        String cardId = cursor.getString(cursor.getColumnIndex("cardid"));

        String[] parentCardIds;
        if (!TextUtils.isEmpty(parentCardId)) {
            parentCardIds = new String[]{parentCardId};
            unfavouriteCards(parentCardIds);
        } else {
            unfavouriteCard(cardId);
        }
    }

    /**
     * Online, the change goes through NativeCardSync: a success shows the server message and
     * reloads, while a failure only dismisses the dialog. Offline, the local database row is
     * updated directly and the list reloads immediately. An empty id returns before anything is
     * shown.
     */
    private void unfavouriteCard(final String cardId) {
        if (TextUtils.isEmpty(cardId)) {
            return;
        }

        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_unfavouriting_card));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            NativeCardSync.setFavourite(getActivity(), false, cardId, new NativeCardListener() {
                @Override
                public void onSuccess(MessageOnlyResponse response) {
                    // The callback can arrive after the fragment was detached, and getActivity or
                    // getString would then fail, so the result is dropped.
                    if (getActivity() == null || context == null || !isAdded()) {
                        return;
                    }

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), response.getMessageData().getMessage());
                    new FavouriteLoadTask(FragmentFavourite.this).execute();
                }

                @Override
                public void onFailure(String response) {
                    if (getActivity() == null || context == null || !isAdded()) {
                        return;
                    }

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });

        } else {
            // Local-only update used when there is no network. The list reloads right away from
            // the database.
            CardDao.getInstance().updateFavouriteOrFollow(1, cardId, "", 0);
            new FavouriteLoadTask(FragmentFavourite.this).execute();
        }
    }

    /**
     * Although the JSON request carries every id, the native-card lookup and the offline updates
     * use only the first parent id. An empty array shows a no-card snackbar instead.
     */
    private void unfavouriteCards(final String[] parentCardIds) {
        if (parentCardIds.length > 0) {
            // Stored before the request so unfavouriteCallback knows which parents to clear
            // locally on success.
            pendingCardIds = parentCardIds;
            if (app.isNetworkAvailable()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.message_unfavouriting_card));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // The device id, app id and token come from preferences, with "" when a value is
                // missing. The call is enqueued, so the result arrives later in
                // unfavouriteCallback.
                Call<MessageDataHolder> call = app.getApiService().unsetAllFavouriteCard(prefs.getString(getString(R.string.pref_device_id), ""),
                        prefs.getString(getString(R.string.pref_device_app_id), ""), "unsetfavouritetoallcards", buildParentIdsJson(parentCardIds),
                        "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
                call.enqueue(unfavouriteCallback);

                // Unsync native contacts
                String nativeCardId = NativeCardStore.getInstance().getNativeCardIdByParentCardId(parentCardIds[0]);
                // This runs right away instead of waiting for the server response. The native card
                // is dropped from FavouriteStore and then synced through NativeCardSync only when
                // an id was found.
                FavouriteStore.getInstance().removeFavourite(nativeCardId);
                if (!TextUtils.isEmpty(nativeCardId))
                    NativeCardSync.setFavourite(getActivity(), false, nativeCardId, null);
            } else {
                // update parentId->cardId mapping
                ArrayList<String> cardIds = CardDao.getInstance().getFavouriteCardIds(parentCardIds[0]);
                // Each card favourited under this parent is updated locally with the parent id.
                // The native cards in the next loop are updated with an empty parent id.
                for (int i = 0; i < cardIds.size(); i++) {
                    CardDao.getInstance().updateFavouriteOrFollow(1, cardIds.get(i), parentCardIds[0], 0);
                }

                // update native cardId->parentCardId mapping
                ArrayList<String> nativeCardIds = CardDao.getInstance().getNativeCardIds(parentCardIds[0]);
                for (int i = 0; i < nativeCardIds.size(); i++) {
                    CardDao.getInstance().updateFavouriteOrFollow(1, nativeCardIds.get(i), "", 0);
                }
                new FavouriteLoadTask(FragmentFavourite.this).execute();
            }
        } else {
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.notification_message_no_card_found));
        }
    }

    /**
     * Wraps the ids in one array under "parentcardid". For example, ids a and b produce
     * {"parentcardid":["a","b"]}. If put fails, the exception is printed and the object is
     * returned without the array.
     */
    private String buildParentIdsJson(String[] parentCardIds) {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        for (String parentCardId : parentCardIds)
            array.put(parentCardId);
        try {
            object.put("parentcardid", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();

    }

    /**
     * Rows with a parent card id are invited by email, or a private-email message is shown when
     * the email is empty. Rows without a parent are invited by number.
     */
    @Override
    public void onInviteClick(int clickPosition) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(clickPosition);

        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));

        if (!TextUtils.isEmpty(parentCardId)) {
            String email = cursor.getString(cursor.getColumnIndex("email"));

            if (!TextUtils.isEmpty(email)) {
                AppUtils.sendEmail(context, new String[]{email}, "", "");
            } else {
                app.showPrivateEmailMessage(context);
            }
        } else {
            String number = cursor.getString(cursor.getColumnIndex("number"));

            // An empty isInvited value does nothing. "true" (any case) reports the contact as
            // already invited. Any other value sends an invitation, provided the row has a number.
            if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("isInvited")))) {
                if (cursor.getString(cursor.getColumnIndex("isInvited")).equalsIgnoreCase("true")) {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_already_invited_contact));
                } else {
                    if (!TextUtils.isEmpty(number)) {
                        // Kept in a field because sendInvitation, getInvitationNumbers and
                        // invitationCallback all read it rather than taking a parameter.
                        pendingNumber = number;
                        sendInvitation();
                    }
                }
            }
        }
    }

    /**
     * A parent card id takes priority and is passed alone. Otherwise the number, name and isNumber
     * flag are passed. A row with neither does nothing.
     */
    @Override
    public void onMutualClick(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);

        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        String number = cursor.getString(cursor.getColumnIndex("number"));

        String name = cursor.getString(cursor.getColumnIndex("name"));

        if(!TextUtils.isEmpty(parentCardId)) {
            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
            intent.putExtra("userparentcardid", parentCardId);
            startActivity(intent);
        }else if(!TextUtils.isEmpty(number)){
            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
            intent.putExtra("number", number);
            intent.putExtra("isNumber", true);
            intent.putExtra("name", name);
            startActivity(intent);
        }
    }

    /**
     * -1 shows the private-number message. Any other position adds the contact after a 300 ms
     * delay.
     */
    @Override
    public void onAddContactClick(final int position) {
        if (position == -1) {
            app.showNumberPrivateMessage(context);
        } else {
            // The runnable reads adapter.getCursor() when it runs, not when the row is tapped, so
            // it uses whatever cursor the adapter holds 300 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.addContactFromCursor(context, adapter.getCursor(), position);
                }
            }, 300);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering only when a manager was set mirrors registration, which happens only when
        // an activity was present.
        if (broadcastManager != null)
            broadcastManager.unregisterReceiver(syncReceiver);
        super.onDestroyView();
    }

    /**
     * Called only from onSpamClick, which has already checked the network, so the offline branch
     * here shows the same dialog again.
     */
    private void reportSpam(String cardId) {
        if (app.isNetworkAvailable()) {
            AppUtils.reportSpam(context, cardId);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Runs on the calling thread and swaps a non-empty result into the current adapter, closing
     * the previous cursor. An empty or null result leaves the adapter unchanged and hides the list
     * behind a message. For the text ann, the message is message_no_search_found_1 followed by
     * "ann" in quotes and then message_no_search_found_2.
     */
    private void searchFavourites(String text) {
        Cursor cursor = MyApplication.getDatabase().searchFavouriteContacts(text);
        if(cursor != null && cursor.getCount() > 0) {
            if (cursor.getCount() > 0) {
                // swapCursor returns the cursor it replaced, and that cursor is closed here
                // because the adapter no longer uses it.
                Cursor old = adapter.swapCursor(cursor);
                if (old != null) {
                    old.close();
                }
            }

            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            noRecordText.setText(getString(R.string.message_no_search_found_1) + " \"" + text + "\" " + getString(R.string.message_no_search_found_2));
            noRecordText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Static and holding only a weak reference, so a pending load does not keep a destroyed
     * fragment in memory. Each call to execute needs a new instance, which is why every reload
     * creates one.
     */
    private static class FavouriteLoadTask extends AsyncTask<Void, Void, Cursor> {

        /**
         * May be cleared while the task runs, so both phases re-check it before using the
         * fragment.
         */
        private WeakReference<FragmentFavourite> fragmentRef;

        FavouriteLoadTask(FragmentFavourite fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Runs on a background thread and reads all favourites with an empty filter. It returns
         * null when the fragment or its activity is gone.
         */
        @Override
        protected Cursor doInBackground(Void... voids) {
            if (fragmentRef.get() == null || fragmentRef.get().getActivity() == null) {
                return null;
            }
            return FavouriteStore.getInstance().getFavouriteContacts("");
        }

        /**
         * Runs on the main thread. The result is discarded when the fragment is gone, detached or
         * the cursor is null, so showCursor only ever receives a non-null cursor.
         */
        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            if (fragmentRef.get() == null || fragmentRef.get().getActivity() == null || cursor == null) {
                return;
            }
            if (!fragmentRef.get().isAdded()) {
                return;
            }
            fragmentRef.get().showCursor(cursor);
        }
    }


    /**
     * Online, the progress bar is shown and the server invitation is enqueued for pendingNumber.
     * Offline, the SMS composer opens with the invitation message saved in preferences (empty if
     * none).
     */
    private void sendInvitation() {
        if (app.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            Call<WhatsAppResponse> call = app.getApiService().sendInvitation(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""), "sendinvitation", getInvitationNumbers(),
                    "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
            call.enqueue(invitationCallback);

        } else {
            // Offline invitations are not marked as invited, because only invitationCallback calls
            // markInvited.
            AppUtils.sendSms(getActivity(), pendingNumber, prefs.getString(getString(R.string.pref_invitation_message), ""));
        }
    }

    /**
     * Produces {"numbers":["<pendingNumber>"]} with exactly one entry. On a JSON error, the error
     * is logged and an empty string is sent instead.
     */
    private String getInvitationNumbers() {
        try {
            JSONObject rootObject = new JSONObject();

            JSONArray phoneNumbers = new JSONArray();
            phoneNumbers.put(pendingNumber);

            rootObject.put("numbers", phoneNumbers);

            return rootObject.toString();
        } catch (JSONException e) {
            Logger.logError(getClass().getSimpleName() + " getInvitationNumbers", e.toString());
        }
        return "";
    }


    /**
     * Reacts only while the first-time preference is still true, which is its default when unset.
     * Once checkCallLogPermission finds the permission granted, the flag is cleared and later
     * visibility changes skip this.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && prefs.getBoolean(context.getString(R.string.pref_recent_firsttime), true)) {
            permissionDeniedText.setVisibility(View.VISIBLE);
            permissionDeniedText.setText(context.getText(R.string.wait_while_loading));
            checkCallLogPermission();
        }
    }


    /**
     * Requests READ_CALL_LOG with request code 101 when it is missing. On the first attempt there
     * is no rationale and the asked flag is false, so no message is shown but the flag is set. If
     * a later check again finds no rationale, the flag is now true, so the denied message appears.
     */
    private void checkCallLogPermission() {
        int hasPermission = ContextCompat.checkSelfPermission(context, permission.READ_CALL_LOG);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getActivity() != null) {
                //Asking request Permissions
                ActivityCompat.requestPermissions(getActivity(), new String[]{permission.READ_CALL_LOG}, 101);
            }

            // The rationale check is false both before the first request and after a permanent
            // denial. The stored flag below tells these two cases apart.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission.READ_CALL_LOG);

            if (!showRationale) {
                // No rationale to show: show the denied message if the permission was asked for before
                if (prefs.getBoolean(getString(R.string.pref_permission_read_call_log), false)) {

                    permissionDeniedText.setVisibility(View.VISIBLE);
                    permissionDeniedText.setText(context.getText(R.string.message_permission_not_granted_message));
                }
                // Records that the permission has been asked for at least once. Later passes rely
                // on it to show the denied text.
                prefs.edit().putBoolean(getString(R.string.pref_permission_read_call_log), true).apply();
            }
        } else {
            // Granted: the loading text stays visible and the first-time flag is cleared, so
            // setUserVisibleHint stops checking.
            permissionDeniedText.setVisibility(View.VISIBLE);
            permissionDeniedText.setText(context.getText(R.string.wait_while_loading));
            prefs.edit().putBoolean(context.getString(R.string.pref_recent_firsttime), false).apply();
        }
    }

    /**
     * Dismisses the dialog in every outcome once the fragment is attached. A local removal and
     * reload happen only when the response is successful and carries a non-empty message. An
     * unsuccessful response with a null body only dismisses the dialog.
     */
    private final Callback<MessageDataHolder> unfavouriteCallback = new Callback<MessageDataHolder>() {
        @Override
        public void onResponse(Call<MessageDataHolder> call, Response<MessageDataHolder> response) {
            if (getActivity() == null || context == null || !isAdded()) {
                return;
            }

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            MessageDataHolder result = response.body();
            // A successful response with an empty message shows a generic toast and leaves the
            // local favourites unchanged.
            if (response.isSuccessful() && result != null) {
                if (!TextUtils.isEmpty(result.getMessageData().getMessage())) {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), result.getMessageData().getMessage());

                    for (String pendingCardId : pendingCardIds) {
                        FavouriteStore.getInstance().removeFavouritesByParent(pendingCardId);
                    }
                    new FavouriteLoadTask(FragmentFavourite.this).execute();
                } else {
                    AppUtils.showToast(context, getString(R.string.message_something_wrong));
                }

            } else if (result != null) {
                if (!TextUtils.isEmpty(result.getMessageData().getMessage())) {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), result.getMessageData().getMessage());
                } else {
                    AppUtils.showToast(context, getString(R.string.message_something_wrong));
                }
            }
        }

        @Override
        public void onFailure(Call<MessageDataHolder> call, Throwable t) {
            if (getActivity() == null || context == null || !isAdded()) {
                return;
            }

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            AppUtils.showToast(context, getString(R.string.message_something_wrong));
        }
    };

    /**
     * Fires on every edit. If the cleaned text is non-empty, the clear button is shown and a
     * search runs once the trimmed text has at least three characters. If the field is empty, the
     * clear button is hidden and the full list is reloaded.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Collapses runs of whitespace and removes quote characters. For example, typing "
            // jo" leaves " jo", which trims to "jo" (two characters) and does not search, while
            // "joe" does. The search itself receives the raw field text, not this cleaned copy.
            String stripSearchText = searchEdit.getText().toString().replaceAll("\\s+", " ").replaceAll("\"", "").replaceAll("'", "").replaceAll("-:;", "");
            if (stripSearchText.length() > 0) {
                String searchText = stripSearchText.trim();

                clearSearch.setVisibility(View.VISIBLE);

                // Search only from three characters on
                if (searchText.trim().length() >= 3) {
                    searchFavourites(searchEdit.getText().toString());
                }
            } else {
                clearSearch.setVisibility(View.GONE);
                new FavouriteLoadTask(FragmentFavourite.this).execute();
            }
        }
    };

    /**
     * Only clicks on the clear icon are handled.
     */
    private final View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (v == clearSearch) {
                // The watcher is detached while the field is cleared, so setText("") does not
                // start its own reload alongside the explicit one below.
                searchEdit.removeTextChangedListener(searchWatcher);
                searchEdit.setText("");
                searchEdit.addTextChangedListener(searchWatcher);

                AppUtils.hideKeyboard(getActivity());

                clearSearch.setVisibility(View.GONE);

                new FavouriteLoadTask(FragmentFavourite.this).execute();
            }
        }
    };


    /**
     * Registered in initViews for the load, block and contact-update actions.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload is started before the attached check, but FavouriteLoadTask does its own
            // checks before touching the fragment.
            new FavouriteLoadTask(FragmentFavourite.this).execute();

            if (getActivity() == null || !isAdded()) {
                return;
            }

            // Repeats the sync check from initViews. This is the point where search becomes
            // enabled and listeners are attached if the sync finished after the view was created.
            if (prefs.getBoolean(getString(R.string.prefIsMyContactsSynced), false)) {
                searchEdit.setEnabled(true);
                swipeRefresh.setRefreshing(false);
                registerListeners();
            } else {
                searchEdit.setEnabled(false);
                searchEdit.setHint("Loading data...");
                swipeRefresh.setRefreshing(false);
            }
        }
    };

    /**
     * Used for card-id blocking. Success dismisses the dialog, shows the message and rebuilds the
     * activity's options menu, while failure shows the message on the main layout.
     */
    private final CardActionListener cardBlockCallback = new CardActionListener() {
        @Override
        public void onSuccess(String message) {
            progressDialog.dismiss();
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onFailure(String message) {
            progressDialog.dismiss();
            AppUtils.showSnackBar(mainLayout, message);
        }
    };

    /**
     * The same handling as cardBlockCallback, for blocking by number when the row has no card id.
     */
    private final BlockResultCallback numberBlockCallback = new BlockResultCallback() {
        @Override
        public void onSuccess(String message) {
            progressDialog.dismiss();
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onFailure(String message) {
            progressDialog.dismiss();
            AppUtils.showSnackBar(mainLayout, message);
        }
    };

    /**
     * Keeps pull-to-refresh and fast scroll in step with the list position.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Swipe refresh is re-enabled once the first row is fully visible at the end of a
            // scroll state change.
            if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                swipeRefresh.setEnabled(true);
            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Fast scroll is off near the top, where the first fully visible row is 0 or 1. It is
            // also off when no row is fully visible, because the call then returns -1.
            if (layoutManager.findFirstCompletelyVisibleItemPosition() < 2) {
                FragmentFavourite.this.recyclerView.setFastScrollEnabled(false);
            } else {
                FragmentFavourite.this.recyclerView.setFastScrollEnabled(true);
            }
        }

    };

    /**
     * Hides the progress bar when the fragment is still attached. Only a result flag of "1" with
     * data marks pendingNumber as invited. A server message is shown where one is available, and a
     * generic error otherwise.
     */
    private final Callback<WhatsAppResponse> invitationCallback = new Callback<WhatsAppResponse>() {
        @Override
        public void onResponse(Call<WhatsAppResponse> call, Response<WhatsAppResponse> response) {
            if (getActivity() == null || !isAdded()) {
                return;
            }

            progressBar.setVisibility(View.GONE);

            WhatsAppResponse result = response.body();
            if (response.isSuccessful() && result != null) {
                // After marking, an invite is also opened in the messaging app, using the server's
                // message, but only when that app is installed and the response asks for it.
                if (!TextUtils.isEmpty(result.getResultFlag()) && result.getResultFlag().equalsIgnoreCase("1")) {
                    if (result.getData() != null) {
                        InvitedContactStore.getInstance().markInvited(pendingNumber, "true");

                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), result.getData().getMessage());

                        if (AppUtils.isAppInstalled(context, "com.whatsapp")
                                && result.getData().isWhatsAppInvite()) {
                            AppUtils.inviteViaWhatsApp(context, pendingNumber, result.getData().getWhatsAppMessage());
                        }
                    } else {
                        AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                    }
                } else if (result.getData() != null && !TextUtils.isEmpty(result.getData().getMessage())) {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), result.getData().getMessage());
                } else {
                    AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                }
            } else {
                AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
            }
        }

        // A network or parsing failure hides the progress bar and shows a generic error, and
        // pendingNumber is not marked as invited.
        @Override
        public void onFailure(Call<WhatsAppResponse> call, Throwable t) {
            if (!isAdded() || getActivity() == null) {
                return;
            }

            progressBar.setVisibility(View.GONE);
            AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
        }
    };
}
