package com.lorraren.mutualfriend;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.server.ServerBackedTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Mutual friends and the network counts, as the server works them out from the cards each user's
 * devices saved: ME saved p2, p3 and p4; p1 saved p2 and p5; p2 saved p6.
 */
@RunWith(RobolectricTestRunner.class)
public class MutualFriendsServerTest extends ServerBackedTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "device-me").commit();
        String[][] saved = {{"me", "p2"}, {"me", "p3"}, {"me", "p4"}, {"p1", "p2"}, {"p1", "p5"}, {"p2", "p6"}};
        for (String[] pair : saved) {
            store.device("device-" + pair[0]).addProperty("parentcardid", pair[0].equals("me") ? "ME" : pair[0]);
            store.table("cards").put("c" + pair[1], record("cardid", "c" + pair[1], "parentcardid", pair[1]));
            store.table("mycontacts").put("device-" + pair[0] + "|c" + pair[1], record("deviceid", "device-" + pair[0], "cardid", "c" + pair[1]));
        }
    }

    @Test
    public void theMutualFriendsTheServerFindsAreListed() throws Exception {
        for (String id : new String[]{"p2", "p3"}) {
            ContentValues row = new ContentValues();
            row.put("parentcardid", id);
            row.put("cardid", "c" + id);
            row.put("name", "Friend " + id);
            row.put("ismycard", "false");
            row.put("isBlocked", 0);
            MyApplication.getDatabase().db.insert("MyContacts", null, row);
        }

        Intent intent = new Intent(app, ActivityMutualFriendsList.class).putExtra("userparentcardid", "p1");
        ActivityMutualFriendsList activity = Robolectric.buildActivity(ActivityMutualFriendsList.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_mutual_list);

        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void theNetworkIsCountedByLevel() throws Exception {
        ActivityMyNetwork activity = Robolectric.buildActivity(ActivityMyNetwork.class).setup().get();
        TextView zero = activity.findViewById(R.id.textview_lorraren_friends);

        // Level 0: p2, p3, p4; level 1: p6 (p2's); nobody beyond.
        waitFor(() -> zero.getText().toString().startsWith("3 "));
        assertEquals("1 " + app.getString(R.string.my_friends), ((TextView) activity.findViewById(R.id.textview_first_level)).getText().toString());
        assertEquals("0 " + app.getString(R.string.my_friends), ((TextView) activity.findViewById(R.id.textview_second_level)).getText().toString());
    }
}
