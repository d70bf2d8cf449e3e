package com.lorraren.mycards;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.pojo.Card;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAddBizCardTest extends ServerBackedTest {

    @Test
    public void aConfirmedBusinessCardIsKeptOnTheServerAndAsTheUsersCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        store.table("users").put("+919800000002", record("appid", "app-biz", "number", "+919800000002", "parentcardid", "pbiz"));
        context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_device_app_id), "app-biz")
                .putString(context.getString(R.string.pref_my_card_id), "pbiz").apply();
        // The user's own card's verified main number, which a business card starts from.
        ContentValues number = new ContentValues();
        number.put("cardid", "pbiz");
        number.put("number", "+919800000002");
        number.put("numbertyoe", "main");
        number.put("isverified", "true");
        number.put("isprimary", "true");
        MyApplication.getDatabase().db.insert("numbers", null, number);

        Intent intent = new Intent(context, ActivityAddBizCard.class).putExtra("isverifiedemail", false);
        ActivityAddBizCard activity = Robolectric.buildActivity(ActivityAddBizCard.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_bizcard_companyname)).setText("Acme  Tools");
        ((EditText) activity.findViewById(R.id.edittext_bizcard_job_title)).setText("Engineer");
        activity.findViewById(R.id.textview_userinfo_savenext).performClick();
        // The preview's confirmation.
        ((MyApplication) context).getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastCallWSPersonalBiz)));
        waitFor(activity::isFinishing);

        JsonObject card = null;
        for (JsonObject stored : store.records("cards"))
            card = "personalbiz".equals(stored.get("cardtype").getAsString()) ? stored : card;
        assertEquals("pbiz", card.get("parentcardid").getAsString());
        assertEquals("Acme Tools", card.get("companyname").getAsString());
        assertEquals(1, card.getAsJsonArray("cardnumbers").size());
        assertEquals(1, DatabaseUtils.longForQuery(MyApplication.getDatabase().db,
                "select count(*) from card where cardid=? and ismycard='true'", new String[]{card.get("cardid").getAsString()}));
    }

    @Test
    public void anEditedBusinessCardIsSavedWithItsStoredAddress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        store.table("users").put("+919800000003", record("appid", "app-edit", "number", "+919800000003", "parentcardid", "pedit"));
        context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_device_app_id), "app-edit").apply();
        store.table("cards").put("B1", record("cardid", "B1", "parentcardid", "pedit", "cardtype", "personalbiz", "companyname", "Acme"));
        MyApplication.getDatabase().saveCard(new Gson().fromJson("{cardid:B1, parentcardid:pedit, cardtype:personalbiz, ismycard:true,"
                + " companyname:Acme, designation:Engineer, visibility:true, cardemails:[{email:'asha@acme.in', type:work, isverified:true}],"
                + " address:[{pincode:'411038', area:Kothrud, city:Pune, state:Maharashtra, country:India, type:work}]}", Card.class));

        Intent intent = new Intent(context, ActivityAddBizCard.class).putExtra("key_is_edit", true).putExtra("CardId", "B1");
        ActivityAddBizCard activity = Robolectric.buildActivity(ActivityAddBizCard.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_bizcard_job_title)).setText("Manager");
        activity.findViewById(R.id.textview_userinfo_savenext).performClick();
        ActivityCardDetail preview = Robolectric.buildActivity(ActivityCardDetail.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(() -> preview.getSupportFragmentManager().findFragmentByTag("detailPager") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        preview.findViewById(R.id.btnPreviewPublish).performClick();
        waitFor(activity::isFinishing);

        assertEquals("Manager", store.table("cards").get("B1").get("designation").getAsString());
        assertEquals("411038", store.table("cards").get("B1").getAsJsonArray("address").get(0).getAsJsonObject().get("pincode").getAsString());
    }

    @Test
    public void discardingAnEditJustLeaves() {
        Context context = RuntimeEnvironment.getApplication();
        MyApplication.getDatabase().saveCard(new Gson().fromJson("{cardid:B2, parentcardid:pedit, cardtype:personalbiz, ismycard:true, visibility:true}", Card.class));
        Intent intent = new Intent(context, ActivityAddBizCard.class).putExtra("key_is_edit", true).putExtra("CardId", "B2");
        ActivityAddBizCard activity = Robolectric.buildActivity(ActivityAddBizCard.class, intent).setup().get();

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_no).performClick();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
