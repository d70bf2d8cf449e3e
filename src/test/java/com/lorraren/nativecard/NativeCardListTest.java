package com.lorraren.nativecard;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
