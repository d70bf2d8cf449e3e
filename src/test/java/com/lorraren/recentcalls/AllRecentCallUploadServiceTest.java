package com.lorraren.recentcalls;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import com.lorraren.R;
import com.lorraren.ReadOnlyProvider;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AllRecentCallUploadServiceTest extends ServerBackedTest {

    /** A device call log of one answered incoming call and one missed call. */
    public static class DeviceCallLog extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"+919876543210", CallLog.Calls.INCOMING_TYPE, 1764583200000L, 45, "1"});
            cursor.addRow(new Object[]{"+919123456780", CallLog.Calls.MISSED_TYPE, 1764586800000L, 0, "1"});
            return cursor;
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void theDeviceCallLogIsUploadedOnce() throws Exception {
        Robolectric.setupContentProvider(DeviceCallLog.class, CallLog.AUTHORITY);
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        prefs.edit().putString(context.getString(R.string.pref_device_id), "dev9").commit();

        Robolectric.buildService(AllRecentCallUploadService.class).create().get().onHandleIntent(new Intent());
        assertTrue(AllRecentCallUploadService.isUploading);
        waitFor(() -> !AllRecentCallUploadService.isUploading);
        assertTrue(prefs.getBoolean(context.getString(R.string.pref_is_all_recent_history_uploaded), false));
        String uploaded = store.records("callhistory").toString();
        assertTrue(uploaded.contains("\"type\":\"incoming\"") && uploaded.contains("\"type\":\"missedcall\""));
        assertEquals(2, store.records("callhistory").size());
    }
}
