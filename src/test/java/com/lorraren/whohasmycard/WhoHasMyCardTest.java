package com.lorraren.whohasmycard;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityFriendRequestYouMayKnow;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Who has my number: the users whose uploaded phone contacts hold a number of the user's card.
 */
@RunWith(RobolectricTestRunner.class)
public class WhoHasMyCardTest extends ServerBackedTest {

    @Test
    public void theUsersHoldingMyNumberAreListed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "device-me").commit();
        store.device("device-me").addProperty("parentcardid", "ME");
        store.table("cards").put("ME", withNumber(record("cardid", "ME", "parentcardid", "ME", "name", "me"), "cardnumbers", "+91 98765 43210"));
        // p7 holds the number in another form, p8 holds another one.
        for (String[] holder : new String[][]{{"p7", "9876543210"}, {"p8", "9000000000"}}) {
            store.device("device-" + holder[0]).addProperty("parentcardid", holder[0]);
            store.table("cards").put(holder[0], record("cardid", holder[0], "parentcardid", holder[0], "name", holder[0]));
            store.table("nativecontacts").put("device-" + holder[0] + "/1",
                    withNumber(record("deviceid", "device-" + holder[0], "contactid", "1"), "phones", holder[1]));
        }

        ActivityFriendRequestYouMayKnow activity = Robolectric.buildActivity(ActivityFriendRequestYouMayKnow.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        RecyclerView list = activity.findViewById(R.id.recyclerview_who_has_my_card);

        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void searchLeavesOutBlockedUsers() {
        SQLiteDatabase db = MyApplication.getDatabase().db;
        db.execSQL("insert into whohasmynumber (parentcardid, name) values ('p7', 'Asha'), ('p8', 'Ashok')");
        db.execSQL("insert into blocked (cardid) values ('p8')");

        Cursor found = WhoHasMyNumberCache.getInstance().search("ash");
        found.moveToFirst();
        assertEquals(1, found.getCount());
        assertEquals("p7", found.getString(found.getColumnIndex("parentcardid")));
        found.close();
    }

    private static JsonObject withNumber(JsonObject record, String key, String number) {
        JsonObject entry = new JsonObject();
        entry.addProperty("number", number);
        JsonArray numbers = new JsonArray();
        numbers.add(entry);
        record.add(key, numbers);
        return record;
    }
}
