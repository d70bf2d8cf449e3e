package com.lorraren.carddetails;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.blocklist.BlockListManager;
import com.lorraren.favourite.FavouriteStore;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.ContactDetails;
import com.lorraren.server.ApiServer;
import com.lorraren.server.DialerServerData;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityCardDetailTest {

    private static ApiServer server;
    private final Application context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty(MyApplication.API_BASE_URL_SETTING, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(MyApplication.API_BASE_URL_SETTING);
    }

    @Before
    public void device() {
        context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_device_id), "dev-cd").commit();
        JsonObject device = new JsonObject();
        device.addProperty("deviceid", "dev-cd");
        device.addProperty("parentcardid", "ME");
        DialerServerData.put(server, "devices", "dev-cd", device);
        putCard("C1", "P1", "personal");
        putCard("C2", "P1", "professional");
    }

    private static void putCard(String cardId, String parentCardId, String type) {
        JsonObject card = new JsonObject();
        card.addProperty("cardid", cardId);
        card.addProperty("parentcardid", parentCardId);
        card.addProperty("cardtype", type);
        card.addProperty("name", "Asha");
        card.addProperty("lastname", "Rao");
        card.addProperty("visibility", true);
        DialerServerData.put(server, "cards", cardId, card);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private ActivityCardDetail openFromSearch(String cardId) throws InterruptedException {
        Intent intent = new Intent(context, ActivityCardDetail.class)
                .putExtra("FromFragmentToDetail", "Search")
                .putExtra("ParentCardId", "P1")
                .putExtra("CardId", cardId);
        ActivityCardDetail activity = Robolectric.buildActivity(ActivityCardDetail.class, intent).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("detailPager") != null);
        return activity;
    }

    @Test
    public void aPersonsCardsComeFromTheServerWithTheChosenOneFirst() throws Exception {
        ActivityCardDetail activity = openFromSearch("C2");

        assertEquals(2, activity.cards.size());
        assertEquals("C2", activity.cards.get(0).getCompanyName());
        assertEquals("professional", activity.cards.get(0).getFax());
    }

    @Test
    public void blockingThePersonIsSentAndClosesTheScreen() throws Exception {
        ActivityCardDetail activity = openFromSearch("C1");

        activity.blockCard();
        waitFor(activity::isFinishing);
        assertTrue(BlockListManager.getInstance().isBlocked("P1"));
        assertEquals("P1", DialerServerData.records(server, "blocks").get(0).get("cardid").getAsString());
    }

    @Test
    public void unsharingGivesUpTheCardOnceAndFailsWhenNothingIsShared() throws Exception {
        JsonObject share = new JsonObject();
        share.addProperty("cardid", "C1");
        share.addProperty("parentcardid", "P1");
        share.addProperty("sharedwith", "ME");
        DialerServerData.put(server, "cardshares", "S1", share);
        ActivityCardDetail activity = openFromSearch("C1");
        CardDetailFragment pages = (CardDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("detailPager");

        List<Boolean> results = new ArrayList<>();
        pages.unshareCard2("C1", (ok, cardId, message) -> results.add(ok));
        waitFor(() -> results.size() == 1);
        pages.unshareCard2("C1", (ok, cardId, message) -> results.add(ok));
        waitFor(() -> results.size() == 2);

        assertEquals(true, results.get(0));
        assertEquals(false, results.get(1));
        assertTrue(DialerServerData.records(server, "cardshares").isEmpty());
    }

    @Test
    public void savedCardsCarryFavouriteAndFollowFlagsWhereThePagesReadThem() {
        MyApplication.getDatabase().saveCard(new Gson().fromJson("{cardid:L1, parentcardid:P9, cardtype:personal,"
                + " visibility:true, isactive:true, isheadoffice:false, isdeleted:false, isnumbervisible:true,"
                + " ishistory:false, isCardShared:false, isdefault:true, isotherofficeaccess:false, isjunk:false,"
                + " isdisplayjunk:false, isadmin:false, isverified:true}", Card.class));
        FavouriteStore.getInstance().addFavourite("L1");

        ContactDetails details = CardDao.getInstance().loadCards("P9", "MyContacts").get(0);

        assertEquals("true", details.getLastName());
        assertEquals("false", details.getMiddleName());
    }
}
