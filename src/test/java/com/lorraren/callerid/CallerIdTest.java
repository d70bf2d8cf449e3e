package com.lorraren.callerid;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.server.ServerBackedTest;
import com.lorraren.server.DialerServerData;
import com.lorraren.callerid.receiver.ReceiverCaller;
import com.lorraren.callerid.service.ServiceCaller;
import com.lorraren.callerid.service.ServiceCallerPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallerIdTest extends ServerBackedTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void loggedIn() {
        context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.pref_profile_created), true)
                .putBoolean(context.getString(R.string.pref_isloggedIn), true).commit();
        shadowOf(context).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE);
    }

    private Intent phoneState(String state) {
        new ReceiverCaller().onReceive(context, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "9876543210"));
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(ServiceCaller.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void aRingingCallShowsTheOverlayAndAMissedOneThePopup() {
        Intent ringing = phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(TelephonyManager.CALL_STATE_RINGING, ringing.getIntExtra("CALL_STATE", -1));
        ServiceCaller service = Robolectric.buildService(ServiceCaller.class, ringing).create().get();
        service.onStartCommand(ringing, 0, 1);
        Intent overlay = shadowOf(context).getNextStartedService();
        assertEquals(ServiceCallerPopup.class.getName(), overlay.getComponent().getClassName());
        assertEquals("+919876543210", overlay.getStringExtra("callerNumber"));

        Intent idle = phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        service.onStartCommand(idle, 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent popup = shadowOf(context).getNextStartedActivity();
        assertEquals(ActivityCallerPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals("+919876543210", popup.getStringExtra("callerNumber"));
        assertEquals(1, popup.getIntExtra("call_state", -1));
    }

    @Test
    public void aCallFromAHiddenNumberClosesItsOverlayAndServiceWhenItEnds() {
        ServiceCaller service = Robolectric.buildService(ServiceCaller.class).create().get();
        service.onStartCommand(new Intent(context, ServiceCaller.class).putExtra("CALL_STATE", TelephonyManager.CALL_STATE_RINGING), 0, 1);
        assertEquals(ServiceCallerPopup.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        service.onStartCommand(new Intent(context, ServiceCaller.class).putExtra("CALL_STATE", TelephonyManager.CALL_STATE_IDLE), 0, 2);
        assertEquals(ServiceCallerPopup.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private ActivityCallerPopup popup(String number) {
        return Robolectric.buildActivity(ActivityCallerPopup.class, new Intent(context, ActivityCallerPopup.class)
                .putExtra("callerNumber", number).putExtra("call_state", 2)).setup().get();
    }

    @Test
    public void thePopupNamesACallerTheServerKnowsAndSavesTheirCard() throws Exception {
        DialerServerData.putCard(server, "c7", "asha", "rao", "asha1", "+919876543210", "asha@example.com");
        ActivityCallerPopup activity = popup("+919876543210");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.textview_caller_name);
        waitFor(() -> name.getText().toString().contains("Asha"));

        dialog.findViewById(R.id.layout_option_save_card).performClick();
        waitFor(activity::isFinishing);
        assertTrue(store.records("mycontacts").toString().contains("\"c7\""));
    }

    @Test
    public void anInviteFromThePopupIsRecordedAndClosesIt() throws Exception {
        ActivityCallerPopup activity = popup("+919811111111");
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_option_invite).performClick();
        waitFor(activity::isFinishing);
        assertTrue(store.records("invitations").toString().contains("+919811111111"));
    }

    @Test
    public void cancellingThePopupClosesIt() {
        ActivityCallerPopup activity = popup("+919811111111");
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theInCallOverlayNamesACallerTheServerKnows() throws Exception {
        DialerServerData.putCard(server, "c8", "kiran", "das", "kiran8", "+919822222222", "kiran@example.com");
        Intent ringing = new Intent(context, ServiceCallerPopup.class).putExtra("callerNumber", "+919822222222").putExtra("call_state", 0);
        ServiceCallerPopup overlay = Robolectric.buildService(ServiceCallerPopup.class, ringing).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(overlay.getSystemService(Context.WINDOW_SERVICE));
        TextView name = windows.getViews().get(0).findViewById(R.id.textview_caller_name);
        waitFor(() -> name.getText().toString().contains("Kiran"));
    }
}
