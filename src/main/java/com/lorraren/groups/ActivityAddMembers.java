/*
 * Lets the user pick contacts to add to a group, either while a new group is being created or for
 * an existing group, and passes the picks to the next step. A contact cursor fills an
 * AddMembersAdapter, while a separate list of ListingDetails, built once from the first cursor,
 * holds each contact's selected flag keyed by card id or phone number. That list is shared by
 * every later reload and search, so selections survive when new cursors are swapped in. Typing
 * three or more characters, the keyboard search action or voice input runs a database search, and
 * clearing the text reloads the full list. The floating button stores the selections in the
 * application's card list, then either opens group creation for a result or broadcasts to the
 * existing group and closes, and a local broadcast lets another screen deselect a member.
 */
package com.lorraren.groups;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.pojo.ListingDetails;
import com.lorraren.utils.DialogHelper;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;

public class ActivityAddMembers extends AppCompatActivity{

    private Context context;
    private Toolbar toolbar;
    private FloatingActionButton fab;
    private EditText searchField;
    private ImageView clearButton, voiceButton;
    private TextView noRecordText;
    private RecyclerView recyclerView;
    private SharedPreferences preferences;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Selection state for every contact from the first load, one entry per row of that cursor. It
     * is reused, not rebuilt, on later reloads and searches, and is matched to cursor rows by card
     * id or phone rather than by position.
     */
    private ArrayList<ListingDetails> members;
    private AddMembersAdapter adapter;
    private MyApplication application;
    /**
     * totalMembers is the count passed in the launch extras and is added to the live selection
     * count for the subtitle. initialTotalMembers keeps that launch value for the limit check on
     * the floating button. createGroupFlag stays -1 when the extra is absent.
     */
    private int totalMembers=0, initialTotalMembers=0, createGroupFlag = -1;
    private RelativeLayout searchLayout;
    /**
     * Chooses between the two data sources throughout: true loads all contacts and searches
     * without a group scope, false loads contacts not in groupId and scopes searches to it.
     */
    private boolean fromCreateGroup;
    private String groupId;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written only by the global layout listener and read by the clear button to decide whether to
     * toggle the keyboard.
     */
    private boolean keyboardHidden = true;
    /**
     * Drives live search from the text field. A reload keeps the existing members list because it
     * passes false to the load methods.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable editable) {
            // Collapses each whitespace run to one space and strips double and single quotes
            // before deciding what to do. For example, "  jo  hn " becomes " jo hn ".
            String query = searchField.getText().toString().replaceAll("\\s+", " ").replaceAll("\"", "").replaceAll("'","").replaceAll("-:;","");
            // The emptiness test runs before trimming, so a lone space counts as non-empty: the
            // clear button shows, the trimmed query is empty, and neither a search nor a reload
            // happens.
            if (query.length() > 0) {
                query = query.trim();
                clearButton.setVisibility(View.VISIBLE);
                // Queries shorter than three characters after trimming only show the clear button.
                // For example, "ab" leaves the list as it is, while "jo hn" (five characters) runs
                // a search.
                if (query.trim().length() >= 3){
                    searchContacts(query);
                }
            } else {
                clearButton.setVisibility(View.GONE);
                searchField.requestFocus();
                if (fromCreateGroup) {
                    loadContacts(false);
                } else {
                    loadContactsForGroup(groupId,false);
                }
            }
        }
    };
    /**
     * Handles the keyboard's action key so that a search can run on any non-blank text, including
     * one or two characters that the watcher would ignore.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // 3 is the IME search action. Other actions return false so the field's default
            // handling still runs.
            if (i == 3) {
                // Blank text reloads the full list for the current mode instead of searching.
                if (!TextUtils.isEmpty(textView.getText().toString().trim())) {
                    searchContacts(textView.getText().toString().trim());
                } else {
                    if (fromCreateGroup) {
                        loadContacts(false);
                    } else {
                        loadContactsForGroup(groupId,false);
                    }
                }
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_members);
        getWindow().setBackgroundDrawable(null);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing "TotalMembers" extra yields 0, so the subtitle then counts only new
            // selections.
            totalMembers = bundle.getInt("TotalMembers");
            initialTotalMembers = totalMembers;
            createGroupFlag = bundle.getInt("key_from_create_group_flag",-1);
        }
        application = (MyApplication) getApplicationContext();
        context = this;
        initViews();
        setupToolbar();
        setupListeners();
    }

    /**
     * Resets the shared card list, finds the views, registers the removal receiver and performs
     * the first load with true, which builds the members list. If the list-type extra matches
     * neither known value, nothing is loaded and fromCreateGroup stays false.
     */
    private void initViews(){
        // Every exit path through onBackPressed calls clearCardList to match this call.
        application.clearCardList();
        preferences = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        recyclerView = findViewById(R.id.recyclerview_add_members);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        noRecordText = findViewById(R.id.textview_add_members_no_record);
        searchLayout = findViewById(R.id.relative_search_view);
        fab = findViewById(R.id.fab_fragment_create_group_next);
        swipeRefreshLayout = findViewById(R.id.swipe_group_add_member);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);
        searchField = findViewById(R.id.edittext_add_member_search);
        // Restricts what can be typed using the filter defined in AppUtils, before any text
        // reaches the search watcher.
        searchField.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});
        clearButton = findViewById(R.id.imageview_add_member_clear_search);
        voiceButton = findViewById(R.id.imageview_add_member_voice);
        broadcastManager = application.getBroadcastManager();
        // Paired with the unregister call in onDestroy. The receiver touches members and adapter,
        // so it relies on a load having run first.
        broadcastManager.registerReceiver(memberRemovedReceiver,new IntentFilter(getString(R.string.broadcastAddMemberCancelMember)));
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String listType = bundle.getString("key_from_activity_to_add_members");
            // The comparison ignores case, so the extra selects create-group mode whatever its
            // letter case.
            if (listType != null && listType.equalsIgnoreCase("key_from_create_group")) {
                fromCreateGroup = true;
                loadContacts(true);
            } else {
                if (listType != null && listType.equalsIgnoreCase("key_from_group_detail")) {
                    fromCreateGroup = false;
                    groupId = bundle.getString("key_groupId");
                    // groupId is kept in a field because later reloads and searches in this mode
                    // need it.
                    loadContactsForGroup(groupId,true);
                }
            }
        }
    }

    /**
     * Builds the subtitle from the launch member count and adds an interest-type suffix to the
     * title. Flags 2, 3, 4 and 5 each map to a string resource; any other value, including -1,
     * leaves the plain header.
     */
    private void setupToolbar(){
        toolbar = findViewById(R.id.appbar_add_members);
        toolbar.setTitleTextColor(ContextCompat.getColor(context,android.R.color.white));
        // Both branches produce the same text format. For example, with 12 members passed in, the
        // subtitle reads "12 of 1000 selected".
        if (totalMembers > 0) {
            toolbar.setSubtitle(totalMembers + " of 1000 selected");
        } else {
            toolbar.setSubtitle("0 of 1000 selected");
        }
        String typeOfInterest = "";
        if (createGroupFlag != -1) {
            if (createGroupFlag == 3) {
                typeOfInterest = getString(R.string.text_college_school_flag);
            } else if (createGroupFlag == 4) {
                typeOfInterest = getString(R.string.text_club_sports_flag);
            } else if (createGroupFlag == 5) {
                typeOfInterest = getString(R.string.text_company_flag);
            } else if (createGroupFlag == 2) {
                typeOfInterest = getString(R.string.text_custom_flag);
            }
            if (!TextUtils.isEmpty(typeOfInterest)) {
                typeOfInterest = " for " + typeOfInterest + " " + getString(R.string.menu_group);
            }
        }
        // With a recognized flag, the title becomes the header text plus " for ", the type text, a
        // space and the group menu text.
        toolbar.setTitle(getString(R.string.header_add_members)+typeOfInterest);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            AppUtils.hideKeyboard(this);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (hasSelectedMembers()) {
            // The second button, "Discard", carries the listener. "Stay" has none, so choosing it
            // only closes the dialog and keeps the screen and its selections.
            AppUtils.showDialog(this, "", getString(R.string.text_discard_changes), true, false, "Stay", "Discard", null, new DialogHelper.ButtonClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    // Clears the shared list before finishing so that discarded picks do not reach
                    // another screen.
                    application.clearCardList();
                    dialog.cancel();
                    finish();
                }
            }, null, false);
        } else {
            application.clearCardList();
            super.onBackPressed();
        }
    }

    private void setupListeners(){
        // Runs on every layout pass and recomputes keyboardHidden from the visible window frame.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A visible frame more than 100px shorter than the root view means the soft keyboard is up
                Rect r = new Rect();
                recyclerView.getWindowVisibleDisplayFrame(r);
                int screenHeight = recyclerView.getRootView().getHeight();
                // For example, a root height of 1920 and a visible frame from 0 to 1100 give 820,
                // which is above 100, so keyboardHidden is set true. A full 1920 frame gives 0 and
                // sets it false.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                if (keypadHeight > 100) {
                    keyboardHidden = true;
                } else {
                    keyboardHidden = false;
                }
            }
        });
        // Scrolling down (positive dy) hides the floating button and scrolling up shows it. Zero
        // dy leaves it as it is.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    if (fab.isShown()) {
                        fab.hide();
                    }
                } else if (dy < 0) {
                    if (!fab.isShown()) {
                        fab.show();
                    }
                }
            }
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Starting a drag hides the keyboard so it does not cover the list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    AppUtils.hideKeyboard(ActivityAddMembers.this);
                }
            }
        });
        // Hands the selection onward. Both modes need at least one selected contact, and both
        // store the members list in the application before leaving.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the count passed at launch is compared with 1000. Selections made on this
                // screen are not added here.
                if (initialTotalMembers <= 1000) {
                    if (fromCreateGroup) {
                        if (hasSelectedMembers()) {
                            AppUtils.hideKeyboard(ActivityAddMembers.this);
                            // The whole members list is stored, selected and unselected entries
                            // alike, each carrying its enabled flag.
                            application.setCardList(members);
                            // Clearing the search makes the watcher reload the full contact list
                            // before group creation opens.
                            clearButton.performClick();
                            // Request code 1001 is matched in onActivityResult, where a successful
                            // creation closes this screen.
                            startActivityForResult(new Intent(ActivityAddMembers.this, ActivityCreateGroup.class).putExtra("key_from_create_group_flag", createGroupFlag), 1001);
                        } else {
                            AppUtils.showSnackBar(ActivityAddMembers.this,getString(R.string.message_enter_at_least_one_member));
                        }
                    } else {
                        if (hasSelectedMembers()) {
                            AppUtils.hideKeyboard(ActivityAddMembers.this);
                            application.setCardList(members);
                            // In existing-group mode, a local broadcast tells the listener that
                            // the selections are ready in the application's card list, and then
                            // this screen finishes.
                            Intent intent = new Intent(getString(R.string.broadcastNewMembersSelectedInExistingGroupForAdding));
                            ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
                            finish();
                        } else {
                            AppUtils.showSnackBar(ActivityAddMembers.this,getString(R.string.message_enter_at_least_one_member));
                        }
                    }
                } else {
                    AppUtils.showSnackBar(ActivityAddMembers.this,getString(R.string.message_enter_at_least_member_limit));
                }
            }
        });
        // Refresh only clears the search text, which makes the watcher reload the list.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                searchField.setText("");
                // The reload is synchronous, so the spinner is stopped straight away.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // Clearing the text triggers the watcher's reload path, and focus returns to the field for
        // new input.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchField.setText("");
                searchField.requestFocus();
                // The keyboard is toggled only when the layout listener last set keyboardHidden to
                // false.
                if (!keyboardHidden) {
                    AppUtils.toggleKeyboard(ActivityAddMembers.this);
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

    /**
     * Starts the platform speech recognizer with the web-search language model. Its result comes
     * back to onActivityResult under request code 3211.
     */
    private void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        try {
            // Devices with no recognizer throw ActivityNotFoundException. It is logged and the
            // button then does nothing.
            startActivityForResult(intent, 3211);
        } catch (ActivityNotFoundException ae) {
            Log.e("MainActivity", "Not found excpetion onKeyDown: " + ae);
        }
    }

    /**
     * Returns true at the first enabled entry, and false when members is null or has no enabled
     * entry.
     */
    private boolean hasSelectedMembers() {
        if (members != null) {
            for(int i =0 ; i< members.size(); i++){
                if (members.get(i).isEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills the list with every contact from the home listing cursor and wires the row, checkbox
     * and mutual-friend callbacks. Passing true builds a fresh members list with nothing selected.
     * Passing false keeps the current selections and only replaces the adapter. A null or empty
     * cursor shows the empty state.
     */
    private void loadContacts(boolean setArraylist) {
        Cursor cursor = GroupRepository.getInstance().getHomeListingCursor();
        if (cursor != null && cursor.moveToFirst()) {
            if (setArraylist) {
                members = buildMembers(cursor);
            }
            // Each call creates a new adapter on the new cursor and then hands it the shared
            // members list so checkboxes reflect the current selections.
            adapter = new AddMembersAdapter(context, cursor);
            adapter.setContacts(members);
            adapter.setOnRowClickListener(new AddMembersAdapter.OnRowClickListener() {
                @Override
                public void onRowClick(int position) {
                    AppUtils.hideKeyboard((Activity) context);
                    Cursor cursor = adapter.getCursor();
                    cursor.moveToPosition(position);
                    String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
                    String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                    String phone = cursor.getString(cursor.getColumnIndex("number"));
                    // The isBlocked column is read as text and parsed, so a non-numeric value
                    // there throws NumberFormatException.
                    int blocked = Integer.parseInt(cursor.getString(cursor.getColumnIndex("isBlocked")));
                    // Rows with no card id, or with a blocked value above zero, open nothing.
                    if (!TextUtils.isEmpty(cardId) && blocked <= 0) {
                        String currentUserId = preferences.getString(context.getResources().getString(R.string.prefParentCardId), "");
                        // A parent card id equal to the one stored in preferences is the user's
                        // own card and opens in "MyCards" mode. Any other non-empty parent id
                        // opens as a contact.
                        if (parentCardId.equalsIgnoreCase(currentUserId)) {
                            startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyCards").
                                    putExtra("ParentCardId", parentCardId));
                        } else {
                            if (!TextUtils.isEmpty(parentCardId)) {
                                startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyContacts").
                                        putExtra("ParentCardId", parentCardId).putExtra("CardId", cardId));
                            } else {
                                // Rows without a parent card but with both a card id and a number
                                // open in native-only mode, keyed by the phone number.
                                if (TextUtils.isEmpty(parentCardId) && !TextUtils.isEmpty(cardId) && !TextUtils.isEmpty(phone)) {
                                    startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "NativeOnly").
                                            putExtra("BUNDLE_KEY_NATIVE_ONLY_NUMBER", phone).putExtra("CardId", cardId));
                                }
                            }
                        }
                    }
                }
            });
            // Toggles selection for the tapped row. Rows are matched by key because search cursors
            // do not share positions with the members list.
            adapter.setOnCheckClickListener(new AddMembersAdapter.OnCheckClickListener() {
                @Override
                public void onCheckClick(int position) {
                    Cursor cursor = adapter.getCursor();
                    cursor.moveToPosition(position);
                    String title = cursor.getString(cursor.getColumnIndex("cardid"));
                    String phone = cursor.getString(cursor.getColumnIndex("number"));
                    // Every entry whose title equals the row's card id, or whose description
                    // equals the row's number (case ignored), flips its enabled flag. The loop
                    // does not stop at the first match.
                    for(int i =0 ; i< members.size(); i++){
                        if (title.equalsIgnoreCase(members.get(i).getTitle())) {
                            if (members.get(i).isEnabled()) {
                                members.get(i).setEnabled(false);
                            } else {
                                members.get(i).setEnabled(true);
                            }
                        } else if (phone.equalsIgnoreCase(members.get(i).getDescription())) {
                            if (members.get(i).isEnabled()) {
                                members.get(i).setEnabled(false);
                            } else {
                                members.get(i).setEnabled(true);
                            }
                        }
                    }
                    // Passes the members list again before redrawing the tapped row so that the
                    // row reads the updated flags.
                    adapter.setContacts(members);
                    adapter.notifyItemChanged(position);
                    // For example, 12 members passed in plus 3 checked gives "15 of 1000
                    // selected".
                    int totalSelectedMembers = totalMembers + countSelectedMembers();
                    toolbar.setSubtitle(totalSelectedMembers + " of 1000 selected");
                }
            });
            // Opens the mutual-friends list by parent card id when one exists. Otherwise it opens
            // by phone number, using the phone as the name when the name is empty. Rows with
            // neither value do nothing.
            adapter.setOnMutualClickListener(new AddMembersAdapter.OnMutualClickListener() {
                @Override
                public void onMutualClick(int position) {
                    Cursor cursor = adapter.getCursor();
                    cursor.moveToPosition(position);
                    String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                    String phone = cursor.getString(cursor.getColumnIndex("number"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    if (!TextUtils.isEmpty(parentCardId)) {
                        Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                        intent.putExtra("userparentcardid", parentCardId);
                        startActivity(intent);
                    } else if (!TextUtils.isEmpty(phone)) {
                        Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                        intent.putExtra("number", phone);
                        intent.putExtra("isNumber", true);
                        if (!TextUtils.isEmpty(name)) {
                            intent.putExtra("name", name);
                        } else {
                            intent.putExtra("name", phone);
                        }
                        startActivity(intent);
                    }
                }
            });
            recyclerView.setAdapter(adapter);
            // The hint shows the number of rows in the loaded cursor, which is the full list size
            // for this mode.
            searchField.setHint(getString(R.string.hint_search_all_contacts) + " (" + cursor.getCount() + ")");
            showContent();
        } else {
            showEmptyState();
        }
    }

    /**
     * Same flow as loadContacts, but the cursor holds only contacts not already in the given
     * group. The first load with true builds members from this narrower cursor.
     */
    private void loadContactsForGroup(String groupID,boolean setArraylist) {
        // Contacts already in the group are left out here, so they can never be checked on this
        // screen.
        Cursor cursor = GroupRepository.getInstance().getContactsNotInGroup(groupID);
        if (cursor != null && cursor.moveToFirst()) {
            if (setArraylist) {
                members = buildMembers(cursor);
            }
            adapter = new AddMembersAdapter(context, cursor);
            adapter.setContacts(members);
            adapter.setOnRowClickListener(new AddMembersAdapter.OnRowClickListener() {
                @Override
                public void onRowClick(int position) {
                    AppUtils.hideKeyboard((Activity) context);
                    Cursor cursor = adapter.getCursor();
                    cursor.moveToPosition(position);
                    String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
                    String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                    String phone = cursor.getString(cursor.getColumnIndex("number"));
                    int blocked = Integer.parseInt(cursor.getString(cursor.getColumnIndex("isBlocked")));
                    if (!TextUtils.isEmpty(cardId) && blocked <= 0) {
                        String currentUserId = preferences.getString(context.getResources().getString(R.string.prefParentCardId), "");
                        if (parentCardId.equalsIgnoreCase(currentUserId)) {
                            startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyCards").
                                    putExtra("ParentCardId", parentCardId));
                        } else {
                            if (!TextUtils.isEmpty(parentCardId)) {
                                startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyContacts").
                                        putExtra("ParentCardId", parentCardId).putExtra("CardId", cardId));
                            } else {
                                if (TextUtils.isEmpty(parentCardId) && !TextUtils.isEmpty(cardId) && !TextUtils.isEmpty(phone)) {
                                    startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "NativeOnly").
                                            putExtra("BUNDLE_KEY_NATIVE_ONLY_NUMBER", phone).putExtra("CardId", cardId));
                                }
                            }
                        }
                    }
                }
            });
            adapter.setOnMutualClickListener(new AddMembersAdapter.OnMutualClickListener() {
                @Override
                public void onMutualClick(int position) {
                    Cursor cursor = adapter.getCursor();
                    cursor.moveToPosition(position);
                    String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                    String phone = cursor.getString(cursor.getColumnIndex("number"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    if (!TextUtils.isEmpty(parentCardId)) {
                        Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                        intent.putExtra("userparentcardid", parentCardId);
                        startActivity(intent);
                    } else if (!TextUtils.isEmpty(phone)) {
                        Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                        intent.putExtra("number", phone);
                        intent.putExtra("isNumber", true);
                        if (!TextUtils.isEmpty(name)) {
                            intent.putExtra("name", name);
                        } else {
                            intent.putExtra("name", phone);
                        }
                        startActivity(intent);
                    }
                }
            });
            adapter.setOnCheckClickListener(new AddMembersAdapter.OnCheckClickListener() {
                @Override
                public void onCheckClick(int position) {
                    Cursor cursor = adapter.getCursor();
                    cursor.moveToPosition(position);
                    String title = cursor.getString(cursor.getColumnIndex("cardid"));
                    String phone = cursor.getString(cursor.getColumnIndex("number"));
                    for(int i =0 ; i< members.size(); i++){
                        if (title.equalsIgnoreCase(members.get(i).getTitle())) {
                            if (members.get(i).isEnabled()) {
                                members.get(i).setEnabled(false);
                            } else {
                                members.get(i).setEnabled(true);
                            }
                        } else if (phone.equalsIgnoreCase(members.get(i).getDescription())) {
                            if (members.get(i).isEnabled()) {
                                members.get(i).setEnabled(false);
                            } else {
                                members.get(i).setEnabled(true);
                            }
                        }
                    }
                    adapter.setContacts(members);
                    adapter.notifyItemChanged(position);
                    int totalSelectedMembers = totalMembers + countSelectedMembers();
                    toolbar.setSubtitle(totalSelectedMembers + " of 1000 selected");
                }
            });
            recyclerView.setAdapter(adapter);
            searchField.setHint(getString(R.string.hint_search_all_contacts) + " (" + cursor.getCount() + ")");
            showContent();
        } else {
            showEmptyState();
        }
    }

    /**
     * Used when a load finds no rows. The search bar and floating button are hidden along with the
     * list.
     */
    private void showEmptyState(){
        noRecordText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        searchLayout.setVisibility(View.GONE);
    }

    /**
     * Reverses showEmptyState after a load with at least one row.
     */
    private void showContent(){
        recyclerView.setVisibility(View.VISIBLE);
        fab.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.VISIBLE);
        noRecordText.setVisibility(View.GONE);
    }

    /**
     * Creates one unselected entry per cursor row, in cursor order, starting from the row the
     * cursor is on, which the callers set to the first row. Contacts with a parent card id are
     * keyed by card id in the title. All others are keyed by phone number in the description,
     * which are the same two keys the checkbox handler matches.
     */
    private ArrayList<ListingDetails> buildMembers(Cursor cursor) {
        ArrayList<ListingDetails> members = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            ListingDetails listingDetails = new ListingDetails();
            String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
            if (!TextUtils.isEmpty(parentCardId)) {
                listingDetails.setTitle(cursor.getString(cursor.getColumnIndex("cardid")));
                listingDetails.setParentCardId(parentCardId);
            } else {
                String phone = cursor.getString(cursor.getColumnIndex("number"));
                listingDetails.setDescription(phone);
            }
            listingDetails.setEnabled(false);
            members.add(listingDetails);
            // The cursor is advanced by hand and is left past the last row when the loop ends.
            cursor.moveToNext();
        }
        return members;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                // After a successful group creation, this screen finishes and the group screen is
                // started single-top, so an existing instance at the top of the stack is reused.
                finish();
                startActivity(new Intent(context, ActivityGroup.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        } else if (requestCode == 3211) {
            // Voice search result
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // The recognizer's first result is used. Setting it as the field text triggers the
                // search watcher, so three or more characters search at once.
                final String query = matches.get(0);
                searchField.setText(query);
                // Places the cursor at the end of the spoken text.
                searchField.setSelection(query.length());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs a database search and swaps the result into the existing adapter instead of creating a
     * new one. This relies on a load having already created the adapter.
     */
    private void searchContacts(String query) {
        Cursor cursor;
        if (fromCreateGroup) {
            // A null group id searches all contacts for a new group. In existing-group mode,
            // groupId scopes the search.
            cursor = MyApplication.getDatabase().searchContacts(query, null);
        } else {
            cursor = MyApplication.getDatabase().searchContacts(query, groupId);
        }
        if (cursor != null && cursor.getCount() > 0) {
            // The shared members list is passed again so that search rows show the current
            // checkbox states.
            adapter.setContacts(members);
            // swapCursor returns the previous cursor without closing it, so it is closed here.
            Cursor old = adapter.swapCursor(cursor);
            if (old != null) {
                old.close();
            }
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            // With no matches, the adapter keeps its previous cursor but the list is hidden behind
            // the no-record text.
            noRecordText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Counts enabled entries, and returns 0 when members is null or empty. It is added to
     * totalMembers for the subtitle.
     */
    private int countSelectedMembers(){
        if (members == null || members.isEmpty()) {
            return 0;
        } else {
            int counter = 0;
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).isEnabled()) {
                    counter++;
                }
            }
            return counter;
        }
    }

    /**
     * Deselects a member removed elsewhere. The native flag chooses whether the extra is matched
     * against card ids (titles) or phone numbers (descriptions).
     */
    private final BroadcastReceiver memberRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String member = intent.getStringExtra("key_group_member_removed");
            boolean isNative = intent.getBooleanExtra("key_group_member_removed_is_native",false);
            for(int i =0 ; i< members.size(); i++){
                if (!isNative) {
                    if (member.equalsIgnoreCase(members.get(i).getTitle())) {
                        members.get(i).setEnabled(false);
                        // i is the entry's position in the members list, which follows the row
                        // order of the first-loaded cursor.
                        adapter.notifyItemChanged(i);
                        int totalSelectedMembers = totalMembers + countSelectedMembers();
                        toolbar.setSubtitle(totalSelectedMembers + " of 1000 selected");
                        // Only the first matching entry is cleared, unlike the checkbox handler,
                        // which flips every match.
                        break;
                    }
                } else {
                    if (member.equalsIgnoreCase(members.get(i).getDescription())) {
                        members.get(i).setEnabled(false);
                        adapter.notifyItemChanged(i);
                        int totalSelectedMembers = totalMembers + countSelectedMembers();
                        toolbar.setSubtitle(totalSelectedMembers + " of 1000 selected");
                        break;
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(memberRemovedReceiver);
    }

}
