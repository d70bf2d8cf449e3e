package com.lorraren.syncadapter;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.R;

/**
 * The contacts sync of the "com.lorraren" account (MyApplication.createSyncAccount and
 * requestContactsSync). Each run hands the device contacts changed since the last run to
 * IntentServiceNativeContactUpdateByRawId, unless that service is still busy
 * (MyApplication.isSyncEnabled, which it clears when it stops).
 */
public class ContactsSyncService extends Service {

    private static SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        synchronized (ContactsSyncService.class) {
            if (syncAdapter == null)
                syncAdapter = new SyncAdapter(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    static class SyncAdapter extends AbstractThreadedSyncAdapter {

        SyncAdapter(Context context) {
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            syncChangedContacts(getContext());
        }
    }

    /**
     * Starts the upload for the contacts updated after the stored time, as comma-separated
     * contact ids in the "cardid" extra, then stores the newest update time seen.
     */
    static void syncChangedContacts(Context context) {
        if (MyApplication.isSyncEnabled)
            return;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        long lastSync = prefs.getLong(context.getString(R.string.pref_contacts_last_sync_time), 0);
        long newest = lastSync;
        StringBuilder contactIds = new StringBuilder();
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP},
                ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?", new String[]{String.valueOf(lastSync)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                contactIds.append(contactIds.length() > 0 ? "," : "").append(cursor.getString(0));
                newest = Math.max(newest, cursor.getLong(1));
            }
            cursor.close();
        }
        if (TextUtils.isEmpty(contactIds))
            return;
        MyApplication.isSyncEnabled = true;
        context.startService(new Intent(context, IntentServiceNativeContactUpdateByRawId.class).putExtra("cardid", contactIds.toString()));
        prefs.edit().putLong(context.getString(R.string.pref_contacts_last_sync_time), newest).apply();
        ((MyApplication) context.getApplicationContext()).getBroadcastManager()
                .sendBroadcast(new Intent(context.getString(R.string.broadcastContactsSyncAdapterSynced)));
    }
}
