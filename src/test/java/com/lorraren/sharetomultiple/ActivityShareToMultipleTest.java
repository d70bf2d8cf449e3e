package com.lorraren.sharetomultiple;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.lorraren.MyApplication;
import com.lorraren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityShareToMultipleTest {

    private static void addContact(String parentCardId, String cardId, String nativeName, String number) {
        ContentValues row = new ContentValues();
        row.put("parentcardid", parentCardId);
        row.put("cardid", cardId);
        row.put("nativeName", nativeName);
        row.put("number", number);
        row.put("callingnumber", "");
        row.put("isdisplayjunk", "0");
        row.put("isBlocked", 0);
        MyApplication.getDatabase().db.insert("MyContacts", null, row);
    }

    @Test
    public void inviteListShowsOnlyTheDeviceContacts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.prefIsMyContactsSynced), true).commit();
        addContact("", "", "Bob", "9876500001");
        addContact("p9", "c9", "", "9876500002");

        Intent intent = new Intent(context, ActivityShareToMultiple.class).putExtra("from", "inviteMultiple");
        ActivityShareToMultiple activity = Robolectric.buildActivity(ActivityShareToMultiple.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_invite_to_multiple);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
