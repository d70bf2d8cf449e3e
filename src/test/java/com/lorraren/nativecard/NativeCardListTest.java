package com.lorraren.nativecard;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDatePickerDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeCardListTest {

    @Test
    public void pickedContactOpensInTheContactsEditorWithTheNumberToAdd() throws Exception {
        Card card = new Card();
        card.setCardId("NativeContactRawID5");
        card.setCardType("nativecard");
        card.setName("Ann Lee");
        card.setVisibility(true);
        MyApplication.getDatabase().saveCard(card);
        NativeCardStore.getInstance().replaceContactRawLinks(card.getCardId(), "5", Collections.singletonList("15"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNativeCardList.class)
                .putExtra("key_is_primary_number", "9811111111");
        ActivityNativeCardList activity = Robolectric.buildActivity(ActivityNativeCardList.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_native_card_list);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // row 0 is "new contact", the cards follow
        assertEquals(2, list.getAdapter().getItemCount());
        activity.onItemClick(1);

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/5", edit.getData().toString());
        assertEquals("9811111111", edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewCardsPickedBirthDateSurvivesRecreation() {
        ActivityController<ActivityNativeCard> controller = Robolectric.buildActivity(ActivityNativeCard.class).setup();
        // The picker opens on 15 June 1990; the date is confirmed as it is.
        controller.get().findViewById(R.id.textview_userinfo_dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("15 Jun 1990", ((TextView) controller.get().findViewById(R.id.textview_userinfo_dob)).getText().toString());

        controller.recreate();

        assertEquals("15 Jun 1990", ((TextView) controller.get().findViewById(R.id.textview_userinfo_dob)).getText().toString());
    }
}
