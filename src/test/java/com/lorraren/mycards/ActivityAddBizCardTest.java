package com.lorraren.mycards;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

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
}
