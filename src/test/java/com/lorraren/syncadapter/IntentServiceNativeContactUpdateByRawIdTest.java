package com.lorraren.syncadapter;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lorraren.ReadOnlyProvider;
import com.lorraren.database.ContactDao;
import com.lorraren.server.ServerBackedTest;
import com.lorraren.server.DialerServerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentServiceNativeContactUpdateByRawIdTest extends ServerBackedTest {

    /**
     * Device contact 11 (raw contact 5), "Meera Iyer" with one mobile number, in the columns the
     * raw contact, phone, data and contact queries read.
     */
    public static class DeviceContacts extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "contact_id", "raw_contact_id", "account_type",
                    "display_name", "mimetype", "data_version", "data1", "data2", "data3", "data4", "data5", "data6"});
            String path = uri.getPath();
            if (path.startsWith("/raw_contacts")) {
                cursor.addRow(new Object[]{"5", "11", "5", "com.google", "Meera Iyer", null, 0, null, null, null, null, null, null});
            } else if (path.startsWith("/data")) {
                cursor.addRow(new Object[]{"21", "11", "5", "com.google", "Meera Iyer", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        0, "98765 43210", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, null, null, null});
                if (!path.startsWith("/data/phones"))
                    cursor.addRow(new Object[]{"22", "11", "5", "com.google", "Meera Iyer", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                            1, "Meera Iyer", "Meera", "Iyer", null, null, null});
            }
            return cursor;
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void anEditedContactIsSentAndItsNumbersCardIsSaved() throws Exception {
        DialerServerData.putCard(server, "c5", "meera", "iyer", "meera5", "+919876543210", "meera@example.com");
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);

        Robolectric.buildService(IntentServiceNativeContactUpdateByRawId.class).create().get()
                .onHandleIntent(new Intent().putExtra("cardid", "11"));
        assertTrue(NativeContactDao.getInstance().isNumberLinked("21", "+919876543210"));
        waitFor(() -> store.records("nativecards").toString().contains("\"contactid\":\"11\""));
        waitFor(() -> ContactDao.getInstance().existsByParentCard("pc5"));
    }
}
