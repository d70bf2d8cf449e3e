package com.lorraren.carddetails;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.blocklist.BlockListManager;
import com.lorraren.favourite.FavouriteStore;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.ContactDetails;
import com.lorraren.server.ServerBackedTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityCardDetailTest extends ServerBackedTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_device_id), "dev-cd").commit();
        store.table("devices").put("dev-cd", record("deviceid", "dev-cd", "parentcardid", "ME"));
        putCard("C1", "P1", "personal");
        putCard("C2", "P1", "professional");
    }

    private static void putCard(String cardId, String parentCardId, String type) {
        JsonObject card = record("cardid", cardId, "parentcardid", parentCardId, "cardtype", type, "name", "Asha", "lastname", "Rao");
        card.addProperty("visibility", true);
        store.table("cards").put(cardId, card);
    }

    /** The pages are attached 50 ms after the pager's view is made: the looper's clock is moved on. */
    private static void showPages() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
        showPages();
        assertEquals("Asha Rao", ((TextView) activity.findViewById(R.id.textview_name_value)).getText().toString());
    }

    @Test
    public void blockingThePersonIsSentAndClosesTheScreen() throws Exception {
        ActivityCardDetail activity = openFromSearch("C1");

        activity.blockCard();
        waitFor(activity::isFinishing);
        assertTrue(BlockListManager.getInstance().isBlocked("P1"));
        assertEquals("P1", store.records("blocks").get(0).get("cardid").getAsString());
    }

    @Test
    public void unsharingGivesUpTheCardOnceAndFailsWhenNothingIsShared() throws Exception {
        store.table("cardshares").put("S1", record("cardid", "C1", "parentcardid", "P1", "sharedwith", "ME"));
        ActivityCardDetail activity = openFromSearch("C1");
        CardDetailFragment pages = (CardDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("detailPager");

        List<Boolean> results = new ArrayList<>();
        pages.unshareCard2("C1", (ok, cardId, message) -> results.add(ok));
        waitFor(() -> results.size() == 1);
        pages.unshareCard2("C1", (ok, cardId, message) -> results.add(ok));
        waitFor(() -> results.size() == 2);

        assertEquals(true, results.get(0));
        assertEquals(false, results.get(1));
        assertTrue(store.records("cardshares").isEmpty());
    }

    private static void saveLocally(String cardId, String parentCardId, String type, boolean isDefault) {
        MyApplication.getDatabase().saveCard(new Gson().fromJson("{cardid:" + cardId + ", parentcardid:" + parentCardId
                + ", cardtype:" + type + ", ismycard:true, visibility:true, isactive:true, isheadoffice:false,"
                + " isdeleted:false, isnumbervisible:true, ishistory:false, isCardShared:false, isdefault:" + isDefault
                + ", isotherofficeaccess:false, isjunk:false, isdisplayjunk:false, isadmin:false, isverified:true}", Card.class));
    }

    @Test
    public void myCardIsMadeTheDefaultOnTheServerAndHere() throws Exception {
        saveLocally("M1", "ME", "personal", false);
        saveLocally("M2", "ME", "professional", true);
        putCard("M1", "ME", "personal");
        putCard("M2", "ME", "professional");
        Intent intent = new Intent(context, ActivityCardDetail.class)
                .putExtra("FromFragmentToDetail", "MyCards").putExtra("ParentCardId", "ME").putExtra("CardId", "M1");
        ActivityCardDetail activity = Robolectric.buildActivity(ActivityCardDetail.class, intent).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("detailPager") != null);
        showPages();

        activity.findViewById(R.id.iv_default).performClick();
        waitFor(() -> "M1".equals(context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.pref_default_cardid), "")));

        assertEquals("true", activity.cards.get(0).getDepartment());
        assertEquals("false", activity.cards.get(1).getDepartment());
        assertTrue(store.records("cards").stream().anyMatch(card ->
                card.get("cardid").getAsString().equals("M1") && card.get("isdefault").getAsBoolean()));
    }

    @Test
    public void savedCardsCarryFavouriteAndFollowFlagsWhereThePagesReadThem() {
        saveLocally("L1", "P9", "personal", true);
        FavouriteStore.getInstance().addFavourite("L1");

        ContactDetails details = CardDao.getInstance().loadCards("P9", "MyContacts").get(0);

        assertEquals("true", details.getLastName());
        assertEquals("false", details.getMiddleName());
    }
}
