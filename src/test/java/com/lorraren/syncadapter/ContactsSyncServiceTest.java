package com.lorraren.syncadapter;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lorraren.MyApplication;
import com.lorraren.ReadOnlyProvider;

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
    public static class DeviceContacts extends ReadOnlyProvider {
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
    }

    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void serviceStopped() {
        MyApplication.isSyncEnabled = false;
    }

    /** The next start of the upload service, other services' starts passed over; null when none. */
    private Intent nextUpload() {
        Intent started;
        while ((started = shadowOf(context).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(IntentServiceNativeContactUpdateByRawId.class.getName()))
                return started;
        }
        return null;
    }

    @Test
    public void changedContactsAreUploadedOnceAndNotWhileBusy() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);

        ContactsSyncService.syncChangedContacts(context);
        Intent upload = nextUpload();
        assertEquals("11,12", upload.getStringExtra("cardid"));

        ContactsSyncService.syncChangedContacts(context);
        assertNull(nextUpload());

        MyApplication.isSyncEnabled = false;
        ContactsSyncService.syncChangedContacts(context);
        assertNull(nextUpload());
    }
}
