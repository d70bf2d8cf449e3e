package com.lorraren.blocklist;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lorraren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlockListTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void blockedNumberIsListedWithItsNumber() throws Exception {
        BlockListManager.getInstance().blockContact("", "+919876543210");

        ActivityBlockList activity = Robolectric.buildActivity(ActivityBlockList.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_block_list);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);

        assertEquals(1, list.getAdapter().getItemCount());
        TextView number = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textview_home_contacts_contact);
        assertEquals("+919876543210", number.getText().toString());
    }
}
