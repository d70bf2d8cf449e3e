package com.lorraren.groups;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.notifications.NotificationSyncTest;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.CompanyData;
import com.lorraren.pojo.GroupInfo;
import com.lorraren.pojo.GroupMember;
import com.lorraren.pojo.ListingDetails;
import com.lorraren.server.ApiServer;

import com.lorraren.server.ServerBackedTest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends ServerBackedTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE);

    @Before
    public void me() {
        prefs.edit().putString(app.getString(R.string.prefParentCardId), "me1").commit();
    }

    private static void awaitLong(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static long count(String sql, String... args) {
        return DatabaseUtils.longForQuery(MyApplication.getDatabase().db, sql, args);
    }

    private static void contact(String cardId, String parentCardId, String name) {
        ContentValues values = new ContentValues();
        values.put("cardid", cardId);
        values.put("parentcardid", parentCardId);
        values.put("name", name);
        values.put("firstname", name);
        values.put("ismycontact", "true");
        values.put("ismycard", "false");
        values.put("isBlocked", 0);
        values.put("personalcard", 1);
        MyApplication.getDatabase().db.insert("MyContacts", null, values);
    }

    /** The new group form as a draft: picture, name and open id, with one contact picked. */
    private ActivityCreateGroup createGroupForm(String name, String lorraren) {
        contact("c1", "p1", "asha");
        ListingDetails picked = new ListingDetails();
        picked.setTitle("c1");
        picked.setParentCardId("p1");
        picked.setEnabled(true);
        ArrayList<ListingDetails> list = new ArrayList<>();
        list.add(picked);
        app.setCardList(list);
        GroupInfo draft = new GroupInfo();
        draft.setGroupName(name);
        draft.setVisibility("Open");
        draft.setLorraRen(lorraren);
        draft.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        app.setProfile(draft);
        return Robolectric.buildActivity(ActivityCreateGroup.class,
                new Intent(app, ActivityCreateGroup.class).putExtra("key_from_create_group_flag", 2)).setup().get();
    }

    @Test
    public void createGroupStoresTheGroupWithPickedMembersAndMeAsAdmin() throws Exception {
        ActivityCreateGroup activity = createGroupForm("Trek", "trekkers");
        activity.findViewById(R.id.button_create_group_savenext).performClick();
        awaitLong(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Cursor group = MyApplication.getDatabase().db.rawQuery("SELECT groupid FROM groups WHERE groupname = ?", new String[]{"Trek"});
        assertTrue(group.moveToFirst());
        String groupId = group.getString(0);
        group.close();
        assertEquals(1, count("SELECT COUNT(*) FROM groupmember WHERE groupid = ? AND parentcardid = 'p1'", groupId));
        assertEquals(1, count("SELECT COUNT(*) FROM groupmember WHERE groupid = ? AND parentcardid = 'me1' AND isadmin = 'true'", groupId));
    }

    @Test
    public void aTakenGroupIdKeepsTheFormOpen() throws Exception {
        ActivityCreateGroup first = createGroupForm("Hike", "hikers");
        first.findViewById(R.id.button_create_group_savenext).performClick();
        awaitLong(first::isFinishing);

        ActivityCreateGroup second = createGroupForm("Hike", "hikers");
        second.findViewById(R.id.button_create_group_savenext).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isFinishing());
        assertEquals(1, count("SELECT COUNT(*) FROM groups WHERE groupname = 'Hike'"));
    }

    @Test
    public void theHomeListFetchesMyGroupsFromTheServer() throws Exception {
        // A user of its own, so the server answers only the group made here.
        prefs.edit().putString(app.getString(R.string.pref_device_app_id), "home-list").commit();
        ActivityCreateGroup form = createGroupForm("Walk", "walkers");
        form.findViewById(R.id.button_create_group_savenext).performClick();
        awaitLong(form::isFinishing);
        MyApplication.getDatabase().db.delete("groups", null, null);
        MyApplication.getDatabase().db.delete("groupmember", null, null);

        prefs.edit().putBoolean(app.getString(R.string.pref_follower_data_fetched), true).commit();
        Robolectric.buildActivity(ActivityGroup.class).setup();
        awaitLong(() -> count("SELECT COUNT(*) FROM groups WHERE groupname = 'Walk'") == 1);
        awaitLong(() -> count("SELECT COUNT(*) FROM groupmember m JOIN groups g ON g.groupid = m.groupid"
                + " WHERE g.groupname = 'Walk' AND m.parentcardid = 'p1'") == 1);
    }

    /** Groups and a company on the server whose members hold cards with numbers, as the app makes them. */
    @Test
    public void theHomeListStoresTheMembersOfMyGroupsAndCompany() throws Exception {
        prefs.edit().putString(app.getString(R.string.pref_device_app_id), "sync-me")
                .putBoolean(app.getString(R.string.pref_follower_data_fetched), true).commit();
        JsonArray numbers = new JsonArray();
        numbers.add(record("number", "9800000002", "type", "mobile"));
        for (String[] card : new String[][]{{"sc2", "sp2", "personal", ""}, {"sc3", "sync-me", "professional", "sk1"}, {"sc4", "sp4", "professional", "sk1"}}) {
            JsonObject held = record("cardid", card[0], "parentcardid", card[1], "name", card[1], "cardtype", card[2], "companyid", card[3], "officeid", "so1", "visibility", "true");
            held.add("cardnumbers", numbers);
            store.table("cards").put(card[0], held);
        }
        store.table("companies").put("sk1", record("_id", "sk1", "companyname", "acme"));
        store.table("offices").put("so1", record("_id", "so1", "companyid", "sk1", "officename", "pune"));
        for (String id : new String[]{"sg1", "sg2", "sg3"}) {
            JsonObject group = record("groupid", id, "groupname", id, "visibility", "Open");
            JsonArray members = new JsonArray();
            members.add(record("cardid", "sync-me"));
            members.add(record("cardid", "sp2"));
            group.add("members", members);
            store.table("groups").put(id, group);
        }

        Robolectric.buildActivity(ActivityGroup.class).setup();
        awaitLong(() -> count("SELECT COUNT(*) FROM groups WHERE groupid LIKE 'sg%' AND membersCount = '2'") == 3);
        awaitLong(() -> count("SELECT COUNT(*) FROM MyContacts WHERE parentcardid = 'sp4' AND verifiedbizcard = 1") == 1);
    }

    /** A group on the server made by the admin "pend-me", kept by the search as it found it, and its detail opened from there. */
    private ActivityGroupDetail foundGroup(String groupId, String member, boolean requestSent) {
        JsonObject group = record("groupid", groupId, "groupname", "club");
        JsonArray members = new JsonArray();
        members.add(record("cardid", "pend-me", "groupid", groupId, "isadmin", "true"));
        members.add(record("cardid", member, "groupid", groupId));
        group.add("members", members);
        store.table("groups").put(groupId, group);
        JsonObject details = record("_id", groupId, "groupname", "club", "lorraren", "club1", "membercount", "2", "isrequestsend", String.valueOf(requestSent));
        JsonObject found = new JsonObject();
        found.add("groupdetails", details);
        JsonObject answer = new JsonObject();
        answer.add("group", new JsonArray());
        answer.getAsJsonArray("group").add(found);
        GroupRepository.getInstance().saveTempGroup(new Gson().fromJson(answer, CompanyData.class).getGroup().get(0));
        return Robolectric.buildActivity(ActivityGroupDetail.class, new Intent(app, ActivityGroupDetail.class).putExtra("key_groupId", groupId)
                .putExtra("key_from_activity_to_group_detail", true).putExtra("CreatedBy", "").putExtra("CreateDate", "")).setup().get();
    }

    @Test
    public void aJoinRequestFromAFoundGroupReachesItsAdminWhoAcceptsIt() throws Exception {
        prefs.edit().putString(app.getString(R.string.pref_device_app_id), "join-me").commit();
        store.table("cards").put("pc2", record("cardid", "pc2", "parentcardid", "join-me", "name", "ravi", "cardtype", "personalbiz", "visibility", "true"));
        store.table("cards").put("pc1", record("cardid", "pc1", "parentcardid", "pend-me", "name", "asha", "cardtype", "personal", "visibility", "true"));
        ActivityGroupDetail detail = foundGroup("pg1", "pp3", false);
        assertEquals("Club", ((Toolbar) detail.findViewById(R.id.appbar_group_detail)).getTitle().toString());
        assertEquals("~CLUB1", ((TextView) detail.findViewById(R.id.textview_group_detail_created)).getText().toString());
        Button join = detail.findViewById(R.id.button_group_detail_join);
        join.performClick();
        awaitLong(() -> app.getString(R.string.button_request_sent).contentEquals(join.getText()) && !join.isEnabled());
        assertNotNull(store.table("groupjoinrequests").get("pg1/join-me"));

        prefs.edit().putString(app.getString(R.string.pref_device_app_id), "pend-me").commit();
        ActivityPendingRequests activity = Robolectric.buildActivity(ActivityPendingRequests.class,
                new Intent(app, ActivityPendingRequests.class).putExtra("key_groupId", "pg1")).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_pending_request);
        awaitLong(() -> list.getAdapter() != null);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_pending_request_accept).performClick();
        awaitLong(() -> count("SELECT COUNT(*) FROM groupmember WHERE groupid = 'pg1' AND parentcardid = 'join-me'") == 1);
        assertNull(store.table("groupjoinrequests").get("pg1/join-me"));

        // The asker's notification sync brings the group and its members.
        prefs.edit().putString(app.getString(R.string.pref_device_app_id), "join-me").commit();
        assertEquals(0, count("SELECT COUNT(*) FROM groups WHERE groupid = 'pg1'"));
        NotificationSyncTest.sync();
        awaitLong(() -> count("SELECT COUNT(*) FROM groups WHERE groupid = 'pg1' AND membersCount = '3'") == 1);
        assertEquals(3, count("SELECT COUNT(*) FROM groupmember WHERE groupid = 'pg1'"));
    }

    @Test
    public void aFoundGroupAlreadyAskedOrJoinedIsNotAskedAgain() throws Exception {
        prefs.edit().putString(app.getString(R.string.pref_device_app_id), "join-me").commit();
        Button asked = foundGroup("pg2", "pp3", true).findViewById(R.id.button_group_detail_join);
        assertEquals(app.getString(R.string.button_request_sent), asked.getText().toString());
        assertFalse(asked.isEnabled());

        Button join = foundGroup("pg3", "join-me", false).findViewById(R.id.button_group_detail_join);
        join.performClick();
        awaitLong(() -> "You are already a member of club".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.send_request), join.getText().toString());
        assertTrue(join.isEnabled());
        assertNull(store.table("groupjoinrequests").get("pg3/join-me"));
    }

    /**
     * A group on the server made by the user (app id "me"), with the members given, synced by the
     * groups home list and opened from it.
     */
    private ActivityGroupDetail openGroupFromHome(String me, String groupId, String... members) throws Exception {
        prefs.edit().putString(app.getString(R.string.pref_device_app_id), me)
                .putBoolean(app.getString(R.string.pref_follower_data_fetched), true).commit();
        JsonObject group = record("groupid", groupId, "groupname", groupId, "visibility", "Open", "createdby", me);
        JsonArray list = new JsonArray();
        list.add(record("cardid", me, "isadmin", "true"));
        for (String member : members)
            list.add(record("cardid", member, "isadmin", "false"));
        group.add("members", list);
        store.table("groups").put(groupId, group);

        ActivityGroup hub = Robolectric.buildActivity(ActivityGroup.class).setup().get();
        awaitLong(() -> count("SELECT COUNT(*) FROM groups WHERE groupid = ? AND membersCount = ?", groupId, String.valueOf(list.size())) == 1);
        RecyclerView groups = hub.findViewById(R.id.recyclerview_home_groups);
        groups.measure(0, 0);
        groups.layout(0, 0, 480, 800);
        groups.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(ActivityGroupDetail.class, shadowOf(hub).getNextStartedActivity()).setup().get();
    }

    private static boolean notified(String to, String type, String data) {
        for (JsonObject notification : store.records("notifications"))
            if (to.equals(notification.get("parentcardid").getAsString()) && type.equals(notification.get("notificationtype").getAsString())
                    && notification.get("data").getAsString().equals(data))
                return true;
        return false;
    }

    @Test
    public void membersPickedInTheGroupDetailJoinTheServersGroupAndItsMembersAreTold() throws Exception {
        contact("c1", "p1", "asha");
        contact("c2", "p2", "ravi");
        ActivityGroupDetail activity = openGroupFromHome("add-me", "ga1", "p1");
        RecyclerView list = activity.findViewById(R.id.recyclerview_group_detail);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ga1", ((Toolbar) activity.findViewById(R.id.appbar_group_detail)).getTitle().toString());

        activity.findViewById(R.id.fab_group_detail_add_members).performClick();
        ActivityAddMembers picker = Robolectric.buildActivity(ActivityAddMembers.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        picker.findViewById(R.id.fab_fragment_create_group_next).performClick();
        assertFalse(picker.isFinishing());
        RecyclerView contacts = picker.findViewById(R.id.recyclerview_add_members);
        contacts.measure(0, 0);
        contacts.layout(0, 0, 480, 800);
        contacts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox_add_members).performClick();
        picker.findViewById(R.id.fab_fragment_create_group_next).performClick();
        awaitLong(() -> list.getAdapter().getItemCount() == 2);

        assertEquals(3, count("SELECT membersCount FROM groups WHERE groupid = 'ga1'"));
        assertEquals(3, store.table("groups").get("ga1").getAsJsonArray("members").size());
        assertTrue(notified("p1", "newmemberingroup", "{\"groupid\":\"ga1\",\"parentcardid\":\"p2\"}"));
        assertFalse(notified("add-me", "newmemberingroup", "{\"groupid\":\"ga1\",\"parentcardid\":\"p2\"}"));
    }

    @Test
    public void aMemberRowsControlsMessageAndRemoveTheMemberFromTheServersGroup() throws Exception {
        contact("c1", "p1", "asha");
        contact("c2", "p2", "ravi");
        ContentValues number = new ContentValues();
        number.put("callingnumber", "9800000001");
        MyApplication.getDatabase().db.update("MyContacts", number, "cardid = 'c1'", null);
        ActivityGroupDetail activity = openGroupFromHome("del-me", "gd1", "p1", "p2");
        RecyclerView list = activity.findViewById(R.id.recyclerview_group_detail);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.linear_home_contact_swipe_right_message).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linear_home_contact_swipe_right_message).performClick();
        assertEquals("smsto:9800000001", shadowOf(activity).getNextStartedActivity().getDataString());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linear_home_contact_swipe_left_delete).performClick();
        awaitLong(() -> list.getAdapter().getItemCount() == 1);

        assertEquals(0, count("SELECT COUNT(*) FROM groupmember WHERE groupid = 'gd1' AND parentcardid = 'p1'"));
        assertEquals(2, store.table("groups").get("gd1").getAsJsonArray("members").size());
        for (String member : new String[]{"p1", "p2"})
            assertTrue(notified(member, "removememberfromgroup", "{\"groupid\":\"gd1\",\"membercardid\":\"p1\"}"));
    }

    @Test
    public void taggedContactsMakeUpTheTagGroup() throws Exception {
        contact("c1", "p1", "asha");
        ContentValues card = new ContentValues();
        card.put("cardid", "c1");
        card.put("parentcardid", "p1");
        card.put("cardtype", "personal");
        card.put("name", "asha");
        card.put("middlename", "");
        card.put("lastname", "");
        MyApplication.getDatabase().db.insert("card", null, card);
        ContentValues tag = new ContentValues();
        tag.put("tagname", "family");
        int tagId = (int) MyApplication.getDatabase().db.insert("tagGroup", null, tag);

        ActivityTagAddMembers picker = Robolectric.buildActivity(ActivityTagAddMembers.class, new Intent(app, ActivityTagAddMembers.class)
                .putExtra("key_tag_group_tagid", tagId).putExtra("key_tag_group_tagname", "family")).setup().get();
        RecyclerView contacts = picker.findViewById(R.id.recyclerview_add_members);
        contacts.measure(0, 0);
        contacts.layout(0, 0, 480, 800);
        contacts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox_add_members).performClick();
        picker.findViewById(R.id.fab_fragment_create_group_next).performClick();
        awaitLong(picker::isFinishing);
        assertEquals(1, count("SELECT COUNT(*) FROM tagMembers WHERE tagid = ? AND cardid = 'c1'", String.valueOf(tagId)));

        ActivityTagGroupDetails details = Robolectric.buildActivity(ActivityTagGroupDetails.class, new Intent(app, ActivityTagGroupDetails.class)
                .putExtra("key_tag_group_tagid", tagId).putExtra("key_tag_group_tagname", "family")).setup().get();
        RecyclerView members = details.findViewById(R.id.recyclerview_tag_group_details);
        assertEquals(1, members.getAdapter().getItemCount());
    }

    @Test
    public void aTagShortcutOfTheHubMakesItsTagGroupAndPicksMembers() {
        ActivityGroup hub = Robolectric.buildActivity(ActivityGroup.class).setup().get();
        hub.findViewById(R.id.fabTagFamily).performClick();

        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(ActivityTagAddMembers.class.getName(), next.getComponent().getClassName());
        assertEquals("family", next.getStringExtra("key_tag_group_tagname"));
        assertEquals(count("SELECT tagid FROM tagGroup WHERE tagname = 'family'"), next.getIntExtra("key_tag_group_tagid", -1));
    }

    @Test
    public void membersPickedForANewGroupGoOnToTheGroupForm() {
        contact("c1", "p1", "asha");
        ActivityAddMembers picker = Robolectric.buildActivity(ActivityAddMembers.class, new Intent(app, ActivityAddMembers.class)
                .putExtra("key_from_create_group_flag", 2)
                .putExtra("key_from_activity_to_add_members", "key_from_create_group")
                .putExtra("TotalMembers", 0)).setup().get();
        RecyclerView contacts = picker.findViewById(R.id.recyclerview_add_members);
        contacts.measure(0, 0);
        contacts.layout(0, 0, 480, 800);
        contacts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox_add_members).performClick();
        picker.findViewById(R.id.fab_fragment_create_group_next).performClick();

        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(ActivityCreateGroup.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("key_from_create_group_flag", -1));
        assertEquals("c1", app.getCardList().get(0).getCardId());
        assertTrue(app.getCardList().get(0).isSelected());
    }

    /** Contacts in my group on the server: the groups sync writes their cards over them, and New group still offers them. */
    @Test
    public void membersSyncedWithMyGroupsAreStillOfferedByNewGroup() throws Exception {
        prefs.edit().putString(app.getString(R.string.pref_device_app_id), "pick-me")
                .putBoolean(app.getString(R.string.pref_follower_data_fetched), true).commit();
        JsonObject group = record("groupid", "pg1", "groupname", "friends", "visibility", "Open");
        JsonArray members = new JsonArray();
        members.add(record("cardid", "pick-me"));
        for (String[] member : new String[][]{{"asha", "9800000011"}, {"ravi", "9800000012"}}) {
            contact(member[0] + "c", member[0] + "p", member[0]);
            JsonObject card = record("cardid", member[0] + "c", "parentcardid", member[0] + "p", "name", member[0], "cardtype", "personal");
            card.add("cardnumbers", new JsonArray());
            card.getAsJsonArray("cardnumbers").add(record("number", member[1], "type", "mobile"));
            store.table("cards").put(member[0] + "c", card);
            members.add(record("cardid", member[0] + "p"));
        }
        group.add("members", members);
        store.table("groups").put("pg1", group);

        ActivityGroup hub = Robolectric.buildActivity(ActivityGroup.class).setup().get();
        awaitLong(() -> count("SELECT COUNT(*) FROM MyContacts WHERE number LIKE '980000001_'") == 2);
        hub.findViewById(R.id.fabNewGroup).performClick();
        ActivityAddMembers picker = Robolectric.buildActivity(ActivityAddMembers.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        assertEquals("Search all contacts (2)", ((TextView) picker.findViewById(R.id.edittext_add_member_search)).getHint().toString());
    }

    /** An admin whose member numbers include their own keeps the admin role that was just saved. */
    @Test
    public void anAdminWithTheirOwnNumberStaysAdmin() {
        ContentValues values = new ContentValues();
        values.put("cardid", "adm1");
        values.put("parentcardid", "adm1");
        values.put("number", "9800000031");
        MyApplication.getDatabase().db.insert("MyContacts", null, values);
        GroupMember admin = new Gson().fromJson("{cardid:adm1, isadmin:true, nativemembers:['9800000031']}", GroupMember.class);

        GroupRepository.getInstance().saveGroupMember(admin, "rg1");

        assertEquals(1, count("SELECT COUNT(*) FROM groupmember WHERE groupid = 'rg1' AND parentcardid = 'adm1' AND isadmin = 'true'"));
    }

    /** A contact that comes without its card flags is not saved, and leaves no transaction open for the writes after it. */
    @Test
    public void aContactWithoutCardFlagsLeavesNoTransactionOpen() {
        CardListResponse2.CardSummary contact = new Gson().fromJson("{_id:fc1, parentcardid:fp1, firstname:asha}", CardListResponse2.CardSummary.class);
        try {
            GroupRepository.getInstance().saveContact(contact);
        } catch (NullPointerException expected) {
            // the flags are required
        }

        assertFalse(MyApplication.getDatabase().db.inTransaction());
    }
}
