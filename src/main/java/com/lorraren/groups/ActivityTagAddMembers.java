/*
 * Lists the contacts that are not yet in a tag group, lets the user check some of them, then tags
 * the checked ones locally and sends the changes to the server. loadMembers fills the list from a
 * TagManager cursor and, on first load, builds members, a parallel selection list keyed by cardid.
 * Typed or spoken searches swap in a filtered cursor but keep the same selection list. The FAB
 * starts TagMembersTask, which updates local tags in the background and writes tagDataJson.
 * onTagResult then calls submitTags, and tagCallback broadcasts the change and closes the screen.
 */
package com.lorraren.groups;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.carddetails.CardDao;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.pojo.ListingDetails;
import com.lorraren.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen state lives in fields shared by the listeners, the search path and the background task.
 * members is built once per screen and kept across searches, so checks survive filtering.
 */
public class ActivityTagAddMembers extends AppCompatActivity {

    private Context context;
    private RecyclerView contactsList;
    private SharedPreferences prefs;
    private MyApplication app;
    private TextView noRecordView;
    /**
     * One entry per contact returned when the screen opened. getTitle holds the contact's cardid
     * and isEnabled marks whether it is checked. Rows are matched to entries by cardid, not by
     * position, so the list stays usable while the adapter shows a filtered search cursor.
     */
    private ArrayList<ListingDetails> members;
    private LocalBroadcastManager broadcastManager;
    private AddMembersAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private EditText searchInput;
    private ImageView clearSearchButton;
    private ImageView voiceSearchButton;
    private FloatingActionButton fab;
    private Toolbar toolbar;
    /**
     * Count supplied by the caller; the toolbar subtitle always adds this screen's checks on top
     * of it.
     */
    private int totalMembers = 0;
    /**
     * Stays -1 only when the intent carries no extras at all, since Bundle.getInt returns 0 for a
     * missing key.
     */
    private int tagId = -1;
    private String tagName = "";
    private ProgressDialog progressDialog;
    /**
     * Request body written by TagMembersTask on its background thread and read by submitTags.
     * onPostExecute runs only after doInBackground returns, so submitTags sees the finished
     * string.
     */
    private String tagDataJson = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_members);
        Bundle acceptIntent = getIntent().getExtras();
        if (acceptIntent != null) {
            tagId = acceptIntent.getInt("key_tag_group_tagid");
            totalMembers = acceptIntent.getInt("TotalMembers");
            tagName = acceptIntent.getString("key_tag_group_tagname");
        }
        // Closes the screen when no tag id arrived but a name did. finish only schedules the
        // close, so the rest of onCreate still runs.
        if (tagId == -1 && !TextUtils.isEmpty(tagName)) {
            finish();
        }
        app = (MyApplication) getApplicationContext();
        context = this;
        initViews();
        setupListeners();
        setupToolbar();
        // The adapter starts with no cursor. loadMembers supplies one and attaches the adapter to
        // the list, so the adapter must exist before that call.
        adapter = new AddMembersAdapter(context, null);
        adapter.setDataValid(true);
        // true makes loadMembers build the members selection list; every later reload passes false
        // and keeps the existing checks.
        loadMembers(tagId, true);
    }

    private void initViews() {
        // Empties the application-wide card list, which the FAB handler later fills with members.
        app.clearCardList();
        prefs = context.getSharedPreferences(getString(R.string.pref_name), 0);
        RelativeLayout relativeAddMembers = (RelativeLayout) findViewById(R.id.relative_add_members);
        contactsList = (RecyclerView) findViewById(R.id.recyclerview_add_members);
        contactsList.setLayoutManager(new LinearLayoutManager(context));
        noRecordView = (TextView) findViewById(R.id.textview_add_members_no_record);
        RelativeLayout relativeSearchView = (RelativeLayout) findViewById(R.id.relative_search_view);
        fab = (FloatingActionButton) findViewById(R.id.fab_fragment_create_group_next);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_group_add_member);
        swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two,
                R.color.swipe_three, R.color.swipe_four);
        searchInput = (EditText) findViewById(R.id.edittext_add_member_search);
        searchInput.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});
        clearSearchButton = (ImageView) findViewById(R.id.imageview_add_member_clear_search);
        voiceSearchButton = (ImageView) findViewById(R.id.imageview_add_member_voice);
        broadcastManager = app.getBroadcastManager();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.appbar_add_members);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        // With no count passed in, the subtitle reads '0 selected' and the title names the tag in
        // title case; otherwise the layout's own title is kept.
        if (totalMembers > 0) {
            toolbar.setSubtitle(totalMembers + " selected");
        } else {
            toolbar.setSubtitle("0 selected");
        }
        if (totalMembers == 0) {
            toolbar.setTitle("Tag Members as " + AppUtils.toTitleCase(tagName));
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
        // Hides the soft keyboard before going back, so it is not left open over the previous
        // screen.
        if (id == android.R.id.home) {
            AppUtils.hideKeyboard(this);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupListeners() {
        contactsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down (positive dy) hides the FAB to uncover rows, and scrolling up
                // shows it again; a dy of zero leaves it as it is.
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
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This check only gates starting the task; submitTags checks the network again
                // before the request is sent.
                if (!app.isNetworkAvailable()) {
                    app.showNoConnectionDialog(context);
                } else {
                    AppUtils.hideKeyboard(ActivityTagAddMembers.this);
                    // Shares the current selection list with the application object before the
                    // task starts.
                    app.setCardList(members);
                    new TagMembersTask(ActivityTagAddMembers.this).execute();
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the text fires searchWatcher, whose empty branch reloads the full list.
                // The spinner is stopped at once because no network call is made.
                searchInput.setText("");
                swipeRefresh.setRefreshing(false);
            }
        });
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text triggers searchWatcher, and loadMembers then rebuilds the
                // unfiltered view. Checks are kept because fromMain is false.
                searchInput.setText("");
                noRecordView.setVisibility(View.GONE);
                loadMembers(tagId, false);
            }
        });
        voiceSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceSearch();
            }
        });
        searchInput.addTextChangedListener(searchWatcher);
        searchInput.setOnEditorActionListener(editorActionListener);
    }

    private void startVoiceSearch() {
        // Uses the web-search language model; request code 3211 ties the result back to
        // onActivityResult.
        Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        try {
            startActivityForResult(voiceIntent, 3211);
        } catch (ActivityNotFoundException activityNotFoundException) {
            // Reached on devices with no speech recognizer; the failure is only logged and the
            // button does nothing.
            Log.e("MainActivity", "Not found excpetion onKeyDown: " + activityNotFoundException);
        }
    }

    /**
     * Fetches the contacts not in the group and shows them, or shows the empty message when the
     * cursor is null or has no rows. With fromMain true, members is rebuilt from the same cursor
     * first; with false, the list is reused so checked states survive. Listeners are reattached on
     * each call and read positions from whatever cursor the adapter holds at click time.
     */
    private void loadMembers(int groupId, boolean fromMain) {
        Cursor contactCursor = TagManager.getInstance().getContactsNotInGroup(groupId);
        if (fromMain) {
            members = buildMembers(contactCursor);
        }
        // buildMembers leaves the cursor past its last row, so moveToFirst here rewinds it before
        // the adapter gets it.
        if (contactCursor != null && contactCursor.moveToFirst()) {
            adapter.setContacts(members);
            contactsList.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);
            adapter.swapCursor(contactCursor);
        } else {
            noRecordView.setText(getString(R.string.message_no_member_in_add_collegue));
            noRecordView.setVisibility(View.VISIBLE);
        }

        contactsList.setAdapter(adapter);
        // The hint shows the row count. For example, 12 contacts gives the search hint followed by
        // ' (12)', and a null cursor shows ' (0)'.
        searchInput.setHint(getString(R.string.hint_search_all_contacts) + " (" + (contactCursor != null ? contactCursor.getCount() : 0) + ")");

        adapter.setOnRowClickListener(new AddMembersAdapter.OnRowClickListener() {
            @Override
            public void onRowClick(int position) {
                // position indexes the adapter's current cursor, which may be a search result
                // rather than the full list.
                Cursor contactData = adapter.getCursor();
                contactData.moveToPosition(position);
                String parentCardId = contactData.getString(contactData.getColumnIndex("parentcardid"));
                // There are three cases. The user's own parent card id opens it as one of their
                // cards, and any other non-empty parent card id opens a contact card. An empty
                // parent card id falls back to the raw number and cardid.
                if (parentCardId.equalsIgnoreCase(prefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                    startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyCards").putExtra("ParentCardId", parentCardId));
                } else if (!TextUtils.isEmpty(parentCardId)) {
                    startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyContacts").putExtra("ParentCardId", parentCardId));
                } else {
                    String cardId = contactData.getString(contactData.getColumnIndex("cardid"));
                    String mobileNo = contactData.getString(contactData.getColumnIndex("number"));
                    startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "NativeOnly").putExtra("BUNDLE_KEY_NATIVE_ONLY_NUMBER", mobileNo).putExtra("CardId", cardId));
                }
            }
        });
        adapter.setOnCheckClickListener(new AddMembersAdapter.OnCheckClickListener() {
            @Override
            public void onCheckClick(int position) {
                Cursor contactData = adapter.getCursor();
                contactData.moveToPosition(position);

                // Flips every members entry with this cardid. The loop does not stop at the first
                // match, so duplicate cardids toggle together.
                String cardId = contactData.getString(contactData.getColumnIndex("cardid"));
                for (int i = 0; i < members.size(); i++) {
                    if (cardId.equalsIgnoreCase(members.get(i).getTitle())) {
                        if (members.get(i).isEnabled()) {
                            members.get(i).setEnabled(false);
                        } else {
                            members.get(i).setEnabled(true);
                        }
                    }
                }

                // The adapter gets the updated list before the row is redrawn, so the checkbox
                // shows the new state.
                adapter.setContacts(members);
                adapter.notifyItemChanged(position);
                // For example, 3 passed in plus 2 checked here gives '5 selected'.
                int totalSelected = totalMembers + countSelected();
                toolbar.setSubtitle(totalSelected + " selected");
            }
        });

        adapter.setOnMutualClickListener(new AddMembersAdapter.OnMutualClickListener() {
            @Override
            public void onMutualClick(int position) {
                Cursor contactData = adapter.getCursor();
                contactData.moveToPosition(position);

                String parentCardId = contactData.getString(contactData.getColumnIndex("parentcardid"));

                // Contacts with a parent card id open mutual friends by that id. Others are looked
                // up by phone number and name, flagged with isNumber.
                if (!TextUtils.isEmpty(parentCardId)) {
                    Intent goToMutualIntent = new Intent(context, ActivityMutualFriendsList.class);
                    goToMutualIntent.putExtra("userparentcardid", parentCardId);
                    startActivity(goToMutualIntent);
                } else {
                    String phoneNumber = contactData.getString(contactData.getColumnIndex("number"));
                    String phoneName = contactData.getString(contactData.getColumnIndex("name"));
                    Intent goToMutualIntent = new Intent(context, ActivityMutualFriendsList.class);
                    goToMutualIntent.putExtra("number", phoneNumber);
                    goToMutualIntent.putExtra("isNumber", true);
                    goToMutualIntent.putExtra("name", phoneName);
                    startActivity(goToMutualIntent);
                }
            }
        });
    }

    /**
     * Walks every row from the first and keeps each cardid as the title, turning a null or empty
     * cardid into an empty string. Every entry starts unchecked, and the list order follows the
     * cursor.
     */
    private ArrayList<ListingDetails> buildMembers(Cursor contactCursor) {
        ArrayList<ListingDetails> tempMember = new ArrayList<>();
        contactCursor.moveToFirst();
        for (int i = 0; i < contactCursor.getCount(); i++) {
            ListingDetails details = new ListingDetails();
            details.setTitle(!TextUtils.isEmpty(contactCursor.getString(contactCursor.getColumnIndex("cardid"))) ?
                    contactCursor.getString(contactCursor.getColumnIndex("cardid")) : "");
            details.setEnabled(false);
            tempMember.add(details);
            contactCursor.moveToNext();
        }
        return tempMember;
    }

    /**
     * Returns 0 for a null or empty list; otherwise it counts the checked entries.
     */
    private int countSelected() {
        if (members == null || members.isEmpty()) {
            return 0;
        }
        int selected = 0;
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).isEnabled())
                ++selected;
        }
        return selected;
    }

    /**
     * Searches in two steps. The database search over all contacts yields matching cardids, which
     * are joined into a quoted, comma-separated string; for example, rows a1 and b2 give
     * 'a1','b2'. That string and tagId then go to TagManager for the cursor to show. With no
     * matches, the id string stays empty.
     */
    private void searchMembers(String query) {
        Cursor array = MyApplication.getDatabase().searchContacts(query, false, getString(R.string.all_contacts));
        StringBuilder allCardIds = new StringBuilder();
        if (array != null && array.getCount() > 0 && array.moveToFirst()) {
            for (int i = 0; i < array.getCount(); i++) {
                if (i == 0) {
                    // The first id starts the string without a leading comma, and each later id
                    // appends ,'id'.
                    allCardIds = new StringBuilder("'" + array.getString(array.getColumnIndex("cardid")) + "'");
                } else {
                    allCardIds.append(",'");
                    allCardIds.append(array.getString(array.getColumnIndex("cardid")));
                    allCardIds.append("'");
                }
                array.moveToNext();
            }
        }
        // The search cursor is closed once its ids have been copied out.
        if (array != null) {
            array.close();
        }
        Cursor searchCursor = TagManager.getInstance().getContactsNotInGroupByIds(tagId, allCardIds.toString());
        if (searchCursor != null && searchCursor.getCount() > 0) {
            // members goes back to the adapter with the new cursor, so the full and filtered views
            // use the same selection list.
            adapter.setContacts(members);
            // The replaced cursor is closed here because the adapter no longer uses it.
            Cursor old = adapter.swapCursor(searchCursor);
            if (old != null) {
                old.close();
            }
            noRecordView.setVisibility(View.GONE);
            contactsList.setVisibility(View.VISIBLE);
        } else {
            // A null or empty result hides the list and shows the no-record message instead.
            noRecordView.setText(getString(R.string.message_no_record_found));
            noRecordView.setVisibility(View.VISIBLE);
            contactsList.setVisibility(View.GONE);
        }
    }

    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Collapses runs of whitespace to a single space and strips double and single quotes
            // before the text is used as a query.
            String query = searchInput.getText().toString()
                    .replaceAll("\\s+", " ")
                    .replaceAll("\"", "")
                    .replaceAll("'", "")
                    .replaceAll("-:;", "");
            // Any non-empty text shows the clear button, but a search runs only once the trimmed
            // query has at least 3 characters. For example, 'jo' waits and 'joe' searches. Empty
            // text reloads the full list.
            if (query.length() > 0) {
                String finalQuery = query.trim();
                clearSearchButton.setVisibility(View.VISIBLE);
                if (finalQuery.trim().length() >= 3) {
                    searchMembers(finalQuery);
                }
            } else {
                clearSearchButton.setVisibility(View.GONE);
                loadMembers(tagId, false);
            }
        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            // The search key runs a search at any length, unlike the watcher's 3-character
            // minimum, and hides the keyboard; blank text reloads the full list instead. Only the
            // search action is consumed by returning true.
            if (id == EditorInfo.IME_ACTION_SEARCH) {
                if (!TextUtils.isEmpty(textView.getText().toString().trim())) {
                    searchMembers(textView.getText().toString().trim());
                    AppUtils.hideKeyboard(ActivityTagAddMembers.this);
                } else {
                    loadMembers(tagId, false);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * A static class that holds the activity only through a weak reference, so a pending task does
     * not keep a closed activity from being collected. Each step gives up when the reference is
     * cleared.
     */
    public static class TagMembersTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<ActivityTagAddMembers> activityRef;
        /**
         * Set on the background thread when any entry is checked. onPostExecute reads it to choose
         * between sending the request and showing the nothing-selected message.
         */
        boolean anyTagged = false;

        TagMembersTask(ActivityTagAddMembers context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityTagAddMembers sourceActivity = activityRef.get();
            if (activityRef.get() == null) return null;
            JSONObject jsonRequestData = new JSONObject();
            JSONArray jArray = new JSONArray();

            // Only checked entries are processed. resolveNativeCard must return exactly two
            // values, a flag in [0] and the card id in [1]; otherwise the entry is skipped.
            for (int i = 0; i < sourceActivity.members.size(); i++) {
                if (sourceActivity.members.get(i).isEnabled()) {
                    anyTagged = true;
                    String[] cardInfo = TagManager.getInstance().resolveNativeCard(sourceActivity.members.get(i).getTitle());
                    if (cardInfo != null && cardInfo.length == 2) {
                        String cardId = cardInfo[1];
                        String allTags = TagManager.getInstance().getCardTags(cardId);
                        List<String> aryList = new ArrayList<>();
                        // Existing tags come back as one comma-separated string, and this tag is
                        // appended only if it is absent. A card with no tags gets a list holding
                        // just this tag. Local tags are saved only when the list changed.
                        if (!TextUtils.isEmpty(allTags)) {
                            Collections.addAll(aryList, allTags.split(","));
                            if (!aryList.contains(sourceActivity.tagName)) {
                                aryList.add(sourceActivity.tagName);
                                TagManager.getInstance().updateCardTags(cardId, aryList);
                            }
                        } else {
                            aryList.add(sourceActivity.tagName);
                            TagManager.getInstance().updateCardTags(cardId, aryList);
                        }
                        // A flag of 'true' records the tag locally with no parent card id and adds
                        // nothing to the request. Any other flag adds the card's full tag list to
                        // the request array and records the tag with the card's parent card id.
                        if (cardInfo[0].equalsIgnoreCase("true")) {
                            TagManager.getInstance().addTag(sourceActivity.tagName, cardId, "", false);
                        } else {
                            JSONObject jsonRequest = new JSONObject();
                            try {
                                jsonRequest.put("cardid", cardId);
                                JSONArray tagArray = new JSONArray();
                                for (String tag : aryList) {
                                    tagArray.put(tag);
                                }
                                jsonRequest.put("tags", tagArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String parentCardId = CardDao.getInstance().getParentCardId(cardId);
                            TagManager.getInstance().addTag(sourceActivity.tagName, cardId, parentCardId, false);
                            jArray.put(jsonRequest);
                        }
                    }
                }
            }

            try {
                // The body has the form {"tagdata":[{"cardid":...,"tags":[...]}]}. If every
                // checked card took the 'true' path, the array is empty, but anyTagged is still
                // true, so a request is still sent.
                jsonRequestData.put("tagdata", jArray);
                sourceActivity.tagDataJson = jsonRequestData.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ActivityTagAddMembers sourceActivity = activityRef.get();
            // Runs on the main thread before the background work starts. The dialog is dismissed
            // later in onTagResult or tagCallback.
            if (activityRef.get() != null) {
                sourceActivity.showProgressDialog();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityTagAddMembers sourceActivity = activityRef.get();
            if (activityRef.get() != null) {
                sourceActivity.onTagResult(anyTagged);
            }
        }
    }

    /**
     * Sends the JSON built by the task, together with the device id, app id and token read from
     * preferences. A missing preference is sent as an empty string, and the outcome arrives in
     * tagCallback.
     */
    private void submitTags() {
        if (!app.isNetworkAvailable()) {
            app.showNoConnectionDialog(context);
        } else {
            app.getApiService().setMultipleCardContactTags(prefs.getString(context.getString(R.string.pref_device_id), ""),
                    prefs.getString(context.getString(R.string.pref_device_app_id), ""),
                    "setmultiplecardcontacttags",
                    tagDataJson,
                    "1.0.6",
                    prefs.getString(context.getString(R.string.pref_device_token), ""))
                    .enqueue(tagCallback);
        }
    }

    private void showProgressDialog() {
        // Cannot be cancelled by back or by an outside touch, so the user waits for the result.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.message_tagging_selected_user));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void onTagResult(boolean anyTagged) {
        // With nothing checked, the dialog is dismissed, the user is told, and no request is made.
        if (!anyTagged) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            AppUtils.showSnackBar(this, context.getString(R.string.message_tagging_no_member_selected), true);
        } else {
            submitTags();
        }
    }

    private Callback<Object> tagCallback = new Callback<Object>() {
        @Override
        public void onResponse(Call<Object> call, Response<Object> response) {
            if (context == null) return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Only a successful response with a body sends both broadcasts and closes the screen.
            // Any other response just dismisses the dialog and leaves the screen open.
            if (response.body() != null && response.isSuccessful()) {
                broadcastManager.sendBroadcast(new Intent(getString(R.string.broadcastTagAddMemberDone)));
                broadcastManager.sendBroadcast(new Intent(getString(R.string.broadcastNewMembersAddedInExistingGroup)));
                finish();
            }
        }

        @Override
        public void onFailure(Call<Object> call, Throwable t) {
            if (context == null) return;
            // A failed call closes the screen without broadcasting, so no listener is told of a
            // change.
            finish();
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3211 matches the request code from startVoiceSearch. The top recognition result becomes
        // the search text, which fires searchWatcher, and the cursor is moved to its end.
        if (requestCode == 3211) {
            if (resultCode == RESULT_OK && null != data) {
                ArrayList<String> textMatch = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String voiceValue = textMatch.get(0);
                searchInput.setText(voiceValue);
                searchInput.setSelection(voiceValue.length());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
