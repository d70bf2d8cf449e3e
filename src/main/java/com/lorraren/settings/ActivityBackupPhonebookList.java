/*
 * Downloads the device's phonebook backups from the app's API service, lists them in a
 * RecyclerView, and lets the user save one as a .vcf file on external storage or delete several at
 * once. loadBackupList runs from onCreate, and backupListCallback builds the adapter and shares
 * the backups list with it. Tapping or saving an item goes through fetchBackup, an optional
 * storage permission request, writeVcfFile and showVcfCreatedDialog, with itemActionPending
 * blocking a second download until that chain ends or fails. A long press starts a support
 * ActionMode whose callback handles select-all and delete, and deleteCallback removes the
 * confirmed rows from the shared list.
 */
package com.lorraren.settings;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.BackupResponse;
import com.lorraren.pojo.MessageDataResponse;
import com.lorraren.pojo.VcfResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.DialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity class to show backup phonebook list to the user
 */

public class ActivityBackupPhonebookList extends AppCompatActivity {

    /**
     * Anchor view for every snackbar shown by the callbacks and the file writer.
     */
    private LinearLayout contentLayout;
    private MyApplication app;
    /**
     * Shared by the list, download and delete requests; each request replaces it, and whichever
     * callback runs next dismisses the current one.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    private ActionMode actionMode;
    private ActionModeCallback actionCallback;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private Menu actionMenu;
    /**
     * Assigned only when the list response holds at least one backup, and the same list object is
     * handed to the adapter's constructor; removeDeletedItems edits it before asking the adapter
     * to refresh.
     */
    private List<BackupResponse.BackupItem> backups;
    private BackupPhonebookAdapter adapter;
    /**
     * Set in onCreate and cleared in onDestroy; the response callbacks return early when it is
     * null.
     */
    private Context activity;
    /**
     * vcfContent keeps the downloaded base64 text while the storage permission dialog is up, so
     * onRequestPermissionsResult can still write it; backupId holds the chosen item's backup date,
     * which names the output file.
     */
    private String vcfContent = "", backupId = "";
    /**
     * True from the moment a download starts until it ends in a dialog, an error, a denial or a
     * selection gesture; while true, taps and save clicks do not start another download.
     */
    private boolean itemActionPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_phonebook_list);
        setupToolbar();
        app = (MyApplication) getApplicationContext();
        activity = this;
        // Source of the device id, app id, token and version sent with every request, and of the
        // flag that tracks an earlier storage permission request.
        preferences = getSharedPreferences(getString(R.string.pref_name),MODE_PRIVATE);
        recyclerView = findViewById(R.id.backup_database_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        contentLayout = findViewById(R.id.linear_main);
        emptyView = findViewById(R.id.textview_no_record_backup);
        // The list request is asynchronous, so actionCallback is assigned before any item exists
        // to be long-pressed.
        loadBackupList();
        actionCallback = new ActionModeCallback();
    }

    /**
     * Method to setup toolbar
     */
    private void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.appbar_backup_phonebook);
        toolbar.setTitle(getString(R.string.text_backup_phonebook));
        toolbar.setTitleTextColor(ContextCompat.getColor(this,android.R.color.white));
        setSupportActionBar(toolbar);
        // The support action bar can be absent, so the up button is only enabled when one is
        // present.
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Method to load backup list
     */
    private void loadBackupList(){
        // Without a connection only the no-connection dialog appears; no adapter is set and the
        // list stays empty.
        if(app.isNetworkAvailable()){
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Arguments are device id, device app id, action name, JSON body and version string,
            // then token; missing preferences are sent as empty strings. The reply goes to
            // backupListCallback.
            app.getApiService().getNativeContactBackupList(preferences.getString(getString(R.string.pref_device_id), ""),
                    preferences.getString(getString(R.string.pref_device_app_id), ""),
                    "getnativecontactbackuplist", buildNumbersJson(), "1.0.6",
                    preferences.getString(getString(R.string.pref_device_token), "")).enqueue(backupListCallback);
        }else{
            app.showNoConnectionDialog(activity);
        }
    }

    /**
     * Method to build request json with an empty numbers array
     * @return Json content
     */
    private String buildNumbersJson() {
        // Always produces {"numbers":[]}, the body this list request sends.
        JSONObject mainObject = new JSONObject();
        JSONArray nativeArray = new JSONArray();
        try {
            mainObject.put("numbers",nativeArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObject.toString();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here avoids leaking the dialog's window when the activity goes away while a
        // request is still running.
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.dismiss();
        activity = null;
    }

    /**
     * Method to fetch the vcf details
     * @param backupId Backup id
     */
    private void fetchBackup(String backupId){
        // On the no-connection path the pending flag is cleared, so the same item can be tapped
        // again.
        if(app.isNetworkAvailable()){
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Unlike the list and delete requests, which send a fixed version string, this one
            // sends the version stored in preferences.
            app.getApiService().getNativeContactBackup(preferences.getString(getString(R.string.pref_device_id), ""),
                    preferences.getString(getString(R.string.pref_device_app_id), ""),
                    "getnativecontactbackup", buildBackupIdJson(backupId),
                    preferences.getString(getString(R.string.pref_version), ""),
                    preferences.getString(getString(R.string.pref_device_token), "")).enqueue(new Callback<VcfResponse>() {
                @Override
                public void onResponse(Call<VcfResponse> call, Response<VcfResponse> response) {
                    // activity is set in onCreate and cleared in onDestroy, so this check stops
                    // the callback once the activity is destroyed.
                    if(activity == null)
                        return;
                    if(progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    VcfResponse vcfResponse = response.body();
                    // A download succeeds only with an HTTP success code, a non-null body and a
                    // result flag equal to "1" in any letter case.
                    if(response.isSuccessful() && vcfResponse != null){
                        if(!TextUtils.isEmpty(vcfResponse.getResultFlag()) && vcfResponse.getResultFlag().equalsIgnoreCase("1")){
                            // The VCF arrives as base64 text; writeVcfFile decodes it.
                            String vcf = vcfResponse.getMessageData().getVcf();
                            // From API 23 on, WRITE_EXTERNAL_STORAGE must be granted at runtime,
                            // so the payload is kept in vcfContent before any permission check.
                            if(Build.VERSION.SDK_INT>=23){
                                vcfContent = vcf;
                                if(ContextCompat.checkSelfPermission(ActivityBackupPhonebookList.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                                    // Request code 1001 is the one onRequestPermissionsResult
                                    // matches; the write then happens there, not here.
                                    ActivityCompat.requestPermissions(ActivityBackupPhonebookList.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1001);
                                    // No rationale is shown both on the very first request and
                                    // after the user chose not to be asked again. The
                                    // pref_write_external flag tells them apart: on the first pass
                                    // it is false, so no dialog appears and the flag is set; on a
                                    // later pass it is true, so the dialog pointing to app
                                    // settings appears.
                                    if(!ActivityCompat.shouldShowRequestPermissionRationale(ActivityBackupPhonebookList.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                        if(preferences.getBoolean(getString(R.string.pref_write_external),false)) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBackupPhonebookList.this);
                                            builder.setTitle(R.string.message_permission_not_granted);
                                            builder.setMessage(R.string.message_permission_not_granted_message);
                                            builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Opens this package's system settings page so the
                                                    // permission can be turned on by hand.
                                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                                    startActivity(intent);
                                                    dialog.cancel();
                                                }
                                            });
                                            builder.show();
                                        }
                                        preferences.edit().putBoolean(getString(R.string.pref_write_external),true).apply();
                                    }
                                }else {
                                    // Permission already held, so the file is written at once.
                                    writeVcfFile(vcfContent);
                                }
                            }else{
                                // Below API 23 the storage permission is granted at install time,
                                // so no check is needed.
                                writeVcfFile(vcf);
                            }
                        }else {
                            // The server answered but the flag is not "1": its own message is
                            // shown when present, otherwise a generic one, and the item can be
                            // tapped again.
                            if(!TextUtils.isEmpty(vcfResponse.getMessageData().getMessage())){
                                AppUtils.showSnackBar(contentLayout,vcfResponse.getMessageData().getMessage());
                                itemActionPending = false;
                            }else{
                                AppUtils.showSnackBar(contentLayout,getString(R.string.message_something_wrong));
                                itemActionPending = false;
                            }
                        }
                    }else {
                        // HTTP error code or empty body.
                        AppUtils.showSnackBar(contentLayout,getString(R.string.message_something_wrong));
                        itemActionPending = false;
                    }
                }

                @Override
                public void onFailure(Call<VcfResponse> call, Throwable t) {
                    // A transport failure cancels the dialog and clears the pending flag so the
                    // download can be retried.
                    if(progressDialog != null && progressDialog.isShowing())
                        progressDialog.cancel();
                    itemActionPending = false;
                    AppUtils.showSnackBar(contentLayout,getString(R.string.message_something_wrong));
                }
            });
        }else{
            app.showNoConnectionDialog(this);
            itemActionPending = false;
        }
    }

    /**
     * Method to build backup id json
     * @param backupId Backup id
     * @return Json string with the backup id
     */
    private String buildBackupIdJson(String backupId) {
        // Produces {"backupid":"<id>"} for the single-backup request.
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("backupid",backupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObject.toString();
    }

    /**
     * Write vcf file to the device
     * @param vcf Vcf base64 string
     */
    private void writeVcfFile(String vcf){
        try {
            // A malformed payload makes Base64.decode throw IllegalArgumentException, a
            // RuntimeException, which the first catch below rethrows instead of showing the
            // snackbar.
            byte[] bys = Base64.decode(vcf,Base64.DEFAULT);
            // The decoded bytes are read as UTF-8 text before being written back out.
            vcf = new String(bys,"UTF-8");
            Calendar calendar = Calendar.getInstance();
            System.out.println("Current time => "+calendar.getTime());
            // Spaces become underscores and colons are removed, so a formatted value "A B:C" gives
            // "LorraRen_Backup_A_BC.vcf".
            String filename = "LorraRen_Backup_"+ AppUtils.formatDateTime(backupId).replaceAll(" ","_").replaceAll(":","")+".vcf";
            // Files go to the root of external storage, so two downloads of backups with the same
            // date resolve to the same path.
            String path = Environment.getExternalStorageDirectory().toString()+ File.separator+filename;
            File file = new File(path);
            // An existing file with this name is deleted so the append-mode stream below starts
            // from an empty file.
            if (!file.exists() || file.delete()) {
                file = new File(path);
            }
            FileOutputStream fos = new FileOutputStream(file, true);
            // String.getBytes uses the platform default charset, which on Android is UTF-8.
            fos.write(vcf.getBytes());
            fos.close();
            // Reached only after the write and close succeed; this dialog's button is what clears
            // itemActionPending on the success path.
            showVcfCreatedDialog(path);
        } catch (RuntimeException e ){
            throw e;
        } catch (Exception e) {
            AppUtils.showSnackBar(contentLayout,getString(R.string.message_something_wrong));
        }
    }

    /**
     * Shows the full file path in the message; the OK callback dismisses the dialog and clears
     * itemActionPending, which lets the next download start.
     */
    private void showVcfCreatedDialog(String path){
        AppUtils.showDialog(this, activity.getString(R.string.message_vcf_created), getString(R.string.message_vcf_stored)+ " "+path, true,
                true, false, getString(R.string.message_ok), "",
                new DialogHelper.DialogCallback() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        itemActionPending = false;
                    }
                }, null, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request 1001 is handled here; a grant writes the payload kept earlier in
        // vcfContent.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1001){
            // Android may deliver an empty result array when the request is interrupted, so the
            // length is checked before reading the single requested permission.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                writeVcfFile(vcfContent);
            }else{
                // Denial ends the download without a file and re-enables taps.
                itemActionPending = false;
            }
        }
    }

    /**
     * Enter action mode with selected item
     * @param position Position of selected item
     */
    private void enterSelectionMode(int position){
        // The action mode starts only once; later calls just toggle the given position.
        if(actionMode == null){
            actionMode = startSupportActionMode(actionCallback);
        }
        updateSelection(position);
    }

    /**
     * Method to toggle the item and update selection count in action mode
     * @param position Position of selected item
     */
    private void updateSelection(int position){
        // The toggle happens first so the count reflects it. A count of zero finishes the action
        // mode, and onDestroyActionMode then clears the adapter's selection.
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();
        if(count == 0){
            actionMode.finish();
        } else if(count == adapter.getBackupCount()){
            allSelected = true;
            // The item at index 1 is the one whose icon changes with the select-all state, here
            // and in onActionItemClicked.
            actionMenu.getItem(1).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_vector_select));
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }else{
            actionMenu.getItem(1).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_vector_unselect_all));
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    /**
     * allSelected decides what the select-all button does next; deleteIds holds the server ids
     * captured when delete was pressed, read again by removeDeletedItems after the server
     * confirms.
     */
    private boolean allSelected = false;
    private List<String> deleteIds;

    /**
     * Ids ["a","b"] produce {"nativecontactbackupid":["a","b"]}; the delete action only calls this
     * after at least one item was selected.
     */
    private String buildIdsJson(List<String> ids){
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for(int i=0;i<ids.size();i++){
            jsonArray.put(ids.get(i));
        }
        try {
            json.put("nativecontactbackupid",jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Removing an item shifts later indices, so after each removal the scan restarts by recursion.
     * For example, backups [A,B,C] with deleteIds [A,C]: A goes, the call repeats on [B,C], C
     * goes, the call repeats on [B], nothing matches. Each call also refreshes the adapter, and
     * the depth equals the number of rows removed.
     */
    private void removeDeletedItems(){
        for(int i=0;i<backups.size();i++){
            if(deleteIds.contains(backups.get(i).getId())){
                backups.remove(i);
                removeDeletedItems();
                break;
            }
        }
        adapter.refreshItems();
    }

    /**
     * Action mode callback class
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The inflated menu is kept in actionMenu so updateSelection and select-all can swap
            // the icon at index 1.
            mode.getMenuInflater().inflate(R.menu.menu_recent_selected,menu);
            actionMenu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that nothing in the menu changed during prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()){
                case R.id.action_delete:
                    // The adapter returns list positions, which are turned into server ids now,
                    // before the confirmation dialog is shown.
                    List<Integer> selectedItems = adapter.getSelectedIds();
                    deleteIds = new ArrayList<>();
                    for(int i=0;i<selectedItems.size();i++){
                        deleteIds.add(backups.get(selectedItems.get(i)).getId());
                    }
                    // With nothing selected no dialog appears, but the click still counts as
                    // handled.
                    if(selectedItems.size() > 0){
                        // The first listener only dismisses the dialog; the second dismisses it
                        // and sends the delete request.
                        AppUtils.showDialog(ActivityBackupPhonebookList.this, activity.getString(R.string.text_delete_account_are_you_sure), getString(R.string.text_delete_phonebook_backup),
                                true, false, getString(R.string.message_no), getString(R.string.message_yes),
                                new DialogHelper.DialogCallback() {
                                    @Override
                                    public void onClick(Dialog dialog) {
                                        dialog.dismiss();
                                    }
                                }, new DialogHelper.ButtonClickListener() {
                                    @Override
                                    public void onClick(Dialog dialog) {
                                        dialog.dismiss();
                                        if(app.isNetworkAvailable()){
                                            progressDialog = new ProgressDialog(activity);
                                            progressDialog.setMessage(getString(R.string.message_deleting_phonebook_backup));
                                            progressDialog.setCancelable(false);
                                            progressDialog.setCanceledOnTouchOutside(false);
                                            progressDialog.show();
                                            // The action mode stays open until deleteCallback
                                            // reports success, so a failed delete keeps the
                                            // selection.
                                            app.getApiService().deletePhonebookBackup(preferences.getString(getString(R.string.pref_device_id), ""),
                                                    preferences.getString(getString(R.string.pref_device_app_id), ""),
                                                    "deletenativecontactbackup", buildIdsJson(deleteIds),
                                                    "1.0.6",
                                                    preferences.getString(getString(R.string.pref_device_token), "")).enqueue(deleteCallback);
                                        }else{
                                            app.showNoConnectionDialog(activity);
                                        }
                                    }
                                },
                                null);
                    }
                    return true;

                case R.id.action_select_all:
                    // Each press flips between selecting and clearing every item; the title then
                    // shows the new count, either the full list size or zero.
                    if(!allSelected){
                        allSelected = true;
                        adapter.selectAll();
                        actionMenu.getItem(1).setIcon(ContextCompat.getDrawable(ActivityBackupPhonebookList.this, R.drawable.ic_vector_select));
                    }else{
                        allSelected = false;
                        adapter.deselectAll();
                        actionMenu.getItem(1).setIcon(ContextCompat.getDrawable(ActivityBackupPhonebookList.this, R.drawable.ic_vector_unselect_all));
                    }
                    int count = adapter.getSelectedCount();
                    actionMode.setTitle(String.valueOf(count));
                    actionMode.invalidate();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Selection and select-all state are reset whenever the mode ends, whether by back, a
            // zero count or a successful delete.
            adapter.clearSelection();
            actionMode = null;
            allSelected = false;
            // clearChanges is posted so it runs on a later pass of the main thread, after the
            // action mode teardown has finished.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.clearChanges();
                }
            });
        }
    }

    /**
     * Adapter selection item listener class
     */
    private final BackupPhonebookAdapter.SelectionListener adapterListener = new BackupPhonebookAdapter.SelectionListener() {
        @Override
        public void onItemClicked(int position) {
            // While a selection exists, a tap toggles the row instead of downloading it.
            if(adapter.getSelectedCount()>0){
                itemActionPending = false;
                enterSelectionMode(position);
            }else{
                // Only one download can run at a time; taps during one are ignored.
                if(!itemActionPending){
                    itemActionPending = true;
                    backups.get(position);
                    // The date names the saved file, while the id is what the server needs.
                    backupId = backups.get(position).getBackupDate();
                    fetchBackup(backups.get(position).getId());
                }
            }
        }

        @Override
        public void onItemLongClicked(int position) {
            // A long press cancels the pending state and starts or extends the selection.
            itemActionPending = false;
            enterSelectionMode(position);
        }

        @Override
        public void onSaveClicked(int position) {
            // The save button downloads even while selection mode is active.
            if(!itemActionPending){
                itemActionPending = true;
                backups.get(position);
                backupId = backups.get(position).getBackupDate();
                fetchBackup(backups.get(position).getId());
            }
        }
    };

    /**
     * Backup response callaback class
     */
    private final Callback<BackupResponse> backupListCallback = new Callback<BackupResponse>() {
        @Override
        public void onResponse(Call<BackupResponse> call, Response<BackupResponse> response) {
            // Responses that arrive after the activity was destroyed are dropped.
            if(activity == null)
                return;
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            BackupResponse metaDataResponse = response.body();
            if(response.isSuccessful() && metaDataResponse != null){
                // A missing flag or any value other than "1" shows the empty view.
                if(TextUtils.isEmpty(metaDataResponse.getResultFlag()) || !metaDataResponse.getResultFlag().equalsIgnoreCase("1")){
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }else{
                    // The adapter is created only for a non-empty list, so backups and adapter
                    // stay null on every other path.
                    if(metaDataResponse.getMessageData().getBackups().size() > 0){
                        backups = metaDataResponse.getMessageData().getBackups();
                        adapter = new BackupPhonebookAdapter(backups, ActivityBackupPhonebookList.this, adapterListener);
                        recyclerView.setAdapter(adapter);
                    }else{
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }
            }else{
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(Call<BackupResponse> call, Throwable t) {
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // On a transport failure the list is hidden but the empty view is not shown.
            recyclerView.setVisibility(View.GONE);
        }
    };

    /**
     * Delete response callback class
     */
    private final Callback<MessageDataResponse> deleteCallback = new Callback<MessageDataResponse>() {
        @Override
        public void onResponse(Call<MessageDataResponse> call, Response<MessageDataResponse> response) {
            if(activity == null)
                return;
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            MessageDataResponse messageDataResponse = response.body();
            if(response.isSuccessful() && messageDataResponse != null){
                // The delete counts as done only when the server returns a non-empty message;
                // finishing the action mode first clears the selection before rows are removed.
                if(messageDataResponse.getMessageData().getMessage() != null && !TextUtils.isEmpty(messageDataResponse.getMessageData().getMessage())){
                    if(actionMode!=null)
                        actionMode.finish();
                    AppUtils.showToast(ActivityBackupPhonebookList.this, messageDataResponse.getMessageData().getMessage());
                    removeDeletedItems();
                    // Once every backup has been deleted, the empty view replaces the list.
                    if(backups.size() == 0){
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }else {
                // On an HTTP error or empty body the selection and rows stay as they were, so the
                // delete can be retried.
                AppUtils.showToast(ActivityBackupPhonebookList.this, getResources().getString(R.string.message_tryagain));
            }
        }

        @Override
        public void onFailure(Call<MessageDataResponse> call, Throwable t) {
            // A transport failure only closes the progress dialog; the action mode and selection
            // remain open.
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };
}
