package com.lorraren.promotions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityReferAndDeals;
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
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The referral and deal screens against the replacement server: what the counts and lists show
 * is what the server holds for the calling device.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest extends ServerBackedTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

    private static void awaitQuietly(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static JsonObject card(String parentCardId, String name, String referralCode, String referralBy) {
        JsonObject card = new JsonObject();
        card.addProperty("cardid", "c-" + parentCardId);
        card.addProperty("cardtype", "personal");
        card.addProperty("parentcardid", parentCardId);
        card.addProperty("name", name);
        card.addProperty("referralcode", referralCode);
        card.addProperty("referralby", referralBy);
        card.addProperty("lastname", "");
        card.addProperty("visibility", true);
        server.store.table("cards").put("c-" + parentCardId, card);
        return card;
    }

    /** The device "dev-ann" belongs to P1, whose code ANN1 brought Q1 and Q2 and the junk Q3. */
    @Before
    public void referredPeople() {
        prefs.edit().putString(context.getString(R.string.pref_device_id), "dev-ann").commit();
        JsonObject device = new JsonObject();
        device.addProperty("deviceid", "dev-ann");
        device.addProperty("parentcardid", "P1");
        device.add("numbers", new JsonArray());
        server.store.table("devices").put("dev-ann", device);
        card("P1", "Ann", "ANN1", "");
        card("Q1", "Bob", "", "ANN1");
        card("Q2", "Cid", "", "ann1");
        card("Q3", "Dee", "", "ANN1").addProperty("isjunk", true);
        card("Q4", "Eve", "", "OTHER");
    }

    @Test
    public void referralCountsAreThePeopleWhoJoinedWithMyCode() throws Exception {
        ActivityMyReferralCode activity = Robolectric.buildActivity(ActivityMyReferralCode.class).setup().get();
        TextView valid = activity.findViewById(R.id.validCount);
        awaitQuietly(() -> "2".contentEquals(valid.getText()));

        assertEquals("2", valid.getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.invalidCount)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.deletedAccountCount)).getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.totalCount)).getText().toString());
    }

    /** The name on the first row the referred users list draws. */
    private static String firstRowName(ActivityTotalReferralUsers activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerview_user_referrals);
        return ((TextView) list.getChildAt(0).findViewById(R.id.textview_name_lname_favourite)).getText().toString();
    }

    private ActivityTotalReferralUsers openReferredUsers() throws Exception {
        ActivityTotalReferralUsers activity = Robolectric.buildActivity(ActivityTotalReferralUsers.class,
                new Intent(context, ActivityTotalReferralUsers.class).putExtra("filter", 0)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_user_referrals);
        awaitQuietly(() -> list.getChildCount() > 0);
        return activity;
    }

    @Test
    public void referredUsersAreKeptByTheirParentCardIdsAndListed() throws Exception {
        ActivityTotalReferralUsers activity = openReferredUsers();
        String count = "select count(*) from referralUsers where parentcardid in ('Q1','Q2','Q3')";

        assertEquals(3, DatabaseUtils.longForQuery(MyApplication.getDatabase().db, count, null));
        assertEquals("Bob", firstRowName(activity));
    }

    @Test
    public void searchingReferredUsersListsTheMatches() throws Exception {
        ActivityTotalReferralUsers activity = openReferredUsers();
        RecyclerView list = activity.findViewById(R.id.recyclerview_user_referrals);
        ((EditText) activity.findViewById(R.id.edittext_user_referrals_search)).setText("Cid");
        awaitQuietly(() -> list.getAdapter().getItemCount() == 1);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Cid", firstRowName(activity));
    }

    @Test
    public void myOffersOnTheReferralTabAndScreenOpensTheOfferList() {
        for (Class<? extends Activity> screen : Arrays.asList(ActivityReferAndDeals.class, ActivityMyReferralCode.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            activity.findViewById(R.id.tv_view_my_offers).performClick();

            assertEquals(ActivityPromotionalOfferList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backLeavesTheReferralTabAfterTheScreenIsRecreated() {
        ActivityReferAndDeals activity = Robolectric.buildActivity(ActivityReferAndDeals.class).setup().recreate().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dealsListOnlyOffersAnyoneMayClaimAndOpensOne() throws Exception {
        ActivityDeals activity = Robolectric.buildActivity(ActivityDeals.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_promotional_offers);
        awaitQuietly(() -> list.getAdapter() != null);

        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(1, adapter.getItemCount());
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        row.itemView.findViewById(R.id.offerRowLayout).performClick();

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDealsDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("DEAL1", detail.getStringExtra("proscheme_code"));
        assertTrue(detail.getBooleanExtra("counter_required", false));
    }

    @Test
    public void dealsAddedLaterAreShownOnRefresh() throws Exception {
        JsonObject deal = server.store.table("offers").remove("d1");
        try {
            ActivityDeals activity = Robolectric.buildActivity(ActivityDeals.class).setup().get();
            TextView noRecord = activity.findViewById(R.id.textview_promotional_offers_no_record);
            awaitQuietly(() -> noRecord.getText().toString().equals(activity.getString(R.string.deals_not_found)));
            server.store.table("offers").put("d1", deal);

            ((MyApplication) context).getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastRequestedForProOffer)));
            RecyclerView list = activity.findViewById(R.id.recyclerview_promotional_offers);
            awaitQuietly(() -> list.getAdapter() != null);

            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(View.GONE, noRecord.getVisibility());
        } finally {
            server.store.table("offers").put("d1", deal);
        }
    }

    @Test
    public void claimingADealWithACounterIsCountedOnTheServer() throws Exception {
        Intent intent = new Intent(context, ActivityDealsDetail.class).putExtra("proscheme_code", "DEAL1")
                .putExtra("proscheme_id", "d1").putExtra("claim_required", true).putExtra("counter_required", true);
        ActivityDealsDetail activity = Robolectric.buildActivity(ActivityDealsDetail.class, intent).setup().get();
        activity.findViewById(R.id.textview_request).performClick();
        awaitQuietly(() -> server.store.records("dealclaims").size() == 1);

        assertEquals(1, server.store.records("dealclaims").get(0).get("count").getAsInt());
    }

    private static long enrolments(String deviceId) {
        return server.store.records("enrolments").stream()
                .filter(enrolment -> deviceId.equals(enrolment.get("deviceid").getAsString())).count();
    }

    private ActivityPromotinalOffer openOffer(String schemeId, String schemeCode) throws Exception {
        Intent intent = new Intent(context, ActivityPromotinalOffer.class).putExtra("proscheme_id", schemeId)
                .putExtra("proscheme_code", schemeCode).putExtra("offer_acceptance_required", true);
        ActivityPromotinalOffer activity = Robolectric.buildActivity(ActivityPromotinalOffer.class, intent).setup().get();
        WebView page = activity.findViewById(R.id.wv_promotional_offer);
        awaitQuietly(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("https://promo.example/offers/" + schemeCode.toLowerCase(), shadowOf(page).getLastLoadedUrl());
        return activity;
    }

    @Test
    public void anOfferIsRequestedOnlyWithAVerifiedEmail() throws Exception {
        prefs.edit().putString(context.getString(R.string.prefParentCardId), "P1").commit();
        openOffer("s1", "PRO10").findViewById(R.id.textview_request).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, enrolments("dev-ann"));

        ContentValues card = new ContentValues();
        card.put("cardid", "c-P1");
        card.put("parentcardid", "P1");
        card.put("isverified", "true");
        MyApplication.getDatabase().db.insert("card", null, card);
        ContentValues email = new ContentValues();
        email.put("cardid", "c-P1");
        email.put("email", "ann@example.com");
        MyApplication.getDatabase().db.insert("email", null, email);
        ActivityPromotinalOffer activity = openOffer("s1", "PRO10");
        activity.findViewById(R.id.textview_request).performClick();
        TextView request = activity.findViewById(R.id.textview_request);
        awaitQuietly(() -> !request.isEnabled());

        assertEquals(context.getString(R.string.requested_offer), request.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thankYouLayout).getVisibility());
        assertEquals(1, enrolments("dev-ann"));
    }

    @Test
    public void offerListShowsTheSchemesToEnrolInWithMyRequests() throws Exception {
        prefs.edit().putString(context.getString(R.string.pref_device_id), "dev-list").commit();
        JsonObject requested = new JsonObject();
        requested.addProperty("deviceid", "dev-list");
        requested.addProperty("schemeid", "s2");
        requested.addProperty("status", "requested");
        server.store.table("enrolments").put("dev-list/s2", requested);
        ActivityPromotionalOfferList activity = Robolectric.buildActivity(ActivityPromotionalOfferList.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_promotional_offers);
        awaitQuietly(() -> list.getAdapter() != null);

        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 1);
        row.itemView.findViewById(R.id.offerRowLayout).performClick();

        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPromotinalOffer.class.getName(), offer.getComponent().getClassName());
        assertEquals("QUIZ5", offer.getStringExtra("proscheme_code"));
        assertTrue(offer.getBooleanExtra("offer_requested", false));
        assertTrue(!offer.getBooleanExtra("offer_accepted", true));
    }

    /** Puts the handler made from the server's answer to the action in its place; gives that answer back. */
    @SuppressWarnings("unchecked")
    private static ApiServer.Action swapAction(String action, UnaryOperator<ApiServer.Action> handler) throws Exception {
        Field field = ApiServer.class.getDeclaredField("actions");
        field.setAccessible(true);
        ApiServer.Action answer = ((Map<String, ApiServer.Action>) field.get(server)).get(action);
        server.register(action, handler.apply(answer));
        return answer;
    }

    /** The server answers the action only for a permit of the semaphore. */
    private static ApiServer.Action holdAction(String action, Semaphore permits) throws Exception {
        return swapAction(action, answer -> request -> {
            permits.acquireUninterruptibly();
            return answer.handle(request);
        });
    }

    @Test
    public void offersToEnrolInAddedLaterAreShownOnReload() throws Exception {
        prefs.edit().putString(context.getString(R.string.pref_device_id), "dev-later").commit();
        JsonObject pro = server.store.table("offers").remove("s1"), quiz = server.store.table("offers").remove("s2");
        try {
            ActivityPromotionalOfferList activity = Robolectric.buildActivity(ActivityPromotionalOfferList.class).setup().get();
            TextView noRecord = activity.findViewById(R.id.textview_promotional_offers_no_record);
            awaitQuietly(() -> noRecord.getVisibility() == View.VISIBLE);
            server.store.table("offers").put("s1", pro);
            server.store.table("offers").put("s2", quiz);

            ((MyApplication) context).getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastRequestedForProOffer)));
            RecyclerView list = activity.findViewById(R.id.recyclerview_promotional_offers);
            awaitQuietly(() -> list.getAdapter().getItemCount() == 2);

            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(View.GONE, noRecord.getVisibility());
        } finally {
            server.store.table("offers").put("s1", pro);
            server.store.table("offers").put("s2", quiz);
        }
    }

    @Test
    public void anOffersServerErrorClosesTheLoadingDialog() throws Exception {
        ApiServer.Action offers = swapAction("getalloffers", answer -> request -> {
            throw new IllegalStateException("offers are down");
        });
        try {
            Robolectric.buildActivity(ActivityPromotionalOfferList.class).setup();
            settleCalls();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.register("getalloffers", offers);
        }
    }

    @Test
    public void cancellingTheOfferListBeforeTheAnswerOpensNothing() throws Exception {
        prefs.edit().putString(context.getString(R.string.pref_device_id), "dev-gone").commit();
        server.store.table("enrolments").put("dev-gone/s1", record("deviceid", "dev-gone", "schemeid", "s1", "status", "accepted"));
        Semaphore answers = new Semaphore(0);
        ApiServer.Action myOffer = holdAction("getmyoffers", answers);
        try {
            ActivityPromotionalOfferList activity = Robolectric.buildActivity(ActivityPromotionalOfferList.class).setup().get();
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            answers.release();
            settleCalls();

            assertTrue(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            answers.release();
            server.register("getmyoffers", myOffer);
        }
    }

    @Test
    public void anOfferApprovedWhileTheListIsOpenShowsAsActivated() throws Exception {
        prefs.edit().putString(context.getString(R.string.pref_device_id), "dev-approved").commit();
        ActivityPromotionalOfferList activity = Robolectric.buildActivity(ActivityPromotionalOfferList.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_promotional_offers);
        awaitQuietly(() -> list.getAdapter() != null);
        RecyclerView.Adapter requested = list.getAdapter();
        server.store.table("enrolments").put("dev-approved/s1", record("deviceid", "dev-approved", "schemeid", "s1", "status", "accepted"));
        ((MyApplication) context).getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastOfferRequestApproved)));
        awaitQuietly(() -> list.getAdapter() != requested);

        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        WebView page = row.itemView.findViewById(R.id.wv_promotional_offer_row);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        TextView status = row.itemView.findViewById(R.id.textview_request_status);
        assertEquals(context.getString(R.string.activated_offer), status.getText().toString());
    }

    @Test
    public void redeemIsOfferedOnceTheReferralTargetIsReached() throws Exception {
        prefs.edit().putString(context.getString(R.string.pref_device_id), "dev-five").commit();
        server.store.table("devices").put("dev-five", record("deviceid", "dev-five", "parentcardid", "P5"));
        card("P5", "Fay", "FIVE", "");
        for (int i = 0; i < 5; i++)
            card("R" + i, "Guest" + i, "", "FIVE");
        server.store.table("enrolments").put("dev-five/s2", record("deviceid", "dev-five", "schemeid", "s2", "status", "accepted"));
        for (Class<? extends Activity> screen : Arrays.asList(ActivityReferAndDeals.class, ActivityMyReferralCode.class)) {
            prefs.edit().putInt(context.getString(R.string.pref_total_referred_count), 0).commit();
            View redeem = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.tv_view_redeem_offer);
            awaitQuietly(() -> redeem.getVisibility() == View.VISIBLE);

            assertEquals(screen.getSimpleName(), View.VISIBLE, redeem.getVisibility());
        }
    }

    @Test
    public void leavingTheReferralTabBeforeTheCountsArriveIsQuiet() throws Exception {
        Semaphore answers = new Semaphore(0);
        ApiServer.Action count = holdAction("getreferralcount", answers);
        try {
            Robolectric.buildActivity(ActivityReferAndDeals.class).setup().pause().stop().destroy();
            answers.release();
            settleCalls();
        } finally {
            answers.release();
            server.register("getreferralcount", count);
        }
    }
}
