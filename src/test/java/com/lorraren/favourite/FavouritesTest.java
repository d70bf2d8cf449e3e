package com.lorraren.favourite;

import android.Manifest;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest extends ServerBackedTest {

    @Test
    public void anUnfavouritedPersonLeavesTheList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "dev-fav")
                .putBoolean(app.getString(R.string.prefAreContactSynced), true).commit();
        putMyContact("cardid", "c5", "parentcardid", "p5", "firstname", "ravi", "name", "ravi kumar", "number", "+919800000005", "isFavourite", "1");

        ActivityFavourite activity = Robolectric.buildActivity(ActivityFavourite.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_favourite);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linear_home_contact_swipe_left_delete).performClick();

        TextView empty = activity.findViewById(R.id.textview_no_record_favourite);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.message_no_favourite_found), empty.getText().toString());
    }

    @Test
    public void searchTextFiltersTheList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "dev-fav")
                .putBoolean(app.getString(R.string.prefIsMyContactsSynced), true).commit();
        putMyContact("cardid", "c6", "parentcardid", "p6", "firstname", "ravi", "name", "ravi kumar", "number", "+919800000006", "isFavourite", "1");
        putMyContact("cardid", "c7", "parentcardid", "p7", "firstname", "sita", "name", "sita rao", "nativeName", "sita rao", "number", "+919800000007", "isFavourite", "1");

        ActivityFavourite activity = Robolectric.buildActivity(ActivityFavourite.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_favourite);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The field opens the search screen when tapped; voice search fills it in place.
        ((TextView) activity.findViewById(R.id.edittext_favourite_search)).setText("sita");

        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aCallWithoutTheCallPermissionAsksForItFirst() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        ActivityFavourite activity = Robolectric.buildActivity(ActivityFavourite.class).setup().get();
        activity.startCall("+919800000008");

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
    }
}
