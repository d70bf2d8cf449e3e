package com.lorraren.sharetomultiple;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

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

/**
 * Sharing a person's card with chosen contacts: the server shares it with their devices and tells
 * them so.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareCardTest extends ServerBackedTest {

    @Test
    public void aCardSharedWithAContactReachesTheirDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "device-me")
                .putBoolean(app.getString(R.string.prefIsMyContactsSynced), true).commit();
        store.device("device-me").addProperty("parentcardid", "ME");
        store.device("device-p2").addProperty("parentcardid", "p2");
        store.table("cards").put("p2", record("cardid", "p2", "parentcardid", "p2", "name", "Bob"));
        store.table("cards").put("p5", record("cardid", "p5", "parentcardid", "p5", "name", "Eve"));
        ContentValues contact = new ContentValues();
        contact.put("parentcardid", "p2");
        contact.put("cardid", "p2");
        contact.put("name", "Bob");
        contact.put("ismycard", "false");
        contact.put("ismycontact", "true");
        contact.put("isBlocked", 0);
        MyApplication.getDatabase().db.insert("MyContacts", null, contact);
        ContentValues card = new ContentValues();
        card.put("cardid", "p2");
        card.put("parentcardid", "p2");
        card.put("cardtype", "personal");
        card.put("ismycontact", "true");
        card.put("visibility", "true");
        MyApplication.getDatabase().db.insert("card", null, card);

        Intent intent = new Intent(app, ActivityShareToMultiple.class).putExtra("from", "shareCard").putExtra("mParentCardId", "p5");
        ActivityShareToMultiple activity = Robolectric.buildActivity(ActivityShareToMultiple.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_invite_to_multiple);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mainlayout).performClick();
        activity.findViewById(R.id.btnSendAll).performClick();

        waitFor(activity::isFinishing);
        JsonObject share = store.records("cardshares").get(0);
        assertEquals("device-p2 p5", share.get("deviceid").getAsString() + " " + share.get("cardid").getAsString());
        assertEquals("sharecardthroughsharkidreceiver", store.records("notifications").get(0).get("notificationtype").getAsString());
    }
}
