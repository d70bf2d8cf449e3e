package com.lorraren.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.ReadOnlyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

    /**
     * A device call log whose newest call was dialled to 0012025550123. Like the call log of
     * recent Android versions, it refuses a LIMIT in the sort order.
     */
    public static class DeviceCallLog extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (sortOrder != null && sortOrder.toLowerCase().contains("limit"))
                throw new IllegalArgumentException("Invalid token LIMIT");
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"", "0012025550123", CallLog.Calls.OUTGOING_TYPE, 1764583200000L, 30, "1", ""});
            return cursor;
        }
    }

    @Test
    public void aCallDialledFromTheAppIsKeptWithItsInternationalNumber() throws InterruptedException {
        Robolectric.setupContentProvider(DeviceCallLog.class, CallLog.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        prefs.edit().putString(context.getString(R.string.pref_device_country_code), "+91")
                .putBoolean(context.getString(R.string.pref_is_from_lorraren), true).commit();
        CallReceiver receiver = new CallReceiver();
        receiver.onReceive(context, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        receiver.onReceive(context, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));

        String saved = "select exists(select 1 from callHistory where nativeNumber = '+12025550123')";
        for (int i = 0; i < 100 && !MyApplication.getDatabase().queryExists(saved); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue(MyApplication.getDatabase().queryExists(saved));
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
