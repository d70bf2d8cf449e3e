package com.lorraren.notifications;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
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


    private static String requestStatus(String requester) {
        for (JsonObject shareRequest : store.records("sharerequests"))
            if (requester.equals(shareRequest.get("requesterparentcardid").getAsString()))
                return shareRequest.get("status").getAsString();
        return null;
    }

    /** A friend request of the requester's for card C1 of the signed-in user, as the sync leaves it. */
    private static void requestFrom(String requester) {
        Context app = RuntimeEnvironment.getApplication();
        store.device("device-1").addProperty("parentcardid", "ME");
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "device-1").commit();
        NotificationsActions.requestCard(server, requester, "C1", "ME", "Please share");
        Notification2 request = new Notification2();
        request.setNotificationId("n" + requester);
        request.setNotificationType("sharecardrequest");
        request.setRequesterParentCardId(requester);
        request.setRequestedMyCardId("C1");
        request.setMessage("Pat wants to access your card.");
        request.setIsViewed("false");
        NotificationDao.getInstance().saveShowNotification(request);
        JsonObject display = new JsonObject();
        display.addProperty("notificationid", "n" + requester);
        display.addProperty("owner", "ME");
        store.table("displaynotifications").put("n" + requester, display);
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
        requestFrom("P7");

        firstRequest().findViewById(R.id.imageview_reject).performClick();

        waitFor(() -> NotificationDao.getInstance().getShareRequestNotifications().isEmpty());
        assertEquals("rejected", requestStatus("P7"));
        boolean told = false;
        for (JsonObject notification : store.records("notifications"))
            told |= "P7".equals(notification.get("parentcardid").getAsString())
                    && "rejectcardrequest".equals(notification.get("notificationtype").getAsString());
        assertTrue(told);
    }

    @Test
    public void friendRequestIsListedOnceAfterSwitchingTabs() throws Exception {
        requestFrom("P8");
        View row = firstRequest();
        RecyclerView list = (RecyclerView) row.getParent();
        ViewPager pages = ((Activity) list.getContext()).findViewById(R.id.viewpager);

        pages.setCurrentItem(0);
        pages.setCurrentItem(1);

        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void requestAnsweredOnAnotherDeviceLeavesTheListWhenAccepted() throws Exception {
        requestFrom("P9");
        store.device("device-2").addProperty("parentcardid", "ME");
        ((MyApplication) RuntimeEnvironment.getApplication()).getApiService().acceptRejectRequest("device-2", "",
                "acceptsharecardrequest", "{\"requesterparentcardid\":\"P9\",\"requestedmycardid\":\"C1\"}", "1.0.6", "").execute();

        firstRequest().findViewById(R.id.imageview_accept).performClick();

        waitFor(() -> NotificationDao.getInstance().getShareRequestNotifications().isEmpty());
        assertEquals("accepted", requestStatus("P9"));
    }
}
