package com.lorraren.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.notifications.GetSystemNotification;
import com.lorraren.server.ApiServer;

import com.lorraren.server.ServerBackedTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmTest extends ServerBackedTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

    private List<Intent> heard(String action) {
        final List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
        return heard;
    }

    private void push(String type) {
        Robolectric.buildService(MyFcmListenerService.class, new Intent().putExtra("from", "/topics/global")
                .putExtra("type", type)).create().startCommand(0, 1);
    }

    @Test
    public void pushesAreRoutedByTheirType() {
        List<Intent> missedCalls = heard(context.getString(R.string.broadcastMissCallDone));
        push("missedcall");
        push("SysNotification");
        push("unknown");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, missedCalls.size());
        assertTrue(missedCalls.get(0).getBooleanExtra("isFromFcm", false));
        List<String> started = new ArrayList<>();
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            started.add(service.getComponent().getClassName());
        assertTrue(started.contains(GetSystemNotification.class.getName()));
    }

    @Test
    public void aPushWithoutATypeIsIgnored() {
        List<Intent> missedCalls = heard(context.getString(R.string.broadcastMissCallDone));
        Robolectric.buildService(MyFcmListenerService.class, new Intent().putExtra("from", "/topics/global"))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, missedCalls.size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void registrationReportsTheTokenOnceTheServerTakesIt() throws Exception {
        prefs.edit().putString(context.getString(R.string.fcm_token), "token-1")
                .putString(context.getString(R.string.prefParentCardId), "P9").commit();
        List<Intent> completed = heard("registrationComplete");

        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
        for (int i = 0; i < 100 && !prefs.getBoolean("sentTokenToServer", false); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(prefs.getBoolean("sentTokenToServer", false));
        assertEquals(1, completed.size());
        boolean stored = false;
        for (JsonObject device : server.store.records("devices"))
            stored |= device.has("notificationtoken") && "token-1".equals(device.get("notificationtoken").getAsString())
                    && "P9".equals(device.get("parentcardid").getAsString());
        assertTrue(stored);
    }
}
