package com.lorraren.youmayknow;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.lorraren.R;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * People you may know: suggestions from the server, most friends in common first; an ignored one
 * leaves the list for good.
 */
@RunWith(RobolectricTestRunner.class)
public class YouMayKnowTest extends ServerBackedTest {


    @Test
    public void suggestionsComeMostCommonFirstAndIgnoredOnesGo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        store.device("device-1").addProperty("parentcardid", "ME");
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "device-1").commit();
        store.table("cards").put("P2", record("cardid", "P2", "parentcardid", "P2", "name", "zoe"));
        store.table("cards").put("P3", record("cardid", "P3", "parentcardid", "P3", "name", "amy"));
        store.device("device-2").addProperty("parentcardid", "P2");
        store.table("mycontacts").put("device-1|P4", record("deviceid", "device-1", "cardid", "P4"));
        store.table("mycontacts").put("device-2|P4", record("deviceid", "device-2", "cardid", "P4"));

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentYouMayKnow fragment = new FragmentYouMayKnow();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview_you_may_know);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null);
        YouMayKnowAdapter adapter = (YouMayKnowAdapter) list.getAdapter();
        assertEquals("P2", adapter.getItem(0).getParentCardId());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_you_may_know_ignore).performClick();

        waitFor(() -> adapter.getItemCount() == 1);
        assertEquals("P3", adapter.getItem(0).getParentCardId());
        assertTrue(store.table("ymkignored").containsKey("ME:P2"));
    }
}
