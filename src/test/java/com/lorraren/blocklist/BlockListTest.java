package com.lorraren.blocklist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.favourite.ActivityFavourite;
import com.lorraren.server.DialerServerData;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BlockListTest extends ServerBackedTest {

    @Test
    public void blockedNumberIsListedAndUnblocked() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "device-1").commit();
        store.device("device-1").addProperty("parentcardid", "p1");
        store.table("blocks").put("p1:+919876543210", record("deviceid", "device-1", "number", "+919876543210"));
        BlockListManager.getInstance().blockContact("", "+919876543210");

        ActivityBlockList activity = Robolectric.buildActivity(ActivityBlockList.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_block_list);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);

        assertEquals(1, list.getAdapter().getItemCount());
        TextView number = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textview_home_contacts_contact);
        assertEquals("+919876543210", number.getText().toString());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linear_block_list_swipe_right_block).performClick();

        waitFor(() -> !BlockListManager.getInstance().isNumberBlocked("+919876543210"));
        assertFalse(store.table("blocks").containsKey("p1:+919876543210"));
    }

    @Test
    public void aCardBlockedFromTheFavouritesIsUnblockedInTheBlockList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "device-2")
                .putBoolean(app.getString(R.string.prefAreContactSynced), true).commit();
        DialerServerData.putCard(server, "c9", "mina", "das", "mina1", "+919822222222", "mina@example.com");
        putMyContact("cardid", "c9", "parentcardid", "pc9", "firstname", "mina", "name", "mina das", "isFavourite", "1");
        RecyclerView favourites = Robolectric.buildActivity(ActivityFavourite.class).setup().get().findViewById(R.id.recyclerview_favourite);
        waitFor(() -> favourites.findViewHolderForAdapterPosition(0) != null);
        favourites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linear_home_contact_swipe_left_block).performClick();
        waitFor(() -> BlockListManager.getInstance().isCardBlocked("pc9"));

        RecyclerView list = Robolectric.buildActivity(ActivityBlockList.class).setup().get().findViewById(R.id.recyclerview_block_list);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linear_block_list_swipe_right_block).performClick();

        waitFor(() -> !BlockListManager.getInstance().isCardBlocked("pc9"));
        assertTrue(store.table("blocks").isEmpty());
    }
}
