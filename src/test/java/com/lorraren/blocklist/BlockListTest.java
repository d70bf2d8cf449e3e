package com.lorraren.blocklist;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BlockListTest extends ServerBackedTest {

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
