package com.lorraren.nativecard;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.ReadOnlyProvider;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDatePickerDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

    /** The device's contacts, keeping the phone numbers written to them. */
    public static class ContactsWrites extends ReadOnlyProvider {
        final List<String> numbers = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)))
                numbers.add(values.getAsString(Phone.NUMBER));
            return uri;
        }
    }

    @Test
    public void anEditedNumberKeepsItsCountryCode() {
        CardNumber number = new CardNumber();
        number.setNumber("+44 2079460000");
        number.setType("Main");
        number.setVerified("false");
        number.setPrimary("true");
        Card card = new Card();
        card.setCardId("NativeContactRawID7");
        card.setCardType("nativecard");
        card.setName("Ann Lee");
        card.setVisibility(true);
        card.setCardNumbers(Collections.singletonList(number));
        MyApplication.getDatabase().saveCard(card);
        NativeCardStore.getInstance().replaceContactRawLinks(card.getCardId(), "7", Collections.singletonList("17"));
        ContactsWrites contacts = Robolectric.setupContentProvider(ContactsWrites.class, ContactsContract.AUTHORITY);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNativeCard.class)
                .putExtra("key_is_edit", true).putExtra("CardId", card.getCardId());
        ActivityNativeCard activity = Robolectric.buildActivity(ActivityNativeCard.class, intent).setup().get();
        activity.findViewById(R.id.textview_userinfo_savenext).performClick();

        assertEquals(Collections.singletonList("+442079460000"), contacts.numbers);
    }
}
