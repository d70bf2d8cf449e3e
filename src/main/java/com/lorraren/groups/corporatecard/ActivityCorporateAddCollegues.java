/*
 * Lets the user pick colleagues for a company from a locally stored contact list and send them a
 * join request for a corporate card. The company's contacts load from CorporateGroupStore into a
 * RecyclerView through AddMembersAdapter, and a parallel list of ListingDetails holds each
 * contact's selected state. Typing, the keyboard search key or a voice result narrows the list
 * with a two-step database search. The floating button turns the selected entries into a JSON body
 * and posts it with Retrofit. A successful reply shows its message and closes the screen after a
 * delay.
 */
package com.lorraren.groups.corporatecard;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.groups.AddMembersAdapter;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.pojo.ListingDetails;
import com.lorraren.pojo.MessageDataOnlyResponse;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The adapter shows rows from a cursor, while the members list built from the first full query
 * keeps the checkbox state. Rows and members are matched by parent card id or phone number, not by
 * position.
 */
public class ActivityCorporateAddCollegues extends AppCompatActivity {
    private MyApplication application;
    private Context context;
    private SharedPreferences prefs;
    private RecyclerView recyclerView;
    private TextView noRecordText;
    private FloatingActionButton fab;
    private SwipeRefreshLayout swipeRefresh;
    private EditText searchEdit;
    private ImageView clearSearchButton, voiceButton;
    private AddMembersAdapter adapter;
    /**
     * Built once in onCreate from the unfiltered query and never rebuilt by later reloads or
     * searches, so selections survive filtering.
     */
    private ArrayList<ListingDetails> members;
    private RelativeLayout rootLayout;
    private Toolbar toolbar;
    private String tagName;
    private ProgressDialog progressDialog;
    /**
     * Count already in the group, passed in by the caller. The toolbar subtitle adds it to the
     * number checked here.
     */
    private int totalMembers=0;
    private String companyId="";

    /**
     * Kept up to date by the global layout listener and read by the clear-search button to decide
     * whether to open the keyboard.
     */
    private boolean keyboardOpen = true;

    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Collapses runs of whitespace into one space and strips double and single quotes
            // before the text is used as a query.
            String search = searchEdit.getText().toString().replaceAll("\\s+", " ").replace("\"", "").replace("'", "").replaceAll("-:;", "");
            // Any non-empty text shows the clear button, but a search runs only at three or more
            // trimmed characters; for example, "ab" shows the button and leaves the list
            // unchanged.
            if (search.length() > 0) {
                String updatedQuery = search.trim();
                clearSearchButton.setVisibility(View.VISIBLE);
                if(updatedQuery.trim().length()>=3) {
                    searchContacts(updatedQuery);
                }
            } else {
                clearSearchButton.setVisibility(View.GONE);
                // Empty text reloads the full company list with initial=false, so existing
                // selections are kept.
                loadContacts(false);
            }
        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard search key searches on any non-empty text, so it skips the
            // three-character minimum of the text watcher.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                    searchContacts(v.getText().toString().trim());
                } else {
                    loadContacts(false);
                }
                // Returning true consumes the action, so the default IME handling does not also
                // run.
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_members);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The company id, the current member count and a tag name come from the launching intent;
        // without extras the defaults stay empty and 0.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            companyId = b.getString("companyid");
            totalMembers = b.getInt("TotalMembers");
            tagName = b.getString("key_tag_group_tagname");
        }

        if (TextUtils.isEmpty(companyId) && TextUtils.isEmpty(tagName)) {
            finish();
        }
        // Must be set before initViews, which uses both application and context.
        application = (MyApplication) getApplicationContext();
        context = ActivityCorporateAddCollegues.this;
        initViews();
        setListeners();
        initToolbar();
        // Created before loadContacts(true), which attaches cursors and listeners to this adapter.
        adapter=new AddMembersAdapter(context,null);
        loadContacts(true);
    }

    private void initViews() {
        // Resets the app-wide card list; the floating button later fills it with this screen's
        // members just before sending.
        application.clearCardList();
        prefs = context.getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        rootLayout = (RelativeLayout) findViewById(R.id.relative_add_members);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_add_members);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        noRecordText = (TextView) findViewById(R.id.textview_add_members_no_record);
        fab = (FloatingActionButton) findViewById(R.id.fab_fragment_create_group_next);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_group_add_member);
        swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);
        searchEdit = (EditText) findViewById(R.id.edittext_add_member_search);
        searchEdit.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});
        clearSearchButton = (ImageView) findViewById(R.id.imageview_add_member_clear_search);
        voiceButton = (ImageView) findViewById(R.id.imageview_add_member_voice);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.appbar_add_members);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        // With 3 existing members the subtitle reads "3 selected"; with none it reads "0 selected"
        // and the corporate members title is set as well.
        if(totalMembers>0){
            toolbar.setSubtitle(totalMembers+" selected");
        }else{
            toolbar.setSubtitle("0 selected");
        }
        if(totalMembers==0){
            toolbar.setTitle(getString(R.string.header_corporate_members));
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Hides the keyboard before leaving so it does not stay over the previous screen.
            AppUtils.hideKeyboard(ActivityCorporateAddCollegues.this);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setListeners() {
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootLayout.getRootView().getHeight();
                // Keypad height is the root view height minus the visible window frame height.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // The keyboard is taken as open when it hides more than 100px of the root view
                if (keypadHeight > 100) {
                    keyboardOpen = true;
                } else {
                    keyboardOpen = false;
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging the list hides the keyboard so more rows are visible.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    AppUtils.hideKeyboard(ActivityCorporateAddCollegues.this);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down hides the floating button and scrolling up shows it again; dy of
                // 0 leaves it as it is.
                if (dy > 0) {
                    if(fab.isShown()) {
                        fab.hide();
                    }
                } else if (dy < 0) {
                    if (!fab.isShown()) {
                        fab.show();
                    }
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks the network before the selection check, so an offline tap shows the
                    // connection dialog even with nothing selected.
                    if (!application.isNetworkAvailable()) {
                        application.showNoConnectionDialog(context);
                        return;
                    }

                    AppUtils.hideKeyboard(ActivityCorporateAddCollegues.this);
                    if (hasSelectedMembers()) {
                        // Stores the members list on the application object before the request is
                        // sent.
                        application.setCardList(members);
                        sendJoinRequest();
                    } else {
                        AppUtils.showToast(ActivityCorporateAddCollegues.this, getString(R.string.message_enter_at_least_one_member));
                    }
                }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only clears the search text; the text watcher then reloads the
                // full list. The spinner is stopped at once because nothing is awaited.
                searchEdit.setText("");
                swipeRefresh.setRefreshing(false);
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text already triggers the watcher's reload, and the explicit
                // loadContacts below runs the same reload a second time.
                searchEdit.setText("");
                searchEdit.requestFocus();
                // Opens the keyboard only when the layout listener judged it closed, since a
                // toggle would otherwise hide an open keyboard.
                if (!keyboardOpen) {
                    AppUtils.toggleKeyboard(ActivityCorporateAddCollegues.this);
                }
                loadContacts(false);
            }
        });

        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVoiceSearch();
            }
        });

        searchEdit.addTextChangedListener(searchTextWatcher);
        searchEdit.setOnEditorActionListener(editorActionListener);
    }

    /**
     * Returns true at the first selected member and false for a null or empty list.
     */
    private boolean hasSelectedMembers() {
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).isEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        try {
            // This request code is matched in onActivityResult to read the recognised speech.
            startActivityForResult(intent, 3211);
        } catch (ActivityNotFoundException e) {
            // Devices without a speech recogniser throw here; the error is only logged and the tap
            // has no visible effect.
            Log.e("MainActivity", "Not found excpetion onKeyDown: " + e);
        }
    }

    /**
     * Queries the company's addable colleagues and shows them. Only the first call, with
     * initial=true, builds the members list. Later calls reuse it, so checkbox state is not reset.
     * The row, checkbox and mutual-friend listeners are registered again on each call.
     */
    private void loadContacts(boolean initial) {
        Cursor cursor =CorporateGroupStore.getInstance().queryAddColleagues(companyId);

        if (initial) {
            // buildMembers moves the cursor through every row; the moveToFirst below brings it
            // back to the start before the adapter gets it.
            members = buildMembers(cursor);
        }

        if (cursor != null && cursor.moveToFirst()) {
            adapter.setChildMode(true);
            adapter.setContacts(members);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.swapCursor(cursor);
            noRecordText.setVisibility(View.GONE);
        }
        recyclerView.setAdapter(adapter);
        // The hint shows the row count of the unfiltered query, for example "(12)" for 12
        // colleagues, or 0 when the query returns null.
        searchEdit.setHint(getString(R.string.hint_search_all_contacts) + " (" + (cursor != null ? cursor.getCount() : 0) + ")");

        adapter.setOnRowClickListener(new AddMembersAdapter.OnRowClickListener() {
            @Override
            public void onRowClick(int position) {
                // Handlers read the adapter's current cursor, which may be a search result, so the
                // position refers to that cursor's rows.
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);

                String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));

                // Three cases: the user's own card, compared with the parent card id saved in
                // preferences, opens as MyCards; any other card with a parent card id opens as
                // MyContacts; a contact with no parent card id opens as NativeOnly by number and
                // card id.
                if (parentCardId.equalsIgnoreCase(prefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                    startActivity(new Intent(context, ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "MyCards")
                            .putExtra("ParentCardId", parentCardId));
                } else if (!TextUtils.isEmpty(parentCardId)) {
                    startActivity(new Intent(context, ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "MyContacts")
                            .putExtra("ParentCardId", parentCardId));
                } else {
                    String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    startActivity(new Intent(context, ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "NativeOnly")
                            .putExtra("BUNDLE_KEY_NATIVE_ONLY_NUMBER", number)
                            .putExtra("CardId",cardId));

                }
            }
        });

        adapter.setOnCheckClickListener(new AddMembersAdapter.OnCheckClickListener() {
            @Override
            public void onCheckClick(int position) {
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);

                String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                String number = cursor.getString(cursor.getColumnIndex("number"));
                // Toggles every member whose stored parent card id matches this row, or, failing
                // that, whose stored number matches. Card members are matched by title and
                // phone-only members by description, the same split buildMembers uses.
                for (int i = 0; i < members.size(); i++) {
                    if (!TextUtils.isEmpty(members.get(i).getTitle()) && parentCardId.equalsIgnoreCase(members.get(i).getTitle())) {
                        if (members.get(i).isEnabled()) {
                            members.get(i).setEnabled(false);
                        } else {
                            members.get(i).setEnabled(true);
                        }
                    } else if (!TextUtils.isEmpty(members.get(i).getDescription()) && number.equalsIgnoreCase(members.get(i).getDescription())) {
                        if (members.get(i).isEnabled()) {
                            members.get(i).setEnabled(false);
                        } else {
                            members.get(i).setEnabled(true);
                        }
                    }
                }
                adapter.setContacts(members);
                // Only the tapped row is redrawn, and the subtitle adds the checked count to the
                // existing total; for example, 3 existing plus 2 checked shows "5 selected".
                adapter.notifyItemChanged(position);
                int total=totalMembers+countSelected();
                toolbar.setSubtitle(total + " selected");
            }
        });

        adapter.setOnMutualClickListener(new AddMembersAdapter.OnMutualClickListener() {
            @Override
            public void onMutualClick(int position) {
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);

                String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));

                // A card contact looks up mutual friends by parent card id, and a phone-only
                // contact by number and name with the isNumber flag set.
                if (!TextUtils.isEmpty(parentCardId)) {
                    Intent i = new Intent(context, ActivityMutualFriendsList.class);
                    i.putExtra("userparentcardid", parentCardId);
                    startActivity(i);
                } else {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));

                    Intent i = new Intent(context, ActivityMutualFriendsList.class);
                    i.putExtra("number", number);
                    i.putExtra("isNumber", true);
                    i.putExtra("name", name);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Builds one unselected entry per cursor row, in cursor order. Rows with a parent card id keep
     * it as the title; other rows keep their phone number as the description. buildJoinRequestJson
     * and the check handler rely on this split.
     */
    private ArrayList<ListingDetails> buildMembers(Cursor cursor) {
        ArrayList<ListingDetails> members = new ArrayList<>();
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            ListingDetails contact = new ListingDetails();
            if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid")))) {
                contact.setTitle(cursor.getString(cursor.getColumnIndex("parentcardid")));
            } else {
                contact.setDescription(cursor.getString(cursor.getColumnIndex("number")));
            }
            contact.setEnabled(false);
            members.add(contact);
            cursor.moveToNext();
        }

        return members;
    }

    /**
     * Counts only entries selected on this screen; the caller adds totalMembers.
     */
    private int countSelected() {
        int count = 0;

        if (members != null && !members.isEmpty()) {
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).isEnabled()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Searches in two steps. First, all contacts matching the text are found in the app database.
     * Their ids are gathered into SQL-style quoted, comma-separated lists, and those lists are
     * passed to the company store to keep only colleagues of this company. For example, matches
     * with parent card ids p1 and p2 and one phone-only match with card id c9 give "'p1','p2'" and
     * "'c9'".
     */
    private void searchContacts(String mText) {
        Cursor queryCursor = MyApplication.getDatabase().searchContacts(mText, false, getString(R.string.all_contacts));
        StringBuilder parenrcardids = new StringBuilder();
        StringBuilder cardids = new StringBuilder();
        if (queryCursor != null && queryCursor.getCount() > 0) {
            if (queryCursor.moveToFirst()) {
                for (int i = 0; i < queryCursor.getCount(); i++) {
                    if (!TextUtils.isEmpty(queryCursor.getString(queryCursor.getColumnIndex("parentcardid")))) {
                        if (parenrcardids.toString().equalsIgnoreCase("")) {
                            // The first id starts the builder without a leading comma; later ids
                            // are appended after ",'".
                            parenrcardids = new StringBuilder("'" + queryCursor.getString(queryCursor.getColumnIndex("parentcardid")) + "'");
                        } else {
                            parenrcardids.append(",'");
                            parenrcardids.append(queryCursor.getString(queryCursor.getColumnIndex("parentcardid")));
                            parenrcardids.append("'");
                        }
                    } else {
                        if (cardids.toString().equalsIgnoreCase("")) {
                            cardids = new StringBuilder("'" + queryCursor.getString(queryCursor.getColumnIndex("cardid")) + "'");
                        } else {
                            cardids.append(",'");
                            cardids.append(queryCursor.getString(queryCursor.getColumnIndex("cardid")));
                            cardids.append("'");
                        }
                    }
                    queryCursor.moveToNext();
                }
            }
        }
        if (queryCursor != null) {
            // The first cursor is needed only to build the id lists, so it is closed before the
            // second query.
            queryCursor.close();
        }
        Cursor cursor = CorporateGroupStore.getInstance().searchAddColleagues(companyId, parenrcardids.toString(), cardids.toString());
        if (cursor != null && cursor.getCount() > 0) {
            adapter.setContacts(members);
            // The replaced cursor is closed here because swapCursor hands it back to the caller.
            Cursor old = adapter.swapCursor(cursor);
            if (old != null) {
                old.close();
            }
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            // With no match the empty-state text replaces the list, and the selections in members
            // are kept.
            if (cursor != null) {
                cursor.close();
            }
            noRecordText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Produces a body such as {"companyid":"c1","parentcardids":["p1"],"numbers":["555"]} from the
     * selected members. Each array is left out when nothing of that kind is selected. On a
     * JSONException the stack trace is printed and the fields added so far are still returned.
     */
    private String buildJoinRequestJson() {
        JSONObject object = new JSONObject();
        JSONArray cardsArray = new JSONArray();
        JSONArray nativeOnlyArray = new JSONArray();

        try {
            object.put("companyid",companyId);
            for (ListingDetails member : members) {
                if (member.isEnabled()) {
                    if (!TextUtils.isEmpty(member.getTitle())) {
                        cardsArray.put(member.getTitle());
                    } else {
                        nativeOnlyArray.put(member.getDescription());
                    }
                }
            }

            if (cardsArray.length() > 0) {
                object.put("parentcardids", cardsArray);
            }

            if (nativeOnlyArray.length() > 0) {
                object.put("numbers", nativeOnlyArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    private void sendJoinRequest() {
        // Checks the network again because this may be called apart from the button handler.
        if (application.isNetworkAvailable()) {
            // The dialog cannot be dismissed by the user; only the callback closes it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_sending_request));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Device id, app id and device token come from preferences, each defaulting to an
            // empty string. The action name and the fixed version string are sent along with the
            // JSON body.
            application.getApiService().sendCorporateCardJoinMemberNotification(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "sendcorporatecardjoinmembernotification",
                    buildJoinRequestJson(), "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")).enqueue(joinCallback);
        } else {
            application.showNoConnectionDialog(context);
        }
    }

    private Callback<MessageDataOnlyResponse> joinCallback = new Callback<MessageDataOnlyResponse>() {
        @Override
        public void onResponse(Call<MessageDataOnlyResponse> call, Response<MessageDataOnlyResponse> response) {
            // The callback may arrive after the activity is gone, so it returns early when no
            // context is held.
            if (context == null) {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            MessageDataOnlyResponse res = response.body();
            // Only a successful response with a non-empty message shows a snackbar and closes the
            // screen. Any other reply just dismisses the dialog and leaves the selection in place
            // for another try.
            if (res != null && response.isSuccessful() && res.getMessageData() != null
                    && !TextUtils.isEmpty(res.getMessageData().getMessage())) {
                AppUtils.showSnackBar(ActivityCorporateAddCollegues.this, res.getMessageData().getMessage(), true);
                // Longer messages stay on screen proportionally longer
                int delay = 2000;
                if (res.getMessageData().getMessage().length() > 40) {
                    // Messages up to 40 characters wait 2000 ms; longer ones scale at 50 ms per
                    // character, for example 60 characters gives 60 * 2000 / 40 = 3000 ms.
                    delay = res.getMessageData().getMessage().length() * 2000 / 40;
                }
                AppUtils.finishActivityDelayed(context, delay);
            }
        }

        @Override
        public void onFailure(Call<MessageDataOnlyResponse> call, Throwable t) {
            // A network failure only closes the dialog; no message is shown and the screen stays
            // open.
            if (context == null) {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 3211:
                super.onActivityResult(requestCode, resultCode, data);
                // Takes the first recognised phrase. Setting it fires the text watcher, which
                // searches once it has three or more characters, and the cursor is placed at the
                // end of the inserted text.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> voiceResult = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    searchEdit.setText(voiceResult.get(0));
                    searchEdit.setSelection(voiceResult.get(0).length());
                }
                break;
        }
    }
}
