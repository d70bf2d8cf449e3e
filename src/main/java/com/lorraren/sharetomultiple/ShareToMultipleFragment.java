/*
 * Lists contacts from the local database in one of three modes, chosen by the "from" argument:
 * sending friend requests ("sendMultipleRequest"), inviting phone contacts ("inviteMultiple"), or
 * sharing the card whose parent card id is passed in (any other value). ContactsLoader runs the
 * mode's query off the main thread. fillMaps then indexes the rows by rowid into three maps that
 * the adapter shares, and selecting rows drives an action mode whose first menu item toggles
 * select all. The send button turns the selection into a JSON body for one of the API calls, and
 * the callbacks clear the selection, end the progress UI and reload. In request mode, the server's
 * remaining-request count caps both selection and sending, so it is fetched before either can
 * happen.
 */
package com.lorraren.sharetomultiple;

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
import android.graphics.Rect;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.CardDao;
import com.lorraren.listeners.CardActionListener;
import com.lorraren.listeners.DeleteCardListener;
import com.lorraren.listeners.ShareRequestListener;
import com.lorraren.homelisting.ContactListQuery;
import com.lorraren.notifications.GetLatestCardByLmd;
import com.lorraren.notifications.GetSystemNotification;
import com.lorraren.pojo.CardRequest;
import com.lorraren.pojo.RemainingResponse;
import com.lorraren.pojo.StatusMessageResponse3;
import com.lorraren.pojo.WhatsAppResponse;
import com.lorraren.syncadapter.InvitedContactStore;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.Logger;
import com.lorraren.utils.SwipeFastScrollRecyclerview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handed to adapter.toggleSelection as this, in its MarkerListener role. Views, selection maps and
 * loading flags are fields shared by the view setup, the row listeners and the network callbacks,
 * so most methods read state that others set.
 */
public class ShareToMultipleFragment extends Fragment implements MarkerListener {

    private View rootView;
    private MyApplication app;
    private AppCompatActivity activity;
    private SharedPreferences prefs;
    private RelativeLayout mainLayout;
    private RelativeLayout rootLayout;
    private SwipeFastScrollRecyclerview recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private TextView emptyText;
    private ProgressDialog progressDialog;
    private EditText searchEditText;
    private ImageView clearSearchButton;
    private Button sendAllButton;
    private LinearLayoutManager layoutManager;
    private ContactSelectAdapter adapter;
    /**
     * Mode string from the "from" argument. Every branch compares it case-insensitively with
     * "sendMultipleRequest" and "inviteMultiple", and any other value, including the empty
     * default, falls to card sharing.
     */
    private String source = "";
    /**
     * The cursor last handed to fillMaps. refreshList shows it again after a search is cleared,
     * and since search results never reach fillMaps while firstLoad is false, it stays the full
     * list from the most recent first load.
     */
    private Cursor cursor;
    /**
     * Keyed by each row's rowid column, with every row starting at 0. The adapter is given these
     * same map objects, so fillMaps clears and refills them in place rather than replacing them.
     */
    private Map<Integer, Integer> selectionMap;
    /**
     * rowid to parentcardid, read by the request branch of the send button to turn selected rows
     * into parent card ids.
     */
    private Map<Integer, String> parentCardIds;
    /**
     * rowid to the row's number column, read by the invite branch of the send button.
     */
    private Map<Integer, String> numbersById;
    /**
     * Card id from the "mParentCardId" argument. In share mode it is the card being shared and is
     * excluded from the list; in searches it is passed to queryContactsInParents.
     */
    private String parentCardId = "";
    /**
     * Null whenever no action mode is showing; onDestroyActionMode resets it, so the row callbacks
     * start a new one on the next selection.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback;
    /**
     * True from the start of a load or send until hideLoading runs; while set, a pull-to-refresh
     * does nothing beyond clearing the selection.
     */
    private boolean isLoading = false;
    /**
     * Decides where hideLoading ends the progress UI: when true only the refresh spinner stops,
     * when false the progress dialog and progress bar are hidden.
     */
    private boolean swipeTriggered = false;
    private Menu actionMenu;
    /**
     * Replaced by the server's count in requestCountCallback, set to 0 when that call fails, and
     * copied from maxRequests when select all is used.
     */
    private int remainingRequests = 20;
    /**
     * When false, a press on the send button in request mode first refetches the count and replays
     * the press; it is set false after a successful send and when the count cannot be fetched
     * offline.
     */
    private boolean canSendRequests = true;
    /**
     * Set when a send press had to wait for the count; requestCountCallback clears it and clicks
     * the send button again once the count arrives.
     */
    private boolean pendingSendAll = false;
    /**
     * Set after a successful friend-request send so the next count response shows the
     * maximum-limit message if nothing remains.
     */
    private boolean limitReached = false;
    /**
     * Created on first use in showTooltipDialog and reused afterwards, so its listeners are bound
     * only once.
     */
    private Dialog tooltipDialog = null;
    private ArrayList<String> selectedItems;
    /**
     * When true, the next non-empty cursor rebuilds the selection maps; populateList clears it,
     * and a refresh or a successful send sets it again before reloading.
     */
    private boolean firstLoad = true;
    /**
     * Card ids expanded from the selected parents in request mode; the tooltip's send button reads
     * it when pressed.
     */
    private List<String> sendList;
    /**
     * Selection cap in request mode. It stays 0 until the count response arrives, and 0 blocks
     * both selecting rows and sending.
     */
    private int maxRequests = 0;
    /**
     * Kept current by the global layout listener in initViews; clearSearch reads it to avoid
     * toggling the keyboard closed when it is already up.
     */
    private boolean keyboardVisible = false;

    private String invitationNumber = "";
    /**
     * Numbers of the latest server invitation; inviteCallback marks each one as invited when the
     * call succeeds.
     */
    private ArrayList<String> contactIds;
    /**
     * Card id of the delete in progress, read by deleteListener to remove the same card from the
     * local database.
     */
    private String deletingCardId;
    private LocalBroadcastManager broadcastManager;

    /**
     * Every edit goes through onTextChanged; clearSearch detaches this watcher while it empties
     * the box so the clearing itself does not run a second refresh.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        // Whitespace runs collapse to one space and double and single quotes are removed before
        // the length checks. Example: "ab" only shows the clear button, "abc" runs searchContacts,
        // and a box holding only spaces trims to empty, hides the button and restores the full
        // list.
        @Override
        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
            String text = searchEditText.getText().toString().replaceAll("\\s+", " ").replaceAll("\"", "").replaceAll("'", "").replaceAll("-:;", "");
            if (text.length() > 0) {
                String searchText = text.replaceAll("\\s+", " ").trim();
                clearSearchButton.setVisibility(View.VISIBLE);
                // Queries of one or two characters change nothing but the clear button, so the
                // list keeps whatever it showed before.
                if (searchText.length() >= 3) {
                    searchContacts(searchText);
                } else if (searchText.length() == 0) {
                    clearSearchButton.setVisibility(View.GONE);
                    refreshList();
                }
            } else {
                clearSearchButton.setVisibility(View.GONE);
                refreshList();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * The mode goes under "from" and the card id under "mParentCardId"; onCreateView reads both
     * back and uses empty strings when a key is absent.
     */
    public static ShareToMultipleFragment newInstance(String from, String id) {
        ShareToMultipleFragment fragment = new ShareToMultipleFragment();
        Bundle args = new Bundle();
        args.putString("from", from);
        args.putString("mParentCardId", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only inflates and caches state here; views are wired in initViews, which waits until the
     * fragment is visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_share_to_multiple, container, false);
        // app, activity and prefs are cached for the listeners and callbacks, which use them long
        // after this call; sendList is created here so it exists before any send.
        app = (MyApplication) getActivity().getApplicationContext();
        activity = (AppCompatActivity) getActivity();
        prefs = activity.getSharedPreferences(activity.getString(R.string.pref_name), Context.MODE_PRIVATE);
        sendList = new ArrayList<>();
        Bundle bundle = getArguments();
        if (bundle != null) {
            source = bundle.containsKey("from") ? bundle.getString("from") : "";
            parentCardId = bundle.containsKey("mParentCardId") ? bundle.getString("mParentCardId") : "";
        }
        return rootView;
    }

    /**
     * The action mode callback must exist before initViews or setUserVisibleHint can start an
     * action mode. Views are built now only when the fragment is already visible; otherwise
     * setUserVisibleHint builds them when it becomes visible.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionModeCallback = new ActionModeCallback();
        if (getUserVisibleHint()) {
            initViews();
        }
    }

    /**
     * On becoming visible, a selection left from before gets its action mode and title back, and
     * initViews runs when the view exists but the list is missing or empty. Hiding the fragment
     * finishes the action mode, whose onDestroyActionMode clears the selection.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (adapter != null && adapter.getSelectedCount() != 0 && actionMode == null) {
                actionMode = activity.startSupportActionMode(actionModeCallback);
                refreshSelection(false);
            }
            if (rootView != null && (adapter == null || adapter.getItemCount() <= 0)) {
                initViews();
            }
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Creates fresh maps, binds the views, labels the button by mode and registers for the
     * contact-update and card-sync broadcasts. The first load and the refresh and scroll listeners
     * start only when the synced-contacts preference is set; without it the list stays empty and
     * pull-to-refresh is disabled.
     */
    private void initViews() {

        selectionMap = new LinkedHashMap<>();
        parentCardIds = new LinkedHashMap<>();
        numbersById = new LinkedHashMap<>();

        mainLayout = rootView.findViewById(R.id.realtaiveMain_share_to_multiple);
        rootLayout = rootView.findViewById(R.id.relative_invite_to_multiple);
        recyclerView = rootView.findViewById(R.id.recyclerview_invite_to_multiple);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_invite_to_multiple);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_invite_to_multiple);
        emptyText = (TextView) rootView.findViewById(R.id.textview_invite_to_multiple_no_record);
        emptyText.setText("");
        sendAllButton = (Button) rootView.findViewById(R.id.btnSendAll);
        sendAllButton.setVisibility(View.GONE);
        searchEditText = (EditText) rootView.findViewById(R.id.edittext_share_to_multiple_search);
        searchEditText.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});
        searchEditText.addTextChangedListener(searchWatcher);
        clearSearchButton = (ImageView) rootView.findViewById(R.id.imageview_share_to_multiple_clear_search);
        ImageView voiceImage = (ImageView) rootView.findViewById(R.id.imageview_share_to_multiple_voice);

        // Request mode fetches the remaining count at once, since both selectItem and the send
        // button depend on maxRequests.
        if (source.equalsIgnoreCase("sendMultipleRequest")) {
            sendAllButton.setText(activity.getString(R.string.text_send_friend_request));
            fetchRemainingRequestCount();
        } else if (source.equalsIgnoreCase("inviteMultiple")) {
            sendAllButton.setText("Invite");
        } else {
            sendAllButton.setText(activity.getString(R.string.share_card));
        }

        // One receiver covers both actions; onDestroyView unregisters it from the same manager.
        IntentFilter filter = new IntentFilter();
        filter.addAction(activity.getString(R.string.broadcastUpdateContacts));
        filter.addAction(activity.getString(R.string.broadcastCardLmdDone));
        broadcastManager = app.getBroadcastManager();
        broadcastManager.registerReceiver(contactsReceiver, filter);

        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        refreshLayout.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);

        recyclerView.setBubbleColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        recyclerView.setBubbleTextColor(ContextCompat.getColor(activity, android.R.color.white));
        recyclerView.setHandleColor(ContextCompat.getColor(activity, R.color.colorPrimary));

        prefs = activity.getSharedPreferences(activity.getString(R.string.pref_name), Context.MODE_PRIVATE);

        // The adapter gets the same three map objects that fillMaps later refills, so both sides
        // keep reading one set of maps.
        adapter = new ContactSelectAdapter(activity, source, contactListener);
        adapter.setSelections(selectionMap);
        adapter.setFirstLabels(parentCardIds);
        adapter.setSecondLabels(numbersById);
        recyclerView.setAdapter(adapter);
        if (prefs.getBoolean(activity.getString(R.string.prefIsMyContactsSynced), false)) {
            registerListeners();
            // The load is posted 20 ms later instead of being run inline.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ContactsLoader(ShareToMultipleFragment.this).execute();
                }
            }, 20);

        } else {
            refreshLayout.setEnabled(false);
            refreshLayout.setRefreshing(false);
        }
        // Each mode collects a different value per selected row: request mode maps rows to parent
        // card ids through parentCardIds, invite mode to numbers through numbersById, and share
        // mode uses the adapter's selected values directly.
        sendAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (source.equalsIgnoreCase("sendMultipleRequest")) {
                    if (canSendRequests) {
                        // A count of 0, whether the server reported 0 or nothing has arrived yet,
                        // stops the send with the maximum-limit message.
                        if (maxRequests == 0) {
                            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
                            AppUtils.showSnackBar(appCompatActivity, activity.getString(R.string.reach_your_maximum_limit), true);
                        } else {
                            // The keys of the adapter's selected map are rowids, so each is looked
                            // up in parentCardIds to get the parent card id to send.
                            Map<Integer, String> selectedContacts = adapter.getSelectedFirstLabels();
                            selectedItems = new ArrayList<>();
                            for (Integer index : selectedContacts.keySet()) {
                                String parentCardId = parentCardIds.get(index);
                                selectedItems.add(parentCardId);
                            }

                            // Example: with maxRequests 5, selecting six rows shows the limit
                            // message, while selecting three goes on to expand and confirm them.
                            if (selectedItems.size() <= maxRequests) {
                                List<String> contacts = selectedItems;
                                sendList.clear();
                                if (contacts.size() > 0) {
                                    if (app.isNetworkAvailable()) {
                                        for (int i = 0; i < contacts.size(); i++) {
                                            // Each parent id maps to a comma-separated string of
                                            // card ids, and every piece is appended. Example:
                                            // parents with "1,2" and "3" give a sendList of 1, 2,
                                            // 3, so the request count can exceed the number of
                                            // selected rows.
                                            String numbers = MyApplication.getDatabase().getCardIdsByParentCardId(contacts.get(i));
                                            List<String> items = Arrays.asList(numbers.split(","));
                                            sendList.addAll(items);
                                        }
                                        // The friend requests go out only from the tooltip
                                        // dialog's send button, after the user has edited the
                                        // message.
                                        showTooltipDialog(view);
                                    } else {
                                        app.showNoConnectionDialog(activity);
                                    }
                                } else {
                                    AppUtils.showToast(activity, activity.getResources().getString(R.string.select_atleast_one));
                                }
                            } else {
                                AppUtils.showSnackBar(activity, activity.getString(R.string.message_max_limit_for_sending_friend_request), true);
                            }
                        }
                    } else {
                        // The press is remembered and replayed by requestCountCallback once a
                        // fresh count arrives.
                        pendingSendAll = true;
                        fetchRemainingRequestCount();
                    }
                } else if (source.equalsIgnoreCase("inviteMultiple")) {

                    // Invite mode sends numbers keyed by the selected rowids; an empty selection
                    // does nothing here.
                    Map<Integer, String> selectedContacts = adapter.getSelectedSecondLabels();
                    selectedItems = new ArrayList<>();
                    for (Integer index : selectedContacts.keySet()) {
                        String parentCardId = numbersById.get(index);
                        selectedItems.add(parentCardId);
                    }
                    if (selectedItems.size() > 0) {
                        sendInvitations(selectedItems);
                    }

                } else {
                    // Share mode sends the adapter's selected values, which inviteContacts
                    // resolves to parent card ids through buildShareCardJson.
                    Map<Integer, String> selectedContacts = adapter.getSelectedFirstLabels();
                    selectedItems = new ArrayList<>();
                    for (Integer index : selectedContacts.keySet()) {
                        String parentCardId = selectedContacts.get(index);
                        selectedItems.add(parentCardId);
                    }
                    if (selectedItems.size() > 0) {
                        if (app.isNetworkAvailable()) {
                            inviteContacts(selectedItems, shareRequestListener);
                        } else {
                            app.showNoConnectionDialog(activity);
                        }
                    } else {
                        AppUtils.showToast(activity, activity.getResources().getString(R.string.select_atleast_one));
                    }
                }
            }
        });
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearch();
            }
        });

        voiceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVoiceSearch();
            }
        });


        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mainLayout.getWindowVisibleDisplayFrame(r);
                // Compares the root view height with the visible window frame. Example: a root of
                // 1920 pixels and a visible frame of 1200 gives 720, which counts as the keyboard
                // showing.
                int heightDiff = mainLayout.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                // Starting a drag hides the keyboard and records it as hidden.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    keyboardVisible = false;
                    AppUtils.hideKeyboard(getActivity());
                }
            }
        });
    }

    /**
     * The watcher is removed before the box is emptied and added back afterwards, so refreshList
     * runs once, explicitly. Afterwards allSelected and the first menu item's title are recomputed
     * from adapter.isAllSelected(maxRequests), since the restored list may or may not be fully
     * selected.
     */
    private void clearSearch() {
        searchEditText.removeTextChangedListener(searchWatcher);
        searchEditText.setText("");
        searchEditText.requestFocus();
        searchEditText.addTextChangedListener(searchWatcher);
        if (!keyboardVisible) {
            AppUtils.toggleKeyboard(getActivity());
        }
        refreshList();
        clearSearchButton.setVisibility(View.GONE);
        if (!adapter.isAllSelected(maxRequests)) {
            allSelected = false;
            if (actionMenu != null) {
                actionMenu.getItem(0).setTitle(activity.getResources().getString(R.string.select_all));
            }
        } else {
            allSelected = true;
            if (actionMenu != null) {
                actionMenu.getItem(0).setTitle(activity.getResources().getString(R.string.deselect_all));
            }
        }
    }

    /**
     * Collects the parent card ids of the matching rows as a quoted, comma-separated list.
     * Example: matches p1 and p2 give 'p1','p2', which goes to queryContactsInParents with
     * parentCardId. With no match the list is empty. Invite mode runs its plain phone-contacts
     * query without the list. The result is shown but not stored, so refreshList can still bring
     * back the full list.
     */
    private void searchContacts(String searchText) {

        Cursor searchCursor = MyApplication.getDatabase().searchContacts(searchText, false, activity.getString(R.string.all_contacts));

        StringBuilder stringBuilder = new StringBuilder();
        // The loop uses the count captured up front and steps with moveToNext, so the first row
        // starts the builder and every later row adds a comma and a quoted value.
        if (searchCursor != null && searchCursor.getCount() > 0 && searchCursor.moveToFirst()) {
            for (int i = 0; i < searchCursor.getCount(); i++) {
                if (i == 0) {
                    stringBuilder = new StringBuilder("'" + searchCursor.getString(searchCursor.getColumnIndex("parentcardid")) + "'");
                } else {
                    stringBuilder.append(",'");
                    stringBuilder.append(searchCursor.getString(searchCursor.getColumnIndex("parentcardid")));
                    stringBuilder.append("'");
                }
                searchCursor.moveToNext();
            }
        }
        // The search cursor is closed once its ids are copied, before the list query runs.
        if (searchCursor != null) {
            searchCursor.close();
        }
        // A query that finishes after the fragment has detached or its activity is finishing is
        // dropped, since showing it would touch views.
        if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
            Cursor cursor;
            if (source.equalsIgnoreCase("sendMultipleRequest")) {
                cursor = ContactListQuery.getInstance().queryContactsInParents(parentCardId, stringBuilder.toString());
            } else if (source.equalsIgnoreCase("inviteMultiple")) {
                cursor = ContactListQuery.getInstance().queryContacts("Phone Contacts");
            } else {
                cursor = ContactListQuery.getInstance().queryContactsInParents(parentCardId, stringBuilder.toString());
            }
            refreshLayout.setEnabled(true);
            refreshLayout.setRefreshing(false);
            showCursor(cursor);
        }
    }

    /**
     * Used after a successful friend-request send; the caller sets firstLoad first so the new
     * cursor rebuilds the maps.
     */
    private void reloadContacts() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new ContactsLoader(ShareToMultipleFragment.this).execute();
            }
        }, 20);
    }

    /**
     * Shows the cached full list again; before any load has finished there is nothing to show and
     * the list stays as it is.
     */
    private void refreshList() {
        if (cursor != null) {
            showCursor(cursor);
        }
    }

    /**
     * Request code 3211 is matched in onActivityResult. When no speech recognizer can handle the
     * intent, the exception is only logged and nothing else happens.
     */
    private void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        try {
            startActivityForResult(intent, 3211);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Log.e("FragmentShareToMultiple", "Not found exception onKeyDown: " + ex);
        }
    }

    /**
     * The dialog and its listeners are built on the first call only. Every call resets the message
     * to its default text with the cursor at the end, then places the dialog near the bottom and
     * shows it.
     */
    private void showTooltipDialog(View parentLayout) {
        int[] location = new int[2];
        parentLayout.getLocationOnScreen(location);

        if (tooltipDialog == null) {
            tooltipDialog = new Dialog(activity, R.style.CustomDialogTheme);
            tooltipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tooltipDialog.setContentView(R.layout.tooltip_layout_card);
            tooltipDialog.setCanceledOnTouchOutside(true);
            tooltipDialog.setCancelable(true);

            final TextView clockText = (TextView) tooltipDialog.findViewById(R.id.word_clock);

            final EditText edtTooltip = (EditText) tooltipDialog.findViewById(R.id.edt_tooltip_text);

            edtTooltip.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Shows the typed length against 160. Example: a 42-character message reads
                    // "42/160".
                    clockText.setText(s.toString().length() + "/160");
                }
            });

            final Button btnTooltipSend = (Button) tooltipDialog.findViewById(R.id.tooltip_send);
            btnTooltipSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads sendList when pressed, so it sends the ids collected by the latest
                    // press of the send button, with the trimmed message text.
                    if (app.isNetworkAvailable()) {
                        tooltipDialog.dismiss();
                        sendFriendRequests(sendList, shareRequestListener, edtTooltip.getText().toString().trim());
                    } else {
                        app.showNoConnectionDialog(activity);
                    }
                }
            });

            final ImageView imageClose = (ImageView) tooltipDialog.findViewById(R.id.imageview_cancel_popup);
            imageClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tooltipDialog.dismiss();
                }
            });

            final RelativeLayout content = (RelativeLayout) tooltipDialog.findViewById(R.id.rel_popup_content);
            ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            // Inset 36 dp on the left and 32 dp on the right, converted to pixels for this device.
            contentParams.setMargins(AppUtils.dpToPixels(36, activity), 0, AppUtils.dpToPixels(32, activity), 0);

            if (tooltipDialog.getWindow() != null) {
                // A dim amount of 0 leaves the screen behind the dialog undimmed.
                tooltipDialog.getWindow().setDimAmount(0.00f);
                tooltipDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }

        // Looked up again because the reused dialog keeps the text from its last showing.
        final EditText edtTooltip = (EditText) tooltipDialog.findViewById(R.id.edt_tooltip_text);
        edtTooltip.setText("Hi, I would like to stay in touch with you on LorraRen.");
        edtTooltip.setSelection(edtTooltip.getText().toString().length());

        if (tooltipDialog.getWindow() != null) {
            // Centered horizontally at the bottom, 20 dp above the edge; the window resizes with
            // the soft keyboard so the message box stays visible.
            WindowManager.LayoutParams p = tooltipDialog.getWindow().getAttributes();
            p.gravity = Gravity.CENTER | Gravity.BOTTOM;
            p.y = AppUtils.dpToPixels(20, activity);
            tooltipDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        tooltipDialog.show();

    }

    /**
     * Shared by sendFriendRequests and inviteContacts. Both outcomes clear the selection, reset
     * the menu title, re-enable refresh, finish the action mode and end the progress UI; failure
     * does not clear the checked items and also toasts the message. endClearing is posted so it
     * runs after the RecyclerView's pending work.
     */
    private final ShareRequestListener shareRequestListener = new ShareRequestListener() {
        @Override
        public void onSuccess(String message) {
            progressBar.setVisibility(View.GONE);
            adapter.deselectAll();
            adapter.clearCheckedItems();
            allSelected = false;
            refreshLayout.setEnabled(true);
            actionMenu.getItem(0).setTitle(activity.getResources().getString(R.string.select_all));
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.endClearing();
                }
            });
            actionMode.finish();
            hideLoading();
        }

        @Override
        public void onFailure(String message) {
            progressBar.setVisibility(View.GONE);
            adapter.deselectAll();
            allSelected = false;
            refreshLayout.setEnabled(true);
            actionMenu.getItem(0).setTitle(activity.getResources().getString(R.string.select_all));
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.endClearing();
                }
            });
            actionMode.finish();
            hideLoading();
            AppUtils.showToast(activity, message);
        }
    };

    /**
     * Row actions reported by the adapter. Each callback reads the row at the given position from
     * the adapter's cursor, and negative positions select a message instead of a row.
     */
    private final InviteListener contactListener = new InviteListener() {
        // A non-empty card id is passed on only when the network is up; an empty one is ignored.
        @Override
        public void onTextChanged(String parentCardId) {
            if (!TextUtils.isEmpty(parentCardId)) {
                if (app.isNetworkAvailable()) {
                    openWhatsAppChat(parentCardId);
                } else {
                    app.showNoConnectionDialog(activity);
                }
            }
        }

        // -1 shows the private-number message and -2 the install message. For a real row the
        // callingnumber column is preferred, then number; the chosen one goes to
        // AppUtils.messageViaWhatsApp with the package name given here.
        @Override
        public void onPositionChanged(int position) {

            AppUtils.hideKeyboard(activity);
            Cursor cursorz = adapter.getCursor();
            if (position == -1) {
                app.showNumberPrivateMessage(activity);
            } else if (position == -2) {
                app.showInstallWhatsAppMessage(activity);
            } else {
                // The adapter's cursor is shared with the list, so it must be moved to the row
                // before any column is read.
                cursorz.moveToPosition(position);

                String callingNumber = cursorz.getString(cursorz.getColumnIndex("callingnumber"));
                if (!TextUtils.isEmpty(callingNumber)) {
                    AppUtils.messageViaWhatsApp(activity, callingNumber, "com.whatsapp");
                } else {
                    String number = cursorz.getString(cursorz.getColumnIndex("number"));
                    if (!TextUtils.isEmpty(number)) {
                        AppUtils.messageViaWhatsApp(activity, number, "com.whatsapp");
                    } else {
                        app.showNumberPrivateMessage(activity);
                    }
                }
            }
        }

        // Opens an SMS with an empty body, preferring callingnumber over number; with neither, or
        // position -1, the private-number message is shown.
        @Override
        public void onCountChanged(int position) {

            AppUtils.hideKeyboard(activity);
            Cursor cursorz = adapter.getCursor();
            if (position == -1) {
                app.showNumberPrivateMessage(activity);
            } else {
                cursorz.moveToPosition(position);

                String callingNumber = cursorz.getString(cursorz.getColumnIndex("callingnumber"));
                if (!TextUtils.isEmpty(callingNumber)) {
                    AppUtils.sendSms(activity, callingNumber, "");
                } else {
                    String number = cursorz.getString(cursorz.getColumnIndex("number"));
                    if (!TextUtils.isEmpty(number)) {
                        AppUtils.sendSms(activity, number, "");
                    } else {
                        app.showNumberPrivateMessage(activity);
                    }
                }
            }
        }

        // A row with a nativeName is called on its number column only. Other rows use
        // callingnumber, then number. Example: no nativeName, an empty callingnumber and number
        // "555" call "555". Calls go through callNumber, which may ask for permissions first.
        @Override
        public void onStateChanged(int position) {

            AppUtils.hideKeyboard(activity);
            if (position == -1) {
                app.showNumberPrivateMessage(activity);
            } else {
                Cursor cursorz = adapter.getCursor();
                cursorz.moveToPosition(position);
                String nativeName = cursorz.getString(cursorz.getColumnIndex("nativeName"));
                if (!TextUtils.isEmpty(nativeName)) {
                    String phone = cursorz.getString(cursorz.getColumnIndex("number"));
                    if (!TextUtils.isEmpty(phone)) {
                        callNumber(phone);
                    } else {
                        app.showNumberPrivateMessage(activity);
                    }
                } else {
                    String callingNumber = cursorz.getString(cursorz.getColumnIndex("callingnumber"));
                    if (!TextUtils.isEmpty(callingNumber)) {
                        callNumber(callingNumber);
                    } else {
                        String number = cursorz.getString(cursorz.getColumnIndex("number"));
                        if (!TextUtils.isEmpty(number)) {
                            callNumber(number);
                        } else {
                            app.showNumberPrivateMessage(activity);
                        }
                    }
                }
            }

        }

        // Starts an action mode when none is showing, then toggles the row. onModeChanged,
        // onIndexChanged and onFlagChanged do the same.
        @Override
        public void onSelectedChanged(int position) {
            if (actionMode == null) {
                actionMode = activity.startSupportActionMode(actionModeCallback);
            }
            selectItem(position);
        }

        // An empty card id is ignored, and offline shows the connection dialog. Otherwise the id
        // is recorded for deleteListener and deleteCard runs.
        @Override
        public void onLabelChanged(String cardId) {
            if (!TextUtils.isEmpty(cardId)) {
                if (app.isNetworkAvailable()) {
                    deletingCardId = cardId;
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(activity.getString(R.string.message_deleting_card));
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    deleteCard(cardId);
                } else {
                    app.showNoConnectionDialog(activity);
                }
            }
        }

        // Blocks the card named by the row's parentcardid through AppUtils.toggleBlock with the
        // "blockcard" action; blockListener reports the result, and a row without one shows the
        // no-card message.
        @Override
        public void onOffsetChanged(int position) {
            AppUtils.hideKeyboard(activity);
            Cursor cursorz = adapter.getCursor();
            cursorz.moveToPosition(position);
            String cardId = cursorz.getString(cursorz.getColumnIndex("parentcardid"));
            if (!TextUtils.isEmpty(cardId)) {
                if (app.isNetworkAvailable()) {
                    AppUtils appUtils = new AppUtils();
                    appUtils.toggleBlock(activity, cardId, blockListener, "blockcard", null, progressBar);
                } else {
                    app.showNoConnectionDialog(activity);
                }
            } else {
                AppUtils.showToast(activity, activity.getString(R.string.notification_message_no_card_found));
            }
        }

        @Override
        public void onModeChanged(int position) {
            if (actionMode == null) {
                actionMode = activity.startSupportActionMode(actionModeCallback);
            }
            selectItem(position);
        }

        @Override
        public void onIndexChanged(int position) {
            // single click select
            if (actionMode == null) {
                actionMode = activity.startSupportActionMode(actionModeCallback);
            }
            selectItem(position);
        }

        // -1 shows the private-email message. A row with a cardid sends email to its email column,
        // if any. A row without one is treated as an invite: an isInvited of "true", in any case,
        // shows the already-invited message; any other non-empty value sends the number as a
        // one-item invitation; an empty isInvited does nothing.
        @Override
        public void onLevelChanged(int position) {

            AppUtils.hideKeyboard(activity);

            if (position == -1) {
                app.showPrivateEmailMessage(activity);
            } else {
                Cursor cursorz = adapter.getCursor();
                cursorz.moveToPosition(position);

                String cardId = cursorz.getString(cursorz.getColumnIndex("cardid"));

                if (!TextUtils.isEmpty(cardId)) {
                    String email = cursorz.getString(cursorz.getColumnIndex("email"));
                    if (!TextUtils.isEmpty(email)) {
                        AppUtils.sendEmail(activity, new String[]{email}, "", "");
                    } else {
                        app.showPrivateEmailMessage(activity);
                    }
                } else {
                    String number = cursorz.getString(cursorz.getColumnIndex("number"));

                    if (!TextUtils.isEmpty(cursorz.getString(cursorz.getColumnIndex("isInvited")))) {
                        String isInvited = cursorz.getString(cursorz.getColumnIndex("isInvited"));

                        if (isInvited.equalsIgnoreCase("true")) {
                            AppUtils.showToast(activity, getString(R.string.message_already_invited_contact));
                        } else {
                            if (!TextUtils.isEmpty(number)) {
                                invitationNumber = number;
                                ArrayList<String> items = new ArrayList<>();
                                items.add(invitationNumber);

                                sendInvitations(items);

                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onFlagChanged(int position) {

            if (actionMode == null) {
                actionMode = activity.startSupportActionMode(actionModeCallback);
            }
            selectItem(position);

        }
    };

    /**
     * Both outcomes hide the progress bar passed to toggleBlock; success toasts the message and
     * failure shows it as a snackbar on rootLayout.
     */
    private final CardActionListener blockListener = new CardActionListener() {
        @Override
        public void onSuccess(String message) {
            progressBar.setVisibility(View.GONE);
            AppUtils.showToast(activity, message);
        }

        @Override
        public void onFailure(String message) {
            progressBar.setVisibility(View.GONE);
            AppUtils.showSnackBar(rootLayout, message);
        }
    };

    /**
     * On success the local card row goes too, then the contacts-update broadcast, which
     * contactsReceiver here also receives and so reloads the list, and the shared refresh
     * broadcasts.
     */
    private final DeleteCardListener deleteListener = new DeleteCardListener() {
        @Override
        public void onSuccess(String message) {
            progressDialog.dismiss();
            MyApplication.getDatabase().deleteCard(deletingCardId);
            app.getBroadcastManager().sendBroadcast(new Intent(activity.getResources().getString(R.string.broadcastUpdateContacts)));
            AppUtils.sendRefreshBroadcasts(activity);
            AppUtils.showToast(activity, message);
        }

        @Override
        public void onFailure(String message) {
            progressDialog.dismiss();
            AppUtils.showSnackBar(rootLayout, message);
        }
    };

    /**
     * Holds the fragment weakly so a pending task does not keep it alive, and every step rechecks
     * that it is still attached. Request mode queries the contacts group named by
     * R.string.shark_contacts, invite mode "Phone Contacts", and share mode all contacts except
     * parentCardId.
     */
    private static class ContactsLoader extends AsyncTask<Void, Void, Cursor> {

        private WeakReference<ShareToMultipleFragment> fragmentRef;

        ContactsLoader(ShareToMultipleFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears swipeTriggered even on a pull-to-refresh, so the hideLoading reached through
            // showCursor takes the dialog and progress bar branch; onPostExecute stops the spinner
            // itself.
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                fragmentRef.get().isLoading = true;
                fragmentRef.get().swipeTriggered = false;
            }
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                if (fragmentRef.get().isAdded()) {
                    if (fragmentRef.get().source.equalsIgnoreCase("sendMultipleRequest")) {
                        return ContactListQuery.getInstance().queryContacts(fragmentRef.get().getString(R.string.shark_contacts));
                    } else if (fragmentRef.get().source.equalsIgnoreCase("inviteMultiple")) {
                        return ContactListQuery.getInstance().queryContacts("Phone Contacts");
                    } else {
                        return ContactListQuery.getInstance().queryContactsExcludingParent(fragmentRef.get().parentCardId);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                if (fragmentRef.get().isAdded()) {
                    if (fragmentRef.get().activity == null) {
                        if (fragmentRef.get().progressDialog != null && fragmentRef.get().progressDialog.isShowing()) {
                            fragmentRef.get().progressDialog.dismiss();
                        }
                        return;
                    }
                    fragmentRef.get().refreshLayout.setEnabled(true);
                    fragmentRef.get().refreshLayout.setRefreshing(false);
                    Log.e("SharetoMultiple","******** count:"+cursor.getCount());
                    fragmentRef.get().showCursor(cursor);
                }
            }
        }
    }

    /**
     * Tracks whether the first action menu item currently means deselect all; every place that
     * changes it also sets that item's title to match.
     */
    private boolean allSelected = false;
    /**
     * Any pull clears the selection and ends the action mode first. A new load starts only when
     * nothing is loading, the network is up and contacts are synced; it also sets firstLoad so the
     * maps are rebuilt, and starts the latest-card and system-notification services. Every other
     * path stops the spinner.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            allSelected = false;
            adapter.deselectAll();

            if (actionMode != null) {
                actionMode.finish();
            }

            // Offline, the spinner is stopped at once, even when a load is already running.
            if (!app.isNetworkAvailable()) {
                refreshLayout.setRefreshing(false);
            }
            if (!isLoading) {
                swipeTriggered = true;
                if (app.isNetworkAvailable()) {
                    if (prefs.getBoolean(activity.getString(R.string.prefIsMyContactsSynced), false)) {
                        firstLoad = true;
                        new ContactsLoader(ShareToMultipleFragment.this).execute();
                        registerListeners();
                        startLatestCardSync();
                        activity.startService(new Intent(activity, GetSystemNotification.class));
                    } else {
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        }
    };

    /**
     * Handles both registered actions the same way. It does not set firstLoad, so the reload
     * rebuilds the maps only when firstLoad is still true from an earlier step.
     */
    private final BroadcastReceiver contactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (activity != null) {
                if (prefs.getBoolean(activity.getString(R.string.prefIsMyContactsSynced), false)) {
                    refreshLayout.setRefreshing(false);
                    new ContactsLoader(ShareToMultipleFragment.this).execute();
                    registerListeners();
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        }
    };

    /**
     * Fast scroll is off while the first fully visible position is below 2, which includes -1 when
     * no row is fully visible. Pull-to-refresh is enabled only when position 0 is fully visible,
     * so it does not fire in the middle of the list.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            if (layoutManager.findFirstCompletelyVisibleItemPosition() < 2) {
                recyclerView.setFastScrollEnabled(false);
            } else {
                recyclerView.setFastScrollEnabled(true);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);

            if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {

                refreshLayout.setEnabled(true);

            } else {

                refreshLayout.setEnabled(false);

            }
        }
    };

    /**
     * Shows the sending dialog unless a swipe started the work, blocks refresh and posts the
     * requests with the user's message. On result flag "1", a worker thread records each request
     * locally and the UI is updated right away; any other flag or an unsuccessful response goes to
     * listener.onFailure. The call is kept in shareCall.
     */
    private void sendFriendRequests(final List<String> numbers, final ShareRequestListener listener, String message) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.message_sending_request));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        isLoading = true;
        if (!swipeTriggered && progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        refreshLayout.setEnabled(false);
        AppUtils.hideKeyboard(activity);
        shareCall = app.getApiService().shareCard(
                prefs.getString(activity.getString(R.string.pref_device_id), ""),
                prefs.getString(activity.getString(R.string.pref_device_app_id), ""),
                "multisharecard",
                buildFriendRequestJson(numbers, message),
                "1.0.6",
                prefs.getString(activity.getString(R.string.pref_device_token), ""));
        shareCall.enqueue(new Callback<com.lorraren.pojo.StatusMessageResponse3>() {
            @Override
            public void onResponse(Call<com.lorraren.pojo.StatusMessageResponse3> call, Response<com.lorraren.pojo.StatusMessageResponse3> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        com.lorraren.pojo.StatusMessageResponse3 sendCardResponse = response.body();
                        if (!TextUtils.isEmpty(sendCardResponse.getResultFlag()) && sendCardResponse.getResultFlag().equals("1")) {

                            // All CardRequest rows are written in one database transaction off the
                            // main thread; each pairs this user's parent card id with the
                            // requested card id and that card's parent id.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MyApplication.getDatabase().db.beginTransaction();
                                    for (int i = 0; i < numbers.size(); i++) {
                                        CardRequest requestedCard = new CardRequest();
                                        String parentId = prefs.getString(activity.getString(R.string.prefParentCardId), "");
                                        // Quotes are stripped before lookup. Example: "'42'"
                                        // becomes "42".
                                        String requestedCardId = numbers.get(i).replace("'", "");
                                        String requestedParentCardId = CardDao.getInstance().getParentCardId(requestedCardId);
                                        requestedCard.setParentCardId(parentId);
                                        requestedCard.setRequestedCardId(requestedCardId);
                                        requestedCard.setRequestedCardParentCardId(requestedParentCardId);
                                        CardDao.getInstance().insertShareRequest(requestedCard);
                                    }
                                    MyApplication.getDatabase().db.setTransactionSuccessful();
                                    MyApplication.getDatabase().db.endTransaction();
                                    // After the database work the fragment may have been detached;
                                    // with no activity there is nothing left to update.
                                    Activity host = getActivity();
                                    if (host == null) {
                                        return;
                                    }
                                    host.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isAdded()) {
                                                return;
                                            }
                                            // Marking requests as unavailable makes the next send
                                            // press refetch the count, and limitReached makes that
                                            // count's response report a limit of 0. The list is
                                            // reloaded with firstLoad set so the maps are rebuilt.
                                            canSendRequests = false;
                                            limitReached = true;
                                            fetchRemainingRequestCount();
                                            firstLoad = true;
                                            reloadContacts();
                                        }
                                    });
                                }
                            }).start();
                            // These run without waiting for the worker thread, so the success
                            // message and the contacts-update broadcast can arrive before the
                            // local rows are written.
                            app.getBroadcastManager().sendBroadcast(new Intent(app.getResources().getString(R.string.broadcastUpdateContacts)));
                            listener.onSuccess(sendCardResponse.getMessageData().getMessage());
                            AppUtils.showToast(activity, sendCardResponse.getMessageData().getMessage());
                        } else {
                            listener.onFailure(sendCardResponse.getMessageData().getMessage());
                        }
                    } else {
                        listener.onFailure(activity.getString(R.string.message_something_wrong));
                        hideLoading();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hideLoading();
                    AppUtils.showToast(activity, activity.getString(R.string.message_something_wrong));
                }
            }

            @Override
            public void onFailure(Call<com.lorraren.pojo.StatusMessageResponse3> call, Throwable t) {
                if (t != null) {
                    t.printStackTrace();
                    // A failure whose message is "Canceled" reports nothing; every failure still
                    // ends the loading state.
                    if (!"Canceled".equalsIgnoreCase(t.getMessage())) {
                        listener.onFailure(activity.getString(R.string.message_something_wrong));
                    }
                }
                hideLoading();
            }
        });
    }

    /**
     * The share or invite call made most recently; sendFriendRequests and inviteContacts each
     * overwrite it.
     */
    private Call<com.lorraren.pojo.StatusMessageResponse3> shareCall = null;

    /**
     * Shares the card through the "sharecardthroughsharkid" action. On result flag "1" the hosting
     * activity is finished after the success callback; every outcome ends with hideLoading.
     */
    private void inviteContacts(final List<String> numbers, final ShareRequestListener listener) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.message_inviting_contact));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        isLoading = true;
        if (!swipeTriggered && progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        refreshLayout.setEnabled(false);
        AppUtils.hideKeyboard(activity);
        shareCall = app.getApiService().shareCard(
                prefs.getString(activity.getString(R.string.pref_device_id), ""),
                prefs.getString(activity.getString(R.string.pref_device_app_id), ""),
                "sharecardthroughsharkid",
                buildShareCardJson(numbers),
                "1.0.6",
                prefs.getString(activity.getString(R.string.pref_device_token), ""));
        shareCall.enqueue(new Callback<com.lorraren.pojo.StatusMessageResponse3>() {
            @Override
            public void onResponse(Call<com.lorraren.pojo.StatusMessageResponse3> call, Response<com.lorraren.pojo.StatusMessageResponse3> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        com.lorraren.pojo.StatusMessageResponse3 sendCardResponse = response.body();
                        if (!TextUtils.isEmpty(sendCardResponse.getResultFlag()) && sendCardResponse.getResultFlag().equals("1")) {
                            listener.onSuccess(sendCardResponse.getMessageData().getMessage());
                            activity.finish();
                        } else {
                            listener.onFailure(sendCardResponse.getMessageData().getMessage());
                        }
                        hideLoading();
                    } else {
                        listener.onFailure(activity.getString(R.string.message_something_wrong));
                        hideLoading();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hideLoading();
                    AppUtils.showToast(activity, activity.getString(R.string.message_something_wrong));
                }
            }

            @Override
            public void onFailure(Call<com.lorraren.pojo.StatusMessageResponse3> call, Throwable t) {
                if (t != null) {
                    t.printStackTrace();
                    if (!"Canceled".equalsIgnoreCase(t.getMessage())) {
                        listener.onFailure(activity.getString(R.string.message_something_wrong));
                    }
                }
                hideLoading();
            }
        });
    }

    /**
     * Each entry has its quotes stripped and is looked up for its parent card id. Example: ["'7'"]
     * gives {"sharecardparentcardid": parentCardId, "receiverparentcardid": [parent of 7]}. A
     * JSONException is only printed, and whatever was built so far is returned.
     */
    private String buildShareCardJson(List<String> numbers) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < numbers.size(); i++) {
            String number = numbers.get(i).replace("'", "");
            String shareParentId = CardDao.getInstance().getParentCardId(number);
            jsonArray.put(shareParentId);
        }
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("sharecardparentcardid", parentCardId);
            mainObject.put("receiverparentcardid", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObject.toString();
    }

    /**
     * One object per card id, each with the card id and its parent card id, plus the message.
     * Example: ids "1" and "2" with "Hi" give
     * {"requestedCardids":[{"requestedcardid":"1",...},{"requestedcardid":"2",...}],"message":"Hi"}.
     * The body is logged before it is returned.
     */
    private String buildFriendRequestJson(List<String> numbers, String message) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < numbers.size(); i++) {
            String requestedCardId = numbers.get(i).replace("'", "");
            String requestedParentCardId = CardDao.getInstance().getParentCardId(requestedCardId);
            JSONObject childObject = new JSONObject();
            try {
                childObject.put("requestedcardid", requestedCardId);
                childObject.put("requestedparentcardid", requestedParentCardId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(childObject);
        }
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("requestedCardids", jsonArray);
            mainObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logError("RequestMulti", "" + mainObject.toString());
        return mainObject.toString();
    }

    /**
     * Request mode with a count of 0 ends the action mode and shows the limit message instead of
     * selecting. Otherwise the adapter toggles the row, given this fragment, the cap and the mode,
     * and the action mode title is refreshed with allReset true.
     */
    private void selectItem(int position) {
        if (source.equalsIgnoreCase("sendMultipleRequest")) {
            if (maxRequests > 0) {
                adapter.toggleSelection(position, this, maxRequests, source);
                refreshSelection(true);
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                }
                AppUtils.showSnackBar(((AppCompatActivity) getActivity()), activity.getString(R.string.reach_your_maximum_limit), true);
            }
        } else {
            adapter.toggleSelection(position, this, maxRequests, source);
            refreshSelection(true);
        }
    }

    /**
     * Success needs result flag "1" and message data. Each number in contactIds is then marked
     * invited in InvitedContactStore, the contacts-synced broadcast is sent and the hosting
     * activity is finished. Other outcomes show the server's message when present, or a generic
     * snackbar.
     */
    private final Callback<com.lorraren.pojo.WhatsAppResponse> inviteCallback = new Callback<com.lorraren.pojo.WhatsAppResponse>() {
        @Override
        public void onResponse(Call<com.lorraren.pojo.WhatsAppResponse> call, Response<com.lorraren.pojo.WhatsAppResponse> response) {
            progressBar.setVisibility(View.GONE);
            if (response.isSuccessful() && response.body() != null) {
                WhatsAppResponse whatsAppResponse = response.body();
                if (!TextUtils.isEmpty(whatsAppResponse.getResultFlag()) && whatsAppResponse.getResultFlag().equalsIgnoreCase("1")) {
                    if (whatsAppResponse.getMessageData() != null) {
                        for (int i = 0; i < contactIds.size(); i++) {
                            InvitedContactStore.getInstance().markInvited(contactIds.get(i), "true");
                        }
                        app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastContactsSynced)));
                        getActivity().finish();
                    } else {
                        AppUtils.showSnackBar(rootLayout, activity.getString(R.string.message_something_wrong));
                    }
                } else {
                    if (whatsAppResponse.getMessageData() != null && !TextUtils.isEmpty(whatsAppResponse.getMessageData().getMessage())) {
                        AppUtils.showSnackBar(rootLayout, whatsAppResponse.getMessageData().getMessage());
                    } else {
                        AppUtils.showSnackBar(rootLayout, activity.getString(R.string.message_something_wrong));
                    }
                }
            } else {
                AppUtils.showSnackBar(rootLayout, activity.getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<com.lorraren.pojo.WhatsAppResponse> call, Throwable t) {
            progressBar.setVisibility(View.GONE);
            AppUtils.showSnackBar(rootLayout, activity.getString(R.string.message_something_wrong));
        }
    };

    /**
     * Its menu's first item is the select or deselect all toggle; the menu is stored in actionMenu
     * so the selection code can retitle that item. Refresh stays disabled while the action mode is
     * open.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_selectall_deselectall, menu);
            actionMenu = menu;
            refreshLayout.setEnabled(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed when invalidate
            // is called.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // The search is cleared first; the watcher then restores the full list so select all
            // covers every row. Example: request mode with maxRequests 10 selects the first 10
            // rows; other modes pass -1. Pressing it again deselects everything.
            if (item.getItemId() == R.id.action_select_all) {
                searchEditText.clearFocus();
                searchEditText.setText("");
                AppUtils.hideKeyboard(getActivity());
                if (!allSelected) {
                    allSelected = true;
                    adapter.deselectAll();
                    remainingRequests = maxRequests;
                    if (source.equalsIgnoreCase("sendMultipleRequest")) {
                        adapter.selectFirst(remainingRequests);
                    } else {
                        adapter.selectFirst(-1);
                    }
                } else {
                    allSelected = false;
                    adapter.deselectAll();
                }

                refreshSelection(false);

                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            allSelected = false;
            adapter.deselectAll();
        }
    }

    /**
     * The target for "all" is the item count, capped at maxRequests in request mode. Example: 50
     * rows with a cap of 10 make 10 selected count as all and show "10/10 contacts"; other modes
     * show "N contacts selected". A count of 0 resets the menu, deselects and finishes the action
     * mode, and with allReset true also re-enables refresh and posts endClearing.
     */
    private void updateSelectionState(boolean allReset) {
        int selectedCount = adapter.getSelectedCount();
        int totalCount = adapter.getItemCount();
        if (source.equalsIgnoreCase("sendMultipleRequest") && totalCount >= maxRequests) {
            totalCount = maxRequests;
        }

        // An empty source compares against the full item count; because that source never matches
        // request mode, totalCount is already that count.
        if (selectedCount == (TextUtils.isEmpty(source) ? adapter.getItemCount() : totalCount)) {
            allSelected = true;
            actionMenu.getItem(0).setTitle(activity.getResources().getString(R.string.deselect_all));
            if (source.equalsIgnoreCase("sendMultipleRequest")) {
                if (actionMode != null) {
                    actionMode.setTitle(String.valueOf(selectedCount) + "/" + maxRequests + " contacts");
                }
            } else {
                if (actionMode != null) {
                    actionMode.setTitle(String.valueOf(selectedCount) + " contacts selected");
                }
            }
            if (actionMode != null) {
                actionMode.invalidate();
            }
        } else if (selectedCount == 0) {
            allSelected = false;
            actionMenu.getItem(0).setTitle(activity.getResources().getString(R.string.select_all));
            if (allReset) {
                allSelected = false;
                actionMenu.getItem(0).setTitle(activity.getResources().getString(R.string.select_all));
                adapter.deselectAll();
                refreshLayout.setEnabled(true);
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.endClearing();
                    }
                });
            } else {
                if (source.equalsIgnoreCase("sendMultipleRequest")) {
                    if (actionMode != null) {
                        actionMode.setTitle(String.valueOf(selectedCount) + "/" + maxRequests + " contacts");
                    }
                } else {
                    if (actionMode != null) {
                        actionMode.setTitle(String.valueOf(selectedCount) + " contacts selected");
                    }
                }
                if (actionMode != null) {
                    actionMode.invalidate();
                }
            }
            // Reached from both zero-count branches, so an empty selection always ends the action
            // mode.
            adapter.deselectAll();
            if (actionMode != null) {
                actionMode.finish();
            }
        } else {
            allSelected = false;
            actionMenu.getItem(0).setTitle(activity.getResources().getString(R.string.select_all));
            if (source.equalsIgnoreCase("sendMultipleRequest")) {
                if (actionMode != null) {
                    actionMode.setTitle(String.valueOf(selectedCount) + "/" + maxRequests + " contacts");
                }
            } else {
                if (actionMode != null) {
                    actionMode.setTitle(String.valueOf(selectedCount) + " contacts selected");
                }
            }
            if (actionMode != null) {
                actionMode.invalidate();
            }
        }
        // In request mode a cap of 0 clears the selection and ends the action mode, whatever the
        // branch above did.
        if (source.equalsIgnoreCase("sendMultipleRequest") && maxRequests == 0) {
            adapter.deselectAll();
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    private void refreshSelection(boolean allReset) {
        updateSelectionState(allReset);
    }

    private void showCursor(Cursor cursor) {
        populateList(cursor);
    }

    /**
     * setOnRefreshListener replaces any earlier listener, but addOnScrollListener adds
     * scrollListener again on every call.
     */
    private void registerListeners() {
        refreshLayout.setOnRefreshListener(refreshListener);
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Stores the cursor for refreshList, then fills the maps from every row. Example: a row with
     * rowid 12, parentcardid "p" and number "n" gives 12→0, 12→"p" and 12→"n". Rows sharing a
     * rowid overwrite one another. The maps are passed to the adapter again afterwards.
     */
    private void fillMaps(Cursor cursor) {
        this.cursor = cursor;
        selectionMap.clear();
        parentCardIds.clear();
        numbersById.clear();
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                int id = cursor.getInt(cursor.getColumnIndex("rowid"));
                selectionMap.put(id, 0);
                String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                parentCardIds.put(id, parentCardId);
                String number = cursor.getString(cursor.getColumnIndex("number"));
                numbersById.put(id, number);
                cursor.moveToNext();
            }
        }
        adapter.setSelections(selectionMap);
        adapter.setFirstLabels(parentCardIds);
        adapter.setSecondLabels(numbersById);
    }

    /**
     * A non-empty cursor shows the list and the send button, rebuilding the maps only on a first
     * load; search results therefore reuse the maps built for the full list. A null or empty
     * cursor hides both and shows a mode-specific message. hideLoading runs in every case.
     */
    private void populateList(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            if (firstLoad) {
                firstLoad = false;
                fillMaps(cursor);
            }
            recyclerView.setVisibility(View.VISIBLE);
            sendAllButton.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            adapter.changeCursor(cursor);
        } else {
            recyclerView.setVisibility(View.GONE);
            sendAllButton.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            if (source.equalsIgnoreCase("sendMultipleRequest")) {
                emptyText.setText(activity.getString(R.string.message_no_record_multiple_friend));
            } else {
                emptyText.setText(activity.getString(R.string.message_no_result_found_multiple_send_request));
            }
        }
        hideLoading();
    }

    /**
     * Clears isLoading, then ends whichever progress UI swipeTriggered says is showing: the
     * refresh spinner, or the dialog and the progress bar.
     */
    private void hideLoading() {
        isLoading = false;
        if (!swipeTriggered) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressBar.setVisibility(View.GONE);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Builds a fresh non-cancellable progress dialog for AppUtils.deleteContact, which reports
     * back to deleteListener. An empty id shows the no-card message.
     */
    private void deleteCard(String cardId) {
        if (!TextUtils.isEmpty(cardId)) {
            deletingCardId = cardId;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.message_deleting_card));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            AppUtils appUtils = new AppUtils();
            // Whether the card is in the contact list decides the flag passed to deleteContact.
            if (ContactListQuery.getInstance().hasNativeContact(cardId)) {
                appUtils.deleteContact(getActivity(), deletingCardId, deleteListener, progressDialog, true);
            } else {
                appUtils.deleteContact(getActivity(), deletingCardId, deleteListener, progressDialog, false);
            }
        } else {
            AppUtils.showToast(activity, activity.getString(R.string.notification_message_no_card_found));
        }
    }

    /**
     * The network is checked again here, then AppUtils.reportSpam is called with the parent card
     * id.
     */
    private void openWhatsAppChat(String parentCardId) {
        if (app.isNetworkAvailable()) {
            AppUtils.reportSpam(activity, parentCardId);
        } else {
            app.showNoConnectionDialog(activity);
        }
    }

    /**
     * contactIds is set before the call because inviteCallback marks exactly those numbers. The
     * body comes from buildInvitationJson, and the progress bar stays up until inviteCallback
     * hides it.
     */
    private void sendInvitations(ArrayList<String> numbers) {
        if (app.isNetworkAvailable()) {
            contactIds = numbers;
            progressBar.setVisibility(View.VISIBLE);
            app.getApiService().sendInvitation(
                    prefs.getString(activity.getString(R.string.pref_device_id), ""),
                    prefs.getString(activity.getString(R.string.pref_device_app_id), ""),
                    "sendinvitation",
                    buildInvitationJson(numbers),
                    "1.0.6",
                    prefs.getString(activity.getString(R.string.pref_device_token), "")).enqueue(inviteCallback);
        } else {
            // Offline, the stored invitation message goes by SMS to the selected numbers.
            AppUtils.sendSms(activity, TextUtils.join(";", numbers), prefs.getString(activity.getString(R.string.pref_invitation_message), ""));
        }
    }

    /**
     * Example: numbers "123" and "456" give {"numbers":["123","456"]}. On a JSONException the
     * error is logged and an empty string is sent as the body.
     */
    private String buildInvitationJson(ArrayList<String> numbers) {

        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            for (int i = 0; i < numbers.size(); i++) {
                array.put(numbers.get(i));
            }
            json.put("numbers", array);
            return json.toString();
        } catch (JSONException e) {
            Logger.logError(getClass().getSimpleName() + " getInvitationNumbers", e.toString());
            return "";
        }

    }

    /**
     * Kept so that onRequestPermissionsResult can still place the call after the permission prompt
     * returns.
     */
    private String pendingNumber = "";

    /**
     * From API 23, when runtime permissions apply, the call goes through the permission check;
     * older versions call at once.
     */
    private void callNumber(String number) {
        pendingNumber = number;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCallPermissions();
        } else {
            AppUtils.callNumber(activity, number);
        }
    }

    private void requestCallPermissions() {
        // Permissions are requested when CALL_PHONE is denied, since placing the call needs it.
        // With it granted, the call is placed directly.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Request code 111 is matched in onRequestPermissionsResult; calling, outgoing-call
            // and phone-state permissions are asked for together.
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE},
                    111);

            // Shown rationale is false both before the first request and after the user chose not
            // to be asked again; the stored preference tells these apart, so the not-granted
            // dialog appears only when an earlier request is on record. The preference is set on
            // each such pass.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CALL_PHONE)) {
                if (prefs.getBoolean(activity.getString(R.string.pref_permission_call), false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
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
                prefs.edit().putBoolean(activity.getString(R.string.pref_permission_call), true).apply();
            }
        } else {
            AppUtils.callNumber(activity, pendingNumber);
        }
    }

    /**
     * Only the first result, the call permission, decides: when granted the number is called,
     * otherwise the dialer opens with the number filled in.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 111) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.callNumber(activity, pendingNumber);
            } else {
                AppUtils.dialNumber(activity, pendingNumber);
            }

        }
    }

    /**
     * Pairs with the registration in initViews, so broadcasts stop reloading a list whose views
     * are gone.
     */
    @Override
    public void onDestroyView() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(contactsReceiver);
        }
        super.onDestroyView();
    }

    /**
     * For request code 3211, the first recognised phrase fills the search box; the watcher then
     * searches it when it has at least three characters. A cancelled or empty result changes
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3211) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK && null != data) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String fulltext = result.get(0);
                searchEditText.setText(fulltext);
                searchEditText.setSelection(fulltext.length());
                searchEditText.requestFocus();
            }
        }
    }

    /**
     * Starts the latest-card service; it is started only from a pull-to-refresh.
     */
    private void startLatestCardSync() {
        Intent intent = new Intent(activity, GetLatestCardByLmd.class);
        activity.startService(intent);
    }

    /**
     * Reuses the existing progress dialog when there is one, retitling it only when it is not
     * showing, and shows it. Offline, sending is marked unavailable and the dialog closed; online,
     * requestCountCallback handles the reply.
     */
    private void fetchRemainingRequestCount() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.message_fetching_count));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } else if (!progressDialog.isShowing()) {
            progressDialog.setMessage(activity.getString(R.string.message_fetching_count));
            progressDialog.show();
        }
        if (app.isNetworkAvailable()) {
            AppUtils.hideKeyboard(getActivity());
            app.getApiService().getRemainingFriendRequestCount(
                    prefs.getString(activity.getString(R.string.pref_device_id), ""),
                    prefs.getString(activity.getString(R.string.pref_device_app_id), ""),
                    "getremainingfriendrequestcount",
                    buildCountRequestBody(),
                    "1.0.6",
                    prefs.getString(activity.getString(R.string.pref_device_token), "")).enqueue(requestCountCallback);
        } else {
            canSendRequests = false;
            progressDialog.dismiss();
        }
    }

    /**
     * hideLoading runs first in every case. Any successful response body re-enables sending. With
     * flag "1" the count is saved to prefs and becomes both remainingRequests and maxRequests; for
     * example, 7 caps selection at 7 rows. A pending send press is then replayed. Any other flag
     * shows the server's message and sets remainingRequests to 0.
     */
    private final Callback<com.lorraren.pojo.RemainingResponse> requestCountCallback = new Callback<RemainingResponse>() {
        @Override
        public void onResponse(Call<RemainingResponse> call, Response<RemainingResponse> response) {
            hideLoading();
            if (response.isSuccessful() && response.body() != null) {
                canSendRequests = true;
                RemainingResponse remainingResponse = response.body();
                if (!TextUtils.isEmpty(remainingResponse.getResultFlag()) && remainingResponse.getResultFlag().equals("1")) {
                    prefs.edit().putInt(activity.getString(R.string.pref_remaining_friend_request_count), remainingResponse.getMessageData().getRemainingCount()).apply();
                    remainingRequests = remainingResponse.getMessageData().getRemainingCount();
                    maxRequests = remainingRequests;

                    // Only a count fetched after a successful send reports a limit of 0; the first
                    // fetch on opening the screen stays silent.
                    if (limitReached) {
                        limitReached = false;
                        if (remainingRequests == 0) {
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), activity.getString(R.string.reach_your_maximum_limit), true);
                        }
                    }

                    if (pendingSendAll) {
                        pendingSendAll = false;
                        sendAllButton.performClick();
                    }

                } else {
                    if (!TextUtils.isEmpty(remainingResponse.getMessageData().getMessage())) {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), remainingResponse.getMessageData().getMessage(), true);
                    } else {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), activity.getString(R.string.message_something_wrong), true);
                    }
                    remainingRequests = 0;
                }
            } else {
                AppUtils.showSnackBar((AppCompatActivity) getActivity(), activity.getString(R.string.message_something_wrong), true);
                remainingRequests = 0;
            }
        }

        @Override
        public void onFailure(Call<RemainingResponse> call, Throwable t) {
            hideLoading();
            remainingRequests = 0;
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), activity.getString(R.string.message_something_wrong), true);
        }
    };

    /**
     * Example: the body sent is {"data":""}.
     */
    private String buildCountRequestBody() {
        JSONObject childObject = new JSONObject();
        try {
            childObject.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return childObject.toString();
    }
}
