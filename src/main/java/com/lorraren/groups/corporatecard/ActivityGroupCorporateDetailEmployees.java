/*
 * Shows the employees of one office, or the current or former employees of a whole company, read
 * from CorporateGroupStore, and lets the user act on each row. Intent extras choose one of three
 * store queries. Two AsyncTasks run that query off the main thread and hand the cursor to
 * showEmployees, which swaps it into the adapter. In the office view, an empty cache or a swipe
 * starts a paged server fetch that rewrites the office's rows and reloads the list after each
 * page. Local broadcasts reload the list or close the screen, and removing a member calls the
 * server before updating the store.
 */
package com.lorraren.groups.corporatecard;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.CardResponse;
import com.lorraren.search.ActivitySearch;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.DialogHelper;
import com.lorraren.utils.Logger;
import com.lorraren.utils.SwipeFastScrollRecyclerview;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The adapter reports row actions through EmployeeActionListener with a position into its own
 * cursor. The position -1 means the number is private and -2 means the messaging app is missing,
 * so handlers check these before moving the cursor.
 */
public class ActivityGroupCorporateDetailEmployees extends AppCompatActivity implements EmployeesAdapter.EmployeeActionListener {
    private Context context;
    private MyApplication app;
    private SharedPreferences prefs;
    private EmployeesAdapter adapter;
    /**
     * Worked out once in onCreate. It is passed to the adapter's constructor and again to
     * setDataValid each time a non-empty cursor is shown.
     */
    boolean isAdmin;
    /**
     * Chosen from the extras. If both are true, loadCursor follows allEmployees, but the toolbar
     * title, hints, search launch and removal wording follow allXEmployees. If neither is true,
     * the screen lists the members of the office in officeId.
     */
    private boolean allEmployees,
            allXEmployees;
    private SwipeFastScrollRecyclerview recyclerView;
    private TextView noRecordText;
    private EditText searchEdit;
    private ImageView clearSearchButton,
            voiceSearchButton;
    /**
     * Both stay null when the intent has no extras bundle, and are "" when a key is missing. The
     * isEmpty checks below treat null and "" the same way.
     */
    private String companyId,
            officeId;

    /**
     * Keeps the number across the asynchronous permission dialog, so onRequestPermissionsResult
     * can call or dial it once the user answers.
     */
    private String pendingPhoneNumberValue = "";
    private int pendingPageValue = 1;

    /**
     * A new dialog is created for each removal. Only removeMemberCallback dismisses it, in both
     * its success and failure paths.
     */
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout refreshLayout;
    private LocalBroadcastManager broadcastManager;
    /**
     * The server page to fetch next. refreshEmployees resets it to 1, and it goes up by one after
     * each non-empty page. While it is 1, the office's cached members are deleted before that
     * page's data is stored.
     */
    private int pageNumber = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: context must be set before initViews builds the layout manager, and
        // readIntentExtras must run before initListeners, which reads officeId. The adapter must
        // exist before its listener is set and before EmployeeLoadTask delivers a cursor to it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_corporate_detail_employees);
        app = ((MyApplication) getApplicationContext());
        context = this;
        initViews();
        readIntentExtras();
        initToolbar();
        initListeners();
        // prefs is assigned after the listeners are installed. This works because the listeners
        // only read it when the user triggers them later.
        prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        isAdmin = CorporateGroupStore.getInstance().isCompanyAdmin(context, companyId);
        String companyName = CorporateGroupStore.getInstance().getCompanyName(companyId, officeId);
        String companyPicture = CorporateGroupStore.getInstance().getCompanyPicture(companyId, officeId);
        adapter = new EmployeesAdapter(context, isAdmin, companyName, companyPicture);
        recyclerView.setAdapter(adapter);

        setAdapterListener();
        // The first load uses EmployeeLoadTask, which may start a server fetch if the office has
        // nothing cached yet.
        new EmployeeLoadTask().execute();
    }

    /**
     * Uses EmployeeReloadTask, which only shows what the store holds. Because of this, calling it
     * after a fetch or a removal can never start another fetch.
     */
    private void loadEmployees() {
        new EmployeeReloadTask().execute();
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            companyId = bundle.getString("companyid", "");
            officeId = bundle.getString("officeid", "");
            allEmployees = bundle.getBoolean("all_employees", false);
            allXEmployees = bundle.getBoolean("all_x_employees", false);
        }
    }

    private void setAdapterListener() {
        adapter.setListener(this);
    }

    /**
     * For a non-empty cursor, the search hint shows the count. For example, 12 rows gives the
     * employees label followed by " (12)". A null or empty cursor is never swapped in: the list is
     * hidden, so the adapter keeps its previous cursor behind it, and the hint ends in " (0)".
     */
    private void showEmployees(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            // The flag is set before the swap, so the rows bound from the new cursor use the
            // current admin state.
            adapter.setDataValid(isAdmin);
            adapter.swapCursor(cursor);
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            String text = allXEmployees ? getResources().getString(R.string.text_x_employee) + " (" + cursor.getCount() + ")" : getResources().getString(R.string.text_employees) + " (" + cursor.getCount() + ")";
            searchEdit.setHint(text);
        } else {
            recyclerView.setVisibility(View.GONE);
            noRecordText.setText(getString(R.string.no_employees_found));
            noRecordText.setVisibility(View.VISIBLE);
            String text = allXEmployees ? getResources().getString(R.string.text_x_employee) + " (0)" : getResources().getString(R.string.text_employees) + " (0)";
            searchEdit.setHint(text);
        }

    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh_group_detail);
        refreshLayout.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);
        recyclerView = (SwipeFastScrollRecyclerview) findViewById(R.id.recyclerview_group_detail);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);

        noRecordText = (TextView) findViewById(R.id.textview_group_no_record);
        RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.relative_group_search);
        searchEdit = (EditText) findViewById(R.id.edittext_group_detail_search);
        // The field cannot take focus, so tapping it runs the click listener below instead of
        // opening the keyboard.
        searchEdit.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});
        searchEdit.setFocusable(false);


        // Search happens on a separate screen. In the ex-employee view only the company is passed,
        // with the last flag set to true. In the other views a null or empty companyId is sent as
        // "" together with officeId.
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!allXEmployees) {
                    if(!TextUtils.isEmpty(companyId)) {
                        ActivitySearch.launchCorporate(ActivityGroupCorporateDetailEmployees.this, view, companyId, officeId, false, false);
                    }else{
                        ActivitySearch.launchCorporate(ActivityGroupCorporateDetailEmployees.this, view, "", officeId, false, false);
                    }
                } else {
                    ActivitySearch.launchCorporate(ActivityGroupCorporateDetailEmployees.this, view, companyId, "", false, true);
                }

            }
        });

        clearSearchButton = (ImageView) findViewById(R.id.imageview_group_detail_clear_search);
        voiceSearchButton = (ImageView) findViewById(R.id.imageview_group_detail_voice);
        // All three receivers are registered here and removed in onDestroy. reloadReceiver listens
        // for two actions, and the single unregisterReceiver call drops both filters.
        broadcastManager = app.getBroadcastManager();

        broadcastManager.registerReceiver(reloadReceiver, new IntentFilter(getString(R.string.broadcastAddRemoveCorporateMember)));
        broadcastManager.registerReceiver(finishReceiver, new IntentFilter(getString(R.string.broadcastSelfRemoveCorporateMember)));
        broadcastManager.registerReceiver(reloadReceiver, new IntentFilter(getString(R.string.broadcastOfficeAddCorporateMember)));
        broadcastManager.registerReceiver(blockReceiver, new IntentFilter(getString(R.string.broadcastBlockUnBlock)));
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_employee_directory_employee);
        // The title follows allXEmployees only, so an allEmployees screen also shows the employees
        // label.
        toolbar.setTitle(getString(allXEmployees ? R.string.text_x_employee : R.string.text_employees));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden before leaving, so it does not stay open over the
                // previous screen.
                AppUtils.hideKeyboard(this);
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initListeners() {
        // Pull-to-refresh is only available with an office id, because the server fetch asks for
        // cards by office. refreshEmployees falls back to a local reload when officeId is empty.
        if (TextUtils.isEmpty(officeId)) {
            refreshLayout.setEnabled(false);
        } else {
            refreshLayout.setEnabled(true);
        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (app.isNetworkAvailable()) {
                    // The search text is cleared before the list is refreshed.
                    searchEdit.setText("");
                    refreshEmployees();
                } else {
                    // The swipe has already started the spinner, so it must be stopped here when
                    // there is no connection.
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                    app.showNoConnectionDialog(context);
                }
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.setText("");
            }
        });

        voiceSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVoiceSearch();
            }
        });
    }

    private void startVoiceSearch() {
        // The web-search language model is used, and 3211 is the request code that
        // onActivityResult matches.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        try {
            startActivityForResult(intent, 3211);
        } catch (android.content.ActivityNotFoundException e) {
            // This exception is thrown when no app can handle speech recognition. It is only
            // logged, so the tap does nothing.
            Log.e("MainActivity", "Not found excpetion onKeyDown: " + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with data for this request code is used. The first entry in
        // EXTRA_RESULTS is taken as the spoken query and written into the search field.
        if (requestCode == 3211 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String speechSearch = thingsYouSaid.get(0);
            searchEdit.setText(speechSearch);

        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {
        // These calls pair with the registrations in initViews. Without them, broadcasts would
        // still reach a destroyed activity.
        broadcastManager.unregisterReceiver(finishReceiver);
        broadcastManager.unregisterReceiver(reloadReceiver);
        broadcastManager.unregisterReceiver(blockReceiver);
        super.onDestroy();
    }

    private void callEmployee(String number) {
        // From API 23, calling needs a runtime permission. On older versions the permission is
        // granted at install, so the number is called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCallPermission(number);
        } else {
            AppUtils.callNumber(context, number);
        }
    }

    /**
     * Requests the call permissions; if they were asked for before and the rationale
     * is not to be shown, an AlertDialog leads the user to the app settings.
     */
    private void requestCallPermission(String pendingCallNumber) {
        // The number is stored before anything else, so the result callback can use it even when
        // the request goes out.
        pendingPhoneNumberValue = pendingCallNumber;
        // The permissions are requested when any of the three is missing. Only with all of them
        // granted is the number called directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            //Request call permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE},
                    111);

            // This check runs right after the request is sent. It returns false both the first
            // time and after the user has chosen never to be asked again. The stored preference
            // tells these apart: on the first pass it is false, so no dialog appears and the flag
            // is set. On later passes with no rationale, the dialog sends the user to settings.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                if (prefs.getBoolean(getString(R.string.pref_permission_call), false)) {
                    //Tell the user the permission is not granted and open the app settings
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.message_permission_not_granted);
                    builder.setMessage(R.string.message_permission_not_granted_message);
                    builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens the system settings page for this app, using a "package:" URI
                            // built from the app's own package name.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            dialogInterface.cancel();
                        }
                    });
                    builder.show();
                }
                prefs.edit().putBoolean(getString(R.string.pref_permission_call), true).apply();
            }
        } else {
            //Call number
            AppUtils.callNumber(context, pendingCallNumber);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 111 matches the request code used in requestCallPermission. Only the first result is
        // checked, which is CALL_PHONE because it comes first in the requested array. A denial or
        // a cancelled request with empty arrays falls back to opening the dialer with the stored
        // number.
        if (requestCode == 111) {
            // Request for call permission.
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Make the call.
                AppUtils.callNumber(context, pendingPhoneNumberValue);
            } else {
                AppUtils.dialNumber(context, pendingPhoneNumberValue);
            }
        }
    }

    /**
     * Opens the user's own card in the "MyCards" mode. It does nothing when no parent card id has
     * been saved in preferences.
     */
    private void openParentCard() {
        String parentCardId = prefs.getString(getResources().getString(R.string.prefParentCardId), "");
        if (!TextUtils.isEmpty(parentCardId)) {
            startActivity(new Intent(context, ActivityCardDetail.class)
                    .putExtra("FromFragmentToDetail", "MyCards").putExtra("ParentCardId", parentCardId));
        }
    }


    /**
     * Rows without a parent card id are ignored. The id is compared with the user's own id
     * ignoring case: a match opens the user's own card, and any other id opens that contact's card
     * in "MyContacts" mode.
     */
    @Override
    public void onRowClick(int position) {
        AppUtils.hideKeyboard((Activity) context);
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));

        if (!TextUtils.isEmpty(parentCardId)) {
            if (parentCardId.equalsIgnoreCase(prefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                openParentCard();
            } else {
                startActivity(new Intent(context, ActivityCardDetail.class)
                        .putExtra("FromFragmentToDetail", "MyContacts").putExtra("ParentCardId", parentCardId));
            }
        }
    }

    /**
     * Chooses which number to call. If the row has a nativeName, only "number" is used. Otherwise
     * "callingnumber" is tried first and "number" after it. Each time a number is found, the card
     * ids are saved right after the call is requested, even if the call is still waiting on the
     * permission dialog.
     */
    @Override
    public void onCallClick(int position) {
        AppUtils.hideKeyboard((Activity) context);
        Cursor cursor = adapter.getCursor();
        if (position == -1) {
            app.showNumberPrivateMessage(context);
        } else {
            cursor.moveToPosition(position);
            String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
            String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
            if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
                String number = cursor.getString(cursor.getColumnIndex("number"));
                if (!TextUtils.isEmpty(number)) {
                    callEmployee(number);
                    AppUtils.saveCallCardIds(context, cardId, parentCardId);
                } else {
                    app.showNumberPrivateMessage(context);
                }
            } else {
                String oneTimeNumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
                if (!TextUtils.isEmpty(oneTimeNumber)) {
                    callEmployee(oneTimeNumber);
                    AppUtils.saveCallCardIds(context, cardId, parentCardId);
                } else {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    if (!TextUtils.isEmpty(number)) {
                        callEmployee(number);
                        AppUtils.saveCallCardIds(context, cardId, parentCardId);
                    } else {
                        app.showNumberPrivateMessage(context);
                    }
                }
            }
        }
    }

    /**
     * Opens an SMS to "callingnumber", or to "number" if that is empty, with an empty body. The
     * private-number message is shown when neither is present or the adapter passes -1.
     */
    @Override
    public void onMessageClick(int position) {
        AppUtils.hideKeyboard((Activity) context);
        Cursor cursor = adapter.getCursor();
        if (position == -1) {
            app.showNumberPrivateMessage(context);
        } else {
            cursor.moveToPosition(position);
            String oneTimeNumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
            if (!TextUtils.isEmpty(oneTimeNumber)) {
                AppUtils.sendSms(context, oneTimeNumber, "");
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

    /**
     * Uses the same number order as onMessageClick and passes the messaging app's package name as
     * a fixed string. A position of -2 shows the install prompt instead.
     */
    @Override
    public void onWhatsappClick(int position) {
        AppUtils.hideKeyboard((Activity) context);
        Cursor cursor = adapter.getCursor();
        if (position == -1) {
            app.showNumberPrivateMessage(context);
        } else if (position == -2) {
            app.showInstallWhatsAppMessage(context);
        } else {
            cursor.moveToPosition(position);
            String oneTimeNumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
            if (!TextUtils.isEmpty(oneTimeNumber)) {
                AppUtils.messageViaWhatsApp(context, oneTimeNumber, "com.whatsapp");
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
     * Has no negative-position check, so the adapter must pass a real row. It opens an email to
     * the row's address with an empty subject and body, or shows the private-email message when
     * the address is empty.
     */
    @Override
    public void onInviteClick(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String email = cursor.getString(cursor.getColumnIndex("email"));
        if (!TextUtils.isEmpty(email)) {
            AppUtils.sendEmail(context, new String[]{email}, "", "");
        } else {
            app.showPrivateEmailMessage(context);
        }
    }

    /**
     * The id sent to the server comes from the "cardidmember" column, and the name in the
     * confirmation text comes from "firstname". Rows without a member card id are ignored, and the
     * network is checked before the dialog is shown.
     */
    @Override
    public void onDeleteClick(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        cursor.getString(cursor.getColumnIndex("cardid"));
        String cardId = cursor.getString(cursor.getColumnIndex("cardidmember"));
        String name = cursor.getString(cursor.getColumnIndex("firstname"));
        if (!TextUtils.isEmpty(cardId)) {
            if (app.isNetworkAvailable()) {
                confirmRemoveEmployee(cardId, name);
            } else {
                app.showNoConnectionDialog(context);
            }
        }
    }

    /**
     * Opens the mutual friends list. The parent card id is used when present. Otherwise the list
     * is opened by number, with the row's name, or the number itself when the name is empty,
     * passed for display. Nothing happens when both the id and the number are empty.
     */
    @Override
    public void onMutualClick(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        Log.e("123", "" + name);
        if (!TextUtils.isEmpty(parentCardId)) {
            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
            intent.putExtra("userparentcardid", parentCardId);
            startActivity(intent);
        } else if (!TextUtils.isEmpty(number)) {
            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
            intent.putExtra("number", number);
            intent.putExtra("isNumber", true);
            if (!TextUtils.isEmpty(name)) {
                intent.putExtra("name", name);
            } else {
                intent.putExtra("name", number);
            }
            startActivity(intent);
        }
    }

    /**
     * The contact is added 300 ms after the tap. The cursor is read when the runnable runs, so it
     * uses whatever cursor the adapter holds at that moment.
     */
    @Override
    public void onAddContactClick(final int position) {
        Log.e("onAddToCallClickLis", "****** position : " + position);
        if (position == -1) {
            app.showNumberPrivateMessage(context);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e("onAddToCallClickLis", "Handler ****** " + position);

                    AppUtils.addContactFromCursor(context, adapter.getCursor(), position);

                }
            }, 300);
        }

    }

    private void confirmRemoveEmployee(final String cardId, String employeeName) {
        // The wording and the server action go together. The ex-employee list offers "remove
        // member" and sends "deletecorporatecard". The other lists offer "mark as ex-employee" and
        // send "makexemployee".
        AppUtils.showDialog(this, allXEmployees ? context.getString(R.string.message_title_confirm_removeMember) : context.getString(R.string.message_title_mark_as_ex_employee),
                allXEmployees ? getString(R.string.message_confirm_removeMember, employeeName) : getString(R.string.message_confirm_mark_as_ex_employee, employeeName),
                true, false, "No", "Yes", new DialogHelper.DialogCallback() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                },
                new DialogHelper.ButtonClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        // The network is checked again because time may have passed while the
                        // dialog was open. The progress dialog cannot be cancelled, so it blocks
                        // the screen until removeMemberCallback dismisses it.
                        if (app.isNetworkAvailable()) {
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage(getString(R.string.message_removing_members_from_group));
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                            app.getApiService().removeMemberFromCorporateGroup(
                                    prefs.getString(getString(R.string.pref_device_id), ""),
                                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                                    allXEmployees ? "deletecorporatecard" : "makexemployee", buildCardIdJson(cardId),
                                    "1.0.6",
                                    prefs.getString(getString(R.string.pref_device_token), "")).
                                    enqueue(removeMemberCallback);
                        } else {
                            app.showNoConnectionDialog(context);
                        }
                        dialog.dismiss();
                    }
                },
                null);

    }

    /**
     * Wraps the id in a one-key JSON body, so card id "42" becomes {"cardid":"42"}. If put throws,
     * the stack trace is printed and "{}" is returned.
     */
    private String buildCardIdJson(String cardId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cardid", cardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    //region ************************************ Receivers & Retrofit Callback ******************************************

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (context == null) return;
            finish();
        }
    };

    /**
     * Uses EmployeeLoadTask, so in the office view an empty cache after the change also starts a
     * server fetch.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (context == null) return;
            new EmployeeLoadTask().execute();
        }
    };

    /**
     * After a block or unblock, the list is only reloaded from the store, with no server fetch.
     */
    private final BroadcastReceiver blockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (context == null) return;
            new EmployeeReloadTask().execute();
        }
    };

    /**
     * The progress dialog is dismissed first in every outcome. Store changes happen only when the
     * HTTP call succeeded, the body is present and resultFlag is "1". An HTTP error or a missing
     * body shows nothing beyond the dismissal.
     */
    private final Callback<CardResponse> removeMemberCallback = new Callback<CardResponse>() {
        @Override
        public void onResponse(Call<CardResponse> call, Response<CardResponse> response) {

            if (context == null) return;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            CardResponse cardResponse = response.body();

            if (response.isSuccessful() && cardResponse != null) {
                if (!TextUtils.isEmpty(cardResponse.getResultFlag()) && cardResponse.getResultFlag().equals("1")) {
                    CardResponse.CardData cardData = cardResponse.getMessageData();
                    if (cardData != null) {
                        // The ids come from the server's reply, not from the tapped row. The store
                        // is only updated when a card id comes back, and company counts are
                        // recalculated in any case once message data is present.
                        String cardId = cardData.getCardId(),
                                parentCardId = cardData.getParentCardId();
                        if (!TextUtils.isEmpty(cardId)) {
                            onEmployeeRemoved(parentCardId, cardId);
                        }
                        String message = cardData.getMessage();
                        if (!TextUtils.isEmpty(message)) {
                            AppUtils.showSnackBar(ActivityGroupCorporateDetailEmployees.this, message);
                        }

                        CorporateGroupStore.getInstance().updateCompanyCounts(companyId);
                    }
                } else {
                    // When resultFlag is not "1", only the server's message is shown, and the
                    // store is left unchanged.
                    if (cardResponse.getMessageData() != null) {
                        if (!TextUtils.isEmpty(cardResponse.getMessageData().getMessage())) {
                            AppUtils.showSnackBar(ActivityGroupCorporateDetailEmployees.this, cardResponse.getMessageData().getMessage());
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<CardResponse> call, Throwable t) {

            // A network failure only closes the progress dialog and shows no message, so the list
            // stays as it was.
            if (context == null) return;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * In the ex-employee list the member row is deleted. In the other lists the card is marked in
     * history, which moves it into the ex-employee query. The list is then reloaded from the
     * store, and other screens are notified through a broadcast that this activity does not listen
     * to.
     */
    private void onEmployeeRemoved(String parentCardId, String cardId) {
        if (allXEmployees) {
            CorporateGroupStore.getInstance().deleteGroupMember(officeId, companyId, parentCardId);
        } else {
            CorporateGroupStore.getInstance().markCardHistory(cardId, parentCardId, companyId, officeId);
        }
        loadEmployees();

        Intent intent = new Intent(getString(R.string.broadcastMemberRemovedFromGroup));
        ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
    }

    //endregion

    private class EmployeeLoadTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return loadCursor(params);
        }

        /**
         * Chooses the store query. allEmployees asks for members by history with true,
         * allXEmployees asks with false, and otherwise the members of officeId are returned.
         */
        protected Cursor loadCursor(Void... params) {
            if (allEmployees) {
                return CorporateGroupStore.getInstance().getCompanyMembersByHistory(true, companyId);
            } else {
                if (allXEmployees)
                    return CorporateGroupStore.getInstance().getCompanyMembersByHistory(false, companyId);

                return CorporateGroupStore.getInstance().getGroupMembers(officeId);
            }
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            onCursorLoaded(cursor);
        }

        /**
         * Only the office view fetches from the server, and only when the cached cursor is null or
         * empty. The company-wide views just show what the store returns.
         */
        protected void onCursorLoaded(Cursor cursor) {
            super.onPostExecute(cursor);
            if (!allEmployees && !allXEmployees) {
                showEmployees(cursor);
                // Nothing cached for this office yet: fetch it from the server
                if (cursor == null) {
                    refreshEmployees();
                } else if (cursor.getCount() <= 0) {
                    refreshEmployees();
                }
            } else {
                showEmployees(cursor);
            }
        }
    }

    /**
     * Runs the same query as EmployeeLoadTask but always just shows the result. It is used after
     * fetches, removals and block changes, so it never starts a fetch.
     */
    private class EmployeeReloadTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            return loadCursor(params);
        }

        protected Cursor loadCursor(Void... params) {
            if (allEmployees) {
                return CorporateGroupStore.getInstance().getCompanyMembersByHistory(true, companyId);
            } else {
                if (allXEmployees)
                    return CorporateGroupStore.getInstance().getCompanyMembersByHistory(false, companyId);

                return CorporateGroupStore.getInstance().getGroupMembers(officeId);
            }
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            onCursorLoaded(cursor);
        }

        protected void onCursorLoaded(Cursor cursor) {
            super.onPostExecute(cursor);
            showEmployees(cursor);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * The page is reset to 1 so the first reply clears the office's cached members before storing
     * new ones. Without an office id there is nothing to fetch, so the list is only reloaded from
     * the store.
     */
    private void refreshEmployees() {
        if (context == null) return;
        pageNumber = 1;
        if (!TextUtils.isEmpty(officeId)) {
            loadCorporateCards(officeId);
        }else{
            loadEmployees();
        }
    }

    /**
     * Fetches one page of the office's cards. Each non-empty page starts a request for the next
     * one, and the chain ends when the server returns no cards. For example, 230 members with a
     * page size of 100 gives pages of 100, 100, 30 and then 0, so four requests are made, and the
     * fourth stops the spinner.
     */
    private void loadCorporateCards(final String officeId) {
        if (app.isNetworkAvailable()) {
            AppUtils.hideKeyboard((Activity) context);
            Call<CardListResponse2> call = app.getApiService().getCorporateCardsByOfficeID(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getcorporatecardsbyofficesorcompanies", buildOfficeJson(officeId), "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""));
            call.enqueue(new Callback<CardListResponse2>() {
                @Override
                public void onResponse(Call<CardListResponse2> call, Response<CardListResponse2> response) {
                    if (context == null) return;
                    final CardListResponse2 listResponse = response.body();
                    if (response.isSuccessful() && listResponse != null) {
                        if (listResponse.getMessageData() != null && listResponse.getMessageData().getCards() != null && listResponse.getMessageData().getCards().size() > 0) {
                            // The old rows are deleted only on the first page, so the later pages
                            // add to the fresh data instead of erasing it.
                            if (pageNumber == 1) {
                                CorporateGroupStore.getInstance().deleteMembersOfGroup(officeId);
                            }
                            // Store the page off the main thread, then load the next page
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < listResponse.getMessageData().getCards().size(); i++) {
                                        cacheEmployee(listResponse.getMessageData().getCards().get(i));
                                        cacheEmployeeRecord(listResponse.getMessageData().getCards().get(i));
                                    }

                                    // This local shadows the field, so the counts are updated for
                                    // the company the store links to this office.
                                    String companyId = CorporateGroupStore.getInstance().getCompanyIdByOffice(officeId);
                                    CorporateGroupStore.getInstance().updateCompanyCounts(companyId);

                                    // Once the activity is finishing, the UI step is skipped,
                                    // which also stops the chain of page requests.
                                    if (!isFinishing()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listResponse.getMessageData().getCards().size() > 0) {
                                                    // The page is increased before the call because
                                                    // buildOfficeJson reads pageNumber when the next
                                                    // request is built. The reload that follows shows
                                                    // the rows stored so far while later pages load.
                                                    pageNumber++;
                                                    loadCorporateCards(officeId);
                                                }
                                                loadEmployees();
                                                refreshLayout.setRefreshing(false);
                                            }
                                        });
                                    }
                                }
                            }).start();
                        } else {
                            // An empty first page still clears the cache, so an office with no
                            // members ends up with an empty list instead of old rows.
                            if (pageNumber == 1) {
                                CorporateGroupStore.getInstance().deleteMembersOfGroup(officeId);
                            }
                            loadEmployees();
                            refreshLayout.setRefreshing(false);
                        }
                    } else {
                        // An HTTP error or a missing body leaves the cache as it is and shows what
                        // is already stored.
                        Logger.logError("ELSE Part", "DONEE");
                        loadEmployees();
                        refreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(Call<CardListResponse2> call, Throwable t) {
                    if (context == null) return;
                    Logger.logError("Error", t.getMessage());
                    loadEmployees();
                    refreshLayout.setRefreshing(false);
                }
            });
        } else {
            // Offline, the hint is cleared and the no-record text is changed. Its visibility is
            // not changed here, so the message only shows if showEmployees has already made that
            // view visible.
            app.showNoConnectionDialog(context);
            searchEdit.setHint("");
            noRecordText.setText(getResources().getString(R.string.message_hint_no_internet));
        }
    }

    /**
     * Office "7" on page 2 gives {"officeid":"7","pagesize":100,"pagenumber":2}. The page is read
     * from the field when this method is called.
     */
    private String buildOfficeJson(String officeId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("officeid", officeId);
            jsonObject.put("pagesize", 100);
            jsonObject.put("pagenumber", pageNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Runs on the fetch's worker thread. Null summaries are skipped, and the member row it saves
     * is what getGroupMembers later returns.
     */
    private void cacheEmployee(final CardListResponse2.CardSummary cardSummary) {
        if (cardSummary != null) {
            CorporateGroupStore.getInstance().saveGroupMember(cardSummary);
        }
    }

    /**
     * Runs right after cacheEmployee for the same card and stores it as a contact record. Null
     * summaries are skipped here too.
     */
    private void cacheEmployeeRecord(final CardListResponse2.CardSummary cardSummary) {
        if (cardSummary != null) {
            CorporateGroupStore.getInstance().saveContact(cardSummary);
        }
    }

}
