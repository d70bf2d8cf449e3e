package com.lorraren.carddetails;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.blocklist.BlockListManager;
import com.lorraren.favourite.FavouriteStore;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardRequest;
import com.lorraren.pojo.ContactDetails;
import com.lorraren.server.NotificationsActions;
import com.lorraren.server.ServerBackedTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        store.table("sharerequests").clear();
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
    public void aCallWithoutTheCallPermissionAsksForItThoughPhoneStateIsGranted() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityCardDetail activity = openFromSearch("C1");

        activity.callNumber("9800000001");

        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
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
        pages.unshareCard("C1", (ok, cardId, message) -> results.add(ok));
        waitFor(() -> results.size() == 1);
        pages.unshareCard("C1", (ok, cardId, message) -> results.add(ok));
        waitFor(() -> results.size() == 2);

        assertEquals(true, results.get(0));
        assertEquals(false, results.get(1));
        assertTrue(store.records("cardshares").isEmpty());
    }

    /** Ravi's private personal card (its id is his parent card id), opened from search by the user (ME). */
    private ActivityCardDetail openPrivateCard() throws InterruptedException {
        JsonObject card = record("cardid", "P2", "parentcardid", "P2", "cardtype", "personal", "name", "Ravi", "bloodgroup", "O+");
        card.addProperty("visibility", false);
        store.table("cards").put("P2", card);
        Intent intent = new Intent(context, ActivityCardDetail.class)
                .putExtra("FromFragmentToDetail", "Search").putExtra("ParentCardId", "P2").putExtra("CardId", "P2");
        ActivityCardDetail activity = Robolectric.buildActivity(ActivityCardDetail.class, intent).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("detailPager") != null);
        showPages();
        return activity;
    }

    private static String bloodGroupHeld(String cardId) {
        return DatabaseUtils.stringForQuery(MyApplication.getDatabase().db, "select bloodGroup from tempCard where cardid=?", new String[]{cardId});
    }

    @Test
    public void anotherPersonsPrivateCardOffersARequestAndKeepsItsDetailsBack() throws Exception {
        ActivityCardDetail activity = openPrivateCard();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_send_request_main).getVisibility());
        assertEquals(context.getString(R.string.send_request), ((TextView) activity.findViewById(R.id.btn_send_request)).getText().toString());
        assertEquals("", bloodGroupHeld("P2"));
    }

    @Test
    public void theTypedMessageGoesWithTheRequest() throws Exception {
        ActivityCardDetail activity = openPrivateCard();

        activity.findViewById(R.id.btn_send_request).performClick();
        Dialog tooltip = ShadowDialog.getLatestDialog();
        ((EditText) tooltip.findViewById(R.id.edt_tooltip_text)).setText("  We met at the fair  ");
        tooltip.findViewById(R.id.tooltip_send).performClick();
        waitFor(() -> !store.records("sharerequests").isEmpty());

        assertEquals("We met at the fair", store.records("sharerequests").get(0).get("message").getAsString());
    }

    @Test
    public void aRequestSentCanBeTakenBack() throws Exception {
        NotificationsActions.requestCard(server, "ME", "P2", "P2", "hi");
        CardRequest sent = new CardRequest();
        sent.setRequestedCardId("P2");
        CardDao.getInstance().insertShareRequest(sent);
        ActivityCardDetail activity = openPrivateCard();
        TextView button = activity.findViewById(R.id.btn_send_request);
        assertEquals(context.getString(R.string.button_request_sent), button.getText().toString());

        button.performClick();
        waitFor(() -> !"pending".equals(store.records("sharerequests").get(0).get("status").getAsString()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(context.getString(R.string.send_request), button.getText().toString());
    }

    @Test
    public void anAcceptedRequestShowsThePrivateCardUntilItIsUnshared() throws Exception {
        // The user as sign-up knows them: by the device signed up on.
        store.device("dev-cd").remove("parentcardid");
        store.table("users").put("+919800000001", record("deviceid", "dev-cd", "parentcardid", "ME"));
        NotificationsActions.requestCard(server, "ME", "P2", "P2", "hi");
        store.device("dev-p2").addProperty("parentcardid", "P2");
        post("dev-p2", "acceptsharecardrequest", "{\"requesterparentcardid\":\"ME\",\"requestedmycardid\":\"P2\"}");
        ActivityCardDetail activity = openPrivateCard();
        assertEquals("O+", bloodGroupHeld("P2"));

        CardDetailFragment pages = (CardDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("detailPager");
        List<Boolean> results = new ArrayList<>();
        pages.unshareCard("P2", (ok, cardId, message) -> results.add(ok));
        waitFor(() -> results.size() == 1);
        assertEquals(true, results.get(0));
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
    public void emailVerificationOpenedWithTheCodeAlreadySentShowsTheCodeStep() {
        // As the corporate card screen opens it once the server has sent the code.
        Intent intent = new Intent(context, ActivityEmailVerificationCards.class).putExtra("email", "asha@widgets.in")
                .putExtra("key_companyId", "CO1").putExtra("fromcorporatecard", true).putExtra("key_is_verification_code_send", true);
        ActivityEmailVerificationCards verify = Robolectric.buildActivity(ActivityEmailVerificationCards.class, intent).setup().get();

        assertEquals(View.VISIBLE, verify.findViewById(R.id.layout_emilotp_otp).getVisibility());
        assertTrue(((TextView) verify.findViewById(R.id.textview_emilotp_email_info)).getText().toString().contains("asha@widgets.in"));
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
