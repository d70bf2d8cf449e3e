package com.lorraren.recentcalls;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.server.ApiServer;
import com.lorraren.server.DialerServerData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllRecentCallUploadServiceTest {

    /** A device call log of one answered incoming call and one missed call. */
    public static class DeviceCallLog extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"+919876543210", CallLog.Calls.INCOMING_TYPE, 1764583200000L, 45, "1"});
            cursor.addRow(new Object[]{"+919123456780", CallLog.Calls.MISSED_TYPE, 1764586800000L, 0, "1"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static ApiServer server;
    private final Application context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty(MyApplication.API_BASE_URL_SETTING, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(MyApplication.API_BASE_URL_SETTING);
    }

    @Test
    public void theDeviceCallLogIsUploadedOnce() throws Exception {
        Robolectric.setupContentProvider(DeviceCallLog.class, CallLog.AUTHORITY);
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        prefs.edit().putString(context.getString(R.string.pref_device_id), "dev9").commit();

        Robolectric.buildService(AllRecentCallUploadService.class).create().get().onHandleIntent(new Intent());
        assertTrue(AllRecentCallUploadService.isUploading);
        for (int i = 0; i < 100 && AllRecentCallUploadService.isUploading; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(AllRecentCallUploadService.isUploading);
        assertTrue(prefs.getBoolean(context.getString(R.string.pref_is_all_recent_history_uploaded), false));
        String uploaded = DialerServerData.records(server, "callhistory").toString();
        assertTrue(uploaded.contains("\"type\":\"incoming\"") && uploaded.contains("\"type\":\"missedcall\""));
        assertEquals(2, DialerServerData.records(server, "callhistory").size());
    }
}
