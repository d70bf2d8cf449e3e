/*
 * Lets the user pick one of the native cards to attach a phone number to, or start a new contact
 * with that number. onCreate requires the number in the "key_is_primary_number" extra and finishes
 * otherwise. initViews then sets up the list and starts LoadCardsTask, which reads the cards in
 * the background and hands the cursor to showCursor. Typing or the search key calls searchCards on
 * the main thread, and emptying the field reloads the full list. Each cursor shown is prefixed
 * with one extra row, so adapter positions run one ahead of card positions; picking a card opens
 * the contact editor and closes this screen.
 */
package com.lorraren.nativecard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.utils.SwipeFastScrollRecyclerview;
import com.lorraren.utils.AppUtils;

import java.lang.ref.WeakReference;

/**
 * Lists the native cards with a search field
 */
public class ActivityNativeCardList extends AppCompatActivity implements View.OnClickListener,
        ContactListAdapter.ItemClickListener, ContactListAdapter.NewContactListener {

    /**
     * Kept so anonymous listeners and ContextCompat calls can use the activity; it has to be set
     * before setupToolbar runs.
     */
    private ActivityNativeCardList activity;
    /**
     * Also read by the scroll listener to decide when fast scroll is allowed.
     */
    private LinearLayoutManager layoutManager;
    private SwipeFastScrollRecyclerview recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView noRecordText;
    private ProgressBar progressBar;
    private ContactListAdapter adapter;
    private Cursor cursor;
    private EditText searchEdit;
    private ImageView clearButton;
    /**
     * The phone number from the launching intent; it is passed to every contact intent this screen
     * starts.
     */
    private String primaryNumber;

    /**
     * Builds an insert-or-edit intent for a contact with only the phone number prefilled, leaving
     * the user to pick or create the contact in the contacts app.
     */
    public static Intent createPhoneInsertIntent(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        return intent;
    }

    /**
     * Same as createPhoneInsertIntent, but also prefills the contact name.
     */
    public static Intent createNamedInsertIntent(Context context, String number, String name) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nativecard_list);

        // Assigned first because setupToolbar resolves colors through this field.
        activity = this;

        /* Setup action bar */
        setupToolbar();

        /* Get intent */
        Bundle extra = getIntent().getExtras();
        // Without the primary number nothing here can work, so the screen closes at once and views
        // and listeners are never set up.
        if (extra == null || !extra.containsKey("key_is_primary_number")) {
            finish();
            return;
        }

        primaryNumber = extra.getString("key_is_primary_number");

        /* Init views */
        initViews();

        /* Bind listener */
        bindListeners();
    }

    private void setupToolbar() {

        /* Setup action bar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_native_card_list);
        toolbar.setTitle(getString(R.string.native_card_type));
        toolbar.setTitleTextColor(ContextCompat.getColor(activity, android.R.color.white));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void initViews() {

        /* find views */
        recyclerView = (SwipeFastScrollRecyclerview) findViewById(R.id.recyclerview_native_card_list);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_native_card_list);
        searchEdit = (EditText) findViewById(R.id.edittext_native_card_list_search);
        noRecordText = (TextView) findViewById(R.id.textview_native_card_list_no_record);
        progressBar = (ProgressBar) findViewById(R.id.progress_native_card_list);
        clearButton = (ImageView) findViewById(R.id.imageview_native_card_list_clear_search);

        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);

        recyclerView.setBubbleColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        recyclerView.setBubbleTextColor(ContextCompat.getColor(activity, android.R.color.white));
        recyclerView.setHandleColor(ContextCompat.getColor(activity, R.color.colorPrimary));

        // The adapter starts without rows; they appear when LoadCardsTask delivers a cursor to
        // showCursor.
        adapter = new ContactListAdapter(activity, cursor);
        adapter.setNewContactListener(this);
        recyclerView.setAdapter(adapter);

        // The load's result is delivered on the main thread only after this method returns, so the
        // click listener registered next is in place before any row is shown.
        new LoadCardsTask(this).execute();

        registerAdapterListener();
    }

    private void registerAdapterListener() {
        adapter.setItemClickListener(this);
    }

    /**
     * Swipe refresh is turned off because no refresh is handled here; the layout only serves as a
     * container.
     */
    private void bindListeners() {

        /* Disable swipe refresh */
        swipeRefresh.setEnabled(false);

        /* Add scroll listener to recyclerview */
        recyclerView.addOnScrollListener(scrollListener);

        /* Set click listener for clearing the search */
        clearButton.setOnClickListener(clickListener);

        /* editor listener */
        searchEdit.setOnEditorActionListener(editorActionListener);

        /* Set text watcher */
        searchEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem ev) {
        // The toolbar's up arrow behaves like the back key.
        if (ev.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(ev);
    }

    @Override
    public void onClick(View view) {
        // Only the new-contact container is handled; other views passed here do nothing.
        if (view.getId() == R.id.new_contact_container)
            onNewContactClick();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first result, for READ_CONTACTS, is checked before starting the same intent
        // that onNewContactClick tried; the finishing check keeps a closing screen from starting
        // it.
        switch (requestCode) {
            /* contacts permission request for adding a card */
            case 2724:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && !isFinishing()) {

                    startActivity(ActivityNativeCard.createContactIntentSimple(this,
                            false, null, primaryNumber));
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onNewContactClick() {

        // A null intent from createContactIntentSimple is treated as missing contacts permission:
        // both read and write are requested, and the flow resumes in onRequestPermissionsResult
        // under code 2724.
        if (!isFinishing()) {
            Intent intent = ActivityNativeCard.createContactIntentSimple(this, false, null, primaryNumber);

            if (intent != null) {
                startActivity(intent);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                        2724);
            }
        }
    }

    private void showCursor(Cursor cursor) {

        // A null or empty cursor leaves the old adapter data in place and only swaps the list for
        // the no-record text.
        if (cursor != null && cursor.getCount() > 0) {

            /* empty cursor for the first row */
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"rowid"});
            // The one-row cursor with rowid "1" puts an extra first row ahead of the cards, so 5
            // cards give the adapter 6 rows.
            matrixCursor.addRow(new Object[]{"1"});

            /* merge the cursors */
            MergeCursor mergeCursor = new MergeCursor(new Cursor[]{matrixCursor, cursor});

            recyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);

            // The progress bar below is hidden on both paths, since loading is over either way.
            adapter.changeCursor(mergeCursor);

        } else {

            recyclerView.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);
    }

    private void searchCards(String query) {

        // Runs the query synchronously on the main thread, unlike the initial load, and applies
        // the same one-row prefix as showCursor.
        Cursor cursor = NativeCardStore.getInstance().searchCards(query);

        /* empty cursor for the first row */
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"rowid"});
        matrixCursor.addRow(new Object[]{"1"});

        /* merge the cursors */
        MergeCursor mergeCursor = new MergeCursor(new Cursor[]{matrixCursor, cursor});

        if (cursor != null && cursor.getCount() > 0) {

            if (cursor.getCount() > 0) {
                // The cursor replaced here is closed at once because the adapter no longer uses
                // it.
                Cursor old = adapter.swapCursor(mergeCursor);
                if (old != null) {
                    old.close();
                }
            }

            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

        } else {

            // For query "abc" the message reads the first string, then "abc" in quotes, then the
            // second string; the previous results stay in the hidden list.
            String text = getString(R.string.message_no_search_found_1)
                    + " \"" + query + "\" " + getString(R.string.message_no_search_found_2);
            noRecordText.setText(text);

            noRecordText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(int position) {

        // The position comes from the merged cursor, so position 1 is the first card, not position
        // 0.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);

        // The edit intent opens the chosen contact; the number to add goes with it as an extra.
        Intent editIntent = ActivityNativeCard.createContactIntentSimple(this, true,
                cursor.getString(cursor.getColumnIndex("cardid")), primaryNumber);
        editIntent.putExtra(ContactsContract.Intents.Insert.PHONE, primaryNumber);
        startActivity(editIntent);

        // The list closes after handing off, so backing out of the editor does not return here.
        finish();
    }

    /**
     * Static with a weak reference, so a pending load does not keep a closed activity in memory.
     */
    private static class LoadCardsTask extends AsyncTask<Void, Void, Cursor> {

        private WeakReference<ActivityNativeCardList> activityRef;

        LoadCardsTask(ActivityNativeCardList activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Cursor doInBackground(Void... voids) {

            // If the activity is already gone, no query is run and null is returned.
            if (activityRef.get() != null)
                return NativeCardStore.getInstance().searchCards("");

            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            onCursorLoaded(cursor);
        }

        /**
         * Drops the result when the activity is gone or finishing, or when the cursor is null, so
         * showCursor and its progress-bar hiding are skipped.
         */
        protected void onCursorLoaded(Cursor cursor) {

            super.onPostExecute(cursor);

            if (activityRef.get() != null && cursor != null) {
                if (activityRef.get().isFinishing())
                    return;

                activityRef.get().showCursor(cursor);
            }
        }
    }

    /* Click listener for clearing the search */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Clearing the text also fires afterTextChanged, which on empty text starts a load of
            // its own in addition to the one below.
            if (v == clearButton) {

                searchEdit.setText("");

                AppUtils.hideKeyboard(activity);

                /* Load all cursors */
                new LoadCardsTask(activity).execute();
            }
        }
    };

    /* Listener for edit text search here */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Only the search key is handled; returning false for other actions lets the default
            // handling run.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                AppUtils.hideKeyboard(activity);

                // Input of only spaces counts as empty and reloads the whole list instead of
                // searching.
                if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                    searchCards(v.getText().toString().trim());
                } else {

                    /* Load all cursors */
                    new LoadCardsTask(activity).execute();
                }

                return true;
            }
            return false;
        }
    };

    /**
     * Runs a live search as the user types: the text is cleaned first, a search runs at three or
     * more characters, and an empty field reloads everything.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Runs of whitespace collapse to one space, both quote marks are dropped, and only the
            // exact sequence "-:;" is removed; for example '  "Ann"  ' becomes ' Ann ', which
            // trims to "Ann" and is long enough to search.
            String replace = searchEdit.getText().toString().replaceAll("\\s+", " ")
                    .replaceAll("\"", "").replaceAll("'", "")
                    .replaceAll("-:;", "");
            // Text of only spaces still counts here, so it shows the clear button but, trimmed to
            // nothing, starts neither a search nor a reload.
            if (replace.length() > 0) {

                String strTextToGetBusiness = replace.trim();

                clearButton.setVisibility(View.VISIBLE);

                // With one or two characters the list keeps whatever it showed before.
                if (strTextToGetBusiness.trim().length() >= 3)
                    searchCards(strTextToGetBusiness);

            } else {

                clearButton.setVisibility(View.GONE);

                /* Load all cursors */
                new LoadCardsTask(activity).execute();
            }
        }
    };

    /* Scroll listener for recyclerview here */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Fast scroll is off while the first fully visible row is position 0 or 1, the extra
            // leading row or the first card, and on once scrolled past them.
            if (layoutManager.findFirstCompletelyVisibleItemPosition() < 2) {
                ActivityNativeCardList.this.recyclerView.setFastScrollEnabled(false);
            } else {
                ActivityNativeCardList.this.recyclerView.setFastScrollEnabled(true);
            }
        }
    };
}
