/*
 * Shows the contacts returned by a contact list query in a recycler view so the user can tick
 * members, then hands the ticked list on. onCreate reads two extras: a corporate flag, and whether
 * the screen was opened from group creation. The member list built from the first cursor is shared
 * state. The adapter, the check listener, the removal broadcast receiver and the counting helpers
 * all read or change that same list. The floating button stores the list in the application
 * object. It then either opens group creation (request 1001, finishing this screen when that
 * returns OK) or broadcasts to an existing group and finishes. Search text trimmed to three or
 * more characters swaps in a global search cursor, but only in corporate mode.
 */
package com.lorraren.groups.corporatecard;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.groups.ActivityCreateGroup;
import com.lorraren.homelisting.ContactListQuery;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.pojo.ListingDetails;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.DialogHelper;

import java.util.ArrayList;

public class ActivityAddColleguesNew extends AppCompatActivity {

    private MyApplication application;
    private Context context;
    private RecyclerView recyclerView;
    private TextView noRecordText;

    private RelativeLayout searchContainer;
    private EditText searchField;
    private ImageView clearButton, voiceButton;

    private FloatingActionButton fab;
    private SwipeRefreshLayout swipeRefresh;
    private Toolbar toolbar;

    private AddMembersAdapter adapter;
    private ArrayList<ListingDetails> members;
    /**
     * True only when the extra names the create-group caller. It decides which floating button
     * path runs and whether an empty search action reloads contacts.
     */
    private boolean selectionActive;

    private LocalBroadcastManager broadcastManager;
    private SharedPreferences prefs;

    /**
     * Always 0. It is the base that countSelected is added to when the subtitle is rebuilt.
     */
    private final int initialCount = 0;
    private final int initialIndex = 0;
    /**
     * Gates both global search and the reload that happens when the search text is cleared. When
     * false, searchGlobal never queries and always shows the no-record text.
     */
    private boolean isCorporate = false;
    /**
     * Set by the global layout listener: true when the visible window frame is more than 100
     * pixels shorter than the root view. The clear button toggles the keyboard only while this is
     * false.
     */
    private boolean keyboardHidden = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
        Initializing the view and all its elements.
         */
        setContentView(R.layout.activity_add_members);
        getWindow().setBackgroundDrawable(null);

        Bundle data = getIntent().getExtras();
        if (data != null) {
            // Defaults to false when the extra is absent.
            isCorporate = data.getBoolean("IS_CORPORATE", false);
            // Picking members for a new group, as the add members screen's callers ask for it.
            selectionActive = "key_from_create_group".equalsIgnoreCase(data.getString("key_from_activity_to_add_members"));
        }

        application = (MyApplication) getApplicationContext();
        context = this;

        // initViews must run before setListeners, because every listener is attached to a view
        // field that initViews assigns.
        initViews();
        initToolbar();

        setListeners();
    }

    /******************************************************
     * Initialize all component of the screen.
     ******************************************************/
    private void initViews() {
        // Starts with the application's card list cleared; the floating button refills it with
        // setCardList.
        application.clearCardList();

        // Read later by the item click listener to tell the user's own card from other contacts.
        prefs = context.getSharedPreferences(
                getString(R.string.pref_name), Context.MODE_PRIVATE);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_add_members);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        noRecordText = (TextView) findViewById(R.id.textview_add_members_no_record);
        searchContainer = (RelativeLayout) findViewById(R.id.relative_search_view);

        fab = (FloatingActionButton) findViewById(R.id.fab_fragment_create_group_next);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_group_add_member);
        swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);

        searchField = (EditText) findViewById(R.id.edittext_add_member_search);
        // setFilters replaces the whole filter array, so this single filter is the only one on the
        // field.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = AppUtils.symbolTextFilterAlt;
        searchField.setFilters(filterArray);

        clearButton = (ImageView) findViewById(R.id.imageview_add_member_clear_search);
        voiceButton = (ImageView) findViewById(R.id.imageview_add_member_voice);

        broadcastManager = application.getBroadcastManager();
        // Registered here and unregistered in onDestroy. The receiver reads members and adapter,
        // which only exist after loadContacts has run.
        broadcastManager.registerReceiver(
                selectionReceiver, new IntentFilter(getString(R.string.broadcastAddMemberCancelMember)));

        // The list is loaded and the member list built only when extras were passed. Otherwise
        // members and adapter stay null.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            loadContacts(true);
        }
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.appbar_add_members);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        // Starting subtitle. The check listener and the removal receiver rewrite it as
        // initialCount plus countSelected.
        toolbar.setSubtitle("0 of 1000 selected");
        toolbar.setTitle(getString(R.string.header_add_members));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow goes through onBackPressed, so the discard prompt also applies to it.
        if (id == android.R.id.home) {
            AppUtils.hideKeyboard(ActivityAddColleguesNew.this);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With any entry selected, a prompt is shown first. The supplied listener clears the
        // application profile, cancels the dialog and finishes. With nothing selected, the profile
        // is cleared and default back handling runs.
        if (hasSelectedMembers()) {
            AppUtils.showDialog(ActivityAddColleguesNew.this, "",
                    getString(R.string.text_discard_changes),
                    true, false,
                    "Stay", "Discard", null, new DialogHelper.ButtonClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            application.clearProfile();
                            dialog.cancel();
                            finish();
                        }
                    }, null, false);
        } else {
            application.clearProfile();
            super.onBackPressed();
        }
    }

    /**
     * Returns true at the first entry whose isSelected holds. Returns false when members is null
     * or has no selected entry.
     */
    private boolean hasSelectedMembers() {
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The keyboard is hidden as soon as the user starts dragging the list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    AppUtils.hideKeyboard(ActivityAddColleguesNew.this);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A positive dy hides the button and a negative dy shows it again. dy of zero
                // leaves it unchanged.
                if (dy > 0) {
                    if (fab.isShown()) fab.hide();
                } else if (dy < 0) {
                    if (!fab.isShown()) fab.show();
                }
            }
        });

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect r = new Rect();
                recyclerView.getWindowVisibleDisplayFrame(r);
                // keypadHeight is the root height minus the visible frame height. For example, a
                // root of 1920 with a frame from 0 to 1100 gives 820, which is over 100, so
                // keyboardHidden becomes true.
                int keypadHeight = recyclerView.getRootView().getHeight() - (r.bottom - r.top);
                if (keypadHeight > 100) {
                    keyboardHidden = true;
                } else {
                    keyboardHidden = false;
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionActive) {
                    if (hasSelectedMembers()) {
                        AppUtils.hideKeyboard(ActivityAddColleguesNew.this);
                        // The whole list, unselected entries included, is stored in the
                        // application for the next screen to read.
                        application.setCardList(members);
                        // Request 1001 is handled in onActivityResult, which finishes this screen
                        // on RESULT_OK.
                        startActivityForResult(new Intent(ActivityAddColleguesNew.this, ActivityCreateGroup.class), 1001);
                    } else {
                        AppUtils.showToast(ActivityAddColleguesNew.this, getString(R.string.message_enter_at_least_one_member));
                    }
                } else {
                    if (hasSelectedMembers()) {
                        AppUtils.hideKeyboard(ActivityAddColleguesNew.this);
                        application.setCardList(members);
                        // Sending a broadcast mentioning that a new set of contacts are selected for addition in a group.
                        Intent intent = new Intent(
                                getString(R.string.broadcastNewMembersSelectedInExistingGroupForAdding));
                        MyApplication app = (MyApplication) getApplicationContext();
                        LocalBroadcastManager broadcastManager = app.getBroadcastManager();
                        broadcastManager.sendBroadcast(intent);
                        // Finishes straight after the broadcast, without setting a result.
                        finish();
                    } else {
                        AppUtils.showToast(ActivityAddColleguesNew.this, getString(R.string.message_enter_at_least_one_member));
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh only resets the search. Clearing the text fires afterTextChanged, which
                // reloads contacts in corporate mode, and the spinner is stopped immediately.
                searchField.setText("");
                searchField.requestFocus();
                swipeRefresh.setRefreshing(false);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
                searchField.requestFocus();
                // The keyboard is toggled only when keyboardHidden is false.
                if (!keyboardHidden) {
                    AppUtils.toggleKeyboard(ActivityAddColleguesNew.this);
                }
            }
        });

        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceSearch();
            }
        });

        searchField.addTextChangedListener(searchWatcher);
        searchField.setOnEditorActionListener(editorActionListener);
    }

    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace runs collapse to one space and both quote kinds are removed; the last
            // replaceAll removes only the exact sequence "-:;". For example, "Ann   O'Neil"
            // becomes "Ann ONeil".
            String raw = searchField.getText().toString().
                    replaceAll("\\s+", " ").replaceAll("\"", "").
                    replaceAll("'", "").replaceAll("-:;","");
            // Text made only of spaces still shows the clear button, but the trimmed query is
            // empty, so no search runs.
            if (raw.length() > 0) {
                String query = raw.trim();
                clearButton.setVisibility(View.VISIBLE);
                // Trimmed queries shorter than three characters leave the current list as it is.
                if (query.trim().length() >= 3) {
                    searchGlobal(query);
                }
            } else {
                clearButton.setVisibility(View.GONE);
                if (isCorporate) {
                    // Passing false keeps the existing member list, so selections survive the
                    // reload.
                    loadContacts(false);
                }
            }
        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Unlike the text watcher, the search key searches any non-empty trimmed text,
                // with no three-character minimum. Empty text reloads contacts only in selection
                // mode, and the action is consumed either way.
                if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                    searchGlobal(v.getText().toString().trim());
                } else if (selectionActive){
                    loadContacts(false);
                }
                return true;
            }
            return false;
        }
    };

    private void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The result comes back to onActivityResult under request 3211.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        try {
            startActivityForResult(intent, 3211);
        } catch (ActivityNotFoundException e) {
            // With no speech recognizer installed, the failure is only logged.
            Log.e("MainActivity", "Not found excpetion onKeyDown: " + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // Any result other than OK leaves this screen open with its selections.
                finish();
            }
        } else if (requestCode == 3211) {
            // For Voice Search
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> voiceResult = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Recognizer results are ordered best first. Setting the text runs the text
                // watcher, which searches when the text is at least three characters, and the
                // cursor is then moved to the end.
                String voiceResponse = voiceResult.get(0);
                searchField.setText(voiceResponse);
                searchField.setSelection(voiceResponse.length());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same scan as hasSelectedMembers, but counts every selected entry. It returns 0 for a null or
     * empty list.
     */
    private int countSelected() {
        int count = 0;
        if (members != null && !members.isEmpty()) {
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).isSelected()) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViews.
        broadcastManager.unregisterReceiver(selectionReceiver);
    }

    /**
     * Builds a fresh adapter on every call. Only the first call, with true, builds the member
     * list. Later calls reuse the existing list, so ticks are kept across reloads.
     */
    private void loadContacts(boolean createMemberList) {

        // Fetching all contacts from the contact list query.
        Cursor cursor = ContactListQuery.getInstance().queryContacts(getString(R.string.all_contacts));
        // moveToFirst must succeed before buildMemberList, which starts reading at the current
        // row.
        if (cursor != null && cursor.moveToFirst()) {
            if (createMemberList) {
                members = buildMemberList(cursor);
            }
            adapter = new AddMembersAdapter(context, cursor);
            adapter.setMembers(members);
            adapter.setItemClickListener(new AddMembersAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The cursor is fetched at click time. After swapCursor it is the search
                    // cursor, so the position indexes the rows currently on screen.
                    Cursor cursor = adapter.getCursor();
                    cursor.moveToPosition(position);
                    String parentCardID = cursor.getString(cursor.getColumnIndex("parentcardid"));
                    // Compares against the user's own parent card id from preferences. A match
                    // opens the detail screen as "MyCards", anything else as "MyContacts".
                    if (parentCardID.equalsIgnoreCase(prefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                        context.startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyCards").putExtra("ParentCardId", parentCardID));
                    } else {
                        context.startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyContacts").putExtra("ParentCardId", parentCardID));
                    }
                }
            });
            adapter.setCheckListener(new AddMembersAdapter.CheckListener() {
                @Override
                public void onItemChecked(int position) {
                    Cursor cursor = adapter.getCursor();
                    cursor.moveToPosition(position);
                    String parentCardID = cursor.getString(cursor.getColumnIndex("parentcardid"));
                    String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
                    // Matches entries on both card id and parent card id, ignoring case, and flips
                    // each one. Selected entries get setEnabled(false) and the rest get
                    // setEnabled(true). Every matching entry is flipped, not only the first.
                    for (int i = 0; i < members.size(); i++) {
                        if (cardId.equalsIgnoreCase(members.get(i).getCardId()) && parentCardID.equalsIgnoreCase(members.get(i).getParentCardId())) {
                            if (members.get(i).isSelected()) {
                                members.get(i).setEnabled(false);
                            } else {
                                members.get(i).setEnabled(true);
                            }
                        }
                    }
                    adapter.setMembers(members);
                    adapter.notifyDataSetChanged();
                    // For example, three selected entries give the subtitle "3 of 1000 selected".
                    int selectedCount = initialCount;
                    selectedCount = selectedCount + countSelected();
                    toolbar.setSubtitle(selectedCount + " of 1000 selected");
                }
            });
            adapter.setMutualClickListener(new AddMembersAdapter.MutualClickListener() {
                @Override
                public void onMutualClick(int position) {
                    Cursor cursor = adapter.getCursor();
                    cursor.moveToPosition(position);
                    String parentCardID = cursor.getString(cursor.getColumnIndex("parentcardid"));

                    // Mutual friends open only when the row has a non-empty parent card id.
                    if (!TextUtils.isEmpty(parentCardID)) {
                        Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                        intent.putExtra("userparentcardid", parentCardID);
                        startActivity(intent);
                    }
                }
            });

            recyclerView.setAdapter(adapter);
            // The hint carries the row count; for example, 42 contacts give the search hint
            // followed by " (42)".
            searchField.setHint(getString(R.string.hint_search_all_contacts) + " (" + cursor.getCount() + ")");
            showResults();
        } else {
            // With no rows, the list, the floating button and the search bar are all hidden.
            showEmptyState();
        }
    }

    private void searchGlobal(String query) {
        Cursor cursor = null;
        // Outside corporate mode the cursor stays null, so the no-record text is shown.
        if (isCorporate) {
            cursor = MyApplication.getDatabase().
                    searchContacts(query, false, getString(R.string.globalsearch));
        }
        if (cursor != null && cursor.getCount() > 0) {
            adapter.setMembers(members);
            // swapCursor hands back the previous cursor, which is closed here. The adapter keeps
            // the new one.
            Cursor old = adapter.swapCursor(cursor);
            if (old != null) {
                old.close();
            }
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            // Unlike showEmptyState, this path leaves the floating button and the search bar
            // visible, so the user can change the query.
            noRecordText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void showResults() {
        recyclerView.setVisibility(View.VISIBLE);
        fab.setVisibility(View.VISIBLE);
        searchContainer.setVisibility(View.VISIBLE);
        noRecordText.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        noRecordText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        searchContainer.setVisibility(View.GONE);
    }

    /**
     * Reads from the cursor's current row, which loadContacts has already moved to the first.
     * Builds one unselected entry per row (card id as its title, which the check listener and the
     * adapter match on), with an empty card or parent card id where the column is empty or null.
     */
    private ArrayList<ListingDetails> buildMemberList(Cursor cursor) {
        ArrayList<ListingDetails> members = new ArrayList<>();
        // Walks getCount rows from the current position, advancing with moveToNext after each
        // entry.
        for (int i = 0; i < cursor.getCount(); i++) {
            ListingDetails details = new ListingDetails();
            // TextUtils.isEmpty is also true for null, so a null column becomes "".
            details.setParentCardId(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid"))) ? "" : cursor.getString(cursor.getColumnIndex("parentcardid")));
            details.setTitle(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cardid"))) ? "" : cursor.getString(cursor.getColumnIndex("cardid")));
            details.setEnabled(false); // The item is not selected by default.
            members.add(details);
            cursor.moveToNext();
        }
        return members;
    }

    private final BroadcastReceiver selectionReceiver = new BroadcastReceiver() {
        // broadcast to unselect the member.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finds the first entry whose parent card id matches the extra, ignoring case. It
            // calls setEnabled(false) on that entry, redraws only that row and rebuilds the
            // subtitle count. The break stops after this first match.
            String parentCardID = intent.getStringExtra("key_group_member_removed");
            for (int i = 0; i < members.size(); i++) {
                if (parentCardID.equalsIgnoreCase(members.get(i).getParentCardId())) {
                    members.get(i).setEnabled(false);
                    adapter.notifyItemChanged(i);
                    int selectedCount = initialCount;
                    selectedCount = selectedCount + countSelected();
                    toolbar.setSubtitle(selectedCount + " of 1000 selected");
                    break;
                }
            }
        }
    };
}
