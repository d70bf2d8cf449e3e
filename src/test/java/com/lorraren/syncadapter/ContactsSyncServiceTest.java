package com.lorraren.syncadapter;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lorraren.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncServiceTest {

    /** Device contacts 11 and 12, updated at times 100 and 200. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            long after = Long.parseLong(selectionArgs[0]);
            for (long[] contact : new long[][]{{11, 100}, {12, 200}}) {
                if (contact[1] > after)
                    cursor.addRow(new Object[]{String.valueOf(contact[0]), contact[1]});
            }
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

    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void serviceStopped() {
        MyApplication.isSyncEnabled = false;
    }

    @Test
    public void changedContactsAreUploadedOnceAndNotWhileBusy() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);

        ContactsSyncService.syncChangedContacts(context);
        Intent upload = shadowOf(context).getNextStartedService();
        assertEquals(IntentServiceNativeContactUpdateByRawId.class.getName(), upload.getComponent().getClassName());
        assertEquals("11,12", upload.getStringExtra("cardid"));

        ContactsSyncService.syncChangedContacts(context);
        assertNull(shadowOf(context).getNextStartedService());

        MyApplication.isSyncEnabled = false;
        ContactsSyncService.syncChangedContacts(context);
        assertNull(shadowOf(context).getNextStartedService());
    }
}
