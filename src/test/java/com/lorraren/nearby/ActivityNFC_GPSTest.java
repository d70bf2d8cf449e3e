package com.lorraren.nearby;

import android.content.ContentValues;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorraren.MyApplication;
import com.lorraren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityNFC_GPSTest {

    @Before
    public void storeACardReceivedByNfc() {
        ContentValues card = new ContentValues();
        card.put("parentcardid", "p1");
        card.put("cardid", "c1");
        card.put("name", "Ann");
        card.put("lastname", "Lee");
        card.put("cardtype", "personal");
        card.put("ismycard", "false");
        card.put("ismycontact", "true");
        card.put("visibility", "true");
        MyApplication.getDatabase().db.insert("card", null, card);
        ContentValues received = new ContentValues();
        received.put("parentcardid", "p1");
        received.put("type", "1");
        received.put("timestamp", "1700000000000");
        MyApplication.getDatabase().db.insert("nearFieldData", null, received);
    }

    private ActivityNFC_GPS open(int mode) {
        ActivityNFC_GPS activity = Robolectric.buildActivity(ActivityNFC_GPS.class,
                ActivityNFC_GPS.newIntent(RuntimeEnvironment.getApplication(), mode)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void cardsAreListedByHowTheyWereReceived() {
        RecyclerView nfcList = open(1).findViewById(R.id.recyclerview_nfc_gps);
        assertEquals(1, nfcList.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, open(2).findViewById(R.id.textview_nfc_gps_no_record).getVisibility());
    }

    @Test
    public void deletedCardLeavesTheList() {
        ActivityNFC_GPS activity = open(0);
        activity.onDeleteClick(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_nfc_gps_no_record).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerview_nfc_gps).getVisibility());
    }
}
