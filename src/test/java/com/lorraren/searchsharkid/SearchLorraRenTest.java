package com.lorraren.searchsharkid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityBrandDetail;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.groups.ActivityGroupDetail;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchLorraRenTest extends ServerBackedTest {

    private MainActivity openSearchTab() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        TabLayout tabs = home.findViewById(R.id.tabs_home);
        tabs.getTabAt(2).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return home;
    }

    private static void search(MainActivity home, String query) {
        ((EditText) home.findViewById(R.id.edittext_search_lorraren)).setText(query);
        home.findViewById(R.id.button_search_lorraren).performClick();
    }

    @Test
    public void anIdFindsItsPersonGroupAndOfficeAndStaysInTheHistory() throws Exception {
        store.table("cards").put("c1", record("cardid", "c1", "parentcardid", "p1", "name", "Asha", "lastname", "Rao", "lorraren", "sharky1", "visibility", "true"));
        JsonObject group = record("groupid", "g1", "groupname", "Fin club", "lorraren", "sharky1", "visibility", "Open");
        group.add("members", new JsonArray());
        store.table("groups").put("g1", group);
        store.table("companies").put("co1", record("_id", "co1", "companyname", "Blue Fin"));
        store.table("offices").put("o1", record("_id", "o1", "companyid", "co1", "officename", "Pune office", "landlinenumber", "0201234567", "lorraren", "sharky1"));

        MainActivity home = openSearchTab();
        search(home, "~Sharky1");
        RecyclerView groups = home.findViewById(R.id.recyclerview_search_lorraren_groups);
        RecyclerView brands = home.findViewById(R.id.recyclerview_search_lorraren_brands);
        waitFor(() -> brands.findViewHolderForAdapterPosition(0) != null && groups.findViewHolderForAdapterPosition(0) != null);

        TextView person = home.findViewById(R.id.textview_search_lorraren_person);
        assertEquals("Asha Rao", person.getText().toString());
        person.performClick();
        Intent card = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityCardDetail.class.getName(), card.getComponent().getClassName());
        assertEquals("Search", card.getStringExtra("FromFragmentToDetail"));
        assertEquals("p1", card.getStringExtra("ParentCardId"));
        assertTrue(MyApplication.getDatabase().queryExists("select exists(select 1 from tempCard where parentcardid = 'p1')"));

        RecyclerView.ViewHolder groupRow = groups.findViewHolderForAdapterPosition(0);
        assertEquals("Fin club", ((TextView) groupRow.itemView.findViewById(R.id.textview_search_group_name)).getText().toString());
        groupRow.itemView.findViewById(R.id.group_cardmain).performClick();
        Intent groupDetail = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityGroupDetail.class.getName(), groupDetail.getComponent().getClassName());
        assertEquals("g1", groupDetail.getStringExtra("key_groupId"));
        assertTrue(groupDetail.getBooleanExtra("key_from_activity_to_group_detail", false));
        assertTrue(MyApplication.getDatabase().queryExists("select exists(select 1 from tempGroups where groupid = 'g1' and isrequestsend = 'false')"));
        // asked to join from the detail, the found group is opened again as asked
        ActivityGroupDetail detail = Robolectric.buildActivity(ActivityGroupDetail.class, groupDetail).setup().get();
        detail.findViewById(R.id.button_group_detail_join).performClick();
        waitFor(() -> !detail.findViewById(R.id.button_group_detail_join).isEnabled() && shadowOf(detail).getResultCode() == Activity.RESULT_OK);
        shadowOf(home).receiveResult(groupDetail, shadowOf(detail).getResultCode(), null);
        groupRow.itemView.findViewById(R.id.group_cardmain).performClick();
        assertTrue(MyApplication.getDatabase().queryExists("select exists(select 1 from tempGroups where groupid = 'g1' and isrequestsend = 'true')"));
        shadowOf(home).getNextStartedActivity();

        RecyclerView.ViewHolder officeRow = brands.findViewHolderForAdapterPosition(0);
        assertEquals("Pune office", ((TextView) officeRow.itemView.findViewById(R.id.textview_name_brand)).getText().toString());
        assertEquals("Blue Fin", ((TextView) officeRow.itemView.findViewById(R.id.textview_name_company)).getText().toString());
        officeRow.itemView.findViewById(R.id.brand_relativemain).performClick();
        Intent office = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityBrandDetail.class.getName(), office.getComponent().getClassName());
        assertEquals("o1", office.getStringExtra("officeId"));
        officeRow.itemView.findViewById(R.id.imageview_brand_call).performClick();
        assertEquals(Uri.parse("tel:0201234567"), shadowOf(home).getNextStartedActivity().getData());

        // the history offers the id: a tap searches again, the cross drops it
        assertEquals(Collections.singletonList("Sharky1"), SearchCardStore.getInstance().getSearchHistory());
        LinearLayout history = home.findViewById(R.id.linear_search_lorraren_history);
        assertEquals("~Sharky1", ((TextView) history.getChildAt(0).findViewById(R.id.textview_search_lorraren_history)).getText().toString());
        history.getChildAt(0).findViewById(R.id.textview_search_lorraren_history).performClick();
        waitFor(() -> brands.getAdapter().getItemCount() == 1 && groups.getAdapter().getItemCount() == 1);
        Cursor offices = MyApplication.getDatabase().db.rawQuery("select * from tempCompanyOffices", null);
        assertEquals(1, offices.getCount());
        offices.close();
        history.getChildAt(0).findViewById(R.id.imageview_search_lorraren_history_remove).performClick();
        assertEquals(0, history.getChildCount());
        assertTrue(SearchCardStore.getInstance().getSearchHistory().isEmpty());
    }

    @Test
    public void anOfficeWithoutALandlineIsListedWithoutItsCallButton() throws Exception {
        store.table("companies").put("co2", record("_id", "co2", "companyname", "Red Kite"));
        store.table("offices").put("o2", record("_id", "o2", "companyid", "co2", "officename", "Goa office", "lorraren", "kite7"));

        MainActivity home = openSearchTab();
        search(home, "~kite7");
        RecyclerView brands = home.findViewById(R.id.recyclerview_search_lorraren_brands);
        waitFor(() -> brands.findViewHolderForAdapterPosition(0) != null);

        RecyclerView.ViewHolder officeRow = brands.findViewHolderForAdapterPosition(0);
        assertEquals("Goa office", ((TextView) officeRow.itemView.findViewById(R.id.textview_name_brand)).getText().toString());
        assertEquals(View.VISIBLE, officeRow.itemView.findViewById(R.id.brand_relativemain).getVisibility());
        assertEquals(View.GONE, officeRow.itemView.findViewById(R.id.imageview_brand_call).getVisibility());
    }

    @Test
    public void anEmptyQueryAndAnUnknownIdGetAMessage() throws Exception {
        MainActivity home = openSearchTab();
        search(home, " ~ ");
        assertEquals(home.getString(R.string.message_seach_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(SearchCardStore.getInstance().getSearchHistory().isEmpty());

        search(home, "nobody9");
        waitFor(() -> "Nothing holds the LorraRen ~nobody9".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theServerFindsAClaimedIdsHolderAndTheCallersJoinRequest() throws Exception {
        store.table("users").put("u2", record("deviceid", "dev-2", "parentcardid", "p2"));
        store.table("cards").put("c2", record("cardid", "c2", "parentcardid", "p2", "name", "Ravi", "visibility", "false", "website", "ravi.example"));
        post("dev-2", "setsharkid", "{\"lorraren\":\"ravi2020\"}");
        JsonObject group = record("groupid", "g3", "groupname", "Runners", "lorraren", "runners1");
        store.table("groups").put("g3", group);
        store.table("groupjoinrequests").put("r1", record("groupid", "g3", "parentcardid", "p3"));
        store.table("users").put("u3", record("deviceid", "dev-3", "parentcardid", "p3"));

        String found = post("dev-3", "searchsharkid", "{\"lorraren\":\"RAVI2020\"}");
        assertTrue(found, found.contains("\"cardid\":\"c2\"") && !found.contains("ravi.example"));
        assertTrue(post("dev-3", "searchsharkid", "{\"lorraren\":\"runners1\"}").contains("\"isrequestsend\":true"));
        assertTrue(post("dev-2", "searchsharkid", "{\"lorraren\":\"runners1\"}").contains("\"isrequestsend\":false"));
    }
}
