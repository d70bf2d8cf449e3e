package com.lorraren.callerid;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.callerid.receiver.ReceiverCaller;
import com.lorraren.callerid.service.ServiceCaller;
import com.lorraren.callerid.service.ServiceCallerPopup;
import com.lorraren.server.ApiServer;
import com.lorraren.server.DialerServerData;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {

    private static ApiServer server;
    private final Application context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty(MyApplication.API_BASE_URL_SETTING, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(MyApplication.API_BASE_URL_SETTING);
    }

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
    public void thePopupNamesACallerTheServerKnows() throws Exception {
        DialerServerData.putCard(server, "C7", "asha", "rao", "asha1", "+919876543210", "asha@example.com");
        Robolectric.buildActivity(ActivityCallerPopup.class, new Intent(context, ActivityCallerPopup.class)
                .putExtra("callerNumber", "+919876543210").putExtra("call_state", 2)).setup();
        Dialog popup = ShadowDialog.getLatestDialog();
        TextView name = popup.findViewById(R.id.textview_caller_name);
        for (int i = 0; i < 100 && !name.getText().toString().contains("Asha"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(name.getText().toString(), name.getText().toString().contains("Asha"));
    }
}
