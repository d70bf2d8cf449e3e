package com.lorraren.mutualfriend;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.lorraren.MyApplication;
import com.lorraren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMutualFriendsListTest {

    @Test
    public void offlineTheStoredMutualFriendsOfACardAreListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (String id : new String[]{"p2", "p3"}) {
            ContentValues row = new ContentValues();
            row.put("parentcardid", id);
            row.put("cardid", "c" + id);
            row.put("name", "Friend " + id);
            row.put("ismycard", "false");
            row.put("isBlocked", 0);
            MyApplication.getDatabase().db.insert("MyContacts", null, row);
        }
        // Only p2 is a mutual friend of p1.
        MutualFriendDb.getInstance().insertMutuals(Arrays.asList("p2"), "p1", true, "");

        Intent intent = new Intent(context, ActivityMutualFriendsList.class).putExtra("userparentcardid", "p1");
        ActivityMutualFriendsList activity = Robolectric.buildActivity(ActivityMutualFriendsList.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_mutual_list);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void offlineFriendsComeFirstAmongTheMutualContactsOfANumber() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (String[] contact : new String[][]{{"p2", "Ann"}, {"p3", "Zed"}}) {
            ContentValues row = new ContentValues();
            row.put("parentcardid", contact[0]);
            row.put("cardid", "c" + contact[0]);
            row.put("name", contact[1]);
            row.put("ismycard", "false");
            row.put("isBlocked", 0);
            MyApplication.getDatabase().db.insert("MyContacts", null, row);
        }
        // Both are mutual contacts of the number; only Zed is a friend.
        MutualFriendDb.getInstance().insertMutuals(Arrays.asList("p2"), "", false, "9811111111");
        MutualFriendDb.getInstance().insertMutuals(Arrays.asList("p3"), "", true, "9811111111");

        Intent intent = new Intent(context, ActivityMutualFriendsList.class)
                .putExtra("isNumber", true).putExtra("number", "9811111111");
        ActivityMutualFriendsList activity = Robolectric.buildActivity(ActivityMutualFriendsList.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_mutual_list);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getItemCount());
        Cursor rows = ((MutualFriendCursorAdapter) list.getAdapter()).getCursor();
        rows.moveToFirst();
        assertEquals("Zed", rows.getString(rows.getColumnIndex("name")));
    }
}
