package com.lorraren.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.followingsfollowers.FollowingDao;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.Following;
import com.lorraren.pojo.Notification2;
import com.lorraren.server.ServerBackedTest;
import com.lorraren.server.NotificationsActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Server notifications fetched (GetSystemNotification), applied and acknowledged
 * (ExcecuteSyncNotification), and changed cards brought in (GetLatestCardByLmd).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSyncTest extends ServerBackedTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE);

    @Before
    public void signIn() {
        String device = "device-" + store.newId();
        store.device(device).addProperty("parentcardid", "ME");
        prefs.edit().putString(app.getString(R.string.pref_device_id), device)
                .putString(app.getString(R.string.prefParentCardId), "ME").commit();
        MyApplication.isFollowerFetchEnabled = false;
    }

    /** Fetches the server's notifications and runs the service they start. */
    public static void sync() throws InterruptedException {
        Robolectric.buildIntentService(GetSystemNotification.class).create().handleIntent();
        Intent[] next = new Intent[1];
        waitFor(() -> {
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                if (started.getComponent() != null && started.getComponent().getClassName().equals(ExcecuteSyncNotification.class.getName()))
                    next[0] = started;
            return next[0] != null;
        });
        Robolectric.buildIntentService(ExcecuteSyncNotification.class, next[0]).create().handleIntent();
    }

    private static boolean received(String type) {
        for (JsonObject notification : store.records("notifications"))
            if (type.equals(notification.get("notificationtype").getAsString()))
                return notification.get("received").getAsBoolean();
        return false;
    }

    @Test
    public void marketingMessageIsListedShownOnTheServerAndAcknowledged() throws Exception {
        NotificationsActions.post(server, "ME", "marketingmessage", record("marketingcontent", "Big sale"));

        sync();
        waitFor(() -> received("marketingmessage") && NotificationDao.getInstance().getSyncNotifications().isEmpty());

        List<Notification2> shown = NotificationDao.getInstance().getOtherNotifications();
        assertEquals(1, shown.size());
        assertEquals("marketingmessage", shown.get(0).getNotificationType());
        assertEquals("Big sale", shown.get(0).getParentCardId());
        JsonObject display = store.table("displaynotifications").get(shown.get(0).getNotificationId());
        assertEquals("ME", display.get("owner").getAsString());
    }

    @Test
    public void friendRequestShowsTheRequestersNote() throws Exception {
        store.table("cards").put("ME", record("cardid", "ME", "parentcardid", "ME", "cardtype", "personal", "name", "me"));
        store.table("cards").put("P7", record("cardid", "P7", "parentcardid", "P7", "cardtype", "personal", "name", "pat"));
        String requesterDevice = "device-" + store.newId();
        store.device(requesterDevice).addProperty("parentcardid", "P7");
        post(requesterDevice, "multisharecard", "{\"requestedCardids\":[{\"requestedcardid\":\"ME\"}],\"message\":\"Please share\"}");

        sync();
        waitFor(() -> !NotificationDao.getInstance().getShareRequestNotifications().isEmpty());

        TextView note = NotificationCentreTest.firstRequest().findViewById(R.id.textview_request_message);
        assertEquals("\"Please share\"", note.getText().toString());
    }

    @Test
    public void junkReportKeepsTheCardAndTheMessageSent() throws Exception {
        NotificationsActions.post(server, "ME", "cardmarkasjunk",
                record("parentcardid", "ME", "cardid", "C9", "message", "Your card was reported"));

        sync();
        waitFor(() -> received("cardmarkasjunk"));

        waitFor(() -> prefs.contains(app.getString(R.string.pref_junked_card_message)));
        assertEquals("C9", prefs.getString(app.getString(R.string.pref_junked_card_id), ""));
        assertEquals("Your card was reported", prefs.getString(app.getString(R.string.pref_junked_card_message), ""));
    }

    @Test
    public void acceptedRequestNamesTheCardThatWasShared() throws Exception {
        NotificationsActions.requestCard(server, "ME", "C5", "OTHER", "hi");
        List<String> cardIds = new ArrayList<>();
        app.getBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cardIds.add(intent.getStringExtra("cardid"));
            }
        }, new IntentFilter(app.getString(R.string.broadcastCardAcceptReject)));
        // The card's owner accepts; the requester's app then learns which card it may see.
        String ownerDevice = "device-" + store.newId();
        store.device(ownerDevice).addProperty("parentcardid", "OTHER");
        JsonObject accepted = new com.google.gson.JsonParser().parse(post(ownerDevice, "acceptsharecardrequest",
                "{\"requesterparentcardid\":\"ME\",\"requestedmycardid\":\"C5\"}")).getAsJsonObject();
        assertEquals("1", accepted.get("_resultflag").getAsString());

        sync();
        waitFor(() -> !cardIds.isEmpty());

        assertEquals("C5", cardIds.get(0));
    }

    @Test
    public void changedCardOfAContactReplacesTheStoredOne() throws Exception {
        Card stored = new Gson().fromJson("{\"cardid\":\"C2\",\"parentcardid\":\"P2\",\"cardtype\":\"personal\","
                + "\"name\":\"old\",\"visibility\":true,\"lmd\":\"2020-01-01 00:00:00\"}", Card.class);
        MyApplication.getDatabase().saveCard(stored);
        JsonObject changed = record("cardid", "C2", "parentcardid", "P2", "cardtype", "personal",
                "name", "new", "lmd", "2020-02-01 00:00:00");
        changed.addProperty("visibility", true);
        store.table("cards").put("C2", changed);
        String device = prefs.getString(app.getString(R.string.pref_device_id), "");
        store.table("mycontacts").put(device + "|C2", record("deviceid", device, "cardid", "C2"));

        Robolectric.buildIntentService(GetLatestCardByLmd.class).create().handleIntent();

        waitFor(() -> "new".equals(cardName("C2")));
    }

    @Test
    public void editOfAFollowedCardIsNotified() throws Exception {
        MyApplication.getDatabase().saveCard(new Gson().fromJson("{\"cardid\":\"C3\",\"parentcardid\":\"P3\",\"cardtype\":\"personalbiz\","
                + "\"name\":\"sam\",\"lastname\":\"lee\",\"visibility\":true,\"lmd\":\"2020-01-01 00:00:00\"}", Card.class));
        Following following = new Following();
        following.setFollowCardId("C3");
        FollowingDao.getInstance().insertFollowing(following);
        store.table("cards").put("C3", record("cardid", "C3", "parentcardid", "P3", "cardtype", "personalbiz", "name", "sam"));
        heldThenEditedByItsOwner("C3", "P3", "updatepersonalbizcard", "{\"cardid\":\"C3\",\"name\":\"sam\",\"lastname\":\"lee\",\"designation\":\"CEO\"}");

        waitFor(() -> !NotificationDao.getInstance().getOtherNotifications().isEmpty());
        assertEquals("Sam Lee updated Business Card.", NotificationDao.getInstance().getOtherNotifications().get(0).getMessage());
    }

    @Test
    public void cardSavedByAnotherUserTellsItsOwner() throws Exception {
        store.table("cards").put("ME", record("cardid", "ME", "parentcardid", "ME", "cardtype", "personal", "name", "me"));
        store.table("cards").put("P4", record("cardid", "P4", "parentcardid", "P4", "cardtype", "personal", "name", "kim", "lastname", "ray"));
        String saverDevice = "device-" + store.newId();
        store.device(saverDevice).addProperty("parentcardid", "P4");
        post(saverDevice, "savecardinmycontact", "{\"cardids\":[\"ME\"]}");

        sync();

        waitFor(() -> !NotificationDao.getInstance().getOtherNotifications().isEmpty());
        assertEquals("Kim Ray saved your card.", NotificationDao.getInstance().getOtherNotifications().get(0).getMessage());
    }

    @Test
    public void someoneWhoFollowsTheUserIsListedAmongTheFollowers() throws Exception {
        for (String person : new String[]{"ME", "OTHER"}) {
            JsonObject card = record("cardid", person, "parentcardid", person, "cardtype", "personal", "name", person.toLowerCase(), "lastname", "lee");
            card.addProperty("visibility", true);
            store.table("cards").put(person, card);
        }
        String otherDevice = "device-" + store.newId();
        store.device(otherDevice).addProperty("parentcardid", "OTHER");
        post(otherDevice, "setfollowing", "{\"cardid\":\"ME\"}");

        sync();
        waitFor(() -> received("newfollower"));
        waitFor(() -> com.lorraren.followingsfollowers.FollowersDao.getInstance().getFollowersCursor().getCount() == 1);
    }

    @Test
    public void editOfAHeldCompanyCardReachesItsHolder() throws Exception {
        MyApplication.getDatabase().saveCard(new Gson().fromJson("{\"cardid\":\"K4\",\"parentcardid\":\"P4\",\"cardtype\":\"professional\","
                + "\"cardsubtype\":\"corporate\",\"name\":\"kim\",\"designation\":\"clerk\",\"visibility\":true,\"lmd\":\"2020-01-01 00:00:00\"}", Card.class));
        store.table("companies").put("CO4", record("_id", "CO4", "companyname", "acme"));
        store.table("offices").put("OF4", record("_id", "OF4", "companyid", "CO4", "officename", "pune"));
        JsonObject held = record("cardid", "K4", "parentcardid", "P4", "cardtype", "professional", "name", "kim");
        held.addProperty("visibility", true);
        store.table("cards").put("K4", held);
        heldThenEditedByItsOwner("K4", "P4", "updatecorporatecard", "{\"companyid\":\"CO4\",\"officeid\":\"OF4\",\"cardid\":\"K4\",\"designation\":\"chief\"}");

        waitFor(() -> "chief".equals(DatabaseUtils.stringForQuery(MyApplication.getDatabase().db, "SELECT designation FROM card WHERE cardid = 'K4'", null)));
    }

    /** The user holds the card (saved as a contact on the server), its owner's app sends an edit, then the user's app asks for changed cards. */
    private void heldThenEditedByItsOwner(String cardId, String owner, String action, String data) throws Exception {
        String device = prefs.getString(app.getString(R.string.pref_device_id), "");
        store.table("mycontacts").put(device + "|" + cardId, record("deviceid", device, "cardid", cardId));
        String ownerDevice = "device-" + store.newId();
        store.device(ownerDevice).addProperty("parentcardid", owner);
        post(ownerDevice, action, data);
        Robolectric.buildIntentService(GetLatestCardByLmd.class).create().handleIntent();
    }

    private static String cardName(String cardId) {
        Cursor cursor = NotificationDao.getInstance().getCardCursor(cardId);
        String name = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("name")) : null;
        cursor.close();
        return name;
    }
}
