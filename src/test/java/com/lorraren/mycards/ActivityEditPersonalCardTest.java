package com.lorraren.mycards;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityEditPersonalCardTest {

    @Test
    public void editedPersonalFieldsAreSavedToTheCard() {
        ContentValues card = new ContentValues();
        card.put("cardid", "p1");
        card.put("name", "Asha");
        card.put("cardtype", "personal");
        MyApplication.getDatabase().db.insert("card", null, card);
        ContentValues address = new ContentValues();
        address.put("cardid", "p1");
        address.put("pincode", "411001");
        address.put("city", "Pune");
        MyApplication.getDatabase().db.insert("address", null, address);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEditPersonalCard.class)
                .putExtra("key_is_edit", true).putExtra("CardId", "p1");
        ActivityEditPersonalCard activity = Robolectric.buildActivity(ActivityEditPersonalCard.class, intent).setup().get();
        EditText firstName = (EditText) activity.findViewById(R.id.edittext_userinfo_fname);
        assertEquals("Asha", firstName.getText().toString());
        // The stored address and one blank row for the next.
        assertEquals(2, activity.addresses.size());

        firstName.setText("Asha Rani");
        activity.setBloodGroup("B+");
        activity.findViewById(R.id.textview_userinfo_savenext).performClick();

        assertTrue(activity.isFinishing());
        Cursor saved = MyApplication.getDatabase().db.rawQuery("SELECT name, bloodGroup FROM card WHERE cardid = ?", new String[]{"p1"});
        saved.moveToFirst();
        assertEquals("Asha Rani", saved.getString(0));
        assertEquals("B+", saved.getString(1));
        saved.close();
        Cursor addresses = MyApplication.getDatabase().db.rawQuery("SELECT pincode FROM address WHERE cardid = ?", new String[]{"p1"});
        assertEquals(1, addresses.getCount());
        addresses.close();
    }

    /** Clicks the given control and returns the row at the given position in the sheet it opens. */
    private static View item(View control, int position) {
        control.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview_bloodgroup);
        items.measure(0, 0);
        items.layout(0, 0, 800, 800);
        return items.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theFirstBloodGroupOfferedIsAPlus() {
        ActivityEditPersonalCard activity = Robolectric.buildActivity(ActivityEditPersonalCard.class).setup().get();
        item(activity.findViewById(R.id.textview_userinfo_bloodgroup), 0).findViewById(R.id.textview).performClick();

        assertEquals("A+", ((TextView) activity.findViewById(R.id.textview_userinfo_bloodgroup)).getText().toString());
    }

    @Test
    public void anAddressRowTakesTheTypePickedOnItsLabel() {
        ActivityEditPersonalCard activity = Robolectric.buildActivity(ActivityEditPersonalCard.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recyclerview_pincode);
        item(rows.getChildAt(0).findViewById(R.id.selected_address_type), 1).performClick();

        assertEquals("Work", activity.addresses.get(0).getType());
    }

    @Test
    public void aNameIsRequired() {
        ActivityEditPersonalCard activity = Robolectric.buildActivity(ActivityEditPersonalCard.class).setup().get();
        activity.findViewById(R.id.textview_userinfo_savenext).performClick();
        assertEquals(activity.getString(R.string.invalid_firstname),
                ((EditText) activity.findViewById(R.id.edittext_userinfo_fname)).getError().toString());
    }
}
