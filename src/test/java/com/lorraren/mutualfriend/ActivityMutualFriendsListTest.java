package com.lorraren.mutualfriend;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
}
