package com.lorraren.notifications;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.lorraren.R;
import com.lorraren.pojo.Notification2;
import com.lorraren.server.ServerBackedTest;
import com.lorraren.server.NotificationsActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The notification centre: friend requests answered from their tab.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCentreTest extends ServerBackedTest {


    private static String requestStatus() {
        return store.records("sharerequests").get(0).get("status").getAsString();
    }

    /** Opens the notification centre from the home menu and waits for its first friend request. */
    static View firstRequest() throws InterruptedException {
        ActivityNotificationPager pager = Robolectric.buildActivity(ActivityNotificationPager.class).setup().get();
        NotificationFragment2 requests = null;
        for (Fragment fragment : pager.getSupportFragmentManager().getFragments())
            if (fragment instanceof NotificationFragment2)
                requests = (NotificationFragment2) fragment;
        RecyclerView list = requests.getView().findViewById(R.id.recycler_view);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void rejectedFriendRequestLeavesTheListAndTellsTheRequester() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        store.device("device-1").addProperty("parentcardid", "ME");
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "device-1").commit();
        NotificationsActions.requestCard(server, "P7", "C1", "ME", "Please share");
        Notification2 request = new Notification2();
        request.setNotificationId("n1");
        request.setNotificationType("sharecardrequest");
        request.setRequesterParentCardId("P7");
        request.setRequestedMyCardId("C1");
        request.setMessage("Pat wants to access your card.");
        request.setIsViewed("false");
        NotificationDao.getInstance().saveShowNotification(request);
        JsonObject display = new JsonObject();
        display.addProperty("notificationid", "n1");
        display.addProperty("owner", "ME");
        store.table("displaynotifications").put("n1", display);

        firstRequest().findViewById(R.id.imageview_reject).performClick();

        waitFor(() -> NotificationDao.getInstance().getShareRequestNotifications().isEmpty());
        assertEquals("rejected", requestStatus());
        boolean told = false;
        for (JsonObject notification : store.records("notifications"))
            told |= "P7".equals(notification.get("parentcardid").getAsString())
                    && "rejectcardrequest".equals(notification.get("notificationtype").getAsString());
        assertTrue(told);
    }
}
