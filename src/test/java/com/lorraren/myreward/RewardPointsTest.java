package com.lorraren.myreward;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reward points: each reported use of a feature earns its group's points, shown group by group.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardPointsTest extends ServerBackedTest {

    @Test
    public void reportedFeatureUsesShowAsPointsOfTheirGroup() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "device-me").commit();
        FeatureUsageReporter.reportFeature(app, "viewcard");
        FeatureUsageReporter.reportFeature(app, "viewqrcode");
        FeatureUsageReporter.reportFeature(app, "dialfromfavourite");
        waitFor(() -> store.records("rewardpoints").size() == 3);

        Intent intent = new Intent(app, ActivityFunctionalityList.class).putExtra("type", "cash");
        ActivityFunctionalityList activity = Robolectric.buildActivity(ActivityFunctionalityList.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_point_functionality);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(R.id.textview_functionality_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textview_functionality_points)).getText());
        }
        rows.sort(null);
        // The calling feature counts towards deal points, not cash.
        assertEquals("[Cards 2 / 30, Settings 0 / 40]", rows.toString());
    }

    @Test
    public void tappingAGroupOpensItsPointHistory() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityFunctionalityList.class).putExtra("type", "cash");
        ActivityFunctionalityList activity = Robolectric.buildActivity(ActivityFunctionalityList.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_point_functionality);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        String name = ((TextView) row.findViewById(R.id.textview_functionality_name)).getText().toString();
        row.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPointHistory.class.getName(), started.getComponent().getClassName());
        // The seeded cash groups: g3 "Cards" and g4 "Settings".
        assertEquals(name.equals("Cards") ? "g3" : "g4", started.getStringExtra("functionId"));
    }

    @Test
    public void anEmptyNextPageKeepsTheLoadedHistoryShown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "device-history").commit();
        store.table("rewardpoints").put("history-1", record("deviceid", "device-history", "groupid", "g3",
                "createddate", "2026-12-01 10:00:00", "rewardedpoint", "1", "displayname", "View card", "type", "cash"));
        try {
            Intent intent = new Intent(app, ActivityPointHistory.class).putExtra("functionId", "g3");
            ActivityPointHistory activity = Robolectric.buildActivity(ActivityPointHistory.class, intent).setup().get();
            RecyclerView list = activity.findViewById(R.id.recyclerview_point_functionality);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
            // The one-row list asks at once for page 2, which comes back empty.
            settleCalls();

            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.textview_no_record).getVisibility());
        } finally {
            store.table("rewardpoints").remove("history-1");
        }
    }

    @Test
    public void theNextPageKeepsTheScrollPosition() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "device-pages").commit();
        for (int i = 0; i < 51; i++)
            store.table("rewardpoints").put("page-" + i, record("deviceid", "device-pages", "groupid", "g3",
                    "createddate", "2026-12-01 10:00:00", "rewardedpoint", "1", "displayname", "Row " + i, "type", "cash"));
        try {
            Intent intent = new Intent(app, ActivityPointHistory.class).putExtra("functionId", "g3");
            ActivityPointHistory activity = Robolectric.buildActivity(ActivityPointHistory.class, intent).setup().get();
            RecyclerView list = activity.findViewById(R.id.recyclerview_point_functionality);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 50);
            // Near the end of the first 50 rows, page 2 is asked for.
            list.scrollToPosition(49);
            waitFor(() -> list.getAdapter().getItemCount() == 51);
            settleCalls();

            LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
            assertTrue(layout.findFirstVisibleItemPosition() > 0);
        } finally {
            for (int i = 0; i < 51; i++)
                store.table("rewardpoints").remove("page-" + i);
        }
    }
}
