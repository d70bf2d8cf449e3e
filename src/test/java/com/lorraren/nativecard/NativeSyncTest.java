package com.lorraren.nativecard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.server.ApiServer;

import java.util.List;

import com.lorraren.server.ServerBackedTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeSyncTest extends ServerBackedTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

    /** The device's contacts: Ann Lee (starred) with one mobile number, and a nameless number. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor starred = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
                starred.addRow(new Object[]{"1"});
                return starred;
            }
            MatrixCursor data = new MatrixCursor(new String[]{"mimetype", "contact_id", "raw_contact_id",
                    "account_type", "photo_uri", "data1", "data2", "data3", "data4", "data5", "data6"});
            data.addRow(new Object[]{StructuredName.CONTENT_ITEM_TYPE, "1", "11", null, null, "Ann Lee", "Ann", "Lee", null, null, null});
            data.addRow(new Object[]{Phone.CONTENT_ITEM_TYPE, "1", "11", null, null, "9876543210", Phone.TYPE_MOBILE, null, null, null, null});
            data.addRow(new Object[]{Phone.CONTENT_ITEM_TYPE, "2", "12", null, null, "9000000002", Phone.TYPE_HOME, null, null, null, null});
            return data;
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static long count(String sql, String... args) {
        return DatabaseUtils.longForQuery(MyApplication.getDatabase().db, sql, args);
    }

    @Test
    public void deviceContactsAreStoredUploadedAndFavouritesKept() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        prefs.edit().putString(context.getString(R.string.pref_device_id), "dev-sync").commit();

        Robolectric.buildIntentService(IntentServiceNativeSyncNew.class, new Intent()).create().handleIntent();
        for (int i = 0; i < 100 && !prefs.getBoolean("NativeCardupload", false); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(prefs.getBoolean("NativeCardupload", false));
        assertTrue(!prefs.getBoolean("NativeCardSyncCall", true));
        // both contacts are uploaded; only the named one becomes a local native card
        List<JsonObject> uploaded = server.store.records("nativecontacts");
        assertEquals(2, uploaded.size());
        JsonObject ann = "1".equals(uploaded.get(0).get("contactid").getAsString()) ? uploaded.get(0) : uploaded.get(1);
        assertEquals("Ann", ann.get("name").getAsString());
        assertEquals("+919876543210", ann.getAsJsonArray("phones").get(0).getAsJsonObject().get("number").getAsString());
        assertEquals(1, count("select count(*) from card where cardtype = 'nativecard'"));
        assertEquals("Ann Lee", DatabaseUtils.stringForQuery(MyApplication.getDatabase().db,
                "select name from card where cardid = ?", new String[]{"NativeContactRawID1"}));
        assertEquals(1, count("select count(*) from favourite where cardid = ?", "NativeContactRawID1"));
    }
}
