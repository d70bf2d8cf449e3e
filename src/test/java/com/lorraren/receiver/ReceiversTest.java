package com.lorraren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lorraren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private List<String> otps() {
        final List<String> otps = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                otps.add(intent.getStringExtra(context.getString(R.string.bundleOtpSms)));
            }
        }, new IntentFilter(context.getString(R.string.broadcastOtpSms)));
        return otps;
    }

    private static Intent sms(String pdu) {
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{hex(pdu)});
    }

    @Test
    public void otpSmsFromTheAppsSenderPassesOnItsLastWord() {
        List<String> otps = otps();
        // "Your OTP is 1234" from "AD-SHARKD" (GSM 7-bit, alphanumeric sender)
        new ReceiverSMS().onReceive(context, sms("000410d041626b8a0c4a974400002130112143650010d9775d0e7a52a1a0f41c1493cd68"));
        // the same text from "AD-OTHERS"
        new ReceiverSMS().onReceive(context, sms("000410d04162eb494516a55300002130112143650010d9775d0e7a52a1a0f41c1493cd68"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, otps.size());
        assertEquals("1234", otps.get(0));
    }

    @Test
    public void installReferrerKeepsTheCampaignAndWhoReferred() {
        new ReferralReceiver().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=ANN1&utm_medium=invite%20link&other=x"));

        assertEquals("ANN1", prefs.getString(context.getString(R.string.pref_referral_by), ""));
        assertEquals("invite link", prefs.getString("utm_medium", ""));
        assertEquals("", prefs.getString("other", ""));
    }

    @Test
    public void networkChangeTellsEachListenerTheState() {
        final List<String> heard = new ArrayList<>();
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        receiver.addListener(new NetworkChangeReceiver.ConnectivityListener() {
            public void onConnected() { heard.add("up"); }
            public void onDisconnected() { heard.add("down"); }
        });
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", "");

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        receiver.onReceive(context, change);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(context, change);
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals("[down, up]", heard.toString());
    }
}
