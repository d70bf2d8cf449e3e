package com.lorraren.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.MessageDataResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit2.Response;

/**
 * Backs up the device phonebook: every contact as a vCard, the whole file sent base64-encoded to
 * the server ("savenativecontactbackup"), where the backup list and download read it back. When
 * started from the settings ("key_isFromSetting") the outcome is broadcast as
 * broadcastBackupContactsServiceDone with "key_broadcast_backup_message".
 */
public class VCFIntentService extends IntentService {

    public VCFIntentService() {
        super("VCFIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean isFromSetting = intent != null && intent.getBooleanExtra("key_isFromSetting", false);
        String message;
        int[] count = new int[1];
        String vcf = readPhonebook(count);
        if (count[0] == 0) {
            message = getString(R.string.message_backup_no_contacts);
        } else {
            message = upload(vcf, count[0]);
        }
        if (isFromSetting) {
            ((MyApplication) getApplication()).getBroadcastManager().sendBroadcast(
                    new Intent(getString(R.string.broadcastBackupContactsServiceDone)).putExtra("key_broadcast_backup_message", message));
        }
    }

    /**
     * All contacts' vCards, one after the other; count[0] gets the number of contacts read.
     */
    private String readPhonebook(int[] count) {
        StringBuilder vcf = new StringBuilder();
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
        if (cursor == null) {
            return "";
        }
        while (cursor.moveToNext()) {
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, cursor.getString(0));
            try (AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r")) {
                if (fd == null) {
                    continue;
                }
                try (InputStream in = fd.createInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    vcf.append(out.toString("UTF-8"));
                    count[0]++;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return vcf.toString();
    }

    private String upload(String vcf, int contacts) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        JSONObject json = new JSONObject();
        try {
            json.put("vcfdata", Base64.encodeToString(vcf.getBytes(), Base64.NO_WRAP));
            json.put("totalcontact", contacts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            Response<MessageDataResponse> response = ((MyApplication) getApplication()).getApiService().postPhonebookBackup(
                    prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "savenativecontactbackup", json.toString(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), "")).execute();
            if (response.isSuccessful() && response.body() != null && response.body().getMessageData() != null) {
                return response.body().getMessageData().getMessage();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return getString(R.string.message_backup_failed);
    }
}
